package com.norvibex.lanvodex.MessagingUtilities;

import android.content.Intent;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.norvibex.lanvodex.MessagingUtilities.MessageOperationsTest.act;
import static com.norvibex.lanvodex.MessagingUtilities.MessageOperationsTest.bodiesIn;
import static com.norvibex.lanvodex.MessagingUtilities.MessageOperationsTest.idOf;
import static com.norvibex.lanvodex.MessagingUtilities.MessageOperationsTest.updates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ann (not Pro) in her chat with Bob: a message already starred is not starred a second time, and recalling her own
 * text opens the purchase screen instead of recalling it. HTTP/2 transport on.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageOperationsRulesTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aStarredMessageIsNotStarredAgainAndRecallWithoutProOpensThePurchaseScreen() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String ann = b.ann, bob = b.bob;
        String hello = b.postText(bob, "thread-ab", "hello ann");
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("thread-ab") != null, 20_000);
        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(b.app, ConversationDetail.class).putExtra("thread_id", "thread-ab")).setup().get();

        String starred = Utils.getStarredChatThreadId();
        act(chat, hello, MessageOperationsUIHelper.STAR_A_MESSAGE);
        Backend.waitFor(() -> bodiesIn(starred).size() == 1, 10_000);
        act(chat, hello, MessageOperationsUIHelper.STAR_A_MESSAGE);

        SendTextTest.textBox(chat).setText("oops");
        chat.findViewById(R.id.cdl_sendButton).performClick();
        Backend.waitFor(() -> SendTextTest.textsFrom(updates(b, bob), ann).contains("oops"), 10_000);
        act(chat, idOf(updates(b, bob), "oops"), MessageOperationsUIHelper.RECALL_MESSAGE);
        Intent purchase = shadowOf(chat).getNextStartedActivity();
        assertEquals(com.norvibex.lanvodex.billing.PurchaseProAiActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("recall", purchase.getStringExtra("feature"));

        assertEquals(Collections.singletonList("hello ann"), bodiesIn(starred));
        assertTrue(!updates(b, bob).contains("\"recall_messages\""));
    }
}
