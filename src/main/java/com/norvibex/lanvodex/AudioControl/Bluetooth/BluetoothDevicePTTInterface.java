/*
 * Contract for Bluetooth push-to-talk links: connect, disconnect and destroy them, and query their
 * state. Also defines the state codes returned by getConnectionState and the codes sent as
 * Message.what to the handler given to an implementation. The device travels in the message data
 * under EXTRA_TAG_BLUETOOTH_DEVICE.
 */
package com.norvibex.lanvodex.AudioControl.Bluetooth;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface BluetoothDevicePTTInterface {
    /**
     * Bundle key that AbstractBluetoothDevicePTTInterface.getMessage uses for the BluetoothDevice
     * parcelable.
     */
    String EXTRA_TAG_BLUETOOTH_DEVICE = "bluetooth_device";

    void connect();

    void disconnect();

    void destroy();

    @PTTConnectionState
    int getConnectionState();

    /**
     * The annotation uses source retention, so it only drives lint checks on int values and does
     * not exist at runtime.
     */
    @IntDef(flag = false, value = {
            STATE_NONE,
            STATE_LISTEN,
            STATE_CONNECTING,
            STATE_CONNECTED
    })
    @Retention(value = RetentionPolicy.SOURCE )
    @interface PTTConnectionState   {
    }

    int STATE_NONE = 0;       // we're doing nothing
    int STATE_LISTEN = 1;     // now listening for incoming connections
    int STATE_CONNECTING = 2; // now initiating an outgoing connection
    int STATE_CONNECTED = 3;  // now connected to a remote device


    /**
     * These codes go in Message.what; arg1 and arg2 carry extra values, and the device is in the
     * message data.
     */
    @IntDef(flag = false, value = {
            MESSAGE_PTT_CONNECTED,
            MESSAGE_PTT_CONNECTING,
            MESSAGE_PTT_CONNECT_FAILED,
            MESSAGE_PTT_DISCONNECTED,
            MESSAGE_PTT_DOWN,
            MESSAGE_PTT_UP,
            MESSAGE_PTT_DISCOVERED_UNKNOWN_CMD
    })
    @Retention(value = RetentionPolicy.SOURCE )
    @interface PTTMessage   {
    }

    int MESSAGE_PTT_CONNECTED = 0;
    int MESSAGE_PTT_CONNECTING = 2;
    int MESSAGE_PTT_CONNECT_FAILED = 3;
    int MESSAGE_PTT_DISCONNECTED = 4;
    int MESSAGE_PTT_DOWN = 5;
    int MESSAGE_PTT_UP = 6;
    int MESSAGE_PTT_DISCOVERED_UNKNOWN_CMD = 7;
}
