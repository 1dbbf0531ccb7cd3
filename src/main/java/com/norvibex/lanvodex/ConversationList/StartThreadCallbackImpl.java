/*
 * Records whether one start-thread request succeeded, saving the result under its thread id in
 * StartThreadManager.
 */
package com.norvibex.lanvodex.ConversationList;

import android.content.Context;
import android.os.Bundle;

/**
 * Records the outcome of a start-thread request in StartThreadManager:
 * TRUE on success, FALSE on failure
 */

class StartThreadCallbackImpl implements ConversationController.ConversationControllerCallback {
    private String sentThreadId;
    /**
     * Used only to obtain the manager. Only the first context ever passed to getInstance is kept.
     */
    private Context context;

    public StartThreadCallbackImpl(String sentThreadId, Context context) {
        this.sentThreadId = sentThreadId;
        this.context = context;
    }

    @Override
    public void onSuccess(Bundle bundle) {
        StartThreadManager.getInstance(context).updateStatus(sentThreadId, true);
    }

    @Override
    public void onFailure(int errorCode, String message) {
        // A failure reported after an earlier success does not overwrite it, because updateStatus
        // keeps a true value.
        StartThreadManager.getInstance(context).updateStatus(sentThreadId, false);
    }
}
