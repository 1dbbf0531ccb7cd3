/*
 * Holds the keys and values of the purge Bundle that StorageManager hands to its clients, and lets
 * each client register itself under its own storage type.
 */
package com.norvibex.lanvodex.StorageControl;

import android.os.Bundle;

/**
 * Base class for caches that can be registered with the storage manager and asked to purge their data.
 */

public abstract class AbstractStorageClientClasses {
    public static final String REMOVE_FROM = "remove_from";
    public final static String TIMESTAMP = "timestamp";
    public final static long _24_HOURS = 1000l * 60 * 60 * 24;
    /**
     * The long literal keeps the product from overflowing: 2,592,000,000 ms exceeds
     * Integer.MAX_VALUE of 2,147,483,647.
     */
    public final static long _30_DAYS = 1000l * 60 * 60 * 24 * 30;
    public final static long IGNORE_TIMESTAMP_VALUE = 0l;
    public final static String APPLYCONDITIONS = "apply_conditions";
    public final static String MSG_ID = "msg_id";
    public final static String ARRAY_MSG_ID = "msg_ids";
    public final static String IMAGE_URL = "image_url";
    /**
     * REMOVE_FROM values sit just above REMOVAL_BASE: 3001, 3002 and 3003.
     */
    public final static int REMOVE_FROM_FS = 3001;
    public final static int REMOVE_FROM_MEM = 3002;
    public final static int REMOVE_ALL = 3003;
    static final int REMOVAL_BASE = 3000;
    public final static double DEFAULT_WARN_PERCENTAGE = 0.10;

    public void registerToStorageManager(StorageManager mgr) {
        // StorageManager ignores DATA_TYPE_ALL here and replaces any client already registered for
        // the same type.
        mgr.registerStorageCache(getStorageType(), this);
    }

    public void unregisterToStorageManager(StorageManager mgr) {
        mgr.unregisterStorageCache(getStorageType());
    }

    public abstract STORAGE_TYPES getStorageType();

    public abstract boolean purgeData(Bundle config);
}
