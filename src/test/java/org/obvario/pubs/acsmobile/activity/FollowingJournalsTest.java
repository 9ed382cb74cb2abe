/*
 * Checks the FollowingJournals screen. It loads the journal list and stores it in the database,
 * saves each checkbox tick as a subscription, and handles the Done and Reload buttons. The first
 * test starts with the redirect extra and no followed journals. The second starts offline to force
 * the load error, then reloads with the network back. warningShown reads the latest dialog that
 * Robolectric recorded.
 */
package org.obvario.pubs.acsmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.R;
import org.obvario.pubs.acsmobile.asap.sqlite.DBAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Following journals, against the stand-in's journal list.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowingJournalsTest {

    /**
     * Only a prefix of the dialog message, since warningShown compares with startsWith.
     */
    private static final String WARNING = "You have not selected any journals to follow.";

    @Test
    public void listLoadsOnceIntoTheDatabaseTicksAreSavedAndDoneOpensTheTabs() {
        Intent intent = new Intent(Host.app(), FollowingJournals.class).putExtra("noSubscribedJournalsRedirect", true);
        FollowingJournals activity = Host.start(intent);
        // With no journals followed, the warning appears as soon as the screen starts.
        assertTrue(warningShown());

        ListView list = activity.findViewById(R.id.followingJournalsList);
        Host.idleUntil("the journal list", () -> list.getAdapter().getCount() > 1);
        DBAdapter db = Host.app().getDBAdapter();
        assertEquals(23, db.getJournals().size());
        // The adapter holds one row more than the 23 stored journals.
        assertEquals(23, list.getAdapter().getCount() - 1);

        // Clears the recorded dialog, so the next check sees only a dialog raised by Done.
        ShadowDialog.reset();
        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(warningShown());
        // Done with nothing ticked shows the warning again and leaves the screen open.
        assertEquals(false, activity.isFinishing());

        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Acc. Chem. Stud.", ((TextView) row.findViewById(R.id.journalAbreviatedName)).getText().toString());
        CheckBox box = row.findViewById(R.id.journalSubscribed);
        // Each click writes straight to the database: subscribe, unsubscribe, then subscribe
        // again, so achre4 is followed when Done is tapped.
        box.performClick();
        assertEquals("achre4", db.getSubscribedJournals().get(0).getCoden());
        box.performClick();
        assertTrue(db.getSubscribedJournals().isEmpty());
        box.performClick();

        activity.findViewById(R.id.doneButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(ACSMobile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadErrorShowsTheMessageAndReloadTriesAgain() throws Exception {
        // The offline block returns the started activity, so the test keeps using it once the
        // network is back.
        FollowingJournals activity = Host.offline(() -> {
            FollowingJournals started = Host.start(new Intent(Host.app(), FollowingJournals.class));
            TextView loading = started.findViewById(R.id.loading);
            String error = started.getString(R.string.error_loading_following_journals);
            Host.idleUntil("the error", () -> error.equals(loading.getText().toString()));
            return started;
        });
        View reload = activity.findViewById(R.id.reloadButton);
        assertEquals(View.VISIBLE, reload.getVisibility());
        reload.performClick();
        // Two taps in a row; the second comes while the first reload is still running.
        reload.performClick();
        ListView list = activity.findViewById(R.id.followingJournalsList);
        Host.idleUntil("the journal list", () -> list.getAdapter().getCount() > 1);
        // A successful reload hides the Reload button.
        assertEquals(View.GONE, reload.getVisibility());
        // The second tap, made while the first reload ran, loaded nothing more.
        Host.finishQueuedTasks();
        assertEquals(23, list.getAdapter().getCount() - 1);
    }

    /**
     * True only when the latest recorded dialog is an AlertDialog that is still showing and whose
     * message starts with WARNING.
     */
    private static boolean warningShown() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && shadowOf(dialog).getMessage().toString().startsWith(WARNING);
    }
}
