/*
 * Keeps app preferences as string key/value rows in the prefs table, reached through rvdb, in
 * place of Android SharedPreferences files. Typed read and write helpers turn values into strings
 * and back, and route them through read, write or writeSync. At startup, migratePrefsIfNecessary
 * copies the old pref files into the table once, guarded by a marker row, and then adds defaults
 * for keys that are still absent. write uses the insertOrUpdateTable call that takes a completion,
 * while writeSync, remove and the migration marker use the synchronous calls.
 */
package com.norvibex.lanvodex.Preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.DBConstants;
import com.norvibex.lanvodex.DB.RVDBInterface;
import com.norvibex.lanvodex.System.LanvodexApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PreferencesManager {
    /**
     * Database handle used by every query, write and delete here; it is supplied by the caller and
     * not reassigned in this class.
     */
    private RVDBInterface rvdb;

    public PreferencesManager(RVDBInterface rvdb) {
        this.rvdb = rvdb;
    }

    public void migratePrefsIfNecessary() {
        String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s ='%s';",
                        "value",
                        "prefs",
                        "key",
                        "_migrated_to_db" );

        Cursor c = rvdb.query(sql);
        // If the cursor is null, migration is skipped, but defaults are still filled in below.
        if(c != null) {
            if(!c.moveToFirst()) {
                // The marker row is missing, so prefs still live in the pref files.
                migratePrefFilesToDB();
            }
            c.close();
        }
        // Runs on every call, so keys added to Preferences.defaultMap later still get a row after
        // migration has finished.
        addMissingKeysDefaultValue();
    }

    /**
     * Deletes synchronously; a null or empty key is ignored.
     */
    public void remove(String key){
        if(   key != null
                && key.length() > 0) {

            String whereClause = "key =?";
            String[] whereArgs = { key };
            rvdb.deleteFromTableSync("prefs", whereClause, whereArgs);
        }
    }
    public String read(String key){
        String value = null;
        if(   key != null
                && key.length() > 0) {
            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ?;", "prefs", "key");
            Cursor c = rvdb.query(sql, key);
            if (c != null) {
                if (c.moveToFirst()) {
                    // SELECT * returns the whole row, so the value is taken by its column index;
                    // if several rows share the key, only the first is read.
                    value = c.getString(DBConstants.PREFS_COLUMN_INDEX_VALUE);
                }
                c.close();
            }
        }
        return value;
    }
    public Boolean readBoolean(String key){
        String value = read(key);
        if(value == null){
            return null;
        }
        // Boolean.valueOf returns true only for "true" in any letter case; any other stored text,
        // such as "yes", reads as false.
        return Boolean.valueOf(value);
    }

    public Integer readInt(String key){
        String value = read(key);
        if(value == null){
            return null;
        }
        // Throws NumberFormatException when the stored text is not a decimal int, such as "1.5" or
        // "abc"; readLong behaves the same way.
        return Integer.valueOf(value);
    }

    public Long readLong(String key){
        String value = read(key);
        if(value == null){
            return null;
        }
        return Long.valueOf(value);
    }

    /**
     * Upserts the row that matches key; a null value or an empty key is ignored, and rvdb is then
     * never called. dbCompletion may be null, which is what insertPrefMap passes.
     */
    public void write(String key, String value, Batcher.DBCompletion dbCompletion) {
        if ((key != null && key.length() > 0)
                && (value != null)) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("key", key);
            insertValues.put("value", value);
            // category and sub_category are filled only for keys listed in the Preferences maps;
            // for other keys those columns are left out of the values.
            if(Preferences.categoryMap.containsKey(key)){
                String category = Preferences.categoryMap.get(key);
                insertValues.put("category", category);
            }
            if(Preferences.subCategoryMap.containsKey(key)){
                String subCategory = Preferences.subCategoryMap.get(key);
                insertValues.put("sub_category", subCategory);
            }
            String whereClause = "key =?";
            String[] whereArgs = { key };

            rvdb.insertOrUpdateTable(
                    "prefs",
                    insertValues,
                    whereClause,
                    whereArgs,
                    dbCompletion);
        }
    }
    public void writeBoolean(String key, boolean value, Batcher.DBCompletion dbCompletion) {
        write(key, String.valueOf(value), dbCompletion);
    }
    public void writeInt(String key, int value, Batcher.DBCompletion dbCompletion){
        write(key, String.valueOf(value), dbCompletion);
    }
    public void writeLong(String key, long value, Batcher.DBCompletion dbCompletion){
        write(key, String.valueOf(value), dbCompletion);
    }

    /**
     * Same upsert as write, but synchronous, and it never sets category or sub_category.
     */
    public void writeSync(String key, String value) {
        if ((key != null && key.length() > 0)
                && (value != null)) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("key", key);
            insertValues.put("value", value);
            String whereClause = "key =?";
            String[] whereArgs = { key };
            rvdb.insertOrUpdateTableSync(
                    "prefs",
                    insertValues,
                    whereClause,
                    whereArgs);
        }
    }
    public void writeBooleanSync(String key, boolean value) {
        writeSync(key, String.valueOf(value));
    }
    public void writeIntSync(String key, int value){
        writeSync(key, String.valueOf(value));
    }
    public void writeLongSync(String key, long value){
        writeSync(key, String.valueOf(value));
    }

    /**
     * Reads the default file, then setting_pref, then misc_pref, and inserts each file's entries
     * in turn.
     */
    private void migratePrefFilesToDB() {
        SharedPreferences _default_pref = PreferenceManager.getDefaultSharedPreferences(LanvodexApplication.getContext());
        SharedPreferences _setting_pref = LanvodexApplication.getContext().getSharedPreferences("setting_pref", Context.MODE_PRIVATE);
        SharedPreferences _misc_pref = LanvodexApplication.getContext().getSharedPreferences("misc_pref", Context.MODE_PRIVATE);

        // Each file has its own try, so an exception while reading or inserting one file still
        // lets the others be copied.
        try {
            Map<String, ?> allentries = _default_pref.getAll();
            insertPrefMap(allentries);
        } catch ( Exception e ) {}
        try {
            Map<String, ?> allentries = _setting_pref.getAll();
            insertPrefMap(allentries);
        } catch ( Exception e ) {}
        try {
            Map<String, ?> allentries = _misc_pref.getAll();
            insertPrefMap(allentries);
        } catch ( Exception e ) {}

        // Written synchronously, even when all three copies failed, so later starts find the
        // marker and skip migration.
        writeSync("_migrated_to_db", "yes");
    }
    private void insertPrefMap( Map<String, ?>  map ) {
        for (String key : map.keySet()) {
            // Only String, Integer, Long and Boolean values are written; other types, such as
            // Float or string sets, and null values are skipped.
            if ( map.get(key) instanceof String) {
                write( key, (String) map.get(key), null );
            } else if ( map.get(key) instanceof Integer) {
                writeInt( key, (Integer) map.get(key), null );
            } else if ( map.get(key) instanceof Long ) {
                writeLong( key, (Long) map.get(key), null );
            } else if ( map.get(key) instanceof Boolean ) {
                writeBoolean( key, (Boolean) map.get(key), null );
            }
        }
    }


    // Writes default values for prefs missing from the DB and returns those defaults.
    protected Map<String, String> addMissingKeysDefaultValue(){
        Map<String, String> itemDb = readAll();
        // Works on a copy, so removing stored keys leaves the shared defaultMap unchanged; for
        // example, defaults {a, b} with only a stored leave {b} to insert and return.
        Map itemMissing = new HashMap<>(Preferences.defaultMap);
        for(String key : itemDb.keySet()){
            itemMissing.remove(key);
        }
        insertPrefMap(itemMissing);
        return itemMissing;
    }

    public boolean contains(String key){
        boolean contains = false;
        if(   key != null
                && key.length() > 0) {
            String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ?;", "value", "prefs", "key");
            Cursor c = rvdb.query(sql, key);
            if (c != null) {
                // moveToFirst is true when at least one row exists for the key.
                contains = c.moveToFirst();
                c.close();
            }
        }
        return contains;
    }

    // accessLevel is not used in the query.
    public Map<String, String> readCategory(String category, String accessLevel){
        Map<String, String> result = new HashMap<>();
        String sql = String.format(Locale.US, "SELECT %s,%s FROM %s WHERE %s = ?;",
                "key",
                "value",
                "prefs",
                "category");
        Cursor c = rvdb.query(sql, category);
        if (c != null) {
            if(c.moveToFirst()) {
                while(c.isAfterLast() != true) {
                    // Indexes 0 and 1 follow the SELECT order of key and value; a later row with
                    // the same key overwrites an earlier one in the map.
                    result.put(c.getString(0),c.getString(1));
                    c.moveToNext();
                }
            }
            c.close();
        }
        return result;
    }
    public Map<String, String> readAll(){
        Map<String, String> result = new HashMap<>();
        String sql = "SELECT * FROM prefs";
        Cursor c = rvdb.query( sql );
        if (c != null) {
            if(c.moveToFirst()) {
                // The result is an empty map when the table has no rows or the query returns null.
                while(c.isAfterLast() != true) {
                    String key = c.getString(DBConstants.PREFS_COLUMN_INDEX_KEY);
                    String value = c.getString(DBConstants.PREFS_COLUMN_INDEX_VALUE);
                    result.put(key, value);
                    c.moveToNext();
                }
            }
            c.close();
        }
        return result;
    }
    public void clearAll(){
        rvdb.clearPrefs();
    }
}
