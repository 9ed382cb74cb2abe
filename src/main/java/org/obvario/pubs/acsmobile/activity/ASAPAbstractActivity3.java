/*
 * Shows one article abstract at a time from the array of ASAPJournal items passed in the launching
 * intent, and steps back and forward through it by index. For each index, showAbstract checks
 * whether the article's DOI is in the local database. If it is, AbstractLoaderFromDBTask reads the
 * stored HTML; if not, AbstractLoaderTask fetches the HTML over HTTP and gets the image from the
 * cache or the network. Both tasks rewrite remote graphic and stylesheet links to local files
 * before handing the HTML to the WebView. The network task leaves the raw HTML and image bytes in
 * fields, where save() and configuration-change retention read them. The activity also binds to
 * DownloadService and, while resumed, turns its broadcasts into a PDF download progress dialog.
 */
package org.obvario.pubs.acsmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.obvario.pubs.acs.mobile.tracking.Action;
import org.obvario.pubs.acs.mobile.tracking.Category;
import org.obvario.pubs.acs.mobile.tracking.Tracker;
import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.Constants;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.asap.ASMException;
import org.obvario.pubs.acsmobile.asap.HttpConnector;
import org.obvario.pubs.acsmobile.asap.HttpConnectorFactory;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.cache.Cache;
import org.obvario.pubs.acsmobile.service.DownloadService;
import org.obvario.pubs.acsmobile.util.EmailUtils;
import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;
import org.obvario.pubs.acsmobile.util.MimeUtils;
import org.obvario.pubs.acsmobile.util.ViewedArticleTracker;

public class ASAPAbstractActivity3 extends Activity {

	private static final String TAG = "ASAPAbstract";
	/**
	 * Index into asaps of the article on screen; back() and forward() keep it within
	 * 0..asaps.length-1, and it is written to the saved state under STATE_POSITION.
	 */
	private int position = 0;
	/**
	 * Every use casts the element at position to ASAPJournal.
	 */
	private Parcelable [] asaps = null;
	private WebView webview = null;

	/**
	 * Static, so every instance of this activity shares it; it is set only when the loading dialog
	 * actually appears and cleared on dismissal, and onResume uses it to show the dialog again.
	 */
	private static boolean shownLoadingDialog = false;
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them to build
	 * each dialog.
	 */
	private static final int ABSTRACT_LOADING = 0;
	private static final int ABSTRACT_LOADING_ERROR = 1;
	private static final int ABSTRACT_END_OF_LIST_ERROR = 2;
	private static final int ABSTRACT_SAVE_ERROR = 3;
	private static final int EXTERNAL_STORAGE_ERROR = 4;
	private static final int DOWNLOAD_PDF = 5;
	private static final int DOWNLOAD_PDF_ERROR = 6;
	private static final int CANCEL_PDF = 7;
	private static final int ASM_ABSTRACT_LOADING_ERROR = 8;
	private static final int EXTERNAL_STORAGE_DENIED = 9;
	private static final int INTERNAL_STORAGE_ERROR = 10;
	/**
	 * Raw HTML from the network loader, before any link rewriting; an empty string means nothing
	 * has been loaded for the current position.
	 */
	private String abstractHtml = "";
	/**
	 * Graphic bytes for the current abstract; null until loaded, or when the article has no image
	 * URL or the fetch failed.
	 */
	private byte [] image = null;
	private Cache cache = null;
	/**
	 * Task references are kept so onSaveInstanceState can cancel a load that is still running.
	 */
	private AbstractLoaderTask abstractLoaderTask = null;
	private AbstractLoaderFromDBTask abstractLoaderFromDBTask = null;
	private ProgressDialog progressDialog;
	private ProgressDialog downloadProgressDialog;
	private DBAdapter dbAdapter = null;
	private Button saveButton = null;
	private Button fullTextButton = null;
	private DownloadService downloadService;
	/**
	 * Read by onResume: while true, a download or cancel dialog that is still showing gets
	 * removed.
	 */
	public static boolean downloadDone = true;
	public static boolean cancelDone = true;
	/**
	 * Filled by AbstractLoaderTask from an ASMException and shown in the
	 * ASM_ABSTRACT_LOADING_ERROR dialog text.
	 */
	private String asmSupportId = "";
	private ProgressDialog cancelDialog;
	private Tracker tracker;
	private static final String STATE_POSITION = "acsmobile.position";
	/**
	 * Set when onSaveInstanceState cancels a load, so onResume starts it again.
	 */
	private boolean loadCancelled = false;
    private ViewedArticleTracker viewedArticleTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asap_abstract);
		Log.d(TAG, "onCreate called");

        // downloadService stays null until onService receives the binder; the binding is released
        // in onDestroy.
        Intent intent = new Intent(this, DownloadService.class);
        bindService(intent, onService, Context.BIND_AUTO_CREATE);

		setupLoadingDialog();
		setupViews();

		// The launching intent carries the starting index under "position" and the article array
		// under "asaps".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			position = extras.getInt("position");
			asaps = extras.getParcelableArray("asaps");
		}

		// A saved position overrides the intent's position, so recreation returns to the article
		// being read rather than the one first opened.
		if (savedInstanceState != null) {
			restoreCurrentPosition(savedInstanceState);
		}

		ACSMobileApplication app = (ACSMobileApplication) getApplication();
		cache = app.getCache();
		dbAdapter = app.getDBAdapter();
		tracker = app.getTracker();
        viewedArticleTracker = app.getViewedArticleTracker();

		// Non-null only when the previous instance had both HTML and image (see
		// onRetainNonConfigurationInstance); the page is then rebuilt from them without going to
		// the network.
		ConfigurationHolder holder = (ConfigurationHolder) getLastNonConfigurationInstance();
		if (holder == null) {
			showAbstract();
		} else {
			abstractHtml = holder.abstractHtml;
			image = holder.image;

			ASAPJournal asap = (ASAPJournal) this.asaps[position];
			String imageUrl = asap.getImageUrl();
			final boolean exists = dbAdapter.articleExists(asap.getDoi());
			if (exists) {
				saveButton.setEnabled(false);
				saveButton.setText("Saved");
			}
			// handle image
			String imagePath = "#";
			if (imageUrl != null) {
				File f = cache.getImageFile(imageUrl);
				if (f != null) {
					imagePath = "file://" + f.getAbsolutePath();
				}
			}
			Log.d(TAG, imagePath);
			// Same rewriting as AbstractLoaderTask: absolute and relative graphic links point at
			// the cached image file, stylesheet links point at the bundled asset, and the body
			// content is wrapped in a container div, with body tags matched case-insensitively.
			String data = abstractHtml.replaceAll(
					"http:\\/\\/mobileservice\\.acs\\.org\\/iapps\\/MobileDelivery\\/GetGraphic\\?id=[a-z0-9]{6}\\/.*\\.gif",
					imagePath)
					.replaceAll(
							"http:\\/\\/pubs\\.acs\\.org\\/iapps\\/mobile\\/mobile\\.css",
							"file:///android_asset/mobile.css")
					.replaceAll(
							"\\/iapps\\/MobileDelivery\\/GetGraphic\\?id=[a-z0-9]{6}\\/.*\\.gif",
							imagePath)
					.replaceAll("\\/iapps\\/mobile\\/mobile\\.css",
							"file:///android_asset/mobile.css")
					// enclose the body content in a container div
					.replaceAll("(?i)<body>",
							"<body><div id=\"container\">")
					.replaceAll("(?i)</body>", "</div></body>");
			webview.loadDataWithBaseURL(null, data, "text/html", "UTF8", null);
		}
	}

	/**
	 * Returns null unless the HTML is non-empty and an image is present. An article without an
	 * image is therefore loaded again after a configuration change, and so is one read from the
	 * database, because the database loader never sets these fields.
	 */
	public Object onRetainNonConfigurationInstance() {
		if (abstractHtml == null || abstractHtml.length() == 0
				|| image == null)
			return null;
		ConfigurationHolder holder = new ConfigurationHolder();
		holder.abstractHtml = abstractHtml;
		holder.image = image;
		return holder;
	}

	/**
	 * Carries the raw HTML and image bytes from one instance to the next across a configuration
	 * change.
	 */
	private class ConfigurationHolder {
		public String abstractHtml;
		public byte[] image;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged() called");
	}

	/**
	 * Wires the five buttons to their actions and configures the WebView; the SMALLEST text size
	 * set here is re-chosen in onResume from the font preference.
	 */
	private void setupViews() {
		Button backbtn = (Button) findViewById(R.id.arrowBackButton);
		backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		Button fwdButton = (Button) findViewById(R.id.arrowForwardButton);
		fwdButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forward();
			}
		});

		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});

		fullTextButton = (Button) findViewById(R.id.fullTextButton);
		fullTextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFullText();
			}
		});

		Button shareButton = (Button) findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});

		webview = (WebView) findViewById(R.id.abstractWebView);
		webview.setWebViewClient(new ASAPAbstractWebViewClient());
		WebSettings settings = webview.getSettings();

		settings.setTextSize(WebSettings.TextSize.SMALLEST);
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	}

	/**
	 * Builds the dialog only once; it cannot be cancelled, so the user cannot close it while a
	 * load is running.
	 */
	private void setupLoadingDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
	}

	private void showLoadingDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
			shownLoadingDialog = true;
		}
	}
	private void dismissLoadingDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		shownLoadingDialog = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 200:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Permission accepted", Toast.LENGTH_LONG).show();
					showFullText();
				} else {
					showDialog(EXTERNAL_STORAGE_DENIED);
				}
				break;
			case 300:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Permission accepted", Toast.LENGTH_LONG).show();
					save();
				} else {
					showDialog(EXTERNAL_STORAGE_DENIED);
				}
				break;
		}
	}

	/**
	 * The receiver is registered in onResume, so broadcasts are handled only between onResume and
	 * onPause.
	 */
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		unregisterReceiver(receiver);
		// The flag stays set, so onResume shows the dialog again while the load runs.
		if (shownLoadingDialog)
			progressDialog.dismiss();
	}

	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		registerReceiver(receiver, new IntentFilter(
				DownloadService.BROADCAST_ACTION));

		// The BIGGER_FONTS preference is read on every resume, so a change made in settings
		// applies on return to this screen.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useLargerFontSize = prefs.getBoolean(Constants.BIGGER_FONTS, Constants.BIGGER_FONTS_DEFAULT);

		if (useLargerFontSize) {
			webview.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
		} else {
			webview.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
		}

		if (shownLoadingDialog)
			showLoadingDialog();

		// A load cancelled by onSaveInstanceState starts again when the reader comes back.
		if (loadCancelled) {
			loadCancelled = false;
			showAbstract();
		}

		// Removes a leftover download dialog when the download-done flag is set.
		if (downloadDone) {
			if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
				removeDialog(DOWNLOAD_PDF);
			}
		}

		if(cancelDone) {
			if (cancelDialog != null && cancelDialog.isShowing()) {
				removeDialog(CANCEL_PDF);
			}
		}
	}

	/**
	 * The share is tracked as SAVED_ARTICLE when the DOI is in the database and as ARTICLE
	 * otherwise; the body text is built by EmailUtils and offered through a chooser.
	 */
	protected void share() {
		ASAPJournal journal = (ASAPJournal) asaps[position];
		if (dbAdapter.articleExists(journal.getDoi())) {
			tracker.track(Action.SHARE, Category.SAVED_ARTICLE, journal.getManuscriptNumber());
		} else {
			tracker.track(Action.SHARE, Category.ARTICLE, journal.getManuscriptNumber());
		}

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		String email = EmailUtils.createASAPEmailEntry(journal);

		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Interesting ACS Article");
		sharingIntent
				.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"I thought you might be interested in the following content published on the ACS Web Editions Platform:"
								+ "\n\n" + email);
		startActivity(Intent.createChooser(sharingIntent,
				"Please pick your preferred email application."));
	}

	/**
	 * Hands the full-text URL to whatever app handles ACTION_VIEW for it; nothing is downloaded
	 * here.
	 */
	protected void showFullText() {

        ASAPJournal journal = (ASAPJournal)asaps[position];
		String fullTextPdfUrl = journal.getFullTextUrl();
        Log.d(TAG, "fullTextPdfUrl: " + fullTextPdfUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullTextPdfUrl)));
	}

	/**
	 * Stores the current time under "LastSave", formatted as month/day/year and 24-hour time;
	 * commit writes synchronously.
	 */
	private void setLastUpdateInPreferences() {
		Calendar calendar = Calendar.getInstance();
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String lastupdate = sdf.format(calendar.getTime());
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString("LastSave", lastupdate);
		edit.commit();
	}
	/**
	 * Steps run in this order: duplicate check, tracking, image write, then the database insert.
	 * Either catch returns before insertArticle, so no database row is written when the image
	 * could not be stored. IOException shows INTERNAL_STORAGE_ERROR; any other exception shows
	 * ABSTRACT_SAVE_ERROR.
	 */
	protected void save() {
        ASAPJournal asap = (ASAPJournal) asaps[position];
        final boolean exists = dbAdapter.articleExists(asap.getDoi());
		if(exists) {
			Toast.makeText(getApplicationContext(), "item already saved", Toast.LENGTH_SHORT).show();
			return;
		}
		tracker.track(Action.SAVE, Category.ARTICLE, asap.getManuscriptNumber());
		if (asap.hasImage()) {
			try {
				IOUtils.saveImageToInternalStorage(asap.getGraphic(), image,
						this);
			} catch (IOException e) {
				Log.e(TAG, "error saving abstract: "
						+ asap.getManuscriptNumber() + ", reason given: "+e.getMessage());
				showDialog(INTERNAL_STORAGE_ERROR);
				return;
			} catch (Exception e) {
				Log.d(TAG, asap.getGraphic());
				if (image == null) {
					Log.d(TAG, "image == null");
				}
				Log.e(TAG, "error saving abstract: "
						+ asap.getManuscriptNumber(), e);
				showDialog(ABSTRACT_SAVE_ERROR);
				return;
			}
		}

		// The journal object carries the raw, unrewritten HTML into the database.
		asap.setAbstractHtml(abstractHtml);
		Log.d(TAG, "saving " + asap.getDoi());
		dbAdapter.insertArticle(asap);

		saveButton.setEnabled(false);
		saveButton.setText("Saved");
		setLastUpdateInPreferences();
	}

	/**
	 * With 5 articles, the last index is 4: at 4 the warning dialog appears, and below 4 the index
	 * moves up and a new load starts.
	 */
	protected void forward() {
		Log.d(TAG, "forward()");
		if (this.position < this.asaps.length - 1) {
			this.position++;
			showAbstract();
		} else {
			showDialog(ABSTRACT_END_OF_LIST_ERROR);
		}

	}

	/**
	 * At index 0 the same end-of-list warning is shown instead of moving.
	 */
	protected void back() {
		Log.d(TAG, "back()");
		if (this.position > 0) {
			this.position--;
			showAbstract();
		} else {
			showDialog(ABSTRACT_END_OF_LIST_ERROR);
		}
	}

	private void loadAbstract(final String abstractUrl, final String imageUrl) {
		this.abstractLoaderTask = (AbstractLoaderTask) new AbstractLoaderTask()
				.execute(abstractUrl, imageUrl);
	}

	private void loadAbstractFromDB(String doi) {
		this.abstractLoaderFromDBTask = (AbstractLoaderFromDBTask) new AbstractLoaderFromDBTask()
				.execute(doi);
	}

	/**
	 * Puts the current position in the result intent each time, so the caller learns which article
	 * was viewed last. It clears abstractHtml and image before loading so the previous article's
	 * content cannot be saved or retained under the new position.
	 */
	private void showAbstract() {
		Intent intent = new Intent();
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);

		Log.d(TAG, "showAbstract()");
		ASAPJournal asap = (ASAPJournal) asaps[position];
		Log.d(TAG, asap.toString());
		String abstractUrl = asap.getAbstractUrl();
		String imageUrl = asap.getImageUrl();
		abstractHtml = "";
		image = null;

        long date = asap.getPublicationDateMillis();
        viewedArticleTracker.putViewedArticle(asap.getManuscriptNumber(), date);

		// Saved articles are read from the database and the save button stays disabled. For other
		// articles the button is relabelled here, while AbstractLoaderTask disables it until a
		// load succeeds.
		if (dbAdapter.articleExists(asap.getDoi())) {
			tracker.track(Action.VIEW, Category.SAVED_ARTICLE, asap.getManuscriptNumber());
			saveButton.setEnabled(false);
			saveButton.setText("Saved");
			Log.d(TAG, "loadAbstractFromDB");
			loadAbstractFromDB(asap.getDoi());
		} else {
			tracker.track(Action.VIEW, Category.ARTICLE, asap.getManuscriptNumber());
			saveButton.setText("Save");
			Log.d(TAG, "loadAbstract");
			Log.d(TAG, "abstractUrl: " + abstractUrl);
			Log.d(TAG, "imageUrl: " + imageUrl);
			loadAbstract(abstractUrl, imageUrl);
		}
	}

	/**
	 * Called every time DOWNLOAD_PDF is shown, so each download starts at 0 of 100 until
	 * updateDownloadStatus sets the real maximum.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DOWNLOAD_PDF) {
			ProgressDialog d = (ProgressDialog) dialog;
			d.setProgress(0);
			d.setMax(100);
		}
	}

	/**
	 * Each dialog is built once per id and reused until removeDialog drops it. The
	 * ABSTRACT_LOADING case also shows itself while it is being built.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ABSTRACT_LOADING: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			return progressDialog;
		}
		case ABSTRACT_LOADING_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("Unable to download the abstract.");
			builder.setNeutralButton("OK",

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();
		}
		case ABSTRACT_END_OF_LIST_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("You have reached the end of the list. Please go back to the previous page.");
			builder.setNeutralButton("OK",

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();
		}
		case ABSTRACT_SAVE_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("There was an error saving the abstract on your device.");
			builder.setNeutralButton("OK",

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();
		}
		case EXTERNAL_STORAGE_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("Error saving to external storage. Please make sure you have granted permission to access device storage. If permissions have been granted, please check for sufficient available space.");
			builder.setNeutralButton("OK",

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();
		}
		// The Cancel button is the only way out of this dialog, because it cannot be cancelled; it
		// hands off to cancelDownload.
		case DOWNLOAD_PDF: {
			downloadProgressDialog = new ProgressDialog(this);
			downloadProgressDialog.setMessage("Downloading...");
			downloadProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setCancelable(false);
			downloadProgressDialog.setButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							cancelDownload();
						}
					});

			return downloadProgressDialog;
		}
		case DOWNLOAD_PDF_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("Error downloading PDF. Please try again later.");
			builder.setNeutralButton("OK",

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Pressing OK on the download error clears the static cancelDone flag that
					// onResume reads.
					cancelDone = false;
				}
			});

			return builder.create();
		}
		case INTERNAL_STORAGE_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error! Memory Full");
			builder.setMessage("Error saving to internal storage. Please make sure you have sufficient space available device storage");
			builder.setNeutralButton("OK",

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			return builder.create();
		}

		case CANCEL_PDF: {
			cancelDialog = new ProgressDialog(this);
			cancelDialog.setMessage("Canceling... Please wait.");
			cancelDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			cancelDialog.setCancelable(false);
			return cancelDialog;
		}
		case ASM_ABSTRACT_LOADING_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("ASM error occurred, support number: "+asmSupportId);
			builder.setNeutralButton("OK",

			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			return builder.create();
		}
		case EXTERNAL_STORAGE_DENIED: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Access Denied To Device Storage");
			builder.setMessage("This is necessary for saving the selected file to your device.\n \nIn case you are unable to see the permission window, you can manually allow permissions on the below path. \n \n  Settings > Apps > ACS Mobile > Permissions > Storage");
			builder.setNeutralButton("OK",

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			return builder.create();
		}

		}
		return super.onCreateDialog(id);
	}

	/**
	 * Only a RUNNING task is cancelled; the flag tells onResume to start the load again. Clearing
	 * the reference stops a second call from cancelling it again.
	 */
	private void onCancelLoadAbstract() {
		if (this.abstractLoaderTask != null
				&& this.abstractLoaderTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "Canceling LoadAbstract AsyncTask");
			abstractLoaderTask.cancel(true);
			abstractLoaderTask = null;
			loadCancelled = true;
		}
	}

	private void onCancelLoadAbstractFromDB() {
		if (this.abstractLoaderFromDBTask != null
				&& this.abstractLoaderFromDBTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "Canceling LoadAbstractFromDB AsyncTask");
			abstractLoaderFromDBTask.cancel(true);
			abstractLoaderFromDBTask = null;
			loadCancelled = true;
		}
	}

	private void saveCurrentPosition(Bundle outState) {
		outState.putInt(STATE_POSITION, position);
	}

	private void restoreCurrentPosition(Bundle savedInstanceState) {
		position = savedInstanceState.getInt(STATE_POSITION);
	}
	
    protected void onDestroy() {
        super.onDestroy();
        unbindService(onService);
    }
    
	/**
	 * Runs after onStart and reads the same key as onCreate did, leaving position unchanged when
	 * both run.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreCurrentPosition(savedInstanceState);
	}

	/**
	 * Running loaders are cancelled because the activity may be destroyed. A cancelled task never
	 * reaches onPostExecute, so its results are dropped; onResume loads the abstract again. Only
	 * tasks in the RUNNING state are cancelled.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onsaveinstancestate");
		super.onSaveInstanceState(outState);
		Log.d(TAG, "isfinishingsaveinstancestate");
		saveCurrentPosition(outState);
		onCancelLoadAbstract();
		onCancelLoadAbstractFromDB();
	}

	/**
	 * Fetches the abstract HTML and image off the UI thread. The result is one of three codes,
	 * which onPostExecute unboxes and compares with the constants.
	 */
	private class AbstractLoaderTask extends AsyncTask<String, Void, Long> {

		private static final long ERROR = 1;
		private static final long OK = 0;
		private static final long ASM_ERROR = 2;

		private Cache cache;
		private String data;
		private String html = "";
		private byte[] img = null;

		/**
		 * Runs on the UI thread before the fetch; disabling save keeps the user from saving while
		 * abstractHtml and image are still empty.
		 */
		@Override
		protected void onPreExecute() {
			this.cache = ((ACSMobileApplication) ASAPAbstractActivity3.this
					.getApplication()).getCache();
			saveButton.setEnabled(false);
			showLoadingDialog();
		}

		@Override
		protected Long doInBackground(String... params) {
			// Cleared on each run, so an earlier support number does not carry into a later error.
			asmSupportId = "";
			try {
				String abstractUrl = params[0];
				String imageUrl = params[1];
				Log.d(TAG, "start loading of abstract");
				HttpConnector connector = HttpConnectorFactory
						.getHttpConnector();

				html = connector.getContentAsString(new URL(abstractUrl));
				Log.d(TAG, "end loading of abstract");

				String imagePath = "#";
				if (imageUrl != null) {
					File f = this.cache.getImageFile(imageUrl);
					if (f != null) {
						imagePath = "file://" + f.getAbsolutePath();
					}
				}
				Log.d(TAG, imagePath);

				data = html
						.replaceAll(
								"http:\\/\\/mobileservice\\.acs\\.org\\/iapps\\/MobileDelivery\\/GetGraphic\\?id=[a-z0-9]{6}\\/.*\\.gif",
								imagePath)
						.replaceAll(
								"\\/iapps\\/MobileDelivery\\/GetGraphic\\?id=[a-z0-9]{6}\\/.*\\.gif",
								imagePath)
						.replaceAll(
								"http:\\/\\/pubs\\.acs\\.org\\/iapps\\/mobile\\/mobile\\.css",
								"file:///android_asset/mobile.css")
						.replaceAll("\\/iapps\\/mobile\\/mobile\\.css",
								"file:///android_asset/mobile.css")
						// enclose the body content in a container div
						.replaceAll("(?i)<body>",
								"<body><div id=\"container\">")
						.replaceAll("(?i)</body>", "</div></body>");
				Log.d(TAG, data);

				// start loading of image using cache
				if (imageUrl == null) {
					img = null;
					return OK;
				}

				// The cache is checked first; on a miss the image comes from the network and is
				// cached only if it has at least one byte. An image failure is only logged, and
				// the result stays OK with img null.
				img = this.cache.get(imageUrl);
				// if not in cache, get it from network
				if (img == null) {
					try {
						Log.d(TAG,
								"image not in cache, get image from network");
						img = connector.getContent(new URL(imageUrl));
						Log.d(TAG, "End loading of image from network");
						if (img != null && img.length > 0)
							this.cache.put(imageUrl, img);
					} catch (IOException ioe) {
						Log.d(TAG, "Error loading image", ioe);
					}
				}
				// end loading of image using cache

			} catch (ASMException e) {
				Log.d(TAG, "ASM Error loading abstract", e);
				asmSupportId = e.getAsmSupportId();
				return ASM_ERROR;
			} catch (IOException ioe) {
				Log.d(TAG, "Error loading abstract", ioe);
				return ERROR;
			}

			return OK;
		}

		@Override
		protected void onPostExecute(Long result) {
			dismissLoadingDialog();

			// The activity fields are set only on success, so an error leaves them empty and
			// neither save nor retention uses partial data.
			if (result == OK) {
				saveButton.setEnabled(true);
				webview.loadDataWithBaseURL(null, data, "text/html", "UTF8",
						null);
				abstractHtml = html;
				image = img;
			} else if (result == ERROR) {
				Log.d(TAG, "ABSTRACT_LOADING_ERROR");
				showDialog(ABSTRACT_LOADING_ERROR);
			} else if (result == ASM_ERROR) {
				Log.d(TAG, "ASM_ABSTRACT_LOADING_ERROR");
				showDialog(ASM_ABSTRACT_LOADING_ERROR);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d(TAG, "Canceled Asynctask");
		}
	}

	/**
	 * Reads a saved article from the database off the UI thread and renders it with the image path
	 * pointing into the app's files directory under the article's graphic name.
	 */
	private class AbstractLoaderFromDBTask extends AsyncTask<String, Void, Void> {

		private String html = "";

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected Void doInBackground(String... params) {

			String doi = params[0];

			// The DOI passed in comes from showAbstract, which has just checked that it exists in
			// the database.
			ASAPJournal asap = dbAdapter.getArticlebyDoi(doi);
			Log.d(TAG, asap.toString());

			html = asap.getAbstractHtml();
			String imageUrl = "file://"
					+ getApplicationContext().getFilesDir().getAbsolutePath()
					+ "/" + asap.getGraphic();
			Log.d(TAG, imageUrl);

			String data = html
					.replaceAll(
							"http:\\/\\/mobileservice\\.acs\\.org\\/iapps\\/MobileDelivery\\/GetGraphic\\?id=[a-z0-9]{6}\\/.*\\.gif",
							imageUrl)
					.replaceAll(
							"\\/iapps\\/MobileDelivery\\/GetGraphic\\?id=[a-z0-9]{6}\\/.*\\.gif",
							imageUrl)
					.replaceAll(
							"http:\\/\\/pubs\\.acs\\.org\\/iapps\\/mobile\\/mobile\\.css",
							"file:///android_asset/mobile.css")
					.replaceAll("\\/iapps\\/mobile\\/mobile\\.css",
							"file:///android_asset/mobile.css");
			Log.d(TAG, data);

			Log.d(TAG, "start loadDataWithBaseURL");
			// WebView may only be used on the UI thread, so the load is posted there from the
			// background thread.
			runOnUiThread(new Runnable() {
				public void run() {
					webview.loadDataWithBaseURL(null, data, "text/html",
							"UTF8", null);
				}
			});
			Log.d(TAG, "end loadDataWithBaseURL");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "start dismissDialog");
			dismissLoadingDialog();
			Log.d(TAG, "end dismissDialog");
		}
	}

	/**
	 * Only logs page completion and load errors; links and navigation keep WebViewClient's default
	 * handling.
	 */
	private class ASAPAbstractWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "Finished loading URL: " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.e(TAG, "Error: " + description);
		}
	}

    /**
     * A progress value of 1000 means the download finished. Otherwise a non-empty error string
     * wins, and any other broadcast updates the bar: progress 250 with length 1000 shows 250 of
     * 1000. With no extras at all, progress 0 and length 0 are passed on.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            int progress = 0;
            String error = "";
            String fileName = "";
            int length = 0;

            if (bundle != null) {
                progress = bundle.getInt("progress");
                Log.d(TAG, "progress: " + progress);

                error = bundle.getString("error");
                Log.d(TAG, "error: " + error);

                fileName = bundle.getString("fileName");
                length = bundle.getInt("length");
            }

            if (progress == 1000) {
                downloadDone(fileName);
            } else {
                if (error != null && error.length() > 0) {
                    updateDownloadError(error);
                } else {
                    updateDownloadStatus(progress, length);
                }
            }
        }

    };

    /**
     * From Android N on, the file is exposed through the FileProvider authority as a content URI
     * with read and write grants. Earlier versions pass a plain file URI. A missing PDF viewer
     * produces a toast instead of a crash.
     */
    private void viewPdf(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri fileUri = FileProvider.getUriForFile(
					ASAPAbstractActivity3.this,
					"org.obvario.pubs.acsmobile.provider", file);
			intent.setDataAndType(fileUri, MimeUtils.CONTENT_TYPE_PDF);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(file), MimeUtils.CONTENT_TYPE_PDF);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ASAPAbstractActivity3.this,
					"No Application Available to View PDF", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Removes the download dialog and resets the bar; fileName is not used here.
	 */
	private void downloadDone(String fileName) {
        removeDialog(DOWNLOAD_PDF);
        if (downloadProgressDialog != null) {
            downloadProgressDialog.setProgress(0);
        }
    }

	private void updateDownloadStatus(int progress, int length) {
        // Does nothing when the download dialog has not been created yet.
        if (downloadProgressDialog != null) {
            // The maximum comes first, so the progress isn't clamped to the old one.
            downloadProgressDialog.setMax(length);
            downloadProgressDialog.setProgress(progress);
        }
    }

	/**
	 * The download dialog is removed first in every branch. "forbidden" opens the article's PDF
	 * URL through ACTION_VIEW. "external_storage_error" and any other unknown error show their
	 * dialogs, while "canceled" closes the cancel spinner.
	 */
	private void updateDownloadError(String error) {
        removeDialog(DOWNLOAD_PDF);
        if ("forbidden".equals(error)) {
			Log.d(TAG, "forbidden");

			ASAPJournal journal = (ASAPJournal)asaps[position];
			String fullTextPdfUrl = journal.getFullTextPdfUrl();

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullTextPdfUrl)));
        } else {
            if (error != null && "external_storage_error".equals(error)) {
                showDialog(EXTERNAL_STORAGE_ERROR);
            } else if (error != null && "canceled".equals(error)) {
                removeDialog(CANCEL_PDF);
				Log.d(TAG, "Download successfully canceled");
            } else {
                showDialog(DOWNLOAD_PDF_ERROR);
            }
        }
    }

    /**
     * Asks the bound service to stop, if it is connected, then swaps the progress dialog for the
     * cancel spinner. The spinner stays until a "canceled" error broadcast arrives or onResume
     * finds cancelDone set.
     */
    protected void cancelDownload() {
        Log.d(TAG, "cancelDownload()");
        if (downloadService != null)
            downloadService.cancelDownload();

        // reset the progress dialog
        if (downloadProgressDialog != null) {
            downloadProgressDialog.setProgress(0);
        }

        removeDialog(DOWNLOAD_PDF);
        showDialog(CANCEL_PDF);

    }

    /**
     * Connection callbacks for DownloadService: connecting stores the service from the local
     * binder, and disconnecting sets it back to null so cancelDownload skips the call.
     */
    private ServiceConnection onService = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.d(TAG, "onServiceConnected");
            downloadService = ((DownloadService.LocalBinder) rawBinder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            downloadService = null;
        }
    };

}
