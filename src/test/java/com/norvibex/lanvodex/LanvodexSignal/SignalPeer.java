package com.norvibex.lanvodex.LanvodexSignal;

import com.norvibex.lanvodex.Network.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.SessionBuilder;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.protocol.CiphertextMessage;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.state.impl.InMemorySignalProtocolStore;
import org.whispersystems.libsignal.util.KeyHelper;

import org.whispersystems.libsignal.groups.GroupCipher;
import org.whispersystems.libsignal.groups.GroupSessionBuilder;
import org.whispersystems.libsignal.groups.SenderKeyName;
import org.whispersystems.libsignal.groups.state.SenderKeyRecord;
import org.whispersystems.libsignal.groups.state.SenderKeyStore;
import org.whispersystems.libsignal.protocol.SenderKeyDistributionMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Base64;
import java.util.UUID;

/**
 * The other app's side of a private chat: another account's device, with libsignal and its own in-memory keys,
 * talking to the backend stand-in over HTTPS with its session key.
 */
final class SignalPeer {
    final String userId;
    final String key;
    InMemorySignalProtocolStore store;
    String deviceId;
    final Map<SenderKeyName, byte[]> senderKeys = new HashMap<>();
    final SenderKeyStore senderKeyStore = new SenderKeyStore() {
        @Override
        public void storeSenderKey(SenderKeyName name, SenderKeyRecord record) {
            senderKeys.put(name, record.serialize());
        }

        @Override
        public SenderKeyRecord loadSenderKey(SenderKeyName name) {
            try {
                return senderKeys.containsKey(name) ? new SenderKeyRecord(senderKeys.get(name)) : new SenderKeyRecord();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    };

    /** A new account with one device. */
    SignalPeer(Backend b, String email, String secret) throws Exception {
        this(b.signup(email, secret), b.join(email, secret), b);
    }

    private SignalPeer(String userId, String key, Backend b) throws Exception {
        this.userId = userId;
        this.key = key;
        renewIdentity(b);
    }

    /** Another device of an existing account, signed in from the given model. */
    static SignalPeer device(Backend b, String email, String secret, String model) throws Exception {
        JSONObject r = b.call("2/join_lanvodex", null, new JSONObject().put("credential_flavor", "lanvodex")
                .put("user_identifier", email).put("response", secret).put("uuid", UUID.randomUUID().toString())
                .put("model", model).toString());
        return new SignalPeer(r.getString("user_id"), r.getString("Rv_session_key"), b);
    }

    /** A new identity key (as after reinstalling), published with fresh pre keys. */
    void renewIdentity(Backend b) throws Exception {
        IdentityKeyPair identity = KeyHelper.generateIdentityKeyPair();
        store = new InMemorySignalProtocolStore(identity, KeyHelper.generateRegistrationId(false));
        publish(b);
    }

    /** Publishes identity, signed pre key and 20 one-time pre keys (ss/keys/1), as the app's makeRegisterKeysJSONBody does. */
    void publish(Backend b) throws Exception {
        SignedPreKeyRecord signed = KeyHelper.generateSignedPreKey(store.getIdentityKeyPair(), 1);
        store.storeSignedPreKey(signed.getId(), signed);
        JSONObject preKeys = new JSONObject();
        for (PreKeyRecord r : KeyHelper.generatePreKeys(1, 20)) {
            store.storePreKey(r.getId(), r);
            preKeys.put(String.valueOf(r.getId()), b64(r.getKeyPair().getPublicKey().serialize()));
        }
        JSONObject body = new JSONObject()
                .put("identity_key", b64(store.getIdentityKeyPair().getPublicKey().serialize()))
                .put("registration_id", store.getLocalRegistrationId())
                .put("signed_pre_key", new JSONObject().put("key_id", String.valueOf(signed.getId()))
                        .put("public_key", b64(signed.getKeyPair().getPublicKey().serialize()))
                        .put("sig", b64(signed.getSignature())))
                .put("pre_keys", preKeys);
        deviceId = b.call("ss/keys/1", key, body.toString()).getString("signal_device_id");
    }

    /** Fetches the user's key bundles (/ss/keys/get/1) and starts a session with each device; returns the reply. */
    JSONObject fetchKeys(Backend b, String user) throws Exception {
        JSONObject reply = b.call("ss/keys/get/1", key, new JSONObject().put(user, new JSONArray()).toString());
        JSONArray devices = reply.getJSONObject("pre_keys").getJSONObject(user).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            JSONObject s = d.getJSONObject("signed_pre_key");
            JSONObject p = d.getJSONObject("pre_key");
            PreKeyBundle bundle = new PreKeyBundle(d.getInt("registration_id"), d.getInt("signal_device_id"),
                    p.getInt("key_id"), Curve.decodePoint(unb64(p.getString("public_key")), 0),
                    s.getInt("key_id"), Curve.decodePoint(unb64(s.getString("public_key")), 0), unb64(s.getString("sig")),
                    new IdentityKey(unb64(d.getString("identity_key")), 0));
            new SessionBuilder(store, new SignalProtocolAddress(user, d.getInt("signal_device_id"))).process(bundle);
        }
        return reply;
    }

    /** The text of a ratchet the app addressed to this device ({user: {device: {type, body}}}). */
    String decrypt(JSONObject message) throws Exception {
        JSONObject blob = message.getJSONObject("ratchet").getJSONObject(userId).getJSONObject(deviceId);
        SessionCipher cipher = new SessionCipher(store, new SignalProtocolAddress(message.getString("from"),
                Integer.parseInt(message.getString("signal_device_id"))));
        byte[] plain = "prekey".equals(blob.getString("type"))
                ? cipher.decrypt(new PreKeySignalMessage(unb64(blob.getString("body"))))
                : cipher.decrypt(new SignalMessage(unb64(blob.getString("body"))));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** Posts a private text to the thread, encrypted for the given device of the user. */
    String postPrivateText(Backend b, String threadId, String user, int device, String text) throws Exception {
        CiphertextMessage c = new SessionCipher(store, new SignalProtocolAddress(user, device))
                .encrypt(new JSONObject().put("body", text).toString().getBytes(StandardCharsets.UTF_8));
        JSONObject ratchet = new JSONObject().put(user, new JSONObject().put(String.valueOf(device), new JSONObject()
                .put("type", c.getType() == CiphertextMessage.PREKEY_TYPE ? "prekey" : "signal").put("body", b64(c.serialize()))));
        String id = UUID.randomUUID().toString();
        JSONObject header = new JSONObject().put("content_type", "text").put("message_id", id).put("thread_id", threadId)
                .put("ratchet", ratchet).put("signal_device_id", deviceId).put("encrypted", true);
        b.call("2/cs/post_message", key, header + "\n");
        return id;
    }

    /** Takes the group sender key that a message (start_thread or group_sender_key) carries for this device. */
    void acceptSenderKey(JSONObject message) throws Exception {
        JSONObject payload = new JSONObject(decrypt(message));
        new GroupSessionBuilder(senderKeyStore).process(senderKeyName(message),
                new SenderKeyDistributionMessage(unb64(payload.getString("group_sender_key"))));
    }

    /** The text of a group message (group_ratchet), read with the sender's key. */
    String groupDecrypt(JSONObject message) throws Exception {
        byte[] plain = new GroupCipher(senderKeyStore, senderKeyName(message))
                .decrypt(unb64(message.getJSONObject("group_ratchet").getString("body")));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8)).getString("body");
    }

    private static SenderKeyName senderKeyName(JSONObject message) throws Exception {
        return new SenderKeyName(message.getString("thread_id"),
                new SignalProtocolAddress(message.getString("from"), Integer.parseInt(message.getString("signal_device_id"))));
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] unb64(String s) {
        return Base64.getDecoder().decode(s);
    }
}
