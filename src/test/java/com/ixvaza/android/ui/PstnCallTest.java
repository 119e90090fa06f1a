package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvaza.android.R;
import com.ixvaza.android.sip.SipControl;
import com.ixvaza.android.stickers.StoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * C1 and C2: a number typed on the keypad shows its rate; pressing Call places a PSTN call through
 * DalService and SipControl, the in-call screen shows it connected, and hanging up ends it.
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

    @Test
    public void keypadShowsTheRateAndPlacesACallThatConnectsAndHangsUp() throws Exception {
        final DalMainActivity main = Robolectric.buildActivity(DalMainActivity.class).setup().get();

        ((EditText) main.findViewById(R.id.phoneText)).setText("+442071234567");
        final TextView rateInfo = main.findViewById(R.id.rateInfoTextView);
        StoreTestSupport.waitFor(() -> rateInfo.getText().length() > 0);

        main.findViewById(R.id.callButton).performClick();
        Intent started = AppFlow.nextStarted();
        while (!ActiveCallActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = AppFlow.nextStarted();
        }
        ActivityController<ActiveCallActivity> controller = Robolectric.buildActivity(ActiveCallActivity.class, started).setup();
        final ActiveCallActivity active = controller.get();
        final TextView status = active.findViewById(R.id.callStatusTextView);
        StoreTestSupport.waitFor(() -> active.getString(R.string.call_state_connected).contentEquals(status.getText()));

        active.findViewById(R.id.hangupButton).performClick();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);
        StoreTestSupport.waitFor(() -> active.isFinishing());
        assertTrue(status.getText().toString().startsWith("Normal Clearing"));
        assertEquals(SipControl.CallState.CALL_DISCONNECTED, calls.binder.getCallState());
    }
}
