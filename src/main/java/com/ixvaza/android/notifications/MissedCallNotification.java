/*
 * Keeps one missed-call notification per Dal number and counts how many calls to it were missed. A
 * static map from that number to an entry holds the count, the latest caller number and name, and
 * a notification id taken once from NotificationHelper.missedCallIdCounter. showMissedCall reposts
 * under that id, so the old notification is replaced. clearAll cancels every tracked notification
 * and drops the map, so counting starts again from one.
 */
package com.ixvaza.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.ui.DalMainActivity;

import java.util.HashMap;
import java.util.Map;

public class MissedCallNotification {

    public static void clearAll(final Context context) {
        // A null or empty map means nothing is tracked, so no manager is fetched.
        if (entries != null && entries.size() > 0) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            for (MissedCallEntry entry : entries.values()) {
                // remove the notification for each tracked number
                manager.cancel(entry.notificationId);
            }

            entries.clear();
            // Setting the map to null lets showMissedCall create a fresh one on its next call.
            entries = null;
        }
    }

    private static PendingIntent createContentIntent(final Context context) {
        // Create PendingIntent to open the App
        Intent contentRequestIntent = new Intent(context, DalMainActivity.class);
        contentRequestIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentRequestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentRequestIntent.putExtra("com.ixvaza.android.pageIndex", DalMainActivity.PAGE_CALL_LOG);
        // Opens the main activity on its call log page. FLAG_UPDATE_CURRENT keeps the earlier
        // intent valid and updates its extras.
        return PendingIntent.getActivity(context, 0, contentRequestIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String getCountText(final Context context, final MissedCallEntry entry) {
        // Example: a first miss shows the single-call text. A third miss for the same number shows
        // "3 " followed by the plural text.
        if (entry.count == 1) {
            return context.getString(R.string.notify_missed_call);
        } else {
            return entry.count + " " + context.getString(R.string.notify_missed_calls);
        }
    }

    private static String getDisplayName(final MissedCallEntry entry) {
        // Falls back to the phone number when the display name is null or empty.
        if (entry.displayName != null && entry.displayName.length() > 0) {
            return entry.displayName;
        } else {
            return entry.number;
        }
    }

    public static void showMissedCall(final Context context, final String dalNumber, String phoneNumber, String displayName) {
        if (entries == null) {
            entries = new HashMap<>();
        }
        // Entries are keyed by dalNumber. phoneNumber and displayName only decide what the
        // notification shows, so calls with different caller details to the same dalNumber share
        // one count.
        MissedCallEntry entry = entries.get(dalNumber);
        if (entry == null) {
            entry = new MissedCallEntry(phoneNumber, displayName);
            entries.put(dalNumber, entry);
        }

        // Overwritten on every call, so the notification shows the most recent caller's details.
        entry.number = phoneNumber;
        entry.displayName = displayName;
        // The count starts at 0 in the constructor, so after this step it is at least 1.
        ++entry.count;

        String notificationTitle = getDisplayName(entry);
        String notificationText = getCountText(context, entry);
        NotificationCompat.Builder mBuilder;
        if (NotificationChannels.supportsChannels()) {
            mBuilder = new NotificationCompat.Builder(context, NotificationChannels.generalChannelId);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        mBuilder.setContentTitle(notificationTitle);
        mBuilder.setContentText(notificationText);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_missed_call);
        mBuilder.setAutoCancel(true);
        mBuilder.setWhen(System.currentTimeMillis());

        mBuilder.setShowWhen(true);

        mBuilder.setTicker(notificationTitle + "\n" + notificationText);

        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        NotificationHelper.applyAlertDefaults(mBuilder, false, context, R.color.dal_dark_main);

        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        if (Build.VERSION.SDK_INT == 19) {
            PendingIntent pendingIntent = createContentIntent(context);
            if (pendingIntent != null) {
                pendingIntent.cancel();
            }
        }
        PendingIntent pendingIntent = createContentIntent(context);
        mBuilder.setContentIntent((pendingIntent));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as earlier notifications for this entry, so this one replaces them.
        notificationManager.notify(entry.notificationId, mBuilder.build());
    }

    /**
     * Static and shared by every caller. It is null until the first missed call, and null again
     * after clearAll.
     */
    private static Map<String, MissedCallEntry> entries;

    private static class MissedCallEntry {
        MissedCallEntry(String number, String displayName) {
            this.number = number;
            this.displayName = displayName;
            this.count = 0;
            // Takes the next value of the shared counter, which starts above the fixed ids in
            // NotificationHelper. The counter is never reset, so every entry gets a distinct id,
            // even after clearAll.
            this.notificationId = NotificationHelper.missedCallIdCounter++;
        }

        int count;
        String number, displayName;
        int notificationId;
    }
}
