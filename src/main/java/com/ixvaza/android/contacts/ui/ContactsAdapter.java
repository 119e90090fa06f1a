/*
 * Wraps a private copy of a contact list in a BaseAdapter. Each contact reports its own view type
 * and binds its own row, so the adapter only counts, indexes and forwards. setContacts replaces
 * the whole list and notifies the list view.
 */
package com.ixvaza.android.contacts.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvaza.android.contacts.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain list of contacts, each row bound by the contact itself. Used as one section of
 * SelectContactActivity's list and as the unsectioned contacts list.
 */
public class ContactsAdapter extends BaseAdapter implements ContactListAdapter {

    private Context context;
    private List<Contact> contacts;

    public ContactsAdapter(Context context, List<? extends Contact> contacts) {
        this.context = context;
        // Copying means later changes to the caller's list don't change the rows, and null becomes
        // an empty list.
        this.contacts = contacts == null ? new ArrayList<Contact>() : new ArrayList<Contact>(contacts);
    }

    public void addContact(Contact contact) {
        // No notifyDataSetChanged happens here, so the added row shows only after the next notify
        // or setContacts.
        contacts.add(contact);
    }

    @Override
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts == null ? new ArrayList<Contact>() : new ArrayList<Contact>(contacts);

        notifyDataSetChanged();
    }

    @Override
    public void clear() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so IDs shift when contacts are added or replaced.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Contact rows use view types 0 (no logo) and 1 (logo).
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Each contact's getViewType must lie between 0 and getViewTypeCount minus one, or view
        // recycling fails.
        return contacts.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is handed to the contact so it can reuse a recycled row of the same view
        // type.
        return contacts.get(position).bindView(context, convertView, parent);
    }
}
