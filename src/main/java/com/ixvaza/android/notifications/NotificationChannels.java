/*
 * Creates the app's notification channels and keeps the two call channels usable. The general and
 * chat channels use fixed ids, while the call-info and incoming-call channels carry a numeric
 * suffix. Each verify method finds the current channel by id prefix, deleting older duplicates,
 * and returns its id if its importance fits. Otherwise it deletes that channel and creates a
 * replacement whose suffix is one higher, because a channel's importance cannot be changed once it
 * is created. Callers build their notifications on the returned id.
 */
package com.ixvaza.android.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.R;

import java.util.List;

public class NotificationChannels {
    private static void createCallInfoChannel(final Context context, final String channelId) {
        CharSequence name = context.getString(R.string.notify_call_info_channel_name);

        // Low importance, with no sound, lights, vibration or badge, gives a silent entry.
        // getChannelWarning treats any other importance as misconfigured.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel callInfoChannel = new NotificationChannel(channelId, name, importance);
        callInfoChannel.setDescription(context.getString(R.string.notify_call_info_channel_description));

        callInfoChannel.setSound(null, null);

        callInfoChannel.enableLights(false);
        callInfoChannel.enableVibration(false);

        callInfoChannel.setShowBadge(false);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(callInfoChannel);
    }

    private static void createChatMsgChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= 26) { // 26 is Oreo
            // Create the NotificationChannel
            CharSequence name = context.getString(R.string.notify_msg_channel_name);
            // High importance lets chat messages appear as heads-up notifications.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel chatMsgChannel = new NotificationChannel(NotificationChannels.chatMsgChannelId, name, importance);
            chatMsgChannel.setDescription(context.getString(R.string.notify_msg_channel_description));

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Pairs the default notification sound with the channel's own audio attributes.
            chatMsgChannel.setSound(defaultSoundUri, chatMsgChannel.getAudioAttributes());

            chatMsgChannel.enableVibration(true);

            chatMsgChannel.enableLights(true);
            chatMsgChannel.setLightColor(ContextCompat.getColor(context, R.color.dal_dark_main));

            chatMsgChannel.setShowBadge(true);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(chatMsgChannel);
        }
    }

    private static void createGeneralChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= 26) { // 26 is Oreo
            CharSequence name = context.getString(R.string.notify_general_channel_name);

            NotificationChannel generalChannel = new NotificationChannel(generalChannelId, name, NotificationManager.IMPORTANCE_HIGH);
            generalChannel.setDescription(context.getString(R.string.notify_general_channel_description));

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            generalChannel.setSound(defaultSoundUri, generalChannel.getAudioAttributes());

            // Configured the same as the chat channel, except that this one does not vibrate.
            generalChannel.enableVibration(false);

            generalChannel.enableLights(true);
            generalChannel.setLightColor(ContextCompat.getColor(context, R.color.dal_dark_main));

            generalChannel.setShowBadge(true);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(generalChannel);
        }
    }

    /**
     * Has no API check of its own; its only caller, verifyIncomingCallChannel, returns early below
     * API 26.
     */
    private static void createIncomingCallChannel(final Context context, final String channelId) {
        CharSequence name = context.getString(R.string.notify_incoming_call_channel_name);

        // Must stay in step with isIncomingChannelValid. Up to Android 9 DEFAULT is enough and
        // later versions need HIGH, so a channel made here passes validation on the same version.
        int importance = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel ringerChannel = new NotificationChannel(channelId, name, importance);
        ringerChannel.setDescription(context.getString(R.string.notify_incoming_call_channel_description));

        // Marks the sound as a telephony ringtone, paired with the default ringtone URI.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                              .build();
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringerChannel.setSound(defaultRingtoneUri, audioAttributes);

        ringerChannel.enableVibration(true);
        // In milliseconds: wait 0, then vibrate 1000 and pause 1000, twice. This is the same
        // pattern IncomingCallNotification sets on its builder.
        long[] pattern = new long[] { 0, 1000, 1000, 1000, 1000 };
        ringerChannel.setVibrationPattern(pattern);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(ringerChannel);
    }

    public static NotificationChannel findCallInfoChannel(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        List<NotificationChannel> listChan = notificationManager.getNotificationChannels();

        NotificationChannel foundChannel = null;

        // Keeps the last matching channel and deletes any earlier duplicates
        if (listChan != null) {
            for (NotificationChannel notificationChannel : listChan) {
                // Matching by prefix finds any numbered version. Example: if call_info_channel_id1
                // and call_info_channel_id2 are listed in that order, id1 is deleted and id2 is
                // returned.
                if (notificationChannel.getId().startsWith("call_info_channel_id")) {
                    if (foundChannel != null) {
                        notificationManager.deleteNotificationChannel(foundChannel.getId());
                    }
                    foundChannel = notificationChannel;
                }
            }
        }

        // Null when the list is null or no id matches; verifyCallInfoChannel then creates the
        // first channel.
        return foundChannel;
    }

    private static NotificationChannel findIncomingCallChannel(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        List<NotificationChannel> listChan = notificationManager.getNotificationChannels();

        NotificationChannel foundChannel = null;

        // Keeps the last matching channel and deletes any earlier duplicates
        if (listChan != null) {
            for (NotificationChannel notificationChannel : listChan) {
                // Uses the same prefix scheme as findCallInfoChannel, for incoming_call_channel_id
                // with any suffix.
                if (notificationChannel.getId().startsWith("incoming_call_channel_id")) {
                    if (foundChannel != null) {
                        notificationManager.deleteNotificationChannel(foundChannel.getId());
                    }
                    foundChannel = notificationChannel;
                }
            }
        }

        return foundChannel;
    }

    /**
     * Returns a string resource id, or 0 when there is nothing to warn about. It also returns 0
     * when the manager is missing, the app's notifications are off, or channel is null. Once those
     * checks pass, NONE or MIN yields the disabled warning, LOW yields 0, and any other importance
     * yields the config warning.
     */
    public static int getChannelWarning(Context context, final NotificationChannel channel) {
        int stringRef = 0;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && notificationManager.areNotificationsEnabled() && channel != null) {
            switch (channel.getImportance()) {
                case NotificationManager.IMPORTANCE_NONE:
                case NotificationManager.IMPORTANCE_MIN:
                    stringRef = R.string.notify_call_info_channel_disabled_warning;
                    break;

                case NotificationManager.IMPORTANCE_LOW:
                    break;

                default:
                    stringRef = R.string.notify_call_info_channel_config_warning;
                    break;
            }
        }

        return stringRef;
    }

    private static boolean isIncomingChannelValid(Context context, final NotificationChannel channel) {
        if (channel == null) {
            return false;
        }

        // Above Android 9 only HIGH or MAX passes; up to Android 9, DEFAULT or higher passes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (channel.getImportance() < NotificationManager.IMPORTANCE_HIGH)
                return false;
        } else {
            if (channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT)
                return false;
        }

        return true;
    }

    public static boolean supportsChannels() {
        return true;
    }

    public static void createChannels(Context context) {
        // Only the incoming-call channel is verified here. The call-info channel is created on
        // demand by verifyCallInfoChannel.
        NotificationChannels.verifyIncomingCallChannel(context);
        NotificationChannels.createChatMsgChannel(context);
        NotificationChannels.createGeneralChannel(context);
    }

    static String verifyCallInfoChannel(Context context) {
        // Below API 26 there are no channels, so an empty id is returned and nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        String channelId = "call_info_channel_id";

        NotificationChannel foundChannel = findCallInfoChannel(context);

        // If no channel is found, create it; if the found channel is configured wrong, delete it and recreate it under the next number
        if (foundChannel == null) {
            // The first channel gets suffix 1, giving call_info_channel_id1.
            channelId += "1";
            NotificationChannels.createCallInfoChannel(context, channelId);
        } else if (getChannelWarning(context, foundChannel) == 0) {
            // A channel with no warning is kept as it is and its id returned.
            return foundChannel.getId();
        } else {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            String badChannelId = foundChannel.getId();

            // Deleted before the replacement is created, so only one channel with this prefix
            // remains.
            notificationManager.deleteNotificationChannel(badChannelId);

            String numStr = badChannelId.replace("call_info_channel_id", "");
            // Example: call_info_channel_id3 leaves "3", so the replacement is
            // call_info_channel_id4. A suffix that is not a number leaves ni at 0 and gives suffix
            // 1.
            int ni = 0;
            try {
                ni = Integer.parseInt(numStr);
            } catch (NumberFormatException nfe) {
            }
            channelId = "call_info_channel_id" + (++ni);

            NotificationChannels.createCallInfoChannel(context, channelId);
        }

        return channelId;
    }

    public static String verifyIncomingCallChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        String channelId = "incoming_call_channel_id";

        NotificationChannel foundChannel = findIncomingCallChannel(context);

        // If no channel is found, create it; if the found channel is configured wrong, delete it and recreate it under the next number
        if (foundChannel == null) {
            channelId += "1";
            NotificationChannels.createIncomingCallChannel(context, channelId);
        } else if (isIncomingChannelValid(context, foundChannel)) {
            // Kept when its importance meets the minimum for this version; otherwise it is
            // replaced the same way as the call-info channel.
            return foundChannel.getId();
        } else {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            String badChannelId = foundChannel.getId();

            notificationManager.deleteNotificationChannel(badChannelId);

            // Example: incoming_call_channel_id1 becomes incoming_call_channel_id2, and a
            // non-numeric suffix restarts at 1.
            String numStr = badChannelId.replace("incoming_call_channel_id", "");
            int ni = 0;
            try {
                ni = Integer.parseInt(numStr);
            } catch (NumberFormatException nfe) {
            }
            channelId = "incoming_call_channel_id" + (++ni);

            NotificationChannels.createIncomingCallChannel(context, channelId);
        }

        return channelId;
    }

    /**
     * Fixed id; the chat channel is created under it and is never renumbered.
     */
    public static String chatMsgChannelId = "chat_msg_channel_id";
    static String generalChannelId = "general_channel_id";
}
