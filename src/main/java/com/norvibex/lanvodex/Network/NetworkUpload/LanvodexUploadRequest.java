package com.norvibex.lanvodex.Network.NetworkUpload;

import android.content.Context;

import com.norvibex.lanvodex.Network.SessionManagerRequest;

/**
 * Upload request whose work is run by LanvodexUploadTask, which is named by class through
 * getTaskClass.
 */
public class LanvodexUploadRequest extends UploadRequest
{
    /**
     * @param context Application context
     * @param request SessionManager request containing all necessary information
     */
    public LanvodexUploadRequest(Context context, String uploadId, SessionManagerRequest request)
    {
        super(context, uploadId, request);
    }

    @Override
    protected Class<? extends UploadTask> getTaskClass() {
        return LanvodexUploadTask.class;
    }
}
