package com.ixvaza.android.incentives.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

/**
 * A retained fragment used to invoke a background task in order to load a list of incentives. The
 * invocation of the task happens when the fragment instance is created, so the fragment is created
 * only when a task invocation is required. The result of the task loading is notified to the
 * Activity through the {@link Callbacks} interface.
 */
public class IncentiveListTaskFragment extends Fragment {

    protected static final String TAG = IncentiveListTaskFragment.class.getSimpleName();

    private Callbacks callbacks; // callbacks, i.e. Activity calling fragment
    private Context appContext; // the application context
    private GetIncentivesTask task; // task used to load the information
    private boolean taskFinished; // flag indicating whether task has already finished

    /**
     * Hosting activities must implement
     */
    public interface Callbacks {
        /**
         * Callback method notifying load is about to start
         */
        void onLoadStarted();
        /**
         * Callback method notifying load has finished
         * @param tag tag identifying the fragment instance
         * @param result result of the web service call
         */
        void onLoadFinished(String tag, DalWebQuery.QueryResult result);
        /**
         * Callback method notifying load task has been cancelled
         */
        void onLoadCancelled();
    }

    /**
     * The "completed" key carries the includeCurrent flag; onCreate reads it back under that key.
     * A null type or period is stored as null and passed on unchanged.
     */
    public static IncentiveListTaskFragment newInstance(boolean includeCurrent, String incentiveType,
            String incentivesPeriod) {
        final IncentiveListTaskFragment fragment = new IncentiveListTaskFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("completed", includeCurrent);
        bundle.putString("type", incentiveType);
        bundle.putString("when", incentivesPeriod);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * @return {@code true} if task has already completed or been cancelled, {@code false} otherwise
     */
    public boolean isTaskFinished() {
        return taskFinished;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cast activity.
        try {
            // A host that does not implement Callbacks fails here at attach time rather than later
            // when a load event is delivered.
            callbacks = (Callbacks) activity;
            appContext = activity.getApplicationContext();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IncentiveListTaskFragment.Callbacks");
        }
    }

    /**
     * Fragment's lifecycle method. Here the task to load the data is created and executed in background.
     * @param savedInstanceState not used
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain fragment across config changes.
        setRetainInstance(true);
        // Get incentive parameters from arguments
        final boolean completed = getArguments().getBoolean("completed");
        final String type = getArguments().getString("type");
        final String when = getArguments().getString("when");
        // Create task and execute it in the background.
        task = new GetIncentivesTask(completed, type, when);
        // The task starts once per fragment instance; because the instance is retained, a
        // configuration change does not start a second load.
        task.execute();
    }

    /**
     * Fragment's lifecycle method.
     */
    @Override
    public void onDetach() {
        // Cleared so the running task never calls into a destroyed activity; the next onAttach
        // sets it again from the new activity.
        callbacks = null;
        super.onDetach();
    }

    /**
     * Task used to get all the data from the API.
     */
    private class GetIncentivesTask extends AsyncTask<Void, Void, DalWebQuery.QueryResult> {
        private boolean completed;
        private String type, period;

        public GetIncentivesTask(boolean completed, String type, String period) {
            this.completed = completed;
            this.type = type;
            this.period = period;
        }

        /**
         * Perform background incentives loading operation.
         */
        @Override
        protected DalWebQuery.QueryResult doInBackground(Void... pars) {
            // With no signed-in account the web call is skipped and a null result is delivered,
            // which callers must treat as a failed load.
            final DalAccount account = DalSessionManager.getInstance(appContext).getAccount();
            return account == null ? null :
                    DalWebQuery.getIncentiveList(account.getCustomerPassword(), account.getPassword(),
                            completed, type, period);
        }

        /**
         * Notify the loading has finished
         */
        @Override
        protected void onPostExecute(DalWebQuery.QueryResult result) {
            // Set before notifying, so a caller checking isTaskFinished from onLoadFinished
            // already sees true. It is set even if no activity is attached, so a result that
            // arrives while detached is dropped and the fragment counts as finished.
            taskFinished = true;
            if (callbacks != null) {
                callbacks.onLoadFinished(getTag(), result);
            }
        }

        /**
         * Notify task has been cancelled.
         */
        @Override
        protected void onCancelled() {
            // Cancellation also counts as finished, so a new task fragment may replace this one.
            taskFinished = true;
            if (callbacks != null) {
                callbacks.onLoadCancelled();
            }
        }

        /**
         * Notify task is starting
         */
        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onLoadStarted();
            }
        }

    }
}
