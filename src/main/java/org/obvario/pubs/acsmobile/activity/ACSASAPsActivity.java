/*
 * Shows a paged list of recent articles for a set of journal codens, 50 rows per page fetched from
 * an ASAPService, with a tap-to-refresh header, a search box that filters loaded rows, a
 * journal-filter dialog and lazily loaded thumbnails. onCreate collects codens from the subscribed
 * journals, may narrow them with a saved filter, builds the views, then restores retained rows or
 * calls append. append starts at most one AppendTask at a time, guarded by isUpdating; the task
 * fetches the page at offset start, adds it to the adapter and advances start only on success. The
 * activity and its inner classes share start, codens, mBusy (no thumbnail loading during a fling)
 * and the adapter field, which createASAPList replaces on every refresh or journal change.
 */
package org.obvario.pubs.acsmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.obvario.pubs.acs.mobile.tracking.Action;
import org.obvario.pubs.acs.mobile.tracking.Category;
import org.obvario.pubs.acs.mobile.tracking.Tracker;
import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.Constants;
import org.obvario.pubs.acsmobile.Journal;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.adapter.SearchableArrayAdapter;
import org.obvario.pubs.acsmobile.asap.ASAPException;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.asap.ASAPService;
import org.obvario.pubs.acsmobile.asap.ASAPServiceFactory;
import org.obvario.pubs.acsmobile.asap.ASMASAPException;
import org.obvario.pubs.acsmobile.asap.QueryGenerator;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.imageloader.ImageDimension;
import org.obvario.pubs.acsmobile.imageloader.ImageLoadedListener;
import org.obvario.pubs.acsmobile.imageloader.ImageThreadLoader11;
import org.obvario.pubs.acsmobile.util.AuthorFormat;
import org.obvario.pubs.acsmobile.util.DateTimeUtils;
import org.obvario.pubs.acsmobile.util.ImageUtils;
import org.obvario.pubs.acsmobile.util.Log;
import org.obvario.pubs.acsmobile.util.URLBuilder;
import org.obvario.pubs.acsmobile.util.ViewedArticleTracker;

public class ACSASAPsActivity extends Activity implements AbsListView.OnScrollListener,
		KeyEvent.Callback {

	/**
	 * Fetches one page starting at start. Only one runs at a time: append() sets isUpdating and
	 * onPostExecute clears it, or createASAPList when it cancels the task.
	 */
	private class AppendTask extends AsyncTask<Object, Void, Long> {

		/**
		 * Result codes from doInBackground, matched in onPostExecute; OK is the only code that
		 * advances start by a page.
		 */
		private static final long NO_CONTENT = 2;
		private static final long OK = 0;
		private static final long ERROR = 1;
		private static final long NO_CODENS_SUPPLIED = 3;
		private static final long ASM_ERROR = 4;

		/**
		 * Filled from an ASMASAPException and shown in the ASM error text and dialog.
		 */
		private String asmSupportId = "";

		/**
		 * Page fetched on the background thread and read on the UI thread in onPostExecute, after
		 * doInBackground has returned.
		 */
		List<ASAPJournal> moreAsaps = null;

		@SuppressWarnings("unchecked")
		@Override
		protected Long doInBackground(Object... params) {
			// The coden set passed by append(); a null or empty set ends the task before any
			// service call.
			Set<String> codens = (Set<String>) params[0];

			if (codens == null) {
				return NO_CODENS_SUPPLIED;
			}
			if (codens.isEmpty()) {
				return NO_CODENS_SUPPLIED;
			}

			// Cleared before the call, so when the service throws, onPostExecute finds no page to
			// add.
			moreAsaps = null;
			asmSupportId = "";

			// With no service (the factory threw in onCreate) the page can't be loaded.
			if (service == null) {
				return ERROR;
			}

			try {
				Log.d(TAG, "start=" + start);

				// Reads the activity's start field at run time; start only moves in onPostExecute,
				// so after two OK pages this asks for offset 100 with length 50.
				moreAsaps = service.getASAP(codens, start, LEN);

			} catch (ASMASAPException e) {
				Log.d(TAG, "ASM error", e);
				asmSupportId = e.getAsmSupportId();
				return ASM_ERROR;
			}

			catch (ASAPException e) {
				Log.d(TAG, "Error getting asaps", e);
				return ERROR;
			}

			// A null or empty page leaves start unchanged, so the next More tap asks for the same
			// offset again.
			if (moreAsaps == null || moreAsaps.isEmpty()) {
				return NO_CONTENT;
			} else {
				return OK;
			}
		}

		/**
		 * Runs on the UI thread before the fetch: shows the footer spinner and loading text, marks
		 * the header as refreshing and hides the search row. Each view is null-checked before use.
		 */
		protected void onPreExecute() {
			if (ACSASAPsActivity.this.progressBar != null) {
				ACSASAPsActivity.this.progressBar.setVisibility(View.VISIBLE);
			}
			if (ACSASAPsActivity.this.loading != null) {
				ACSASAPsActivity.this.loading.setVisibility(View.VISIBLE);
				ACSASAPsActivity.this.loading.setText("Loading...");
			}

			if (ACSASAPsActivity.this.refreshTextView != null) {
				ACSASAPsActivity.this.refreshTextView.setText("Refreshing ...");
			}

			if (ACSASAPsActivity.this.searchLayout != null) {
				ACSASAPsActivity.this.searchLayout.setVisibility(View.GONE);
			}

		}

		protected void onPostExecute(Long result) {
			Log.d("AppendTask", "onPostExecute()");

			// Rows go into whatever adapter the field holds now. A task cancelled by
			// createASAPList gets onCancelled instead of this method, so its page never reaches
			// the new adapter.
			if (moreAsaps != null && !moreAsaps.isEmpty()) {
				for (ASAPJournal asap : moreAsaps) {
					adapter.add(asap);
				}
				Log.d(TAG, "onPostExecute notifyDataSetChanged()");
				adapter.notifyDataSetChanged();
			}
			// codens here is the activity's field, and start has not yet been advanced, so the
			// tracked query describes the page just requested, whatever the result.
			QueryGenerator generator = new QueryGenerator(asapUrl);
			final String query = generator.getQuery(codens, start, LEN);
			tracker.track(Action.LOAD, Category.TOC, query);
			// Lets getView load thumbnails for the rows just added.
			mBusy = false;

			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ACSASAPsActivity.this);

			// update preferences with new refresh time
			Editor editor = prefs.edit();
			// The current time is stored as the last refresh on every result, errors included, and
			// isRefreshNeeded measures the one-hour span from it.
			long ms = new Date().getTime();
			editor.putLong(Constants.REFRESH_NOTIFICATION_MILLISECONDS, ms);
			editor.commit();

			// Example: start 0 and an OK result make start 50, the offset the next More tap
			// requests.
			if (result == OK) {
				ACSASAPsActivity.this.start = ACSASAPsActivity.this.start
						+ LEN;
			}
			if (ACSASAPsActivity.this.moreButton != null) {
				ACSASAPsActivity.this.moreButton.setEnabled(true);
			}
			if (ACSASAPsActivity.this.progressBar != null) {
				ACSASAPsActivity.this.progressBar.setVisibility(View.INVISIBLE);
			}

			if (ACSASAPsActivity.this.loading != null) {
				ACSASAPsActivity.this.loading.setVisibility(View.INVISIBLE);
			}

			if (ACSASAPsActivity.this.refreshTextView != null) {
				final String datetime = DateTimeUtils.milliSecondsToDate(ms);
				ACSASAPsActivity.this.refreshTextView.setText("Updated "
						+ datetime + ". Tap to refresh.");
			}
			if (ACSASAPsActivity.this.searchLayout != null) {
				ACSASAPsActivity.this.searchLayout.setVisibility(View.VISIBLE);
			}
			// Errors show text in the footer and a dialog. commitAllowingStateLoss is used because
			// the task can finish after the activity saved its state, when a plain commit would
			// throw IllegalStateException.
			if (result == ERROR) {
				ACSASAPsActivity.this.loading.setVisibility(View.VISIBLE);
				ACSASAPsActivity.this.loading
						.setText(R.string.error_loading_acs_asaps);

				MyAlertDialogFragment mydialog = MyAlertDialogFragment
						.newInstance(
								"Error",
								ACSASAPsActivity.this
										.getString(R.string.error_loading_acs_asaps));

				FragmentManager fm = ACSASAPsActivity.this.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(mydialog, "error").commitAllowingStateLoss();
			} else if (result == NO_CONTENT) {
				ACSASAPsActivity.this.loading.setVisibility(View.VISIBLE);
				ACSASAPsActivity.this.loading
						.setText(R.string.error_no_content_acs_asaps);
			} else if (result == NO_CODENS_SUPPLIED) {
				ACSASAPsActivity.this.loading.setVisibility(View.VISIBLE);
				ACSASAPsActivity.this.loading
						.setText(R.string.error_no_codens_supplied_acs_asaps);

				MyAlertDialogFragment mydialog = MyAlertDialogFragment
						.newInstance(
								"nocodens",
								ACSASAPsActivity.this
										.getString(R.string.error_no_codens_supplied_acs_asaps));

				FragmentManager fm = ACSASAPsActivity.this.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(mydialog, "error").commitAllowingStateLoss();
			} else if (result == ASM_ERROR) {
				// The support id from the exception goes into both the footer text and the dialog.
				String message = "ASM error occurred, support number: "
						+ asmSupportId;
				ACSASAPsActivity.this.loading.setVisibility(View.VISIBLE);
				ACSASAPsActivity.this.loading.setText(message);

				MyAlertDialogFragment mydialog = MyAlertDialogFragment
						.newInstance("ASM error", message);

				FragmentManager fm = ACSASAPsActivity.this.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(mydialog, "asmError").commitAllowingStateLoss();
			}
			// Cleared last, so append() accepts a new request only after this page's UI updates
			// are done.
			isUpdating.set(false);
		}
	}

	/**
	 * Opens the abstract screen for a tapped article row, passing every loaded row and the tapped
	 * index.
	 */
	private class ASAPAbstractViewer implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Only article rows open an abstract, not the header (0) or the footer after them.
			if (position < 1 || position > adapter.getCount()) {
				return;
			}
			Log.d(TAG, "start creation of array");
			int arraysize = adapter.getCount();
			Log.d(TAG, "LENGTH: " + arraysize);
			// Copies the adapter's current rows into an array extra, so the next screen receives
			// the rows together with the index into them.
			ASAPJournal[] asaps = new ASAPJournal[arraysize];

			for (int i = 0; i < arraysize; i++) {
				asaps[i] = adapter.getItem(i);
			}
			Log.d(TAG, "end creation of array");

			Context context = v.getContext();
			Intent intent = new Intent(context, ASAPAbstractActivity3.class);
			// the list has a header view, so shift the position back by one
			intent.putExtra("position", position - 1);
			Log.d(TAG, "position=" + (position - 1));
			intent.putExtra("asaps", asaps);

			// Request code 0; onActivityResult reads the "position" extra back and adds one for
			// the header.
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Carries loaded rows, the first visible position and the search text across a configuration
	 * change; onCreate reads retainList and searchText back from it.
	 */
	private static class ConfigurationHolder {
		private List<ASAPJournal> retainList;
		private int firstVisiblePosition = 0;
		private String searchText;
	}

	/**
	 * Records whether the finger is up and hides the soft keyboard on each touch of the list.
	 * Returning false lets the ListView still handle the touch for scrolling and clicks.
	 */
	private class FingerTracker implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();

			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				mFingerUp = true;

			} else {
				mFingerUp = false;
			}

			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
			return false;
		}
	}

	/**
	 * Logs D-pad keys only; returning false leaves each key to normal handling.
	 */
	private class KeyTracker implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			Log.d(TAG, "onKey(), keyCode: " + keyCode);
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				Log.d(TAG, "ACTION_DPAD_UP");
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				Log.d(TAG, "KEYCODE_DPAD_DOWN");
				break;
			}
			return false;
		}
	}

	/**
	 * Builds one article row per item: fonts, colors, title and author length, a date header when
	 * the date changes, and a thumbnail sized from the item's dimensions.
	 */
	public class ASAPAdapter extends SearchableArrayAdapter<ASAPJournal> {

		private static final String TAG = "ASAPAdapter";
		private int resourceId = 0;
		String prevHeaderDate = "";
		private boolean biggerFonts = false;
		private boolean fullTitles = false;
		private List<ASAPJournal> asapList = new ArrayList<ASAPJournal>();
		private Context context;
		private AuthorFormat authorFormat;

		public ASAPAdapter(Context context, List<ASAPJournal> list,
				int resourceId) {

			// Passes 0 as the layout to the superclass because getView inflates resourceId itself.
			super(context, 0, list);
			this.resourceId = resourceId;
			this.context = context;
			authorFormat = new AuthorFormat(context);

			if (list != null && list.size() > 0) {
				for (ASAPJournal asapJournal : list) {
					this.asapList.add(asapJournal);
				}
			}

		}

		public void setBiggerFonts(boolean biggerFonts) {
			this.biggerFonts = biggerFonts;
		}

		public void setFullTitles(boolean fullTitles) {
			this.fullTitles = fullTitles;
		}

		/**
		 * A single view type means every recycled convertView carries an ASAPViewWrapper tag set
		 * when it was inflated.
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ASAPViewWrapper wrapper;
			final ASAPJournal asap = getItem(position);

			// New rows are inflated and keep their wrapper as the view tag; recycled rows reuse
			// it. In both cases the wrapper URL is set to this item's image URL, which the image
			// callbacks compare against to drop bitmaps that arrive after the row was reused.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(resourceId, parent, false);
				wrapper = new ASAPViewWrapper(view);
				Log.d(TAG, "position=" + position + ", view==null");
				wrapper.setUrl(asap.getImageUrl());

				view.setTag(wrapper);
			} else {
				view = convertView;
				wrapper = (ASAPViewWrapper) convertView.getTag();
				Log.d(TAG, "position=" + position + ", view recycled");
				wrapper.setUrl(asap.getImageUrl());
			}

			wrapper.setTitleText(asap.getTitle());

			final FrameLayout dateHeader = wrapper.getDateHeader();
			final TextView title = wrapper.getTitle();
			final TextView author = wrapper.getAuthor();
			final TextView name = wrapper.getName();
			final TextView ago = wrapper.getAgo();
			final TextView date = wrapper.getDate();

			// Bigger fonts use 15 dip for author, name and age and 20 for the date, against 12 and
			// 16 normally.
			if (biggerFonts) {
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Constants.ASAP_TITLE_BIG);
				author.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				ago.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

			} else {
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Constants.ASAP_TITLE_NORMAL);
				author.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				ago.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}

			final ImageView image = wrapper.getImage();
			image.setTag(asap.getImageUrl());

			// Articles already viewed get gray title and author text; others a blue title and
			// black author.
			final boolean viewed = viewedArticleTracker.viewedArticleExists(asap
					.getManuscriptNumber());
			if (viewed) {
				title.setTextColor(context.getResources().getColor(
						R.color.viewedGray));
				author.setTextColor(context.getResources().getColor(
						R.color.viewedGray));
			} else {
				title.setTextColor(context.getResources().getColor(
						R.color.titleBlue));
				author.setTextColor(context.getResources().getColor(
						android.R.color.black));
			}

			// calculate layout parameters maintaining aspect ratio for the
			// imageview
			if (showImages) {
				image.setVisibility(View.VISIBLE);

				// The thumbnail is sized against a 310 by 400 dp box in pixels; at density 2.0
				// that box is 620 by 800 pixels.
				final float density = getResources().getDisplayMetrics().density;
				final ImageDimension size = ImageUtils.resize(asap.getWidth(),
						asap.getHeight(), (int) (310 * density),
						(int) (400 * density));

				// The placeholder drawable is set in both branches so a reused row never shows the
				// previous item's bitmap. A zero width or height collapses the image to 0 by 0 and
				// hides its spinner.
				if (size.getWidth() > 0 && size.getHeight() > 0) {
					wrapper.getProgressbar().setVisibility(View.VISIBLE);
					image.setImageResource(R.drawable.empty);
					image.setAdjustViewBounds(true);
					image.getLayoutParams().width = size.getWidth();
					image.getLayoutParams().height = size.getHeight();
					image.requestLayout();
				} else {
					wrapper.getProgressbar().setVisibility(View.GONE);
					image.setImageResource(R.drawable.empty);
					image.setAdjustViewBounds(true);
					image.getLayoutParams().width = 0;
					image.getLayoutParams().height = 0;
					image.requestLayout();
				}
			} else {
				image.setVisibility(View.GONE);
				wrapper.getProgressbar().setVisibility(View.GONE);
			}

			Log.d(TAG, "getView() url:" + wrapper.getUrl());
			title.setText(asap.getTitle());
			name.setText(asap.getName());
			ago.setText(asap.getAgo());
			date.setText(asap.getHeaderDate());

			// Short titles cap the title at 2 lines with an ellipsis and author at 3 lines via
			// AuthorFormat; full titles allow 20 lines each and show the raw author string.
			if (!fullTitles) {
				title.setMaxLines(2);
				title.setEllipsize(TextUtils.TruncateAt.END);
				author.setMaxLines(3);
				author.setText(authorFormat.format(author, asap.getAuthor()));
			} else {
				title.setMaxLines(20);
				title.setEllipsize(null);
				author.setMaxLines(20);
				author.setText(asap.getAuthor());
			}

			// Search results never show date headers. Otherwise a header shows on the first row
			// and on each row whose header date differs from the previous row's; dates A, A, B put
			// headers on rows 0 and 2.
			if (ACSASAPsActivity.this.inSearchMode) {
				dateHeader.setVisibility(View.GONE);
			} else if (position > 0) {
				final ASAPJournal previous = getItem(position - 1);
				if (!previous.getHeaderDate().equals(asap.getHeaderDate())) {
					dateHeader.setVisibility(View.VISIBLE);
				} else {
					dateHeader.setVisibility(View.GONE);
				}
			} else {
				dateHeader.setVisibility(View.VISIBLE);
			}

			/**
			 * If we're not showing images then we need to return right here to
			 * get out of the code and prevent it from loading images from the
			 * cache.
			 */
			if (!showImages) {
				return view;
			}

			ProgressBar progress = wrapper.getProgressbar();

			Bitmap imageBitMap = null;
			try {

				// No thumbnail is requested while mBusy is set during a fling; updateImages
				// fetches those rows' images once the fling ends.
				if (!mBusy) {
					imageBitMap = imageLoader.loadImage(wrapper.getImage(),
							wrapper.getUrl(), new ImageLoadedListener() {

								public void imageLoaded(ImageView imageView,
										Bitmap imageBitMap, String origUrl) {
									Log.d(TAG, "orig url: " + origUrl);
									Log.d(TAG, "wrapper url: "
											+ wrapper.getUrl());
									Log.d(TAG, "imageView url: "
											+ imageView.getTag());
									Log.d(TAG,
											"image url: "
													+ image.getTag());
									Log.d(TAG, "wrapper title:"
											+ wrapper.getTitleText());

									// The wrapper may have been rebound to another item since the
									// request, so the bitmap is applied only when its URL still
									// matches the wrapper's.
									if (origUrl.equals(wrapper.getUrl())) {
										if (image != null) {
											image.setImageBitmap(imageBitMap);
											Log.d(TAG, "image is not null");
										} else {
											Log.d(TAG, "image is null!");
										}

										progress.setVisibility(View.GONE);

									} else {
										Log.d(TAG, "not equals");
									}
								}
							});
				}
			} catch (MalformedURLException e) {
				Log.e(TAG,
						"Bad remote image URL: " + asap.getImageUrl(),
						e);
			}
			// A bitmap returned at once is shown immediately and the spinner hidden; otherwise
			// only the listener can supply it.
			if (imageBitMap != null) {
				image.setImageBitmap(imageBitMap);
				progress.setVisibility(View.GONE);
			}

			return view;
		}
	}

	/**
	 * Page size for every service request and the amount start grows after an OK page.
	 */
	private static final int LEN = 50;

	private static final String STATE_CURRENT_POSITION = "acsmobile.current.position";
	private static final String STATE_START = "acsmobile.start";
	private static final String STATE_CODENS = "acsmobile.codens";
	private ASAPAdapter adapter;

	private ListView listView;

	/**
	 * True only while the list is flinging; getView skips thumbnail loading while it is set, and
	 * most UI events reset it to false.
	 */
	private boolean mBusy = false;
	private boolean mFingerUp = false;

	/**
	 * Previous scroll state, kept so onScrollStateChanged can tell when a fling ends.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;
	private ImageThreadLoader11 imageLoader;
	private ProgressBar progressBar;
	private TextView loading;

	private TextView refreshTextView;

	/**
	 * Set by append() and cleared by onPostExecute or createASAPList, so only one AppendTask runs
	 * at a time.
	 */
	private AtomicBoolean isUpdating = new AtomicBoolean(false);
	private AppendTask appendTask;

	private static final String TAG = "ACSASAPsActivity";
	/**
	 * Ten minutes in milliseconds; setupFilter reapplies the saved journal filter only while
	 * hasElapsed reports this span has not passed.
	 */
	private static final long PERSIST_FILTER_DURATION = 600000;
	/**
	 * One hour in milliseconds; isRefreshNeeded is true once more time than this has passed since
	 * the stored refresh time.
	 */
	private static final long REFRESH_NOTIFICATION_DURATION = 3600000;

	private ASAPService service;
	private Tracker tracker;
	private ViewedArticleTracker viewedArticleTracker;
	/**
	 * Offset of the next page; it grows by LEN per OK page, returns to 0 on refresh, and equals
	 * the retained row count after a configuration change.
	 */
	private int start = 0;

	private boolean showImages = true;
	private int currentPosition = 0;
	private DBAdapter dbAdapter = null;
	/**
	 * Codens the list loads. The filter dialog and setupFilter change this set in place, which
	 * keeps the reference held by the More button current.
	 */
	private Set<String> codens = new HashSet<String>();
	private EditText filterText = null;
	private Button moreButton;

	private Button filterButton;

	private String filterQuery = "";
	private String asapUrl = "";

	private LinearLayout moreLayout;

	private LinearLayout searchLayout;

	private boolean inSearchMode = false;

	private TextView searchResultsTextView;

	private FrameLayout searchResultsLayout;

	private String searchText = "";

	/**
	 * Custom filter text watcher to handle various cases like removing all text
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Non-empty text enters search mode, filters the adapter and hides the footer contents;
		// the result count is shown once filtering completes.
		public void onTextChanged(final CharSequence s, int start, int before,
				int count) {
			Log.d(TAG, "onTextChanged(): " + s.toString());

			if (s.length() > 0) {
				inSearchMode = true;
				searchText = s.toString();
				filterQuery = s.toString();
				moreLayout.setVisibility(View.INVISIBLE);
				adapter.getFilter().filter(s, new Filter.FilterListener() {

					@Override
					public void onFilterComplete(int count) {
						searchResultsLayout.setVisibility(View.VISIBLE);
						final int length = adapter != null ? adapter.getCount()
								: 0;
						searchResultsTextView.setText("Search Results ("
								+ length + ")");
					}
				});
				mBusy = false;
			} else if (s.length() == 0) {
				inSearchMode = false;
				searchText = "";
				// User cleared the filterText via backspace or clear.
				if (before > 0) {
					adapter.getFilter().filter(s);
					searchResultsLayout.setVisibility(View.GONE);
					mBusy = false;
				}
				moreLayout.setVisibility(View.VISIBLE);
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		// Each display preference is applied to the adapter and the list redrawn; mBusy is cleared
		// so the redraw also loads thumbnails.
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			if (key.equals(Constants.SHOW_IMAGES)) {
				Log.d(TAG,
						"onSharedPreferenceChanged() SHOW_IMAGES");
				showImages = prefs.getBoolean(Constants.SHOW_IMAGES, Constants.SHOW_IMAGES_DEFAULT);
				adapter.notifyDataSetChanged();
				mBusy = false;
			} else if (key.equals(Constants.BIGGER_FONTS)) {
				Log.d(TAG,
						"onSharedPreferenceChanged() BIGGER_FONTS");
				final boolean fonts = prefs.getBoolean(Constants.BIGGER_FONTS, Constants.BIGGER_FONTS_DEFAULT);
				adapter.setBiggerFonts(fonts);
				adapter.notifyDataSetChanged();
				mBusy = false;
			} else if (key.equals(Constants.FULL_TITLES)) {
				Log.d(TAG,
						"onSharedPreferenceChanged() ABBREVIATE JOURNALS");
				final boolean abr = prefs.getBoolean(Constants.FULL_TITLES, Constants.FULL_TITLES_DEFAULT);
				adapter.setFullTitles(abr);
				adapter.notifyDataSetChanged();
				mBusy = false;
			}
		}
	};

	private void setupViews() {

		listView = (ListView) findViewById(R.id.asapHeaderList);

		filterButton = (Button) findViewById(R.id.filterButton);
		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is removed before it is shown so onCreateDialog runs again and
				// rebuilds the journal choices from the database each time.
				removeDialog(0);
				showDialog(0);
			}
		});

		final LayoutInflater inflater = getLayoutInflater();
		ViewGroup appendView = (ViewGroup) inflater.inflate(R.layout.more,
				listView, false);

		// Holds the codens set itself, not a copy, so More loads whatever selection the set holds
		// at the time of the tap.
		final Set<String> moreCodens = codens;
		moreButton = (Button) appendView.findViewById(R.id.more);
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "starting appendtask");
				ACSASAPsActivity.this.mBusy = false;
				ACSASAPsActivity.this.append(moreCodens);
			}
		});
		moreLayout = (LinearLayout) appendView.findViewById(R.id.moreLayout);

		progressBar = (ProgressBar) appendView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		final ViewGroup headerView = (ViewGroup) inflater.inflate(
				R.layout.refresh_header2, listView, false);
		// The header view becomes list position 0, which is why article positions are shifted by
		// one elsewhere. Header and footer are added before setAdapter, which older ListView
		// versions require.
		listView.addHeaderView(headerView);

		refreshTextView = (TextView) headerView
				.findViewById(R.id.refreshTextView);
		refreshTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		filterText = (EditText) headerView.findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		final Button clearButton = (Button) headerView.findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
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

		searchLayout = (LinearLayout) headerView
				.findViewById(R.id.searchLayout);

		searchResultsLayout = (FrameLayout) headerView
				.findViewById(R.id.searchResultsLayout);

		searchResultsTextView = (TextView) headerView
				.findViewById(R.id.searchResultsTextView);

		loading = (TextView) appendView.findViewById(R.id.loading);

		listView.addFooterView(appendView);

		final List<ASAPJournal> asaps = new ArrayList<ASAPJournal>();
		adapter = new ASAPAdapter(this, asaps, R.layout.asap);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnTouchListener(new FingerTracker());
		listView.setOnItemClickListener(new ASAPAbstractViewer());
		listView.setOnKeyListener(new KeyTracker());

		// With no stored refresh time the current time is shown.
		final long lastRefresh = PreferenceManager.getDefaultSharedPreferences(
				this).getLong(Constants.REFRESH_NOTIFICATION_MILLISECONDS,
				new Date().getTime());
		final String milliSecondsToDate = DateTimeUtils
				.milliSecondsToDate(lastRefresh);
		refreshTextView.setText("Updated " + milliSecondsToDate
				+ ". Tap to refresh.");
		// A transparent cache color hint keeps the list background from turning solid while
		// scrolling.
		listView.setCacheColorHint(0);
	}

	private void createASAPList(Set<String> codens) {

		Log.d(TAG, "createASAPList()");
		// A page still loading belongs to the old list, so it is cancelled and this load starts.
		onCancelAppend();
		isUpdating.set(false);
		this.start = 0;
		// Clearing the search box goes through filterTextWatcher and leaves search mode.
		filterText.setText("");
		adapter.clear();
		adapter = new ASAPAdapter(this, new ArrayList<ASAPJournal>(),
				R.layout.asap);
		listView.setAdapter(adapter);
		append(codens);
	}

	/**
	 * This copies all items to a new list so we can set it up if we're
	 * restarting. This would be a problem if we were using a really big list
	 * but that won't be the case here. We use this to retain scroll position
	 * between orientation changes.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Copies the current rows into a new list so onCreate can refill the adapter after a
		// configuration change without fetching them again.
		final List<ASAPJournal> sourceList = adapter.getAllItems();
		final int count = sourceList.size();
		Log.d(TAG, "adapter count: " + count);
		final List<ASAPJournal> newList = new ArrayList<ASAPJournal>();

		for (int i = 0; i < count; i++) {
			newList.add(sourceList.get(i));
		}

		final ConfigurationHolder holder = new ConfigurationHolder();
		holder.retainList = newList;
		holder.searchText = searchText;
		holder.firstVisiblePosition = listView.getFirstVisiblePosition();
		return holder;
	}

	/**
	 * Stores start and the codens as a string array, since a Bundle has no set type.
	 */
	private void saveAppendTask(Bundle outState) {
		outState.putInt(STATE_START, start);
		final Set<String> codens = this.codens;
		outState.putStringArray(STATE_CODENS,
				codens.toArray(new String[codens.size()]));
	}

	private void restoreAppendTask(Bundle inState) {
		if (inState != null) {
			start = inState.getInt(STATE_START);
			final String[] codenArray = inState.getStringArray(STATE_CODENS);

			if (codenArray != null) {
				this.codens = new HashSet<String>(
						Arrays.asList(codenArray));
				if (this.codens.size() > 0) {
					Log.d(TAG, "restoring append task");
					append(this.codens);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onsaveinstancestate");

		Log.d(TAG, "onsaveinstancestate(): " + searchText);
		outState.putString("search_text", searchText);

		if (listView != null) {
			outState.putInt(STATE_CURRENT_POSITION,
					listView.getFirstVisiblePosition());
		}

		saveAppendTask(outState);
		Log.d(TAG, "onsaveinstance state start=" + start);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "resultCode: " + resultCode);

		if (data != null) {

			final Bundle extras = data.getExtras();
			if (extras != null) {
				// The returned position is a zero-based adapter index; adding one for the header
				// gives the list position, so 4 selects list row 5. With no "position" extra,
				// getInt gives 0 and the first article is selected.
				int pos = extras.getInt("position");
				pos += 1;
				Log.d(TAG, "resultCode pos: " + pos);

				mBusy = false;
				adapter.notifyDataSetChanged();
				listView.setSelection(pos);
			}
		}

	}

	private void append(Set<String> codens) {

		// compareAndSet succeeds only when no task is running, so a second request while loading
		// is ignored; More stays disabled until onPostExecute enables it.
		if (isUpdating.compareAndSet(false, true)) {
			moreButton.setEnabled(false);
			appendTask = (AppendTask) new AppendTask().execute(codens);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.asap_header_list);

		final ACSMobileApplication app = (ACSMobileApplication) getApplication();
		app.getCache().mkdirs();

		dbAdapter = app.getDBAdapter();
		tracker = app.getTracker();
		viewedArticleTracker = app.getViewedArticleTracker();

		// Starts with every subscribed journal; setupFilter below may narrow the set to one.
		final List<Journal> journals = dbAdapter.getSubscribedJournals();
		codens.clear();
		for (Journal journal : journals) {
			codens.add(journal.getCoden());

		}

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		imageLoader = new ImageThreadLoader11(app.getCache());

		asapUrl = app.getString(R.string.asapUrl);
		// If the factory throws, service stays null and each page load ends as ERROR.
		try {
			service = ASAPServiceFactory.getASAPService(asapUrl);
		} catch (ASAPException e) {
			Log.e(TAG, "error getting ASAP service factory", e);
		}

		// setupViews must run before the preference reads and setupFilter, since those use the
		// adapter and filterButton it creates.
		setupViews();
		startImageLoader();

		final boolean fonts = prefs.getBoolean(Constants.BIGGER_FONTS, Constants.BIGGER_FONTS_DEFAULT);
		adapter.setBiggerFonts(fonts);

		showImages = prefs.getBoolean(Constants.SHOW_IMAGES, Constants.SHOW_IMAGES_DEFAULT);

		final boolean abr = prefs.getBoolean(Constants.FULL_TITLES, Constants.FULL_TITLES_DEFAULT);
		adapter.setFullTitles(abr);

		setupFilter(codens);

		if (savedInstanceState != null) {
			Log.d(TAG, "savedInstanceState != null");
			searchText = savedInstanceState.getString("search_text");
		} else {
			Log.d(TAG, "savedInstanceState == null");
		}

		/**
		 * We do this after having created the adapter so that we can restore
		 * the listview if we came from a configuration change
		 */
		final ConfigurationHolder holder = (ConfigurationHolder) getLastNonConfigurationInstance();

		// Rows retained from a configuration change are reused with no fetch, and start is set to
		// their count so More continues after them; 100 retained rows make the next request offset
		// 100.
		if (holder != null) {
			Log.d(TAG, "use retainList");
			final List<ASAPJournal> items = holder.retainList;
			final int itemCount = items.size();
			start = itemCount;
			Log.d(TAG, "start retainList: " + start);
			for (int i = 0; i < itemCount; i++) {
				adapter.add(items.get(i));
			}
			adapter.notifyDataSetChanged();

			if (itemCount > 0) {
				if (holder.searchText != "") {
					this.searchText = holder.searchText;
					Log.d(TAG, "search_text: " + holder.searchText);
					// Setting the text goes through filterTextWatcher, which filters the retained
					// rows again.
					this.filterText.setText(holder.searchText);
				}
				return;
			}

		}
		// A fresh start, or more than an hour since the last stored refresh, loads the first page
		// for the current codens.
		if (savedInstanceState == null || isRefreshNeeded()) {
			start = 0;
			adapter.clear();
			adapter.notifyDataSetChanged();
			append(codens);
		} else {
			// savedInstanceState != null

			Log.d(TAG, "search_text s: "
					+ savedInstanceState.getString("search_text"));

			// Picks up the saved journal set, then fetches from the first page, since the adapter
			// starts empty.
			start = 0;
			Log.d(TAG, "start: " + start);

			final String[] codenArray = savedInstanceState
					.getStringArray(STATE_CODENS);
			if (codenArray != null) {
				// Refilled in place, so the More button, which holds this set, loads it too.
				codens.clear();
				codens.addAll(Arrays.asList(codenArray));
				if (codenArray.length > 0) {
					Log.d(TAG, "restoring append task");
					append(this.codens);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "OnResume()");
		super.onResume();
		mBusy = false;
		// Reloads from the first page when more than an hour has passed since the stored refresh
		// time.
		setupRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// Unregister our listener.
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The listener is unregistered and the running task cancelled before the adapter is
		// dropped, so neither touches the adapter afterwards.
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		onCancelAppend();
		stopImageLoader();
		adapter = null;
		listView.setAdapter(null);
		listView = null;
		filterText.removeTextChangedListener(filterTextWatcher);
		super.onDestroy();
	}

	private void onCancelAppend() {
		// Only a running task is cancelled; cancel(true) interrupts its background thread, and
		// onPostExecute will not run, so isUpdating stays set until a caller clears it.
		if (appendTask != null
				&& appendTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "Canceling Appendtask");
			// Cancel and tell it to interrupt
			appendTask.cancel(true);
			appendTask = null;
		}
	}

	private void startImageLoader() {
		imageLoader.startThread();
	}

	private void stopImageLoader() {
		// The loader thread is stopped before its queue is cleared.
		imageLoader.stopThread();
		imageLoader.clearQueue();
	}

	/**
	 * Loads the thumbnails of the currently visible rows.
	 */
	private void updateImages(AbsListView view) {

		if (!showImages) {
			return;
		}

		final int start = view.getFirstVisiblePosition();
		final int count = view.getChildCount();

		Log.d(TAG, "count=" + count);
		// Walks only the child views currently on screen; a child without an ASAPViewWrapper tag
		// is skipped.
		for (int i = 0; i < count; i++) {
			final View v = view.getChildAt(i);
			final ASAPViewWrapper wrapper = (ASAPViewWrapper) v.getTag();
			if (wrapper != null) {
				final ImageView iv = wrapper.getImage();
				final ProgressBar pb = wrapper.getProgressbar();

				String url = wrapper.getUrl();

				Log.d(TAG, i + " wrapper url:" + wrapper.getUrl());

				Bitmap b = null;

				try {

					b = imageLoader.loadImage(iv, url, new ImageLoadedListener() {

						public void imageLoaded(ImageView imageView,
								Bitmap imageBitMap, String origUrl) {
							Log.d(TAG, "imageLoaded() fired");

							if (imageBitMap == null) {
								Log.d(TAG, "imageBitMap is null!");
							}
							Log.d(TAG, "orig url: " + origUrl);
							Log.d(TAG, "wrapper url: " + wrapper.getUrl());
							Log.d(TAG,
									"imageView url: " + imageView.getTag());
							Log.d(TAG, "image url: " + iv.getTag());
							Log.d(TAG, "wrapper title:" + wrapper.getTitleText());

							// As in getView, the bitmap is applied only if the row still shows the
							// URL it was requested for.
							if (origUrl.equals(wrapper.getUrl())) {
								Log.d(TAG, "equals");
								if (imageBitMap != null && iv != null) {
									iv.setImageBitmap(imageBitMap);
								}

								pb.setVisibility(View.GONE);

							} else {
								Log.d(TAG, "not equals");
							}
						}
					});
				} catch (MalformedURLException e) {
					Log.e(TAG,
							"Bad remote image URL: " + wrapper.getUrl(), e);
				}
				if (b != null) {
					iv.setImageBitmap(b);
					pb.setVisibility(View.GONE);
				}
			}
		}
	}

	public void onScroll(AbsListView view, int firstVisible,
			int visibleItemCount, int totalItemCount) {

		if (mScrollState == SCROLL_STATE_FLING) {
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Load the visible images once a fling has ended.
		if (mScrollState == SCROLL_STATE_FLING && scrollState != SCROLL_STATE_FLING) {

			updateImages(view);
			Log.d(TAG, "stop fling");
			mScrollState = scrollState;
			return;
		}

		// The switch both stores the new state in mScrollState and reacts to it.
		switch (mScrollState = scrollState) {
		// Screen stopped scrolling.
		case SCROLL_STATE_IDLE:
			mBusy = false;
			Log.d(TAG, "SCROLL_STATE_TOUCH_IDLE");

			Log.d(TAG, "blah");
			updateImages(view);
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			break;
		case SCROLL_STATE_FLING:
			mBusy = true;
			Log.d(TAG, "SCROLL_STATE_STATE_FLING");
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown()");

		switch (keyCode) {
		case KeyEvent.ACTION_DOWN:
			Log.d(TAG, "ACTION_DOWN");
			// Returning true consumes the key, so the Activity's default handling does not run for
			// these codes.
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			Log.d(TAG, "KEYCODE_DPAD_DOWN");
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Builds the journal choices with "All" first, followed by the
	 * abbreviated journal names.
	 *
	 * @param journals
	 * @return
	 */
	private CharSequence[] getAbbreviatedJournals(List<Journal> journals) {

		// Index 0 is "All" and index k holds the k-th journal, so the array is one longer than the
		// list.
		final CharSequence[] items = new CharSequence[journals.size() + 1];
		int i = 0;
		items[i++] = "All";
		for (Journal journal : journals) {
			items[i++] = journal.getAbbreviatedName();
		}

		return items;
	}

	private Set<String> getCodens(List<Journal> journals) {
		final Set<String> codens = new HashSet<String>();
		for (Journal journal : journals) {
			codens.add(journal.getCoden());
		}
		return codens;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Journals are read when the dialog is created; showDialog callers remove it first so this
		// list stays current.
		final List<Journal> journals = dbAdapter.getSubscribedJournals();
		final CharSequence[] items = new CharSequence[journals.size() + 1];
		int size = items.length;

		Log.d(TAG, "SIZE: " + size);

		int i = 0;
		items[i++] = "All";
		for (Journal journal : journals) {
			items[i++] = journal.getAbbreviatedName();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a journal");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				JournalFilter filter = null;

				dismissDialog(0);

				// The shared set is refilled in place: choice 0 restores every subscribed coden,
				// choice k keeps only journals.get(k - 1); choosing item 2 keeps the second
				// journal.
				codens.clear();

				if (item == 0) {
					for (Journal journal : journals) {
						codens.add(journal.getCoden());
					}

					filterButton.setText("Filter");
					filter = new JournalFilter("", "All");
				} else {

					codens.add(journals.get(item - 1).getCoden());

					filterButton.setText(items[item]);
					filter = new JournalFilter(journals.get(item - 1).getCoden(),
							journals.get(item - 1).getAbbreviatedName());

				}
				tracker.track(Action.CHANGE, Category.JOURNALS,
						URLBuilder.getCodenList(codens));
				// The choice is saved with its timestamp so setupFilter can reapply it within ten
				// minutes, then the list reloads from offset 0 for the new codens.
				saveFilter(filter);
				createASAPList(codens);
			}
		});
		return builder.create();
	}

	private long getElapsedTimeSinceLastRefresh() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		long time = new Date().getTime();

		// With no stored time the default is now, giving a duration of 0 and no refresh. A time
		// stored two hours ago gives 7200000, more than the one-hour limit.
		long lastRefresh = prefs.getLong(Constants.REFRESH_NOTIFICATION_MILLISECONDS,
				time);
		long duration = time - lastRefresh;
		Log.d(TAG, "duration: " + duration);
		return duration;
	}

	private boolean isRefreshNeeded() {
		final long duration = getElapsedTimeSinceLastRefresh();

		if (duration > REFRESH_NOTIFICATION_DURATION) {
			return true;
		} else {
			return false;
		}
	}

	private void setupRefresh() {

		if (isRefreshNeeded()) {
			refresh();
		}
	}

	private void setupFilter(Set<String> codens) {

		final JournalFilter filter = loadFilter();

		// The saved coden is applied only if it is still among the subscribed codens; otherwise
		// all subscribed journals stay selected.
		if (!filter.hasElapsed(PERSIST_FILTER_DURATION)) {

			final String coden = filter.getCoden();
			if (codens.contains(coden)) {
				codens.clear();
				codens.add(coden);
				filterButton.setText(filter.getAbbreviatedName());
			}
		}
	}

	private void saveFilter(JournalFilter filter) {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		editor.putString(Constants.ASAP_FILTER_CODEN, filter.getCoden());
		editor.putString(Constants.ASAP_FILTER_NAME, filter.getAbbreviatedName());
		editor.putLong(Constants.ASAP_FILTER_MILLISECONDS, filter.getMilliSeconds());
		editor.commit();
	}

	private JournalFilter loadFilter() {

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String coden = prefs.getString(Constants.ASAP_FILTER_CODEN, null);
		final String name = prefs.getString(Constants.ASAP_FILTER_NAME, null);
		// With no saved filter the time reads as 0.
		final long milliseconds = prefs.getLong(Constants.ASAP_FILTER_MILLISECONDS, 0);
		return new JournalFilter(coden, name, milliseconds);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.acs_asaps, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_item_refresh:
			refresh();
			break;
		case R.id.menu_item_filter:
			showDialog(0);
			break;
		}
		// Returns true for every item, including ones matched by no case.
		return true;
	}

	private void refresh() {
		createASAPList(codens);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.acs_asaps_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_item_cancel:
			break;
		case R.id.menu_item_save:
			final ASAPAdapter adapter = this.adapter;
			if (adapter == null) {
				return true;
			}

			final ASAPJournal journal = adapter.getItem(menuInfo.position);
			Log.d(TAG, journal.getDoi());
			Log.d(TAG, "oncontextitemselected position: "
					+ menuInfo.position);
			if (journal != null) {
				// An article whose DOI is already stored is not inserted again; a toast reports
				// either outcome.
				if (dbAdapter.articleExists(journal.getDoi())) {
					Toast.makeText(getApplicationContext(),
							"item already saved", Toast.LENGTH_SHORT).show();
				} else {
					Log.d(TAG, "saving " + journal.getDoi());
					dbAdapter.insertArticle(journal);
					Toast.makeText(getApplicationContext(), "saved item",
							Toast.LENGTH_SHORT).show();
				}

			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
}
