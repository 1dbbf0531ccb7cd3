package com.norvibex.lanvodex.ConversationList;

import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.norvibex.lanvodex.ConversationList.ConversationListTest.rows;
import static org.junit.Assert.assertEquals;

/**
 * Ann's chat list while Bob writes: her own text from another device becomes the preview without counting as
 * unread, and a message Bob recalls leaves a recall preview. HTTP/2 transport on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListRulesTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void ownTextFromAnotherDeviceIsNotUnreadAndARecallLeavesARecallPreview() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String bob = b.bob;
        b.postText(bob, "thread-ab", "one");
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("thread-ab") != null, 20_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> rows(main).size() == 1 && rows(main).get(0)[1].equals("one"), 10_000);

        String tablet = b.join("ann@example.com", "secret-a");
        b.postText(tablet, "thread-ab", "from my tablet");
        Backend.waitFor(() -> rows(main).get(0)[1].equals("from my tablet"), 20_000);
        assertEquals("1", rows(main).get(0)[2]);

        String two = b.postText(bob, "thread-ab", "two");
        Backend.waitFor(() -> rows(main).get(0)[1].equals("two"), 20_000);
        b.call("3/cs/recall_messages", bob, new JSONObject().put("thread_id", "thread-ab")
                .put("message_ids", new JSONArray().put(two)).toString());
        String recalled = main.getString(R.string.message_recall);
        Backend.waitFor(() -> rows(main).get(0)[1].startsWith(recalled), 20_000);
    }
}
