package com.norvibex.lanvodex.Profile;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.ContactsTestAccounts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** My profile > edit: the new first name reaches the server and the other member of a shared chat. */
    @Test
    public void editMyNameReachesServerAndOtherUser() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        t.signup("bob@example.com", "Bob", "Builder");
        String bobKey = t.rawSession("bob@example.com");
        t.b.startThread(bobKey, "thread-ab", alice);
        t.signInApp("alice@example.com");

        Activity mine = Robolectric.buildActivity(MyProfileActivity.class, new Intent()).setup().get();
        shadowOf(mine).clickMenuItem(R.id.profile_edit);
        Intent edit = shadowOf(mine).getNextStartedActivity();
        assertEquals(EditProfileInfo.class.getName(), edit.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(EditProfileInfo.class, edit).setup().get();
        EditText first = editor.findViewById(R.id.edit_prof_first_name);
        Backend.waitFor(() -> "Alice".contentEquals(first.getText()), 10_000);
        first.setText("Alicia");
        shadowOf(editor).clickMenuItem(R.id.ok);
        Backend.waitFor(editor::isFinishing, 20_000);

        assertTrue(t.post("2/cs/public_profiles", bobKey, new org.json.JSONObject().put("uids", new org.json.JSONArray().put(alice)))
                .toString().contains("Alicia"));
        assertTrue(t.b.pendingUpdates(bobKey).contains("Alicia"));
    }

    /** Tapping another user's avatar opens their public profile, fetched from the server. */
    @Test
    public void publicProfileShowsTheOtherUser() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        t.signup("alice@example.com", "Alice", "Smith");
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        t.signInApp("alice@example.com");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), PublicProfileActivity.class).putExtra("user_id", bob);
        Activity profile = Robolectric.buildActivity(PublicProfileActivity.class, open).setup().get();
        Backend.waitFor(() -> ContactsTestAccounts.texts(profile.getWindow().getDecorView()).toString().contains("Bob"), 20_000);
    }

    /** A profile link opens the user's profile with his name; its message button a chat with him. */
    @Test
    public void profileLinkShowsTheUserAndOpensAChatWithHim() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        t.signup("alice@example.com", "Alice", "Smith");
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        t.post("2/cs/username_for_user_id", t.rawSession("bob@example.com"), new org.json.JSONObject().put("username", "bobby"));
        t.signInApp("alice@example.com");

        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://share.example/u/bobby"))
                .setClass(RuntimeEnvironment.getApplication(), Splash.class);
        Robolectric.buildActivity(Splash.class, link).setup();
        Intent open = null;
        for (Intent next = StartHelp.nextStarted(10_000); next != null; next = StartHelp.nextStarted(500)) {
            if (PublicProfileByUsername.class.getName().equals(next.getComponent().getClassName())) open = next;
        }
        assertNotNull("the link did not open a profile", open);
        Activity profile = Robolectric.buildActivity(PublicProfileByUsername.class, open).setup().get();
        ContactsTestAccounts.waitForText(profile.getWindow().getDecorView(), "Bob Builder", 20_000);

        profile.findViewById(R.id.profile_add_button).performClick();
        profile.findViewById(R.id.profile_message_button).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        Conversation c = ConversationController.getInstance().getConversationWithThreadId(chat.getStringExtra("thread_id"));
        assertTrue(c.getParticipants().toString(), c.getParticipants().contains(bob));
    }

    /** A profile by username that only partly matches a contact (bob, contact Bobby) is fetched and shown. */
    @Test
    public void profileByUsernameNotAmongContactsIsFetched() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String bobby = t.signup("bobby@example.com", "Bobby", "Builder");
        t.signup("rob@example.com", "Rob", "Stone");
        t.post("2/cs/username_for_user_id", t.rawSession("rob@example.com"), new org.json.JSONObject().put("username", "bob"));
        t.signup("alice@example.com", "Alice", "Smith");
        t.post("2/cs/mod_contact_tags", t.rawSession("alice@example.com"), new org.json.JSONObject().put("user_id", bobby));
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> !ContactsController.getInstance().searchProfiles("bob").isEmpty(), 20_000);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), PublicProfileByUsername.class).putExtra("public_username", "bob");
        Activity profile = Robolectric.buildActivity(PublicProfileByUsername.class, open).setup().get();
        ContactsTestAccounts.waitForText(profile.getWindow().getDecorView(), "Rob Stone", 20_000);
    }

    /** A profile-by-username screen opened without extras closes instead of crashing. */
    @Test
    public void profileByUsernameWithoutExtrasFinishes() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        t.signup("alice@example.com", "Alice", "Smith");
        t.signInApp("alice@example.com");

        Activity profile = Robolectric.buildActivity(PublicProfileByUsername.class, new Intent()).setup().get();
        assertTrue(profile.isFinishing());
    }

    /** An install from Bob's profile link (install referrer path=/u/<his username>): after log-in the app opens his profile. */
    @Test
    public void installReferrerProfileLinkOpensThatUsersProfile() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        t.signup("alice@example.com", "Alice", "Smith");
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        t.post("2/cs/username_for_user_id", t.rawSession("bob@example.com"), new org.json.JSONObject().put("username", "bobthebuilder").put("user_id", bob));

        // The store hands the referrer of the install to the manifest's receiver.
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", java.net.URLEncoder.encode("path=/u/bobthebuilder", "UTF-8")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        t.signInApp("alice@example.com");

        StartHelp.launch(MainActivity.class, new Intent(app, MainActivity.class));
        Intent open = null;
        for (Intent next = StartHelp.nextStarted(20_000); next != null && open == null; next = StartHelp.nextStarted(20_000)) {
            if (PublicProfileActivity.class.getName().equals(next.getComponent().getClassName())) open = next;
        }
        assertEquals(bob, open.getStringExtra("user_id"));
        Activity profile = Robolectric.buildActivity(PublicProfileActivity.class, open).setup().get();
        ContactsTestAccounts.waitForText(profile.getWindow().getDecorView(), "Bob Builder", 20_000);
    }
}
