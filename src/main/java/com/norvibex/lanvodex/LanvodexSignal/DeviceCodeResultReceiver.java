/*
 * ResultReceiver that forwards results to a listener held only through a weak reference, so this
 * receiver does not keep the listener alive. Results are dropped when no listener is set or it has
 * been collected.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

public class DeviceCodeResultReceiver extends ResultReceiver {
    private WeakReference<Receiver> mReceiverWeakRef = null;

    /**
     * With a non-null handler, onReceiveResult runs on that handler's thread.
     */
    public DeviceCodeResultReceiver(Handler handler) {
        super(handler);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(WeakReference<Receiver> weakReference) {
        mReceiverWeakRef = weakReference;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiverWeakRef != null) {
            Receiver receiver = mReceiverWeakRef.get();
            if (receiver != null) {
                receiver.onReceiveResult(resultCode, resultData);
            }
        }
    }
}
