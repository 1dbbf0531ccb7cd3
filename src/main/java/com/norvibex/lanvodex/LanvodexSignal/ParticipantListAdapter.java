/*
 * Binds a list of participant user ids to rows showing a name, an avatar and an optional status
 * icon, where the icon and the row's click action come from a map of user id to ParticipantType.
 * Type CHANGED_SAFETY_NUMBER shows a shield and opens SafetyNumberFlipper. GSK_UNAVAILABLE shows a
 * warning icon and opens an unavailable dialog. Any other type, or no map entry, hides the icon
 * but still opens SafetyNumberFlipper. Profiles are looked up by id each time a row is bound, so
 * the adapter keeps only ids.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ParticipantListAdapter extends RecyclerView.Adapter<ParticipantListAdapter.ViewHolder> {
    /**
     * Ordered user ids; an adapter position is an index into this list, and a null list gives zero
     * rows.
     */
    private List<String> mDataSet;
    /**
     * Keyed by user id; an id with no entry is drawn the same way as one whose type is NONE.
     */
    private Map<String,ParticipantType> mChangedSet;
    /**
     * Held weakly so the adapter does not keep the FragmentManager alive; it is read only when a
     * cell is clicked.
     */
    private WeakReference<FragmentManager> mFragmentManagerRef;
    private String mThreadId;

    /**
     * Values for ParticipantType's type; onBindViewHolder tests only for 1 and 2, so NONE falls to
     * its default branch.
     */
    public static final int NONE = 0;
    public static final int CHANGED_SAFETY_NUMBER = 1;
    public static final int GSK_UNAVAILABLE = 2;

    /**
     * Pairs a user name with one of the int type constants above.
     */
    public static class ParticipantType {
        private String mUserName;
        private int participantType;

        ParticipantType(String  userName, int participantType) {
            mUserName = userName;
            this.participantType = participantType;
        }

        public String getUserName() {
            return mUserName;
        }

        public int getParticipantType() {
            return participantType;
        }
    }

    /**
     * Looks up the three child views once per inflated cell so rebinding does not search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View mParentView;
        private final LetterImageView profileImg;
        private final TextView contactNameTV;
        private final ImageView shieldImg;

        public ViewHolder(View itemView) {
            super(itemView);

            mParentView = itemView;

            profileImg = (LetterImageView) itemView.findViewById(R.id.fc_profilePicture);

            contactNameTV = (TextView) itemView.findViewById(R.id.fc_name);

            shieldImg = (ImageView) itemView.findViewById(R.id.fc_shield);
        }

        public TextView getContactNameTextView () {
            return contactNameTV;
        }

        public LetterImageView getProfileImageView (){
            return profileImg;
        }

        public ImageView getShieldImageView () {
            return shieldImg;
        }

        /**
         * Replaces any earlier listener on the whole cell; the ids travel to SafetyNumberFlipper
         * as the "user_id" and "thread_id" extras.
         */
        public void setViewSafetyNumberClickListener (final String userId, final String threadId) {
            mParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(view.getContext(), SafetyNumberFlipper.class);
                        intent.putExtra("user_id", userId);
                        intent.putExtra("thread_id", threadId);
                        view.getContext().startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(view.getContext(), R.string.verify_security_err, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * The listener is attached only when the FragmentManager is still referenced and the
         * profile has a non-empty display name. Otherwise the cell is left with no click listener.
         */
        public void setUserUnAvailableDialogClickListener(final WeakReference<FragmentManager> fragmentManagerRef, final String userId, final String threadId) {
            // Cleared first, so a recycled cell that had a safety-number listener loses it when
            // the checks below fail.
            mParentView.setOnClickListener(null);
            Profile userProfile = ProfilesController.getInstance().getProfileForUserId(userId,false);
            final String name = (userProfile != null) ? userProfile.getDisplayName() : "";

            if (fragmentManagerRef.get() != null && StringUtils.isNotEmpty(name)) {
                mParentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The manager is read again at click time, since only the weak reference
                        // is captured.
                        PGCUserUnAvailableFragment.createFragment(name).show(
                                fragmentManagerRef.get(), "PGCUserUnAvailableFragment"
                        );
                    }
                });
            }
        }
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param dataSet List of user ids containing the data to populate views to be used
     * by RecyclerView.
     */
    public ParticipantListAdapter(FragmentManager fragmentManager, List<String> dataSet, Map<String,ParticipantType> changedSet, String threadId) {
        mDataSet = dataSet;
        mFragmentManagerRef = new WeakReference<>(fragmentManager);
        mThreadId = threadId;
        mChangedSet = changedSet;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the layout manager never asks to bind a position.
        return (mDataSet == null) ? 0 : mDataSet.size();
    }

    /**
     * Replaces the map of participants whose cells show a warning icon.
     */
    public void setChangedSet(Map<String,ParticipantType> changedSet) {
        mChangedSet = changedSet;
    }

    /**
     * Returns null when the list is null or empty, or when the controller has no profile for the
     * id at that position.
     */
    public Profile getItem(int position) {
        Profile profile = null;

        if (!CollectionUtils.isEmpty(mDataSet)) {
            String userId = mDataSet.get(position);
            profile = ProfilesController.getInstance().getProfileForUserId(userId,false);
        }

        return profile;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.voxersignal_safetynumber_contact_cell, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element

        Profile profile = getItem(position);

        // Rows with no profile are cleared here.
        if (profile != null) {
            // The same first-last name supplies both the label and the avatar letter.
            holder.getContactNameTextView().setText(profile.getFirstLast());
            holder.getProfileImageView().setLetter(profile.getFirstLast());

            // ImageCache is given the profile and the avatar view to fill, so the letter set just
            // above is what the view shows until then.
            ImageCache.getInstance().getProfileImage(profile, holder.getProfileImageView());

            String userId = mDataSet.get(position);

            // Example: a map holding u7 with type 1 gives u7's row the shield icon and a click
            // that opens safety numbers; with type 2 it would take the next branch instead.
            if (mChangedSet.containsKey(userId) && mChangedSet.get(userId).getParticipantType() == CHANGED_SAFETY_NUMBER) {
                holder.getShieldImageView().setImageResource(R.drawable.shield);
                holder.getShieldImageView().setVisibility(View.VISIBLE);
                holder.setViewSafetyNumberClickListener (mDataSet.get(position), mThreadId);
            } else if (mChangedSet.containsKey(userId) && mChangedSet.get(userId).getParticipantType() == GSK_UNAVAILABLE) {
                holder.getShieldImageView().setImageResource(R.drawable.orangeimportant);
                holder.getShieldImageView().setVisibility(View.VISIBLE);
                holder.setUserUnAvailableDialogClickListener (mFragmentManagerRef, mDataSet.get(position), mThreadId);
            } else {
                // Each branch sets both the icon visibility and a click listener, because a
                // recycled holder may still carry the icon and listener of another row.
                holder.getShieldImageView().setVisibility(View.GONE);
                holder.setViewSafetyNumberClickListener (mDataSet.get(position), mThreadId);
            }
        } else {
            // All views are reset because the holder may still show a previous participant's name,
            // image, icon and click action.
            holder.getContactNameTextView().setText("");
            holder.getProfileImageView().setLetter("");
            holder.getProfileImageView().setImageDrawable(null);
            holder.getShieldImageView().setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        }
    }

}
