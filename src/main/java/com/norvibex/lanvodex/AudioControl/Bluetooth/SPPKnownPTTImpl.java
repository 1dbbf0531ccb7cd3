package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.util.Collection;

/**
 * PTT over the serial port of a device whose press and release commands are known (PTTCommand).
 * Each press or release the device sends becomes MESSAGE_PTT_DOWN or MESSAGE_PTT_UP on the
 * handler; connection changes are reported the same way.
 */
public class SPPKnownPTTImpl extends AbstractBluetoothDevicePTTInterface implements SPPConnectionHandler.Listener {

    /** Longer than any command; older bytes that matched nothing are dropped. */
    private static final int MAX_PENDING = 256;

    private final SPPConnectionHandler connection;
    private final StringBuilder pending = new StringBuilder();

    public SPPKnownPTTImpl(@NonNull final Handler handler, @NonNull final BluetoothDevice device) {
        super(device, handler);
        connection = new SPPConnectionHandler(device, this);
    }

    /**
     * True for devices with a serial port whose PTT commands are known.
     */
    static boolean supports(@NonNull final BluetoothDevice device) {
        return SPPConnectionHandler.supportsSPP(device) && PTTCommand.isPTTCmdMappingKnown(device);
    }

    @Override
    public void connect() {
        synchronized (pending) {
            pending.setLength(0);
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

    @Override
    public void onDataReceived(@NonNull String data) {
        final Collection<PTTCommand> commands = PTTCommand.getPTTCommandList(device);
        synchronized (pending) {
            pending.append(data);
            // Commands are taken in the order the device sent them.
            while (true) {
                int bestIndex = -1;
                int bestLength = 0;
                boolean press = false;
                for (PTTCommand command : commands) {
                    int i = pending.indexOf(command.pressCmd);
                    if (i >= 0 && (bestIndex < 0 || i < bestIndex)) {
                        bestIndex = i;
                        bestLength = command.pressCmd.length();
                        press = true;
                    }
                    i = pending.indexOf(command.releaseCmd);
                    if (i >= 0 && (bestIndex < 0 || i < bestIndex)) {
                        bestIndex = i;
                        bestLength = command.releaseCmd.length();
                        press = false;
                    }
                }
                if (bestIndex < 0) {
                    break;
                }
                pending.delete(0, bestIndex + bestLength);
                getMessage(press ? MESSAGE_PTT_DOWN : MESSAGE_PTT_UP, 0, -1).sendToTarget();
            }
            if (pending.length() > MAX_PENDING) {
                pending.delete(0, pending.length() - MAX_PENDING);
            }
        }
    }
}
