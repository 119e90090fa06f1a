/*
 * Orders the labels as SMS callback, normal call, internet callback; the factory returns it for
 * the internet callback label, so that label comes last.
 */
package com.ixvaza.android.keypad.ui;

import android.app.Activity;

import com.ixvaza.android.R;

public class SmsCallInternetOrder extends CallbackButtonOrder {

    private Activity activity;

    public SmsCallInternetOrder(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String[] getButtonLabels() {
        // Each call reads the strings from the activity's resources into a new three-element
        // array.
        return new String[] {
            // Sms callback icon
            activity.getResources().getString(R.string.sms_callback_button_text),
            // Normal call icon
            activity.getResources().getString(R.string.call_button_text),
            // Internet callback icon
            activity.getResources().getString(R.string.internet_callback_button_text)
        };
    }

}
