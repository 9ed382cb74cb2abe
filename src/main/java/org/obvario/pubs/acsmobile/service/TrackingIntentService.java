/*
 * Requests the URL given in the intent's "url" extra on the IntentService worker thread and
 * ignores the response body. A missing extra does nothing, and a malformed URL or an I/O failure
 * is only logged.
 */
package org.obvario.pubs.acsmobile.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.obvario.pubs.acsmobile.asap.HttpConnector;
import org.obvario.pubs.acsmobile.asap.HttpConnectorFactory;
import org.obvario.pubs.acsmobile.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TrackingIntentService extends IntentService {

	private static final String TAG = "TrackingIntentService";

	public TrackingIntentService() {
		super("TrackingIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");
		
		HttpConnector httpConnector = HttpConnectorFactory.getHttpConnector();
		
		String url = intent.getStringExtra("url");
		if (url != null) {
			try {
				final URL u = new URL(url);
				httpConnector.getContentAsString(u);
			} catch (MalformedURLException e) {
				Log.d(TAG, "invalid url: ", e);
			}
			catch (IOException e) {
				Log.d(TAG, "Error tracking", e);
			}
			// Logged after the attempt, whether it succeeded or failed.
			Log.d(TAG, "tracking url: " + url);
		}
		
	}

}
