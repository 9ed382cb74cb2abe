/*
 * Keeps one process-wide HttpConnector, created lazily as a JdkHttpConnector under the class lock.
 * initOrReloadConnector shuts the current one down and replaces it; services already holding the
 * old instance keep using it.
 */
package org.obvario.pubs.acsmobile.asap;

import android.util.Log;

public class HttpConnectorFactory
{
	private static final String TAG = "HttpConnectorFactory";
	private static HttpConnector httpConnector;

	public synchronized static HttpConnector getHttpConnector()
	{
		if (httpConnector == null)
		{
			Log.d(TAG, "starting new HttpConnector");
			httpConnector = new JdkHttpConnector();
		}
		return httpConnector;
	}

	public synchronized static void initOrReloadConnector()
	{
		if (httpConnector != null)
		{
			httpConnector.shutdown();
		}
		Log.d(TAG, "starting new HttpConnector");
		httpConnector = new JdkHttpConnector();
	}
}
