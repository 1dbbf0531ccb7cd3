package com.norvibex.lanvodex.Intents;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.ConversationListFragment;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Profile.PublicProfileByUsername;
import com.norvibex.lanvodex.Settings.Settings;
import com.norvibex.lanvodex.contacts.ComposeActivity;
import com.norvibex.lanvodex.contacts.LanvodexContactsListFragment;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.login.NewUserSignup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Launch routing of Splash, the launcher activity: logged out, logged in, app links and app shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Splash.class);
    }

    /** Launches Splash with the intent; returns the first screen it opened, the others stay in {@link #opened}. */
    private final java.util.List<Intent> opened = new java.util.ArrayList<>();

    private String routed(Intent intent) throws Exception {
        opened.clear();
        StartHelp.launch(Splash.class, intent);
        for (Intent next = StartHelp.nextStarted(10000); next != null; next = StartHelp.nextStarted(300)) opened.add(0, next);
        assertTrue("Splash opened nothing for " + intent, !opened.isEmpty());
        return opened.remove(0).getComponent().getClassName();
    }

    private Intent second() {
        assertEquals(1, opened.size());
        return opened.get(0);
    }

    @Test
    public void loggedOut_opensNewUserSignup() throws Exception {
        StartHelp.start();
        assertEquals(NewUserSignup.class.getName(), routed(launcher()));
        // Splash's start opened a Branch session through the SDK, which refused the build's placeholder key.
        assertTrue("the app's log has no Branch error", StartHelp.waitFor(
                () -> StartHelp.appLog().contains("Branch session not opened for Splash: Trouble initializing Branch."), 10000));
    }

    @Test
    public void loggedIn_opensMainActivity_linksAndShortcutsOpenTheirScreens() throws Exception {
        com.norvibex.lanvodex.System.LanvodexApplication app = StartHelp.start();
        StartHelp.signUp("route@example.com", "Route Tester", "Secret-123");
        StartHelp.storeCredentials(app, "route@example.com", "Secret-123");
        while (StartHelp.nextStarted(500) != null) { }

        assertEquals(MainActivity.class.getName(), routed(launcher()));

        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.messenger.example/chats/t123"))
                .setClass(RuntimeEnvironment.getApplication(), Splash.class);
        assertEquals(MainActivity.class.getName(), routed(chat));
        Intent chatScreen = second();
        assertEquals(ConversationDetail.class.getName(), chatScreen.getComponent().getClassName());
        assertEquals("t123", chatScreen.getStringExtra(IntentConstants.EXTRA_TAG_THREADID));

        Intent profile = new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/u/alice"))
                .setClass(RuntimeEnvironment.getApplication(), Splash.class);
        assertEquals(MainActivity.class.getName(), routed(profile));
        Intent profileScreen = second();
        assertEquals(PublicProfileByUsername.class.getName(), profileScreen.getComponent().getClassName());
        assertEquals("alice", profileScreen.getStringExtra(IntentConstants.EXTRA_TAG_PUBLIC_USERNAME));

        assertEquals(MainActivity.class.getName(), routed(shortcut("LAUNCH_COMPOSE")));
        assertEquals(ComposeActivity.class.getName(), second().getComponent().getClassName());
        assertEquals(ConversationListFragment.class, shownBy(shortcutIntent("LAUNCH_CHATLIST")));
        Intent contacts = shortcutIntent("LAUNCH_CONTACTS");
        assertEquals(IntentConstants.ACTION_NAVIGATE, contacts.getAction());
        assertEquals("contacts", contacts.getStringExtra(IntentConstants.EXTRA_TAG_NAVIGATE_TO));
        assertEquals(LanvodexContactsListFragment.class, shownBy(contacts));
        assertEquals(MainActivity.class.getName(), routed(shortcut("LAUNCH_SETTINGS")));
        assertEquals(Settings.class.getName(), second().getComponent().getClassName());
    }

    /** A logged-out invite link whose email holds an encoded plus: the email is stored as the link gives it. */
    @Test
    public void loggedOut_inviteLinkStoresItsEmailAsGiven() throws Exception {
        StartHelp.start();
        Intent invite = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.messenger.example/chats/t9?email=ann%2Bwork%40example.com"))
                .setClass(RuntimeEnvironment.getApplication(), Splash.class);
        assertEquals(NewUserSignup.class.getName(), routed(invite));
        assertEquals("ann+work@example.com", RuntimeEnvironment.getApplication()
                .getSharedPreferences("lanvodex_prefs", 0).getString("email", null));
    }

    /** A logged-in "send to" a number asks to turn on contact sync; Splash waits for the answer, and "Yes" turns it on. */
    @Test
    public void loggedIn_sendToAsksToSyncContactsAndWaitsForTheAnswer() throws Exception {
        com.norvibex.lanvodex.System.LanvodexApplication app = StartHelp.start();
        StartHelp.signUp("sendto@example.com", "Send Tester", "Secret-123");
        StartHelp.storeCredentials(app, "sendto@example.com", "Secret-123");
        while (StartHelp.nextStarted(500) != null) { }

        Splash splash = StartHelp.launch(Splash.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")).setClass(app, Splash.class));
        String question = app.getString(R.string.splash_sync_disabled_dialog_text);
        assertTrue("no sync question shown", StartHelp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && question.equals(messageOf(ShadowDialog.getLatestDialog())), 10000));
        assertFalse("Splash finished under its question", splash.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StartHelp.waitFor(() -> app.getPreferences().readBoolean("contact_sync_enabled", false) && splash.isFinishing(), 5000));
    }

    private static String messageOf(android.app.Dialog d) {
        android.widget.TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    private static Intent shortcut(String name) {
        return new Intent("com.norvibex.lanvodex." + name).setClass(RuntimeEnvironment.getApplication(), Splash.class);
    }

    /** The screen the main activity shows when opened with the intent. */
    private static Class<?> shownBy(Intent intent) throws Exception {
        MainActivity main = StartHelp.launch(MainActivity.class, intent);
        // What it opens on top (the onboarding's friends list) is not the shortcut's.
        while (StartHelp.nextStarted(300) != null) { }
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f == null ? null : f.getClass();
    }

    private Intent shortcutIntent(String name) throws Exception {
        StartHelp.launch(Splash.class, shortcut(name));
        Intent next = StartHelp.nextStarted(10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }
}
