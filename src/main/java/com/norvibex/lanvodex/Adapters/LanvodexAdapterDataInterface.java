/*
 * Declares the data operations that the filter and the letter indexer need from an adapter: making
 * and filling a result container, reading a field of an item by key, and reading either the base
 * or the working data set, chosen by a boolean flag.
 */
package com.norvibex.lanvodex.Adapters;

import android.widget.Adapter;

import java.util.Comparator;
import java.util.Iterator;

interface LanvodexAdapterDataInterface extends Adapter {

    public Object createDataObject(int size);
    public void addItem(Object dataObj, Object item);
    public Object getDataFromKey(Object dataObj, String fromKey);
    public Object getData(boolean useBase);
    public int getDataCount(boolean useBase);
    public Object getDataItem(int pos, boolean useBase);
    public Iterator<?> getDataIterator(boolean getBase);
    public Iterator<?> getCurrentDataIterator();
    public void publishFilterResults(Object values, int count);
    public void sortData(Comparator<Object> comparator, boolean updateBase);

}
