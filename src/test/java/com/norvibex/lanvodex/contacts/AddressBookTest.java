package com.norvibex.lanvodex.contacts;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.norvibex.lanvodex.Network.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** Address book: after sign-in the app uploads the phone's contacts, and the one who uses Lanvodex is shown as matched. */
    @Test
    public void phoneContactsAreUploadedAndTheMatchedUserShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBookProvider book = PhoneBookProvider.install();
        book.add(1, "Bea", "Known", "+15551230002", "bea@example.com");
        book.add(2, "Carl", "Stranger", "+15551230003", "carl@example.org");
        Backend.mainProcess();
        ContactsTestAccounts t = new ContactsTestAccounts();
        t.b.internetValidated();
        t.signup("alice@example.com", "Alice", "Smith");
        t.signup("bea@example.com", "Bea", "Known");
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> t.b.server.requests("4/cs/update_addressbook") > 0, 30_000);

        Activity matched = Robolectric.buildActivity(MatchedContactsList.class).setup().get();
        View root = matched.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(root, "Bea Known", 20_000);
        assertFalse(ContactsTestAccounts.texts(root).toString(), ContactsTestAccounts.texts(root).contains("Carl Stranger"));
    }
}
