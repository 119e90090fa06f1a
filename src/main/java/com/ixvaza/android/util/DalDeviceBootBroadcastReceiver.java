package com.ixvaza.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.checkin.CheckInManager;
import com.ixvaza.android.model.DalAccount;

/**
 * This receiver is triggered by the system when it boots. Reschedules the check-in
 * reminder alarm for the current account, if there is one.
 */
public class DalDeviceBootBroadcastReceiver extends BroadcastReceiver
  {
  @Override
  public void onReceive(Context context, Intent intent)
    {
    String action = intent.getAction();

    // Every broadcast except BOOT_COMPLETED is ignored.
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action))
      return;

    DalSessionManager sessionManager = DalSessionManager.getInstance(context);
    DalAccount dalAccount = sessionManager.getAccount();
    if (dalAccount != null)
      {
      long triggerTime = CheckInManager.getReminderTriggerTime(context, dalAccount.getCustomerPassword());
      // A negative trigger time means no reminder is due, so no alarm is set.
      if (triggerTime >= 0)
        CheckInManager.setReminderAlarm(context, triggerTime);
      }
    }
  }
