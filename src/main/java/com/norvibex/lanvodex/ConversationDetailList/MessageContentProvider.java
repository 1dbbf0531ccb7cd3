/*
 * Exposes the app's messages table, plus a few contact and misc rows, through content URIs under
 * one authority. `query` maps each URI pattern to a SQL statement. The thread initial-load
 * patterns wrap the result in a `MutableMatrixCursor` and a `ConversationDetailCursor`, and the
 * `thread_init` pattern binds that cursor to `MessageController` instead of returning it. `insert`
 * and `update` send writes through `handleInsertOrUpdate`, which picks the write for each
 * `MessageController.SELECTION`. Its DB completion callbacks then reset unread counts, broadcast
 * new messages or start audio playback, and fire change notifications. When the bound cursor shows
 * the same thread, `InsertRunnable` and `UpdateRunnable` are posted after a short delay to patch
 * that cursor in memory, and a static counter driven through `call()` holds back notifications
 * during bulk imports.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.DBConstants;
import com.norvibex.lanvodex.DB.MigrationUtils;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.DownloadStatus;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.NotificationQuickReplyActivity;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexLocalBroadcastManager;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import io.sentry.android.core.performance.AppStartMetrics;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentProvider extends ContentProvider {

    /**
     * Shared by every URI constant below and by every pattern registered in onCreate, so all of
     * them change together.
     */
    public static final String AUTHORITY = "com.norvibex.lanvodex.conversationdetailList.messagecontentprovider";
    /**
     * Rows per batch for the thread_init queries: the SQL limit is this times the batch count
     * parsed from selection, so a selection of "3" gives 45 rows.
     */
    public static final int INITIAL_LOAD_LIMIT = 15;

    /**
     * Base URI; insert returns it with id 0 appended whatever row was written.
     */
    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Set as the notification URI on the all_threads cursor, so notifying it makes that cursor's
     * observers reload.
     */
    public static Uri CONTENT_THREAD_URI = Uri.parse("content://" + AUTHORITY + "/thread");
    public static Uri CONTENT_ALL_THREADS_URI = Uri.parse("content://" + AUTHORITY + "/all_threads");
    /**
     * The thread_init variants below all take the conversation id as their last path segment and
     * the batch count in the selection argument.
     */
    public static Uri CONTENT_THREAD_INITIAL_LOAD_URI = Uri.parse("content://" + AUTHORITY + "/thread_init");
    public static Uri CONTENT_THREAD_BY_CONTENT_TYPE = Uri.parse("content://" + AUTHORITY + "/thread_init_content_type");
    public static Uri CONTENT_THREAD_INITIAL_LOAD_NOSTORE_URI = Uri.parse("content://" + AUTHORITY + "/thread_init_nostore");
    public static Uri CONTENT_THREAD_INITIAL_LOAD_NOSTORE_NON_SILENT_URI = Uri.parse("content://" + AUTHORITY + "/thread_init_nostore_non_silent");
    public static Uri CONTENT_THREAD_UNREAD_URI = Uri.parse("content://" + AUTHORITY + "/thread_unread");
    /**
     * Not matched by uriMatcher; used only as a notification URI with the thread id appended, from
     * postUpdateDbUpdateCompletionHandler.
     */
    public static Uri CONTENT_THREAD_UPDATE_URI = Uri.parse("content://" + AUTHORITY + "/thread_updates");
    public static Uri CONTENT_MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/message");
    public static Uri CONTENT_PROFILE_URI = Uri.parse("content://" + AUTHORITY + "/profile");
    public static Uri CONTENT_TEAMS_URI = Uri.parse("content://" + AUTHORITY + "/teams");
    /**
     * Not matched by uriMatcher; used only as a notification URI with a message id appended after
     * single-message status changes.
     */
    public static Uri CONTENT_MESSAGE_UPDATE_URI = Uri.parse("content://" + AUTHORITY + "/update");
    public static Uri CONTENT_SYNC_ADAPTER_CONTACTS_PROFILE_URI = Uri.parse("content://" + AUTHORITY + "/sync_contacts_profile");
    public static Uri CONTENT_SYNC_ADAPTER_MATCHED_LIST_URI = Uri.parse("content://" + AUTHORITY + "/sync_matched_list");
    public static Uri CONTENT_AUTHENTICATOR_INFO_URI = Uri.parse("content://" + AUTHORITY + "/auth_info");
    /**
     * Inserts and updates through this URI carry source 3; they skip the unread reset on insert
     * and the update-time notifications.
     */
    public static Uri CONTENT_MESSAGE_URI_GHO = Uri.parse("content://" + AUTHORITY + "/message_gho");
    /**
     * Matched as message_pre/<id>; update accepts it like a by-id write but
     * postUpdateDbUpdateCompletionHandler returns early for it.
     */
    public static Uri CONTENT_MESSAGE_URI_PREFETCHER = Uri.parse("content://" + AUTHORITY + "/message_pre");
    public static Uri CONTENT_RELEASE_THREAD_URI = Uri.parse("content://" + AUTHORITY + "/release_thread");
    public static Uri CONTENT_ALL_MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/all_messages");

    static RVLog logger = new RVLog(MessageContentProvider.class.getSimpleName());

    /**
     * Codes returned by uriMatcher.match and switched on in every entry point; they only need to
     * be distinct from each other and from UriMatcher.NO_MATCH.
     */
    private static final int MATCH_THREAD_BY_ID = 0;
    private static final int MATCH_NEW_MESSAGE = 1;
    private static final int MATCH_MESSAGE_BY_ID = 2;
    private static final int MATCH_MESSAGE_BY_POSITION = 3;
    private static final int MATCH_UPDATE_MESSAGE_FIELD = 4;
    private static final int MATCH_NEW_MESSAGE_GHO = 6;
    private static final int MATCH_NEW_MESSAGE_PREFETCHER = 7;
    private static final int MATCH_SYNC_MATCHED_LIST = 11;
    private static final int MATCH_AUTHENTICATOR_INFO = 12;

    private static final int MATCH_THREAD_BY_ID_INITIAL_LOAD = 8;
    private static final int MATCH_ALL_THREADS = 9;
    private static final int MATCH_SYNC_CONTACTS_PROFILE = 10;
    /**
     * Delay before InsertRunnable or UpdateRunnable patches the bound conversation cursor; both
     * runnables re-check the thread because the bound cursor can change during the wait.
     */
    private static final int HANDLER_POST_DELAY_IN_MILLIS = 100;
    private static final int MATCH_RELEASE_THREAD = 13;
    private static final int MATCH_ALL_MESSAGES = 14;
    private static final int MATCH_THREAD_BY_ID_UNREAD = 15;
    private static final int MATCH_THREAD_BY_ID_INITIAL_LOAD_NOSTORE = 16;
    private static final int MATCH_THREAD_BY_ID_INITIAL_LOAD_NOSTORE_NON_SILENT = 17;
    private static final int MATCH_THREAD_BY_ID_BY_CONTENT_TYPE = 20;

    /**
     * Built in onCreate; every entry point switches on its result, so it is read only after
     * onCreate has filled it.
     */
    private UriMatcher uriMatcher;
    /**
     * Runs the cursor-patching runnables on the looper of the app's local broadcast manager, so
     * in-memory cursor edits from this provider run one after another on that one thread. It is
     * resolved when the provider object is constructed, before onCreate.
     */
    private Handler conversationDetailCursorHandler = new Handler(LanvodexLocalBroadcastManager.getInstance(LanvodexApplication.getContext()).getLooper());

    /**
     * Invoked from the success path of insertOrUpdateMessageInDB's DB completion, after the
     * broadcast decision; the exception path never calls it.
     */
    public interface DBUpdateListener {
        void dbUpdateCompleted();
    }

    /**
     * Method names accepted by call(); a caller brackets an import with one BEGIN and one END.
     */
    private static final String BEGIN_BULK_IMPORT = "BEGIN_BULK_IMPORT";
    private static final String END_BULK_IMPORT = "END_BULK_IMPORT";

    /**
     * Static, so shared by every instance of the provider in the process. It counts open imports;
     * while it is above zero, notifyChangeIfNotBulkImport stays silent. Calls must be balanced: a
     * missing END leaves it above zero, so change notifications stay off.
     */
    private static final AtomicInteger bulkImportCounter = new AtomicInteger(0);

    private static boolean isBulkImportActive() {
        return bulkImportCounter.get() > 0;
    }

    private static void beginBulkImport() {
        bulkImportCounter.incrementAndGet();
    }

    /**
     * Only the END that brings the count back to zero flushes: with two overlapping imports the
     * count goes 1, 2, 1, 0, and only the last step notifies and recomputes unread counts.
     */
    private static void endBulkImport() {
        if (bulkImportCounter.decrementAndGet() == 0) {
            // Bulk import is done, notify everyone at once
            LanvodexApplication.getInstance().getContentResolver().notifyChange(CONTENT_MESSAGE_URI_GHO, null);
            // Unread counts are recomputed for every conversation in one background job, because
            // the per-message changes during the import sent no notifications.
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
                ConversationController.getInstance().updateAllConversationUnreadCounts();
            });
        }
    }

    /**
     * Every change notification here except the end-of-import flush goes through this.
     * Notifications dropped during an import are not queued; the single flush is the only signal
     * observers then get.
     */
    private void notifyChangeIfNotBulkImport(Uri uri) {
        if (!isBulkImportActive()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Turns the caller's sort order into one of two SQL keywords, since the result is pasted into
     * the query text. Only "desc" in any case with optional surrounding spaces gives "desc": "
     * DESC " gives desc, while null, "" or "descending" give asc.
     */
    private static String sortDirection(String sortOrder) {
        return "desc".equalsIgnoreCase(sortOrder != null ? sortOrder.trim() : null) ? "desc" : "asc";
    }

    @Override
    public String getType(Uri uri) {
        // Thread-like and sync patterns report a dir type and single-message or misc patterns an
        // item type. Patterns with no case here, such as message, message_gho, thread_unread or
        // thread_init_nostore_non_silent, reach the throw.
        switch (uriMatcher.match(uri)) {
            case MATCH_THREAD_BY_ID:
            case MATCH_THREAD_BY_ID_BY_CONTENT_TYPE:
                return "vnd.android.cursor.dir/com.norvibex.lanvodex.thread";
            case MATCH_THREAD_BY_ID_INITIAL_LOAD:
            case MATCH_THREAD_BY_ID_INITIAL_LOAD_NOSTORE:
                return "vnd.android.cursor.dir/com.norvibex.lanvodex.thread";
            case MATCH_ALL_THREADS:
                return "vnd.android.cursor.dir/com.norvibex.lanvodex.thread";
            case MATCH_MESSAGE_BY_ID:
            case MATCH_MESSAGE_BY_POSITION:
            case MATCH_AUTHENTICATOR_INFO:
            case MATCH_RELEASE_THREAD:
            case MATCH_ALL_MESSAGES:
                return "vnd.android.cursor.item/com.norvibex.lanvodex.message";
            case MATCH_SYNC_CONTACTS_PROFILE:
            case MATCH_SYNC_MATCHED_LIST:
                return "vnd.android.cursor.dir/com.norvibex.lanvodex.thread";
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() {
        // These two calls bracket the provider setup so Sentry's app-start metrics include the
        // time spent in it.
        AppStartMetrics.onContentProviderCreate(this);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "message", MATCH_NEW_MESSAGE);
        uriMatcher.addURI(AUTHORITY, "message_gho", MATCH_NEW_MESSAGE_GHO);
        // The matcher takes the first registered child that fits a segment, so with # before *,
        // message/12 matches by position and message/ab12 by id; an all-digit message id is read
        // as a position.
        uriMatcher.addURI(AUTHORITY, "message/#", MATCH_MESSAGE_BY_POSITION);
        // Registered but handled by no entry point; query and update return null or throw for it.
        uriMatcher.addURI(AUTHORITY, "message/#/column/#", MATCH_UPDATE_MESSAGE_FIELD);
        uriMatcher.addURI(AUTHORITY, "message/*", MATCH_MESSAGE_BY_ID);
        uriMatcher.addURI(AUTHORITY, "message_pre/*", MATCH_NEW_MESSAGE_PREFETCHER);
        uriMatcher.addURI(AUTHORITY, "thread/*", MATCH_THREAD_BY_ID);
        uriMatcher.addURI(AUTHORITY, "all_threads", MATCH_ALL_THREADS);
        uriMatcher.addURI(AUTHORITY, "thread_init/*", MATCH_THREAD_BY_ID_INITIAL_LOAD);
        uriMatcher.addURI(AUTHORITY, "thread_init_content_type/*", MATCH_THREAD_BY_ID_BY_CONTENT_TYPE);
        uriMatcher.addURI(AUTHORITY, "thread_init_nostore/*", MATCH_THREAD_BY_ID_INITIAL_LOAD_NOSTORE);
        uriMatcher.addURI(AUTHORITY, "thread_init_nostore_non_silent/*", MATCH_THREAD_BY_ID_INITIAL_LOAD_NOSTORE_NON_SILENT);
        uriMatcher.addURI(AUTHORITY, "thread_unread/*", MATCH_THREAD_BY_ID_UNREAD);
        uriMatcher.addURI(AUTHORITY, "sync_contacts_profile", MATCH_SYNC_CONTACTS_PROFILE);
        uriMatcher.addURI(AUTHORITY, "sync_matched_list", MATCH_SYNC_MATCHED_LIST);
        uriMatcher.addURI(AUTHORITY, "auth_info", MATCH_AUTHENTICATOR_INFO);
        uriMatcher.addURI(AUTHORITY, "release_thread/*", MATCH_RELEASE_THREAD);
        uriMatcher.addURI(AUTHORITY, "all_messages", MATCH_ALL_MESSAGES);
        AppStartMetrics.onContentProviderPostCreate(this);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Patterns without a case that returns a cursor end in null at the bottom, including
        // thread_init, which hands its cursor to MessageController instead.
        switch (uriMatcher.match(uri)) {
            case MATCH_MESSAGE_BY_ID: {
                String messageId = uri.getLastPathSegment();
                // The constant 1 AS _id gives every row an _id column, which cursor consumers on
                // Android expect; it is not a row identity.
                String query = "SELECT 1 AS _id, * from messages WHERE message_id=?;";
                Cursor cursor = RVDB.getInstance().query(query, new String[]{messageId});
                // A missing row gives null rather than an empty cursor; when found, the cursor is
                // already on the first row, not before it.
                if (cursor == null) {
                    return null;
                } else if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }
                return cursor;
            }
            case MATCH_ALL_THREADS: {
                // One row per conversation, newest activity first, carrying only the thread id.
                String query = "SELECT 1 _id, thread_id from conversations order by latest_timestamp desc";
                Cursor cursor = RVDB.getInstance().query(query);
                cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_THREAD_URI);
                return cursor;
            }
            // Builds the same in-memory cursor as thread_init but neither binds it to
            // MessageController nor posts a broadcast; the caller owns the returned cursor.
            case MATCH_THREAD_BY_ID_INITIAL_LOAD_NOSTORE: {
                String conversationId = uri.getLastPathSegment();
                int batchSize = INITIAL_LOAD_LIMIT;
                int numberOfBatches = 1;

                // The caller's raw sort string, not the normalized one, goes on to
                // MutableMatrixCursor; only the SQL uses sortDirection.
                if (sortOrder == null)
                    sortOrder = "asc";

                // Here selection carries a batch count, not SQL. Null or non-numeric text throws
                // NumberFormatException, which leaves one batch; zero or a negative number is also
                // raised to one. A selection of "2" gives 30 rows.
                try {
                    numberOfBatches = Integer.parseInt(selection);
                    if (numberOfBatches <= 0)
                        numberOfBatches = 1;
                } catch (NumberFormatException e) {
                }

                int requestedLimit = batchSize * numberOfBatches;
                int logLevel = Debug.MessageContentProvider.logLevel;
                // The inner query picks the newest N rows, and the outer one reorders them. With
                // 40 messages, a limit of 15 and asc, the result is the 15 newest, oldest first.
                String query = DBConstants.Query.format("SELECT * from (SELECT 1 _id, * from messages WHERE content_type in (%s) AND thread_id= ? ORDER BY timestamp DESC LIMIT '%d') ORDER BY timestamp %s",
                        DBConstants.Query.MESSAGES_ALL_CONTENT_TYPES, requestedLimit, sortDirection(sortOrder));

                Cursor cursor = RVDB.getInstance().query(query, new String[]{conversationId});

                MutableMatrixCursor mutableMatrixCursor =
                        new MutableMatrixCursor(cursor, conversationId, requestedLimit, sortOrder, false);

                // The source cursor is closed right after construction, so MutableMatrixCursor
                // must not read it later.
                cursor.close();

                // Returned without binding, unlike thread_init, so inserts and updates for this
                // thread do not patch this cursor.
                return new ConversationDetailCursor(mutableMatrixCursor, conversationId);
            }
            // Same as thread_init_nostore, except that it filters on notification_type and uses
            // the four-argument MutableMatrixCursor constructor.
            case MATCH_THREAD_BY_ID_INITIAL_LOAD_NOSTORE_NON_SILENT: {
                String conversationId = uri.getLastPathSegment();
                int batchSize = INITIAL_LOAD_LIMIT;
                int numberOfBatches = 1;

                if (sortOrder == null)
                    sortOrder = "asc";

                try {
                    numberOfBatches = Integer.parseInt(selection);
                    if (numberOfBatches <= 0)
                        numberOfBatches = 1;
                } catch (NumberFormatException e) {
                }

                int requestedLimit = batchSize * numberOfBatches;

                // The != 'silent' test drops silent rows and also rows whose notification_type is
                // NULL, since a comparison with NULL is never true in SQL.
                String query = DBConstants.Query.format("SELECT * from (SELECT 1 _id, * from messages WHERE content_type in (%s) AND notification_type!= 'silent' AND thread_id= ? ORDER BY timestamp DESC LIMIT '%d') ORDER BY timestamp %s",
                        DBConstants.Query.MESSAGES_ALL_CONTENT_TYPES, requestedLimit, sortDirection(sortOrder));

                Cursor cursor = RVDB.getInstance().query(query, new String[]{conversationId});

                // The four-argument constructor is used here, while the other initial-load
                // branches pass an extra false.
                MutableMatrixCursor mutableMatrixCursor =
                        new MutableMatrixCursor(cursor, conversationId, requestedLimit, sortOrder);
                cursor.close();

                return new ConversationDetailCursor(mutableMatrixCursor, conversationId);
            }
            // Selection is bound as one parameter inside IN (?), so it matches exactly one content
            // type string. A comma-separated list is compared as a single literal, and a null
            // selection becomes the text "null".
            case MATCH_THREAD_BY_ID_BY_CONTENT_TYPE: {
                String conversationId = uri.getLastPathSegment();
                String query = "SELECT * from (SELECT 1 _id, * from messages WHERE content_type in (?) AND thread_id=? ORDER BY timestamp) " +
                        "ORDER BY timestamp ASC";
                // Raw DB cursor with no limit and no in-memory wrapper, oldest first.
                return RVDB.getInstance().query(query, new String[]{String.valueOf(selection), conversationId});
            }
            // The only query that binds its cursor as the active conversation cursor.
            // InsertRunnable, UpdateRunnable and the post-insert and post-update handlers compare
            // incoming thread ids against it.
            case MATCH_THREAD_BY_ID_INITIAL_LOAD: {
                String conversationId = uri.getLastPathSegment();
                int batchSize = INITIAL_LOAD_LIMIT;
                int numberOfBatches = 1;

                if (sortOrder == null)
                    sortOrder = "asc";

                try {
                    numberOfBatches = Integer.parseInt(selection);
                    if (numberOfBatches <= 0)
                        numberOfBatches = 1;
                } catch (NumberFormatException e) {
                }

                int requestedLimit = batchSize * numberOfBatches;
                int logLevel = Debug.MessageContentProvider.logLevel;
                String query = DBConstants.Query.format("SELECT * from (SELECT 1 _id, * from messages WHERE content_type in (%s) AND thread_id= ? ORDER BY timestamp DESC LIMIT '%d') ORDER BY timestamp %s",
                        DBConstants.Query.MESSAGES_ALL_CONTENT_TYPES, requestedLimit, sortDirection(sortOrder));

                Cursor cursor = RVDB.getInstance().query(query, new String[]{conversationId});

                MutableMatrixCursor mutableMatrixCursor =
                        new MutableMatrixCursor(cursor, conversationId, requestedLimit, sortOrder, false);
                cursor.close();

                ConversationDetailCursor cdc = new ConversationDetailCursor(mutableMatrixCursor, conversationId);
                // Binding must happen before the broadcast, so listeners for cdl_cursor_updated
                // can fetch the new cursor from MessageController.
                MessageController.getInstance().bindConversationDetailCursor(cdc, conversationId);
                MessageBroker.postMessage("cdl_cursor_updated", conversationId, false);
                // Leaves the switch, so the caller gets null and has to read the cursor from
                // MessageController.
                break;
            }
            // Returns unconsumed audio messages in the thread sent by anyone but the current user,
            // oldest first.
            case MATCH_THREAD_BY_ID_UNREAD: {
                String conversationId = uri.getLastPathSegment();
                // The content type is quoted straight into the SQL text, giving a one-element IN
                // list.
                String contentType = "('" + MessageHeader.CONTENT_TYPES.AUDIO.toString() + "')";
                String query = "SELECT * from (SELECT 1 _id, * from messages " +
                        "WHERE content_type in " + contentType +
                        " AND thread_id=?" +
                        " AND consumed='0'" +
                        " AND sender<>?" +
                        " ORDER BY timestamp DESC) ORDER BY timestamp ASC";

                // The user id is bound as the second parameter, matching the second ? after the
                // thread id.
                return RVDB.getInstance().query(query,
                        new String[]{conversationId, String.valueOf(SessionManager.getInstance().getUserId())});
            }
            // Selection supplies the entire WHERE clause, so it must relate c and p itself;
            // selectionArgs is not used here.
            case MATCH_SYNC_CONTACTS_PROFILE: {
                String contactQuery = "SELECT c.username, p.first, p.last, p.type, p.image_url, c.blocked, c.deleted " +
                        "FROM contacts c, profiles p " +
                        " WHERE " + selection + ";";
                return RVDB.getInstance().query(contactQuery);
            }
            // Returns the json column of the misc row named match_list, or no rows if that row is
            // absent.
            case MATCH_SYNC_MATCHED_LIST: {
                String querey = "SELECT json FROM misc WHERE name = 'match_list'";

                return RVDB.getInstance().query(querey);
            }
            // Returns the json column of the misc row named auth.
            case MATCH_AUTHENTICATOR_INFO: {
                String query = "SELECT json FROM misc WHERE name = 'auth'";

                return RVDB.getInstance().query(query);
            }
            // Selection is required; a null one yields the text WHERE null, which SQL treats as
            // false, so the cursor is empty.
            case MATCH_ALL_MESSAGES: {
                String query = "SELECT 1 _id, * from messages WHERE " + selection;
                Cursor cursor = null;
                // With selectionArgs the ? marks in selection are bound; without them the
                // statement runs as written.
                if (selectionArgs != null)
                    cursor = RVDB.getInstance().query(query, selectionArgs);
                else
                    cursor = RVDB.getInstance().query(query);

                return cursor;
            }

        }

        return null;
    }

    /**
     * Upserts one message keyed by message_id, then on DB success may reset the thread's unread
     * count and send a new-message broadcast or start audio playback before calling dbCompletion.
     * It writes the toa tag into values and may drop sender_name, so the caller's ContentValues is
     * changed.
     */
    private void insertOrUpdateMessageInDB(ContentValues values, boolean shouldUpdateUnreadCount, long toa, final int source, DBUpdateListener dbCompletion) {
        final String messageId = values.getAsString("message_id");
        final String contentType = values.getAsString("content_type");

        // The sender comes from "from" when that key exists, otherwise from "sender"; it decides
        // both the unread reset and the broadcast.
        final String sender = values.getAsString(!values.containsKey("from") ? "sender" : "from");

        final String threadId = values.getAsString("thread_id");
        // When consumed is absent the message counts as unconsumed, so a new message from someone
        // else can broadcast.
        final Integer consumed = values.containsKey("consumed") == true ? values.getAsInteger("consumed") : 0;

        final String whereClause = "message_id = ?";
        String whereArgs[] = {messageId};

        // Sets the toa tag in tags; update passes 0 here, so update selections routed through this
        // method store a toa of "0".
        insertTOA(values, toa);

        MigrationUtils migrationUtils = new MigrationUtils(RVDB.getInstance());
        // Drops sender_name when the schema lacks that column, so the upsert does not name a
        // column the table doesn't have. The column check runs on every call.
        if(!migrationUtils.columnExistsInTable("messages", "sender_name") && values.containsKey("sender_name")) {
            values.remove("sender_name");
        }

        RVDB.getInstance().insertOrUpdateTable(
                "messages",
                values,
                whereClause,
                whereArgs,
                new Batcher.DBCompletion() {
                    @Override
                    public void run(final long rowId, int resultCode) {
                        // The pending-insert entry is removed on both the success and exception
                        // paths, so a failed write doesn't stay pending.
                        MessageController.getInstance().removeFromPendingInsertMessages(messageId);
                        // Only writes that ask for it reset unread: insert through the plain
                        // message URI, not GHO, and only for messages from other users.
                        if (shouldUpdateUnreadCount && !SessionManager.getInstance().isMyUsername(sender))
                            ConversationController.getInstance().resetUnreadCountForThread(threadId);

                        boolean isConsumed = consumed == 1;
                        // result code 1 is an insert, 2 an update; source 1 is a regular new message
                        if ((resultCode == 1 && !SessionManager.getInstance().isMyUsername(sender) && source == 1 && !isConsumed) ||
                                (resultCode == 2 && (MessageHeader.CONTENT_TYPES.AUDIO.equalStringType(contentType))
                                )) {
                            // For example, inserting an unconsumed message from another user
                            // through the plain message URI broadcasts, and so does any update of
                            // an audio message from any sender; a GHO insert, with source 3, never
                            // broadcasts here.
                            sendNewMessageBroadcast(threadId, messageId,contentType, "db");
                        }
                        // Runs only on success, after the broadcast, so the post-insert cursor
                        // patch and update notifications are skipped when the write fails.
                        if(dbCompletion != null)
                            dbCompletion.dbUpdateCompleted();
                    }

                    @Override
                    public void exception(long rowId, String exceptionText) {
                        // Failures only clear the pending entry; no listener, broadcast or unread
                        // change follows.
                        MessageController.getInstance().removeFromPendingInsertMessages(messageId);
                    }
                }
        );
    }

    /**
     * Either starts playback of an arriving audio message or sends a NEW_MESSAGE broadcast, never
     * both. Auto-play is considered only for audio or audio-update content reported from the DB
     * path ("db"); the in-memory path ("mem") always broadcasts.
     */
    private void sendNewMessageBroadcast(final String threadId,final String messageId,final String contentType ,final String firedFrom) {
        // if audio
        if ((MessageHeader.CONTENT_TYPES.AUDIO.equalStringType(contentType) || MessageHeader.CONTENT_TYPES.AUDIO_UPDATE.equalStringType(contentType)) && firedFrom.equals("db")) {
            // While either conversation screen is resumed, auto-play is skipped and the code falls
            // through to the ordinary broadcast.
            boolean pausePlayeOnResume = (ConversationDetail.resumed || NotificationQuickReplyActivity.resumed);

            // Asked before the resumed check takes effect, so doPlayInterrupt runs even when
            // playback is then skipped.
            boolean canInterrupt = AudioPlayerServiceKt.Companion.doPlayInterrupt(threadId, messageId);
            if (canInterrupt && !pausePlayeOnResume) {
                Intent playIntent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE");
                playIntent.putExtra("thread_id", threadId);
                playIntent.putExtra("message_id", messageId);
                // The fired_from extra carries the player action string here, not the firedFrom
                // argument.
                playIntent.putExtra("fired_from", "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_SETPLAYER");
                AudioPlayerServiceKt.Companion.startService(getContext(), playIntent);
                // Returns early so the NEW_MESSAGE broadcast is not also sent for a message that
                // starts playing.
                return;
            }
        }
        Intent dbUpdate = new Intent("com.norvibex.lanvodex.NEW_MESSAGE");
        // The package name is added as a category, so receivers have to declare that category to
        // match.
        dbUpdate.addCategory(LanvodexApplication.getContext().getPackageName());
        dbUpdate.putExtra(
                "message_id",
                messageId
        );
        dbUpdate.putExtra(
                "thread_id",
                threadId
        );
        dbUpdate.putExtra(
                "fired_from",
                firedFrom
        );
        dbUpdate.putExtra(
                "content_type",
                contentType
        );
        // Sent as an ordered broadcast through the app's own local broadcast manager, not the
        // system one.
        LanvodexLocalBroadcastManager.getInstance(getContext()).sendOrderedBroadcast(dbUpdate, null);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        int logLevel = Debug.MessageContentProvider.logLevel;

        final int match = uriMatcher.match(uri);
        // Only message and message_gho accept inserts; any other pattern throws before anything is
        // written.
        if (match != MATCH_NEW_MESSAGE && match != MATCH_NEW_MESSAGE_GHO) {
            throw new IllegalArgumentException("MSGPRov> Unknown URI " + uri);
        }

        // source 3 marks messages from GHO, 1 regular new messages
        int source = (match == MATCH_NEW_MESSAGE_GHO)
                ? 3
                : 1;

        // One timestamp serves both as the toa tag for the DB write and, in the completion, for
        // the in-memory row.
        final long currentTimeStamp = System.currentTimeMillis();

        // Always an INCEPTION upsert; the third argument turns the unread reset off for GHO
        // inserts.
        handleInsertOrUpdate(contentValues, MessageController.SELECTION.INCEPTION, match != MATCH_NEW_MESSAGE_GHO, currentTimeStamp,
                source,
                () -> {
                    postInsertDbUpdateCompletionHandler(currentTimeStamp, contentValues);
                }
        );

        // The returned URI always ends in 0 and carries no information about the row written.
        return ContentUris.withAppendedId(CONTENT_URI, 0);
    }

    /**
     * Runs from the insert's DB completion. If the bound conversation cursor shows this message's
     * thread, it schedules an in-memory insert; otherwise it does nothing.
     */
    private void postInsertDbUpdateCompletionHandler(final long currentTimeStamp, final ContentValues contentValues) {
        // is this conv detail
        ConversationDetailCursor conversationDetailCursor = MessageController.getInstance().getConversationDetailCursor();
        // A missing thread_id makes equalsIgnoreCase return false, so such messages are never
        // patched into the cursor.
        if (conversationDetailCursor == null || (!conversationDetailCursor.getThreadId().equalsIgnoreCase(contentValues.getAsString("thread_id")))) {
            int logLevel = Debug.MessageContentProvider.logLevel;
            return;
        }

        // Sets toa to the same timestamp already written for the DB row, so the in-memory row
        // carries the same tag.
        insertTOA(contentValues, currentTimeStamp);
        int logLevel = Debug.MessageContentProvider.logLevel;
        // InsertRunnable copies the values when constructed, so later changes to contentValues do
        // not reach the cursor.
        conversationDetailCursorHandler.postDelayed(new InsertRunnable(contentValues), HANDLER_POST_DELAY_IN_MILLIS);
    }

    /**
     * Writes all rows into messages regardless of uri and blocks the calling thread until the DB
     * completion arrives. It skips the toa tag, unread counts, broadcasts and change notifications
     * that insert performs.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] contentValues) {
        if(contentValues == null || contentValues.length == 0) return 0;

        // The latch turns the asynchronous completion into a blocking call; both success and
        // failure count it down.
        final CountDownLatch bulkInsertDone = new CountDownLatch(1);
        final AtomicBoolean bulkInsertFailed = new AtomicBoolean(false);
        RVDB.getInstance().bulkInsertIntoTable("messages",
                Arrays.asList(contentValues),
                new Batcher.DBCompletion() {
                    @Override
                    public void run(long inserted, int updated) {
                        bulkInsertDone.countDown();
                    }
                    @Override
                    public void exception(long token, String exceptionText) {
                        bulkInsertFailed.set(true);
                        bulkInsertDone.countDown();
                    }
                });

        try {
            bulkInsertDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }

        // All-or-nothing count: the full length on success, 0 on any failure, never a partial
        // number.
        return bulkInsertFailed.get() ? 0 : contentValues.length;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if (BEGIN_BULK_IMPORT.equals(method)) {
            beginBulkImport();
            return Bundle.EMPTY;
        }
        if (END_BULK_IMPORT.equals(method)) {
            endBulkImport();
            return Bundle.EMPTY;
        }

        return super.call(method, arg, extras);
    }

    @Override
    public int update(Uri uri, ContentValues values, String sSelection, String[] selectionArgs) {
        // sSelection must be the exact name of a SELECTION constant; enum valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for null.
        MessageController.SELECTION selection = MessageController.SELECTION.valueOf(sSelection);
        int match = uriMatcher.match(uri);
        final String threadId = values.getAsString("thread_id");

        int source = 1;
        switch (uriMatcher.match(uri)) {
            // GHO sets source 3 and falls through to the break shared with the by-id and
            // prefetcher patterns.
            case MATCH_NEW_MESSAGE_GHO:
                source = 3;
            case MATCH_MESSAGE_BY_ID:
            case MATCH_NEW_MESSAGE_PREFETCHER:
                break;
            // A numeric message/<n> URI also schedules an in-memory patch of row n in the bound
            // cursor, when it shows this thread, before the DB write is issued.
            case MATCH_MESSAGE_BY_POSITION:
                ConversationDetailCursor conversationDetailCursor = MessageController.getInstance().getConversationDetailCursor();
                if (conversationDetailCursor != null && conversationDetailCursor.getThreadId().equalsIgnoreCase(threadId)) {
                    int logLevel = Debug.MessageContentProvider.logLevel;

                    // UpdateRunnable copies values now, so it sees them before
                    // handleInsertOrUpdate adds the toa tag or removes sender_name.
                    conversationDetailCursorHandler.postDelayed(new UpdateRunnable(Integer.parseInt(uri.getLastPathSegment()),
                                                                                    values,
                                                                                    selection),
                                                                HANDLER_POST_DELAY_IN_MILLIS);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Only selections routed through insertOrUpdateMessageInDB ever invoke this listener, and
        // then only after a successful write.
        DBUpdateListener dbUpdateListener = () -> {
            postUpdateDbUpdateCompletionHandler(match, selection, values, threadId);
        };

        // Updates never reset unread through this path and pass toa 0.
        handleInsertOrUpdate(values, selection, false, 0, source, dbUpdateListener);
        // Runs right away for every update; for selections that go through
        // insertOrUpdateMessageInDB it runs again from the listener once the write succeeds.
        postUpdateDbUpdateCompletionHandler(match, selection, values, threadId);
        // Always reports 0 rows, whatever was written.
        return 0;
    }

    /**
     * Sends change notifications after an update. GHO and prefetcher updates send none, and
     * threadId must not be null because it is dereferenced below.
     */
    private void postUpdateDbUpdateCompletionHandler(final int match, final MessageController.SELECTION selection, final ContentValues values, final String threadId) {
        switch (match) {
            // is this a new message that has come out of band through GHO
            case MATCH_NEW_MESSAGE_GHO:
            // If this is a new message that has come out of band through Prefetcher
            case MATCH_NEW_MESSAGE_PREFETCHER:
                return;
            default: {

            }
        }

        // The thread-update URI is notified unless the selection is one of the first seven listed,
        // and always for HIDDEN. For example, INCEPTION, LIKE or UN_STAR notify, while
        // TRANSCRIPTION_UPDATE or DOWNLOAD_STATUS do not.
        if (!(selection.equals(MessageController.SELECTION.REVERSE_GEOCODE) ||
                selection.equals(MessageController.SELECTION.CHAT_SUMMARY_UPDATE) ||
                selection.equals(MessageController.SELECTION.SUMMARIZATION_UPDATE) ||
                selection.equals(MessageController.SELECTION.TRANSCRIPTION_UPDATE) ||
                selection.equals(MessageController.SELECTION.TRANSLATION_UPDATE) ||
                selection.equals(MessageController.SELECTION.READ_OR_DELIVERED) ||
                selection.equals(MessageController.SELECTION.DOWNLOAD_STATUS)) ||
                selection.equals(MessageController.SELECTION.HIDDEN)) {
            notifyChangeIfNotBulkImport(CONTENT_THREAD_UPDATE_URI.buildUpon().appendPath(threadId).build());
        }

        // Per-message notifications go out only for the thread ConversationController reports as
        // interrupt-priority.
        if (!threadId.equals(ConversationController.getInstance().getInterruptPriorityThreadId()))
            return;

        // These three status changes also notify the single-message URI, so observers of that
        // message reload it.
        if (selection.equals(MessageController.SELECTION.READ_OR_DELIVERED) || selection.equals(MessageController.SELECTION.HIDDEN) || selection.equals(MessageController.SELECTION.UN_STAR)) {
            notifyChangeIfNotBulkImport(
                    Uri.withAppendedPath(CONTENT_MESSAGE_UPDATE_URI, values.getAsString("message_id"))
            );
        }
    }

    /**
     * Routes a write by selection. The upsert-style selections go through
     * insertOrUpdateMessageInDB with the listener; the rest issue targeted updates keyed by
     * message_id and never call dbUpdateListener. A selection with no case writes nothing.
     */
    private void handleInsertOrUpdate(ContentValues values, final MessageController.SELECTION selection, final boolean shouldUpdateUnreadCount, final long toa, final int source, DBUpdateListener dbUpdateListener) {
        switch (selection) {
            case INCEPTION:
                insertOrUpdateMessageInDB(values, shouldUpdateUnreadCount, toa, source, dbUpdateListener);
                break;
            case CHAT_SUMMARY_UPDATE:
                insertOrUpdateMessageInDB(values, shouldUpdateUnreadCount, toa, source, dbUpdateListener);
                break;
            case SUMMARIZATION_UPDATE:
            case TRANSCRIPTION_UPDATE:
            case TRANSLATION_UPDATE:
            case DURATION:
                insertOrUpdateMessageInDB(values, shouldUpdateUnreadCount, toa, source, dbUpdateListener);
                break;
            case DOWNLOAD_STATUS:
                // Writes only the download_status column and passes no completion, so nothing
                // follows the write.
                final String downloadStatusUpdateWhereClause = "message_id = ?";
                String downloadStatusUpdateWhereArgs[] = {values.getAsString("message_id")};

                ContentValues downloadStatusContentValues = new ContentValues();
                downloadStatusContentValues.put("download_status", values.getAsInteger("download_status"));
                int logLevel = Debug.MessageContentProvider.logLevel;
                RVDB.getInstance().updateTable(
                        "messages",
                        downloadStatusContentValues,
                        downloadStatusUpdateWhereClause,
                        downloadStatusUpdateWhereArgs,
                        null
                );
                break;
            // Writes only consumed; on success it resets the thread's unread count, since
            // consuming a message changes that count.
            case CONSUMED_STATUS:
                final String consumedUpdateWhereClause = "message_id = ?";
                String consumedUpdateWhereArgs[] = {values.getAsString("message_id")};

                ContentValues consumedContentValues = new ContentValues();
                consumedContentValues.put("consumed", values.getAsInteger("consumed"));
                final String threadId = values.getAsString("thread_id");
                RVDB.getInstance().updateTable(
                        "messages",
                        consumedContentValues,
                        consumedUpdateWhereClause,
                        consumedUpdateWhereArgs,
                        new Batcher.DBCompletion() {
                            @Override
                            public void run(long rowId, int resultCode) {
                                int logLevel = Debug.MessageContentProvider.logLevel;
                                ConversationController.getInstance().resetUnreadCountForThread(threadId);
                            }

                            @Override
                            public void exception(long rowId, String exceptionText) {
                                int logLevel = Debug.MessageContentProvider.logLevel;
                            }
                        }
                );
                break;
            // Rewrites upload_status, timestamp and posted_time of the row still keyed by the
            // original message_id.
            case POST_RESULT:
                final String postResultMessageId = values.getAsString("message_id");
                final String postResultFinalMessageId = values.getAsString("final_message_id");
                final ContentValues postResultUpdateValues = new ContentValues();
                postResultUpdateValues.put("upload_status", values.getAsInteger("upload_status"));
                postResultUpdateValues.put("timestamp", values.getAsDouble("timestamp"));
                postResultUpdateValues.put("posted_time", values.getAsDouble("posted_time"));
                if (!postResultMessageId.equals(postResultFinalMessageId)) {
                }
                String postResultUpdateWhereClause = "message_id = ?";
                String postResultUpdateWhereArgs[] = {postResultMessageId};
                RVDB.getInstance().updateTable(
                        "messages",
                        postResultUpdateValues,
                        postResultUpdateWhereClause,
                        postResultUpdateWhereArgs
                );
                break;
            // Writes only the geo column, with no completion.
            case REVERSE_GEOCODE:
                String geoUpdateWhereClause = "message_id = ?";
                String geoUpdateWhereArgs[] = {values.getAsString("message_id")};

                ContentValues geoUpdateValues = new ContentValues();
                geoUpdateValues.put("geo", values.getAsString("geo"));
                RVDB.getInstance().updateTable(
                        "messages",
                        geoUpdateValues,
                        geoUpdateWhereClause,
                        geoUpdateWhereArgs,
                        null
                );
                break;
            // Writes every key in values, so each one must be a column of messages; on success it
            // notifies that message's update URI.
            case READ_OR_DELIVERED:
                final String messageId = values.getAsString("message_id");

                String consumedStatusUpdateWhereClause = "message_id = ?";
                String consumedStatusUpdateWhereArgs[] = new String[1];
                consumedStatusUpdateWhereArgs[0] = values.getAsString("message_id");

                RVDB.getInstance().updateTable(
                        "messages",
                        values,
                        consumedStatusUpdateWhereClause,
                        consumedStatusUpdateWhereArgs,
                        new Batcher.DBCompletion() {
                            @Override
                            public void run(long rowId, int resultCode) {
                                notifyChangeIfNotBulkImport(
                                        Uri.withAppendedPath(CONTENT_MESSAGE_UPDATE_URI, messageId)
                                );
                            }

                            @Override
                            public void exception(long rowId, String exceptionText) {
                            }
                        }
                );
                break;
            // Like READ_OR_DELIVERED, this writes all of values and then notifies the message's
            // update URI.
            case LIKE:
                final String likeMessageId = values.getAsString("message_id");

                String likeStatusUpdateWhereClause = "message_id = ?";
                String likeStatusUpdateWhereArgs[] = new String[1];
                likeStatusUpdateWhereArgs[0] = values.getAsString("message_id");

                RVDB.getInstance().updateTable(
                        "messages",
                        values,
                        likeStatusUpdateWhereClause,
                        likeStatusUpdateWhereArgs,
                        new Batcher.DBCompletion() {
                            @Override
                            public void run(long rowId, int resultCode) {
                                notifyChangeIfNotBulkImport(
                                        Uri.withAppendedPath(CONTENT_MESSAGE_UPDATE_URI, likeMessageId)
                                );
                            }

                            @Override
                            public void exception(long rowId, String exceptionText) {
                            }
                        }
                );
                break;
            // After a successful write it posts a hidden event for the thread before notifying the
            // message URI.
            case HIDDEN:
                final String hiddenMessageId = values.getAsString("message_id");
                final String hiddenThreadId = values.getAsString("thread_id");

                String hideStatusUpdateWhereClause = "message_id = ?";
                String hideStatusUpdateWhereArgs[] = new String[1];
                hideStatusUpdateWhereArgs[0] = values.getAsString("message_id");

                RVDB.getInstance().updateTable(
                        "messages",
                        values,
                        hideStatusUpdateWhereClause,
                        hideStatusUpdateWhereArgs,
                        new Batcher.DBCompletion() {
                            @Override
                            public void run(long rowId, int resultCode) {
                                MessageBroker.postMessage("hidden", hiddenThreadId, true);
                                notifyChangeIfNotBulkImport(
                                        Uri.withAppendedPath(CONTENT_MESSAGE_UPDATE_URI, hiddenMessageId)
                                );
                            }

                            @Override
                            public void exception(long rowId, String exceptionText) {
                            }
                        }
                );
                break;
            // Writes all of values and, on success, notifies only the message's update URI.
            case UN_STAR:
                final String unStarId = values.getAsString("message_id");

                String unStarStatusUpdateWhereClause = "message_id = ?";
                String unStarStatusUpdateWhereArgs[] = new String[1];
                unStarStatusUpdateWhereArgs[0] = values.getAsString("message_id");

                RVDB.getInstance().updateTable(
                        "messages",
                        values,
                        unStarStatusUpdateWhereClause,
                        unStarStatusUpdateWhereArgs,
                        new Batcher.DBCompletion() {
                            @Override
                            public void run(long rowId, int resultCode) {
                                notifyChangeIfNotBulkImport(
                                        Uri.withAppendedPath(CONTENT_MESSAGE_UPDATE_URI, unStarId)
                                );
                            }

                            @Override
                            public void exception(long rowId, String exceptionText) {
                            }
                        }
                );
                break;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the message/<id> pattern is accepted, and the id segment only selects this branch.
        // The rows removed are those matching selection and selectionArgs, and a null selection
        // removes every row, as SQLiteDatabase.delete does.
        switch (uriMatcher.match(uri)) {
            case MATCH_MESSAGE_BY_ID: {
                int logLevel = Debug.MessageContentProvider.logLevel;
                int del = RVDB.getInstance().getSQLiteDb().delete("messages", selection, selectionArgs);

                // Notifies the URI exactly as passed in, unless a bulk import is active.
                notifyChangeIfNotBulkImport(uri);
                return del;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Sets the toa key inside the tags JSON to toa as a decimal string, keeping the other keys.
     * With null tags and toa 1500, tags becomes {"toa":"1500"}. Malformed tags JSON throws
     * JSONException, which is caught, leaving values unchanged.
     */
    public void insertTOA(ContentValues contentValues, long toa) {
        String tags = contentValues.getAsString("tags");
        JSONObject tagsJSON = null;
        try {
            if (tags == null)
                tagsJSON = new JSONObject();
            else
                tagsJSON = new JSONObject(tags);
            tagsJSON.put("toa", Long.toString(toa));
            contentValues.put("tags", tagsJSON.toString());
            int logLevel = Debug.MessageContentProvider.logLevel;
        } catch (JSONException e) {
            int logLevel = Debug.MessageContentProvider.logLevel;
        }
    }

    /**
     * An inner class, because run needs the provider's context through sendNewMessageBroadcast. It
     * copies the values at construction so the scheduled insert sees a stable snapshot.
     */
    class InsertRunnable implements Runnable {
        ContentValues values = null;

        public InsertRunnable(ContentValues values) {
            this.values = new ContentValues(values);
        }

        @Override
        public void run() {
            int logLevel = Debug.MessageContentProvider.logLevel;

            ConversationDetailCursor conversationDetailCursor = MessageController.getInstance().getConversationDetailCursor();
            // Checked again at run time because the bound cursor may have been replaced or moved
            // to another thread during the delay.
            if (conversationDetailCursor == null || (!conversationDetailCursor.getThreadId().equalsIgnoreCase(values.getAsString("thread_id")))) {
                return;
            }

            conversationDetailCursor.insertOrUpdateCursor(values);
            MessageController.getInstance().markMessageAsIntertedIntoUI(values.getAsString("message_id"));
            // Passes "mem", so this broadcast never starts audio playback; that happens only on
            // the DB path.
            sendNewMessageBroadcast(values.getAsString("thread_id"), values.getAsString("message_id"),values.getAsString("content_type"), "mem");
        }
    }

    /**
     * Static, so it reaches state only through MessageController and ConversationController
     * singletons. It patches one row of the bound cursor and then posts a broadcast that depends
     * on the selection.
     */
    static class UpdateRunnable implements Runnable {
        ContentValues values = null;
        MessageController.SELECTION selection;
        int position;

        public UpdateRunnable(int position, ContentValues values, MessageController.SELECTION selection) {
            this.values = new ContentValues(values);
            this.selection = selection;
            this.position = position;
        }

        @Override
        public void run() {
            String threadId = values.getAsString("thread_id");
            final String messageId = values.getAsString("message_id");

            try {
                ConversationDetailCursor conversationDetailCursor = MessageController.getInstance().getConversationDetailCursor();
                if (conversationDetailCursor != null && conversationDetailCursor.getThreadId().equalsIgnoreCase(threadId)) {
                    // A return value of 0 from updateCursor triggers a conversation-list UI
                    // refresh and an update of that thread's latest message header.
                    if(conversationDetailCursor.updateCursor(position, selection, values) == 0) {

                        LocalBroadcastManager
                                .getInstance(LanvodexApplication.getContext())
                                .sendBroadcast(new Intent("com.norvibex.lanvodex.intent.action.UPDATE_CONVUI"));

                        MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
                        if (messageHeader != null)
                            ConversationController.getInstance().updateLatestMessageHeader(messageHeader, 1);
                    }

                    // Moves the cursor to the row for this message id, so the column reads below
                    // come from that message.
                    boolean moveToPosition = conversationDetailCursor.moveToPosition(conversationDetailCursor.getCursorPositionForMessageId(messageId));

                    boolean shouldBroadcast = false;
                    String fired_from = null;

                    if (selection.equals(MessageController.SELECTION.DURATION)) {
                        if (moveToPosition) {
                            shouldBroadcast = true;
                            // Reads column indexes 21 and 46 by position and stores them as
                            // download_status and replies_to_json, so these reads depend on the
                            // cursor's column order.
                            int downloadStatus = conversationDetailCursor.getInt(21);
                            values.put("download_status", downloadStatus);
                            String repliesArrayTags = conversationDetailCursor.getString(46);
                            values.put("replies_to_json", repliesArrayTags);
                            fired_from = "duration_update";
                        }
                    } else if (selection.equals(MessageController.SELECTION.CONSUMED_STATUS)) {
                        shouldBroadcast = true;
                        fired_from = "consume_update";
                    } else if (selection.equals(MessageController.SELECTION.DOWNLOAD_STATUS)) {
                        // Continues only for a negative status, 1 or 206 on a row that was found.
                        // For example, 206 or -2 post a download update, while 3 returns. Both
                        // returns skip the general broadcast at the end.
                        int download_status = values.getAsInteger("download_status");
                        if ((download_status >= 0 && download_status != 1 && download_status != 206) || !moveToPosition) {
                            return;
                        }
                        String from = (values.containsKey("from")) ? values.getAsString("from") : values.getAsString("sender");
                        DownloadStatus downloadStatus = new DownloadStatus(messageId, threadId, download_status, 100,
                                conversationDetailCursor.getInt(9), from);
                        MessageBroker.postMessage("download update", downloadStatus, threadId, false);
                        return;
                    } else if (selection.equals(MessageController.SELECTION.POST_RESULT)) {
                        shouldBroadcast = true;
                        fired_from = "post_result";
                    } else if (selection.equals(MessageController.SELECTION.REVERSE_GEOCODE)) {
                        shouldBroadcast = true;
                        fired_from = "rev_geo";
                    } else if (selection.equals(MessageController.SELECTION.READ_OR_DELIVERED)) {
                        shouldBroadcast = true;
                        fired_from = "read_or_delivered";
                        // These selections post twice: once under their own name keyed by message
                        // id, and again below under fired_from keyed by thread id.
                        MessageBroker.postMessage("read_or_delivered", values, messageId, false);
                    } else if (selection.equals(MessageController.SELECTION.TRANSCRIPTION_UPDATE)) {
                        shouldBroadcast = true;
                        fired_from = "transcription_update";
                        MessageBroker.postMessage("transcription_update", values, messageId, false);
                    } else if (selection.equals(MessageController.SELECTION.CHAT_SUMMARY_UPDATE)) {
                        shouldBroadcast = true;
                        fired_from = "chat_summary_update";
                        MessageBroker.postMessage("chat_summary_update", values, messageId, false);
                    } else if (selection.equals(MessageController.SELECTION.SUMMARIZATION_UPDATE)) {
                        shouldBroadcast = true;
                        fired_from = "summarization_update";
                        MessageBroker.postMessage("summarization_update", values, messageId, false);
                    } else if (selection.equals(MessageController.SELECTION.TRANSLATION_UPDATE)) {
                        shouldBroadcast = true;
                        fired_from = "translation_update";
                        MessageBroker.postMessage("translation_update", values, messageId, false);
                    } else if (selection.equals(MessageController.SELECTION.LIKE)) {
                        shouldBroadcast = true;
                        fired_from = "like";
                        MessageBroker.postMessage("like", values, messageId, false);
                    } else if (selection.equals(MessageController.SELECTION.HIDDEN)) {
                        shouldBroadcast = true;
                        fired_from = "hidden";

                        MessageBroker.postMessage("hidden", threadId, true);
                    } else {
                        shouldBroadcast = true;
                    }

                    if (shouldBroadcast) {
                        MessageBroker.postMessage(fired_from, values, threadId, true);
                    }
                }
            } catch (Exception e) {
                // Any failure is reported with the ids and stack trace and not rethrown, so one
                // bad update does not stop the handler's looper.
                String statement = String.format("UpdateRunnable: Exception occurred when we attempted to update a message's info. threadId=%s, messageId=%s, exception=%s",
                        threadId, messageId, UtilsTrace.toStackTrace(e));
                ErrorReporter.report(new Exception(statement));
            }
        }
    }
}
