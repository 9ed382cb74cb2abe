/*
 * Acts as the launcher activity: it triggers the new-journal check and then either redirects a
 * reader with no followed journals to the journal picker or builds a five-tab screen. Each tab
 * hosts its own activity through an Intent, and after all tabs exist the tab labels are shrunk to
 * 12dp by walking the tab widget's child views. The remaining lifecycle overrides only call
 * through to the superclass.
 */
package org.obvario.pubs.acsmobile.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.obvario.pubs.acsmobile.ACSMobileApplication;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.util.Log;

@SuppressWarnings("deprecation")
public class ACSMobile extends TabActivity {
    private static final String TAG = "ACSMobile";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Be sure to call the super class.
        super.onCreate(savedInstanceState);

        // The daily new-journal check starts with the launcher. A reader who follows no journal
        // picks some first.
        final ACSMobileApplication app = (ACSMobileApplication) getApplication();
        app.checkForNewJournals();
        // The check is started before this test, so it runs even on the redirect path.
        if (!app.getDBAdapter().hasSubscribedJournals()) {
            Intent intent = new Intent(this, FollowingJournals.class);
            intent.putExtra("noSubscribedJournalsRedirect", true);
            startActivity(intent);
            // finish() removes this activity so it is not left under the picker, and the return
            // keeps the tab setup below from running on it.
            finish();
            return;
        }

        // The layout is set only when the reader follows at least one journal, after the redirect
        // check.
        setContentView(R.layout.main);
        Log.d(TAG, "onCreate()");

        // Get TabHost Reference
        final TabHost tabHost = getTabHost();

        // Create a tab, assign to TabSpec Object and Set the View to be
        // displayed for this tab.
        TabHost.TabSpec tabSpecAsaps = tabHost.newTabSpec("tab_acs_asaps");
        tabSpecAsaps.setIndicator("ACS ASAPs", getResources().getDrawable(
                R.drawable.ic_tab_acs_asaps));
        // The tab's content is a separate activity started from this Intent, not a view in this
        // layout.
        tabSpecAsaps.setContent(new Intent(this, ACSASAPsActivity.class));
        tabHost.addTab(tabSpecAsaps);

        // Create a tab, assign to TabSpec Object and Set the View to be
        // displayed for this tab.
        TabHost.TabSpec tabSpecSaved = tabHost.newTabSpec("tab_my_asaps");
        tabSpecSaved.setIndicator("My ASAPs", getResources().getDrawable(
                R.drawable.ic_tab_my_asaps));
        tabSpecSaved.setContent(new Intent(this, MyASAPsActivity.class));

        // Add Tab to Parent TabHost using addTab method.
        tabHost.addTab(tabSpecSaved);

        TabHost.TabSpec tabSpecCEN = tabHost.newTabSpec("tab_cen");
        tabSpecCEN.setIndicator("News", getResources().getDrawable(
                R.drawable.ic_tab_cen));
        tabSpecCEN.setContent(new Intent(this, CENActivity.class));
        tabHost.addTab(tabSpecCEN);

        TabHost.TabSpec tabSpecSearch = tabHost.newTabSpec("tab_search");
        tabSpecSearch.setIndicator("Search", getResources().getDrawable(
                R.drawable.ic_tab_search));
        tabSpecSearch.setContent(new Intent(this, SearchActivity.class));
        tabHost.addTab(tabSpecSearch);
        
        TabHost.TabSpec tabSpecSettings = tabHost.newTabSpec("tab_settings");
        tabSpecSettings.setIndicator("Settings",
                getResources().getDrawable(R.drawable.ic_tab_settings));
        tabSpecSettings.setContent(new Intent(this,
                DisplayPreferencesActivity.class));
        tabHost.addTab(tabSpecSettings);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
            }
        });
        
        // Must come after every addTab call, since setTextSize only adjusts indicators that
        // already exist.
        setTextSize(tabHost);
    }

    private void setTextSize(TabHost tabHost) {
        // Set each tab's label text to 12dp
        TabWidget widget = tabHost.getTabWidget();
        // With five tabs the loop visits children 0 through 4, one indicator each.
        for ( int i = 0; i < widget.getChildCount(); i++ ) {
            View indicator = widget.getChildAt(i);
            // The walk assumes each indicator is a RelativeLayout whose second child is the label;
            // any other shape fails the instanceof checks and keeps its size instead of throwing.
            if ( indicator != null && indicator instanceof RelativeLayout ) {
                indicator = ((RelativeLayout)indicator).getChildAt(1);
                if ( indicator != null && indicator instanceof TextView ) {
                    ((TextView)indicator).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
