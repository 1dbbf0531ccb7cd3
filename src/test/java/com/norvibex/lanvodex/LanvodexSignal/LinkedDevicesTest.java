package com.norvibex.lanvodex.LanvodexSignal;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ann signs in on a tablet too; Linked devices lists the tablet, and logging it out there (session/kill/1) ends
 * the tablet's session and leaves the app the only device with keys on the server, also when the screen turns while
 * the log-out dialog is open.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedDevicesTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void listsTheOtherDeviceAndLogsItOut() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signIn("ann@example.com", "secret-a");
        LanvodexEncryptionCode enc = LanvodexEncryptionCode.getInstance();
        Backend.waitFor(enc::isActiveDevice, 10_000);
        SignalPeer tablet = SignalPeer.device(b, "ann@example.com", "secret-a", "Pixel Tablet");

        Backend.waitFor(() -> enc.getLinkedDevices().size() == 1, 20_000);
        ActivityController<LinkedDevices> screen = Robolectric.buildActivity(LinkedDevices.class).setup();
        RecyclerView shown = screen.get().findViewById(R.id.linked_devices_other_devices_recyclerView);
        Backend.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getItemCount() == 1 && shown.getChildCount() == 1, 10_000);
        TextView detail = shown.getChildAt(0).findViewById(R.id.current_device_details_layout_device_detail);
        assertTrue(detail.getText().toString(), detail.getText().toString().startsWith("Pixel Tablet"));

        shown.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen turns while the dialog is open: the rebuilt dialog still asks about the tablet alone.
        screen.recreate();
        RecyclerView list = screen.get().findViewById(R.id.linked_devices_other_devices_recyclerView);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10_000);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("LogoutDeviceDialog")).getDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Pixel Tablet"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Backend.waitFor(() -> list.getAdapter().getItemCount() == 0, 20_000);
        JSONArray devices = b.call("ss/keys/get/1", SessionManager.getInstance().getSessionKey(),
                new JSONObject().put(ann, new JSONArray()).toString()).getJSONObject("pre_keys").getJSONObject(ann).getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals(enc.getMyDeviceId(), devices.getJSONObject(0).getInt("signal_device_id"));
        assertTrue(b.call("2/ack_updates", tablet.key, "").has("error"));
    }
}
