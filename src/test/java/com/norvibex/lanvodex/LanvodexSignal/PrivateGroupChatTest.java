package com.norvibex.lanvodex.LanvodexSignal;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static com.norvibex.lanvodex.LanvodexSignal.PrivateChatTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Private group chat of the app (Ann) with Bob and Carl, whose devices are libsignal in the test: each member reads
 * Ann's message with her sender key; after Ann removes Carl, Bob reads the next one and Carl, given its ciphertext,
 * can't.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateGroupChatTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void membersReadWithTheSenderKeyAndARemovedMemberCannot() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        SignalPeer bob = new SignalPeer(b, "bob@example.com", "secret-b");
        SignalPeer carl = new SignalPeer(b, "carl@example.com", "secret-c");
        b.signIn("ann@example.com", "secret-a");
        Backend.waitFor(LanvodexEncryptionCode.getInstance()::isActiveDevice, 10_000);

        // As the compose screen starts a private group chat: the members with the user herself.
        assertEquals(true, PrivateGroupChatManager.getInstance().createGroupChatCreatorInitiator("Trio",
                new HashSet<>(Arrays.asList(bob.userId, carl.userId, ann)), 64));
        Backend.waitFor(() -> message(b, bob.key, "EGL_", "start_thread") != null, 20_000);
        String threadId = message(b, bob.key, "EGL_", "start_thread").getString("thread_id");
        bob.acceptSenderKey(message(b, bob.key, threadId, "start_thread"));
        carl.acceptSenderKey(message(b, carl.key, threadId, "start_thread"));

        BasicMessagingDefaultImpl.getInstance().sendTextMessage("hello both", threadId, "test", "");
        Backend.waitFor(() -> message(b, carl.key, threadId, "text") != null, 20_000);
        JSONObject first = message(b, bob.key, threadId, "text");
        assertFalse(first.toString(), first.toString().contains("hello"));
        assertEquals("hello both", bob.groupDecrypt(first));
        assertEquals("hello both", carl.groupDecrypt(message(b, carl.key, threadId, "text")));

        // Ann removes Carl: her new sender key goes to Bob only.
        String firstId = first.getString("message_id");
        ConversationController.getInstance().removeMemberFromChat(threadId, carl.userId, false);
        Backend.waitFor(() -> message(b, bob.key, threadId, "group_sender_key") != null, 20_000);
        bob.acceptSenderKey(message(b, bob.key, threadId, "group_sender_key"));
        BasicMessagingDefaultImpl.getInstance().sendTextMessage("just us", threadId, "test", "");
        Backend.waitFor(() -> !firstId.equals(message(b, bob.key, threadId, "text").optString("message_id")), 20_000);
        JSONObject next = message(b, bob.key, threadId, "text");
        assertEquals("just us", bob.groupDecrypt(next));
        try {
            carl.groupDecrypt(next);
            fail("a removed member read the next message");
        } catch (Exception expected) {
            // Carl has no sender key for Ann's new chain.
        }
    }
}
