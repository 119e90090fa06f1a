package com.ixvaza.android.contacts.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContacts;
import com.ixvaza.android.contacts.FavouritesManager;

/**
 * Headless, retained fragment that loads the saved app contacts and the favourites off the UI
 * thread and reports to its host activity.
 */
public class DalFavLoadFragment extends Fragment {

    /**
     * Implemented by the host activity. Calls arrive on the UI thread.
     */
    public interface FavLoadListener {
        void onLoadDalFavStarted();
        void onLoadDalFavProgressUpdate(int result);
        void onLoadDalFavFinished(DalContacts contacts);
    }

    private FavLoadListener listener;
    private Context appContext;
    private LoadTask loadTask;

    private class LoadTask extends AsyncTask<Void, Integer, DalContacts> {

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onLoadDalFavStarted();
            }
        }

        @Override
        protected DalContacts doInBackground(Void... params) {
            DalContacts contacts = ContactManager.getInstance(appContext).loadSavedContacts();
            // Progress 1 means the saved contacts are loaded; 2 means the favourites are ready.
            publishProgress(1);

            // The favourites are read from their files when the instance is created.
            FavouritesManager.getInstance(appContext);
            publishProgress(2);

            return contacts;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress that arrives while no host is attached is dropped.
            if (listener != null) {
                listener.onLoadDalFavProgressUpdate(values[0]);
            }
        }

        @Override
        protected void onPostExecute(DalContacts contacts) {
            // After a configuration change, the listener is the newly attached activity, because
            // onAttach sets it again on the retained fragment.
            if (listener != null) {
                listener.onLoadDalFavFinished(contacts);
            } else if (isAdded()) {
                // A host that doesn't listen (the main screen) shows the contacts page, which
                // refreshes itself.
                for (Fragment fragment : getFragmentManager().getFragments()) {
                    // Only a contacts page that currently has a view can reload.
                    if (fragment instanceof ContactsFragment && fragment.getView() != null) {
                        ((ContactsFragment) fragment).reloadDalContacts();
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The application context outlives the host activity, so the retained task can keep using
        // it.
        appContext = context.getApplicationContext();
        if (context instanceof FavLoadListener) {
            listener = (FavLoadListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained so the load runs once across configuration changes.
        setRetainInstance(true);

        // onAttach has already run and execute calls onPreExecute synchronously, so a listening
        // host receives onLoadDalFavStarted.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    public void onDetach() {
        // Cleared so the retained task never calls into a destroyed activity. The next host sets
        // it again in onAttach.
        listener = null;

        super.onDetach();
    }
}
