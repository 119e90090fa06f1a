/*
 * Turns a contact list that is already sorted by screen name into rows for a ListView. A
 * one-letter header row is inserted wherever the first letter changes. The same rows back the
 * SectionIndexer used by fast scroll, which maps sections to positions and back. Those lookups are
 * cached lazily in two maps that are replaced each time the rows are rebuilt.
 */
package com.ixvaza.android.contacts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;
import com.ixvaza.android.contacts.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows mix SectionHeaderRow and Contact objects; Contact objects are stored as ListRow, so they
 * supply their own view type and binding.
 */
public class SectionedContactsAdapter extends BaseAdapter implements ContactListAdapter, SectionIndexer {

    private Context context;
    private List<ListRow> rows;
    /**
     * Position-to-section and section-to-position lookups, filled on demand; buildRowList replaces
     * both, so entries from an old list never apply to a new one.
     */
    private Map<Integer, Integer> positionSectionCache;
    private Map<Integer, Integer> sectionPositionCache;

    public SectionedContactsAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        rows = buildRowList(contacts);
    }

    /**
     * Builds the rows in one pass and resets both caches. A header is added when the upper-cased
     * first letter differs from the previous one, for example "anna", "Al", "bob" gives A, anna,
     * Al, B, bob. A contact with an empty screen name keeps the previous letter, so one that comes
     * first gets no header because "" equals the starting letter. A null list gives no rows.
     */
    @SuppressLint("UseSparseArrays")
    private List<ListRow> buildRowList(List<Contact> contacts) {
        long startTime = System.currentTimeMillis();

        List<ListRow> rows = new ArrayList<ListRow>();
        String prevLetter = "";
        positionSectionCache = new HashMap<Integer, Integer>();
        sectionPositionCache = new HashMap<Integer, Integer>();

        if (contacts == null) {
            if (DalApplication.DEBUG) {
                String message = "buildRowList() time: " + (System.currentTimeMillis() - startTime);
            }

            return rows;
        }

        for (Contact contact : contacts) {
            // Contacts without a screen name stay under the previous section
            String curLetter = prevLetter;

            if (!TextUtils.isEmpty(contact.getScreenName())) {
                curLetter = contact.getScreenName().substring(0, 1).toUpperCase(Locale.getDefault());
            }

            if (!curLetter.equals(prevLetter)) {
                rows.add(new SectionHeaderRow(curLetter));

                prevLetter = curLetter;
            }

            rows.add(contact);
        }

        if (DalApplication.DEBUG) {
            String message = "buildRowList() time: " + (System.currentTimeMillis() - startTime);
        }

        return rows;
    }

    @Override
    public void setContacts(List<Contact> contacts) {
        rows = buildRowList(contacts);

        notifyDataSetChanged();
    }

    @Override
    public void clear() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Headers (view type 2) are disabled so they can't be clicked; an out-of-range position gives
     * -1 and counts as enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        // 2 is the section header view type
        return getItemViewType(position) != 2;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int i) {
        if (i < 0 || i >= rows.size()) {
            return null;
        }

        return rows.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * ListView needs each view type to lie between 0 and this count minus 1, so 3 covers the
     * header's type 2.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < 0 || position >= rows.size()) {
            // -1 matches the ListView value for items whose views are not recycled.
            return -1;
        }

        return rows.get(position).getViewType();
    }

    /**
     * Walks the rows counting headers and returns the position of header number sectionIndex. For
     * example, rows A, anna, B, bob give position 2 for section 1. Past the last section the walk
     * ends at the row count and is clamped to the last row; with no rows this gives -1.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        Integer pos = sectionPositionCache.get(sectionIndex);
        boolean fromCache = pos != null;

        if (pos == null) {
            int curSection = 0;
            int curPos = 0;

            for (ListRow row : rows) {
                if (row instanceof SectionHeaderRow) {
                    if (curSection == sectionIndex) {
                        break;
                    }

                    curSection++;
                }

                curPos++;
            }

            if (curPos > rows.size() - 1) {
                curPos = rows.size() - 1;
            }

            sectionPositionCache.put(sectionIndex, curPos);

            pos = curPos;
        }

        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " getPositionForSection(" + sectionIndex + ") => " + pos + (fromCache ? " (from cache)" : "");
        }

        return pos;
    }

    /**
     * Counts headers up to and including the position, so rows A, anna, B, bob give section 1 for
     * position 3. A position with no header before it (a nameless first contact) gives -1, which
     * is raised to 0. Positions past the end map to the last section.
     */
    @Override
    public int getSectionForPosition(int position) {
        Integer section = positionSectionCache.get(position);
        boolean fromCache = section != null;

        if (section == null) {
            int curSection = -1;

            for (int i = 0; i < rows.size(); i++) {
                ListRow row = rows.get(i);

                if (row instanceof SectionHeaderRow) {
                    curSection++;
                }

                if (i == position) {
                    break;
                }
            }

            if (curSection == -1) {
                curSection = 0;
            }

            positionSectionCache.put(position, curSection);

            section = curSection;
        }

        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " getSectionForPosition(" + position + ") => " + section + (fromCache ? " (from cache)" : "");
        }

        return section;
    }

    /**
     * Header titles in row order, so array index i is the section number used by the two lookups
     * above; rebuilt on every call.
     */
    @Override
    public Object[] getSections() {
        long startTime = System.currentTimeMillis();

        List<String> sections = new ArrayList<String>();

        for (ListRow row : rows) {
            if (row instanceof SectionHeaderRow) {
                sections.add(((SectionHeaderRow) row).title);
            }
        }

        if (DalApplication.DEBUG) {
            String message = Thread.currentThread() + " getSections() => " + sections + " time: " + (System.currentTimeMillis() - startTime);
        }

        return sections.toArray();
    }

    /**
     * Each row binds its own view; ListView only passes a recycled view of the same view type as
     * convertView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRow row = rows.get(position);
        View view = convertView;

        if (row != null) {
            view = row.bindView(context, convertView, parent);
        }

        return view;
    }

    public interface ListRow {
        View bindView(Context context, View convertView, ViewGroup parent);
        int getViewType();
    }

    /**
     * Inner class so bindView can use the adapter's context rather than the one passed in. The
     * holder kept in the view's tag avoids a repeated findViewById when a header view is reused.
     */
    public class SectionHeaderRow implements ListRow {

        private class HeaderViewHolder {
            TextView titleView;
        }

        private String title;

        public SectionHeaderRow(String title) {
            this.title = title;
        }

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public View bindView(Context context, View convertView, ViewGroup parent) {
            HeaderViewHolder holder = null;
            View v = convertView;

            if (v == null) {
                v = LayoutInflater.from(SectionedContactsAdapter.this.context).inflate(R.layout.list_header, parent, false);

                holder = new HeaderViewHolder();
                holder.titleView = (TextView) v.findViewById(R.id.list_header_title);
                v.setTag(holder);
            } else {
                holder = (HeaderViewHolder) v.getTag();
            }

            holder.titleView.setText(title);

            return v;
        }
    }
}
