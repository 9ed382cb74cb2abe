/*
 * Keeps viewed article IDs and times in a map loaded from the database adapter at construction,
 * and writes each new view through to the database. All three methods lock the instance, so a put
 * can't interleave with the reload after a deletion.
 */
package org.obvario.pubs.acsmobile.util;

import java.util.Map;

import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;

public class SqliteViewedArticleTracker implements ViewedArticleTracker {
    private static final String TAG = "SqliteViewedArticleTracker";
    
    private final DBAdapter dbAdapter;
    private Map<String, Long> map;
    
    public SqliteViewedArticleTracker(DBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
        this.map = this.dbAdapter.getViewedArticles();
    }

    @Override
    public synchronized void deleteViewedArticles(int days) {
        Log.d(TAG, "start deleteViewedArticles");
        dbAdapter.deleteViewedArticles(days);
        // The map is replaced by a fresh read so that it matches the rows the adapter just
        // removed.
        this.map = this.dbAdapter.getViewedArticles();
        Log.d(TAG, "end deleteViewedArticles");
    }

    @Override
    public synchronized boolean putViewedArticle(String articleId, long viewTime) {
        // Duplicates are decided from the map alone. A time of zero or less is replaced by the
        // current clock time.
        if (viewedArticleExists(articleId))
            return false;
        
        if (viewTime <= 0)
            viewTime = System.currentTimeMillis();
        
        map.put(articleId, viewTime);
        dbAdapter.insertViewedArticle(articleId, viewTime);
        
        return true;
    }

    @Override
    public synchronized boolean viewedArticleExists(String articleId) {
        return map.containsKey(articleId);
    }
}
