/*
 * Drives account creation end to end under Robolectric against a web API server started fresh for
 * each test. Each test reaches CreateAccountActivity from the login options screen, fills in the
 * form and presses create. It then checks the dialog that comes back and asks the server whether
 * an account for the email now exists. Static state that outlives a test is reset in tearDown: the
 * session manager instance, the service binding AppFlow holds, and the login screen's prefill
 * fields. Without that reset, one test's account or credentials could carry into the next.
 */
package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.webapi.WebApiServer;

/**
 * Creating an account from the login options; the login screen then shows its credentials.
 * A wrong referral code gets the referral-code message.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for every test, stopped in tearDown, so the assertNull checks see no
        // account left over from an earlier test.
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
    }

    @After
    public void tearDown() {
        // Releases the service binding AppFlow made while driving the screens, before the server
        // it talks to is stopped.
        AppFlow.unbindDalService();
        server.stop();
        DalSessionManager.clearInstance();
        // These prefill fields are static, so they would survive into the next test once the
        // successful create flow has set them.
        DalLoginActivity.prefillEmail = null;
        DalLoginActivity.prefillPassword = null;
    }

    private CreateAccountActivity openCreateAccount(String password, String verify, String referral) throws Exception {
        return createAccount(password, verify, referral).get();
    }

    /**
     * Returns the controller rather than the activity so a caller can drive the lifecycle after
     * the click, as the pause-and-return test does.
     */
    private ActivityController<CreateAccountActivity> createAccount(String password, String verify, String referral) throws Exception {
        LoginOptionsActivity options = AppFlow.start(LoginOptionsActivity.class);
        // The first start opens the tour before anything else, so that intent is consumed here and
        // the next one is the create-account screen.
        AppFlow.nextStarted(); // the tour of the first start
        options.findViewById(R.id.createAccountButton).performClick();
        Intent started = AppFlow.nextStarted();
        assertEquals(CreateAccountActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist before
        // the fields are filled.
        ActivityController<CreateAccountActivity> controller = Robolectric.buildActivity(CreateAccountActivity.class, started).setup();
        CreateAccountActivity create = controller.get();
        ((EditText) create.findViewById(R.id.nameEditText)).setText("Carol");
        ((EditText) create.findViewById(R.id.emailEditText)).setText("carol@example.org");
        ((EditText) create.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) create.findViewById(R.id.verifyPasswordEditText)).setText(verify);
        ((EditText) create.findViewById(R.id.referralCodeEditText)).setText(referral);
        // The reply arrives asynchronously, so callers wait for a dialog instead of checking right
        // after this click.
        create.findViewById(R.id.createAccountButton).performClick();
        return controller;
    }

    @Test
    public void newCustomerIsCreatedAndTheLoginScreenIsPrefilled() throws Exception {
        // An empty referral code is the case where no code is given.
        CreateAccountActivity create = openCreateAccount("carolpass1", "carolpass1", "");
        AppFlow.awaitDialogShowing(AppFlow.string(R.string.cust_account_created));
        AppFlow.confirmDialog(create, "basic_msg_dialog_fragment");

        // Confirming the account-created dialog is what leads on to the login screen, whose fields
        // the create flow has prefilled.
        DalLoginActivity login = AppFlow.follow(DalLoginActivity.class);
        assertEquals("carol@example.org", ((EditText) login.findViewById(R.id.emailEditText)).getText().toString());
        assertEquals("carolpass1", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
        // A direct login against the server proves the account was stored with this password, not
        // just that the screen was prefilled.
        assertEquals(DalWebQuery.WebQueryResponse.SUCCESS,
                DalWebQuery.login("carol@example.org", "carolpass1", null, com.ixvaza.android.model.DalAccount.Type.DAL_AUTH).response);
    }

    @Test
    public void accountCreatedWhileTheUserIsAwayIsToldOnReturn() throws Exception {
        ActivityController<CreateAccountActivity> create = createAccount("carolpass1", "carolpass1", "");
        // The activity is paused, has its state saved and is stopped while the request is still
        // out, as when the user leaves the app.
        create.pause().saveInstanceState(new Bundle()).stop();
        AppFlow.idleUntil("the account", () -> server.userName("carol@example.org") != null);
        // Waits until the reply's dialog fragment has been added while the activity is stopped;
        // only then is returning to the screen meaningful.
        AppFlow.idleUntil("the reply", () -> create.get().getSupportFragmentManager().findFragmentByTag("basic_msg_dialog_fragment") != null);

        // On return the dialog must actually be showing, not merely added.
        create.start().resume();
        AppFlow.awaitDialogShowing(AppFlow.string(R.string.cust_account_created));
    }

    @Test
    public void mismatchedPasswordsAreRefusedBeforeAnyRequest() throws Exception {
        openCreateAccount("carolpass1", "carolpass2", "");
        AppFlow.awaitDialogShowing(AppFlow.string(R.string.passwords_dont_match_msg));
        // No account on the server shows the mismatch was caught before any request was sent.
        assertNull(server.userName("carol@example.org"));
    }

    @Test
    public void wrongReferralCodeShowsTheReferralCodeMessage() throws Exception {
        // The server does not know "NOSUCH", so the request is refused and no account is created.
        openCreateAccount("carolpass1", "carolpass1", "NOSUCH");
        AppFlow.awaitDialogShowing(AppFlow.string(R.string.user_referral_code_invalid));
        assertNull(server.userName("carol@example.org"));
    }
}
