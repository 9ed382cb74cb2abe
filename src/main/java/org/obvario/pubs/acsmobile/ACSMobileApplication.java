/*
 * Creates the app-wide shared objects once when the process starts and hands them out through
 * getters: a cache under the app's cache directory, one database adapter, an event tracker and a
 * viewed-article tracker. The viewed-article tracker is built on the same DBAdapter instance that
 * getDBAdapter returns, so both work through one adapter. Each getter returns null if called
 * before onCreate has run.
 */
package org.obvario.pubs.acsmobile;

import android.app.Application;
import android.content.Intent;

import org.obvario.pubs.acs.mobile.tracking.Tracker;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.cache.Cache;
import org.obvario.pubs.acsmobile.cache.LRUSecondLevelCache;
import org.obvario.pubs.acsmobile.imageloader.ImageThreadLoader11;
import org.obvario.pubs.acsmobile.service.NewJournalCheckIntentService;
import org.obvario.pubs.acsmobile.util.SqliteViewedArticleTracker;
import org.obvario.pubs.acsmobile.util.ViewedArticleTracker;

public class ACSMobileApplication extends Application {

    private ImageThreadLoader11 imageLoader;
    private Cache cache;
    private DBAdapter dbAdapter;
    private Tracker tracker;
    private ViewedArticleTracker viewedArticleTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        cache = new LRUSecondLevelCache(this.getApplicationContext().getCacheDir());
        dbAdapter = new DBAdapter(this.getApplicationContext());
        tracker = new Tracker(this);
        // Must follow the dbAdapter assignment; placing it earlier would pass null.
        viewedArticleTracker = new SqliteViewedArticleTracker(dbAdapter);
    }

    public Cache getCache() {
        return cache;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public Tracker getTracker(){
        return tracker;
    }

    public ViewedArticleTracker getViewedArticleTracker() { return viewedArticleTracker; }

    public void checkForNewJournals() {
        // Starts the check service with a bare Intent that carries no extras.
        Intent intent = new Intent(this, NewJournalCheckIntentService.class);
        startService(intent);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
