package com.norvibex.lanvodex.Network;

import android.database.Cursor;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Two accounts: the app signs in as Ann; Bob (another device) posts into their chat. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void messageFromAnotherAccountArrivesIsStoredAndAcknowledged() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String bob = b.bob;
        String id = b.postText(bob, "thread-ab", "hello ann");

        Backend.waitFor(() -> stored(id), 20_000);
        // Acknowledged: a fresh ack of nothing new leaves no update pending for Ann's session.
        Backend.waitFor(() -> {
            try {
                return b.call("2/ack_updates", SessionManager.getInstance().getSessionKey(), "").getInt("pending") == 0;
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
    }

    private static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
