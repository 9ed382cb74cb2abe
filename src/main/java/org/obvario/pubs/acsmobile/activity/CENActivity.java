/*
 * Shows a list of C&EN documents fetched in the background, with a tappable refresh header on top
 * and a loading footer below. Every fetch goes through append(), which starts a CENAppendTask only
 * while isUpdating is false. The task clears the adapter before fetching, fills it afterwards,
 * stores the fetch time under CEN_AUTO_REFRESH_KEY and clears isUpdating. Across a configuration
 * change, onRetainNonConfigurationInstance detaches the task and passes the loaded items and the
 * task to the next instance in a ConfigurationHolder. That instance either reattaches the task or
 * fetches again, and onResume refetches once the stored fetch time is older than the configured
 * interval.
 */
package org.obvario.pubs.acsmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.obvario.pubs.acs.mobile.tracking.Action;
import org.obvario.pubs.acs.mobile.tracking.Category;
import org.obvario.pubs.acs.mobile.tracking.Tracker;
import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.Constants;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.adapter.CENAdapter;
import org.obvario.pubs.acsmobile.cen.CENDocument;
import org.obvario.pubs.acsmobile.cen.CENException;
import org.obvario.pubs.acsmobile.cen.CENServiceFactory;
import org.obvario.pubs.acsmobile.util.DateTimeUtils;
import org.obvario.pubs.acsmobile.util.Log;
import org.obvario.pubs.acsmobile.util.ViewedArticleTracker;

public class CENActivity extends Activity {
	
	private static final long REFRESH_NOTIFICATION_DURATION = 1000 * 60 * 5; // every 5 min
	/**
	 * The most recent fetch task. It is kept so it can be detached in onDestroy and handed over
	 * across a configuration change.
	 */
	private CENAppendTask cenAppendTask;
	ListView listView;
	/**
	 * Guards against a second fetch from this instance. It is set by append() or when a running
	 * task is reattached, and cleared only by the task's onPostExecute while attached.
	 */
	private boolean isUpdating;
	private CENAdapter adapter;
	private TextView refreshTextView, loading;
	private ProgressBar progressBar;
	private Tracker tracker;
	private ViewedArticleTracker viewedArticleTracker;

	/**
	 * Only a BIGGER_FONTS change has an effect: the new value goes into the adapter and the rows
	 * are redrawn. The listener is registered in onCreate and unregistered in onDestroy.
	 */
	private OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences prefs, String prefKey) {
			if (prefKey.equals(Constants.BIGGER_FONTS)) {
				Log.d(TAG, "onSharedPreferenceChanged() BIGGER_FONTS");
				boolean biggerFonts = prefs.getBoolean(Constants.BIGGER_FONTS, Constants.BIGGER_FONTS_DEFAULT);
				adapter.setBiggerFonts(biggerFonts);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	// tags
	private static final String TAG = "CENActivity";	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cen);
		ACSMobileApplication app = (ACSMobileApplication) getApplication();
		tracker = app.getTracker();
		viewedArticleTracker = app.getViewedArticleTracker();
		
		// Must run before the holder handling below, which uses adapter, progressBar, loading and
		// refreshTextView.
		setupViews();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		
		// check stored data and create if needed
		ConfigurationHolder holder = (ConfigurationHolder) getLastNonConfigurationInstance();
		// No holder means a fresh start rather than a configuration change, so a fetch starts
		// right away.
		if (holder == null) {
			Log.d(TAG, "holder == null");
			append();
		} else {
			List<CENDocument> retainList = holder.retainList;
			int count = 0;
			
			if (retainList != null) {
				Log.d(TAG, "retainList != null");				
				count = retainList.size();
				
				// Retained items are copied into this instance's own new adapter; the old adapter
				// belonged to the destroyed activity.
				for (int i = 0; i < count; i++) {
					adapter.add(retainList.get(i));
				}
				
				adapter.notifyDataSetChanged();				
			}
			
			cenAppendTask = holder.cenAppendTask;
			
			if (cenAppendTask != null
					&& cenAppendTask.getStatus() == Status.RUNNING) {
				Log.d(TAG, "cenAppendTask is running");
				/*
				 * we were rotated while still loading, so show loading.
				 */				
				progressBar.setVisibility(View.VISIBLE);
				loading.setVisibility(View.VISIBLE);					
				refreshTextView.setText("Refreshing ...");
				// Reattach so the running fetch delivers its result to this instance instead of
				// the destroyed one, and no second fetch starts beside it.
				cenAppendTask.attach(this);
				isUpdating = true;
			} else {
				/*
				 * else we are not loading. so need to append.
				 */
				if (count == 0) {
					// Reached when no task is running and nothing was retained, for example after
					// a rotation that followed a failed or empty fetch. A non-empty retained list
					// is shown as it is, without refetching.
					Log.d(TAG, "no asynctask and zero count");
					append();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "resultCode: " + resultCode);
		
		if (data != null) {
			Bundle bundle = data.getExtras();
			
			if (bundle != null) {
				// The header occupies list row 0, so adapter index i is list row i+1. For example,
				// position 3 selects row 4, and a missing "position" extra gives 0, which selects
				// row 1.
				int i = bundle.getInt("position");
				int pos = i + 1;
				Log.d(TAG, "resultCode pos: " + pos);			
				adapter.notifyDataSetChanged();
				listView.setSelection(pos);
			}
		}
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		// Runs on every resume, including the first one after onCreate. If onCreate already
		// started a fetch, the isUpdating guard in append() stops a second task.
		autoRefreshIfNeeded();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		
		// Detach the activity from the task that may still be running
		if (cenAppendTask != null) {
			// With no activity attached, the task's onPostExecute returns early instead of
			// touching this destroyed instance.
			cenAppendTask.detach();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {

		// Detach this activity from the task so when it finishes nothing will be called
		if (cenAppendTask != null) {
			// Detaches before handing the task over; the next onCreate reattaches it if it is
			// still running.
			cenAppendTask.detach();
		}
		
		// Save the item list
		int count = adapter.getCount();
		// The items are copied into a new list so the next instance can fill its own adapter from
		// them.
		List<CENDocument> retainList = new ArrayList<CENDocument>();
		
		for (int i = 0; i < count; i++) {
			retainList.add(adapter.getItem(i));
		}
		
		// put stuff into an object
		ConfigurationHolder holder = new ConfigurationHolder();
		holder.cenAppendTask = cenAppendTask;
		holder.retainList = retainList;
		return holder;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void setupViews() {
		listView = (ListView)findViewById(R.id.cenListView);
		LayoutInflater inflater = getLayoutInflater();
		// Passing listView as parent with attachToRoot false gives the footer the list's layout
		// parameters without attaching it here; addFooterView adds it later.
		ViewGroup footerView = (ViewGroup)inflater.inflate(R.layout.cen_more, listView, false);
		progressBar = (ProgressBar)footerView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		loading = (TextView)footerView.findViewById(R.id.loading);
		
		footerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// noop
			}
		});
		
		ViewGroup headerViewGroup = (ViewGroup)inflater.inflate(R.layout.refresh_header, listView, false);
		// The header becomes list position 0, which is why item clicks and activity results shift
		// positions by one.
		listView.addHeaderView(headerViewGroup);
		refreshTextView = (TextView)headerViewGroup.findViewById(R.id.refreshTextView);
		
		refreshTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		// Shows the last stored fetch time, if there is one; otherwise the header keeps the text
		// from its layout.
		updateLastRefresh(refreshTextView);
		
		// setup the adapter
		List<CENDocument> data = new ArrayList<CENDocument>();
		adapter = new CENAdapter(this, data, R.layout.cen_document);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean biggerFonts = prefs.getBoolean(Constants.BIGGER_FONTS, Constants.BIGGER_FONTS_DEFAULT);
		adapter.setBiggerFonts(biggerFonts);
		// Header and footer are added before setAdapter, which older Android releases require.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new CENDocumentViewer());
	}
	
	private void updateLastRefresh(TextView refreshTextView) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		long refresh = prefs.getLong(Constants.CEN_AUTO_REFRESH_KEY, 0);
		
		// A stored value of 0, the default, means no fetch has finished yet.
		if (refresh > 0) {
			String dateStr = "Updated " + DateTimeUtils.milliSecondsToDate(refresh) + ". Tap to refresh.";
			refreshTextView.setText(dateStr);
		}
	}
	
	private void autoRefreshIfNeeded() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long current = new Date().getTime();
		// Defaulting to the current time makes duration 0 when nothing is stored, so a first
		// launch is not refreshed here; onCreate's append() covers that case.
		long refresh = prefs.getLong(Constants.CEN_AUTO_REFRESH_KEY, current);
		Log.d(TAG, "refresh " + refresh);
		long duration = current - refresh;
		Log.d(TAG, "duration: " + duration);
		
		// refresh automatically after one hour
		if (duration > Constants.CEN_AUTO_REFRESH_MILLISECONDS) {
			// For example, if the interval were 3,600,000 ms, a fetch stored 3,600,001 ms ago
			// would trigger a refresh and one stored 3,600,000 ms ago would not.
			refresh();
		}
	}
	
	private void refresh() {
		append();
	}
	
	private void append() {
		if (isUpdating == false) {
			isUpdating = true;
			// execute() returns the task itself, so the cast keeps a typed reference for attach
			// and detach.
			cenAppendTask = (CENAppendTask)new CENAppendTask(this).execute();
		}
	}
	
	private void showLoading() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
			loading.setText("Loading...");
		}
	}
	
	private void hideLoading() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
	}
	
	private void setLoadingErrorMessage(String msg) {
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
			loading.setText(msg);
		}
	}
	
	/**
	 * Like the String overload but takes a string resource id. Both make the footer text visible
	 * again so the message can replace the hidden loading text.
	 */
	private void setLoadingErrorMessage(int res) {
		if (loading != null) {
			loading.setVisibility(View.VISIBLE);
			loading.setText(res);
		}
	}
			
	/**
	 * Static, so the task holds no hidden reference to an activity; the only reference is the one
	 * swapped by attach and detach. It reports OK, ERROR or NO_CONTENT to onPostExecute.
	 */
	private static class CENAppendTask extends AsyncTask<Void, Void, Long> {
		
		private static final long OK = 0;
		private static final long ERROR = 1;
		private static final long NO_CONTENT = 2;
		private static final String TAG = "CENAppendTask";		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
		 * visible to onPostExecute.
		 */
		List<CENDocument> cenList = null;
		private CENActivity activity = null;
		private String cenUrl = null;

		public CENAppendTask(CENActivity activity) {
			attach(activity);
		}
		
		void attach(CENActivity activity) {
			Log.d(TAG, "attach()");
			this.activity = activity;
		}
		
		void detach() {
			Log.d(TAG, "detach()");
			this.activity = null;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the URL string is read here and the background work never
			// touches the activity.
			cenUrl = activity.getString(R.string.cenUrl);
			
			if (activity != null) {
				// Clearing before the fetch makes a refresh replace the list rather than extend
				// it.
				activity.adapter.clear();
				activity.adapter.notifyDataSetChanged();
				activity.showLoading();
				activity.refreshTextView.setText("Refreshing ...");
			}
		}
		
		@Override
		protected Long doInBackground(Void... params) {
			cenList = null;
			
			try {
				List<CENDocument> list = CENServiceFactory.getCENService(cenUrl).getCEN();
				cenList = list;
				
				// A null or empty feed maps to NO_CONTENT, and a CENException maps to ERROR; other
				// exceptions are not caught here.
				if (list == null || list.isEmpty()) {
					return NO_CONTENT;
				} else {
					return OK;
				}
			} catch (CENException e) {
				Log.d(TAG, "Error getting C&EN feed", e);
				return ERROR;
			}			
		}
		
		@Override
		protected void onPostExecute(Long result) {
			Log.d(TAG, "onPostExecute()");			
			
			// While detached the result is dropped and no fetch time is stored; a reattached
			// instance receives the result instead.
			if (activity == null) {
				return;
			}
			
			activity.tracker.track(Action.LOAD, Category.CEN, "");
			
			if (result.longValue() == OK && cenList != null && cenList.isEmpty() == false) {
				for (CENDocument cen : cenList) {
					activity.adapter.add(cen);
				}
				
				activity.adapter.notifyDataSetChanged();
			}
			
			// The fetch time is stored for every result, including ERROR and NO_CONTENT, so a
			// failed fetch also delays the next automatic refresh.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor edit = prefs.edit();
			long now = new Date().getTime();
			edit.putLong(Constants.CEN_AUTO_REFRESH_KEY, now);			
			edit.commit();
			
			if (activity != null) {
				activity.hideLoading();
				if (activity.refreshTextView != null) {
					String dateStr = "Updated " + DateTimeUtils.milliSecondsToDate(now) + ". Tap to refresh.";
					activity.refreshTextView.setText(dateStr);
				}
				
				// The Long result unboxes for comparison. The message is set after hideLoading, so
				// it stays visible in the footer.
				if (result == ERROR) {
					activity.setLoadingErrorMessage(R.string.error_loading_cen);
				} else if (result == NO_CONTENT) {
					activity.setLoadingErrorMessage(R.string.error_no_content_cen);
				}
				
				activity.isUpdating = false;
			}
		}
	}

	/**
	 * Carries the running task and a copy of the items from one activity instance to the next
	 * across a configuration change.
	 */
	private static class ConfigurationHolder {
		
		private CENAppendTask cenAppendTask;
		private List<CENDocument> retainList;		
	}
	
	private class CENDocumentViewer implements OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			// position 0 is the refresh header, which opens nothing
			if (position == 0) {
				return;
			}
			// Subtracts one for the header row: list position 1 is adapter item 0.
			CENDocument doc = adapter.getItem(position - 1);
			tracker.track(Action.VIEW, Category.CEN, doc.getTitle());			
			String url = doc.getHtmlUrl();
			long now = System.currentTimeMillis();
			// Records the article URL with the current time in the application's viewed-article
			// tracker, then redraws the rows before leaving.
			viewedArticleTracker.putViewedArticle(url, now);
			adapter.notifyDataSetChanged();
			
			// Opens the document's HTML URL in whatever app handles ACTION_VIEW.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}
}
