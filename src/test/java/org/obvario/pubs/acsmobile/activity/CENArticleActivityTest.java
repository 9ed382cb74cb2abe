/*
 * Starts CENArticleActivity through Host.start with url and position extras, then checks what it
 * hands its WebView or the error dialog it raises. The page test reads the data of the last
 * loadDataWithBaseURL call from ShadowWebView to check the rewritten HTML, and the error test
 * points at a page the server does not have.
 */
package org.obvario.pubs.acsmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The news article screen, started with the extras url and position.
 */
@RunWith(RobolectricTestRunner.class)
public class CENArticleActivityTest {

    private static CENArticleActivity open(String url) {
        // Position 3 is checked only to come back unchanged in the result intent.
        Intent intent = new Intent(Host.app(), CENArticleActivity.class).putExtra("url", url).putExtra("position", 3);
        return Host.start(intent);
    }

    @Test
    public void pageIsMadeMobileFriendlyAndShown() {
        CENArticleActivity screen = open("https://pubs.obvario.org/cen/news/green-ammonia.html");
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.cenWebView));
        Host.idleUntil("the page", () -> web.getLastLoadDataWithBaseURL() != null);
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Pilot plant makes ammonia with renewable power"));
        // Script tags are not kept as they are; they appear as hidden spans that keep the type
        // attribute.
        assertFalse(page.contains("<script"));
        assertTrue(page.contains("<span style=\"display:none;\" type=\"text/javascript\">"));
        // The page's own stylesheet links are removed, and a viewport meta tag and a stylesheet
        // from the app's assets are inserted right before the closing head tag.
        assertFalse(page.contains("/cen/_css/"));
        assertTrue(page.contains("<meta name=\"viewport\" content=\"width=device-width\"><link rel=\"stylesheet\" "
                + "type=\"text/css\" href=\"file:///android_asset/cen_320.css\"/></head>"));
        // The result is RESULT_OK and carries the position extra back to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("position", -1));
    }

    @Test
    public void pageThatCannotBeFetchedShowsAnErrorWhoseOkClosesTheScreen() {
        CENArticleActivity screen = open("https://pubs.obvario.org/cen/news/no-such-story.html");
        Host.idleUntil("the error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.error_loading_cen_article), shadowOf(dialog).getMessage().toString());
        // The neutral button closes the screen; the wait is needed because finishing can happen
        // only after the looper runs.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idleUntil("the screen to close", screen::isFinishing);
    }
}
