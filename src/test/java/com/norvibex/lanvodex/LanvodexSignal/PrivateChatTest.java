package com.norvibex.lanvodex.LanvodexSignal;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.norvibex.lanvodex.ConversationDetailList.ChatScreen;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.SendTextTest;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.ComposeActivity;
import com.norvibex.lanvodex.contacts.ComposeJobsTest;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.ContactsTestAccounts;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Private 1:1 chat between the app (signed in as Ann) and Bob, whose device is libsignal in the test (the other
 * app). HTTP/2 transport on.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void privateTextIsCiphertextOnTheWireAndBothSidesReadIt() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        SignalPeer bob = new SignalPeer(b, "bob@example.com", "secret-b");
        String threadId = signInAndStartPrivateChat(b, bob);
        LanvodexEncryptionCode enc = LanvodexEncryptionCode.getInstance();
        String annDevice = enc.getLanvodexSignalProtocolStore().getSignalDeviceId();

        BasicMessagingDefaultImpl.getInstance().sendTextMessage("meet at noon", threadId, "test", "");
        Backend.waitFor(() -> message(b, bob.key, threadId, "text") != null, 20_000);
        JSONObject onWire = message(b, bob.key, threadId, "text");
        assertFalse(onWire.toString(), onWire.toString().contains("noon"));
        assertEquals(annDevice, onWire.getString("signal_device_id"));
        assertEquals("meet at noon", new JSONObject(bob.decrypt(onWire)).getString("body"));

        // Bob answers over the session; the app decrypts and stores the text.
        String reply = bob.postPrivateText(b, threadId, ann, Integer.parseInt(annDevice), "see you");
        Backend.waitFor(() -> "see you".equals(column(reply, "body")), 20_000);

        // A message from a session the app doesn't have with Bob's device (another install of it that took a
        // pre key of Ann's) does not decrypt: it is reported and not shown; Bob's next message still is.
        SignalPeer rogue = SignalPeer.device(b, "bob@example.com", "secret-b", "Other phone");
        rogue.fetchKeys(b, ann);
        PreKeySignalMessage pk = (PreKeySignalMessage) new SessionCipher(rogue.store,
                new SignalProtocolAddress(ann, Integer.parseInt(annDevice))).encrypt("{\"body\":\"psst\"}".getBytes());
        String bad = UUID.randomUUID().toString();
        JSONObject ratchet = new JSONObject().put(ann, new JSONObject().put(annDevice, new JSONObject()
                .put("type", "signal").put("body", SignalPeer.b64(pk.getWhisperMessage().serialize()))));
        b.call("2/cs/post_message", bob.key, new JSONObject().put("content_type", "text").put("message_id", bad)
                .put("thread_id", threadId).put("ratchet", ratchet).put("signal_device_id", bob.deviceId)
                .put("encrypted", true) + "\n");
        String next = bob.postPrivateText(b, threadId, ann, Integer.parseInt(annDevice), "still there?");
        Backend.waitFor(() -> "still there?".equals(column(next, "body")), 20_000);
        assertNull(column(bad, "body"));
    }

    /** Compose → private type lists the contact who published keys; tapping him starts a private chat whose text he decrypts. */
    @Test
    public void privateChatFromTheComposeScreen() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        b.signup("ann@example.com", "secret-a");
        SignalPeer bob = new SignalPeer(b, "bob@example.com", "secret-b");
        b.call("2/cs/mod_contact_tags", b.join("ann@example.com", "secret-a"), new JSONObject().put("user_id", bob.userId).toString());
        b.signIn("ann@example.com", "secret-a");
        Backend.waitFor(() -> LanvodexEncryptionCode.getInstance().isActiveDevice() && ContactsController.getInstance().isContact(bob.userId), 20_000);

        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, new Intent(b.app, ComposeActivity.class)).setup().get();
        View root = compose.getWindow().getDecorView();
        // The screen asks to read the address book first; the user skips it (the server's contacts are listed).
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ContactsTestAccounts.waitForText(root, "bob Tester", 20_000);
        compose.findViewById(R.id.layout_ct_private_chat).performClick();
        ContactsTestAccounts.settle(500);
        ContactsTestAccounts.waitForText(root, "bob Tester", 5_000);
        ComposeJobsTest.clickRow(root, "bob Tester");
        Backend.waitFor(compose::isFinishing, 20_000);
        String threadId = shadowOf(compose).getNextStartedActivity().getStringExtra("thread_id");
        assertTrue(threadId, threadId.startsWith("EHL_"));
        Backend.waitFor(() -> LanvodexEncryptionCode.getInstance().doesSessionExist(bob.userId), 20_000);

        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class, ChatScreen.open(threadId)).setup().get();
        SendTextTest.textBox(chat).setText("meet at noon");
        chat.findViewById(R.id.cdl_sendButton).performClick();
        Backend.waitFor(() -> message(b, bob.key, threadId, "text") != null, 20_000);
        assertEquals("meet at noon", new JSONObject(bob.decrypt(message(b, bob.key, threadId, "text"))).getString("body"));
    }

    /**
     * Signs the app in as Ann (the join publishes her keys) and starts a private chat with the peer, which fetches
     * the peer's keys and sets up a session with its device. Returns the chat's thread id.
     */
    static String signInAndStartPrivateChat(Backend b, SignalPeer peer) throws Exception {
        b.signIn("ann@example.com", "secret-a");
        LanvodexEncryptionCode enc = LanvodexEncryptionCode.getInstance();
        Backend.waitFor(enc::isActiveDevice, 10_000);
        String threadId = ConversationController.getInstance().createConversation("Bob", peer.userId, 16).getThreadId();
        Backend.waitFor(() -> enc.doesSessionExist(peer.userId), 20_000);
        return threadId;
    }

    /** The last update of the content type in the thread (or a thread whose id starts so) waiting for the session. */
    static JSONObject message(Backend b, String key, String threadId, String contentType) {
        try {
            JSONTokener t = new JSONTokener(b.pendingUpdates(key));
            JSONObject found = null;
            while (t.nextClean() != 0) {
                t.back();
                JSONObject u = (JSONObject) t.nextValue();
                JSONObject args = u.optJSONObject("args");
                if (args != null && args.optString("thread_id").startsWith(threadId) && contentType.equals(args.optString("content_type"))) found = args;
            }
            return found;
        } catch (Exception e) {
            return null;
        }
    }

    static String column(String messageId, String column) {
        try (Cursor c = RVDB.getInstance().query("SELECT " + column + " FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst() ? String.valueOf(c.getString(0) == null ? "" : c.getString(0)) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
