/*
 * Builds, on a background thread, one ForwardedToInfo for each Conversation a Message was
 * forwarded to. loadInBackground reads the recipient thread ids from the conversation detail
 * cursor, skips starred-chat and timeline threads, and turns each remaining thread into a
 * single-chat or group-chat entry with its participant profiles. onStartLoading calls forceLoad,
 * so every start runs a new background load.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.loader.content.AsyncTaskLoader;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loader to get all the Conversations that the given Message was forwarded to.
 */
class ForwardedToLoader extends AsyncTaskLoader<List<ForwardedToLoader.ForwardedToInfo>> {
    private final String messageId;

    ForwardedToLoader(Context context, String messageId) {
        super(context);
        this.messageId = messageId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public List<ForwardedToLoader.ForwardedToInfo> loadInBackground() {
        ConversationDetailCursor cursor = MessageController.getInstance()
                .getConversationDetailCursor();
        // Stays null when the cursor is null, so the loader then returns an empty list.
        String[] revoxRecips = null;
        if (cursor != null) {
            // Looks up recipients by the message header's revox message ID first; only if that
            // gives null is the plain messageId tried.
            revoxRecips = cursor.getRevoxRecipients(MessageController.getInstance()
                    .messageHeaderForMessageId(messageId).getRevoxMessageID());
            if (revoxRecips == null) {
                revoxRecips = cursor.getRevoxRecipients(messageId);
            }
        }
        // Returned as-is, and empty, when no recipients were found; otherwise replaced by a list
        // sized to the recipient count.
        List<ForwardedToInfo> forwardedToList = new ArrayList<>(1);
        if (revoxRecips != null) {
            forwardedToList = new ArrayList<>(revoxRecips.length);
            for (String threadId : revoxRecips) {
                if (Utils.isStarredChat(threadId) || Utils.isTimeline(threadId)) {
                    continue;
                }
                Conversation conv = ConversationController.getInstance()
                        .getConversationWithThreadId(threadId);

                ForwardedToLoader.ForwardedToInfo info = new ForwardedToLoader.ForwardedToInfo();
                info.conv = conv;
                // A broadcast counts as a single chat while participants plus teams total at most
                // 2: for example 1 participant and 1 team gives 2, so SINGLECHAT; 2 participants
                // and 1 team gives 3, so GROUPCHAT.
                if (conv.isSingleLine() ||
                        (conv.isBroadcast()
                                && (conv.getParticipantsCount() + conv.getTeamsCount()) <= 2)) {
                    info.chatType = ForwardedToInfo.SINGLECHAT;
                    String recipientId = conv.getSingleLineWith();
                    // For a single chat the list holds exactly one profile, that of the user
                    // returned by getSingleLineWith.
                    info.participants = Collections.singletonList(ProfilesController.getInstance()
                            .getProfileForUserId(recipientId, false));
                } else {
                    info.chatType = ForwardedToInfo.GROUPCHAT;
                    info.participants = ProfilesController.getInstance()
                            .getOrderedParticipants(conv);
                }
                forwardedToList.add(info);
            }

        }
        return forwardedToList;
    }

    /**
     * Data model for one Conversation in which the given Message was forwarded to.
     */
    static class ForwardedToInfo {
        static final int SINGLECHAT = 49;
        static final int GROUPCHAT = 50;

        /**
         * Source-only retention means this limits chatType to SINGLECHAT or GROUPCHAT for lint
         * checks alone, not at runtime.
         */
        @IntDef({SINGLECHAT, GROUPCHAT})
        @Retention(RetentionPolicy.SOURCE)
        @interface ChatType {}

        @ChatType int chatType;
        Conversation conv;
        List<BasicProfile> participants;
    }
}
