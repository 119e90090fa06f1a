/*
 * Shows one call record, taken from the launching intent's "dal_call_details" extra, as a
 * sectioned list of rows, and lets the user redial the other party or delete the record through
 * the web service. onCreate builds the adapters, wires the two buttons to onClick and calls
 * displayCallDetails, which fills a DetailsAdapter and wraps it in a section of a
 * SectionedListAdapter. Redial picks the remote party from the call direction and passes this
 * activity to it as a PhoneVisitor, so the soft phone or POTS visit method places the call. Delete
 * runs from showDeleteConfirmation through the confirmation dialog to onConfirmClick, which starts
 * an asynchronous hide request whose reply reaches DeleteHandler. The handler lives in a static
 * field so that an instance recreated after a configuration change can reattach to it and show its
 * progress again. Up navigation goes to the activity named in the intent's parent class name extra
 * when that class can be loaded.
 */
package com.ixvaza.android.calllogs.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.NetworkStateMonitor;
import com.ixvaza.android.R;
import com.ixvaza.android.calllogs.CallLogUtils;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCallDetails;
import com.ixvaza.android.model.DalRate;
import com.ixvaza.android.ui.CallbackActivity;
import com.ixvaza.android.ui.util.ConfirmationDialogFragment;
import com.ixvaza.android.ui.util.SectionedListAdapter;
import com.ixvaza.android.util.AdHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves two roles: it is the click listener for the delete and redial buttons registered in
 * onCreate, and it is the PhoneVisitor that redialCall passes to the remote party.
 */
public class CallDetailsActivity extends CallbackActivity implements View.OnClickListener,
                                                                     DalCallDetails.PhoneVisitor {
    public static final String TAG = CallDetailsActivity.class.getSimpleName();

    // Static variables used to survive a configuration change while a delete request is pending
    private static DeleteHandler pendingDeleteHandler = null;

    /**
     * Stays null when the extra is missing; redialCall then does nothing, showDeleteConfirmation
     * opens no dialog and the list shows an empty section.
     */
    private DalCallDetails callDetails;
    /**
     * Wraps detailsAdapter in one titled section; this is the adapter listView actually shows.
     */
    private SectionedListAdapter sectionAdapter;
    private DetailsAdapter detailsAdapter;
    private ListView listView;
    /**
     * Shown while a delete is pending. DeleteHandler dismisses it on reply, and onDestroy
     * dismisses it when this instance goes away; a reattaching instance shows a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Null when AdHelper.createBannerAd gives no banner, so every lifecycle call on it is guarded.
     */
    private AdView adView;

    /**
     * Connectivity is checked first, so an offline user gets the no-network message even without a
     * record. Online, the dialog opens only for a record with a non-empty uuid, and that uuid is
     * what onConfirmClick later sends as the record to hide.
     */
    private void showDeleteConfirmation() {
        boolean online = NetworkStateMonitor.isNetworkAvailable(CallDetailsActivity.this);
        if (!online) {
            onCallFailed(R.string.no_network_available_msg);
        } else if (callDetails != null) {
            String uuid = callDetails.getUuid();
            if (uuid != null && uuid.length() > 0) {
                // Show confirmation dialog with accompanying msg resource ID value.
                ConfirmationDialogFragment
                        .newStringResIdInstance(ConfirmationDialogFragment
                                        .ConfirmationType.DELETE_CALL_RECORD,
                                uuid,
                                R.string.call_delete_confirmation_msg)
                        .show(getSupportFragmentManager(),"confirmation_dialog_fragment");
            }
        }
    }

    /**
     * Clears the rows first, then adds them in a fixed order: date, from, to, duration, rate,
     * cost, and a status row only for abnormal calls. A null record still adds the section, but it
     * holds no rows.
     */
    private void displayCallDetails(DalCallDetails callDetails) {
        long time = System.currentTimeMillis();
        if (DalApplication.DEBUG) {
            String message = "displayCallDetails() for call: " + callDetails;
        }

        detailsAdapter.clearRows();
        if (callDetails != null) {
             DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
             DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
             // getBeganTime is in seconds while the formatters take milliseconds, hence the factor
             // 1000. The same instant is formatted twice: once as a long date, and once as a time
             // of day following the device's 12/24-hour setting.
             String format = dateFormat.format(callDetails.getBeganTime() * 1000L);
             String format2 = timeFormat.format(callDetails.getBeganTime() * 1000L);
             String string = getString(R.string.date_title_text);
             detailsAdapter.addRow(new DateRow(string, format, format2));

            // From phone number
            DalCallDetails.Phone phone = callDetails.getFromPhone();
            // A party for which CallLogUtils.isIncomingSoftPhone returns true gets no row. A POTS
            // phone gets a row with flag and description, and any other phone kind gets a plain
            // text row.
            if (phone != null && !CallLogUtils.isIncomingSoftPhone(this, phone)) {
                String string2 = getString(R.string.from_title_text);
                if (phone instanceof DalCallDetails.PotsPhone) {
                    DalCallDetails.PotsPhone potsPhone =
                            (DalCallDetails.PotsPhone) phone;
                    detailsAdapter.addRow(new PotsPhoneRow(string2,
                                             potsPhone.getCc(),
                                             potsPhone.getFormatted(),
                                             potsPhone.getDescription()));
                } else {
                    detailsAdapter.addRow(new SimpleRow(string2, phone.getFormatted()));
                }
            }

            // To phone number
            phone = callDetails.getToPhone();
            // Same rules as the From row, applied to the called party.
            if (phone != null && !CallLogUtils.isIncomingSoftPhone(this, phone)) {
                String string3 = getString(R.string.to_title_text);
                if (phone instanceof DalCallDetails.PotsPhone) {
                    DalCallDetails.PotsPhone potsPhone2 =
                            (DalCallDetails.PotsPhone) phone;
                    detailsAdapter.addRow(new PotsPhoneRow(string3,
                                             potsPhone2.getCc(),
                                             potsPhone2.getFormatted(),
                                             potsPhone2.getDescription()));
                } else {
                    detailsAdapter.addRow(new SimpleRow(string3, phone.getFormatted()));
                }
            }

            // Duration
            long callDuration = callDetails.getDuration(); // in seconds
            String durationText = getString(R.string.duration_title_text);
            // Duration is in whole seconds, split into unpadded hours and two-digit minutes and
            // seconds. For 3725 s: 3725/3600 = 1, (3725%3600)/60 = 2 and 3725%60 = 5, shown as
            // 1:02:05.
            String format3 = String.format(Locale.getDefault(), "%d:%02d:%02d",
                    callDuration / 3600,
                    (callDuration % 3600) / 60,
                    callDuration % 60);
            detailsAdapter.addRow(new SimpleRow(durationText, format3));

            // Rate
            String rateText = getString(R.string.rate_title_text);
            String rateStr = DalRate.formatPrice(this, callDetails.getRate());
            DetailRow rateRow = new SimpleRow(rateText, rateStr);
            detailsAdapter.addRow(rateRow);

            // Cost
            String costText = getString(R.string.cost_title_text);
            // The charge is divided by 100.0 before formatting, so a stored 250 is formatted as
            // 2.5 through DalAccount.amountFormat, and the currency sign is appended after a
            // space.
            String amountStr = DalAccount.amountFormat.format(callDetails.getCharge() / 100.0D) + " Ð";
            DetailRow costRow = new SimpleRow(costText, amountStr);
            detailsAdapter.addRow(costRow);

            // Call failure indicator
            String callClass = callDetails.getTermClass();
            // A null class or "normal" (any case) adds no status row. Any class not matched below
            // is shown with the generic failed text.
            if (callClass != null && !callClass.equalsIgnoreCase("normal")) {
                String callClassTitle = getString(R.string.call_status_title_text);

                final String callStatusStr;

                if (callClass.equalsIgnoreCase("special")) {
                    callStatusStr = getString(R.string.call_term_class_special);
                } else if (callClass.equalsIgnoreCase("busy")) {
                    callStatusStr = getString(R.string.call_term_class_busy);
                } else if (callClass.equalsIgnoreCase("no_answer")) {
                    callStatusStr = getString(R.string.call_term_class_no_answer);
                } else if (callClass.equalsIgnoreCase("number_error")) {
                    callStatusStr = getString(R.string.call_term_class_number_error);
                } else if (callClass.equalsIgnoreCase("error")) {
                    callStatusStr = getString(R.string.call_term_class_error);
                } else if (callClass.equalsIgnoreCase("failed")) {
                    // Only the "failed" class gets a reason suffix, and only for serviceError or
                    // serviceTimeout; a null or other reason leaves the plain failed text.
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(R.string.call_term_class_failed));
                    String callReason = callDetails.getTermReason();
                    if (callReason != null) {
                        if (callReason.equalsIgnoreCase("serviceError")) {
                            sb.append(" - ");
                            sb.append(getString(R.string.call_term_reason_service_error));
                        } else if (callReason.equalsIgnoreCase("serviceTimeout")) {
                            sb.append(" - ");
                            sb.append(getString(R.string.call_term_reason_service_timeout));
                        }
                    }
                    callStatusStr = sb.toString();
                } else {
                    callStatusStr = getString(R.string.call_term_class_failed);
                }

                DetailRow dalRow = new SimpleRow(callClassTitle, callStatusStr);
                detailsAdapter.addRow(dalRow);
            }
        }

        detailsAdapter.notifyDataSetChanged();
        // Each call of this method adds another section. onCreate calls it once, so the list shows
        // a single details section.
        sectionAdapter.addSection(getString(R.string.call_details_header_text), detailsAdapter);
        sectionAdapter.notifyDataSetChanged();

        // Both adapters are filled before being attached, so the first layout already sees every
        // row.
        listView.setAdapter(sectionAdapter);
        if (DalApplication.DEBUG) {
            String message = "displayCallDetails() time: " +
                    (System.currentTimeMillis() - time);
        }
    }

    /**
     * The remote party is the callee for outgoing calls and the caller for any other direction.
     * accept receives this activity as the visitor, and visitSoftPhone or visitPotsPhone then
     * places the call. A null record or a null party does nothing.
     */
    private void redialCall() {
        if (callDetails != null) {
            DalCallDetails.Phone remotePhone;
            CallLogUtils.CallDirection direction =
                    CallLogUtils.getCallDirection(this, callDetails);
            if (direction.equals(CallLogUtils.CallDirection.OUTGOING)) {
                remotePhone = callDetails.getToPhone();
            } else {
                remotePhone = callDetails.getFromPhone();
            }

            if (remotePhone != null) {
                remotePhone.accept(this);
            }
        }
    }

    /***
     * Creates an Intent from the intent 'extra' field that was added when the activity
     * which spawned this one was created.
     *
     * @return the parent intent, or null if none was specified or the class is unknown
     */
    public Intent createParentActivityIntent() {
        // The class named by the parent_class_name extra is loaded by reflection and becomes the
        // intent's target. A missing extra or an unknown class name leaves null, and both
        // parent-intent getters then fall back to the default parent.
        Intent parentActivityIntent = null;
        Intent creatingIntent = getIntent();
        String parentClassName = creatingIntent.getStringExtra("parent_class_name");
        if (DalApplication.DEBUG) {
            String message = "createParentActivityIntent() - " +
                    "parentClassName: " + (parentClassName == null ? "non specified" : parentClassName);
            try {
                if (parentClassName != null) {
                    Class clazz = Class.forName(parentClassName);
                    parentActivityIntent = new Intent(this, clazz);
                }
            } catch (ClassNotFoundException cnfe) {
                String error = "createParentActivityIntent() - " + cnfe;
            }
        } else {
            try {
                if (parentClassName != null) {
                    Class clazz = Class.forName(parentClassName);
                    parentActivityIntent = new Intent(this, clazz);
                }
            } catch (ClassNotFoundException cnfe) {
                if (DalApplication.DEBUG) {
                    String error = "createParentActivityIntent() - " + cnfe;
                }
            }
        }

        return parentActivityIntent;
    }

    /***
     * Redials a soft phone (VoIP) party by its contact id.
     */
    @Override
    public void visitSoftPhone(DalCallDetails.SoftPhone phone) {
        // A soft phone is redialled by its user id. A null or empty id shows the missing-info
        // message instead of starting a call, and unlike the POTS path this screen stays open.
        if (phone != null) {
            final String contactId = phone.getUser();
            if (DalApplication.DEBUG) {
                String message = "soft phone redial: " + contactId;
            }
            if (contactId == null || contactId.length() == 0) {
                onCallFailed(R.string.call_redial_missing_info_msg);
            } else {
                if (DalApplication.DEBUG) {
                    String message = "calling contactId: " + contactId;
                }
                onCallStarted("", phone.getFormatted(), contactId);
            }
        }
    }

    /***
     * Returns the parent named by the launching intent, falling back to the default.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        // The parent named by the launcher takes precedence; the superclass default is used only
        // when that parent is absent or cannot be loaded.
        Intent ourParent = createParentActivityIntent();
        if (ourParent != null) {
            return ourParent;
        }
        return super.getSupportParentActivityIntent();
    }

    /***
     * Called when the user confirms the dialog in which they were prompted to delete
     * a call record from the call logs of the remote web service.
     */
    @Override
    public void onConfirmClick(
            androidx.fragment.app.DialogFragment fragment,
            ConfirmationDialogFragment.ConfirmationType confType,
            Object data,
            Object msg) {
        if (DalApplication.DEBUG) {
            String message = "onConfirmClick() - confType: " + confType
                + " msg: " + msg
                + " data: " + data;
        }

        if (confType == ConfirmationDialogFragment.ConfirmationType.DELETE_CALL_RECORD) {
            // The last argument makes the dialog indeterminate. DeleteHandler reads this field to
            // dismiss the dialog when the reply comes.
            progressDialog = ProgressDialog.show(this, "",
                    getString(R.string.call_delete_in_progress_msg),
                    true);

            // A new handler replaces any earlier one and is published in the static field before
            // the request starts. This lets an instance recreated during the request reattach to
            // it.
            pendingDeleteHandler = new DeleteHandler(this);

            // data is the uuid handed to the dialog by showDeleteConfirmation; the reply is
            // delivered to this handler's handleMessage.
            DalSessionManager.getInstance(this).asyncWebCallHide(
                    pendingDeleteHandler,
                    (String) data, false);

        } else {
            // Other confirmation types are handled by CallbackActivity.
            super.onConfirmClick(fragment, confType, data, msg);
        }
    }

    @Override
    public void visitPotsPhone(DalCallDetails.PotsPhone phone) {
        // A POTS party is redialled by its formatted number through onPstnCallDialed, and then
        // this screen is closed.
        if (phone != null) {
            onPstnCallDialed(null, null, phone.getFormatted());
            finish();
        }
    }

    /***
     * Creates an Intent from the intent 'extra' field that was added when the activity
     * which spawned this one was created.
     */
    @Override
    public Intent getParentActivityIntent() {
        // Framework variant of getSupportParentActivityIntent, with the same precedence and
        // fallback.
        Intent ourParent = createParentActivityIntent();
        if (ourParent != null) {
            return ourParent;
        }
        return super.getParentActivityIntent();
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered in onCreate route here; other ids are ignored.
        int vid = v.getId();
        if (vid == R.id.deleteButton) {
            showDeleteConfirmation();
        } else if (vid == R.id.redialButton) {
            redialCall();
        }
    }

    /***
     * Shows the Up button in the app bar and lists the details of the call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.call_record);

        // Get call parameters from the calling activity
        Intent i = getIntent();
        Bundle extras = i.getExtras();

        // Missing extras leave callDetails null instead of throwing.
        Serializable serializable =
                extras != null ? extras.getSerializable("dal_call_details") : null;
        callDetails = (DalCallDetails) serializable;

        listView = findViewById(R.id.callDetailsListView);
        sectionAdapter = new SectionedListAdapter(this);
        // DetailsAdapter owns this backing list and adds to it and clears it in place.
        detailsAdapter = new DetailsAdapter(this, new ArrayList<DetailRow>());

        Button deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);
        Button redialButton = findViewById(R.id.redialButton);
        redialButton.setOnClickListener(this);

        // Must run after listView and both adapters are assigned, since displayCallDetails uses
        // all three.
        displayCallDetails(callDetails);

        // Reattachment happens only on recreation. The handler gets a weak reference to this new
        // instance, and it will dismiss the fresh progress dialog shown here.
        if (savedInstanceState != null) {
            // Reattach to a delete request that is still in progress, if any
            if (pendingDeleteHandler != null) {
                pendingDeleteHandler.setActivity(this);
                progressDialog = ProgressDialog.show(this, "",
                        getString(R.string.call_delete_in_progress_msg),
                        true);
            }
        }

        // The banner is appended to the end of the root layout and loaded at once; onPause,
        // onResume and onDestroy forward the matching calls to it.
        adView = AdHelper.createBannerAd(this);
        if (adView != null) {
            LinearLayout layout = findViewById(R.id.callDetailsActivityLayout);
            layout.addView(adView);

            AdRequest adRequest = AdHelper.createAdRequest(this);
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onDestroy() {
        // The dialog belongs to this instance's window, so it is dismissed before the activity
        // goes away.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        if (pendingDeleteHandler != null) {
            // Once the reference is cleared, a reply that arrives before any reattachment only
            // clears the static field and shows nothing. The handler itself is kept across a
            // configuration change, and dropped only when the activity is finishing so that no
            // later instance reattaches to it.
            pendingDeleteHandler.activityRef.clear();
            if (isFinishing()) {
                pendingDeleteHandler = null;
            }
        }

        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected  void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    /***
     * Extracts the HTTP response from a delete call attempt via the web service.
     */
    public static class DeleteHandler extends Handler {
        /**
         * Weak so that an outstanding request does not keep a destroyed activity alive;
         * setActivity replaces it when a recreated instance reattaches.
         */
        private WeakReference<CallDetailsActivity> activityRef;

        public DeleteHandler(CallDetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void setActivity(CallDetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /***
         * Handles the result of the request to delete the call record.
         */
        @Override
        public void handleMessage(Message msg) {
            // Null the static var to indicate no request in progress
            pendingDeleteHandler = null;

            // A cleared reference means no live instance is attached, and the reply is then
            // dropped silently.
            CallDetailsActivity activity = activityRef.get();
            if (activity != null) {

                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                // msg.obj is cast to the QueryResult of the hide request, and its response selects
                // the outcome.
                DalWebQuery.QueryResult entry =
                        (DalWebQuery.QueryResult) msg.obj;

                switch (entry.response) {

                    // On success a toast is shown and the screen closes, since the record is gone.
                    // A not-found reply, or any other response, shows an error through
                    // onCallFailed and leaves the screen open.
                    case SUCCESS:
                        Toast.makeText(
                                activity,
                                R.string.call_delete_complete_msg,
                                Toast.LENGTH_LONG).
                                show();
                        activity.finish();
                        break;
                    case SE_eCallNotFound:
                        activity.onCallFailed(R.string.call_delete_not_found_msg);
                        break;

                    default:
                        activity.onCallFailed(R.string.call_delete_error_msg);
                        break;
                }
            }
        }
    }

    /**
     * List adapter over DetailRow objects, in which each row supplies its own view type and view.
     */
    private class DetailsAdapter extends BaseAdapter
    {
        private ArrayList<DetailRow> rows;

        public DetailsAdapter(Context context, ArrayList<DetailRow> rws) {
            rows = rws;
        }

        public void addRow(DetailRow row) {
            rows.add(row);
        }

        public void clearRows() {
            rows.clear();
        }

        @Override
        public int getViewTypeCount() {
            // Must exceed the largest type id (SimpleRow 0, DateRow 1, PotsPhoneRow 2). ListView
            // recycles a convertView only within one type, so each row's getView can reuse it with
            // its own layout.
            return 3;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < rows.size()) {
                return rows.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // For a position out of range, -1 is ListView's value for a view type that is ignored
            // in recycling.
            return (position >= 0 && position < rows.size()) ? rows.get(position).getViewType() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView asks only for positions below getCount, so no range check is made here.
            DetailRow row = rows.get(position);

            return (row != null) ? row.getView(convertView, parent) : convertView;
        }
    }

    /**
     * Base for the detail rows: a title, plus a view type and a view-binding method that each
     * subclass provides.
     */
    private abstract class DetailRow {
        private String title;

        public DetailRow(String title) {
            this.title = title;
        }

        public String getTitle() { return title; }

        public abstract int getViewType();
        public abstract View getView(View convertView, ViewGroup parent);
    }

    /**
     * Row of view type 0 holding a title and one text value, used for every detail except the date
     * and POTS parties.
     */
    private class SimpleRow extends DetailRow {
        private String info;

        public SimpleRow(String title, String info) {
            super(title);
            this.info = info;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        public String getInfo() { return info; }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View view = convertView;

            // When convertView is present it comes from a row of the same type, so it already has
            // this layout.
            if (view == null) {
                LayoutInflater layoutInflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.call_details_simple_row, parent, false);
            }

            TextView titleTextView = view.findViewById(R.id.titleTextView);
            TextView infoTextView = view.findViewById(R.id.infoTextView);

            if (titleTextView != null) titleTextView.setText(getTitle());
            if (infoTextView != null) {
                EmojiSpans.setEmojiText(CallDetailsActivity.this, infoTextView, getInfo());
            }

            return view;
        }
    }

    /**
     * Row of view type 2 for a POTS party: title, a flag chosen by country code, the formatted
     * number and a description.
     */
    private class PotsPhoneRow extends DetailRow {
        private String flagCode;
        private String formattedNumber;
        private String description;

        public PotsPhoneRow(String title, String cc, String formatted, String desc) {
            super(title);
            flagCode = cc;
            formattedNumber = formatted;
            description = desc;
        }

        @Override
        public int getViewType() {
            return 2;
        }

        public String getFlagCode() { return flagCode; }
        public String getDescription() { return description; }
        public String getFormattedNumber() { return formattedNumber; }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater layoutInflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.call_details_pots_row, parent, false);
            }

            TextView titleTextView = view.findViewById(R.id.titleTextView);
            ImageView flagImageView = view.findViewById(R.id.flagImageView);
            TextView formattedTextView = view.findViewById(R.id.formattedTextView);
            TextView descTextView = view.findViewById(R.id.descTextView);

            if (titleTextView != null) titleTextView.setText(getTitle());
            if (flagImageView != null) {
                String imageName = getFlagCode();
                // "do" is a Java keyword and cannot be an Android resource name, so that flag's
                // drawable is looked up as "do_".
                if (imageName.equals("do")) imageName = "do_";
                // The drawable is looked up by name at run time. A result of 0 means none matches,
                // and the image is then made INVISIBLE, which keeps its space in the layout.
                int resId = getResources().getIdentifier(imageName, "drawable", getPackageName());
                if (resId != 0) {
                    flagImageView.setImageResource(resId);
                } else {
                    flagImageView.setVisibility(View.INVISIBLE);
                }
            }
            if (formattedTextView != null) formattedTextView.setText(getFormattedNumber());
            if (descTextView != null) descTextView.setText(getDescription());

            return view;
        }
    }

    /**
     * Row of view type 1 holding the call's start date and time as preformatted strings.
     */
    private class DateRow extends DetailRow {
        private String date;
        private String time;

        public DateRow(String title, String date, String time) {
            super(title);
            this.date = date;
            this.time = time;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        public String getDate() { return date; }
        public String getTime() { return time; }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater layoutInflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.call_details_date_row, parent, false);
            }

            TextView titleTextView = view.findViewById(R.id.titleTextView);
            TextView dateTextView = view.findViewById(R.id.dateTextView);
            TextView timeTextView = view.findViewById(R.id.timeTextView);

            if (titleTextView != null) titleTextView.setText(getTitle());
            if (dateTextView != null) dateTextView.setText(getDate());
            if (timeTextView != null) timeTextView.setText(getTime());

            return view;
        }
    }
}
