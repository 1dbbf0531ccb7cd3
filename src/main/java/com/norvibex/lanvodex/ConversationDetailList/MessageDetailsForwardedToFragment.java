/*
 * Lists the conversations a message was forwarded to. Data arrives either through a loader keyed
 * by message id (initLoader) or through the view model's forwardedTo state (bindViewModel). Both
 * paths replace the adapter's list, refresh it in full and report the new data through
 * onDataChanged. Single and group chats use different cell layouts with one or three profile
 * pictures. Tapping a row opens MainActivity on that row's thread id.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDetailsForwardedToFragment extends MessageDetailsReceiptsFragment {
    /**
     * Identifies this loader in the fragment's LoaderManager; initLoader reuses an existing loader
     * with this id instead of creating a new one.
     */
    private static final int FORWARDED_TO_LOADER_ID = 783;

    private ForwardedToAdapter adapter;

    @Override
    protected void initLoader(Bundle args) {
        getLoaderManager().initLoader(FORWARDED_TO_LOADER_ID, args, new LoaderCallback());
    }

    @Override
    protected void bindViewModel(Bundle bundle) {
        // The load is requested before binding, and rows then reach updateForwardedTo through the
        // binder.
        viewModel.loadForwardedTo();
        VmStateBinder.bind(this, viewModel.getForwardedTo(), rows -> updateForwardedTo(MessageDetailsForwardedToFragment.this, rows));
    }

    /**
     * Converts view model rows into ForwardedToInfo so both data paths feed the same adapter. Null
     * rows are ignored, which leaves the current list in place. An empty list clears the adapter.
     */
    private static void updateForwardedTo(MessageDetailsForwardedToFragment frag, List<ForwardedToRow> rows) {
        if (rows == null) {
            return;
        }

        List<ForwardedToLoader.ForwardedToInfo> castResults = new ArrayList<>(rows.size());
        for (ForwardedToRow row : rows) {
            ForwardedToLoader.ForwardedToInfo info = new ForwardedToLoader.ForwardedToInfo();
            info.conv = row.getConv();
            info.participants = row.getParticipants();
            // A single chat maps to SINGLECHAT, and any other row maps to GROUPCHAT.
            info.chatType = row.isSingleChat() ? ForwardedToLoader.ForwardedToInfo.SINGLECHAT : ForwardedToLoader.ForwardedToInfo.GROUPCHAT;
            castResults.add(info);
        }
        // The adapter takes this list as its data, then is redrawn in full.
        frag.adapter.setData(castResults);
        frag.adapter.notifyDataSetChanged();
        frag.onDataChanged(castResults);
    }

    @Override
    protected void setupAdapter(RecyclerView recyclerView) {
        // Starts empty, so the list shows no rows until data arrives.
        ArrayList<ForwardedToLoader.ForwardedToInfo> datas = new ArrayList<>();
        adapter = new ForwardedToAdapter(getActivity(), datas);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int emptyStringResourceId() {
        return R.string.forwarded_to_nobody;
    }

    private class LoaderCallback implements LoaderManager.LoaderCallbacks<List<ForwardedToLoader.ForwardedToInfo>> {

        @NonNull
        @Override
        public Loader<List<ForwardedToLoader.ForwardedToInfo>> onCreateLoader(int id, @Nullable Bundle args) {
            // args is the bundle passed to initLoader and must hold "message_id".
            String messageId = args.getString("message_id");
            return new ForwardedToLoader(getActivity(), messageId);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<List<ForwardedToLoader.ForwardedToInfo>> loader, List<ForwardedToLoader.ForwardedToInfo> data) {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
            onDataChanged(data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<List<ForwardedToLoader.ForwardedToInfo>> loader) {
        }
    }


    private static final class ForwardedToAdapter extends MessageReceiptsAdapter<ChatViewHolder> {
        private View.OnClickListener chatClickListener = new ChatClickListener();

        private static final class ChatClickListener implements View.OnClickListener {

            /**
             * setTag with a key needs an application resource id, which keeps this tag apart from
             * other tags on the view.
             */
            static final int THREADID_TAG = R.id.ProfileClickListener_Tag;

            @Override
            public void onClick(View view) {
                // The thread id was stored under this key in onBindViewHolder.
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in
                // the task.
                String threadId = (String) view.getTag(THREADID_TAG);
                Intent intent = new Intent(view.getContext(), MainActivity.class)
                        .putExtra("thread_id", threadId)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                view.getContext().startActivity(intent);
            }
        }

        /**
         * getItemViewType returns GROUP_CHAT_VIEW_TYPE only for GROUPCHAT items, and
         * SINGLECHAT_VIEW_TYPE for everything else.
         */
        static final int SINGLECHAT_VIEW_TYPE = 0;
        static final int GROUP_CHAT_VIEW_TYPE = 1;

        private List<ForwardedToLoader.ForwardedToInfo> data;

        ForwardedToAdapter(Context context, List<ForwardedToLoader.ForwardedToInfo> data) {
            super(context);
            this.data = data;
        }

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ChatViewHolder chatViewHolder;
            // To make review UI consistent, always regard selectable state as selected already
            if (viewType == SINGLECHAT_VIEW_TYPE) {
                View itemView = layoutInflater.inflate(
                        R.layout.vox_detail_receipt_cell, parent, false);
                chatViewHolder = new SingleChatViewHolder(itemView);
            } else {
                View itemView = layoutInflater.inflate(
                        R.layout.vox_detail_conversation_receipt_cell, parent, false);
                chatViewHolder = new GroupChatViewHolder(itemView);
            }

            // The box is checked once, when the holder is created, and is not reset on rebinding.
            chatViewHolder.checkBox.setChecked(true);
            return chatViewHolder;
        }

        @Override
        public void onBindViewHolder(ChatViewHolder chatViewHolder, int position) {
            int adapterPosition = chatViewHolder.getAdapterPosition();
            ForwardedToLoader.ForwardedToInfo item = getItem(adapterPosition);
            chatViewHolder.title.setText(item.conv.getSubject());
            setParticipantsImages(item.participants, chatViewHolder.profilePicViews);

            chatViewHolder.itemView.setTag(ChatClickListener.THREADID_TAG, item.conv.getThreadId());
            chatViewHolder.itemView.setOnClickListener(chatClickListener);
        }

        /**
         * Pairs image views with participants up to the shorter list, then gives the remaining
         * views the stub bitmap and no letter. Example: a group cell with three views and two
         * participants loads two profile images, and the third view gets the stub. A null
         * participant list leaves every view with the stub, and a null entry gets an empty letter.
         */
        private void setParticipantsImages(List<BasicProfile> participants, List<LetterImageView> imageViews) {
            int i = 0;
            if (participants != null) {
                for (; i < imageViews.size() && i < participants.size(); i++) {
                    LetterImageView imageView = imageViews.get(i);
                    BasicProfile participant = participants.get(i);
                    ImageCache.getInstance().getProfileImage(participant, imageView);
                    imageView.setLetter(participant != null ? participant.getDisplayName() : "");
                }
            }

            while (i < imageViews.size()) {
                LetterImageView imageView = imageViews.get(i);
                imageView.setImageBitmap(ImageCache.stubProfileBitmap);
                imageView.setLetter(null);
                i += 1;
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public int getItemViewType(int position) {
            ForwardedToLoader.ForwardedToInfo item = getItem(position);
            return item.chatType == ForwardedToLoader.ForwardedToInfo.GROUPCHAT ? GROUP_CHAT_VIEW_TYPE : SINGLECHAT_VIEW_TYPE;
        }

        private ForwardedToLoader.ForwardedToInfo getItem(int position) {
            return data.get(position);
        }

        /**
         * Replaces the list reference; callers must call notifyDataSetChanged afterwards.
         */
        public void setData(List<ForwardedToLoader.ForwardedToInfo> data) {
            this.data = data;
        }
    }

    /**
     * Subclasses fill profilePicViews: one view for a single chat, three for a group chat.
     */
    private static abstract class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        CheckBox checkBox;
        List<LetterImageView> profilePicViews;

        ChatViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.pc_name);
            checkBox = itemView.findViewById(R.id.pc_checkbox);
        }
    }

    private static class SingleChatViewHolder extends ChatViewHolder {

        SingleChatViewHolder(View itemView) {
            super(itemView);

            // A one-element, fixed-size list, because the single chat cell has one picture.
            profilePicViews = Collections.singletonList((LetterImageView) itemView.findViewById(R.id.pc_profile_picture));
        }
    }

    private static class GroupChatViewHolder extends ChatViewHolder {

        GroupChatViewHolder(View itemView) {
            super(itemView);

            profilePicViews = Utils.findViewsById(itemView, R.id.pc_profile_picture, R.id.pc_profile_picture2, R.id.pc_profile_picture3);
        }
    }
}
