/*
 * Callbacks for an upload's progress and for its end as error, completion or cancellation; the
 * error and completion callbacks also receive the ServerResponse.
 */
package com.norvibex.lanvodex.Network.NetworkUpload;

import android.content.Context;

public interface UploadStatusDelegate 
{
    void onProgress(Context context, UploadInfo uploadInfo);
    void onError(Context context, UploadInfo uploadInfo,  ServerResponse serverResponse, Exception exception);
    void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);
    void onCancelled(Context context, UploadInfo uploadInfo);
}
