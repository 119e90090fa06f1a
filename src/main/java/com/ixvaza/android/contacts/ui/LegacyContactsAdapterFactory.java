package com.ixvaza.android.contacts.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import com.ixvaza.android.contacts.Contact;

import java.util.List;

/**
 * Builds the unsectioned contacts list adapter used when the sectioned list is turned off.
 */
public class LegacyContactsAdapterFactory {

    /**
     * Hands the list unchanged to ContactsAdapter; callers see only a BaseAdapter.
     */
    public static BaseAdapter create(Context context, List<Contact> contacts) {
        return new ContactsAdapter(context, contacts);
    }
}
