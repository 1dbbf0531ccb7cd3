package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.content.Intent;
import android.view.KeyEvent;
import com.norvibex.lanvodex.kyocera.PttIntentReceiver;
import com.norvibex.lanvodex.Intents.InterruptButtonBroadcastReceiver;
import com.norvibex.lanvodex.Network.Backend;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A headset's media button, a Kyocera PTT key, a Bluetooth PTT on the serial port and a Plantronics headset's
 * button record into the open chat and send on release.
 */
public class HardwareTalkButtonsTest extends AudioJobs {
    @Test
    public void hardwareTalkButtonsRecordIntoTheOpenChat() throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String thread = peerStartsChat();
        openChat(thread);

        // A headset's media button, delivered to the manifest's receiver: each press toggles recording.
        // Android makes a new manifest receiver for each broadcast.
        Runnable headset = () -> new InterruptButtonBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertTrue("the headset button records", pressAndRelease(headset, headset) > RATE);
        Backend.waitFor(() -> count(this::audioMessagesFromMe) == 1, 20_000);

        // A Kyocera PTT key: down records, up sends.
        Runnable kyoceraDown = () -> new PttIntentReceiver().onReceive(app, new Intent("com.kyocera.intent.action.PTT_BUTTON")
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN)));
        Runnable kyoceraUp = () -> new PttIntentReceiver().onReceive(app, new Intent("com.kyocera.intent.action.PTT_BUTTON")
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN)));
        assertTrue("the Kyocera key records", pressAndRelease(kyoceraDown, kyoceraUp) > RATE);
        Backend.waitFor(() -> count(this::audioMessagesFromMe) == 2, 20_000);

        // Paired: a Savox PTT with a serial port, and a Plantronics headset. The user lets Bluetooth devices
        // send audio (an audio setting) and turns Bluetooth on.
        shadowOf((Application) app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.getPreferences().writeBoolean("send_audio_using_bluetooth_device", true);
        UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        BluetoothDevice savox = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(savox).setName("Savox BT");
        shadowOf(savox).setUuids(new ParcelUuid[] {new ParcelUuid(sppUuid)});
        BluetoothDevice plantronics = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(plantronics).setName("PLT_Legend");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(savox, plantronics)));
        Backend.waitFor(() -> listens(BluetoothAdapter.ACTION_STATE_CHANGED), 20_000);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Backend.waitFor(() -> listens("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT"), 20_000);

        // The Savox sends its press and release commands over the serial link.
        BluetoothSocket serial = savox.createRfcommSocketToServiceRecord(sppUuid);
        Runnable savoxDown = untilServiceAsked(() -> sendSerial(serial, "+PTT=P\r\n"));
        Runnable savoxUp = untilServiceAsked(() -> sendSerial(serial, "+PTT=R\r\n"));
        assertTrue("the Bluetooth PTT records", pressAndRelease(savoxDown, savoxUp) > RATE);
        Backend.waitFor(() -> count(this::audioMessagesFromMe) == 3, 20_000);

        // The Plantronics button, a vendor-specific headset event: each press toggles recording.
        Runnable plantronicsButton = untilServiceAsked(() -> app.sendBroadcast(new Intent("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT")
                .addCategory("android.bluetooth.headset.intent.category.companyid.85")
                .putExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS", new Object[] {"BUTTON", 3, 1})));
        assertTrue("the Plantronics button records", pressAndRelease(plantronicsButton, plantronicsButton) > RATE);
        Backend.waitFor(() -> count(this::audioMessagesFromMe) == 4, 20_000);
    }

    /** Runs a button's event and waits until, through the app's threads, it asks the recording service to record or stop. */
    Runnable untilServiceAsked(Runnable event) {
        return () -> {
            event.run();
            try {
                for (int i = 0; i < 100 && !recordServiceAsked(); i++) idle(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
    }

    boolean recordServiceAsked() {
        for (Intent i : shadowOf((Application) app).getAllStartedServices()) {
            if ("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE".equals(i.getAction())) return true;
        }
        return false;
    }

    boolean listens(String action) {
        for (ShadowApplication.Wrapper w : shadowOf((Application) app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(action)) return true;
        }
        return false;
    }

    static void sendSerial(BluetoothSocket socket, String command) {
        try {
            shadowOf(socket).getInputStreamFeeder().write(command.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            shadowOf(socket).getInputStreamFeeder().flush();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
