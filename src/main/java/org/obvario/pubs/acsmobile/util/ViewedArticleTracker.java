package org.obvario.pubs.acsmobile.util;

/* Keeps track of which articles have been viewed.
 */
public interface ViewedArticleTracker {
    /**
     * Return true if article was not previously in the ViewedArticleTracker, returns false otherwise.
     * 
     * @param articleId
     * @param time
     * @return
     */
    boolean putViewedArticle(String articleId, long time);
    
    /**
     * Returns whether articleId has already been recorded.
     */
    boolean viewedArticleExists(String articleId);

    /**
     * Removes recorded views; how days is applied is up to the implementation.
     */
    void deleteViewedArticles(int days);
}
