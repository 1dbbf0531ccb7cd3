/*
 * Queues contacts-provider operations for one raw contact into a shared BatchOperation, to be
 * applied later as a batch. Creating a new contact queues a RawContacts insert first and records
 * its position in the batch, so each later data-row insert fills its raw contact id through a back
 * reference. Updating an existing contact instead stamps its known raw contact id on inserts, and
 * its updates target a data-row URI. Every add and update method clears the shared mValues, fills
 * it and queues at most one operation, returning this so calls can chain. Every URI carries the
 * sync-adapter caller parameter.
 */
package com.norvibex.lanvodex.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;

public class ContactOperations
{
    private final Context mContext;
    /**
     * Scratch values reused by every method, so each must clear it before filling it.
     */
    private final ContentValues mValues;
    private final BatchOperation mBatchOperation;
    private ContentProviderOperation.Builder mBuilder;
    /**
     * Index of this contact's RawContacts insert within the batch; used only for new contacts.
     */
    private int mBackReference;
    private boolean mIsNewContact;
    /**
     * Only the first operation queued through addInsertOp or addUpdateOp allows a yield, so one
     * contact's later rows stay in the same transaction.
     */
    private boolean mYield;
    private long mRawContactId;

    public static ContactOperations createNewContact(Context context, String username,
                                                     String cAccount, BatchOperation batchOperation)
    {
        return new ContactOperations(context, username, cAccount, batchOperation);
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId,
                                                          BatchOperation batchOperation)
    {
        return new ContactOperations(context, rawContactId, batchOperation);
    }

    public ContactOperations(Context context, BatchOperation batchOperation)
    {
        mValues = new ContentValues();
        mYield = true;
        mContext = context;
        mBatchOperation = batchOperation;
    }

    public ContactOperations(Context context, String username, String cAccount,
                             BatchOperation batchOperation)
    {
        this(context, batchOperation);
        // Read before the insert is added, so it is that insert's index: with 5 operations already
        // queued, the raw contact lands at index 5.
        mBackReference = mBatchOperation.size();
        mIsNewContact = true;
        // SYNC1 stores the username and the account type is fixed; this insert itself allows a
        // yield.
        mValues.put(ContactsContract.RawContacts.SYNC1, username);
        mValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.lanvodex.account");
        mValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, cAccount);
        mBuilder = newInsertCpo(ContactsContract.RawContacts.CONTENT_URI, true).withValues(mValues);
        mBatchOperation.add(mBuilder.build());
    }

    public ContactOperations(Context context, long rawContactId, BatchOperation batchOperation) {
        this(context, batchOperation);
        mIsNewContact = false;
        mRawContactId = rawContactId;
    }

    public ContactOperations addName(String firstName, String lastName) {
        mValues.clear();
        // Either branch sets MIMETYPE, so first name "Ana" with an empty last name queues one row
        // holding only the given name, and two empty names queue nothing.
        if (!TextUtils.isEmpty(firstName))
        {
            mValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
            mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        }

        if (!TextUtils.isEmpty(lastName)) {
            mValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
            mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        }

        if (mValues.size() > 0) {
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addEmail(String email) {
        mValues.clear();
        if (!TextUtils.isEmpty(email)) {
            mValues.put(ContactsContract.CommonDataKinds.Email.DATA, email);
            mValues.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
            mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addPhone(String number, int type) {
        mValues.clear();
        if (!TextUtils.isEmpty(number)) {
            mValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            mValues.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
            mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }


    public ContactOperations addProfileAction(String username, String mimeType, String accountName, String displayName)
    {
        mValues.clear();
        // An empty username queues nothing and a null one throws. The row uses a custom MIME type,
        // with DATA2 as the action label and DATA3 as the view text followed by the display name.
        if (username.length() > 0) {
            mValues.put(ContactsContract.Data.DATA1, username);
            mValues.put(ContactsContract.Data.SYNC1, username);
            mValues.put(ContactsContract.Data.SYNC2, mimeType);
            mValues.put(ContactsContract.Data.SYNC3, accountName);
            mValues.put(ContactsContract.Data.DATA2, mContext.getString(R.string.profile_action));
            mValues.put(ContactsContract.Data.DATA3, mContext.getString(R.string.profile_view) + " " + displayName);
            mValues.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.lanvodex.profile");
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addGroupMembership(long groupId)
    {
        mValues.clear();
        // Queued unconditionally, unlike the other add methods.
        mValues.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
        mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        addInsertOp();
        return this;
    }

    public ContactOperations addAvatar(String imageUrl, String userId) {
        // Only image bytes already in the cache are used; a null URL or a cache miss queues
        // nothing.
        if (imageUrl != null) {
            byte[] rawImageBytesFromCache = ImageCache.getInstance().getRawImageBytesFromCache(imageUrl);
            if (rawImageBytesFromCache != null) {
                mValues.clear();
                mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, rawImageBytesFromCache);
                mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                addInsertOp();
            }
        }
        return this;
    }

    public ContactOperations updateEmail(String newEmail, String oldEmail, Uri dataUri) {
        // TextUtils.equals treats two nulls as equal, so an unchanged value, null included, queues
        // no update.
        if (!TextUtils.equals(oldEmail, newEmail)) {
            mValues.clear();
            mValues.put(ContactsContract.CommonDataKinds.Email.DATA, newEmail);
            addUpdateOp(dataUri);
        }
        return this;
    }

    public ContactOperations updateName
            (Uri uri, String existingGivenName, String existingFamilyName, String newGivenName, String newFamilyName) {
        mValues.clear();
        // Only the parts that changed are written, and no MIME type is set because the URI already
        // names an existing row.
        if (!TextUtils.equals(existingGivenName, newGivenName))
            mValues.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newGivenName);

        if (!TextUtils.equals(existingFamilyName, newFamilyName))
            mValues.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newFamilyName);

        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updatePhone(String oldPhone, String newPhone, Uri uri) {
        if (!TextUtils.equals(newPhone, oldPhone)) {
            mValues.clear();
            mValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhone);
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updateProfileAction
            (String username, String mimeType, String accountName, String displayName , Uri uri)
    {
        mValues.clear();
        // Always queued, even when nothing changed; DATA2 is left as it was.
        mValues.put(ContactsContract.Data.DATA1, username);
        mValues.put(ContactsContract.Data.SYNC1, username);
        mValues.put(ContactsContract.Data.SYNC2, mimeType);
        mValues.put(ContactsContract.Data.SYNC3, accountName);
        mValues.put(ContactsContract.Data.DATA3, mContext.getString(R.string.profile_view) + " " + displayName);
        addUpdateOp(uri);
        return this;
    }

    public ContactOperations updateAvatar(String imageUrl, String checksum, Uri uri) {
        if (imageUrl != null) {
            byte[] rawImageBytesFromCache = ImageCache.getInstance().getRawImageBytesFromCache(imageUrl);
            if (rawImageBytesFromCache != null) {
                mValues.clear();
                mValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, rawImageBytesFromCache);
                mValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                addUpdateOp(uri);
            }
        }
        return this;
    }

    private void addInsertOp() {
        // Existing contacts get their raw contact id directly, while new ones get it from the back
        // reference below.
        if (!mIsNewContact) {
            mValues.put(ContactsContract.Data.RAW_CONTACT_ID, mRawContactId);
        }
        mBuilder = newInsertCpo(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI), mYield);
        mBuilder.withValues(mValues);

        if (mIsNewContact) {
            // Phone.RAW_CONTACT_ID names the data table's raw_contact_id column, filled from the
            // result of the operation at index mBackReference.
            mBuilder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, mBackReference);
        }
        // After the first queued operation, no later operation from this instance allows a yield.
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }

    private void addUpdateOp(Uri uri) {
        // Updates need no raw contact id because the URI already identifies the data row.
        mBuilder = newUpdateCpo(uri, mYield).withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }

    /**
     * Static builders usable from outside this class as well; each one adds the sync-adapter
     * parameter and the given yield setting.
     */
    public static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newInsert(
                addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    public static ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean yield)
    {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri)).withYieldAllowed(yield);
    }

    /**
     * Marks requests as coming from a sync adapter, which the contacts provider uses to avoid
     * flagging the changed rows as dirty.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
