package com.ixvaza.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.chat.ui.DalChatActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * One notification per chat (contact or group); further messages of the same chat are added to
 * it with their count, until the chat is opened or the notifications are cleared.
 */
public class ChatNotificationManager {

    /** Lines kept in the expanded notification of a chat. */
    private static final int MAX_LINES = 5;

    /**
     * Made on the first message; every access holds the class lock through the static synchronized
     * methods.
     */
    private static Map<String, ChatEntry> entries;

    private static class ChatEntry {
        final int notificationId;
        final LinkedList<String> lines = new LinkedList<>();
        int count;
        String lastStanzaId;

        ChatEntry(String remoteEntity) {
            // Derived from the chat alone, so every message of a chat updates the same
            // notification, and a new entry for the same chat gets the same id again.
            notificationId = ("chat:" + remoteEntity).hashCode();
        }
    }

    private static PendingIntent createContentIntent(final Context context, final String remoteEntity, final int requestCode) {
        // Opens the conversation with the sender (or the group).
        Intent intent = new Intent(context, DalChatActivity.class);
        // Reuses the chat activity when it is already on top instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("remote_entity", remoteEntity);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shows (or updates) the notification of a chat for a received message.
     *
     * @param remoteEntity The contact or room the message belongs to
     * @param userId       The sender inside a room, null for a one-to-one chat
     * @param text         The message text to show
     * @param timestamp    The message time
     * @param stanzaId     The message's stanza id; a message already shown is not counted twice
     */
    public static synchronized void showChatMsgNotification(final Context context, final String remoteEntity, final String userId,
                                                             final String text, final long timestamp, final String stanzaId) {
        if (entries == null) {
            entries = new HashMap<>();
        }
        ChatEntry entry = entries.get(remoteEntity);
        if (entry == null) {
            entry = new ChatEntry(remoteEntity);
            entries.put(remoteEntity, entry);
        }
        // Only the latest stanza id is kept, and a null id never matches, so such messages are
        // always counted.
        if (stanzaId != null && stanzaId.equals(entry.lastStanzaId)) {
            return;
        }
        entry.lastStanzaId = stanzaId;
        // The count keeps growing after old lines are dropped: 7 messages show 5 lines and the
        // number 7.
        ++entry.count;

        String line = text;
        if (!TextUtils.isEmpty(userId)) {
            // In a group the sender's name leads the line.
            line = DalChatManager.getDisplayName(context, userId) + ": " + text;
        }
        entry.lines.addLast(line);
        while (entry.lines.size() > MAX_LINES) {
            entry.lines.removeFirst();
        }

        String title = DalChatManager.getDisplayName(context, remoteEntity);
        if (TextUtils.isEmpty(title)) {
            title = remoteEntity;
        }
        String summary = (entry.count == 1) ? context.getString(R.string.notify_chat_new_message)
                : context.getString(R.string.notify_chat_new_messages, entry.count);

        NotificationCompat.Builder builder;
        if (NotificationChannels.supportsChannels()) {
            builder = new NotificationCompat.Builder(context, NotificationChannels.chatMsgChannelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setContentTitle(title);
        builder.setContentText(line);
        builder.setSmallIcon(R.drawable.ic_stat_notify_chat_msg);
        // Tapping removes the notification, but the chat's entry, count and lines stay until
        // cancelNotification or clearChatNotifications.
        builder.setAutoCancel(true);
        builder.setWhen(timestamp);
        builder.setShowWhen(true);
        builder.setNumber(entry.count);
        builder.setTicker(title + "\n" + line);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // Used before notification channels; with channels the channel's importance applies
        // instead.
        builder.setPriority(Notification.PRIORITY_HIGH);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (String l : entry.lines) {
            style.addLine(l);
        }
        style.setSummaryText(summary);
        builder.setStyle(style);

        // The id doubles as request code, so each chat keeps its own PendingIntent with its own
        // remote_entity extra instead of sharing one.
        builder.setContentIntent(createContentIntent(context, remoteEntity, entry.notificationId));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(entry.notificationId, builder.build());
    }

    /** Removes the notification of one chat, e.g. when that chat is opened. */
    public static synchronized void cancelNotification(final Context context, final String remoteEntity) {
        ChatEntry entry = (entries == null) ? null : entries.remove(remoteEntity);
        if (entry != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(entry.notificationId);
        }
    }

    /** Removes the notifications of every chat. */
    public static synchronized void clearChatNotifications(final Context context) {
        if (entries != null && entries.size() > 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (ChatEntry entry : entries.values()) {
                manager.cancel(entry.notificationId);
            }
            // Cleared after cancelling so the next message of any chat counts from 1 again.
            entries.clear();
        }
    }
}
