/*
 * Saves and reads a per-device DCM blob and its next counter in the dcm_device_code table, one row
 * per user id and device id pair. The Base64 overload of saveDCMForDevice decodes the string and
 * hands off to the byte overload. The byte overload writes the row and then posts
 * reload_linked_devices_added. The two getters run the same select on that pair and read the first
 * row by column position.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.SQLUtils;
import com.norvibex.lanvodex.billing.Base64;
import com.norvibex.lanvodex.billing.Base64DecoderException;

import org.apache.commons.lang3.StringUtils;

public class LanvodexSignalDCMUtils {
    private static RVLog logger = new RVLog("LanvodexSignalDCMUtils");

    /**
     * An empty or null string skips both the save and the broadcast; a malformed string throws
     * Base64DecoderException before anything is written.
     */
    public static void saveDCMForDevice(String userId, String deviceId, String base64EncSerializedDCM, long nextCounterForDcm) throws Base64DecoderException {
        if(StringUtils.isNotEmpty(base64EncSerializedDCM)){
            saveDCMForDevice(userId, deviceId, Base64.decode(base64EncSerializedDCM), nextCounterForDcm);
        }
    }

    public static void saveDCMForDevice(String userId, String deviceId, byte[] encryptedDCMBytes, long nextCounterForDcm) {
        // A null or empty user id, device id or byte array skips the write, but the broadcast
        // below still goes out.
        if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(deviceId) && (encryptedDCMBytes != null) && (encryptedDCMBytes.length > 0)) {

            String whereClause = "user_id = ?  AND device_id = ?";

            String[] whereArgs = new String[] {userId, deviceId};
            ContentValues cvs = new ContentValues();
            cvs.put("user_id", userId);
            cvs.put("device_id", deviceId);
            cvs.put("session", encryptedDCMBytes);
            cvs.put("nct", nextCounterForDcm);

            // The where clause on user_id and device_id selects the existing row for this pair, if
            // there is one, as the row to update.
            RVDB.getInstance().insertOrUpdateTableSync("dcm_device_code", cvs, whereClause, whereArgs);
        }
        MessageBroker.postMessage("reload_linked_devices_added", null, false);
    }

    public static long getNCTForDevice(String userId, String deviceId) {

        String where = " " + SQLUtils.createWhereClause("user_id", userId) +
                " AND " + SQLUtils.createWhereClause("device_id", deviceId);

        // The null column list selects every column, so the positional reads below depend on the
        // table's column order; only the first matching row is read.
        String queryString = SQLiteQueryBuilder.buildQueryString(true, "dcm_device_code", null, where, null,null, null, null);

        Cursor cursor = RVDB.getInstance().query(queryString);

        // -1 is returned both when the query gives no cursor and when no row matches.
        long nextCounterForCommitment = -1;
        if (cursor == null) return -1;

        if (cursor.moveToNext()) {
            // column 3 holds the next counter (nct)
            nextCounterForCommitment = cursor.getLong(3);
        }
        cursor.close();
        return nextCounterForCommitment;
    }

    public static byte[] getDCMForDevice(String userId, String deviceId) {

        String where = " " + SQLUtils.createWhereClause("user_id", userId) +
                " AND " + SQLUtils.createWhereClause("device_id", deviceId);

        String queryString = SQLiteQueryBuilder.buildQueryString(true, "dcm_device_code", null, where, null,null, null, null);

        byte[] session = null;
        Cursor cursor = RVDB.getInstance().query(queryString);

        // null means there was no cursor or no stored row for this pair.
        if (cursor == null) return null;

        if (cursor.moveToNext()) {
            // column 2 holds the session blob
            session = cursor.getBlob(2);
        }

        cursor.close();
        return session;
    }

}
