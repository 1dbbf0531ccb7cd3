/*
 * Backs a list adapter with three lists of rows. The base list is the caller's own list. The
 * cumulative list is a copy that can grow with added rows, and the filter reads it. The current
 * list is the one shown, and setCurrentData replaces it. getCount and getItem read only the
 * current list, while each useBase or getBase flag picks between base and cumulative. Adding,
 * sorting, removing and resetting change these lists and then notify the view.
 */
package com.norvibex.lanvodex.Adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class LanvodexListMapAdapter extends LanvodexSimpleAdapter {

    protected List<Object> mBaseData;
    protected List<Object> mCurrentData;
    protected List<Object> mCumulativeData;

    public LanvodexListMapAdapter(Context context, List<Object> base_data, int resource, String[] from, int[] to) {
        super(context, resource, from, to);

        // The base list is kept by reference, so adding to the base also changes the caller's
        // list.
        mBaseData = base_data;
        // Current and cumulative start as the same copy, so edits to one show in the other until
        // setCurrentData swaps in another list.
        mCurrentData = mCumulativeData = new ArrayList<Object>(mBaseData);
    }

    @Override
    public int getCount() {
        if (mCurrentData == null)
            return 0;

        return mCurrentData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list; otherwise an out-of-range position throws from List.get.
        if (mCurrentData == null || mCurrentData.size() <= 0) {
            return null;
        }

        return mCurrentData.get(position);
    }

    public Object getData(boolean useBase) {
        if (useBase) {
            return mBaseData;
        } else {
            return mCumulativeData;
        }
    }

    public int getDataCount(boolean useBase) {
        if (useBase) {
            return mBaseData.size();
        } else {
            return mCumulativeData.size();
        }
    }

    public Object getDataItem(int pos, boolean useBase) {
        if (useBase) {
            if (mBaseData.size() <= 0) {
                return null;
            }

            return mBaseData.get(pos);
        } else {
            if (mCumulativeData.size() <= 0) {
                return null;
            }

            return mCumulativeData.get(pos);
        }
    }

    public void setCurrentData(Object data) {
        // The cast is unchecked, so data must be a List.
        mCurrentData = (List<Object>) data;
    }

    // add the collection of data to the base or cumulative data collection
    public void addDataCollection(Object data, boolean useBase) {

        if (useBase) {
            mBaseData.addAll((List<Object>) data);
        } else {
            mCumulativeData.addAll((List<Object>) data);
        }
    }

    public void resetCumulativeToBase() {
        // Makes a fresh copy, so the current list keeps pointing at the old cumulative list until
        // setCurrentData is called.
        mCumulativeData = new ArrayList<Object>(mBaseData);
    }

    public Iterator<?> getDataIterator(boolean getBase) {

        if (getBase && mBaseData != null)
            return mBaseData.iterator();

        if (!getBase && mCumulativeData != null)
            return mCumulativeData.iterator();

        return null;
    }

    public Iterator<?> getCurrentDataIterator() {

        if (mCurrentData != null)
            return mCurrentData.iterator();

        return null;
    }

    public void sortData(Comparator<Object> comparator, boolean useBase) {
        if (comparator == null)
            return;

        if (useBase)
            Collections.sort(mBaseData, comparator);
        else
            Collections.sort(mCumulativeData, comparator);

        notifyDataSetChanged();
    }

    public Object createDataObject(int size) {

        // Results are built in ArrayLists, which matches the cast in addItem.
        return new ArrayList<Object>(size);
    }

    public void addItem(Object dataObj, Object item) {

        ((ArrayList<Object>)dataObj).add(item);
    }

    /**
     * Back to the caller's data: added rows are dropped and every row is shown.
     */
    public void resetToInitalData() {
        resetCumulativeToBase();
        // Makes current and cumulative the same list again.
        setCurrentData(mCumulativeData);
        notifyDataSetChanged();
    }

    /**
     * Adds rows to the filtered data (and to the base data with addToBase), sorts with the
     * comparator if one is given, then filters again: rows matching the exception map always
     * stay, and a later row with an already-seen value of the dupe key is dropped.
     */
    public void addNewData(Object newData, Comparator<Object> comparator, Map<String, ?> exceptionFilter,
                           String dupeFilterKey, boolean addToBase) {
        if (addToBase) {
            addDataCollection(newData, true);
        }
        addDataCollection(newData, false);
        if (comparator != null) {
            sortData(comparator, false);
        }
        refilter(exceptionFilter, dupeFilterKey);
    }

    /**
     * Removes every row whose value for key equals value from the base, cumulative and shown data.
     */
    public void removeRow(String key, String value) {
        removeRows(mBaseData, key, value);
        removeRows(mCumulativeData, key, value);
        // Skips the current list when it is the cumulative one, so those rows are not scanned
        // twice.
        if (mCurrentData != mCumulativeData) {
            removeRows(mCurrentData, key, value);
        }
        notifyDataSetChanged();
    }

    private void removeRows(List<Object> rows, String key, String value) {
        if (rows == null)
            return;

        Iterator<Object> it = rows.iterator();
        while (it.hasNext()) {
            // Objects.equals lets a null value remove rows whose field is null.
            if (Objects.equals(value, getDataFromKey(it.next(), key))) {
                it.remove();
            }
        }
    }
}
