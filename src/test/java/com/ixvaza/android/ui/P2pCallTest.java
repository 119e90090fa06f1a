package com.ixvaza.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.sip.SipControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * C3: an app-to-app call started the way the contact and call details screens start it
 * (OnCallListener.onCallStarted) goes through SipControl to the user's SIP address, connects and is
 * hung up.
 */
@RunWith(RobolectricTestRunner.class)
public class P2pCallTest {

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
    public void appToAppCallConnectsToTheUserAndHangsUp() throws Exception {
        DalMainActivity main = Robolectric.buildActivity(DalMainActivity.class).setup().get();

        main.onCallStarted("Carol", "+14155550123", "carol");

        Intent started = shadowOf(calls.context).getNextStartedActivity();
        while (!ActiveCallActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(calls.context).getNextStartedActivity();
        }
        assertEquals("Carol", started.getStringExtra("remote_party"));
        calls.waitForState(SipControl.State.INV_CONFIRMED);
        int[] ids = new int[4];
        long[] count = {4};
        pjsua.enum_calls(ids, count);
        pjsua_call_info info = new pjsua_call_info();
        pjsua.call_get_info(ids[0], info);
        assertEquals("sip:carol@" + DalSessionManager.getInstance(calls.context).getAccount().getRealm(),
                info.getRemote_info().getPtr());

        calls.binder.hangUp();
        calls.waitForState(SipControl.State.INV_DISCONNECTED);
    }
}
