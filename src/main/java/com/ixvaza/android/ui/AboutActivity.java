/*
 * Shows a single-section list of application details and action rows, and reacts to taps on them.
 * onCreate puts a SectionedListAdapter, holding one AboutRowAdapter section, on the ListView, then
 * populateAboutRows fills it. Every refresh clears the rows and rebuilds them in a fixed order.
 * Taps on the version row increment versionTapCount, and the fifth tap rebuilds the list with
 * extra build and device rows. Other taps are dispatched by row title or value to copy a token,
 * open a web page through openUrl, or start the tour.
 */
package com.ixvaza.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.tour.ui.TourActivity;
import com.ixvaza.android.ui.util.SectionedListAdapter;
import com.ixvaza.android.util.GeneralUtil;
import com.ixvaza.android.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles display of application information fields.
 */
public class AboutActivity extends CallbackActivity implements AdapterView.OnItemClickListener {
    /**
     * The outer adapter given to the ListView; its positions and getItem results are what
     * onItemClick receives, so row lookups go through it rather than through rowAdapter.
     */
    private SectionedListAdapter listAdapter; // adapter for the list view
    /**
     * Backing section adapter whose contents populateAboutRows replaces; it starts empty and is
     * filled only after the ListView is attached.
     */
    private AboutRowAdapter rowAdapter;
    private ListView listView;
    /**
     * Starts at zero for each activity instance and is never reset, so once it reaches five the
     * extra rows stay for the life of this instance.
     */
    private int versionTapCount; // counts number of clicks on 'Version' row; five clicks unlocks current screen additional capabilities
/** Initializes action bar and fills ListView with app info. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        // Set up the action bar.
        Toolbar actionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBarToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.about);
        // The list passed here becomes the adapter's backing list, so add and clear on the adapter
        // change what getView indexes.
        rowAdapter = new AboutRowAdapter(this, R.layout.about_row, new ArrayList<AboutRow>());
        listAdapter = new SectionedListAdapter(this);
        listAdapter.addSection(getString(R.string.about_header_text), rowAdapter);
        listView = findViewById(R.id.aboutListView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(listAdapter);
        // Runs after setAdapter so the notifyDataSetChanged call at the end of populateAboutRows
        // reaches the attached list.
        populateAboutRows();
    }

    /**
     * Title shown above a value; a null title marks an action row whose value text is what
     * onItemClick matches against string resources.
     */
    private class AboutRow {
        private String title;
        private String value;

        public AboutRow(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }
    }

    /** Loads app properties into ListView. */
    private void populateAboutRows() {
        // Clearing first lets this run again after the fifth version tap without duplicating rows.
        rowAdapter.clear();
        rowAdapter.add(new AboutRow(getString(R.string.version_title_text), DalSessionManager.getVersionName(this)));
        // enabled by clicking version row 5 or more times
        if (versionTapCount >= 5) {
            // The build-time version name is held as a literal; the extra row appears only when it
            // differs from the name the session manager reports at runtime, so matching values
            // show a single version row.
            if (!"0.1.40".equals(DalSessionManager.getVersionName(this)))
                rowAdapter.add(new AboutRow(getString(R.string.version_title_text) + " (from BuildConfig)", "0.1.40"));
            rowAdapter.add(new AboutRow("versionCode", Integer.toString(DalSessionManager.getVersionCode(this))));
            // Same comparison for the numeric code: a runtime code equal to the literal adds only
            // the first versionCode row.
            if (19040 != DalSessionManager.getVersionCode(this))
                rowAdapter.add(new AboutRow("versionCode (from BuildConfig)", Integer.toString(19040)));
            // Formats a fixed epoch-millisecond timestamp in the device's locale and time zone,
            // showing date, year, time and an abbreviated month.
            String dateTimeToDisplay = DateUtils.formatDateTime(this, 1606782194653L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            rowAdapter.add(new AboutRow("Build Time", dateTimeToDisplay));
            int targetSdkVersion = PermissionUtil.getTargetSdkVersion(this);
            rowAdapter.add(new AboutRow("targetSdkVersion", Integer.toString(targetSdkVersion)));
            rowAdapter.add(new AboutRow("Device API level", "" + Build.VERSION.SDK_INT));
            // Build.SUPPORTED_ABIS exists only from API 21, so older devices skip this row.
            if (Build.VERSION.SDK_INT >= 21) // SDK version 21 = 'Lollipop'
                rowAdapter.add(new AboutRow("Device supported ABIs", "" + Arrays.asList(Build.SUPPORTED_ABIS).toString()));
            DalAccount account = DalSessionManager.getInstance(this).getAccount();
            // The token row needs a signed-in account; its value shows the account's customer
            // address, while onItemClick recognizes the row by its "Tap for FCM" title prefix.
            if (account != null)
                rowAdapter.add(new AboutRow("Tap for FCM device token of current user", account.getCustomerAddress()));
        }
        rowAdapter.add(new AboutRow(getString(R.string.website_title_text), "https://www.voiceapp.example"));
        // Null-titled rows render as single-line action entries; onItemClick finds them by
        // comparing their value with the same string resources.
        rowAdapter.add(new AboutRow(null, getString(R.string.terms_of_use_text)));
        rowAdapter.add(new AboutRow(null, getString(R.string.run_tour_text)));
        rowAdapter.add(new AboutRow(null, getString(R.string.help_text)));
        // Notifies the outer sectioned adapter, because that is the one the ListView observes.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Renders AboutRow items into the about_row layout, reusing convertView when the ListView
     * supplies one.
     */
    private class AboutRowAdapter extends ArrayAdapter<AboutRow> {
        private ArrayList<AboutRow> rows;
        /**
         * Largest measured row height seen so far, starting at zero; a freshly inflated view has
         * not been measured, so the value only grows once recycled views come back with real
         * measurements.
         */
        private int minRowHeight;

        public AboutRowAdapter(Context context, int textViewResourceId, ArrayList<AboutRow> rows) {
            super(context, textViewResourceId, rows);
            // Keeps its own reference to the backing list so getView can index it directly by
            // position.
            this.rows = rows;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.about_row, parent, false);
            }
            AboutRow row = rows.get(position);
            if (row != null) {
                TextView topTextView = (TextView) convertView.findViewById(R.id.topText);
                TextView bottomTextView = (TextView) convertView.findViewById(R.id.bottomText);
                if (topTextView != null) {
                    // Title-less rows hide the top text and get the tallest height recorded so
                    // far, so action rows do not shrink below the two-line rows.
                    if (row.getTitle() == null) {
                        topTextView.setVisibility(View.GONE);
                        convertView.setMinimumHeight(minRowHeight);
                    } else {
                        topTextView.setText(row.getTitle());
                        topTextView.setVisibility(View.VISIBLE);
                    }
                }
                if (bottomTextView != null) {
                    bottomTextView.setText(row.getValue());
                }
            }
            // Updated after binding from the view's last measurement; e.g. if rows measured 0 and
            // then 96 pixels, later title-less rows get a minimum of 96.
            minRowHeight = Math.max(minRowHeight, convertView.getMeasuredHeight());
            return convertView;
        }
    }
/** Handles taps on the about rows. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        AboutRow aboutRow = (AboutRow) listAdapter.getItem(pos);
        // Title checks come first and test for null because action rows have null titles; the
        // later branches compare values instead.
        if ((aboutRow.getTitle() != null) && (aboutRow.getTitle().equals(getString(R.string.version_title_text)))) {
            // Counts only taps on the version row; after four earlier taps this one makes five and
            // triggers a single rebuild, and further taps just keep counting.
            versionTapCount++;
            if (versionTapCount == 5) // enable all entries upon fifth click
                populateAboutRows();
        } else if ((aboutRow.getTitle() != null) && aboutRow.getTitle().startsWith("Tap for FCM")) {
            DalAccount account = DalSessionManager.getInstance(this).getAccount();
            if (account != null) {
                // A missing registration id is shown and copied as the text "null" rather than
                // passing null on.
                String token = ((account.getGcmRegId() == null) ? "null" : account.getGcmRegId());
                // Hands the token to onCallError inherited from CallbackActivity before copying
                // it.
                onCallError(token);
                GeneralUtil.copyToClipboard(this, "FCM token", token);
                Toast.makeText(this, "FCM token copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        } else if (aboutRow.getValue().equals("https://www.voiceapp.example"))
            openUrl("https://www.voiceapp.example");
        else if (aboutRow.getValue().equals(getString(R.string.terms_of_use_text)))
            openUrl("https://www.voiceapp.example/about/legal/");
        else if (aboutRow.getValue().equals(getString(R.string.run_tour_text))) {
            // The tour opens as a separate activity with no connectivity check, unlike the web
            // rows routed through openUrl.
            Intent launchActivity = new Intent(this, TourActivity.class);
            startActivity(launchActivity);
        } else if (aboutRow.getValue().equals(getString(R.string.help_text)))
            openUrl("https://www.voiceapp.example/help/mobile");
    }
/** Uses intent to open browser for the given URL. */
    private void openUrl(String url) {
        // When offline, reports the no-network message through onCallFailed and returns before any
        // intent is built.
        if (!NetworkStateMonitor.isNetworkAvailable(this)) {
            onCallFailed(R.string.no_network_available_msg);
            return;
        }
        Uri peerPagePathUri = Uri.parse(url);
        Intent peerPageIntent = new Intent(Intent.ACTION_VIEW, peerPagePathUri);
        // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for the
        // URI; the catch turns that, or any other failure, into a short toast.
        try {
            startActivity(peerPageIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.unable_to_launch_browser, Toast.LENGTH_SHORT).show();
        }
    }
}
