/*
 * Starts a journal fetch from the journal URL as soon as the service is created, and stops itself
 * when the fetch finishes. onCreate stores the application and DBAdapter, then check launches
 * NewJournalCheckTask. The task fetches only when the database already has journals and discards
 * the fetched list. onPostExecute calls stopSelf whatever the outcome, and the bound LocalBinder
 * only hands back the instance.
 */
package org.obvario.pubs.acsmobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import java.net.MalformedURLException;
import java.net.URL;

import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.journal.JournalException;
import org.obvario.pubs.acsmobile.journal.JournalService;
import org.obvario.pubs.acsmobile.journal.JournalServiceFactory;
import org.obvario.pubs.acsmobile.util.Log;

public class NewJournalCheckService extends Service {
	private static final String TAG = "NewJournalCheckService";
	
	private final Binder binder = new LocalBinder();
    private DBAdapter dbAdapter = null;
    private NewJournalCheckTask journalTask = null;
    private ACSMobileApplication app = null;
    
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(TAG, "onCreate()");

        //get references to application object, DBAdapter
        app = (ACSMobileApplication)getApplication();
        dbAdapter = app.getDBAdapter();
        
        check();
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	private void check(){
		Log.d(TAG, "checking for new journal");
		// Runs once per service creation; the field holds the newest task.
		journalTask = (NewJournalCheckTask)new NewJournalCheckTask().execute();
	}

    class NewJournalCheckTask extends AsyncTask<Void, Void, Long> {
    	/**
    	 * doInBackground returns ERROR or OK, but onPostExecute does not read the result.
    	 */
    	private static final long ERROR = 1;
    	private static final long OK = 0;
    	
    	@Override
    	protected void onPreExecute() {
    	}
    	
		@Override
    	protected Long doInBackground(Void... params) {
    		long outcome = OK;
    		
        	// When the database has no journals, the task skips the network and returns OK.
        	if(dbAdapter.hasJournals()){
        		Log.d(TAG, "no journals found in DB");
        		JournalService journalService = JournalServiceFactory.getJournalService();
        		String journalUrlString = app.getString(R.string.journalUrl);
        		try {
					final URL journalUrl = new URL(journalUrlString);
					journalService.getJournals(journalUrl);
				} catch (MalformedURLException e) {
					Log.e(TAG, "invalid url: " + journalUrlString);
					return ERROR;
				}
				 catch (JournalException e) {
					Log.d(TAG, "Error getting journals: ", e);
					return ERROR;
				}
        	}
    		
    		return outcome;
    	}
    	
    	@Override
    	protected void onPostExecute(Long result) { 
    		// Runs on the main thread after doInBackground returns, on success or error, so the
    		// service ends after one attempt.
    		stopSelf();
    	}
    	
	}
    
    public class LocalBinder extends Binder {
    	public NewJournalCheckService getService() {
    		return NewJournalCheckService.this;
    	}
    }

}
