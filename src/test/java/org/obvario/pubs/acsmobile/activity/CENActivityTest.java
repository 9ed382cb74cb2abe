/*
 * Drives the News tab under Robolectric against the RSS feed the test server supplies. Each test
 * follows one journal through Host and builds the launcher, because the tab intent comes from the
 * launcher's TabHost. It then starts CENActivity with that intent and waits until the feed adapter
 * has rows. The helpers openTab, news and text are package-visible statics, and
 * DisplayPreferencesActivityTest reuses openTab. Rows are checked after populateItems lays out the
 * ListView; child 0 is the refresh header, so feed item n sits at child n + 1.
 */
package org.obvario.pubs.acsmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.cen.CENDocument;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The News tab, started from the launcher's tab intent, against the stand-in's RSS feed.
 */
@RunWith(RobolectricTestRunner.class)
public class CENActivityTest {

    /** The News tab as the launcher gives it, with the feed loaded; a journal must be followed. */
    static ActivityController<CENActivity> openTab() {
        // The launcher has to be built and set up first, since tabIntent reads the intent from its
        // TabHost.
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        Intent intent = Host.tabIntent(launcher.getTabHost(), "tab_cen");
        ActivityController<CENActivity> controller = Robolectric.buildActivity(CENActivity.class, intent).setup();
        // The feed loads asynchronously, so without this wait callers would see a count of 0 and
        // check an empty list.
        Host.idleUntil("the news", () -> news(controller.get()).getCount() > 0);
        return controller;
    }

    static ListAdapter news(CENActivity tab) {
        ListView list = tab.findViewById(R.id.cenListView);
        // The list carries the refresh header, so its adapter is a HeaderViewListAdapter;
        // unwrapping it leaves only feed items, so getItem(0) is the first story and not the
        // header.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void newsListsWithDateHeadersAndATapOpensTheLinkAndGraysTheRow() {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        CENActivity tab = openTab().get();
        // The default feed yields eight stories.
        assertEquals(8, news(tab).getCount());
        ListView list = tab.findViewById(R.id.cenListView);
        shadowOf(list).populateItems();
        // Child 1 is the first story, because child 0 is the refresh header.
        View first = list.getChildAt(1);
        assertEquals("New route recovers lithium from spent batteries", text(first, R.id.cenTitle));
        assertEquals("Chemists recover most of the lithium in spent cells with a water-based process.",
                text(first, R.id.cenDescription));
        assertEquals("December 15, 2026", text(first, R.id.pubDate));
        // A date header shows on a row whose date differs from the row above and hides where the
        // date repeats: child 1 and child 3 show one, child 2 does not.
        assertEquals(View.VISIBLE, first.findViewById(R.id.dateHeader).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.dateHeader).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.dateHeader).getVisibility());

        // The refresh header, tapped or selected as a row, opens nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(tab).getNextStartedActivity());
        // Clicks the first story at list position 1 with id 0.
        list.performItemClick(first, 1, 0);
        Intent browser = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Item 0 of the unwrapped adapter is the story shown at child 1.
        CENDocument doc = (CENDocument) news(tab).getItem(0);
        assertEquals(doc.getHtmlUrl(), browser.getDataString());
        // Lays the rows out again so the tapped row rebinds and picks up its viewed colour.
        shadowOf(list).populateItems();
        assertEquals(tab.getResources().getColor(R.color.viewedGray),
                ((TextView) list.getChildAt(1).findViewById(R.id.cenTitle)).getCurrentTextColor());
    }

    /**
     * A header tap always reloads, while a resume reloads only when the cenAutoRefresh stamp is
     * more than an hour old.
     */
    @Test
    public void headerTapAndAnHourOnResumeReload() {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ActivityController<CENActivity> controller = openTab();
        TextView header = controller.get().findViewById(R.id.refreshTextView);
        header.performClick();
        assertEquals("Refreshing ...", header.getText().toString());
        Host.idleUntil("the reload", () -> header.getText().toString().startsWith("Updated"));
        assertEquals(8, news(controller.get()).getCount());

        // Right after a reload the stamp is fresh, so this resume leaves the "Updated" text alone.
        controller.pause().resume();
        assertTrue(header.getText().toString().startsWith("Updated"));
        // 3601000 ms is one hour and one second, so the stamp counts as stale on the next resume;
        // commit writes synchronously, so that resume reads the new value.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putLong("cenAutoRefresh", System.currentTimeMillis() - 3601000L).commit();
        controller.pause().resume();
        assertEquals("Refreshing ...", header.getText().toString());
        Host.idleUntil("the reload", () -> header.getText().toString().startsWith("Updated"));
    }

    @Test
    public void aFetchRunningThroughARotationIsTheOnlyOne() throws Exception {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        // The fetch is held back until after the rotation and the tap.
        List<Runnable> held = new ArrayList<>();
        // Passing held::add as the executor stores the fetch's runnable instead of running it, so
        // the first fetch is still pending through the recreate.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<CENActivity> controller = Robolectric.buildActivity(CENActivity.class,
                Host.tabIntent(launcher.getTabHost(), "tab_cen")).setup();
        controller.recreate();
        // Restores the normal executor so that anything the header tap starts runs as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.get().findViewById(R.id.refreshTextView).performClick();
        // Runs the held fetch only now, on the serial executor, after the rotation and the tap.
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        Host.finishQueuedTasks();
        // Eight rows, not a doubled list, so only one fetch delivered its items, and it delivered
        // them to the recreated activity.
        assertEquals(8, news(controller.get()).getCount());
    }

    @Test
    public void aDatedItemAfterAnUndatedOneHasItsDateHeader() throws Exception {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        Path news = Path.of("stubs/run/news.tsv");
        // The first line's second column holds text that is not a date, so that item is undated,
        // while the second line carries a parsable date.
        Files.writeString(news, "a\tsoon\tUndated\tFirst.\nb\tTue, 15 Dec 2026 07:30:00 GMT\tDated\tSecond.\n");
        try {
            ListView list = openTab().get().findViewById(R.id.cenListView);
            shadowOf(list).populateItems();
            // The undated row shows no header, but the dated row after it still gets its own.
            assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.dateHeader).getVisibility());
            assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.dateHeader).getVisibility());
        } finally {
            Files.delete(news);
        }
    }

    @Test
    public void unreachableOrEmptyFeedSaysSo() throws Exception {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        CENActivity tab = openTab().get();
        TextView header = tab.findViewById(R.id.refreshTextView);
        TextView loading = tab.findViewById(R.id.loading);
        String error = tab.getString(R.string.error_loading_cen);
        // Host.offline takes a value-returning block, so this one returns null; the header tap
        // then fails and the loading view shows the error string.
        Host.offline(() -> {
            header.performClick();
            Host.idleUntil("the error", () -> error.equals(loading.getText().toString()));
            return null;
        });

        // The stand-in serves stubs/run/news.tsv in place of its news, here none.
        Path none = Path.of("stubs/run/news.tsv");
        // An empty file gives a feed with no items, which shows the no-content string rather than
        // the load error.
        Files.writeString(none, "");
        try {
            header.performClick();
            String empty = tab.getString(R.string.error_no_content_cen);
            Host.idleUntil("the no-content message", () -> empty.equals(loading.getText().toString()));
            // The adapter is left empty, not holding the earlier stories.
            assertEquals(0, news(tab).getCount());
        } finally {
            Files.delete(none);
        }
    }
}
