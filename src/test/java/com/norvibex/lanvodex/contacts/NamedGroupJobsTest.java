package com.norvibex.lanvodex.contacts;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailMenuActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NamedGroupJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** A 1:1 chat's menu > add to chat > Carol: the new group of three gets the name typed for it on the server. */
    @Test
    public void newGroupFromOneToOneChatGetsItsName() throws Exception {
        // The user has let the app read the address book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        PhoneBookProvider.install();
        ContactsTestAccounts t = new ContactsTestAccounts();
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        String carol = t.signup("carol@example.com", "Carol", "Singer");
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        String aliceRaw = t.rawSession("alice@example.com");
        t.post("2/cs/mod_contact_tags", aliceRaw, new JSONObject().put("user_id", bob));
        t.post("2/cs/mod_contact_tags", aliceRaw, new JSONObject().put("user_id", carol));
        String carolKey = t.rawSession("carol@example.com");
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> ContactsController.getInstance().isContact(carol), 20_000);

        // Compose > Bob opens a 1:1 chat.
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class)).setup().get();
        ContactsTestAccounts.waitForText(compose.getWindow().getDecorView(), "Bob Builder", 20_000);
        ComposeJobsTest.clickRow(compose.getWindow().getDecorView(), "Bob Builder");
        Backend.waitFor(compose::isFinishing, 20_000);
        String oneToOne = shadowOf(compose).getNextStartedActivity().getStringExtra("thread_id");

        // Its menu: add to chat, pick Carol, Add.
        Activity menu = Robolectric.buildActivity(ConversationDetailMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationDetailMenuActivity.class).putExtra("thread_id", oneToOne)).setup().get();
        menu.findViewById(R.id.chm_addtochat_layout).performClick();
        Activity add = Robolectric.buildActivity(AddMemberList.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ContactsTestAccounts.waitForText(add.getWindow().getDecorView(), "Carol Singer", 20_000);
        ComposeJobsTest.clickRow(add.getWindow().getDecorView(), "Carol Singer");
        shadowOf(add).clickMenuItem(R.id.add_members);

        // The name screen: type the group's name, done.
        Intent naming = shadowOf(add).getNextStartedActivity();
        assertEquals(AddChatName.class.getName(), naming.getComponent().getClassName());
        Activity name = Robolectric.buildActivity(AddChatName.class, naming).setup().get();
        EditText field = name.findViewById(R.id.acn_groupName);
        // A blank name is refused with a message; the screen stays.
        field.setText("  ");
        name.findViewById(R.id.acn_doneButton).performClick();
        assertEquals(name.getString(R.string.add_chat_validation_message),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(name.isFinishing());
        assertTrue(name.findViewById(R.id.acn_doneButton).isEnabled());
        field.setText("Weekend");
        name.findViewById(R.id.acn_doneButton).performClick();
        assertEquals(AddChatName.NEW_CHAT_CREATED, shadowOf(name).getResultCode());
        String group = shadowOf(name).getResultIntent().getStringExtra("thread_id");
        Backend.waitFor(() -> details(t, carolKey, group).contains("\"subject\":\"Weekend\""), 20_000);
        String members = details(t, carolKey, group);
        assertTrue(members, members.contains(alice) && members.contains(bob) && members.contains(carol));
        assertTrue(t.b.pendingUpdates(carolKey).contains("Weekend"));
    }

    /** A Pro user names a new group and turns admin control on before Done: the chat is admin-controlled on the server. */
    @Test
    public void newGroupWithAdminControlSwitchedOnIsControlled() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        String carol = t.signup("carol@example.com", "Carol", "Singer");
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        String carolKey = t.rawSession("carol@example.com");
        t.signInApp("alice@example.com");
        StubServer.setProPlusAi(alice, true);
        Backend.waitFor(() -> LanvodexApplication.getInstance().isLanvodexPro(), 20_000);

        // The name screen as a 1:1 chat's "add to chat" opens it.
        Activity name = Robolectric.buildActivity(AddChatName.class, new Intent(RuntimeEnvironment.getApplication(), AddChatName.class)
                .putExtra("recipients", new ArrayList<>(Arrays.asList(bob, carol)))).setup().get();
        ((EditText) name.findViewById(R.id.acn_groupName)).setText("Crew");
        name.findViewById(R.id.acn_control_switch).performClick();
        name.findViewById(R.id.acn_doneButton).performClick();
        assertEquals(AddChatName.NEW_CHAT_CREATED, shadowOf(name).getResultCode());
        String group = shadowOf(name).getResultIntent().getStringExtra("thread_id");
        Backend.waitFor(() -> details(t, carolKey, group).contains("\"subject\":\"Crew\""), 20_000);
        Backend.waitFor(() -> details(t, carolKey, group).contains("\"controlled_chat\":true"), 20_000);
    }

    private static String details(ContactsTestAccounts t, String key, String threadId) {
        try {
            return t.post("2/cs/get_thread_details", key, new JSONObject().put("thread_id", threadId)).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
