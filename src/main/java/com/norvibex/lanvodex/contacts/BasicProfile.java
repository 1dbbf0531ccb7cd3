/*
 * Holds a contact's id, name, picture URL and two timestamps, along with a freshness check and a
 * merge that keeps existing values wherever the source is unset. Here the name serves as both the
 * display name and the only search key, which the trie-indexing task reads.
 */
package com.norvibex.lanvodex.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BasicProfile {
    protected String userId = "";
    protected String firstName;
    protected String imageUrl = "";    // this is an optional URL for the profile pic of the contact.
    /**
     * Compared in seconds, since isFresh multiplies it by 1000; copyProfile treats 0 as unset.
     */
    protected double latestTimeStamp = 0;
    /**
     * copyProfile treats the default of 1 as unset.
     */
    protected long profilePictureTimestamp = 1;

    public long getProfilePictureTimestamp() {
        return profilePictureTimestamp;
    }

    public void setProfilePictureTimestamp(long profilePictureTimestamp) {
        this.profilePictureTimestamp = profilePictureTimestamp;
    }

    /**
     * True when latestTimeStamp, in seconds, falls within the last 24 hours; a timestamp two hours
     * old passes, while 0 never does.
     */
    public boolean isFresh() {
        long now = System.currentTimeMillis();
        // one day in milliseconds
        long then = now - 86400000L;
        return (latestTimeStamp * 1000 > then);
    }

    /**
     * Empty strings, a latestTimeStamp of 0 and a picture timestamp of 1 count as unset and leave
     * the current value in place; only this object's lock is held, not the source's.
     */
    public synchronized void copyProfile(BasicProfile profile) {
        userId = TextUtils.isEmpty(profile.userId) ? userId : profile.userId;
        firstName = TextUtils.isEmpty(profile.firstName) ? firstName : profile.firstName;
        imageUrl = TextUtils.isEmpty(profile.imageUrl) ? imageUrl : profile.imageUrl;
        latestTimeStamp = profile.latestTimeStamp == 0 ? latestTimeStamp : profile.latestTimeStamp;
        profilePictureTimestamp = profile.profilePictureTimestamp == 1 ? profilePictureTimestamp : profile.profilePictureTimestamp;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return firstName;
    }

    public void setName(String name) {
        this.firstName = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public double getLatestTimeStamp() {
        return latestTimeStamp;
    }

    public void setLatestTimeStamp(double latestTimeStamp) {
        this.latestTimeStamp = latestTimeStamp;
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * defaultString turns a null name into "", which the trie-indexing task then skips.
     */
    public List<String> getSearchKeys() {
        List<String> searchKeys = new ArrayList<>(1);
        searchKeys.add(StringUtils.defaultString(getDisplayName()));
        return searchKeys;
    }

    private static final int TYPES = 8000;
    /**
     * getObjectType returns 8001 for this class.
     */
    public static final int BASE_TYPE = TYPES + 1;

    public int getObjectType() {
        return BASE_TYPE;
    }

    public static final boolean isDebugBuild = false;
}
