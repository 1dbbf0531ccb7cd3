package com.talvivel.android.invites;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.ComposeJobsTest;
import com.norvibex.lanvodex.contacts.SmsDeviceShadow;
import com.talvivel.android.stub.TalvivelStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The invite library's flow as a user goes through it, from its first screen to the invites (apart from TalvivelInviteTest: the library keeps its state in singletons). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsDeviceShadow.class)
public class TalvivelInviteFlowTest {
    private TalvivelStubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * The library's flow from its first screen: the invite page's link opens the contacts, the user selects all, gives
     * an email and a name on the library's own screens, and each contact gets an SMS invite through its server.
     */
    @Test
    public void inviteFlowFromSplashThroughEmailAndNameSendsSmsInvites() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        server = TalvivelInviteTest.hostAndServer(app, java.util.Map.of(), "Dan", "Eve");

        // The first screen is the library's invite page; its link leads to the contacts list.
        InviteSplashActivity splash = Robolectric.buildActivity(InviteSplashActivity.class,
                new Intent(app, InviteSplashActivity.class)).setup().get();
        WebView page = (WebView) ((ViewGroup) splash.findViewById(R.id.talvivel_webview_placeholder)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "talvivel://contacts_list/show");
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class,
                shadowOf(splash).getNextStartedActivityForResult().intent).setup().get();
        View root = list.getWindow().getDecorView();
        com.norvibex.lanvodex.contacts.ContactsTestAccounts.waitForText(root, "Eve Friend", 20_000);
        ComposeJobsTest.clickRow(root, "Select all");
        list.findViewById(R.id.talvivel_contacts_list_invite_button).performClick();

        answer(list, GetUserEmailActivity.class, "alice@example.com");
        answer(list, GetUserNameActivity.class, "Alice Smith");

        SmsDeviceShadow sms = Shadow.extract(SmsManager.getDefault());
        com.norvibex.lanvodex.Network.Backend.waitFor(() -> server.getInvites().size() == 2 && sms.sentTo.size() == 2, 20_000);
        for (TalvivelStubServer.Invite invite : server.getInvites()) {
            assertEquals("sms", invite.kind);
            assertEquals("alice@example.com", invite.inviterEmail);
            assertEquals("Alice Smith", invite.inviterName);
        }
        assertEquals(Set.of("+15551230001", "+15551230002"), Set.copyOf(sms.sentTo));
    }

    /** The library's input screen the caller opened: the user types the answer and taps OK; the caller gets it back. */
    private static void answer(Activity caller, Class<? extends Activity> screen, String text) {
        Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), asked.getComponent().getClassName());
        Activity input = Robolectric.buildActivity(screen, asked).setup().get();
        ((EditText) input.findViewById(R.id.talvivel_user_input_edittext)).setText(text);
        ComposeJobsTest.clickRow(input.getWindow().getDecorView(), "OK");
        assertTrue(input.isFinishing());
        shadowOf(caller).receiveResult(asked, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }
}
