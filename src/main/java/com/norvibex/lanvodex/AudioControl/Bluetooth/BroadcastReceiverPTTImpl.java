/*
 * PTT link for headsets that report buttons through vendor-specific headset broadcasts instead of
 * a data socket. connect registers a PlantronicsReceiver on the application context, filtered by
 * this device's company-id category. It then marks the link connected and notifies the handler at
 * once, without any handshake with the headset. disconnect unregisters the receiver and resets the
 * state.
 */
package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

public class BroadcastReceiverPTTImpl extends AbstractBluetoothDevicePTTInterface {
    private static final RVLog logger = new RVLog("BroadcastReceiverPTTImpl");

    /**
     * Appended to the "companyid." category. For example, 85 gives "...category.companyid.85".
     */
    private final int btAssignedNumber;
    private BroadcastReceiver ibbrReceiver = null;

    public BroadcastReceiverPTTImpl(@NonNull final Handler handler, final int btAssignedNumber, @NonNull final BluetoothDevice device) {
        super(device, handler);
        this.btAssignedNumber = btAssignedNumber;
    }

    /**
     * The receiver is created fresh for each connect and kept in ibbrReceiver so that disconnect
     * can unregister it.
     */
    @Override
    public void connect() {
        final IntentFilter btFilter = new IntentFilter();
        btFilter.addCategory("android.bluetooth.headset.intent.category.companyid."+this.btAssignedNumber);
        btFilter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");

        ibbrReceiver = new PlantronicsReceiver();
        // Handle API 33
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // registerReceiver will need RECEIVER_EXPORTED / RECEIVER_NOT_EXPORTED field
            // be specified if the receiver is being registered for actions that
            // the system may broadcast. It is optional in versions prior to 33
            LanvodexApplication.getInstance().registerReceiver(
                    ibbrReceiver,
                    btFilter,
                    Context.RECEIVER_EXPORTED);
        } else {
            LanvodexApplication.getInstance().registerReceiver(
                    ibbrReceiver,
                    btFilter);
        }

        // The state is set before the message is sent, so a handler that calls getConnectionState
        // on MESSAGE_PTT_CONNECTED already reads STATE_CONNECTED.
        mState = STATE_CONNECTED;

        getMessage( MESSAGE_PTT_CONNECTED, 0, -1 ).sendToTarget();




    }

    /**
     * Safe to call before connect, because of the null check. It sends no MESSAGE_PTT_DISCONNECTED
     * to the handler.
     */
    @Override
    public void disconnect() {
        if( ibbrReceiver != null ) {
            LanvodexApplication.getInstance().unregisterReceiver(ibbrReceiver);
        }
        ibbrReceiver = null;
        mState = STATE_NONE;
    }

    /**
     * Does nothing; disconnect releases the receiver.
     */
    @Override
    public void destroy() {

    }
}
