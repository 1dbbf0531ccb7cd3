/*
 * Shows candidate people and teams as rows from a list of maps and passes the tapped row's map to
 * a listener. Rows read the keys "display_name", "team", "image_url" and "account_level", and
 * searching reads "search_keys". Two lists are kept: initialObjects is the full set given to the
 * constructor, and objects is what is shown. The filter always searches the full set and publishes
 * its matches as the shown list, so an empty query brings everything back.
 */
package com.norvibex.lanvodex.Contacts;

import android.content.Context;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMemberOrTeamAdapter extends RecyclerView.Adapter<AddMemberOrTeamAdapter.ViewHolder> implements Filterable {

    private List<HashMap<String, Object>> objects = null;
    private List<HashMap<String, Object>> initialObjects = null;
    private AddMemberOrTeamFilter mFilter;
    private AddMemberOrTeamAdapter.OnItemClickListener mListener;


    public AddMemberOrTeamAdapter(List<HashMap<String, Object>> objects) {
        // Both fields start as the same list; later filtering replaces only objects, never
        // initialObjects.
        this.initialObjects = objects;
        this.objects = objects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View itemView = inflater.inflate(R.layout.add_member_cell, parent, false);

        // Return a new holder instance
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, Object> row = objects.get(position);

        String name = (String)row.get("display_name");

        holder.nameText.setText(name);
        // The name's letter is set first as a placeholder, before the image request below.
        holder.profilePicture.setLetter(name);

        // Any non-null "team" value marks a team row, the same test AddMemberList uses when
        // handling a click.
        if(row.get("team") != null){
            holder.lanvodexContactIcon.setImageResource(R.drawable.fl_group_icon);
            holder.lanvodexContactIcon.setVisibility(View.VISIBLE);
        }else {
            // Both branches set visibility because a recycled holder still has the state from the
            // row it showed before.
            holder.lanvodexContactIcon.setVisibility(View.GONE);
        }

        String imageUrl = (String) row.get("image_url");
        ImageCache.getInstance().getImage(imageUrl, holder.profilePicture);

        // A missing "account_level" counts as 0. Only exactly 1 shows the pro badge, so a value of
        // 2 or null hides it.
        int accountLevel = 0;
        if(row.get("account_level") != null){
            accountLevel = (Integer)row.get("account_level");
        }

        if (accountLevel == 1) {
            holder.lanvodexProIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lanvodexProIcon.setVisibility(View.GONE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LetterImageView profilePicture;
        ImageView lanvodexContactIcon;
        ImageView lanvodexProIcon;
        TextView nameText;


        public ViewHolder(View itemView) {
            super(itemView);

            this.profilePicture = (LetterImageView) itemView.findViewById(R.id.amc_profilePicture);
            this.lanvodexProIcon = (ImageView) itemView.findViewById(R.id.amc_lanvodexProIcon);
            this.lanvodexContactIcon = (ImageView) itemView.findViewById(R.id.amc_lanvodexContactIcon);
            this.nameText = (TextView) itemView.findViewById(R.id.amc_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getItem reads from the shown list, so after a search the listener gets the filtered
            // row at that position, not the row at that index in the full list.
            if (mListener != null) mListener.onItemClick(v, getItem(getLayoutPosition()));
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, which after a search is the filtered one.
        return objects.size();
    }


    // Convenience method for getting data at click position
    public Map<String, Object> getItem(int id) {
        return objects.get(id);
    }

    // Returns the filter to use when searching from the search box.
    @Override
    public Filter getFilter() {
        // Created on first use and then reused, so every search goes through one filter instance.
        if (mFilter == null)
            mFilter = new AddMemberOrTeamFilter();

        return mFilter;
    }

    private void updateObjects(List<HashMap<String, Object>> objects) {
        this.objects = objects;
        // The whole list is refreshed because a new result can differ from the old one in any way.
        notifyDataSetChanged();
    }


    // Allows the user to set the onClick listener.
    public void setOnItemClickListener(AddMemberOrTeamAdapter.OnItemClickListener listener) {
        this.mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Map<String, Object> object);
    }


    private class AddMemberOrTeamFilter extends Filter {
        /**
         * A new list is made at the start of each non-empty search and then
         * published as the shown list.
         */
        private List<HashMap<String, Object>> filteredObjects = new ArrayList<HashMap<String, Object>>();

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();

            // no search constraint - show everything
            if (TextUtils.isEmpty(constraint)) {
                // An empty query publishes the original list itself, which sets objects back to
                // initialObjects.
                results.values = initialObjects;
                results.count = initialObjects.size();

            } else { // else filter with the constraint

                filteredObjects = new ArrayList<HashMap<String, Object>>();

                String constraintStr = constraint.toString();
                for(HashMap<String, Object> object :  initialObjects){


                    // Each row must hold a list of strings under "search_keys";
                    // ContactUtils.constraintMatchesAnyKey decides whether a row matches.
                    if(ContactUtils.constraintMatchesAnyKey(constraintStr, (List<String>) object.get("search_keys"))){
                        filteredObjects.add(object);
                    }
                }

                results.values = filteredObjects;
                results.count = filteredObjects.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android's Filter calls this on the UI thread after performFiltering, so the shown
            // list and the refresh are changed there.
            updateObjects((List<HashMap<String, Object>>) results.values);

        }
    }
}
