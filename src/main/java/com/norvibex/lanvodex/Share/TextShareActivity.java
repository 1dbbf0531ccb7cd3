/*
 * Sends the EXTRA_TEXT of a share intent as a text message to the chosen thread.
 */
package com.norvibex.lanvodex.Share;

import android.content.Intent;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.TextMessageUtilities;
import com.norvibex.lanvodex.Utils.RVLog;

public final class TextShareActivity extends ShareActivity {
    private static final RVLog logger = new RVLog(TextShareActivity.class.getSimpleName());

    private String textToBeShared = "";
    private TextMessageUtilities textMessageHandler;

    @Override
    protected void initialActivitySetup() {
        // Set here because onCreate calls initialActivitySetup before sendMessage can run.
        textMessageHandler = BasicMessagingDefaultImpl.getInstance();
    }

    @Override
    protected void retrieveContentData(Intent shareIntent) {
        textToBeShared = getTextMessageFromIntent(shareIntent);
    }

    private String getTextMessageFromIntent(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // A missing EXTRA_TEXT does not finish the activity; an empty string is sent instead.
        if (text == null)
            text = "";
        return text;
    }

    @Override
    protected void sendMessage(String threadId) {
        try {
            // Exceptions from the send are swallowed, so the chat still opens afterwards.
            textMessageHandler.sendTextMessage(textToBeShared, threadId, "intents", "Share_Text");
        } catch (Exception exception) {
        }
    }
}
