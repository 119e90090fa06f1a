/*
 * Logs in with email and password through the login options screen against a web API server where
 * setUp registers one customer. A correct password moves on to caller ID setup, with a flag saying
 * it came from login, and finishes the login screen. A wrong password shows the
 * invalid-credentials dialog and leaves the login screen open. tearDown resets the shared service
 * binding and session so each test starts logged out.
 */
package com.ixvaza.android.ui;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.callerid.ui.CallerIdAddActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.webapi.WebApiServer;

/**
 * Logging in with email and password from the login options; a wrong password shows the
 * login error.
 */
@RunWith(RobolectricTestRunner.class)
public class DalLoginActivityTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
        // Registered fresh on each new server, so both tests log in as the same known customer.
        AppFlow.register("ann@example.org", "Ann", "secret123");
    }

    @After
    public void tearDown() {
        AppFlow.unbindDalService();
        server.stop();
        DalSessionManager.clearInstance();
    }

    private DalLoginActivity openLogin() throws Exception {
        LoginOptionsActivity options = AppFlow.start(LoginOptionsActivity.class);
        // Skips the tour the first start opens, so the next followed activity is the login screen.
        AppFlow.nextStarted(); // the tour of the first start
        options.findViewById(R.id.dalLoginButton).performClick();
        return AppFlow.follow(DalLoginActivity.class);
    }

    @Test
    public void loginWithoutCallerIdGoesToCallerIdSetup() throws Exception {
        DalLoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("ann@example.org");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("secret123");
        login.findViewById(R.id.loginButton).performClick();

        // The freshly registered account has no caller ID, so a successful login goes on to caller
        // ID setup.
        CallerIdAddActivity callerId = AppFlow.followTo(CallerIdAddActivity.class);
        assertTrue(callerId.getIntent().getBooleanExtra("started_from_login", false));
        // Login finishes itself once it hands over, so it is not left on the back stack.
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        DalLoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.emailEditText)).setText("ann@example.org");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("wrong-pass");
        login.findViewById(R.id.loginButton).performClick();

        AppFlow.awaitDialogShowing(AppFlow.string(R.string.cust_invalid_credentials));
        // After a failed login the screen stays open.
        assertTrue(!login.isFinishing());
    }
}
