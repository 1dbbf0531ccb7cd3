package com.norvibex.lanvodex.Network;

import android.database.Cursor;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotEquals;

/** The stand-in drops Ann's session; the app joins again by itself and keeps receiving. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void droppedSessionIsJoinedAgainAndMessagesStillArrive() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        SessionManager sm = b.signIn("ann@example.com", "secret-a");
        String firstKey = sm.getSessionKey();

        StubServer.dropSessions(ann);
        Backend.waitFor(() -> sm.isSessionOnline() && sm.getSessionKey() != null && !sm.getSessionKey().equals(firstKey), 60_000);
        assertNotEquals(firstKey, sm.getSessionKey());

        String bob = b.join("bob@example.com", "secret-b");
        b.startThread(bob, "thread-ab", ann);
        String id = b.postText(bob, "thread-ab", "still there?");
        Backend.waitFor(() -> stored(id), 20_000);
    }

    private static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
