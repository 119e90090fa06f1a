/*
 * Holds ids and helpers shared by the notification classes. Ids 1 to 7 are fixed, one per
 * notification kind. Missed-call ids are handed out from 8 upward by incrementing
 * missedCallIdCounter. remoteParty passes the caller's name from the incoming-call notification to
 * the ongoing-call one.
 */
package com.ixvaza.android.notifications;

import android.content.Context;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixvaza.android.util.RingtoneUtil;

public class NotificationHelper {
    static int incomingCallId = 1;
    static int messageId = 2;
    static int callInProgressId = 3;
    static int missedCallIdCounter = 8;
    static int callInfoId = 4;
    static int incentiveId = 5;
    static int checkInReminderId = 6;
    static int referralId = 7;

    static String remoteParty;

    // Uses the default notification sound if it is the preferred one, otherwise sets the preferred sound explicitly
    static void applyAlertDefaults(NotificationCompat.Builder builder, boolean vibrate, final Context context, int color) {
        if (RingtoneUtil.isPreferredRingtoneDefault(context, RingtoneManager.TYPE_NOTIFICATION)) {
            if (vibrate)
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            else
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        } else {
            if (vibrate)
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            // With vibrate false and a custom sound, no defaults are set at all; only the sound is
            // set.
            builder.setSound(RingtoneUtil.getPreferredRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        }
        // Light colour comes from the given resource; the light is on for 1000 ms and off for 6000
        // ms.
        builder.setLights(ContextCompat.getColor(context, color), 1000, 6000);
    }
}
