/*
 * Posts and cancels the status-bar notification for a completed reward (a DalIncentive). Each
 * incentive gets its own notification, keyed by the incentive id as tag together with the shared
 * NotificationHelper.incentiveId, so show and cancel must use the same tag and id pair. Tapping
 * the notification opens IncentiveDetailsActivity for that incentive, placed on top of its
 * declared parent activities.
 */
package com.ixvaza.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.ixvaza.android.R;
import com.ixvaza.android.incentives.ui.IncentiveDetailsActivity;
import com.ixvaza.android.model.DalIncentive;

public class IncentiveNotification {
    public static void cancel(final Context context, int incentiveId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match those used in show, or this call removes nothing.
        notificationManager.cancel(Integer.toString(incentiveId), NotificationHelper.incentiveId);
    }

    private static PendingIntent createContentIntent(final Context context, final DalIncentive dalIncentive) {
        Intent resultIntent = new Intent(context, IncentiveDetailsActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("incentive", dalIncentive);
        // PendingIntents with the same request code count as equal when their intents differ only
        // in extras. Using the incentive id as the action keeps one PendingIntent per incentive,
        // so FLAG_UPDATE_CURRENT does not overwrite another incentive's extras.
        resultIntent.setAction(String.valueOf(dalIncentive.getId()));

        TaskStackBuilder stackBuilder=
                TaskStackBuilder.create(context);

        // Puts the activity's declared parents beneath the detail screen, so Back from it leads
        // into the app instead of out of it.
        stackBuilder.addParentStack(IncentiveDetailsActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Gets a PendingIntent containing the entire back stack
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Shows the notification for a completed reward
    public static void show(final Context context, final DalIncentive dalIncentive, final long when) {
        NotificationCompat.Builder mBuilder;
        if (NotificationChannels.supportsChannels()) {
            mBuilder = new NotificationCompat.Builder(context, NotificationChannels.generalChannelId);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        mBuilder.setContentTitle(context.getString(R.string.notify_reward_complete_title));
        // A null or empty description falls back to the generic completion text. The same string
        // also fills the expanded big-text view.
        String strText = !TextUtils.isEmpty(dalIncentive.getDescription()) ? dalIncentive.getDescription() : context.getString(R.string.notify_reward_complete_text);
        mBuilder.setContentText(strText);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_chat);
        mBuilder.setAutoCancel(true);

        mBuilder.setWhen(when);

        mBuilder.setShowWhen(true);

        mBuilder.setTicker(context.getString(R.string.notify_reward_complete_title));

        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(strText);
        mBuilder.setStyle(bigTextStyle);

        NotificationHelper.applyAlertDefaults(mBuilder, false, context, R.color.dal_dark_accent);

        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        // On API 19 any existing matching PendingIntent is cancelled first, so the following call
        // creates a new one instead of reusing it.
        if (Build.VERSION.SDK_INT == 19) {
            PendingIntent pendingIntent = createContentIntent(context, dalIncentive);
            if (pendingIntent != null) {
                pendingIntent.cancel();
            }
        }
        PendingIntent pendingIntent = createContentIntent(context, dalIncentive);
        mBuilder.setContentIntent((pendingIntent));

        // Show the notification at the status bar
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Integer.toString(dalIncentive.getId()), NotificationHelper.incentiveId, mBuilder.build());
    }
}
