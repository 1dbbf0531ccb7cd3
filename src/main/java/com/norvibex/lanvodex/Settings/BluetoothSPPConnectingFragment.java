/*
 * Shows a "connecting" dialog for the one Bluetooth device passed in the fragment arguments, while
 * an SPP PTT interface for that device connects in the background. The connect call is made in
 * onCreate, before the dialog is built. While the fragment is started, any local broadcast with
 * the "action_found_bt_dev" action dismisses it. When the fragment is destroyed, every interface
 * it stored is disconnected and the map is cleared.
 */
package com.norvibex.lanvodex.Settings;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothDevicePTTInterface;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

import java.util.Map;

public class BluetoothSPPConnectingFragment extends LanvodexDialogFragment {

    static final String TAG = BluetoothSPPConnectingFragment.class.getSimpleName();

    private BluetoothDevice bluetoothDevice;
    private final BluetoothController btController = BluetoothController.getInstance();
    /**
     * Records the interfaces this fragment opened so that onDestroy can disconnect them; onCreate
     * puts a single entry, keyed by the argument device.
     */
    private final Map<BluetoothDevice, BluetoothDevicePTTInterface> pttInterfaceMap = new ArrayMap<>();
    private final IntentFilter intentFilter = new IntentFilter("action_found_bt_dev");
    /**
     * Reacts to the action alone: the intent's extras are not read, so any matching broadcast
     * closes the dialog.
     */
    private BroadcastReceiver btDevFoundRcvr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateDialog reads this field for the device name, so it has to be set here, and the
        // fragment lifecycle runs onCreate first.
        bluetoothDevice = BluetoothPrefsFragment.getBluetoothDevice(getArguments());
        BluetoothDevicePTTInterface sppPTTImpl = btController.getSPPUnknownPTTImpl(bluetoothDevice);
        pttInterfaceMap.put(bluetoothDevice, sppPTTImpl);
        sppPTTImpl.connect();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and unregistered in onStop, so the two calls stay
        // paired; a broadcast sent while the fragment is stopped is not seen.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(btDevFoundRcvr, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(btDevFoundRcvr);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With the fragment non-cancelable, back and outside taps are ignored; only the Cancel
        // button or the broadcast dismisses the dialog.
        setCancelable(false);
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.bluetooth_connecting)
                .setMessage(getString(R.string.bluetooth_connect_dialog_message, bluetoothDevice.getName()))
                .setNegativeButton(android.R.string.cancel, ((dialog, which) -> dismiss()))
                .setCancelable(false)
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnecting here ties the connection's lifetime to the fragment, whether it was
        // dismissed by Cancel or by the broadcast.
        for(BluetoothDevicePTTInterface pttInterface: pttInterfaceMap.values()) {
            pttInterface.disconnect();
        }
        pttInterfaceMap.clear();
    }
}
