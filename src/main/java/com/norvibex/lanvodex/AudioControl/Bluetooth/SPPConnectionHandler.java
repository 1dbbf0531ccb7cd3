package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One serial port (SPP, RFCOMM) link to a Bluetooth PTT device. connect() opens the link on its own
 * thread (secure socket first, insecure as fallback) and then hands every chunk the device sends
 * to the listener until the link drops or disconnect() closes it.
 */
public class SPPConnectionHandler {

    private static final RVLog logger = new RVLog("SPPConnectionHandler");

    /** The Bluetooth base UUID of the Serial Port Profile. */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid SPP_PARCEL_UUID = new ParcelUuid(SPP_UUID);

    interface Listener {
        void onConnected();

        void onConnectFailed();

        void onDataReceived(@NonNull String data);

        /** The link dropped on its own (not through disconnect()). */
        void onConnectionLost();
    }

    @NonNull
    private final BluetoothDevice device;
    @NonNull
    private final Listener listener;
    private volatile BluetoothSocket socket;
    private volatile boolean closing;
    private Thread thread;

    SPPConnectionHandler(@NonNull BluetoothDevice device, @NonNull Listener listener) {
        this.device = device;
        this.listener = listener;
    }

    /**
     * True when the device lists the Serial Port Profile among its service UUIDs.
     */
    public static boolean supportsSPP(@NonNull BluetoothDevice device) {
        return BluetoothUtils.Companion.supportsSPP(device, SPP_PARCEL_UUID);
    }

    synchronized void connect() {
        disconnect();
        closing = false;
        thread = new Thread(this::run, "SPPConnectionHandler");
        thread.start();
    }

    synchronized void disconnect() {
        closing = true;
        closeSocket();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void closeSocket() {
        final BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                logger.warn("SPP socket close failed: " + e.getMessage());
            }
        }
    }

    /** True while the calling thread is the link thread that connect() started last. */
    private synchronized boolean isCurrent() {
        return thread == Thread.currentThread();
    }

    /** Closes s, and clears socket only when it still refers to s. */
    private void closeOwn(@NonNull BluetoothSocket s) {
        synchronized (this) {
            if (socket == s) {
                socket = null;
            }
        }
        try {
            s.close();
        } catch (IOException e) {
            logger.warn("SPP socket close failed: " + e.getMessage());
        }
    }

    private void run() {
        final Context context = LanvodexApplication.getContext();
        BluetoothSocket s = null;
        try {
            // Discovery slows a connection down, so it is stopped first.
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                BluetoothUtils.Companion.cancelDiscovery(context, adapter);
            }
            s = open(context, false);
            if (s == null) {
                s = open(context, true);
            }
        } catch (RuntimeException e) {
            logger.error("SPP connect failed: " + e.getMessage());
            s = null;
        }

        if (s == null) {
            if (isCurrent()) {
                listener.onConnectFailed();
            }
            return;
        }
        synchronized (this) {
            if (!isCurrent()) {
                closeOwn(s);
                return;
            }
            socket = s;
        }
        listener.onConnected();

        final byte[] buffer = new byte[1024];
        try {
            final InputStream in = s.getInputStream();
            int n;
            while (isCurrent() && (n = in.read(buffer)) != -1) {
                if (n > 0) {
                    listener.onDataReceived(new String(buffer, 0, n, StandardCharsets.US_ASCII));
                }
            }
        } catch (IOException e) {
            logger.info("SPP link ended: " + e.getMessage());
        }
        closeOwn(s);
        if (isCurrent()) {
            listener.onConnectionLost();
        }
    }

    private BluetoothSocket open(Context context, boolean insecure) {
        BluetoothSocket s = null;
        try {
            s = insecure
                    ? BluetoothUtils.Companion.createInsecureRfcommSocketToServiceRecord(context, device, SPP_UUID)
                    : BluetoothUtils.Companion.createRfcommSocketToServiceRecord(context, device, SPP_UUID);
            if (s == null) {
                return null;
            }
            BluetoothUtils.Companion.connect(context, s);
            return s;
        } catch (IOException e) {
            logger.warn("SPP " + (insecure ? "insecure" : "secure") + " connect failed: " + e.getMessage());
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }
}
