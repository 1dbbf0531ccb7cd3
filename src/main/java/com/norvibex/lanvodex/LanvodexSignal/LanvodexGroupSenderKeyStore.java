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
import org.whispersystems.libsignal.groups.SenderKeyName;
import org.whispersystems.libsignal.groups.state.SenderKeyRecord;
import org.whispersystems.libsignal.groups.state.SenderKeyStore;

/**
 * Sender keys of private group chats, one per thread (group id), sender and signal device, kept
 * serialized in the group_sender_keys table. This device's own key for a thread is among them.
 */
public class LanvodexGroupSenderKeyStore implements SenderKeyStore {
    private static RVLog logger = new RVLog("LanvodexGroupSenderKeyStore");

    private static final String NAME_CLAUSE = "sender_key_group_id = ? AND sender_key_sender_id = ? AND sender_key_device_id = ?";

    private static String[] nameArgs(SenderKeyName senderKeyName) {
        return new String[]{senderKeyName.getGroupId(), senderKeyName.getSender().getName(),
                String.valueOf(senderKeyName.getSender().getDeviceId())};
    }

    @Override
    public void storeSenderKey(SenderKeyName senderKeyName, SenderKeyRecord record) {
        ContentValues cvs = new ContentValues();
        cvs.put("sender_key_group_id", senderKeyName.getGroupId());
        cvs.put("sender_key_sender_id", senderKeyName.getSender().getName());
        cvs.put("sender_key_device_id", senderKeyName.getSender().getDeviceId());
        cvs.put("sender_key_record", record.serialize());
        RVDB.getInstance().insertOrUpdateTableSync("group_sender_keys", cvs, NAME_CLAUSE, nameArgs(senderKeyName));
    }

    /**
     * An empty record when none is stored (or the stored one cannot be read); libsignal then
     * creates this device's key, or reports that no key was received from the sender.
     */
    @Override
    public SenderKeyRecord loadSenderKey(SenderKeyName senderKeyName) {
        Cursor cursor = RVDB.getInstance().query("SELECT sender_key_record FROM group_sender_keys WHERE " + NAME_CLAUSE, nameArgs(senderKeyName));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return new SenderKeyRecord(cursor.getBlob(0));
                }
            } catch (IOException e) {
                logger.error("Unable to read the sender key " + senderKeyName.serialize() + ": " + e);
                ErrorReporter.report(e);
            } finally {
                cursor.close();
            }
        }
        return new SenderKeyRecord();
    }

    /**
     * Drops every sender key of the thread, this device's own included, so the next message uses
     * fresh keys that only the current members receive.
     */
    public void clearSenderKeysFromGroup(String threadId) {
        RVDB.getInstance().deleteFromTableSync("group_sender_keys", "sender_key_group_id = ?", new String[]{threadId});
    }

    public SenderKeyName[] getSenderKeyNamesForThreadId(String threadId) {
        List<SenderKeyName> names = new ArrayList<>();
        Cursor cursor = RVDB.getInstance().query(
                "SELECT sender_key_sender_id, sender_key_device_id FROM group_sender_keys WHERE sender_key_group_id = ?", threadId);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    names.add(new SenderKeyName(threadId, new SignalProtocolAddress(cursor.getString(0), cursor.getInt(1))));
                }
            } finally {
                cursor.close();
            }
        }
        return names.toArray(new SenderKeyName[names.size()]);
    }

    /**
     * Whether a sender key of the user (from any of their devices) is stored for the thread.
     */
    public boolean isGSKAvailable(String threadId, String sender) {
        Cursor cursor = RVDB.getInstance().query(
                "SELECT COUNT(*) FROM group_sender_keys WHERE sender_key_group_id = ? AND sender_key_sender_id = ?", threadId, sender);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }
}
