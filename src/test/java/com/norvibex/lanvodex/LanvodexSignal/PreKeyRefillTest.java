package com.norvibex.lanvodex.LanvodexSignal;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norvibex.lanvodex.LanvodexSignal.PrivateChatTest.column;
import static org.junit.Assert.assertTrue;

/**
 * The one-time pre keys the app published at sign-in run low as other devices fetch them: the app publishes a new
 * batch (with a new signed pre key) when told, and a private chat another user starts with them works.
 */
@RunWith(RobolectricTestRunner.class)
public class PreKeyRefillTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void oneTimePreKeysRunningLowAreRefilledAndStillOpenSessions() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        SignalPeer bob = new SignalPeer(b, "bob@example.com", "secret-b");
        b.signIn("ann@example.com", "secret-a");
        Backend.waitFor(LanvodexEncryptionCode.getInstance()::isActiveDevice, 10_000);

        // Every key fetch takes one of Ann's one-time pre keys, each once; when 10 or fewer are left the app is
        // told and publishes a new batch, so fetches go on getting one.
        java.util.Set<Integer> handedOut = new java.util.HashSet<>();
        for (int i = 0; i < LanvodexSignalConstants.getPreKeyCount() + 20; i++) {
            JSONObject device = b.call("ss/keys/get/1", bob.key, new JSONObject().put(ann, new JSONArray()).toString())
                    .getJSONObject("pre_keys").getJSONObject(ann).getJSONArray("devices").getJSONObject(0);
            if (!device.has("pre_key")) {
                Thread.sleep(200);
                continue;
            }
            assertTrue(handedOut.add(device.getJSONObject("pre_key").getInt("key_id")));
        }
        assertTrue(String.valueOf(handedOut.size()), handedOut.size() > LanvodexSignalConstants.getPreKeyCount());

        // Bob starts a private chat with the newest bundle (new signed and one-time pre key): the app fetches his
        // keys on the start and reads his first message.
        bob.fetchKeys(b, ann);
        String threadId = com.norvibex.lanvodex.Utils.Utils.generatePrivateChatThreadId(bob.userId);
        b.call("2/cs/start_thread", bob.key, new JSONObject().put("thread_id", threadId).put("recipients", new JSONArray().put(ann))
                .put("encrypted_chat", true).put("signal_device_id", bob.deviceId).toString());
        Backend.waitFor(() -> LanvodexEncryptionCode.getInstance().doesSessionExist(bob.userId), 20_000);
        String id = bob.postPrivateText(b, threadId, ann, LanvodexEncryptionCode.getInstance().getMyDeviceId(), "fresh keys");
        Backend.waitFor(() -> "fresh keys".equals(column(id, "body")), 20_000);
    }
}
