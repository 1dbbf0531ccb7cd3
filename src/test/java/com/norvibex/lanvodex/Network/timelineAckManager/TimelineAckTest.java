package com.norvibex.lanvodex.Network.timelineAckManager;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bob writes while Ann is signed out; Ann signs in, receives it from her timeline, and TimelineAckWorker acknowledges the timeline. */
@RunWith(RobolectricTestRunner.class)
public class TimelineAckTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void timelineIsAcknowledgedUpToTheMessageItBrought() throws Exception {
        // The app runs in its main process, named after the package as on a device (Robolectric leaves the
        // application's process name unset, and WorkManager runs work only in the main process).
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        Backend.http2On();
        Backend b = new Backend();
        // The Wi-Fi reaches the internet (validated), which WorkManager's network constraint asks for.
        ConnectivityManager cm = (ConnectivityManager) b.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        String bob = b.join("bob@example.com", "secret-b");
        b.startThread(bob, "thread-ab", ann);
        String id = b.postText(bob, "thread-ab", "while you were away");

        b.signIn("ann@example.com", "secret-a");
        Backend.waitFor(() -> stored(id), 20_000);
        Backend.waitFor(() -> !StubServer.timelineAcknowledged(ann).isEmpty(), 20_000);
        assertTrue(StubServer.timelineAcknowledged(ann), Double.parseDouble(StubServer.timelineAcknowledged(ann)) > 0);
    }

    private static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
