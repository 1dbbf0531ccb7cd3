package com.norvibex.lanvodex.ConversationDetailList;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.open;
import static org.junit.Assert.assertEquals;

/** The chat's emoji picker, with the app signed in as "me" and a peer account on another device. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class EmojiPickerTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The emoji button opens the picker; tapping an emoji puts it into the text box after what was typed. */
    @Test
    public void pickedEmojiGoesIntoTheTextBox() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-emoji", me);
        b.signIn("me@example.com", "pw-me");
        b.postText(peer, "thread-emoji", "how are you");

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-emoji")).setup();
        View bar = c.get().findViewById(R.id.cdl_talk_text_bar_right_ref);
        EditText text = bar.findViewById(R.id.cdl_textField);
        text.setText("fine ");
        text.setSelection(text.length());
        bar.findViewById(R.id.ttb_emoji_button).performClick();
        Backend.waitFor(() -> c.get().findViewById(R.id.cdl_emojicons).isShown(), 5_000);
        GridView grid = c.get().findViewById(R.id.cdl_emojicons).findViewById(R.id.emoji_grid_view);
        Backend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5_000);
        String emoji = String.valueOf(grid.getAdapter().getItem(0));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        assertEquals("fine " + emoji, text.getText().toString());
        c.pause().stop().destroy();
    }
}
