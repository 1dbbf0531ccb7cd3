package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat screen, with the app signed in as "me" and a peer account on another device. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDetailTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Messages the peer sent while the app was signed out come with the timeline, a later one over the updates
     * stream; the opened chat shows all of them in the order they were sent.
     */
    @Test
    public void openChatShowsMessagesInOrder() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-mp", me);
        String first = b.postText(peer, "thread-mp", "first hello");
        b.postText(peer, "thread-mp", "second hello");
        b.signIn("me@example.com", "pw-me");
        String third = b.postText(peer, "thread-mp", "third hello");

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-mp")).setup();
        Backend.waitFor(() -> rows(c.get()).size() == 3, 30_000);
        assertEquals(List.of("first hello", "second hello", "third hello"), rows(c.get()));
        // Read: the peer gets read receipts for what the chat showed.
        Backend.waitFor(() -> {
            String u = peerUpdates(b, peer);
            return u.contains("read_receipt") && u.contains(first) && u.contains(third);
        }, 20_000);
        c.pause().stop().destroy();
    }

    static String peerUpdates(Backend b, String key) {
        try {
            return b.pendingUpdates(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the chat list hands ConversationDetail when a chat row is tapped. */
    static Intent open(String threadId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ConversationDetail.class);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("conv_invoked_by", "ConversationListFragment");
        intent.putExtra("time_when_invoked", System.currentTimeMillis());
        return intent;
    }

    /** The message bodies of the chat's rows, top to bottom, as the user sees them scrolling through the list. */
    static List<String> rows(android.app.Activity activity) {
        AbsListView list = listIn(activity.findViewById(R.id.list));
        List<String> out = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView body = row.findViewById(R.id.cdl_body);
            if (body != null && body.getVisibility() == View.VISIBLE) out.add(body.getText().toString());
        }
        return out;
    }

    private static AbsListView listIn(View view) {
        if (view instanceof AbsListView) return (AbsListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView l = listIn(((ViewGroup) view).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The texts the user sees on the activity's screen, top to bottom. */
    static List<String> texts(android.app.Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
