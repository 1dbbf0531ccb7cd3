/*
 * Loads the latest messages of one conversation thread as a Cursor on a background thread, and
 * reloads whenever a local UPDATE_CONVUI broadcast or a "post_result" or "hidden" native message
 * for that thread arrives. onStartLoading registers both listeners and forces the first load, and
 * onStopLoading removes them, so updates only cause reloads between start and stop. Each load asks
 * the conversation to requery its messages, then reads the shared detail cursor from
 * MessageController.
 */
package com.norvibex.lanvodex.Profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

final class TimelineMessagesLoader extends AsyncTaskLoader<Cursor> implements NativeMessageObserver {
    static RVLog logger = new RVLog("TimelineMessagesLoader");
    /**
     * Stays true until the first requery succeeds, so only the first load asks for a fetch. A
     * failed requery leaves it true, and the next load tries again.
     */
    private boolean shouldFetch = true;
    private String threadId;
    private TimelineMessageReceiver newMessageReceiver;


    public TimelineMessagesLoader(Context context, String threadId) {
        super(context);
        this.threadId = threadId;
        this.newMessageReceiver = new TimelineMessageReceiver();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).registerReceiver(newMessageReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_CONVUI"));
        //listen for updates to the conversation for MessageController
        MessageBroker.registerObserverForNativeMessage(this, "post_result", threadId, true, false);
        MessageBroker.registerObserverForNativeMessage(this, "hidden", threadId, true, false);
        forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conversation != null) {
            try {
                // Requests 10 messages in "desc" order, and fetches only while shouldFetch is
                // still true.
                conversation.requeryConversationMessages(10, true, shouldFetch, "desc");
                shouldFetch = false;
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

        // The cursor comes from MessageController, not from the requery call. When it is null the
        // loader delivers null, which TimelineMessagesLoaderCallbacks ignores.
        ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
        if (cursor != null) {
            return cursor.cloneCursor();
        }
        return null;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(newMessageReceiver);
        //free up resources
        MessageBroker.registerObserverForNativeMessage(this, "post_result", threadId, false, false);
        MessageBroker.registerObserverForNativeMessage(this, "hidden", threadId, false, false);
    }

    @Override
    public void handleMessage(String messageId, Object data) {
        // Any registered message type for this thread triggers a full reload; the message id and
        // data are not used.
        forceLoad();
    }

    private class TimelineMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            forceLoad();
        }
    }
}
