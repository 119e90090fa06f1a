package com.ixvaza.android.chat.ui;

import android.database.Cursor;
import android.widget.ListAdapter;

/**
 * List adapter backed by a message threads cursor.
 */
public interface ThreadsCursorAdapter extends ListAdapter {

    /**
     * Returns the cursor currently backing the list. It may be null.
     */
    public Cursor getCursor();

    public void refresh();

    /**
     * Swaps in a new threads cursor.
     */
    public void changeCursor(Cursor cur);

    /**
     * Releases the adapter.
     */
    public void destroy();
}
