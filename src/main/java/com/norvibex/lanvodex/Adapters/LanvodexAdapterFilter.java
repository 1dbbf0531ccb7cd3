/*
 * Filters an adapter's working data and hands the result to the adapter's publishFilterResults. An
 * item is kept if it equals an exception-map value on any key. Otherwise it must pass every
 * exact-match key, and the search term must begin either a searched key's value or any
 * space-separated word of that value. An optional dupe key drops later items whose value for that
 * key was already kept. When no filter is set and the term is empty, the working data is returned
 * unchanged. performFiltering runs on a worker thread, and publishResults runs on the main thread.
 */
package com.norvibex.lanvodex.Adapters;

import android.text.TextUtils;
import android.widget.Filter;

import com.norvibex.lanvodex.Utils.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class LanvodexAdapterFilter extends Filter {

    private LanvodexAdapterDataInterface mAdapterInterface;

    /**
     * Keys whose values are searched for the term; the constructor turns null into an empty array,
     * and with no keys only excepted items survive a non-empty term.
     */
    private String[] mKeys;

    /**
     * Key to value; an item equal to the value on any one key is kept without the exact or term
     * checks.
     */
    private Map<String, ?> mMatchExceptionFilter;
    /**
     * Key to string; an item must equal every value, ignoring case, to stay.
     */
    private Map<String, ?> mMatchExactFilter;
    /**
     * Forces one pass through the full loop even when nothing is set; it is cleared as that pass
     * starts.
     */
    private boolean refilter = false;

    /**
     * Item key whose value may appear only once among the kept items.
     */
    private String mDupeFilter;

    /**
     * Last cleaned search term, exposed through getFilterParam.
     */
    private String filterParam;

    public LanvodexAdapterFilter(LanvodexAdapterDataInterface adapterInterface, String[] keys) {
        mAdapterInterface = adapterInterface;

        if (keys != null) {
            mKeys = keys;
        } else {
            mKeys = new String[0];
        }
    }

    // Allows us to bypass the base case check
    // to use basic removeNonMatched functionality
    public void setRefilter() {
        refilter = true;
    }

    public void setMatchException(Map<String, ?> exceptionFilter) {
        mMatchExceptionFilter = exceptionFilter;
    }

    public void setMatchExactFilter(Map<String, ?> matchExactFilter) {
        mMatchExactFilter = matchExactFilter;
    }

    public void setDupeFilter(String dupeFilterKey) {
        mDupeFilter = dupeFilterKey;
    }

    public String getFilterParam() {
        return filterParam;
    }

    public void setFilterKeys(String[] keys) {
        mKeys = keys;
    }

     @Override
     protected FilterResults performFiltering(CharSequence constraint) {

         FilterResults results = new FilterResults();
         final Set<String> dupeFilters = new HashSet<String>();

         filterParam = (constraint != null) ? constraint.toString() : "";

         filterParam = Utils.cleanSearchTerm(filterParam);

         // nothing searched -> return all
         if (mMatchExceptionFilter == null &&
                 mMatchExactFilter == null &&
                 mDupeFilter == null &&
                 !refilter &&
                 TextUtils.isEmpty(filterParam)) {

             // Hands back the same working-data object that getData(false) returns, not a filtered
             // copy.
             results.values = mAdapterInterface.getData(false);
             results.count = mAdapterInterface.getDataCount(false);

         } else {

             // Consumes the one-shot refilter request so that a later call can take the fast path
             // again.
             refilter = false;

             // Lowercased once so that every comparison below is case-insensitive.
             String lowerTerm = (filterParam != null) ? filterParam.toString().toLowerCase() : null;

             int dataSize = mAdapterInterface.getDataCount(false);
             // A fresh container sized to the working data; kept items are appended in their
             // original order.
             Object tmp = mAdapterInterface.createDataObject(dataSize);
             int count = 0;
             String compare, dupeValue;
             Object item;
             String[] words;
             boolean isEmpty;

             for (int i = 0; i < dataSize; ++i) {

                 item = mAdapterInterface.getDataItem(i, false);

                 if (item == null)
                     continue;

                 // With no dupe key this is null, which is never added to the set, so the contains
                 // check below stays false.
                 dupeValue = (mDupeFilter != null) ? (String)mAdapterInterface.getDataFromKey(item, mDupeFilter) : null;

                 // Skips an item whose dupe value was already kept, e.g. a second row with user_id
                 // 42 after the first one was added.
                 if (dupeFilters.contains(dupeValue))
                     continue;

                 // Empty or missing dupe values are never recorded, so such items are never
                 // dropped as duplicates.
                 isEmpty = TextUtils.isEmpty(dupeValue);

                 // add data item if it matches our exception
                 if (mMatchExceptionFilter != null) {
                     boolean excepted = false;
                     for (String key : mMatchExceptionFilter.keySet()) {
                         // The map's value drives equals, so a Boolean true matches only a field
                         // that is a Boolean true, not the string "true".
                         if (mMatchExceptionFilter.get(key).equals(mAdapterInterface.getDataFromKey(item, key))) {
                             mAdapterInterface.addItem(tmp, item);
                             ++count;

                             // add to dupe filters
                             if (!isEmpty)
                                 dupeFilters.add(dupeValue);

                             excepted = true;
                             break;
                         }
                     }

                     // Excepted items skip the exact-match and term checks entirely.
                     if (excepted)
                         continue;
                 }

                 // only keep items that exactly match every exact filter
                 if (mMatchExactFilter != null) {
                     boolean matched = true;
                     String contactItem;
                     String filterItem;
                     for (String key : mMatchExactFilter.keySet()) {
                         filterItem = (String) mMatchExactFilter.get(key);
                         contactItem = (String) mAdapterInterface.getDataFromKey(item, key);
                         // A missing field counts as a failed exact match.
                         if (contactItem == null || !contactItem.equalsIgnoreCase(filterItem)) {
                             matched = false;
                             break;
                         }
                     }

                     if (!matched) {
                         continue;
                     }
                 }

                 // With an empty term, every item that got past the checks above is kept.
                 if (lowerTerm == null || filterParam.length() == 0) {
                     if (!isEmpty)
                         dupeFilters.add(dupeValue);

                     mAdapterInterface.addItem(tmp, item);
                     ++count;
                     continue;
                 }

                 // Keys are tried in order; the first key that matches adds the item once.
                 for (String key : mKeys) {

                     Object value = mAdapterInterface.getDataFromKey(item, key);

                     if (value != null) {

                         compare = value.toString().toLowerCase();
                         boolean match = false;

                         // check contact start
                         if (compare.startsWith(lowerTerm)) {
                             match = true;
                         } else {
                             // check first or last name
                             words = compare.split(" ");
                             int size = words.length;
                             for (int j = 0; j < size; ++j) {
                                 if (words[j].toLowerCase().startsWith(lowerTerm)) {
                                     match = true;
                                     break;
                                 }
                             }
                         }

                         if (match) {
                             if (!isEmpty)
                                 dupeFilters.add(dupeValue);

                             mAdapterInterface.addItem(tmp, item);
                             ++count;

                             // break loop since we've added our item
                             break;
                         }
                     }
                 }

             }

             results.values = tmp;
             results.count = count;
         }

         return results;

    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

        mAdapterInterface.publishFilterResults(results.values, results.count);
    }
}
