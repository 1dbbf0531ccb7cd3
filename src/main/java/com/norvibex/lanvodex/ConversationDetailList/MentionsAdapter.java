/*
 * Feeds a mention suggestion dropdown from a list of user IDs, showing each user's picture and
 * first-last name from ProfilesController. The list passed in is kept as initialUsers, while users
 * holds the rows shown now. MentionsFilter matches typed text against names and swaps users in
 * through updateUsers, and resetUsers puts the full list back. When nothing matches, the filter
 * yields a one-item list holding the NO_RESULTS marker, which bindView renders as a no-results row
 * instead of a user.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MentionsAdapter extends ArrayAdapter<String> {

    /**
     * Marker ID meaning no match; isEmptyView treats it as empty only when it is the sole entry.
     */
    private static final String NO_RESULTS = "no_results";

    private MentionsFilter filter;

    private int resourceId;
    
    /**
     * The same list object passed to the constructor, not a copy.
     */
    private List<String> initialUsers;
    
    /**
     * Current rows; getCount and getItem read this list rather than the one given to ArrayAdapter.
     */
    private List<String> users;

    public MentionsAdapter(Context context, int resource, ArrayList<String> userIds) {
        super(context, resource, userIds);
        this.initialUsers = userIds;
        this.users = initialUsers;
        this.resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Reuses the row and its cached views when a recycled view is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(position, holder);

        return convertView;
    }

    private void bindView(int position, final ViewHolder holder) {
        if (isEmptyView()) {
            // Clearing the tag makes any pending profile callback for this recycled row drop its
            // result.
            holder.nameTextView.setTag(null);
            holder.profilePicture.setVisibility(View.GONE);
            holder.nameTextView.setText(getContext().getString(R.string.no_filter_results));
        } else {
            final String userId = users.get(position);
            // The tag records which user the row shows now; the callback below compares against
            // it.
            holder.nameTextView.setTag(userId);
            Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false, new ProfilesController.ProfileReadyRunnable() {
                @Override
                public void run(Profile profile) {
                    // The row was rebound to another user before the profile arrived, so this
                    // result is stale.
                    if (!userId.equals(holder.nameTextView.getTag())) {
                        return;
                    }
                    if(profile != null) {
                        ImageCache.getInstance().getProfileImage(profile, holder.profilePicture);
                        holder.profilePicture.setLetter(profile.getFirstLast());
                        holder.profilePicture.setVisibility(View.VISIBLE);
                        holder.nameTextView.setText(profile.getFirstLast());
                    } else {
                        holder.nameTextView.setText(getContext().getString(R.string.unknown_user));
                    }
                }
            });

            // A profile that is already available is bound right away; otherwise the row is filled
            // by the callback above.
            if (profile != null) {
                ImageCache.getInstance().getProfileImage(profile, holder.profilePicture);
                holder.profilePicture.setLetter(profile.getFirstLast());
                holder.profilePicture.setVisibility(View.VISIBLE);
                holder.nameTextView.setText(profile.getFirstLast());
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return users == null ? 0 : users.size();
    }

    @Override
    public String getItem(int position) {
        return users.get(position);
    }
    
    public Profile getMentionProfileForPosition(int position) {
        // Looks up without a callback, so it returns null for a profile not yet available.
        return ProfilesController.getInstance().getProfileForUserId(users.get(position), false);
    }

    private boolean isEmptyView() {
        // Only a single-entry list equal to the marker counts as empty; an empty list does not.
        return users.size() == 1 && users.get(0).equals(NO_RESULTS);
    }

    private void updateUsers(List<String> users) {
        this.users = users;
        // Notifying makes the dropdown redraw with the new rows.
        notifyDataSetChanged();
    }

    public void resetUsers() {
        updateUsers(initialUsers);
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused by later calls.
        if (filter == null) {
            filter = new MentionsFilter();
        }

        return filter;
    }

    private static class ViewHolder {
        LetterImageView profilePicture;
        TextView nameTextView;

        public ViewHolder(View itemView) {
            profilePicture = itemView.findViewById(R.id.mul_image);
            nameTextView = itemView.findViewById(R.id.mul_text);
        }
    }

    private class MentionsFilter extends Filter {

        /**
         * A new list is built on each run.
         */
        private List<String> filteredUsers = new ArrayList<>();
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Empty text restores the full initial list, without the marker.
            if (TextUtils.isEmpty(constraint)) {
                results.values = initialUsers;
                results.count = initialUsers.size();

                return results;
            }

            filteredUsers = new ArrayList<>();
            for (String userId :  initialUsers) {
                // Profiles not yet available are skipped, so those users cannot match until they
                // load.
                Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false);
                if (profile == null) continue;
                // Case-insensitive substring match on the full name: typing "an" matches a name
                // containing "An" or "an" anywhere.
                if (StringUtils.containsIgnoreCase(profile.getFirstLast(), constraint)) {
                    filteredUsers.add(userId);
                }
            }

            // Keeps the list non-empty so the no-results row can be shown.
            if (filteredUsers.isEmpty()) {
                filteredUsers.add(NO_RESULTS);
            }

            results.values = filteredUsers;
            results.count = filteredUsers.size();
            return  results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread with the results of performFiltering, whose values is a List
            // of user IDs in every branch.
            updateUsers((List<String>) results.values);
        }
    }
}
