package com.ixvaza.android.calls;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixvaza.android.notifications.IncomingCallNotification;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.ui.ActiveCallActivity;
import com.ixvaza.android.ui.IncomingCallActivity;
import com.ixvaza.android.util.PermissionUtil;

/**
 * Launches the call screens for an incoming call, depending on whether
 * audio recording is permitted and the Dal service is active.
 */
public class CallLauncher
{
   public static boolean active;
   public static boolean callStarted;
   public static boolean callEnded;

   public static void showCall(Context context, boolean appActive, String caller)
   {
      // Set on every call, before any check, so it is true even when no screen is launched.
      callStarted = true;

      // With audio recording permitted, the call goes straight to the active call screen;
      // otherwise the incoming call screen is shown.
      if (PermissionUtil.isPermissionGranted(context, Manifest.permission.RECORD_AUDIO))
      {
         // Remove the incoming call notification if present
         IncomingCallNotification.dismiss(context);

         // Launch the active call screen if Dal service instance is active
         if (DalService.isActive())
         {
            // Release the current SIP line
            DalService.releaseSipLine();

            // Reset call state information
            ActiveCallActivity.resetCallState();

            // Instantiate given call activity class, using appropriate flags if necessary
            Intent intent = new Intent(context, ActiveCallActivity.class);

            if (context instanceof Activity)
            {
               // An activity context can start the call screen in its own task
            }
            else
            {
               // Starting an activity from a non-activity context requires a new task.
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("extended_binding", true);
            intent.putExtra("remote_party",           caller);
            intent.putExtra("com.ixvaza.android.AppActiveUponIncoming", appActive);

            context.startActivity(intent);
         }
      }
      else
      {
         Intent intent = new Intent(context, IncomingCallActivity.class);

         // SINGLE_TOP with CLEAR_TOP reuses an existing incoming call screen instead of stacking
         // another copy.
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

         intent.putExtra("extended_binding", true);
         intent.putExtra("com.ixvaza.android.CallerName",         caller);
         intent.putExtra("com.ixvaza.android.AppActiveUponIncoming", appActive);

         context.startActivity(intent);
      }
   }

   /**
    * Dismisses the incoming call notification and ends the call via the service.
    */
   public static void dismissCall(Context context)
   {
      // Set before the notification is dismissed and the call ended.
      callEnded = true;

      IncomingCallNotification.dismiss(context);
      DalService.endCall();
   }
}
