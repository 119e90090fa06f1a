/*
 * Shows the signed-in account's details and actions as a sectioned list and routes taps to the
 * screens that change them. onStart rebuilds the list through populateAccountRows and registers
 * accountReceiver for account-updated broadcasts, which rebuild it again. onStop unregisters the
 * receiver, so it is live only between start and stop. Each row binds its own view, and
 * AccountAdapter reports two view types so plain and extended rows keep separate layouts.
 * addBalancePending is set when the purchase screen opens and survives recreation through saved
 * state; on the next onStart it triggers a single DalUpdateService refresh.
 */
package com.ixvaza.android.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.DalUpdateService;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.ServiceLauncher;
import com.ixvaza.android.callerid.ui.CallerIdAddActivity;
import com.ixvaza.android.callerid.ui.CallerIdConfirmActivity;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.credits.ui.CreditHistoryActivity;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.ui.util.SectionedListAdapter;
import com.ixvaza.android.util.GeneralUtil;

import java.util.ArrayList;

/**
 * Handles account information.
 */
public class AccountActivity extends CallbackActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public static final String TAG = AccountActivity.class.getSimpleName();
    /**
     * Created once in onCreate and reused by every onStart/onStop register and unregister pair.
     */
    private BroadcastReceiver accountReceiver;
    /**
     * True between opening the purchase screen and the next onStart; restored from the
     * "add_balance" key when the activity is recreated.
     */
    private boolean addBalancePending;
    /**
     * Replaced by a new instance on every populateAccountRows call, so onItemClick always reads
     * the list currently shown.
     */
    private SectionedListAdapter listAdapter;
    private ListView listView;
    /**
     * Static, so the tallest measured row height is shared by all instances of this activity and
     * kept for the life of the process; it only grows.
     */
    private static int maxRowHeight = 0;

    /** Initializes the activity and creates a BroadcastReceiver to handle account updates. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);
        androidx.appcompat.widget.Toolbar actionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBarToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.account);
        listView = findViewById(R.id.accountListView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // A fresh launch has no saved state and starts with no pending refresh.
        addBalancePending = (savedInstanceState == null ? false : savedInstanceState.getBoolean("add_balance"));
        // onReceive runs on the main thread for a receiver registered without a handler, so it can
        // rebuild the list views directly.
        accountReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                populateAccountRows();
            }
        };
    }
    /** Fill Account activity with corresponding fields of current Account. */
    private void populateAccountRows() {
        // A new adapter on each call discards the old rows; with no account it stays empty and the
        // list shows nothing.
        listAdapter = new SectionedListAdapter(this);
        DalSessionManager manager = DalSessionManager.getInstance(this);
        DalAccount account = manager.getAccount();
        if (account != null) {
            AccountAdapter accountRowAdapter = new AccountAdapter(this, new ArrayList<AccountRow>());
            listAdapter.addSection(getString(R.string.account_info_header_text), accountRowAdapter);
            accountRowAdapter.addRow(new AccountRow(getString(R.string.name_text), account.getCustomerFullName()));
            // Caller ID rows follow three cases. A set title is shown with a tap-to-change hint.
            // No title and no secondary key shows a not-specified placeholder with a tap-to-add
            // hint. No title but a secondary key adds no caller ID row here, leaving only the
            // pending row below.
            if (!TextUtils.isEmpty(account.getCustomerTitle())) {
                String callerId = account.getCustomerTitle();
                String subtext = getString(R.string.tap_to_change_text);
                accountRowAdapter.addRow(new ExtendedAccountRow(getString(R.string.caller_id_text), callerId, subtext));
            } else if (TextUtils.isEmpty(account.getCustomerSecondaryKey())) {
                String callerId = getString(R.string.caller_id_not_specified_text);
                String subtext = getString(R.string.tap_to_add_text);
                accountRowAdapter.addRow(new ExtendedAccountRow(getString(R.string.caller_id_text), callerId, subtext));
            }
            // The pending row appears when the secondary key is set and differs from the title;
            // e.g. title "A" and key "B" show both rows, while title and key both "A" show only
            // the caller ID row.
            if (!TextUtils.isEmpty(account.getCustomerSecondaryKey()) && !account.getCustomerSecondaryKey().equals(account.getCustomerTitle())) {
                String pendingCallerId = account.getCustomerSecondaryKey();
                String subtext = getString(R.string.tap_to_confirm_text);
                accountRowAdapter.addRow(new ExtendedAccountRow(getString(R.string.pending_caller_id_text), pendingCallerId, subtext));
            }
            accountRowAdapter.addRow(new AccountRow(getString(R.string.email_text), account.getCustomerAddress()));
            // Only DAL_AUTH accounts get the change-password action row.
            if (account.getType().equals(DalAccount.Type.DAL_AUTH))
                accountRowAdapter.addRow(new AccountRow(null, getString(R.string.change_password_option)));
            if (!TextUtils.isEmpty(account.getCustomerDisplayName())) {
                String title = getString(R.string.referral_code_text);
                String bottomText = getString(R.string.referral_code_subtext);
                accountRowAdapter.addRow(new ExtendedAccountRow(title, account.getCustomerDisplayName(), bottomText));
            }
            // Status is treated as an amount in hundredths and clamped at zero; e.g. 1250 becomes
            // 12.5 before amountFormat formats it, and -300 shows as zero.
            int creditAmount = (account.getCustomerStatus() < 0 ? 0 : account.getCustomerStatus());
            String creditAmountStr = DalAccount.amountFormat.format((double) creditAmount / 100.0) + " " + '\u00D0'; // '\u00D0' is Eth symbol (Ð)
            accountRowAdapter.addRow(new AccountRow(getString(R.string.balance_text), creditAmountStr));
            // Pending balance uses the same hundredths conversion but is shown only when positive,
            // so no clamping is needed.
            if (account.getCustomerLevel() > 0) { // non-zero to display
                creditAmountStr = DalAccount.amountFormat.format((double) account.getCustomerLevel() / 100.0) + " " + '\u00D0'; // \u00D0 is Eth symbol (Ð)
                accountRowAdapter.addRow(new AccountRow(getString(R.string.pending_balance_text), creditAmountStr));
            }
            // Null-titled action rows; onItemClick recognizes them by comparing their value with
            // these same resources.
            accountRowAdapter.addRow(new AccountRow(null, getString(R.string.purchase_dii_coins_text)));
            accountRowAdapter.addRow(new AccountRow(null, getString(R.string.dii_coin_history_text)));
            accountRowAdapter.addRow(new AccountRow(null, getString(R.string.action_log_out)));
        }
        // The adapter must be set again because a new SectionedListAdapter is created on every
        // call.
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Row with a third line of hint text, drawn from its own layout and reported as view type 1 so
     * it is never handed a recycled plain-row view.
     */
    private class ExtendedAccountRow extends AccountRow {
        private String subText;

        public ExtendedAccountRow(String title, String value, String subText) {
            super(title, value);
            this.subText = subText;
        }

        @Override
        public View bindView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.account_info_extended_row, parent, false);
            }
            TextView topTextView = (TextView) convertView.findViewById(R.id.topTextView);
            TextView bottomTextView = (TextView) convertView.findViewById(R.id.bottomTextView);
            TextView subTextView = (TextView) convertView.findViewById(R.id.subTextView);
            if (topTextView != null)
                topTextView.setText(getTitle());
            if (bottomTextView != null) {
                bottomTextView.setText(getValue());
                // Monospace applies only when the title text equals this exact literal, not the
                // resource string the row was built from.
                if (getTitle().equals("Referral Code"))
                    bottomTextView.setTypeface(Typeface.MONOSPACE);
            }
            if (subTextView != null)
                subTextView.setText(getSubText());
            return convertView;
        }

        public String getSubText() {
            return subText;
        }

/** Returns view type 1. */
        @Override
        public int getViewType() {
            // Must differ from AccountRow's 0 and stay below getViewTypeCount, so the ListView
            // recycles views only between rows that share a layout.
            return 1;
        }
    }
/** Row with a title and a value. */
    private class AccountRow {
        private String title;
        private String value;

        public AccountRow(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Base binding for two-line rows; subclasses override it with their own layout, and a
         * supplied convertView comes from a row of the same view type.
         */
        public View bindView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.account_info_row, parent, false);
            }
            TextView topTextView = (TextView) convertView.findViewById(R.id.topTextView);
            TextView bottomTextView = (TextView) convertView.findViewById(R.id.bottomTextView);
            if (topTextView != null) {
                // Title-less action rows hide the top text and take at least the tallest height
                // measured so far, so they do not collapse to a short single line.
                if (getTitle() == null) {
                    topTextView.setVisibility(View.GONE);
                    convertView.setMinimumHeight(maxRowHeight);
                } else {
                    topTextView.setText(getTitle());
                    topTextView.setVisibility(View.VISIBLE);
                }
            }
            if (bottomTextView != null)
                EmojiSpans.setEmojiText(AccountActivity.this, bottomTextView, getValue());
            // A freshly inflated view reports zero until laid out, so the recorded maximum rises
            // only as recycled views return with real measurements.
            maxRowHeight = Math.max(maxRowHeight, convertView.getMeasuredHeight());
            return convertView;
        }
 /** Returns view type 0. */
        public int getViewType() {
            return 0;
        }
    }

/** Adapter for contents of account activity. */
    private class AccountAdapter extends BaseAdapter {
        /**
         * Backing list supplied by the caller; addRow appends without notifying, so
         * populateAccountRows notifies once after all rows are built.
         */
        private ArrayList<AccountRow> rows;

        public AccountAdapter(Context context, ArrayList<AccountRow> rows) {
            this.rows = rows;
        }

        public void addRow(AccountRow row) {
            rows.add(row);
        }

        public int getCount() {
            return rows.size();
        }

        public Object getItem(int i) {
            // Out-of-range positions return null instead of throwing.
            if ((i < 0) || (i >= rows.size()))
                return (null);
            return rows.get(i);
        }

        public long getItemId(int i) {
            // The position doubles as the item id.
            return (i);
        }

/** Returns view type for row; two types in current adapter. */
        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions return -1, which AdapterView treats as ITEM_VIEW_TYPE_IGNORE,
            // so such views are not recycled.
            return (((position < 0) || (position >= rows.size())) ? -1 : rows.get(position).getViewType());
        }

/** Two view types in current adapter. */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
/** Returns the view for the current row, bound by the row itself. */
        public View getView(int i, View view, ViewGroup viewGroup) {
            AccountRow row = rows.get(i);
            // Binding is delegated to the row so each subclass chooses its layout; a null entry
            // returns the recycled view unchanged.
            return (row == null ? view : row.bindView(view, viewGroup));
        }
    }

    /** Handlers for click events in account activity. */
    @Override
    @SuppressLint("NewApi")
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Taps on items that are not account rows do nothing.
        if (listAdapter.getItem(pos) instanceof AccountRow) {
            AccountRow accountRow = (AccountRow) listAdapter.getItem(pos);
            // Title comparisons come first and guard against null because action rows have null
            // titles; the value comparisons below run only for rows no earlier branch matched.
            if ((accountRow.getTitle() != null) && accountRow.getTitle().equals(getString(R.string.name_text))) {
                // Screens that edit the account check connectivity first and show the no-network
                // message instead of opening.
                if (!NetworkStateMonitor.isNetworkAvailable(this)) {
                    onCallFailed(R.string.no_network_available_msg);
                    return;
                }
                Intent launchActivity = new Intent(this, ChangeNameActivity.class);
                startActivity(launchActivity);
            } else if (getString(R.string.caller_id_text).equals(accountRow.getTitle())) {
                DalAccount account = DalSessionManager.getInstance(this).getAccount();
                if (account != null) {
                    Intent launchActivity = new Intent(this, CallerIdAddActivity.class);
                    startActivity(launchActivity);
                }
            } else if (getString(R.string.pending_caller_id_text).equals(accountRow.getTitle())) {
                DalAccount account = DalSessionManager.getInstance(this).getAccount();
                if (account != null) {
                    Intent launchActivity = new Intent(this, CallerIdConfirmActivity.class);
                    startActivity(launchActivity);
                }
            } else if ((accountRow.getTitle() != null) && accountRow.getTitle().equals(getString(R.string.email_text))) {
                if (!NetworkStateMonitor.isNetworkAvailable(this)) {
                    onCallFailed(R.string.no_network_available_msg);
                    return;
                }
                Intent launchActivity = new Intent(this, ChangeEmailAddressActivity.class);
                startActivity(launchActivity);
            } else if (accountRow.getValue().equals(getString(R.string.change_password_option))) {
                if (!NetworkStateMonitor.isNetworkAvailable(this)) {
                    onCallFailed(R.string.no_network_available_msg);
                    return;
                }
                Intent launchActivity = new Intent(this, ChangePasswordActivity.class);
                startActivity(launchActivity);
            } else if (getString(R.string.referral_code_text).equals(accountRow.getTitle())) {
                DalAccount account = DalSessionManager.getInstance(this).getAccount();
                if (account != null) {
                    // The toast appears only when the display name is non-empty and
                    // copyToClipboard reports success; an empty code skips the copy entirely.
                    if ((TextUtils.isEmpty(account.getCustomerDisplayName())) ? false : GeneralUtil.copyToClipboard(this, "VoiceApp Referral Code", account.getCustomerDisplayName()))
                        Toast.makeText(this, R.string.referral_code_copied, Toast.LENGTH_SHORT).show();
                }
            } else if (accountRow.getValue().equals(getString(R.string.purchase_dii_coins_text))) {
                if (!NetworkStateMonitor.isNetworkAvailable(this)) {
                    onCallFailed(R.string.no_network_available_msg);
                    return;
                }
                // Set before launching, so that when this activity starts again after the purchase
                // screen, onStart requests a balance refresh.
                addBalancePending = true;
                Intent launchActivity = new Intent(this, AddToBalanceActivity.class);
                startActivity(launchActivity);
            } else if (getString(R.string.dii_coin_history_text).equals(accountRow.getValue())) {
                // Credit history opens without a connectivity check, unlike the purchase and edit
                // screens.
                Intent launchActivity = new Intent(this, CreditHistoryActivity.class);
                startActivity(launchActivity);
            } else if (accountRow.getValue().equals(getString(R.string.action_log_out)))
                confirmLogout();
        }
    }
/** Copies email address to the clipboard on long tap. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        if (listAdapter.getItem(pos) instanceof AccountRow) {
            AccountRow accountRow = (AccountRow) listAdapter.getItem(pos);
            // Only the email row consumes the long tap, returning true even when nothing was
            // copied; every other row returns false so normal click handling continues.
            if (getString(R.string.email_text).equals(accountRow.getTitle())) {
                DalAccount account = DalSessionManager.getInstance(this).getAccount();
                if ((account != null) && !TextUtils.isEmpty(account.getCustomerAddress()))
                    GeneralUtil.copyToClipboard(this, "VoiceApp email", account.getCustomerAddress());
                return (true);
            }
        }
        return (false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending flag so a recreated activity still refreshes after the purchase
        // screen.
        outState.putBoolean("add_balance", addBalancePending);
    }
/** Registers accountReceiver and populates account activity view. */
    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilding before registering shows current account data at once; later changes arrive
        // through the broadcast.
        populateAccountRows();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvaza.android.ACTION_ACCOUNT_UPDATED");
        // Must be matched by the unregisterReceiver call in onStop; together they keep updates
        // flowing only while the activity is started.
        registerReceiver(accountReceiver, intentFilter);
        if (addBalancePending) {
            // Starts DalUpdateService through ServiceLauncher, passing true for the
            // exclude_call_history and exclude_owned_sticker_list extras.
            Intent refreshIntent = new Intent(this, DalUpdateService.class);
            refreshIntent.putExtra("exclude_call_history", true);
            refreshIntent.putExtra("exclude_owned_sticker_list", true);
            ServiceLauncher.startServiceSafely(this, refreshIntent);
        }
        // Cleared unconditionally, so the refresh runs at most once per trip to the purchase
        // screen.
        addBalancePending = false;
    }
/** Unregisters accountReceiver. */
    @Override
    protected void onStop() {
        // Unregisters before super.onStop, undoing the registration made in every onStart.
        unregisterReceiver(accountReceiver);
        super.onStop();
    }
}
