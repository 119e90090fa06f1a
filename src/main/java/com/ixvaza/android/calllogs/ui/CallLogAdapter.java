/*
 * Turns a list of call records into rows for the call log list: a date header before each run of
 * calls on the same day, then one row per call. Each call row shows the remote party, its flag, a
 * call-type icon, the duration and the start time. buildRowList does the grouping, both at
 * construction and whenever setCalls replaces the data. getView delegates to each row's own
 * getView, which caches its child views in a holder kept in the recycled view's tag. Headers have
 * view type 0 and are disabled, so tapping them does nothing; call rows have type 1 and expose
 * their record through getCallDetails.
 */
package com.ixvaza.android.calllogs.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.calllogs.CallLogUtils;
import com.ixvaza.android.model.DalCallDetails;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that implements the Adapter pattern for binding the items from
 * the called list to the ListView in the Call Logs activity.
 */
public class CallLogAdapter extends BaseAdapter implements CallLogListAdapter {

    /**
     * Formats the time of day in each call row; initialize sets it from the context's 12/24-hour
     * setting.
     */
    DateFormat timeFormat;

    private Context context;
    /**
     * Flattened list of header and call rows; setCalls replaces it whole instead of editing it.
     */
    private List<ListRow> rows;

    public CallLogAdapter(Context context, List<DalCallDetails> callList) {
        initialize(context, callList);
    }

    /**
     * Prepares the list entries, inserting a date header before the first call
     * of each date.
     *
     * @return List of ListRow entries
     */
    private List<ListRow> buildRowList(List<DalCallDetails> callList) {
        // A null call list yields an empty row list, so the adapter shows nothing instead of
        // failing.
        long time = System.currentTimeMillis();
        List<ListRow> rows = new ArrayList<ListRow>();

        if (callList == null) {
            if (DalApplication.DEBUG) {
                String message = "buildRowList() time: " +
                        (System.currentTimeMillis() - time);
            }
            return rows;
        }

        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        String currentDate = "";

        // Sections come only from comparing each call's long date with the one before it, so the
        // input order decides them. Days A, A, B give header A, call, call, header B, call; A, B,
        // A would give three headers, two of them for A.
        for (DalCallDetails callDetails : callList) {
            // Start time is in seconds and converted to milliseconds for the formatter.
            String callDate = dateFormat.format(callDetails.getBeganTime() * 1000L);
            if (!callDate.equals(currentDate)) {
                // Begin a new date section
                currentDate = callDate;
                rows.add(new HeaderRow(currentDate));
            }
            rows.add(new CallLogRow(callDetails));
        }

        if (DalApplication.DEBUG) {
            String message = "buildRowList() time: " +
                    (System.currentTimeMillis() - time);
        }

        return rows;
    }

    private void initialize(Context context, List<DalCallDetails> callList) {
        this.context = context;
        // context must be set first, because buildRowList reads it for the date format.
        this.rows = buildRowList(callList);

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    @Override
    public void setCalls(List<DalCallDetails> calls) {
        // Rebuilds every row from the new list and tells the list to redraw; a null list empties
        // it.
        this.rows = buildRowList(calls);
        notifyDataSetChanged();
    }

    /**
     * Prevent the user clicking on a Header from triggering a display of the call details view.
     */
    @Override
    public boolean isEnabled(int position) {
        // Headers have type 0 and are therefore disabled. Call rows, and out-of-range positions
        // with type -1, count as enabled.
        return (getItemViewType(position) != 0);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false, or ListView will not consult isEnabled for each position.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two type ids used by HeaderRow (0) and CallLogRow (1).
        return 2;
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
        return (position >= 0 && position < rows.size()) ? rows.get(position).getViewType() : -1;
    }

    /**
     * Rows come only from buildRowList, so position must be within range here.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRow row = rows.get(position);

        return (row != null) ? row.getView(convertView, parent) : convertView;
    }

    @Override
    public void clear() { }

    @Override
    public void destroy() { }

    /**
     * Base class for all list entry (row) items in the call logs navigation view.
     */
    public abstract class ListRow {
        public abstract int getViewType();
        public abstract View getView(View convertView, ViewGroup parentView);
    }

    /**
     * Header rows show the date of the calls listed below them.
     */
    public class HeaderRow extends ListRow {
        private String title;

        public HeaderRow(String title) {
            this.title = title;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public View getView(View convertView, ViewGroup parentView) {
            HeaderViewHolder holder;
            if (convertView == null) {
                // The holder is stored in the tag on inflation and read back on reuse. A recycled
                // view here is always a header view, since ListView recycles only within a view
                // type.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_header, parentView,
                        false);
                holder = new HeaderViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.list_header_title);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            holder.titleText.setText(title);
            return convertView;
        }

        /**
         * Caches the header row's views.
         */
        private class HeaderViewHolder {
            TextView titleText;
        }
    }

    /**
     * Each row details each Call Log entry item.
     */
    public class CallLogRow extends ListRow {
        private DalCallDetails callDetails;

        public CallLogRow(DalCallDetails callDetails) {
            this.callDetails = callDetails;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        public DalCallDetails getCallDetails() { return callDetails; }

        @Override
        public View getView(View convertView, ViewGroup parentView) {
            CallLogViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.call_logs_row,
                        parentView, false);
                holder = new CallLogViewHolder();
                holder.flagImage = (ImageView) convertView.findViewById(R.id.flagImageView);
                holder.remotePartyText = (TextView) convertView.findViewById(R.id.remotePartyTextView);
                holder.callTypeImage = (ImageView) convertView.findViewById(R.id.callTypeImageView);
                holder.durationText = (TextView) convertView.findViewById(R.id.callDurationTextView);
                holder.timeText = (TextView) convertView.findViewById(R.id.callTimeTextView);
                convertView.setTag(holder);
            } else {
                holder = (CallLogViewHolder) convertView.getTag();
            }
            String phoneName = "";
            String flagName = "";

            // The remote party is the callee for outgoing calls and the caller otherwise, as on
            // the details screen.
            CallLogUtils.CallDirection direction =
                    CallLogUtils.getCallDirection(context, callDetails);

            // Label describing remote phone number
            DalCallDetails.Phone phone = (direction.equals(CallLogUtils.CallDirection.OUTGOING)) ?
                    callDetails.getToPhone() : callDetails.getFromPhone();

            // Get the phone number formatted and flag resource
            if (phone != null) {
                if (phone instanceof DalCallDetails.PotsPhone) {
                    DalCallDetails.PotsPhone potsPhone = (DalCallDetails.PotsPhone) phone;
                    // Only POTS phones supply a country code to use as the flag name.
                    flagName = potsPhone.getCc();
                }
                phoneName = phone.getFormatted();
            }

            // Flag image indicating remote phone country
            if (flagName.equals("do")) flagName = "do_";
            // The "do" code was renamed above because it is a Java keyword and cannot be a
            // resource name. A result of 0 means no drawable matches and the flag is set to GONE;
            // VISIBLE is set explicitly because a recycled row may have hidden it.
            int resId = context.getResources().getIdentifier(flagName, "drawable",
                    context.getPackageName());
            if (resId != 0) {
                holder.flagImage.setImageResource(resId);
                holder.flagImage.setVisibility(View.VISIBLE);
            } else {
                holder.flagImage.setVisibility(View.GONE);
            }

            // Remote party number (or name)
            holder.remotePartyText.setText(phoneName);

            // Outgoing, Incoming or Missed call graphic
            if (direction.equals(CallLogUtils.CallDirection.OUTGOING)) {
                holder.callTypeImage.setImageResource(R.drawable.call_outgoing);
            } else {
                // For incoming calls, check if incoming call resulted in missed call
                String callClass = callDetails.getTermClass();
                // A non-outgoing call counts as missed when its class is no_answer, or normal with
                // a duration of 0. A null class or any other class shows the incoming icon.
                if (callClass != null && callClass.equalsIgnoreCase("no_answer")) {
                    holder.callTypeImage.setImageResource(R.drawable.call_missed);
                } else if (callClass != null && callClass.equalsIgnoreCase("normal")
                        && callDetails.getDuration() == 0) {
                    holder.callTypeImage.setImageResource(R.drawable.call_missed);
                } else {
                    holder.callTypeImage.setImageResource(R.drawable.call_incoming);
                }
            }

            // Duration
            long callDuration = callDetails.getDuration();
            // The duration in seconds is split into hours, minutes and seconds for the
            // call_duration_text format; 125 s gives 0, 2 and 5.
            String durationStr = String.format(context.getString(R.string.call_duration_text),
                    callDuration/3600, (callDuration%3600)/60, (callDuration%60));
            holder.durationText.setText(durationStr);

            // Only the time of day is shown here, because the date already appears in the section
            // header.
            String timeStr = timeFormat.format(callDetails.getBeganTime() * 1000L);
            holder.timeText.setText(timeStr);

            return convertView;
        }

        /**
         * Caches the call row's views.
         */
        private class CallLogViewHolder {
            ImageView flagImage;
            TextView remotePartyText;
            ImageView callTypeImage;
            TextView durationText;
            TextView timeText;
        }
    }
}
