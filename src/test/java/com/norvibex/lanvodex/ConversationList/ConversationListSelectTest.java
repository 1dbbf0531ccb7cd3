package com.norvibex.lanvodex.ConversationList;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.norvibex.lanvodex.ConversationList.ConversationListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ann selects her chat with Bob in the chat list and deletes it: it leaves her list (Carol's stays) and her other
 * device is told. HTTP/2 transport on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListSelectTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aSelectedChatIsDeletedHereAndOnTheOtherDevice() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        b.signup("carol@example.com", "secret-c");
        b.signIn("ann@example.com", "secret-a");
        String bob = b.join("bob@example.com", "secret-b");
        String carol = b.join("carol@example.com", "secret-c");
        b.startThread(bob, "thread-ab", ann);
        b.postText(bob, "thread-ab", "one");
        b.startThread(carol, "thread-ac", ann);
        b.postText(carol, "thread-ac", "hi");
        ConversationController cc = ConversationController.getInstance();
        Backend.waitFor(() -> cc.getConversationWithThreadId("thread-ab") != null && cc.getConversationWithThreadId("thread-ac") != null, 20_000);
        String tablet = b.join("ann@example.com", "secret-a");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> rows(main).size() == 2, 10_000);

        assertTrue(shadowOf(main).clickMenuItem(R.id.select));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rowWithPreview(main, "one").performClick();
        main.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();

        Backend.waitFor(() -> rows(main).size() == 1 && cc.getConversationWithThreadId("thread-ab") == null, 10_000);
        assertEquals("hi", rows(main).get(0)[1]);
        Backend.waitFor(() -> {
            try {
                return b.pendingUpdates(tablet).contains("\"delete_messages\"");
            } catch (Exception e) {
                return false;
            }
        }, 10_000);
    }

    private static View rowWithPreview(MainActivity main, String preview) {
        rows(main); // lays the list out
        RecyclerView list = main.findViewById(R.id.conversation_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (preview.contentEquals(((TextView) row.findViewById(R.id.clc_preview)).getText())) return row;
        }
        throw new AssertionError("no chat with preview " + preview);
    }
}
