/*
 * Deletes a set of saved ASAP journal articles off the main thread for a bound client. A client
 * binds, gets the instance through LocalBinder.getService and calls delete. DeleteTask removes
 * each article's database row by DOI and its image file, then on the main thread it broadcasts
 * BROADCAST_ACTION and stops the service. dbAdapter and context are filled in onCreate, so delete
 * depends on the service having been created first.
 */
package org.obvario.pubs.acsmobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashSet;

import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.util.IOUtils;
import org.obvario.pubs.acsmobile.util.Log;

public class ExternalStorageService extends Service {
	private static final String TAG = "ExternalStorageService";
	public static final String BROADCAST_ACTION = "org.obvario.pubs.acsmobile.ExternalStorageEvent";
	
	/**
	 * One Intent instance is reused for every completion broadcast; it carries only the action,
	 * with no extras.
	 */
	private Intent broadcast = new Intent(BROADCAST_ACTION);
	
	private final Binder binder = new LocalBinder();
    private DBAdapter dbAdapter = null;
    private DeleteTask deleteTask = null;
    
	private Context context;
    
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(TAG, "onCreate()");

        //get references to application object, DBAdapter
        ACSMobileApplication app = (ACSMobileApplication)getApplication();
        dbAdapter = app.getDBAdapter();
        context = app.getApplicationContext();
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

    public void delete(HashSet<ASAPJournal> journalsToDelete){
    	// Each call starts a new DeleteTask and overwrites the field with the newest one.
    	deleteTask = (DeleteTask)new DeleteTask().execute(journalsToDelete);
    }
    

    class DeleteTask extends AsyncTask<HashSet<ASAPJournal>, Void, Long> {
    	
    	private static final long OK = 0;
    	
    	@Override
    	protected void onPreExecute() {
    	}
    	
		@Override
    	protected Long doInBackground(HashSet<ASAPJournal>... selections) {
    		long outcome = OK;
    		// Only the first set passed to execute is read. An empty set deletes nothing but still
    		// leads to the broadcast and stopSelf, and outcome is returned as OK in every case.
    		HashSet<ASAPJournal> selectedJournals = selections[0];
    		
    		for(ASAPJournal selectedJournal : selectedJournals){
    			dbAdapter.deleteArticle(selectedJournal.getDoi());
    			if(selectedJournal.hasImage()){
    				//delete image from internal storage
    				IOUtils.deleteImageFromInternalStorage(selectedJournal.getGraphic(), context);
    			}
    		} 
    		
    		return outcome;
    	}
    	
    	@Override
    	protected void onPostExecute(Long result) { 
    		// Runs on the main thread after the whole loop has finished, so receivers get the
    		// broadcast only once every selected row and image delete has been issued; stopSelf
    		// follows.
    		sendBroadcast(broadcast);
    		stopSelf();
    	}
    	
	}
    
    public class LocalBinder extends Binder {
    	/**
    	 * Lets a client in the same process call delete directly on the running service.
    	 */
    	public ExternalStorageService getService() {
    		return ExternalStorageService.this;
    	}
    }

}
