/*
 * Migrates the app's local SQLite data between schema versions. Identity keys stored under a bare
 * user_id are stored again under a Signal protocol address, built from that user_id and the device
 * id found in encryption_session. The encryption_session and signal_devices tables are rebuilt
 * with UNIQUE (user_id, device_id) and no primary key, and the messages table gains or loses
 * columns by passing its rows through messages_copy. Every rebuild runs in the same order: create
 * a copy table, copy rows into it, drop the original, then rename the copy or recreate the
 * original and copy back, so the rows sit in some table at each step. All work goes through the
 * RVDB given to the constructor, except the dummy-row seeding, which uses the RVDB singleton.
 */
package com.norvibex.lanvodex.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.Preferences.PreferencesManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.PerfUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.SQLUtils;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexIdentityKeyStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.SignalProtocolAddress;

public class MigrationUtils {

    private static RVLog logger = new RVLog("LanvodexSignalUtils");
    /**
     * Scratch table shared by both message-table rebuilds; each rebuild drops it first, so the
     * copy always starts empty.
     */
    private static final String MESSAGES_TABLE_COPY = "messages_copy";

    /**
     * Database handle used by every query and statement in this class except
     * addDummyValuesToMessageTableBeforeMigration.
     */
    private RVDB rvdb;

    public MigrationUtils(@NonNull RVDB rvdb) {
        this.rvdb = rvdb;
    }

    /**
     * Reads every identity_keys row into (user_id, key blob) pairs; buildQueryString with distinct
     * set and null columns yields SELECT DISTINCT * FROM identity_keys. A null cursor gives an
     * empty list, and an exception while reading clears the rows gathered so far, so the caller
     * gets either all rows or none.
     */
    private List<IdentityRow> getIdentityTableRows() {
        List<IdentityRow> identities = new ArrayList<>();

        String IDENTITY_TABLE = "identity_keys";

        String query = SQLiteQueryBuilder.buildQueryString(true,
                IDENTITY_TABLE, null, null, null, null, null, null);

        Cursor cursor = rvdb.query(query);

        if ( cursor == null ) return identities;

        try {
            while (cursor.moveToNext()) {

                String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                byte[] key = cursor.getBlob(cursor.getColumnIndex("identity_key"));

                identities.add(new IdentityRow(userId, key));
            }
        } catch (Exception e) {
            identities.clear();
        } finally {
            cursor.close();
        }
        return identities;
    }

    /**
     * Returns the device id of the first encryption_session row for this user_id, read by column
     * index. With no ORDER BY the row order is not fixed, so a user with several device rows
     * yields any one of them. A null cursor, no matching row or an exception while reading all
     * give null.
     */
    private String getDeviceIdForNameFromSessionTable(final String peerName) {
        String query = SQLiteQueryBuilder.buildQueryString(true, "encryption_session", null,
                " " + SQLUtils.createWhereClause("user_id", peerName),
                null, null, null, null);

        Cursor cursor = rvdb.query(query);
        if ( cursor == null ) return  null;

        try {
            if ( cursor.moveToFirst() ) {
                String deviceId = cursor.getString(DBConstants.E2E_KEY_SESSION_COLUMN_INDEX_DEVICE_ID); // 0 is name
                return  deviceId;
            }
        }
        catch (Exception  e) {
        }
        finally {
            cursor.close();
        }
        return null;
    }


    /**
     * Moves one identity key from its bare user_id row to the given address and returns the
     * address's string form. It returns null when a guard fails (null row, empty name, null key,
     * null or unnamed address) or when the blob does not decode as a key.
     */
    private String editIdentity(IdentityRow identityRow, SignalProtocolAddress signalProtocolAddress) {

        String peerNameAfterEdit = null;
        if ( identityRow != null &&
                !StringUtils.isEmpty(identityRow.deviceName) &&
                    identityRow.identityKey != null &&
                    signalProtocolAddress != null &&
                    !StringUtils.isEmpty(signalProtocolAddress.getName()) ) {

            final String IDENTITY_TABLE = "identity_keys";
            String[] whereArgs = {identityRow.deviceName};
            // Every row for this user_id is deleted before the new key is stored, so a blob that
            // fails to decode leaves no row for the name.
            rvdb.deleteFromTableSync(IDENTITY_TABLE,
                    "user_id =?",
                    whereArgs);

            try {

                // IdentityKey decodes the public key from the blob starting at offset 0 and throws
                // InvalidKeyException when it cannot.
                LanvodexIdentityKeyStore.storeNewIdentityKey(rvdb,
                        signalProtocolAddress, new IdentityKey(identityRow.identityKey, 0));

            }catch ( InvalidKeyException e ) {
                // Clearing the address is how a decode failure reaches the null return below.
                signalProtocolAddress = null;
            }

            if (signalProtocolAddress != null){
                // If storing the key under the new address succeeded, return that address
                peerNameAfterEdit = signalProtocolAddress.toString();
            }
        }

        return  peerNameAfterEdit;
    }

    /**
     * - Get all the rows from identity key table
     * - Each row has a deviceName and key(byte array)
     * - For every device name, we find its corresponding deviceId from the
     *   encryption_session table and store the identity key again under the
     *   signal protocol address built from both.
     * Returns null if the identity key table is empty; failed edits add a null entry.
     */
    public List<String> editIdentityKeyTableKeys() {
        List<String> editedUserNames = new ArrayList<>();
        List<IdentityRow> identityRows = getIdentityTableRows();
        if (identityRows == null || CollectionUtils.isEmpty(identityRows)) return null;

        for (IdentityRow identityRow : identityRows) {
            // Get deviceName
            String deviceName = identityRow.deviceName;

            // Get deviceId for this deviceName from encryption_session table
            String deviceId = getDeviceIdForNameFromSessionTable(deviceName);
            // Names with no session row are skipped and add nothing, so an empty list means
            // identity rows existed but none had a session; a user "bob" with device_id "3"
            // becomes address ("bob", 3). A device id that Integer.parseInt cannot read throws
            // NumberFormatException out of this method, with the edits made earlier in the loop
            // already written.
            if (StringUtils.isNotEmpty(deviceId)) {
                // Construct the signal protocol address
                SignalProtocolAddress signalProtocolAddress = new SignalProtocolAddress(deviceName, Integer.parseInt(deviceId));
                // edit identity key table
                String editedUserName = editIdentity(identityRow, signalProtocolAddress);
                editedUserNames.add(editedUserName);
            }
        }

        return editedUserNames;
    }


    /**
     * Rebuilds encryption_session as user_id, device_id NOT NULL and session, with UNIQUE
     * (user_id, device_id), and keeps the rows. It returns false if any step throws SQLException,
     * and other exception types pass to the caller. A failure after the drop leaves the rows only
     * in encryption_session_copy.
     */
    public boolean removePrimarykeyConstraintFromSessionTable() {
        boolean status = true;
        try {
            final String SESSION_TABLE_COPY = "encryption_session_copy";
            rvdb.addTable("encryption_session_copy (user_id TEXT , device_id TEXT NOT NULL, session BLOB, UNIQUE (user_id,device_id) )");

            String copyAllColumnsToTempTable = String.format("INSERT INTO %s (%s, %s, %s )    SELECT %s, %s, %s FROM %s;",
                    SESSION_TABLE_COPY,
                    "user_id",
                    "device_id",
                    "session",
                    "user_id",
                    "device_id",
                    "session",
                    "encryption_session"
            );

            // Columns are named on both sides, so the copy works wherever these three columns sit
            // in the old table.
            rvdb.execSQLSync(copyAllColumnsToTempTable);

            // The drop comes only after the copy, so the original rows still exist if the copy
            // throws.
            rvdb.execSQLSync("DROP TABLE IF EXISTS encryption_session;");

            final String RENAME_BAK_TABLE = String.format("ALTER TABLE %s RENAME TO %s;",
                    SESSION_TABLE_COPY,
                    "encryption_session");

            // The rename gives the rebuilt table the original name, so existing reads of
            // encryption_session find the new definition.
            rvdb.execSQLSync(RENAME_BAK_TABLE);

        } catch (SQLException e) {
            status = false;

        }
        return status;
    }

    /**
     * Same copy, drop and rename rebuild for signal_devices with user_id, device_id, added_ts and
     * modified_ts, whose timestamps default to -1. Unlike the session rebuild, a SQLException is
     * also sent to ErrorReporter before false is returned.
     */
    public boolean removePrimarykeyConstraintFromSignalDeviceTable() {
        boolean status = false;
        try {
            final String SIGNAL_DEVICE_TABLE_COPY = "signal_devices_copy";

            // Set before the first step, so reaching the end without a SQLException returns true.
            status = true;
            rvdb.addTable("signal_devices_copy (user_id TEXT NOT NULL, device_id TEXT NOT NULL, added_ts INTEGER DEFAULT -1, modified_ts INTEGER DEFAULT -1, UNIQUE (user_id,device_id) )");

            String copyAllColumnsToTempTable = String.format("INSERT INTO %s (%s, %s, %s, %s )    SELECT %s, %s, %s, %s FROM %s;",
                    SIGNAL_DEVICE_TABLE_COPY,
                    "user_id",
                    "device_id",
                    "added_ts",
                    "modified_ts",
                    "user_id",
                    "device_id",
                    "added_ts",
                    "modified_ts",
                    "signal_devices"
            );
            rvdb.execSQLSync(copyAllColumnsToTempTable);

            rvdb.execSQLSync("DROP TABLE IF EXISTS signal_devices;");

            final String RENAME_BAK_TABLE = String.format("ALTER TABLE %s RENAME TO %s;",
                    SIGNAL_DEVICE_TABLE_COPY,
                    "signal_devices");

            rvdb.execSQLSync(RENAME_BAK_TABLE);

        } catch (SQLException e) {
            ErrorReporter.report(e);
            status = false;
        }

        return status;
    }

    /**
     * Rebuilds messages with a sender_name column. All rows are copied into messages_copy,
     * messages is dropped and recreated from the same FIELDS, and the rows are copied back.
     * Nothing here catches, so an exception stops the sequence at that step and reaches
     * addSenderNameToMessageTable.
     */
    private void runQueryToAddColumnToMessagesTable() {
        rvdb.execSQLSync("DROP TABLE  IF EXISTS " + MESSAGES_TABLE_COPY + " ;");

        // The copy and the final table are both built from this list, where sender_name sits
        // between body_thumb_sha256 and notification_type.
        String FIELDS[] = {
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
                "notification_type TEXT DEFAULT ' '"
        };

        String tempCreateStatement = rvdb.getTemporaryCreateStatement(MESSAGES_TABLE_COPY, FIELDS);
        rvdb.execSQLSync(tempCreateStatement);

        // INSERT ... SELECT * matches columns by position, not by name.
        rvdb.execSQLSync("INSERT INTO " + MESSAGES_TABLE_COPY + " SELECT *  FROM messages" + ";");

        // messages is dropped only after its rows are in the copy.
        rvdb.execSQLSync("DROP TABLE  IF EXISTS messages ;");

        // Building messages from the same FIELDS as the copy lets the copy-back below line up
        // column for column.
        String COPY_MESSAGE_TABLE = rvdb.getCreateStatement("messages", FIELDS);

        rvdb.execSQLSync(COPY_MESSAGE_TABLE);

        // messages_copy stays in place afterwards; the next rebuild drops it first.
        rvdb.execSQLSync("INSERT INTO messages SELECT *  FROM " + MESSAGES_TABLE_COPY + ";");
    }

    /**
     * Times the rebuild with SystemClock.elapsedRealtime, which is monotonic and counts deep
     * sleep, and passes the milliseconds to PerfUtils only if every step finished. Any exception
     * goes to ErrorReporter and is not rethrown, so callers cannot tell success from failure.
     */
    public void addSenderNameToMessageTable() {

        try {
            long start_time = SystemClock.elapsedRealtime();

            runQueryToAddColumnToMessagesTable();

            long timeTaken = SystemClock.elapsedRealtime() - start_time;
            PerfUtils.addTimeTakenForMigration(timeTaken);

        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Copies messages into messages_copy through an explicit column list that leaves out
     * sender_name, drops messages, then recreates it from a shorter definition with neither
     * sender_name nor notification_type before copying the rows back.
     */
    private void runQueryToRemoveColumnToMessagesTable() {
        rvdb.execSQLSync("DROP TABLE  IF EXISTS " + MESSAGES_TABLE_COPY + " ;");

        // Definitions for the copy table: the add-column list without sender_name.
        String FIELDS[] = {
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
                "notification_type TEXT DEFAULT ' '"
        };

        String tempCreateStatement = rvdb.getTemporaryCreateStatement(MESSAGES_TABLE_COPY, FIELDS);
        rvdb.execSQLSync(tempCreateStatement);

        String COPY_MESSAGE_TABLE = "INSERT INTO " + MESSAGES_TABLE_COPY + " SELECT " +
                "message_id ," +
                "thread_id ," +
                "timestamp ," +
                "sender ," +
                "body ," +
                "alt_text ," +
                "consumed ," +
                "hidden ," +
                "duration_ms ," +
                "duration_bytes ," +
                "refers_to ," +
                "mix_info ," +
                "tags ," +
                "latest_update_ts ," +
                "posted_time ," +
                "content_type ," +
                "sub_content_type ," +
                "talk_mode ," +
                "ui_cell_height ," +
                "geo ," +
                "download_status ," +
                "upload_status ," +
                "read ," +
                "delivered ," +
                "readers ," +
                "deliveries ," +
                "toa ," +
                "revox_message_id ," +
                "revox_json ," +
                "content_json ," +
                "recall_json ," +
                "mentions ," +
                "likes ," +
                "content_id ," +
                "body_key ," +
                "body_iv ," +
                "body_hmac_key ," +
                "msg_decr_failed ," +
                "body_sha256 ," +
                "body_thumb_sha256 " +
                "notification_type " +
                "  FROM messages" + ";";
        // Copy all the data to new temp table
        rvdb.execSQLSync(COPY_MESSAGE_TABLE);

        // Delete the existing messages table
        rvdb.execSQLSync("DROP TABLE  IF EXISTS messages ;");

        // Create a new messages table but this time modify columns for messages table
        FIELDS = new String[]{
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
                "body_thumb_sha256 TEXT DEFAULT ''"
        };


        tempCreateStatement = rvdb.getCreateStatement("messages", FIELDS);
        rvdb.execSQLSync(tempCreateStatement);

        // Copy all values from messages_copy to messages table
        String RESTORE_ALL_TABLE_VALUES = "INSERT INTO messages SELECT *  FROM " + MESSAGES_TABLE_COPY + ";";
        rvdb.execSQLSync(RESTORE_ALL_TABLE_VALUES);
    }

    /**
     * Runs the removal rebuild. Any exception is reported through ErrorReporter and swallowed, and
     * unlike the add path no timing is recorded.
     */
    public void removeSenderNameFromMessageTable() {

        try {
            runQueryToRemoveColumnToMessagesTable();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Seeds messages with 10000 test rows. message_id is the loop index as text ("0" to "9999")
     * and posted_time is the index plus 1212 (x = 5 gives "1217"), while every row shares one
     * thread_id and sender. Each write is keyed by message_id = ?, so a second run targets the
     * same ids; nothing here catches exceptions.
     */
    public void addDummyValuesToMessageTableBeforeMigration() {
        for (int x = 0; x < 10000; x++) {
            ContentValues cv = new ContentValues();
            cv.put("content_type", "text");
            cv.put("message_id", String.valueOf(x));
            cv.put("posted_time", String.valueOf(x + 1212));
            cv.put("thread_id", "HL_p._.lanvodex.1516096917715.21854406_alex.sample.lanvodex.1497311696930.00377664");
            cv.put("sender", "alex.sample.lanvodex.1497311696930.00377664");
            String[] where = new String[]{String.valueOf(x)};
            RVDB.getInstance().insertOrUpdateTableSync("messages", cv, "message_id = ?", where);
        }
    }

    /**
     * Reads only the cursor's column names, so an empty table still answers correctly. Any
     * exception, including a missing table or a null cursor from rvdb.query, gives false, so false
     * cannot distinguish an absent column from a table that could not be read.
     */
    public boolean columnExistsInTable(String tableName, String columnToCheck) {
        Cursor cursor = null;
        try {
            // query no rows, only the column names are needed
            cursor = rvdb.query("SELECT * FROM " + tableName + " LIMIT 0");

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            if (cursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) {
            // something went wrong. Missing the database? The table?
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Stores false under notif_run_in_bg through writeBooleanSync on a PreferencesManager built
     * over this database.
     */
    public void turnOffBackgroundNotificationService() {
        new PreferencesManager(rvdb).writeBooleanSync("notif_run_in_bg", false);
    }

    public void transferExistingPersistentJobsToNewJobScheduler() {
    }

    /**
     * One identity_keys row: user_id, held as deviceName, and the key blob, kept by reference
     * without copying.
     */
    private static class IdentityRow {
        public String deviceName;
        public byte[] identityKey;

        public IdentityRow(String user, byte[] blob) {
            deviceName = user;
            identityKey = blob;
        }
    }
}
