/*
 * Abstract base for the contact detail screens. It reads the contact from the intent, binds a
 * ContactListAdapter to an expandable list, and starts a retained CallRatesTaskFragment for the
 * contact's numbers unless one is already attached. Each rate reported through onNumberLoaded is
 * merged into a map keyed by number, and the whole map is handed to the adapter again. Group
 * clicks open a chat or start an app-to-app call. Child clicks start a phone call whose type is
 * picked from the row label, both through CallbackActivity.
 */
package com.ixvaza.android.contact.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentManager;

import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.DalChatActivity;
import com.ixvaza.android.contacts.Contact;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.rates.ui.CallRatesTaskFragment;
import com.ixvaza.android.ui.CallbackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Details page of one contact (extra "contact"): its rows come from ContactListAdapter, the rate
 * of each number is looked up with call_rate, and tapping a row messages or calls.
 */
public abstract class ContactDetailsActivity extends CallbackActivity
        implements CallRatesTaskFragment.Callbacks, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {

    protected Contact contact;
    protected ContactListAdapter adapter;
    private Map<String, DalWebQuery.QueryResult> rateResults = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_activity);

        // The contact must be present, because the title, the adapter and the rate lookup all read
        // it.
        contact = (Contact) getIntent().getSerializableExtra("contact");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(contact.getScreenName());
        }

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.contactListView);
        adapter = new ContactListAdapter(this, contact);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);

        // One rate lookup per number, kept across configuration changes.
        ArrayList<String> numbers = contact.getPhoneNumbers();
        FragmentManager fm = getSupportFragmentManager();
        // Looking up the tag first means a recreated activity reuses the existing fragment instead
        // of starting a second lookup. No fragment is added when the contact has no number list.
        if (numbers != null && fm.findFragmentByTag("call_rates_task_fragment") == null) {
            fm.beginTransaction().add(CallRatesTaskFragment.newInstance(numbers), "call_rates_task_fragment").commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        ContactListAdapter.ContactGroupItem item = (ContactListAdapter.ContactGroupItem) adapter.getGroup(groupPosition);

        // Rows with call options expand; action rows are keyed by the app user's ID.
        if (adapter.getChildrenCount(groupPosition) > 0 || item.getTitle() == null) {
            return false;
        }

        // Rows are recognised by comparing their title with localized strings, so the titles the
        // adapter sets and these resources must stay in step.
        if (item.getTitle().equals(getString(R.string.send_message))) {
            Intent intent = new Intent(this, DalChatActivity.class);
            intent.putExtra("remote_entity", item.getKey());
            startActivity(intent);
            return true;
        } else if (item.getTitle().equals(getString(R.string.p2p_call))) {
            // This three-argument onCallStarted is the inherited CallbackActivity call, not the
            // empty no-argument callback below.
            onCallStarted(contact.getScreenName(), null, item.getKey());
            return true;
        }

        // Any other childless titled row also returns false and is left to the list.
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ContactListAdapter.ContactChildItem child = (ContactListAdapter.ContactChildItem) adapter.getChild(groupPosition, childPosition);

        // Labels other than the two callback ones, such as a plain number row, fall through to a
        // dialed call.
        PstnCallType type = PstnCallType.DIALED_CALL;
        if (child.getLabel().equals(getString(R.string.internet_callback))) {
            type = PstnCallType.INTERNET_CALLBACK;
        } else if (child.getLabel().equals(getString(R.string.sms_callback))) {
            type = PstnCallType.SMS_CALLBACK;
        }
        // The child's key is passed as the call target, with the contact's screen name for
        // display.
        onPstnCallDialed(type, contact.getScreenName(), child.getKey());

        return true;
    }

    @Override
    public void onCallStarted() {
    }

    @Override
    public void onNumberLoaded(Pair<String, DalWebQuery.QueryResult> result) {
        // put replaces an earlier result for the same number. The adapter always receives the full
        // accumulated map, not only the new entry.
        rateResults.put(result.first, result.second);
        adapter.applyWebQueryResults(rateResults);
    }

    @Override
    public void onCallFinished(String sp, int startProgress) {
    }

    @Override
    public void onCallCancelled(String sp) {
    }
}
