/*
 * Builds one-row cursors shaped like the messages table and binds each one through
 * ChatMessageCursorAdapter. The tests then read the row view to check how the var1 attachment
 * field, the msg text and the delivery_time value decide what is shown. Every test goes through
 * bindRow, so the adapter always binds exactly one row, at position 0, with no view to reuse.
 */
package com.ixvaza.android.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixvaza.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Message rows of the conversation as ChatMessageCursorAdapter builds them from the messages
 * table: a photo message shows its thumbnail at the stored size, a delivered message shows
 * two check marks, a sticker message shows the sticker image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatMessageCursorAdapterTest {

    /**
     * MatrixCursor matches values by position, so every row array below lists its values in this
     * order; adding or moving a column means editing every row.
     */
    private static final String[] COLUMNS = {"_id", "incoming", "timestamp", "delivery_time", "var1", "msg"};

    private final Application context = RuntimeEnvironment.getApplication();

    private View bindRow(Object[] row) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(row);
        // The third constructor argument is passed as null, and the tests rely on the adapter
        // binding a row without it.
        ChatMessageCursorAdapter adapter = new ChatMessageCursorAdapter(context, cursor, null);
        // A null convertView makes the adapter inflate a fresh row, and the FrameLayout parent
        // only supplies layout params for that inflation.
        return adapter.getView(0, null, new FrameLayout(context));
    }

    @Test
    public void photoMessageRowShowsItsThumbnailAtTheStoredSize() {
        // incoming photo, downloaded (delivery time 0), thumbnail 150x100, no caption
        View row = bindRow(new Object[] {1L, 1, 1700000000000L, 0L, "image,150,100,/data/thumb_1.jpg", null});

        ImageView image = row.findViewById(R.id.msgImageView);
        // The test encodes var1 as type, width, height and thumbnail path separated by commas, and
        // expects the image to be sized from the two numbers, 150 by 100 here.
        assertEquals(150, image.getLayoutParams().width);
        assertEquals(100, image.getLayoutParams().height);
        // With a null msg column the caption is expected to be GONE, taken out of the layout and
        // not merely hidden.
        assertEquals(View.GONE, row.findViewById(R.id.msgTextView).getVisibility());
    }

    @Test
    public void photoStillDownloadingShowsReceiving() {
        // A delivery_time of -1 marks an incoming file still on its way, with var1 holding only
        // the type. The time label should show the receiving text in place of a time, and the
        // caption should still appear.
        View row = bindRow(new Object[] {2L, 1, 1700000000000L, -1L, "image", "holiday"});

        TextView time = row.findViewById(R.id.msgTimeTextView);
        assertEquals(context.getString(R.string.file_msg_receiving), time.getText().toString());
        TextView caption = row.findViewById(R.id.msgTextView);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("holiday", caption.getText().toString());
    }

    @Test
    public void deliveredOutgoingMessageShowsTwoCheckMarks() {
        View row = bindRow(new Object[] {3L, 0, 1700000000000L, 1700000005000L, null, "hello"});

        assertEquals("hello", ((TextView) row.findViewById(R.id.msgTextView)).getText().toString());
        String time = ((TextView) row.findViewById(R.id.msgTimeTextView)).getText().toString();
        // The time string is also the assertion message, so a failure shows the actual label.
        assertTrue(time, time.endsWith("\u2714\u2714"));
    }

    @Test
    public void sentButUndeliveredMessageShowsOneCheckMark() {
        // A null delivery_time is an outgoing message with no delivery yet, so it gets one mark.
        // The second condition rules out the two-mark form, because that form also ends with one
        // mark.
        View row = bindRow(new Object[] {4L, 0, 1700000000000L, null, null, "hello"});

        String time = ((TextView) row.findViewById(R.id.msgTimeTextView)).getText().toString();
        assertTrue(time, time.endsWith("\u2714") && !time.endsWith("\u2714\u2714"));
    }

    @Test
    public void builtInStickerMessageShowsTheStickerImage() {
        View row = bindRow(new Object[] {5L, 1, 1700000000000L, null, null, "sticker://emoji_1f604.png"});

        ImageView sticker = row.findViewById(R.id.msgImageView);
        // the sticker drawable is 48 pixels square, within the sticker maximum
        assertEquals(48, sticker.getLayoutParams().width);
        assertEquals(48, sticker.getLayoutParams().height);
    }
}
