package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.R;

import com.norvibex.lanvodex.Network.Backend;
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
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen, with the app signed in as "me" and a peer account on another device. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class ConversationDetailTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Messages the peer sends come over the updates stream; the opened chat shows all of them in the order they were
     * sent and sends the peer read receipts. (The timeline catch-up is TimelineAckTest's.)
     */
    @Test
    public void openChatShowsMessagesInOrder() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.signIn("me@example.com", "pw-me");
        b.startThread(peer, "thread-open", me);
        String first = b.postText(peer, "thread-open", "first hello");
        b.postText(peer, "thread-open", "second hello");
        String third = b.postText(peer, "thread-open", "third hello");

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-open")).setup();
        Backend.waitFor(() -> rows(c.get()).size() == 3, 30_000);
        assertEquals(List.of("first hello", "second hello", "third hello"), rows(c.get()));
        // Read: the peer gets read receipts for what the chat showed.
        Backend.waitFor(() -> {
            String u = peerUpdates(b, peer);
            return u.contains("read_receipt") && u.contains(first) && u.contains(third);
        }, 20_000);
        c.pause().stop().destroy();
    }

    /** The drawer's starred chat, with nothing starred yet, shows the favourites tip as its empty view. */
    @Test
    public void emptyStarredChatShowsTheFavouritesTip() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        b.signup("me@example.com", "pw-me");
        b.signIn("me@example.com", "pw-me");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_starred, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, shadowOf(main).getNextStartedActivity()).setup();
        Backend.waitFor(() -> {
            View tip = c.get().findViewById(R.id.imageView_Empty);
            return tip != null && tip.isShown();
        }, 20_000);
        c.pause().stop().destroy();
    }
}
