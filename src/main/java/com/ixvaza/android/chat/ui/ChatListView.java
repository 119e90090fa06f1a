/*
 * Defines a ListView for the chat screen that jumps to its last item whenever its size changes
 * after the first layout.
 */
package com.ixvaza.android.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.ixvaza.android.DalApplication;

/**
 * {@link ListView} subclass which enforces ListView behavior specific to the chat screen.
 */
public class ChatListView extends ListView {

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        if (DalApplication.DEBUG) {
            String message = "ChatListView onSizeChanged()" +
                    " w: " + w +
                    " h: " + h +
                    " oldw: " + oldw +
                    " oldh: " + oldh +
                    " getCount(): " + getCount();
        }

        // oldh is 0 on the first layout, so only later resizes, such as the list shrinking, scroll
        // to the last row.
        if (oldh > 0) {
            setSelection(getCount() - 1);
        }
    }

}
