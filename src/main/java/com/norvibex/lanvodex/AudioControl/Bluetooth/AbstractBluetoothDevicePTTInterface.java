/*
 * Base class for Bluetooth push-to-talk links. It holds the device, the handler that receives PTT
 * events and a connection state that starts at STATE_NONE. Subclasses change mState and send
 * events built by getMessage, which attaches the device so the receiver can tell which headset
 * sent the event.
 */
package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

abstract class AbstractBluetoothDevicePTTInterface implements BluetoothDevicePTTInterface	{
	/**
	 * Volatile, so getConnectionState sees the latest state a subclass wrote, even when it is
	 * called from another thread.
	 */
	protected volatile int mState;
	@NonNull
    protected final BluetoothDevice device;

	@NonNull
	private final Handler handler;


	protected AbstractBluetoothDevicePTTInterface( @NonNull final BluetoothDevice device, @NonNull final Handler handler )
		{
		mState = STATE_NONE;
		this.device = device;
		this.handler = handler;
		}

	/**
	 * obtainMessage takes a pooled Message that already targets the handler, so callers only need
	 * to call sendToTarget. The device goes into a Bundle under EXTRA_TAG_BLUETOOTH_DEVICE.
	 */
	protected Message getMessage(int what, int arg1, int arg2)
		{
		Message msg = handler.obtainMessage(what, arg1, arg2);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_TAG_BLUETOOTH_DEVICE, device);
        msg.setData(bundle);
		return msg;
		}

    public final int getConnectionState()	{
		return mState;
	}

}
