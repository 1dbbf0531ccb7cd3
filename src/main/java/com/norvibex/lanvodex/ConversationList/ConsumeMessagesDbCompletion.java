/*
 * Marks a thread's messages as consumed once a batched database write completes, then refreshes
 * the state that depends on that. run first resets the thread's unread count. Only when a UI
 * update was requested and the thread's detail cursor is bound does it push a consumed-status
 * update for each message id into MessageController. It then clears the notification tray if the
 * app is in the background, optionally hands the ids to postConsumeMessages on a background job,
 * and finally refreshes the badge count.
 */
package com.norvibex.lanvodex.ConversationList;

import android.content.ContentValues;

import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.Intents.BadgeChatContentObserver;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;

import org.json.JSONArray;
import org.json.JSONException;

class ConsumeMessagesDbCompletion implements Batcher.DBCompletion{
    private final boolean shouldUpdateUI;
    private final ConversationController ctrl;
    private final JSONArray messageIds;
    private final String threadId;
    private final boolean shouldPost;

    ConsumeMessagesDbCompletion(ConversationController ctrl, String threadId, boolean shouldUpdateUI,
                                JSONArray messageIds, boolean shouldPost) {
        this.ctrl = ctrl;
        this.threadId = threadId;
        this.shouldUpdateUI = shouldUpdateUI;
        this.messageIds = messageIds;
        this.shouldPost = shouldPost;
    }

    @Override
    public void run(long id, int total) {
        ConversationController.getInstance().resetUnreadCountForThread(threadId);
        if(shouldUpdateUI && MessageController.getInstance().isConversationDetailCursorBinded(threadId)) {
            // Each id gets its own ContentValues, with message_id and refers_to both set to that
            // id. A JSONException from one entry is caught inside the loop, so the remaining ids
            // are still updated.
            for (int i = 0; i < messageIds.length(); i++) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("consumed", 1);
                    values.put("message_id", messageIds.getString(i));
                    values.put("thread_id", threadId);
                    values.put("refers_to", messageIds.getString(i));

                    MessageController.getInstance().updateDBAndMemoryIfNeeded(threadId, values,
                                                                              MessageController.SELECTION.CONSUMED_STATUS, 4, true);
                } catch (JSONException e) {
                    if (Debug.ConversationController.logLevel > 4) {
                    }
                }
            }
        }

        // The tray is cleared only while the app is not in the foreground.
        if(!LanvodexApplication.getInstance().isInForeground()) {
            this.ctrl.clearMessageFromNotifTray();
        }

        if (shouldPost) {
            // Runs postConsumeMessages on a general background job instead of the calling thread,
            // passing the same thread id and the whole messageIds array.
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> ConsumeMessagesDbCompletion.this.ctrl.postConsumeMessages(threadId, messageIds));
        }

        // Runs last, after the unread count has already been reset at the top of run.
        BadgeChatContentObserver.updateBadgeCount(LanvodexApplication.getContext());
    }

    @Override
    public void exception(long id, String errorMsg) {
        if(Debug.ConversationController.logLevel > 1) {
        }
    }
}
