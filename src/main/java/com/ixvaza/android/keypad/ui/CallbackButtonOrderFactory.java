/*
 * Picks a button ordering from the label of a pressed button, so the pressed label always ends up
 * last in the returned array.
 */
package com.ixvaza.android.keypad.ui;

import android.app.Activity;

import com.ixvaza.android.R;

public class CallbackButtonOrderFactory {
    public static CallbackButtonOrder create(Activity activity, String buttonLabel) {
        // Labels are compared with the localized resource strings; a label matching none of them
        // returns null.
        if (buttonLabel.equals(activity.getResources().getString(R.string.sms_callback_button_text)))
            return new InternetCallSmsOrder(activity);
        else if (buttonLabel.equals(activity.getResources().getString(R.string.internet_callback_button_text)))
            return new SmsCallInternetOrder(activity);
        else if (buttonLabel.equals(activity.getResources().getString(R.string.call_button_text)))
            return new SmsInternetCallOrder(activity);
        else
            return null;
    }
}
