package com.norvibex.lanvodex.CloudMessaging;

import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: a new FCM token is registered with the server; a data push wakes the stopped session, which fetches the message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void tokenIsRegisteredAndAPushWakesTheSessionWhichFetchesTheMessage() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        SessionManager sm = b.signIn("ann@example.com", "secret-a");
        LanvodexFCMListenerService service = Robolectric.setupService(LanvodexFCMListenerService.class);

        service.onNewToken("fcm-token-1");
        Backend.waitFor(() -> b.app.getPreferences().readBoolean("registrationDone", false), 20_000);

        sm.stopSession(true);
        Backend.waitFor(() -> !sm.isSessionOnline(), 10_000);
        String bob = b.join("bob@example.com", "secret-b");
        b.startThread(bob, "thread-ab", ann);
        String id = b.postText(bob, "thread-ab", "wake up");

        Bundle push = new Bundle();
        push.putString("google.delivered_priority", "high");
        push.putString("google.original_priority", "high");
        push.putString("google.message_id", "0:push-1");
        push.putString("msg_id", id);
        push.putString("thread", "thread-ab");
        push.putString("sender", bob);
        service.onMessageReceived(new RemoteMessage(push));

        Backend.waitFor(() -> sm.isSessionOnline() && stored(id), 30_000);
    }

    private static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
