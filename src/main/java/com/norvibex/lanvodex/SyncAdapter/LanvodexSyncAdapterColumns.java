/*
 * Names the custom profile MIME type and gives Lanvodex meanings to the generic Data sync and data
 * columns: ContactsHelper reads the username from SYNC1 and matches profiles by DATA1.
 */
package com.norvibex.lanvodex.SyncAdapter;

import android.provider.ContactsContract;

public interface LanvodexSyncAdapterColumns {

    /** MIME type for the profile data item */
    public static final String MIME_PROFILE = "vnd.android.cursor.item/vnd.lanvodex.profile";

    // sync adapter columns
    public static final String DATA_USERNAME = ContactsContract.Data.SYNC1;
    /**
     * Match code and match text are kept in the sync columns SYNC2 and SYNC3.
     */
    public static final String DATA_MATCHED_BY = ContactsContract.Data.SYNC2;
    public static final String DATA_MATCHED_BY_DATA = ContactsContract.Data.SYNC3;

    // Data columns
    public static final String DATA_PID = ContactsContract.Data.DATA1;
    public static final String DATA_SUMMARY = ContactsContract.Data.DATA2;
    public static final String DATA_DETAIL = ContactsContract.Data.DATA3;


}
