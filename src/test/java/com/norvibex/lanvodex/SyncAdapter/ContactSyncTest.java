package com.norvibex.lanvodex.SyncAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    @After
    public void tearDown() {
        SessionManager.getInstance().stopSession(false);
        StubServer.stop();
    }

    /**
     * "Send to" a phone number with Lanvodex while contact sync is off: the app asks to turn it on; yes adds the
     * app's account and requests a contacts sync. The sync service from the manifest, run as Android runs it,
     * writes the user's Lanvodex contact into the phone's contacts under that account.
     */
    @Test
    public void sendToTurnsSyncOnAndTheSyncServiceWritesTheContacts() throws Exception {
        ContactsStoreProvider contacts = ContactsStoreProvider.install();
        Backend.http2On();
        Backend b = new Backend();
        String alice = b.signup("alice@example.com", "pw-alice");
        String bob = b.signup("bob@example.com", "pw-bob");
        b.call("2/cs/mod_contact_tags", b.join("alice@example.com", "pw-alice"), new JSONObject().put("user_id", bob).toString());
        b.signIn("alice@example.com", "pw-alice");
        Backend.waitFor(() -> ContactsController.getInstance().isContact(bob)
                && ProfilesController.getInstance().getProfileForUserId(bob, false) != null, 20_000);

        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550100"))
                .setClass(b.app, Splash.class)).setup();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 15_000);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(b.app.getString(R.string.splash_sync_disabled_dialog_text),
                ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Account[] accounts = AccountManager.get(b.app).getAccountsByType(Constants.LANVODEX_ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        Account account = accounts[0];
        assertEquals(alice, account.name);
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
        assertTrue(b.app.getPreferences().readBoolean("contact_sync_enabled", false));

        // Android binds the service that declares a sync adapter for this account type and authority.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(b.app.getPackageName());
        ResolveInfo service = b.app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        assertNotNull("no sync adapter service in the manifest", service);
        XmlResourceParser xml = b.app.getResources().getXml(service.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertEquals(ContactsContract.AUTHORITY, xml.getAttributeValue(ANDROID_NS, "contentAuthority"));
        assertEquals(account.type, xml.getAttributeValue(ANDROID_NS, "accountType"));

        android.app.Service sync = Robolectric.buildService(
                Class.forName(service.serviceInfo.name).asSubclass(android.app.Service.class), bind).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(sync.onBind(bind));
        Bundle extras = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncExtras;
        assertFalse(sync(adapter, account, extras).hasError());

        try (Cursor raw = contacts.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"_id", "account_name", "sync1"},
                "account_type = ?", new String[] {Constants.LANVODEX_ACCOUNT_TYPE}, null)) {
            assertEquals(1, raw.getCount());
            raw.moveToFirst();
            assertEquals(alice, raw.getString(1));
            assertEquals(bob, raw.getString(2));
            try (Cursor data = contacts.query(ContactsContract.Data.CONTENT_URI, new String[] {"mimetype", "data1", "data2", "data3"},
                    "raw_contact_id = ?", new String[] {raw.getString(0)}, "mimetype")) {
                assertEquals(2, data.getCount());
                data.moveToFirst();
                assertEquals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, data.getString(0));
                assertEquals("bob", data.getString(2));
                data.moveToNext();
                assertEquals(LanvodexSyncAdapterColumns.MIME_PROFILE, data.getString(0));
                assertEquals(bob, data.getString(1));
                assertEquals(b.app.getString(R.string.profile_view) + " bob", data.getString(3));
            }
        }

        // The next sync updates the contact in place; after the user blocks him (on another device), the sync
        // after that removes him from the phone's contacts.
        assertFalse(sync(adapter, account, new Bundle()).hasError());
        assertEquals(1, lanvodexRawContacts(contacts));
        b.call("2/cs/mod_contact_tags", b.join("alice@example.com", "pw-alice"),
                new JSONObject().put("user_id", bob).put("add", new JSONArray().put("blocked")).toString());
        Backend.waitFor(() -> blocked(bob), 20_000);
        assertFalse(sync(adapter, account, new Bundle()).hasError());
        assertEquals(0, lanvodexRawContacts(contacts));
    }

    /** Runs a sync through the adapter's binder as the system's sync manager does, and waits for its end. */
    private static SyncResult sync(ISyncAdapter adapter, Account account, Bundle extras) throws Exception {
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        // The system's sync manager calls in (the adapter ignores other callers).
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.set(result); }
        }, ContactsContract.AUTHORITY, account, extras);
        Backend.waitFor(() -> finished.get() != null, 15_000);
        return finished.get();
    }

    private static int lanvodexRawContacts(ContactsStoreProvider contacts) {
        try (Cursor raw = contacts.query(ContactsContract.RawContacts.CONTENT_URI, null, "account_type = ?",
                new String[] {Constants.LANVODEX_ACCOUNT_TYPE}, null)) {
            return raw.getCount();
        }
    }

    private static boolean blocked(String userId) {
        try (Cursor c = RVDB.getInstance().query("SELECT blocked FROM contacts WHERE username = ?", new String[] {userId})) {
            return c != null && c.moveToFirst() && c.getInt(0) == 1;
        }
    }
}
