package com.norvibex.lanvodex.Banner;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.InviteMembers;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.norvibex.lanvodex.transcription.TranscribeTest.dump;
import static com.norvibex.lanvodex.transcription.TranscribeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The chat list shows the banner its settings ask for (a new account: the invite banner) and a tap opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatListBannerTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void inviteBannerShowsOnChatListAndOpensInvites() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        b.signup("ann@example.com", "secret-a");
        b.signIn("ann@example.com", "secret-a");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            Backend.waitFor(() -> {
                idle(1);
                ViewGroup h = main.findViewById(R.id.lanvodex_banner);
                // The banner is drawn into the holder, which carries its id as tag.
                return h != null && h.getChildCount() > 0 && "invite_banner".equals(h.getTag());
            }, 20_000);
        } catch (AssertionError e) {
            throw new AssertionError("no invite banner: " + dump(main.getWindow().getDecorView()));
        }
        View banner = main.findViewById(R.id.lanvodex_banner);
        banner.performClick();
        idle(2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InviteMembers.class.getName(), next.getComponent().getClassName());
    }
}
