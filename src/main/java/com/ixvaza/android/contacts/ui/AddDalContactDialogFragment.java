/*
 * The dialog's add button reads the trimmed query and the checked radio button and starts an
 * AddContactTask. The task maps the button ID to a ContactManager call. On the UI thread it shows
 * the string resource that call returns as a toast. The task keeps the query and button ID it was
 * given, so later changes to the dialog don't affect a running search.
 */
package com.ixvaza.android.contacts.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixvaza.android.R;
import com.ixvaza.android.contacts.ContactManager;

/**
 * Asks for a name, ID, email address or phone number and adds the matching customer to the app
 * contacts: the first three through the chat server's search service, a phone number through
 * the web API.
 */
public class AddDalContactDialogFragment extends DialogFragment {

    /**
     * Runs the search and add off the UI thread and shows the resulting message.
     */
    static class AddContactTask extends AsyncTask<Void, Void, Integer> {

        private final Context appContext;
        private final String query;
        private final int searchType;

        AddContactTask(Context context, String query, int searchType) {
            // Only the application context is kept, so a running task holds neither the dialog nor
            // its activity, and the toast can still be shown after both are gone.
            this.appContext = context.getApplicationContext();
            this.query = query;
            this.searchType = searchType;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ContactManager manager = ContactManager.getInstance(appContext);

            // Search flags: 1 = contact ID, 2 = name, 4 = email; IDs and emails must match exactly.
            if (searchType == R.id.byPhoneRadioButton) {
                return manager.searchAndAddByPhone(query, this);
            } else if (searchType == R.id.byIdRadioButton) {
                return manager.addContactBySearch(query, 1, true, this);
            } else if (searchType == R.id.byEmailRadioButton) {
                return manager.addContactBySearch(query, 4, true, this);
            } else {
                // Any other ID, including -1 from getCheckedRadioButtonId when no button is
                // checked, runs the name search, the only one passed false.
                return manager.addContactBySearch(query, 2, false, this);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The result is a string resource ID, and null or 0 means there is nothing to show.
            // Unboxed to int, it selects the Toast.makeText overload that loads that resource.
            if (result != null && result != 0) {
                Toast.makeText(appContext, result, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.add_dal_contact_dialog, null);
        final EditText queryEditText = (EditText) view.findViewById(R.id.addContactEditText);
        final RadioGroup typeRadioGroup = (RadioGroup) view.findViewById(R.id.searchTypeRadioGroup);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(R.string.add_contact);
        builder.setView(view);
        builder.setPositiveButton(R.string.add_contact_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String query = queryEditText.getText().toString().trim();
                // An empty or whitespace-only query starts no task, and the dialog still closes.
                if (query.length() > 0) {
                    // getActivity is used only to reach the application context inside the task.
                    new AddContactTask(getActivity(), query, typeRadioGroup.getCheckedRadioButtonId()).execute();
                }
            }
        });
        // A null listener makes cancel just dismiss the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
