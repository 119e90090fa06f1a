/*
 * Lays out a contact's detail screen as an expandable list. The contact is flattened into an
 * ordered list of group rows: section headers, single action rows, phone rows and email or detail
 * rows. Each phone number row carries three child rows for its calling options. The constructor
 * builds that list from either a device contact or a Dal contact. addEmails appends email rows
 * later. applyWebQueryResults fills in rate texts, matched by each phone row's key, and refreshes
 * the list. Rows reuse views through holders stored in the view tag. getGroupView adds the expand
 * indicator and a click handler that expands or collapses the row, used only by phone rows.
 */
package com.ixvaza.android.contact.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.chat.ui.EmojiSpans;
import com.ixvaza.android.contacts.Contact;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.contacts.DalContactPhone;
import com.ixvaza.android.contacts.DeviceContact;
import com.ixvaza.android.contacts.DeviceContactEmail;
import com.ixvaza.android.contacts.DeviceContactPhone;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.CallRateSet;
import com.ixvaza.android.ui.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends BaseExpandableListAdapter {
    /**
     * These values must stay within 0..3 to match getGroupTypeCount; the list uses them to hand
     * each item only rows it inflated itself, which keeps the holder casts in getView valid.
     */
    private static final int GROUP_TYPE_HEADER  = 0;
    private static final int GROUP_TYPE_ACTION  = 1;
    private static final int GROUP_TYPE_PHONE   = 2;
    private static final int GROUP_TYPE_EMAIL   = 3;

    private Context context;
    /**
     * Ordered group rows; the position in this list is the group position used by every adapter
     * callback.
     */
    private List<ContactGroupItem> items;
    /**
     * Both arrows are tinted once in the constructor and reused for every row.
     */
    private Drawable expandIcon;
    private Drawable collapseIcon;

    public ContactListAdapter(Context ctx, Contact c) {
        context = ctx;

        // The builder is chosen by the contact's runtime type.
        if (c instanceof DeviceContact) {
            items = buildDeviceContactItems((DeviceContact) c);
        }
        else if (c instanceof DalContact) {
            items = buildDalContactItems((DalContact) c);
        }

        int tintColor = ContextCompat.getColor(ctx, R.color.dal_dark_main);
        expandIcon = UiUtils.tint(ContextCompat.getDrawable(ctx, R.drawable.arrow_indicator_up), tintColor);
        collapseIcon = UiUtils.tint(ContextCompat.getDrawable(ctx, R.drawable.arrow_indicator_down), tintColor);
    }

    /**
     * key is what a row acts on: a phone number, a contact id or an email address. For number rows
     * it is also the lookup key into the rate results. children starts empty and is filled only
     * through addChild.
     */
    public abstract class ContactGroupItem {
        private String key;
        private List<ContactChildItem> children;

        public ContactGroupItem(String k) {
            key = k;
            children = new ArrayList<>();
        }

        public void addChild(ContactChildItem item) {
            children.add(item);
        }

        public String getKey() {
            return key;
        }

        public abstract String getTitle();
        public abstract int getType();
        public abstract View getView(boolean isExpanded, View row, ViewGroup parent);

        /**
         * Shared holder base, so getGroupView can read indicator and container from any row's tag.
         * Only PhoneItem fills them; other rows leave them null and skip the expansion handling.
         */
        protected class GroupViewHolder {
            ViewGroup container;
            ImageView indicator;
        }
    }

    /**
     * One calling option under a phone row. applyWebQueryResults matches the label text to decide
     * which rate goes into sideText.
     */
    public class ContactChildItem {
        private String key;
        private String label;
        private String sideText;

        public ContactChildItem(String k, String l, String s) {
            key = k;
            label = l;
            sideText = s;
        }

        public String getLabel() {
            return label;
        }

        public String getKey() {
            return key;
        }

        public View getView(boolean isExpanded, View row, ViewGroup parent) {
            ChildViewHolder holder;

            // Inflates and caches the text views on first use; a recycled row brings its holder
            // back through its tag.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.contact_child_row, parent, false);

                holder = new ChildViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.rowTextView);
                holder.sideView = (TextView) row.findViewById(R.id.sideTextView);

                row.setTag(holder);
            }
            else {
                holder = (ChildViewHolder) row.getTag();
            }

            holder.titleView.setText(label);

            // An empty side text hides the view entirely; otherwise it is rendered with emoji
            // spans.
            if (TextUtils.isEmpty(sideText)) {
                holder.sideView.setVisibility(View.GONE);
            }
            else {
                EmojiSpans.setEmojiText(context, holder.sideView, sideText);
                holder.sideView.setVisibility(View.VISIBLE);
            }

            return row;
        }

        private class ChildViewHolder {
            TextView titleView;
            TextView sideView;
        }
    }

    /**
     * A one-line group row with no children, used for send message and peer call when there is a
     * single target.
     */
    private class ActionItem extends ContactGroupItem {
        private String title;
        private String sideText;

        public ActionItem(String k, String l, String s) {
            super(k);
            title = l;
            sideText = s;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public int getType() {
            return GROUP_TYPE_ACTION;
        }

        @Override
        public View getView(boolean isExpanded, View row, ViewGroup parent) {
            ActionViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.contact_row_type_1, parent, false);

                holder = new ActionViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.rowTextView);
                holder.sideView = (TextView) row.findViewById(R.id.sideTextView);

                row.setTag(holder);
            }
            else {
                holder = (ActionViewHolder) row.getTag();
            }

            holder.titleView.setText(title);

            if (TextUtils.isEmpty(sideText)) {
                holder.sideView.setVisibility(View.GONE);
            }
            else
            {
                EmojiSpans.setEmojiText(context, holder.sideView, sideText);
                holder.sideView.setVisibility(View.VISIBLE);
            }

            return row;
        }

        private class ActionViewHolder extends GroupViewHolder {
            TextView titleView;
            TextView sideView;
        }
    }

    /**
     * A two-line row (title over number) with a side text, and the only row whose holder exposes
     * the indicator and toggle container.
     */
    private class PhoneItem extends ContactGroupItem {
        private String title;
        private String info;
        private String sideText;

        public PhoneItem(String k, String l, String i, String s) {
            super(k);
            title = l;
            info = i;
            sideText = s;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public int getType() {
            return GROUP_TYPE_PHONE;
        }

        @Override
        public View getView(boolean isExpanded, View row, ViewGroup parent) {
            PhoneViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.contact_row_type_2, parent, false);

                holder = new PhoneViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.topTextView);
                holder.infoView = (TextView) row.findViewById(R.id.bottomTextView);
                holder.sideView = (TextView) row.findViewById(R.id.sideTextView);
                holder.indicator = (ImageView) row.findViewById(R.id.indicatorImageView);
                holder.container = (ViewGroup) row.findViewById(R.id.toggleLayout);

                row.setTag(holder);
            }
            else {
                holder = (PhoneViewHolder) row.getTag();
            }

            holder.titleView.setText(title);
            holder.infoView.setText(info);

            // The side text shows only while the row is collapsed; once expanded it is hidden even
            // if set, while the child rows show their own rate texts.
            if (TextUtils.isEmpty(sideText) || isExpanded) {
                holder.sideView.setVisibility(View.GONE);
            }
            else
            {
                EmojiSpans.setEmojiText(context, holder.sideView, sideText);
                holder.sideView.setVisibility(View.VISIBLE);
            }

            return row;
        }

        private class PhoneViewHolder extends GroupViewHolder {
            TextView titleView;
            TextView infoView;
            TextView sideView;
        }
    }

    /**
     * A section title row; its key is null.
     */
    private class HeaderItem extends ContactGroupItem {
        private String title;

        public HeaderItem(String l) {
            super(null);
            title = l;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public int getType() {
            return GROUP_TYPE_HEADER;
        }

        @Override
        public View getView(boolean isExpanded, View row, ViewGroup parent) {
            HeaderViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.list_header, parent, false);

                holder = new HeaderViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.list_header_title);

                row.setTag(holder);
            }
            else {
                holder = (HeaderViewHolder) row.getTag();
            }

            holder.titleView.setText(title);

            return row;
        }

        private class HeaderViewHolder extends GroupViewHolder {
            TextView titleView;
        }
    }

    /**
     * A label-and-value row without side text or children, used for name and email details.
     */
    private class EmailItem extends ContactGroupItem {
        private String title;
        private String info;

        public EmailItem(String k, String l, String i) {
            super(k);
            title = l;
            info = i;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public int getType() {
            return GROUP_TYPE_EMAIL;
        }

        @Override
        public View getView(boolean isExpanded, View row, ViewGroup parent) {
            EmailViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.contact_row_type_3, parent, false);

                holder = new EmailViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.titleTextView);
                holder.infoView = (TextView) row.findViewById(R.id.infoTextView);

                row.setTag(holder);
            }
            else {
                holder = (EmailViewHolder) row.getTag();
            }

            holder.titleView.setText(title);
            holder.infoView.setText(info);

            return row;
        }

        private class EmailViewHolder extends GroupViewHolder {
            TextView titleView;
            TextView infoView;
        }
    }

    /**
     * The order is: a message header and send message row (users only), then the phone header
     * (always), then peer call with the free_text side text (users only), then one number row per
     * phone with three option children, and last an "other" section.
     */
    private List<ContactGroupItem> buildDalContactItems(DalContact contact) {
        List<ContactGroupItem> items = new ArrayList<>();

        boolean isUser = contact.isUserId();

        //message items
        if (isUser)
        {
            items.add(new HeaderItem(context.getString(R.string.message_title)));

            //message
            items.add(new ActionItem(contact.getId(),
                    context.getString(R.string.send_message),null));
        }

        //phone numbers
        items.add(new HeaderItem(context.getString(R.string.phone)));

        //p2p
        if (isUser) {
            items.add(new ActionItem(contact.getId(),
                    context.getString(R.string.p2p_call),
                    context.getString(R.string.free_text)));
        }

        //phone numbers
        List<DalContactPhone> numbers = contact.getPhones();
        if (numbers != null) {
            String defaultLabel = context.getString(R.string.call);
            String sfLabel = context.getString(R.string.dial_call);
            String sfCallbackLabel = context.getString(R.string.internet_callback);
            String cbCallbackLabel = context.getString(R.string.sms_callback);
            for (DalContactPhone entry : numbers) {
                // The number is both the key and the info line, which is what lets rate results
                // keyed by number find this row.
                String key = entry.getNumber();
                String title = defaultLabel + " " + entry.getDescription();
                String info = entry.getNumber();
                ContactGroupItem item = new PhoneItem(key, title, info, null);
                item.addChild(new ContactChildItem(key, sfLabel, null));
                item.addChild(new ContactChildItem(key, sfCallbackLabel, null));
                item.addChild(new ContactChildItem(key, cbCallbackLabel, null));
                items.add(item);
            }
        }

        //other details
        List<ContactGroupItem> otherItems = new ArrayList<>();

        String firstName = contact.getFirstName();
        if (!TextUtils.isEmpty(firstName)) {
            otherItems.add(new EmailItem(contact.getId(),
                    context.getString(R.string.first_name),
                    firstName));
        }

        String lastName = contact.getLastName();
        if (!TextUtils.isEmpty(lastName)) {
            otherItems.add(new EmailItem(contact.getId(),
                    context.getString(R.string.last_name),
                    lastName));
        }

        String email = contact.getEmailAddress();
        if (!TextUtils.isEmpty(email)) {
            otherItems.add(new EmailItem(email, context.getString(R.string.email), email));
        }

        // The "other" header is added only when at least one of first name, last name or email is
        // non-empty, so no empty section appears.
        if (otherItems.size() > 0) {
            items.add(new HeaderItem(context.getString(R.string.other)));
            items.addAll(otherItems);
        }

        return items;
    }

    /**
     * Like the Dal builder, but message and peer call rows come from linked numbers (numbers tied
     * to a Dal contact id, used as the key), and number rows use the device label instead of a
     * description.
     */
    private List<ContactGroupItem> buildDeviceContactItems(DeviceContact contact) {
        List<ContactGroupItem> items = new ArrayList<>();

        //message items
        List<DeviceContactPhone> linkedNumbers = contact.getLinkedNumbers();
        if (linkedNumbers != null && linkedNumbers.size() > 0)
        {
            items.add(new HeaderItem(context.getString(R.string.message_title)));

            //message
            String label = context.getString(R.string.send_message);
            for (DeviceContactPhone entry : linkedNumbers) {
                String key = entry.getLinkedDalContactId();
                // One linked number gives a plain ActionItem. Several give PhoneItems that show
                // each number, so the rows can be told apart; these have no children. For example,
                // two linked numbers give two send message rows and two peer call rows.
                if (linkedNumbers.size() == 1) {
                    items.add(new ActionItem(key, label, null));
                }
                else {
                    items.add(new PhoneItem(key, label, entry.getNumber(), null));
                }
            }
        }

        //phone numbers
        items.add(new HeaderItem(context.getString(R.string.phone)));
        //p2p
        if (linkedNumbers != null && linkedNumbers.size() > 0) {
            String label = context.getString(R.string.p2p_call);
            String sideText = context.getString(R.string.free_text);
            for (DeviceContactPhone entry : linkedNumbers) {
                String key = entry.getLinkedDalContactId();
                if (linkedNumbers.size() == 1) {
                    items.add(new ActionItem(key, label, sideText));
                }
                else {
                    items.add(new PhoneItem(key, label, entry.getNumber(), sideText));
                }
            }
        }

        //phone numbers
        List<DeviceContactPhone> numbers = contact.getNumbers();
        if (numbers != null) {
            String defaultLabel = context.getString(R.string.call);
            String sfLabel = context.getString(R.string.dial_call);
            String sfCallbackLabel = context.getString(R.string.internet_callback);
            String cbCallbackLabel = context.getString(R.string.sms_callback);
            for (DeviceContactPhone entry : numbers) {
                // Number-keyed rows with the same three options as in the Dal builder, so rate
                // results apply to both kinds of contact.
                String key = entry.getNumber();
                String title = defaultLabel + " " + entry.getLabel();
                String info = entry.getNumber();
                ContactGroupItem item = new PhoneItem(key, title, info, null);
                item.addChild(new ContactChildItem(key, sfLabel, null));
                item.addChild(new ContactChildItem(key, sfCallbackLabel, null));
                item.addChild(new ContactChildItem(key, cbCallbackLabel, null));
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Appends an email header and one row per address at the end of the list; a null or empty list
     * changes nothing and triggers no refresh.
     */
    public void addEmails(List<DeviceContactEmail> emails) {
        boolean shouldUpdate = false;

        if (emails != null && emails.size() > 0) {
            items.add(new HeaderItem(context.getString(R.string.email)));
            String defaultLabel = context.getString(R.string.email);
            for (DeviceContactEmail entry : emails) {
                String key = entry.getAddress();
                String title = defaultLabel + " " + entry.getLabel();
                String info = entry.getAddress();
                items.add(new EmailItem(key, title, info));
            }

            shouldUpdate = true;
        }

        if (shouldUpdate)
            notifyDataSetChanged();
    }

    /**
     * Only PhoneItems whose key is in the map with a SUCCESS response are touched, and their data
     * is cast to CallRateSet. A rate counts only when its charge is greater than -1, that is 0 or
     * more. The softphone rate goes to the row's side text and to its dial_call child. The PSTN
     * rate goes to both callback children.
     */
    public void applyWebQueryResults(Map<String, DalWebQuery.QueryResult> results) {
        boolean shouldUpdate = false;
        String sfLabel = context.getString(R.string.dial_call);
        String sfCallbackLabel = context.getString(R.string.internet_callback);
        String cbCallbackLabel = context.getString(R.string.sms_callback);

        for (ContactGroupItem gItem : items) {
            if (gItem instanceof PhoneItem) {
                DalWebQuery.QueryResult result = results.get(gItem.getKey());
                if (result != null) {
                    if (DalWebQuery.WebQueryResponse.SUCCESS.equals(result.response)) {
                        CallRateSet rates = (CallRateSet) result.data;
                        CallRateSet.CallRate sfRate = rates.getSoftphoneRate();
                        String sfText = null;
                        if (sfRate != null && sfRate.getCharge() > -1) {
                            sfText = sfRate.formatCharge(context);
                            ((PhoneItem) gItem).sideText = sfText;
                            shouldUpdate = true;
                        }
                        CallRateSet.CallRate cbRate = rates.getPstnRate();
                        String cbText = null;
                        if (cbRate != null && cbRate.getCharge() > -1) {
                            cbText = cbRate.formatCharge(context);
                        }
                        // Children are told apart by their label text, so these labels must match
                        // the strings the builders used.
                        for (ContactChildItem cItem : gItem.children) {
                            if (sfLabel.equals(cItem.label) && sfText != null) {
                                cItem.sideText = sfText;
                                shouldUpdate = true;
                            } else if ((sfCallbackLabel.equals(cItem.label) ||
                                    cbCallbackLabel.equals(cItem.label)) && cbText != null) {
                                cItem.sideText = cbText;
                                shouldUpdate = true;
                            }
                        }
                    }
                }
            }
        }

        // The list is refreshed only if some text was actually set.
        if (shouldUpdate)
            notifyDataSetChanged();
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean areAllItemsEnabled()
    {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Child and group ids are simply their positions.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).children.get(childPosition);
    }

    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).children.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Every child is a ContactChildItem inflated from one layout, so a single child type is
     * enough.
     */
    @Override
    public int getChildTypeCount() {
        return 1;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return items.get(groupPosition).getType();
    }

    @Override
    public int getGroupTypeCount() {
        return 4;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // The child renders itself; isLastChild is passed into the parameter that item names
        // isExpanded.
        return ((ContactChildItem) items.get(groupPosition).children.get(childPosition)).
                getView(isLastChild, convertView, parent);
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        ContactGroupItem item = items.get(groupPosition);
        View view = item.getView(isExpanded, convertView, parent);
        // The cast works for every group row because each item's holder extends GroupViewHolder.
        ContactGroupItem.GroupViewHolder holder = (ContactGroupItem.GroupViewHolder) view.getTag();

        if (holder.indicator != null) {
            // A row without children shows no arrow; otherwise the up arrow marks expanded and the
            // down arrow collapsed.
            if (item.children.size() == 0) {
                holder.indicator.setVisibility(View.GONE);
            }
            else {
                if (DalApplication.DEBUG) {
                    String message = "isExpanded: " + isExpanded;
                }
                holder.indicator.setVisibility(View.VISIBLE);
                if (isExpanded) {
                    holder.indicator.setImageDrawable(expandIcon);
                }
                else {
                    holder.indicator.setImageDrawable(collapseIcon);
                }
            }
        }

        // parent must be the ExpandableListView, since the click handler casts it to expand or
        // collapse this group.
        if (holder.container != null) {
            if (item.children.size() > 0) {
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        if (isExpanded) {
                            ((ExpandableListView) parent).collapseGroup(groupPosition);
                        }
                        else {
                            // expandGroup with animation exists from API level 14; older versions
                            // use the plain call, and the lint suppression covers the newer call.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                ((ExpandableListView) parent).expandGroup(groupPosition, true);
                            else
                                ((ExpandableListView) parent).expandGroup(groupPosition);
                        }
                    }
                });
            }
            else {
                // A recycled row may still carry another row's listener, so rows without children
                // clear it and become non-clickable.
                holder.container.setOnClickListener(null);
                holder.container.setClickable(false);
            }
        }

        return view;
    }


}
