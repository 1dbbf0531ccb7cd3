/*
 * Refreshes a ConversationDetail whenever any broadcast arrives, ignoring the intent's contents.
 * The receive time is captured at once and passed to onNewMessage after
 * CONVERSATION_DETAIL_LIST_REFRESH_DELAY through Utils.getMainHandler, so it predates the call by
 * that delay.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvibex.lanvodex.Utils.Utils;

class ConversationDetailReceiver extends BroadcastReceiver {
    final ConversationDetail conversationDetail;

    ConversationDetailReceiver(ConversationDetail conversationDetail) {
        this.conversationDetail = conversationDetail;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final long fromRev = System.currentTimeMillis();

        Runnable runnable = () -> {
            conversationDetail.onNewMessage(fromRev);
        };
        Utils.getMainHandler()
                .postDelayed(runnable, conversationDetail.CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
    }
}
