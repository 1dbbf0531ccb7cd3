/*
 * Sends a reply typed on a wearable notification as a text message. Each Intent is handled on the
 * IntentService worker thread, which pulls the reply from the RemoteInput results under
 * WEAR_REMOTE_INPUT_TAG. Non-empty text goes to the Intent's "thread_id" through the shared
 * BasicMessagingDefaultImpl instance.
 */
package com.norvibex.lanvodex.Wearable;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.RemoteInput;
import android.text.TextUtils;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

public final class WearableTextMessageSenderService extends IntentService {

    private static final String SERVICE_WORKER_THREAD_NAME = "wear_message_sender";
    /**
     * Result key the reply must be stored under; extractTextMessageDataFromIntent looks it up in
     * the RemoteInput results.
     */
    public static final String WEAR_REMOTE_INPUT_TAG = "wear_remote_input";

    private static final RVLog logger = new RVLog("WearableTextMessageSenderService");
    private final BasicMessagingDefaultImpl messageHandler;

    public WearableTextMessageSenderService () {
        super(SERVICE_WORKER_THREAD_NAME);
        messageHandler = BasicMessagingDefaultImpl.getInstance();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String threadId = intent.getStringExtra("thread_id");
        try {
            CharSequence chars = extractTextMessageDataFromIntent(intent);
            String dataFromAndroidWear = chars.toString();
            // Empty replies are dropped instead of being sent as blank messages.
            if(!TextUtils.isEmpty(dataFromAndroidWear))
                messageHandler.sendTextMessage(dataFromAndroidWear, threadId, "android_wear_notif_action", "Share_Wearable");
        }
        catch (Exception e) {
            // Any failure while extracting or sending is logged here instead of propagating out of
            // onHandleIntent.
            logger.error("Exception occurred while trying to send text message from Android Wear device: " + Utils.toStackTrace(e));
        }
    }

    private CharSequence extractTextMessageDataFromIntent (Intent intent) {
        Bundle intentDataBundle = RemoteInput.getResultsFromIntent(intent);
        // Stays the empty string, which onHandleIntent treats as nothing to send, when the Intent
        // has no remote-input results or no value under the tag.
        CharSequence text = "";
        if (intentDataBundle != null && intentDataBundle.containsKey(WEAR_REMOTE_INPUT_TAG))
            text = intentDataBundle.getCharSequence(WEAR_REMOTE_INPUT_TAG);
        return text;
    }
}
