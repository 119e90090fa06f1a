/*
 * Tests Facebook sign-in from the login options screen. A test registers a Facebook token with the
 * server and sets it as the current AccessToken, then clicks the Facebook button and confirms the
 * referral-code dialog; the app must end on CallerIdAddActivity with an EXT_AUTH account. One test
 * leaves the screen before the server answers, and one has no Facebook account at all. setUp and
 * tearDown clear the session, and tearDown also clears the current token so no test inherits one.
 */
package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.callerid.ui.CallerIdAddActivity;
import com.ixvaza.android.model.DalAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.webapi.WebApiServer;

/**
 * Facebook sign-in. A Facebook account the server does not know yet is registered (after the
 * optional referral code) and logged in; no signed-in Facebook account means a cancelled sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginOptionsActivityTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port.
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
    }

    @After
    public void tearDown() {
        AppFlow.unbindDalService();
        server.stop();
        DalSessionManager.clearInstance();
        AccessToken.setCurrentAccessToken(null);
    }

    private LoginOptionsActivity openLoginOptions() throws Exception {
        LoginOptionsActivity options = AppFlow.start(LoginOptionsActivity.class);
        AppFlow.nextStarted(); // the tour of the first start
        return options;
    }

    @Test
    public void unknownFacebookCustomerIsRegisteredAndLoggedIn() throws Exception {
        // Tells the server that this Facebook token belongs to Facebook user fb-1001.
        server.addProviderToken("facebook", "fb-token-1", "fb-1001");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "app-1", "fb-1001",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.TEST_USER, null, null, null));
        LoginOptionsActivity options = openLoginOptions();

        options.findViewById(R.id.facebookLoginButton).performClick();
        // Not found: the optional referral code is asked for, then the customer is registered.
        AppFlow.confirmDialog(options, "basic_input_dialog_fragment");

        AppFlow.followTo(CallerIdAddActivity.class);
        DalAccount account = DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
        assertNotNull(account);
        // The logged-in account must be an external-auth account with "facebook" as its provider.
        assertEquals(DalAccount.Type.EXT_AUTH, account.getType());
        assertEquals("facebook", account.getProvider());
    }

    @Test
    public void referralCodeIsAskedOnReturnWhenTheUserLeftDuringTheSignIn() throws Exception {
        server.addProviderToken("facebook", "fb-token-2", "fb-1002");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-2", "app-1", "fb-1002",
                Arrays.asList("email", "public_profile"), null, null, AccessTokenSource.TEST_USER, null, null, null));
        AppFlow.playServicesMetaData();
        // This test builds the activity itself rather than through openLoginOptions, so it sets up
        // the metadata and service binding first.
        AppFlow.bindDalService();
        ActivityController<LoginOptionsActivity> options = Robolectric.buildActivity(LoginOptionsActivity.class).setup();

        // The server answers only once the user has left the screen.
        synchronized (server) {
            options.get().findViewById(R.id.facebookLoginButton).performClick();
            // Pausing, saving state and stopping all happen inside the same block as the click.
            options.pause().saveInstanceState(new Bundle()).stop();
        }
        // The dialog fragment is added while the screen is stopped; the test idles until it
        // exists.
        AppFlow.idleUntil("the referral code request", () -> options.get().getSupportFragmentManager()
                .findFragmentByTag("basic_input_dialog_fragment") != null);

        // After the user returns, the referral dialog can be confirmed and the sign-in carries on
        // to CallerIdAddActivity.
        options.start().resume();
        AppFlow.confirmDialog(options.get(), "basic_input_dialog_fragment");
        AppFlow.followTo(CallerIdAddActivity.class);
    }

    @Test
    public void withoutFacebookAccountTheSignInIsCancelled() throws Exception {
        LoginOptionsActivity options = openLoginOptions();
        options.findViewById(R.id.facebookLoginButton).performClick();
        // The condition is true at once, so this only runs the pending work before the checks.
        AppFlow.idleUntil("idle", () -> true);
        // With no current AccessToken, no referral dialog is shown and no account is stored.
        assertNull(options.getSupportFragmentManager().findFragmentByTag("basic_input_dialog_fragment"));
        assertNull(DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount());
    }
}
