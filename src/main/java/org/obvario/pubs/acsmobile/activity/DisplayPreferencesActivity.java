/*
 * Shows a settings screen whose entries come from the preferences XML resource; PreferenceActivity
 * saves them to the default shared preferences.
 */
package org.obvario.pubs.acsmobile.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.obvario.pubs.acsmobile.R;

public class DisplayPreferencesActivity extends PreferenceActivity {
	
	private static final String TAG = "DisplayPreferencesActivity";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        addPreferencesFromResource(R.xml.preferences);
    }
}
