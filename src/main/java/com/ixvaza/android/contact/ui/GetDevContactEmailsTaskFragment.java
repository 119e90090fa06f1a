/*
 * A retained fragment with no UI that loads the email addresses of one device contact on a
 * background thread and hands them to the host activity. onAttach takes the host as Callbacks and
 * gets the DeviceContactsManager. onCreate then starts the AsyncTask with the contact ID from the
 * arguments. onPostExecute delivers the list on the UI thread, but only if a host is still
 * attached.
 */
package com.ixvaza.android.contact.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.contacts.DeviceContactEmail;
import com.ixvaza.android.contacts.DeviceContactsManager;

import java.util.List;

public class GetDevContactEmailsTaskFragment extends Fragment {

    private static final String TAG = GetDevContactEmailsTaskFragment.class.getSimpleName();

    private Callbacks callbacks;
    private DeviceContactsManager emailsRepository;

    // ------------------------------------------------------------------------
    // Fragment factory
    // ------------------------------------------------------------------------
    public static GetDevContactEmailsTaskFragment newInstance(final String devContactId) {

        GetDevContactEmailsTaskFragment f = new GetDevContactEmailsTaskFragment();

        final Bundle args = new Bundle();
        args.putString("devContactId", devContactId);
        f.setArguments(args);

        return f;
    }

    public GetDevContactEmailsTaskFragment() {
        // An empty constructor is required by Fragment.
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // onAttach runs before onCreate, so emailsRepository is set before the task that reads
            // it starts.
            callbacks = (Callbacks) activity;
            emailsRepository = DeviceContactsManager.getInstance(activity);
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GetDevContactEmailsTaskFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes means onCreate, and so the load, runs
        // once; a new host activity is picked up by the next onAttach.
        setRetainInstance(true);

        final String devContactId = getArguments().getString("devContactId");

        // Fetch the email addresses for a device contact.
        GetEmailsTask getEmailsTask = new GetEmailsTask();
        getEmailsTask.execute(new String[]{ devContactId });
    }

    @Override
    public void onDetach() {

        // A result that arrives while no host is attached is dropped by the null check in
        // onPostExecute, not queued.
        this.callbacks = null;

        super.onDetach();
    }

    public interface Callbacks {

        void onEmailsLoaded(final List<DeviceContactEmail> emails);
    }

    private class GetEmailsTask extends AsyncTask<String, Integer, List<DeviceContactEmail>> {

        @Override
        protected List<DeviceContactEmail> doInBackground(String... devContactIds) {
            // Only the first ID is read; onCreate always passes exactly one.
            return emailsRepository.getEmails(devContactIds[0]);
        }

        @Override
        protected void onPostExecute(final List<DeviceContactEmail> emails) {

            // The callbacks excecuted here happen on the UI thread.

            if (callbacks != null) {
                callbacks.onEmailsLoaded(emails);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            if (DalApplication.DEBUG) {
                final String message = "onProgressUpdate(" + values[0] + ")";
            }
        }
    }

}
