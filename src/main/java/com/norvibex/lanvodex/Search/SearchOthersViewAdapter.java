package com.norvibex.lanvodex.Search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvibex.lanvodex.databinding.SearchOthersBinding;

/**
 * The single "search others" row that closes the search results, for the query it was made with.
 */
class SearchOthersViewAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String query;

    SearchOthersViewAdapter(Context context, String query) {
        this.inflater = LayoutInflater.from(context);
        this.query = query;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return query;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        return SearchOthersBinding.inflate(inflater, parent, false).getRoot();
    }
}
