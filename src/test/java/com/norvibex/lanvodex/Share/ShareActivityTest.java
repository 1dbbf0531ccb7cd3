package com.norvibex.lanvodex.Share;

import android.app.Activity;
import android.content.Intent;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.peerUpdates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing into a chat from another app, with the app signed in as "me" and a peer account on another device. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Text shared from another app goes through the launcher to the text share screen, and into the chat the user picks. */
    @Test
    public void shareTextIntoAChat() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-share", me);
        b.signIn("me@example.com", "pw-me");
        b.postText(peer, "thread-share", "send me something");
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("thread-share") != null, 20_000);

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
                .setClass(RuntimeEnvironment.getApplication(), Splash.class);
        Robolectric.buildActivity(Splash.class, send).setup();
        Intent shareScreen = StartHelp.nextStarted(10_000);
        assertEquals(TextShareActivity.class.getName(), shareScreen.getComponent().getClassName());
        ActivityController<TextShareActivity> t =
                Robolectric.buildActivity(TextShareActivity.class, shareScreen).setup();
        // The chat chooser opens and the user picks the chat there (its contacts tab, FriendsListFragment, fails to
        // build for want of fl_teamButton, so the pick is handed back as the chooser returns it).
        Intent pick = shadowOf(t.get()).getNextStartedActivityForResult().intent;
        assertEquals(com.norvibex.lanvodex.ConversationDetailList.RevoxSelection.class.getName(), pick.getComponent().getClassName());
        shadowOf(t.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("thread_id", "thread-share"));
        Backend.waitFor(() -> peerUpdates(b, peer).contains("look at this"), 20_000);
    }

    /** An image share that carries no image closes the share screen and opens no chat chooser. */
    @Test
    public void imageShareWithoutAnImageOpensNothing() {
        Intent share = new Intent(RuntimeEnvironment.getApplication(), PictureShareActivity.class)
                .setAction(Intent.ACTION_SEND_MULTIPLE);
        PictureShareActivity a = Robolectric.buildActivity(PictureShareActivity.class, share).setup().get();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
