package com.norvibex.lanvodex.Search.bulk;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Search.CustomSearchView;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ann (the app) searches her messages from the chat list; Bob (another device) wrote them. */
@RunWith(RobolectricTestRunner.class)
public class BulkSearchTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void searchFromChatListListsMatchesAndOpensChatAtMessage_emptyQuerySendsNothing() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String bob = b.bob;
        String hit = b.postText(bob, "thread-ab", "Meet me at the lighthouse tonight");
        String other = b.postText(bob, "thread-ab", "bring a coat");
        Backend.waitFor(() -> stored(hit) && stored(other), 20_000);

        // The app has fetched the user's own profile by the time the user searches.
        Backend.waitFor(() -> com.norvibex.lanvodex.contacts.ProfilesController.getInstance().getMyProfile() != null, 20_000);
        // The chat list's search menu item starts the search screen with this intent.
        Intent started = new Intent(b.app, BulkSearchActivity.class);
        BulkSearchActivity search = Robolectric.buildActivity(BulkSearchActivity.class, started).setup().get();
        idle(10);
        androidx.appcompat.widget.Toolbar bar = search.findViewById(R.id.toolbar);
        CustomSearchView field = (CustomSearchView) bar.getMenu().findItem(R.id.menu_search).getActionView();

        // An empty query shows the starting text and sends nothing.
        field.setQuery("", true);
        idle(40);
        assertEquals(0, b.server.requests("1/chat/search_messages"));
        TextView text = search.findViewById(R.id.text);
        assertEquals(search.getString(R.string.bulk_search_initial_text_state), text.getText().toString());

        field.setQuery("lighthouse", true);
        RecyclerView list = search.findViewById(R.id.list);
        try {
            Backend.waitFor(() -> { idle(1); return rowTexts(list).contains("Meet me at the lighthouse tonight"); }, 20_000);
        } catch (AssertionError e) {
            throw new AssertionError("the search screen shows " + rowTexts(list) + " / " + text.getText());
        }
        assertEquals(1, b.server.requests("1/chat/search_messages"));
        assertTrue(!rowTexts(list).contains("bring a coat"));

        // Tapping the message row opens the chat, asking it to scroll to that message.
        View row = rowWithText(list, "Meet me at the lighthouse tonight");
        row.performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ConversationDetail.class.getName(), chat.getComponent().getClassName());
        assertEquals("thread-ab", chat.getStringExtra("thread_id"));
        assertEquals(hit, chat.getStringExtra("scroll_message_id"));

        // A second search with no hits shows only the "no messages" text, none of the earlier rows.
        String none = search.getString(R.string.bulk_search_result_no_messages);
        field.setQuery("zeppelin", true);
        Backend.waitFor(() -> { idle(1); return rowTexts(list).contains(none); }, 20_000);
        idle(5);
        assertEquals(rowTexts(list).toString(), 1, java.util.Collections.frequency(rowTexts(list), none));
        assertTrue(rowTexts(list).toString(), !rowTexts(list).contains("Meet me at the lighthouse tonight"));
    }

    static void idle(int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static List<String> rowTexts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    private static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
