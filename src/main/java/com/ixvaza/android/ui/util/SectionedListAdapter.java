package com.ixvaza.android.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.ixvaza.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

/** 
 * Sectioned list adapter, a class that wraps multiple list adapters and 
 * supplies a set of position indexes between the lists. 
 *  
 * Usage: <code> 
 * void foo(Context context, Adapter x, Adapter y) { 
 *   SectionedListAdapter m = new SectionedListAdapter(context); 
 * 
 *   m.addSection("Section1", x); 
 *   m.addSection("Section2", y); 
 * 
 *   setAdapter(m); 
 * } 
 * </code> 
 *  
 */
public class SectionedListAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Insertion order decides the section order. Adding an existing name again replaces its
     * adapter but still appends a second header.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
    public final ArrayAdapter<String> headerAdapter;

    public SectionedListAdapter(Context context) {
        headerAdapter = new ArrayAdapter<String>(context, R.layout.list_header);
    }

    public void addSection(String section, Adapter adapter) {
        headerAdapter.add(section);
        sections.put(section, adapter);
    }
    
    public void clearSections() {
        headerAdapter.clear();
        sections.clear();
    }

    /**
     * Each section takes count+1 positions, with the header first. For example, sections of sizes
     * 2 and 3 give positions 0=header A, 1-2=A items, 3=header B, 4-6=B items.
     */
    public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return section;
            if (position < size)
                return adapter.getItem(position - 1);

            position -= size;
        }
        // A position past the last section returns null.
        return null;
    }

    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    /**
     * Type 0 is reserved for headers, and each section's own types follow in sequence after it.
     */
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    /**
     * A section's item types are offset by the total number of types used by the sections before
     * it, so types from different sections never collide. An out-of-range position returns -1.
     */
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return 0;
            if (position < size)
                return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    /**
     * Only headers (type 0) are disabled. Out-of-range positions return -1 and count as enabled.
     */
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != 0);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // This index counts sections in map order, so it lines up with the headerAdapter entry
        // that was added for the same section.
        int sectionnum = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
                return headerAdapter.getView(sectionnum, convertView, parent);
            if (position < size)
                return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A section index at or past the number of sections returns getCount().
     */
    public int getPositionForSection(int section) {

        int position = 0;
        int sectionIndex = 0;

        for (Object headerObj : this.sections.keySet()) {

            // If we have reached the requested section we can break out of the loop
            if (sectionIndex == section)
                break;

            Adapter adapter = sections.get(headerObj);
            // Add one for header at start of section
            position++;
            // Add the number of items in this section
            position += adapter.getCount();
            sectionIndex++;
        }
        return position;
    }

    /**
     * A position past the end returns the number of sections, one past the last valid index.
     */
    public int getSectionForPosition(int position) {

        int sectionIndex = 0;
        for (Object headerObj : this.sections.keySet()) {

            Adapter adapter = sections.get(headerObj);
            // Add one for header at start of section
            int sectionLength = 1;
            // Add the number of items in this section
            sectionLength += adapter.getCount();
            if (position < sectionLength)
                break;
            position -= sectionLength;
            sectionIndex++;
        }
        return sectionIndex;
    }

    public Object[] getSections() {
        return sections.keySet().toArray();
    }
}
