package com.norvibex.lanvodex.contacts;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /**
     * Address book: after sign-in the app uploads the phone's contacts, and the one who uses Lanvodex is shown as matched.
     * Starting a chat with her fails on the server (Alice left their 1:1 chat on another device): the waiting dialog
     * closes and the page stays usable. Opened again, with the phone book's read held back, select all and the done
     * checkmark work before the list has loaded.
     */
    @Test
    public void phoneContactsAreUploadedAndTheMatchedUserShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBookProvider book = PhoneBookProvider.install();
        book.add(1, "Bea", "Known", "+15551230002", "bea@example.com");
        book.add(2, "Carl", "Stranger", "+15551230003", "carl@example.org");
        Backend.mainProcess();
        ContactsTestAccounts t = new ContactsTestAccounts();
        t.b.internetValidated();
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        String bea = t.signup("bea@example.com", "Bea", "Known");
        String hotline = "HL_" + (alice.compareToIgnoreCase(bea) < 0 ? alice + "_" + bea : bea + "_" + alice);
        t.post("2/cs/start_thread", t.rawSession("bea@example.com"), new JSONObject().put("thread_id", hotline)
                .put("recipients", new JSONArray().put(alice)));
        t.post("2/cs/leave_chat", t.rawSession("alice@example.com"), new JSONObject().put("thread_id", hotline));
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> t.b.server.requests("4/cs/update_addressbook") > 0, 30_000);

        Activity matched = Robolectric.buildActivity(MatchedContactsList.class).setup().get();
        View root = matched.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(root, "Bea Known", 20_000);
        assertFalse(ContactsTestAccounts.texts(root).toString(), ContactsTestAccounts.texts(root).contains("Carl Stranger"));

        matched.findViewById(R.id.matched_contacts_create).performClick();
        Backend.waitFor(() -> t.b.server.requests("1/cs/start_threads") > 0, 20_000);
        Backend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20_000);
        assertFalse(matched.isFinishing());

        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        Activity early = Robolectric.buildActivity(MatchedContactsList.class).setup().get();
        early.findViewById(R.id.matched_contacts_select_all).performClick();
        early.onOptionsItemSelected(new RoboMenuItem(R.id.matched_contacts_done_imagebutton));
        assertTrue(early.isFinishing());
    }
}
