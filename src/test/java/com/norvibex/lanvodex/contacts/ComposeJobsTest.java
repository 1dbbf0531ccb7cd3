package com.norvibex.lanvodex.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.norvibex.lanvodex.ConversationDetailList.ChatScreen;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.MessagingUtilities.SendTextTest;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** Compose: one contact opens a 1:1 chat; a group of two is created on the server; with nobody picked nothing is. */
    @Test
    public void composeStartsOneToOneAndGroupChats() throws Exception {
        // The user has let the app read the address book, which holds one person not on the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        PhoneBookProvider.install().add(1, "Dan", "Friend", "+15551230001", null);
        ContactsTestAccounts t = new ContactsTestAccounts();
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        String carol = t.signup("carol@example.com", "Carol", "Singer");
        t.signup("alice@example.com", "Alice", "Smith");
        String aliceRaw = t.rawSession("alice@example.com");
        t.post("2/cs/mod_contact_tags", aliceRaw, new JSONObject().put("user_id", bob));
        t.post("2/cs/mod_contact_tags", aliceRaw, new JSONObject().put("user_id", carol));
        String bobKey = t.rawSession("bob@example.com");
        String carolKey = t.rawSession("carol@example.com");
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> ContactsController.getInstance().isContact(carol), 20_000);

        // Nobody picked: the done button is not offered and nothing reaches the server.
        ComposeActivity group = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)).setup().get();
        View groupRoot = group.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(groupRoot, "Carol Singer", 20_000);
        group.findViewById(R.id.layout_ct_grp_chat).performClick();
        Backend.waitFor(() -> true, 500);
        assertFalse(group.findViewById(R.id.action_done).getVisibility() == View.VISIBLE);
        assertFalse(t.b.pendingUpdates(bobKey).contains("start_thread"));

        // Group: pick Bob and Carol, then done.
        clickRow(groupRoot, "Bob Builder");
        clickRow(groupRoot, "Carol Singer");
        Backend.waitFor(() -> group.findViewById(R.id.action_done).getVisibility() == View.VISIBLE, 5_000);
        group.findViewById(R.id.action_done).performClick();
        Backend.waitFor(() -> {
            try { return t.b.pendingUpdates(carolKey).contains("start_thread"); } catch (Exception e) { return false; }
        }, 20_000);
        assertTrue(t.b.pendingUpdates(carolKey).contains(bob));
        Intent opened = shadowOf(group).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // 1:1: tapping Bob opens a chat with him alone.
        ComposeActivity single = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)).setup().get();
        View root = single.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(root, "Bob Builder", 20_000);
        clickRow(root, "Bob Builder");
        Backend.waitFor(() -> single.isFinishing(), 20_000);
        String threadId = shadowOf(single).getNextStartedActivity().getStringExtra("thread_id");
        // A 1:1 chat is made on the device; the app starts it on the server with the first message.
        Conversation chat = ConversationController.getInstance().getConversationWithThreadId(threadId);
        assertTrue(chat.isSingleLine());
        assertTrue(chat.getParticipants().contains(bob));
        assertFalse(chat.getParticipants().contains(carol));
    }

    /** Compose: a user found by search (not a contact) gets a 1:1 chat; its first two texts reach him, his reply comes back. */
    @Test
    public void chatWithAUserFoundBySearchDelivers() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String zoe = t.signup("zoe@example.com", "Zoe", "Farnsworth");
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        String zoeKey = t.rawSession("zoe@example.com");
        t.signInApp("alice@example.com");

        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)).setup().get();
        View root = compose.getWindow().getDecorView();
        ((EditText) compose.findViewById(R.id.fcl_contacts_input)).setText("Farns");
        ContactsTestAccounts.waitForText(root, "Others on Lanvodex", 20_000);
        ContactsTestAccounts.waitForText(root, "Zoe Farnsworth", 20_000);
        clickRow(root, "Zoe Farnsworth");
        Backend.waitFor(compose::isFinishing, 20_000);
        String threadId = shadowOf(compose).getNextStartedActivity().getStringExtra("thread_id");
        assertTrue(threadId, threadId.startsWith("HL_") && threadId.contains(zoe));

        ConversationDetail chat = Robolectric.buildActivity(ConversationDetail.class, ChatScreen.open(threadId)).setup().get();
        for (String text : new String[] {"hi zoe", "are you there?"}) {
            SendTextTest.textBox(chat).setText(text);
            chat.findViewById(R.id.cdl_sendButton).performClick();
        }
        Backend.waitFor(() -> SendTextTest.textsFrom(ChatScreen.peerUpdates(t.b, zoeKey), alice).size() == 2, 30_000);
        assertEquals(Arrays.asList("hi zoe", "are you there?"), SendTextTest.textsFrom(t.b.pendingUpdates(zoeKey), alice));

        t.b.postText(zoeKey, threadId, "yes, hi alice");
        Backend.waitFor(() -> ChatScreen.rows(chat).contains("yes, hi alice"), 20_000);
    }

    /** Compose (view-model path): a contact list that changes while a search is typed keeps the search's filter. */
    @Test
    public void searchStaysFilteredWhenContactsChange() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        PhoneBookProvider.install();
        ContactsTestAccounts t = new ContactsTestAccounts();
        String tom = t.signup("tom@example.com", "Tom", "Tanner");
        String vera = t.signup("vera@example.com", "Vera", "Voss");
        String cora = t.signup("cora@example.com", "Cora", "Cole");
        t.signup("alice@example.com", "Alice", "Smith");
        String aliceRaw = t.rawSession("alice@example.com");
        t.post("2/cs/mod_contact_tags", aliceRaw, new JSONObject().put("user_id", tom));
        t.post("2/cs/mod_contact_tags", aliceRaw, new JSONObject().put("user_id", vera));
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> ContactsController.getInstance().isContact(vera), 20_000);
        FirebaseRemoteConfigManager.INSTANCE.setScreenViewModelMigration2EnabledForTest(true);
        try {
            ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)).setup().get();
            View root = compose.getWindow().getDecorView();
            ContactsTestAccounts.waitForText(root, "Tom Tanner", 20_000);
            ((EditText) compose.findViewById(R.id.fcl_contacts_input)).setText("v");
            Backend.waitFor(() -> !ContactsTestAccounts.texts(root).contains("Tom Tanner"), 5_000);
            // Cora becomes a contact on another device; the list is loaded again under the search.
            t.post("2/cs/mod_contact_tags", aliceRaw, new JSONObject().put("user_id", cora));
            Backend.waitFor(() -> ContactsController.getInstance().isContact(cora), 20_000);
            ContactsTestAccounts.settle(3000);
            assertTrue(ContactsTestAccounts.texts(root).contains("Vera Voss"));
            assertFalse(ContactsTestAccounts.texts(root).contains("Tom Tanner"));
        } finally {
            FirebaseRemoteConfigManager.INSTANCE.setScreenViewModelMigration2EnabledForTest(false);
        }
    }

    public static View viewWithText(View v, String text) {
        return com.norvibex.lanvodex.StartHelp.byWord(v, text);
    }

    /** Clicks the list row (the nearest clickable ancestor) showing this text. */
    public static void clickRow(View root, String text) {
        View v = viewWithText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
