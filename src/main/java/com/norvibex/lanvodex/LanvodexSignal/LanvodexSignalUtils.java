/*
 * Static helpers for end-to-end encrypted messaging. They make random AES-256 keys, 16-byte IVs
 * and HMAC keys, store them Base64-encoded in JSON message bodies, read them back, and build
 * AES/CTR ciphers and truncated HMAC-SHA256 tags from them. Incoming messages are routed by their
 * "ratchet" or "group_ratchet" object: one-to-one ratchets go through decryptMessageSecretInfo
 * into decryptRatchetBody, which opens this device's blob with a libsignal SessionCipher, while
 * group ratchets go to LanvodexEncryptionCode. Streaming callers must push chunks through one
 * cipher in stream order, because the CTR counter lives in the Cipher. Safety-number fingerprints,
 * a generation-number check and analytics events complete the set.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.JSONUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.billing.Base64;
import com.norvibex.lanvodex.billing.Base64DecoderException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.whispersystems.libsignal.DuplicateMessageException;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.InvalidMessageException;
import org.whispersystems.libsignal.LegacyMessageException;
import org.whispersystems.libsignal.NoSessionException;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.UntrustedIdentityException;
import org.whispersystems.libsignal.fingerprint.Fingerprint;
import org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;

public class LanvodexSignalUtils {

    private static RVLog logger = new RVLog(LanvodexSignalUtils.class.getSimpleName());
    /**
     * Fallback for the stored old generation number in getGenerationNumber; with -1, a device that
     * has stored neither value passes the check, because the new value defaults to 0 and 0 > -1.
     */
    public static int defaultLanvodexSignalGenerationNumber  = -1;

    /**
     * Fills only the AES key and IV; media keys carry no HMAC key, unlike the audio keys from
     * generateAudioRecorderEncryptionKeys.
     */
    public static MediaEncryptionKeys generateMediaEncryptionKeys()
    {
        MediaEncryptionKeys keys = new MediaEncryptionKeys();
        populateBaseKeys(keys);
        return keys;
    }

    /**
     * For other destinations the returned object has had no setter called, so
     * createBodyForAudioMessage adds no key fields for it.
     */
    public static AudioRecorderEncryptionKeys generateAudioRecorderEncryptionKeys(String msgDestination)
    {
        AudioRecorderEncryptionKeys keys = new AudioRecorderEncryptionKeys();

        // Only private hotlines and private group chats get encrypted audio; other destinations get empty keys
        boolean encryptAudioMsg = Utils.isPrivateHotLine(msgDestination) || Utils.isPrivateGroupChat(msgDestination);
        if (!encryptAudioMsg) {
            return keys;
        }

        populateKeys(keys);
        return keys;
    }

    /**
     * The 32-byte key selects AES-256 and the 16-byte IV matches the AES block size, which is what
     * getEncryptionCipher's IvParameterSpec needs as the CTR counter block.
     */
    private static void populateBaseKeys(MediaEncryptionKeys keys) {
        SecureRandom random = new SecureRandom();
        byte[] aesKey = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        keys.setInitializationVector(iv);
        keys.setAesKey(aesKey);
    }

    /**
     * optBoolean yields false when "encrypted" is absent, so unmarked entries count as not
     * private.
     */
    public static boolean isPrivateChatMessage(JSONObject entry) {
        return entry.optBoolean("encrypted");
    }

    /**
     * Strips the fields in place and returns the same instance; a null argument passes straight
     * through as null.
     */
    public static JSONObject removeUserSensitiveData(JSONObject decryptedMessage) {
        if (decryptedMessage != null) {
            decryptedMessage.remove("body");
            decryptedMessage.remove("geo");
            decryptedMessage.remove("content_json");
        }
        return decryptedMessage;
    }

    /**
     * Mutates entry in place; entry must be non-null because it is dereferenced directly here,
     * unlike in removeUserSensitiveData.
     */
    public static void removeUserSensitiveDataForVideoMsg(@NonNull JSONObject entry) {
        removeUserSensitiveData(entry);
        entry.remove("content_json");
    }

    /**
     * Adds a 32-byte key on top of the base AES key and IV; getHMAC(byte[]) turns it into an
     * HmacSHA256 Mac for audio chunks.
     */
    private static void populateKeys(AudioRecorderEncryptionKeys keys) {
        populateBaseKeys(keys);
        SecureRandom random = new SecureRandom();
        byte[] hmac = new byte[32];
        random.nextBytes(hmac);
        keys.setHmacKey(hmac);
    }

    /**
     * Returns null when message is null or no protocol store exists, and an empty JSONObject when
     * neither ratchet is present, so callers can tell the two cases apart. The pairwise ratchet is
     * checked first, so a message carrying both kinds is decrypted only as pairwise.
     */
    public static JSONObject getDecryptedMessageData(JSONObject message) throws Exception {

        if (message == null)
            return null;

        // Checked before decrypting because decryptRatchetBody calls getSignalDeviceId on the
        // store without a null check.
        if(LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore() == null)
        {
            return null;
        }

        JSONObject decryptedMessage= null;

        JSONObject ratchet = message.optJSONObject("ratchet");
        JSONObject groupRatchet = message.optJSONObject("group_ratchet");

        boolean isRatchetMessage = MessageHeader.hasRatchet(ratchet);
        boolean isGroupRatchetMessage = MessageHeader.hasGroupRatchet(groupRatchet);

        // optLong gives 0 when posted_time is missing; the value is passed on as the verification
        // timestamp.
        long postedTime = message.optLong("posted_time");
        if (isRatchetMessage) {
            decryptedMessage = decryptMessageSecretInfo(message, postedTime);
        } else if (isGroupRatchetMessage) {
            decryptedMessage = LanvodexEncryptionCode.getInstance().decryptGroupMessage(message, "group_ratchet");
        } else {
            decryptedMessage = new JSONObject();
        }

        return decryptedMessage;
    }

    /**
     * Pins the ratchet field name to "ratchet"; audio updates use the public overload with
     * "audio_update_ratchet".
     */
    private static JSONObject decryptMessageSecretInfo(JSONObject message, long verificationTimestamp) throws Exception {
        return decryptMessageSecretInfo(message, "ratchet", verificationTimestamp);
    }

    /**
     * getJSONObject and getString throw JSONException when the ratchet, "from" or
     * "signal_device_id" is missing, and that exception reaches the caller unchanged.
     */
    public static JSONObject decryptMessageSecretInfo(JSONObject message, String key, long verificationTimestamp) throws Exception
    {
        JSONObject ratchet = message.getJSONObject(key);
        String sender = message.getString("from");
        String deviceId = message.getString("signal_device_id");
        return decryptRatchetBody(ratchet, deviceId, sender, verificationTimestamp);
    }

    /**
     * Starts from an empty object so that audio update fields can still be merged when the message
     * has no base ratchet.
     */
    public static JSONObject getDecryptedAudioMessage(JSONObject message) throws Exception {

        if (message == null)
            return null;

        if(LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore() == null)
        {
            return null;
        }

        JSONObject decryptedMessage= new JSONObject();

        JSONObject ratchet = message.optJSONObject("ratchet");
        JSONObject groupRatchet = message.optJSONObject("group_ratchet");

        boolean isRatchetMessage = MessageHeader.hasRatchet(ratchet);
        boolean isGroupRatchetMessage = MessageHeader.hasGroupRatchet(groupRatchet);

        long postedTime = message.optLong("posted_time");
        if (isRatchetMessage) {
            decryptedMessage = decryptMessageSecretInfo(message, postedTime);
        } else if (isGroupRatchetMessage) {
            decryptedMessage = LanvodexEncryptionCode.getInstance().decryptGroupMessage(message, "group_ratchet");
        }

        // Only one update is applied: a pairwise "audio_update_ratchet" wins over
        // "audio_update_group_ratchet". Its decrypted fields are merged into the base result
        // through JSONUtils.copyAllJSONFields.
        if(message.has("audio_update_ratchet")){
            JSONObject updateAudioDecryptedMessage = decryptMessageSecretInfo(message, "audio_update_ratchet", postedTime);
            JSONUtils.copyAllJSONFields(updateAudioDecryptedMessage, decryptedMessage);
        } else if (message.has("audio_update_group_ratchet")){
            JSONObject updateAudioGroupDecryptedMessage = LanvodexEncryptionCode.getInstance().decryptGroupMessage(message, "audio_update_group_ratchet");
            JSONUtils.copyAllJSONFields(updateAudioGroupDecryptedMessage, decryptedMessage);
        }

        return decryptedMessage;
    }

    /**
     * Decrypts the body addressed to this user's signal device in a ratchet or audio_update ratchet
     * @param message ratchet object keyed by user id, then by signal device id
     * @param senderDeviceId sender's signal device id
     * @param sender sender's user id
     * @return the decrypted JSON, or null if it could not be decrypted
     * @throws Exception
     */
    public static JSONObject decryptRatchetBody(JSONObject message, String senderDeviceId, String sender, long verificationTimestamp) throws Exception
    {
        JSONObject decrypted = null;

        try {
            // Layout is message[userId][signalDeviceId] = {"type", "body"}. For example, user "u1"
            // on device "2" reads message.u1.2.body.
            String signalDeviceID = LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore().getSignalDeviceId();
            // getJSONObject throws JSONException when this user has no entry; the first catch
            // below records that and rethrows it.
            JSONObject recipientBlob = message.getJSONObject(SessionManager.getInstance().getUserId());
            JSONObject deviceBlob = null;
            if(recipientBlob != null) {
                deviceBlob = recipientBlob.getJSONObject(signalDeviceID);
            }
            String encodedCipherText = (deviceBlob != null) ? deviceBlob.getString("body"): null;
            // Malformed Base64 raises Base64DecoderException, which is caught below, counted as a
            // decrypt failure and rethrown.
            byte[] cipherText = Base64.decode(encodedCipherText);

            byte[] decryptedMessage = null;

            // The session is looked up by sender id and numeric device id. A non-numeric id throws
            // NumberFormatException, which falls to the Throwable branch, so the method returns
            // null instead of throwing.
            SessionCipher cipher = LanvodexEncryptionCode.getInstance().getSessionCipher(sender, Integer.parseInt(senderDeviceId));

            // An unknown type leaves decryptedMessage null, so the method returns null without an
            // exception.
            switch (deviceBlob.getString("type")) {
                case "prekey": //First message of signal protocol
                    PreKeySignalMessage preKeySignalMessage = new PreKeySignalMessage(cipherText);
                    if (cipher != null) {
                        decryptedMessage = cipher.decrypt(preKeySignalMessage);
                    }
                    break;

                case "signal": //All messages after the first
                    SignalMessage signalMessage = new SignalMessage(cipherText);
                    if (cipher != null) {
                        decryptedMessage = cipher.decrypt(signalMessage);
                    }
                    break;

                default:
                    break;
            }

            if (decryptedMessage != null) {
                // Plaintext bytes are decoded with the platform default charset and must form a
                // JSON object, otherwise JSONException is counted and rethrown.
                decrypted = new JSONObject(new String(decryptedMessage));
            }

        } catch (DuplicateMessageException | LegacyMessageException | InvalidMessageException | InvalidKeyIdException | InvalidKeyException | UntrustedIdentityException | JSONException | Base64DecoderException | NoSessionException exception) {
            mpTrackPCDecryptFailType(exception.getClass().getSimpleName());
            throw new Exception(exception);
        } catch (Throwable throwable){
            logger.error(throwable.getMessage());
            Utils.handleException(logger, new Exception("Error decrypting message", throwable));
        }

        return decrypted;
    }

    /**
     * Returns a new MessageDigest on each call; instances keep state, so each stream needs its
     * own.
     */
    public static MessageDigest getSha256MessageDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256");
    }

    @NonNull
    @SneakyThrows
    public static JSONObject createImageEncryptedJSON(@NonNull String sha256, @Nullable JSONObject exif, @NonNull MediaEncryptionKeys encryptionKeys) {
        JSONObject encryptedImageData = new JSONObject();
        encryptedImageData.put("body_sha256", sha256);
        encryptedImageData.put("body_key", Base64.encode(encryptionKeys.getAesKey()));
        encryptedImageData.put("body_iv", Base64.encode(encryptionKeys.getInitializationVector()));
        BasicMessagingDefaultImpl.addLocationJSONToMessage(encryptedImageData, exif);
        return encryptedImageData;
    }

    @NonNull
    @SneakyThrows
    public static JSONObject createFileShareSkeletonEncryptedJSON(@NonNull String bodyText, @Nullable JSONObject uploadData, @Nullable JSONObject exif) {
        JSONObject encryptedFile = new JSONObject();
        encryptedFile.put("body", bodyText);
        encryptedFile.put("content_json", uploadData);
        BasicMessagingDefaultImpl.addLocationJSONToMessage(encryptedFile, exif);
        return encryptedFile;
    }

    @NonNull
    @SneakyThrows
    public static JSONObject createVideoThumbnailSkeletonEncryptedJSON(@NonNull String videoSha256, @NonNull String thumbnailSha256, @Nullable JSONObject exif, @NonNull MediaEncryptionKeys encryptionKeys) {
        JSONObject encryptedVideoData = new JSONObject();
        encryptedVideoData.put("body_sha256", videoSha256);
        encryptedVideoData.put("body_thumb_sha256", thumbnailSha256);
        encryptedVideoData.put("body_key", Base64.encode(encryptionKeys.getAesKey()));
        encryptedVideoData.put("body_iv", Base64.encode(encryptionKeys.getInitializationVector()));
        BasicMessagingDefaultImpl.addLocationJSONToMessage(encryptedVideoData, exif);
        return encryptedVideoData;
    }

    /**
     * A failure to add the location is ignored so the keys are still written. Any failure while
     * encoding keys returns null instead of a partial body. With null keys the body holds only
     * location data.
     */
    public static JSONObject createBodyForAudioMessage(AudioRecorderEncryptionKeys keys) {
        JSONObject body = new JSONObject();

        try {
            BasicMessagingDefaultImpl.addLocationJSONToMessage(body, LocationController.getInstance().getLocationJSON());
        } catch (JSONException exception) {
        }

        try {
            if(null != keys && null != keys.getAesKey()) {
                body.put("body_key", Base64.encode(keys.getAesKey()));
            }
            if(null != keys && null != keys.getInitializationVector()) {
                body.put("body_iv", Base64.encode(keys.getInitializationVector()));
            }
            if(null != keys && null != keys.getHmacKey()) {
                body.put("body_hmac_key", Base64.encode(keys.getHmacKey()));
            }
        } catch (Exception exception) {
            body = null;
        }

        return body;
    }

    /**
     * Non-final chunks go through update, which keeps the CTR counter running. The last chunk goes
     * through doFinal, which completes and resets the cipher. Any exception is swallowed and
     * yields null. With count <= 0 the method returns null before reaching doFinal, even for the
     * last buffer.
     */
    public static byte[] getEncryptedMessage(Cipher encryptorCipher, byte[] input, int count, boolean isLastAudioBuffer) {
        byte[] encryptedBytes = null;

        if(encryptorCipher == null || input == null || count <= 0) {
            return encryptedBytes;
        }

        try {
            if (!isLastAudioBuffer) {
                encryptedBytes = encryptorCipher.update(input, 0, count);
            } else {
                encryptedBytes = encryptorCipher.doFinal(input, 0, count);
            }
        } catch (Throwable throwable) {
        }

        return encryptedBytes;
    }

    /**
     * optString returns an empty string for a missing field rather than null, and that string is
     * passed to Base64.decode; a malformed value throws.
     */
    public static byte[] getAesKey(@NonNull JSONObject encryptedJSON) throws Base64DecoderException {
        String aesKey = encryptedJSON.optString("body_key");
        return Base64.decode(aesKey);
    }

    /**
     * Expects body_sha256 to be Base64 text, as written by the create*EncryptedJSON helpers.
     */
    public static byte[] getSha256(@NonNull JSONObject encryptedJSON) throws Base64DecoderException {
        String sha256String = encryptedJSON.optString("body_sha256");
        return Base64.decode(sha256String);
    }

    /**
     * Same decoding as getSha256, for the video thumbnail hash.
     */
    public static byte[] getThumbnailSha256(@NonNull JSONObject encryptedJSON) throws Base64DecoderException {
        String sha256String = encryptedJSON.optString("body_thumb_sha256");
        return Base64.decode(sha256String);
    }

    /**
     * Throws Base64DecoderException on malformed input, unlike getHmacKey, which swallows
     * failures.
     */
    public static byte[] getIv(@NonNull JSONObject encryptedJSON) throws Base64DecoderException {
        String ivString = encryptedJSON.optString("body_iv");
        return Base64.decode(ivString);
    }

    /**
     * A null JSON object or a decode failure yields null instead of an exception, so audio without
     * an HMAC key still loads in retrieveKeysFromJSON.
     */
    public static byte[] getHmacKey(JSONObject encryptedMessageJson){
        byte[] hmacKey = null;
        try {
            if(null != encryptedMessageJson) {
                String decodedHmac = encryptedMessageJson.optString("body_hmac_key");
                hmacKey = Base64.decode(decodedHmac);
            }
        }catch (Exception e) {
        }
        return hmacKey;
    }
    
    /**
     * CTR with NoPadding makes AES a stream cipher, so the output length equals the input length.
     * Decryption rebuilds the same keystream from the same key and IV in getDecryptionCipher.
     */
    public static Cipher getEncryptionCipher(@NonNull MediaEncryptionKeys encryptionKeys) throws
            InvalidAlgorithmParameterException, java.security.InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        final byte[] initializationVector = encryptionKeys.getInitializationVector();
        final byte[] aesKey = encryptionKeys.getAesKey();
        Cipher encryptor = Cipher.getInstance("AES/CTR/NoPadding");
        encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(initializationVector));
        return encryptor;
    }

    /**
     * Any failure, such as malformed Base64 or a key of the wrong length, is swallowed and returns
     * null instead of throwing.
     */
    public static Cipher getEncryptionCipher(JSONObject jsonObject) {
        try {
            String iv = jsonObject.optString("body_iv");
            String key = jsonObject.optString("body_key");
            if(iv != null && key != null){
                byte[] decodedIV = Base64.decode(iv.getBytes());
                byte[] decodedKey = Base64.decode(key.getBytes());
                Cipher encryptor = Cipher.getInstance("AES/CTR/NoPadding");
                encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(decodedKey, "AES"), new IvParameterSpec(decodedIV));
                return encryptor;
            }
        }
        catch (Exception e){
        }
        return null;
    }

    /**
     * Returns null when the header reports no keys or cipher setup fails. In CTR mode, decrypting
     * with the sender's key and IV reproduces the plaintext.
     */
    public static Cipher getDecryptionCipher(MessageHeader messageHeader)
    {
        try {
            if(messageHeader.areDecryptionKeysAvailable()){
                Cipher decryptorCipher = Cipher.getInstance("AES/CTR/NoPadding");
                decryptorCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(messageHeader.getAesKey(), "AES"), new IvParameterSpec(messageHeader.getIv()));
                return decryptorCipher;
            }
        }catch (NoSuchAlgorithmException | NoSuchPaddingException | java.security.InvalidKeyException | InvalidAlgorithmParameterException e){
        }
        return null;
    }

    /**
     * The key must be non-null and non-empty, because SecretKeySpec is built outside the try and
     * its exception is not caught. Failures inside the try return null.
     */
    public static Mac getHMAC(byte[] key){
        SecretKeySpec hmacKey = new SecretKeySpec(key, "HmacSHA256");
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(hmacKey);
        } catch (Exception e) {
            mac = null;
        }
        return mac;
    }

    // Truncated to the first 10 bytes of the HMAC
    public static byte[] getHMAC(byte[] input, Mac mac){
        byte[] hmac = null;
        try {
            mac.update(input);
            hmac = Arrays.copyOf(mac.doFinal(), LanvodexSignalConstants.HMAC_SIZE);
        }catch (Exception e){
        }
        return hmac;
    }

    /**
     * Only update is called and never doFinal, so the counter carries across calls and chunks must
     * arrive in stream order. Only the first bytesRed bytes of buffer are decrypted.
     */
    public static byte[] decryptMsg(Cipher decryptorCipher, byte[] buffer, int bytesRed) {
        byte[] decryptedOutput = null;
        if(buffer == null || bytesRed <= 0 || decryptorCipher == null) {
            return decryptedOutput;
        }
        try {
            decryptedOutput = decryptorCipher.update(buffer, 0, bytesRed);

        }catch(Exception ne){
            //no-op
        }
        return decryptedOutput;
    }

    /**
     * Removes the media key, IV and HMAC key in place, so the stored message no longer carries key
     * material.
     */
    public static void removeHeaders(JSONObject message) {
        if(message == null) return;
        message.remove("body_key");
        message.remove("body_iv");
        message.remove("body_hmac_key");
    }

    /**
     * A malformed AES key or IV throws, but a missing or malformed HMAC key leaves the HMAC slot
     * null without an error.
     */
    public static AudioRecorderEncryptionKeys retrieveKeysFromJSON(@NonNull JSONObject filesData) throws Base64DecoderException
    {
        AudioRecorderEncryptionKeys encryptionKeys = new AudioRecorderEncryptionKeys();
        encryptionKeys.setAesKey(getAesKey(filesData));
        encryptionKeys.setInitializationVector(getIv(filesData));
        encryptionKeys.setHmacKey(getHmacKey(filesData));
        return encryptionKeys;
    }

    /**
     * Builds a numeric safety-number fingerprint from both users' identity-key lists with 1400
     * hash iterations. Any failure, such as missing keys, returns null.
     */
    @Nullable
    public static Fingerprint getFingerprintForHotlineChatWith(String accountId)
    {
        String selfAccountId = SessionManager.getInstance().getUserId();
        try {
            List<IdentityKey> myIdentityKeys = LanvodexEncryptionCode.getInstance().getIdentityKeys(selfAccountId);
            List<IdentityKey> theirIdentityKeys = LanvodexEncryptionCode.getInstance().getIdentityKeys(accountId);
            final NumericFingerprintGenerator numericFingerprintGenerator = new NumericFingerprintGenerator(1400);
            return numericFingerprintGenerator.createFor(selfAccountId, myIdentityKeys, accountId, theirIdentityKeys);
        } catch (Exception e) {
            return null;
        }
    }

    // Returns the encrypted temp file and the SHA-256 of its encrypted content
    @SneakyThrows
    public static Pair<File, byte[]> getEncryptedFile(File inputFile, MediaEncryptionKeys encryptionKeys)
            throws FileNotFoundException {
        byte[] hash = null;

        if(inputFile == null){
            return null;
        }

        //Determine destination file
        File encryptedFileDirectory = BasicMessagingDefaultImpl.getInstance().getOutgoingMessageFilesDir();
        Cipher encryptionCipher = LanvodexSignalUtils.getEncryptionCipher(encryptionKeys);

        File encryptedFile;
        CipherOutputStream cipherOutputStream = null;
        try{
            // With a null suffix, createTempFile uses ".tmp", and the file is created in the
            // outgoing-message directory.
            encryptedFile = File.createTempFile(
                    "e2e_decrypted_",
                    null,
                    encryptedFileDirectory);
            FileOutputStream fileOutputStream = new FileOutputStream(encryptedFile);
            MessageDigest messageDigest = LanvodexSignalUtils.getSha256MessageDigest();
            DigestOutputStream digestOutputStream = new DigestOutputStream(fileOutputStream, messageDigest);
            cipherOutputStream = new CipherOutputStream(digestOutputStream, encryptionCipher);
            FileUtils.copyFile(inputFile, cipherOutputStream);
            cipherOutputStream.close();
            hash = digestOutputStream.getMessageDigest().digest();
        }
        finally {
            IOUtils.closeQuietly(cipherOutputStream);
        }
        return new Pair<>(encryptedFile, hash);
    }

    /**
     * Example: with neither value stored, old is -1 and new is 0, so 0 is returned. With old 3 and
     * new 3, the method throws.
     */
    public static int getGenerationNumber() throws Exception
    {
        int old_gen_num = LanvodexApplication.getInstance().getPreferences().readInt("e2e_device_code_gen_num_old", defaultLanvodexSignalGenerationNumber);
        int new_gen_num = LanvodexApplication.getInstance().getPreferences().readInt("e2e_device_code_gen_num_new", 0);

        if (new_gen_num <= old_gen_num ) {
            throw new Exception("Invalid Generation Number!");
        }

        return new_gen_num;
    }

    /**
     * Only the presence of "signal_device_id" is checked; its value is not inspected.
     */
    public static boolean doesJoinLanvodexResponseContainSignalDeviceField(@NonNull JSONObject joinLanvodexResponse)
    {
        if (joinLanvodexResponse.has("signal_device_id")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps each address to its name in input order, so two devices of one user give the same name
     * twice. A null or empty input returns an immutable empty list.
     */
    public static List<String> getUniqueUserIds(List<SignalProtocolAddress> recipientsList){
        List<String> recipients;
        if(CollectionUtils.isEmpty(recipientsList)){
            recipients = Collections.emptyList();
        }
        else {
            recipients = new ArrayList<>();
            for (SignalProtocolAddress address : recipientsList) {
                recipients.add(address.getName());
            }
        }
        return recipients;
    }

    /**
     * Records the thread-start analytics event with no properties; the failure variant adds a flag
     * to the same event.
     */
    public static void mpTrackPGCStartOps() {
        LanvodexApplication.getInstance().trackMixPanelEvent("pgc_start_thread", null);
    }

    /**
     * If building the properties fails, the failure is logged and reported and no event is sent.
     */
    public static void mpTrackPGCStartFailure() {
        JSONObject props = new JSONObject();
        try {
            props.put("pgc_start_fail", true);
            LanvodexApplication.getInstance().trackMixPanelEvent("pgc_start_thread", props);
        } catch (JSONException e) {
            logger.error("Unable to log PGC_START_FAIL");
            ErrorReporter.report(e);
        }
    }

    public static void mpTrackPGCAddPart() {
        LanvodexApplication.getInstance().trackMixPanelEvent("pgc_add_participant", null);
    }

    /**
     * Marks the failure with pgc_add_part_success false on the same event that mpTrackPGCAddPart
     * sends without properties.
     */
    public static void mpTrackPGCAddPartNwFailure() {
        JSONObject props = new JSONObject();
        try {
            props.put("pgc_add_part_success", false);
            LanvodexApplication.getInstance().trackMixPanelEvent("pgc_add_participant", props);
        } catch (JSONException e) {
            logger.error("Unable to log PGC_ADD_PARTICIPANT");
            ErrorReporter.report(e);
        }
    }

    public static void mpTrackPGCRemovePart() {
        LanvodexApplication.getInstance().trackMixPanelEvent("pgc_remove_participant", null);
    }

    /**
     * Sends the same remove-participant event with a failure flag.
     */
    public static void mpTrackPGCRemovePartNwFailure() {
        JSONObject props = new JSONObject();
        try {
            props.put("pgc_remove_part_fail", true);
            LanvodexApplication.getInstance().trackMixPanelEvent("pgc_remove_participant", props);
        } catch (JSONException e) {
            logger.error("Unable to log PGC_REMOVE_PARTICIPANT");
            ErrorReporter.report(e);
        }
    }

    /**
     * Group-chat variant of the safety-number page view; it shares its event name with the
     * one-to-one variant below and differs only in the property key.
     */
    public static void mpTrackPGCSafetyNumberChangeBannerClick() {
        JSONObject props = new JSONObject();
        try {
            props.put("pgc_safety_number_page_view", true);
            LanvodexApplication.getInstance().trackMixPanelEvent("safety_number_page_view", props);
        } catch (JSONException e) {
            logger.error("Unable to log PGC_START_FAIL");
            ErrorReporter.report(e);
        }
    }

    public static void mpTrackPCSafetyNumberChangeBannerClick() {
        JSONObject props = new JSONObject();
        try {
            props.put("pc_safety_number_page_view", true);
            LanvodexApplication.getInstance().trackMixPanelEvent("safety_number_page_view", props);
        } catch (JSONException e) {
            logger.error("Unable to log SFTY_NMBR_PG_VW");
            ErrorReporter.report(e);
        }
    }

    public static void mpTrackPGCRenameChat() {
        LanvodexApplication.getInstance().trackMixPanelEvent("pgc_rename_chat", null);
    }

    public static void mpTrackPGCLeaveChat() {
        LanvodexApplication.getInstance().trackMixPanelEvent("pgc_leave_chat", null);
    }

    /**
     * Called from decryptRatchetBody with the exception's simple class name as the failure reason.
     */
    public static void mpTrackPCDecryptFailType(String exceptionName) {
        JSONObject props = new JSONObject();
        try {
            props.put("pc_decrypt_fail_reason", exceptionName);
            LanvodexApplication.getInstance().trackMixPanelEvent("private_chat_msg_decrypt_fail", props);
        } catch (JSONException e) {
            logger.error("Unable to log PRIVATE_CHAT_MSG_DECRYPT_FAILED");
            ErrorReporter.report(e);
        }
    }

    /**
     * Group-chat counterpart that sends the same event name with a pgc-prefixed reason key.
     */
    public static void mpTrackPGCDecryptFailType(String exceptionName) {
        JSONObject props = new JSONObject();
        try {
            props.put("pgc_decrypt_fail_reason", exceptionName);
            LanvodexApplication.getInstance().trackMixPanelEvent("private_chat_msg_decrypt_fail", props);
        } catch (JSONException e) {
            logger.error("Unable to log PRIVATE_CHAT_MSG_DECRYPT_FAILED");
            ErrorReporter.report(e);
        }
    }

    /**
     * Both types must be non-null, because toString is called before putOpt and only JSONException
     * is caught. The media types are sent under the decrypt-failure event name.
     */
    public static void mpTrackPCDecryptMediaType(MessageHeader.CONTENT_TYPES mediaType, MessageHeader.CONTENT_TYPES subMediaType) {
        JSONObject props = new JSONObject();
        try {
            props.putOpt("media_type", mediaType.toString());
            props.putOpt("sub_media_type", subMediaType.toString());
            LanvodexApplication.getInstance().trackMixPanelEvent("private_chat_msg_decrypt_fail", props);
        } catch (JSONException e) {
            logger.error("Unable to log PRIVATE_CHAT_MSG_DECRYPT_FAILED ");
            ErrorReporter.report(e);
        }
    }

}
