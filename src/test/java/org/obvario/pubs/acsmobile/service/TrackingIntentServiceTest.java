/*
 * Follows one journal, opens the ASAPs tab from the launcher's tab host, and waits until the app
 * starts the tracking service. It then runs that service by hand and reads the server's tracking
 * log. The logged line must carry the category, the action, the full feed query as the label and
 * the app version.
 */
package org.obvario.pubs.acsmobile.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acs.mobile.tracking.Action;
import org.obvario.pubs.acs.mobile.tracking.Category;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.activity.ACSASAPsActivity;
import org.obvario.pubs.acsmobile.activity.ACSMobile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A tracked action (the ASAPs tab's load) becomes a GET of the tracking URL, run by the service
 * the app starts, and reaches the stand-in, which logs it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingIntentServiceTest {

    @Test
    public void trackedLoadReachesTheServer() throws Exception {
        // Following joceah makes the tab load that journal's feed, whose query the expected label
        // names.
        Host.follow("joceah", "J. Org. Synth.");
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        Intent tabIntent = Host.tabIntent(launcher.getTabHost(), "tab_acs_asaps");
        // Services started while the launcher was set up are dropped, so the search below sees
        // only the tab's.
        shadowOf(Host.app()).clearStartedServices();
        ACSASAPsActivity tab = Host.start(tabIntent);
        Intent[] tracked = new Intent[1];
        // Each poll takes one started service off the queue and keeps it only if it targets the
        // tracking service. Other started services are discarded.
        Host.idleUntil("the tracked load", () -> {
            Intent started = shadowOf(Host.app()).getNextStartedService();
            if (started != null && TrackingIntentService.class.getName().equals(started.getComponent().getClassName())) {
                tracked[0] = started;
            }
            return tracked[0] != null;
        });
        // The expected label is the ASAP URL with the coden, normalization, version, a start of 0
        // and a length of 50.
        String query = tab.getString(R.string.asapUrl) + "?coden=joceah&normalization=nfc&v=a1.2&start=0&len=50";
        // onHandleIntent runs on this thread, so the request has finished before the log is read.
        Robolectric.buildService(TrackingIntentService.class, tracked[0]).create().get().onHandleIntent(tracked[0]);

        // The server appends one line per tracking request, with c, a, l, v and then d, so
        // matching up to v leaves the d value free.
        String log = Files.readString(Path.of("stubs/run/tracking.log"));
        // The whole log is the failure message, so a failure shows what did arrive.
        assertTrue(log, log.contains("c=" + Category.TOC + " a=" + Action.LOAD + " l=" + query + " v=a1.2"));
    }
}
