/*
 * Shows the ringing notification for an incoming call and removes it again. The notification is
 * not posted through NotificationManager; it is handed to DalService as its foreground
 * notification. The static active flag records that this happened, so removal only undoes a
 * completed show. Both show and dismiss run their work on the main thread, posting to it when
 * called from another thread. The caller's name is also stored in NotificationHelper.remoteParty,
 * where the ongoing-call notification picks it up when it is given none.
 */
package com.ixvaza.android.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.ui.IncomingCallActivity;
import com.ixvaza.android.util.PermissionUtil;
import com.ixvaza.android.util.RingtoneUtil;
import com.ixvaza.android.settings.SettingsPreferences;

public class IncomingCallNotification {


    private static void removeNotification(final Context context) {
        // Only acts after a show, so a stray dismiss leaves the service's foreground state alone.
        if (active) {
            DalService.removeFromForeground(true);
            active = false;
        }
    }

    public static void dismiss(final Context context) {
        // Posts to the main looper when called from another thread, so removal runs in order with
        // showNotification, which is also confined to the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            removeNotification(context);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    removeNotification(context);
                }
            });
        }
    }

    private static PendingIntent createContentIntent(final Context context, final String callerName) {
        // Create PendingIntent to open the incoming call screen
        Intent contentRequestIntent = new Intent(context, IncomingCallActivity.class);
        contentRequestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentRequestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentRequestIntent.putExtra("extended_binding", true);
        contentRequestIntent.putExtra("com.ixvaza.android.CallerName", callerName);
        // Evaluated once, when the intent is built: true if DalService reports at least one client
        // at that moment.
        contentRequestIntent.putExtra("com.ixvaza.android.AppActiveUponIncoming", DalService.getClientCount() > 0);
        // FLAG_CANCEL_CURRENT drops the previous PendingIntent, so a new call never carries the
        // caller name from an earlier one.
        return PendingIntent.getActivity(context, 0, contentRequestIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void show(final Context context, final String remoteParty, final String displayName) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showNotification(context, remoteParty, displayName);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    showNotification(context, remoteParty, displayName);
                }
            });
        }
    }

    private static void showNotification(final Context context, final String remoteParty, final String displayName) {
        // Prefers the display name and falls back to the raw remote party when the name is null or
        // empty.
        final String disNote = !TextUtils.isEmpty(displayName) ? displayName : remoteParty;
        NotificationHelper.remoteParty = disNote;

        String notifyMsg = context.getString(R.string.notify_incoming_ixvaza_call);
        NotificationCompat.Builder mBuilder;
        if (NotificationChannels.supportsChannels()) {
            // The channel is verified on every call, so a channel whose importance was lowered is
            // replaced before the notification is built.
            String channelId = NotificationChannels.verifyIncomingCallChannel(context);
            mBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        mBuilder.setContentTitle(disNote);
        mBuilder.setContentText(notifyMsg);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_incoming_call);
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);

        mBuilder.setWhen(System.currentTimeMillis());

        mBuilder.setShowWhen(true);

        mBuilder.setTicker(disNote + "\n" + notifyMsg);

        mBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);

        mBuilder.setSound(RingtoneUtil.getPreferredRingtoneUri(context, RingtoneManager.TYPE_RINGTONE), AudioManager.STREAM_RING);

        // Vibrate in vibrate mode, or in normal mode when vibrating while ringing is enabled in the settings
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean mustVibrate = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && SettingsPreferences.getVibrateWhenRingingPref(context);
        if (mustVibrate) {
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 1000, vibrate 1000, pause 1000.
            mBuilder.setVibrate(new long[]{0, 1000, 1000, 1000, 1000 });
        }

        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT == 19) {
            PendingIntent pendingIntent = createContentIntent(context, disNote);
            if (pendingIntent != null) {
                pendingIntent.cancel();
            }
        }
        PendingIntent pendingIntent = createContentIntent(context, disNote);
        // Up to Android 9 the intent only opens the call screen on tap. On later versions the same
        // intent is set as a full-screen intent, so the system can launch the call screen
        // directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            mBuilder.setContentIntent((pendingIntent));
        } else {
            mBuilder.setFullScreenIntent(pendingIntent, true);
        }

        // If RECORD_AUDIO has been granted to the app, show incoming call buttons in the notification
        if (PermissionUtil.isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
            // Decline Call Button
            Intent hangupIntent = new Intent(context, DalIncomingCallNotificationActionReceiver.class);
            // Both actions go to the same receiver with request code 0. The different action
            // strings make the two intents unequal, so FLAG_CANCEL_CURRENT on one PendingIntent
            // does not cancel the other.
            hangupIntent.setAction("com.ixvaza.android.ACTION_CALL_DECLINE");
            hangupIntent.putExtra("com.ixvaza.android.CallerName", disNote);
            hangupIntent.putExtra("com.ixvaza.android.AppActiveUponIncoming", DalService.getClientCount() > 0);
            PendingIntent hangupPIntent = PendingIntent.getBroadcast(context, 0, hangupIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(R.drawable.ic_action_hangup, context.getString(R.string.decline_call_text), hangupPIntent);

            // Answer Call Button
            Intent answerIntent = new Intent(context, DalIncomingCallNotificationActionReceiver.class);
            answerIntent.setAction("com.ixvaza.android.ACTION_CALL_ACCEPT");
            answerIntent.putExtra("com.ixvaza.android.CallerName", disNote);
            answerIntent.putExtra("com.ixvaza.android.AppActiveUponIncoming", DalService.getClientCount() > 0);
            PendingIntent answerPIntent = PendingIntent.getBroadcast(context, 0, answerIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(R.drawable.call_incoming, context.getString(R.string.accept_call_text), answerPIntent);
        } else {
            // Without the microphone permission no buttons are added, so the text tells the user
            // to tap instead. The tap opens IncomingCallActivity through the intent set above.
            notifyMsg += ". Tap to accept or decline.";
            mBuilder.setContentText(notifyMsg);
        }

        final Notification notification = mBuilder.build();
        // Keep repeating the sound until the notification is cancelled or opened
        notification.flags |= Notification.FLAG_INSISTENT;

        // The built notification becomes DalService's foreground notification under
        // incomingCallId. The active flag is set only after this call.
        DalService.promoteToForeground(NotificationHelper.incomingCallId, notification);

        active = true;
    }

    /**
     * True from a completed show until the next removal. It is read and written only on the main
     * thread.
     */
    private static boolean active;
}
