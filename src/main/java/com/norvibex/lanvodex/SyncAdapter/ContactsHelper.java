/*
 * Mirrors matched Lanvodex users into the Android contacts provider and maps contacts data back to
 * Lanvodex usernames. getMatchedUsers builds User objects from the app's own profile rows, then
 * sets how each one was matched from a JSON list. syncContacts takes such a list and, holding
 * sSyncLock, adds, updates or deletes raw contacts of the Lanvodex account type. All of those
 * writes are queued in one BatchOperation that is flushed in chunks. Raw contacts are found by the
 * username stored in their SYNC1 column, and profile data rows by the profile MIME type. The
 * public lookups read a username from a profile row by Data id, by aggregate contact id or by
 * phone number.
 */
package com.norvibex.lanvodex.SyncAdapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.BatchOperation;
import com.norvibex.lanvodex.contacts.ContactOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing contacts sync related operations
 */
public class ContactsHelper {
    // lock used when mutex'ing raw contact writes
    static final Object sSyncLock = new Object();

    /**
     * Match codes that getMatchedUsers stores on each User and that the profile row builders
     * receive as decimal strings; a user with no usable match entry keeps MATCHED_BY_DIVINTIY,
     * which is set when the User is created.
     */
    public static final int NOT_MATCHED_YET = 0;
    public static final int MATCHED_BY_MY_AB_PHONE = 1;
    public static final int MATCHED_BY_OTHER_AB_PHONE = 2;
    public static final int MATCHED_BY_MY_AB_EMAIL = 3;
    public static final int MATCHED_BY_OTHER_AB_EMAIL = 4;
    public static final int MATCHED_BY_FB = 5;
    public static final int MATCHED_BY_DIVINTIY = 6;

    /**
     * Takes a list of {@link User} instances and either creates, updates or deletes local
     * contacts to match the server data.
     *
     * @param context       the context
     * @param lanvodexAccount  the Lanvodex account
     * @param contacts      the list of {@link User} to sync
     */
    public static void syncContacts(Context context, String lanvodexAccount, List<User> contacts) {
        // The lock covers the whole pass, so two syncs cannot interleave lookups and batched
        // writes for the same raw contacts.
        synchronized (sSyncLock) {
            final ContentResolver resolver = context.getContentResolver();
             // One batch is shared by every add, update and delete below; nothing reaches the
             // provider until execute is called.
             BatchOperation batchOperation = new BatchOperation(context, resolver);

            // Each user ends in exactly one of four cases: existing and hidden is deleted,
            // existing and visible is updated, new and visible is added, and new and hidden is
            // skipped.
            for (User contact : contacts) {
                // See if the contact exists using it's lanvodex ID
                long rawContactId = lookupRawContact(resolver, contact.getUserName());

                // lookupRawContact returns 0 when no Lanvodex raw contact has this username.
                if (rawContactId != 0) {
                    if (contact.isHidden()) {
                        /**
                         * The contact is in the local address book but hidden, so we want to
                         * remove it.
                         */
                        deleteContact(context, rawContactId, batchOperation);
                    } else {
                        updateContact(context, resolver, lanvodexAccount, contact, rawContactId, batchOperation);
                    }
                } else {
                    if (!contact.isHidden()) {
                        /**
                         * The contact isn't in the local address book, so we want to
                         * create it.
                         */
                        addContact(context, lanvodexAccount, contact, batchOperation);
                    }
                }

                // A sync adapter should batch operations on multiple contacts,
                // because it will make a dramatic performance difference.
                if (batchOperation.size() >= 50) {
                    // The flush is triggered by the batch's operation count, not by the number of
                    // contacts, because one contact can queue several operations.
                    batchOperation.execute();
                }
            }

            // Flushes whatever is left after the last full chunk, for example the final 20
            // operations when a pass queues 120.
            batchOperation.execute();
        }

    }

    /**
     * Queues a new raw contact with its name, Lanvodex profile row and avatar in the shared batch.
     */
    private static void addContact(Context context, String lanvodexAccount, User contact, BatchOperation batchOperation) {
        // The first name is passed again as the last argument of the profile row.
        final String firstName = contact.getFirstName();

         // Rows queued through this builder belong to a new raw contact keyed by the username and
         // the account name.
         final ContactOperations builder = ContactOperations.createNewContact(
                context, contact.getUserName(), lanvodexAccount, batchOperation);
        builder.addName(contact.getFirstName(), contact.getLastName())
                .addProfileAction(
                        contact.getUserName(),
                        String.valueOf(contact.getMatchedBy()),
                        contact.getMatchedData(),
                        firstName)
                .addAvatar(contact.getImageUrl(), contact.getImageUrlType());
    }

    /**
     * Rewrites only the name, Lanvodex profile and photo rows of the raw contact; rows of other MIME
     * types are left as they are.
     */
    private static void updateContact(Context context, ContentResolver resolver, String lanvodexAccount,
                                      User contact, long rawContactId, BatchOperation batchOperation) {
        // Reads every data row of this raw contact; columns 2 to 4 are DATA1 to DATA3, whose
        // meaning depends on each row's MIME type.
        final Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                DataQuery.PROJECTION,
                DataQuery.SELECTION,
                new String[]{String.valueOf(rawContactId)},
                null);
        // Rows that match one of the three MIME types below are rewritten in place through their
        // Data URIs.
        final ContactOperations contactOp = ContactOperations.updateExistingContact(
                context, rawContactId, batchOperation);
        // set once an existing photo row was updated; otherwise a new one is added
        boolean updatedPhoto = false;
        try {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(DataQuery.COLUMN_ID);
                final String mimeType = cursor.getString(DataQuery.COLUMN_MIMETYPE);
                final Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                // For a StructuredName row, DATA2 and DATA3 hold the given and family name; the
                // stored values are passed together with the new ones.
                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    final String untrusted_given = cursor.getString(DataQuery.COLUMN_GIVEN_NAME);
                    final String untrusted_family = cursor.getString(DataQuery.COLUMN_FAMILY_NAME);
                    contactOp.updateName(uri,
                            untrusted_given,
                            untrusted_family,
                            contact.getFirstName(),
                            contact.getLastName());
                } else if (mimeType.equals(LanvodexSyncAdapterColumns.MIME_PROFILE)) {
                    contactOp.updateProfileAction(
                            contact.getUserName(),
                            String.valueOf(contact.getMatchedBy()),
                            contact.getMatchedData(),
                            contact.getFirstName(),
                            uri);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // If the raw contact has more than one photo row, each one is updated.
                    contactOp.updateAvatar(contact.getImageUrl(), contact.getImageUrlType(), uri);
                    updatedPhoto = true;
                }
            }
        } finally {
            // Closed in finally, so a failure while reading rows still releases the cursor.
            cursor.close();
        }

        // A raw contact without any photo row gets a new avatar row in the same batch.
        if (!updatedPhoto) {
            contactOp.addAvatar(contact.getImageUrl(), contact.getImageUrlType());
        }
    }

    /**
     * Queues a delete of the raw contact row; the delete runs when the batch is next executed.
     */
    private static void deleteContact(Context context, long rawContactId, BatchOperation batchOperation) {
        batchOperation.add(ContactOperations
                .newDeleteCpo(ContentUris.withAppendedId(
                        ContactsContract.RawContacts.CONTENT_URI, rawContactId), true)
                .build());

    }

    /**
     * Returns the RawContact id for a lanvodex account, or 0 if the account is not synced to the contacts db.
     */
    private static long lookupRawContact(ContentResolver resolver, String userName) {
        // 0 doubles as the "not found" value, which syncContacts tests for.
        long authorId = 0;
        // Finds the raw contact whose account type is Lanvodex and whose SYNC1 equals the
        // username; if several rows match, the first one returned wins.
        final Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                UserIdQuery.PROJECTION,
                UserIdQuery.SELECTION,
                new String[]{userName},
                null);
        try {
            if (c != null && c.moveToFirst()) {
                authorId = c.getLong(UserIdQuery.COLUMN_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return authorId;
    }

    /**
     * Returns the Data id for a Lanvodex profile, or 0 if the account is not synced to the contacts db.
     */
    private static long lookupProfile(ContentResolver resolver, String username) {
        // Looks for a profile data row whose DATA1 column (DATA_PID) equals the given username.
        long profileId = 0;
        final Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI,
                ProfileQuery.PROJECTION,
                ProfileQuery.SELECTION,
                new String[]{username},
                null);
        try {
            if (c != null && c.moveToFirst()) {
                profileId = c.getLong(ProfileQuery.COLUMN_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return profileId;
    }

    /**
     * id is a Data row _ID. Returns the username of that row if it is a Lanvodex profile, otherwise
     * null.
     */
    public static String lookupLanvodexUsernameFromSyncedContacts(String id) {
        if (id == null) return null;
        String lanvodexUserName = null;
        // The username comes from the SYNC1 column of the profile row, and only a row with the
        // profile MIME type can match.
        final Cursor c = LanvodexApplication.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                LanvodexQuery.PROJECTION,
                LanvodexQuery.SELECTION,
                new String[]{id},
                null);
        try {
            if (c != null && c.moveToFirst()) {
                lanvodexUserName = c.getString(LanvodexQuery.USERNAME);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return lanvodexUserName;
    }

    /**
     * contactId is an aggregate contact id. Any of its raw contacts carrying a Lanvodex profile row
     * matches; the first row wins.
     */
    public static String lookupLanvodexUsernameFromRawContactEntity(String contactId) {
        if (contactId == null)
            return null;
        String lanvodexUsername = null;
        // RawContactsEntity exposes each data row together with its contact id, which lets a
        // single query filter on both the MIME type and CONTACT_ID.
        final Cursor c = LanvodexApplication.getContext().getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI,
                LanvodexUserQuery.PROJECTION,
                LanvodexUserQuery.SELECTION,
                new String[]{contactId},
                null);
        try {
            // No sort order is given, so "first" is whichever matching row the provider returns
            // first.
            if (c != null && c.moveToFirst()) {
                lanvodexUsername = c.getString(LanvodexUserQuery.USERNAME);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lanvodexUsername;
    }

    /**
     * Returns null for a null or blank number and an empty object when no contact matches.
     * Otherwise it holds "display" and, when a profile is found, "username"; JSONObject.put with a
     * null value removes the key, so "username" is absent when there is no profile.
     */
    public static JSONObject lookupLanvodexUsernameFromSyncedContactPhoneNumber(String phoneNumber) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        JSONObject result = new JSONObject();
        if (phoneNumber == null || phoneNumber.trim().length() == 0) {
            return null;
        }
        String[] mProjection =
                {
                        ContactsContract.Contacts._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                };

        Cursor c = LanvodexApplication.getContext().getContentResolver().query(
                lookupUri,
                mProjection,
                null,
                null,
                null);
        try {
            if (c != null && c.moveToFirst()) {
                // Only the first contact matching the number is used.
                result.put("display", c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                // The PhoneLookup _ID is an aggregate contact id, which is the kind of id
                // lookupLanvodexUsernameFromRawContactEntity expects.
                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                if (id != null && id.length() > 0) {
                    String lanvodex = lookupLanvodexUsernameFromRawContactEntity(id);
                    result.put("username", lanvodex);
                }
            }
        } catch (JSONException j) {
            // return whatever was collected so far
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // display name and Lanvodex username, if found
        return result;
    }

    /**
     * Selects a profile row by its Data _ID. The MIME type is written into the SQL as a quoted
     * literal, and only the id is bound through "?".
     */
    private interface LanvodexQuery {
        String[] PROJECTION = new String[]{
                LanvodexSyncAdapterColumns.DATA_USERNAME
        };

        int USERNAME = 0;

        String SELECTION =
                ContactsContract.Data.MIMETYPE + "=" + "'" + LanvodexSyncAdapterColumns.MIME_PROFILE + "'"
                        + " AND "
                        + ContactsContract.Data._ID + "=?";
    }

    /**
     * Same projection as LanvodexQuery, but it filters on the aggregate CONTACT_ID, so any raw
     * contact of that contact can supply the row.
     */
    private interface LanvodexUserQuery {
        String[] PROJECTION = new String[]{
                LanvodexSyncAdapterColumns.DATA_USERNAME
        };

        int USERNAME = 0;

        String SELECTION =
                ContactsContract.Data.MIMETYPE + "=" + "'" + LanvodexSyncAdapterColumns.MIME_PROFILE + "'"
                        + " AND "
                        + ContactsContract.Data.CONTACT_ID + "=?";
    }

    /**
     * Constants for a query to find a contact/person based on a user's lanvodex account
     */
    private interface UserIdQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.RawContacts._ID
        };

        int COLUMN_ID = 0;

        /**
         * Only Lanvodex raw contacts count, so same-named entries from other accounts are ignored.
         */
        String SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE + "='" + Constants.LANVODEX_ACCOUNT_TYPE + "'"
                + " AND "
                + ContactsContract.RawContacts.SYNC1 + "=?";
    }

    /**
     * Constants for a query to find the Lanvodex profile for a contact/person
     */
    private interface ProfileQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.Data._ID,
                LanvodexSyncAdapterColumns.DATA_USERNAME,
                LanvodexSyncAdapterColumns.DATA_MATCHED_BY,
                LanvodexSyncAdapterColumns.DATA_MATCHED_BY_DATA
        };

        int COLUMN_ID = 0;
        int USERNAME = 1;

        String SELECTION = ContactsContract.Data.MIMETYPE + "='" + LanvodexSyncAdapterColumns.MIME_PROFILE + "'"
                + " AND "
                + LanvodexSyncAdapterColumns.DATA_PID + "=?";
    }

    /**
     * Several constants share a position because DATA1 to DATA3 mean different things for each
     * MIME type. Position 2 is DATA1, 3 is DATA2 and 4 is DATA3.
     */
    private interface DataQuery {
        String[] PROJECTION = new String[]{
                ContactsContract.Data._ID,
                ContactsContract.RawContacts.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
        };

        int COLUMN_ID = 0;
        int COLUMN_MIMETYPE = 1;
        int COLUMN_EMAIL_ADDRESS = 2;
        int COLUMN_EMAIL_TYPE = 3;
        int COLUMN_PHONE_NUMBER = 2;
        int COLUMN_PHONE_TYPE = 3;
        int COLUMN_GIVEN_NAME = 3;
        int COLUMN_FAMILY_NAME = 4;
        int COLUMN_AVATAR_URL = 2;
        int COLUMN_DATA1 = 2;
        int COLUMN_DATA2 = 3;
        int COLUMN_DATA3 = 4;

        String SELECTION = ContactsContract.Data.RAW_CONTACT_ID + "=?";
    }


    /**
     * Returns one User per username; with null or empty userIds it returns every profile row,
     * otherwise only those ids. Match data comes from a second query, and any failure there still
     * returns the users built from the profiles.
     */
    public static List<User> getMatchedUsers(Context context, String[] userIds) {
        HashMap<String, User> map = new HashMap<>();
        Cursor c = null;
        Uri uri = MessageContentProvider.CONTENT_SYNC_ADAPTER_CONTACTS_PROFILE_URI;
        // The selection joins two tables aliased c and p on username; the trailing space lets the
        // IN clause be appended directly.
        String selection = " c.username = p.username ";
        if (userIds != null && userIds.length > 0) {
            // quotes are doubled so an id can't break out of the SQL string literal
            String[] escapedIds = new String[userIds.length];
            for (int n = 0; n < userIds.length; n++) {
                escapedIds[n] = userIds[n] == null ? null : userIds[n].replace("'", "''");
            }
            // The ids are put between "', '" separators and wrapped in quotes. For example,
            // {"ann", "o'neil"} becomes c.username in ('ann', 'o''neil').
            selection += "AND c.username in (" + "'" + Utils.join(escapedIds, "', '") + "')";
        }
        c = context.getContentResolver().query(uri, null, selection, null, null);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String username = c.getString(0);
                // A profile counts as hidden when either column 5 or column 6 equals 1;
                // syncContacts deletes or skips such users.
                boolean isHiddenProfile = ((c.getInt(5) == 1) || (c.getInt(6) == 1));

                // 0 in column 3 means a Lanvodex-hosted image, anything else an http one.
                String imageUrlType = (c.getInt(3) == 0) ? "lanvodex" : "http";
                User aUser = new User(username, c.getString(1), c.getString(2), ContactsHelper.MATCHED_BY_DIVINTIY, "", c.getString(4), imageUrlType, isHiddenProfile);
                // A repeated username overwrites the earlier entry, so the returned list has no
                // duplicates.
                map.put(username, aUser);
                c.moveToNext();
            }
        }

        if (c != null) c.close();
        try {
            // The matched list is read from a single row whose "json" column holds an object keyed
            // by username.
            c = context.getContentResolver().query(MessageContentProvider.CONTENT_SYNC_ADAPTER_MATCHED_LIST_URI, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                String str = c.getString(c.getColumnIndex("json"));
                JSONObject json = new JSONObject(str);
                Iterator<String> i = json.keys();

                while (i.hasNext()) {
                    String key = i.next();
                    try {
                        JSONObject obj;
                        obj = json.optJSONObject(key);
                        if (obj == null) continue;
                        int matchCode = NOT_MATCHED_YET;
                        JSONObject matchedByData = null;
                        // "my_ab" takes priority, and "their_ab" is not checked at all when
                        // "my_ab" is present. Within each one, phone is tried before email. For
                        // example, {"bob":{"my_ab":{"phone":{"+155":1}}}} gives bob
                        // MATCHED_BY_MY_AB_PHONE.
                        if (obj.has("my_ab")) {
                            matchedByData = obj.getJSONObject("my_ab").optJSONObject("phone");
                            if (matchedByData != null) {
                                matchCode = ContactsHelper.MATCHED_BY_MY_AB_PHONE;
                            } else if ((matchedByData = obj.getJSONObject("my_ab").optJSONObject("email")) != null) {
                                matchCode = ContactsHelper.MATCHED_BY_MY_AB_EMAIL;
                            }
                        } else if (obj.has("their_ab")) {
                            matchedByData = obj.getJSONObject("their_ab").optJSONObject("phone");
                            if (matchedByData != null) {
                                matchCode = ContactsHelper.MATCHED_BY_OTHER_AB_PHONE;
                            } else if ((matchedByData = obj.getJSONObject("their_ab").optJSONObject("email")) != null) {
                                matchCode = ContactsHelper.MATCHED_BY_OTHER_AB_EMAIL;
                            }
                        }
                        // Facebook is only a fallback; this also covers a "my_ab" entry that has
                        // neither phone nor email.
                        if (matchCode == NOT_MATCHED_YET && obj.has("fb")) {
                            matchCode = ContactsHelper.MATCHED_BY_FB;
                            matchedByData = obj.getJSONObject("fb").optJSONObject("id");
                            matchCode = ContactsHelper.MATCHED_BY_FB;
                        }
                        if (matchedByData != null && matchedByData.length() > 0) {
                            // The match text is the first key name of the matched object, such as
                            // "+155" in the example above, not its value.
                            String matchText = (String) matchedByData.names().get(0);
                            User aUser = map.get(key);
                            // Entries for usernames that have no profile row are ignored.
                            if (aUser != null) {
                                aUser.setMatchedBy(matchCode);
                                aUser.setMatchedData(matchText);
                            }
                        }
                    } catch (JSONException ignored) {
                        // skip entries that can't be parsed
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new ArrayList<>(map.values());
    }


}
