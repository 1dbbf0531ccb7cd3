package com.norvibex.lanvodex.Settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ContactsTestAccounts;
import com.norvibex.lanvodex.login.NewUserSignup;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitchUserTest {

    @After
    public void tearDown() {
        SessionManager.getInstance().stopSession(false);
        StubServer.stop();
    }

    /**
     * Settings > Account > log out of Ann, then log in as Bob on the log-in screen: the chat list shows Bob's chat
     * and nothing of Ann's.
     */
    @Test
    public void logOutThenLogInAsAnotherUserShowsOnlyTheirChats() throws Exception {
        Backend.http2On();
        // As at process start (the Facebook SDK's provider): the logout also logs out of Facebook.
        StartHelp.createProviders(RuntimeEnvironment.getApplication());
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        String bob = b.signup("bob@example.com", Utils.getDigest("Secret-b1!", "SHA512"));
        b.signup("carol@example.com", "secret-c");
        b.signIn("ann@example.com", "secret-a");
        String carol = b.join("carol@example.com", "secret-c");
        b.startThread(carol, "thread-ann", ann);
        b.postText(carol, "thread-ann", "for ann only");
        b.startThread(carol, "thread-bob", bob);
        b.postText(carol, "thread-bob", "for bob only");
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("thread-ann") != null, 20_000);

        AccountSettings account = Robolectric.buildActivity(AccountSettings.class,
                new Intent(b.app, AccountSettings.class)).setup().get();
        account.findViewById(R.id.st_switchUserRelativeLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] restart = new Intent[1];
        Backend.waitFor(() -> (restart[0] = shadowOf(b.app).getNextStartedActivity()) != null, 20_000);
        assertEquals(Splash.class.getName(), restart[0].getComponent().getClassName());
        // The logout's own clean-up jobs (they reset the preferences) run before the app is used again.
        b.app.submitGeneralBackgroundJob(() -> { }).get();
        Robolectric.buildActivity(Splash.class, restart[0]).setup();
        assertEquals(NewUserSignup.class.getName(), StartHelp.nextStarted(10_000).getComponent().getClassName());

        // The log-in screen, with the host setting pointed at the stand-in again (the logout cleared it).
        b.app.getPreferences().write("lanvodex_host_name", "127.0.0.1");
        b.app.getPreferences().write("lanvodex_port", String.valueOf(b.server.port()));
        SessionManager.getInstance().resetCredentials();
        StartHelp.logIn("bob@example.com", "Secret-b1!");
        assertEquals(bob, SessionManager.getInstance().getUserId());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(b.app, MainActivity.class)).setup().get();
        View root = main.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(root, "for bob only", 20_000);
        List<String> shown = ContactsTestAccounts.texts(root);
        assertFalse(shown.toString(), shown.contains("for ann only"));
        assertNull(ConversationController.getInstance().getConversationWithThreadId("thread-ann"));
        assertTrue(SessionManager.getInstance().hasLoginCredentials());
    }
}
