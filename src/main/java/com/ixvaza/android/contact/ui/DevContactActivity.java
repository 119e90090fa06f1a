/*
 * Extends the base details screen with a retained GetDevContactEmailsTaskFragment for the
 * contact's ID, added only when none with its tag exists. Its onEmailsLoaded callback stores the
 * list and appends it to the adapter. Choosing invite copies the stored list into the invite
 * dialog, or passes null if no emails have arrived yet. Both menu actions cast the contact to
 * DeviceContact.
 */
package com.ixvaza.android.contact.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvaza.android.R;
import com.ixvaza.android.contacts.DeviceContact;
import com.ixvaza.android.contacts.DeviceContactEmail;

import java.util.ArrayList;
import java.util.List;

/**
 * Details page of a device contact: numbers with their rates, then the email addresses, loaded
 * in the background. The menu invites the contact by SMS or email, or opens its options dialog.
 */
public class DevContactActivity extends ContactDetailsActivity implements GetDevContactEmailsTaskFragment.Callbacks {

    private List<DeviceContactEmail> emails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it sets contact, whose ID the email task needs.
        super.onCreate(savedInstanceState);

        if (getSupportFragmentManager().findFragmentByTag("get_dev_contact_emails_task_fragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(GetDevContactEmailsTaskFragment.newInstance(contact.getId()), "get_dev_contact_emails_task_fragment")
                    .commit();
        }
    }

    @Override
    public void onEmailsLoaded(List<DeviceContactEmail> emails) {
        // Kept so the invite menu can offer the addresses later; it stays null until this callback
        // runs.
        this.emails = emails;
        adapter.addEmails(emails);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dev_contact_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_invite) {
            InviteDialogFragment.newInstance((DeviceContact) contact,
                    emails != null ? new ArrayList<>(emails) : null).show(getSupportFragmentManager(), "invite_dialog_fragment");
            return true;
        } else if (item.getItemId() == R.id.action_contact_options) {
            ContactOptionsDialogFragment.newInstance((DeviceContact) contact).show(getSupportFragmentManager(), "dev_contact_dialog_fragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
