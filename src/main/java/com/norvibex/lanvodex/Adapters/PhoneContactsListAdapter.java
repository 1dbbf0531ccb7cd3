/*
 * Shows phone contacts, with remote search results after them and, optionally, two section
 * headings: one at position 0 before the local contacts and one just before the remote rows.
 * Fields of a contact are read by key for the list rows and the filter. A JSON array of user
 * profiles is turned into contacts flagged as remote results and merged through addNewData, with
 * the search_result flag as the exception and user_id as the dupe key. numRemoteResults is
 * recomputed after each filter publish, and getRemoteIndex and the heading positions depend on it.
 */
package com.norvibex.lanvodex.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.PhoneContact;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneContactsListAdapter extends LanvodexListMapSectionedAdapter {

    public static final String DATA_KEY_SECTION = "section";
    public static final String DATA_KEY_SELECT = "select";
    public static final String DATA_KEY_SECTLAST = "section_last";

    // lanvodex user filter params
    private static final String LANVODEX_SEARCH_DUPE_FILTER = "user_id";
    /**
     * Exception map for merging; it matches rows whose search_result field, the contact's
     * isRemoteResult, is true.
     */
    private final HashMap<String, Object> LANVODEX_SEARCH_EXCEPTION_GROUP = new HashMap<String, Object>();
    private boolean enableSections = false;
    /**
     * Number of remote rows in the shown data, not counting headings.
     */
    private int numRemoteResults = 0;
    /**
     * Number of contacts in the initial data that have a user ID.
     */
    private int numLanvodexContactOverlap = 0;

    public PhoneContactsListAdapter(
            Context context,
            List<Object> base_data,
            int resource, String[] from, int[] to,
            int section_resource,
            String[] section_from,
            int[] section_to) {
        super(context,
                base_data,
                resource,
                from,
                to,
                section_resource,
                section_from,
                section_to);

        // Adds onto numLanvodexContactOverlap rather than resetting it; it is called only here, so
        // the count starts from zero.
        countLanvodexContactOverlap(base_data);

        LANVODEX_SEARCH_EXCEPTION_GROUP.put("search_result", true);
    }

    public int getNumLanvodexContactOverlap() {
        return numLanvodexContactOverlap;
    }

    public void removeNonLanvodexContacts() {
        // Removes contacts that have no user ID from the cumulative list and, through equals, the
        // first equal contact from the base list.
        Iterator<Object> dataIT = mCumulativeData.iterator();
        PhoneContact contact;
        while (dataIT != null && dataIT.hasNext()) {
            contact = (PhoneContact)dataIT.next();
            if (StringUtils.isEmpty(contact.getUserId())) {
                dataIT.remove();
                mBaseData.remove(contact);
            }
        }

        setSectionIndices();

        notifyDataSetChanged();
    }

    private int countLanvodexContactOverlap(List<Object> base_data) {
        Iterator<PhoneContact> dataIT = (Iterator<PhoneContact>) (Iterator) base_data.iterator();
        PhoneContact contact;
        while (dataIT != null && dataIT.hasNext()) {
            contact = dataIT.next();
            if (!StringUtils.isEmpty(contact.getUserId())) {
                ++numLanvodexContactOverlap;
            }
        }

        return numLanvodexContactOverlap;
    }

    public void toggleSections(boolean on) {
        enableSections = on;
        if (enableSections) {
            // Headings go at 0 and at getRemoteIndex(), e.g. a count of 7 with 2 remote rows
            // places the second heading at 4, after the locals at 1–3.
            super.setSections(Arrays.asList(0, getRemoteIndex()));
            setSectionIndices();
        } else {
            super.setSections(null);
        }

        notifyDataSetChanged();
    }

    public int getNumItems() {
        // Subtracts the two heading rows when sections are on.
        return (enableSections) ? getCount()-2 : getCount();
    }

    /**
     * Maps an index that skips headings to an adapter position, e.g. with the remote heading at 4,
     * index 2 becomes 3, and index 3 becomes 4 and then 5.
     */
    public Object getNonSectionedItem(int position) {
        if (enableSections) {
            if (position >= 0) {
                ++position; // offset the heading
            }

            if (position >= getRemoteIndex()) {
                ++position; // offset the second heading
            }

            return super.getItem(position);
        }

        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public Object getDataFromKey(Object dataObj, String fromKey) {
        // For the section key, dataObj is a position, not a contact. The remote heading gives 1
        // only when remote rows exist. The top heading gives 0 unless the list holds only the
        // headings and remote rows. -1 means no heading.
        if (DATA_KEY_SECTION.equals(fromKey)) {
            if (enableSections) {
                Integer dataIndex = (Integer) dataObj;
                if (dataIndex == getRemoteIndex()) {
                    return numRemoteResults > 0 ? 1 : -1;
                } else if (dataIndex == 0) {
                    return getCount() != numRemoteResults + 2 ? 0 : -1;
                }
            }

            return -1;

        } else if (dataObj == null || fromKey == null) {
            return null;
        }

        PhoneContact contact = (PhoneContact) dataObj;

        if (fromKey.equals("display_name"))
            return contact.getDisplayName();
        else if (fromKey.equals("image_url")) {
            if (TextUtils.isEmpty(contact.getImageUrl())) {
                // With no image URL, falls back to the picture looked up by the contact ID.
                return ContactsController.getInstance().getContactPicture(contact.getContactId());
            } else {
                return contact.getImageUrl();
            }
        } else if (fromKey.equals("user_id"))
            return contact.getUserId();
        else if (fromKey.equals("contact_type"))
            return contact.getContactType();
        else if (fromKey.equals(DATA_KEY_SELECT))
            return contact.isSelected;
        else if (fromKey.equals("search_result"))
            return contact.isRemoteResult;
        else if (fromKey.equals("label")) {
            return contact.getLabel();
        }
        else if (fromKey.equals(DATA_KEY_SECTLAST)) {
            // Tells whether this contact is the last row of its group. With sections on, it
            // compares the row just before the remote heading by contact ID and the final row by
            // user ID. Without sections, it compares the final row by user ID for a remote result,
            // or by contact ID otherwise.
            boolean bLastItem = false;
            PhoneContact lastItem;
            int lastItemIdx = getCount()-1;

            if (enableSections) {
                int remoteIndex = getRemoteIndex();

                // Index 2 or more means at least one local row sits between the headings.
                if (remoteIndex >= 2) {
                    lastItem = (PhoneContact) getItem(remoteIndex - 1);

                    if (lastItem != null && lastItem.getContactId().equals(contact.getContactId())) {
                        bLastItem = true;
                    }
                }

                // A remote index below the last position means at least one remote row follows it.
                if (remoteIndex < lastItemIdx) {
                    lastItem = (PhoneContact) getItem(lastItemIdx);

                    if (bLastItem || (lastItem != null && lastItem.getUserId().equals(contact.getUserId()))) {
                        bLastItem = true;
                    }
                }
            } else {
                lastItem = (PhoneContact) getNonSectionedItem(lastItemIdx);

                if (lastItem.isRemoteResult) {
                    bLastItem = lastItem.getUserId().equals(contact.getUserId());
                } else {
                    bLastItem = lastItem.getContactId().equals(contact.getContactId());
                }
            }

            return bLastItem;
        }

        return null;
    }

    public void addRemoteSearchResults(JSONArray profiles) {
        // Pre-fills one placeholder contact per profile, each with contact ID remote_contact,
        // which the overload then fills in place.
        final Object newData = createDataObject(profiles.length());
        PhoneContact contact;
        for (int i=0; i< profiles.length(); ++i) {
            contact = new PhoneContact();
            contact.setContactId("remote_contact");
            addItem(newData, contact);
        }

        addRemoteSearchResults(profiles, newData);
    }

    public void addRemoteSearchResults(JSONArray profiles, Object newData) {
        try {

            JSONObject profile;
            PhoneContact contact;
            String userId;
            boolean fb;
            String thumb;
            final String selfId = SessionManager.getInstance().getUserId();
            final int numProfiles = profiles.length();
            int selfIndex = -1;

            for (int i=0; i<numProfiles; ++i) {
                profile = profiles.getJSONObject(i);
                userId = (String) profile.get("user_id");

                // The signed-in user's own profile is skipped, and its index is remembered so that
                // its placeholder can be removed after the loop.
                if (selfId.equals(userId)) {
                    selfIndex = i;
                    continue;
                }

                // Placeholders are indexed by profile position, so newData must hold at least
                // numProfiles contacts.
                contact = (PhoneContact) ((List<Object>)newData).get(i);

                fb = profile.optString("last_auth_source").equalsIgnoreCase("fb");
                thumb = profile.optString("image_url", "");
                // A blank image URL falls back to the image_id field.
                if (TextUtils.isEmpty(thumb.trim())) {
                    thumb = profile.optString("image_id");
                }

                // 1 = pro account, 0 = basic account
                contact.setAccountLevel(profile.optBoolean("vpro_account_badge", false) ? 1 : 0);
                contact.setName(profile.optString("first"));
                contact.setLastName(profile.optString("last"));
                contact.setDisplayName(contact.getFirstLast());
                contact.setUserId(profile.optString("user_id"));
                contact.setImageUrl(thumb);
                // 1 = facebook contact, 0 = lanvodex contact
                contact.setContactType(fb ? 1 : 0);
                contact.isRemoteResult = true;
                contact.setProfileUserName(profile.optString("username"));
                contact.setLabel(profile.optString("label"));
            }

            // Removed only after the loop so that earlier indexes in newData stay aligned with the
            // profiles.
            if (selfIndex >= 0) {
                ((List<Object>)newData).remove(selfIndex);
            }

            // since we've gotten all our profile data
            // use the stock filter to remove any locals that
            // match our remotes
            addNewData(newData,
                    null,
                    LANVODEX_SEARCH_EXCEPTION_GROUP,
                    LANVODEX_SEARCH_DUPE_FILTER,
                    false);

            // Counts the profiles minus the user's own one, e.g. 5 profiles that include the user
            // give 4.
            numRemoteResults = numProfiles - (selfIndex >= 0 ? 1 : 0);

        } catch (JSONException je) {
            // A profile that is not an object, or that lacks user_id, stops the whole merge before
            // addNewData; only a short toast is shown.
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.search_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void publishFilterResults(Object values, int count) {
        super.publishFilterResults(values, count);

        Iterator dataIT = getCurrentDataIterator();
        PhoneContact contact;
        // Counts the rows before the first remote result in the current list; everything from
        // there on is treated as remote.
        int offset = 0;
        while (dataIT != null && dataIT.hasNext()) {
            contact = (PhoneContact) dataIT.next();

            if (contact.isRemoteResult)
                break;

            offset++;
        }

        // E.g. 3 locals then 2 remotes with sections on: 7 − 3 − 2 = 2 remote rows.
        numRemoteResults = getCount() - offset;

        if (enableSections)
            numRemoteResults-=2;

        // Moves the second heading to match the new counts.
        setSectionIndices();
    }

    private void setSectionIndices() {
        if (enableSections) {
            super.setSections(Arrays.asList(0, getRemoteIndex()));
        }
    }

    private int getRemoteIndex() {
        // Equals count minus remote rows minus 1, which is the position just before the remote
        // rows, e.g. 7 − 2 − 1 = 4.
        return getCount() - numRemoteResults - 2 + 1;
    }
}
