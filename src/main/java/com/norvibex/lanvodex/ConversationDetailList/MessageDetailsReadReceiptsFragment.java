/*
 * Lists a message's recipients and whether each has read it, using the shared receipts cell with
 * the checkbox as the read marker. Data comes either from the activity's view model, whose
 * ReadReceiptRow items are copied into ReadReceiptsLoader.ReadReceiptInfo objects, or from a
 * ReadReceiptsLoader created with the "message_id" argument; the base class picks the path in
 * onActivityCreated. Both paths replace the adapter's list, request a full redraw and call
 * onDataChanged so the "heard by nobody" text appears when the list is empty. Binding fills in a
 * fallback name for rows without a profile and shows a time only for rows marked read.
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
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.List;

public final class MessageDetailsReadReceiptsFragment extends MessageDetailsReceiptsFragment {

    /**
     * Loader id within this fragment's LoaderManager; reusing it with initLoader hands back the
     * existing loader and its last result.
     */
    private static final int READ_RECEIPTS_LOADER_ID = 42;

    private MessageDetailsReadReceiptsAdapter adapter;

    @Override
    protected void setupAdapter(RecyclerView recyclerView) {
        // An empty initial list keeps getItemCount at 0 until data arrives from either path.
        adapter = new MessageDetailsReadReceiptsAdapter(getActivity(),
                new ArrayList<ReadReceiptsLoader.ReadReceiptInfo>());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initLoader(Bundle args) {
        // Only used when the view-model path is off or the host didn't supply a view model.
        getLoaderManager().initLoader(READ_RECEIPTS_LOADER_ID, args, new LoaderCallback());
    }

    @Override
    protected void bindViewModel(Bundle args) {
        // Each row is copied field by field, including the read flag, into the loader's info type
        // so one adapter handles both sources.
        VmStateBinder.bind(this, viewModel.getReadReceipts(), data -> {
            List<ReadReceiptsLoader.ReadReceiptInfo> readReceipts = new ArrayList<>(data.size());

            for(ReadReceiptRow readReceiptRow : data) {
                ReadReceiptsLoader.ReadReceiptInfo readRecipt = new ReadReceiptsLoader.ReadReceiptInfo();
                readRecipt.profile = readReceiptRow.getProfile();
                readRecipt.isRead = readReceiptRow.isRead();
                readRecipt.timestamp = readReceiptRow.getTimestamp();

                readReceipts.add(readRecipt);
            }

            // setData just swaps the reference; without notifyDataSetChanged the visible rows
            // would keep the old data.
            adapter.setData(readReceipts);
            adapter.notifyDataSetChanged();

            // Toggles between the list and the empty text based on whether any receipts were
            // delivered.
            onDataChanged(readReceipts);
        });
    }

    @Override
    protected int emptyStringResourceId() {
        return R.string.heard_by_nobody;
    }

    private class LoaderCallback implements LoaderManager.LoaderCallbacks<List<ReadReceiptsLoader.ReadReceiptInfo>> {

        @Override
        public Loader<List<ReadReceiptsLoader.ReadReceiptInfo>> onCreateLoader(int id, Bundle args) {
            // The key matches the one the base class writes into the args bundle in
            // onActivityCreated.
            String messageId = args.getString("message_id");
            return new ReadReceiptsLoader(getActivity(), messageId);
        }

        @Override
        public void onLoadFinished(Loader<List<ReadReceiptsLoader.ReadReceiptInfo>> loader, List<ReadReceiptsLoader.ReadReceiptInfo> data) {
            // Mirrors the view-model path: replace the list, redraw, update the empty view.
            adapter.setData(data);
            adapter.notifyDataSetChanged();

            onDataChanged(data);
        }

        @Override
        public void onLoaderReset(Loader<List<ReadReceiptsLoader.ReadReceiptInfo>> loader) {

        }
    }

    private static final class MessageDetailsReadReceiptsAdapter extends MessageReceiptsAdapter<MessageDetailsReadReceiptsViewHolder> {

        /**
         * Kept by reference; setData replaces the whole list.
         */
        private List<ReadReceiptsLoader.ReadReceiptInfo> readReceipts;

        MessageDetailsReadReceiptsAdapter(Context context, List<ReadReceiptsLoader.ReadReceiptInfo> readReceipts) {
            super(context);
            this.readReceipts = readReceipts;
        }

        @Override
        public MessageDetailsReadReceiptsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Same cell layout as the likes list, but the default checkbox drawable is left in
            // place.
            View itemView = layoutInflater.inflate(R.layout.vox_detail_receipt_cell, parent, false);
            return new MessageDetailsReadReceiptsViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MessageDetailsReadReceiptsViewHolder holder, int position) {
            ReadReceiptsLoader.ReadReceiptInfo readReceiptInfo = readReceipts.get(position);
            String displayName;

            // A row with no profile shows the localized unknown-user text, which also feeds the
            // letter placeholder below.
            if(readReceiptInfo.profile != null) {
                displayName = readReceiptInfo.profile.getDisplayName();
            } else {
                displayName = LanvodexApplication.getContext().getString(R.string.unknown_user);
            }

            holder.title.setText(displayName);

            // Unread rows get an empty time so a recycled holder never shows a stale read time.
            if(readReceiptInfo.isRead) {
                String formattedTime = Utils.getFormattedTimeDateString(readReceiptInfo.timestamp);
                holder.timestamp.setText(formattedTime);
            } else {
                holder.timestamp.setText("");
            }

            // Set on every bind because holders are reused across read and unread rows.
            holder.checkBox.setChecked(readReceiptInfo.isRead);

            // The tag carries the user id that ProfileClickListener opens; profile-less rows
            // remove the listener so taps do nothing.
            if(readReceiptInfo.profile != null) {
                holder.itemView.setTag(R.id.ProfileClickListener_Tag, readReceiptInfo.profile.getUserId());
                holder.itemView.setOnClickListener(listener);
            } else {
                holder.itemView.setOnClickListener(null);
            }

            // Stops any image download still targeting this recycled view before starting the
            // request for this row.
            ImageCache.getInstance().cancelDownloadForImageView(holder.profilePic);
            holder.profilePic.setLetter(displayName);
            ImageCache.getInstance().getProfileImage(readReceiptInfo.profile, holder.profilePic);
        }

        @Override
        public int getItemCount() {
            return readReceipts.size();
        }

        public void setData(List<ReadReceiptsLoader.ReadReceiptInfo> data) {
            this.readReceipts = data;
        }
    }

    /**
     * Caches the cell's child views once per inflated row.
     */
    private static class MessageDetailsReadReceiptsViewHolder extends RecyclerView.ViewHolder {

        LetterImageView profilePic;
        TextView title;
        TextView subtitle;
        TextView timestamp;
        CheckBox checkBox;
        View itemView;

        MessageDetailsReadReceiptsViewHolder(View itemView) {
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
