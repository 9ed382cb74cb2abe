/*
 * Builds the launcher activity under Robolectric and checks its two starting paths. With no
 * followed journal it finishes and starts the journal list flagged as a redirect; with one
 * followed journal it stays and offers five tabs. Both paths start the new-journal check service.
 * The second test also starts each tab from its intent and checks that the settings tab has its
 * three checkbox preferences.
 */
package org.obvario.pubs.acsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.activity.ACSMobile;
import org.obvario.pubs.acsmobile.activity.FollowingJournals;
import org.obvario.pubs.acsmobile.service.NewJournalCheckIntentService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher, as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSendsAReaderWhoFollowsNoJournalToTheJournalList() {
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        // The launcher has called finish during setup, so it is not left behind the journal list.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FollowingJournals.class.getName(), next.getComponent().getClassName());
        // The default is false, so the assertion fails both when the extra is missing and when it
        // is false.
        assertTrue(next.getBooleanExtra("noSubscribedJournalsRedirect", false));
        assertEquals(NewJournalCheckIntentService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launcherWithAFollowedJournalGivesFiveTabsThatEachStart() {
        // Following one journal is enough for the launcher to build its tabs instead of
        // redirecting.
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        assertEquals(NewJournalCheckIntentService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        TabHost tabHost = launcher.getTabHost();
        for (String tag : new String[] {"tab_acs_asaps", "tab_my_asaps", "tab_cen", "tab_search", "tab_settings"}) {
            // Each tab is its own activity; Host.start binds the services first, since Robolectric
            // does not start tabs itself.
            Activity tab = Host.start(Host.tabIntent(tabHost, tag));
            assertFalse(tag, tab.isFinishing());
        }
        PreferenceActivity settings = Host.start(Host.tabIntent(tabHost, "tab_settings"));
        for (String key : new String[] {Constants.SHOW_IMAGES, Constants.BIGGER_FONTS, Constants.FULL_TITLES}) {
            // A missing key fails assertNotNull, and a key naming another kind of preference fails
            // the cast, so each key is checked for both presence and type.
            assertNotNull(key, (CheckBoxPreference) settings.findPreference(key));
        }
    }
}
