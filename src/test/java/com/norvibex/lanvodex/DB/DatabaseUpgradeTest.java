package com.norvibex.lanvodex.DB;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** An install whose database is at the oldest version the code migrates from keeps its data through the app's migrations. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    @Test
    public void databaseOfTheOldestMigratedVersionKeepsItsData() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("rv.db");
        file.getParentFile().mkdirs();
        // A version-2 database: the tables as they stood before the first migration step.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE misc (name TEXT PRIMARY KEY, json TEXT)");
            old.execSQL("CREATE TABLE conversations (thread_id TEXT PRIMARY KEY, subject TEXT, participants TEXT, preview TEXT DEFAULT '',"
                    + " unread_count INTEGER DEFAULT 0, latest_message_id TEXT DEFAULT '', latest_timestamp REAL DEFAULT 0, tags TEXT)");
            old.execSQL("CREATE TABLE messages (message_id TEXT PRIMARY KEY NOT NULL, thread_id TEXT NOT NULL, timestamp REAL, sender TEXT,"
                    + " body TEXT, alt_text TEXT, consumed INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, duration_ms INTEGER DEFAULT -1,"
                    + " duration_bytes INTEGER, refers_to TEXT, mix_info TEXT, tags TEXT, latest_update_ts REAL, posted_time REAL,"
                    + " content_type TEXT, sub_content_type TEXT, talk_mode TEXT, ui_cell_height REAL DEFAULT 0, geo TEXT,"
                    + " download_status INTEGER DEFAULT 0, upload_status INTEGER DEFAULT 0)");
            old.execSQL("CREATE TABLE contacts (username TEXT PRIMARY KEY, blocked INTEGER default 0, deleted INTEGER default 0)");
            old.execSQL("CREATE TABLE teams (_id INTEGER, team_id TEXT PRIMARY KEY, name TEXT, description TEXT, business TEXT,"
                    + " image_url TEXT, latest_update_ts REAL, members TEXT)");
            old.execSQL("CREATE TABLE profiles (username TEXT PRIMARY KEY, first TEXT, last TEXT, image_url TEXT, email TEXT, city TEXT,"
                    + " country TEXT, phone TEXT, type INTEGER default -1, latest_update_ts REAL)");
            old.execSQL("CREATE TABLE dropbox (ephemeral INTEGER DEFAULT 0, uri TEXT NOT NULL, rowid INTEGER DEFAULT 0, content_type TEXT,"
                    + " json TEXT, binary_data BLOB)");
            old.execSQL("INSERT INTO conversations (thread_id, subject, participants, latest_message_id, latest_timestamp) VALUES (?, ?, ?, ?, ?)",
                    new Object[] {"thread-old", "Old chat", "[\"u1\",\"u2\"]", "msg-old", 1500000000.0});
            old.execSQL("INSERT INTO messages (message_id, thread_id, timestamp, sender, body, content_type) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {"msg-old", "thread-old", 1500000000.0, "u2", "kept from version 2", "text"});
            old.execSQL("INSERT INTO profiles (username, first, last) VALUES (?, ?, ?)", new Object[] {"u2", "Old", "Friend"});
            old.setVersion(2);
        }

        app.handleOnCreate();
        StartHelp.waitFor(() -> app.getPreferences() != null, 20_000);
        assertEquals(RVDB.DATABASE_VERSION, RVDB.getInstance().getReadableDatabase().getVersion());

        ContentResolver resolver = app.getContentResolver();
        try (Cursor c = resolver.query(Uri.withAppendedPath(MessageContentProvider.CONTENT_MESSAGE_URI, "msg-old"), null, null, null, null)) {
            assertNotNull("message lost in the upgrade", c);
            assertTrue(c.moveToFirst());
            assertEquals("kept from version 2", c.getString(c.getColumnIndexOrThrow("body")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("read")));
        }
        assertTrue(hasThread(resolver, "thread-old"));
        try (Cursor c = RVDB.getInstance().query("SELECT first, can_encrypt, profile_pic_ts FROM profiles WHERE username = ?", new String[] {"u2"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Old", c.getString(0));
        }

        // The timeline sync inserts known threads again and relies on thread_id staying unique.
        android.content.ContentValues again = new android.content.ContentValues();
        again.put("thread_id", "thread-old");
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        RVDB.getInstance().bulkInsertIntoTable("conversations", java.util.Collections.singletonList(again), new Batcher.DBCompletion() {
            @Override public void run(long id, int count) { done.countDown(); }
            @Override public void exception(long id, String e) { done.countDown(); }
        });
        assertTrue(done.await(20, java.util.concurrent.TimeUnit.SECONDS));
        try (Cursor c = RVDB.getInstance().query("SELECT COUNT(*) FROM conversations WHERE thread_id = ?", new String[] {"thread-old"})) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }

    /** An upgrade step that fails leaves the database at its old version, so the steps run again on the next start. */
    @Test
    public void failedUpgradeStepKeepsTheOldVersion() throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("v21.db");
        file.getParentFile().mkdirs();
        // A version-21 database without the public_keys table that the case 22 step drops.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            old.execSQL("CREATE TABLE messages (message_id TEXT PRIMARY KEY NOT NULL)");
            old.setVersion(21);
        }
        java.lang.reflect.Constructor<RVDB> open = RVDB.class.getDeclaredConstructor(android.content.Context.class, String.class);
        open.setAccessible(true);
        open.newInstance(RuntimeEnvironment.getApplication(), "v21.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(21, db.getVersion());
        }
    }

    private static boolean hasThread(ContentResolver resolver, String threadId) {
        try (Cursor c = resolver.query(MessageContentProvider.CONTENT_ALL_THREADS_URI, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (threadId.equals(c.getString(c.getColumnIndexOrThrow("thread_id")))) return true;
            }
        }
        return false;
    }
}
