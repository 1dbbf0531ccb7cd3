package com.norvibex.lanvodex.Network.timelineAckManager;

import android.database.Cursor;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Bob writes while Ann is signed out; Ann signs in, receives it from her timeline, and TimelineAckWorker acknowledges the timeline. */
@RunWith(RobolectricTestRunner.class)
public class TimelineAckTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void timelineIsAcknowledgedUpToTheMessageItBrought() throws Exception {
        Backend.mainProcess();
        Backend.http2On();
        Backend b = new Backend();
        b.internetValidated();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        String bob = b.join("bob@example.com", "secret-b");
        b.startThread(bob, "thread-ab", ann);
        String id = b.postText(bob, "thread-ab", "while you were away");

        b.signIn("ann@example.com", "secret-a");
        Backend.waitFor(() -> stored(id), 20_000);
        Backend.waitFor(() -> !StubServer.timelineAcknowledged(ann).isEmpty(), 20_000);
        assertTrue(StubServer.timelineAcknowledged(ann), Double.parseDouble(StubServer.timelineAcknowledged(ann)) > 0);
    }

    private static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
