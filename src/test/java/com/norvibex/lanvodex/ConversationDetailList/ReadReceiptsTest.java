package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.open;
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.peerUpdates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read receipts in a message's details, with the app signed in as "me" and a peer account on another device. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReadReceiptsTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * The details of a message I sent into a group list the other members, by name, as not yet having read it; once
     * the peer reads it, the open details show the peer as having read it, with the time, and the other member still
     * not.
     */
    @Test
    public void detailsShowWhenThePeerReadMyMessage() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String zed = b.signup("zed@example.com", "pw-zed");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-read", me, zed);
        b.signIn("me@example.com", "pw-me");
        b.postText(peer, "thread-read", "tell me something");

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-read")).setup();
        Backend.waitFor(() -> ChatScreen.shownRow(c.get()) != null, 30_000);
        View left = c.get().findViewById(R.id.cdl_talk_text_bar_left_ref);
        View bar = left.getVisibility() == View.VISIBLE ? left : c.get().findViewById(R.id.cdl_talk_text_bar_right_ref);
        ((EditText) bar.findViewById(R.id.cdl_textField)).setText("something");
        c.get().findViewById(R.id.cdl_sendButton).performClick();
        String[] mine = new String[1];
        Backend.waitFor(() -> (mine[0] = textFrom(peerUpdates(b, peer), me, "something")) != null, 20_000);

        Backend.waitFor(() -> rowShowing(c.get(), "something") != null, 10_000);
        ((View) rowShowing(c.get(), "something").findViewById(R.id.cdl_bubble).getParent()).performClick();
        Intent details = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), details.getComponent().getClassName());
        ActivityController<MessageDetailActivity> d = Robolectric.buildActivity(MessageDetailActivity.class, details).setup();
        Backend.waitFor(() -> receipt(d.get(), "peer Tester") != null && receipt(d.get(), "zed Tester") != null, 10_000);
        // The other members, by name; I am not among them. No one has read it yet.
        List<String> shown = ChatScreen.texts(d.get());
        assertTrue(shown.toString(), shown.indexOf("peer Tester") < shown.indexOf("zed Tester"));
        assertEquals(null, receipt(d.get(), "me Tester"));
        assertFalse(read(d.get(), "peer Tester"));
        assertFalse(read(d.get(), "zed Tester"));

        // The peer reads it on its device.
        b.call("3/cs/consume_messages", peer, new JSONObject().put("thread_id", "thread-read")
                .put("message_ids", new JSONArray().put(mine[0])).toString());
        Backend.waitFor(() -> read(d.get(), "peer Tester"), 20_000);
        assertFalse(read(d.get(), "zed Tester"));
        d.pause().stop().destroy();
        c.pause().stop().destroy();
    }

    /** The id of the user's text message with this body among the updates, or null. */
    private static String textFrom(String updates, String from, String body) {
        for (String line : updates.split("\\n")) {
            try {
                JSONObject args = new JSONObject(line.trim()).optJSONObject("args");
                if (args != null && "text".equals(args.optString("content_type")) && from.equals(args.optString("from"))
                        && body.equals(args.optString("body"))) return args.getString("message_id");
            } catch (org.json.JSONException ignored) {
            }
        }
        return null;
    }

    /** The chat's row on screen that shows this message body, or null. */
    private static View rowShowing(ConversationDetail chat, String body) {
        AbsListView list = ChatScreen.listIn(chat.findViewById(R.id.list));
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.cdl_body);
            if (t != null && t.getVisibility() == View.VISIBLE && body.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** The member's row is checked and shows the time of reading; an unread row shows neither. */
    private static boolean read(MessageDetailActivity details, String name) {
        View row = receipt(details, name);
        boolean checked = ((CheckBox) row.findViewById(R.id.pc_checkbox)).isChecked();
        assertEquals(name, checked, ((TextView) row.findViewById(R.id.pc_timestamp)).getText().length() > 0);
        return checked;
    }

    /** The receipt row the details show for this member, or null. */
    private static View receipt(MessageDetailActivity details, String name) {
        return receiptIn(details.getWindow().getDecorView(), name);
    }

    private static View receiptIn(View view, String name) {
        if (view.getId() == R.id.pc_name && view instanceof TextView && name.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View r = receiptIn(((ViewGroup) view).getChildAt(i), name);
                if (r != null) return r;
            }
        }
        return null;
    }
}
