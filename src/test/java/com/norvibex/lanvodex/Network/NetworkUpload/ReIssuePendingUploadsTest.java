package com.norvibex.lanvodex.Network.NetworkUpload;

import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;

import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;


/**
 * The server keeps refusing a photo's body; the system ends the upload service at its time limit, the pending upload goes
 * to ReIssuePendingUploadsWorker, which sends it from the dropbox once the server takes bodies again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReIssuePendingUploadsTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void uploadCutOffByTheServiceTimeLimitIsSentByTheWorker() throws Exception {
        Backend.mainProcess();
        Backend b = Backend.annAndBobInAChat();
        b.internetValidated();
        String ann = b.ann, bob = b.bob;

        File photo = b.photo(Color.RED);
        StubServer.failNextUploads(1_000);
        String id = Utils.generateMessagingId();
        BasicMessagingDefaultImpl.getInstance().sendPictureMessage(Uri.fromFile(photo), "thread-ab", id, "Image_Share");
        String imageId = Utils.generateImageMessageId(id);
        Backend.waitFor(() -> StubServer.uploadFailuresLeft() < 1_000, 20_000);
        org.junit.Assert.assertTrue(UploadService.getPendingUploadTaskCount() > 0);

        // The system stops the data-sync service at its time limit.
        Robolectric.buildService(UploadService.class).create().get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        StubServer.failNextUploads(0);
        Backend.waitFor(() -> bodyLength(b, bob, imageId) > 0, 30_000);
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
