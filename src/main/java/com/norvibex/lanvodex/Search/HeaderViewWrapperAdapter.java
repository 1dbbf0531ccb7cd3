/*
 * Puts one header row showing headerText in front of the rows of another ListAdapter. Position 0
 * is the header, and every other position p maps to wrapped position p - 1. The header uses view
 * type 0 and wrapped types are shifted up by one, so recycled views never cross between the header
 * and the items.
 */
package com.norvibex.lanvodex.Search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.R;

class HeaderViewWrapperAdapter extends BaseAdapter {

    private final ListAdapter wrappedAdapter;
    private String headerText;

    public HeaderViewWrapperAdapter(@NonNull ListAdapter adapter, @NonNull String headerText) {
        wrappedAdapter = adapter;
        this.headerText = headerText;
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a wrapped adapter with 2 items of 1 type gives a count of 3 and 2 types, and
        // position 2 maps to wrapped item 1 with type 1.
        if (position == 0)
            return 0;
        else
            return wrappedAdapter.getItemViewType(position - 1) + 1;

    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0)
            return headerText;
        else
            return wrappedAdapter.getItem(position - 1);

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position > 0) {

            return wrappedAdapter.getView(position - 1, convertView, parent);
        }

        // A recycled type 0 view is already a header with the same text, so it is returned
        // unchanged.
        if (convertView != null) {
            return convertView;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.search_list_header, parent, false);
        ((TextView) v.findViewById(R.id.header)).setText(headerText);
        return v;

    }

}
