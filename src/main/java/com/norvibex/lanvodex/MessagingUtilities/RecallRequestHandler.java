/*
 * Settles the outcome of one recall request at most once. On success it stores a tagged copy of
 * the recall JSON as a local message. On a final failure, or when storing fails, it marks each
 * listed message as FAILED in the recall state manager. The completed flag makes every call after
 * the one that settles the request return false.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.MessageControl.RecallOperationState;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;

import org.json.JSONObject;

class RecallRequestHandler {

    static final String  CONTENT_TYPE_RECALL = "recall_messages";
    static final String KEY_CONTENT_TYPE = "content_type";
    static final int SOURCE_LOCAL = 2;

    /**
     * Set by the call that settles the request; it is volatile so that a flag written on one
     * thread is seen by calls on another.
     */
    private volatile boolean completed = false;

    private final JSONObject recallJson;
    private final String[] messageIds;
    private final String threadId;
    private final RecallOperationStateManager stateManager;
    private final MessageControllerInterface messageController;

    RecallRequestHandler(JSONObject recallJson, String[] messageIds, String threadId,
                         RecallOperationStateManager stateManager,
                         MessageControllerInterface messageController) {
        this.recallJson = recallJson;
        this.messageIds = messageIds;
        this.threadId = threadId;
        this.stateManager = stateManager;
        this.messageController = messageController;
    }

    /**
     * Returns true when this call settled the request, even if storing the message failed.
     */
    boolean handleSuccess(int responseCode) {
        if (completed) {
            return false;
        }

        completed = true;

        try {
            // Copies the recall JSON so that adding content_type leaves the caller's object
            // untouched. A failure while storing marks every message FAILED, and the request still
            // counts as handled.
            JSONObject j = new JSONObject(recallJson.toString());
            j.put(KEY_CONTENT_TYPE, CONTENT_TYPE_RECALL);
            messageController.putMessage(j, false, SOURCE_LOCAL, true);
        } catch (Exception e) {
            // A null id array skips the state update.
            if (messageIds != null) {
                for (String msgId : messageIds) {
                    stateManager.setRecallOperationState(msgId, RecallOperationState.FAILED);
                }
            }
        }

        return true;
    }

    /**
     * While retries remain, this returns false without settling: with retryLimit 3, attempt 3
     * returns false and attempt 4 marks every message FAILED. A retryLimit of 0 or less never
     * settles the request here.
     */
    boolean handleFailure(int attempt, int retryLimit, int errorCode) {
        if (completed) {
            return false;
        }

        if (retryLimit <= 0 || attempt <= retryLimit) {
            return false;
        }

        completed = true;

        if (messageIds != null) {
            for (String msgId : messageIds) {
                stateManager.setRecallOperationState(msgId, RecallOperationState.FAILED);
            }
        }

        return true;
    }

    boolean isCompleted() {
        return completed;
    }
}
