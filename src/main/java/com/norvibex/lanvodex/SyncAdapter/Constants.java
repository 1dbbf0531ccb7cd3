package com.norvibex.lanvodex.SyncAdapter;

import android.provider.ContactsContract;

public class Constants {

    // The authority for the sync adapter's content provider
    // Accounts
    public static final String ACCOUNT_AUTHORITY = ContactsContract.AUTHORITY;

    // An account type, in the form of a domain name
    public static final String LANVODEX_ACCOUNT_TYPE = "com.lanvodex.account";
    public static final String LANVODEX_TEAM_TYPE = "com.lanvodex.team";
    public static final String LANVODEX_OTHER_TYPE = "other";
    /**
     * Auth tokens share the account type string, so changing one changes the other.
     */
    public static final String AUTHTOKEN_TYPE = LANVODEX_ACCOUNT_TYPE;


}
