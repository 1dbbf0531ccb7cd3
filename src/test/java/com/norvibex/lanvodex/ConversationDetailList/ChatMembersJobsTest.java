package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.contacts.AddMemberList;
import com.norvibex.lanvodex.contacts.ComposeJobsTest;
import com.norvibex.lanvodex.contacts.ContactsTestAccounts;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatMembersJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /**
     * Chat menu of a group the user made: adding Dan and removing Carol reach the server and Bob; leaving the
     * chat takes it off the user's list and the server drops the user.
     */
    @Test
    public void addRemoveMembersAndLeaveFromChatMenu() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        String carol = t.signup("carol@example.com", "Carol", "Singer");
        String dan = t.signup("dan@example.com", "Dan", "Diver");
        String aliceRaw = t.rawSession("alice@example.com");
        for (String c : new String[] {bob, carol, dan}) t.post("2/cs/mod_contact_tags", aliceRaw, new JSONObject().put("user_id", c));
        // Alice made the group on her other device.
        t.post("2/cs/start_thread", aliceRaw, new JSONObject().put("thread_id", "crew-1").put("subject", "Crew")
                .put("recipients", new org.json.JSONArray().put(bob).put(carol)));
        String bobKey = t.rawSession("bob@example.com");
        t.signInApp("alice@example.com");
        // Removing members is a Pro feature.
        StubServer.setProPlusAi(alice, true);
        Backend.waitFor(() -> LanvodexApplication.getInstance().isLanvodexPro(), 20_000);
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("crew-1") != null, 20_000);

        Activity chat = Robolectric.buildActivity(ConversationDetail.class, ChatScreen.open("crew-1")).setup().get();
        shadowOf(chat).clickMenuItem(R.id.chat_menu);
        Intent openMenu = shadowOf(chat).getNextStartedActivity();
        Activity menu = Robolectric.buildActivity(ConversationDetailMenuActivity.class, openMenu).setup().get();

        // Members > add > Dan > Add.
        menu.findViewById(R.id.cgm_members_layout).performClick();
        Activity members = Robolectric.buildActivity(ManageChatMembersActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        View membersRoot = members.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(membersRoot, "Carol Singer", 20_000);
        members.findViewById(R.id.mml_add_member_layout).performClick();
        Intent openAdd = shadowOf(members).getNextStartedActivity();
        assertEquals(AddMemberList.class.getName(), openAdd.getComponent().getClassName());
        Activity add = Robolectric.buildActivity(AddMemberList.class, openAdd).setup().get();
        ContactsTestAccounts.waitForText(add.getWindow().getDecorView(), "Dan Diver", 20_000);
        assertFalse(ContactsTestAccounts.texts(add.getWindow().getDecorView()).contains("Carol Singer"));
        ComposeJobsTest.clickRow(add.getWindow().getDecorView(), "Dan Diver");
        shadowOf(add).clickMenuItem(R.id.add_members);
        Backend.waitFor(add::isFinishing, 20_000);
        assertTrue(members(t, bobKey).contains(dan));
        assertTrue(ChatScreen.peerUpdates(t.b, bobKey).contains("add_participants"));

        // Carol's row > options > remove from chat.
        View carolName = ComposeJobsTest.viewWithText(membersRoot, "Carol Singer");
        View row = carolName;
        while (row.findViewById(R.id.clgp_options) == null) row = (View) row.getParent();
        row.findViewById(R.id.clgp_options).performClick();
        Backend.waitFor(() -> optionsDialog(members) != null && optionsDialog(members).isShowing(), 5_000);
        optionsDialog(members).getListView().performItemClick(null, 0, 0);
        Backend.waitFor(() -> !members(t, bobKey).contains(carol), 20_000);
        assertTrue(ChatScreen.peerUpdates(t.b, bobKey).contains("remove_participant"));
        Backend.waitFor(() -> !ContactsTestAccounts.texts(membersRoot).contains("Carol Singer"), 20_000);
        assertTrue(ContactsTestAccounts.texts(membersRoot).contains("Dan Diver"));

        // Leave: confirm; the chat screen hands it on, the chat leaves the list and the server drops Alice.
        menu.findViewById(R.id.cgm_leavechat_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(menu::isFinishing, 20_000);
        shadowOf(chat).receiveResult(openMenu, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("crew-1") == null, 20_000);
        Backend.waitFor(() -> !members(t, bobKey).contains(alice), 20_000);
        assertTrue(members(t, bobKey).contains(bob));
    }

    /** The chat's members as the server holds them, asked by another member. */
    private static String members(ContactsTestAccounts t, String key) {
        try {
            return t.post("2/cs/get_thread_details", key, new JSONObject().put("thread_id", "crew-1")).getJSONArray("recipients").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static AlertDialog optionsDialog(Activity activity) {
        android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("options_dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }
}
