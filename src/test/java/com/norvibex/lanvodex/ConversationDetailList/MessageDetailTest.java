package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.peerUpdates;
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.shownRow;
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Likes, message details and share links, with the app signed in as "me" and a peer account on another device. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Tapping the like button of the peer's message reaches the server as a like the peer receives; tapping the
     * message opens its details with the like, where sharing the message hands the share sheet the server's link.
     */
    @Test
    public void likeAndMessageDetails() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-like", me);
        b.signIn("me@example.com", "pw-me");
        String id = b.postText(peer, "thread-like", "like this");

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-like")).setup();
        Backend.waitFor(() -> shownRow(c.get()) != null, 30_000);
        shownRow(c.get()).findViewById(R.id.cdl_like_container).performClick();
        Backend.waitFor(() -> {
            String u = peerUpdates(b, peer);
            return u.contains("like_receipt") && u.contains(id);
        }, 20_000);
        Backend.waitFor(() -> "1".equals(((TextView) shownRow(c.get()).findViewById(R.id.cdl_like_counter)).getText().toString()), 10_000);

        ((View) shownRow(c.get()).findViewById(R.id.cdl_bubble).getParent()).performClick();
        Intent details = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), details.getComponent().getClassName());
        ActivityController<MessageDetailActivity> d = Robolectric.buildActivity(MessageDetailActivity.class, details).setup();
        Backend.waitFor(() -> texts(d.get()).contains("like this") && texts(d.get()).contains("me Tester"), 10_000);
        List<String> shown = texts(d.get());
        assertTrue(shown.toString(), shown.indexOf("Likes") < shown.indexOf("me Tester"));

        // Share: the share sheet gets the link the server made for the message.
        assertTrue(shadowOf(d.get()).clickMenuItem(R.id.vdm_share));
        Backend.waitFor(() -> shadowOf(d.get()).peekNextStartedActivity() != null, 10_000);
        Intent chooser = shadowOf(d.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(String.valueOf(share), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/get_body?message_id=" + id));
        d.pause().stop().destroy();
        c.pause().stop().destroy();
    }
}
