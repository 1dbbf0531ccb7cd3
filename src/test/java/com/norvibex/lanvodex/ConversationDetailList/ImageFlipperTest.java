package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.open;
import static com.norvibex.lanvodex.ConversationDetailList.ChatScreen.shownRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Full screen pictures, with the app signed in as "me" and a peer account on another device. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class ImageFlipperTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Tapping a picture in the chat opens it full screen, and the user pages on to the chat's other picture. */
    @Test
    public void tapPictureOpensFullScreenAndPages() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String me = b.signup("me@example.com", "pw-me");
        b.signup("peer@example.com", "pw-peer");
        String peer = b.join("peer@example.com", "pw-peer");
        b.startThread(peer, "thread-pics", me);
        b.signIn("me@example.com", "pw-me");
        String first = b.postWithBody(peer, "thread-pics", "image", png(0xff0000));
        String second = b.postWithBody(peer, "thread-pics", "image", png(0x0000ff));

        ActivityController<ConversationDetail> c = Robolectric.buildActivity(ConversationDetail.class, open("thread-pics")).setup();
        Backend.waitFor(() -> picture(c.get()) != null, 30_000);
        picture(c.get()).findViewById(R.id.cdl_bubble).performClick();
        Intent full = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ImageFlipper.class.getName(), full.getComponent().getClassName());

        ActivityController<ImageFlipper> f = Robolectric.buildActivity(ImageFlipper.class, full).setup();
        ViewPager pager = f.get().findViewById(R.id.picture_swipe_view);
        Backend.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 10_000);
        int opened = pager.getCurrentItem();
        pager.setCurrentItem(1 - opened);
        assertEquals(1 - opened, pager.getCurrentItem());
    }

    /** The first picture row the chat shows on screen. */
    private static View picture(ConversationDetail chat) {
        android.widget.AbsListView list = (android.widget.AbsListView) ((android.view.ViewGroup) chat.findViewById(R.id.list)).getChildAt(0);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.image);
            if (image != null && image.isShown()) return list.getChildAt(i);
        }
        return null;
    }

    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
