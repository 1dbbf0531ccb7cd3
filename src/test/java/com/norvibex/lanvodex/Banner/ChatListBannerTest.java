package com.norvibex.lanvodex.Banner;

import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.norvibex.lanvodex.transcription.TranscribeTest.dump;
import static com.norvibex.lanvodex.transcription.TranscribeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat list shows the banner its settings ask for (a new account: the invite banner) and a tap opens its screen;
 * each button of a button banner hands on its own action URI.
 */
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

        Bundle d = new Bundle();
        d.putString(BannerController.KEY_BID, "offer");
        d.putString(BannerController.KEY_BTITLE, "Offer");
        d.putString(BannerController.KEY_BDESC, "Pick one");
        d.putString(BannerController.KEY_BICON, "");
        d.putBoolean(BannerController.KEY_BCANCLOSE, true);
        d.putStringArray(BannerController.KEY_BUTTONS, new String[] {"A", "lanvodex://a", "B", "lanvodex://b"});
        BannerController bc = BannerController.getInstance();
        bc.setBannerType(BannerController.BANNER_TYPE.BTN_ACTION, d);
        List<String> uris = new ArrayList<>();
        bc.registerBannerListener(new BannerController.updateBannerListener() {
            @Override public void handleIntent(Intent i) { uris.add(i.getStringExtra(BannerController.KEY_JSON_URL)); }
            @Override public void updateBanner() { bc.generateBannerView(main); }
        });
        idle(1);
        main.findViewById(R.id.bep_button_one).performClick();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.bep_button_bar)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(Arrays.asList("lanvodex://a", "lanvodex://b"), uris);
    }
}
