/*
 * Keeps one user's Signal identity key pair, registration id and signal device id, loading each
 * from the local database or creating it. The constructor first reads or generates the
 * registration id, then makes sure a keys row exists for the user. It then loads the Base64
 * identity key pair from that row or generates a new one, saving new values only when the user id
 * is non-empty. The store counts as initialized only when the e2e_regkeys_compl preference is set
 * at construction or initSignalDeviceId is called later, and any exception during construction
 * leaves it uninitialized. Prekey and signed prekey counters live in the keys table and are seeded
 * with a random id when no row is found.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.SQLUtils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.billing.Base64;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.util.KeyHelper;
import org.whispersystems.libsignal.util.Medium;

public class LanvodexSignalProtocolStore {
    private static RVLog logger = new RVLog("LanvodexSignalProtocolStore");

    private volatile IdentityKeyPair mIdentityKeyPair;
    private volatile String mUserId;
    private volatile int mRegistrationId;
    private volatile String signalDeviceId;

    private static final String[] COLUMNS_PREKEYID = {"next_prekey_id"};
    private static final String[] COLUMNS_SIGNED_PREKEYID = {"next_signed_prekey_id"};

    /**
     * Set true at the end of the constructor or by initSignalDeviceId, and reset to false when
     * construction throws.
     */
    private volatile boolean successfullyInitialized = false;

    LanvodexSignalProtocolStore(@NonNull String userId) {
        try {
            mUserId = userId;
            // Besides answering, isRegistrationIdPresent copies the stored id into
            // mRegistrationId, so no new id is generated once one has been saved.
            if (!isRegistrationIdPresent()) {
                generateAndStoreRegistrationId();
                // With an empty user id the new values stay in memory only: no registration id,
                // keys row or identity key is written.
                if (StringUtils.isNotEmpty(mUserId)) {
                    saveRegistrationId();
                }
            }

            if (StringUtils.isNotEmpty(mUserId)) {
                initKeysTableIfNeeded();
            }

            // loadKeys fails when there is no keys row or the stored key is null or cannot be
            // decoded; a freshly generated pair then takes its place.
            if (!loadKeys()) {
                regenerateIdentityKey();
                if (StringUtils.isNotEmpty(mUserId)) {
                    saveIdentityKey();
                }
            }

            // Only treat the store as initialized once E2E registration keys have been completed.
            if(LanvodexApplication.getInstance().getPreferences().readBoolean("e2e_regkeys_compl", false)) {
                // Reads the signal device id saved by an earlier initSignalDeviceId call, leaving
                // it null if no row is found.
                loadSignalDeviceId();
                successfullyInitialized = true;
            }
        } catch (Exception e) {
            successfullyInitialized = false;
            logger.error("Did not successfully initialize LanvodexSignalProtocolStore." + Log.getStackTraceString(e));
        }
    }

    /**
     * Inserts a keys row holding only user_id when none exists for this user, so the later updates
     * of identity key, counters and device id have a row to change. parseInt throws on a null or
     * non-numeric count, which the constructor catches but setUserId does not.
     */
    private void initKeysTableIfNeeded(){
        String query = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE %s", "keys",
                SQLUtils.createWhereClause("user_id", mUserId));
        int count = Integer.parseInt(RVDB.getInstance().simpleQueryString(query));
        if(count < 1){
            ContentValues cvs = new ContentValues();
            cvs.put("user_id", mUserId);
            RVDB.getInstance().insertOrUpdateTableSync("keys", cvs, null, null);
        }
    }

    int loadNextPrekeyId() {
        // The query has no where clause and a limit of 1, so the counter is read from the first
        // keys row whatever its user_id.
        String queryString = SQLiteQueryBuilder.buildQueryString(true, "keys", COLUMNS_PREKEYID, null, null, null, null, "1");
        Cursor cursor = RVDB.getInstance().query(queryString);
        int nextPrekeyId = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("next_prekey_id");
                nextPrekeyId = cursor.getInt(index);
            }
            cursor.close();
        }

        // -1 survives only when there is no cursor or no row; the random start id is below
        // Medium.MAX_VALUE and is written to this user's row at once.
        if(nextPrekeyId ==-1){
            nextPrekeyId = KeyHelper.getRandomSequence(Medium.MAX_VALUE);
            storeNewNextPrekeyIdValue(nextPrekeyId);
        }
        return nextPrekeyId;
    }

    /**
     * Updates only the row whose user_id matches mUserId; the signed prekey setter below follows
     * the same pattern.
     */
    void storeNewNextPrekeyIdValue(int nextPrekeyId) {
        ContentValues cvs = new ContentValues();
        cvs.put("next_prekey_id", nextPrekeyId);

        String whereClause = SQLUtils.createWhereClause("user_id", mUserId);
        RVDB.getInstance().updateTableSync("keys", cvs, whereClause, null);
    }

    void storeNewNextSignedPrekeyIdValue(int nextPrekeyId) {
        ContentValues cvs = new ContentValues();
        cvs.put("next_signed_prekey_id", nextPrekeyId);

        String whereClause = SQLUtils.createWhereClause("user_id", mUserId);
        RVDB.getInstance().updateTableSync("keys", cvs, whereClause, null);
    }

    int loadNextSignedPrekeyId() {
        String queryString = SQLiteQueryBuilder.buildQueryString(true, "keys", COLUMNS_SIGNED_PREKEYID, null, null, null, null, "1");
        Cursor cursor = RVDB.getInstance().query(queryString);
        int nextSignedPrekeyId = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("next_signed_prekey_id");
                nextSignedPrekeyId = cursor.getInt(index);
            }
            cursor.close();
        }

        if(nextSignedPrekeyId ==-1){
            nextSignedPrekeyId = KeyHelper.getRandomSequence(Medium.MAX_VALUE);
            storeNewNextSignedPrekeyIdValue(nextSignedPrekeyId);
        }
        return nextSignedPrekeyId;
    }

    private void loadSignalDeviceId() {

        String whereClause = SQLUtils.createWhereClause("user_id", mUserId);
        // Leaves signalDeviceId unchanged when no keys row exists for this user.
        String queryString = SQLiteQueryBuilder.buildQueryString(false, "keys", null, whereClause, null, null, null, null);
        Cursor cursor = RVDB.getInstance().query(queryString);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("signal_device_id");
                signalDeviceId = cursor.getString(index);
            }
            cursor.close();
        }
    }

    private void generateAndStoreRegistrationId() {
        generateRegistrationId();
    }


    private void generateRegistrationId() {
        // Uses the non-extended registration id range of libsignal's KeyHelper.
        mRegistrationId = KeyHelper.generateRegistrationId(false);
    }

    public void saveRegistrationId() {
        ContentValues cvs = new ContentValues();
        cvs.put("registration_id", mRegistrationId);
        // Inserts rather than updates, so each call adds a row; isRegistrationIdPresent reads back
        // only the first one.
        RVDB.getInstance().insertIntoTable("registration_key", cvs);
    }

    /**
     * Any row in registration_key counts as present, and the first row's id is used. If reading
     * the column throws, the error is logged and the false result makes the constructor generate
     * and insert another id.
     */
    private boolean isRegistrationIdPresent() {
        boolean flag = false;
        Cursor cursor =  RVDB.getInstance().query("SELECT * FROM registration_key");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    int index = cursor.getColumnIndex("registration_id");
                    mRegistrationId = cursor.getInt(index);
                    flag = true;
                } catch (Exception e) {
                    logger.error("Could not read Signal registration ID from the DB: " + Log.getStackTraceString(e));

                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return flag;
    }

    public void generateNewIdentityKey() {
        mIdentityKeyPair = KeyHelper.generateIdentityKeyPair();
    }

    /**
     * Requires a key pair in memory; after removeIdentityKey, mIdentityKeyPair is null and this
     * throws NullPointerException.
     */
    public void saveIdentityKey() {
        // serialize() covers the whole pair, private key included, which is the form loadKeys
        // decodes with new IdentityKeyPair(bytes).
        String identityKey = Base64.encode(mIdentityKeyPair.serialize());
        ContentValues cvs = new ContentValues();
        cvs.put("identity_key", identityKey);

        String whereClause = SQLUtils.createWhereClause("user_id", mUserId);
        RVDB.getInstance().updateTableSync("keys", cvs, whereClause, null);
    }

    private boolean loadKeys() {
        boolean didLoad = false;
        String whereClause = SQLUtils.createWhereClause("user_id", mUserId);
        String queryString = SQLiteQueryBuilder.buildQueryString(false, "keys", null, whereClause, null, null, null, null);
        Cursor cursor =  RVDB.getInstance().query(queryString);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("identity_key");
                String identityKey = cursor.getString(index);

                try{
                    byte[] identityKeyBytes = Base64.decode(identityKey);
                    mIdentityKeyPair = new IdentityKeyPair(identityKeyBytes);
                    didLoad = true;
                }catch (Exception e){
                    logger.error("Exception thrown while loading the keys from DB: " + UtilsTrace.toStackTrace(e));
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return didLoad;
    }

    /**
     * Unlike saveIdentityKey, this encodes only the public key; it returns null when no pair is
     * loaded.
     */
    public String getBase64EncIdentityKey() {
        if (mIdentityKeyPair != null){
            return Base64.encode(mIdentityKeyPair.getPublicKey().serialize());
        } else {
            return null;
        }
    }

    public int getRegistrationId() {
        return mRegistrationId;
    }

    /**
     * Returns the user id passed to the constructor or to setUserId.
     */
    public String getDeviceId() {
        return mUserId;
    }

    public String getSignalDeviceId() { return signalDeviceId;}

    private void setSignalDeviceId(String id) {
        signalDeviceId = id;
        storeSignalDeviceId();
    }

    /**
     * Saves the id to this user's keys row and marks the store initialized, even if the
     * constructor left it uninitialized.
     */
    void initSignalDeviceId(String id) {
        setSignalDeviceId(id);
        successfullyInitialized = true;
    }

    private void storeSignalDeviceId() {
        ContentValues cvs = new ContentValues();
        cvs.put("signal_device_id", signalDeviceId);

        String whereClause = SQLUtils.createWhereClause("user_id", mUserId);
        RVDB.getInstance().updateTableSync("keys", cvs, whereClause, null);
    }

    IdentityKeyPair getIdentityKeyPair() {
        return mIdentityKeyPair;
    }

    void removeIdentityKey(){
        mIdentityKeyPair = null;
    }

    void regenerateIdentityKey(){
        generateNewIdentityKey();
    }

    /**
     * Switches the row that later writes target and makes sure it exists, but does not reload the
     * identity key, registration id or signal device id for the new user.
     */
    void setUserId(String userId){
        mUserId = userId;
        initKeysTableIfNeeded();
    }
}
