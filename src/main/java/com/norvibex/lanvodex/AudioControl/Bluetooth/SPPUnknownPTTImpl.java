package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Learns the PTT commands of a serial port device whose commands are not known yet: the first
 * command it sends after connecting is taken as the press, the next different one as the release.
 * Both go to the handler in one MESSAGE_PTT_DISCOVERED_UNKNOWN_CMD ("ptt_press_cmd",
 * "ptt_release_cmd"), with this interface as the message's obj.
 */
public class SPPUnknownPTTImpl extends AbstractBluetoothDevicePTTInterface implements SPPConnectionHandler.Listener {

    private final SPPConnectionHandler connection;
    private String pressCmd;
    private boolean discovered;

    public SPPUnknownPTTImpl(@NonNull final BluetoothDevice device, @NonNull final Handler handler) {
        super(device, handler);
        connection = new SPPConnectionHandler(device, this);
    }

    @Override
    public void connect() {
        synchronized (this) {
            pressCmd = null;
            discovered = false;
        }
        mState = STATE_CONNECTING;
        getMessage(MESSAGE_PTT_CONNECTING, 0, -1).sendToTarget();
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
        mState = STATE_NONE;
    }

    @Override
    public void destroy() {
        connection.disconnect();
    }

    @Override
    public void onConnected() {
        mState = STATE_CONNECTED;
        getMessage(MESSAGE_PTT_CONNECTED, 0, -1).sendToTarget();
    }

    @Override
    public void onConnectFailed() {
        mState = STATE_NONE;
        getMessage(MESSAGE_PTT_CONNECT_FAILED, 0, -1).sendToTarget();
    }

    @Override
    public void onConnectionLost() {
        mState = STATE_NONE;
        getMessage(MESSAGE_PTT_DISCONNECTED, 0, -1).sendToTarget();
    }

    /**
     * A device sends one command per write, often ended by CR and/or LF.
     */
    @Override
    public void onDataReceived(@NonNull String data) {
        for (String token : data.split("[\\r\\n]+")) {
            final String command = token.trim();
            if (command.isEmpty()) {
                continue;
            }
            final String press;
            synchronized (this) {
                if (discovered) {
                    return;
                }
                if (pressCmd == null) {
                    pressCmd = command;
                    continue;
                }
                if (pressCmd.equals(command)) {
                    continue;
                }
                discovered = true;
                press = pressCmd;
            }
            final Message msg = getMessage(MESSAGE_PTT_DISCOVERED_UNKNOWN_CMD, 0, -1);
            msg.getData().putString("ptt_press_cmd", press);
            msg.getData().putString("ptt_release_cmd", command);
            msg.obj = this;
            msg.sendToTarget();
            return;
        }
    }
}
