package com.norvibex.lanvodex.LanvodexSignal;

import android.content.ContentValues;
import android.database.Cursor;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.state.SessionRecord;
import org.whispersystems.libsignal.state.SessionStore;

/**
 * Signal sessions, one per user and signal device, kept serialized in the encryption_session
 * table (user_id, device_id, session).
 */
public class LanvodexSessionStore implements SessionStore {
    private static RVLog logger = new RVLog("LanvodexSessionStore");

    private static final String ADDRESS_CLAUSE = "user_id = ? AND device_id = ?";

    private static String[] addressArgs(SignalProtocolAddress address) {
        return new String[]{address.getName(), String.valueOf(address.getDeviceId())};
    }

    private byte[] loadSessionBytes(SignalProtocolAddress address) {
        Cursor cursor = RVDB.getInstance().query("SELECT session FROM encryption_session WHERE " + ADDRESS_CLAUSE, addressArgs(address));
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A device without a stored session, or with one that cannot be read, gets a fresh record.
     */
    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        byte[] session = loadSessionBytes(address);
        if (session != null) {
            try {
                return new SessionRecord(session);
            } catch (IOException e) {
                logger.error("Unable to read the session for " + address + ": " + e);
                ErrorReporter.report(e);
            }
        }
        return new SessionRecord();
    }

    /**
     * Every device of the user that has a session. Messages are encrypted once for each of them.
     */
    @Override
    public List<Integer> getSubDeviceSessions(String name) {
        List<Integer> deviceIds = new ArrayList<>();
        Cursor cursor = RVDB.getInstance().query("SELECT device_id FROM encryption_session WHERE user_id = ?", name);
        if (cursor == null) {
            return deviceIds;
        }
        try {
            while (cursor.moveToNext()) {
                try {
                    deviceIds.add(Integer.parseInt(cursor.getString(0)));
                } catch (NumberFormatException e) {
                    logger.error("Skipping session with a non-numeric device id for " + name);
                }
            }
        } finally {
            cursor.close();
        }
        return deviceIds;
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        ContentValues cvs = new ContentValues();
        cvs.put("user_id", address.getName());
        cvs.put("device_id", String.valueOf(address.getDeviceId()));
        cvs.put("session", record.serialize());
        RVDB.getInstance().insertOrUpdateTableSync("encryption_session", cvs, ADDRESS_CLAUSE, addressArgs(address));
    }

    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        return loadSessionBytes(address) != null;
    }

    /**
     * True when the user has a session with at least one of their devices.
     */
    public boolean containsSession(String userId) {
        Cursor cursor = RVDB.getInstance().query("SELECT COUNT(*) FROM encryption_session WHERE user_id = ? AND session IS NOT NULL", userId);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        RVDB.getInstance().deleteFromTableSync("encryption_session", ADDRESS_CLAUSE, addressArgs(address));
    }

    @Override
    public void deleteAllSessions(String name) {
        RVDB.getInstance().deleteFromTableSync("encryption_session", "user_id = ?", new String[]{name});
    }

    /**
     * Removes the sessions with every user and device.
     */
    public void deleteAllSessions() {
        RVDB.getInstance().deleteFromTableSync("encryption_session", null, null);
    }
}
