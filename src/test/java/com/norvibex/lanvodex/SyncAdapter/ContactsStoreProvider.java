package com.norvibex.lanvodex.SyncAdapter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Test support: the device's contacts provider as a sync adapter writes to it (Robolectric has none): raw contacts
 * and their data rows, with the provider's column names, in one in-memory database. Other paths (e.g. phone
 * look-ups) find nothing.
 */
public class ContactsStoreProvider extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", 1);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", 2);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", 3);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", 4);
    }
    private static final String[] TABLES = {null, "raw_contacts", "data", "raw_contacts", "data"};
    private SQLiteDatabase db;

    public static ContactsStoreProvider install() {
        return Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " sync1 TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT)");
        return true;
    }

    private String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match < 3) return selection;
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match < 0) return null;
        return db.query(TABLES[match], projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != 1 && match != 2) return null;
        return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLES[match], null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        return match < 0 ? 0 : db.update(TABLES[match], values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        return match < 0 ? 0 : db.delete(TABLES[match], where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) { return null; }
}
