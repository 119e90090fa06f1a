package com.ixvaza.android.sip;

import android.content.Context;

/**
 * Lets test support outside the sip package reach the SIP stack. SipControl is a process-wide
 * singleton and all test classes share one Robolectric sandbox, so the stack outlives each test.
 */
public final class SipTestSupport {

    private SipTestSupport() {
    }

    /**
     * Takes every observer off SipControl. A DalService an earlier test created and left would
     * otherwise still act on the calls of a later test, with a context that is gone (once the
     * test environment is torn down, its work kills SipControl's control thread). Call it before
     * the test creates its own DalService.
     */
    public static void forgetObservers(Context context) {
        // Every observer goes, the caller's own included, so any observer must be added after this
        // call.
        SipControl.getInstance(context).deleteObservers();
    }
}
