/*
 * Declares what a storage helper must offer so a StorageManager can register it, unregister it and
 * ask it to purge data described by a Bundle. It also holds the Bundle keys and numeric codes that
 * helpers and callers share.
 */
package com.norvibex.lanvodex.StorageControl;

import android.os.Bundle;

public interface StorageManagerHelperInterface
{
	public void registerToStorageManager(StorageManager manager);

	public void unregisterToStorageManager(StorageManager manager);

	public boolean purgeData(Bundle bundle);

	public STORAGE_TYPES getStorageType();

	public static final String TIMESTAMP = "timestamp";

	public static final String ARRAY_MSG_ID = "msg_ids";

	public static final String REMOVE_FROM = "remove_from";

	public static final String APPLYCONDITIONS = "apply_conditions";

	public static final String MSG_ID = "msg_id";

	public static final String IMAGE_URL = "image_url";

	public static final int IGNORE_TIMESTAMP_VALUE = 0;
	// 3000 for removal
	public static final int REMOVAL_BASE = 3000;
	
	/**
	 * Removal targets sit just above REMOVAL_BASE: 3001 for the file system, 3002 for memory and
	 * 3003 for both.
	 */
	public static final int REMOVE_FROM_FS = REMOVAL_BASE + 1;
	
	public static final int REMOVE_FROM_MEM = REMOVAL_BASE + 2;
	
	public static final int REMOVE_ALL = REMOVAL_BASE + 3;
	
	/**
	 * Both hour constants are in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000 and twice that is
	 * 172,800,000, well inside int range.
	 */
	public static final int _24_HOURS = 1000 * 60
	                                  * 60 * 24;
	
	public static final int _48_HOURS = 1000 * 60
		* 60 * 48;
	
	public static final double DEFAULT_WARN_PERCENTAGE = 0.1;
	
}
