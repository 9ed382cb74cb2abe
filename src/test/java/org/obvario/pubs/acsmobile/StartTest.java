package org.obvario.pubs.acsmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.activity.ACSMobile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the launcher, as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithAFollowedJournalGivesFiveTabsThatEachStart() {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        TabHost tabHost = launcher.getTabHost();
        for (String tag : new String[] {"tab_acs_asaps", "tab_my_asaps", "tab_cen", "tab_search", "tab_settings"}) {
            Activity tab = Host.start(Host.tabIntent(tabHost, tag));
            assertFalse(tag, tab.isFinishing());
        }
        PreferenceActivity settings = Host.start(Host.tabIntent(tabHost, "tab_settings"));
        for (String key : new String[] {Constants.SHOW_IMAGES, Constants.BIGGER_FONTS, Constants.FULL_TITLES}) {
            assertNotNull(key, (CheckBoxPreference) settings.findPreference(key));
        }
    }
}
