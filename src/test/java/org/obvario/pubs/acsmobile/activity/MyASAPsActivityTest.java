/*
 * Exercises the My ASAPs tab with articles saved through the abstract screen. saveFromAbstract
 * opens an article's abstract from the ASAPs tab and presses Save. The single test then walks one
 * MyASAPsActivity through listing, search, opening, edit mode, sharing and deleting, and finally
 * through the reload a later save causes. Each step sees the state the previous one left.
 */
package org.obvario.pubs.acsmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * My ASAPs, with articles saved from the abstract screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyASAPsActivityTest {

    private static void saveFromAbstract(ACSASAPsActivity tab, int position) {
        ASAPAbstractActivity3 screen = ASAPAbstractActivity3Test.tapRow(tab, position);
        Button save = screen.findViewById(R.id.saveButton);
        // Waits for the button to enable, since a click on a disabled Save would do nothing.
        Host.idleUntil("save enabled", save::isEnabled);
        save.performClick();
        // Waits for the label to read "Saved", which marks the save as finished before the caller
        // goes on.
        Host.idleUntil("the saved article", () -> "Saved".contentEquals(save.getText()));
    }

    private static ListAdapter saved(MyASAPsActivity tab) {
        ListView list = tab.findViewById(R.id.asapHeaderList);
        // Unwraps the header adapter, so positions count saved articles only.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static ASAPJournal item(MyASAPsActivity tab, int position) {
        return (ASAPJournal) saved(tab).getItem(position);
    }

    @Test
    public void savedArticlesListSearchEditShareAndDelete() throws InterruptedException {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSASAPsActivity asaps = ACSASAPsActivityTest.openTab();
        // Ends at the first position whose article has no image; for example, 2 if the articles at
        // 0 and 1 both have one.
        int noGraphic = 0;
        while (ACSASAPsActivityTest.article(asaps, noGraphic).hasImage()) {
            noGraphic++;
        }
        saveFromAbstract(asaps, noGraphic);
        // Position 0 is saved last, yet it is listed first below, so the saved list is not in save
        // order.
        saveFromAbstract(asaps, 0);
        ASAPJournal newest = ACSASAPsActivityTest.article(asaps, 0);
        ASAPJournal plain = ACSASAPsActivityTest.article(asaps, noGraphic);

        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        MyASAPsActivity tab = Host.start(Host.tabIntent(launcher.getTabHost(), "tab_my_asaps"));
        Host.idleUntil("the saved list", () -> saved(tab).getCount() == 2);
        assertEquals(newest.getDoi(), item(tab, 0).getDoi());
        assertEquals(plain.getDoi(), item(tab, 1).getDoi());
        ListView list = tab.findViewById(R.id.asapHeaderList);
        shadowOf(list).populateItems();
        assertEquals(newest.getTitle(), ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // No progress bar shows for an article already stored.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.pbar).getVisibility());

        EditText search = tab.findViewById(R.id.search_box);
        TextView results = tab.findViewById(R.id.searchResultsTextView);
        // Typing the plain article's title narrows the list to one result; Clear brings both rows
        // back.
        search.setText(plain.getTitle());
        Host.idleUntil("the search", () -> "Search Results (1)".contentEquals(results.getText()));
        tab.findViewById(R.id.clearButton).performClick();
        Host.idleUntil("all rows", () -> saved(tab).getCount() == 2);

        // Tapping the first article row opens the abstract screen for it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(ASAPAbstractActivity3.class.getName(), open.getComponent().getClassName());

        Button edit = tab.findViewById(R.id.editButton);
        edit.performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.editOptionsLinearLayout).getVisibility());
        shadowOf(list).populateItems();
        // In edit mode each row shows a checkbox, and ticking one updates the counts on Delete and
        // Share.
        CheckBox tick = list.getChildAt(1).findViewById(R.id.check);
        assertEquals(View.VISIBLE, tick.getVisibility());
        tick.performClick();
        Button delete = tab.findViewById(R.id.deleteButton);
        Button share = tab.findViewById(R.id.emailButton);
        assertEquals("Delete (1)", delete.getText().toString());
        assertEquals("Share (1)", share.getText().toString());

        share.performClick();
        // Share starts a chooser, and the send intent rides inside it as EXTRA_INTENT.
        Intent send = shadowOf(tab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(newest.getTitle()));

        // The newest article's graphic file exists before the delete, so the check after it shows
        // the delete removes the file as well as the row.
        File graphic = new File(Host.app().getFilesDir(), newest.getGraphic());
        assertTrue(graphic.isFile());
        delete.performClick();
        // A "Deleting..." progress dialog shows while the delete runs.
        assertEquals("Deleting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Host.idleUntil("the reloaded list", () -> saved(tab).getCount() == 1);
        assertEquals(plain.getDoi(), item(tab, 0).getDoi());
        assertFalse(Host.app().getDBAdapter().articleExists(newest.getDoi()));
        assertFalse(graphic.exists());

        // A save elsewhere reloads the list. Its LastSave stamp counts whole seconds, and an unchanged
        // stamp notifies no listener, so this save waits for the next second.
        Thread.sleep(1000);
        // A save made from the ASAPs tab reloads this list back to two rows without any action on
        // this tab.
        saveFromAbstract(asaps, 1);
        Host.idleUntil("the list after a save", () -> saved(tab).getCount() == 2);

        // A second Edit tap leaves edit mode and restores the button's label.
        edit.performClick();
        assertEquals("Edit", edit.getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.editOptionsLinearLayout).getVisibility());
    }
}
