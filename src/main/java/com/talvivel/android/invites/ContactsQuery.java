package com.talvivel.android.invites;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.talvivel.android.helpers.SystemInfo;
import com.talvivel.android.helpers.Utils;

/**
 * Column index constants must follow the PROJECTION order. Inserting a column means shifting every
 * index after it.
 */
public interface ContactsQuery {

	int QUERY_ID = 1;

	Uri CONTENT_URI = Data.CONTENT_URI;

	Uri FILTER_URI = Data.CONTENT_URI;

	// The selection clause for the CursorLoader query. The search criteria defined here
    // restrict results to email (and, when SMS can be sent, phone) rows of contacts that
    // have a display name and are linked to visible groups.
	@SuppressLint("InlinedApi")
	String SELECTION = buildSelection();

    /**
     * Runs once, when the interface is initialized, so canSendSMS is checked once per process.
     * Without SMS only email rows qualify. With SMS, phone or email rows qualify. Rows with an
     * empty name, address or number are always excluded.
     */
    private static String buildSelection() {
		if (!SystemInfo.getInstance().canSendSMS()) {
			String field = Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY
					: Contacts.DISPLAY_NAME;
			return field + "<>''"
					+ " AND "
					+ Contacts.IN_VISIBLE_GROUP
					+ "=1"
					+ " AND (("
					+ Data.MIMETYPE
					+ "='"
					+ Email.CONTENT_ITEM_TYPE
					+ "' AND "
					+ Email.DATA
					+ "<>''))";

		} else {
			String field = Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME;
			return field + "<>''"
					+ " AND "
					+ Contacts.IN_VISIBLE_GROUP
					+ "=1"
					+ " AND (("
					+ Data.MIMETYPE
					+ "='"
					+ Phone.CONTENT_ITEM_TYPE
					+ "' AND "
					+ Phone.NUMBER
					+ "<>'')"
					+ " OR ("
					+ Data.MIMETYPE
					+ "='"
					+ Email.CONTENT_ITEM_TYPE
					+ "' AND "
					+ Email.DATA + "<>'')" + ")";
		}
	}

	// The desired sort order for the returned Cursor. In Android 3.0 and later, the
    // alternative display name is used; in earlier versions, the display name.
	@SuppressLint("InlinedApi")
	String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_ALTERNATIVE
            : Contacts.DISPLAY_NAME;

    // The projection for the CursorLoader query. This is a list of columns that the Contacts
    // Provider should return in the Cursor.
    @SuppressLint("InlinedApi")
	String[] PROJECTION =
            {

                // The contact's row id
                    Phone._ID,

                // A pointer to the contact that is guaranteed to be more permanent than _ID. Given
                // a contact's current _ID value and LOOKUP_KEY, the Contacts Provider can generate
                // a "permanent" contact URI.
                    Data.LOOKUP_KEY,

                // In platform version 3.0 and later, the Contacts table contains
                // DISPLAY_NAME_PRIMARY, which either contains the contact's displayable name or
                // some other useful identifier such as an email address. This column isn't
                // available in earlier versions of Android, so you must use Contacts.DISPLAY_NAME
                // instead.
                    Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,

                // In Android 3.0 and later, the thumbnail image is pointed to by PHOTO_THUMBNAIL_URI.
                // In earlier versions, there is no direct pointer; instead, you generate the pointer
                // from the contact's ID value and constants defined in android.provider.ContactsContract.Contacts.
                    Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Phone._ID,
                    
                 // The MIME type of the result row
                    Data.MIMETYPE,

                    Email.ADDRESS,
                    Email.TYPE,
                    Email.LABEL,

                    Phone.NUMBER,
                    Phone.TYPE,
                    Phone.LABEL,
                    
                    // The key used for sorting in the fast scroller
                    SORT_ORDER,
            };

    // The query column numbers which map to each value in the projection
    int ID = 0;
    int LOOKUP_KEY = 1;
    int DISPLAY_NAME = 2;
    /**
     * On Honeycomb and later this holds the thumbnail URI string. Earlier it holds Phone._ID, and
     * loadContactPhotoThumbnail builds the URI from it.
     */
    int PHOTO_THUMBNAIL_DATA = 3;
    int MIME_TYPE = 4;
    
    /**
     * The email and phone columns are requested for every row. bindView reads only the set that
     * matches MIME_TYPE.
     */
    int EMAIL_ADDRESS = 5;
    int EMAIL_TYPE = 6;
    int EMAIL_LABEL = 7;
    
    int PHONE_NUMBER = 8;
    int PHONE_TYPE = 9;
    int PHONE_LABEL = 10;
    
    /**
     * The SORT_ORDER column appended last. AlphabetIndexer reads the fast scroll letters from it.
     */
    int SORT_KEY = 11;	
}
