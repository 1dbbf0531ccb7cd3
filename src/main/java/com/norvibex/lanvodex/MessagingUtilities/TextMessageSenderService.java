/*
 * Sends a text reply typed into a notification's remote input, for the thread named in the intent.
 * onHandleIntent runs on the IntentService's worker thread, reads the reply stored under
 * WEAR_REMOTE_INPUT_TAG, sends it through the shared messaging helper, and then cancels that
 * chat's notifications.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Utils.RVLog;

public final class TextMessageSenderService extends IntentService {

    private static final String SERVICE_WORKER_THREAD_NAME = "wear_message_sender";
    private static final RVLog logger = new RVLog("WearableTextMessageSenderService");

    /**
     * Key under which the reply text is read from the RemoteInput results.
     */
    public static final String WEAR_REMOTE_INPUT_TAG = "wear_remote_input";

    private final BasicMessagingDefaultImpl messageHandler;

    /**
     * Names the worker thread and takes the shared messaging helper once for each service
     * instance.
     */
    public TextMessageSenderService() {
        super(SERVICE_WORKER_THREAD_NAME);
        messageHandler = BasicMessagingDefaultImpl.getInstance();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String thread_id = intent.getStringExtra("thread_id");

        try {
            CharSequence textMessage = extractTextMessageDataFromIntent(intent);
            String msg = textMessage.toString();
            // An empty reply sends nothing but still cancels the chat's notifications. Any
            // exception is logged, and if it is thrown before the cancel, the notifications
            // stay.
            if (!TextUtils.isEmpty(msg)) {
                String from = intent.getStringExtra("from");
                // The from extra is passed as both origin arguments of sendTextMessage.
                messageHandler.sendTextMessage(msg, thread_id, from, from);
            }
            LocalNotificationManager.getInstance().cancelNotifsForChat(thread_id);

        } catch (Exception e1) {
            logger.error("Failed to send reply for thread " + thread_id + ": " + e1);
        }
    }

    /**
     * Returns the remote-input text, or "" when the intent has no remote-input results or no entry
     * under WEAR_REMOTE_INPUT_TAG.
     */
    private CharSequence extractTextMessageDataFromIntent(Intent intent) {

        CharSequence msg = "";
        Bundle bundle = RemoteInput.getResultsFromIntent(intent);

        if (bundle != null && bundle.containsKey(WEAR_REMOTE_INPUT_TAG)) {
            msg = bundle.getCharSequence(WEAR_REMOTE_INPUT_TAG);
        }

        return msg;
    }

}
