package com.ixvaza.android.contacts.ui;

import com.ixvaza.android.contacts.Contact;

import java.util.List;

/**
 * What ContactsFragment needs from the adapter of its contacts list, sectioned or not.
 */
public interface ContactListAdapter {

    void setContacts(List<Contact> contacts);

    /**
     * Implementations holding nothing to release may leave clear and destroy empty.
     */
    void clear();

    void destroy();
}
