/*
 * Shows who liked a message, reusing the shared receipts cell with the checkbox drawn as a heart.
 * Rows arrive from one of two sources chosen by the base class in onActivityCreated: the
 * activity's view model, whose LikeRow items are copied into LikesLoader.LikesInfo objects, or a
 * LikesLoader built from the "message_id" argument. Either way the list replaces the adapter's
 * data, the adapter is told to redraw everything, and onDataChanged swaps between the list and the
 * empty text. setupAdapter runs from onCreateView first, so the adapter already exists when either
 * data path delivers.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ContactUtils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.List;

public final class MessageDetailsLikesFragment extends MessageDetailsReceiptsFragment {

    /**
     * Identifies this fragment's loader within its LoaderManager; initLoader with an id that
     * already has a loader reuses it instead of starting a new load.
     */
    private static final int LIKES_LOADER_ID = 597;

    private MessageDetailsLikesAdapter adapter;

    @Override
    protected void setupAdapter(RecyclerView recyclerView) {
        // Starts with an empty list so getItemCount returns 0 until the first result arrives.
        adapter = new MessageDetailsLikesAdapter(getActivity(),
                new ArrayList<LikesLoader.LikesInfo>());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initLoader(Bundle args) {
        // Reached only when the view-model path is off or no view model was found in onAttach.
        getLoaderManager().initLoader(LIKES_LOADER_ID, args, new LoaderCallback());
    }

    @Override
    protected void bindViewModel(Bundle args) {
        // Copies each LikeRow into a LikesInfo so the adapter renders one row type whichever
        // source supplied the data; the list is presized to the row count.
        VmStateBinder.bind(this, viewModel.getLikes(), data -> {
            List<LikesLoader.LikesInfo> likesInfos = new ArrayList<>(data.size());

            for(LikeRow likeRow : data) {
                LikesLoader.LikesInfo likesInfo = new LikesLoader.LikesInfo();
                likesInfo.profile = likeRow.getProfile();
                likesInfo.timestamp = likeRow.getTimestamp();

                likesInfos.add(likesInfo);
            }

            // setData only swaps the list reference, so the explicit notifyDataSetChanged is what
            // makes the RecyclerView rebind.
            adapter.setData(likesInfos);
            adapter.notifyDataSetChanged();

            // An empty list hides the RecyclerView and shows the "liked by nobody" text instead.
            onDataChanged(likesInfos);
        });
    }

    @Override
    protected int emptyStringResourceId() {
        return R.string.liked_by_nobody;
    }

    private class LoaderCallback implements LoaderManager.LoaderCallbacks<List<LikesLoader.LikesInfo>> {

        @Override
        public Loader<List<LikesLoader.LikesInfo>> onCreateLoader(int id, Bundle args) {
            // The base class always stores the id as a String under "message_id" in the bundle it
            // passes here.
            String serverMessageId = args.getString("message_id");
            return new LikesLoader(getActivity(), serverMessageId);
        }

        @Override
        public void onLoadFinished(Loader<List<LikesLoader.LikesInfo>> loader, List<LikesLoader.LikesInfo> data) {
            // Same update sequence as the view-model path: replace, notify, then toggle the empty
            // view.
            adapter.setData(data);
            adapter.notifyDataSetChanged();

            onDataChanged(data);
        }

        @Override
        public void onLoaderReset(Loader<List<LikesLoader.LikesInfo>> loader) {

        }
    }

    private static final class MessageDetailsLikesAdapter extends MessageReceiptsAdapter<MessageDetailsLikesViewHolder> {

        /**
         * Holds the caller's list by reference; setData replaces it rather than copying.
         */
        private List<LikesLoader.LikesInfo> data;

        MessageDetailsLikesAdapter(Context context, List<LikesLoader.LikesInfo> data) {
            super(context);
            this.data = data;
        }

        @Override
        public MessageDetailsLikesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = layoutInflater.inflate(R.layout.vox_detail_receipt_cell, parent, false);
            MessageDetailsLikesViewHolder holder = new MessageDetailsLikesViewHolder(itemView);
            // The heart replaces the checkbox's button drawable once per created holder; the
            // checked state is never set by this adapter.
            holder.checkBox.setButtonDrawable(R.drawable.lanvodex_heart_red);

            return holder;
        }

        @Override
        public void onBindViewHolder(MessageDetailsLikesViewHolder holder, int position) {
            LikesLoader.LikesInfo likesInfo = data.get(position);
            String displayName = ContactUtils.getDisplayName(likesInfo.profile);

            holder.title.setText(displayName);

            String timestamp = Utils.getFormattedTimeDateString(likesInfo.timestamp);
            // Clearing the text on a null result matters because holders are recycled and would
            // otherwise keep a previous row's time.
            if(timestamp != null) {
                holder.timestamp.setText(timestamp);
            } else {
                holder.timestamp.setText("");
            }

            // ProfileClickListener reads the user id from this tag; rows without a profile drop
            // the listener so a recycled holder can't open the previous row's profile.
            if(likesInfo.profile != null)  {
                holder.itemView.setTag(R.id.ProfileClickListener_Tag, likesInfo.profile.getUserId());
                holder.itemView.setOnClickListener(listener);
            } else {
                holder.itemView.setOnClickListener(null);
            }

            // Cancels any download still pending for this recycled view before showing the letter
            // placeholder, so an older row's image can't land on this row.
            ImageCache.getInstance().cancelDownloadForImageView(holder.profilePic);
            holder.profilePic.setLetter(displayName);
            ImageCache.getInstance().getProfileImage(likesInfo.profile, holder.profilePic);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public void setData(List<LikesLoader.LikesInfo> data) {
            this.data = data;
        }
    }

    /**
     * Looks up the cell's child views once per inflated row so binding doesn't search the view
     * tree each time.
     */
    private static class MessageDetailsLikesViewHolder extends RecyclerView.ViewHolder {

        LetterImageView profilePic;
        TextView title;
        TextView subtitle;
        TextView timestamp;
        CheckBox checkBox;
        View itemView;

        MessageDetailsLikesViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            profilePic = itemView.findViewById(R.id.pc_profile_picture);
            title = itemView.findViewById(R.id.pc_name);
            subtitle = itemView.findViewById(R.id.pc_username);
            timestamp = itemView.findViewById(R.id.pc_timestamp);
            checkBox = itemView.findViewById(R.id.pc_checkbox);
        }
    }
}
