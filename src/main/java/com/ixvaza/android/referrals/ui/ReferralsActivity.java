/*
 * Fetches the account's referral history in a background task and shows either the stats with a
 * list of referred users, or a message panel. loadReferrals runs on create and on each retry
 * click, and starts no task when offline. showReferrals runs on the main thread from
 * onPostExecute; it hides the progress bar and picks the stats or message panel from the result.
 * Amounts arrive as integers in hundredths and are divided by 100 before formatting.
 */
package com.ixvaza.android.referrals.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.http.DalWebQuery.QueryResult;
import com.ixvaza.android.http.DalWebQuery.WebQueryResponse;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.ReferralStats;
import com.ixvaza.android.model.ReferredUser;
import com.ixvaza.android.ui.CallbackActivity;

import java.util.ArrayList;

/**
 * Shows the account's referrals (referral_history): the credit earned by referring, the referrals
 * remaining, and each referred user with the credit awarded for them.
 */
public class ReferralsActivity extends CallbackActivity implements View.OnClickListener {

    /**
     * The most recently started task, kept so onDestroy can cancel it.
     */
    private ReferralsTask referralsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referrals_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.referrals_title);

        Button retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setOnClickListener(this);

        loadReferrals();
    }

    @Override
    protected void onDestroy() {
        if (referralsTask != null) {
            // cancel(false) does not interrupt a query already running, but a cancelled AsyncTask
            // calls onCancelled instead of onPostExecute, so showReferrals is not reached after
            // destroy.
            referralsTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retryButton) {
            loadReferrals();
        }
    }

    private void loadReferrals() {
        View msgLayout = findViewById(R.id.msgLayout);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // When offline, the message panel replaces the progress bar and no query is made; a retry
        // click runs this check again.
        if (!NetworkStateMonitor.isNetworkAvailable(this)) {
            progressBar.setVisibility(View.GONE);
            msgLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.msgTextView)).setText(R.string.no_connection_try_again);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            msgLayout.setVisibility(View.GONE);
            referralsTask = new ReferralsTask(getApplicationContext());
            referralsTask.execute();
        }
    }

    private void showReferrals(QueryResult result) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        View msgLayout = findViewById(R.id.msgLayout);
        View statsLayout = findViewById(R.id.referralStatsLayout);

        // A null result (no stored account), a failed response, or data of another type all lead
        // to the error panel; getErrorMessage receives the result's data, or null when there is no
        // result.
        if (result == null || !WebQueryResponse.SUCCESS.equals(result.response) || !(result.data instanceof ReferralStats)) {
            statsLayout.setVisibility(View.GONE);
            msgLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.msgTextView)).setText(DalWebQuery.getErrorMessage(this, result == null ? null : result.data));
            return;
        }

        // Credit earned is an integer in hundredths, so 1250 reaches amountFormat as 12.5.
        ReferralStats stats = (ReferralStats) result.data;
        msgLayout.setVisibility(View.GONE);
        statsLayout.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.creditEarnedTextView)).setText(
                DalAccount.amountFormat.format((double) stats.getCreditEarned() / 100.0));
        ((TextView) findViewById(R.id.remainingTextView)).setText(String.valueOf(stats.getRemaining()));

        // Copying into a new list gives the adapter a list of its own and turns a null referred
        // list into an empty one, which shows the no-referrals text.
        ArrayList<ReferredUser> referred = new ArrayList<>();
        if (stats.getReferred() != null) {
            referred.addAll(stats.getReferred());
        }
        findViewById(R.id.noReferralsTextView).setVisibility(referred.isEmpty() ? View.VISIBLE : View.GONE);
        ((ListView) findViewById(R.id.referredListView)).setAdapter(new ReferredAdapter(this, referred));
    }

    /**
     * Rows of referred users: name, state and credit awarded.
     */
    private static class ReferredAdapter extends ArrayAdapter<ReferredUser> {

        ReferredAdapter(Context context, ArrayList<ReferredUser> users) {
            super(context, R.layout.referrals_row, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView offers one; otherwise it inflates
            // referrals_row without attaching it, since the ListView adds the row itself.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.referrals_row, parent, false);
            ReferredUser user = getItem(position);
            ((TextView) view.findViewById(R.id.nameTextView)).setText(user.getName());
            // A completed call takes precedence over a sent message, and a user with neither is
            // shown as joined.
            int stateId = user.isCallComplete() ? R.string.referral_call_complete
                    : (user.isMsgSent() ? R.string.referral_msg_sent : R.string.referral_joined);
            ((TextView) view.findViewById(R.id.stateTextView)).setText(stateId);
            ((TextView) view.findViewById(R.id.amountTextView)).setText(
                    DalAccount.amountFormat.format((double) user.getAmountAwarded() / 100.0));
            return view;
        }
    }

    private class ReferralsTask extends AsyncTask<Void, Void, QueryResult> {

        private final Context appContext;

        ReferralsTask(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        protected QueryResult doInBackground(Void... voids) {
            DalAccount account = DalSessionManager.getInstance(appContext).getAccount();
            // With no stored account, no query is made and null goes to onPostExecute, which then
            // shows the error panel.
            if (account == null) {
                return null;
            }
            return DalWebQuery.getReferralHistory(account.getCustomerPassword(), account.getPassword(), null, null, 0);
        }

        @Override
        protected void onPostExecute(QueryResult result) {
            // The activity may be finishing before onDestroy has cancelled the task, so the views
            // are left untouched in that case.
            if (!isFinishing()) {
                showReferrals(result);
            }
        }
    }
}
