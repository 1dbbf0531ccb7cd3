package com.norvibex.lanvodex.Network.NetworkUpload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hears the outcome of uploads that were started without a delegate, once registered.
 */
public abstract class UploadServiceBroadcastReceiver extends BroadcastReceiver implements UploadStatusDelegate
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null || !UploadService.BROADCAST_ACTION.equals(intent.getAction())) {
            return;
        }
        UploadInfo info = intent.getParcelableExtra(UploadService.EXTRA_INFO);
        ServerResponse response = intent.getParcelableExtra(UploadService.EXTRA_RESPONSE);
        switch (intent.getIntExtra(UploadService.EXTRA_STATUS, 0)) {
            case UploadService.STATUS_COMPLETED:
                onCompleted(context, info, response);
                break;
            case UploadService.STATUS_ERROR:
                onError(context, info, response, (Exception) intent.getSerializableExtra(UploadService.EXTRA_ERROR));
                break;
            case UploadService.STATUS_CANCELLED:
                onCancelled(context, info);
                break;
            default:
                break;
        }
    }

    public void register(Context context)
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(UploadService.BROADCAST_ACTION));
    }

    public void unregister(Context context)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
