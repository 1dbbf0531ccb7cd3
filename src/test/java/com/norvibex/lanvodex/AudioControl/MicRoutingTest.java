package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.AudioSettings;
import com.norvibex.lanvodex.telephony.LanvodexTelecomConnectionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With a Bluetooth headset connected, the user picks the latest mic routing in Audio settings; push-to-talk then
 * places the app's own phone call and records the unprocessed source.
 */
public class MicRoutingTest extends AudioJobs {
    @Override
    public void setUp() throws Exception {
        // The phone: Bluetooth on, a headset paired and connected, before the app starts.
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        super.setUp();
    }

    @Test
    public void latestRoutingPlacesCallAndRecordsUnprocessed() throws Exception {
        twoAccounts();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.MANAGE_OWN_CALLS);

        // Audio settings: the mic routing row opens the options; the user picks the second, "latest".
        AudioSettings settings = Robolectric.buildActivity(AudioSettings.class, new Intent(app, AudioSettings.class)).setup().get();
        TextView routing = settings.findViewById(R.id.st_automatic_mic_routingTv);
        routing.performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10_000);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        idle(200);
        assertEquals(app.getString(R.string.latest_mic_routing_title), routing.getText().toString());
        settings.finish();

        // Push-to-talk in a chat; the recorders the app opens are noted.
        List<AudioRecord> recorders = new CopyOnWriteArrayList<>();
        ShadowAudioRecord.setSourceProvider(r -> {
            if (!recorders.contains(r)) recorders.add(r);
            return tone;
        });
        ConversationDetail chat = openChat(peerStartsChat());
        View talk = chat.findViewById(R.id.ttb_talkButton);
        touch(talk, MotionEvent.ACTION_DOWN);
        runStartedServices();
        for (int i = 0; i < 30; i++) idle(50);

        // The app asked Telecom for its own call, to the user's sip address on its self-managed account.
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        ShadowTelecomManager.OutgoingCallRecord call = telecom.getOnlyOutgoingCall();
        assertEquals(PhoneAccount.SCHEME_SIP + ":" + myId, call.address.toString());
        assertEquals(LanvodexTelecomConnectionService.class.getName(), call.phoneAccount.getComponentName().getClassName());
        assertTrue(telecom.getSelfManagedPhoneAccounts().contains(call.phoneAccount));
        // Telecom lets it through: the app's connection service makes the call active.
        Connection connection = telecom.allowOutgoingCall(call);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());

        touch(talk, MotionEvent.ACTION_UP);
        runStartedServices();
        for (int i = 0; i < 20; i++) idle(50);
        assertTrue("the recording ran: " + micBytes.get(), micBytes.get() > RATE);
        assertTrue("the app recorded", !recorders.isEmpty());
        for (AudioRecord r : recorders) assertEquals(MediaRecorder.AudioSource.UNPROCESSED, r.getAudioSource());
        // After the release the app ends its call.
        idle(500);
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    }
}
