/*
 * Walks the app from a fresh launch to each tab and writes a screenshot of every screen it opens.
 * The launcher sends the reader to the journal list, one journal is followed, Done returns to the
 * launcher, and each of the five tabs is started from its tab intent and waited on until its
 * progress bar stops. Native graphics mode makes the views draw real pixels, which save writes as
 * PNG files under target/screens.
 */
package org.obvario.pubs.acsmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.activity.ACSMobile;
import org.obvario.pubs.acsmobile.activity.FollowingJournals;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches the app from its launcher on an empty database, as a reader
 * does, against the stand-in server, and saves a PNG of each screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws IOException {
        ACSMobile first = Robolectric.buildActivity(ACSMobile.class).setup().get();
        // With no journal followed, the launcher starts the journal list instead of its tabs;
        // Host.start builds that activity from the intent.
        FollowingJournals journals = Host.start(shadowOf(first).getNextStartedActivity());
        ListView list = journals.findViewById(R.id.followingJournalsList);
        // Waits for more than one row, since the click below takes the row at child index 1.
        Host.idleUntil("the journal list", () -> list.getAdapter().getCount() > 1);
        save("journals", journals.getWindow().getDecorView());
        // The latest dialog is drawn in its own window, which the activity's decor view does not
        // include, so it is saved on its own.
        save("journals-warning", ShadowDialog.getLatestDialog().getWindow().getDecorView());

        // populateItems makes the list create its child rows, which getChildAt needs.
        shadowOf(list).populateItems();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.journalSubscribed)).performClick();
        // Done starts the launcher again, now with a followed journal, so it builds its tabs
        // instead of redirecting.
        journals.findViewById(R.id.doneButton).performClick();
        ACSMobile launcher = Host.start(shadowOf(journals).getNextStartedActivity());
        for (String tag : new String[] {"tab_acs_asaps", "tab_my_asaps", "tab_cen", "tab_search", "tab_settings"}) {
            Activity tab = Host.start(Host.tabIntent(launcher.getTabHost(), tag));
            // A tab counts as loaded once it has no progress bar or the bar is no longer visible,
            // so a tab without one passes at once.
            Host.idleUntil(tag, () -> {
                View progress = tab.findViewById(R.id.progressBar);
                return progress == null || progress.getVisibility() != View.VISIBLE;
            });
            save(tag, tab.getWindow().getDecorView());
        }
    }

    private static void save(String name, View view) throws IOException {
        // The width is fixed at 480 pixels and the height is at most 800, so a view wanting 1200
        // pixels of height is measured at 800, and the bitmap then takes the measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png").getAbsoluteFile();
        // mkdirs creates target/screens on the first save and changes nothing once it exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
