/*
 * Shows conversations found by a search as rows of the conversation_cell layout, handing
 * ConversationListAdapter the column keys in fromArray and the view ids in toArray. A custom view
 * binder fills the subject, preview and timestamp text and puts a message-type icon on the
 * preview. For the thread id, the binder stores the id as a tag, attaches the click listener and
 * decorates the row for private, broadcast or interrupt chats. Tapping a row opens that
 * conversation, and the unread count is hidden on every row.
 */
package com.norvibex.lanvodex.Search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.Adapters.ConversationListAdapter;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.ConversationUtils;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.List;

public class ConvSearchResAdapter extends ConversationListAdapter {

    /**
     * Read in parallel with toArray. "preview" and "latest_msgtype" both target clc_preview, one
     * setting its text and the other its left drawable, and "threadid" targets the row container.
     */
    private static final String[] fromArray = new String[]{
            "subject",
            "timestamp",
            "preview",
            "latest_msgtype",
            "thread_images",
            "threadid"};

    private static final int[] toArray = new int[]{
            R.id.clc_subject,
            R.id.clc_timestamp,
            R.id.clc_preview,
            R.id.clc_preview,
            R.id.clc_threadImage_container,
            R.id.clc_container};

    public ConvSearchResAdapter(Context context, List<Conversation> conversations) {
        super(context, (List) conversations, R.layout.conversation_cell, fromArray, toArray);
        this.setViewBinder(new ConvResultViewBinder(new ShowConvClickListener()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);

        //unread count doesn't seem very relevant in this context
        //we do not show unread message indicator in this case
        v.findViewById(R.id.clc_unreadCount).setVisibility(View.GONE);

        return v;
    }


    private void setChatTypeView(View view, String threadId) {

        // Runs first because rows are recycled and each setter below only turns decorations on;
        // without this reset a row would keep the icons and borders of the conversation it showed
        // before. The setters run in this order, so when several apply the last one's overlay
        // border wins. For example, a thread that is both broadcast and interrupt ends up with the
        // green border.
        cleanSpecialChatViews(view);

        setPrivateChatView(view, threadId);
        setBroadcastChatView(view, threadId);
        setInterruptChatView(view, threadId);

    }



    private void cleanSpecialChatViews(View view) {

        {
            // Unlike the other views, the subject view is not null-checked here, so the layout
            // must contain clc_subject.
            TextView conversationSubject = (TextView) view.findViewById(R.id.clc_subject);
            conversationSubject.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        {
            View chatIconOverlay = view.findViewById(R.id.clc_threadImage_overlay);
            if (chatIconOverlay != null) {
                chatIconOverlay.setBackgroundResource(0);
            }
        }

        {
            View wtmChatIcon = view.findViewById(R.id.clc_wtmChatIcon);
            if (wtmChatIcon != null) {
                wtmChatIcon.setVisibility(View.GONE);
            }
        }

        {
            View privateChatIcon = view.findViewById(R.id.clc_privateChatIcon);
            if (privateChatIcon != null) {
                privateChatIcon.setVisibility(View.GONE);
            }
        }

    }


    private void setBroadcastChatView(View view, String threadId) {

        TextView convSubjectView = (TextView) view.findViewById(R.id.clc_subject);
        FrameLayout convImageOverlayView = (FrameLayout) view.findViewById(R.id.clc_threadImage_overlay);
        if (convSubjectView == null || convImageOverlayView == null) {
            return;
        }

        boolean isBroadcast = Utils.isBroadcast(threadId);
        // Only adds the broadcast icon and blue border. A non-broadcast thread keeps whatever the
        // reset and setPrivateChatView left.
        if (isBroadcast) {
            convSubjectView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_broadcast, 0, 0, 0);
            convImageOverlayView.setBackgroundResource(R.drawable.bg_circle_border_blue5);
        }

    }


    private void setInterruptChatView(View view, String threadId) {

        // Interrupt state comes from the loaded conversation, not from the thread id. If the
        // controller has no conversation for the id, no interrupt decoration is shown.
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conversation == null) {
            return;
        }
        
        boolean isInterruptConversation = conversation.hasInterruptTag();

        ImageView wtmChatIconView = (ImageView) view.findViewById(R.id.clc_wtmChatIcon);
        FrameLayout convImageOverlayView = (FrameLayout) view.findViewById(R.id.clc_threadImage_overlay);
        if (wtmChatIconView == null || convImageOverlayView == null) {
            return;
        }

        if (isInterruptConversation) {

            wtmChatIconView.setVisibility(View.VISIBLE);
            convImageOverlayView.setBackgroundResource(R.drawable.bg_circle_border_green5);

        }

    }


    private void setPrivateChatView(View view, String threadId) {

        ImageView privateChatIconView = (ImageView) view.findViewById(R.id.clc_privateChatIcon);
        FrameLayout convImageOverlayView = (FrameLayout) view.findViewById(R.id.clc_threadImage_overlay);
        if (privateChatIconView == null || convImageOverlayView == null) {
            return;
        }

        boolean isPrivateChatConversation = false;

        // A thread counts as private if it is either a private hotline or a private group chat.
        if (Utils.isPrivateHotLine(threadId)) {
            isPrivateChatConversation = true;
        }

        if (Utils.isPrivateGroupChat(threadId)) {
            isPrivateChatConversation = true;
        }

        if (isPrivateChatConversation) {
            privateChatIconView.setVisibility(View.VISIBLE);
            convImageOverlayView.setBackgroundResource(R.drawable.bg_circle_border_yellow);
        }

    }


    public class ConvResultViewBinder extends ConversationViewBinder {

        private final View.OnClickListener convClickListener;

        public ConvResultViewBinder(View.OnClickListener clickListener) {
            this.convClickListener = clickListener;
        }

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {

            // Matches textRepresentation against the keys in fromArray. Keys not handled here fall
            // back to the parent binder.
            switch (textRepresentation) {
                case "subject":
                case "preview":
                case "timestamp":
                    ((TextView) view).setText((String) data);
                    return true;
                case "latest_msgtype":
                    ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(getPreviewImageResource((MessageHeader.CONTENT_TYPES) data), 0, 0, 0);
                    return true;
                case "threadid":
                    // Stores the thread id under the clc_container key so that
                    // ShowConvClickListener can read it back from the tapped view.
                    view.setTag(R.id.clc_container, data);
                    view.setOnClickListener(convClickListener);
                    setChatTypeView(view, (String) data);
                    return true;
                default:
                    return super.setViewValue(view, data, textRepresentation);
            }
        }
    }

    private static final class ShowConvClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads the id the binder stored for this row; a view without that tag yields null.
            String convId = (String) v.getTag(R.id.clc_container);
            ConversationUtils.showConversation(v.getContext(), convId);
        }
    }

}
