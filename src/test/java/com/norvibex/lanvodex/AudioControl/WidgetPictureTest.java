package com.norvibex.lanvodex.AudioControl;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import com.norvibex.lanvodex.ImageControl.PickerMediaProvider;
import com.norvibex.lanvodex.MessagingUtilities.QuickMessagingActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.ComposeJobsTest;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget's camera button opens the quick messaging screen's "Attach" chooser; pictures picked there go to the widget's chat. */
public class WidgetPictureTest extends AudioJobs {
    /** The widget's camera button opens the "Attach" chooser; the user picks Gallery and two pictures, and both reach the peer. */
    @Test
    public void widgetCameraButtonSendsTwoGalleryPictures() throws Exception {
        twoAccounts();
        String thread = peerStartsChat();
        QuickMessagingActivity screen = widgetOpensQuickMessaging(thread, R.id.vw_camerabutton);

        // The chooser shows its four choices by name; the user taps "Gallery".
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String choice : new String[] {"Camera", "Dropbox", "Gallery", "GIF"}) {
            assertTrue("the chooser shows " + choice, ComposeJobsTest.viewWithText(chooser, choice) != null);
        }
        ComposeJobsTest.clickRow(chooser, "Gallery");

        // The system photo picker opens; the user picks a red and a blue picture.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        File red = b.photo(0xffff0000);
        File redCopy = new File(red.getParent(), "red.jpg");
        assertTrue(red.renameTo(redCopy));
        PickerMediaProvider picked = PickerMediaProvider.install();
        ClipData both = ClipData.newRawUri(null, picked.add(redCopy, "image/jpeg"));
        both.addItem(new ClipData.Item(picked.add(b.photo(0xff0000ff), "image/jpeg")));
        Intent result = new Intent();
        result.setClipData(both);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);

        // Both pictures reach the peer in the chat, one red and one blue.
        Backend.waitFor(() -> count(() -> coloursFromMe(thread).size()) == 2, 30_000);
        assertEquals(Set.of("red", "blue"), coloursFromMe(thread));
    }

    /** The main colour of each of my pictures in the thread, as the peer receives them. */
    Set<String> coloursFromMe(String thread) throws Exception {
        Set<String> colours = new HashSet<>();
        for (String line : timeline(peerKey).split("\n")) {
            JSONObject args = line.trim().startsWith("{") ? new JSONObject(line).optJSONObject("args") : null;
            if (args == null || !"image".equals(args.optString("content_type")) || !myId.equals(args.optString("from"))
                    || !thread.equals(args.optString("thread_id"))) continue;
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body(peerKey, args.getString("message_id"))));
            if (image != null) colours.add((image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xff0000) > 0x800000 ? "red" : "blue");
        }
        return colours;
    }
}
