package com.norvibex.lanvodex.Network.NetworkUpload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Notification settings carried with an upload's parameters. Uploads post no notification of
 * their own, so the only setting is whether one may ring.
 */
public class UploadNotificationConfig implements Parcelable
{
    private boolean ringToneEnabled = true;

    public static final Creator<UploadNotificationConfig> CREATOR = new Creator<UploadNotificationConfig>()
    {
        @Override
        public UploadNotificationConfig createFromParcel(Parcel in)
        {
            UploadNotificationConfig config = new UploadNotificationConfig();
            config.ringToneEnabled = in.readInt() == 1;
            return config;
        }

        @Override
        public UploadNotificationConfig[] newArray(int size)
        {
            return new UploadNotificationConfig[size];
        }
    };

    public UploadNotificationConfig()
    {
    }

    public void setRingToneEnabled(Boolean enabled)
    {
        ringToneEnabled = enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(ringToneEnabled ? 1 : 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
