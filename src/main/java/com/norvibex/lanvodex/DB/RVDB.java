/*
 * Owns the app's single SQLite database file: it builds the full schema for a new install, walks
 * older databases forward through a chain of schema steps, and hands out the open handle for reads
 * and writes. getInstance lazily creates one helper, and its constructor opens the writable
 * database, which runs onCreate or onUpgrade synchronously before any caller gets the object. A
 * fresh schema is built by queuing CREATE statements in two lists and running the tables before
 * the indexes. Upgrades fall through one switch case per old version and then add dropbox columns
 * and indexes. Reads and the Sync writes act directly on the shared db field, while the other
 * write methods strip any _id value and queue the work on a Batcher with an optional completion
 * callback.
 */
package com.norvibex.lanvodex.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.collection.ArrayMap;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.PerfUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The constructor is private and only getInstance calls it, so a process holds at most one helper
 * and one open connection through it.
 */
public class RVDB extends SQLiteOpenHelper implements RVDBInterface
{
    /**
     * Name of the database file inside the app's database directory, passed to SQLiteOpenHelper in
     * the constructor.
     */
    private static final String             DATABASE_FILE_NAME = "rv.db";
    /**
     * Schema version that SQLiteOpenHelper compares against the stored one. The switch in
     * onUpgrade has cases up to 49, one below this value; an old version with no case reaches
     * default, which returns without running any step.
     */
    public static final int                 DATABASE_VERSION = 50;

    /**
     * Written only inside the synchronized getInstance; volatile makes the finished object visible
     * to threads that read the field.
     */
    private static volatile RVDB            instance;

    private static final RVLog              logger = new RVLog("RVDB");

    /**
     * CREATE TABLE statements queued by the private addTable overload and run in order by
     * createTables; clearTables empties it before rebuilding so statements are not queued twice.
     */
    final private           List<String>    createStatements = new ArrayList<String>();
    /**
     * CREATE INDEX statements queued by addIndex; createTables runs them only after every table
     * statement, since an index needs its table to exist.
     */
    final private           List<String>    indexStatements = new ArrayList<String>();

    /**
     * The one handle every accessor and modifier uses. open, onCreate and onUpgrade each assign
     * it, so helper methods called during create or upgrade act on the handle SQLiteOpenHelper
     * passed in.
     */
    private SQLiteDatabase                  db;

    /**
     * Set only in the version-2 upgrade step and never reset, so it stays true for the rest of the
     * process after such an upgrade.
     */
    private boolean                         oldClientForUpgrade;

    /**
     * Receives every queued write from the non-Sync modifiers; it is built in open from the db
     * value at that moment.
     */
    private Batcher batcher;


    /**
     * Synchronized so two threads calling at once cannot build two helpers. The first call does
     * the whole open, create or upgrade work on the calling thread before returning.
     */
    public static synchronized RVDB getInstance()
    {
        if (instance == null)
        {
            // Uses the application context, not a caller's context, so the singleton holds no
            // reference to a shorter-lived component.
            instance = new RVDB(LanvodexApplication.getContext(), DATABASE_FILE_NAME);
        }

        return instance;
    }

    private RVDB(@NonNull final Context context, @NonNull final String databaseFileName)
    {
        super(context, databaseFileName, null, DATABASE_VERSION);
        // Opening here means onCreate or onUpgrade has already finished by the time the
        // constructor returns.
        open();
    }

    @NonNull
    private static Map<String, byte[]> getMediaDataMap(SQLiteDatabase db, MessageHeader.CONTENT_TYPES contentType)
    {
        // Builds the selection from the enum's toString() text, for example content_type IS
        // 'IMAGE' for a constant whose text is IMAGE; IS matches the stored text like equality for
        // non-null values.
        final String queryString = String.format(Locale.US, "%s IS '%s'", "content_type", contentType.toString());
        final String[] columns = {"message_id", "binary_data"};
        // Only message_id and binary_data are fetched, which are the two columns
        // readMediaDataFromCursor reads through DropboxCursorIndex.
        final Cursor cursor = db.query(false,
                                       "dropbox",
                                       columns,
                                       queryString,
                                       null,
                                       null,
                                       null,
                                       null,
                                       null);

        Map<String, byte[]> mediaDataMap = readMediaDataFromCursor(cursor);

        // Closed here because readMediaDataFromCursor only reads the cursor and leaves closing to
        // its caller.
        cursor.close();

        return mediaDataMap;
    }

    /**
     * Applies dataModifier to each blob and writes the returned values to every dropbox row whose
     * message_id equals the map key, so one key can update several rows.
     */
    private static void writeDataToDB(@NonNull SQLiteDatabase db, @NonNull Map<String, byte[]> dbMap, @NonNull DataModifier dataModifier)
    {
        String messageIdColumn = String.format(Locale.US, "%s IS ?", "message_id");
        // One array is reused for all entries; its single slot is overwritten with each key just
        // before the update.
        String[] messageIdSelectionArg = new String[1];
        for(Map.Entry<String, byte[]> entry : dbMap.entrySet())
        {
            ContentValues contentValues = dataModifier.getContentValues(entry.getValue());
            // An empty ContentValues means the modifier chose to leave this row alone, so no
            // update is issued.
            if (contentValues.size() == 0)
            {
                continue;
            }
            messageIdSelectionArg[0] = entry.getKey();
            db.update("dropbox",
                      contentValues,
                      messageIdColumn,
                      messageIdSelectionArg);
        }
    }

    @NonNull
    private static Map<String, byte[]> readMediaDataFromCursor(Cursor cursor)
    {
        // With no rows the shared immutable empty map is returned; writeDataToDB then loops zero
        // times.
        int cursorCount = cursor.getCount();
        if(cursorCount <= 0)
        {
            return Collections.emptyMap();
        }

        // Resolves the column positions once so the loop reads by index instead of by name on
        // every row.
        PostMessageDropbox.DropboxCursorIndex index = new PostMessageDropbox.DropboxCursorIndex(cursor);
        // Sized to the row count up front. If two rows share a message_id, put keeps the blob of
        // the later row.
        Map<String, byte[]> imageReturnMap = new ArrayMap<>(cursorCount);
        // The count check above guarantees a first row, so the do-while reads it before testing
        // moveToNext.
        cursor.moveToFirst();
        do
        {
            imageReturnMap.put(cursor.getString(index.MESSAGE_ID), cursor.getBlob(index.BINARY_DATA));
        }while(cursor.moveToNext());

        return imageReturnMap;
    }


    @Override
    public void onCreate(SQLiteDatabase sdb)
    {
        // Assigned before addTablesAndIndices because createTables and its query call read the
        // field, and during the first open the field has not yet been set by open.
        db = sdb;
        addTablesAndIndices();
    }


    @Override
    public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion)
    {
        // Built before the try so the switch cases can call its migration helpers; it receives
        // this helper, not the raw handle.
        MigrationUtils migrationUtils = new MigrationUtils(this);
        try
        {
            // Assigned first so deleteFromTableSync, cleanupImageData and other helpers used in
            // the steps act on the database being upgraded.
            db = sdb;

            switch (oldVersion < 3 ? 2 : oldVersion)  // anything below 3 is migrated as version 2
            {
                // fall through migrations sequentially

                case 2:
                {
                    // Adds the read and delivery columns that a fresh messages table declares
                    // directly.
                    db.execSQL("ALTER TABLE messages ADD COLUMN read INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN delivered INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN readers TEXT;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN deliveries TEXT;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN toa INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE profiles ADD COLUMN geo TEXT;");

                    // Records that this run began from version 2 or below; isOldClientForUpgrade
                    // exposes it.
                    oldClientForUpgrade = true;
                }

                case 3:
                {
                    // IF NOT EXISTS lets this step run even if a prefs table is already present.
                    db.execSQL("CREATE TABLE IF NOT EXISTS prefs (key TEXT PRIMARY KEY, value TEXT, category TEXT DEFAULT '', sub_category TEXT DEFAULT '');");
                }

                case 4:
                {
                    db.execSQL("ALTER TABLE profiles ADD COLUMN profile_username TEXT;");
                    db.execSQL("ALTER TABLE profiles ADD COLUMN account_level INTEGER DEFAULT 0;");

                    // Rename, create, copy, drop. Only the listed columns are copied, so the new
                    // conversations table keeps thread_id as its primary key and loses every
                    // column outside the SELECT list.
                    db.execSQL("ALTER TABLE conversations RENAME TO old_conversations;");

                    // The new table lists only the eight columns that the INSERT below copies, in
                    // the same order, because INSERT ... SELECT maps values by position.
                    db.execSQL("CREATE TABLE conversations (thread_id TEXT PRIMARY KEY, subject TEXT, participants TEXT, preview TEXT DEFAULT ''," +
                                       " unread_count INTEGER DEFAULT 0, latest_message_id TEXT DEFAULT '', latest_timestamp REAL DEFAULT 0, tags TEXT);");
                    db.execSQL("INSERT INTO conversations SELECT thread_id, subject, participants, preview," +
                                       " unread_count, latest_message_id, latest_timestamp, tags FROM old_conversations;");

                    db.execSQL("DROP TABLE IF EXISTS old_conversations;");
                    // Added after the copy, so existing rows get NULL for teams and admins.
                    db.execSQL("ALTER TABLE conversations ADD COLUMN teams TEXT;");
                    db.execSQL("ALTER TABLE conversations ADD COLUMN admins TEXT;");
                }
                case 5:
                case 6:
                {
                    // Old versions 5 and 6 share this step, since case 5 falls straight into case
                    // 6.
                    db.execSQL("ALTER TABLE messages ADD COLUMN revox_message_id TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE messages ADD COLUMN revox_json TEXT DEFAULT '';");
                }
                case 7:
                {
                    db.execSQL("ALTER TABLE contacts ADD COLUMN notifications_disallowed INTEGER DEFAULT 0;");
                }
                case 8:
                {
                    db.execSQL("ALTER TABLE conversations ADD COLUMN creator TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE conversations ADD COLUMN admincontrol INTEGER DEFAULT 0;");
                    // Seeds creator for each existing conversation with the text already in its
                    // admins column.
                    db.execSQL("UPDATE conversations SET creator = admins");
                    db.execSQL("ALTER TABLE messages ADD COLUMN content_json TEXT DEFAULT '';");
                }
                case 9:
                {
                    // Existing dropbox rows get an empty message_id; the case-16 data moves later
                    // look rows up by this column.
                    db.execSQL("ALTER TABLE dropbox ADD COLUMN message_id TEXT DEFAULT '';");
                }
                case 10:
                {
                    db.execSQL("ALTER TABLE messages ADD COLUMN recall_json TEXT DEFAULT '';");
                    // Resets hidden on every existing message; the text '0' is stored as the
                    // integer 0 because the column has INTEGER affinity.
                    db.execSQL("UPDATE messages SET hidden = '0'");
                }
                case 11:
                {

                    db.execSQL("ALTER TABLE contacts ADD COLUMN contact_id INTEGER DEFAULT -1;");
                }
                case 12:
                {
                    db.execSQL("ALTER TABLE messages ADD COLUMN mentions TEXT;");
                }
                case 13:
                {
                    db.execSQL("ALTER TABLE messages ADD COLUMN likes TEXT;");
                }
                case 14:
                {
                    db.execSQL("ALTER TABLE messages ADD COLUMN content_id TEXT DEFAULT '';");
                }
                case 15:
                {
                    db.execSQL("ALTER TABLE profiles ADD COLUMN account_flags TEXT DEFAULT '';");
                }
                case 16:
                {
                    // The column is added before the data moves because both modifiers write
                    // streaming_file_path.
                    db.execSQL("ALTER TABLE dropbox ADD COLUMN streaming_file_path TEXT;");
                    // Wrapped separately so a failure in the data moves is reported but does not
                    // abort the upgrade; if moveVideoFilePathData throws, cleanupImageData is
                    // skipped.
                    try
                    {
                        moveVideoFilePathData();
                        cleanupImageData();
                    }
                    catch (Exception e)
                    {
                        ErrorReporter.report(e);
                    }
                }
                case 17:
                {
                    // This keys layout is replaced later: case 26 drops the table and recreates it
                    // with fewer columns, so upgrades passing through both steps keep no rows from
                    // here.
                    db.execSQL("CREATE TABLE IF NOT EXISTS keys (user_id TEXT PRIMARY KEY,identity_key TEXT NOT NULL, registration_id INTEGER DEFAULT 0, pre_keys TEXT, signed_pre_key TEXT, last_resort_pre_key TEXT, signal_device_id TEXT);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS public_keys (user_id TEXT PRIMARY KEY, key TEXT);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS registration_key (registration_id INTEGER DEFAULT 0);");
                    // Flags and key material columns added in one step across conversations,
                    // profiles and messages; rows that already exist take the declared defaults.
                    db.execSQL("ALTER TABLE conversations ADD COLUMN is_private INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE profiles ADD COLUMN can_encrypt INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN body_key TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE messages ADD COLUMN body_iv TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE messages ADD COLUMN body_hmac_key TEXT DEFAULT '';");
                    db.execSQL("ALTER TABLE messages ADD COLUMN msg_decr_failed TEXT DEFAULT '';");
                }
                case 18:
                {
                    // Creates the session table keyed by user_id; case 32 later alters it through
                    // MigrationUtils and clears its rows.
                    db.execSQL("CREATE TABLE IF NOT EXISTS  encryption_session (user_id TEXT PRIMARY KEY , device_id TEXT NOT NULL, session BLOB, UNIQUE (user_id,device_id) );");

                }
                case 19:
                {
                    db.execSQL("ALTER TABLE conversations ADD COLUMN rcvr_can_encrypt INTEGER DEFAULT 0;");

                }
                case 20:
                {
                    db.execSQL("ALTER TABLE messages ADD COLUMN body_sha256 TEXT DEFAULT '';");

                }
                case 21:
                {
                    db.execSQL("ALTER TABLE messages ADD COLUMN body_thumb_sha256 TEXT DEFAULT '';");

                }
                case 22:
                {
                    // Relies on public_keys having been created in case 17. Without IF EXISTS, a
                    // missing table throws and fails the upgrade at the outer catch.
                    db.execSQL("DROP TABLE public_keys");
                    // identity_keys holds its key as a BLOB keyed by user_id, replacing the
                    // public_keys table dropped above.
                    String query = String.format(Locale.US, "CREATE TABLE %s(%s TEXT PRIMARY KEY, %s BLOB);",
                                                 "identity_keys",
                                                 "user_id",
                                                 "identity_key");
                    db.execSQL(query);
                }
                case 23:
                {
                    String query = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
                                                 "conversations",
                                                 "show_safety_num_changed_flag");
                    db.execSQL(query);

                }
                case 24:
                {
                    String query;
                    // IF NOT EXISTS makes this a no-op when case 22 already created the table
                    // earlier in the same run.
                    query = String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s(%s TEXT PRIMARY KEY, %s BLOB);",
                                          "identity_keys",
                                          "user_id",
                                          "identity_key");
                    db.execSQL(query);

                    try
                    {
                        // the column may already exist; failure is ignored
                        query = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
                                              "conversations",
                                              "show_safety_num_changed_flag");
                        db.execSQL(query);
                    } catch (Throwable ignoredAndImmaterial)
                    {
                    }
                }
                case 25:
                {
                    // Both key tables use an INTEGER PRIMARY KEY, which in SQLite is an alias of
                    // the row id.
                    String query = String.format(Locale.US,
                                                 "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY, %s BLOB);",
                                                 "prekeys",
                                                 "prekey_id",
                                                 "prekey");
                    db.execSQL(query);

                    query = String.format(Locale.US,
                                          "CREATE TABLE IF NOT EXISTS %s(%s INTEGER PRIMARY KEY, %s BLOB);",
                                          "signed_prekeys",
                                          "signed_prekey_id",
                                          "signed_prekey");
                    db.execSQL(query);
                }
                case 26:
                {
                    // Drops the whole table with its rows; the recreated layout makes identity_key
                    // nullable and leaves out the pre-key columns.
                    db.execSQL("DROP TABLE IF EXISTS keys");
                    db.execSQL("CREATE TABLE IF NOT EXISTS keys (user_id TEXT PRIMARY KEY,identity_key TEXT, registration_id INTEGER DEFAULT 0, signal_device_id TEXT);");
                }
                case 27:
                {
                    // Rows already in keys get -1 for next_prekey_id through the column default.
                    String query = String.format(Locale.US,
                                                 "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
                                                 "keys",
                                                 "next_prekey_id");
                    db.execSQL(query);
                }
                case 28:
                {
                    final String query = String.format(Locale.US,
                                                 "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
                                                 "keys",
                                                 "next_signed_prekey_id");
                    db.execSQL(query);
                }
                case 29:
                {
                    // Added with default 1, then overwritten below so each existing profile starts
                    // with its latest_update_ts value.
                    String query = String.format(Locale.US,
                                                 "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1;",
                                                 "profiles",
                                                 "profile_pic_ts");
                    db.execSQL(query);
                    query = String.format(Locale.US,
                                          "UPDATE %s SET %s = %s;",
                                          "profiles",
                                          "profile_pic_ts",
                                          "latest_update_ts");
                    db.execSQL(query);
                }
                case 30:
                {
                    // user_id is declared PRIMARY KEY here; case 32 later calls a MigrationUtils
                    // helper on this table and then clears its rows.
                    db.execSQL("CREATE TABLE IF NOT EXISTS signal_devices " +
                                       "(user_id TEXT PRIMARY KEY," +
                                       "device_id TEXT NOT NULL, " +
                                       "added_ts INTEGER DEFAULT -1, " +
                                       "modified_ts INTEGER DEFAULT -1, " +
                                          "UNIQUE (user_id,device_id) );");
                }
                case 31:
                    // Cases 31 onward have no braces and simply fall through into the next label.
                    migrationUtils.editIdentityKeyTableKeys();
                case 32:
                    // Both MigrationUtils calls report failure through their boolean result; a
                    // false is only logged, and the upgrade carries on.
                    if(!migrationUtils.removePrimarykeyConstraintFromSessionTable())
                    {
                        ErrorReporter.log("Unable to copy old sessions");
                    }
                    if(!migrationUtils.removePrimarykeyConstraintFromSignalDeviceTable())
                    {
                        ErrorReporter.log("Unable to edit signal device table");
                    }
                    // A null where clause makes SQLiteDatabase.delete remove every row, so all
                    // three tables are emptied after their layout changes.
                    deleteFromTableSync("identity_keys", null);
                    deleteFromTableSync("encryption_session", null);
                    deleteFromTableSync("signal_devices", null);

                        // Declared without braces inside the switch block, so this variable stays
                        // in scope for every later case label; each later case assigns it before
                        // reading it.
                        String query;
                        query = String.format(Locale.US,
                                              "ALTER TABLE %s ADD COLUMN %s TEXT;",
                                              "signal_devices",
                                              "model");
                        db.execSQL(query);
                        query = String.format(Locale.US,
                                              "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1;",
                                              "signal_devices",
                                              "last_login_ts");
                        db.execSQL(query);
                        query = String.format(Locale.US,
                                              "ALTER TABLE %s ADD COLUMN %s TEXT;",
                                              "signal_devices",
                                              "ip");
                        db.execSQL(query);
                        query = String.format(Locale.US,
                                              "ALTER TABLE %s ADD COLUMN %s TEXT;",
                                              "signal_devices",
                                              "client_version");
                        db.execSQL(query);
                        query = String.format(Locale.US,
                                              "ALTER TABLE %s ADD COLUMN %s TEXT;",
                                              "signal_devices",
                                              "os_version");
                        db.execSQL(query);
                        query = String.format(Locale.US,
                                              "ALTER TABLE %s ADD COLUMN %s TEXT;",
                                              "signal_devices",
                                              "os");
                        db.execSQL(query);
                        // Two spaces after EXISTS are harmless to SQLite; the UNIQUE pair allows
                        // one row per user and device.
                        db.execSQL("CREATE TABLE IF NOT EXISTS  dcm_device_code (user_id TEXT NOT NULL , device_id TEXT NOT NULL, session BLOB, nct INTEGER DEFAULT -1, UNIQUE (user_id,device_id) );");

                case 33:
                    // Assigned here before use, which the compiler requires because a jump
                    // straight to case 33 skips the assignments in case 32.
                    query = String.format(Locale.US,
                                          "CREATE TABLE IF NOT EXISTS " +
                                                  " %s (" +
                                                  " %s TEXT NOT NULL ," +
                                                  " %s TEXT NOT NULL," +
                                                  " %s INTEGER DEFAULT -1," +
                                                  " %s BLOB," +
                                                  " UNIQUE ( %s, %s, %s) " +
                                                  ");",
                                          "group_sender_keys",
                                          "sender_key_group_id",
                                          "sender_key_sender_id",
                                          "sender_key_device_id",
                                          "sender_key_record",
                                          "sender_key_group_id",
                                          "sender_key_sender_id",
                                          "sender_key_device_id");
                    // The UNIQUE constraint covers group, sender and device together, so a sender
                    // has at most one record per device per group.
                    db.execSQL(query);

                    query = String.format(Locale.US,
                                          "CREATE TABLE IF NOT EXISTS %s (" +
                                                  " %s  TEXT PRIMARY KEY, " +
                                                  " %s INTEGER DEFAULT -1" +
                                                  ");",
                                          "group_chat_creation_status",
                                          "thread_id",
                                          "status");
                    db.execSQL(query);
                    // Clears signal_devices again, so rows written between a version-32 upgrade
                    // and this one are dropped.
                    deleteFromTableSync("signal_devices", null);

                    // No Locale is given, but the pattern holds only %s, so the default locale
                    // cannot change the result.
                    query = String.format("CREATE TABLE IF NOT EXISTS  %s (" +
                                                  " %s TEXT NOT NULL ," +
                                                  " %s INTEGER DEFAULT -1," +
                                                  " %s INTEGER DEFAULT 0," +
                                                  " UNIQUE ( %s, %s) " +
                                                  ");",
                                          "signal_id_changed",
                                          "id_changed_user_id",
                                          "id_changed_device_id",
                                          "identity_changed",
                                          "id_changed_user_id",
                                          "id_changed_device_id");
                    db.execSQL(query);

                case 34:
                case 35:
                    // Versions 34 and 35 share this step. The ALTER is wrapped because the column
                    // may already be present; a failure is reported and the next step still runs.
                    query = String.format(Locale.US,
                                          "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ' ';",
                                          "messages",
                                          "sender_name");
                    try
                    {
                        db.execSQL(query);
                    }
                    catch (Exception e)
                    {
                        ErrorReporter.report(e);
                    }
                case 36:
                {
                    migrationUtils.addSenderNameToMessageTable();
                }
                case 37:
                {
                    // Only records through PerfUtils whether sender_name is present; the schema is
                    // not changed in this step.
                    if(migrationUtils.columnExistsInTable("messages", "sender_name"))
                    {
                        PerfUtils.senderNameExists();
                    }
                    else
                    {
                        PerfUtils.senderNameMissing();
                    }
                }
                case 38:
                {
                    // Adds sender_name only when it is still missing, so after this step the
                    // column exists unless the ALTER itself throws.
                    if(!migrationUtils.columnExistsInTable("messages", "sender_name"))
                    {
                        db.execSQL("ALTER TABLE messages ADD COLUMN sender_name TEXT DEFAULT ' ';");
                    }
                }
                case 39:
                {
                    migrationUtils.turnOffBackgroundNotificationService();
                }
                case 40:
                {
                    // The table has no index beyond its message_id primary key.
                    query = String.format(Locale.US,
                                          "CREATE TABLE IF NOT EXISTS %s (" +
                                                  " %s  TEXT PRIMARY KEY, " +
                                                  " %s TEXT NOT NULL" +
                                                  ");",
                                          "image_prefetch_status",
                                          "message_id",
                                          "download_status");
                    db.execSQL(query);
                }
                case 41:
                    db.execSQL("ALTER TABLE messages ADD COLUMN notification_type TEXT DEFAULT ' ';");
                case 42:
                {
                    db.execSQL("ALTER TABLE messages ADD COLUMN transcription_initiated INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN transcription_completed INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN transcription_failed INTEGER DEFAULT 0;");

                    // Builds CREATE INDEX IF NOT EXISTS profile_id_by_index ON profiles(username);
                    // which matches an index that addTablesAndIndices queues for new databases.
                    StringBuilder profileUsernameIndexQuery = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("profile_id_by_index").append(" ON ")
                                                                                                               .append("profiles").append('(').append("username")
                                                                                                               .append(");");

                    db.execSQL(profileUsernameIndexQuery.toString());
                    
                    // Produces CREATE INDEX IF NOT EXISTS conversation_index ON
                    // conversations(thread_id); with the same name used in addTablesAndIndices.
                    StringBuilder conversationIndexQuery = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append("conversation_index").append(" ON ")
                                                                                                           .append("conversations").append('(').append("thread_id")
                                                                                                           .append(");");
                    db.execSQL(conversationIndexQuery.toString());
                }
                case 43:
                {
                    // The same four-column status layout is reused for subscription and
                    // translation status in cases 45 and 48.
                    query = String.format(Locale.US,
                                          "CREATE TABLE IF NOT EXISTS %s (" +
                                                  " %s  TEXT PRIMARY KEY, " +
                                                  " %s TEXT NOT NULL, " +
                                                  " %s TEXT NOT NULL," +
                                                  " %s INTEGER DEFAULT -1" +
                                                  ");",
                                          "message_transcription_status",
                                          "message_id",
                                          "thread_id",
                                          "status",
                                          "last_attempted_ts");
                    db.execSQL(query);
                }
                case 44:
                {
                    // Failure is passed to Utils.handleException instead of being rethrown, so an
                    // existing replies_to_json column does not stop the upgrade.
                    query = String.format(Locale.US,
                                          "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ' ';",
                                          "messages",
                                          "replies_to_json");
                    try
                    {
                        db.execSQL(query);
                    }
                    catch (Exception e)
                    {
                        Utils.handleException(logger,e);
                    }
                }
                case 45:
                {
                    // Unlike case 44 this ALTER is not wrapped, so an existing summarized_text
                    // column would throw and fail the whole upgrade at the outer catch.
                    query = String.format(Locale.US,
                                          "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT ' ';",
                                          "messages",
                                          "summarized_text");
                    db.execSQL(query);

                    db.execSQL("ALTER TABLE messages ADD COLUMN summarization_initiated INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN summarization_completed INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN summarization_failed INTEGER DEFAULT 0;");

                    query = String.format(Locale.US,
                                          "CREATE TABLE IF NOT EXISTS %s (" +
                                                  " %s  TEXT PRIMARY KEY, " +
                                                  " %s TEXT NOT NULL, " +
                                                  " %s TEXT NOT NULL," +
                                                  " %s INTEGER DEFAULT -1" +
                                                  ");",
                                          "message_subscription_status",
                                          "message_id",
                                          "thread_id",
                                          "status",
                                          "last_attempted_ts");
                    db.execSQL(query);
                }
                case 46:
                {
                    // The composite primary key allows one feedback row per thread, message and
                    // feature name.
                    query = String.format(Locale.US,
                                          "CREATE TABLE IF NOT EXISTS %s (" +
                                                  "%s TEXT NOT NULL, " +
                                                  "%s TEXT NOT NULL, " +
                                                  "%s TEXT NOT NULL , " +
                                                  "%s INTEGER, " +
                                                  "%s INTEGER DEFAULT 0, " +
                                                  "%s TEXT, " +
                                                  "PRIMARY KEY (%s, %s, %s)" +
                                                  ");",
                                          "feedback_cache",
                                          "thread_id",
                                          "message_id",
                                          "feature_name",
                                          "timestamp",
                                          "feedback_submitted",
                                          "feedback_payload",
                                          "thread_id",
                                          "message_id",
                                          "feature_name");
                    db.execSQL(query);
                }
                case 47:
                {
                    // These index names and columns match the ones addTablesAndIndices queues, so
                    // upgraded and new databases end with the same message, profile and
                    // conversation indexes; IF NOT EXISTS skips any already present.
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_thread_consumed_sender_index ON messages (thread_id, consumed, sender);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_consumed_sender_subtype_index ON messages (consumed, sender, sub_content_type);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_consumed_sender_index ON messages (consumed, sender);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_thread_timestamp_notification_index ON messages (thread_id, timestamp DESC, notification_type);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_thread_timestamp_group_index ON messages (thread_id, timestamp DESC);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_sender_consumed_subtype_index ON messages (sender, consumed, sub_content_type);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_content_type_thread_index ON messages (content_type, thread_id);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_read_index ON messages (read);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_delivered_index ON messages (delivered);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS messages_hidden_timestamp_index ON messages (hidden, timestamp DESC);");

                    db.execSQL("CREATE INDEX IF NOT EXISTS profile_firstname_index ON profiles (first);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS profile_lastname_index ON profiles (last);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS profile_email_index ON profiles (email);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS profile_type_index ON profiles (type);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS profile_last_update_index ON profiles (latest_update_ts);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS profile_username_firstname_index ON profiles (username, first);");

                    db.execSQL("CREATE INDEX IF NOT EXISTS conversation_latest_timestamp_index ON conversations (latest_timestamp DESC);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS conversation_tags_index ON conversations (tags);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS conversation_creator_index ON conversations (creator);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS conversation_admincontrol_index ON conversations (admincontrol);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS conversation_private_index ON conversations (is_private);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS conversation_teams_index ON conversations (teams);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS conversation_timestamp_thread_index ON conversations (latest_timestamp DESC, thread_id);");
                    db.execSQL("CREATE INDEX IF NOT EXISTS conversation_thread_timestamp_index ON conversations (thread_id, latest_timestamp DESC);");
                }
                case 48:
                {

                    // Translation columns use an empty-string default for text, while several
                    // earlier text columns on messages default to a single space.
                    query = String.format(Locale.US,
                                          "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '';",
                                          "messages",
                                          "translated_text");
                    db.execSQL(query);

                    db.execSQL("ALTER TABLE messages ADD COLUMN translation_initiated INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN translation_completed INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN translation_failed INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE messages ADD COLUMN translation_language TEXT DEFAULT '';");

                    query = String.format(Locale.US,
                                          "CREATE TABLE IF NOT EXISTS %s (" +
                                                  " %s  TEXT PRIMARY KEY, " +
                                                  " %s TEXT NOT NULL, " +
                                                  " %s TEXT NOT NULL," +
                                                  " %s INTEGER DEFAULT -1" +
                                                  ");",
                                          "message_translation_status",
                                          "message_id",
                                          "thread_id",
                                          "status",
                                          "last_attempted_ts");
                    db.execSQL(query);
                }

                case 49:
                {
                    // Every case from 2 through 48 falls through to this break, so each upgrade
                    // then runs the dropbox steps after the switch.
                    break;
                }

                default:
                {
                    // Returning here skips the dropbox steps after the switch.
                    return;
                }
            }

            // These steps run after every upgrade from versions 2 to 49, so a column or index may
            // already exist from an earlier upgrade; each step sits in its own try so one failure
            // does not skip the rest.
            try
            {
                db.execSQL("ALTER TABLE dropbox ADD COLUMN client_state_is_terminal INTEGER DEFAULT 0;");
            }
            catch(Throwable ignore)
            {

            }

            try
            {

                db.execSQL("ALTER TABLE dropbox ADD COLUMN client_state_json TEXT DEFAULT '';");
            }
            catch(Throwable ignore)
            {

            }

            try
            {
                db.execSQL("CREATE INDEX IF NOT EXISTS dropbox_terminal_index ON dropbox (client_state_is_terminal);") ;
            }
            catch(Throwable ignore)
            {

            }

            try
            {
                db.execSQL("CREATE INDEX IF NOT EXISTS dropbox_message_id_index ON dropbox (message_id);") ;
            }
            catch(Throwable ignore)
            {

            }

            try
            {
                // dropbox declares its own column named rowid, and SQLite then resolves that name
                // to the declared column, so this index covers that column.
                db.execSQL("CREATE INDEX IF NOT EXISTS dropbox_rowid_index ON dropbox (rowid);") ;
            }
            catch(Throwable ignore)
            {

            }

            try
            {
                db.execSQL("CREATE INDEX IF NOT EXISTS dropbox_content_type_index ON dropbox (content_type);") ;
            }
            catch(Throwable ignore)
            {

            }

            try
            {
                db.execSQL("CREATE INDEX IF NOT EXISTS dropbox_content_type_message_id_index ON dropbox (content_type, message_id);") ;
            }
            catch(Throwable ignore)
            {

            }
        }
        catch (Exception e)
        {
            // Any exception from a step is reported and rethrown, so SQLiteOpenHelper rolls the
            // upgrade's transaction back and keeps the old version; the next open runs every step
            // again from there.
            Utils.handleException(logger, e);
            // Compiles without a throws clause because e is effectively final and the try body
            // throws only unchecked exceptions, so Java rethrows it as unchecked.
            throw e;
        }
    }

    private void cleanupImageData()
    {
        // Only dropbox rows whose content type is IMAGE are read; ImageDataModifier then changes
        // only the rows whose blob begins with the image cache path.
        Map<String, byte[]> imageDataMap = getMediaDataMap(db, MessageHeader.CONTENT_TYPES.IMAGE);
        writeDataToDB(db, imageDataMap, new ImageDataModifier());
    }

    private void moveVideoFilePathData()
    {
        // For VIDEO rows every non-null blob is moved into streaming_file_path and binary_data is
        // set to NULL.
        Map<String, byte[]> videoDataMap = getMediaDataMap(db, MessageHeader.CONTENT_TYPES.VIDEO);
        writeDataToDB(db, videoDataMap, new VideoDataModifier());
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        // Adds nothing to the base behaviour; kept as an override point.
        super.onOpen(db);
    }


    /**
     * Drops the listed tables with their rows, then rebuilds the schema through
     * addTablesAndIndices. prefs, registration_key and dcm_device_code are not in the list, so
     * they and their rows survive.
     */
    public void clearTables()
    {

        db.execSQL("DROP TABLE IF EXISTS misc");
        db.execSQL("DROP TABLE IF EXISTS conversations");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS contacts");
        db.execSQL("DROP TABLE IF EXISTS profiles");
        db.execSQL("DROP TABLE IF EXISTS dropbox");
        db.execSQL("DROP TABLE IF EXISTS teams"); 

        db.execSQL("DROP TABLE IF EXISTS keys");
        db.execSQL("DROP TABLE IF EXISTS identity_keys");
        db.execSQL("DROP TABLE IF EXISTS encryption_session");
        db.execSQL("DROP TABLE IF EXISTS prekeys");
        db.execSQL("DROP TABLE IF EXISTS signed_prekeys");
        db.execSQL("DROP TABLE IF EXISTS signal_devices");
        db.execSQL("DROP TABLE IF EXISTS group_sender_keys");
        db.execSQL("DROP TABLE IF EXISTS group_chat_creation_status");
        db.execSQL("DROP TABLE IF EXISTS signal_id_changed");

        db.execSQL("DROP TABLE IF EXISTS image_prefetch_status");

        db.execSQL("DROP TABLE IF EXISTS feedback_cache"); 

        db.execSQL("DROP TABLE IF EXISTS message_transcription_status");
        db.execSQL("DROP TABLE IF EXISTS message_subscription_status");
        db.execSQL("DROP TABLE IF EXISTS message_translation_status");
        
        // Both lists are cleared first because addTablesAndIndices appends to them; without this
        // each table and index statement would be queued a second time.
        createStatements.clear();
        indexStatements.clear();
        addTablesAndIndices();
    }


    @Override
    public
    void clearPrefs() 
    {
        // The helper turns the preserved key names into a string placed inside NOT IN (...), so
        // every pref whose key is outside that list is deleted.
        String quotedPreserveLogin = Utils.getCommaSeperatedSingleQuotedString(Preferences.preserveBetweenLogoutLogin);
        db.execSQL("DELETE FROM prefs WHERE key NOT IN (" + quotedPreserveLogin + ");");
    }


    /**
     * Runs from the constructor. getWritableDatabase triggers onCreate, onUpgrade and onOpen as
     * needed before returning the handle.
     */
    @SuppressWarnings("all")
    private void open()
    {
        try
        {
            db = getWritableDatabase();
            db.enableWriteAheadLogging();
        }
        catch (SQLiteException e)
        {
        }

        // The Batcher is given the handle held at this point, so it shares the connection used by
        // the direct methods.
        batcher = new Batcher(db);
    }

    /**
     * Queues the statement instead of running it; nothing reaches the database until createTables
     * runs.
     */
    private void addTable(String name, String ... columns)
    {
        String stmt = getCreateStatement(name, columns);
        createStatements.add(stmt);
    }

    /**
     * Unlike getCreateStatement, this has no IF NOT EXISTS, so it fails if a temporary table with
     * that name already exists on the connection.
     */
    String getTemporaryCreateStatement(String tableName, String ... columns)
    {
        return "CREATE TEMPORARY TABLE " + tableName + " (" + Utils.getCommaSeperatedString(columns) + ");";
    }

    /**
     * Wraps the comma-joined column definitions, which may include table constraints such as
     * UNIQUE or PRIMARY KEY, in a CREATE TABLE IF NOT EXISTS statement.
     */
    String getCreateStatement(String name, String ... columns)
    {
        String tmpColumns = Utils.getCommaSeperatedString(columns);
        return "CREATE TABLE IF NOT EXISTS " + name + " (" + tmpColumns + ");";
    }

    /**
     * Runs at once on db; the argument carries the table name and its full column definition in
     * one string.
     */
    public void addTable(String tableToAdd)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableToAdd + " ;");
    }

    /**
     * Runs at once and removes the table with all its rows; a missing table is not an error.
     */
    public void dropTable(String tableToAdd)
    {
        db.execSQL("DROP TABLE IF EXISTS " + tableToAdd+ " ;");
    }

    /**
     * Column strings may carry a sort order, for example timestamp DESC, since they are joined as
     * given into the column list.
     */
    private void addIndex(String indexName, String tableName, String ... columns)
    {
        String stmt = "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + "(" + Utils.getCommaSeperatedString(columns) + ");";
        indexStatements.add(stmt);
    }

    private void createTables()
    {
        // Switch the database to WAL journal mode.
        Cursor cursor = query("PRAGMA journal_mode=WAL;"); // WAL mode.
        cursor.close();

        for (String table : createStatements)
        {
            try
            {
                // Rethrowing the first failure stops the loop, so later tables and all indexes are
                // not created.
                db.execSQL(table);
            }
            catch (SQLiteException e)
            {
                throw (e);
            }
        }

        // Indexes run only after every table statement has succeeded.
        for (String index : indexStatements)
        {
            try
            {
                db.execSQL(index);
            }
            catch (SQLiteException e)
            {
                throw (e);
            }
        }
    }

    private void addTablesAndIndices()
    {
        // Column lists here declare directly the columns that onUpgrade adds one by one, such as
        // read or translation_language.
        addTable("misc", "name TEXT PRIMARY KEY", "json TEXT");

        addTable("conversations",
                "thread_id TEXT PRIMARY KEY",
                "subject TEXT",
                "participants TEXT",
                "preview TEXT DEFAULT ''",
                "unread_count INTEGER DEFAULT 0",
                "latest_message_id TEXT DEFAULT ''",
                "latest_timestamp REAL DEFAULT 0",
                "tags TEXT",
                "teams TEXT",
                "admins TEXT",
                "creator TEXT DEFAULT ''",
                "admincontrol INTEGER DEFAULT 0",
                "is_private INTEGER DEFAULT 0",
                "rcvr_can_encrypt INTEGER DEFAULT 0",
                "show_safety_num_changed_flag INTEGER DEFAULT 0");

        addTable("messages",
                 "message_id TEXT PRIMARY KEY NOT NULL",
                 "thread_id TEXT NOT NULL",
                 "timestamp REAL",
                 "sender TEXT",
                 "body TEXT",
                 "alt_text TEXT",
                 "consumed INTEGER DEFAULT 0",
                 "hidden INTEGER DEFAULT 0",
                 "duration_ms INTEGER DEFAULT -1",
                 "duration_bytes INTEGER",
                 "refers_to TEXT",
                 "mix_info TEXT",
                 "tags TEXT",
                 "latest_update_ts REAL",
                 "posted_time REAL",
                 "content_type TEXT",
                 "sub_content_type TEXT",
                 "talk_mode TEXT",
                 "ui_cell_height REAL DEFAULT 0",
                 "geo TEXT",
                 "download_status INTEGER DEFAULT 0",
                 "upload_status INTEGER DEFAULT 0",
                 "read INTEGER DEFAULT 0",
                 "delivered INTEGER DEFAULT 0",
                 "readers TEXT",
                 "deliveries TEXT",
                 "toa INTEGER DEFAULT 0",
                 "revox_message_id TEXT DEFAULT ''",
                 "revox_json TEXT DEFAULT ''",
                 "content_json TEXT DEFAULT ''",
                 "recall_json TEXT DEFAULT ''",
                 "mentions TEXT DEFAULT ''",
                 "likes TEXT DEFAULT ''",
                 "content_id TEXT DEFAULT ''",
                 "body_key TEXT DEFAULT ''",
                 "body_iv TEXT DEFAULT ''",
                 "body_hmac_key TEXT DEFAULT ''",
                 "msg_decr_failed TEXT DEFAULT ''",
                 "body_sha256 TEXT DEFAULT ''",
                 "body_thumb_sha256 TEXT DEFAULT ''",
                 "sender_name TEXT DEFAULT ' '",
                 "notification_type TEXT DEFAULT ' '",
                 "transcription_initiated INTEGER DEFAULT 0",
                 "transcription_completed INTEGER DEFAULT 0",
                 "transcription_failed INTEGER DEFAULT 0",
                 "replies_to_json TEXT DEFAULT ' '",
                 "summarized_text TEXT DEFAULT ' '",
                 "summarization_initiated INTEGER DEFAULT 0",
                 "summarization_completed INTEGER DEFAULT 0",
                 "summarization_failed INTEGER DEFAULT 0",
                 "translated_text TEXT DEFAULT ''",
                 "translation_initiated INTEGER DEFAULT 0",
                 "translation_completed INTEGER DEFAULT 0",
                 "translation_failed INTEGER DEFAULT 0",
                 "translation_language TEXT DEFAULT ''");

        addTable("prefs",
                "key TEXT PRIMARY KEY",
                "value TEXT",
                "category TEXT DEFAULT ''",
                "sub_category TEXT DEFAULT ''"
        );

        addTable("contacts",
                "username TEXT PRIMARY KEY",
                "blocked INTEGER default 0",
                "deleted INTEGER default 0",
                "notifications_disallowed INTEGER default 0",
                "contact_id INTEGER default -1"
        );

        addTable("teams",
                "_id INTEGER",
                "team_id TEXT PRIMARY KEY",
                "name TEXT",
                "description TEXT",
                "business TEXT",
                "image_url TEXT",
                "latest_update_ts REAL",
                "members TEXT"
        );

        addTable("profiles",
                "username TEXT PRIMARY KEY",
                "first TEXT",
                "last TEXT",
                "image_url TEXT",
                "email TEXT",
                "city TEXT",
                "country TEXT",
                "phone TEXT",
                "type INTEGER default -1",
                "latest_update_ts REAL",
                "geo TEXT",
                "profile_username TEXT",
                "account_level INTEGER default 0",
                "account_flags TEXT",
                "can_encrypt INTEGER default 0",
                "profile_pic_ts INTEGER DEFAULT 1"
        );

        // Declaring a column named rowid means SQL that says rowid on this table reads this
        // column, not the internal row id.
        addTable("dropbox",
                 "ephemeral INTEGER DEFAULT 0",
                 "uri TEXT NOT NULL",
                 "rowid INTEGER DEFAULT 0",
                 "content_type TEXT",
                 "json TEXT",
                 "binary_data BLOB",
                 "message_id TEXT default '' ",
                 "streaming_file_path TEXT",
                 "client_state_is_terminal INTEGER DEFAULT 0",
                 "client_state_json TEXT DEFAULT ''"
        );

        addTable("keys",
                 "user_id TEXT PRIMARY KEY",
                 "identity_key TEXT",
                 "registration_id INTEGER DEFAULT 0",
                 "signal_device_id TEXT",
                 "next_prekey_id INTEGER DEFAULT -1",
                 "next_signed_prekey_id INTEGER DEFAULT -1");

        addTable("identity_keys",
                 "user_id TEXT PRIMARY KEY",
                 "identity_key BLOB");

        // With a single argument Java picks the public addTable(String) over the varargs overload,
        // so this table is created at once through db.execSQL rather than queued in
        // createStatements. The same applies to dcm_device_code and group_sender_keys.
        addTable("encryption_session (user_id TEXT , device_id TEXT NOT NULL, session BLOB, UNIQUE (user_id,device_id) )");
        addTable("registration_key", "registration_id INTEGER DEFAULT 0");

        addTable("prekeys",
                 "prekey_id INTEGER PRIMARY KEY",
                 "prekey BLOB");

        addTable("signed_prekeys",
                 "signed_prekey_id INTEGER PRIMARY KEY",
                 "signed_prekey BLOB");

        // The UNIQUE constraint, not a primary key, keeps one row per user and device in a new
        // database.
        addTable("signal_devices",
                         "user_id TEXT  ", "device_id TEXT NOT NULL ",                                // PK: user_id, device_id
                         "added_ts INTEGER DEFAULT -1 ", "modified_ts INTEGER DEFAULT -1 ",
                         "model TEXT ", "last_login_ts INTEGER DEFAULT -1 ", "ip TEXT ",
                         "client_version TEXT ", "os_version TEXT ", "os TEXT ", "UNIQUE (user_id,device_id)");

        addTable("dcm_device_code (user_id TEXT NOT NULL, device_id TEXT NOT NULL, session BLOB, nct INTEGER DEFAULT -1, UNIQUE (user_id,device_id) )");
        addTable("group_sender_keys (" +
                         "sender_key_group_id TEXT NOT NULL, " +
                         "sender_key_sender_id TEXT NOT NULL, " +
                         "sender_key_device_id INTEGER DEFAULT -1, " +
                         "sender_key_record BLOB, UNIQUE (sender_key_group_id,sender_key_sender_id,sender_key_device_id) )");

        addTable("group_chat_creation_status",
                 "thread_id TEXT PRIMARY KEY",
                 "status INTEGER NOT NULL");

        addTable("signal_id_changed",
                 "id_changed_user_id TEXT ",
                 "id_changed_device_id INTEGER DEFAULT -1 ",
                 "identity_changed INTEGER DEFAULT 0 ",
                 "UNIQUE (id_changed_user_id,id_changed_device_id)");

        addTable("image_prefetch_status", 
                 "message_id TEXT PRIMARY KEY",
                 "download_status TEXT NOT NULL");

        addTable("message_transcription_status",
                 "message_id TEXT PRIMARY KEY",
                 "thread_id TEXT NOT NULL",
                 "status TEXT NOT NULL",
                 "last_attempted_ts INTEGER DEFAULT -1");

        addTable("message_subscription_status",
                 "message_id TEXT PRIMARY KEY",
                 "thread_id TEXT NOT NULL",
                 "status TEXT NOT NULL",
                 "last_attempted_ts INTEGER DEFAULT -1");

        addTable("message_translation_status",
                 "message_id TEXT PRIMARY KEY",
                 "thread_id TEXT NOT NULL",
                 "status TEXT NOT NULL",
                 "last_attempted_ts INTEGER DEFAULT -1");

        addTable("feedback_cache",
                 "thread_id TEXT NOT NULL",
                 "message_id TEXT NOT NULL",
                 "feature_name TEXT NOT NULL",
                 "timestamp INTEGER",
                 "feedback_submitted INTEGER DEFAULT 0",
                 "feedback_payload TEXT",
                 "PRIMARY KEY (thread_id, message_id, feature_name)");

        // These first two indexes are queued here only; onUpgrade as shown creates neither of
        // these two names.
        addIndex("message_timestamp_index", "messages", "timestamp ASC", "latest_update_ts ASC");
        addIndex("messages_by_id_index", "messages", "message_id");

        addIndex("messages_thread_consumed_sender_index", "messages", "thread_id", "consumed", "sender");
        addIndex("messages_consumed_sender_subtype_index", "messages", "consumed", "sender", "sub_content_type");
        addIndex("messages_consumed_sender_index", "messages", "consumed", "sender");
        addIndex("messages_thread_timestamp_notification_index", "messages", "thread_id", "timestamp DESC", "notification_type");
        addIndex("messages_thread_timestamp_group_index", "messages", "thread_id", "timestamp DESC");
        addIndex("messages_sender_consumed_subtype_index", "messages", "sender", "consumed", "sub_content_type");
        addIndex("messages_content_type_thread_index", "messages", "content_type", "thread_id");
        addIndex("messages_read_index", "messages", "read");
        addIndex("messages_delivered_index", "messages", "delivered");
        addIndex("messages_hidden_timestamp_index", "messages", "hidden", "timestamp DESC");

        addIndex("profile_id_by_index", "profiles", "username");
        addIndex("profile_firstname_index", "profiles", "first");
        addIndex("profile_lastname_index", "profiles", "last");
        addIndex("profile_email_index", "profiles", "email");
        addIndex("profile_type_index", "profiles", "type");
        addIndex("profile_last_update_index", "profiles", "latest_update_ts");
        addIndex("profile_username_firstname_index", "profiles", "username", "first");

        addIndex("conversation_index", "conversations", "thread_id");
        addIndex("conversation_latest_timestamp_index", "conversations", "latest_timestamp DESC");
        addIndex("conversation_tags_index", "conversations", "tags");
        addIndex("conversation_creator_index", "conversations", "creator");
        addIndex("conversation_admincontrol_index", "conversations", "admincontrol");
        addIndex("conversation_private_index", "conversations", "is_private");
        addIndex("conversation_teams_index", "conversations", "teams");
        addIndex("conversation_timestamp_thread_index", "conversations", "latest_timestamp DESC", "thread_id");

        addIndex("dropbox_terminal_index", "dropbox", "client_state_is_terminal");
        addIndex("dropbox_message_id_index", "dropbox", "message_id");
        addIndex("dropbox_rowid_index", "dropbox", "rowid");
        addIndex("dropbox_content_type_index", "dropbox", "content_type");
        addIndex("dropbox_content_type_message_id_index", "dropbox", "content_type", "message_id");

        // Runs the queued statements; this is the step that actually writes the schema, apart from
        // the single-argument addTable calls above.
        createTables();
    }


    /*========================================
     *              Accessors
     *========================================*/

    @WorkerThread
    public Cursor query(String query, ArrayList<String> args)
    {
        // An empty list gives an empty array, which rawQuery accepts for a query with no ?
        // placeholders.
        String[] array = new String[args.size()];
        array = args.toArray(array);

        return db.rawQuery(query, array);
    }


    @Override
    public String simpleQueryString(String query)
    {
        // Compiles the SQL each call; simpleQueryForString returns the first column of the first
        // row and throws SQLiteDoneException when there is no row.
        SQLiteStatement stmt = db.compileStatement(query);
        try
        {
            return stmt.simpleQueryForString();
        }
        finally
        {
            // Closed in finally so the compiled statement is released even when the query throws.
            stmt.close();
        }
    }


    @SuppressWarnings("all")
    @Override
    @WorkerThread
    public Cursor query(String query, String ... args)
    {
        // With no args the varargs array is empty, which is how createTables and getCount call it.
        return db.rawQuery(query, args);
    }


    public void execSQLSync(String stmt)
    {
        // Runs at once on the caller's thread, unlike execSQL, which queues through the Batcher.
        db.execSQL(stmt);
    }


    public long replace(String table, ContentValues values)
    {
        // SQLiteDatabase.replace deletes any row that conflicts on a unique key, inserts the new
        // one, and returns the new row id or -1 on error.
        return db.replace(table, null, values);
    }

    /*========================================
     *              Modifiers
     *========================================*/

    public void execSQL(String stmt)
    {
        // Queues with no completion callback.
        execSQL(stmt, null);
    }

    public void execSQL(String stmt, Batcher.DBCompletion completion)
    {
        batcher.newExecSQLRequest(stmt, completion);
    }

    public void insertIntoTable(String table, ContentValues values)
    {
        insertIntoTable(table, values, null);
    }


    @WorkerThread
    public void insertIntoTableSync(String table, ContentValues values)
    {
        // Throws on any failure, including a primary-key conflict, instead of returning -1.
        db.insertOrThrow(table, null, values);
    }


    /**
     * An empty ContentValues queues nothing, and the completion, if given, is not called.
     */
    public void insertIntoTable(String table, ContentValues values, Batcher.DBCompletion completion)
    {
        if (values.size() > 0)
        {
            // Removes _id from the caller's own ContentValues, so the object passed in is changed.
            if (values.containsKey("_id"))
            {
                values.remove("_id");
            }

            batcher.newInsertRequest(table, values, completion);
        }
    }


    @WorkerThread
    public void bulkInsertIntoTable(String table, List<ContentValues> valuesList, Batcher.DBCompletion completion)
    {
        // A null or empty list queues nothing; in that case a non-null completion is run directly
        // with the arguments 0 and 1.
        if (valuesList != null && !valuesList.isEmpty())
        {
            for (ContentValues values : valuesList)
            {
                // Each row's _id is removed in place before the whole list is handed to the
                // Batcher.
                if (values.containsKey("_id"))
                {
                    values.remove("_id");
                }
            }

            batcher.newBulkInsertRequest(table, valuesList, completion);
        }
        else if (completion != null)
        {
            completion.run(0, 1);
        }
    }


    @Override
    @WorkerThread
    public int deleteFromTableSync(String table, String whereClause, String[] args)
    {
        // Returns the number of rows removed; a null whereClause removes every row.
        return db.delete(table, whereClause, args);
    }


    @WorkerThread
    public void deleteFromTableSync(String table, String whereClause)
    {
        // Same as the three-argument form without where arguments and without returning the count.
        db.delete(table, whereClause, null);
    }


    @Override
    public void deleteFromTable(String table, String whereClause)
    {
        deleteFromTable(table, whereClause, null);
    }

    /**
     * Builds the statement text and queues it. For example, table messages with clause
     * thread_id='a' gives DELETE FROM messages WHERE thread_id='a'; and an empty clause gives
     * DELETE FROM messages; which removes every row.
     */
    public void deleteFromTable(String table, String whereClause, Batcher.DBCompletion completion)
    {
        StringBuilder builder;

        if (whereClause.length() != 0)
            builder = new StringBuilder("DELETE FROM ").append(table).append(" WHERE ").append(whereClause).append(';');
        else
            builder = new StringBuilder("DELETE FROM ").append(table).append(';');

        batcher.newExecSQLRequest(builder.toString(), completion);
    }

    /**
     * Tries an insert first and falls back to an update. It returns 1 when the insert succeeds, 2
     * when the insert throws and the update changes at least one row, and -1 when both change
     * nothing.
     */
    @Override
    @WorkerThread
    public int insertOrUpdateTableSync(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        try
        {
            db.insertOrThrow(table, null, values);
            return 1;
        }
        catch (SQLException ignored)
        {
        }

        int result = db.update(table, values, whereClause, whereArgs);

        if (result > 0)
        {
            return 2;
        }

        return -1;
    }


    @Override
    public void insertOrUpdateTable(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        insertOrUpdateTable(table, values, whereClause, whereArgs, null);
    }


    @Override
    public void insertOrUpdateTable(String table, ContentValues values, String whereClause, String[] whereArgs, Batcher.DBCompletion completion)
    {
        // Empty values queue nothing and the completion is not called, matching insertIntoTable.
        if(values.size() > 0)
        {
            if (values.containsKey("_id"))
            {
                values.remove("_id");
            }

            batcher.newInsertOrUpdateRequest(table, values, whereClause, whereArgs, completion);
        }
    }


    @Override
    public void updateTable(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        updateTable(table, values, whereClause, whereArgs, null);
    }

    public void updateTable(String table, ContentValues values, String whereClause, String[] whereArgs, Batcher.DBCompletion completion)
    {
        // Unlike the insert paths there is no size check, so empty values are still queued.
        if (values.containsKey("_id"))
        {
            values.remove("_id");
        }

        batcher.newUpdateRequest(table, values, whereClause, whereArgs, completion);
    }


    @Override
    @WorkerThread
    public int updateTableSync(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        // Returns the number of rows changed, which is 0 when the where clause matches nothing.
        return db.update(table, values, whereClause, whereArgs);
    }


    /*========================================
     *              Count
     *========================================*/

    @WorkerThread
    public int getCount(String table)
    {
        // For table messages this runs SELECT COUNT(*) FROM messages; and returns the single value
        // read.
        Cursor cursor = query("SELECT COUNT(*) FROM " + table + ";");

        try
        {
            // COUNT(*) always yields one row, but a cursor with no first row still returns 0
            // instead of failing.
            if (!cursor.moveToFirst())
            {
                return 0;
            }

            return cursor.getInt(0);
        }
        finally
        {
            cursor.close();
        }
    }


    @WorkerThread
    public int getCount(String table, String whereClause)
    {
        // For table messages and clause read = 0 the text is SELECT COUNT(*) FROM messages WHERE
        // read = 0; the clause is inserted as given.
        Cursor cursor = query("SELECT COUNT(*) FROM " + table + " WHERE " + whereClause + ";");

        try
        {
            if (!cursor.moveToFirst())
            {
                return 0;
            }

            return cursor.getInt(0);
        }
        finally
        {
            cursor.close();
        }
    }

    //region Accessors

    public SQLiteDatabase getSQLiteDb()
    {
        // Returns the shared connection itself, so callers write through the same handle as the
        // Sync methods.
        return this.db;
    }

    /**
     * True only if this process started upgrading a database from version 2 or below.
     */
    public boolean isOldClientForUpgrade()
    {
        return oldClientForUpgrade;
    }

    //endregion

    private static class ImageDataModifier implements DataModifier
    {
        /**
         * Holds the cache directory path as bytes so each blob can be compared byte by byte
         * without building a String first.
         */
        private final byte[] glideCacheDirPathBytes;

        public ImageDataModifier()
        {
            // Computed once per modifier; the path comes from the image file cache of the
            // application context.
            String imageCacheString = BasicMessagingDefaultImpl.getFilePathForMediaUpload(ImageCache.getFileCache(LanvodexApplication.getContext()));
            // getBytes uses the platform default charset, which matches the new String(binaryData)
            // decoding in getContentValues.
            glideCacheDirPathBytes = imageCacheString.getBytes();
        }

        @Override
        public ContentValues getContentValues(byte[] binaryData)
        {
            // Rows whose blob does not begin with the cache path get empty values, which
            // writeDataToDB skips, so their binary_data stays as it was.
            final ContentValues contentValues = new ContentValues();
            if (isValidFilePathString(binaryData))
            {
                // For a cache path P, a blob holding the bytes of P followed by a file name is
                // decoded back to that full path string.
                final String filePath = new String(binaryData);
                contentValues.put("streaming_file_path", filePath);
                // The null is cast to byte[] so the ContentValues byte-array overload is chosen,
                // which stores SQL NULL.
                contentValues.put("binary_data", (byte[]) null);
            }

            return contentValues;
        }

        // true when the data starts with the image cache directory path
        private boolean isValidFilePathString(byte[] binaryData)
        {
            // A null blob or one shorter than the prefix cannot start with it, so it is rejected
            // before the loop reads any byte.
            if (binaryData == null || binaryData.length < glideCacheDirPathBytes.length)
            {
                return false;
            }
            for(int i = 0; i < glideCacheDirPathBytes.length; i++)
            {
                if (binaryData[i] != glideCacheDirPathBytes[i])
                {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Used by moveVideoFilePathData for rows whose content type is VIDEO.
     */
    private static class VideoDataModifier implements DataModifier
    {
        @Override
        public ContentValues getContentValues(byte[] binaryData)
        {
            // Every blob is taken as a file path in the default charset. binary_data is then
            // cleared to NULL. A null blob yields empty ContentValues.
            if (binaryData == null)
            {
                return new ContentValues();
            }
            final String filePath = new String(binaryData);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("streaming_file_path", filePath);
            contentValues.put("binary_data", (byte[]) null);

            return contentValues;
        }
    }

    /**
     * Returns the columns to write for one dropbox row from its current blob; an empty result
     * tells writeDataToDB to leave that row unchanged.
     */
    private interface DataModifier
    {
        ContentValues getContentValues(byte[] binaryData);
    }

}
