package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import com.norvibex.lanvodex.kyocera.PttIntentReceiver;
import com.norvibex.lanvodex.Intents.InterruptButtonBroadcastReceiver;
import com.norvibex.lanvodex.Network.Backend;
import org.junit.Test;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A headset's media button and a Kyocera PTT key record into the open chat and send on release. */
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
    }
}
