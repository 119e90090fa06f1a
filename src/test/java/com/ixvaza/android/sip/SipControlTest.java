/*
 * Tests SipControl on its own, with no DalService. An Observer queues every argument SipControl
 * notifies, and awaitState drains that queue until a (State, status) pair with the wanted state
 * arrives. setUp restarts the shared singleton each time: it shuts the stack down, initializes it,
 * registers alice and waits for REGISTRATION_COMPLETE. Each test therefore starts registered, with
 * only its own observer attached. The tests drive outgoing, incoming and busy-rejected calls and
 * check getCallState after each transition.
 */
package com.ixvaza.android.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SipControl driven through the pjsua stand-in: the registration and call states pjsua reports to
 * the Callback SipControl registers reach SipControl's observers. The sip package is instrumented
 * (src/test/resources/robolectric.properties) so that Robolectric turns SipControl's
 * System.loadLibrary of the native SIP library into a no-op;
 * pjsua itself is the Java stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SipControlTest {

    /**
     * A process-wide singleton, so the same instance serves every test.
     */
    private SipControl sip;
    /**
     * Filled from whichever thread notifies and drained by awaitState on the test thread;
     * LinkedBlockingQueue makes that hand-off thread-safe.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Records every argument, including ones that are not Pairs, which awaitState skips.
     */
    private final Observer observer = (o, arg) -> events.add(arg);

    @Before
    public void setUp() throws Exception {
        // A system property, so it lasts for the rest of the JVM and also applies to tests in
        // other classes that run later.
        System.setProperty("pjsua.stub.answer_ms", "50");
        sip = SipControl.getInstance(RuntimeEnvironment.getApplication());
        // Must run before addObserver; reversed, it would remove this test's own observer too.
        sip.deleteObservers(); // DalServices earlier tests left must not act on these calls
        sip.addObserver(observer);
        // Queued ahead of initialize, so a stack an earlier test left running is torn down before
        // this account is set up.
        sip.queueShutdown();
        sip.initialize("alice", "secret", "sip.ixvaza.test");
        sip.queueRegister("alice", "secret", null);
        // awaitState discards every event before the match, so the tests begin past the
        // registration events.
        awaitState(SipControl.State.REGISTRATION_COMPLETE);
    }

    @After
    public void tearDown() {
        // Only this observer is removed; the stack keeps running for the next test.
        sip.deleteObserver(observer);
    }

    @Test
    public void outgoingCallIsConfirmedAndEndsOnHangup() throws Exception {
        sip.queueCallPstn("15551234567");

        // The waits must follow the order the states arrive in. If INV_EARLY came before
        // INV_CALLING, the INV_CALLING wait would consume and drop it, and the INV_EARLY wait
        // would time out.
        awaitState(SipControl.State.INV_CALLING);
        awaitState(SipControl.State.INV_EARLY);
        awaitState(SipControl.State.INV_CONFIRMED);
        assertEquals(SipControl.CallState.CALL_CONNECTED, sip.getCallState());

        sip.queueHangup();
        Pair<SipControl.State, pjsip_status_code> ended = awaitState(SipControl.State.INV_DISCONNECTED);
        // The pair's second value is the status code; a local hang-up of a confirmed call reports
        // 200 OK.
        assertEquals(pjsip_status_code.PJSIP_SC_OK, ended.second);
        assertEquals(SipControl.CallState.CALL_DISCONNECTED, sip.getCallState());
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        int callId = pjsua.simulate_incoming_call("\"Bob\" <sip:bob7@sip.ixvaza.test>");
        // A negative id would mean pjsua refused to create the call.
        assertTrue(callId >= 0);

        awaitState(SipControl.State.INCOMING_CALL);
        assertEquals(SipControl.CallState.CALL_INCOMING, sip.getCallState());
        // getRemoteInfo returns the From header text as received, with the display name and
        // quotes.
        assertEquals("\"Bob\" <sip:bob7@sip.ixvaza.test>", sip.getRemoteInfo());

        sip.queueAnswer();
        awaitState(SipControl.State.INV_CONFIRMED);

        // The remote side ends the call this time, unlike the local hang-up in the outgoing test.
        pjsua.simulate_remote_hangup(callId);
        awaitState(SipControl.State.INV_DISCONNECTED);
    }

    @Test
    public void secondIncomingCallDuringACallIsRejectedBusy() throws Exception {
        // The first call must be confirmed before the second arrives, so the second meets a call
        // in progress.
        sip.queueCallP2p("carol");
        awaitState(SipControl.State.INV_CONFIRMED);

        int second = pjsua.simulate_incoming_call("<sip:dave@sip.ixvaza.test>");
        // The busy call's own disconnect is ignored, so the call in progress stays connected.
        org.pjsip.pjsua.pjsua_call_info info = new org.pjsip.pjsua.pjsua_call_info();
        // Polls pjsua every 10 ms for up to 5 seconds and leaves as soon as BUSY_HERE (486) is the
        // last status.
        long end = System.currentTimeMillis() + 5000;
        do {
            pjsua.call_get_info(second, info);
            Thread.sleep(10);
        } while (info.getLast_status() != pjsip_status_code.PJSIP_SC_BUSY_HERE && System.currentTimeMillis() < end);
        assertEquals(pjsip_status_code.PJSIP_SC_BUSY_HERE, info.getLast_status());
        // The 100 ms pause gives any late event time to change SipControl's call state before it
        // is checked.
        Thread.sleep(100);
        assertEquals(SipControl.CallState.CALL_CONNECTED, sip.getCallState());

        sip.queueHangup();
        awaitState(SipControl.State.INV_DISCONNECTED);
    }

    @SuppressWarnings("unchecked")
    private Pair<SipControl.State, pjsip_status_code> awaitState(SipControl.State wanted) throws Exception {
        // 10 second deadline; each poll blocks at most 100 ms, so the deadline is checked at least
        // that often.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object event = events.poll(100, TimeUnit.MILLISECONDS);
            // Arguments that are not Pairs are skipped.
            if (event instanceof Pair) {
                Pair<SipControl.State, pjsip_status_code> pair = (Pair<SipControl.State, pjsip_status_code>) event;
                if (pair.first == wanted) return pair;
                // A library load failure fails the test at once instead of waiting out the 10
                // seconds.
                if (pair.first == SipControl.State.LIBRARY_LOAD_ERROR) fail("SIP library not loaded");
            }
        }
        // fail throws an error, so the return below is never reached; it is there only so the
        // method compiles.
        fail("timed out waiting for " + wanted + " (state " + sip.getState() + ")");
        return null;
    }
}
