/*
 * Shows the journals as a list with one checkbox each, so the user can pick which to follow, and
 * writes each checkbox change straight to the database. The static JournalLoaderTask does the
 * loading: if the database holds no journals, it fetches them from the journalUrl string resource
 * and bulk-inserts them, then reads them back and fills the adapter on the UI thread. Across
 * configuration changes the activity passes either the loaded list or the running task to its next
 * instance through ConfigurationHolder, detaching the task from the old activity and attaching it
 * to the new one. The done button leaves for ACSMobile only once the database reports a subscribed
 * journal.
 */
package org.obvario.pubs.acsmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.Journal;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.journal.ASMJournalException;
import org.obvario.pubs.acsmobile.journal.JournalException;
import org.obvario.pubs.acsmobile.journal.JournalService;
import org.obvario.pubs.acsmobile.journal.JournalServiceFactory;
import org.obvario.pubs.acsmobile.util.Log;

public class FollowingJournals extends Activity {
	
	private ListView listView;
	private ProgressBar progressBar;
	private TextView loading;
	private Button reloadButton;
	/**
	 * Set true by initJournals and cleared in onPostExecute only while a task is attached; reload
	 * checks it so a second task is not started while one is in flight.
	 */
	private boolean isUpdating;
	private FollowingJournalsAdapter adapter;
	
	private JournalLoaderTask journalLoaderTask;
	private DBAdapter dbAdapter = null;
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DATABASE_ERROR = 0;
	private static final int NO_SUBSCRIBED_JOURNALS = 1;
	private static final String TAG = "FollowingJournals";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.following_journals);
		setupViews();
		ACSMobileApplication app = (ACSMobileApplication)getApplication();
		dbAdapter = app.getDBAdapter();

		Bundle extras = getIntent().getExtras();
		
		// redirected here because no journal is subscribed
		if(extras != null) {
			if(extras.getBoolean("noSubscribedJournalsRedirect", false)) {
				showDialog(NO_SUBSCRIBED_JOURNALS);
			}
		}
		
		// Restore order: a retained non-empty list is shown at once with no loading; otherwise a
		// task still RUNNING is adopted; anything else (no holder, a finished or pending task)
		// starts a fresh load.
		ConfigurationHolder lastNonConfigurationInstance = (ConfigurationHolder) getLastNonConfigurationInstance();
		
		if(lastNonConfigurationInstance == null) {
			initJournals();
		} else {
			List<Journal> tmpList = lastNonConfigurationInstance.retainList;
			if(tmpList != null && !tmpList.isEmpty()) {
				Log.d(TAG, "retainList != null");
				int count = tmpList.size();
				
				for(int i = 0; i < count; i++) {
					adapter.add(tmpList.get(i));
				}
				
				adapter.notifyDataSetChanged();
				// Same footer state as the OK branch of onPostExecute.
				reloadButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				loading.setVisibility(View.GONE);
			} else {
				journalLoaderTask = lastNonConfigurationInstance.journalLoaderTask;
				if(journalLoaderTask != null && journalLoaderTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.d(TAG, "journalLoaderTask is running");
					progressBar.setVisibility(View.VISIBLE);
					loading.setVisibility(View.VISIBLE);
					// Needed because onRetainNonConfigurationInstance detached the task; without
					// it onPostExecute would see a null activity and drop the results.
					journalLoaderTask.attach(this);
				} else {
					initJournals();
				}
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(journalLoaderTask != null) {
			// Keeps a task that finishes later from touching views of this destroyed activity.
			journalLoaderTask.detach();
		}
	}
	
        
        @Override 
        public Object onRetainNonConfigurationInstance() {
        	// The task is detached before hand-over, and the items are copied into a new list
        	// because the adapter belongs to this instance; if the copy is empty the next instance
        	// falls back to the task.
        	if(journalLoaderTask != null) journalLoaderTask.detach();
        	
        	List<Journal> retainList = new ArrayList<Journal>();
			int count = adapter.getCount();
			
			for(int i = 0; i < count; i++) {
				retainList.add(adapter.getItem(i));
			}
	        	
    		ConfigurationHolder holder = new ConfigurationHolder();
    		holder.journalLoaderTask = journalLoaderTask;
    		holder.retainList = retainList;   		
    		return holder;
        }
	
	private void setupViews() {
		Button button = (Button) findViewById(R.id.doneButton);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				done();
			}
		});
		
		listView = (ListView) findViewById(R.id.followingJournalsList);
		// Passing listView as parent gives the footer its layout params, while attachToRoot false
		// leaves adding it to addFooterView, which runs before setAdapter as older ListView
		// versions require.
		ViewGroup listViewFooter = (ViewGroup) this.getLayoutInflater().inflate(R.layout.following_journals_more, listView, false);
		
		progressBar = (ProgressBar)listViewFooter.findViewById(R.id.progressBar);
		// INVISIBLE keeps the bar's space in the footer until a load makes it visible.
		progressBar.setVisibility(View.INVISIBLE);
		
		loading = (TextView)listViewFooter.findViewById(R.id.loading);
		
		reloadButton = (Button)listViewFooter.findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reload();
			}
		});
		
		// Starts empty and is filled either by onPostExecute or from the retained list in
		// onCreate.
		adapter = new FollowingJournalsAdapter(this, new ArrayList<Journal>(), R.layout.journal);
		
		listView.addFooterView(listViewFooter);
		listView.setAdapter(adapter);
	}
	
	private void reload() {
		// Only one load runs at a time; onPostExecute clears isUpdating.
		if(isUpdating == false) {
			initJournals();
		}
	}
	
	private void done() {
		// Checks the database rather than the adapter, so subscriptions already saved by the
		// checkbox listener count.
		if(dbAdapter.hasSubscribedJournals() == false) {
			showDialog(NO_SUBSCRIBED_JOURNALS);
		} else { 			
			// Finishing first keeps this screen off the back stack once ACSMobile opens.
			finish();
			startActivity(new Intent(getApplicationContext(), ACSMobile.class));
		}
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	    AlertDialog.Builder builder;
	    
		switch(id) {
		case NO_SUBSCRIBED_JOURNALS:
			builder = new AlertDialog.Builder(this);   
			builder.setTitle("Warning");
			builder.setMessage("You have not selected any journals to follow. Please select at least one journal in your Settings.");
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
				}
			});
			
			dialog = builder.create();
			break;
		case DATABASE_ERROR:
			builder = new AlertDialog.Builder(this);   
			builder.setTitle("Error");
			builder.setMessage("Database error.");
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
	
				}
			});
			
			dialog = builder.create();
			break;
		default:
			dialog =  super.onCreateDialog(id);
		}
		return dialog;
	}
	
	private void initJournals() {
		ACSMobileApplication app = (ACSMobileApplication) getApplication();
		String journalUrl = app.getString(R.string.journalUrl);
		// kept in a field so it can be detached and handed over on configuration changes
		journalLoaderTask = new JournalLoaderTask(this, dbAdapter);
		isUpdating = true;
		journalLoaderTask.execute(journalUrl);
	}
	
	/**
	 * Static, so it holds no hidden reference to the activity; the activity field is the only link
	 * and is null while detached. doInBackground returns one of the three codes below as a Long.
	 */
	private static class JournalLoaderTask extends AsyncTask<String,Void,Long> {
		private static final long OK = 0;
		private static final long ERROR = 1;
		private static final long ASM_ERROR = 2;
		
		private List<Journal> journals = null;
		private FollowingJournals activity = null;
		private DBAdapter dbAdapter = null;
		/**
		 * Written on the background thread and read in onPostExecute for the ASM_ERROR message.
		 */
		private String asmSupportId = "";
		
		public JournalLoaderTask(FollowingJournals activity, DBAdapter dbAdapter) {
			this.activity = activity;
			this.dbAdapter = dbAdapter;
		}
		
		void attach(FollowingJournals activity) {
			Log.d(TAG, "attach()");
			this.activity = activity;
			
		}
		void detach() {
			Log.d(TAG, "detach()");
			activity = null;
		}
		
		@Override
		protected void onPreExecute() {
			if(activity != null) {
				activity.progressBar.setVisibility(View.VISIBLE);
				activity.loading.setVisibility(View.VISIBLE);
				activity.loading.setText("Loading...");
			}
		}
		
		@Override
		protected Long doInBackground(String... parms) {
			
			// The network is used only when the database is empty; once journals are inserted,
			// later loads read only from the database. A failed fetch returns before the database
			// is read.
			if(!dbAdapter.hasJournals()) {
				Log.d(TAG, "no journals found in DB");
				JournalService service = JournalServiceFactory.getJournalService();
				URL url = null;
				asmSupportId = "";
				
				try {
					url = new URL(parms[0]);
					List<Journal> fetchedJournals = service.getJournals(url);
					dbAdapter.journalsBulkInsert(fetchedJournals);
					
				} catch (MalformedURLException e) {
					
					Log.e(TAG, "invalid url: "+parms[0]);
					return ERROR;
				} catch (ASMJournalException e) {
					
					Log.d(TAG, "ASM error", e);
					
					asmSupportId = e.getAsmSupportId();
					return ASM_ERROR;
				} catch (JournalException e) {
					
					Log.d(TAG, "Error getting journals: ", e);
					return ERROR;
				}

			}
			
			// Read back after the insert, so the list shown is always what getJournals returns
			// rather than the fetched objects.
			journals = dbAdapter.getJournals();
			
			// A null result counts as ERROR; an empty list counts as OK and leaves the list empty.
			if(journals == null) {
				return ERROR;
			}
			return OK;
		}
		
		@Override
		protected void onPostExecute(Long success) {
			// While detached, the result is discarded, including the reset of isUpdating.
			if(activity != null) {
				if(success == OK) {
					activity.reloadButton.setVisibility(View.GONE);
					activity.loading.setVisibility(View.GONE);
					activity.progressBar.setVisibility(View.GONE);
					
					if(journals != null) {
						for(Journal j : journals) {
							activity.adapter.add(j);
						}
						
						activity.adapter.notifyDataSetChanged();
					}
					
				} else if(success == ERROR) {
					// Both error branches show the reload button and a message, and the progress
					// bar goes INVISIBLE.
					activity.reloadButton.setVisibility(View.VISIBLE);
					activity.progressBar.setVisibility(View.INVISIBLE);
					activity.loading.setVisibility(View.VISIBLE);
					activity.loading.setText(R.string.error_loading_following_journals);
				} else if(success == ASM_ERROR) {
					activity.reloadButton.setVisibility(View.VISIBLE);
					activity.progressBar.setVisibility(View.INVISIBLE);
					activity.loading.setVisibility(View.VISIBLE);
					activity.loading.setText("ASM error occurred, support number: " + asmSupportId);
				}
				
				activity.isUpdating = false;
			}	
		}
	}   
	
	/**
	 * An inner class so the checkbox listener can reach the activity's dbAdapter and showDialog.
	 * It passes 0 to super because getView inflates resourceId itself.
	 */
	public class FollowingJournalsAdapter extends ArrayAdapter<Journal> {
		private int resourceId = 0;
		private Context context = null;
		
		public FollowingJournalsAdapter(Context context, List<Journal> objects, int resourceId) {
			super(context, 0, objects);
			this.resourceId = resourceId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			
			TextView journalName = null;
			TextView abbreviatedName = null;
			CheckBox journalSubscribed = null;
			
			// A new row gets its views cached in a JournalViewHolder tag and its listener
			// installed once; recycled rows reuse both.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(resourceId, parent, false);
				
				journalName = (TextView)convertView.findViewById(R.id.journalName);
				abbreviatedName = (TextView)convertView.findViewById(R.id.journalAbreviatedName);
				journalSubscribed = (CheckBox)convertView.findViewById(R.id.journalSubscribed);
				
				JournalViewHolder holder = new JournalViewHolder();
				holder.setAbbreviatedName(abbreviatedName);
				holder.setName(journalName);
				holder.setSubscribed(journalSubscribed);
				
				convertView.setTag(holder);
							
				final CheckBox checkBox = journalSubscribed;
				
				journalSubscribed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton btn, boolean checked) {
						// The position comes from the checkbox tag rather than a captured value
						// because a recycled row shows different positions over time.
						Integer position = (Integer)btn.getTag();
						Journal journalToUpdate = getItem(position);
						
						if(checked) {
							// Comparing with the journal's flag lets the listener call fired by
							// setChecked during binding skip the database write when the state
							// already matches.
							if(!journalToUpdate.isSubscribed()) {
								Log.d(TAG, "add journal subscription:" + journalToUpdate.getAbbreviatedName());
								try {
									dbAdapter.addJournalSubscription(journalToUpdate.getCoden());
									journalToUpdate.setSubscribed(true);
								} catch (SQLException e) {
									Log.e(TAG, "Error saving journal "+ journalToUpdate.getCoden() + " to database: ", e);
									// Reverting fires this listener again with checked false; the
									// flag is still false, so only the else branch runs and no
									// second write happens.
									checkBox.setChecked(false);
									showDialog(DATABASE_ERROR);
								}
							} else {
								journalToUpdate.setSubscribed(true);
							}
						} else {
							if(journalToUpdate.isSubscribed()) {
								Log.d(TAG, "remove journal subscription:" + journalToUpdate.getAbbreviatedName());
								try {
									dbAdapter.removeJournalSubscription(journalToUpdate.getCoden());
									journalToUpdate.setSubscribed(false);
								} catch (SQLException e) {
									Log.e(TAG, "Error saving journal "+ journalToUpdate.getCoden() + " to database: ", e);
									checkBox.setChecked(true);
									showDialog(DATABASE_ERROR);
								}
							} else {
								journalToUpdate.setSubscribed(false);
							}
						}
					}
				});
			} else {
				JournalViewHolder holder = (JournalViewHolder)convertView.getTag();
				journalName = holder.getName();
				abbreviatedName = holder.getAbbreviatedName();
				journalSubscribed = holder.getSubscribed();
			}
			
			Journal journal = getItem(position);
			
			journalName.setText(journal.getName());
			abbreviatedName.setText(journal.getAbbreviatedName());
			// The tag must be set before setChecked, so the listener that setChecked fires
			// resolves this row's position.
			journalSubscribed.setTag(new Integer(position));
			journalSubscribed.setChecked(journal.isSubscribed());
			
			return convertView;
		}
		
	}
	
	/**
	 * Carries state to the next instance; onCreate prefers retainList when it is non-empty and
	 * otherwise uses journalLoaderTask.
	 */
	private static class ConfigurationHolder {
		public JournalLoaderTask journalLoaderTask;
		public List<Journal> retainList;
	}
}
