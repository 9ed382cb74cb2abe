/*
 * Runs DBAdapter's queries against the application's database from Host.app(). It covers saved
 * articles, journal subscriptions, and viewed articles recorded through
 * SqliteViewedArticleTracker. The article and journal builders fill only the fields these queries
 * read. Each test writes its rows and reads them back through the same adapter.
 */
package org.obvario.pubs.acsmobile.asap.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.Journal;
import org.obvario.pubs.acsmobile.asap.ASAPJournal;
import org.obvario.pubs.acsmobile.util.SqliteViewedArticleTracker;
import org.robolectric.RobolectricTestRunner;

/**
 * The database queries that My ASAPs, the journal list and the viewed-article tracker rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private final DBAdapter db = Host.app().getDBAdapter();

    private static ASAPJournal article(String doi, String date, String title) {
        ASAPJournal article = new ASAPJournal();
        article.setDoi(doi);
        article.setDate(date);
        article.setTitle(title);
        // Building the abstract from the title lets a read be matched to the insert it came from.
        article.setAbstractHtml("<p>" + title + "</p>");
        return article;
    }

    private static Journal journal(String coden, String abbreviatedName) {
        Journal journal = new Journal();
        journal.setCoden(coden);
        journal.setName(abbreviatedName);
        journal.setAbbreviatedName(abbreviatedName);
        return journal;
    }

    @Test
    public void savedArticlesComeNewestFirstOncePerDoiAndGoByDoi() {
        db.insertArticle(article("10.1021/a1", "2026/12/01 10:00:00 -0500", "Older"));
        db.insertArticle(article("10.1021/a2", "2026/12/14 10:00:00 -0500", "Newer"));
        // Inserts a1 a second time, with a later date and a new title.
        db.insertArticle(article("10.1021/a1", "2026/12/15 10:00:00 -0500", "Again"));
        List<ASAPJournal> saved = db.getArticles();
        // Two rows, with "Newer" first; because a1 still holds the "Older" abstract, the first
        // insert of a DOI is the one kept.
        assertEquals(2, saved.size());
        assertEquals("Newer", saved.get(0).getTitle());
        // The list query leaves the abstract out, while getArticlebyDoi loads it.
        assertNull("the list leaves the abstract out", saved.get(0).getAbstractHtml());
        assertEquals("<p>Older</p>", db.getArticlebyDoi("10.1021/a1").getAbstractHtml());
        db.deleteArticle("10.1021/a2");
        assertFalse(db.articleExists("10.1021/a2"));
        assertNull(db.getArticlebyDoi("10.1021/a2"));
        assertTrue(db.articleExists("10.1021/a1"));
    }

    @Test
    public void subscriptionsAreWrittenAndReadBackInNameOrder() {
        // The three journals are inserted out of name order.
        db.journalsBulkInsert(Arrays.asList(journal("cccccc", "C. J."), journal("aaaaaa", "A. J."), journal("bbbbbb", "B. J.")));
        assertFalse(db.hasSubscribedJournals());
        db.addJournalSubscription("cccccc");
        db.addJournalSubscription("aaaaaa");
        db.removeJournalSubscription("cccccc");
        db.addJournalSubscription("bbbbbb");
        // cccccc was subscribed and then removed, so only aaaaaa and bbbbbb remain, sorted by
        // name.
        List<Journal> followed = db.getSubscribedJournals();
        assertEquals(2, followed.size());
        assertEquals("aaaaaa", followed.get(0).getCoden());
        assertTrue(followed.get(0).isSubscribed());
        assertEquals("bbbbbb", followed.get(1).getCoden());
        // cccccc, third in name order, is listed as not subscribed.
        assertFalse(db.getJournals().get(2).isSubscribed());

        // A batch with a coden already stored is rolled back whole.
        db.journalsBulkInsert(Arrays.asList(journal("dddddd", "D. J."), journal("aaaaaa", "A. J.")));
        // Still three journals, so dddddd was not kept either.
        assertEquals(3, db.getJournals().size());
    }

    @Test
    public void viewedArticlesAreRememberedOnceAndOldOnesCleanedUp() {
        SqliteViewedArticleTracker tracker = new SqliteViewedArticleTracker(db);
        long now = System.currentTimeMillis();
        assertTrue(tracker.putViewedArticle("ja1", now));
        // Recording the same id a second time returns false.
        assertFalse(tracker.putViewedArticle("ja1", now));
        // 10 * 24 * 3600 * 1000 gives 864,000,000 ms, which is ten days; the L suffix makes the
        // product a long.
        assertTrue(tracker.putViewedArticle("ja2", now - 10 * 24 * 3600 * 1000L));
        // A new tracker sees ja2, so the entry lives in the database and not in the tracker
        // object.
        assertTrue(new SqliteViewedArticleTracker(db).viewedArticleExists("ja2"));
        // With 7, ja2, ten days old, is removed, while ja1, stamped now, stays.
        tracker.deleteViewedArticles(7);
        assertTrue(tracker.viewedArticleExists("ja1"));
        assertFalse(tracker.viewedArticleExists("ja2"));
    }
}
