/*
 * Builds a list of app-user contacts sorted by screen name, shows their display names in a
 * multiple-choice ListView, and turns the checked positions back into contacts when done is
 * tapped. peers and names are filled in the same order, so one list position indexes both.
 * isDisabled is consulted when the list asks whether a row is enabled, and again when the result
 * is collected. An empty selection finishes with RESULT_CANCELED rather than an empty set.
 */
package com.ixvaza.android.contacts.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvaza.android.R;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.DalContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user tick several app users among the contacts, e.g. the members of a new group or the
 * recipients of a forwarded message. The ticked contacts go back as a HashSet of DalContact in
 * "selected_peer_contacts". IDs in the optional "disable_list" extra are shown but can't be ticked.
 */
public class SelectPeersActivity extends AppCompatActivity {

    private ListView peersListView;
    private List<DalContact> peers;
    private List<String> disabledIds;

    /**
     * Scans the disabled entries in order, comparing each one's part before the first '@' with the
     * contact ID, ignoring case. For example, 'Bob@host' yields 'Bob', which matches contact ID
     * 'bob'. With no disable list, nothing is disabled.
     */
    private boolean isDisabled(DalContact contact) {
        if (disabledIds != null) {
            for (String disabled : disabledIds) {
                // Entries may be bare JIDs or plain IDs.
                int at = disabled.indexOf('@');
                // at > 0 keeps an entry that starts with '@' whole, and an entry without '@'
                // (indexOf gives -1) is used as is.
                String id = at > 0 ? disabled.substring(0, at) : disabled;
                if (id.equalsIgnoreCase(contact.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_peers_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.select_peers);
        }

        disabledIds = getIntent().getStringArrayListExtra("disable_list");

        peers = new ArrayList<>();
        ContactManager manager = ContactManager.getInstance(this);
        // The in-memory contacts are preferred; only when none are cached are they loaded from
        // storage, here on the UI thread.
        DalContacts contacts = manager.getCachedContacts() != null ? manager.getCachedContacts() : manager.loadSavedContacts();
        if (contacts != null) {
            for (DalContact contact : contacts.getAll().values()) {
                // Only contacts that are app users are offered.
                if (contact.isUserId()) {
                    peers.add(contact);
                }
            }
        }
        Collections.sort(peers, new Comparator<DalContact>() {
            @Override
            public int compare(DalContact c1, DalContact c2) {
                // Lower-casing both names with the default locale makes the order ignore case.
                return c1.getScreenName().toLowerCase(Locale.getDefault()).compareTo(c2.getScreenName().toLowerCase(Locale.getDefault()));
            }
        });

        List<String> names = new ArrayList<>();
        for (DalContact contact : peers) {
            // Labels come from ContactManager.getContactName, so a shown name may differ from the
            // screen name used for sorting.
            names.add(ContactManager.getInstance(this).getContactName(contact));
        }

        peersListView = (ListView) findViewById(R.id.peersListView);
        peersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        peersListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names) {
            @Override
            public boolean areAllItemsEnabled() {
                // Returning false tells the ListView that some rows may be disabled, so it asks
                // isEnabled for each row.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                // A disabled row can't be clicked, so tapping can't check it.
                return !isDisabled(peers.get(position));
            }
        });

        TextView noPeersTextView = (TextView) findViewById(R.id.noPeerContactsTextView);
        noPeersTextView.setVisibility(peers.isEmpty() ? View.VISIBLE : View.GONE);

        Button doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashSet<DalContact> selected = new HashSet<>();
                // In CHOICE_MODE_MULTIPLE this holds the ticked positions, and an untouched
                // position reads false.
                SparseBooleanArray checked = peersListView.getCheckedItemPositions();
                for (int i = 0; i < peers.size(); i++) {
                    // Checking isDisabled again keeps a disabled contact out of the result even if
                    // its position is marked checked.
                    if (checked.get(i) && !isDisabled(peers.get(i))) {
                        selected.add(peers.get(i));
                    }
                }

                if (selected.isEmpty()) {
                    setResult(RESULT_CANCELED);
                } else {
                    Intent data = new Intent();
                    // The HashSet is stored as a Serializable extra.
                    data.putExtra("selected_peer_contacts", selected);
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
        return true;
    }
}
