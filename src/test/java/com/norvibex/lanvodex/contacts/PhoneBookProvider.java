package com.norvibex.lanvodex.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Test support: the device's address book (ContactsContract), which Robolectric does not have. One in-memory
 * data table with the provider's column names; contacts, phones and emails are views over it, so the app's own
 * projections, selections and orderings run as the platform provider would run them. The owner has no profile card.
 */
public class PhoneBookProvider extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", 1);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", 2);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", 3);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", 4);
        MATCHER.addURI(ContactsContract.AUTHORITY, "profile", 5);
    }
    private static final String[] TABLES = {null, "contacts", "phones", "emails", "data", "profile"};
    private SQLiteDatabase db;

    /** Installs the address book on the test's device and returns it. */
    public static PhoneBookProvider install() {
        return Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a person with a phone number and an email address (either may be null). */
    public void add(long contactId, String first, String last, String phone, String email) {
        String name = first + " " + last;
        row(contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, first, last, name);
        if (phone != null) row(contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone, null, null, name);
        if (email != null) row(contactId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, null, null, name);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    private void row(long contactId, String mimeType, String data1, String data2, String data3, String name) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("mimetype", mimeType);
        v.put("data1", data1);
        v.put("data2", data2);
        v.put("data3", data3);
        v.put("display_name", name);
        v.put("display_name_alt", name);
        db.insert("data", null, v);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB, display_name TEXT, display_name_alt TEXT,"
                + " photo_id INTEGER,"
                + " photo_thumb_uri TEXT, photo_uri TEXT, lookup TEXT, in_visible_group INTEGER DEFAULT 1)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, MAX(display_name) AS display_name, MAX(display_name_alt) AS display_name_alt,"
                + " NULL AS photo_id,"
                + " NULL AS photo_thumb_uri, NULL AS photo_uri, contact_id AS lookup, 1 AS in_visible_group,"
                + " MAX(mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                + " FROM data GROUP BY contact_id");
        db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_alt TEXT)");
        db.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match < 0) return null;
        // The platform provider knows the LOCALIZED collation; plain ordering stands in for it here.
        String order = sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "");
        Cursor c = db.query(TABLES[match], projection, selection, selectionArgs, null, null, order);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
