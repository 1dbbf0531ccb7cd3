package com.norvibex.lanvodex.Adapters;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of conversations, one conversation_cell row each: avatars,
 * subject, preview, time and unread count. A click on a row goes to the parent click listener.
 */
public class ConversationListFragmentAdapter extends RecyclerView.Adapter<ConversationListFragmentAdapter.ConversationViewHolder> {

    private final LayoutInflater inflater;
    private final ConversationListAdapter.ConversationViewBinder imageBinder = new ConversationListAdapter.ConversationViewBinder();
    private List<Conversation> data;
    private RecyleViewItemViewHolder.ClickListener parentClickListener;

    public ConversationListFragmentAdapter(Context context, List<Conversation> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data != null ? data : new ArrayList<Conversation>();
    }

    public void setData(List<Conversation> data) {
        this.data = data != null ? data : new ArrayList<Conversation>();
    }

    public Conversation getItem(int position) {
        return data.get(position);
    }

    public void setParentClickListener(RecyleViewItemViewHolder.ClickListener clickListener) {
        parentClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.conversation_cell, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        Conversation conversation = data.get(position);
        holder.subject.setText(conversation.getSubject());
        holder.preview.setText(conversation.getPreview());
        holder.timestamp.setText(Utils.getFormattedTimeDateString(conversation.getTimestamp()));
        int unread = conversation.getUnconsumedCount();
        holder.unreadCount.setText(String.valueOf(unread));
        holder.unreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.privateChatIcon.setVisibility(conversation.isPrivate() ? View.VISIBLE : View.GONE);
        imageBinder.setThreadImages(conversation, holder.itemView);
        holder.setParentViewClickListener(parentClickListener);
    }

    public static class ConversationViewHolder extends RecyleViewItemViewHolder {
        final TextView subject;
        final TextView preview;
        final TextView timestamp;
        final TextView unreadCount;
        final ImageView privateChatIcon;
        private ClickListener clickListener;

        ConversationViewHolder(View itemView) {
            super(itemView);
            subject = itemView.findViewById(R.id.clc_subject);
            preview = itemView.findViewById(R.id.clc_preview);
            timestamp = itemView.findViewById(R.id.clc_timestamp);
            unreadCount = itemView.findViewById(R.id.clc_unreadCount);
            privateChatIcon = itemView.findViewById(R.id.clc_privateChatIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void registerForContextMenu(View.OnCreateContextMenuListener contextMenuListener) {
            itemView.setOnCreateContextMenuListener(contextMenuListener);
        }

        @Override
        public void setParentViewClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onClick(position, this);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }
}
