/*
 * Handles the daily alarm set by CheckInManager and shows a check-in reminder notification, but
 * only when an account is signed in and no check-in for today is stored under the key it passes.
 */
package com.ixvaza.android.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.notifications.CheckInNotificationManager;

public class CheckInReminderBroadcastReceiver extends BroadcastReceiver {
    public CheckInReminderBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + "";
        }

        DalAccount account = DalSessionManager.getInstance(context).getAccount();

        // With no account, nothing is shown, but the repeating alarm stays scheduled.
        if (account != null && !CheckInManager.hasCheckedInToday(context, account.getCustomerPassword())) {
            CheckInNotificationManager.showCheckInReminder(context);
        }
    }
}
