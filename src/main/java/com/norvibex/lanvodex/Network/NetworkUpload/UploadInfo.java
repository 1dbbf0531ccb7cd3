package com.norvibex.lanvodex.Network.NetworkUpload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies the upload a status callback is about.
 */
public class UploadInfo implements Parcelable
{
    private final String uploadId;

    public static final Creator<UploadInfo> CREATOR = new Creator<UploadInfo>()
    {
        @Override
        public UploadInfo createFromParcel(Parcel in)
        {
            return new UploadInfo(in.readString());
        }

        @Override
        public UploadInfo[] newArray(int size)
        {
            return new UploadInfo[size];
        }
    };

    UploadInfo(String uploadId)
    {
        this.uploadId = uploadId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uploadId);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
