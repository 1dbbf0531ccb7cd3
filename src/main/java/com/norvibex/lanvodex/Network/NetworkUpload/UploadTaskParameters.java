/*
 * Holds one upload task's id, retry limit, notification settings and SessionManagerRequest, and
 * carries them across a Parcel. The request itself travels as a Bundle built and read by
 * SessionManagerRequest's own helpers.
 */
package com.norvibex.lanvodex.Network.NetworkUpload;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvibex.lanvodex.Network.SessionManagerRequest;

/**
 * Parameters defining the upload task.
 */
public final class UploadTaskParameters implements Parcelable
{
    // Request ID of the upload task.
    public String id;

    /**
     * Parameters specific to notification area upload progress reporting.
     */
    public UploadNotificationConfig notificationConfig;
    /**
     * Read by the upload task through getSessionManagerRequest.
     */
    public SessionManagerRequest sessionManagerRequest;

    // Max retries if the upload fails.
    private int maxRetries = 0;

    public static final Creator<UploadTaskParameters> CREATOR = new Creator<UploadTaskParameters>()
    {
        @Override
        public UploadTaskParameters createFromParcel(Parcel in)
        {
            return new UploadTaskParameters(in);
        }

        @Override
        public UploadTaskParameters[] newArray(int size)
        {
            return new UploadTaskParameters[size];
        }
    };

    public UploadTaskParameters()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, maxRetries,
     * notificationConfig, then the request bundle. Changing one side without the other misreads
     * the parcel.
     */
    private UploadTaskParameters(Parcel in)
    {
        id = in.readString();
        maxRetries = in.readInt();
        notificationConfig = in.readParcelable(UploadNotificationConfig.class.getClassLoader());
        sessionManagerRequest = SessionManagerRequest.getSessionManagerRequestFromBundle(in.readBundle());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeInt(maxRetries);
        dest.writeParcelable(notificationConfig, 0);
        dest.writeBundle(SessionManagerRequest.getRequestDetailsBundle(sessionManagerRequest));
    }

    public int getMaxRetries()
    {
        return maxRetries;
    }

    public SessionManagerRequest getSessionManagerRequest()
    {
        return sessionManagerRequest;
    }

    /**
     * Negative values are clamped to 0, so -3 stores 0 and 5 stores 5; returns this for chaining.
     */
    public UploadTaskParameters setMaxRetries(int maxRetries)
    {
        if (maxRetries < 0)
            this.maxRetries = 0;
        else
            this.maxRetries = maxRetries;

        return this;
    }
}
