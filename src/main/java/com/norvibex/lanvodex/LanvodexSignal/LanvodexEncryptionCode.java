/*
 * Drives the app's Signal-protocol end-to-end encryption from one lazily created singleton that
 * owns the protocol, session, prekey, identity and group sender-key stores. Key registration
 * generates an identity key, a signed prekey and a prekey set, and either embeds them in a
 * register-user payload or posts them to the keys endpoint, with later top-ups when the server
 * reports a low prekey count. Peer keys are fetched per user and device, turned into sessions, and
 * used to encrypt per-device ratchets or group sender-key messages. Linked devices, device
 * consistency messages and safety-number flags live in database tables, and the signal_devices
 * table is guarded by a shared read-write lock.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.collection.ArrayMap;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.PublicKeyUserId;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.SQLUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.billing.Base64;
import com.norvibex.lanvodex.billing.Base64DecoderException;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.whispersystems.libsignal.DuplicateMessageException;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.InvalidMessageException;
import org.whispersystems.libsignal.LegacyMessageException;
import org.whispersystems.libsignal.NoSessionException;
import org.whispersystems.libsignal.SessionBuilder;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.UntrustedIdentityException;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.groups.GroupCipher;
import org.whispersystems.libsignal.groups.GroupSessionBuilder;
import org.whispersystems.libsignal.groups.SenderKeyName;
import org.whispersystems.libsignal.groups.state.SenderKeyStore;
import org.whispersystems.libsignal.protocol.CiphertextMessage;
import org.whispersystems.libsignal.protocol.SenderKeyDistributionMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.util.KeyHelper;
import org.whispersystems.libsignal.util.Medium;
import org.whispersystems.libsignal.util.guava.Optional;

/*
    App interface for Lanvodex Signal
 */
public final class LanvodexEncryptionCode {
    /**
     * Lazily set by getInstance and reset to null by destroy, so the next getInstance builds a new
     * object with freshly wired stores; both methods synchronize on the class, so creation and
     * teardown cannot interleave.
     */
    private static volatile LanvodexEncryptionCode instance;

    /**
     * Holds this device's identity key pair, registration id, signal device id and the next-id
     * counters for prekeys and signed prekeys. The prekey and identity stores are pointed at it in
     * initializeEncryption, which keeps an existing one instead of replacing it.
     */
    private volatile LanvodexSignalProtocolStore mLanvodexSignalProtocolStore;
    private final RVLog logger = new RVLog("LanvodexEncryptionCode");
    /**
     * Session, prekey and identity stores are handed to every SessionCipher and SessionBuilder
     * built here. The prekey store is passed twice because it serves as both the one-time prekey
     * store and the signed prekey store. All three are rebuilt by initializeEncryption and nulled
     * by deInitializeEncryption.
     */
    private volatile LanvodexSessionStore sessionStore;
    private volatile LanvodexPreKeyStore lanvodexPreKeyStore;
    private volatile LanvodexIdentityKeyStore identityKeyStore;
    /**
     * True while a registration started by registerPrivateChatKeysWithServer is outstanding, so
     * compareAndSet there turns a second concurrent call into a no-op. It is cleared by
     * flagKeyRegistrationRequestFinished or when building the request throws.
     */
    private final AtomicBoolean keyRegistrationRequestInProgress = new AtomicBoolean(false);

    /**
     * Keys produced by the latest generateNewPrekeySet and generateNewSignedPreKey calls. Every
     * generation overwrites them, and saveExistingKeysUploadedUsingJoinLanvodex persists and then
     * nulls them, so the join flow depends on no other generation running in between.
     */
    Collection<PreKeyRecord> mPreKeys = null;
    SignedPreKeyRecord mSignedPreKey = null;
    /**
     * Monitor that serializes writes to the signal_id_changed table from both
     * setSafetyNumberChangedDB overloads.
     */
    private static final Object SIGNAL_ID_CHANGED_TABLE_LOCK = new Object();
    /**
     * Fair read-write lock, static so it spans instances, guarding signal_devices. Queries run
     * under the read lock, while updateSignalDevice, removeLinkedDevice and clearSignalDevices
     * take the write lock. Readers release it before calling updateSignalDevice because a
     * ReentrantReadWriteLock cannot upgrade a held read lock to a write lock; the thread would
     * block on itself.
     */
    private static final ReentrantReadWriteLock SIGNAL_TABLE_LOCK = new ReentrantReadWriteLock(true);

    // User ids with a public key request in flight (kept in memory only)
    private volatile Set<String> userIdWithPendingPrivateKeyRequest = Collections.synchronizedSet(new HashSet<>());
    /**
     * Tracks the creation status of private group chats per thread; it is cleared on destroy and
     * trimmed per thread by clearPrivateGroupChatMetadata.
     */
    private volatile PrivateGroupChatCreationResultManager mPrivateGroupChatCreationResultManager = new PrivateGroupChatCreationResultManager();
    /**
     * Sender-key store shared by every GroupCipher and GroupSessionBuilder here, both for this
     * device's outgoing chain and for chains received from other senders.
     */
    private volatile LanvodexGroupSenderKeyStore mLanvodexGroupSenderKeyStore = new LanvodexGroupSenderKeyStore();

    /**
     * Construction runs initializeEncryption, which reads the database, so the first call does
     * that work while holding the class lock.
     */
    public static synchronized LanvodexEncryptionCode getInstance() {
        if (instance == null) {
            instance = new LanvodexEncryptionCode();
        }
        return instance;
    }

    /**
     * Builds and wires the stores right away, so an instance returned by getInstance always has
     * them until destroy runs.
     */
    private LanvodexEncryptionCode() {
        initializeEncryption();
    }

    /**
     * Tears down the current instance's stores and group-chat status before dropping the
     * reference; a later getInstance then starts from a new LanvodexSignalProtocolStore built for
     * the current session user.
     */
    public static synchronized void destroy() {
        if (null != instance) {
            instance.destroyInstance();
        }
        instance = null;
    }

    private void destroyInstance() {
        mPrivateGroupChatCreationResultManager.clear();
        deInitializeEncryption();
    }

    /**
     * Result of a public-key request. onSuccess fires after the response is parsed; onFailure
     * fires for a null or unparseable response, a network error, or a JSONException while building
     * the request body. Callers may pass null to get no notification.
     */
    public interface UserPublicKeyLoadCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Finishes the join flow. The store gets the user id before the keys held in mPreKeys and
     * mSignedPreKey and the identity key are saved; then the device is marked active and the
     * in-progress flag is released. There are only keys to save if
     * createRegisterLanvodexUserPayload added the payload on this same instance.
     */
    public void activatePrivateChatsThroughJoinLanvodex(String signalDeviceId) {
        setLanvodexSignalStoreUserId();
        saveExistingKeysUploadedUsingJoinLanvodex();
        activatePrivateChats(signalDeviceId);
        getInstance().flagKeyRegistrationRequestFinished();
        return;
    }

    /**
     * An empty device id leaves the stored one untouched; the flags and the
     * key_registration_request_complete broadcast happen either way.
     */
    void activatePrivateChats(String signalDeviceId) {
        if (StringUtils.isNotEmpty(signalDeviceId)) {
            getLanvodexSignalProtocolStore().initSignalDeviceId(signalDeviceId);
        }
        // Both flags set: isActiveDevice now returns true, and createRegisterLanvodexUserPayload no
        // longer adds key payloads.
        LanvodexApplication.getInstance().getPreferences().writeBooleanSync("e2e_regkeys_compl", true);
        LanvodexApplication.getInstance().getPreferences().writeBooleanSync("e2e_regkeys_dont_retry", true);
        // A successful RequestResult is broadcast so listeners of
        // key_registration_request_complete learn that registration is done.
        MessageBroker.postMessage("key_registration_request_complete", new SessionManager.RequestResult(true, "", -1), false);
        logger.info("This is now the active device for private chats!");
    }

    /**
     * Answers whether a device consistency row exists for the user and device by checking the row
     * count of a distinct query; a null cursor counts as absent.
     */
    @WorkerThread
    public boolean isDCMPresentForDevice(String userId, String deviceId) {
        String sql = SQLiteQueryBuilder.buildQueryString(true, "dcm_device_code", null,
                " " + SQLUtils.createWhereClause("user_id", userId) + " AND " + SQLUtils.createWhereClause("device_id", deviceId),
                null, null, null, null);
        Cursor cursor = RVDB.getInstance().query(sql);
        if (cursor == null) {
            return false;
        }
        boolean present = cursor.getCount() > 0;
        cursor.close();
        return present;
    }

    @WorkerThread
    public List<LinkedDevice> getLinkedDevices() {
        // Reads the current user's rows of signal_devices by column position, so indexes 1 and 4
        // to 9 must keep matching the table's column order. Reordering columns would silently
        // shuffle device id, model, login time, ip, client version and os fields.
        List<LinkedDevice> linkedDevices = new ArrayList<>();
        String sql = SQLiteQueryBuilder.buildQueryString(false, "signal_devices", null,
                SQLUtils.createWhereClause("user_id", SessionManager.getInstance().getUserId()), null, null, null, null);
        try {
            // The read lock keeps a concurrent updateSignalDevice from running its delete and
            // insert while rows are being read.
            SIGNAL_TABLE_LOCK.readLock().lock();
            Cursor cursor = RVDB.getInstance().query(sql);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String deviceId = cursor.getString(1);
                    String deviceModel = cursor.getString(4);
                    long lastLoginTime = cursor.getLong(5);
                    String lastLoginIP = cursor.getString(6);
                    String clientVersion = cursor.getString(7);
                    String operatingSystemVersion = cursor.getString(8);
                    String clientOS = cursor.getString(9);
                    linkedDevices.add(new LinkedDevice(deviceModel, lastLoginTime, lastLoginIP, clientVersion,
                            operatingSystemVersion, clientOS, deviceId));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            SIGNAL_TABLE_LOCK.readLock().unlock();
        }
        return linkedDevices;
    }

    /*
    Adds the private chat key registration payload to the register user request
     */
    public boolean createRegisterLanvodexUserPayload(JSONObject jsonObject) throws InvalidKeyException {
        // Keys are attached only when neither e2e_regkeys_compl nor e2e_regkeys_dont_retry is set.
        // Example: after activatePrivateChats both are true and false is returned; after
        // deactivateDeviceForPrivateChats compl is false but dont_retry is true, so the result is
        // still false.
        boolean e2eRegCompete = LanvodexApplication.getInstance().getPreferences().readBoolean("e2e_regkeys_compl", false);
        boolean mShouldRetry = LanvodexApplication.getInstance().getPreferences().readBoolean("e2e_regkeys_dont_retry", false);
        if (!e2eRegCompete && !mShouldRetry) {
            return getInstance().addRegisterPrivateChatKeysPayload(jsonObject);
        } else {
            logger.info("Decided not to issue private chat key registration request to the server");
            return false;
        }
    }

    /**
     * These keys exist only in mPreKeys and mSignedPreKey, and the regenerated identity key is not
     * saved here. None of them reaches the stores until saveExistingKeysUploadedUsingJoinLanvodex
     * runs on this same instance, while removeOldKeys has already cleared what was stored.
     */
    @SneakyThrows
    private boolean addRegisterPrivateChatKeysPayload(JSONObject jsonObject) throws InvalidKeyException {
        // Clears the protocol store's identity key and all stored signed prekeys and prekeys, and
        // sets the prekey id counter to -1, which generateNewPrekeySet then starts from.
        removeOldKeys();
        // Regenerated before the signed prekey so the signature is made with the new identity key
        // that goes into the payload.
        mLanvodexSignalProtocolStore.regenerateIdentityKey();
        SignedPreKeyRecord signedPreKeyRecord = generateNewSignedPreKey(mLanvodexSignalProtocolStore.getIdentityKeyPair());
        generateNewPrekeySet();
        // makeRegisterKeysJSONBody returns an empty object when anything fails, and that empty
        // object is still attached while true is returned. A JSONException from putOpt is rethrown
        // unchecked by @SneakyThrows.
        jsonObject.putOpt("signal_keys", makeRegisterKeysJSONBody(mPreKeys, signedPreKeyRecord));
        return true;
    }

    /**
     * Persists what the payload path only generated. Null fields are skipped by the two save
     * helpers, and nulling them afterwards makes a second call save no keys, although the
     * registration id and identity key are written again each time.
     */
    public void saveExistingKeysUploadedUsingJoinLanvodex() {
        saveNewPrekeyRecords(mPreKeys);
        mPreKeys = null;
        saveNewSignedPrekey(mSignedPreKey);
        mSignedPreKey = null;
        mLanvodexSignalProtocolStore.saveRegistrationId();
        mLanvodexSignalProtocolStore.saveIdentityKey();
    }

    /**
     * The id is the stored counter plus one, wrapped by Medium.MAX_VALUE: counter 5 gives 6, and
     * counter MAX_VALUE - 1 gives 0. The counter is advanced before generation, and the record is
     * also kept in mSignedPreKey.
     */
    private SignedPreKeyRecord generateNewSignedPreKey(IdentityKeyPair identityKeyPair) throws InvalidKeyException {
        int keyId = (mLanvodexSignalProtocolStore.loadNextSignedPrekeyId() + 1) % Medium.MAX_VALUE;
        mLanvodexSignalProtocolStore.storeNewNextSignedPrekeyIdValue(keyId);
        mSignedPreKey = KeyHelper.generateSignedPreKey(identityKeyPair, keyId);
        return mSignedPreKey;
    }

    /**
     * Null is ignored, which covers saveExistingKeysUploadedUsingJoinLanvodex running when no
     * signed prekey was generated.
     */
    private void saveNewSignedPrekey(SignedPreKeyRecord signedPreKeyRecord) {
        if (signedPreKeyRecord == null) return;
        lanvodexPreKeyStore.storeSignedPreKey(signedPreKeyRecord.getId(), signedPreKeyRecord);
    }

    private void removeOldKeys() {
        mLanvodexSignalProtocolStore.removeIdentityKey();
        lanvodexPreKeyStore.removeAllSignedPrekeys();
        lanvodexPreKeyStore.removeAllPrekeys();
        mLanvodexSignalProtocolStore.storeNewNextPrekeyIdValue(-1);
    }

    /*
    Use this to regenerate private chat keys scenario
     */
    public void registerPrivateChatKeysWithServer(boolean force) throws InvalidKeyException {
        // A call while another registration is outstanding returns at once without touching any
        // keys. The flag is not cleared on the success path, so flagKeyRegistrationRequestFinished
        // has to be called before another registration can start.
        if (!keyRegistrationRequestInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            logger.info("Registering private chat keys with server");
            //1. Remove all old keys
            removeOldKeys();
            //2. Generate and store Identity Key Pair
            mLanvodexSignalProtocolStore.regenerateIdentityKey();
            // Unlike the join payload path, the identity key is saved right away, before the
            // upload is queued.
            mLanvodexSignalProtocolStore.saveIdentityKey();
            //3. Generate & store Signed PreKey
            SignedPreKeyRecord signedPreKeyRecord = generateNewSignedPreKey(mLanvodexSignalProtocolStore.getIdentityKeyPair());
            saveNewSignedPrekey(signedPreKeyRecord);
            //4. Generate all Pre Keys
            Collection<PreKeyRecord> preKeys = generateNewPrekeySet();
            // Unlike the join payload path, the signed prekey and prekeys are stored before the
            // upload, so the local stores already hold what the server is being sent.
            saveNewPrekeyRecords(preKeys);
            //5. Upload Keys to server
            SessionManagerRequest request = new SessionManagerRequest();
            request.setEndpoint("ss/keys/1");
            // The body is built from loadAllPrekeys rather than the returned set; after
            // removeOldKeys the store holds just the set saved above.
            request.setPostBody(makeRegisterKeysJSONBody(lanvodexPreKeyStore.loadAllPrekeys(), signedPreKeyRecord).toString());
            request.setDelegate(new KeyRegistrationCallback());
            request.addQueryArg("Rv_session_key", "");
            // force adds force_override=true and disables retries of the request;
            // forceReactivateMyDevice is the caller here that passes true.
            if (force) {
                request.addQueryArg("force_override", "true");
                request.setDontRetry(true);
            }
            request.setFiringTime(SystemClock.elapsedRealtime());
            SessionManager.getInstance().request(request);
        } catch (Exception e) {
            // Resetting the flag before rethrowing lets a later call try again. Only
            // InvalidKeyException and unchecked exceptions can reach this point, so the rethrow
            // fits the declared throws clause.
            keyRegistrationRequestInProgress.set(false);
            throw e;
        }
    }

    private Collection<PreKeyRecord> generateNewPrekeySet() {
        // KeyHelper.generatePreKeys starts at the stored counter; the next counter skips past the
        // whole batch and wraps at Medium.MAX_VALUE - 1. Example: after removeOldKeys the counter
        // is -1, so with N keys the stored next value becomes -1 + N + 1 = N.
        int previousKeyId = mLanvodexSignalProtocolStore.loadNextPrekeyId();
        mPreKeys = KeyHelper.generatePreKeys(previousKeyId, LanvodexSignalConstants.getPreKeyCount());
        int nextKeyId = (previousKeyId + mPreKeys.size() + 1) % (Medium.MAX_VALUE - 1);
        mLanvodexSignalProtocolStore.storeNewNextPrekeyIdValue(nextKeyId);
        return mPreKeys;
    }

    private void saveNewPrekeyRecords(Collection<PreKeyRecord> preKeys) {
        // A null or empty collection is a no-op.
        if (CollectionUtils.isEmpty(preKeys)) return;
        for (PreKeyRecord preKeyRecord : preKeys) {
            lanvodexPreKeyStore.storePreKey(preKeyRecord.getId(), preKeyRecord);
        }
    }

    /**
     * Re-enables registerPrivateChatKeysWithServer; activatePrivateChatsThroughJoinLanvodex calls
     * it at the end of the join flow.
     */
    public void flagKeyRegistrationRequestFinished() {
        keyRegistrationRequestInProgress.set(false);
    }

    @WorkerThread
    public void addPrivateChatCreationStatus(String threadId, int status) {
        mPrivateGroupChatCreationResultManager.addPrivateGroupChat(threadId, status);
    }

    public Optional<PrivateGroupChatResultHolder> getPrivateGroupCreationStatus(String threadId) {
        return mPrivateGroupChatCreationResultManager.getPrivateGroupChatCreationStatus(threadId);
    }

    public boolean isPrivateGroupChatResultManagerInitialized() {
        return mPrivateGroupChatCreationResultManager.isPrivateGroupChatResultManagerInitialized();
    }

    /**
     * Produces {identity_key, signed_pre_key:{key_id as a string, public_key, sig},
     * signal_device_id, registration_id, pre_keys:{id: public key}} with keys Base64-encoded. Any
     * failure, including the NullPointerException thrown for a null signed prekey, is logged and
     * turns the whole result into an empty object, so callers never receive a partial body.
     */
    private JSONObject makeRegisterKeysJSONBody(@NonNull Collection<PreKeyRecord> preKeys, SignedPreKeyRecord signedPreKeyRecord) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("identity_key", mLanvodexSignalProtocolStore.getBase64EncIdentityKey());

            JSONObject signedPreKeyJson = new JSONObject();
            if (signedPreKeyRecord != null) {
                signedPreKeyJson.put("key_id", String.valueOf(signedPreKeyRecord.getId()));
                signedPreKeyJson.put("public_key", Base64.encode(signedPreKeyRecord.getKeyPair().getPublicKey().serialize()));
                signedPreKeyJson.put("sig", Base64.encode(signedPreKeyRecord.getSignature().clone()));
            } else {
                throw new NullPointerException("Empty SignedPreKeyRecord");
            }
            jsonObject.put("signed_pre_key", signedPreKeyJson);
            jsonObject.put("signal_device_id", mLanvodexSignalProtocolStore.getDeviceId());
            jsonObject.put("registration_id", mLanvodexSignalProtocolStore.getRegistrationId());

            JSONObject preKeysJson = new JSONObject();

            // A null or empty collection still produces an empty pre_keys object rather than
            // omitting the field.
            if (!CollectionUtils.isEmpty(preKeys)) {
                for (PreKeyRecord pk : preKeys) {
                    preKeysJson.put(String.valueOf(pk.getId()), Base64.encode(pk.getKeyPair().getPublicKey().serialize()));
                }
            }

            jsonObject.put("pre_keys", preKeysJson);

        } catch (Exception e) {
            logger.error("makeRegisterKeysJSONBody(): " + UtilsTrace.toStackTrace(e));
            return new JSONObject();
        }

        return jsonObject;
    }

    public void processPrekeyCountMessage(@NonNull JSONObject jsonObject) throws InvalidKeyException {
        // Count messages for another signal device id are ignored, including when the field is
        // missing and optString returns an empty string.
        if (!StringUtils.equals(mLanvodexSignalProtocolStore.getSignalDeviceId(), jsonObject.optString("signal_device_id"))) {
            return;
        }

        // A missing count reads as 0.
        int prekeyUploaded = jsonObject.optInt("count");

        int prekeysStoredLocally = lanvodexPreKeyStore.getPreKeyCount();

        logger.info("Received pre_key_count message from the server, server prekey count = " +
                prekeyUploaded + ", local prekey count = " + prekeysStoredLocally);

        // Either side running low triggers a top-up. Example: a server count at or under
        // PREKEY_LOWEST_ALLOWED_COUNT uploads new keys even when the local store is full.
        if (prekeyUploaded <= LanvodexSignalConstants.PREKEY_LOWEST_ALLOWED_COUNT
                || prekeysStoredLocally <= LanvodexSignalConstants.PREKEY_LOWEST_ALLOWED_COUNT) {
            uploadNewPrekeys();
        }
    }

    /**
     * Synchronized on the instance, so two top-ups cannot run their read-then-advance of the id
     * counters at once. Existing prekeys are kept; only the new batch and a new signed prekey go
     * into the body. No delegate is set, so the response is not handled here, and mPreKeys and
     * mSignedPreKey are overwritten.
     */
    private synchronized void uploadNewPrekeys() throws InvalidKeyException {
        SignedPreKeyRecord signedPreKeyRecord = generateNewSignedPreKey(mLanvodexSignalProtocolStore.getIdentityKeyPair());
        saveNewSignedPrekey(signedPreKeyRecord);

        Collection<PreKeyRecord> preKeys = generateNewPrekeySet();
        saveNewPrekeyRecords(preKeys);

        logger.info(String.format(Locale.US, "Uploading %d prekeys to the server", preKeys.size()));

        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint("ss/keys/1");
        request.setPostBody(makeRegisterKeysJSONBody(preKeys, signedPreKeyRecord).toString());
        request.addQueryArg("Rv_session_key", "");
        request.setFiringTime(SystemClock.elapsedRealtime());
        SessionManager.getInstance().request(request);
    }

    /**
     * Reflects only e2e_regkeys_compl, which activatePrivateChats sets and
     * deactivateDeviceForPrivateChats clears.
     */
    public boolean isActiveDevice() {
        boolean e2eRegCompete = LanvodexApplication.getInstance().getPreferences().readBoolean("e2e_regkeys_compl", false);
        return e2eRegCompete;
    }

    /*
    When user is upgraded we may have to update conversations to show encryption options on UI
     */
    public void updateConversationsForProfiles(List<String> upgradedUserIdList) {
        // Posts e2e_user_has_upgraded only for upgraded users that already have a private chat
        // conversation; a null or empty list does nothing.
        if (!CollectionUtils.isEmpty(upgradedUserIdList)) {
            for (String userId : upgradedUserIdList) {
                String threadId = Utils.generatePrivateChatThreadId(userId);
                Conversation c = ConversationController.getInstance().getConversationWithThreadId(threadId);
                if (c != null) {
                    MessageBroker.postMessage("e2e_user_has_upgraded", threadId, null, true);
                }
            }
        }
    }

    public JSONObject getRatchetJSON(String threadId, JSONObject messageBody) {
        // Encrypts the message for every device session of every participant, giving {userId:
        // {deviceId: {type, body}}}. A participant whose encryption throws is logged, reported and
        // left out while the others are still encrypted. The body is serialized again for each
        // participant, unlike the array overload.
        JSONObject jsonObject = new JSONObject();
        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        List<String> participants = conv.getParticipants();
        for (String participant : participants) {
            try {
                jsonObject.put(participant, getRatchetJSON(participant, messageBody.toString()));
            } catch (Exception e) {
                logger.error(UtilsTrace.printStackTrace(e));
                ErrorReporter.report(e);
            }
        }
        return jsonObject;
    }

    private GroupCipher getSenderGroupCipher(String threadId) {
        // The sender key name pairs the thread id with this user and device, the same name
        // getGroupId builds, so this cipher uses the chain whose distribution message getSenderKey
        // produced.
        String userId = SessionManager.getInstance().getUserId();
        int deviceId = LanvodexEncryptionCode.getInstance().getMyDeviceId();
        SignalProtocolAddress signalProtocolAddress = new SignalProtocolAddress(userId, deviceId);
        SenderKeyName senderKeyName = new SenderKeyName(threadId, signalProtocolAddress);
        return new GroupCipher(LanvodexEncryptionCode.getInstance().getSenderKeyStore(), senderKeyName);
    }

    private SenderKeyStore getSenderKeyStore() {
        return mLanvodexGroupSenderKeyStore;
    }

    @SneakyThrows
    public JSONObject getGroupRatchetJSON(String threadId, JSONObject messageBody) {
        JSONObject jsonObject = new JSONObject();
        GroupCipher groupCipher = getSenderGroupCipher(threadId);
        try {
            JSONObject groupRachet = new JSONObject();
            groupRachet.put("body", Base64.encode(groupCipher.encrypt(messageBody.toString().getBytes())));
            jsonObject = groupRachet;
        } catch (NoSessionException e) {
            logger.error("Unable encrypt message for " + threadId);
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.log("Unable encrypt message for " + threadId);
            ErrorReporter.report(e);
        }
        return jsonObject;
    }

    /**
     * Serializes the body once and encrypts it for each user. A null or empty array gives an empty
     * object, and a user whose encryption fails is omitted.
     */
    public JSONObject getRatchetJSON(String[] userids, JSONObject messageBody) {
        JSONObject jsonObject = new JSONObject();
        if (!ArrayUtils.isEmpty(userids)) {
            String serialized = messageBody.toString();
            for (String userId : userids) {
                try {
                    jsonObject.put(userId, getRatchetJSON(userId, serialized));
                } catch (Exception e) {
                    logger.error(UtilsTrace.printStackTrace(e));
                    ErrorReporter.report(e);
                }
            }
        }
        return jsonObject;
    }

    private JSONObject getRatchetJSON(String userId, String serialized) throws UntrustedIdentityException {
        // Uses each device that has a session in sessionStore, so a user with none yields an empty
        // object. Each encrypt advances and stores that session's ratchet state, so calling this
        // changes stored sessions even if the result is later discarded. An
        // UntrustedIdentityException from any device abandons the whole user.
        Map<String /* device id */, JSONObject /* ciphermap */> ratchetMap = new ArrayMap<>(3);

        for (int deviceId : sessionStore.getSubDeviceSessions(userId)) {
            SignalProtocolAddress signalProtocolAddress = new SignalProtocolAddress(userId, deviceId);

            SessionCipher sessionCipher = new SessionCipher(sessionStore, lanvodexPreKeyStore, lanvodexPreKeyStore, identityKeyStore, signalProtocolAddress);
            CiphertextMessage ciphertextMessage = sessionCipher.encrypt(serialized.getBytes());

            byte[] encodedCipherText = ciphertextMessage.serialize();
            int ciphermessageType = ciphertextMessage.getType();

            Map<String, String> cipherMap = new ArrayMap<>(2);
            // PREKEY_TYPE marks a message that still carries the session setup data; every other
            // type is labelled signal.
            if (CiphertextMessage.PREKEY_TYPE == ciphermessageType) {
                cipherMap.put("type", "prekey");
            } else {
                cipherMap.put("type", "signal");
            }
            cipherMap.put("body", Base64.encode(encodedCipherText));
            JSONObject cipherJson = new JSONObject(cipherMap);
            ratchetMap.put(String.valueOf(signalProtocolAddress.getDeviceId()), cipherJson);
        }

        return new JSONObject(ratchetMap);
    }

    /*
    Sets the signed-in user id on the protocol store
     */
    public void setLanvodexSignalStoreUserId() {
        // Copies the current session user id into the store;
        // activatePrivateChatsThroughJoinLanvodex calls it before saving the join keys.
        mLanvodexSignalProtocolStore.setUserId(SessionManager.getInstance().getUserId());
    }

    /**
     * Only destroyInstance calls this, and after that the instance is no longer returned by
     * getInstance.
     */
    private void deInitializeEncryption() {
        mLanvodexSignalProtocolStore = null;
        sessionStore = null;
        lanvodexPreKeyStore = null;
        identityKeyStore = null;
    }

    public void initializeEncryption() {
        // Public and repeatable. An existing protocol store, with the identity and counters it
        // holds, is kept, while the session, prekey and identity stores are recreated and rewired
        // to it on each call. The signal_devices seeding runs last.
        SessionManager sessionManager = SessionManager.getInstance();
        if (mLanvodexSignalProtocolStore == null) {
            mLanvodexSignalProtocolStore = new LanvodexSignalProtocolStore(sessionManager.getUserId());
        }
        sessionStore = new LanvodexSessionStore();
        lanvodexPreKeyStore = new LanvodexPreKeyStore();
        lanvodexPreKeyStore.setLanvodexSignalProtocolStore(mLanvodexSignalProtocolStore);

        identityKeyStore = new LanvodexIdentityKeyStore();
        identityKeyStore.setLanvodexSignalProtocolStore(mLanvodexSignalProtocolStore);
        initializeSignalDevices();
    }

    private void initializeSignalDevices() {
        // Seeds signal_devices from encryption_session only when the device table is empty and
        // sessions exist. The copied rows get just user_id and device_id, and a later
        // updateSignalDevice replaces them with full rows. An empty table with no sessions stays
        // empty.
        int signalDeviceCount = RVDB.getInstance().getCount("signal_devices");
        int encryptionSessionCount = RVDB.getInstance().getCount("encryption_session");
        if (signalDeviceCount == 0 && encryptionSessionCount > 0) {
            String sql = "insert into signal_devices ( user_id ,device_id) select user_id,device_id from encryption_session";
            RVDB.getInstance().execSQLSync(sql);
        }
    }

    public LanvodexSignalProtocolStore getLanvodexSignalProtocolStore() {
        return this.mLanvodexSignalProtocolStore;
    }

    public boolean doesSessionExist(String userId) {
        return sessionStore.containsSession(userId);
    }

    public boolean doesSessionExist(SignalProtocolAddress signalProtocolAddress) {
        return sessionStore.containsSession(signalProtocolAddress);
    }

    /**
     * Whether a session exists with any device of the hotline's single recipient.
     */
    public boolean doesSessionExistForHotline(String threadId) {
        return doesSessionExist(Utils.getSingleLineRecipient(threadId));
    }

    /**
     * Returns a fresh cipher each time; all ratchet state lives in the stores, so nothing is lost
     * by not caching ciphers.
     */
    public SessionCipher getSessionCipher(String userId, int deviceId) {
        SignalProtocolAddress signalProtocolAddress = new SignalProtocolAddress(userId, deviceId);
        return new SessionCipher(sessionStore, lanvodexPreKeyStore, lanvodexPreKeyStore, identityKeyStore, signalProtocolAddress);
    }

    public void removeSessionForAddress(SignalProtocolAddress directedDevice) {
        sessionStore.deleteSession(directedDevice);
    }

    /**
     * Asks for all devices of the single recipient, since no addresses are passed. Any exception
     * is logged and reported rather than thrown.
     */
    public synchronized void requestKeysForHotlineThreadId(String threadId) {
        String userId = Utils.getSingleLineRecipient(threadId);
        try {
            List<String> userIds = new ArrayList<>();
            userIds.add(userId);
            requestPublidKeysUtils(userIds, null, null);
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.log("Unable to retrieve keys for " + threadId);
            ErrorReporter.report(e);
        }
    }

    /**
     * Runtime exceptions from building or queueing the request are logged rather than thrown; a
     * JSONException has already been handled inside requestPublidKeysUtils.
     */
    public synchronized void requestPublicKeysForUserId(List<String> userIds, UserPublicKeyLoadCallback callback) {
        try {
            requestPublidKeysUtils(userIds, null, callback);
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.log("Unable to retrieve keys for " + Arrays.toString(userIds.toArray()));
            ErrorReporter.report(e);
        }
    }

    /**
     * Unlike the other entry points, this one does not catch exceptions. Device ids come from the
     * addresses, so only the listed devices are requested, and each user only once.
     */
    public synchronized void requestPublicKeysForAddresses(final List<SignalProtocolAddress> signalProtocolAddresses, final UserPublicKeyLoadCallback callback) {
        requestPublidKeysUtils(new ArrayList<>(LanvodexSignalUtils.getUniqueUserIds(signalProtocolAddresses)), signalProtocolAddresses, callback);
    }

    private void requestPublidKeysUtils(final List<String> userIds, final List<SignalProtocolAddress> signalProtocolAddresses, final UserPublicKeyLoadCallback callback) {
        // A JSONException from building the body calls onFailure synchronously. In that case the
        // user ids were never marked pending, because getPublicKeysForAddresses marks them only
        // after the body is built.
        RetrievePublicKeysLoaderDelegate delegate = new RetrievePublicKeysLoaderDelegate();
        if (callback != null) {
            delegate.setCallback(callback);
        }
        try {
            getPublicKeysForAddresses(signalProtocolAddresses, userIds, delegate);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure();
            }
            logger.error(UtilsTrace.toStackTrace(e));
            ErrorReporter.report(e);
        }
    }

    private void getPublicKeysForAddresses(Collection<SignalProtocolAddress> signalProtocolAddressList, List<String> userIdList, RVNetClientDelegate delegate) throws JSONException {

        // The random message id is what removeCompletedGetKeysMessage later uses to drop this
        // request from the session manager. An empty user list produces a null body.
        SessionManagerRequest req = new SessionManagerRequest();
        req.setEndpoint("/ss/keys/get/1");
        req.setPostBody(getRequestKeysPostBody(signalProtocolAddressList, userIdList));
        req.addQueryArg("Rv_session_key", "");
        req.setDelegate(delegate);
        req.setFiringTime(SystemClock.elapsedRealtime());
        req.setMessageId(UUID.randomUUID().toString());
        addUserIdToKeyRequestedCache(userIdList);
        SessionManager.getInstance().request(req);

        LanvodexApplication.getInstance().trackMixPanelEvent("private_chat_prekey_request", null);
    }

    /*
    Builds { userId: [deviceIds] }; "*" asks for all devices when no addresses are given
     */
    private static String getRequestKeysPostBody(Collection<SignalProtocolAddress> signalProtocolAddressList, @NonNull List<String> userIdList) throws JSONException {
        // Example: users [a, b] with addresses (a,2) and (a,3) give {"a":[2,3],"b":[]}; with no
        // addresses both get ["*"]. A user with no matching address still appears, with an empty
        // array.
        if (CollectionUtils.isEmpty(userIdList)) {
            return null;
        }
        JSONObject postBody = new JSONObject();
        for (String userId : userIdList) {
            postBody.putOpt(userId, getDeviceIdsForUserId(signalProtocolAddressList, userId));
        }
        return postBody.toString();
    }

    private static JSONArray getDeviceIdsForUserId(Collection<SignalProtocolAddress> signalProtocolAddressList, String userId) {
        // Matching is by exact address name, so the user id must equal
        // SignalProtocolAddress.getName().
        JSONArray deviceIds = new JSONArray();
        if (CollectionUtils.isEmpty(signalProtocolAddressList)) {
            deviceIds.put("*");
            return deviceIds;
        }
        for (SignalProtocolAddress address : signalProtocolAddressList) {
            if (userId.equals(address.getName())) {
                deviceIds.put(address.getDeviceId());
            }
        }
        return deviceIds;
    }

    /*
    Processes a device consistency message from one of the user's own devices and stores it
    when it is newer than the stored one
     */
    public void handleIncomingDCM(JSONObject message) {
        // Missing fields read as empty strings or 0, so a message without normalized_create_time
        // passes the age check only when nothing is stored yet.
        if (message == null) return;

        String userId = message.optString("from");

        String signalDeviceId = message.optString("signal_device_id");
        String dcm = message.optString("device_consistency_message");
        long dcm_normalized_create_time = message.optLong("normalized_create_time");
        long generationNumber = message.optLong("lanvodex_signal_generation_number");

        try {
            // -1 when there is no stored DCM for this device
            long storedNCT = LanvodexSignalDCMUtils.getNCTForDevice(userId, signalDeviceId);
            // This device's generation number, which the message's generation number must not be
            // below.
            long thisMCT = LanvodexSignalUtils.getGenerationNumber();

            // Example: with a stored time of 100, an incoming 90 or 100 keeps the stored DCM,
            // while an incoming 150 goes on to the generation and sender checks. The checks below
            // only reject; only the final save writes.
            if (storedNCT == -1 || dcm_normalized_create_time > storedNCT) {
                // Ignore DCMs computed with an older generation number
                if (generationNumber < thisMCT) {
                    return;
                }

                // Ignore DCMs about this device and DCMs of other users
                if (signalDeviceId.equals(getInstance().getLanvodexSignalProtocolStore().getSignalDeviceId())) {
                    return;
                }
                else if (!userId.equals(SessionManager.getInstance().getUserId())) {
                    return;
                }

                // Replaces the stored DCM and its time for that linked device of the current user.
                LanvodexSignalDCMUtils.saveDCMForDevice(userId, signalDeviceId, dcm, dcm_normalized_create_time);
            }
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
    }

    public Future handleIncomingGroupSenderKey(JSONObject payload)
            throws Exception {
        // Only a sender key from this exact user and device is skipped; the same user's other
        // devices are processed. Returns the manager's Future, or null when nothing was started.
        if (payload == null) return null;

        String userId = payload.optString("from");
        String signalDeviceId = payload.optString("signal_device_id");
        String threadId = payload.optString("thread_id");

        String myUserId = SessionManager.getInstance().getUserId();
        String mySignalDeviceId = String.valueOf(LanvodexEncryptionCode.getInstance().getMyDeviceId());

        if (myUserId.equals(userId) && signalDeviceId.equals(mySignalDeviceId)) {
            // ignore sender key messages that were sent by this device
            return null;
        }

        return PrivateGroupChatManager.getInstance().createGroupChatSenderKeyReceived(payload, threadId, signalDeviceId, userId);
    }

    public void requestPublicKeysForNewDevices(JSONObject newDevices) {
        // If the current user's entry lists this device as inactive, private chats are turned off
        // here, and the whole document is still passed to the group-chat device scan afterwards.
        // Any exception, including a parse error, is logged and reported.
        try {
            if (newDevices == null || newDevices.keys() == null) {
                return;
            }

            String myUserId = SessionManager.getInstance().getUserId();
            if (newDevices.has(myUserId)) {
                JSONObject myLinkedDeviceSignalDoc = newDevices.getJSONObject(myUserId);
                LanvodexSignalProtocolStore signalStore = LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore();

                if (myLinkedDeviceSignalDoc != null && signalStore != null) {
                    String mySignalDeviceId = signalStore.getSignalDeviceId();
                    if (mySignalDeviceId != null) {
                        JSONObject myOwnSignalDoc = myLinkedDeviceSignalDoc.optJSONObject(mySignalDeviceId);
                        if (myOwnSignalDoc != null) {
                            // optBoolean reads a missing active field as false, so an entry
                            // without it also deactivates this device.
                            if (!myOwnSignalDoc.optBoolean("active")) {
                                // this device is no longer active and needs to stop using private chats
                                deactivateDeviceForPrivateChats();
                            }
                        }
                    }
                }
            }

            PrivateGroupChatManager.getInstance().createGroupChatScanSignalDevices(newDevices);
        } catch (Exception e) {
            logger.error(Log.getStackTraceString(e));
            ErrorReporter.report(e);
        }
    }

    /**
     * Returns whether a key request was issued; a null or empty list issues none and never calls
     * the callback.
     */
    public boolean retrieveKeysFromSignalDevices(List<SignalProtocolAddress> addressesForKeyRetrieval, UserPublicKeyLoadCallback callback) {

        if (CollectionUtils.isNotEmpty(addressesForKeyRetrieval)) {
            requestPublicKeysForAddresses(addressesForKeyRetrieval, callback);
            return true;
        }
        return false;
    }

    /*
    newDevices: { userId: { deviceId: { "active", "model", "modified_ts", "last_login_time", "ip", "cv", "os", "os_version", "added_ts" } } }

     1. This device is skipped and inactive devices are removed.
     2. For devices known locally, added_ts and modified_ts are compared with the stored values;
        if either differs the device's keys have to be fetched again.
     3. Devices not known locally are stored and their keys have to be fetched.
     The stored device information is updated in both cases.
     */
    public List<SignalProtocolAddress> getAddressesForKeyRetrieval(JSONObject newDevices) {
        // Returns an empty list when there is no input or the protocol store has been torn down.
        if (newDevices == null || mLanvodexSignalProtocolStore == null) {
            return Collections.emptyList();
        }

        List<SignalProtocolAddress> finalSignalAddresses = new ArrayList<>();
        Iterator<String> userIdIterator = newDevices.keys();
        String myUserId = SessionManager.getInstance().getUserId();
        String mySignalDeviceId = mLanvodexSignalProtocolStore.getSignalDeviceId();
        while (userIdIterator.hasNext()) {
            String userId = userIdIterator.next();
            JSONObject devices = newDevices.optJSONObject(userId);
            if (devices == null) {
                continue;
            }
            Iterator<String> deviceIdIterator = devices.keys();
            while (deviceIdIterator.hasNext()) {
                String deviceId = deviceIdIterator.next();
                // This device is skipped because it never needs its own keys.
                if (userId.equals(myUserId) && deviceId.equals(mySignalDeviceId)) {
                    continue;
                }
                JSONObject deviceObj = devices.optJSONObject(deviceId);
                if (deviceObj == null) {
                    continue;
                }
                // A device that is inactive or lacks the active flag is purged through removeSpy
                // and is not returned.
                if (!deviceObj.optBoolean("active")) {
                    // A device id key that is not a number makes Integer.parseInt throw out of the
                    // method.
                    removeSpy(new SignalProtocolAddress(userId, Integer.parseInt(deviceId)));
                    continue;
                }
                // The read lock covers only the query and the reading of stored timestamps, and it
                // is released in both branches before updateSignalDevice takes the write lock.
                SIGNAL_TABLE_LOCK.readLock().lock();
                Cursor signalDeviceCursor = getSignalDeviceCursor(userId, deviceId);
                long addedTime = deviceObj.optLong("added_ts");
                long modifiedTime = deviceObj.optLong("modified_ts");
                String deviceModel = deviceObj.optString("model") ;
                long lastLoginTime = deviceObj.optLong("last_login_time");
                String lastLoginIP = deviceObj.optString("ip");
                String clientVersion =  deviceObj.optString("cv");
                String operatingSystemVersion = deviceObj.optString("os_version");
                String clientOS = deviceObj.optString("os");
                SignalProtocolAddress signalProtocolAddress = new SignalProtocolAddress(userId, Integer.parseInt(deviceId));
                if (signalDeviceCursor != null && signalDeviceCursor.moveToFirst()) {
                    int addedTimeIndex = signalDeviceCursor.getColumnIndex("added_ts");
                    int modifiedTimeIndex = signalDeviceCursor.getColumnIndex("modified_ts");

                    int databaseAddedTime = signalDeviceCursor.getInt(addedTimeIndex);
                    long databaseModifiedTime = signalDeviceCursor.getInt(modifiedTimeIndex);
                    SIGNAL_TABLE_LOCK.readLock().unlock();
                    // Example: stored added 10 and modified 20 against incoming added 10 and
                    // modified 25 means the keys are fetched again. The row is rewritten with the
                    // incoming values whether or not they differed.
                    if ( addedTime != databaseAddedTime || modifiedTime != databaseModifiedTime) {
                        finalSignalAddresses.add(new SignalProtocolAddress(userId, Integer.parseInt(deviceId)));
                    }
                    updateSignalDevice(userId, deviceId, addedTime, modifiedTime, deviceModel, lastLoginTime, lastLoginIP, clientVersion, operatingSystemVersion, clientOS);
                } else {
                    SIGNAL_TABLE_LOCK.readLock().unlock();
                    // Unknown device: store it and fetch its keys
                    updateSignalDevice(userId, deviceId, addedTime, modifiedTime, deviceModel, lastLoginTime, lastLoginIP, clientVersion, operatingSystemVersion, clientOS);
                    finalSignalAddresses.add(signalProtocolAddress);
                }
                if (signalDeviceCursor != null) signalDeviceCursor.close();
            }

        }
        return finalSignalAddresses;
    }

    /**
     * Column names differ from the JSON keys: last_login_time is stored as last_login_ts and cv as
     * client_version. The new row replaces any existing one for the same user and device.
     */
    private void updateSignalDevice(String userId, String deviceId, long addedTime, long modifiedTime, String deviceModel, long lastLoginTime, String lastLoginIP, String clientVersion, String operatingSystemVersion, String clientOS) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("device_id", deviceId);
        values.put("added_ts", addedTime);
        values.put("modified_ts", modifiedTime);
        values.put("model", deviceModel);
        values.put("last_login_ts", lastLoginTime);
        values.put("ip", lastLoginIP);
        values.put("client_version", clientVersion);
        values.put("os_version", operatingSystemVersion);
        values.put("os", clientOS);
        String whereClause = SQLUtils.createWhereClause("user_id", userId)
                + " AND " + SQLUtils.createWhereClause("device_id", deviceId);
        try {
            // Delete and insert run under one write lock so readers holding the read lock never
            // see the device missing between the two. An insert result of -1 is reported to
            // ErrorReporter.
            SIGNAL_TABLE_LOCK.writeLock().lock();
            RVDB.getInstance().deleteFromTableSync("signal_devices", whereClause);
            long result = RVDB.getInstance().insertOrUpdateTableSync("signal_devices", values, null, null);
            if (result == -1) {
                ErrorReporter.report(new Exception("Unable to add " + userId + ":" + deviceId + " , to signal devices"));
            }
        } finally {
            SIGNAL_TABLE_LOCK.writeLock().unlock();
        }
    }

    /**
     * Both values pass through sqlEscapeString, so ids containing quotes stay literal. Callers
     * hold the read lock and must close the returned cursor, which may be null.
     */
    private Cursor getSignalDeviceCursor(String userId, String deviceId) {
        String sql = SQLiteQueryBuilder.buildQueryString(
                false,
                "signal_devices", //Table
                null, //Columns (all)
                "user_id = " + DatabaseUtils.sqlEscapeString(userId) + " and device_id = " + DatabaseUtils.sqlEscapeString(deviceId), //Selection
                null, //Group by
                null, //Having
                null, //Order by
                null  //limit
        );
        return RVDB.getInstance().query(sql);
    }

    private void deactivateDeviceForPrivateChats() {
        logger.info("We are no longer the active device for private chats, deactivating the feature now");
        // Clearing "e2e_regkeys_compl" makes isActiveDevice false. Setting
        // "e2e_regkeys_dont_retry" keeps createRegisterLanvodexUserPayload from adding keys.
        LanvodexApplication.getInstance().getPreferences().writeBooleanSync("e2e_regkeys_compl", false);
        LanvodexApplication.getInstance().getPreferences().writeBooleanSync("e2e_regkeys_dont_retry", true);
        // Listeners of e2e_secondary_device are told this device is now secondary; keys and
        // sessions are left in place.
        MessageBroker.postMessage("e2e_secondary_device", null, null, true);
    }

    @WorkerThread
    public void forceReactivateMyDevice() {
        // Drops every session and the whole signal_devices table first, then registers brand-new
        // keys with force_override. If a registration is already outstanding the new one is
        // skipped, even though sessions and devices are already gone. An InvalidKeyException is
        // swallowed.
        logger.info("Attempting to force reactivate device for private chats");
        LanvodexApplication.getInstance().trackMixPanelEvent("private_chat_force_reactivate", null);
        removeAllEncryptionSessions();
        clearSignalDevices();
        try {
            registerPrivateChatKeysWithServer(true);
        } catch(InvalidKeyException e) {
            // ignored
        }
    }

    @WorkerThread
    private void removeAllEncryptionSessions() {
        logger.info("Removing private chat sessions for all users");
        // Sessions with every user and device are deleted; new ones are built only when keys are
        // fetched again.
        sessionStore.deleteAllSessions();
    }

    private boolean createSessionForUserDevice(String userId, PublicKeyUserId.SignalUserDevice signalUserDevice) {
        // Builds a PreKeyBundle from server data and lets libsignal's SessionBuilder check the
        // signed prekey signature and the identity against identityKeyStore before it stores the
        // session. Any exception is logged, reported and tracked as an event, and false is
        // returned. A null one-time prekey from the parser is passed on as it is.
        String userIdDeviceId = userId + ":" + signalUserDevice.mSignalDeviceId;

        try {
            IdentityKey identityKey = signalUserDevice.mIdentityKey;
            SignalProtocolAddress signalAddress = new SignalProtocolAddress(userId, signalUserDevice.mSignalDeviceId);

            SessionBuilder sessionBuilder = new SessionBuilder(sessionStore, lanvodexPreKeyStore, lanvodexPreKeyStore, identityKeyStore, signalAddress);
            PreKeyBundle preKeyBundle = new PreKeyBundle(signalUserDevice.mRegistrationId,
                    signalUserDevice.mSignalDeviceId, signalUserDevice.mPreKeyId,
                    signalUserDevice.mPublicKeyPreKey, signalUserDevice.mSignedPreKeyId, signalUserDevice.mPublicKeySignedPreKey,
                    signalUserDevice.mSignedPreKeySignature, identityKey);
            sessionBuilder.process(preKeyBundle);
            logger.info("Successfully created private chat session for user: " + userIdDeviceId);
            return true;
        } catch (Exception e) {
            logger.error("Failed to create private chat Signal session for userId:deviceId - " + userIdDeviceId + " due to " + Log.getStackTraceString(e));
            ErrorReporter.log("Unable to create e2e session for userId:deviceId - " + userIdDeviceId);
            ErrorReporter.report(e);
            LanvodexApplication.getInstance().trackMixPanelEvent("private_chat_session_setup_fail", null);
        }
        return false;
    }

    private void createAllSessions(List<PublicKeyUserId> userKeysList) {
        // Creates sessions for every listed device except this one, deleting any existing session
        // first so the new bundle always wins. ownDeviceSessions counts the current user's other
        // devices tried, whether or not the session was created; above zero, one DCM compute
        // intent and one linked-devices reload fire for that user. Example: own devices 1 (this
        // one), 2 and 3 give a count of 2 and one trigger.
        if (CollectionUtils.isEmpty(userKeysList)) {
            return;
        }
        for (PublicKeyUserId publicKeyUserId : userKeysList) {
            if (publicKeyUserId == null) {
                continue;
            }
            List<PublicKeyUserId.SignalUserDevice> signalUserDevices = publicKeyUserId.getSignalUserDevices();
            if (CollectionUtils.isEmpty(signalUserDevices)) {
                logger.error("Device Ids missing");
                ErrorReporter.log("Device Ids missing");
                continue;
            }
            // Counts sessions set up with other devices of this user
            int ownDeviceSessions = 0;
            for (PublicKeyUserId.SignalUserDevice signalUserDevice : signalUserDevices) {
                if (publicKeyUserId.getmUserId().equals(SessionManager.getInstance().getUserId())
                        && signalUserDevice.mSignalDeviceId == getMyDeviceId()) {
                    continue;
                }
                SignalProtocolAddress signalProtocolAddress = new SignalProtocolAddress(publicKeyUserId.getmUserId(), signalUserDevice.mSignalDeviceId);
                removeSessionForAddress(signalProtocolAddress);
                createSessionForUserDevice(publicKeyUserId.getmUserId(), signalUserDevice);
                if (signalProtocolAddress.getDeviceId() != getMyDeviceId()
                        && signalProtocolAddress.getName().equals(SessionManager.getInstance().getUserId())) {
                    ownDeviceSessions++;
                }
            }
            if (ownDeviceSessions > 0) {
                DeviceCodeGeneratorService.sendComputeDCMIntent(LanvodexApplication.getContext());
                MessageBroker.postMessage("reload_linked_devices_added", null, false);
            }
        }
    }

    private void updateSignalDevicesForIncomingKeys(List<PublicKeyUserId> userKeysList) {
        // Rewrites signal_devices rows for the incoming devices. Timestamps come from the
        // response, so they become what getAddressesForKeyRetrieval compares against next time.
        // Model, login, ip, version and os are copied from the existing row by position, or filled
        // with empty strings and -1 for a device not yet stored.
        if (CollectionUtils.isEmpty(userKeysList)) {
            return;
        }
        for (PublicKeyUserId publicKeyUserId : userKeysList) {
            if (publicKeyUserId == null) {
                continue;
            }
            List<PublicKeyUserId.SignalUserDevice> signalUserDevices = publicKeyUserId.getSignalUserDevices();
            if (CollectionUtils.isEmpty(signalUserDevices)) {
                logger.error("Device Ids missing");
                ErrorReporter.log("Device Ids missing");
                continue;
            }
            for (PublicKeyUserId.SignalUserDevice signalUserDevice : signalUserDevices) {
                if (publicKeyUserId.getmUserId().equals(SessionManager.getInstance().getUserId())
                        && signalUserDevice.mSignalDeviceId == getMyDeviceId()) {
                    continue;
                }
                String deviceId = String.valueOf(signalUserDevice.mSignalDeviceId);
                SIGNAL_TABLE_LOCK.readLock().lock();
                Cursor signalDeviceCursor = getSignalDeviceCursor(publicKeyUserId.getmUserId(), deviceId);
                if (signalDeviceCursor != null && signalDeviceCursor.moveToFirst()) {
                    String deviceModel = signalDeviceCursor.getString(4);
                    long lastLoginTime = signalDeviceCursor.getLong(5);
                    String lastLoginIP = signalDeviceCursor.getString(6);
                    String clientVersion = signalDeviceCursor.getString(7);
                    String operatingSystemVersion = signalDeviceCursor.getString(8);
                    String clientOS = signalDeviceCursor.getString(9);
                    SIGNAL_TABLE_LOCK.readLock().unlock();
                    updateSignalDevice(publicKeyUserId.getmUserId(), deviceId,
                            signalUserDevice.mIncomingAddedTime, signalUserDevice.mIncomingModifiedTime, deviceModel,
                            lastLoginTime, lastLoginIP, clientVersion, operatingSystemVersion, clientOS);
                } else {
                    SIGNAL_TABLE_LOCK.readLock().unlock();
                    updateSignalDevice(publicKeyUserId.getmUserId(), deviceId,
                            signalUserDevice.mIncomingAddedTime, signalUserDevice.mIncomingModifiedTime, "", -1L, "", "", "", "");
                }
                if (signalDeviceCursor != null) signalDeviceCursor.close();
            }
        }
    }

    /*
    Inner class to retrieve public keys from server
     */
    private class RetrievePublicKeysLoaderDelegate extends SimpleRVNetClientDelegate {

        /**
         * Optional; when it is null, results are only logged and broadcast.
         */
        private UserPublicKeyLoadCallback callback;

        /**
         * User ids found in the response; exitKeysParser clears them from the pending-request set.
         */
        private List<String> mUserIdList = new ArrayList<>();

        /**
         * A null body is a failure. A missing pre_keys object marks the result failed but still
         * runs the session and table steps on an empty list. An error for one user is only logged,
         * so the other users still get sessions and the call counts as a success.
         */
        @Override
        public void didReceiveJSONObject(SessionManagerRequest req, JSONObject jsonObject) {

            if (jsonObject == null) {
                exitKeysParser(req, false);
                return;
            }

            boolean isSuccessful = true;
            List<PublicKeyUserId> userKeysList = new ArrayList<>(10);
            try {
                JSONObject preKeysObj = jsonObject.getJSONObject("pre_keys");
                Iterator<String> iter = preKeysObj.keys();
                while (iter.hasNext()) {
                    String userId = iter.next();
                    mUserIdList.add(userId);
                    try {
                        JSONObject devicesJSON = preKeysObj.getJSONObject(userId);
                        if (devicesJSON == null) continue;
                        PublicKeyUserId publicKeyUserId = getPublicKeyUserId(devicesJSON, userId);
                        if (publicKeyUserId != null) {
                            userKeysList.add(publicKeyUserId);
                        }
                    } catch (Exception e) {
                        String errMsg = "Unable to read public keys for " + userId + " json( public keys ) " + jsonObject.toString();
                        logger.error(errMsg);
                        logger.error(UtilsTrace.toStackTrace(e));
                        ErrorReporter.log(errMsg);
                        ErrorReporter.report(e);
                    }
                }
            } catch (JSONException e) {
                isSuccessful = false;
                logger.error(Log.getStackTraceString(e));
                ErrorReporter.log("Unable to read all public keys  json( public keys ) " + jsonObject.toString());
                ErrorReporter.report(e);
            }
            // 1. Generate session objects
            createAllSessions(userKeysList);

            // 2. Update SignalDevices Table with the incoming devices
            updateSignalDevicesForIncomingKeys(userKeysList);

            exitKeysParser(req, isSuccessful);

        }

        /**
         * Runs for every non-null response as well as a null one. It drops the request by message
         * id, clears pending user ids, calls the callback, and posts key_registration_complete
         * with TRUE even when parsing failed.
         */
        private void exitKeysParser(SessionManagerRequest req, boolean isSuccessful) {

            removeCompletedGetKeysMessage(req);

            removeUserIdsFromKeyRequestedCache(mUserIdList);

            if (callback != null) {
                if (isSuccessful) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            MessageBroker.postMessage("key_registration_complete", Boolean.TRUE, false);
        }

        private void removeCompletedGetKeysMessage(SessionManagerRequest req) {
            List<String> msgIDs = new ArrayList<>();
            msgIDs.add(req.getMessageId());
            SessionManager.getInstance().removeCompletedGetKeysMessage(msgIDs);
        }

        /**
         * Builds one PublicKeyUserId per user. A missing devices array returns null, a device
         * whose fields fail to parse or decode is logged and skipped, and a device without a
         * one-time pre_key object is skipped silently. The result may therefore carry fewer
         * devices than the server listed, or none.
         */
        private PublicKeyUserId getPublicKeyUserId(JSONObject devicesJSON, String userId) {
            PublicKeyUserId publicKeyUserId = new PublicKeyUserId();
            publicKeyUserId.setUserId(userId);
            try {
                JSONArray devicesArray = devicesJSON.getJSONArray("devices");
                if (devicesArray == null) return null;
                for (int i = 0; i < devicesArray.length(); i++) {
                    try {
                        JSONObject deviceJSON = devicesArray.getJSONObject(i);
                        int signalDeviceId = deviceJSON.getInt("signal_device_id");
                        String identityKey = deviceJSON.getString("identity_key");
                        int registrationId = deviceJSON.getInt("registration_id");

                        JSONObject preKeySignedObject = deviceJSON.getJSONObject("signed_pre_key");
                        if (preKeySignedObject == null) continue;
                        int keyId = preKeySignedObject.getInt("key_id");
                        String keyValue = preKeySignedObject.getString("public_key");
                        byte[] sign = Base64.decode(preKeySignedObject.getString("sig"));

                        JSONObject prekey = deviceJSON.optJSONObject("pre_key");
                        if (prekey == null || prekey.length() == 0) continue;
                        int prekeyId = prekey.optInt("key_id");
                        String prekeyPublicKey = prekey.optString("public_key");

                        PublicKeyUserId.SignalUserDevice signalUserDevice = new PublicKeyUserId.SignalUserDevice();
                        signalUserDevice.mSignalDeviceId = signalDeviceId;
                        // Keys are decoded from Base64 at offset 0; an invalid point raises
                        // InvalidKeyException, which skips this device.
                        signalUserDevice.mIdentityKey = new IdentityKey(Base64.decode(identityKey), 0);
                        signalUserDevice.mRegistrationId = registrationId;
                        signalUserDevice.mPreKeyId = prekeyId;
                        signalUserDevice.mPublicKeyPreKey = StringUtils.isNotEmpty(prekeyPublicKey) ? Curve.decodePoint(Base64.decode(prekeyPublicKey), 0) : null;
                        signalUserDevice.mSignedPreKeyId = keyId;
                        signalUserDevice.mPublicKeySignedPreKey = Curve.decodePoint(Base64.decode(keyValue), 0);
                        signalUserDevice.mSignedPreKeySignature = sign;
                        signalUserDevice.mIncomingAddedTime = deviceJSON.getLong("added_ts");
                        signalUserDevice.mIncomingModifiedTime = deviceJSON.getLong("modified_ts");
                        publicKeyUserId.addDevice(signalUserDevice);
                    } catch (JSONException | Base64DecoderException | InvalidKeyException e) {
                        logger.error(Log.getStackTraceString(e));
                        ErrorReporter.report(e);
                    }
                }
            } catch (JSONException e) {
                logger.error("Error occurred when attempting to read public keys JSON for userId = " + userId + ", due to exception " + Log.getStackTraceString(e));
                ErrorReporter.report(e);
                return null;
            }
            return publicKeyUserId;

        }

        /**
         * Only the callback learns of the failure; no key_registration_complete broadcast is
         * posted on this path.
         */
        @Override
        public void didFailWithError(SessionManagerRequest request, String errorMessage, int rawHttpCode) {
            logger.error("Key retrievel failed error " + errorMessage + " code " + rawHttpCode);
            if (callback != null) {
                callback.onFailure();
            }
        }

        public void setCallback(UserPublicKeyLoadCallback callback) {
            this.callback = callback;
        }

        /**
         * Nothing is done with the status code; all parsing happens in didReceiveJSONObject.
         */
        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int rawHttpCode, String responseBody) {
            // Nothing to do
            return null;
        }
    }

    /**
     * Clears users from the pending set once their response has been parsed.
     */
    private void removeUserIdsFromKeyRequestedCache(List<String> userIdList) {
        if (!CollectionUtils.isEmpty(userIdList)) {
            for (String userId : userIdList) {
                userIdWithPendingPrivateKeyRequest.remove(userId);
            }
        }
    }

    /**
     * Marks users as having a key request in flight; isThreadIdKeyRequestPending reads this set.
     */
    private void addUserIdToKeyRequestedCache(List<String> userIdList) {
        if (!CollectionUtils.isEmpty(userIdList)) {
            for (String userId : userIdList) {
                userIdWithPendingPrivateKeyRequest.add(userId);
            }
        }
    }

    public boolean isThreadIdKeyRequestPending(String threadId) {
        // A hotline checks its single recipient. An unknown thread counts as not pending, but a
        // known conversation without participants counts as pending; otherwise any participant
        // with an outstanding request makes the thread pending.
        if (Utils.isPrivateHotLine(threadId)) {
            return isKeyRequestPending(Utils.getSingleLineRecipient(threadId));
        }
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conversation == null) {
            return false;
        }
        List<String> userIdList = conversation.getParticipants();
        if (CollectionUtils.isEmpty(userIdList)) {
            return true;
        }
        for (String userId : userIdList) {
            if (isKeyRequestPending(userId)){
                return true;
            }
        }
        return false;
    }

    private boolean isKeyRequestPending(String userId) {
        return userIdWithPendingPrivateKeyRequest.contains(userId);
    }

    /**
     * Parses the stored signal device id; a null or non-numeric id throws NumberFormatException.
     */
    public int getMyDeviceId() {
        return Integer.parseInt(mLanvodexSignalProtocolStore.getSignalDeviceId());
    }

    /**
     * This device's own key comes from the local key pair; any other address is looked up in the
     * identity store. deviceId must be numeric for that lookup.
     */
    public IdentityKey getIdentitykeyForUser(String userId, String deviceId) throws InvalidKeyException {
        String signalDeviceId = mLanvodexSignalProtocolStore.getSignalDeviceId();
        if (SessionManager.getInstance().getUserId().equals(userId) && deviceId.equals(signalDeviceId)) {
            return mLanvodexSignalProtocolStore.getIdentityKeyPair().getPublicKey();
        }
        SignalProtocolAddress signalProtocolAddress = new SignalProtocolAddress(userId, Integer.parseInt(deviceId));
        return identityKeyStore.getIdentityKeyForUser(signalProtocolAddress);
    }

    public IdentityKeyPair getIdentityKeyPair() {
        return mLanvodexSignalProtocolStore.getIdentityKeyPair();
    }

    /**
     * For the current user, this device's key comes first, followed by the stored keys for that
     * user; for anyone else, only the stored keys are returned.
     */
    public List<IdentityKey> getIdentityKeys(String userId) {
        List<IdentityKey> identityKeys = new ArrayList<>();
        String selfUserId = SessionManager.getInstance().getUserId();
        if (userId.equals(selfUserId)) {
            identityKeys.add(mLanvodexSignalProtocolStore.getIdentityKeyPair().getPublicKey());
        }
        identityKeys.addAll(identityKeyStore.getIdentityKeysForUser(userId));
        return identityKeys;
    }

    /**
     * Does nothing when no DCM row exists, so the compute intent and the
     * reload_linked_devices_removed broadcast fire only when a row is really deleted.
     */
    private void deleteDCMForDevice(String userId, String deviceId) {
        String whereClause = String.format(" %s AND %s",
                SQLUtils.createWhereClause("user_id", userId),
                SQLUtils.createWhereClause("device_id", deviceId)
        );
        int count = RVDB.getInstance().getCount("dcm_device_code", whereClause);
        if (count == 0) {
            return;
        }
        RVDB.getInstance().deleteFromTableSync("dcm_device_code", whereClause);
        DeviceCodeGeneratorService.sendComputeDCMIntent(LanvodexApplication.getContext());
        MessageBroker.postMessage("reload_linked_devices_removed", null, false);
    }

    /**
     * An empty where clause removes every row; the write lock is held like for the other
     * signal_devices writes.
     */
    private void clearSignalDevices() {
        try {
            SIGNAL_TABLE_LOCK.writeLock().lock();
            RVDB.getInstance().deleteFromTable("signal_devices", "");
        } finally {
            SIGNAL_TABLE_LOCK.writeLock().unlock();
        }
    }

    private void removeLinkedDevice(SignalProtocolAddress address) {
        String whereClause = String.format(" %s AND %s",
                SQLUtils.createWhereClause("user_id", address.getName()),
                SQLUtils.createWhereClause("device_id", String.valueOf(address.getDeviceId()))
        );
        try {
            SIGNAL_TABLE_LOCK.writeLock().lock();
            RVDB.getInstance().deleteFromTableSync("signal_devices", whereClause);
        } finally {
            SIGNAL_TABLE_LOCK.writeLock().unlock();
        }
    }

    private void removeIdentity(SignalProtocolAddress signalProtocolAddress) {
        identityKeyStore.removeIdentity(signalProtocolAddress);
    }

    /**
     * Removes everything known about one device: session, identity, signal_devices row and DCM.
     * Session existence is read before deletion because sender keys go out only through pairwise
     * sessions. Only when a session existed are the sender keys of each group chat with that user
     * cleared and a new sender key requested.
     */
    public void removeSpy(SignalProtocolAddress spy) {
        final boolean sessionExists = doesSessionExist(spy);
        removeSessionForAddress(spy);
        removeIdentity(spy);
        removeLinkedDevice(spy);
        deleteDCMForDevice(spy.getName(), String.valueOf(spy.getDeviceId()));
        if (sessionExists) {
            final Set<String> uniqueUserId = new HashSet<>();
            uniqueUserId.add(spy.getName());
            List<String> groupThreadIds = new ArrayList<>();
            groupThreadIds = ConversationController.getInstance().getGroupChatThreadIdsForUserIds(uniqueUserId);
            if (!CollectionUtils.isEmpty(groupThreadIds)) {
                for (String threadId : groupThreadIds) {
                    LanvodexEncryptionCode.getInstance().clearPrivateGroupChatMetadata(threadId);
                    PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(threadId);
                }
            }
        }
        return;
    }

    public void saveGenerationNumber(int newGenerationNumber) {
        // maintain up to 2 generation numbers, new_gen and old_gen.
        // if the new_gen generation number increases, push the new_gen value into old_gen, and set the new value to new_gen.
        int old_gen = LanvodexApplication.getInstance().getPreferences()
                .readInt("e2e_device_code_gen_num_new", LanvodexSignalUtils.defaultLanvodexSignalGenerationNumber);
        // Example: a stored new value of 3 and an incoming 5 give old 3 and new 5; an incoming 3
        // or lower changes nothing. The local name old_gen holds the stored new value.
        if(old_gen < newGenerationNumber) {
            LanvodexApplication.getInstance().getPreferences()
                    .writeInt("e2e_device_code_gen_num_old", old_gen);
            LanvodexApplication.getInstance().getPreferences()
                    .writeInt("e2e_device_code_gen_num_new", newGenerationNumber);
        }
    }

    /**
     * Drops the thread's sender keys from the group store and its creation-status entries.
     */
    public void clearPrivateGroupChatMetadata(String threadId) {

        mLanvodexGroupSenderKeyStore.clearSenderKeysFromGroup(threadId);
        mPrivateGroupChatCreationResultManager.removeEntriesForThreadId(threadId);
    }

    /**
     * RATCHET_KEY names the field holding the ratchet as a JSON string; a missing field gives an
     * empty string and a JSONException from the first line. Later failures are tracked by type and
     * rethrown as a plain Exception: missing sender fields, an empty body, bad Base64, decrypt
     * errors such as a duplicate message or no sender key, and plaintext that is not JSON.
     */
    public JSONObject decryptGroupMessage(JSONObject jsonObject, final String RATCHET_KEY) throws Exception {
        JSONObject ratchetMap = new JSONObject(jsonObject.optString(RATCHET_KEY));
        String from = jsonObject.optString("from");
        String threadId = jsonObject.optString("thread_id");
        String fromSignalDevice = jsonObject.optString("signal_device_id");
        if(StringUtils.isEmpty(from) || StringUtils.isEmpty(fromSignalDevice)){
            LanvodexSignalUtils.mpTrackPGCDecryptFailType("INVALID_PARAMETER");
            throw new Exception("decryptGroupMessage:Invalid Parameter");
        }

        String ratchetBody = ratchetMap.optString("body");
        if(StringUtils.isEmpty(ratchetBody)){
            LanvodexSignalUtils.mpTrackPGCDecryptFailType("EMPTY_RATCHET_BODY");
            throw new Exception("decryptGroupMessage isEmpty(ratchetBody)");
        }
        byte[] ciphermessage;

        try {
            ciphermessage = Base64.decode(ratchetBody);
        } catch (Base64DecoderException e) {
            LanvodexSignalUtils.mpTrackPGCDecryptFailType(e.getClass().getSimpleName());
            throw new Exception(e);
        }

        // The sender key name must match the one processDecryptedGroupSenderPayload stored for
        // this sender device and thread; a non-numeric device id throws without being tracked.
        SignalProtocolAddress signalProtocolAddress = new SignalProtocolAddress(from, Integer.parseInt(fromSignalDevice));
        SenderKeyName senderKeyName = new SenderKeyName(threadId,signalProtocolAddress);
        GroupCipher groupCipher = new GroupCipher(LanvodexEncryptionCode.getInstance().getSenderKeyStore(), senderKeyName);

        byte[] jsonPayload;

        try {
            jsonPayload = groupCipher.decrypt(ciphermessage);
        } catch (LegacyMessageException | DuplicateMessageException | InvalidMessageException | NoSessionException e) {
            LanvodexSignalUtils.mpTrackPGCDecryptFailType(e.getClass().getSimpleName());
            throw new Exception(e);
        }

        try {
            return new JSONObject(new String(jsonPayload));

        } catch (JSONException e) {
            LanvodexSignalUtils.mpTrackPGCDecryptFailType(e.getClass().getSimpleName());
            throw new Exception(e);
        }
    }

    /**
     * Updates only existing rows for the user, matched with a LIKE clause; a user with no rows
     * still has none afterwards.
     */
    private void setSafetyNumberChangedDB(String userId, boolean changed) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("identity_changed", BooleanUtils.toInteger(changed));
        String clause = SQLUtils.createWhereLikeClause("id_changed_user_id", userId);
        synchronized (SIGNAL_ID_CHANGED_TABLE_LOCK) {
            RVDB.getInstance().updateTableSync("signal_id_changed", contentValues, clause, null);
        }
    }

    /**
     * Inserts or updates the single row for this user and device; the device id is stored as an
     * integer value.
     */
    private void setSafetyNumberChangedDB(SignalProtocolAddress signalProtocolAddress, boolean changed) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id_changed_user_id", signalProtocolAddress.getName());
        contentValues.put("id_changed_device_id", signalProtocolAddress.getDeviceId());
        contentValues.put("identity_changed", BooleanUtils.toInteger(changed));
        String clause = getWhereClause(signalProtocolAddress);
        synchronized (SIGNAL_ID_CHANGED_TABLE_LOCK) {
            RVDB.getInstance().insertOrUpdateTableSync("signal_id_changed", contentValues, clause, null);
        }
    }

    /**
     * Example: name bob and device 2 give id_changed_user_id='bob' AND id_changed_device_id=2,
     * each part led by two spaces. The name is quoted by sqlEscapeString, and Locale.US keeps the
     * digits ASCII.
     */
    private static String getWhereClause(SignalProtocolAddress signalProtocolAddress) {
        StringBuilder builder = new StringBuilder();
        builder.append("  ").append(String.format(Locale.US, "%s=%s", "id_changed_user_id", DatabaseUtils.sqlEscapeString(signalProtocolAddress.getName()))).append(" AND ");
        builder.append("  ").append(String.format(Locale.US, "%s=%d", "id_changed_device_id", signalProtocolAddress.getDeviceId()));
        return builder.toString();
    }

    /**
     * Posts safety_number_changed once for each private chat with the user; finding no chat is
     * only logged.
     */
    private void setSafetyNumberChangedConv(String userId) {
        Collection<String> uniqueUserId = Collections.singleton(userId);
        List<String> privateChatThreadIds = new ArrayList<>();
        privateChatThreadIds = ConversationController.getInstance().getPrivateChatListForUserIds(uniqueUserId);
        if (CollectionUtils.isEmpty(privateChatThreadIds)) {
            String noThreadFound = "SetSafetyNumberFlag - No private chats found for " +
                    "userId " + userId;
            logger.info(noThreadFound);
            ErrorReporter.log(noThreadFound);
        }
        for (String privateThreadId : privateChatThreadIds) {
            MessageBroker.postMessage("safety_number_changed", privateThreadId, false);
        }
    }

    @WorkerThread
    public boolean getSafetyNumberChanged(String userId) {
        Cursor cursor = null;
        int flag = 0;
        try {
            String clause = SQLUtils.createWhereLikeClause("id_changed_user_id", userId);
            String sql = SQLiteQueryBuilder.buildQueryString(
                    true,
                    "signal_id_changed", //Table
                    null, //Columns
                    clause, //Selection
                    null, //Group by
                    null, //Having
                    null, //Order by
                    null  //limit
            );
            cursor = RVDB.getInstance().query(sql);
            if (cursor == null) {
                return false;
            }
            while (cursor.moveToNext()) {
                flag += cursor.getInt(cursor.getColumnIndex("identity_changed"));
            }
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (flag > 0) {
            return true;
        } else {
            return false;
        }
    }

    @WorkerThread
    public void setSafetyNumberFlagForChat(@NonNull String userId, boolean changed) {
        setSafetyNumberChangedDB(userId, changed);
        setSafetyNumberChangedConv(userId);
        return;
    }

    @WorkerThread
    public void setDeviceCodeChangeBanner(SignalProtocolAddress signalProtocol) {
        String selfUserId = SessionManager.getInstance().getUserId();
        if (signalProtocol.getName().equals(selfUserId)) {
            MessageBroker.postMessage("self_safety_number_changed", signalProtocol, false);
        }

    }

    @WorkerThread
    public void setSafetyNumberFlag(@NonNull SignalProtocolAddress signalProtocolAddress, boolean changed) {
        setSafetyNumberChangedDB(signalProtocolAddress, changed);
        setSafetyNumberChangedConv(signalProtocolAddress.getName());
        setDeviceCodeChangeBanner(signalProtocolAddress);
        return;
    }

    @WorkerThread
    public boolean hasSafetyNumberChanged(String threadId) throws Exception {
        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conv == null) {
            throw new Exception("Conversation not found");
        }
        List<String> userIdList = conv.getParticipants();
        if (CollectionUtils.isEmpty(userIdList)){
            throw new Exception("No Participants not found");
        }

        boolean safetyNumberChanged = false;
        for (String contactId : userIdList) {
            if (!safetyNumberChanged && !getSafetyNumberChanged(contactId)) {
                continue;
            }
            safetyNumberChanged = true;
        }

        return (safetyNumberChanged || conv.hasRecipientListChanged());
    }

    private SenderKeyName getGroupId(String threadId) {
        // Parses the store's device id directly, so a non-numeric id throws.
        SignalProtocolAddress sourceSignalProtocolAddress = new SignalProtocolAddress(SessionManager.getInstance().getUserId(), Integer.parseInt(LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore().getSignalDeviceId()));
        SenderKeyName senderKeyName = new SenderKeyName(threadId, sourceSignalProtocolAddress);
        logger.info("Creating Group Id : " + senderKeyName.serialize());
        return senderKeyName;
    }

    /**
     * GroupSessionBuilder.create makes a sender key for this thread and device when none is stored
     * and returns its distribution message; later calls reuse the stored key.
     */
    public SenderKeyDistributionMessage getSenderKey(String threadId) {
        SenderKeyName senderKeyName = getGroupId(threadId);
        return new GroupSessionBuilder(LanvodexEncryptionCode.getInstance().getSenderKeyStore()).create(senderKeyName);
    }

    public SenderKeyName[] getSenderKeyNamesForThreadId(String threadId) {
        return mLanvodexGroupSenderKeyStore.getSenderKeyNamesForThreadId(threadId);
    }

    public boolean isGSKAvailable(String threadId, String sender) {
        return mLanvodexGroupSenderKeyStore.isGSKAvailable(threadId, sender);
    }

    @SneakyThrows
    JSONObject getGroupSenderPayload(@NonNull String subject, String[] userIds, String threadId) {
        // The plaintext is {group_sender_key, subject, recipients}, sent through the pairwise
        // sessions of every recipient device, so only recipients with sessions receive the sender
        // key. processDecryptedGroupSenderPayload reads the same three fields.
        JSONObject jsonObject = new JSONObject();

        String mySenderKey = Base64.encode(getSenderKey(threadId).serialize());
        jsonObject.put("group_sender_key", mySenderKey);
        jsonObject.put("subject", subject);
        jsonObject.put("recipients", new JSONArray(Arrays.asList(userIds)));

        return LanvodexEncryptionCode.getInstance().getRatchetJSON(userIds, jsonObject);
    }

    @SneakyThrows
    public void addGroupSenderPayload(JSONObject jsonObject, List<String> userIds, String subject, String threadId) {
        // The sender's signal_device_id travels with the ratchet because receivers build the
        // sender key name from user and device.
        jsonObject.putOpt("ratchet", getGroupSenderPayload(subject, userIds.toArray(new String[userIds.size()]), threadId));
        jsonObject.putOpt("signal_device_id", mLanvodexSignalProtocolStore.getSignalDeviceId());
    }

    private boolean compareConversationMembers(Conversation conversation, String[] recipients) {
        // True when both have the same length and every conversation member appears in recipients.
        // Example: [a, b] against [b, a] is true; [a, b] against [a, a] is false because b is
        // missing.
        String[] conversArray = conversation.getParticipantsArray();
        Set<String> recipientsSet = new HashSet<>(Arrays.asList(recipients));
        if (conversArray.length != recipients.length) {
            return false;
        }

        boolean containsAll = true;
        for (String str: conversArray) {
            containsAll = recipientsSet.contains(str);
            if (!containsAll) {
                break;
            }
        }

        return containsAll;
    }

    @WorkerThread
    private void updateConversationWithGroupSenderDetails(String threadId, String subject, String[] recipients, String userId, double normalized_civil_time) throws Exception{
        // Group chat doesn't exist. Create it
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);

        if (conversation == null) {
            JSONObject inboxThread = new JSONObject();
            inboxThread.put("thread_id", threadId);
            inboxThread.put("recipients", new JSONArray(Arrays.asList(recipients)));
            inboxThread.put("subject", subject);
            inboxThread.put("normalized_create_time", normalized_civil_time);

            ConversationController.getInstance().addConvIfNeeded(inboxThread, true, null);
            PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(threadId);
        } else {
            if (StringUtils.isNotEmpty(subject)) {
                ConversationController.getInstance().updateSubjectForThreadIdLocallyWithNoBody(threadId, subject, normalized_civil_time);
            }
            if (ArrayUtils.isNotEmpty(recipients)) {
                boolean membersMatch = compareConversationMembers(conversation, recipients);
                // Participants are always rewritten; membersMatch was computed beforehand, so the
                // change check used the old list.
                ConversationController.getInstance().updateParticipants(threadId, recipients);
                if (!membersMatch) {
                    ConversationController.getInstance().setRecipientListChangedFlagForConversation(conversation);
                    PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(threadId);                }
            }
        }
    }

    @WorkerThread
    public void processDecryptedGroupSenderPayload(JSONObject decryptedJSONObject, String userId, String signalDeviceId, String threadId, double normalized_civil_time) throws Exception{
        // The sender's key is stored before the recipients and subject are read, so a payload
        // missing those fields throws after the key is already usable. group_sender_key_processed
        // is posted only when every step succeeds.
        byte[] senderKeyDistributionMessageByte = Base64.decode(decryptedJSONObject.optString("group_sender_key"));

        SenderKeyDistributionMessage senderKeyDistributionMessage = new SenderKeyDistributionMessage(senderKeyDistributionMessageByte);
        GroupSessionBuilder groupSessionBuilder = new GroupSessionBuilder(LanvodexEncryptionCode.getInstance().getSenderKeyStore());

        SignalProtocolAddress senderSignalProtocolAddress = new SignalProtocolAddress(userId, Integer.parseInt(signalDeviceId));
        SenderKeyName senderKeyName = new SenderKeyName(threadId, senderSignalProtocolAddress);
        groupSessionBuilder.process(senderKeyName, senderKeyDistributionMessage);
        String[] recipients = Utils.JSONArrayToStringArray(decryptedJSONObject.getJSONArray("recipients"));
        updateConversationWithGroupSenderDetails(threadId, decryptedJSONObject.getString("subject"), recipients, userId, normalized_civil_time);
        // everything okay. inform about the successful processing of group sender
        MessageBroker.postMessage("group_sender_key_processed", threadId, false);
    }

    /**
     * True when any of four ratchet forms is present: a pairwise or group ratchet checked by
     * MessageHeader, an audio_update_ratchet object, or a non-empty audio_update_group_ratchet
     * string.
     */
    @WorkerThread
    public static boolean hasRatchet(JSONObject jsonObject) {
        //if the object has ratchet (Private chat),
        boolean mHasRatchet = MessageHeader.hasRatchet(jsonObject.optJSONObject("ratchet"));

        //if the object has group ratchet, (Private Group chats)
        boolean mHasGroupRatchet = MessageHeader.hasGroupRatchet(jsonObject.optJSONObject("group_ratchet"));

        //if this object has instant audio ratchet (private chat) for audio_update_ratchet object
        boolean mHasAudioUpdateRatchet = (jsonObject.optJSONObject("audio_update_ratchet") != null);

        //if this object has instant audio ratchet (private group chat) for audio_update_group_ratchet object
        boolean mHasAudioUpdateGroupRatchet = StringUtils.isNotEmpty(jsonObject.optString("audio_update_group_ratchet"));

        return (mHasRatchet || mHasGroupRatchet || mHasAudioUpdateGroupRatchet || mHasAudioUpdateRatchet);
    }

    /*
    Whether the message is thread meta of a private chat
     */
    public static boolean isPrivateChatThreadMeta(JSONObject message) {
        // A missing content_type defaults to UNKNOWN, which never matches THREAD_META.
        String nested_thread_id = message.optString("thread_id");
        MessageHeader.CONTENT_TYPES contentType = MessageHeader.getContentTypeFromString(message.optString("content_type",
                MessageHeader.CONTENT_TYPES.UNKNOWN.toString()));
        return (Utils.isPrivateChat(nested_thread_id) && contentType.equals(MessageHeader.CONTENT_TYPES.THREAD_META));
    }

    private static class Loader {
        static LanvodexEncryptionCode instance = new LanvodexEncryptionCode();
    }
}
