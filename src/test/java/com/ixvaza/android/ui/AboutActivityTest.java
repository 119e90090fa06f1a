package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.tour.ui.TourActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.webapi.WebApiServer;

/**
 * About (version and links, and the tour from it) and Website open from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        // The session is cleared before logging in, so startLoggedIn's login is the only account
        // the session holds.
        DalSessionManager.clearInstance();
        AppFlow.startLoggedIn(server, "ann@example.org", "secret123");
    }

    @After
    public void tearDown() {
        AppFlow.unbindDalService();
        server.stop();
        DalSessionManager.clearInstance();
    }

    @Test
    public void aboutShowsVersionAndLinksAndRunsTheTour() throws Exception {
        AboutActivity about = AppFlow.openFromMain(AboutActivity.class);
        ListView list = about.findViewById(R.id.aboutListView);
        String rows = AppFlow.listText(list);
        // The whole row text is the assertion message, so a failure shows what the list did hold.
        assertTrue(rows, rows.contains(AppFlow.string(R.string.version_title_text)));
        assertTrue(rows, rows.contains(DalSessionManager.getVersionName(about)));
        assertTrue(rows, rows.contains(AppFlow.string(R.string.terms_of_use_text)));

        AppFlow.clickRow(list, AppFlow.string(R.string.run_tour_text));
        // follow asserts that the tour is the next activity started and builds it from that
        // intent. idleUntil then runs the looper, for at most 20 s, until the page viewer fragment
        // is added.
        TourActivity tour = AppFlow.follow(TourActivity.class);
        AppFlow.idleUntil("tour pages", () -> tour.getSupportFragmentManager().findFragmentByTag("dal_page_viewer_fragment") != null);
    }

    @Test
    public void websiteLoadsTheSite() throws Exception {
        WebsiteActivity website = AppFlow.openFromMain(WebsiteActivity.class);
        WebView webView = website.findViewById(R.id.websiteWebView);
        assertNotNull(webView);
        // The WebView shadow records the last URL passed to loadUrl, so no page needs to load.
        assertEquals("https://www.voice-provider.example", shadowOf(webView).getLastLoadedUrl());
    }
}
