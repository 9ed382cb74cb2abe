/*
 * Fills the journal table with the listed journals minus the first one, plus one journal the list
 * does not have. It then runs the app's check and expects the table to match the list exactly. A
 * second check straight after must leave a re-inserted dropped journal alone, because the check
 * runs at most once a day. Each check takes the service intent that the app starts and runs its
 * handler on the test thread.
 */
package org.obvario.pubs.acsmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.Journal;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.obvario.pubs.acsmobile.journal.JournalServiceFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The daily new-journal check, as the app starts it, against the stand-in's journal list.
 */
@RunWith(RobolectricTestRunner.class)
public class NewJournalCheckIntentServiceTest {

    @Test
    public void addsTheJournalsTheServiceListsAnewAndRemovesDroppedOnesOnceADay() throws Exception {
        // The expected list is read from the same journal URL the app uses, so the expectations
        // follow whatever that server lists.
        List<Journal> listed = JournalServiceFactory.getJournalService()
                .getJournals(new URL(Host.app().getString(R.string.journalUrl)));
        // Leaving out the first listed journal makes it the one the check has to add.
        List<Journal> stored = new ArrayList<>(listed.subList(1, listed.size()));
        Journal dropped = new Journal();
        dropped.setCoden("oldjnl");
        dropped.setName("A Journal No Longer Listed");
        dropped.setAbbreviatedName("Old J.");
        stored.add(dropped);
        DBAdapter db = Host.app().getDBAdapter();
        db.journalsBulkInsert(stored);

        check();
        List<String> codens = codens(db);
        assertTrue(codens.contains(listed.get(0).getCoden()));
        assertFalse(codens.contains("oldjnl"));
        // With the first journal added and oldjnl removed, an equal count shows that nothing else
        // was added or kept.
        assertEquals(listed.size(), codens.size());

        // The dropped journal is put back directly, and only a check that does nothing leaves it
        // there.
        db.journalsBulkInsert(List.of(dropped));
        check();
        assertTrue("checked again within a day", codens(db).contains("oldjnl"));
    }

    private static void check() {
        // The app is expected to start the service rather than check inline, so the started intent
        // is taken from the shadow application's queue.
        Host.app().checkForNewJournals();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        // Building the service with that intent and calling onHandleIntent directly runs the check
        // on this thread, so the table is updated when check returns.
        NewJournalCheckIntentService service = Robolectric.buildService(NewJournalCheckIntentService.class, started)
                .create().get();
        service.onHandleIntent(started);
    }

    private static List<String> codens(DBAdapter db) {
        List<String> codens = new ArrayList<>();
        for (Journal journal : db.getJournals()) {
            codens.add(journal.getCoden());
        }
        return codens;
    }
}
