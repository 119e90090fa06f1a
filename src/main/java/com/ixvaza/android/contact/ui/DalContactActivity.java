/*
 * Adds one options-menu item to the base details screen; selecting it shows a
 * ContactDialogFragment for the contact. The contact is cast to DalContact there, so this activity
 * must only be started with an app contact.
 */
package com.ixvaza.android.contact.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.ixvaza.android.R;
import com.ixvaza.android.contacts.DalContact;

/**
 * Details page of an app contact; the options menu entry opens the contact's options dialog.
 */
public class DalContactActivity extends ContactDetailsActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contact_options) {
            ContactDialogFragment.newInstance((DalContact) contact).show(getSupportFragmentManager(), "dal_contact_dialog_fragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
