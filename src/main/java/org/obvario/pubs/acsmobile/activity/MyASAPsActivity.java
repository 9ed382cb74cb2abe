/*
 * Shows the saved ASAP articles read from the local database in a ListView, with a search box in
 * the list header that filters the rows and an edit mode whose checkboxes pick articles to delete
 * or share. Selection is kept in two places that move together: each ASAPJournal's checked flag,
 * and manuscriptMap keyed by manuscript number, which survives reloads and saved instance state.
 * Loading runs through append and AppendTask into ASAPAdapter. Deleting goes to the bound
 * ExternalStorageService, whose broadcast clears and reloads the list. Row images come from the
 * app's files directory, are skipped while the list flings and are filled in by updateImages
 * afterwards.
 */
package org.obvario.pubs.acsmobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.KeyEvent.Callback;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.obvario.pubs.acs.mobile.tracking.Action;
import org.obvario.pubs.acs.mobile.tracking.Category;
import org.obvario.pubs.acs.mobile.tracking.Tracker;
import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.Constants;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.adapter.SearchableArrayAdapter;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.imageloader.ImageDimension;
import org.obvario.pubs.acsmobile.service.ExternalStorageService;
import org.obvario.pubs.acsmobile.util.AuthorFormat;
import org.obvario.pubs.acsmobile.util.EmailUtils;
import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.ImageUtils;
import org.obvario.pubs.acsmobile.util.Log;

/**
 * This class is responsible for displaying a list of asaps in the database.
 */
public class MyASAPsActivity extends Activity implements OnScrollListener, Callback {

	/**
	 * Walks every item the adapter currently holds and counts those whose checked flag is set;
	 * with three of five rows checked it returns 3.
	 */
	private int getSelectedCount() {
		int selectedCount = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; ++i) {
			ASAPJournal asap = adapter.getItem(i);
			if (asap.isChecked()) {
				selectedCount++;
			}
		}
		return selectedCount;
	}
	
	/**
	 * Builds a new set of the checked items from the adapter on each call; email and delete both
	 * work from this set rather than from manuscriptMap.
	 */
	private HashSet<ASAPJournal> getSelectedAsaps() {
		int count = adapter.getCount();
		HashSet<ASAPJournal> selectedAsaps = new HashSet<ASAPJournal>();
		for (int i = 0; i < count; ++i) {
			ASAPJournal asap = adapter.getItem(i);
			if (asap.isChecked()) {
				selectedAsaps.add(asap);
			}
		}
		return selectedAsaps;
	}
	
	/**
	 * Carries the loaded list and the search text across a configuration change, so onCreate can
	 * refill the adapter without another database query.
	 */
	private static class ConfigurationHolder {
		private List<ASAPJournal> retainList;
		private String searchText;
	}
	
	private static String TAG="MyASAPsActivity";
	
	//
	// Class Members
	//
	
	private boolean mBusy=false;
    private boolean mFingerUp = false;
	/**
	 * Last state passed to onScrollStateChanged; comparing the incoming state against it detects
	 * the moment a fling ends.
	 */
	private int mScrollState=OnScrollListener.SCROLL_STATE_IDLE;

	private static final int LEN = 50;

	/**
	 * Guards append so that at most one AppendTask runs at a time; it is set in append and cleared
	 * near the end of onPostExecute.
	 */
	private AtomicBoolean isUpdating = new AtomicBoolean(false);

	/**
	 * Adapter to create views from the model
	 */
	private ASAPAdapter adapter;

	private Tracker tracker;

	private ProgressBar progressBar;
	
	private ListView listView;
	
	private LinearLayout searchLayout;
	
	private FrameLayout searchResultsLayout;
	
	private TextView searchResultsTextView;
	
	/**
	 * Set by onService once the bind completes and cleared on disconnect; delete calls through it,
	 * so it is null until the service has connected.
	 */
	private ExternalStorageService externalStorageService;
	
	private TextView loading;

	private boolean showImages=true;
	
	/**
	 * Raised and lowered by the checkbox listener alongside manuscriptMap, reset to zero by
	 * createASAPList and written out in onSaveInstanceState.
	 */
	private int deleteCount = 0;

	private EditText filterText = null;
	
	private String filterQuery = "";

	private Button editButton, deleteButton, emailButton;
	
	private DBAdapter dbAdapter = null; 

	private static final int SELECTED_ASAPS_INITIAL_CAPACITY = 20; 

	private boolean inEditMode = false;

	private HashSet<ASAPJournal> selectedAsaps = new HashSet<ASAPJournal>(SELECTED_ASAPS_INITIAL_CAPACITY); 

	/**
	 * Used as a set of selected manuscript numbers, with every value an empty string; its size
	 * drives the Delete and Share button labels, and AppendTask uses it to re-check reloaded
	 * articles.
	 */
	private Map<String, String> manuscriptMap = new HashMap<String, String>();

	/**
	 * True while the search box holds text; getView hides all date headers in this mode.
	 */
	private boolean inSearchMode = false;
	
	/**
	 * Last non-empty search text; it is saved and retained across recreation and typed back into
	 * the box after each load so the filter applies to the new rows.
	 */
	private String searchText = "";

	/**
	 * Dialog id for the progress dialog built in onCreateDialog and removed by the broadcast
	 * receiver.
	 */
	private static final int DELETE_ASAPS = 0;
	
	/**
	 * Keeps track of the finger position on the touchscreen
	 */
	private class FingerTracker implements OnTouchListener {

		/**
		 * Runs for every touch on the list: records whether the finger was lifted or the gesture
		 * cancelled, hides the soft keyboard opened from the search box, and returns false so the
		 * ListView still scrolls and handles clicks.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();

			mFingerUp = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
			
            //This will close the keyboard when touching the list
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
			
			//We do not consume the event
			return false;
		}        
	}
	
	/**
	 * When focus shifts to listView, we get some indication of the keyCode.
	 */	
	private class KeyTracker implements OnKeyListener {

		/**
		 * Only logs the D-pad up and down keys; every path returns false, so the ListView keeps
		 * its normal key handling.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			Log.d(TAG, "onKey(), keyCode: " + keyCode);
			
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_DOWN:
					Log.d(TAG, "KEYCODE_DPAD_DOWN");
					return false;
					
				case KeyEvent.KEYCODE_DPAD_UP:
					Log.d(TAG, "ACTION_DPAD_UP");
					return false;		
			}
		
			return false;
		}
	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
		}

		// Non-empty text turns on search mode, disables Edit and filters the adapter. Empty text
		// leaves search mode, and it refilters with the empty string and hides the results bar
		// only when characters were removed (before > 0). Setting an already empty box therefore
		// resets the flags and does nothing more.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d(TAG, "onTextChanged(): " + s.toString());
			
			// "s" is the text from the EditText; use it as the article's query 
			if (s.length() > 0) {
				// avoid loading more articles when we're searching
				inSearchMode = true;
				
				// user can't edit when List is filtered 
				editButton.setEnabled(false);
				
				searchText = s.toString();
				filterQuery = s.toString();
				
				// Filtering completes asynchronously, so the count is read from adapter.getCount
				// inside the callback; four matching rows show "Search Results (4)".
				adapter.getFilter().filter(s, new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {
						searchResultsLayout.setVisibility(View.VISIBLE);
						
						int size = 0;
						if (adapter != null)
							size = adapter.getCount();
						
						searchResultsTextView.setText("Search Results ("+size+")");
					}
				});

				// Clears the fling flag so that getView loads images for the filtered rows.
				mBusy = false;				
			}
			else if (s.length() == 0) {
				// ensure we've turned searching off
				inSearchMode = false;
				searchText = "";
				
				// allow editing in this mode
				editButton.setEnabled(true);
				
				if (before > 0) {
					adapter.getFilter().filter(s);
					searchResultsLayout.setVisibility(View.GONE);
					
					mBusy = false;
				}
			}			
		}
	};

	private OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
		// A change to "LastSave" triggers a full reload. The display preferences only update
		// adapter fields and redraw, because getView reads those fields for every row it builds.
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (key.equals("LastSave") == true) {
				createASAPList(1);
			} 
			else if (key.equals(Constants.SHOW_IMAGES) == true) {
				Log.d(TAG, "notifyDataSetChanged()");
				showImages = prefs.getBoolean(Constants.SHOW_IMAGES, Constants.SHOW_IMAGES_DEFAULT);
				adapter.notifyDataSetChanged();
				mBusy = false;
			}
			else if (key.equals(Constants.BIGGER_FONTS) == true) {
				Log.d(TAG, "onSharedPreferenceChanged() BIGGER_FONTS");
				boolean biggerFonts = prefs.getBoolean(Constants.BIGGER_FONTS, Constants.BIGGER_FONTS_DEFAULT);
				adapter.setBiggerFonts(biggerFonts);
				adapter.notifyDataSetChanged();
				mBusy = false;
			}
			else if (key.equals(Constants.FULL_TITLES) == true) {
				Log.d(TAG, "onSharedPreferenceChanged() ABBREVIATE JOURNALS");
				boolean fullTitles = prefs.getBoolean(Constants.FULL_TITLES, Constants.FULL_TITLES_DEFAULT);
				adapter.setFullTitles(fullTitles);
				adapter.notifyDataSetChanged();
				mBusy = false;
			}
		}
	};
	
	/**
	 * Keeps externalStorageService in step with the binding made in onCreate and released in
	 * onDestroy.
	 */
	private ServiceConnection onService = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			Log.d(TAG, "onServiceConnected");
			externalStorageService = ((ExternalStorageService.LocalBinder)rawBinder).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected");
			externalStorageService = null;
		}
	};
	
	/**
	 * On the service's broadcast, empties the adapter and the selection, resets both button counts
	 * to zero, drops the delete progress dialog and reloads from the database. removeDialog rather
	 * than a plain dismiss makes onCreateDialog build a fresh dialog for the next delete.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reset the data set
			adapter.clear();
			manuscriptMap.clear();
			
			deleteButton.setText("Delete (0)");
			emailButton.setText("Share (0)");
			
			// Remove the dialog that was shown for the delete operation
			removeDialog(DELETE_ASAPS);
			
			// Re-load the list
			createASAPList(1);
		}
	};	
	
	/**
	 * Replaces the adapter with a new empty one before loading, so reloaded articles are not
	 * appended after the old rows. It then resets deleteCount and starts a load through append.
	 */
	private void createASAPList(int maxRecords) {
		Log.d(TAG, "createASAPList()");
		
		ArrayList<ASAPJournal> list = new ArrayList<ASAPJournal>();
		adapter = new ASAPAdapter(MyASAPsActivity.this, list, R.layout.myasap);
		listView.setAdapter(adapter);
	
		deleteCount = 0;

		append();
	}

	/**
	 * The returned position is treated as an article index; adding 1 skips the search header row,
	 * so index 4 selects list row 5. mBusy is cleared so images load at the new position.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				int position = bundle.getInt("position");
				listView.setSelection(position+1);
				mBusy = false;
			} 
		}
	}
	
	/**
	 * Reads the saved articles on a background thread, then adds them to the adapter on the UI
	 * thread; onPreExecute and onPostExecute show and hide the progress views in the list footer.
	 */
	class AppendTask extends AsyncTask<Void, Void, Void> {
		
		List<ASAPJournal> moreAsaps = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the whole result is held in moreAsaps until onPostExecute
			// consumes it.
			moreAsaps = dbAdapter.getArticles();
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			if (null != progressBar) {
				progressBar.setVisibility(View.VISIBLE);
			}
			if (null != loading) {
				loading.setVisibility(View.VISIBLE);
			}		
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d("AppendTask", "onPostExecute()");
			
			// Variable used to parse out some interesting statistics
			int asapsChecked = 0, asapsLoaded = 0;
			// A null or empty result leaves the adapter and button labels unchanged, but the load
			// is still tracked with a count of 0 and the busy state is still cleared.
			if (moreAsaps != null && !moreAsaps.isEmpty()) { 
				
				asapsLoaded = moreAsaps.size(); // total number of articles returned from query
				
				// Articles whose manuscript number is in manuscriptMap, whether restored from
				// saved state or kept across a reload, are marked checked again, so checkboxes and
				// counts survive recreation.
				for (ASAPJournal asap : moreAsaps) {
					// If the asap is currently selected by the user, need to
					// reflect that state when the asap is displayed to user
					if (manuscriptMap.containsKey(asap.getManuscriptNumber())) {
						asap.setChecked(true);
						asapsChecked++;
					}
					adapter.add(asap);
				}
				
				// Now, update the delete button text to match how many records are selected
				deleteButton.setText("Delete ("+ asapsChecked + ")");
				// Both labels show how many loaded articles matched the stored selection; two
				// matches among ten loaded articles give "Delete (2)" and "Share (2)".
				emailButton.setText("Share (" + asapsChecked + ")");
				
				Log.d(TAG, "onPostExecute notifyDataSetChanged()");
				adapter.notifyDataSetChanged();
			}

			tracker.track(Action.LOAD, Category.MY_ASAP, String.valueOf(asapsLoaded));
			
			mBusy = false;
			
			if (null != progressBar) {
				progressBar.setVisibility(View.GONE);
			}
			if (null != loading) {
				loading.setVisibility(View.GONE);
			}		
			
			// Released only after the rows are in place, which lets the next append start a new
			// task.
			isUpdating.set(false);
			
			// re-apply the current search text to the freshly loaded list
			if (searchText != "") filterText.setText(searchText);
		}
	}

	/**
	 * compareAndSet lets only the caller that flips the flag from false to true start a task;
	 * calls made while a load is running are dropped, not queued.
	 */
	private void append() {
		if (isUpdating.compareAndSet(false, true)) {
			new AppendTask().execute();
		}
	}
	
	/**
	 * Copies the adapter's items into a new list and packs it with searchText for the next
	 * instance's onCreate. The ASAPJournal objects themselves are shared, so their checked flags
	 * carry over.
	 */
	public Object onRetainNonConfigurationInstance() {
		// retain a reference to all currently loaded data
		List<ASAPJournal> contentList = adapter.getAllItems();
		int count = contentList.size();
		ArrayList<ASAPJournal> retainList = new ArrayList<ASAPJournal>();
		for (int i=0; i<count; i++) {
			retainList.add(contentList.get(i));
		}
		
		ConfigurationHolder holder = new ConfigurationHolder();
		holder.retainList = retainList;
		holder.searchText = searchText;
		return holder;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.myasaps);
		
		Log.d(TAG, "onCreate()");

		ACSMobileApplication app = (ACSMobileApplication) this.getApplication();
		
		// Bind the service using the parent Context if there is one,
		// otherwise use this activity as the Context
		Context parent = this.getParent();
		// Binding goes through the parent activity when this one is embedded in another; onDestroy
		// unbinds through the same choice of context.
		Context context = parent == null ? this : parent;

		// Create an explicit intent for an ExternalService
		Intent srv = new Intent(MyASAPsActivity.this, ExternalStorageService.class);
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later in onService,
		// not during onCreate.
		context.bindService(srv, onService, Context.BIND_AUTO_CREATE);
		
		// Listen for preference changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This listener stays registered until onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		
		dbAdapter = app.getDBAdapter();
        
		tracker = app.getTracker();		
		
		// setupViews has to run before the restoring below, because it creates the buttons,
		// listView and adapter that those steps use.
		setupViews();
		
		// Instance state restores edit mode, search text and the selected manuscripts; the
		// articles themselves come either from the retained list or from a fresh database load.
		if (savedState != null) {

			// search filter that needs to be applied after all the data is loaded
			searchText = savedState.getString("search_text");

			// May or may not have just performed an edit operation, but we're still in Edit mode; 
			// just need to recreate the UI 
			inEditMode = savedState.getBoolean("inEditMode");
				
			if (inEditMode) {
				// just take care of the UI part: 
				LinearLayout editBar = (LinearLayout) findViewById(R.id.editOptionsLinearLayout);
				editBar.setVisibility(View.VISIBLE);
				
				editButton.setText("Cancel");
			}

			// Each saved manuscript number goes back into manuscriptMap, and the button counts are
			// taken from its size; three saved numbers give "Delete (3)".
			String[] manuscriptArray = savedState.getStringArray("manuscriptArray");
			if (manuscriptArray != null && manuscriptArray.length > 0) { 
				for(String manuscript : manuscriptArray){
					manuscriptMap.put(manuscript, "");
				}
				
				deleteButton.setText("Delete (" + manuscriptMap.size() + ")");
				emailButton.setText("Share (" + manuscriptMap.size() + ")");
			}
		}
		
		// After a configuration change the previous instance's list is reused. Only a non-empty
		// list returns early; an empty one falls through to the database load below.
		ConfigurationHolder lastHolder = (ConfigurationHolder) getLastNonConfigurationInstance();
		if (null != lastHolder) {		
			Log.d(TAG, "use retainList");
			List<ASAPJournal> retainList = lastHolder.retainList;
			int count = retainList.size();
	
			for (int i=0; i<count; i++) {
				adapter.add(retainList.get(i));
			}
			adapter.notifyDataSetChanged();

			if (count > 0) {			
				progressBar.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
				
				// restore the last search, if there was one
				if (lastHolder.searchText != "") {
					// Keep track of the state
					searchText = lastHolder.searchText;
					// Set the text box with the last search
					filterText.setText(lastHolder.searchText);				
				}
				
				return;
			}			
		}	

		// Otherwise, create the ASAPList for the first time
		createASAPList(1);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		Log.d(TAG, "onsaveinstancestate");
		// The selection is saved as the manuscriptMap keys rather than as articles; AppendTask
		// re-checks the matching articles after the reload.
		outState.putBoolean("inEditMode", inEditMode);
		outState.putInt("deleteCount", deleteCount);
		outState.putStringArray("manuscriptArray", manuscriptMap.keySet().toArray(new String[manuscriptMap.size()]));		
		outState.putString("search_text", searchText);
	}
	
	/**
	 * Looks up the edit-bar buttons, inflates the footer progress view and the header search view,
	 * creates the adapter with the current font and title preferences, and installs the list
	 * listeners.
	 */
	private void setupViews() {
		
		editButton = (Button) findViewById(R.id.editButton);
		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				edit();
			}
		});

		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				delete();
			}
		});
		
		emailButton = (Button) findViewById(R.id.emailButton);
		emailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				email();
			}
		});
		
		// header list view with list of ASAPs
		listView = (ListView) findViewById(R.id.asapHeaderList);
		LayoutInflater inflater = getLayoutInflater();

		listView.invalidate();
		
		if (listView == null) Log.d(TAG, "listView is null!");
				
		// Inflated with listView as parent only for its layout params and not attached; it is
		// added as the footer further down.
		ViewGroup loadingView = (ViewGroup) inflater.inflate(R.layout.myasaps_more, listView, false);	
		progressBar = (ProgressBar)loadingView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		loading = (TextView) loadingView.findViewById(R.id.loading);		
				
		ViewGroup searchHeaderView = (ViewGroup) inflater.inflate(R.layout.myasaps_header, listView, false);
		// The header takes list position 0, which is why item clicks, updateImages and
		// onActivityResult shift positions by one.
		listView.addHeaderView(searchHeaderView);
		
		filterText = (EditText) searchHeaderView.findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		Button searchButton = (Button) searchHeaderView.findViewById(R.id.clearButton);
		// Clearing the box also fires the TextWatcher with empty text; this handler still
		// refilters and resets the search state directly.
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "clearing filter");
				filterText.setText("");
				searchText = "";

				adapter.getFilter().filter("");				
				searchResultsLayout.setVisibility(View.GONE);
				inSearchMode = false;
				
				mBusy = false;
			}
		});
		
		searchLayout = (LinearLayout) searchHeaderView.findViewById(R.id.searchLayout);
		
		searchResultsLayout = (FrameLayout) searchHeaderView.findViewById(R.id.searchResultsLayout);
		searchResultsTextView = (TextView) searchHeaderView.findViewById(R.id.searchResultsTextView);

		//create the adapter
		ArrayList<ASAPJournal> list = new ArrayList<ASAPJournal>();
		// This first adapter stays in use when onCreate refills it from the retained list;
		// createASAPList swaps in a new one for a database load.
		adapter = new ASAPAdapter(MyASAPsActivity.this, list, R.layout.myasap);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean biggerFonts = prefs.getBoolean(Constants.BIGGER_FONTS, Constants.BIGGER_FONTS_DEFAULT);
		adapter.setBiggerFonts(biggerFonts);
		
		showImages = prefs.getBoolean(Constants.SHOW_IMAGES, Constants.SHOW_IMAGES_DEFAULT);

		boolean fullTitles = prefs.getBoolean(Constants.FULL_TITLES, Constants.FULL_TITLES_DEFAULT);
		adapter.setFullTitles(fullTitles);
		
		// Header and footer are both added before setAdapter, which older ListView versions
		// require.
		listView.addFooterView(loadingView);
		listView.setAdapter(adapter);	
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(new FingerTracker());
		listView.setOnItemClickListener(new ASAPAbstractViewer());
		listView.setOnKeyListener(new KeyTracker());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged() called");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so a broadcast sent while the activity is paused is not
		// received here.
		registerReceiver(receiver, new IntentFilter(ExternalStorageService.BROADCAST_ACTION));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	/**
	 * Shares every checked article as plain text: a fixed introduction followed by one EmailUtils
	 * entry per article, handed to the system chooser. The entries follow the set's iteration
	 * order, which is not the list order.
	 */
	protected void email() {
		// get list of selected asaps
		HashSet<ASAPJournal> asaps = getSelectedAsaps();
		// determine how many are selected
		int size = (asaps != null && !asaps.isEmpty()) ?  asaps.size() : 0;
		// track the event
		tracker.track(Action.MULTI_SHARE, Category.SAVED_ARTICLE, String.valueOf(size));
		// create an email intent
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// create the "text" contents
		StringBuilder builder = new StringBuilder();
		// add a prolog mentioning why the user was sent the email
		builder.append("I thought you might be interested in the following content published on the ACS Web Editions Platform:"
				).append("\n\n");
		// iterate now and append email entries for each selected asap
		for (ASAPJournal asap :  asaps) {
			// create an email entry for an ASAP
			String emailEntry = EmailUtils.createASAPEmailEntry(asap);
			// add the email entry
			builder.append(emailEntry);
		}
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Interesting ACS Article(s)");
		intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		// start the chooser
		startActivity(Intent.createChooser(intent, "Please pick your preferred email application."));
	}
	
	/**
	 * Shows the non-cancelable progress dialog, starts the service so that it runs as a started
	 * service as well as a bound one, then passes the checked articles to it directly. The list is
	 * rebuilt when the receiver gets the service's broadcast. onService must have connected first.
	 */
	protected void delete() {
		// get selected asaps
		HashSet<ASAPJournal> asaps = getSelectedAsaps();
		// get size
		int size = (asaps != null && !asaps.isEmpty()) ? asaps.size() : 0;
		// track user interaction
		tracker.track(Action.MULTI_DELETE, Category.SAVED_ARTICLE, String.valueOf(size));
		// show the "delete" dialog
		showDialog(DELETE_ASAPS);
		
		// Fire an "explicit" intent at the Service responsible for deleting the files
		Intent srv = new Intent(this, ExternalStorageService.class);
		this.startService(srv);
		// Talk to the Service directly; the list is reloaded via a Broadcast handler
		externalStorageService.delete(asaps);
	}

	/**
	 * Toggles the edit mode on and off
	 */
	protected void edit() {
		// Entering edit mode shows the edit bar and hides the search bar; leaving does the
		// reverse. Both paths redraw, because getView decides checkbox visibility from inEditMode.
		LinearLayout layout = (LinearLayout) findViewById(R.id.editOptionsLinearLayout);
		
		if (!inEditMode) {		
			layout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			editButton.setText("Cancel");
			inEditMode = true;

			// need to refresh the adapter so that the checkmarks get drawn
			adapter.notifyDataSetChanged();			
		} 
		else {		
			layout.setVisibility(View.GONE);
			
			searchLayout.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			
			editButton.setText("Edit");
			inEditMode = false;
		}
		
		mBusy = false;		
	}

	/**
	 * Reads the row position that getView stored as the checkbox tag. Comparing with the article's
	 * own flag makes counts change only on a real transition, so a setChecked call from getView
	 * that matches the article's state leaves manuscriptMap and the labels alone.
	 */
	private class ASAPCheckboxChangeListener implements OnCheckedChangeListener {
	
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Integer position = (Integer) buttonView.getTag();
			ASAPJournal lAsap = adapter.getItem(position.intValue());
			
			if (isChecked) {				
				if (!lAsap.isChecked()) {
					deleteCount++;
					manuscriptMap.put(lAsap.getManuscriptNumber(), "");
					deleteButton.setText("Delete (" + manuscriptMap.size() + ")");
					emailButton.setText("Share (" + manuscriptMap.size() + ")");
				}
				lAsap.setChecked(true);

				Log.d(TAG, "lAsap: "+lAsap.getTitle());
				Log.d(TAG, "setChecked");
			} else {
				if (lAsap.isChecked()) {
					deleteCount--;
					manuscriptMap.remove(lAsap.getManuscriptNumber());
					deleteButton.setText("Delete (" + manuscriptMap.size() + ")");
					emailButton.setText("Share (" + manuscriptMap.size() + ")");
				}
				
				lAsap.setChecked(false);

				Log.d(TAG, "lAsap: "+lAsap.getTitle());
				Log.d(TAG, "setUnChecked");
			}
		}
	}
	
	/**
	 * Passes the adapter's current items as an array together with the clicked position minus one,
	 * because position 0 is the search header; clicking the first article (position 1) sends 0.
	 * The result comes back in onActivityResult.
	 */
	private class ASAPAbstractViewer implements OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d(TAG, "start creation of array");
			int length = adapter.getCount();
			Log.d(TAG, "LENGTH: " + length);
			ASAPJournal[] asapList = new ASAPJournal[length];
			for (int i = 0; i < length; i++) {
				asapList[i] = adapter.getItem(i);
			}
			
			Log.d(TAG, "end creation of array");                           

			Intent intent = new Intent(view.getContext(), ASAPAbstractActivity3.class);
			intent.putExtra("position", position - 1);
			
			Log.d(TAG, "intent position: " + (position-1));

			intent.putExtra("asaps", asapList);
			
			startActivityForResult(intent, 0);			
		}
	}
	
	@Override
	public void onDestroy() {
		listView = null;
	
		super.onDestroy();
		
		// Unregisters the preference listener and unbinds through the same context choice used in
		// onCreate.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		
		// Unbind from the ExternalStorage service 
		Context parent = this.getParent();
		Context context = parent == null ? this : parent;
		context.unbindService(onService);
	}
	
	/**
	 * Fills in the images of the rows on screen once scrolling settles, and does nothing when
	 * images are turned off. Rows without an ASAPViewWrapper tag are skipped by the null check
	 * before the adapter is consulted. List index first+i minus one gives the adapter item: with
	 * first=3 and i=2, item 4 is used.
	 */
	private void updateImages (AbsListView view) {
		
		if (!showImages) return;
		
		
		int first=view.getFirstVisiblePosition();
		
		Log.d(TAG, "first="+first);
		
		int count = view.getChildCount();
		
		Log.d(TAG, "count="+count);
		
		View listItem;
		for (int i=0; i<count; i++) {
			listItem = view.getChildAt(i);	
			
			ASAPViewWrapper wrapper = (ASAPViewWrapper) listItem.getTag();
			if (wrapper != null && adapter.getItem(first+i-1).hasImage()) {
				ImageView icon = wrapper.getImage();
				ProgressBar progressbar = wrapper.getProgressbar();
				String url = wrapper.getUrl();
				
				Log.d(TAG, "i: "+i+" wrapper url:"+url);
				
				Context context = this.getApplicationContext();
				
				// -1 is for the header of the list view
				String imagePath = context.getFilesDir() + "/" + adapter.getItem(first+i-1).getGraphic();
				
				Log.d(TAG, "imagePath: " + imagePath);
				
				// The file is the article's graphic name resolved inside the app files directory;
				// if it is missing the placeholder stays, and the spinner is hidden either way.
				File file = new File(context.getFilesDir(), adapter.getItem(first+i-1).getGraphic());
				
				if (file.isFile()) {
					icon.setImageURI(Uri.parse(file.getAbsolutePath()));
				} else {
					Log.d(TAG, "File does not exist:" + file.getAbsolutePath());
				}
				
				progressbar.setVisibility(View.GONE);
			}
		}
	}
	

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
		} 
		
	}
	
	/**
	 * Leaving a fling loads the visible images at once and records the new state without going
	 * through the switch. Otherwise mBusy is true only during a fling, which is when getView skips
	 * images, and an idle list also refreshes the visible images.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Checks to see if flinging was reduced to nudging.  If it was, load the images
		// of the visible rows right away.
		if (mScrollState==OnScrollListener.SCROLL_STATE_FLING
				&& scrollState!=OnScrollListener.SCROLL_STATE_FLING) {
			updateImages(view);
			
			Log.d(TAG, "stop fling");
			
			mScrollState=scrollState;
			return;
		}
		
		//Checks for flinging and idle states, sets the current scroll state.
		mScrollState=scrollState;				
		

		switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_FLING:
				mBusy = true;
				Log.d(TAG, "SCROLL_STATE_STATE_FLING");
				break;
				
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = false;
				Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
				break;
				
			case OnScrollListener.SCROLL_STATE_IDLE:
				mBusy = false;
				Log.d(TAG, "SCROLL_STATE_TOUCH_IDLE");
				Log.d(TAG, "blah");
				
				updateImages(view);
				break;
		}
	}
	
	/**
	 * Consumes D-pad down at the activity level so it goes no further; keys not matched by the
	 * cases go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Log.d(TAG, "onKeyDown()");
		
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_DPAD_DOWN:
			Log.d(TAG, "KEYCODE_DPAD_DOWN");
			return true;
			
		case KeyEvent.ACTION_DOWN:			
			Log.d(TAG, "ACTION_DOWN");			
			return true;		
	
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Builds the progress dialog for DELETE_ASAPS and makes it non-cancelable. showDialog keeps
	 * the dialog until removeDialog is called in the receiver.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DELETE_ASAPS: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage("Deleting...");
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.acs_asaps_context, menu);
	}
	
	/**
	 * The ASAPAdapter class is used for displaying a list of ASAPs. 
	 */
	public class ASAPAdapter extends SearchableArrayAdapter<ASAPJournal> {

		private static final String TAG = "ASAPAdapter";

		private int resourceId = 0;
		
		String prevHeaderDate = "";
		
		private boolean biggerFonts = false;

		private boolean fullTitles = false;
		
		private Context context;

		private AuthorFormat authorFormat;
		
		public ASAPAdapter(Context context, List<ASAPJournal> data, int resource) {
			// The base adapter gets 0 as its layout id because getView inflates resourceId itself;
			// the context is kept for inflation and for locating the files directory.
			super(context, 0, data);
			this.resourceId = resource;

			this.context = context;
			
			authorFormat = new AuthorFormat(context);
		}

		public void setBiggerFonts(boolean biggerFonts) {
			this.biggerFonts = biggerFonts;
		}
		
		public void setFullTitles(boolean fullTitles) {
			this.fullTitles = fullTitles;
		}
		
		/**
		 * A single view type means any recycled row can be reused for any article.
		 */
		@Override
		public int getItemViewType(int position) {
			
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		/**
		 * Reuses the row's ASAPViewWrapper when a recycled view is supplied, otherwise inflates
		 * one and attaches the checkbox listener once. It then sets fonts, checkbox, image size,
		 * texts, truncation and the date header, and loads the image from disk only when the list
		 * is not flinging.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			final ASAPJournal asap = getItem(position);

			ASAPViewWrapper wrapper = null;
			CheckBox deleteCheckBox = null;

			Log.d(TAG, "position="+position);
			
			if (convertView == null) {
				Log.d(TAG, "view is null, position="+position);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resourceId, parent, false);
				
				wrapper = new ASAPViewWrapper(view);

				Log.d(TAG, "view==null, wrapper.setUrl()"+asap.getImageUrl());
				wrapper.setUrl(asap.getImageUrl());
				
				view.setTag(wrapper); 

				deleteCheckBox = wrapper.getCheck();
				deleteCheckBox.setOnCheckedChangeListener(new ASAPCheckboxChangeListener());
			} else {
				view = convertView;
				wrapper = (ASAPViewWrapper) convertView.getTag();
				Log.d(TAG, "view recycled, wrapper.setUrl()"+asap.getImageUrl());
				wrapper.setUrl(asap.getImageUrl());
				deleteCheckBox = wrapper.getCheck();
			}
			
			// The position tag is set before setChecked below, so a listener call fired by
			// setChecked reads this row's article rather than the one the recycled view showed
			// last.
			deleteCheckBox.setTag(new Integer(position));			
			
			FrameLayout headerLayout = wrapper.getDateHeader();
			
			TextView title = wrapper.getTitle();
			TextView authors = wrapper.getAuthor();
			TextView name = wrapper.getName();
			TextView ago = wrapper.getAgo();
			TextView headerText = wrapper.getDate();

			// Sizes are in dip: bigger fonts use 15 for the secondary texts and 20 for the date
			// header, normal fonts 12 and 16.
			if (biggerFonts == true) { 
				float size = Constants.ASAP_TITLE_BIG;
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

				size = 15.0f;
				authors.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
				ago.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
				headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
			} 
			else {
				float size = Constants.ASAP_TITLE_NORMAL;
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);

				size = 12.0f;
				authors.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
				ago.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
				headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
			}
			
			ImageView image = wrapper.getImage();
			
			if (inEditMode) { 
				deleteCheckBox.setVisibility(View.VISIBLE);
			} else {
				deleteCheckBox.setVisibility(View.GONE);
			}
			
			deleteCheckBox.setChecked(asap.isChecked());
			
			// If we're supposed to be showing images (default preference value is true)
			if (showImages) {
				image.setVisibility(View.VISIBLE);
					
					// The 310 by 400 dp bounds become pixels through the screen density; at
					// density 2.0 the image is resized to fit within 620 by 800 pixels.
					float density = getResources().getDisplayMetrics().density;
					ImageDimension imageDimensions = ImageUtils.resize(
							asap.getWidth(), 
							asap.getHeight(), 
							(int)(310.0f*density), 
							(int)(400.0f*density)
					);

					// A zero width or height from resize collapses the image view to 0 by 0, so
					// the row takes no image space.
					if (imageDimensions.getWidth() > 0 && imageDimensions.getHeight() > 0) {
						// show progress bar: 
						wrapper.getProgressbar().setVisibility(View.VISIBLE);
					
						// The empty drawable replaces any image left on a recycled row until the
						// real file is loaded.
						image.setImageResource(R.drawable.empty);
						image.setAdjustViewBounds(true);

						image.getLayoutParams().width = imageDimensions.getWidth();
						image.getLayoutParams().height = imageDimensions.getHeight();
										
					} else {				
						wrapper.getProgressbar().setVisibility(View.GONE);
						
						image.setImageResource(R.drawable.empty);
						image.setAdjustViewBounds(true);

						// set the sizes to zero, so that we don't all of a sudden see a large jumpy area 
						image.getLayoutParams().width = 0;
						image.getLayoutParams().height = 0;						
					}

					// requestLayout applies the layout params that were changed in place above.
					image.requestLayout();
			} else {
				image.setVisibility(View.GONE);
				wrapper.getProgressbar().setVisibility(View.GONE);
			}

			Log.d(TAG, "getView() url:"+wrapper.getUrl());			
			
			title.setText(asap.getTitle());
			authors.setText(asap.getAuthor());
			name.setText(asap.getName());
			ago.setText(asap.getAgo());
			
			headerText.setText(asap.getHeaderDate());

			// Abbreviated mode caps titles at two ellipsized lines and authors at three, with the
			// author text passed through AuthorFormat for that TextView; full mode allows 20 lines
			// for each.
			if (!fullTitles) {
				// limit the number of title lines to 2
				title.setMaxLines(2);				
				title.setEllipsize(TextUtils.TruncateAt.END);
				
				// limit the number of author lines to 3
				authors.setMaxLines(3);
				
				String authorText = asap.getAuthor();
				authorText = authorFormat.format(authors, authorText);
				authors.setText(authorText);
			} else {
				// display the full title
				title.setMaxLines(20);
				title.setEllipsize(null);
				
				// display the full author list
				authors.setMaxLines(20);
				authors.setText(asap.getAuthor());
			}
			
			if (inSearchMode) {
				headerLayout.setVisibility(View.GONE);
			}
			else {
				// The date header shows only when this article's header date differs from the
				// previous article's, so articles with the same date form one group; three
				// consecutive articles with one date show the header once, on the first of them.
				if (position > 0) { 
					final ASAPJournal prevAsap = getItem(position-1); 
					if (!prevAsap.getHeaderDate().equals(asap.getHeaderDate())) {
						headerLayout.setVisibility(View.VISIBLE);
					}
					// if the headerDate stays the same as it did with the previous list item, don't display it
					else {
						headerLayout.setVisibility(View.GONE);
					}					
				} 
				else {
					// this is the first item in the list; of course its date header will be shown
					headerLayout.setVisibility(View.VISIBLE);				
				}
			}
				
			// there's no need to get* images, if the user doesn't want
			// to see images; if user doesn't see images, just bail now
			if (!showImages) return view;
			
			// Reached only when images are on; the image itself is read only when the list is not
			// flinging and the article has an image.
			ProgressBar progressbar = wrapper.getProgressbar();

			// don't load images while the list is flinging, nor for an article saved without one
			if (!mBusy && asap.hasImage()) {
				// load the image right here:
				File file = new File(context.getFilesDir(), asap.getGraphic());
				
				// If the file is missing the empty placeholder remains; the spinner is hidden in
				// both cases.
				if (file.isFile()) {
					image.setImageURI(Uri.parse(file.getAbsolutePath()));
				} else {
					Log.d(TAG, "File does not exist:" + file.getAbsolutePath());
				}

				progressbar.setVisibility(View.GONE);
			}
			
			return view;

		}

	}
	
}
