package com.norvibex.lanvodex.LanvodexSignal;

import android.content.ContentValues;
import android.database.Cursor;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayList;
import java.util.List;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.state.IdentityKeyStore;

/**
 * The identity keys of other signal devices, kept in the identity_keys table under the device's
 * Signal address ("userId:deviceId", as MigrationUtils re-stores them). This device's own key pair
 * and registration id come from the LanvodexSignalProtocolStore.
 *
 * A device's first key is trusted as it comes. A later, different key is trusted as well, but it
 * is stored in place of the old one and the device's safety number is flagged as changed, so the
 * chats with its user show the warning.
 */
public class LanvodexIdentityKeyStore implements IdentityKeyStore {
    private static RVLog logger = new RVLog("LanvodexIdentityKeyStore");

    private volatile LanvodexSignalProtocolStore mLanvodexSignalProtocolStore;

    public void setLanvodexSignalProtocolStore(LanvodexSignalProtocolStore lanvodexSignalProtocolStore) {
        mLanvodexSignalProtocolStore = lanvodexSignalProtocolStore;
    }

    /**
     * Inserts the key for the address, or replaces the one stored for it.
     */
    public static void storeNewIdentityKey(RVDB rvdb, SignalProtocolAddress signalProtocolAddress, IdentityKey identityKey) {
        ContentValues cvs = new ContentValues();
        cvs.put("user_id", signalProtocolAddress.toString());
        cvs.put("identity_key", identityKey.serialize());
        rvdb.insertOrUpdateTableSync("identity_keys", cvs, "user_id = ?", new String[]{signalProtocolAddress.toString()});
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        return mLanvodexSignalProtocolStore.getIdentityKeyPair();
    }

    @Override
    public int getLocalRegistrationId() {
        return mLanvodexSignalProtocolStore.getRegistrationId();
    }

    /**
     * Returns true when the address already had a different key, which is then replaced and
     * flagged as a safety number change.
     */
    @Override
    public boolean saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        IdentityKey existing = getIdentity(address);
        if (identityKey.equals(existing)) {
            return false;
        }
        storeNewIdentityKey(RVDB.getInstance(), address, identityKey);
        if (existing == null) {
            return false;
        }
        logger.info("Identity key changed for " + address);
        LanvodexEncryptionCode.getInstance().setSafetyNumberFlag(address, true);
        return true;
    }

    /**
     * Changed keys are not refused; saveIdentity reports them through the safety number instead.
     */
    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, Direction direction) {
        return true;
    }

    /**
     * Null when no key is stored for the address or the stored one cannot be read.
     */
    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        try {
            return getIdentityKeyForUser(address);
        } catch (InvalidKeyException e) {
            logger.error("Unable to read the identity key of " + address + ": " + e);
            ErrorReporter.report(e);
            return null;
        }
    }

    /**
     * Null when no key is stored for the address; throws when the stored key cannot be read.
     */
    public IdentityKey getIdentityKeyForUser(SignalProtocolAddress address) throws InvalidKeyException {
        Cursor cursor = RVDB.getInstance().query("SELECT identity_key FROM identity_keys WHERE user_id = ?", address.toString());
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new IdentityKey(cursor.getBlob(0), 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * The stored keys of all of the user's devices. Keys that cannot be read are left out.
     */
    public List<IdentityKey> getIdentityKeysForUser(String userId) {
        List<IdentityKey> identityKeys = new ArrayList<>();
        String prefix = userId + ":";
        Cursor cursor = RVDB.getInstance().query(
                "SELECT identity_key FROM identity_keys WHERE substr(user_id, 1, length(?)) = ? ORDER BY user_id", prefix, prefix);
        if (cursor == null) {
            return identityKeys;
        }
        try {
            while (cursor.moveToNext()) {
                try {
                    identityKeys.add(new IdentityKey(cursor.getBlob(0), 0));
                } catch (InvalidKeyException e) {
                    logger.error("Unable to read an identity key of " + userId + ": " + e);
                    ErrorReporter.report(e);
                }
            }
        } finally {
            cursor.close();
        }
        return identityKeys;
    }

    public void removeIdentity(SignalProtocolAddress address) {
        RVDB.getInstance().deleteFromTableSync("identity_keys", "user_id = ?", new String[]{address.toString()});
    }
}
