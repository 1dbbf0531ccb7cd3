package com.talvivel.android.invites;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.view.View;

import androidx.cursoradapter.widget.CursorAdapter;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.ContactsTestAccounts;
import com.norvibex.lanvodex.contacts.PhoneBookProvider;
import com.norvibex.lanvodex.contacts.SmsDeviceShadow;
import com.talvivel.android.helpers.Configs;
import com.talvivel.android.stub.TalvivelStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsDeviceShadow.class)
public class TalvivelInviteTest {
    private TalvivelStubServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        // The library's service keeps the first application it is asked in; the next test runs in a new one.
        java.lang.reflect.Field service = com.talvivel.android.TalvivelService.class.getDeclaredField("_instance");
        service.setAccessible(true);
        service.set(null, null);
    }

    /** The invite library's contacts screen sends a picked phone contact's invite through its server and by SMS. */
    @Test
    public void contactsListSendsSmsInviteThroughItsServer() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        server = hostAndServer(app, java.util.Map.of(Configs.KEY_CONTACTS_VIEW_SEND_BUTTON_UNIT_PRICE_MULTIPLIER, "1",
                Configs.KEY_CONTACTS_VIEW_SEND_BUTTON_ACTIVE_LABEL, "Send ${INSTANT_FEEDBACK}"), "Dan");
        // The user gave the name and email on the library's earlier screens.
        Configs.getInstance().setUserName("Alice Smith");
        Configs.getInstance().setUserEmail("alice@example.com");

        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent(app, ContactsListActivity.class)).setup().get();
        View root = list.getWindow().getDecorView();
        com.norvibex.lanvodex.contacts.ContactsTestAccounts.waitForText(root, "Dan Friend", 20_000);
        android.widget.ListView contacts = list.getContactsListFragment().getListView();
        contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getAdapter().getItemId(0));
        list.findViewById(R.id.talvivel_contacts_list_invite_button).performClick();

        com.norvibex.lanvodex.Network.Backend.waitFor(() -> !server.getInvites().isEmpty()
                && shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 20_000);
        List<TalvivelStubServer.Invite> invites = server.getInvites();
        assertEquals("sms", invites.get(0).kind);
        assertEquals("+15551230001", invites.get(0).to);
        assertEquals("+15551230001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    /** A name typed in the contacts screen's search box narrows the list to the contacts it matches. */
    @Test
    public void searchNarrowsTheContactsList() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        server = hostAndServer(app, java.util.Map.of(), "Dan", "Eve");
        org.robolectric.android.controller.ActivityController<ContactsListActivity> screen = Robolectric.buildActivity(
                ContactsListActivity.class, new Intent(app, ContactsListActivity.class)).create();
        // Before the list's first load, the address book stats are none and select all selects nothing.
        ContactsListFragment fragment = screen.get().getContactsListFragment();
        org.junit.Assert.assertNull(fragment.getAddressbookStats());
        fragment.selectAllEntries();
        assertEquals(0, fragment.getSelectedCount());
        ContactsListActivity list = screen.start().postCreate(null).resume().visible().get();
        View root = list.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(root, "Dan Friend", 20_000);
        // Android's filter runs the search on its own thread (Robolectric's filter shadow runs it on the main
        // thread), and drops what the search throws there.
        Thread filterThread = new Thread(() -> {
            try {
                ((CursorAdapter) list.getContactsListFragment().getListAdapter()).runQueryOnBackgroundThread("Eve");
            } catch (RuntimeException dropped) {
            }
        });
        filterThread.start();
        filterThread.join();
        try {
            Backend.waitFor(() -> !ContactsTestAccounts.texts(root).contains("Dan Friend"), 20_000);
        } catch (AssertionError e) {
            throw new AssertionError("search \"Eve\" still lists " + ContactsTestAccounts.texts(root));
        }
        assertTrue(ContactsTestAccounts.texts(root).contains("Eve Friend"));
    }

    /**
     * The host app holds the contacts and SMS permissions (the library asks for none), the phone book has a "Friend"
     * for each first name (+15551230001, ...), and the library's server setting points at its started stand-in.
     */
    static TalvivelStubServer hostAndServer(android.app.Application app, java.util.Map<String, String> configs, String... firstNames) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        PhoneBookProvider book = PhoneBookProvider.install();
        for (int i = 0; i < firstNames.length; i++) book.add(i + 1, firstNames[i], "Friend", "+1555123000" + (i + 1), null);
        TalvivelStubServer server = new TalvivelStubServer(app.getString(R.string.talvivel_app_key), "Hi ${INVITEE_NAME}, ${INVITER_NAME} invites you");
        configs.forEach(server::putConfig);
        server.start();
        app.getSharedPreferences("come.talvivel.android.PREFERENCES", 0).edit()
                .putString("talvivel_api_host", server.getBaseUrl()).apply();
        return server;
    }
}
