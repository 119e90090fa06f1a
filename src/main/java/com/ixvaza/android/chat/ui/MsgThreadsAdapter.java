package com.ixvaza.android.chat.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.chat.rooms.ChatRoomManager;
import com.ixvaza.android.chat.rooms.Room;
import com.ixvaza.android.contacts.ContactManager;

import java.util.Formatter;
import java.util.Locale;

/**
 * Binds one row per message thread: the thread name, the time and text of the latest message, and
 * the unread count.
 */
public class MsgThreadsAdapter extends androidx.cursoradapter.widget.CursorAdapter implements
                                                   ThreadsCursorAdapter {

    /**
     * The date, an abbreviated month and the time are shown together for each row.
     */
    private int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                                | DateUtils.FORMAT_SHOW_TIME;
    /**
     * One builder and formatter are reused for every row. Rows are bound on a single thread, so
     * this sharing is fine.
     */
    private StringBuilder dateBuilder = new StringBuilder(50);
    private Formatter dateFormatter = new Formatter(dateBuilder, Locale.getDefault());

    /**
     * Size used to construct Spannables from emoji bytes in the latest message text
     * contained in each message thread row.
     */
    private int msgTextSize;

    /**
     * A cached reference to the views for a particular message thread view. This
     * reduces the number of calls to {@link View#findViewById(int)}.
     */
    private static class ViewHolder {
        TextView threadName;
        TextView threadTime;
        TextView lastMsg;
        TextView unreadCount;
    }

    /**
     * Constructor
     * 
     * @param context
     *            App context
     * @param cur
     *            Conversations query cursor
     */
    public MsgThreadsAdapter(Context context, Cursor cur) {
        super(context, cur, 0);

        // Computed once here; later changes to the dimension are not seen.
        msgTextSize = EmojiSpans.preferredEmojiSize(context, R.dimen.lastest_msg_text_size);
    }

    @Override
    public void bindView(View v, Context context, Cursor cur) {
        // A remote entity that names a known room shows the room's name. Otherwise the contact's
        // name is used.
        String remoteEntity =
            cur.getString(cur.getColumnIndexOrThrow("user"));

        // Use the room's name if the entity is a room, else the contact's name
        String threadName = null;
        Room room = ChatRoomManager.getInstance(context).getRoom(remoteEntity);

        if (room == null) {
            ContactManager ccm = ContactManager.getInstance(context);
            threadName = ccm.getNameById(remoteEntity);
        } else {
            threadName = room.getDisplayName();
        }

        String latestMsgText =
            cur.getString(cur.getColumnIndexOrThrow("latest_msg"));
        long timestamp =
        cur.getLong(cur.getColumnIndexOrThrow("latest_timestamp"));
        // Cleared first because formatDateRange appends to the shared builder, and without this
        // dates from earlier rows would pile up.
        dateBuilder.setLength(0);
        String date = DateUtils.formatDateRange(context, dateFormatter, timestamp, timestamp,
            dateFlags).toString();

        int unreadCount =
            cur.getInt(cur.getColumnIndexOrThrow("unread_cnt"));

        // The tag is always set in newView(), so every view bound here has a holder.
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.threadName.setText(threadName);
        holder.threadTime.setText(date);

        // Handle main area of row, latest msg text
        if (latestMsgText.startsWith("sticker://")) {
            holder.lastMsg.setText(R.string.sticker);
        } else {
            // Prefix the latest msg with the kind of its attachment, if any
            String locStr =
            cur.getString(cur.getColumnIndexOrThrow("latest_var1"));
            String attachmentType = DalChatManager.getMediaCategoryWithLocation(locStr);
            String message = null;
            if ("image".equals(attachmentType)) {
                message = context.getString(R.string.photo_message);
                if (latestMsgText.length() > 0) {
                    latestMsgText = message + ": " + latestMsgText;
                } else {
                    latestMsgText = message;
                }
            } else if ("video".equals(attachmentType)) {
                message = context.getString(R.string.video_message);
                if (latestMsgText.length() > 0) {
                    latestMsgText = message + ": " + latestMsgText;
                } else {
                    latestMsgText = message;
                }
            } else if ("audio".equals(attachmentType)) {
                message = context.getString(R.string.audio_message);
                if (latestMsgText.length() > 0) {
                    latestMsgText = message + ": " + latestMsgText;
                } else {
                    latestMsgText = message;
                }
            } else if ("location".equals(attachmentType)) {
                message = context.getString(R.string.location);
                if (latestMsgText.length() > 0) {
                    latestMsgText = message + ": " + latestMsgText;
                } else {
                    latestMsgText = message;
                }
            }

            // A trailing space is added only to the spannable, while the plain branch sets the
            // text without it.
            Spannable textSpannable =
                EmojiSpans.toEmojiSpannable(context, latestMsgText + ' ', msgTextSize);
            if (textSpannable == null) {
                // null signals there are no emoji bytes to be made into spans
                holder.lastMsg.setText(latestMsgText);
            } else {
                holder.lastMsg.setText(textSpannable, TextView.BufferType.SPANNABLE);
            }
        }

        // Handle the corner unread count.
        if (unreadCount == 0) {
            // Not bold because no unread msgs
            holder.threadName.setTypeface(null, Typeface.NORMAL);
            // INVISIBLE, not GONE, keeps the row layout stable when the count appears or goes
            // away.
            holder.unreadCount.setVisibility(View.INVISIBLE);
        } else {
            // Show thread name bold to show there is something new
            holder.threadName.setTypeface(null, Typeface.BOLD);

            // Concatenating with "" stops the int being taken as a string resource id.
            holder.unreadCount.setText(unreadCount + "");
            holder.unreadCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates a message thread row and attaches its view holder.
     */
    @Override
    public View newView(Context context, Cursor cur, ViewGroup parent) {
        // Views are looked up once here and kept in the holder for reuse in bindView().
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ret = inflater.inflate(R.layout.msg_threads_row, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.threadName = (TextView) ret.findViewById(R.id.threadNameTextView);
        holder.threadTime = (TextView) ret.findViewById(R.id.threadTimeTextView);
        holder.lastMsg = (TextView) ret.findViewById(R.id.lastMsgTextView);
        holder.unreadCount = (TextView) ret.findViewById(R.id.newMsgCntTextView);

        ret.setTag(holder);

        return ret;
    }

    /**
     * Does nothing.
     */
    @Override
    public void refresh() {
    }

    /**
     * Does nothing.
     */
    @Override
    public void destroy() {
    }
}
