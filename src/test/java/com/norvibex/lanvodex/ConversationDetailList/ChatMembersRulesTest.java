package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.contacts.ComposeJobsTest;
import com.norvibex.lanvodex.contacts.ContactsTestAccounts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatMembersRulesTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /**
     * Who may change a chat's members: in Bob's admin-controlled chat Alice only views the members (no add, no
     * rename, no remove); in her own chat, without Pro, removing a member leads to the purchase screen and the
     * server keeps the member.
     */
    @Test
    public void onlyAdminsWithProChangeMembers() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        String carol = t.signup("carol@example.com", "Carol", "Singer");
        String bobKey = t.rawSession("bob@example.com");
        t.post("2/cs/start_thread", bobKey, new JSONObject().put("thread_id", "bobs-1").put("subject", "Bob's")
                .put("controlled_chat", true).put("recipients", new JSONArray().put(alice).put(carol)));
        t.post("2/cs/start_thread", t.rawSession("alice@example.com"), new JSONObject().put("thread_id", "alices-1")
                .put("subject", "Alice's").put("recipients", new JSONArray().put(bob).put(carol)));
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("bobs-1") != null
                && ConversationController.getInstance().getConversationWithThreadId("alices-1") != null, 20_000);

        // Bob's admin-controlled chat.
        Activity menu = open(ConversationDetailMenuActivity.class, "bobs-1");
        assertEquals(menu.getString(R.string.members), ((TextView) menu.findViewById(R.id.cgm_members_text)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.cgm_renamechat_layout).getVisibility());
        Activity members = open(ManageChatMembersActivity.class, "bobs-1");
        assertEquals(View.VISIBLE, members.findViewById(R.id.mml_adminlock_layout).getVisibility());
        assertEquals(View.GONE, members.findViewById(R.id.mml_add_member_layout).getVisibility());
        List<String> options = options(members, "Carol Singer");
        assertFalse(options.toString(), options.contains(members.getString(R.string.remove_from_chat)));

        // Alice's own chat, without Pro.
        Activity mine = open(ManageChatMembersActivity.class, "alices-1");
        List<String> mineOptions = options(mine, "Carol Singer");
        assertEquals(mine.getString(R.string.remove_from_chat), mineOptions.get(0));
        optionsDialog(mine).getListView().performItemClick(null, 0, 0);
        Intent purchase = shadowOf(mine).getNextStartedActivity();
        assertEquals(PurchaseProAiActivity.class.getName(), purchase.getComponent().getClassName());
        ContactsTestAccounts.settle(1000);
        assertTrue(t.post("2/cs/get_thread_details", bobKey, new JSONObject().put("thread_id", "alices-1"))
                .getJSONArray("recipients").toString().contains(carol));
        assertEquals(0, t.b.server.requests("chat/remove_participants/1"));
    }

    /** A member's options are open when the screen turns: the screen comes back (without the options). */
    @Test
    public void screenWithMemberOptionsOpenSurvivesRotation() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        t.signup("alice@example.com", "Alice", "Smith");
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        String carol = t.signup("carol@example.com", "Carol", "Singer");
        t.post("2/cs/start_thread", t.rawSession("alice@example.com"), new JSONObject().put("thread_id", "alices-1")
                .put("subject", "Alice's").put("recipients", new JSONArray().put(bob).put(carol)));
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("alices-1") != null, 20_000);

        ActivityController<ManageChatMembersActivity> screen = Robolectric.buildActivity(ManageChatMembersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManageChatMembersActivity.class).putExtra("thread_id", "alices-1")).setup();
        options(screen.get(), "Carol Singer");
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(optionsDialog(screen.get()));
        ContactsTestAccounts.waitForText(screen.get().getWindow().getDecorView(), "Carol Singer", 20_000);
    }

    private static <T extends Activity> Activity open(Class<T> cls, String threadId) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("thread_id", threadId)).setup().get();
    }

    /** Opens the options of the member's row and returns what they offer. */
    private static List<String> options(Activity members, String name) throws Exception {
        View root = members.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(root, name, 20_000);
        View row = ComposeJobsTest.viewWithText(root, name);
        while (row.findViewById(R.id.clgp_options) == null) row = (View) row.getParent();
        row.findViewById(R.id.clgp_options).performClick();
        Backend.waitFor(() -> optionsDialog(members) != null && optionsDialog(members).isShowing(), 5_000);
        ListAdapter items = optionsDialog(members).getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) out.add(String.valueOf(items.getItem(i)));
        return out;
    }

    private static AlertDialog optionsDialog(Activity activity) {
        android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("options_dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }
}
