/*
 * Shows a contacts list in a RecyclerView with header rows mixed in among the profile rows. The
 * adapter keeps the full source list, the rows now shown, a username map of those rows, and a map
 * from adapter position to header title. setUnderLyingConcreteDataSet and resetToInitalData
 * rebuild the rows. The inner Filter computes matches and headers off the main thread, and
 * publishResults swaps them in. addRemoteSearchResults then appends server matches under a second
 * header, but only while the query they answer is still the last one published. Every adapter
 * position counts both kinds of row, so getItem subtracts the headers that come before it.
 */
package com.norvibex.lanvodex.contacts;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.Utils;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MergeListAdapter extends RecyclerView.Adapter<ViewHolder> implements Filterable {

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static final int ITEM_TYPE = 0;
    public static final int SECTION_TYPE = 1;
    /**
     * Header titles are read from the application context once, when the class loads, and are
     * compared by equals to pick header styling and to find headers to remove.
     */
    private static final String OTHERS_ON_LANVODEX = LanvodexApplication.getContext().getString(R.string.others_on_lanvodex);
    private static final String CONTACTS = LanvodexApplication.getContext().getString(R.string.contacts);
    private static final String DEFAULT_SERVER_CONFIG_KEY = ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG;

    private Context context;
    /**
     * Read-only source list that resets and filtering always start from; removals only ever touch
     * cummulativeDataSet.
     */
    private List<Profile> underLyingConcreteDataSet;
    /**
     * Profile rows currently shown, in display order, without header rows.
     */
    private List<Profile> cummulativeDataSet = new ArrayList<>();
    private List<Profile> remoteSearchDataSet;
    String[] sections;
    /**
     * Chooses the checkbox mode in onBindViewHolder and is sent as "state" in the click bundle;
     * volatile because other threads may set it.
     */
    private volatile int flow;

    /**
     * Maps an adapter position to the header title shown there; any position missing from the map
     * is a profile row.
     */
    private Map<Integer, String> sectionPostions = new ArrayMap<>();
    /**
     * Username to profile for the rows shown, used to keep remote results from repeating a local
     * row.
     */
    private Map<String, Profile> contactsMap = new ArrayMap<>();
    private Comparator<Object> dataComparator;
    /**
     * Last query published by the filter; remote results answering any other query are dropped.
     */
    private CharSequence localFilterQuery;

    private ContactsListFragment.ClickListener onClickListener = null;
    Filter mFilter;
    private boolean removeNonLanvodexContacts = false;

    private boolean removeLanvodexContactsWithNoKey = false;

    private int nonLanvodexPhoneContactCount;

    public MergeListAdapter(Context context,  List<Profile> items, String[] title, int state) {
        this.context = context;
        this.sections = title;
        this.flow = state;
        setUnderLyingConcreteDataSet(items);
    }

    public void setCurrentAdapterState(int state) {
        this.flow = state;
    }

    public void setRemoveNonLanvodexContacts(boolean removeNonLanvodexContacts) {
        this.removeNonLanvodexContacts = removeNonLanvodexContacts;
    }

    public void setRemoveLanvodexContactsWithNoKey(boolean removeLanvodexUsersWithInvalidKeys) {
        this.removeLanvodexContactsWithNoKey = removeLanvodexUsersWithInvalidKeys;
    }

    /**
     * A null list is ignored and leaves the adapter unchanged. The list is wrapped read-only, a
     * CONTACTS header is put at position 0 without clearing other headers, and only the
     * non-Lanvodex rule is applied here; the no-key rule is applied by resetToInitalData and the
     * filter.
     */
    public void setUnderLyingConcreteDataSet(List<Profile> underLyingDataSet) {
        if (underLyingDataSet != null) {
            this.underLyingConcreteDataSet = Collections.unmodifiableList(underLyingDataSet);
            setSectionAtPostion(0, CONTACTS);
            cummulativeDataSet.clear();
            cummulativeDataSet.addAll(underLyingConcreteDataSet);
            setContactsMap(this.cummulativeDataSet);
            // The count is taken over the full input, before non-Lanvodex rows are removed, so it
            // does not depend on removeNonLanvodexContacts.
            nonLanvodexPhoneContactCount = getNonLanvodexPhoneContactCount(underLyingDataSet);
            if (removeNonLanvodexContacts) {
                this.removeNonLanvodexContacts();
            }
        }
    }


    /**
     * A profile with a null or empty userId counts as a non-Lanvodex phone contact.
     */
    private static int getNonLanvodexPhoneContactCount(List<Profile> underLyingDataSet) {
        int count = 0;
        for (Profile profile : underLyingDataSet) {
            if (TextUtils.isEmpty(profile.getUserId())) {
                count++;
            }
        }
        return count;
    }

    private void setContactsMap(Collection<? extends Profile> profiles) {
        contactsMap.clear();
        if (!CollectionUtils.isEmpty(profiles)) {
            for (Profile profile : profiles
            ) {
                // A later profile with the same username replaces the earlier one in the map.
                contactsMap.put(profile.username, profile);
            }
        }
    }

    /**
     * Null or empty input leaves no rows, not a null list, so getItemCount keeps working.
     */
    private void setPresentationData(List<Profile> presentationdata) {
        cummulativeDataSet.clear();
        if (CollectionUtils.isNotEmpty(presentationdata)) {
            cummulativeDataSet.addAll(presentationdata);
        }
    }

    /**
     * The field is replaced and filled on the main thread. Results are
     * dropped when query no longer equals the last published filter query, so a slow remote reply
     * cannot overwrite newer results.
     */
    public void addRemoteSearchResults(final List<Profile> remoteSearchList, final String query) {
        Utils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                remoteSearchDataSet = new ArrayList<>();
                if (TextUtils.equals(query, localFilterQuery)) {
                    if (cummulativeDataSet != null) {
                        if (remoteSearchList != null) {
                            for (Profile profile : remoteSearchList
                            ) {
                                // Remote profiles whose username is already shown locally are
                                // skipped.
                                if (!contactsMap.containsKey(profile.username)) {
                                    remoteSearchDataSet.add(profile);
                                }
                            }

                            // Any earlier remote header is removed first, so only one
                            // OTHERS_ON_LANVODEX header exists.
                            clearAllSectionWithTag(OTHERS_ON_LANVODEX);
                            if (remoteSearchDataSet.size() > 0) {
                                // Rows plus headers gives the first position past the current
                                // list; with 4 rows and 1 header the new header goes at 5 and the
                                // remote rows follow it.
                                int freeIndexToSetLabel = calculateIndex();
                                setSectionAtPostion(freeIndexToSetLabel, OTHERS_ON_LANVODEX);
                                cummulativeDataSet.addAll(remoteSearchDataSet);
                                setContactsMap(cummulativeDataSet);
                                notifyDataSetChanged();
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * A profile stays unless an enabled rule excludes it: no userId while non-Lanvodex contacts
     * are removed, or no encryption ability while keyless contacts are removed.
     */
    private boolean isKept(Profile profile) {
        return !(removeNonLanvodexContacts && StringUtils.isEmpty(profile.getUserId()))
                && !(removeLanvodexContactsWithNoKey && !profile.canEncrypt());
    }

    /**
     * Removes rows only, so resetToInitalData can later rebuild them from the source list.
     */
    private void removeLanvodexContactsWithNoKeys() {

        Iterator<Profile> profileIterator = cummulativeDataSet.iterator();
        while (profileIterator.hasNext()) {
            Profile profile = profileIterator.next();
            if (!profile.canEncrypt()) {
                profileIterator.remove();
            }
        }

        notifyDataSetChanged();

    }

    public void removeNonLanvodexContacts() {
        // The flag is set so that later resets and filter runs keep excluding these rows.
        this.removeNonLanvodexContacts = true;
        Iterator<Profile> profileIterator = cummulativeDataSet.iterator();
        while (profileIterator.hasNext()) {
            Profile profile = profileIterator.next();
            if (StringUtils.isEmpty(profile.getUserId())) {
                profileIterator.remove();
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Headers are cleared before CONTACTS is restored at 0, which drops any remote header. The
     * username map is built before the removal steps, so it still holds removed profiles and keeps
     * remote results for them out. Sorting comes last, so it orders only the rows that remain.
     */
    public void resetToInitalData() {
        this.clearAllSections();
        setSectionAtPostion(0, CONTACTS);
        cummulativeDataSet.clear();
        if (this.underLyingConcreteDataSet != null) {
            cummulativeDataSet.addAll(this.underLyingConcreteDataSet);
        }

        setContactsMap(cummulativeDataSet);

        if (this.remoteSearchDataSet != null) {
            this.remoteSearchDataSet.clear();
        }

        if (removeNonLanvodexContacts) {
            this.removeNonLanvodexContacts();
        }
        if (removeLanvodexContactsWithNoKey) {
            this.removeLanvodexContactsWithNoKeys();
        }

        if (this.dataComparator != null) {
            Collections.sort(cummulativeDataSet, this.dataComparator);

        }
        notifyDataSetChanged();
    }

    public void setSortOrder(Comparator<Object> comparator) {
        // The comparator is kept so that resetToInitalData sorts again with it.
        this.dataComparator = comparator;
        Collections.sort(cummulativeDataSet, comparator);
        notifyDataSetChanged();
    }




    @Override
    public int getItemCount() {
        if (cummulativeDataSet == null) {
            return 0;
        }
        // Header rows are counted too; 10 profiles with 2 headers give 12 positions.
        return cummulativeDataSet.size() + sectionPostions.size();
    }

    /**
     * Returns null when there are no rows. Otherwise it subtracts the headers that lie before the
     * position; a negative result is treated as the first row.
     */
    public Profile getItem(int position) {
        if (CollectionUtils.isEmpty(cummulativeDataSet)) {
            return null;
        }

        int sectionsBeforePosition = calculateSectionBasedIndex(position);
        int index = position - sectionsBeforePosition;
        return cummulativeDataSet.get(index < 0 ? 0 : index);
    }

    /**
     * Counts the header keys below the position and stops at the first key that is not below it,
     * so keys must come in ascending order. With headers at 0 and 5, position 7 gives 2 and row 5;
     * position 3 gives 1 and row 2.
     */
    private int calculateSectionBasedIndex(int position) {
        int sectionCount = 0;
        if(sectionPostions != null){
            for (int s : sectionPostions.keySet()) {
                if (position > s) {
                    sectionCount++;
                } else {
                    break;
                }
            }
        }

        return sectionCount;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        View view;
        ViewHolder holder;

        if (SECTION_TYPE == itemType) {
            view = LayoutInflater.from(context).inflate(R.layout.friend_and_contact_cell_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.friend_and_contact_cell, parent, false);
            // Only profile rows get a click listener; header rows are not clickable.
            view.setOnClickListener(new ChatClickListener());
            holder = new ItemTypeHolder(view);
        }
        // The holder is stored on the view so that ChatClickListener can get it back from the
        // clicked view.
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.getItemViewType() == ITEM_TYPE) {
            ItemTypeHolder vh = (ItemTypeHolder) holder;

            Profile afProfile = getItem(position);
            if (afProfile != null) {
                String first_last_name = afProfile.getFirstLast();
                vh.name.setText(first_last_name);
                vh.profileImage.setLetter(first_last_name);
                ImageCache.getInstance().getProfileImage(afProfile, vh.profileImage);

                // The pro icon shows only for account level 1.
                vh.pro_icon.setVisibility(afProfile.getAccountLevel() == 1?View.VISIBLE:View.GONE);

                // A profile without a userId is treated as a phone-only contact and gets the grey
                // invite label. Each label comes from the server config and falls back to the
                // local string.
                if (TextUtils.isEmpty(afProfile.userId)) {
                    vh.username.setVisibility(View.GONE);

                    String label = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,
                            "action_label_invite_text", context.getString(R.string.invite_text));

                    vh.label.setText(label);
                    vh.label.setTextColor(ViewHolder.COLOR_GREY);
                } else {

                    //invited contact without a username: the username line is hidden
                    if(TextUtils.isEmpty(afProfile.username)){
                        vh.username.setVisibility(View.GONE);
                        String label = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,
                                "action_label_invited_on_lanvodex_text", context.getString(R.string.invited_on_lanvodex));
                        vh.label.setText(label);
                        vh.label.setTextColor(ViewHolder.COLOR_ORANGE);

                    } else {
                        String label; //Based on a userid being present
                        //username, followed by the friend of a friend string when labelled so
                        String username = afProfile.username;
                        if ("Friend of Friend".equals(afProfile.getLabel())) {
                            username = username + " " + context.getResources().getString(R.string.friend_of_a_friend);
                        }
                        vh.username.setText(username);
                        vh.username.setVisibility(View.VISIBLE);
                        label = ConfigsFromServerUtil.getConfigOptionFromServerString(DEFAULT_SERVER_CONFIG_KEY,
                                "action_label_on_lanvodex", context.getString(R.string.on_lanvodex));
                        vh.label.setText(label);
                        vh.label.setTextColor(ViewHolder.COLOR_ORANGE);
                    }

                    vh.label.setTextColor(ViewHolder.COLOR_ORANGE);
                }

                vh.label.setVisibility(View.VISIBLE);

                // The single-chat flows hide the checkbox but keep its space. The multi-select
                // flows show it with the profile's selection state. Any other flow leaves the
                // checkbox as the recycled view had it.
                switch (this.flow) {
                    case ContactsListFragment.STATE_HOTLINE_CHAT:
                    case ContactsListFragment.STATE_PRIVATE_CHAT:
                        vh.chkBox.setVisibility(View.INVISIBLE);
                        break;
                    case ContactsListFragment.STATE_GROUP_CHAT:
                    case ContactsListFragment.STATE_BROADCAST_CHAT:
                    case ContactsListFragment.STATE_PRIVATE_GROUP_CHAT:
                        vh.chkBox.setVisibility(View.VISIBLE);
                        vh.chkBox.setChecked(afProfile.isSelected);
                        break;
                    default:
                        break;
                }
            }

        } else if (holder.getItemViewType() == SECTION_TYPE) {
            HeaderViewHolder hvh = (HeaderViewHolder) holder;
            String titleofSection = getSectionAtPosition(position);
            // The remote-results header gets a separate view id from the contacts header.
            if (titleofSection.equals(OTHERS_ON_LANVODEX)) {
                hvh.setId(R.id.fc_header_alternate_tag);
            } else {
                hvh.setId(R.id.fc_header);
            }
            hvh.mTitle.setText(titleofSection);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when the section map holds a non-empty title for it.
        String titleOfSection = getSectionAtPosition(position);
        if (!TextUtils.isEmpty(titleOfSection)) {
            return SECTION_TYPE;
        }
        return ITEM_TYPE;
    }

    private void setSectionAtPostion(int index, String sectionString) {
        this.sectionPostions.put(index, sectionString);
    }

    private String getSectionAtPosition(int postion) {
        return this.sectionPostions.get(postion);
    }

    private void clearAllSections() {
        this.sectionPostions.clear();
    }

    /**
     * Removes the first key that maps to the tag and stops there, so at most one header is removed
     * per call.
     */
    private void clearAllSectionWithTag(String tag) {
        if(tag!= null){
            for (Integer key: sectionPostions.keySet()) {
                String aValue = sectionPostions.get(key);
                if(tag.equals(aValue)){
                    sectionPostions.remove(key);
                    break;
                }
            }
        }
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so every filter call goes through the same Filter instance.
        if (mFilter == null) {
            mFilter = new MergeSearchFilter();
        }
        return mFilter;
    }

    private int calculateIndex() {
        return cummulativeDataSet == null ? sectionPostions.size() : cummulativeDataSet.size() + sectionPostions.size();
    }


    public void setClickListener(ContactsListFragment.ClickListener clickListener) {
        this.onClickListener = clickListener;
    }

    public int getNonLanvodexPhoneContactCount() {
        return nonLanvodexPhoneContactCount;
    }


    private void updateAdapter() {
        notifyDataSetChanged();
    }

    /**
     * Counts profile rows only, unlike getItemCount, which adds the headers.
     */
    int getDatasetSize () {
       return cummulativeDataSet == null ? 0 : cummulativeDataSet.size();
    }

    private class MergeSearchFilter extends Filter {

        /**
         * Filter runs this off the main thread. An empty query returns the whole set, less any
         * removed contacts, with an empty section map, so no headers are shown.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            MergeFilterSearchResults oResults = new MergeFilterSearchResults();
            if (TextUtils.isEmpty(constraint)) {
                List<Profile> allData = new ArrayList<>();
                for (Profile data : underLyingConcreteDataSet) {
                    // A null entry is kept when there is no query but skipped when there is one.
                    if (data == null || isKept(data)) {
                        allData.add(data);
                    }
                }
                oResults.values = allData;
                oResults.count = allData.size();
            } else {
                List<Profile> nlistData = new ArrayList<>();
                // The query is lower-cased before it is matched against the profile's search keys.
                String filterString = constraint.toString().toLowerCase();
                boolean hasLanvodexFlagged = false;
                boolean hasContactFlagged = false;
                for (Profile data : underLyingConcreteDataSet) {
                    if (data == null || !isKept(data)) {
                        continue;
                    }
                    List<String> searchKeys = data.getSearchKeys();

                    if (ContactUtils.constraintMatchesAnyKey(filterString, searchKeys)) {
                        // The first remote match and the first local match each open a header. Its
                        // position is the rows matched so far plus the headers already placed: a
                        // local first match puts CONTACTS at 0, and a remote match after 3 rows
                        // goes at 3 + 1 = 4.
                        if (!hasLanvodexFlagged && data.isRemoteResult == true) {
                            hasLanvodexFlagged = true;
                            oResults.sectionPostions.put(nlistData.size() + oResults.sectionPostions.size(), OTHERS_ON_LANVODEX);
                        } else if (!hasContactFlagged && data.isRemoteResult == false) {
                            hasContactFlagged = true;
                            oResults.sectionPostions.put(nlistData.size() + oResults.sectionPostions.size(), CONTACTS);
                        }
                        nlistData.add(data);
                    }
                }

                //sorting by contact type first, then by profile order
                Collections.sort(nlistData, new Comparator<Profile>() {

                    // Gives each contact type a rank, and types missing from the table rank 0. The
                    // higher rank sorts first: ranks 3 and 1 compare as 3 < 1 false, which returns
                    // -1, so the rank-3 profile leads. Profiles of the same type fall back to
                    // Profile's own order.
                    SparseIntArray contactTypeValues = new ContactTypeSparseIntArray();

                    @Override
                    public int compare(Profile lhs, Profile rhs) {
                        if(lhs.getContactType() == rhs.getContactType()){
                            return lhs.compareTo(rhs);
                        }
                        int firstDataValue = contactTypeValues.get(lhs.getContactType());
                        int secondDataValue = contactTypeValues.get(rhs.getContactType());
                        return firstDataValue < secondDataValue ? 1:-1;
                    }
                });

                oResults.values = nlistData;
                oResults.count = nlistData.size();
            }
            return oResults;
        } // end of performFiltering


        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            // Rows and the username map are both replaced from the same result list, so they stay
            // in step.
            setPresentationData((List<Profile>) results.values); // has the filtered values
            setContactsMap((List<Profile>) results.values);

            if (results instanceof MergeFilterSearchResults) {
                // The whole header map is replaced by the filter's own map, so headers placed
                // earlier, including the CONTACTS header at 0, do not carry over.
                sectionPostions = ((MergeFilterSearchResults) results).sectionPostions;
            }
            // Saved so that addRemoteSearchResults can tell whether its results still answer the
            // current query.
            localFilterQuery = constraint;
            updateAdapter();  // notifies the data with new filtered values
        }

        /**
         * Carries the header positions from the worker thread to publishResults, together with the
         * matched rows.
         */
        class MergeFilterSearchResults extends FilterResults {
            private Map<Integer, String> sectionPostions = new ArrayMap<>();

        }

        private class ContactTypeSparseIntArray extends SparseIntArray {

            private ContactTypeSparseIntArray(){
                append(-1, 0);
                append(2, 1);
                append(1, 2);
                append(0, 3);
            }

        }

    } // end of Filter class

    private class ChatClickListener implements View.OnClickListener {

        ChatClickListener() {
        }

        @Override
        public void onClick(View v) {
            ItemTypeHolder holder = (ItemTypeHolder) v.getTag();
            // The adapter position includes header rows, so a receiver that indexes profile rows
            // must allow for the headers.
            int dataPOS  = holder.getAdapterPosition();

            Bundle bundle = new Bundle();
            bundle.putInt("state", flow);
            bundle.putInt("position", dataPOS);

            if (onClickListener != null) {
                onClickListener.onClick(bundle);
            }
        }
    }


}
