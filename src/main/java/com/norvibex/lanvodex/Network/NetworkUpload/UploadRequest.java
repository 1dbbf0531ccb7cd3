package com.norvibex.lanvodex.Network.NetworkUpload;

import android.content.Context;

import com.norvibex.lanvodex.Network.SessionManagerRequest;

/**
 * One upload to hand to UploadService: its id, the request to send, how often to retry it, and
 * who hears about the outcome. The subclass names the UploadTask class that does the work.
 */
public abstract class UploadRequest
{
    private final Context context;
    private final UploadTaskParameters params = new UploadTaskParameters();
    private UploadStatusDelegate delegate;

    public UploadRequest(Context context, String uploadId, SessionManagerRequest request)
    {
        this.context = context;
        params.id = uploadId;
        params.sessionManagerRequest = request;
    }

    protected abstract Class<? extends UploadTask> getTaskClass();

    public void setMaxRetries(int maxRetries)
    {
        params.setMaxRetries(maxRetries);
    }

    /**
     * With a delegate set, the outcome goes to it instead of the broadcast receivers.
     */
    public void setDelegate(UploadStatusDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void setNotificationConfig(UploadNotificationConfig config)
    {
        params.notificationConfig = config;
    }

    public void startUpload()
    {
        UploadService.startUpload(context, getTaskClass(), params, delegate);
    }
}
