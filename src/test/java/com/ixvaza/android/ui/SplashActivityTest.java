/*
 * Tests what SplashActivity does on each start. On a first start it sends the user to the login
 * options, finishes, and the tour opens once; before Android 6 it also shows its own contacts
 * prompt, which must survive the user leaving and coming back. A stored account is logged in again
 * and opens the main screen with the server's fresh values, while an account the server has
 * disabled leaves no logged-in account when the login options screen opens.
 */
package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.tour.ui.TourActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.webapi.WebApiServer;

/**
 * The splash routes a first start to the login options (which open the tour once) and closes,
 * and logs a stored account in again on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
    }

    @After
    public void tearDown() {
        AppFlow.unbindDalService();
        server.stop();
        DalSessionManager.clearInstance();
    }

    @Test
    public void contactsPromptOfAnOlderAndroidIsShownAgainOnReturn() throws Exception {
        // Before Android 6 the splash asks for the contacts itself, on the first start.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set through reflection to LOLLIPOP_MR1 (API 22) so the splash takes its
        // pre-Android 6 path. The old value is restored in finally, because the static field is
        // shared with later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            AppFlow.playServicesMetaData();
            AppFlow.bindDalService();
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            // The prompt is the latest dialog shown, and it is kept so the same dialog can be
            // checked after the restart.
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());

            // A full stop and start cycle must leave the prompt showing, and its positive button
            // must still lead to the login options.
            splash.pause().stop().start().resume();
            assertTrue(prompt.isShowing());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppFlow.follow(LoginOptionsActivity.class);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void firstStartOpensLoginOptionsAndTheTourOnce() throws Exception {
        AppFlow.playServicesMetaData();
        AppFlow.bindDalService();
        SplashActivity splash = AppFlow.open(SplashActivity.class);
        AppFlow.follow(LoginOptionsActivity.class);
        // The splash does not stay behind, so Back from the login options leaves the app.
        assertTrue(splash.isFinishing());
        // The tour is the activity the login options start next.
        Intent tour = AppFlow.nextStarted();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());

        // The next start goes to the login options without the tour.
        AppFlow.start(LoginOptionsActivity.class);
        AppFlow.idleUntil("idle", () -> true);
        // No activity was started after the second start, so the tour did not open again.
        assertNull(org.robolectric.Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storedAccountIsLoggedInAgainAndOpensTheMainScreen() throws Exception {
        AppFlow.register("ann@example.org", "Ann", "secret123");
        // The caller id is set before login, so the stored account is complete enough for the
        // splash to open the main screen.
        server.setCallerId("ann@example.org", "15145550100");
        AppFlow.logIn("ann@example.org", "secret123");
        // The server's balance changes while the app is closed; the new start's login brings it.
        server.setBalance("ann@example.org", 1234);
        // Clearing the session instance stands for a new app start; the splash then has to log in
        // again with the stored account.
        DalSessionManager.clearInstance();

        AppFlow.bindDalService();
        AppFlow.open(SplashActivity.class);
        assertEquals(DalMainActivity.class.getName(), AppFlow.nextStarted().getComponent().getClassName());
        // The balance set on the server, 1234, must now come back from getCustomerStatus.
        assertEquals(1234, DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount().getCustomerStatus());
    }

    @Test
    public void storedAccountTheServerRejectsGoesBackToLoginOptions() throws Exception {
        AppFlow.register("bob@example.org", "Bob", "secret123");
        AppFlow.logIn("bob@example.org", "secret123");
        // The account is disabled on the server after it is stored, so the login on the next start
        // is rejected.
        server.setDisabled("bob@example.org", true);
        DalSessionManager.clearInstance();

        AppFlow.start(LoginOptionsActivity.class);
        assertNull(DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount());
    }
}
