/*
 * Shows the call-in-progress notification as DalService's foreground notification and updates its
 * text every second with the elapsed time. The static builder and timer are the shared state. show
 * creates both, each tick rebuilds the notification from the builder and reposts it under
 * callInProgressId, and dismiss stops the timer and clears the builder. show and dismiss run their
 * work on the main thread, posting to it when called from another thread.
 */
package com.ixvaza.android.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.ui.ActiveCallActivity;

import java.util.Locale;

public class OngoingCallNotification {
    /**
     * Non-null while the notification is shown. updateDuration checks it, so a tick after
     * dismissal posts nothing.
     */
    private static NotificationCompat.Builder notificationBuilder;
    private static CountDownTimer callTimer;

    private static void cancelNotification(Context context) {
        // The timer is stopped before the builder is cleared, so no later tick reposts the
        // notification.
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }

        if (notificationBuilder != null) {
            // Also clears the name left by the incoming-call notification, so a later call does
            // not show it.
            NotificationHelper.remoteParty = null;

            DalService.removeFromForeground(true);

            notificationBuilder = null;
        }
    }

    public static void dismiss(final Context context) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            cancelNotification(context);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    cancelNotification(context);
                }
            });
        }
    }

    private static PendingIntent createContentIntent(final Context context, final String remoteParty) {
        // Create PendingIntent to open the active call screen
        Intent contentRequestIntent = new Intent(context, ActiveCallActivity.class);
        contentRequestIntent.putExtra("remote_party", remoteParty);
        contentRequestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentRequestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the remote_party extra is
        // always the current one.
        return PendingIntent.getActivity(context, 0, contentRequestIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void show(final Context context, final String remoteParty) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            buildNotification(context, remoteParty);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    showNotification(context, remoteParty);
                }
            });
        }
    }

    private static void buildNotification(final Context context, String remoteParty) {
        if (NotificationChannels.supportsChannels()) {
            String channelId = NotificationChannels.verifyCallInfoChannel(context);
            notificationBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        // With no name given, uses the one stored when the incoming call was shown. If that is
        // null too, the title is empty.
        if (remoteParty == null) {
            remoteParty = NotificationHelper.remoteParty;
        }

        notificationBuilder.setContentTitle(remoteParty == null ? "" : remoteParty);
        notificationBuilder.setContentText(context.getString(R.string.notify_ixvaza_call_in_progress));
        notificationBuilder.setSmallIcon(R.drawable.baseline_phone_in_talk_white_24);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setShowWhen(true);

        notificationBuilder.setTicker("");

        notificationBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);

        if (Build.VERSION.SDK_INT == 19) {
            PendingIntent pendingIntent = createContentIntent(context, remoteParty);
            if (pendingIntent != null) {
                pendingIntent.cancel();
            }
        }
        PendingIntent pendingIntent = createContentIntent(context, remoteParty);;
        notificationBuilder.setContentIntent((pendingIntent));

        // Shown first as the foreground notification under callInProgressId. Later ticks post
        // under the same id through NotificationManager, replacing its content.
        DalService.promoteToForeground(NotificationHelper.callInProgressId, notificationBuilder.build());

        // A second show replaces the running timer instead of starting another.
        if (callTimer != null) {
            callTimer.cancel();
            callTimer = null;
        }

        // The timer holds the application context, not the caller's context.
        final Context appContext = context.getApplicationContext();

        // Updates the elapsed call time shown in the notification every second, for up to 4 hours
        long millisInCall = 4 * 3600 * 1000L;
        // Runs for 14,400,000 ms in 1000 ms ticks. After four hours onFinish does nothing, and the
        // text keeps its last value.
        callTimer = new CountDownTimer(millisInCall, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: with 14,338,000 ms left, 62 seconds have passed, which is formatted as
                // 0:01:02.
                long timeInCall = (millisInCall - millisUntilFinished) / 1000;
                String strTime = String.format(Locale.getDefault(), "%d:%02d:%02d", timeInCall / 3600,
                        (timeInCall % 3600) / 60, (timeInCall % 60));
                updateDuration(appContext, strTime);
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    private static void updateDuration(final Context context, CharSequence strTime) {
        if (notificationBuilder == null) {
            return;
        }

        String strText = context.getString(R.string.notify_ixvaza_call_in_progress) + " (" + strTime + ")";
        notificationBuilder.setContentText(strText);

        // Show the notification at the status bar
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NotificationHelper.callInProgressId, notificationBuilder.build());
    }

    /**
     * Package-level entry that builds directly, without the thread check. show's posted path lands
     * here.
     */
    static void showNotification(final Context context, final String remoteParty) {
        buildNotification(context, remoteParty);
    }
}
