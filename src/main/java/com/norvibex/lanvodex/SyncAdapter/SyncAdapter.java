package com.norvibex.lanvodex.SyncAdapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.ParseException;
import android.os.Bundle;

import com.norvibex.lanvodex.Utils.Utils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final Context mContext;
    private Date mLastUpdated;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    /**
     * Syncs the matched Lanvodex users into the local contacts.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        try {
            // with no user ids, all users are synced
            String users = extras.getString("user_ids");

            // A missing or empty extra leaves userIds null; malformed JSON throws JSONException,
            // which is counted as a parse error, so nothing is written.
            JSONArray userIds = (users != null && users.length() > 0) ? new JSONArray(users) : null;

            List<User> contactList = ContactsHelper.getMatchedUsers(mContext, Utils.JSONArrayToStringArray(userIds));

            // Set before contacts are written, so it records when the write began.
            mLastUpdated = new Date();
            ContactsHelper.syncContacts(mContext, account.name, contactList);
        } catch (ParseException e) {
            syncResult.stats.numParseExceptions++;
        } catch (JSONException e) {
            syncResult.stats.numParseExceptions++;
        }
    }
}
