/*
 * Posts and removes the daily check-in reminder under the single id
 * NotificationHelper.checkInReminderId, so posting again replaces the shown reminder and
 * cancelling removes whichever one is shown. Tapping the reminder opens CheckInActivity on top of
 * its parent stack.
 */
package com.ixvaza.android.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.ixvaza.android.R;
import com.ixvaza.android.checkin.ui.CheckInActivity;

/**
 * Shows and cancels the daily check-in reminder; it uses checkInReminderId, so a new reminder replaces
 * the previous one.
 */
public class CheckInNotificationManager {

    /**
     * Uses the same id that showCheckInReminder posts with; if no reminder is shown, the cancel
     * does nothing.
     */
    public static void cancelCheckInReminder(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHelper.checkInReminderId);
    }

    /**
     * The back stack puts CheckInActivity's parents under it, so Back goes into the app.
     */
    private static PendingIntent createContentIntent(Context context) {
        Intent contentIntent = new Intent(context, CheckInActivity.class);
        // SINGLE_TOP lets a CheckInActivity already at the top receive the intent instead of a
        // second copy being started.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(CheckInActivity.class);
        stackBuilder.addNextIntent(contentIntent);

        // Request code 0 is used every time, so each reminder matches the same PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it rather than making another.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void showCheckInReminder(Context context) {
        NotificationCompat.Builder builder;
        // Systems with channels need a channel id for the builder, and the reminder goes to the
        // general channel; older systems build without one.
        if (NotificationChannels.supportsChannels()) {
            builder = new NotificationCompat.Builder(context, NotificationChannels.generalChannelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        String message = context.getString(R.string.notify_check_in_reminder_text);
        builder.setContentTitle(context.getString(R.string.notify_check_in_reminder_title));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_stat_notify_chat);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setTicker(message);
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER);
        NotificationHelper.applyAlertDefaults(builder, false, context, R.color.dal_dark_accent);
        builder.setContentIntent(createContentIntent(context));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing the fixed id replaces any reminder still shown instead of stacking a second one.
        notificationManager.notify(NotificationHelper.checkInReminderId, builder.build());
    }
}
