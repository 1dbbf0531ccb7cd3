package com.norvibex.lanvodex.Settings;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth settings screen lists the paired headset that is connected; turned off there, it lists none. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSettingsTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void listsTheConnectedPairedHeadset() throws Exception {
        Application context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The phone: Bluetooth on, a headset paired and connected, SCO usable off calls.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headsetDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headsetDevice).setName("Road Headset");
        shadowOf(headsetDevice).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(headsetDevice));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(headsetDevice);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);

        SettingsTestSession s = SettingsTestSession.signIn();
        BluetoothSettings screen = Robolectric.buildActivity(BluetoothSettings.class,
                new Intent(s.app, BluetoothSettings.class)).setup().get();
        // Bluetooth was on when the app started, so the screen lists the connected headset at once.
        ViewGroup devices = screen.findViewById(R.id.st_btMainLayout);
        SettingsTestSession.waitFor(() -> devices.getChildCount() == 1, 10_000);
        assertEquals(View.VISIBLE, devices.getVisibility());
        assertTrue("the row names the headset: " + text(devices.getChildAt(0)), text(devices.getChildAt(0)).contains("Road Headset"));

        // Off in the app: no list; on again: the headset is back.
        CompoundButton enabled = screen.findViewById(R.id.st_btEnabledCheckBox);
        assertTrue(enabled.isChecked());
        screen.findViewById(R.id.st_btEnabledRelativeLayout).performClick();
        assertEquals(View.GONE, devices.getVisibility());
        // The controller lets go of the profiles on its own thread; then the phone's headset service is still up.
        SettingsTestSession.waitFor(() -> com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController.getInstance().getConnectedDevicesNames() == null, 10_000);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        screen.findViewById(R.id.st_btEnabledRelativeLayout).performClick();
        SettingsTestSession.waitFor(() -> devices.getChildCount() == 1 && devices.getVisibility() == View.VISIBLE, 10_000);
    }

    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
        }
        return b.toString();
    }
}
