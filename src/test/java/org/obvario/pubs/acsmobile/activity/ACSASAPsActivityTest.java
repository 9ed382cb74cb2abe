/*
 * Checks the ASAPs tab end to end against its feed, with two journals followed before each test.
 * openTab builds the launcher, starts the tab from its tab intent and waits for the first page.
 * articles unwraps the list's header adapter to reach the article adapter, and article reads one
 * ASAPJournal from it, so positions count articles and skip the header row. The tests cover
 * paging, search filtering, the journal filter and how it lasts across new screens, restoring from
 * saved state, a filter choice that replaces a running load, and an offline refresh.
 */
package org.obvario.pubs.acsmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ASAPs tab, started from the launcher's tab intent, against the stand-in's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class ACSASAPsActivityTest {

    /**
     * Runs before each test; the filter choices and the filtered counts below rely on these two
     * followed journals.
     */
    @Before
    public void followTwoJournals() {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        Host.follow("inocaj", "Inorg. Compd.");
    }

    /** The ASAPs tab as the launcher gives it, with its first page loaded. */
    static ACSASAPsActivity openTab() {
        // The launcher must be built with a journal followed, or it redirects to the journal list
        // and holds no tabs.
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        ACSASAPsActivity tab = Host.start(Host.tabIntent(launcher.getTabHost(), "tab_acs_asaps"));
        // Returns once the wrapped adapter holds at least one article; the header row is not
        // counted there.
        Host.idleUntil("the first page", () -> articles(tab).getCount() > 0);
        return tab;
    }

    static ListAdapter articles(ACSASAPsActivity tab) {
        ListView list = tab.findViewById(R.id.asapHeaderList);
        // The list wraps its adapter in a HeaderViewListAdapter because of its header row;
        // unwrapping it gives article positions starting at 0.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static ASAPJournal article(ACSASAPsActivity tab, int position) {
        return (ASAPJournal) articles(tab).getItem(position);
    }

    @Test
    public void firstPageListsNewestFirstWithRowsAndThumbnailsAndMoreLoadsTheNext() {
        ACSASAPsActivity tab = openTab();
        // The feed's first page has 50 articles; the loop checks each neighbouring pair, 0 and 1,
        // then 1 and 2, up to 48 and 49, so dates never rise down the list.
        assertEquals(50, articles(tab).getCount());
        for (int i = 1; i < 50; i++) {
            assertTrue(article(tab, i - 1).getPublicationDateMillis() >= article(tab, i).getPublicationDateMillis());
        }

        ListView list = tab.findViewById(R.id.asapHeaderList);
        shadowOf(list).populateItems();
        // Child 1 is the first article's row, because child 0 is the header.
        View row = list.getChildAt(1);
        ASAPJournal first = article(tab, 0);
        assertEquals(first.getTitle(), text(row, R.id.title));
        assertEquals(first.getName(), text(row, R.id.name));
        assertEquals(first.getHeaderDate(), text(row, R.id.date));
        // Only the ending is checked, since the age text depends on the clock.
        assertTrue(text(row, R.id.ago).endsWith("ago"));
        assertTrue(text(row, R.id.author).contains(" and "));
        // The first article's row opens a date group, so its date header shows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.dateHeader).getVisibility());
        // The header row, tapped outside its own views, opens nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(tab).getNextStartedActivity());
        // The thumbnail's progress bar goes GONE when loading ends, after which the image is in
        // the app cache under its URL.
        Host.idleUntil("the thumbnail", () -> row.findViewById(R.id.pbar).getVisibility() == View.GONE);
        assertTrue(Host.app().getCache().containsKey(first.getImageUrl()));

        tab.findViewById(R.id.more).performClick();
        Host.idleUntil("the second page", () -> articles(tab).getCount() > 50);
        // More appends the next page: the 50 rows already shown plus the second page's 18 make 68.
        assertEquals(68, articles(tab).getCount());
    }

    @Test
    public void searchBoxFiltersRowsAndClearBringsThemBack() {
        ACSASAPsActivity tab = openTab();
        // Takes the second word of article 3's title, lower-cased, so the title needs at least two
        // words; matching then counts how many of the 50 rows hold it in their search string.
        String word = article(tab, 3).getTitle().split(" ")[1].toLowerCase();
        int matching = 0;
        for (int i = 0; i < 50; i++) {
            matching += article(tab, i).getSearchString().contains(word) ? 1 : 0;
        }
        EditText search = tab.findViewById(R.id.search_box);
        TextView results = tab.findViewById(R.id.searchResultsTextView);
        search.setText(word);
        // The results text stays empty until the search is done, so any text marks the end of the
        // wait.
        Host.idleUntil("the search", () -> results.getText().length() > 0);
        assertEquals("Search Results (" + matching + ")", results.getText().toString());
        // The adapter keeps only the matching rows, so its count equals the number counted above.
        assertEquals(matching, articles(tab).getCount());

        // A word no article holds, so the results line stays up and reads a count of 0.
        search.setText("zzzz");
        Host.idleUntil("no match", () -> "Search Results (0)".equals(results.getText().toString()));

        tab.findViewById(R.id.clearButton).performClick();
        Host.idleUntil("all rows", () -> articles(tab).getCount() == 50);
        // Clearing brings back all 50 rows and hides the results line.
        assertEquals(View.GONE, tab.findViewById(R.id.searchResultsLayout).getVisibility());
    }

    @Test
    public void filterReloadsOneJournalAndIsKeptWhenTheScreenIsMadeAgain() {
        ACSASAPsActivity tab = openTab();
        Button filter = tab.findViewById(R.id.filterButton);
        filter.performClick();
        // The filter button opens a list dialog whose item 0 is All, with the followed journals
        // after it.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = choices.getListView().getAdapter();
        assertEquals("All", items.getItem(0).toString());
        // The followed journals come in abbreviated-name order.
        assertEquals("Inorg. Compd.", items.getItem(1).toString());
        // Choosing item 1 loads that journal alone, 8 articles in this feed, and the button then
        // shows the journal's name.
        shadowOf(choices).clickOnItem(1);
        Host.idleUntil("the filtered list", () -> articles(tab).getCount() == 8);
        assertEquals("Inorg. Compd.", filter.getText().toString());

        // A new launcher and a new tab come back with the same filter and its 8 articles, so the
        // choice is kept beyond the activity instance.
        ACSASAPsActivity again = openTab();
        assertEquals("Inorg. Compd.", ((Button) again.findViewById(R.id.filterButton)).getText().toString());
        assertEquals(8, articles(again).getCount());

        again.findViewById(R.id.refreshTextView).performClick();
        // The label changes as soon as the click is made, before the reload ends; the wait then
        // checks that the reload keeps the filter.
        assertEquals("Refreshing ...", ((TextView) again.findViewById(R.id.refreshTextView)).getText().toString());
        Host.idleUntil("the refreshed list", () -> articles(again).getCount() == 8);
    }

    @Test
    public void aChoiceMadeWhileAPageLoadsReplacesThatLoad() {
        ACSASAPsActivity tab = openTab();
        Button filter = tab.findViewById(R.id.filterButton);
        filter.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Choosing All while the Inorg. Compd. load is still running must replace that load, so
        // the list ends with 50 articles and the button reads Filter again.
        filter.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Host.idleUntil("the list of all", () -> articles(tab).getCount() == 50);
        assertEquals("Filter", filter.getText().toString());
    }

    @Test
    public void aScreenMadeAgainFromItsSavedStateStartsAtTheFirstPageAndMoreFollowsTheFilter() {
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        Intent intent = Host.tabIntent(launcher.getTabHost(), "tab_acs_asaps");
        // The controller is kept, rather than only the activity, so the state can be saved after
        // two pages are loaded.
        ActivityController<ACSASAPsActivity> before = Robolectric.buildActivity(ACSASAPsActivity.class, intent).setup();
        Host.idleUntil("the first page", () -> articles(before.get()).getCount() > 0);
        before.get().findViewById(R.id.more).performClick();
        Host.idleUntil("the second page", () -> articles(before.get()).getCount() > 50);
        Bundle state = new Bundle();
        before.saveInstanceState(state);

        // Rebuilt from the state of a 68-row screen, the tab still shows only the first 50 rows,
        // with the same newest article at the top.
        ACSASAPsActivity tab = Robolectric.buildActivity(ACSASAPsActivity.class, intent).setup(state).get();
        View more = tab.findViewById(R.id.more);
        // The test takes More being enabled again as the end of a load.
        Host.idleUntil("the load", more::isEnabled);
        assertEquals(50, articles(tab).getCount());
        assertEquals(article(before.get(), 0).getDoi(), article(tab, 0).getDoi());

        tab.findViewById(R.id.filterButton).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Host.idleUntil("the filtered list", () -> more.isEnabled() && articles(tab).getCount() == 8);
        // Once the list is filtered to one journal's 8 articles, More adds nothing, so the count
        // stays 8, which shows that More follows the filter rather than the whole feed.
        more.performClick();
        Host.idleUntil("the next page", more::isEnabled);
        assertEquals(8, articles(tab).getCount());
    }

    @Test
    public void menuRefreshOfAnUnreachableFeedShowsTheErrorMessageAndDialog() {
        ACSASAPsActivity tab = openTab();
        TextView loading = tab.findViewById(R.id.loading);
        String error = tab.getString(R.string.error_loading_acs_asaps);
        // Host.offline points every connection at a closed local port, and the wait runs inside it
        // so the refresh is still offline when its load runs.
        Host.offline(() -> {
            shadowOf(tab).clickMenuItem(R.id.menu_item_refresh);
            Host.idleUntil("the error", () -> error.equals(loading.getText().toString()));
            return null;
        });
        // The error dialog is a fragment tagged "error", found through the fragment manager rather
        // than through ShadowDialog.
        DialogFragment dialog = (DialogFragment) tab.getFragmentManager().findFragmentByTag("error");
        assertFalse(dialog == null);
        assertTrue(dialog.getDialog().isShowing());
    }

    /**
     * Reads the text of the TextView with the given id inside a row; an id that the row lacks ends
     * in a NullPointerException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
