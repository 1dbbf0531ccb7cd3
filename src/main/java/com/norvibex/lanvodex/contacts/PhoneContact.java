/*
 * Holds one address-book contact on top of Profile: an id, display name, photo id and lists of
 * phone numbers and emails with no repeats. copyProfile merges another contact into this one, and
 * getSearchKeys adds the numbers and emails to the base keys used by filtering. getIdentifier
 * picks one value to identify the contact, preferring a phone number. Selection flags record
 * whether the phone or the email was chosen.
 */
package com.norvibex.lanvodex.contacts;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Class to transport and store the contact information.
 */
public class PhoneContact extends Profile {

    /**
     * Returned by getObjectType to mark this object as an address-book contact.
     */
    public static final int AB_CONTACT_TYPE = 8004;
    protected String contactId = "";

    protected String displayname;
    protected String photoId;

    protected ArrayList<String> phoneNumbers = new ArrayList<>();
    protected ArrayList<String> emails = new ArrayList<>();
    private boolean isEmailSelected;
    private boolean isPhoneSelected;

    public PhoneContact() {
        super();
    }

    public PhoneContact(PhoneContact source) {
        super();
        this.copyProfile(source);
    }

    public PhoneContact(JSONObject jsonObject) {
        super(jsonObject);
    }

    public PhoneContact(Cursor cursor) {
        super(cursor);
    }

    /**
     * Each string field takes the source value only if it is non-empty; an empty or null source
     * value keeps this object's own value. The lists are assigned rather than merged, so
     * afterwards both objects share the same list instances.
     */
    @Override
    public synchronized void copyProfile(BasicProfile p) {
        super.copyProfile(p);
        if (p instanceof PhoneContact) {
            this.contactId = TextUtils.isEmpty(((PhoneContact) p).contactId) ? this.contactId : ((PhoneContact) p).contactId;
            this.displayname = TextUtils.isEmpty(((PhoneContact) p).displayname) ? this.displayname : ((PhoneContact) p).displayname;
            this.photoId = TextUtils.isEmpty(((PhoneContact) p).photoId) ? this.photoId : ((PhoneContact) p).photoId;
            this.phoneNumbers = ((PhoneContact) p).phoneNumbers;
            this.emails = ((PhoneContact) p).emails;
        }
    }

    @Override
    public String toString() {
        return " Id : " + contactId + " PhotoUri :  " + imageUrl + " Name : " + displayname + " Phone List : " + phoneNumbers + " Email List : " + emails;
    }

    public void setContactId(String sId) {
        this.contactId = sId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setDisplayName(String name) {
        this.displayname = name;
    }

    @Override
    public String getDisplayName() {
        return displayname;
    }

    public void setPhotoId(String photo) {
        this.photoId = photo;
    }

    public void setPhoneSelected(boolean isPhoneSelected) {
        this.isPhoneSelected = isPhoneSelected;
    }

    public void setEmailSelected(boolean isEmailSelected) {
        this.isEmailSelected = isEmailSelected;
    }

    public void clearSelection(){
        this.isPhoneSelected = false;
        this.isEmailSelected = false;
    }

    public String getPhotoId() {
        return photoId;
    }

    /**
     * The contains check keeps numbers unique, and a repeated add is ignored.
     */
    public void addPhoneListNumber(String number) {
        if (!phoneNumbers.contains(number))
            phoneNumbers.add(number);
    }

    /**
     * Same as for phone numbers: a repeated email is ignored.
     */
    public void addEmailListEmail(String email) {
        if (!emails.contains(email))
            emails.add(email);
    }

    public boolean hasPhone(){
        return phoneNumbers.size() > 0;
    }
    public boolean hasEmail(){
        return emails.size() > 0;
    }

    public ArrayList<String> getPhoneList() {
        return phoneNumbers;
    }

    public ArrayList<String> getEmailList() {
        return emails;
    }

    public boolean hasEmailSelected(){
        return isEmailSelected;
    }

    public boolean hasPhoneSelected(){
        return isPhoneSelected;
    }


    /**
     * The first phone number wins, then the first email, else null. With no phones and emails
     * ["a@b"] it returns "a@b".
     */
    public String getIdentifier() {
        if(hasPhone()){
            return phoneNumbers.get(0);
        } else if(hasEmail()){
            return  emails.get(0);
        } else {
            return null;
        }
    }

    @Override
    public int getObjectType() {
        return AB_CONTACT_TYPE;
    }

    @Override
    public List<String> getSearchKeys() {
        // Emails are added, then numbers, each only if not already in the list from Profile, so a
        // value shared with a base key appears once.
        List<String> searchKeys = super.getSearchKeys();
        if(emails!= null){
            for (String anEmail : emails
            ) {
                if(!searchKeys.contains(anEmail)){
                    searchKeys.add(anEmail);
                }
            }
        }

        if(phoneNumbers!= null){
            for (String anPhone : phoneNumbers
            ) {
                if(!searchKeys.contains(anPhone)){
                    searchKeys.add(anPhone);
                }
            }
        }

        return searchKeys;
    }
}
