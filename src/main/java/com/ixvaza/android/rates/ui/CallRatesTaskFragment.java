/*
 * Runs a background lookup of the call rate for each phone number passed in the fragment's
 * arguments and reports every result, then completion or cancellation, to the host activity
 * through Callbacks. newInstance stores the numbers under "numbers". onCreate reads them back,
 * marks the fragment retained and starts the task once. onAttach and onDetach set and clear the
 * callbacks, so reports go to whichever activity is attached at the time. cancelLoad asks the task
 * to stop, and the loop checks for that before and after each query.
 */
package com.ixvaza.android.rates.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.CountryCodeCache;

import java.util.ArrayList;

public class CallRatesTaskFragment extends Fragment {
    protected static final String TAG = CallRatesTaskFragment.class.getSimpleName();

    /**
     * The host activity must implement this, or onAttach throws. onCallFinished receives this
     * fragment's tag and the number of queries made. onCallCancelled receives only the tag.
     */
    public interface Callbacks {
        void onCallStarted();
        void onNumberLoaded(Pair<String, DalWebQuery.QueryResult> result);
        void onCallFinished(String sp, int startProgress);
        void onCallCancelled(String sp);
    }

    /**
     * Each progress item pairs the number as supplied with its query result. The Integer result is
     * how many numbers were queried.
     */
    private class CallRatesTask extends AsyncTask<Void, Pair<String, DalWebQuery.QueryResult>, Integer> {
        private ArrayList<String> numbers;

        public CallRatesTask(ArrayList<String> numbers) {
            this.numbers = numbers;
        }

        @Override
        protected Integer doInBackground(Void... urls) {
            // Returned to onPostExecute and passed on as the startProgress argument of
            // onCallFinished.
            int updateCount = 0;

            DalSessionManager sm = DalSessionManager.getInstance(appContext);
            DalAccount account = sm.getAccount();
            // With no account or a null list, the loop is skipped and 0 is returned.
            if (account != null) {
                if (numbers != null) {
                    for (String number : numbers) {
                        // Only the stripped form is sent to the query. The unmodified number is
                        // what gets published, so the activity can match each result to the entry
                        // it supplied.
                        String strippedNumber = DalSessionManager.PHONE_STRIP_PATTERN.matcher(number).replaceAll("");
                        if (!strippedNumber.startsWith("+")) {
                            // Pre-pend the country code with the +
                            CountryCodeCache cc = CountryCodeCache.getInstance(appContext);
                            // The country is taken from the account's customer mobile. If no code
                            // is found, the number is queried without a prefix; for example, code
                            // "44" with "7700" gives "+447700".
                            String e164 = cc.getE164ForCountry(account.getCustomerMobile());
                            if (!TextUtils.isEmpty(e164)) {
                                strippedNumber = "+" + e164 + strippedNumber;
                            }
                        }

                        // Checked before the query so a cancelled task makes no further call.
                        if (isCancelled()) {
                            break;
                        }

                        DalWebQuery.QueryResult qr = DalWebQuery.getCallRate(account.getCustomerPassword(),
                                account.getPassword(), strippedNumber);
                        // publishProgress hands the pair to onProgressUpdate on the main thread,
                        // and the count rises only after a query was made.
                        publishProgress(new Pair<String, DalWebQuery.QueryResult>(number, qr));
                        updateCount++;

                        // Checked again after publishing, so cancellation stops the loop before
                        // the next number is stripped and looked up.
                        if (isCancelled()) {
                            break;
                        }
                    }
                }
            }
            return updateCount;
        }

        @Override
        protected void onPostExecute(Integer result) {
            loadFinished = true;
            if (callbacks != null) {
                callbacks.onCallFinished(getTag(), result);
            }
        }

        @Override
        @SafeVarargs
        protected final void onProgressUpdate(Pair<String, DalWebQuery.QueryResult>... progress) {
            if (callbacks != null) {
                callbacks.onNumberLoaded(progress[0]);
            }
        }

        @Override
        protected void onCancelled() {
            loadFinished = true;
            if (DalApplication.DEBUG) {
                String tag = TAG;
            }

            if (callbacks != null) {
                callbacks.onCallCancelled(getTag());
            }
        }

        @Override
        protected void onPreExecute() {
            if (callbacks != null) {
                callbacks.onCallStarted();
            }
        }
    }

    /**
     * Null while no activity is attached, so results arriving between detach and re-attach are
     * dropped. Every callback site checks for null.
     */
    private Callbacks callbacks;
    /**
     * The application context outlives the activity, so the background thread keeps no activity
     * reference.
     */
    private Context appContext;
    private CallRatesTask loadTask;
    private boolean loadFinished;


    /**
     * Numbers stored in the arguments are kept by the framework when the fragment is recreated.
     * onCreate reads them back from there.
     */
    public static CallRatesTaskFragment newInstance(ArrayList<String> numbers) {
        CallRatesTaskFragment frag = new CallRatesTaskFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("numbers", numbers);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Does nothing before onCreate has created the task. cancel(true) may also interrupt the
     * worker thread while it is inside a query.
     */
    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Called when the fragment is attached to its activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        boolean debug = DalApplication.DEBUG;

        try {
            // A cast failure is rethrown with a message naming the activity that lacks the
            // interface.
            callbacks =  (Callbacks)activity;
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CallRatesTaskFragment.Callbacks");
        }
    }

    /**
     * Creates and starts the load task for the numbers passed in the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean debug = DalApplication.DEBUG;

        // setRetainInstance(true) together with starting the task in onCreate means it starts once and survives
        // configuration changes.
        setRetainInstance(true);

        // Create and execute the load task
        ArrayList<String> numbers = getArguments().getStringArrayList("numbers");
        // getArguments() is null unless the fragment was built through newInstance, in which case
        // this line's caller throws. Because the instance is retained, onCreate runs once, so only
        // one task is started.
        loadTask = new CallRatesTask(numbers);
        loadTask.execute();
    }

    /**
     * Clears the callbacks so the task no longer reports to the activity.
     */
    @Override
    public void onDetach() {
        // Cleared before the activity goes away, so the task stops reporting to it.
        callbacks = null;
        super.onDetach();

        boolean debug = DalApplication.DEBUG;
    }
}
