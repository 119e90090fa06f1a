/*
 * Asks the user's messaging app to send the callback SMS built from the call data, then records
 * the callback and waits for the return call. Each failure (no destination number, no app that
 * handles the intent, or an exception from startActivity) goes to onCallFailed and returns before
 * any state is saved. Awaiting the call therefore starts only once the compose screen was opened.
 */
package com.ixvaza.android.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvaza.android.R;
import com.ixvaza.android.callback.CallbackCallData;
import com.ixvaza.android.callback.CallbackStateManager;
import com.ixvaza.android.util.EventLogger;

public class CallbackActivity extends BaseCallActivity {

    @Override
    void sendSmsForCallback(CallbackCallData callData) {

        Pair<String, String> smsPair = buildCallbackSmsPair(callData);
        String destNum = smsPair.first;
        String smsText = smsPair.second;

        if (TextUtils.isEmpty(destNum)) {
            onCallFailed(R.string.send_sms_number_missing);
            return;
        }

        // The smsto: URI with an sms_body extra opens a compose screen prefilled with number and
        // text; the user still sends it.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"+destNum));
        intent.putExtra("sms_body", smsText);

        ComponentName componentName = intent.resolveActivity(getPackageManager());
        if (componentName == null) {
            onCallFailed(R.string.send_sms_for_callback_no_activity);
            return;
        }
        else {
            try {
                startActivity(intent);
                EventLogger.logAnalyticsEvent(this, getString(R.string.fa_event_call), getString(R.string.fa_param_call_type), "callback-sms");
            }
            catch(Exception ex) {
                onCallFailed(R.string.send_sms_for_callback_no_activity);
                return;
            }
        }

        CallbackStateManager.saveCallbackData(this, true, callData);

        CallbackStateManager.startAwaitingCall(this, null);
    }
}
