/*
 * Runs one web request for an incentive's details in the background, inside a retained fragment
 * that has no UI. onCreate starts the load from the incentive ID and the "when" value in the
 * arguments. Start, result and cancellation are reported to the host activity through Callbacks.
 * The callbacks reference is set in onAttach and cleared in onDetach, so a result that arrives
 * while no activity is attached is dropped. The host checks isFinished to decide whether it must
 * start a new fragment.
 */
package com.ixvaza.android.incentives.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

public class IncentiveDetailsTaskFragment extends Fragment {
    protected static final String TAG = IncentiveDetailsTaskFragment.class.getSimpleName();

    /**
     * Points at the attached activity; it is null between onDetach and the next onAttach.
     */
    private Callbacks callbacks;
    /**
     * The application context, so the background work holds no reference to an activity.
     */
    private Context context;

    /**
     * Set on the main thread when the task completes or is cancelled; it is never reset.
     */
    private boolean finished;

    public static IncentiveDetailsTaskFragment newInstance(int incentiveId, String when) {
        IncentiveDetailsTaskFragment fragment = new IncentiveDetailsTaskFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("incentiveId", incentiveId);
        // A null "when" is allowed and is passed through unchanged to the request.
        arguments.putString("when", when);
        fragment.setArguments(arguments);

        return fragment;
    }

    private LoadTask loadTask;

    private class LoadTask extends AsyncTask<Void, Void, DalWebQuery.QueryResult> {
        private int incentiveId;
        private String when;

        public LoadTask(int incentiveId, String when) {
            this.incentiveId = incentiveId;
            this.when = when;
        }

        @Override
        protected DalWebQuery.QueryResult doInBackground(Void... params) {
            DalSessionManager sessionManager = DalSessionManager.getInstance(context);
            DalAccount account = sessionManager.getAccount();
            // Without a signed-in account no request is made, and null is returned as the result.
            if (account != null) {
                return DalWebQuery.getIncentiveInfo(account.getCustomerPassword(), account.getPassword(),
                        incentiveId, when);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Marked finished before notifying, so a host that checks isFinished from its callback
            // sees the final state.
            finished = true;

            if (callbacks != null) {
                callbacks.onIncentiveDetailsTaskCancelled();
            }
        }

        @Override
        protected void onPostExecute(DalWebQuery.QueryResult result) {
            finished = true;

            if (callbacks != null) {
                // Passes this fragment's own tag, so the host can find and remove it.
                callbacks.onIncentiveDetailsTaskResult(getTag(), result);
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onIncentiveDetailsTaskStarted();
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }


    // Fragment callbacks
    //


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Pull in a reference to the activity
        try {
            // The host activity must implement Callbacks; otherwise attaching fails with a
            // descriptive ClassCastException.
            callbacks = (Callbacks) activity;
            context = activity.getApplicationContext();
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IncentiveDetailsTaskFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Get any input
        int incentiveId = getArguments().getInt("incentiveId");
        String when = getArguments().getString("when");

        // .. and kick off the load
        loadTask = new LoadTask(incentiveId, when);
        // The AsyncTask runs doInBackground off the main thread; the pre- and post-execute hooks
        // run on the main thread.
        loadTask.execute();
    }

    @Override
    public void onDetach() {
        // Cleared so a result arriving during a configuration change does not call into the
        // destroyed activity.
        callbacks = null;
        super.onDetach();
    }


    // Public interfaces
    //


    /**
     * This interface defines the contract between the fragment and its parent/the
     * activity that owns it. Implement this if you want to call methods upstream.
     */
    public interface Callbacks {
        /**
         * Called by the 'loadTask' when preparing to execute the task.
         */
        public void onIncentiveDetailsTaskStarted();


        /**
         * Called by the 'loadTask' with the result of the load.
         */
        public void onIncentiveDetailsTaskResult(String tag, DalWebQuery.QueryResult queryResult);


        /**
         * Called by the 'loadTask' when cancelling the task.
         */
        public void onIncentiveDetailsTaskCancelled();
    }
}
