package com.norvibex.lanvodex.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;

import com.norvibex.lanvodex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsDeviceShadow.class)
public class InviteJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** Invite friends: a picked phone contact gets an SMS invite, and its email address an email invite. */
    @Test
    public void invitePhoneContactBySmsAndEmail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        PhoneBookProvider book = PhoneBookProvider.install();
        book.add(1, "Dan", "Friend", "+15551230001", "dan@example.org");
        ContactsTestAccounts t = new ContactsTestAccounts();
        t.signup("alice@example.com", "Alice", "Smith");
        t.signInApp("alice@example.com");

        Activity invite = Robolectric.buildActivity(InviteMembers.class,
                new Intent(RuntimeEnvironment.getApplication(), InviteMembers.class)).setup().get();
        View root = invite.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(root, "Dan Friend", 20_000);
        ComposeJobsTest.clickRow(root, "Dan Friend");
        invite.findViewById(R.id.il_inviteButton).performClick();

        assertEquals("+15551230001", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The email invite goes to the user's mail app, addressed to the contact.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("dan@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
