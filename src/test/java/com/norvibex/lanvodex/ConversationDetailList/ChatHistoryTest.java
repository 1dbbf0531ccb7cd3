package com.norvibex.lanvodex.ConversationDetailList;

import android.database.Cursor;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.open;
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.rows;
import static org.junit.Assert.assertEquals;

/** Reading back through a chat longer than one page, with the app signed in as "me". HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The chat opens on its newest page; pulling down at the top of the list loads the older messages. */
    @Test
    public void pullAtTopLoadsOlderMessages() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-long", me);
        String last = null;
        for (int i = 1; i <= 20; i++) last = b.postText(peer, "thread-long", "message " + i);
        b.signIn("me@example.com", "pw-me");
        // The app catches up with what came while it was away; then the user opens the chat from the chat list.
        String newest = last;
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("thread-long") != null
                && stored(newest), 20_000);

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-long")).setup();
        // One page: the newest 15.
        Backend.waitFor(() -> rows(c.get()).size() == 15 && rows(c.get()).contains("message 20"), 30_000);
        assertEquals("message 6", rows(c.get()).get(0));
        int timelines = b.server.requests("3/cs/timeline");

        ChatScreen.listIn(c.get().findViewById(R.id.list)).setSelection(0);
        pullDown(c.get().findViewById(R.id.swipe_refresh));
        Backend.waitFor(() -> rows(c.get()).size() == 20, 30_000);
        // The app asked the server for the thread's messages before the oldest one shown.
        assertEquals(timelines + 1, b.server.requests("3/cs/timeline"));
        List<String> shown = rows(c.get());
        assertEquals("message 1", shown.get(0));
        assertEquals("message 20", shown.get(19));
        c.pause().stop().destroy();
    }

    private static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The user pulls the list down from its top: at the gesture's end the layout calls the refresh listener the
     * chat installed (the gesture itself is left out: its spinner animates forever under the paused main looper).
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }
}
