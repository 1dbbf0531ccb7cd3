package com.norvibex.lanvodex.Network.NetworkUpload;

import android.graphics.Color;
import android.net.Uri;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Ann sends a photo into her chat with Bob; the first upload of its body fails and the app retries it until Bob can fetch the body. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void photoReachesTheServerAfterAFailedUploadIsRetried() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String bob = b.bob;

        File photo = b.photo(Color.BLUE);
        StubServer.failNextUploads(1);
        String id = Utils.generateMessagingId();
        BasicMessagingDefaultImpl.getInstance().sendPictureMessage(Uri.fromFile(photo), "thread-ab", id, "Image_Share");

        // The app posts the image under its image id.
        String imageId = Utils.generateImageMessageId(id);
        int[] length = new int[1];
        Backend.waitFor(() -> (length[0] = bodyLength(b, bob, imageId)) > 0, 30_000);
    }

    /** Bytes of the message's body as Bob's device fetches it; -1 while the server has none. */
    private static int bodyLength(Backend b, String key, String messageId) {
        try {
            URL url = new URL("https://127.0.0.1:" + b.server.port() + "/get_body?message_id=" + messageId + "&Rv_session_key=" + key);
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            if (c.getResponseCode() != 200) return -1;
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes().length;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
