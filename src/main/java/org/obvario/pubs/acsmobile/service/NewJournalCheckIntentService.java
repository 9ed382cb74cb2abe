/*
 * Keeps the database's journal list in step with the list fetched from the journal URL, no more
 * than once per Constants.LAST_NEW_JOURNAL_CHECK_INTERVAL. Each intent runs on the IntentService
 * worker thread. The elapsed-time check reads the last check time from default shared preferences,
 * and then the web list is fetched and checked for size. NewJournalChecker compares it with the
 * database list, and the additions and removals it reports are written in bulk. The check time is
 * saved only after that step, so any early return lets the next intent try again.
 */
package org.obvario.pubs.acsmobile.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.Constants;
import org.obvario.pubs.acsmobile.Journal;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.journal.JournalService;
import org.obvario.pubs.acsmobile.journal.JournalServiceFactory;
import org.obvario.pubs.acsmobile.util.Log;
import org.obvario.pubs.acsmobile.util.NewJournalChecker;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class NewJournalCheckIntentService extends IntentService {

	private static final String TAG = "NewJournalCheckIntentService";
	
	/**
	 * A web list shorter than this stops the run before anything is added or deleted; for example,
	 * 15 received journals ends the check.
	 */
	private static final int MINIMUM_JOURNALS_SIZE = 20;
	
	public NewJournalCheckIntentService() {
		super("NewJournalCheckIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(!hasCheckTimeElapsed()){
			Log.d(TAG, "Check time has not elapsed yet.");
			return;
		}

        //get references to application object, DBAdapter
        ACSMobileApplication app = (ACSMobileApplication)getApplication();
        DBAdapter dbAdapter = app.getDBAdapter();
        // With an empty journal table nothing is fetched, changed or saved.
        if(dbAdapter.hasJournals()){
        	
        	Log.d(TAG, "Check for new journals");
        	
			JournalService journalService = JournalServiceFactory.getJournalService();
			String journalUrlString = app.getString(R.string.journalUrl);
			List<Journal> journalsFromWebsite = null;
			
			try {
				final URL journalUrl = new URL(journalUrlString);
				journalsFromWebsite = journalService.getJournals(journalUrl);
				
				//do not continue with check if journalsFromWebsite is null or empty
				if(journalsFromWebsite == null || journalsFromWebsite.size() == 0){
					Log.d(TAG, "Empty journal list received.");
					return;
				}
				
				//let's not do anything below a minimum number of journals
				int websiteJournalsSize = journalsFromWebsite.size();
				if(websiteJournalsSize < MINIMUM_JOURNALS_SIZE){
					Log.d(TAG, "Received " + websiteJournalsSize + " journals, which is fewer than required minimum of " + MINIMUM_JOURNALS_SIZE + " journals.");
					return;
				}
			} catch (Exception e) {
				Log.d(TAG, "Error getting journals: ", e);
				return;
			}
			
			//get Journal list from db
			List<Journal> journalsFromDb = dbAdapter.getJournals();
			
			//if no journals in DB, just return
			if(journalsFromDb == null || journalsFromDb.size() == 0){
				return;
			}
			
			NewJournalChecker checker = new NewJournalChecker(journalsFromDb, journalsFromWebsite);
			
			// The two results are applied independently, and either may be empty.
			List<Journal> newJournalList = checker.computeNewJournalList();
			List<Journal> journalsToDeleteList = checker.computeDeletedJournalList();
			
			if(newJournalList.size() > 0){
				
				Log.d(TAG, "New journal(s) found: " + getJournalList(newJournalList));
				
				dbAdapter.journalsBulkInsert(newJournalList);
			} else {
				Log.d(TAG, "No new journals found.");
			}
			
			if(journalsToDeleteList.size() > 0){
				
				Log.d(TAG, "Journal(s) to be deleted: " + getJournalList(journalsToDeleteList));
				
				dbAdapter.journalsBulkDelete(journalsToDeleteList);
			} else {
				Log.d(TAG, "No journals to delete.");
			}
			
			//update last check date
			saveLastNewJournalCheckDate();
        }
	}
	
	/**
	 * Only reads the last check time; saving happens separately in saveLastNewJournalCheckDate.
	 * The -1 default means no time was ever saved and counts as elapsed. Otherwise the gap must be
	 * strictly greater than the interval.
	 */
	private boolean hasCheckTimeElapsed(){
		final long elapsedMillis = Constants.LAST_NEW_JOURNAL_CHECK_INTERVAL;
		boolean elapsed = false;
		
		long lastCheckTime = getLastNewJournalCheckDate();
		
		if(lastCheckTime == -1){
			elapsed = true;
		} else {
			Date currentDate = new Date();
			long currentTime = currentDate.getTime();
			if(currentTime - lastCheckTime > elapsedMillis){
				elapsed = true;
			}
		}
		
		return elapsed;
	}
	
	private long getLastNewJournalCheckDate(){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    return preferences.getLong(Constants.LAST_NEW_JOURNAL_CHECK_DATE, -1);
	}
	
	private void saveLastNewJournalCheckDate(){
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
	    
	    Date currentDate = new Date();
	    long dateVal = currentDate.getTime();
	    
	    editor.putLong(Constants.LAST_NEW_JOURNAL_CHECK_DATE, dateVal);
	    // commit writes synchronously, which runs here on the worker thread.
	    editor.commit();
	}
	
	/**
	 * Each entry is followed by ", ", so two journals give "A, B, "; a null list gives an empty
	 * string. Used only for log messages.
	 */
	private String getJournalList(List<Journal> journals){
		final StringBuilder sb = new StringBuilder();
		
		if(journals != null){
			for(Journal journal : journals){
				sb.append(journal.toString());
				sb.append(", ");
			}
		}
		
		return sb.toString();
	}

}
