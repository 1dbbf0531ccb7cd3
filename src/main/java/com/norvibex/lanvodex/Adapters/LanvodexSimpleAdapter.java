package com.norvibex.lanvodex.Adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Map;

/**
 * A list adapter in the manner of SimpleAdapter: each row is inflated from one layout, and each
 * "from" key, read through getDataFromKey, is bound to the view with the matching "to" id. A
 * ViewBinder may bind a value itself. Subclasses hold the data; the adapter adds filtering on the
 * filter keys (LanvodexAdapterFilter) and an optional alphabetic section index.
 */
public abstract class LanvodexSimpleAdapter extends BaseAdapter
        implements Filterable, SectionIndexer, LanvodexAdapterDataInterface {

    /**
     * Binds one value to one view. Returning true means the view was bound; false leaves it to
     * the adapter's default binding. The third argument is the "from" key of the value.
     */
    public interface ViewBinder {
        boolean setViewValue(View view, Object data, String textRepresentation);
    }

    protected final Context mContext;
    private final LayoutInflater mInflater;
    private final int mResource;
    private final String[] mFrom;
    private final int[] mTo;
    private ViewBinder mViewBinder;
    private LanvodexAdapterFilter mFilter;
    private String[] mFilterKeys;
    private LanvodexAlphaIndexer mAlphaIndexer;
    private String mAlphaIndexColumn;

    public LanvodexSimpleAdapter(Context context, int resource, String[] from, int[] to) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mFrom = from;
        mTo = to;
    }

    @Override
    public abstract Object getDataFromKey(Object dataObj, String fromKey);

    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource, mFrom, mTo, getItem(position));
    }

    /**
     * Inflates the layout when no view is recycled, then binds each key of the item to its view.
     */
    protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource,
                                          String[] from, int[] to, Object item) {
        View view = convertView != null ? convertView : mInflater.inflate(resource, parent, false);
        bindView(view, item, from, to);
        return view;
    }

    protected void bindView(View view, Object item, String[] from, int[] to) {
        if (from == null || to == null) return;
        int count = Math.min(from.length, to.length);
        for (int i = 0; i < count; i++) {
            View v = view.findViewById(to[i]);
            if (v == null) continue;
            Object data = getDataFromKey(item, from[i]);
            if (mViewBinder != null && mViewBinder.setViewValue(v, data, from[i])) {
                continue;
            }
            String text = data == null ? "" : data.toString();
            if (v instanceof Checkable) {
                if (data instanceof Boolean) {
                    ((Checkable) v).setChecked((Boolean) data);
                } else if (v instanceof TextView) {
                    ((TextView) v).setText(text);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setText(text);
            } else if (v instanceof ImageView) {
                if (data instanceof Integer) {
                    ((ImageView) v).setImageResource((Integer) data);
                } else if (data != null) {
                    ((ImageView) v).setImageURI(Uri.parse(text));
                }
            }
        }
    }

    //region filtering

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new LanvodexAdapterFilter(this, mFilterKeys);
        }
        return mFilter;
    }

    public void setFilterKeys(String[] keys) {
        mFilterKeys = keys;
        if (mFilter != null) {
            mFilter.setFilterKeys(keys);
        }
    }

    /**
     * Rows must match every key of the map exactly (ignoring case) before the search term is
     * applied; null removes the restriction. Takes effect on the next filter run.
     */
    public void setPreMatchFilters(Map<String, ?> preMatchFilters) {
        ((LanvodexAdapterFilter) getFilter()).setMatchExactFilter(preMatchFilters);
    }

    /**
     * Runs the filter again over the data with the last search term, keeping rows that match the
     * exception map and dropping later rows whose dupe key value was already seen.
     */
    protected void refilter(Map<String, ?> exceptionFilter, String dupeFilterKey) {
        LanvodexAdapterFilter filter = (LanvodexAdapterFilter) getFilter();
        filter.setMatchException(exceptionFilter);
        filter.setDupeFilter(dupeFilterKey);
        filter.setRefilter();
        String term = filter.getFilterParam();
        filter.filter(term != null ? term : "");
    }

    @Override
    public void publishFilterResults(Object values, int count) {
        setCurrentData(values);
        if (mAlphaIndexColumn != null) {
            enableAlphaIndexing(null, null, mAlphaIndexColumn);
        }
        if (count > 0) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    public abstract void setCurrentData(Object data);

    //endregion

    //region alphabetic index

    /**
     * Indexes the rows by the first letter of the column; with a map and section names given,
     * those are used as the index.
     */
    public void enableAlphaIndexing(Map<String, Integer> indexMap, String[] sections, String columnName) {
        mAlphaIndexer = new LanvodexAlphaIndexer(this, indexMap, sections, columnName);
        if (indexMap == null || sections == null) {
            mAlphaIndexer.indexSections();
        }
    }

    /**
     * Indexes the rows by the first letter of the column, and again each time filtering changes
     * the rows shown.
     */
    public void enableAlphaIndexingOn(String columnName) {
        mAlphaIndexColumn = columnName;
        enableAlphaIndexing(null, null, columnName);
    }

    @Override
    public Object[] getSections() {
        return mAlphaIndexer != null ? mAlphaIndexer.getSections() : new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mAlphaIndexer != null ? mAlphaIndexer.getPositionForSection(sectionIndex) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return mAlphaIndexer != null ? mAlphaIndexer.getSectionForPosition(position) : 0;
    }

    //endregion
}
