/*
 * Loads a C&EN article page by URL in the background, rewrites its HTML for a small screen and
 * shows it in a WebView. onCreate either reuses HTML retained across a configuration change or,
 * given "url" and "position" extras, records the article as viewed, returns the position as the
 * result and starts a LoadArticleTask. When the task succeeds it stores the rewritten HTML in
 * articleHtml, which onRetainNonConfigurationInstance passes to the next instance. On failure it
 * shows an error dialog that finishes the activity, and onDestroy cancels a load that is still
 * running.
 */
package org.obvario.pubs.acsmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;

import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.HttpConnectorFactory;
import org.obvario.pubs.acsmobile.util.Log;
import org.obvario.pubs.acsmobile.util.ViewedArticleTracker;

public class CENArticleActivity extends Activity {

	private static final String TAG = "CENArticleActivity";
	private ProgressBar progressBar;
	private WebView webview;
	private TextView loading;
	private static final int LOAD_CEN_ARTICLE_ERROR = 0;
	private LoadArticleTask loadArticleTask;
	private ViewedArticleTracker viewedArticleTracker;
	/**
	 * Stays null until a load succeeds, so rotating during a load starts the fetch again from the
	 * intent.
	 */
	private String articleHtml = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.cen_article);
		ACSMobileApplication app = (ACSMobileApplication) getApplication();
		viewedArticleTracker = app.getViewedArticleTracker();
		setupViews();
		
		articleHtml = (String) getLastNonConfigurationInstance();
		
		// An empty string is treated like null and leads to a fresh load.
		if (articleHtml != null && articleHtml.length() > 0) {
			Log.d(TAG, "found articleHtml");
			// The position goes back to the caller as on the first load.
			setResult(RESULT_OK, new Intent().putExtra("position", getIntent().getIntExtra("position", 0)));
			webview.loadDataWithBaseURL("http://pubs.obvario.org", articleHtml, "text/html", "UTF8", null);
		} else {		
			Bundle bundle = getIntent().getExtras();
			
			// Without extras nothing is loaded and no result is set.
			if (bundle != null) {
				String url = bundle.getString("url");
				int position = bundle.getInt("position");
				long now = System.currentTimeMillis();
				viewedArticleTracker.putViewedArticle(url, now);
				Intent intent = new Intent();
				intent.putExtra("position", position);
				setResult(RESULT_OK, intent);
				showArticle(url);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so a late result
		// never reaches the WebView.
		onCancelLoadArticle();
	}
			
	@Override
	public Object onRetainNonConfigurationInstance() {
		return articleHtml;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webview.saveState(outState);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
    	
    	switch (id) {
    	// Pressing OK finishes the activity, so a failed load leaves the article screen.
    	case LOAD_CEN_ARTICLE_ERROR:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Error");            
            builder.setMessage(R.string.error_loading_cen_article);                                   
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                }
            });
            
            return builder.create();
    	}
    	
    	return super.onCreateDialog(id);
    }
	
	private void onCancelLoadArticle() {
		
		if ((loadArticleTask != null) && (loadArticleTask.getStatus() == AsyncTask.Status.RUNNING)) {
			loadArticleTask.cancel(true);
			// The reference is cleared only when a running task was cancelled.
			loadArticleTask = null;
		}
	}
	
	private void setupViews() {
		progressBar = (ProgressBar)findViewById(R.id.pbar);
		webview = (WebView)findViewById(R.id.cenWebView);
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(webview, url);
				// Hides the progress bar once any page load completes, including loads from the
				// retained HTML.
				progressBar.setVisibility(View.INVISIBLE);								
			}
		});		
		
		webview.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);		
		loading = (TextView)findViewById(R.id.loading);
	}
	
	private void showArticle(String url) {		
		loadArticleTask = (LoadArticleTask)new LoadArticleTask().execute(url);
	}
	
	private class LoadArticleTask extends AsyncTask<String, Void, Long> {
		
		private static final long OK = 0;
		private static final long ERROR = 1;
		/**
		 * Starts empty so that onPostExecute never sees null.
		 */
		private String data = "";
		
		@Override
		protected Long doInBackground(String... urls) {				
			String url = urls[0];
			
			try {
				Log.d(TAG, "start loading of CEN article");
				// Runs on the background thread; a malformed URL throws MalformedURLException, an
				// IOException, and so maps to ERROR.
				data = HttpConnectorFactory.getHttpConnector().getContentAsString(new URL(url));
				data = makeMobileFriendly(data);
				Log.d(TAG, "end loading of CEN article");				
			} catch (IOException e) {
				Log.d(TAG, "Error loading CEN article", e);
				return ERROR;
			}
			
			return OK;
		}
		
		@Override
		protected void onPostExecute(Long result) {			
			
			if (result.longValue() == OK) {
				// Saved only on success, on the UI thread, for onRetainNonConfigurationInstance.
				articleHtml = data;
				webview.loadDataWithBaseURL("http://pubs.obvario.org", data, "text/html", "UTF8", null);
			} else if (result.longValue() == ERROR) {				
				progressBar.setVisibility(View.INVISIBLE);
				showDialog(LOAD_CEN_ARTICLE_ERROR);
			}
		}
		
		private String makeMobileFriendly(String html) {			
			// replaceAll treats its pattern as a regex, but these tags contain no special
			// characters. Each script tag becomes a hidden span, so its contents neither run nor
			// show: "<script src=...>x</script>" becomes a hidden span holding "x".
			html = html.replaceAll("<script ", "<span style=\"display:none;\" ");
			html = html.replaceAll("</script>", "</span>");
			// Each stylesheet link is removed only when its markup matches character for
			// character; any other spelling is left in place.
			html = html.replace("<link rel=\"stylesheet\" type=\"text/css\" media=\"print\" href=\"/cen/_css/print.css\" />", "");
			html = html.replace("<link rel=\"alternate stylesheet\" type=\"text/css\" media=\"screen\" href=\"/cen/_css/screenMain.css\" />", "");
			html = html.replace("<link rel=\"alternate stylesheet\" type=\"text/css\" href=\"/cen/_css/large.css\" title=\"A++\" />", "");
			html = html.replace("<link rel=\"alternate stylesheet\" type=\"text/css\" href=\"/cen/_css/medium.css\" title=\"A+\" />", "");
			html = html.replace("<link rel=\"alternate stylesheet\" type=\"text/css\" href=\"/cen/_css/small.css\" title=\"A\" />", "");
			html = html.replace("<link rel=\"alternate stylesheet\" type=\"text/css\" href=\"/cen/_css/x-small.css\" title=\"A-\" />", "");
			html = html.replace("<link rel=\"alternate stylesheet\" type=\"text/css\" href=\"/cen/_css/xx-small.css\" title=\"A--\" />", "");
			html = html.replace("<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"/cen/_css/interstitial.css\" />", "");
			
			// Add viewport and mobile cen css
			html = html.replace("</head>", "<meta name=\"viewport\" content=\"width=device-width\"><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/cen_320.css\"/></head>");
			
			return html;
		}
	}		
}
