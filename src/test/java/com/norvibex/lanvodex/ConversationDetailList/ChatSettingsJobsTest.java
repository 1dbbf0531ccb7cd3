package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.AddChatName;
import com.norvibex.lanvodex.contacts.ContactsTestAccounts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** Chat menu of a group: renaming reaches the other members; a silent notification level reaches the server. */
    @Test
    public void renameAndNotificationLevelFromChatMenu() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        String carol = t.signup("carol@example.com", "Carol", "Singer");
        t.signup("bob@example.com", "Bob", "Builder");
        String bobKey = t.rawSession("bob@example.com");
        t.signInApp("alice@example.com");
        t.b.call("2/cs/start_thread", bobKey, new org.json.JSONObject().put("thread_id", "trip-1").put("subject", "Trip")
                .put("recipients", new org.json.JSONArray().put(alice).put(carol)).toString());
        Backend.waitFor(() -> ConversationController.getInstance().getConversationWithThreadId("trip-1") != null, 20_000);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ConversationDetailMenuActivity.class).putExtra("thread_id", "trip-1");
        Activity menu = Robolectric.buildActivity(ConversationDetailMenuActivity.class, open).setup().get();

        // Rename: the chat menu opens the name screen; the new name reaches Bob.
        menu.findViewById(R.id.cgm_renamechat_layout).performClick();
        Intent rename = shadowOf(menu).getNextStartedActivity();
        assertEquals(AddChatName.class.getName(), rename.getComponent().getClassName());
        Activity name = Robolectric.buildActivity(AddChatName.class, rename).setup().get();
        EditText field = name.findViewById(R.id.acn_groupName);
        field.setText("Party");
        name.findViewById(R.id.acn_doneButton).performClick();
        Backend.waitFor(() -> {
            try { return t.b.pendingUpdates(bobKey).contains("Party"); } catch (Exception e) { return false; }
        }, 20_000);

        // Notifications: silent (told to the user's other devices).
        String aliceKey = t.rawSession("alice@example.com");
        menu.findViewById(R.id.chm_chat_notifLayout).performClick();
        AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
        levels.getListView().performItemClick(null, 1, 1);
        Backend.waitFor(() -> {
            try { return t.b.pendingUpdates(aliceKey).contains("modify_thread_meta"); } catch (Exception e) { return false; }
        }, 20_000);
    }
}
