/*
 * Keeps the rows of one conversation in a MutableMatrixCursor and changes them while the cursor is
 * in use. Incoming messages wait as ContentValues in a queue until commitPendingInsertMessages
 * turns them into rows with a fixed column layout and inserts them as one batch. Field changes for
 * messages not yet inserted wait in a map keyed by message ID and are merged into the matching
 * message when it is committed. Rows already in the cursor are patched in place by updateCursor,
 * chosen by selection type. An in-memory map also links a message to the recipient threads and
 * message IDs it was revoxed to.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Once close has run, netCursor is null and every delegating method returns its fallback (false,
 * null, -1 or 2) instead of reaching the closed cursor.
 */
public class ConversationDetailCursor extends CursorWrapper {

    static RVLog     logger = new RVLog("ConversationDetailCursor");
    private String threadId;

    /**
     * Message ID to the merged fields of updates that came in before the message was committed.
     * Reads and writes lock on the map itself.
     */
    private final HashMap<String, ContentValues> pendingUpdateMap = new HashMap<>();
    /**
     * Messages waiting to become rows. Callers lock on the queue as well, so enqueueing and
     * committing never overlap.
     */
    private final ConcurrentLinkedQueue<ContentValues> pendingInsertQueue = new ConcurrentLinkedQueue<>();
    /**
     * Original message ID to the set of recipient thread and message ID pairs. The pair type does
     * not override equals or hashCode, so adding the same pair twice stores two entries.
     */
    private HashMap<String, HashSet<RevoxedThreadMessagePair>> revoxMap = new HashMap<>();

    /**
     * Kept as its own reference, apart from the wrapped cursor, so the mutation methods of
     * MutableMatrixCursor can be called and so close can mark the wrapper as detached by setting
     * it to null.
     */
    private MutableMatrixCursor netCursor;

    /**
     * The same MutableMatrixCursor becomes both the wrapped cursor and netCursor, so reads through
     * the wrapper and writes through netCursor see the same rows.
     */
    public ConversationDetailCursor(MutableMatrixCursor c, String tId) {
        super(c);
        netCursor = c;
        setThreadId(tId);
    }

    /**
     * Sets the thread ID to the empty string and drops netCursor, so any later requery, clone,
     * lookup or update gets its fallback value.
     */
    @Override
    public void close() {
        setThreadId("");
        if (netCursor != null) {
            netCursor.close();
            netCursor = null;
        }
        super.close();
    }

    /**
     * Returns false after close rather than calling into a cursor that is already closed.
     */
    @Override
    public boolean requery() {
        if (netCursor != null)
            return netCursor.requery();
        return false;
    }

    /**
     * Returns null after close. Otherwise the copy comes from MutableMatrixCursor.createClone.
     */
    public Cursor cloneCursor() {
        if (netCursor == null)
            return null;
        return netCursor.createClone();
    }

    /**
     * Only queues the values. Nothing appears in the cursor until commitPendingInsertMessages
     * runs, whether or not a row for this message already exists.
     */
    public void insertOrUpdateCursor(ContentValues content) {
        synchronized (pendingInsertQueue) {
            pendingInsertQueue.add(content);
        }
    }

    /********
     * Insert the content into the cursor wrapper object after converting it to an array
     */
    public void commitPendingInsertMessages() {
        // If the cursor is closed, queued messages stay in the queue and are not dropped.
        if (netCursor != null) {
            synchronized (pendingInsertQueue) {
                Iterator<ContentValues> contentValuesIterator = pendingInsertQueue.iterator();
                List<Object[]> tempValues = new ArrayList<>(pendingInsertQueue.size());
                while (contentValuesIterator.hasNext()) {
                    ContentValues content = contentValuesIterator.next();
                    // Updates that were recorded for this message before it arrived are folded in
                    // first, so the built row already holds them.
                    consolidatePendingUpdatesAndMessage(content);
                    tempValues.add(contentValueToArray(content, netCursor.getColumnCount()));
                    // Each entry is removed as it is converted, so a later commit never inserts it
                    // again.
                    contentValuesIterator.remove();
                }
                // All rows go in with one insert call. If the queue is empty, an empty list is
                // passed.
                netCursor.insert(tempValues);
            }
        }
    }

    /**
     * Looks up pending updates by the message's message_id. Because putAll runs on the incoming
     * values, a pending key replaces the inserted value. For example, a pending consumed of 1
     * replaces an incoming consumed of 0. The map entry is then removed, so it is applied only
     * once.
     */
    private void consolidatePendingUpdatesAndMessage(ContentValues content) {
        String messageId = content.getAsString("message_id");
        synchronized (pendingUpdateMap) {
            if (pendingUpdateMap.containsKey(messageId)) {
                ContentValues values = pendingUpdateMap.get(messageId);
                content.putAll(values);
                pendingUpdateMap.remove(messageId);
            }
        }
    }

    /**
     * Writes fields into the row at position by copying the row, changing the columns that belong
     * to type, and writing the copy back through updateCurrentRow, whose result is returned. It
     * returns 2 when the cursor is closed, the position is invalid, the move fails, the copy is
     * null, the type has no case, or a required key is missing. As a side effect it moves the
     * cursor to position.
     */
    public int updateCursor(int position, MessageController.SELECTION type, ContentValues content) {
        if (netCursor == null) {
            return 2;
        }
        if (netCursor.isValidPosition(position)) {
            if (netCursor.moveToPosition(position)) {
                // The row comes back as a copy, so changes have no effect until updateCurrentRow
                // writes them back.
                Object row[] = getRow();
                if (row == null) {
                    return 2;
                }
                // The column indices match the ones contentValueToArray writes for the same keys.
                // For example, translated_text is column 51 in both, so the two methods must be
                // changed together. Integer flags are stored here exactly as given, while inserts
                // reduce them to 0 or 1.
                switch (type) {
                    case TRANSLATION_UPDATE:
                        row[51] = content.getAsString("translated_text");
                        row[52] = content.getAsInteger("translation_initiated");
                        row[53] = content.getAsInteger("translation_completed");
                        row[54] = content.getAsInteger("translation_failed");
                        row[55] = content.getAsString("translation_language");
                        break;

                    case SUMMARIZATION_UPDATE:
                        row[47] = content.getAsString("summarized_text");
                        row[48] = content.getAsInteger("summarization_initiated");
                        row[49] = content.getAsInteger("summarization_completed");
                        row[50] = content.getAsInteger("summarization_failed");
                        break;

                    case TRANSCRIPTION_UPDATE:
                        row[5] = content.getAsString("body");
                        row[43] = content.getAsInteger("transcription_initiated");
                        row[44] = content.getAsInteger("transcription_completed");
                        row[45] = content.getAsInteger("transcription_failed");
                        break;

                    case REVERSE_GEOCODE:
                        // With no geo key the method returns 2 and the row is not written.
                        if (content.containsKey("geo")) {
                            row[20] = content.getAsString("geo");
                        } else {
                            return 2;
                        }
                        break;

                    case DURATION:
                        row[9] = content.getAsInteger("duration_ms");
                        row[10] = content.getAsInteger("duration_bytes");
                        break;

                    case DOWNLOAD_STATUS: {
                        row[21] = content.getAsInteger("download_status");
                        break;
                    }

                    case POST_RESULT: {
                        // Column 3 is also the source of the formatted date in column 56 at insert
                        // time, but column 56 is not recomputed here.
                        row[3] = content.getAsDouble("timestamp");
                        row[15] = content.getAsDouble("posted_time");
                        row[22] = content.getAsInteger("upload_status");
                        break;
                    }
                    case CHAT_SUMMARY_UPDATE: {
                        row[5] = content.getAsString("body");
                        break;
                    }
                    case HIDDEN: {
                        row[8] = content.getAsInteger("hidden");
                        // recall_json is replaced only when the key is present. hidden is always
                        // written, and becomes null if the key is missing.
                        if (content.containsKey("recall_json")) {
                            row[31] = content.getAsString("recall_json");
                        }
                        break;
                    }
                    case CONSUMED_STATUS: {
                        row[7] = content.getAsInteger("consumed");
                        break;
                    }

                    case READ_OR_DELIVERED: {
                        // The read and delivered pairs are independent. A content with only
                        // delivered changes columns 24 and 26 and leaves the read columns alone.
                        // With neither key the method returns 2.
                        boolean isUpdated = false;
                        if (content.containsKey("read")) {
                            isUpdated = true;
                            row[23] = content.getAsInteger("read");
                            row[25] = content.getAsString("readers");
                        }

                        if (content.containsKey("delivered")) {
                            isUpdated = true;
                            row[24] = content.getAsInteger("delivered");
                            row[26] = content.getAsString("deliveries");
                        }
                        if (!isUpdated) {
                            return 2;
                        }
                        break;
                    }

                    case UN_STAR: {
                        row[29] = content.getAsString("revox_json");
                        break;
                    }

                    case LIKE: {
                        // Without a likes key the row is still written back, unchanged, and the
                        // result of updateCurrentRow is returned.
                        if (content.containsKey("likes")) {
                            row[33] = content.getAsString("likes");
                        }
                        break;
                    }

                    // Types with no case here, such as any added to SELECTION later, are rejected
                    // with 2 and change nothing.
                    default:
                        return 2;
                }
                return netCursor.updateCurrentRow(row);
            }
        }
        return 2;
    }

    /**
     * Builds a row in the cursor's column layout. columnCount must be at least 57 because index 56
     * is written. Column 34 is not set here and stays null.
     */
    private Object[] contentValueToArray(ContentValues content, int columnCount) {
        // Columns with no assignment below, such as 34 and any index from 57 up, stay null.
        Object value[] = new Object[columnCount];
        value[0] = "1";
        value[1] = content.getAsString("message_id");
        value[2] = content.getAsString("thread_id");
        // Uses timestamp first, then normalized_create_time, then 0. For example, content with
        // only normalized_create_time 12.5 gives 12.5 in column 3. That value also decides whether
        // column 56 gets a formatted date.
        double timestamp = content.containsKey("timestamp") ? content.getAsDouble("timestamp") :
                (
                        content.containsKey("normalized_create_time") ?
                                content.getAsDouble("normalized_create_time") :
                                0
                );
        value[3] = timestamp;
        value[4] = content.getAsString("sender");
        try {
            // A failure reading sender_name is reported and leaves an empty string in its place,
            // so one bad value does not stop the row from being built.
            value[41] = content.containsKey("sender_name") ? content.getAsString("sender_name") : "";
        } catch (Exception ex) {
            value[41] = "";
            ErrorReporter.report(ex);
        }
        value[5] = content.getAsString("body");
        value[6] = content.getAsString("alt_text");
        // Numeric columns fall back to 0 or 0.0 when their key is missing, so readers of these
        // columns do not get null from a missing key.
        value[7] = content.containsKey("consumed") ? content.getAsInteger("consumed") : 0;
        value[8] = content.containsKey("hidden") ? content.getAsInteger("hidden") : 0;
        value[9] = content.containsKey("duration_ms") ? content.getAsInteger("duration_ms") : 0;
        value[10] = content.containsKey("duration_bytes") ? content.getAsInteger("duration_bytes") : 0;
        value[11] = content.getAsString("refers_to");
        value[12] = content.getAsString("mix_info");
        value[13] = content.getAsString("tags");
        value[14] = content.containsKey("latest_update_ts") ? content.getAsDouble("latest_update_ts") : 0.0;
        value[15] = content.containsKey("posted_time") ? content.getAsDouble("posted_time") : 0.0;
        value[16] = content.getAsString("content_type");
        value[17] = content.getAsString("sub_content_type");
        value[18] = content.getAsString("talk_mode");
        value[19] = content.containsKey("ui_cell_height") ? content.getAsDouble("ui_cell_height") : 0.0;
        value[20] = content.getAsString("geo");
        value[21] = content.containsKey("download_status") ? content.getAsInteger("download_status") : 0;
        value[22] = content.containsKey("upload_status") ? content.getAsInteger("upload_status") : 0;
        // Unlike the other numeric flags, msg_decr_failed falls back to 1 when the key is missing.
        value[38] = content.containsKey("msg_decr_failed") ? content.getAsInteger("msg_decr_failed") : 1;
        // Tests the converted value, not containsKey, so a read key that holds null or a value
        // getAsInteger cannot convert still gives 0.
        value[23] = (content.getAsInteger("read") != null) ? content.getAsInteger("read") : 0;
        value[24] = (content.getAsInteger("delivered") != null) ? content.getAsInteger("delivered") : 0;
        value[25] = content.containsKey("readers") ? content.getAsString("readers") : "";
        value[26] = content.containsKey("deliveries") ? content.getAsString("deliveries") : "";
        value[27] = content.containsKey("toa") ? content.getAsInteger("toa") : 0;
        value[28] = content.containsKey("revox_message_id") ? content.getAsString("revox_message_id") : "";
        value[29] = content.containsKey("revox_json") ? content.getAsString("revox_json") : "";
        value[46] = content.containsKey("replies_to_json") ? content.getAsString("replies_to_json") : "";
        value[30] = content.containsKey("content_json") ? content.getAsString("content_json") : "";
        value[31] = content.containsKey("recall_json") ? content.getAsString("recall_json") : "";
        value[32] = content.containsKey("mentions") ? content.getAsString("mentions") : "";
        // Unlike its neighbours, likes has no empty-string fallback, so a missing key leaves the
        // column null.
        value[33] = content.getAsString("likes");

        value[42] = content.containsKey("notification_type") ? content.getAsString("notification_type") : "";

        // The body key and IV columns are null when absent. A failure reading either is ignored
        // without a report and leaves that column as it was.
        try {
            value[35] = content.containsKey("body_key") ? content.getAsString("body_key") : null;
            value[36] = content.containsKey("body_iv") ? content.getAsString("body_iv") : null;
        } catch (Exception ex) {
        }

        try {
            value[37] = content.containsKey("body_hmac_key") ? content.getAsString("body_hmac_key") : null;
        } catch (Exception ex) {
        }

        try {
            value[39] = content.containsKey("body_sha256") ? content.getAsString("body_sha256") : null;
        } catch (Exception ex) {
        }
        try {
            value[40] = content.containsKey("body_thumb_sha256") ? content.getAsString("body_thumb_sha256") : null;
        } catch (Exception ex) {
        }
        // A timestamp of 0, from the fallback above, gives an empty string instead of a formatted
        // date.
        value[56] = timestamp != 0 ? Utils.getFormattedDateString(timestamp) : "";
        // The status flags are read as Boolean and stored as 1 or 0. A missing key gives 0, so a
        // message starts with no transcription, summarization or translation in progress.
        value[43] = content.containsKey("transcription_initiated") &&
                content.getAsBoolean("transcription_initiated") ? 1 : 0;

        value[44] = content.containsKey("transcription_completed") &&
                content.getAsBoolean("transcription_completed") ? 1 : 0;

        value[45] = content.containsKey("transcription_failed") &&
                content.getAsBoolean("transcription_failed") ? 1 : 0;

        value[47] = content.containsKey("summarized_text") ?
                content.getAsString("summarized_text") : "";

        value[48] = content.containsKey("summarization_initiated") &&
                content.getAsBoolean("summarization_initiated") ? 1 : 0;

        value[49] = content.containsKey("summarization_completed") &&
                content.getAsBoolean("summarization_completed") ? 1 : 0;

        value[50] = content.containsKey("summarization_failed") &&
                content.getAsBoolean("summarization_failed") ? 1 : 0;

        value[51] = content.containsKey("translated_text") ?
                content.getAsString("translated_text") : "";

        value[52] = content.containsKey("translation_initiated") &&
                content.getAsBoolean("translation_initiated") ? 1 : 0;

        value[53] = content.containsKey("translation_completed") &&
                content.getAsBoolean("translation_completed") ? 1 : 0;

        value[54] = content.containsKey("translation_failed") &&
                content.getAsBoolean("translation_failed") ? 1 : 0;

        value[55] = content.containsKey("translation_language") ?
                content.getAsString("translation_language") : "";
        return value;
    }

    /**
     * Delegates to netCursor with no null check, so it must only be called after updateCursor has
     * confirmed the cursor is open.
     */
    private Object[] getRow() {
        return netCursor.copyRowValues();
    }

    /**
     * Returns -1 when the cursor is closed.
     */
    public int getCursorPositionForMessageId(String id) {
        if (netCursor != null)
            return netCursor.getCursorPositionForMessageId(id);
        return -1;
    }

    /**
     * Records updates for a message that is not yet a row, for commitPendingInsertMessages to
     * apply later. Only the keys that belong to updateAction are copied from content.
     */
    public void addToPendingUpdateList(String messageId, MessageController.SELECTION updateAction, ContentValues content) {
        synchronized (pendingUpdateMap) {
            // A fresh map is built on every call, so only the keys picked below reach the pending
            // entry.
            ContentValues values = new ContentValues();
            switch (updateAction) {
                case CONSUMED_STATUS:
                    values.put("consumed", content.getAsInteger("consumed"));
                    break;
                case HIDDEN:
                    values.put("hidden", content.getAsInteger("hidden"));
                    values.put("recall_json", content.getAsString("recall_json"));
                    break;
                case CHAT_SUMMARY_UPDATE:
                    values.put("body", content.getAsString("body"));
                    break;
                case SUMMARIZATION_UPDATE:
                    values.put("summarized_text", content.getAsString("summarized_text"));
                    values.put("summarization_initiated", content.getAsInteger("summarization_initiated"));
                    values.put("summarization_completed", content.getAsInteger("summarization_completed"));
                    values.put("summarization_failed", content.getAsInteger("summarization_failed"));
                    break;
                case TRANSLATION_UPDATE:
                    values.put("translated_text", content.getAsString("translated_text"));
                    values.put("translation_initiated", content.getAsInteger("translation_initiated"));
                    values.put("translation_completed", content.getAsInteger("translation_completed"));
                    values.put("translation_failed", content.getAsInteger("translation_failed"));
                    values.put("translation_language", content.getAsString("translation_language"));
                    break;
                case TRANSCRIPTION_UPDATE:
                    values.put("body", content.getAsString("body"));
                    values.put("transcription_initiated", content.getAsInteger("transcription_initiated"));
                    values.put("transcription_completed", content.getAsInteger("transcription_completed"));
                    values.put("transcription_failed", content.getAsInteger("transcription_failed"));
                    break;
                case DURATION:
                    values.put("duration_ms", content.getAsInteger("duration_ms"));
                    values.put("duration_bytes", content.getAsInteger("duration_bytes"));
                    break;
                case DOWNLOAD_STATUS:
                    values.put("download_status", content.getAsInteger("download_status"));
                    break;
                case POST_RESULT:
                    values.put("upload_status", content.getAsInteger("upload_status"));
                    values.put("timestamp", content.getAsDouble("timestamp"));
                    values.put("posted_time", content.getAsDouble("posted_time"));
                    break;
                case REVERSE_GEOCODE:
                    values.put("geo", content.getAsString("geo"));
                    break;
                case READ_OR_DELIVERED:
                    if (content.containsKey("read")) {
                        values.put("read", content.getAsInteger("read"));
                        values.put("readers", content.getAsString("readers"));
                    }
                    if (content.containsKey("delivered")) {
                        values.put("delivered", content.getAsInteger("delivered"));
                        values.put("deliveries", content.getAsString("deliveries"));
                    }
                    break;
                case LIKE:
                    if (content.containsKey("likes")) {
                        values.put("likes", content.getAsString("likes"));
                    }
                    break;
                // Actions with no case here, such as UN_STAR, add no keys. The message ID still
                // gets an entry, which may be empty.
                default:
                    break;
            }
            // Merges with any earlier pending entry, and later values win. For example,
            // CONSUMED_STATUS and then DOWNLOAD_STATUS for the same ID leave both consumed and
            // download_status waiting.
            if (pendingUpdateMap.containsKey(messageId)) {
                pendingUpdateMap.get(messageId).putAll(values);
            } else {
                pendingUpdateMap.put(messageId, values);
            }
        }
    }

    /**
     * Returns null when the cursor is closed. Otherwise the lookup is done by MutableMatrixCursor.
     */
    @Nullable
    public MessageHeader getMessageHeaderForMessageId(@NonNull String messageId) {
        if (netCursor != null) {
            return netCursor.getMessageHeaderForMessageId(messageId);
        }
        return null;
    }


    @Nullable
    public String getMessageIdForCursorPosition(int position) {
        if (netCursor == null) {
            return null;
        }
        return netCursor.getMessageIdForCursorPosition(position);
    }

    /**
     * Creates the set the first time a message ID is seen, then adds a new pair to it. This map
     * has no locking of its own.
     */
    public void addRevoxRecipients(String messageId, String recipientThreadId, String revoxMessageId) {
        if (!revoxMap.containsKey(messageId)) {
            revoxMap.put(messageId, new HashSet<RevoxedThreadMessagePair>());
        }
        revoxMap.get(messageId).add(new RevoxedThreadMessagePair(recipientThreadId, revoxMessageId));
    }

    /**
     * Returns the recipient thread IDs in HashSet iteration order, which is not the order they
     * were added. It returns null for an unknown message ID, and an empty array if every pair has
     * been removed.
     */
    public String[] getRevoxRecipients(String messageId) {
        if (revoxMap.containsKey(messageId)) {
            HashSet<RevoxedThreadMessagePair> revoxThreadMessagePairs = revoxMap.get(messageId);
            String revoxRecipients[] = null;
            if (revoxThreadMessagePairs != null) {
                int index = 0;
                revoxRecipients = new String[revoxThreadMessagePairs.size()];
                for (RevoxedThreadMessagePair pair : revoxThreadMessagePairs) {
                    revoxRecipients[index++] = pair.getThreadId();
                }
                return revoxRecipients;
            }
        }
        return null;
    }

    /**
     * Returns false when either argument is null, so callers need no null checks of their own.
     */
    public boolean isRecipientFound(String messageId, String threadId) {
        if (threadId != null && messageId != null) {
            if (revoxMap.containsKey(messageId)) {
                HashSet<RevoxedThreadMessagePair> revoxThreadMessagePairs = revoxMap.get(messageId);
                if (revoxThreadMessagePairs != null) {
                    for (RevoxedThreadMessagePair pair : revoxThreadMessagePairs) {
                        if (threadId.equals(pair.getThreadId())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first pair whose thread ID matches. The set itself stays in the map even
     * when it becomes empty.
     */
    public void removeRevoxMappingForMessageId(String messageId, String threadId) {
        if (revoxMap.containsKey(messageId)) {
            HashSet<RevoxedThreadMessagePair> revoxThreadMessagePairs = revoxMap.get(messageId);
            if (revoxThreadMessagePairs != null) {
                for (RevoxedThreadMessagePair pair : revoxThreadMessagePairs) {
                    if (threadId.equals(pair.getThreadId())) {
                        // The method returns right after the removal, so the for-each loop over
                        // the set never goes on after the set has changed, which would throw
                        // ConcurrentModificationException.
                        revoxThreadMessagePairs.remove(pair);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Looks up revoxMap using the first argument as the key, then returns the message ID of the
     * first pair whose thread ID matches. It returns null when nothing matches.
     */
    public String getMessageIdForRevoxMessageId(String revoxMessageId, String recipientThread) {
        if (revoxMap.containsKey(revoxMessageId)) {
            HashSet<RevoxedThreadMessagePair> revoxThreadMessagePairs = revoxMap.get(revoxMessageId);
            if (revoxThreadMessagePairs != null) {
                for (RevoxedThreadMessagePair pair : revoxThreadMessagePairs) {
                    if (recipientThread.equals(pair.getThreadId())) {
                        return pair.getMessageId();
                    }
                }
            }
        }
        return null;
    }

    private void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * Records where a message was revoxed: the recipient thread and the message ID it has there.
     */
    private static class RevoxedThreadMessagePair {
        private String threadId;
        private String messageId;

        RevoxedThreadMessagePair(String threadId, String messageId) {
            this.threadId = threadId;
            this.messageId = messageId;
        }

        public String getThreadId() {
            return threadId;
        }

        public String getMessageId() {
            return messageId;
        }
    }
}
