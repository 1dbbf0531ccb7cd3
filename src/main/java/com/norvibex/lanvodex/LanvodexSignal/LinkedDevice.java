/*
 * Display details for one of the user's linked devices, plus whether a device consistency message
 * is known for it.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import com.norvibex.lanvodex.Utils.Utils;

public class LinkedDevice  {

    private String mDeviceId;

    private String mModel;

    private String mOS;

    private String mOSVersion;

    private String mClientVersion;

    private long mLastLoggedInTS;

    /**
     * Starts false for every new instance until setDCMAvailable is called.
     */
    private boolean isDCMAvailable;
    private static final String clientPrefix = "Lanvodex";
    public LinkedDevice(String deviceDisplayName, long mLastLoggedInTS, String deviceId, String clientVersion, String osVersion, String os, String deviceIdentityId) {
        this.mModel = deviceDisplayName;
        this.mLastLoggedInTS = mLastLoggedInTS;
        this.mClientVersion = clientVersion;
        this.mOSVersion = osVersion;
        this.mOS = os;
        this.mDeviceId = deviceIdentityId;
        this.isDCMAvailable = false;
    }

    public boolean isDCMAvailable() {
        return isDCMAvailable;
    }

    public void setDCMAvailable(boolean DCMAvailable) {
        isDCMAvailable = DCMAvailable;
    }

    /**
     * Joins model, OS and OS version with spaces, for example "Pixel Android 13"; a null part
     * shows as "null".
     */
    public String getDeviceDetail() {
        return mModel + " " + mOS + " " + mOSVersion;
    }

    public String getLastSeen() {
        return Utils.getFormattedTimeDateString(mLastLoggedInTS);
    }

    public String getLanvodexVersion() {
        return (clientPrefix + " " + mClientVersion);
    }

    /**
     * Returns the value passed as deviceIdentityId, which the service uses to look up identity
     * keys and stored consistency messages.
     */
    public String getDeviceId() {
        return mDeviceId;
    }
}
