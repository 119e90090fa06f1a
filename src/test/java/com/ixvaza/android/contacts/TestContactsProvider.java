/*
 * Acts as the device phone book for the tests. Contacts, phones and emails are held in static
 * lists of column-to-value maps. addContact and addEmail append rows, reset empties all three
 * lists, and query picks rows by the URI's path segments, filters them on a single column and
 * returns only the requested columns in a MatrixCursor. Every query first checks READ_CONTACTS,
 * and the write methods change nothing.
 */
package com.ixvaza.android.contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone book of a test: answers the ContactsContract queries the app makes (contacts, their
 * phones and emails, lookup keys). Register it with
 * Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class TestContactsProvider extends ContentProvider {

    /**
     * Static, so the provider instance Robolectric creates and the tests' static calls share the
     * same rows. Rows stay across tests until reset is called.
     */
    private static final List<Map<String, Object>> contacts = new ArrayList<>();
    private static final List<Map<String, Object>> phones = new ArrayList<>();
    private static final List<Map<String, Object>> emails = new ArrayList<>();

    public static void reset() {
        contacts.clear();
        phones.clear();
        emails.clear();
    }

    /** Adds a contact; numbers are mobile numbers. Returns the contact's ID. */
    public static String addContact(String name, String... numbers) {
        // Ids are 1-based positions, so the first contact is "1" and the next "2"; after reset
        // they start again at "1".
        String id = String.valueOf(contacts.size() + 1);
        Map<String, Object> row = new HashMap<>();
        row.put(ContactsContract.Contacts._ID, id);
        row.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup-" + id);
        row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The flag is the string "1" or "0", so a contact added with no numbers reads as having
        // none.
        row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? "1" : "0");
        contacts.add(row);
        for (String number : numbers) {
            Map<String, Object> phone = new HashMap<>();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            // Every number gets the same mobile type and a null label, so numbers with the same
            // digits always fall under the same label.
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            phone.put(ContactsContract.CommonDataKinds.Phone.LABEL, null);
            phones.add(phone);
        }
        return id;
    }

    /**
     * The contact id is not checked, so an email can be attached to an id no contact has.
     */
    public static void addEmail(String contactId, String address) {
        Map<String, Object> email = new HashMap<>();
        email.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId);
        email.put(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
        email.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        email.put(ContactsContract.CommonDataKinds.Email.LABEL, null);
        emails.add(email);
    }

    /**
     * Each row gets the projection's columns in projection order; a requested column the row's map
     * lacks is null in the cursor.
     */
    private static Cursor rows(String[] projection, List<Map<String, Object>> rows) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static List<Map<String, Object>> withValue(List<Map<String, Object>> rows, String column, Object value) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            // Both sides go through String.valueOf, so the id "1" matches whether it is stored as
            // a String or a number, and a null value matches a stored null.
            if (String.valueOf(value).equals(String.valueOf(row.get(column)))) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // As on a device, the phone book is closed to an app without READ_CONTACTS.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: READ_CONTACTS");
        }
        // For example, the URI of the data/phones table yields the segments ["data", "phones"].
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
            // Phones and emails are filtered by contact id taken from selectionArgs[0]; the
            // selection text itself is not parsed.
            return rows(projection, withValue(phones, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, selectionArgs[0]));
        }
        if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("emails")) {
            return rows(projection, withValue(emails, ContactsContract.CommonDataKinds.Email.CONTACT_ID, selectionArgs[0]));
        }
        // Lookup URIs are matched with three or more segments, because a contact id may follow the
        // key; only the key in the third segment is used.
        if (path.size() >= 3 && path.get(0).equals("contacts") && path.get(1).equals("lookup")) {
            return rows(projection, withValue(contacts, ContactsContract.Contacts.LOOKUP_KEY, path.get(2)));
        }
        if (path.size() == 2 && path.get(0).equals("contacts")) {
            return rows(projection, withValue(contacts, ContactsContract.Contacts._ID, path.get(1)));
        }
        if (path.size() == 1 && path.get(0).equals("contacts")) {
            // Sorts a copy case-insensitively by display name, so "Adam" comes before "zoe" and
            // the insertion order, which sets the ids, is left alone. A null display name would
            // fail the String cast.
            List<Map<String, Object>> sorted = new ArrayList<>(contacts);
            Collections.sort(sorted, (a, b) -> ((String) a.get(ContactsContract.Contacts.DISPLAY_NAME))
                    .compareToIgnoreCase((String) b.get(ContactsContract.Contacts.DISPLAY_NAME)));
            return rows(projection, sorted);
        }
        // Any other URI gets a null cursor.
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
