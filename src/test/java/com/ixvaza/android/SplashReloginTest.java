/*
 * Runs SplashActivity under Robolectric against a local WebApiServer, each test starting with an
 * account already logged in and stored by DalSessionManager. setUp registers the customer, sets
 * its caller ID, clears the session singleton and logs in asynchronously, pumping the main looper
 * until the callback has run; tearDown stops the server and clears the singleton again. nextScreen
 * polls the splash's started intents for the screen it moves to, which each test checks.
 */
package com.ixvaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.DalMainActivity;
import com.ixvaza.android.ui.LoginOptionsActivity;
import com.ixvaza.android.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.webapi.WebApiServer;

/**
 * On the next start the splash logs the stored account in again and opens the main screen; an
 * account the server refuses sends the user to the login options instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashReloginTest {

    private static final String EMAIL = "cy@example.org";

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        DalWebQuery.registerCustomer(EMAIL, "Cy", "secret1", null, "UTC", "android", "device-1", null);
        server.setCallerId(EMAIL, "+15551234567");
        // Clearing first makes getInstance build a new session that reads the account file,
        // instead of reusing one left by an earlier test.
        DalSessionManager.clearInstance();
        // A one-element array, so the anonymous callback can set the flag the loop below reads.
        final boolean[] done = {false};
        DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).asyncLogin(EMAIL, "secret1", null,
                DalAccount.Type.DAL_AUTH, new DalSessionManager.ResponseCallback() {
                    @Override
                    public void onResponse(DalWebQuery.QueryResult result) {
                        done[0] = true;
                    }
                });
        long end = System.currentTimeMillis() + 20000;
        // The callback is posted to the main looper, which the test thread must idle itself; the
        // loop does that every 20 ms until the flag is set or 20 seconds pass, and a timeout is
        // not failed here.
        while (!done[0] && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        server.stop();
        DalSessionManager.clearInstance();
    }

    private static Intent nextScreen(Activity from) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(from).getNextStartedActivity();
            // Intents without a component, or whose class name ends in "Service", are passed over,
            // so only a started screen is returned.
            if (next != null && next.getComponent() != null && !next.getComponent().getClassName().endsWith("Service")) {
                return next;
            }
            Thread.sleep(50);
        }
        // Null after 20 seconds without a screen, which the tests' assertNotNull then reports.
        return null;
    }

    @Test
    public void storedAccountIsLoggedInAgainAndOpensTheMainScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        assertNotNull(next);
        assertEquals(DalMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashLeftAndReturnedToWhileLoggingInStillOpensTheMainScreen() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is paused, stopped and brought back while its login runs, to check the result
        // is still acted on after the lifecycle round trip.
        splash.pause().stop().start().resume();
        Intent next = nextScreen(splash.get());
        assertNotNull(next);
        assertEquals(DalMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedAccountTheServerRefusesLeadsToTheLoginOptions() throws Exception {
        // The server is set to refuse the stored customer as disabled, so the splash's second
        // login fails.
        server.setDisabled(EMAIL, true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        assertNotNull(next);
        assertEquals(LoginOptionsActivity.class.getName(), next.getComponent().getClassName());
    }
}
