/*
 * Opens the Search tab from the launcher and checks that its WebView was pointed at
 * BuildConfig.PUBS_URL. It then fetches that URL with the app's connector to confirm that the page
 * served there carries a search form.
 */
package org.obvario.pubs.acsmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvario.pubs.acsmobile.BuildConfig;
import org.obvario.pubs.acsmobile.Host;
import org.obvario.pubs.acsmobile.asap.HttpConnectorFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Search tab shows the publications site, which the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void searchTabShowsThePublicationsSite() throws Exception {
        Host.follow("jacsat", "J. Obv. Chem. Soc.");
        ACSMobile launcher = Robolectric.buildActivity(ACSMobile.class).setup().get();
        SearchActivity search = Host.start(Host.tabIntent(launcher.getTabHost(), "tab_search"));
        // The WebView is taken as the first child of the activity's content frame.
        WebView web = (WebView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(BuildConfig.PUBS_URL, shadowOf(web).getLastLoadedUrl());
        // Fetches the page directly, because Robolectric's WebView records the URL but renders
        // nothing.
        assertTrue(HttpConnectorFactory.getHttpConnector().getContentAsString(new URL(BuildConfig.PUBS_URL))
                .contains("<form action=\"/search\">"));
    }
}
