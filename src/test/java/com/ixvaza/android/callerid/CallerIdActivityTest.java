/*
 * Drives the caller ID screens through AppFlow against a WebApiServer started for each test.
 * addNumber registers and logs in a customer, opens CallerIdAddActivity, enters a number, approves
 * the confirmation dialog and follows on to CallerIdConfirmActivity, checking the number and
 * channel the server received. The tests then enter the right code, enter a wrong code, or ask for
 * a new code at once. The last test instead opens RegionCodesActivity, picks a country and returns
 * the picker's result to the add screen by hand. DalSessionManager is cleared before and after
 * each test so no session carries over.
 */
package com.ixvaza.android.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.callerid.ui.CallerIdAddActivity;
import com.ixvaza.android.callerid.ui.CallerIdConfirmActivity;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.AppFlow;
import com.ixvaza.android.ui.DalMainActivity;
import com.ixvaza.android.ui.RegionCodesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.webapi.WebApiServer;

/**
 * A logged-in customer without caller ID is sent from the start to add one (caller_id_add),
 * confirms it with the code the server sent (caller_id_confirm), which registers the push token,
 * and reaches the main screen; a new
 * code is not asked for again before the wait is over.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdActivityTest {

    private WebApiServer server;

    @Before
    public void setUp() throws Exception {
        server = WebApiServer.start(0);
        DalSessionManager.clearInstance();
    }

    @After
    public void tearDown() {
        server.stop();
        DalSessionManager.clearInstance();
    }

    private CallerIdConfirmActivity addNumber() throws Exception {
        AppFlow.register("dan@example.org", "Dan", "danpass12");
        AppFlow.logIn("dan@example.org", "danpass12");
        CallerIdAddActivity add = AppFlow.start(CallerIdAddActivity.class);
        // The add screen is expected to be reached from the login flow, which marks its intent
        // with started_from_login.
        assertTrue(add.getIntent().getBooleanExtra("started_from_login", false));

        ((EditText) add.findViewById(R.id.phoneEditText)).setText("+1 514 555 0199");
        add.findViewById(R.id.doneButton).performClick();
        // Done first asks for approval in a dialog; the positive button sends the request.
        AlertDialog approval = (AlertDialog) ShadowDialog.getLatestDialog();
        approval.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        CallerIdConfirmActivity confirm = AppFlow.follow(CallerIdConfirmActivity.class);
        assertEquals("15145550199", WebApiServer.lastConfirmationNumber());
        assertEquals("sms", WebApiServer.lastConfirmationChannel());
        return confirm;
    }

    @Test
    public void numberIsAddedAndConfirmedWithTheCode() throws Exception {
        CallerIdConfirmActivity confirm = addNumber();
        ((EditText) confirm.findViewById(R.id.confCodeEditText)).setText(WebApiServer.lastConfirmationCode());
        confirm.findViewById(R.id.confirmButton).performClick();

        // A successful confirmation goes on to the main screen.
        assertEquals(DalMainActivity.class.getName(), AppFlow.nextStarted().getComponent().getClassName());
        DalAccount account = DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
        // The confirmed number becomes the account's user name and title.
        assertTrue(account.hasUserName());
        assertEquals("15145550199", account.getCustomerTitle());
        // With its caller ID, the account registers its push token.
        final String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Polls until the server lists this token for the customer; "device_register" labels what
        // is being waited for.
        AppFlow.idleUntil("device_register", () -> server.deviceTokens("dan@example.org").contains(token));
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        CallerIdConfirmActivity confirm = addNumber();
        String code = WebApiServer.lastConfirmationCode();
        ((EditText) confirm.findViewById(R.id.confCodeEditText)).setText(code.equals("0000") ? "1111" : "0000");
        confirm.findViewById(R.id.confirmButton).performClick();

        AppFlow.awaitDialogShowing(RuntimeEnvironment.getApplication().getString(R.string.caller_id_code_invalid));
        // After the refusal, the account still has no user name.
        assertTrue(!DalSessionManager.getInstance(RuntimeEnvironment.getApplication()).getAccount().hasUserName());
    }

    @Test
    public void newCodeWaitsForTheThrottle() throws Exception {
        CallerIdConfirmActivity confirm = addNumber();
        String code = WebApiServer.lastConfirmationCode();
        // A new code is asked for right after the first one was sent.
        confirm.findViewById(R.id.resendSmsButton).performClick();

        AppFlow.awaitDialogShowing("Please wait until");
        // The server's last code is unchanged, so no new code was sent while the wait lasts.
        assertEquals(code, WebApiServer.lastConfirmationCode());
    }

    @Test
    public void countryPickerSetsTheCallingCode() throws Exception {
        AppFlow.register("eve@example.org", "Eve", "evepass12");
        AppFlow.logIn("eve@example.org", "evepass12");
        CallerIdAddActivity add = AppFlow.start(CallerIdAddActivity.class);
        // The region icon starts the picker; that same intent is used below to build the picker
        // and to match its result.
        add.findViewById(R.id.regionSelectImageView).performClick();

        Intent request = AppFlow.nextStarted();
        RegionCodesActivity picker = Robolectric.buildActivity(RegionCodesActivity.class, request).setup().get();
        final ListView list = picker.findViewById(R.id.countryCodesListView);
        // The list fills asynchronously, so the test waits until the adapter has rows before
        // clicking one.
        AppFlow.idleUntil("country list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        AppFlow.clickRow(list, "United Kingdom");
        // Picking a row must finish the picker with a result.
        assertTrue(picker.isFinishing());

        // The picker's result code and data are delivered to the add screen as the framework would
        // after a result.
        shadowOf(add).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        String number = ((EditText) add.findViewById(R.id.phoneEditText)).getText().toString();
        // The number field must then start with the UK calling code; the field text is passed as
        // the failure message.
        assertTrue(number, number.startsWith("+44"));
    }
}
