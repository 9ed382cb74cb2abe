/*
 * Opens the ASAPs, News and My ASAPs tabs along with the Settings tab. It then taps settings rows
 * the way a reader would and checks that the lists already open redraw without being restarted. It
 * relies on the ACSASAPsActivityTest and CENActivityTest helpers to load their lists. It also
 * stores one article in the database so that My ASAPs has a row to show.
 */
package org.obvario.pubs.acsmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Settings tab changes the open lists at once, and opens the journal list.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayPreferencesActivityTest {

    /** Taps the setting's row, as a reader does. */
    private static void tap(PreferenceActivity settings, String key) {
        // populateItems creates the row views, so list children line up with adapter positions
        // before matching.
        ListView list = settings.getListView();
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            Preference preference = (Preference) list.getItemAtPosition(i);
            // Matches on the key or on the title, so rows such as "Following journals" can be
            // found by their visible text.
            if (key.equals(preference.getKey()) || key.equals(preference.getTitle().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // No row matched, so the test fails, naming the key it looked for.
        throw new AssertionError(key);
    }

    private static float dip(View view, int id) {
        TextView text = view.findViewById(id);
        // getTextSize returns pixels, and dividing by density gives dp; for example, 40 px at
        // density 2 reads as 20.
        return text.getTextSize() / text.getResources().getDisplayMetrics().density;
    }

    @Test
    public void settingsChangeTheListsAtOnceAndOpenTheJournalList() {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSASAPsActivity asaps = ACSASAPsActivityTest.openTab();
        ASAPJournal first = ACSASAPsActivityTest.article(asaps, 0);
        // The article gets an abstract before it is inserted into the database.
        first.setAbstractHtml("<p>" + first.getTitle() + "</p>");
        Host.app().getDBAdapter().insertArticle(first);
        CENActivity news = CENActivityTest.openTab().get();
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        MyASAPsActivity mine = Host.start(Host.tabIntent(launcher.getTabHost(), "tab_my_asaps"));
        PreferenceActivity settings = Host.start(Host.tabIntent(launcher.getTabHost(), "tab_settings"));
        ListView asapList = asaps.findViewById(R.id.asapHeaderList);
        ListView newsList = news.findViewById(R.id.cenListView);
        ListView mineList = mine.findViewById(R.id.asapHeaderList);
        Host.idleUntil("my saved article", () -> mineList.getAdapter().getCount() == 3);

        tap(settings, "BiggerFonts");
        for (ListView list : new ListView[] {asapList, mineList}) {
            shadowOf(list).populateItems();
            // The first article row, child 1 under the header, has a 20 dp title with a tolerance
            // of half a unit.
            assertEquals(20, dip(list.getChildAt(1), R.id.title), 0.5);
        }
        shadowOf(newsList).populateItems();
        // The News title is checked in scaled pixels, 20 times scaledDensity, unlike the dp check
        // on the other two lists.
        assertEquals(20 * newsList.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) newsList.getChildAt(1).findViewById(R.id.cenTitle)).getTextSize(), 0.5);

        tap(settings, "ShowImages");
        for (ListView list : new ListView[] {asapList, mineList}) {
            shadowOf(list).populateItems();
            // After ShowImages is toggled, the image view on the first row of both lists is gone.
            assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.image).getVisibility());
        }

        tap(settings, "FullTitles");
        shadowOf(asapList).populateItems();
        // FullTitles shows the author and lets the title wrap to 20 lines.
        assertEquals(first.getAuthor(), ((TextView) asapList.getChildAt(1).findViewById(R.id.author)).getText().toString());
        assertEquals(20, ((TextView) asapList.getChildAt(1).findViewById(R.id.title)).getMaxLines());

        tap(settings, "Following journals");
        assertEquals(FollowingJournals.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The tap also saved FullTitles as true in the shared preferences.
        assertTrue(settings.getPreferenceManager().getSharedPreferences().getBoolean("FullTitles", false));
    }
}
