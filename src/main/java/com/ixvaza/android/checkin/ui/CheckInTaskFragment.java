package com.ixvaza.android.checkin.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.R;
import com.ixvaza.android.checkin.CheckInManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.CheckInResult;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.EventLogger;

/**
 * Starts an asynchronous task that fetch check-in information from the back-end.
 * Contains a callback interface.
 * <p>
 *     A non-UI Fragment that uses setRetainInstance(true).
 * </p>
 */
public class CheckInTaskFragment extends Fragment {

    protected static final String TAG = CheckInTaskFragment.class.getSimpleName();

    public static final String CHECK_IN_TASK_FRAGMENT_TAG = "check-in-task";

    private Callbacks callbacks;
    private Context appContext;
    private CheckInQueryTask queryTask;
    private boolean finished;

    /**
     * Creates a new instance that will start to fetch check-in info.
     * @param infoOnly Set to true when the user is only requesting info
     * (and not actually doing a check-in).
     * @return The instantiated fragment.
     */
    public static CheckInTaskFragment newInstance(boolean infoOnly) {
        CheckInTaskFragment fragment = new CheckInTaskFragment();
        Bundle args = new Bundle();
        // The flag is passed through the arguments, so a recreated fragment can read it back in
        // onCreate.
        args.putBoolean("info", infoOnly);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this method to check if work is ongoing.
     * @return True if the fetching of the check-in information is done.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Callback interface through which the fragment can report the task's
     * progress and results back to the Activity.
     */
    public interface Callbacks {
        void onTaskFinished(String tag, DalWebQuery.QueryResult result, boolean infoOnly);
        void onCheckInTaskCancelled();
        void onCheckInTaskStarted();
    }

    /*
     * Use the Fragment lifecycle callbacks to handle changes in the Activity instance.
     * See implementations of onAttach() and onDetach() below.
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assume activity is the calling Activity, which is required to implement callbacks
        try {
            // The hosting activity must implement Callbacks. Anything else fails here at attach
            // time.
            callbacks = (Callbacks)activity;
            // The application context is kept because the background task can outlive the activity
            // during a rotation.
            appContext = activity.getApplicationContext();
        }
        catch (ClassCastException exc) {
            throw new ClassCastException(activity.toString() + " must implement CheckInTaskFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes and start the background task.
        setRetainInstance(true);
        final boolean infoOnly = getArguments().getBoolean("info");
        this.queryTask = new CheckInQueryTask(infoOnly);
        this.queryTask.execute();
    }

    // Background task that calls the check-in end-point and reports back through the callbacks.
    private class CheckInQueryTask extends AsyncTask<Void, Void, DalWebQuery.QueryResult> {

        private boolean infoOnly;

        public CheckInQueryTask(boolean infoOnly) {
            this.infoOnly = infoOnly;
        }

        @Override
        protected DalWebQuery.QueryResult doInBackground(Void... nothing) {
            DalSessionManager sessionManager = DalSessionManager.getInstance(appContext);
            DalAccount account = sessionManager.getAccount();
            DalWebQuery.QueryResult result = null;

            if (account != null) {
                // For a real check-in, null is passed rather than false.
                Boolean info = infoOnly ? Boolean.TRUE : null;
                result = DalWebQuery.checkIn(account.getCustomerPassword(), account.getPassword(), info);

                // Limits, the last check-in time and reminders are updated only on a successful
                // response.
                if (DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response)) {
                    CheckInResult checkInResult = (CheckInResult)result.data;

                    // The next possible check-in time, and the current check-in streak has changed.
                    DalSessionManager.getInstance(appContext).updateLimits(checkInResult.getNextCheckIn(), checkInResult.getCheckInStreak());

                    // Update the time of the last check-in
                    if (checkInResult.isSuccess()) {
                        // The device clock records the time of the last check-in; the server's
                        // next-check-in value goes into the limits above.
                        final long checkInTime = System.currentTimeMillis();
                        CheckInManager.saveLastCheckIn(appContext, account.getCustomerPassword(), checkInTime);
                    }

                    // An existing reminder is moved to follow the new result, but a reminder is
                    // never created here.
                    if (CheckInManager.hasReminderScheduled(appContext, account.getCustomerPassword())) {
                        // Schedule reminder based on the server's new last check-in time.
                        CheckInManager.setReminder(appContext, account.getCustomerPassword(), checkInResult);
                    }

                    // ANALYTICS
                    final String checkInResultString = checkInResult.isSuccess() ? "success" : (infoOnly ? "info" : "too early");
                    EventLogger.logAnalyticsEvent(appContext, appContext.getString(R.string.fa_event_check_in), appContext.getString(R.string.fa_param_check_in_result), checkInResultString);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(DalWebQuery.QueryResult result) {
            // The fragment is marked finished before the callback, so a new task can be started
            // from within onTaskFinished.
            finished = true;
            // While the activity is between instances, callbacks is null and the result is not
            // delivered; finished is still set.
            if (callbacks != null) {
                callbacks.onTaskFinished(getTag(), result, infoOnly);
            }
        }

        @Override
        protected void onCancelled() {
            finished = true;
            if (callbacks != null) {
                callbacks.onCheckInTaskCancelled();
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onCheckInTaskStarted();
            }
        }
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }
}
