/*
 * Holds one contact's profile fields on top of BasicProfile and fills them from three sources: a
 * database row read by fixed column index, a server JSON object, or another profile merged through
 * copyProfile. getContentValues writes the fields back out as a row. The shown name is derived
 * from first and last name and cached in displayName, so the constructors, setName, setLastName
 * and copyProfile each recompute it after changing a name part. Sorting through compareTo and the
 * first search key both use that cached string, and many string fields keep their current value
 * when the incoming one is empty.
 */
package com.norvibex.lanvodex.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact profile that adds name, contact, location and account fields to BasicProfile. It orders
 * by display name and reports LANVODEX_TYPE as its object type.
 */
public class Profile extends BasicProfile implements 
Comparable<Profile> {
    /**
     * Object type code returned by getObjectType.
     */
    public final static int LANVODEX_TYPE   	= 8003; 
	
    /**
     * -1 marks an unknown type: copyProfile never copies a source value of -1, and the JSON path
     * keeps the current value only when "type" is exactly -1.
     */
    protected int contactType				= -1;
    
    /**
     * isProUser treats only level 1 as pro; the JSON path derives 1 or 0 from a badge flag when no
     * explicit level is given.
     */
    protected int accountLevel				= 0;
    
    protected String username				= "";
    protected String lastName				= "";
    /**
     * Cached "first last" string built by setDisplayName; it stays "" for a profile made by the
     * no-argument constructor until a name setter runs.
     */
    protected String displayName			= "";
    protected String email;
    protected String city;
    protected String phone;
    protected String dialingCode;
    protected String geo					= "";
    protected String label					= "";
    /**
     * Raw flag text that hasAccountFlag searches by substring.
     */
    protected String accountFlags;
    private boolean canEncrypt				= false;
    
    public boolean isRemoteResult;
    
    public boolean isSelected;
    
    public static final RVLog logger = new RVLog("Profile");

    public Profile() {
        
    }
    
    /**
     * Column indices must match the query's projection. They are read out of numeric order (8
     * after 7, 11 before 8), and column 6 is skipped. setDisplayName runs right after first and
     * last name are read, so the cache reflects this row.
     */
    public Profile(Cursor cursor) {
        userId = cursor.getString(0);
        firstName = cursor.getString(1);
        lastName = cursor.getString(2);
        setDisplayName();
        imageUrl = cursor.getString(3);
        email = cursor.getString(4);
        city = cursor.getString(5);
        //unused column 6
        phone = cursor.getString(7);
        username = cursor.getString(11);
        contactType = cursor.getInt(8);
        accountLevel = cursor.getInt(12);
        latestTimeStamp = cursor.getDouble(9);
        // A failed read of column 15 is reported and the timestamp is set to 1, so the rest of the
        // row still loads.
        try {
            profilePictureTimestamp = cursor.getLong(15);
        } catch (Exception e) {
            // Fall back to a default timestamp and report the failure.
            profilePictureTimestamp = 1;
            ErrorReporter.report(e);
        }
        geo = cursor.getString(10);
        accountFlags = cursor.getString(13);
        // Stored as an integer; any nonzero value means true.
        canEncrypt = cursor.getInt(14) != 0;
    }
    
    /**
     * A null object leaves every field at its default. Missing or empty keys keep the current
     * field value, since optString returns "" for absent keys. A JSONException is swallowed, so
     * fields after the failing step keep their defaults. It is thrown by getString when neither
     * user_id nor username exists, or by getInt on a non-numeric account_level.
     */
    public Profile(JSONObject profile) {
        if (profile != null) {
            try {
                if (profile.has("user_id")) {
                    userId = profile.getString("user_id");
                } else {
                    // The user id falls back to the username key; the same key can also fill the
                    // username field further down.
                    userId = profile.getString("username");
                }
                
                firstName = !TextUtils.isEmpty(profile.optString("first")) ? profile.optString("first") : firstName;
                
                lastName = !TextUtils.isEmpty(profile.optString("last")) ? profile.optString("last") : lastName;
                
                setDisplayName();
                
                // image_id wins over image_url when both are non-empty.
                imageUrl = !TextUtils.isEmpty(profile.optString("image_id")) ? 
                        profile.optString("image_id") :
                            !TextUtils.isEmpty(profile.optString("image_url")) ?
                                profile.optString("image_url") : imageUrl;
                
                email = !TextUtils.isEmpty(profile.optString("email")) ? profile.optString("email") : email;
                
                phone = !TextUtils.isEmpty(profile.optString("phone")) ? profile.optString("phone") : phone;
                
                // location wins over city when both are non-empty.
                city = !TextUtils.isEmpty(profile.optString("location")) ?
                        profile.optString("location") :
                            !TextUtils.isEmpty(profile.optString("city")) ?
                                profile.optString("city") : city;
                
                // An auth source of "fb" (any case) sets type 1, and any other value sets 0; the
                // "type" key is then ignored.
                if (profile.has("last_auth_source")) {
                    if (profile.optString("last_auth_source").equalsIgnoreCase("fb")) {
                        contactType = 1;
                    } else {
                        contactType = 0;
                    }
                } else {
                    // optInt returns 0 for a missing or non-numeric "type", so a missing key sets
                    // type 0, and only an explicit -1 keeps the current value.
                    contactType =  profile.optInt("type") != -1 ? profile.optInt("type") : contactType;
                }
                
                // optDouble yields NaN when the key is missing or not numeric; the current
                // timestamp is then kept.
                double time = profile.optDouble("last_modified_time");
                
                time = Double.isNaN(time) ? latestTimeStamp : time;
                
                latestTimeStamp = time;
                // The picture timestamp follows the modified time, truncated toward zero: 1700.9
                // becomes 1700.
                profilePictureTimestamp = (long) latestTimeStamp;
                
                geo = !TextUtils.isEmpty(profile.optString("geo")) ? profile.optString("geo") : geo;
                
                if (profile.has("profile_username")) {
                    username = !TextUtils.isEmpty(profile.optString("profile_username")) ? 
                            profile.optString("profile_username") : username;
                } else {
                    username = !TextUtils.isEmpty(profile.optString("username")) ? profile.optString("username") : username;
                }
                
                // getInt throws on a non-numeric level, which skips every later field through the
                // catch below.
                if (profile.has("account_level")) {
                    accountLevel = profile.getInt("account_level");
                } else {
                    accountLevel = 
                            profile.optBoolean("vpro_account_badge", false) ? 1 : 0;
                }

                label = !TextUtils.isEmpty(profile.optString("label")) ? 
                        profile.optString("label") : label;

                if (profile.has("account_flags")) {
                    accountFlags = !TextUtils.isEmpty(profile.optString("account_flags"))
                                ? profile.optString("account_flags")
                                : accountFlags;
                }

                // optBoolean gives false for a value it cannot read as a boolean.
                if (profile.has("can_encrypt")) {
                    canEncrypt = profile.optBoolean("can_encrypt");
                }
                
            } catch (JSONException e) { }
        }
    }

    @Override
    public synchronized void copyProfile(BasicProfile profile) {
        super.copyProfile(profile);
        
        if (profile instanceof Profile) {

            // Name, contact and location strings take the source value only when it is non-empty,
            // so a sparse source cannot blank them.
            username = TextUtils.isEmpty(((Profile) profile).username) ? username : ((Profile) profile).username;
            lastName = TextUtils.isEmpty(((Profile) profile).lastName) ? lastName : ((Profile) profile).lastName;

            // Recomputed here because lastName may have changed just above.
            setDisplayName();

            email = TextUtils.isEmpty(((Profile) profile).email) ? email : ((Profile) profile).email;
            city = TextUtils.isEmpty(((Profile) profile).city) ? city : ((Profile) profile).city;
            phone = TextUtils.isEmpty(((Profile) profile).phone) ? phone : ((Profile) profile).phone;
            dialingCode = TextUtils.isEmpty(((Profile) profile).dialingCode) ? dialingCode : ((Profile) profile).dialingCode;

            // A source type of -1 is ignored, and a source type of 2 is taken only when this
            // profile is already 2. For example, current 0 with source 2 stays 0, current 2 with
            // source 0 becomes 0, and current 1 with source 0 becomes 0.
            if (((Profile) profile).contactType != -1) {
                if (contactType == 2 || ((Profile) profile).contactType != 2) {
                    contactType = ((Profile) profile).contactType;
                }
            }

            geo = TextUtils.isEmpty(((Profile) profile).geo) ? geo : ((Profile) profile).geo;
            // The account level is copied even when the source holds 0.
            accountLevel = ((Profile) profile).accountLevel;
            label = TextUtils.isEmpty(((Profile) profile).label) ? label : ((Profile) profile).label;
            // These flags, the account flags, the image URL and the picture timestamp overwrite
            // unconditionally. A null image URL or flag string in the source therefore clears the
            // value here.
            isRemoteResult = ((Profile) profile).isRemoteResult;
            isSelected = ((Profile) profile).isSelected;
            accountFlags = ((Profile) profile).accountFlags;
            canEncrypt = ((Profile) profile).canEncrypt;

            imageUrl = ((Profile) profile).imageUrl;
            profilePictureTimestamp = ((Profile) profile).profilePictureTimestamp;
        }
    }
    
    /**
     * Builds a row for storage. The username column holds userId, while profile_username holds the
     * username field. latest_update_ts takes Utils.getNowSecs() at call time rather than
     * latestTimeStamp.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        
        values.put("username", userId);
        values.put("first", firstName);
        values.put("last", lastName);
        values.put("image_url", imageUrl);
        values.put("email", email);
        values.put("phone", phone);
        values.put("city", city);
        values.put("geo", geo);
        values.put("latest_update_ts", Utils.getNowSecs()); // NOW
        values.put("profile_pic_ts", profilePictureTimestamp);
        values.put("profile_username", username);
        values.put("account_level", accountLevel);
        values.put("type", contactType);
        values.put("account_flags", accountFlags);
        values.put("can_encrypt", canEncrypt);

        return values;
    }

    public boolean canEncrypt() {
        return canEncrypt;
    }

    public void setCanEncrypt(boolean canEncrypt) {
        this.canEncrypt = canEncrypt;
    }

    @Override
    public void setName(String name) {
    	super.setName(name);
    	setDisplayName();
    }
    
    private void setDisplayName() {
    	// Null parts become "", so the result is never null, but it always contains the joining
    	// space. First "Ana" with a null last name gives "Ana ", and both null give " ".
    	this.displayName = String.format("%s %s", StringUtils.defaultString(firstName), StringUtils.defaultString(lastName));
    }
    
    @Override
    public String toString() {
        return "Profile [userId=" + userId + ", firstName=" + firstName
                + ", lastName=" + lastName + ", email=" + email + ", city="
                + city + ", phone=" + phone + ", dialingCode=" + dialingCode
                + ", imageUrl=" + imageUrl + ", contactType=" + contactType
                + ", latestTimeStamp=" + latestTimeStamp + "]";
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        setDisplayName();
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstLast() {
        return displayName;
    }
    
    public boolean hasUsableName() {
    	// isBlank treats the lone-space result of two empty name parts as unusable.
    	return !StringUtils.isBlank(getDisplayName());
    }
    
    @Override
    public String getDisplayName() {
        return getFirstLast();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setDialingCode(String dc) {
        this.dialingCode = dc;
    }

    public String getDialingCode() {
        return dialingCode;
    }

    @Override
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public int getContactType() {
        return contactType;
    }
    
    public String getGeo() {
        return geo;
    }
    
    public void setGeo(String geo) {
        this.geo = geo;
    }

    public void setProfileUserName(String username) {
        this.username = username;
    }

    public String getProfileUsername() {
        return username;
    }
    
    public void setAccountLevel(int accountLevel) {
        this.accountLevel = accountLevel;
    }
    
    public int getAccountLevel() {
        return accountLevel;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    
    public boolean isProUser() {
        return accountLevel == 1;
    }

    /**
     * Matches by substring on the raw flag text: with flags "abc", both "abc" and "b" return true.
     * Null or empty flags return false.
     */
    public boolean hasAccountFlag(String flag) {
        if (StringUtils.isEmpty(accountFlags)) {
            return false;
        }

        return accountFlags.contains(flag);
    }

    public void setIsRemoteResult(boolean isRemoteResult) {
    	this.isRemoteResult = isRemoteResult;
    }
	@Override
	public List<String> getSearchKeys() {
		List<String> ret = new ArrayList<String>(9);
		
		ret.add(StringUtils.defaultString(getDisplayName()));
		ret.add(StringUtils.defaultString(getName()));
		ret.add(StringUtils.defaultString(getLastName()));
		ret.add(StringUtils.defaultString(getProfileUsername()));
		ret.add(StringUtils.defaultString(getEmail()));
		ret.add(StringUtils.defaultString(getPhone()));
		
		return ret;
	}

	@Override
	public int compareTo(Profile profile) {
		return this.getFirstLast().compareTo(profile.getFirstLast());
	}
    
    /**
     * The object type for this profile.
     * 
     * @return The type.
     */
    @Override
    public int getObjectType() {
        return LANVODEX_TYPE;
    }
}
