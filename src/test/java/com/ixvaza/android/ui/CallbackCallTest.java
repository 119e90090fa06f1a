package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.callback.CallbackStateManager;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * From the keypad's call options: an SMS callback opens the SMS app addressed to the
 * account's SMS number and shows the in-call panel, which exits it; an internet callback after it
 * is requested (callback_call), shown on the panel and ended there (call_terminate).
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackCallTest {

    private CallTestSupport calls;
    private DalMainActivity main;

    @Before
    public void setUp() throws Exception {
        calls = CallTestSupport.start();
        main = Robolectric.buildActivity(DalMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    @Test
    public void smsCallbackOpensTheSmsAppThenAnInternetCallbackIsShownAndEnded() throws Exception {
        String smsNumber = DalSessionManager.getInstance(main).getAccount().getSmsNumber();
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "com.example.sms";
        smsApp.activityInfo.name = "com.example.sms.Compose";
        // Robolectric's package manager resolves nothing by default; this entry lets the SENDTO
        // smsto intent for the account's SMS number resolve to an activity.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsNumber)), smsApp);

        dialWithOption(R.string.sms_callback_button_text);
        confirm();

        // Other activities may be started before the SMS app, so they are skipped until the SENDTO
        // intent. If none comes, the queue runs dry, returns null and the loop fails.
        Intent sms = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_SENDTO.equals(sms.getAction())) {
            sms = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("smsto:" + smsNumber, sms.getDataString());
        // The body is the prefix, a space, then the dialled number without its '+':
        // "+442071234567" gives "442071234567".
        assertEquals(main.getString(R.string.send_sms_body_prefix) + " 442071234567", sms.getStringExtra("sms_body"));
        tapExitOrEnd();

        dialWithOption(R.string.internet_callback_button_text);
        confirm();
        // The callback is awaited (state 2) under the uuid the server gave the call.
        StoreTestSupport.waitFor(() -> CallbackStateManager.getState(main) == 2);
        assertNotNull(CallbackStateManager.getCallUuid(main));
        tapExitOrEnd();
        DalAccount account = DalSessionManager.getInstance(main).getAccount();
        // After both callbacks the history holds exactly one entry, the internet callback recorded
        // when it was ended.
        assertEquals(1, ((List<?>) DalSessionManager.getInstance(main).fetchCallHistory(account).data).size()); // ended
    }

    @Test
    public void internetCallbackRefusedForWantOfCreditSaysSo() throws Exception {
        dialWithOption(R.string.internet_callback_button_text);
        // The credit runs out after the number's rate was shown.
        calls.server.setBalance(CallTestSupport.EMAIL, 0);
        confirm();
        AppFlow.awaitDialogShowing(main.getString(R.string.call_no_credits));
    }

    // Taps Exit / End on the in-call panel, which, added once, is still live.
    private void tapExitOrEnd() throws Exception {
        // The panel is added asynchronously, so it is awaited before its button is checked and
        // tapped.
        StoreTestSupport.waitFor(() -> main.findViewById(R.id.exitOrEndButton) != null);
        assertTrue(main.findViewById(R.id.exitOrEndButton).isEnabled());
        main.findViewById(R.id.exitOrEndButton).performClick();
        // State 0 means no callback is pending. Waiting for it keeps the next dial from starting
        // while the previous callback is still live.
        StoreTestSupport.waitFor(() -> CallbackStateManager.getState(main) == 0);
    }

    // Picks the call type from the call options panel, types the number and presses Call.
    private void dialWithOption(int callTextId) throws Exception {
        main.findViewById(R.id.shimmerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the panel is drawn, its buttons labelled
        // The options show the two call types not on the call button, in the order last chosen.
        String wanted = main.getString(callTextId);
        TextView option1 = main.findViewById(R.id.callbackOptionButton1TextView);
        // The options are picked by their label, because their order follows the last choice.
        main.findViewById(wanted.contentEquals(option1.getText())
                ? R.id.callbackOptionButton1 : R.id.callbackOptionButton2).performClick();
        final TextView callText = main.findViewById(R.id.callTextView);
        // The call button's label confirms that the chosen call type took effect.
        assertEquals(main.getString(callTextId), callText.getText().toString());

        ((EditText) main.findViewById(R.id.phoneText)).setText("+442071234567");
        final TextView rateInfo = main.findViewById(R.id.rateInfoTextView);
        // The rate lookup is asynchronous. Pressing Call before the rate shows would test another
        // path. The refused-callback test depends on the rate being shown before the balance
        // drops.
        StoreTestSupport.waitFor(() -> rateInfo.getText().length() > 0);
        main.findViewById(R.id.callButton).performClick();
    }

    private void confirm() throws Exception {
        // The confirmation dialog fragment is added asynchronously, so its tag is awaited before
        // it is cast and used.
        StoreTestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("confirmation_dialog_fragment") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirmation_dialog_fragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's button message is handled
    }
}
