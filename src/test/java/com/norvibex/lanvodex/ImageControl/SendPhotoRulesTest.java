package com.norvibex.lanvodex.ImageControl;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.open;
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.peerUpdates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo picker's limits, with the app signed in as "me". HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class SendPhotoRulesTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * A video over 30 MB picked together with a photo is not sent: the user is told it is too large, the photo
     * picked before it still goes out.
     */
    @Test
    public void oversizedVideoIsLeftOutAndThePhotoBeforeItIsSent() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-big", me);
        b.signIn("me@example.com", "pw-me");
        b.postText(peer, "thread-big", "send me things");

        File png = new File(b.app.getCacheDir(), "small.png");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        File video = new File(b.app.getCacheDir(), "long.mp4");
        try (RandomAccessFile f = new RandomAccessFile(video, "rw")) {
            f.setLength(30L * 1024 * 1024 + 1);
        }
        PickerMediaProvider media = PickerMediaProvider.install();
        Uri photoUri = media.add(png, "image/png");
        Uri videoUri = media.add(video, "video/mp4");

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-big")).setup();
        c.get().findViewById(R.id.cdl_talk_text_bar_right_ref).findViewById(R.id.ttb_chose_gallery_button).performClick();
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        ClipData picked = new ClipData("picked", new String[] {"image/png", "video/mp4"}, new ClipData.Item(photoUri));
        picked.addItem(new ClipData.Item(videoUri));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, result);

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning != null && warning.isShowing());
        assertEquals(c.get().getString(R.string.video_size_warning_desc),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());

        Backend.waitFor(() -> media(peerUpdates(b, peer), me, "image", true) != null, 30_000);
        assertEquals(null, media(peerUpdates(b, peer), me, "video", false));
        c.pause().stop().destroy();
    }

    /** A message (complete: whose body is complete) of the content type from the user among the peer's updates, or null. */
    private static JSONObject media(String updates, String from, String contentType, boolean complete) {
        for (String line : updates.split("\\n")) {
            try {
                JSONObject args = new JSONObject(line.trim()).optJSONObject("args");
                if (args != null && contentType.equals(args.optString("content_type")) && from.equals(args.optString("from"))
                        && (!complete || args.optBoolean("complete"))) return args;
            } catch (org.json.JSONException ignored) {
            }
        }
        return null;
    }
}
