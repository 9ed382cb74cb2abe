/*
 * Checks the abstract screen opened from the ASAPs tab. tapRow taps an article's row and starts
 * the screen from the intent the tab sent, and shown waits for the web view's loaded HTML and
 * returns it. Each test follows one journal and opens the tab through
 * ACSASAPsActivityTest.openTab. The tests then cover showing an abstract, moving between articles,
 * saving, opening the full text, sharing, a load held back until the reader has left the screen,
 * and a load with no network.
 */
package org.obvario.pubs.acsmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * The abstract screen, opened by tapping a row of the ASAPs tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ASAPAbstractActivity3Test {

    /** Taps the row of the article at position and opens the screen from the intent it starts. */
    static ASAPAbstractActivity3 tapRow(ACSASAPsActivity tab, int position) {
        ListView list = tab.findViewById(R.id.asapHeaderList);
        shadowOf(list).populateItems();
        // Child and click positions are one ahead of article positions because of the header row,
        // so article 0 is child 1, clicked at position 1.
        list.performItemClick(list.getChildAt(position + 1), position + 1, 0);
        return Host.start(shadowOf(tab).getNextStartedActivity());
    }

    static String shown(ASAPAbstractActivity3 screen) {
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.abstractWebView));
        // Waits until loadDataWithBaseURL has been called at least once; a later call replaces the
        // data returned.
        Host.idleUntil("the abstract", () -> web.getLastLoadDataWithBaseURL() != null);
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void abstractShowsMovesSavesOpensFullTextAndShares() {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSASAPsActivity tab = ACSASAPsActivityTest.openTab();
        ASAPJournal first = ACSASAPsActivityTest.article(tab, 0);
        ASAPAbstractActivity3 screen = tapRow(tab, 0);
        String page = shown(screen);
        assertTrue(page.contains(first.getTitle()));
        // The page must hold the container markup, the app's stylesheet asset and the thumbnail
        // from the app cache, all given as file URLs.
        assertTrue(page.contains("<body><div id=\"container\">"));
        assertTrue(page.contains("file:///android_asset/mobile.css"));
        assertTrue(page.contains("file://" + Host.app().getCache().getImageFile(first.getImageUrl()).getAbsolutePath()));

        screen.findViewById(R.id.arrowBackButton).performClick();
        // Back from the first article has nowhere to go, and the screen shows a dialog instead.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
        screen.findViewById(R.id.arrowForwardButton).performClick();
        ASAPJournal second = ACSASAPsActivityTest.article(tab, 1);
        // Forward moves to article 1 of the tab's list and Back returns to article 0; each wait
        // lasts until the new page is loaded.
        Host.idleUntil("the next abstract", () -> shown(screen).contains(second.getTitle()));
        screen.findViewById(R.id.arrowBackButton).performClick();
        Host.idleUntil("the first abstract", () -> shown(screen).contains(first.getTitle()));

        Button save = screen.findViewById(R.id.saveButton);
        Host.idleUntil("save enabled", save::isEnabled);
        // Saving writes the graphic into the app's files directory and the abstract HTML to the
        // database under the DOI, then shows Saved and disables the button.
        save.performClick();
        assertEquals("Saved", save.getText().toString());
        assertFalse(save.isEnabled());
        assertTrue(new File(Host.app().getFilesDir(), first.getGraphic()).isFile());
        assertTrue(Host.app().getDBAdapter().getArticlebyDoi(first.getDoi()).getAbstractHtml().contains(first.getTitle()));

        screen.findViewById(R.id.fullTextButton).performClick();
        // Full text sends an ACTION_VIEW intent for the article's full-text URL, left for a
        // browser to handle.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(first.getFullTextUrl(), browser.getDataString());

        screen.findViewById(R.id.shareButton).performClick();
        // Share starts a chooser wrapping an ACTION_SEND intent whose text holds the title, the
        // author, a DOI line and the abstract URL.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(first.getTitle()) && text.contains(first.getAuthor()));
        assertTrue(text.contains("DOI: " + first.getDoi()) && text.contains(first.getPubsAbstractUrl()));

        // Viewed rows turn gray, and a saved article opens from the database.
        ListView list = tab.findViewById(R.id.asapHeaderList);
        shadowOf(list).populateItems();
        // The first row's title must now show the viewedGray color, since its article was opened
        // above.
        int gray = Host.app().getResources().getColor(R.color.viewedGray);
        assertEquals(gray, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getCurrentTextColor());
        ASAPAbstractActivity3 again = tapRow(tab, 0);
        assertEquals("Saved", ((Button) again.findViewById(R.id.saveButton)).getText().toString());
        // The reopened abstract points at the saved graphic under the files directory, not at the
        // cache file used on the first open.
        assertTrue(shown(again).contains("file://" + Host.app().getFilesDir().getAbsolutePath() + "/" + first.getGraphic()));
    }

    @Test
    public void aLoadCutShortByLeavingTheScreenRunsAgainOnReturn() {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSASAPsActivity tab = ACSASAPsActivityTest.openTab();
        ListView list = tab.findViewById(R.id.asapHeaderList);
        shadowOf(list).populateItems();
        // The tap is made by hand because tapRow would start the screen at once; here the screen
        // must be built while its work is held.
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Binds the services, the step Host.start would otherwise take before building the screen.
        Host.bindServices();
        // The load is held back until the reader has left the screen.
        List<Runnable> held = new ArrayList<>();
        // overrideExecutor collects the screen's AsyncTask work into held instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ASAPAbstractActivity3> controller = Robolectric.buildActivity(ASAPAbstractActivity3.class,
                shadowOf(tab).getNextStartedActivity()).setup();
        // The screen is paused, stopped and its state saved before the held work runs, so the load
        // finishes while the reader is away.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Clearing the override lets later tasks run normally; the held tasks then run on the
        // thread pool.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // Restart and resume bring the reader back, and the waits check that the load ran again,
        // enabling Save and showing the first article.
        controller.restart().resume();
        Button save = controller.get().findViewById(R.id.saveButton);
        Host.idleUntil("save enabled", save::isEnabled);
        assertTrue(shown(controller.get()).contains(ACSASAPsActivityTest.article(tab, 0).getTitle()));
    }

    @Test
    public void failedLoadSaysSo() {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSASAPsActivity tab = ACSASAPsActivityTest.openTab();
        // With no network the abstract download fails; the wait lasts until an AlertDialog is the
        // latest dialog.
        Host.offline(() -> {
            tapRow(tab, 0);
            Host.idleUntil("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            return null;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to download the abstract.", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }
}
