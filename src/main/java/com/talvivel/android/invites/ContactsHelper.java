/*
 * Turns one row of a contacts data cursor into a flat string map describing a single email address
 * or phone number. getContact reads every column it might need up front, decides from the row's
 * MIME type whether it is an email or a phone, and then asks getEmailType or getPhoneType for a
 * readable label. Each label method builds its static lookup table on its first call and keeps it
 * afterwards, so later calls only do a map lookup.
 */
package com.talvivel.android.invites;

import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;

public class ContactsHelper {
	/**
	 * Maps an email type code, written as a decimal string, to its display label; stays null until
	 * getEmailType first runs.
	 */
	private static HashMap<String,String> _emailTypes;
	/**
	 * Maps a phone type code, written as a decimal string, to its display label; stays null until
	 * getPhoneType first runs.
	 */
	private static HashMap<String,String> _phoneTypes;
	
	/**
	 * getContact -- builds a contact map (type, name, value, label) from a contact data row.
	 * @param cursor
	 * @return
	 */
	public static HashMap<String,String> getContact(Cursor cursor) {
		// Both the email and the phone columns are read for every row; only the set matching the
		// row's MIME type ends up as value and label.
		String type = cursor.getString(ContactsQuery.MIME_TYPE);
		String name = cursor.getString(ContactsQuery.DISPLAY_NAME);
		String emailAddress = cursor.getString(ContactsQuery.EMAIL_ADDRESS);
		String emailType = cursor.getString(ContactsQuery.EMAIL_TYPE);
		String emailLabel = cursor.getString(ContactsQuery.EMAIL_LABEL);
		String phoneNumber = cursor.getString(ContactsQuery.PHONE_NUMBER);
		String phoneType = cursor.getString(ContactsQuery.PHONE_TYPE);
		String phoneLabel = cursor.getString(ContactsQuery.PHONE_LABEL);
		
		HashMap<String,String> contact = new HashMap<String, String>();
			
		// Any MIME type other than the email item type is treated as a phone row, so the map's
		// type is either "email" or "phone".
		if(type.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
			type = "email";
		else
			type = "phone";
		
		contact.put("type", type);
		contact.put("name", name);
		contact.put("value", type.equalsIgnoreCase("email")?emailAddress:phoneNumber);
		// Label example: a phone row whose type column holds the mobile code gives "Mobile"; an
		// unmapped type whose label column reads "Gym" gives "Gym".
		contact.put("label", type.equalsIgnoreCase("email")?ContactsHelper.getEmailType(emailType,emailLabel):ContactsHelper.getPhoneType(phoneType,phoneLabel));
		contact.put("LOOKUP_KEY", cursor.getString(ContactsQuery.LOOKUP_KEY));
		// The raw phone type code is stored even for email rows, where it is whatever the
		// phone-type column holds.
		contact.put("phoneType", phoneType);
		
		return contact;
	}
	
	public static String getEmailType(String emailType, String emailLabel) {
		// Keys are Integer.toString of the platform type constants, so they match the text that
		// Cursor.getString returns for the type column.
		if(_emailTypes == null) {
			_emailTypes = new HashMap<String,String>();
			_emailTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Email.TYPE_HOME), "Home");
			_emailTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Email.TYPE_WORK), "Work");
			_emailTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Email.TYPE_OTHER), "Other");
			_emailTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Email.TYPE_MOBILE), "Mobile");
		}

		// An unmapped or null code falls back to the row's custom label, and to "Other" when that
		// label is null as well.
		String type = _emailTypes.get(emailType);
		if(type == null) {
			type = emailLabel==null?"Other":emailLabel;
		}
		
		return type;
	}
	
	public static String getPhoneType(String phoneType, String phoneLabel) {
		if(_phoneTypes == null) {
			_phoneTypes = new HashMap<String,String>();
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_HOME), "Home");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), "Mobile");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_WORK), "Work");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK), "Work Fax");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME), "Home Fax");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER), "Pager");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER), "Other");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK), "Callback");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_CAR), "Car");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN), "Company Main");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_ISDN), "ISDN");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN), "Main");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX), "Other Fax");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_RADIO), "Radio");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_TELEX), "Telex");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD), "TTY TDD");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE), "Work Mobile");
			// The work pager type shares the plain "Pager" label, so the two show the same text.
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER), "Pager");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT), "Assistant");
			_phoneTypes.put(Integer.toString(ContactsContract.CommonDataKinds.Phone.TYPE_MMS), "MMS");
		}

		// Same fallback as getEmailType: an unknown code uses phoneLabel, or "Other" if that is
		// null.
		String type = _phoneTypes.get(phoneType);
		if(type == null) {
			type = phoneLabel==null?"Other":phoneLabel;
		}

		return type;
	}

}
