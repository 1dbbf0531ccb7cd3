package com.norvibex.lanvodex.ConversationList;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Ann is signed in; Bob and then Carol write to her. The launcher opens MainActivity, whose chat list shows both
 * chats newest first with their previews and unread counts; Bob's next message moves his chat to the top. A chat
 * the app hasn't stored yet loads from the server: its details loader delivers the server's answer and no failure first.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void chatsNewestFirstWithPreviewsAndUnreadCountsAndANewMessageMovesItsChatUp() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        b.signup("carol@example.com", "secret-c");
        b.signIn("ann@example.com", "secret-a");
        String bob = b.join("bob@example.com", "secret-b");
        String carol = b.join("carol@example.com", "secret-c");
        b.startThread(bob, "thread-ab", ann);
        b.postText(bob, "thread-ab", "hi ann");
        b.postText(bob, "thread-ab", "are you there");
        Backend.waitFor(() -> unread("thread-ab") == 2, 20_000);
        Thread.sleep(1100);
        b.startThread(carol, "thread-ac", ann);
        b.postText(carol, "thread-ac", "lunch today?");
        Backend.waitFor(() -> unread("thread-ac") == 1, 20_000);

        StartHelp.launch(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Splash.class));
        Intent main = StartHelp.nextStarted(10_000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();

        Backend.waitFor(() -> rows(activity).size() >= 2, 10_000);
        List<String[]> rows = rows(activity);
        assertEquals("lunch today?", rows.get(0)[1]);
        assertEquals("1", rows.get(0)[2]);
        assertEquals("are you there", rows.get(1)[1]);
        assertEquals("2", rows.get(1)[2]);

        b.postText(bob, "thread-ab", "hello again");
        Backend.waitFor(() -> rows(activity).get(0)[1].equals("hello again"), 20_000);
        assertEquals("3", rows(activity).get(0)[2]);
        assertEquals("lunch today?", rows(activity).get(1)[1]);

        b.startThread(bob, "thread-new", ann);
        ConversationDetailsLoader loader = new ConversationDetailsLoader(activity, "thread-new");
        List<Conversation> got = new ArrayList<>();
        loader.registerListener(0, (l, c) -> got.add(c));
        loader.startLoading();
        loader.forceLoad();
        Backend.waitFor(() -> !got.isEmpty(), 20_000);
        assertNotNull(got.get(0));
        assertEquals("thread-new", got.get(0).getThreadId());
    }

    private static int unread(String threadId) {
        Conversation c = ConversationController.getInstance().getConversationWithThreadId(threadId);
        return c == null ? -1 : c.getUnconsumedCount();
    }

    /** Subject, preview and unread badge ("" when hidden) of each row the list shows, top to bottom. */
    static List<String[]> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.conversation_list);
        List<String[]> out = new ArrayList<>();
        if (list == null) return out;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView badge = row.findViewById(R.id.clc_unreadCount);
            out.add(new String[] {
                    String.valueOf(((TextView) row.findViewById(R.id.clc_subject)).getText()),
                    String.valueOf(((TextView) row.findViewById(R.id.clc_preview)).getText()),
                    badge.getVisibility() == View.VISIBLE ? String.valueOf(badge.getText()) : ""});
        }
        return out;
    }
}
