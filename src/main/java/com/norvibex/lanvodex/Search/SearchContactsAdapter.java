/*
 * Lists contact profiles in search results using the friend_cell layout, with a filter that
 * replaces the adapter's items with the contacts matching the typed text. Each view is built once
 * with a ViewHolder tag and rebound on reuse, showing the name, username, a letter or cached
 * profile image and a pro icon. Tapping a row or its picture opens a hotline conversation with
 * that contact, found through the position stored in the holder.
 */
package com.norvibex.lanvodex.Search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.ConversationList.ConversationUtils;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SearchContactsAdapter extends ArrayAdapter<Profile> {

    private final LayoutInflater inflater;
    private final ImageCache imageCache;
    /**
     * Returned by getFilter, so searches go through ContactsController instead of ArrayAdapter's
     * default text matching.
     */
    private final Filter contactsSearchFilter = new ContactsFilter();
    private final View.OnClickListener contactsClickListener = new ContactsClickListener();


    public SearchContactsAdapter(Context context, int resource, int textViewResourceId, List<Profile> objects) {
        super(context, resource, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        imageCache = ImageCache.getInstance();
    }

    @Override
    public Filter getFilter() {
        return contactsSearchFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = newView(position, parent);
        }
        bindView(position, convertView);
        return convertView;
    }


    private void bindView(int position, View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final Profile contact = getItem(position);

        //recycled views must point at the item they now show
        holder.position = position;

        holder.name.setText(contact.getFirstLast());
        holder.username.setText(contact.getProfileUsername());

        // Sets the letter from the name first, then passes the picture view and the contact to the
        // image cache.
        holder.profilePic.setLetter(holder.name.getText().toString());
        imageCache.getProfileImage(contact, holder.profilePic);

        // Both branches set visibility because a recycled view may still show the icon from an
        // earlier contact.
        if (isPro(contact)) {
            holder.proIcon.setVisibility(View.VISIBLE);
        }

        else {
            holder.proIcon.setVisibility(View.GONE);
        }

        //only click listener to handle a click from any part of the view
        view.setOnClickListener(contactsClickListener);
        holder.profilePic.setOnClickListener(contactsClickListener);
        // The picture gets the same holder as the row, so the shared listener finds the position
        // whichever of the two was tapped.
        holder.profilePic.setTag(holder);


    }

    private static boolean isPro(Profile contact) {
        // The pro icon is shown only when getAccountLevel returns exactly 1.
        return contact.getAccountLevel() == 1;
    }


    @NonNull
    private View newView(int position, ViewGroup parent){
        View view = inflater.inflate(R.layout.friend_cell, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.position = position;
        holder.name = (TextView) view.findViewById(R.id.fc_name);
        holder.username = (TextView) view.findViewById(R.id.fc_username);
        holder.profilePic = (LetterImageView) view.findViewById(R.id.fc_profilePicture);
        // For every cell of this adapter, the username is shown and the checkbox is hidden but
        // keeps its space, since it is INVISIBLE rather than GONE.
        holder.username.setVisibility(View.VISIBLE);
        holder.proIcon = view.findViewById(R.id.fc_lanvodexProIcon);
        view.findViewById(R.id.fc_chkBox).setVisibility(View.INVISIBLE);
        view.setTag(holder);
        return view;

    }

    private static final class ViewHolder {
        TextView name;
        TextView username;
        LetterImageView profilePic;
        View proIcon;
        int position;

    }

    private class ContactsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // Uses the position from the last bind, so a recycled view opens the contact it
            // currently shows.
            Profile contact = getItem(holder.position);
            Context context = getContext();
            try {
                // Any failure to open the hotline is reported with a toast instead of being
                // thrown.
                ConversationUtils.openHotlineConversation(context, contact);
            }
            catch (Exception e) {
                Toast.makeText(context, "Error, could not create hotline", Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * Filter runs in a background thread. This filtering works by taking the original
     * dataset, and deciding which items from the dataset should be part on the "Filtered"
     * dataset, and that filtered data is send back up to the ui thread.
     */
    private class ContactsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();

            ContactsController cc = ContactsController.getInstance();
            // ContactsController does the matching. The result list is changed below, so it must
            // be modifiable.
            final List<Profile> filteredContacts = cc.searchProfiles(constraint.toString());

            //don't show my profile in the results
            ProfilesController pc = ProfilesController.getInstance();
            Profile myProfile = pc.getMyProfile();
            // Removes the first entry equal to the user's own profile, if there is one.
            filteredContacts.remove(myProfile);

            //sort the list again for good measure
            Collections.sort(filteredContacts, new ProfilesController.ProfileListComparator());

            results.values = filteredContacts;
            results.count = filteredContacts.size();

            return results;
        }

        /**
         * Runs in main thread. This replaces the items of the adapter with the
         * filtered results.
         * @param constraint the String to filter on
         * @param results retrieves these results
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clearing and then adding replaces the visible items with this search's results; with
            // no matches the list becomes empty.
            clear();
            addAll((Collection)results.values);
        }


    }
}
