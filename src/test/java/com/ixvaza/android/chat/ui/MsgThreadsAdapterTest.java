/*
 * Binds single-row cursors shaped like the conversations query through MsgThreadsAdapter and reads
 * the row view. unread_cnt drives the count badge, and latest_var1 decides whether a kind label,
 * such as the photo string, goes before latest_msg.
 */
package com.ixvaza.android.chat.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvaza.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The conversation list as MsgThreadsAdapter shows the conversations cursor: the unread
 * count of a thread, and the kind of its latest attachment before the latest text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MsgThreadsAdapterTest {

    /**
     * Each row array below gives its values in this column order, matched by position.
     */
    private static final String[] COLUMNS = {"_id", "user", "latest_msg", "latest_timestamp", "unread_cnt", "latest_var1"};

    private final Application context = RuntimeEnvironment.getApplication();

    private View bindRow(Object[] row) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(row);
        MsgThreadsAdapter adapter = new MsgThreadsAdapter(context, cursor);
        // A null convertView makes the adapter create a new row view.
        return adapter.getView(0, null, new FrameLayout(context));
    }

    @Test
    public void threadWithUnreadMessagesShowsTheirCount() {
        View row = bindRow(new Object[] {1L, "u200@chat.example.org", "see you", 1700000000000L, 2, null});

        TextView count = row.findViewById(R.id.newMsgCntTextView);
        // A count of 2 shows the badge with the number as its text.
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());
        assertEquals("see you", ((TextView) row.findViewById(R.id.lastMsgTextView)).getText().toString());
    }

    @Test
    public void readThreadHidesTheCount() {
        View row = bindRow(new Object[] {2L, "u200@chat.example.org", "ok", 1700000000000L, 0, null});

        // Zero unread hides the badge with INVISIBLE, so its space stays.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.newMsgCntTextView).getVisibility());
    }

    @Test
    public void latestPhotoIsNamedBeforeItsCaption() {
        View row = bindRow(new Object[] {3L, "u200@chat.example.org", "beach", 1700000000000L, 1, "image,150,100,/t.jpg"});

        // Because var1 starts with image, the preview should be the localized photo label, a colon
        // and a space, then the text, giving the label followed by ": beach".
        assertEquals(context.getString(R.string.photo_message) + ": beach",
                ((TextView) row.findViewById(R.id.lastMsgTextView)).getText().toString());
    }
}
