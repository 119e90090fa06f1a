/*
 * Places a PSTN call from the keypad of DalMainActivity through the simulated SIP layer that
 * CallTestSupport starts and stops. callFromKeypad types the number, waits for its rate and
 * presses Call. It then follows the started intents to ActiveCallActivity and waits until its
 * status reads connected. The first test checks the mute toggle's drawn face, the hang-up, and the
 * history entry's charge. The second switches on the do-not-disturb preference and watches the
 * notification manager's interruption filter change for the call and change back after it.
 */
package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCallDetails;
import com.ixvaza.android.settings.SettingsActivity;
import com.ixvaza.android.settings.SettingsFragment;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.stickers.StoreTestSupport;
import com.ixvaza.android.ui.custom.DingalingToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * A number typed on the keypad shows its rate; pressing Call places a PSTN call through
 * DalService and SipControl, the in-call screen shows it connected and mute on, and hanging up
 * ends it; the call is then in the history, charged at the number's rate. "Do not disturb
 * during calls" silences the device for the call only.
 */
@RunWith(RobolectricTestRunner.class)
public class PstnCallTest {

    private CallTestSupport calls;

    @Before
    public void setUp() throws Exception {
        calls = CallTestSupport.start();
        shadowOf(calls.context).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        calls.stop();
    }

    // Types the number on the keypad, waits for its rate, presses Call and returns the connected in-call screen.
    private static ActiveCallActivity callFromKeypad(DalMainActivity main, String number) throws Exception {
        ((EditText) main.findViewById(R.id.phoneText)).setText(number);
        // The rate is looked up after the number is set and shows up later, so Call is pressed
        // only once this view has text.
        final TextView rateInfo = main.findViewById(R.id.rateInfoTextView);
        StoreTestSupport.waitFor(() -> rateInfo.getText().length() > 0);

        main.findViewById(R.id.callButton).performClick();
        // Intents are skipped until the in-call screen's, since other activities may be started
        // first.
        Intent started = AppFlow.nextStarted();
        while (!ActiveCallActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = AppFlow.nextStarted();
        }
        ActivityController<ActiveCallActivity> controller = Robolectric.buildActivity(ActiveCallActivity.class, started).setup();
        final ActiveCallActivity active = controller.get();
        final TextView status = active.findViewById(R.id.callStatusTextView);
        // Connected is reached asynchronously, so this polls until the status text equals the
        // connected string.
        StoreTestSupport.waitFor(() -> active.getString(R.string.call_state_connected).contentEquals(status.getText()));
        return active;
    }

    @Test
    public void keypadShowsTheRateAndPlacesACallThatConnectsAndHangsUp() throws Exception {
        final DalMainActivity main = Robolectric.buildActivity(DalMainActivity.class).setup().get();
        // A UK number, which the history later shows formatted with a space after the country
        // code.
        final ActiveCallActivity active = callFromKeypad(main, "+442071234567");
        final TextView status = active.findViewById(R.id.callStatusTextView);

        // Mute shows another face when on, drawn over the round shape the toggle sizes.
        DingalingToggleButton mute = active.findViewById(R.id.muteButton);
        // Four round toggles fit across the screen.
        assertTrue(mute.getBackground().getIntrinsicWidth() < active.getResources().getDisplayMetrics().widthPixels / 4);
        // The off colour is recorded before the tap so the change can be detected.
        int offFace = face(mute);
        // A down and up pair at (10, 10) presses the toggle the way a finger would.
        mute.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mute.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertNotEquals(offFace, face(mute));
        // No log line may report "unhandled class" after the toggle has been pressed and drawn.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.msg, log.msg.contains("unhandled class"));

        active.findViewById(R.id.hangupButton).performClick();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);
        // The in-call screen finishes itself once the call has ended.
        StoreTestSupport.waitFor(() -> active.isFinishing());
        // The status shows the SIP reason phrase the call ended with.
        assertTrue(status.getText().toString().startsWith("Normal Clearing"));
        assertEquals(SipControl.CallState.CALL_DISCONNECTED, calls.binder.getCallState());

        // The call is in the history, charged at the number's rate.
        DalAccount account = DalSessionManager.getInstance(main).getAccount();
        // The first history entry is taken as the call just made.
        DalCallDetails call = (DalCallDetails) ((List<?>) DalSessionManager.getInstance(main).fetchCallHistory(account).data).get(0);
        assertEquals("+44 2071234567", call.getToPhone().getFormatted());
        // The charge recorded for the call equals the rate shown for the number.
        assertEquals(call.getRate(), call.getCharge());
    }

    @Test
    public void doNotDisturbDuringCallsHoldsUntilTheCallEnds() throws Exception {
        final NotificationManager nm = (NotificationManager) calls.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Changing the interruption filter needs notification policy access, so it is granted
        // first.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        SettingsActivity settings = AppFlow.openFromMain(SettingsActivity.class);
        ((CheckBoxPreference) ((SettingsFragment) settings.getFragmentManager().findFragmentByTag("settings_fragment"))
                .findPreference("pref_dnd_in_call")).setChecked(true);

        ActiveCallActivity active = callFromKeypad(Robolectric.buildActivity(DalMainActivity.class).setup().get(), "+442071234567");
        // During the call the device is set to let only alarms through.
        StoreTestSupport.waitFor(() -> nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALARMS);

        active.findViewById(R.id.hangupButton).performClick();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);
        // After the call the filter is back to letting everything through, so the silence lasts
        // only for the call.
        StoreTestSupport.waitFor(() -> nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL);
    }

    // The colour of the face the toggle draws.
    private static int face(View toggle) {
        // The toggle must already be laid out, since Bitmap.createBitmap rejects a zero width or
        // height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(toggle.getWidth(), toggle.getHeight(), Bitmap.Config.ARGB_8888));
        toggle.draw(canvas);
        // Robolectric's canvas records what is drawn, and the paint of the first arc is taken as
        // the toggle's face colour.
        return shadowOf(canvas).getDrawnArc(0).paint.getColor();
    }
}
