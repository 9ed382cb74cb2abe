/*
 * Sends a tracking event by building a URL from an action, category, label and the app version,
 * then handing that URL to a background service through an Intent.
 */
package org.obvario.pubs.acs.mobile.tracking;

import android.content.Context;
import android.content.Intent;

import org.obvario.pubs.acsmobile.Constants;
import org.obvario.pubs.acsmobile.service.TrackingIntentService;
import org.obvario.pubs.acsmobile.util.URLBuilder;

public class Tracker {
    private final Context context;
    private final String version;

    public Tracker(Context con) {
        context = con;
        // Uses Constants.APPLICATION_VERSION, not BuildConfig.VERSION_NAME, so the two can differ.
        version = Constants.APPLICATION_VERSION;
    }

    public void track(Action action, Category category, String label) {
        String url = URLBuilder.buildTrackingUrl(action, category, label, version);

        Intent msgIntent = new Intent(context, TrackingIntentService.class);
        msgIntent.putExtra("url", url);
        context.startService(msgIntent);
    }
}
