package com.norvibex.lanvodex.MessagingUtilities;

import android.content.Intent;
import android.widget.EditText;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Ann opens her chat with Bob and types into the chat's text box: an empty message is not sent; a text reaches
 * Bob through his updates stream and becomes the chat's preview in Ann's list. HTTP/2 transport on.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void textFromTheChatBoxReachesThePeerAndAnEmptyOneIsNotSent() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String ann = b.ann, bob = b.bob;
        b.postText(bob, "thread-ab", "hello ann");
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("thread-ab") != null, 20_000);

        Intent open = new Intent(b.app, ConversationDetail.class).putExtra("thread_id", "thread-ab");
        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class, open).setup().get();
        EditText box = textBox(chat);
        box.setText("   ");
        chat.findViewById(R.id.cdl_sendButton).performClick();
        box.setText("hi bob");
        chat.findViewById(R.id.cdl_sendButton).performClick();
        assertEquals("", box.getText().toString());

        Backend.waitFor(() -> {
            try {
                return b.pendingUpdates(bob).contains("hi bob");
            } catch (Exception e) {
                return false;
            }
        }, 20_000);
        assertEquals(java.util.Arrays.asList("hi bob"), textsFrom(b.pendingUpdates(bob), ann));
        Conversation c = ConversationController.getInstance().getConversationWithThreadId("thread-ab");
        Backend.waitFor(() -> "hi bob".equals(c.getPreview()), 10_000);
    }

    /** The bodies of the text messages from the user in an updates stream, in order. */
    public static java.util.List<String> textsFrom(String updates, String userId) {
        java.util.List<String> out = new java.util.ArrayList<>();
        org.json.JSONTokener t = new org.json.JSONTokener(updates);
        try {
            while (t.nextClean() != 0) {
                t.back();
                org.json.JSONObject args = ((org.json.JSONObject) t.nextValue()).optJSONObject("args");
                if (args != null && "text".equals(args.optString("content_type")) && userId.equals(args.optString("from"))) {
                    out.add(args.optString("body"));
                }
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** The chat's text box: the one in the talk/text bar the screen shows (left or right handed). */
    public static EditText textBox(ConversationDetail chat) {
        android.view.View left = chat.findViewById(R.id.cdl_talk_text_bar_left_ref);
        android.view.View bar = left.getVisibility() == android.view.View.VISIBLE ? left : chat.findViewById(R.id.cdl_talk_text_bar_right_ref);
        return bar.findViewById(R.id.cdl_textField);
    }
}
