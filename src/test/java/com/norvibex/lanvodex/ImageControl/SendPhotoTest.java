package com.norvibex.lanvodex.ImageControl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.open;
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.peerUpdates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Sending a photo from the device's gallery into a chat, with the app signed in as "me". HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class SendPhotoTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The gallery button opens the system photo picker; the photo picked there reaches the peer as an image message. */
    @Test
    public void pickedPhotoReachesThePeer() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-photo", me);
        b.signIn("me@example.com", "pw-me");
        b.postText(peer, "thread-photo", "send a photo");

        // A 40x30 PNG in the device's gallery.
        File png = new File(b.app.getCacheDir(), "beach.png");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, x < 20 ? 0xff0000 : 0x0000ff);
        ImageIO.write(image, "png", png);
        Uri picked = PickerMediaProvider.install().add(png, "image/png");

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-photo")).setup();
        c.get().findViewById(R.id.cdl_talk_text_bar_right_ref).findViewById(R.id.ttb_chose_gallery_button).performClick();
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        // The peer's device receives the image message from me, and its body is the photo.
        JSONObject[] sent = new JSONObject[1];
        Backend.waitFor(() -> (sent[0] = imageFrom(peerUpdates(b, peer), me)) != null, 30_000);
        byte[] body = peerBody(b, peer, sent[0].getString("message_id"));
        BufferedImage received = ImageIO.read(new ByteArrayInputStream(body));
        assertNotNull(received);
        assertEquals(40, received.getWidth());
        assertEquals(30, received.getHeight());
        assertEquals(0xff, (received.getRGB(5, 15) >> 16) & 0xff, 40);
        c.pause().stop().destroy();
    }

    /** The image message from the user among the peer's updates, once its body is complete; or null. */
    private static JSONObject imageFrom(String updates, String from) {
        for (String line : updates.split("\\n")) {
            try {
                JSONObject u = new JSONObject(line.trim());
                JSONObject args = u.optJSONObject("args");
                if ("put_message".equals(u.optString("op")) && args != null && "image".equals(args.optString("content_type"))
                        && from.equals(args.optString("from")) && args.optBoolean("complete")) return args;
            } catch (org.json.JSONException ignored) {
            }
        }
        return null;
    }

    private static byte[] peerBody(Backend b, String key, String messageId) throws Exception {
        URL url = new URL("https://127.0.0.1:" + b.server.port() + "/get_body?message_id=" + messageId + "&Rv_session_key=" + key);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }
}
