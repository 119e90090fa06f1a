package com.ixvaza.android.rates;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.util.CountryCodeCache;

/**
 * Looks up call rates asynchronously in the background and notifies a listener.
 * Only one lookup runs at a time; while one is running, only the most recently
 * requested number is kept and looked up once the running lookup finishes.
 */
public class NumberLookup {
    private String pendingNumber = null;
    private boolean busy = false;
    private LookupListener listener;
    private Context context;


    public NumberLookup(LookupListener listener, Context context) {
        this.listener = listener;
        this.context  = context.getApplicationContext();
    }


    /**
     * Marks the lookup as busy before starting the task, then clears the pending number so that it
     * is looked up only once.
     */
    private void runPendingLookup() {
        if (pendingNumber != null) {
            busy = true;
            new LookupTask().execute(pendingNumber);
            pendingNumber = null;
        }
    }


    /**
     * Each call overwrites the pending number. If "1", "12" and "123" are requested while "1" is
     * being looked up, only "123" runs next.
     */
    public void lookup(String number) {
        pendingNumber = number;

        if (!busy) {
            runPendingLookup();
        }
    }


    public void setListener(LookupListener listener) {
        this.listener = listener;
    }


    public interface LookupListener {
        public void onLookupFinished(String lookupNumber, DalWebQuery.QueryResult result);
    }


    private class LookupTask extends AsyncTask<String, Void, LookupResult> {
        @Override
        protected LookupResult doInBackground(String... number) {
            DalAccount account = DalSessionManager.getInstance(context).getAccount();

            if (account == null) {
                return null;
            }

            StringBuilder compoundNumber = new StringBuilder();

            // prefix numbers without a leading "+" with the account's country code
            if (!number[0].startsWith("+")) {
                String e164 = CountryCodeCache.getInstance(context).getE164ForCountry(account.getCustomerMobile());
                if ((e164 != null) && (e164.length() != 0)) {
                    compoundNumber.append("+").append(e164);
                }
            }

            compoundNumber.append(number[0]);

            if (DalApplication.DEBUG) {
                String message = Thread.currentThread() + " Looking up: " + compoundNumber + " for input number: " + number[0];
            }

            DalWebQuery.QueryResult result = DalWebQuery.getCallRate(account.getCustomerPassword(), account.getPassword(), compoundNumber.toString());

            LookupResult lookupResult = new LookupResult();
            // The listener receives the number as typed, not the prefixed one, so it can match the
            // result to its own request.
            lookupResult.number = number[0];
            lookupResult.response = result;

            return lookupResult;
        }

        @Override
        protected void onPostExecute(LookupResult result) {
            // The next pending lookup is started before the listener is notified, also after a
            // lookup that had no account to run with.
            busy = false;
            runPendingLookup();

            if (result != null) {
                if (listener != null) {
                    listener.onLookupFinished(result.number, result.response);
                } else {
                    boolean debug = DalApplication.DEBUG;
                }
            }
        }
    }


    private class LookupResult {
        private String number;
        private DalWebQuery.QueryResult response;
    }
}
