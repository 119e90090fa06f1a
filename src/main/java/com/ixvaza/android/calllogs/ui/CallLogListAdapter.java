package com.ixvaza.android.calllogs.ui;

import android.widget.ListAdapter;

import com.ixvaza.android.model.DalCallDetails;

import java.util.List;

/**
 * Adapter that binds call log entries to a list view.
 */
public interface CallLogListAdapter extends ListAdapter {

    /**
     * Removes every entry from the list.
     */
    void clear();

    /**
     * Replaces the listed calls and refreshes the view.
     */
    void setCalls(List<DalCallDetails> calls);

    /**
     * Releases anything the adapter holds.
     */
    void destroy();
}
