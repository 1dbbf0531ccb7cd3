package com.norvibex.lanvodex.MessagingUtilities;

import android.content.Intent;
import android.widget.EditText;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.norvibex.lanvodex.MessagingUtilities.SendTextTest.textBox;
import static com.norvibex.lanvodex.MessagingUtilities.SendTextTest.textsFrom;
import static org.junit.Assert.assertEquals;

/** The chat's text box sends at most 2000 characters: a longer text stays in the box unsent. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class SendTextLimitTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aTextOver2000CharactersStaysInTheBoxAndOneOf2000IsSent() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String ann = b.ann, bob = b.bob;
        b.postText(bob, "thread-ab", "hello ann");
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("thread-ab") != null, 20_000);
        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class,
                new Intent(b.app, ConversationDetail.class).putExtra("thread_id", "thread-ab")).setup().get();
        EditText box = textBox(chat);

        String tooLong = "a".repeat(2001);
        box.setText(tooLong);
        chat.findViewById(R.id.cdl_sendButton).performClick();
        assertEquals(tooLong, box.getText().toString());
        String longest = "b".repeat(2000);
        box.setText(longest);
        chat.findViewById(R.id.cdl_sendButton).performClick();

        Backend.waitFor(() -> {
            try {
                return !textsFrom(b.pendingUpdates(bob), ann).isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 20_000);
        assertEquals(java.util.Arrays.asList(longest), textsFrom(b.pendingUpdates(bob), ann));
    }
}
