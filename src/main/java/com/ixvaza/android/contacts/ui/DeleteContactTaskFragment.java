package com.ixvaza.android.contacts.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.contacts.ContactManager;

/**
 * Headless, retained fragment that deletes one app contact off the UI thread and hands the
 * result message to its host activity.
 */
public class DeleteContactTaskFragment extends Fragment {

    /**
     * Implemented by the host activity; status is a string resource ID describing the outcome.
     */
    public interface DeleteContactListener {
        void onContactDeleted(Integer status);
    }

    private DeleteContactListener listener;
    private Context appContext;
    private DeleteTask deleteTask;

    public static DeleteContactTaskFragment newInstance(String contactId) {
        DeleteContactTaskFragment f = new DeleteContactTaskFragment();

        Bundle args = new Bundle();
        args.putString("contactId", contactId);
        f.setArguments(args);

        return f;
    }

    private class DeleteTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... contactIds) {
            return ContactManager.getInstance(appContext).deleteContact(contactIds[0], this);
        }

        @Override
        protected void onPostExecute(Integer status) {
            // 0 means the task was cancelled, so there is nothing to report.
            if (listener != null && status != null && status != 0) {
                listener.onContactDeleted(status);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The application context is kept because the retained fragment and its task outlive the
        // activity that first attached it.
        appContext = context.getApplicationContext();
        if (context instanceof DeleteContactListener) {
            listener = (DeleteContactListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps this fragment and its running task across activity recreation. onAttach
        // then points listener at the new activity, so the result reaches whichever activity is
        // attached when the task ends.
        setRetainInstance(true);

        // A retained fragment gets onCreate only once, so the delete starts once even when the
        // host is recreated.
        deleteTask = new DeleteTask();
        deleteTask.execute(getArguments().getString("contactId"));
    }

    @Override
    public void onDetach() {
        // onPostExecute skips a null listener, so a result that arrives while no activity is
        // attached is dropped.
        listener = null;

        super.onDetach();
    }
}
