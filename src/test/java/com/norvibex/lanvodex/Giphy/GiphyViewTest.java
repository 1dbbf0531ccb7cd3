package com.norvibex.lanvodex.Giphy;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.GiphyStandInServer;

import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.open;
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.peerUpdates;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Sending a GIF from the chat: the Giphy stand-in serves the GIFs, the backend stand-in the chat. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class GiphyViewTest {
    private final GiphyStandInServer giphy = new GiphyStandInServer();

    public GiphyViewTest() throws Exception {
    }

    @After
    public void tearDown() {
        StubServer.stop();
        giphy.stop();
    }

    /**
     * The GIF button opens the GIF chooser; a GIF found by a search and tapped is sent into the chat: its bytes are
     * uploaded, and the peer receives it as a GIF picture message.
     */
    @Test
    public void searchAndSendGif() throws Exception {
        giphy.start();
        Backend.http2On();
        Backend b = new Backend();
        b.app.getPreferences().write("giphy_api_url", giphy.baseUrl());
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-gif", me);
        b.signIn("me@example.com", "pw-me");
        b.postText(peer, "thread-gif", "send a gif");

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-gif")).setup();
        c.get().findViewById(R.id.cdl_talk_text_bar_right_ref).findViewById(R.id.ttb_gif_button).performClick();
        Intent chooser = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(GiphyView.class.getName(), chooser.getComponent().getClassName());

        ActivityController<GiphyView> g = Robolectric.buildActivity(GiphyView.class, chooser).setup();
        RecyclerView grid = g.get().findViewById(R.id.giphy_list);
        Backend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 8, 10_000);
        Menu menu = shadowOf(g.get()).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        search.setQuery("heart", true);
        Backend.waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1, 10_000);
        grid.getChildAt(0).performClick();
        Intent picked = shadowOf(g.get()).getResultIntent();

        shadowOf(c.get()).receiveResult(chooser, shadowOf(g.get()).getResultCode(), picked);
        // The user leaves the chat (its GIF cell keeps animating, which a paused main looper would run forever).
        c.pause().stop().destroy();
        // The picked GIF's bytes are on the server as the chat's picture message, and the peer can fetch them.
        String[] sent = new String[1];
        Backend.waitFor(() -> (sent[0] = sentPicture("thread-gif")) != null && peerBody(b, peer, sent[0]).length > 0, 20_000);
        assertArrayEquals(download(picked.getStringExtra("location")), peerBody(b, peer, sent[0]));
        // The peer's device receives the GIF message over its updates stream.
        Backend.waitFor(() -> gifMessage(peerUpdates(b, peer), sent[0]) != null, 20_000);
        org.json.JSONObject args = gifMessage(peerUpdates(b, peer), sent[0]);
        assertEquals("image", args.getString("content_type"));
        assertEquals("gif", args.getJSONObject("content_json").getString("fmt"));
    }

    /** The put_message update for the message among the updates, or null. */
    private static org.json.JSONObject gifMessage(String updates, String messageId) {
        for (String line : updates.split("\n")) {
            try {
                org.json.JSONObject u = new org.json.JSONObject(line.trim());
                org.json.JSONObject args = u.optJSONObject("args");
                if ("put_message".equals(u.optString("op")) && args != null && messageId.equals(args.optString("message_id"))) return args;
            } catch (org.json.JSONException ignored) {
            }
        }
        return null;
    }

    /** The id of the picture message the app stored as sent into the thread, once it is there. */
    private static String sentPicture(String threadId) {
        try (android.database.Cursor c = com.norvibex.lanvodex.DB.RVDB.getInstance().query(
                "SELECT message_id FROM messages WHERE thread_id = ? AND content_type = 'image'", new String[] {threadId})) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] peerBody(Backend b, String key, String messageId) {
        try {
            return download("https://127.0.0.1:" + b.server.port() + "/get_body?message_id=" + messageId + "&Rv_session_key=" + key);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static byte[] download(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }
}
