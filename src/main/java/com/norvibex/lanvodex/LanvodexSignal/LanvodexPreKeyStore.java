package com.norvibex.lanvodex.LanvodexSignal;

import android.content.ContentValues;
import android.database.Cursor;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.PreKeyStore;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyStore;

/**
 * This device's one-time pre keys (prekeys table) and signed pre keys (signed_prekeys table),
 * private halves included, kept serialized by key id.
 */
public class LanvodexPreKeyStore implements PreKeyStore, SignedPreKeyStore {
    private static RVLog logger = new RVLog("LanvodexPreKeyStore");

    /**
     * The store holding this device's identity and the next key ids; the pre keys kept here belong
     * to it.
     */
    private volatile LanvodexSignalProtocolStore mLanvodexSignalProtocolStore;

    public void setLanvodexSignalProtocolStore(LanvodexSignalProtocolStore lanvodexSignalProtocolStore) {
        mLanvodexSignalProtocolStore = lanvodexSignalProtocolStore;
    }

    private static byte[] loadRecordBytes(String table, String column, String idColumn, int id) {
        Cursor cursor = RVDB.getInstance().query("SELECT " + column + " FROM " + table + " WHERE " + idColumn + " = ?", String.valueOf(id));
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static List<byte[]> loadAllRecordBytes(String table, String column) {
        List<byte[]> records = new ArrayList<>();
        Cursor cursor = RVDB.getInstance().query("SELECT " + column + " FROM " + table);
        if (cursor == null) {
            return records;
        }
        try {
            while (cursor.moveToNext()) {
                records.add(cursor.getBlob(0));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    private static void storeRecord(String table, String column, String idColumn, int id, byte[] record) {
        ContentValues cvs = new ContentValues();
        cvs.put(idColumn, id);
        cvs.put(column, record);
        RVDB.getInstance().insertOrUpdateTableSync(table, cvs, idColumn + " = ?", new String[]{String.valueOf(id)});
    }

    // ---- one-time pre keys ----

    @Override
    public PreKeyRecord loadPreKey(int preKeyId) throws InvalidKeyIdException {
        byte[] record = loadRecordBytes("prekeys", "prekey", "prekey_id", preKeyId);
        if (record == null) {
            throw new InvalidKeyIdException("No such pre key: " + preKeyId);
        }
        try {
            return new PreKeyRecord(record);
        } catch (IOException e) {
            throw new InvalidKeyIdException(e);
        }
    }

    @Override
    public void storePreKey(int preKeyId, PreKeyRecord record) {
        storeRecord("prekeys", "prekey", "prekey_id", preKeyId, record.serialize());
    }

    @Override
    public boolean containsPreKey(int preKeyId) {
        return loadRecordBytes("prekeys", "prekey", "prekey_id", preKeyId) != null;
    }

    /**
     * libsignal removes a one-time pre key once a session has been built with it.
     */
    @Override
    public void removePreKey(int preKeyId) {
        RVDB.getInstance().deleteFromTableSync("prekeys", "prekey_id = ?", new String[]{String.valueOf(preKeyId)});
    }

    /**
     * Unreadable rows are reported and left out.
     */
    public List<PreKeyRecord> loadAllPrekeys() {
        List<PreKeyRecord> preKeys = new ArrayList<>();
        for (byte[] record : loadAllRecordBytes("prekeys", "prekey")) {
            try {
                preKeys.add(new PreKeyRecord(record));
            } catch (IOException e) {
                logger.error("Unable to read a stored pre key: " + e);
                ErrorReporter.report(e);
            }
        }
        return preKeys;
    }

    public int getPreKeyCount() {
        return RVDB.getInstance().getCount("prekeys");
    }

    public void removeAllPrekeys() {
        RVDB.getInstance().deleteFromTableSync("prekeys", null, null);
    }

    // ---- signed pre keys ----

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int signedPreKeyId) throws InvalidKeyIdException {
        byte[] record = loadRecordBytes("signed_prekeys", "signed_prekey", "signed_prekey_id", signedPreKeyId);
        if (record == null) {
            throw new InvalidKeyIdException("No such signed pre key: " + signedPreKeyId);
        }
        try {
            return new SignedPreKeyRecord(record);
        } catch (IOException e) {
            throw new InvalidKeyIdException(e);
        }
    }

    @Override
    public List<SignedPreKeyRecord> loadSignedPreKeys() {
        List<SignedPreKeyRecord> signedPreKeys = new ArrayList<>();
        for (byte[] record : loadAllRecordBytes("signed_prekeys", "signed_prekey")) {
            try {
                signedPreKeys.add(new SignedPreKeyRecord(record));
            } catch (IOException e) {
                logger.error("Unable to read a stored signed pre key: " + e);
                ErrorReporter.report(e);
            }
        }
        return signedPreKeys;
    }

    @Override
    public void storeSignedPreKey(int signedPreKeyId, SignedPreKeyRecord record) {
        storeRecord("signed_prekeys", "signed_prekey", "signed_prekey_id", signedPreKeyId, record.serialize());
    }

    @Override
    public boolean containsSignedPreKey(int signedPreKeyId) {
        return loadRecordBytes("signed_prekeys", "signed_prekey", "signed_prekey_id", signedPreKeyId) != null;
    }

    @Override
    public void removeSignedPreKey(int signedPreKeyId) {
        RVDB.getInstance().deleteFromTableSync("signed_prekeys", "signed_prekey_id = ?", new String[]{String.valueOf(signedPreKeyId)});
    }

    public void removeAllSignedPrekeys() {
        RVDB.getInstance().deleteFromTableSync("signed_prekeys", null, null);
    }
}
