package com.norvibex.lanvodex.MessagingUtilities;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Two accounts: Bob writes to Ann; Ann answers from the notification's reply box (TextMessageSenderService,
 * which sends through BasicMessagingDefaultImpl.sendTextMessage); Bob receives it. An empty reply is not sent.
 * HTTP/2 transport on.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickReplyTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void replyReachesTheOtherMemberAndAnEmptyOneIsNotSent() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String ann = b.ann, bob = b.bob;
        b.postText(bob, "thread-ab", "hello ann");
        Backend.waitFor(() -> com.norvibex.lanvodex.ConversationList.ConversationController.getInstance()
                .getConversationWithThreadId("thread-ab") != null, 20_000);

        reply("");
        reply("hi bob");

        Backend.waitFor(() -> {
            try {
                return b.pendingUpdates(bob).contains("hi bob");
            } catch (Exception e) {
                return false;
            }
        }, 20_000);
        String updates = b.pendingUpdates(bob);
        assertEquals(1, updates.split("\"from\":\"" + ann + "\"").length - 1);
    }

    private static void reply(String text) {
        Intent intent = new Intent().putExtra("thread_id", "thread-ab").putExtra("from", "notification");
        Bundle results = new Bundle();
        results.putCharSequence(TextMessageSenderService.WEAR_REMOTE_INPUT_TAG, text);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(TextMessageSenderService.WEAR_REMOTE_INPUT_TAG).build()}, intent, results);
        Robolectric.buildIntentService(TextMessageSenderService.class, intent).create().startCommand(0, 1);
    }
}
