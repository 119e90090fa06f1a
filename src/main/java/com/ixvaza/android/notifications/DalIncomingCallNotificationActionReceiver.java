package com.ixvaza.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvaza.android.calls.CallLauncher;

/**
 * Receives the accept and decline buttons of the incoming call notification. Accepting shows the
 * call the same way the incoming call screen does; declining ends it.
 */
public class DalIncomingCallNotificationActionReceiver extends BroadcastReceiver {
    public static final String ACTION_CALL_ACCEPT = "com.ixvaza.android.ACTION_CALL_ACCEPT";
    public static final String ACTION_CALL_DECLINE = "com.ixvaza.android.ACTION_CALL_DECLINE";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String callerName = intent.getStringExtra("com.ixvaza.android.CallerName");
        // A missing extra counts as the app not being active, and a missing caller name reaches
        // showCall as null.
        final boolean appActive = intent.getBooleanExtra("com.ixvaza.android.AppActiveUponIncoming", false);

        // Only these two actions are handled; any other action is ignored.
        if (ACTION_CALL_ACCEPT.equals(action)) {
            CallLauncher.showCall(context, appActive, callerName);
        } else if (ACTION_CALL_DECLINE.equals(action)) {
            CallLauncher.dismissCall(context);
        }
    }
}
