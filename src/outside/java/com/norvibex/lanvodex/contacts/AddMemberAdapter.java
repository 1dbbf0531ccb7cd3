/*
 * Shows a list of profiles as rows with a picture, a display name and a pro badge, and narrows
 * those rows with a search filter. The filter scans initialObjects and builds a new list of
 * matching profiles. publishResults then swaps that list into objects and refreshes the view.
 * Binding, the item count and click lookups all read objects, so they follow whatever the last
 * filter pass published. A click reports the tapped row's user id to the listener registered
 * through setOnItemClickListener, if one is set.
 */
package com.norvibex.lanvodex.Contacts;

import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists profiles with a search filter. initialObjects holds the full list and objects holds the
 * rows currently shown.
 */
public class AddMemberAdapter extends RecyclerView.Adapter<AddMemberAdapter.ViewHolder> implements Filterable {

    private List<Profile> objects;
    private List<Profile> initialObjects;
    /**
     * Created lazily in getFilter and then reused, so repeated calls share one filter instance.
     */
    private AddMembersFilter mFilter;

    private OnItemClickListener mListener;

    /**
     * Both fields start as the same list instance that the caller passed in.
     */
    public AddMemberAdapter(List<Profile> objects)
    {
        this.initialObjects = objects;
        this.objects = objects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_member_cell, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        Profile profile = objects.get(position);
        ImageCache.getInstance().getProfileImage(profile, holder.profilePicture);

        String name = profile.getDisplayName();
        holder.nameText.setText(name);
        holder.profilePicture.setLetter(name);

        // Account level 1 shows the pro badge; any other level hides it.
        if (profile.getAccountLevel() == 1)
        {
            holder.lanvodexProIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.lanvodexProIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount()
    {
        return objects.size();
    }

    /**
     * Reads the shown list, so after filtering a position maps to the filtered rows and not to
     * initialObjects.
     */
    public Profile getItem(int position)
    {
        return objects.get(position);
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LetterImageView profilePicture;
        ImageView lanvodexProIcon;
        TextView nameText;

        public ViewHolder(View itemView) {
            super(itemView);
            profilePicture = (LetterImageView) itemView.findViewById(R.id.amc_profilePicture);
            lanvodexProIcon = (ImageView) itemView.findViewById(R.id.amc_lanvodexProIcon);
            nameText = (TextView) itemView.findViewById(R.id.amc_name);
            // The whole row view forwards taps to this holder's onClick.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Taps made before a listener is set are ignored.
            if (mListener != null)
            {
                // The position indexes the currently shown, possibly filtered, list.
                mListener.onItemClick(v, getItem(getLayoutPosition()).getUserId());
            }
        }

    }

    @Override
    public Filter getFilter()
    {

        if (mFilter == null)
        {
            mFilter = new AddMembersFilter();
        }
        return mFilter;
    }


    private class AddMembersFilter extends Filter
    {
        /**
         * Each non-empty query assigns a fresh list instead of clearing this one, so a list
         * already handed to the adapter is not changed while it is on screen.
         */
        private List<Profile> filteredObjects = new ArrayList<Profile>();

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();
            // An empty query restores the full list.
            if (TextUtils.isEmpty(constraint))
            {
                // The same list instance the constructor received is published, with no copy made.
                results.values = initialObjects;
                results.count = initialObjects.size();
            }
            else
            {
                filteredObjects = new ArrayList<Profile>();
                for (Profile profile : initialObjects)
                {
                    // A profile is kept when the query matches any of its search keys.
                    if (ContactUtils.constraintMatchesAnyKey(constraint.toString(), profile.getSearchKeys()))
                    {
                        filteredObjects.add(profile);
                    }
                }
                results.values = filteredObjects;
                // For example, if two of five profiles match, count is 2 and getItemCount reports
                // 2 after publishing.
                results.count = filteredObjects.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The unchecked cast holds because performFiltering only ever stores a List of Profile
            // in values.
            updateObjects((List<Profile>) results.values);
        }
    }


    private void updateObjects(List<Profile> objects)
    {
        this.objects = objects;
        // Refreshes every row, because the whole list may have changed.
        this.notifyDataSetChanged();
    }

    /* Interfaces */
    public interface OnItemClickListener {
        public void onItemClick(View view, String userId);
    }

    /**
     * Replaces any earlier listener, and passing null stops click reports.
     */
    public void setOnItemClickListener(OnItemClickListener mListener)
    {
        this.mListener = mListener;
    }

}
