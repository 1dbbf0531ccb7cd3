/*
 * Collects the shared names and sizes used by the end-to-end encryption code: JSON and database
 * field keys for key uploads, device records and encrypted message bodies, preference names, file
 * name prefixes and HTTP status codes. Every field is a static final constant except the prekey
 * generation count. That count is a private volatile value read and changed only through its
 * getter and setter, so a change made on one thread is seen by readers on any other.
 */
package com.norvibex.lanvodex.LanvodexSignal;

public class LanvodexSignalConstants {

    // Lanvodex Keys
    public static final int FRAME_SIZE_LENGTH = 2;
    public static final int FRAME_OFFSET_LENGTH = 8;
    public static final int HMAC_SIZE = 10;
    public static final String Devices = "devices";
    public static final String KEY_USERIDS_GC = "recipients";
    public static final String KEY_JSON_GSK = "group_sender_key";
    public static final String KEY_JSON_DCM = "device_consistency_message";
    public static final int OPUS_AUDIO_FRAME_SIZE = 58;
    public static final String JOIN_LANVODEX_KEYS_UPLOAD = "signal_keys";
    public static final String MintE2EPrefix = "lanvodex_e2e";
    public static final String PreKeys = "pre_keys";
    public static final String IdentityKey = "identity_key";
    public static final String RegistrationId = "registration_id";
    public static final String KeyId = "key_id";
    public static final String PublicKey = "public_key";
    public static final String Signature = "sig";
    public static final String KeyType = "type";
    public static final String KeyTypePreKey = "prekey";
    public static final String KeyTypeSignal = "signal";
    public static final String Ratchet  = "ratchet";
    /**
     * Sha256DBKey and ShaKey hold the same string, body_sha256, so a value stored under either
     * name is found under the other.
     */
    public static final String Sha256DBKey = "body_sha256";
    public static final String ShaKey = "body_sha256";
    public static final String HmacKey  = "body_hmac_key";
    public static final String AesKey  = "body_key";
    public static final String InitializationVector  = "body_iv";
    public static final String IsE2eENABLED = "pref_is_e2e_enabled";
    public static final boolean IsE2eEnabledDefault = false;
    public static final String EncryptedFlag = "encrypted";

    public static final String GenNumberJSONKey = "generation";

    public static final String AudioUpdateRatchet = "audio_update_ratchet";
    public static final String AudioUpdateGroupRatchet = "audio_update_group_ratchet";
    public static final String ThumbnailSha256 = "body_thumb_sha256";

    public static final String EncryptedChatFlag =  "encrypted_chat";
    public static final int SIGNED_PRE_KEY_ID = 5;
    public static final String PreKey = "pre_key";
    public static final String SignedPreKey = "signed_pre_key";
    public static final String LastResortPreKey = "last_resort_pre_key";
    public static final String GROUP_RATCHET = "group_ratchet";
    public static final String FeatureEncOn = "encryption_on";
    public static final String ForceOverride = "force_override";

    public static final String DECRYPT_FILE_PREFIX = "e2e_decrypted_";
    public static final String encrDirPathName = "etoe";

    public static final String SignalGenerationNum = "lanvodex_signal_generation_number";

    // Signal devices
    public static final String LogoutSignal = "signal_device_ids";
    /**
     * Field names for one entry in a list of signal devices: its id, its added, modified and last
     * login times, its active flag, OS, OS version, model, IP and client version.
     */
    public static final String SignalDevices = "signal_devices";
    public static final String SignalDeviceId = "signal_device_id";
    public static final String SignalDeviceAddedTime = "added_ts";
    public static final String SignalDeviceModifiedTime = "modified_ts";
    public static final String SignalDeviceLastLoggedInTime = "last_login_time";
    public static final String SignalDevicesActive = "active";
    public static final String SignalDeviceOs = "os";
    public static final String SignalDeviceOsVersion = "os_version";
    public static final String SignalDeviceModel = "model";
    public static final String SignalDeviceIp = "ip";
    public static final String SignalDeviceClientVersion = "cv";

    public static final String E2EDIALOGTAG = "e2e_dialog_tag";

    public static final int PREKEY_LOWEST_ALLOWED_COUNT = 10;
    /**
     * Starts at 100 and can be changed at runtime through setNewPreKeyCount; volatile makes each
     * write visible to any thread reading it through getPreKeyCount.
     */
    private static volatile int NUM_PREKEYS_TO_GENERATE = 100;

    // HTTP Error codes
    public static final int MISSING_FIELDS = 400;
    /**
     * 400, 403, 500 and 503 are standard HTTP status codes, given here the meanings this app
     * attaches to them.
     */
    public static final int DEVICE_LIMIT_REACHED = 403;
    public static final int RATE_LIMITED = 503;
    public static final int SERVER_ERROR = 500;

    /**
     * Stores any int exactly as given, with no range check, so a zero or negative count is kept as
     * well.
     */
    public static void setNewPreKeyCount(int count) {
        NUM_PREKEYS_TO_GENERATE = count;
    }

    /**
     * Returns the latest value written by setNewPreKeyCount, or 100 if it was never called.
     */
    public static int getPreKeyCount() {
        return NUM_PREKEYS_TO_GENERATE;
    }
}
