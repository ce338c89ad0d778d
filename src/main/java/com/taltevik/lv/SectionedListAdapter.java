/*
 * Flattens named child adapters into one list where each section is a header row showing its
 * title, followed by that child's rows. Every position method walks the sections map in order,
 * subtracting each section's size (the child count plus one) until the position lands inside a
 * section. Changes reported by a child are passed on to this adapter's own observers.
 */
package com.taltevik.lv;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.taltevik.lv.util.Maps;

import java.util.Map;

/** Implements the basics of a SectionedListAdapter for LegendViewer App. */
public class SectionedListAdapter extends BaseAdapter implements ListAdapter {

    public static final int TYPE_SECTION_HEADER = 0;

    /**
     * getView picks a header by the section's index, so this map must iterate in the order the
     * titles were added to headers.
     */
    public final Map<String,Adapter> sections = Maps.newLinkedHashMap();
    public final ArrayAdapter<String> headers;
    public final DataSetObserver mAdaptersDataSetObserver;

    public SectionedListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context, R.layout.header_section, R.id.section_title);
        // One observer is shared by every child, so a change in any section refreshes the whole
        // flattened list.
        mAdaptersDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();

            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                notifyDataSetInvalidated();

            }
        };
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.put(section, adapter);
        adapter.registerDataSetObserver(mAdaptersDataSetObserver);
    }

    /**
     * Each section adds one header row, so children with 2 and 3 rows give a total of 7.
     */
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    public Object getItem(int position) {
        for (String section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return section;
            // For sections of 2 and 3 rows, position 4 passes the first section (size 3) and
            // becomes 1, which lies within the second, giving that child's item 0.
            if (position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    public long getItemId(int position) {
        for (String section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return 0;
            if (position < size) return adapter.getItemId(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return 0;
    }

    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (String section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return headers.getView(sectionnum, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }
        return null;
    }

    /**
     * The child type counts are summed after the single header type, so the ranges they are mapped
     * into in getItemViewType do not overlap.
     */
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            // A child's type is shifted by one plus the type counts of all earlier sections; with
            // a 2-type first section, the second section's type 0 becomes 3.
            if (position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Past the last section this gives -1, as getItem and getView give null.
        return -1;
    }

}
