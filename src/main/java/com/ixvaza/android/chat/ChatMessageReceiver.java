/*
 * Turns an incoming chat-message broadcast into a chat notification. onReceive reads the sender,
 * room user, body, timestamp and stanza ID from the intent extras and looks up the current session
 * account. If the checks pass, it hands the data to ChatNotificationManager, after toMediaLabel
 * has swapped any media placeholder body for a localized label.
 */
package com.ixvaza.android.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.notifications.ChatNotificationManager;

/**
 * Receiver for new incoming direct chat messages.
 */
public class ChatMessageReceiver extends BroadcastReceiver {
    // Constant.
    public static final String TAG = ChatMessageReceiver.class.getSimpleName();

    /**
     * Maps the fixed placeholder bodies used for non-text messages to localized labels. Any other
     * text, including null, is returned unchanged, so plain messages appear as typed. Calling
     * equals on the literal keeps a null body from throwing.
     */
    private String toMediaLabel(Context ctx, String msgText) {
        if ("DAL_STICKER_MSG".equals(msgText)) {
            return ctx.getString(R.string.media_msg_sticker);
        } else if ("DAL_PHOTO_MSG".equals(msgText)) {
            return ctx.getString(R.string.media_msg_photo);
        } else if ("DAL_VIDEO_MSG".equals(msgText)) {
            return ctx.getString(R.string.media_msg_video);
        } else if ("DAL_AUDIO_MSG".equals(msgText)) {
            return ctx.getString(R.string.media_msg_audio);
        } else if ("DAL_FILE_MSG".equals(msgText)) {
            return ctx.getString(R.string.media_msg_file);
        } else if ("DAL_LOCATION_MSG".equals(msgText)) {
            return ctx.getString(R.string.media_msg_location);
        } else if ("DAL_DING_MSG".equals(msgText)) {
            return ctx.getString(R.string.media_msg_ding);
        } else {
            return msgText;
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Get chat message details from intent extra.
        Bundle bundle = intent.getExtras();
        // Every extra is null when the intent has no bundle. The cast throws ClassCastException if
        // the extra is present but not a String.
        String remoteEntity = bundle != null ? (String) bundle.get("remote_entity") : null;
        String userId = bundle != null ? (String) bundle.get("room_user_id") : null;
        String msgBody = bundle != null ? (String) bundle.get("message_body") : null;
        long now = System.currentTimeMillis();
        // A missing timestamp extra falls back to the receive time taken just above, so the
        // notification always has a time.
        long msgTimestamp = bundle != null ? bundle.getLong("message_timestamp", now) : now;
        String stanzaId = bundle != null ? (String) bundle.get("message_stanza_id") : null;
        // Get current session account.
        DalAccount account = DalSessionManager.getInstance(ctx).getAccount();

        if (DalApplication.DEBUG) {
            String debugMsg = Thread.currentThread() + " intent action: " + intent.getAction() + " remoteEntity: "
                    + remoteEntity + " msgBody: " + msgBody + " msgTimestamp: " + msgTimestamp + " stanzaId: "
                    + stanzaId;
        }

        // The broadcast is dropped silently unless the sender and body are present and the account
        // has a user name. userId and stanzaId may still be null here.
        if ((remoteEntity != null) && (msgBody != null) && (account != null) && account.hasUserName()) {
            ChatNotificationManager.showChatMsgNotification(ctx, remoteEntity, userId,
                    toMediaLabel(ctx, msgBody), msgTimestamp, stanzaId);
        }
    }
}
