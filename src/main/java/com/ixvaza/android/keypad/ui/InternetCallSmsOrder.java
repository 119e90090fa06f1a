/*
 * Orders the labels as internet callback, normal call, SMS callback; the factory returns it when
 * the SMS callback label is given.
 */
package com.ixvaza.android.keypad.ui;

import android.app.Activity;

import com.ixvaza.android.R;

public class InternetCallSmsOrder extends CallbackButtonOrder {

    private Activity activity;

    public InternetCallSmsOrder(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String[] getButtonLabels() {
        // A new array is built on every call from the activity's resources.
        return new String[] {
            // Internet callback icon
            activity.getResources().getString(R.string.internet_callback_button_text),
            // Normal call icon
            activity.getResources().getString(R.string.call_button_text),
            // Sms callback icon
            activity.getResources().getString(R.string.sms_callback_button_text)
        };
    }

}
