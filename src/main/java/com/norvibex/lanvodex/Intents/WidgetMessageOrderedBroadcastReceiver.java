package com.norvibex.lanvodex.Intents;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.System.LocalBroadcastReceiver;

/**
 * Hears new messages (and playback started outside the widget) and refreshes the home-screen
 * widget when the message belongs to one of the widget's chats.
 */
public class WidgetMessageOrderedBroadcastReceiver extends LocalBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String threadId = intent.getStringExtra(IntentConstants.EXTRA_TAG_THREADID);
        if (TextUtils.isEmpty(threadId)) {
            return;
        }
        ConversationController controller = ConversationController.getInstance();
        for (Conversation conversation : controller.getOrderedWidgetList()) {
            if (threadId.equals(conversation.getThreadId())) {
                controller.updateWidget();
                return;
            }
        }
    }
}
