package org.obvario.pubs.acsmobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.obvario.pubs.acsmobile.BuildConfig;

/**
 * The Search tab: the publications site, where the reader searches.
 */
public class SearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		// Links open inside the tab rather than in a browser.
		webview.setWebViewClient(new WebViewClient());
		setContentView(webview);
		webview.loadUrl(BuildConfig.PUBS_URL);
	}
}
