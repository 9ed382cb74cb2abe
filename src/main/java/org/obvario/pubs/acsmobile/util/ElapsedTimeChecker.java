/*
 * Tells whether more than a given number of milliseconds has passed since the last call for a
 * preference key, storing times in default shared preferences.
 */
package org.obvario.pubs.acsmobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class ElapsedTimeChecker {
	
	private final Context context;
	
	public ElapsedTimeChecker(Context context){
		this.context = context;
	}
	
	/**
	 * Reads the previous time, then saves now before comparing, so every call restarts the
	 * interval and a second call right after the first returns false. The first call for a key,
	 * with the default -1, returns true; otherwise the gap must be strictly greater than
	 * elapsedMillis.
	 */
	public boolean hasCheckTimeElapsed(final String preferenceKey, long elapsedMillis) {
		boolean elapsed = false;
		
		long lastCheckTime = getLastCheckDate(preferenceKey);
		
		//save last check time date
		saveLastCheckDate(preferenceKey);
		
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
	
	private long getLastCheckDate(final String preferenceKey){
		long date = -1;
		
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    date = preferences.getLong(preferenceKey, -1);
	    
		return date;
	}
	
	private void saveLastCheckDate(final String preferenceKey){
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();
	    
	    Date currentDate = new Date();
	    long dateVal = currentDate.getTime();
	    
	    editor.putLong(preferenceKey, dateVal);
	    editor.commit();
	}
}
