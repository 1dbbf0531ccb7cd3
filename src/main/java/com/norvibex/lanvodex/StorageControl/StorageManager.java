/*
 * Keeps one storage client per data type and drives expiry-based cleanup of stored messages. The
 * expiry cutoff, in seconds, lives in mDataExpiryTime and is persisted as JSON in the misc table;
 * storeDataExpiryDate only moves it forward, and getDataExpiryDate loads it lazily.
 * executeDataCleanup builds a Bundle and passes it to removeData, which deletes older rows from
 * the messages table asynchronously. When the delete reports success, DBCleanupHelper calls
 * scheduleCleanup so the registered clients purge their own data with that same Bundle. A
 * two-thread scheduled executor runs tasks given to executeTask and executeReccuringCleanup.
 */
package com.norvibex.lanvodex.StorageControl;

import static com.norvibex.lanvodex.StorageControl.STORAGE_TYPES.DATA_TYPE_ALL;
import static com.norvibex.lanvodex.StorageControl.STORAGE_TYPES.DATA_TYPE_AUDIO;
import static com.norvibex.lanvodex.StorageControl.STORAGE_TYPES.DATA_TYPE_IMAGE;
import static com.norvibex.lanvodex.StorageControl.STORAGE_TYPES.DATA_TYPE_TEXT;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class keeps track of the registered storage caches and of the data retention (expiry) settings.
 */

public class StorageManager implements StorageInterface {
    public static final long BYTES_TO_MB = 1024l * 1024;
    /**
     * 30 days in seconds, 2,592,000, matching the seconds unit of mDataExpiryTime.
     */
    private static final double DAYS_30_SECS = 86400d * 30;
    static final RVLog logger = new RVLog("StorageManager");
    private static StorageManager singleton = null;
    /**
     * Expiry cutoff in seconds; -1 means not yet loaded or cleared, and getDataExpiryDate reports
     * any negative value as 0.
     */
    private double mDataExpiryTime = -1;
    /**
     * The cutoff used by the last delete; it stays -1 until removeData first runs, and while it is
     * -1 executeDataCleanup always proceeds.
     */
    private double lastCleanupTime = -1;
    /**
     * When true, storeDataExpiryDate, removeData and debugDataRetention do nothing, and
     * getDataExpiryDate reports 0.
     */
    private boolean turnDataRetentionOff = false;
    /**
     * One client per type; ConcurrentHashMap lets registration and purge lookups happen from
     * different threads.
     */
    private Map<STORAGE_TYPES, AbstractStorageClientClasses> storageMap = new ConcurrentHashMap<>();
    private ScheduledExecutorService genPurposeExecutor = Executors.newScheduledThreadPool(2);

    public static StorageManager getInstance() {
        if (singleton == null)
            singleton = new StorageManager();
        return singleton;
    }

    private StorageManager() {

    }

    public void registerStorageCache(STORAGE_TYPES cacheType, AbstractStorageClientClasses element) {
        // DATA_TYPE_ALL is reserved for addressing every client and cannot be a registration key;
        // a null client is ignored.
        if (checkIfSetToAll(cacheType)) {
            if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
            }
            return;
        }
        if (element != null) {
            storageMap.put(cacheType, element);
        }
    }

    public void unregisterStorageCache(STORAGE_TYPES cacheType) {
        // Unregistering DATA_TYPE_ALL removes every client.
        if (cacheType == DATA_TYPE_ALL)
            storageMap.clear();
        else
            storageMap.remove(cacheType);
    }

    private void removeData(STORAGE_TYPES cacheType, Bundle params) {
        // fire and forget delete of expired messages; the caches are purged once it completes
        if (params != null && cacheType != null && !turnDataRetentionOff) {
            if (Debug.SessionManager.logLevel >= Debug.Level.DEBUG) {
            }
            // For DATA_TYPE_ALL the clause lists text, image and audio plus audio update and
            // participant change rows; otherwise it lists only the given type. Rows of the
            // WelcomeLite thread are never deleted. The double cutoff is appended via
            // Double.toString, so values of 10^7 and above appear in E notation, e.g. 1.7E9.
            String toBeDeleted = "content_type IN " +
                    (cacheType == DATA_TYPE_ALL ? "('" + DATA_TYPE_AUDIO.dataTypeName + "','"
                                    + DATA_TYPE_IMAGE.dataTypeName + "', '" + DATA_TYPE_TEXT.dataTypeName + "', '" + MessageHeader.CONTENT_TYPES.AUDIO_UPDATE.toString()
                                    + "', '" + MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.toString()
                                    + "', '" + MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT.toString() + "')"
                            : "('" + cacheType.dataTypeName + "')")
                    + " AND timestamp < "
                    + mDataExpiryTime + " AND thread_id!='WelcomeLite'";
            // Recorded before the delete completes, so executeDataCleanup skips further runs until
            // the expiry date moves past this value, even if the delete fails.
            lastCleanupTime = mDataExpiryTime;

            RVDB.getInstance().deleteFromTable("messages", toBeDeleted, new DBCleanupHelper(cacheType, params));
        } else if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
        }
    }

    public Cursor debugDataRetention(String toBeDeleted) {
        if (turnDataRetentionOff)
            return null;
        if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
        }
        if (toBeDeleted == null) {
            // Without a clause, this matches the same types as a DATA_TYPE_ALL delete below the
            // current cutoff, but without the WelcomeLite exclusion.
            toBeDeleted = "content_type IN " +
                    "('" + DATA_TYPE_AUDIO.dataTypeName + "','"
                    + DATA_TYPE_IMAGE.dataTypeName + "', '" + DATA_TYPE_TEXT.dataTypeName + "', '" + MessageHeader.CONTENT_TYPES.AUDIO_UPDATE.toString()
                    + "', '" + MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.toString()
                    + "', '" + MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT.toString() + "')"
                    + " AND timestamp < "
                    + mDataExpiryTime;
        }
        // The constant 1 _id column gives the cursor the _id column that Android cursor adapters
        // require.
        String query = "SELECT 1 _id,* FROM messages"
                + " where " + toBeDeleted;
        Cursor cr = RVDB.getInstance().query(query);
        printCursor(cr);
        // The cursor is returned open and positioned at the first row; the caller must close it.
        return cr;
    }

    private void printCursor(Cursor cr) {
        if (cr != null) {
            for (cr.moveToFirst(); !cr.isAfterLast(); cr.moveToNext()) {
                if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
                }
            }
            if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
            }
            // Rewinds after the walk so the caller starts at the first row.
            cr.moveToFirst();
        } else {
            if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
            }
        }
    }

    public void cleanupCache(STORAGE_TYPES cacheType, Bundle params) {
        if (checkIfSetToAll(cacheType)) {
            if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
            }
            return;
        }
        // No client for the type means nothing to purge; purgeData's result is ignored.
        AbstractStorageClientClasses cacheElement = storageMap.get(cacheType);
        if (cacheElement == null) {
            return;
        }
        cacheElement.purgeData(params);

    }

    private boolean checkIfSetToAll(STORAGE_TYPES cacheType) {
        return DATA_TYPE_ALL == cacheType;
    }

    public void scheduleCleanup(STORAGE_TYPES cacheType, Bundle config) {
        if (checkIfSetToAll(cacheType)) {
            //schedule cleanup for all cache elements
            for (STORAGE_TYPES element : STORAGE_TYPES.values()) {
                AbstractStorageClientClasses cacheElement = storageMap.get(element);
                if (cacheElement != null)
                    cacheElement.purgeData(config);
            }
        } else {
            AbstractStorageClientClasses element = storageMap.get(cacheType);
            if (element != null)
                element.purgeData(config);
        }
    }

    public Future executeTask(Runnable r) {
        try {
            // Returns null instead of throwing when the executor refuses the task, so callers must
            // check for null.
            return genPurposeExecutor.submit(r);
        } catch (Exception ex) {
            if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
            }
            return null;
        }
    }

    /**
     * this method returns the default param bundle to diff cache owners
     *
     * @return the default purge parameters for the given storage type
     */
    public Bundle createDefaultParamsBundle(STORAGE_TYPES elementsType) {
        Bundle params = new Bundle();
        // Image clients are told to clear memory only; every other type gets an empty Bundle.
        switch (elementsType) {
            case DATA_TYPE_IMAGE:
                params.putInt(AbstractStorageClientClasses.REMOVE_FROM, AbstractStorageClientClasses.REMOVE_FROM_MEM);
                break;
            case DATA_TYPE_AUDIO:
            default:
                break;
        }
        return params;
    }

    public void executeReccuringCleanup(Runnable r, int ms) {
        try {
            // Runs r once after ms milliseconds; it repeats only if r schedules itself again.
            genPurposeExecutor.schedule(r, ms, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
            }
        }
    }

    /**
     * Accepts files last modified before a cutoff in epoch milliseconds; with isDir set, only
     * directories qualify. Example: a cutoff of 5,000 accepts a file modified at 4,999 and rejects
     * one at 5,000. File.lastModified returns 0 for a missing file, so such entries pass.
     */
    public static class MinAgeFilter implements FileFilter {

        private long minAge;
        private boolean isDir = false;

        public MinAgeFilter(long min) {
            minAge = min;
        }

        public MinAgeFilter(long min, boolean isDir) {
            minAge = min;
            this.isDir = isDir;
        }

        public boolean accept(File file) {
            if (isDir) {
                return (file.isDirectory() && file.lastModified() < minAge);
            } else
                return (file.lastModified() < minAge);

        }
    }

    @Override
    public void storeDataExpiryDate(double expiryTime, boolean isInMillis) {
        if (turnDataRetentionOff)
            return;
        // Zero and negative times are ignored, so this method can never clear the cutoff.
        if (expiryTime <= 0)
            return;
        // The cutoff only moves forward. For example, 1,500,000 ms becomes 1500 s and is stored
        // only if it is greater than the current value; while the cutoff is unloaded at -1, any
        // positive value passes.
        if (hasExpiryDateShifted(expiryTime, isInMillis)) {
            JSONObject object = new JSONObject();
            expiryTime = isInMillis ? expiryTime / 1000 : expiryTime;
            try {
                if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
                }
                object.put(EXPIRY_DATE_KEY, expiryTime);
                ContentValues values = new ContentValues();
                values.put("name", "data_expiry_date");
                values.put("json", object.toString());
                RVDB.getInstance().insertOrUpdateTable("misc", values, "name = 'data_expiry_date'", null);
            } catch (JSONException e) {
                if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
                }
            }
            // Memory is updated even when building the JSON threw, so the new cutoff holds in
            // memory without being persisted.
            mDataExpiryTime = expiryTime;
        }
    }

    @Override
    public double getDataExpiryDate() {
        if (turnDataRetentionOff)
            return 0;
        // Loads from the misc table only while the cached value is negative.
        if (mDataExpiryTime < 0) {
            Cursor dataExpiry = null;
            try {
                dataExpiry = RVDB.getInstance().query("SELECT json FROM misc WHERE name = 'data_expiry_date'");
                if (dataExpiry != null && dataExpiry.moveToFirst()) {
                    // Set to 0 before parsing so a present but malformed row yields 0 and is not
                    // queried again; a stored -1 from clearDataExpiryDate stays negative and is
                    // re-read on each call.
                    mDataExpiryTime = 0;
                    try {
                        JSONObject expiryTime = new JSONObject(dataExpiry.getString(dataExpiry.getColumnIndex("json")));
                        mDataExpiryTime = expiryTime.getDouble(EXPIRY_DATE_KEY);
                        if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
                        }
                    } catch (JSONException e) {
                        if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
                        }
                    }
                }
            } finally {
                if (dataExpiry != null)
                    dataExpiry.close();
            }
        }
        if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
        }
        return mDataExpiryTime < 0 ? 0 : mDataExpiryTime;
    }

    @Override
    public void clearDataExpiryDate() {
        mDataExpiryTime = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("name", "data_expiry_date");
            // Persists -1 so a later load also sees no cutoff; unlike storing, this ignores
            // turnDataRetentionOff.
            values.put("json", new JSONObject().put(EXPIRY_DATE_KEY, -1).toString());
            RVDB.getInstance().insertOrUpdateTable("misc", values, "name = ?", new String[]{"data_expiry_date"});
        } catch (JSONException e) {
            if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
            }
        }
    }

    @Override
    public boolean hasExpiryDateShifted(double expiryTime, boolean isInMillis) {
        // The local named now holds the converted expiryTime, not the clock. The comparison is
        // strict, so an equal value does not count as a shift.
        double now = isInMillis ? expiryTime / 1000 : expiryTime;
        return now > mDataExpiryTime;
    }

    private boolean isCleanupBehindSchedule(double expiryTime, boolean isInMillis) {
        double now = isInMillis ? expiryTime / 1000 : expiryTime;
        // True when the given time, in seconds after conversion, is strictly before the current
        // cutoff.
        return now < mDataExpiryTime;
    }

    @Override
    public void calculateAndStoreDefaultExpiryTime(double sinceTime, boolean isInMillis) {
        sinceTime = isInMillis ? sinceTime / 1000 : sinceTime;
        // Example: 3,000,000,000 ms becomes 3,000,000 s, and minus 2,592,000 gives 408,000 s,
        // which is stored if it moves the cutoff forward. A result of zero or less is ignored.
        storeDataExpiryDate(sinceTime - DAYS_30_SECS, false);
    }

    @Override
    public void executeDataCleanup(STORAGE_TYPES storageTypes) {
        // run only if no cleanup has happened yet or the last one is behind the expiry date
        if (lastCleanupTime < 0 || isCleanupBehindSchedule(lastCleanupTime, false)) {
            // These params pass unchanged through the delete to every purged client; TIMESTAMP
            // carries 30 days in milliseconds.
            Bundle params = new Bundle();
            params.putInt(AbstractStorageClientClasses.REMOVE_FROM, AbstractStorageClientClasses.REMOVE_ALL);
            params.putLong(AbstractStorageClientClasses.TIMESTAMP,
                    AbstractStorageClientClasses._30_DAYS);
            removeData(storageTypes, params);

        }

    }

    private class DBCleanupHelper implements Batcher.DBCompletion {
        private STORAGE_TYPES which;
        private Bundle args;

        DBCleanupHelper(STORAGE_TYPES cacheType, Bundle params) {
            which = cacheType;
            args = params;
        }

        @Override
        public void run(long requestId, int result) {
            // Forces REMOVE_ALL on the shared Bundle before the clients purge.
            args.putInt(AbstractStorageClientClasses.REMOVE_FROM, AbstractStorageClientClasses.REMOVE_ALL);
            scheduleCleanup(which, args);
        }

        @Override
        public void exception(long requestId, String errors) {
            if (Debug.SessionManager.logLevel >= Debug.Level.ERROR) {
            }
        }
    }
}
