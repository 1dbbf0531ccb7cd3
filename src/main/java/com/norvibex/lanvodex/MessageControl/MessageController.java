/*
 * Routes incoming server, timeline and local message JSON through a singleton. putMessage
 * dispatches each message by content type, either inline or on an executor keyed by that type, to
 * handlers that build MessageHeader objects, update conversations and write rows through the
 * message content provider. During timeline sync, media rows, thread metadata and chat summaries
 * are buffered in static lists and bulk-inserted when a size limit is reached or a main-looper
 * timer fires. Receipts and transcription, translation and summarization updates instead wait in
 * per-type queues until SYNC_TIMELINE_COMPLETE starts flushBatchedEvents. Headers not yet in the
 * database stay in pendingInsertMessages for later receipts, and the bound
 * ConversationDetailCursor takes updates before the database does.
 */
package com.norvibex.lanvodex.MessageControl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.VideoMessagingUtilities;
import com.norvibex.lanvodex.Network.DownloadManager;
import com.norvibex.lanvodex.Network.ImageDownloadManager;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexExecutorService;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.JSONUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.SQLUtils;
import com.norvibex.lanvodex.Utils.UnitTestableUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatManager;
import com.norvibex.lanvodex.LanvodexSignal.UnwrapException;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.PhoneContact;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.SyncController;
import com.norvibex.lanvodex.contacts.TeamsController;
import com.norvibex.lanvodex.login.SSOUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageController implements MessageControllerInterface, NativeMessageObserver {

    static RVLog logger = new RVLog("MessageController");

    /**
     * Extras bundle key for the message source
     */
    private static final String BUNDLE_KEY_SRC = "src";

    /**
     * Extras bundle key for the live flag
     */
    private static final String BUNDLE_KEY_IS_LIVE = "is_live";

    /**
     * Capacity of lastReceivedMediaMessageSet. When a 101st timer entry is inserted, the eldest is
     * evicted, so at most 100 media messages keep their timing data at once.
     */
    private static final int LAST_RECVD_MSG_SET = 100;
    /**
     * Singleton reference. getInstance and destroy are both static synchronized, so creation and
     * teardown are serialized on the class lock. After destroy leaves it null, the next
     * getInstance builds a fresh controller, which registers for sync status again.
     */
    private static volatile MessageController instance;
    private PreferencesCache prefs;
    /**
     * Executor used for deferred DB updates, the per-type replay tasks and sender-key
     * regeneration; flushBatchedEvents also blocks on tasks it submits here.
     */
    private LanvodexExecutorService service;

    /**
     * Holds the whole last AB_SWITCHES message as received; each new one replaces it.
     */
    private JSONObject abSwitches;


    /**
     * Ids of incoming messages in the bound conversation that should be animated
     */
    private final HashSet<String> animateLatestIncomingMessageIdSet = new HashSet<>();

    /**
     * Thread, id and timestamp of the header most recently put into pendingInsertMessages by the
     * media, chat summary, GHO and audio update paths. removeFromPendingInsertMessages clears it
     * only when the removed id matches, so a finishing older insert does not erase a newer marker.
     */
    private ThreadMsgTimestamp latestPendingMessageIdAndTimestamp;

    /**
     * Handler on the main looper. updateDBAndMemoryIfNeeded uses it to retry a failed
     * content-provider update once, 200 ms later.
     */
    private Handler uiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());

    /**
     * Stuff to track milestones over the course of timeline
     */
    private volatile ConversationDetailCursor cdlCursor;
    /**
     * High water mark in the units returned by getHighWaterMarkFromIncomingMessage. The value -1
     * means not yet loaded, which makes retrieveHighWaterMark read the misc table once.
     * updateHighWaterMark raises it but persists it only after the timeline is complete.
     */
    private volatile long highWaterMark = -1;
    /**
     * Mirrors the last value passed to setTimelineComplete. While it is false,
     * retrieveHighWaterMark prefers a stored progress mark and updateHighWaterMark changes only
     * the in-memory mark.
     */
    private volatile boolean timelineComplete = false;

    // Timeline progress mark (persists across app restarts to detect interrupted timelines)
    private volatile long timelineHighWaterMark = -1;
    /**
     * Wall-clock time of the last progress-mark write. Because it starts at 0, the first advancing
     * message in updateTimelineProgress is written at once: the elapsed time is far beyond the
     * 3000 ms interval.
     */
    private volatile long lastTimelineProgressWriteTime = 0;
    /**
     * Counts advancing timestamps since the last write. Reaching
     * TIMELINE_PROGRESS_WRITE_MESSAGE_COUNT forces a write even inside the time interval.
     */
    private volatile int timelineMessagesSinceLastWrite = 0;
    private static final long TIMELINE_PROGRESS_WRITE_INTERVAL_MS = 3000; // Write every 3 seconds
    private static final int TIMELINE_PROGRESS_WRITE_MESSAGE_COUNT = 100; // Or every 100 messages

    // Batch insertion optimization for GHO messages during timeline sync
    private static final int TIMELINE_BATCH_SIZE = 1000;
    private static final int TIMELINE_BATCH_DELAY_MS = 100;
    /**
     * Delay after the first buffered timeline row before the timer flushes all timeline buffers,
     * even if fewer than TIMELINE_BATCH_SIZE rows have arrived.
     */
    private static final int TIMELINE_FLUSH_TIMEOUT_MS = 2000;
    /**
     * Static, so every controller instance shares this buffer and destroy does not clear it. It is
     * guarded by timelineInsertLock, and processMediaTimelineBatch copies and clears it under that
     * lock before the bulk insert.
     */
    private static final List<ContentValues> pendingTimelineInserts = new ArrayList<>();
    private static final Object timelineInsertLock = new Object();
    /**
     * Timer handlers are bound to the main looper, so a timeout-triggered flush performs its bulk
     * insert on the main thread.
     */
    private static Handler timelineFlushHandler = new Handler(Looper.getMainLooper());
    /**
     * Currently scheduled timeout runnable, or null. It is replaced each time a new batch starts
     * and cleared by flushTimelineInserts.
     */
    private static Runnable timelineFlushRunnable = null;

    // ThreadMeta batch insertion optimization
    private static final int THREAD_META_BATCH_SIZE = 100;
    private static final int THREAD_META_FLUSH_TIMEOUT_MS = 1000;
    /**
     * Raw THREAD_META JSON buffered during timeline sync. It is turned into conversations rows
     * only when processThreadMetaTimelineBatch runs: after 100 messages, or
     * THREAD_META_FLUSH_TIMEOUT_MS after the first message of a batch.
     */
    private static final List<JSONObject> pendingThreadMetaInserts = new ArrayList<>();
    private static final Object threadMetaInsertLock = new Object();
    private static Handler threadMetaFlushHandler = new Handler(Looper.getMainLooper());
    private static Runnable threadMetaFlushRunnable = null;

    // Chat summary batch insertion optimization
    private static final int CHAT_SUMMARY_BATCH_SIZE = 50;
    private static final int CHAT_SUMMARY_FLUSH_TIMEOUT_MS = 1000;
    /**
     * CHAT_SUMMARY_UPDATE rows from the timeline. They are flushed at 50 rows, or one second after
     * the first row, into the same GHO message URI that media rows use.
     */
    private static final List<ContentValues> pendingChatSummaryInserts = new ArrayList<>();
    private static final Object chatSummaryInsertLock = new Object();
    private static final Handler chatSummaryFlushHandler = new Handler(Looper.getMainLooper());
    private static Runnable chatSummaryFlushRunnable = null;

    // Bulk message insertion optimization for GHO messages
    private static final int BULK_INSERT_BATCH_SIZE = 100;
    private static final int BULK_INSERT_FLUSH_TIMEOUT_MS = 1000;
    private static final List<ContentValues> pendingBulkInserts = new ArrayList<>();
    private static final Object bulkInsertLock = new Object();
    private static final Handler bulkInsertFlushHandler = new Handler(Looper.getMainLooper());
    private static Runnable bulkInsertFlushRunnable = null;

    /**
     * Just an internal structure to hold last x received messages timer structure
     */
    private LinkedHashMap<String, MessageTimerStruct> lastReceivedMediaMessageSet =
            new LinkedHashMap<String, MessageTimerStruct>(LAST_RECVD_MSG_SET + 1) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, MessageTimerStruct> eldest) {
                    // Evicts the oldest insertion once the size exceeds 100. Example: inserting id
                    // number 101 drops id number 1, and later timing lookups for id 1 return ' NF
                    // @ ' plus the current time.
                    return size() > LAST_RECVD_MSG_SET;
                }

            };
    /**
     * A workaround to avoid processing read/delivery receipts before the original audio file comes on
     */
    private HashMap<String, Double> pendingReadersAndTimes = new HashMap<String, Double>();
    /**
     * Delivery receipts that arrived before their message, keyed by message id;
     * pendingRecipientIds holds the matching sender. Only the first receipt per id is kept.
     * putMediaMessage or handleGHO consume both maps together when the message appears.
     */
    private HashMap<String, Double> pendingRecipientsAndTimes = new HashMap<String, Double>();
    /**
     * Sender of each parked read receipt, kept in step with pendingReadersAndTimes. handleGHO and
     * putMediaMessage remove the two entries together.
     */
    private HashMap<String, String> pendingReaderIds = new HashMap<String, String>();
    private HashMap<String, String> pendingRecipientIds = new HashMap<String, String>();

    /**
     * Messages that have come from the server but are not yet inserted into the DB
     */
    private ConcurrentHashMap<String, MessageHeader> pendingInsertMessages = new ConcurrentHashMap<String, MessageHeader>();

    /**
     * Headers that the source 3 replay cached in pendingInsertMessages
     */
    private ConcurrentHashMap<String, MessageHeader> replayCachedHeaders = new ConcurrentHashMap<String, MessageHeader>();

    /**
     * Receipts and update messages held while the timeline is incomplete, one bounded queue per
     * content type, each starting at 2048 slots. flushBatchedEvents removes each queue and replays
     * its contents.
     */
    private ConcurrentHashMap<MessageHeader.CONTENT_TYPES, LinkedBlockingQueue<JSONObject>> timeLineObjBufferMap = new ConcurrentHashMap<MessageHeader.CONTENT_TYPES, LinkedBlockingQueue<JSONObject>>();


    /**
     * Registers for 'syncing status' broadcasts so that handleMessage can start the buffered-event
     * replay once the timeline finishes.
     */
    private MessageController() {
        this.prefs = LanvodexApplication.getInstance().getPreferences();
        this.service = LanvodexApplication.getInstance().getInternalService();

        MessageBroker.registerObserverForNativeMessage(this, "syncing status", true);
    }

    /**
     * Creates the controller lazily on first use. Because the method is synchronized on the class,
     * concurrent first calls still get a single instance.
     */
    public static synchronized MessageController getInstance() {
        if (instance == null) {
            instance = new MessageController();
        }
        return instance;
    }


    /**
     * Returns either the ConversationDetailCursor itself or the one directly inside a
     * CursorWrapper. A cursor wrapped more than one level deep, or a null argument, yields null.
     */
    public static ConversationDetailCursor getWrappedConversationDetailCursor(Cursor cursor) {
        ConversationDetailCursor cdlCursor;
        if (cursor instanceof ConversationDetailCursor) {
            cdlCursor = (ConversationDetailCursor) cursor;
        }
        else if ((cursor instanceof CursorWrapper) &&
                (((CursorWrapper) cursor).getWrappedCursor() instanceof ConversationDetailCursor)) {
            cdlCursor = (ConversationDetailCursor) ((CursorWrapper) cursor).getWrappedCursor();
        }
        else {
            return null;
        }
        return cdlCursor;
    }

    /**
     * Builds the common post body: a fresh message id, the current user as sender and the current
     * time in seconds as a string. SneakyThrows rethrows a JSONException from put without a
     * checked declaration.
     */
    @SneakyThrows
    public static JSONObject newMessagePostBody(String threadId, String subject) {
        JSONObject body = new JSONObject();
        String fromUserName = SessionManager.getInstance().getUserId();
        body.put("message_id", Utils.generateMessagingId());
        body.put("thread_id", threadId);
        body.put("subject", subject);
        body.put("from", fromUserName);
        body.put("create_time", Utils.getNowSecsAsString());
        return body;
    }

    /**
     * Clears the animation set and the pending-insert map before dropping the singleton. The
     * static timeline buffers and their timers are not touched, so rows buffered earlier remain
     * and a pending timer can still flush them.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            if (instance != null && instance.animateLatestIncomingMessageIdSet != null) {
                instance.animateLatestIncomingMessageIdSet.clear();
            }
            instance.pendingInsertMessages.clear();
            instance = null;
        }
    }

    /**
     * Returns JSONObject body to post a new text message into given thread
     */
    @SneakyThrows
    public static JSONObject newMessagePostBodyForThread(String threadId, String textMessage) {
        // Starts from the thread body, with the subject taken from the known conversation, then
        // adds TEXT as content type and the text as body.
        JSONObject msg = newMessagePostBodyForThread(threadId);
        msg.put("content_type", MessageHeader.CONTENT_TYPES.TEXT.toString());
        msg.put("body", textMessage);
        return msg;
    }

    /**
     * Returns JSONObject body to post a new message into given thread
     */
    public static JSONObject newMessagePostBodyForThread(String threadId) {

        // An unknown thread yields an empty subject rather than a failure.
        Conversation threadMeta = ConversationController.getInstance()
                .getConversationWithThreadId(threadId);

        String subject = (threadMeta != null) ?
                threadMeta.getSubject()
                : "";

        return newMessagePostBody(threadId, subject);
    }

    public static MessageHeader createMessageHeader(Cursor cursor) {
        return new MessageHeader(cursor);
    }


    /**
     * Runs the replay off the caller's thread because flushBatchedEvents blocks until every
     * per-type replay task finishes.
     */
    private void submitJobToFlushBatchedEvents() {
        service.submit(this::flushBatchedEvents);
    }

    @Override
    public void handleMessage(String messageType, Object message) {
        // Only the timeline-complete status acts here. The observer then unregisters itself, so
        // the replay runs once per controller instance.
        if (messageType.equals("syncing status")
                && (SyncController.SyncFlags) message == SyncController.SyncFlags.SYNC_TIMELINE_COMPLETE) {
            submitJobToFlushBatchedEvents();
            MessageBroker.registerObserverForNativeMessage(this, "syncing status", false);
        }
    }

    @Override
    public MessageHeader putMessage(JSONObject msg, boolean isLive, int src, boolean processImmediately) {
        // Private-chat thread metadata and ratcheted messages go to PrivateGroupChatManager before
        // any dispatch and return null, so callers get no header for them.
        if (LanvodexEncryptionCode.isPrivateChatThreadMeta(msg)) {
            PrivateGroupChatManager.getInstance().createPrivateThreadMetaMessage(msg, isLive, src);
            return null;
        }
        else if (LanvodexEncryptionCode.hasRatchet(msg)) {
            PrivateGroupChatManager.getInstance().createPrivateMediaMessage(msg, isLive, src);
            return null;
        }

        // Immediate mode runs the handler on the caller's thread and returns its header. The
        // thread-pool stage is stamped with a wait time of zero.
        if (processImmediately) {
            //Update the queue time for the message
            instance.markMessageAsExecutedinThreadPool(msg.optString("message_id"), 0);
            return putMessage(msg, isLive, src);
        }

        // src and isLive travel to the dispatcher in a Bundle, which its constructor reads back.
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_SRC, src);
        bundle.putBoolean(BUNDLE_KEY_IS_LIVE, isLive);
        String content_type = msg.optString("content_type", MessageHeader.CONTENT_TYPES.UNKNOWN.toString());

        // Dispatching the threads using the Content-Type as static key
        Future<?> future = LanvodexApplication.getInstance().getInternalService().
                processTask(
                        content_type,
                        new MessageControllerDispatcherThread(msg, bundle, this));
        future.isCancelled();
        // Asynchronous dispatch returns null. The header produced later is used only by the
        // dispatcher for audio prefetch.
        return null;
    }

    /**
     * Synchronous switch on content type. Only the media and membership cases (TEXT, AUDIO,
     * FILE_SHARE, IMAGE, VIDEO, chat name or control changes and participant changes) return a
     * header; every other case returns null. Any exception, including a missing content_type, is
     * reported here and null is returned.
     */
    public MessageHeader putMessage(JSONObject msg, boolean isLive, int src) {
        try {
            MessageHeader.CONTENT_TYPES type = MessageHeader.getContentTypeFromString(msg.getString("content_type"));
            // Sequence number, used only to acknowledge DCM and GSK messages to the server.
            String seqNum = msg.optString("seqno");
            int ll = Debug.MessageController.logLevel;
            switch (type) {
                case PUBLIC_PROFILES:
                    JSONArray profiles = msg.optJSONArray("profiles");
                    ProfilesController.getInstance().processPublicProfilesFromTimeline(profiles);
                    break;
                case TEXT:
                case AUDIO: {
                    return putMediaMessage(msg, isLive, src);
                }
                case FILE_SHARE:
                case IMAGE:
                case VIDEO:
                case MODIFY_CHAT_NAME:
                case MODIFY_CONTROLLED_CHAT:
                case ADD_PARTICIPANTS: {
                    return putMediaMessage(msg, isLive, src);
                }
                case REMOVE_PARTICIPANT:
                    return putMediaMessage(msg, isLive, src);
                case THREAD_META: {
                    // THREAD_META passes src on, so timeline copies are batched while live ones
                    // update the conversation immediately.
                    processThreadMetaMessage(msg, src);

                    break;
                }
                case MODIFY_THREAD_META:{
                    JSONObject threadMeta = msg.optJSONObject("thread_meta");
                    ConversationController.getInstance().addThreadMetaData(threadMeta, true, true);
                    break;
                }
                case PROFILE:
                    putProfileMessage(msg);
                    break;
                case CONTACTS:
                    putContactsMessage(msg);
                    break;
                case SETTINGS:
                    putSettingsMessage(msg);
                    break;
                case TEAMS:
                    putTeamsMessage(msg);
                    break;
                case TEAMS_CHANGED: {
                    // A team change notice triggers a re-fetch only when the teams feature is
                    // available; otherwise it is ignored.
                    if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable())
                        TeamsController.getInstance().requestTeams(msg);
                }
                break;
                case START_THREAD:
                    processStartThreadMessage(msg, src);
                    break;
                case USER_SETTINGS:
                    putUserSettingsMessage(msg);
                    break;
                case TRANSLATION_UPDATE:
                    putTranslationUpdate(msg, src);
                    break;
                case SUMMARIZATION_UPDATE:
                    putSummarizeUpdate(msg, src);
                    break;
                case TRANSCRIPTION_UPDATE:
                    putTranscriptionUpdate(msg, src);
                    break;
                case READ_RECEIPT: {
                    putReadOrDeliveryReceiptMessages(msg, true, src);
                    break;
                }
                case DELIVERY_RECEIPT: {
                    putReadOrDeliveryReceiptMessages(msg, false, src);
                    break;
                }
                case LOGOUT_USER: {
                    logoutUser(msg);
                    break;
                }
                case LIKE_RECEIPT: {
                    putLikeReceiptMessages(msg, src);
                    break;
                }
                case MATCH_LIST:
                    putMatchListMessage(msg.optJSONObject("match_list"));
                    break;
                case RECALL_MESSAGES: {
                    processRecallMessages(msg, src);
                    break;
                }
                case DELETE_MESSAGES:
                    putDeleteMessages(msg);
                    break;
                case CONSUME_MESSAGES:
                    putConsumeMessages(msg);
                    break;
                case AUDIO_UPDATE: {
                    putAudioUpdateMessage(msg, src);
                }
                break;
                case TIMELINE_COMPLETE: {
                    // isComprehensiveResponse compares two timestamps that each default to -1.
                    // Example: leftovers 1700 and expiry 1600 give true, and a message with
                    // neither field gives -1 >= -1, also true. The result only appears in the
                    // reported text.
                    String threadId = msg.optString("thread_id");
                    double leftoversTime = msg.optDouble("leftovers_time", -1);
                    double leftoversExpiryTime = msg.optDouble("messages_expire_ts", -1);
                    boolean isComprehensiveResponse = leftoversTime >= leftoversExpiryTime;
                    ConversationController.getInstance().storeLeftoversTimeForConversation(threadId, leftoversTime);
                    // Broadcasting SYNC_TIMELINE_COMPLETE is what reaches handleMessage and starts
                    // flushBatchedEvents.
                    MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_TIMELINE_COMPLETE, true);
                    ErrorReporter.timelineCompleted(
                            "putMessage::TIMELINE_COMPLETE "
                                    + String.valueOf(isComprehensiveResponse));
                }
                break;
                case ALERT: {
                    ll = Debug.MessageController.logLevel;
                }
                break;
                case AB_SWITCHES: {
                    setABSwitches(msg);
                }
                break;
                case ACCOUNT_UPGRADE: {
                    LanvodexApplication.getInstance().getFeatureManager().processFeatureList(msg);
                }
                break;
                case DCM: {
                    // DCM content is processed only for E2E-enabled users, but the sequence number
                    // is acknowledged in either case.
                    if (LanvodexApplication.getInstance().isE2EEnabledForLanvodexUser()) {
                        LanvodexEncryptionCode.getInstance().handleIncomingDCM(msg);
                    }
                    if (StringUtils.isNotEmpty(seqNum)) {
                        SessionManager.getInstance().sendAckToServer(seqNum);
                    }
                }
                break;
                case GSK: {
                    // Group sender keys are handled regardless of the E2E flag, then acknowledged
                    // when a sequence number is present.
                    LanvodexEncryptionCode.getInstance().handleIncomingGroupSenderKey(msg);
                    if (StringUtils.isNotEmpty(seqNum)) {
                        SessionManager.getInstance().sendAckToServer(seqNum);
                    }
                }
                break;
                case BANNER:
                    putBannerMessage(msg);
                    break;
                case PRE_KEY_COUNT: {
                    LanvodexEncryptionCode.getInstance().processPrekeyCountMessage(msg);
                }
                break;
                case CHAT_SUMMARY_UPDATE: {
                    putChatSummaryUpdate(msg, src);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return null;
    }

    /**
     * Chat summary messages are marked consumed before any insert. Timeline copies go to the
     * chat-summary batch and only update the conversation's arrival time. Live copies follow the
     * media path in order: pending map, latest marker, conversation update, row insert, then
     * notification.
     */
    private MessageHeader putChatSummaryUpdate(JSONObject msg, int src) throws JSONException {
        int ll = Debug.MessageController.logLevel;
        MessageHeader.CONTENT_TYPES chatSummaryUpdateSubtype =
                MessageHeader.getContentTypeFromString(msg.optString("sub_content_type"));

        MessageHeader mh = new MessageHeader(msg);
        String messageId = mh.getMessageId();
        String threadId = mh.getThreadId();
        msg.put("consumed", true);

        if (src == SessionManager.SOURCE_FROM_TIMELINE) {
            // The batching is to improve the performance during GHO from timelines
            handleChatSummaryTimelineBulkInsert(mh, msg, src);
            ConversationController.getInstance().noteMessageArrived(threadId, mh.getTimestamp());
            return mh;
        }

        pendingInsertMessages.put(messageId, mh);
        latestPendingMessageIdAndTimestamp = new ThreadMsgTimestamp(
                threadId, messageId, mh.getTimestamp());

        //Update the conversation before inserting the message
        ConversationController.getInstance().updateLatestMessageHeader(mh, src);

        insertOrUpdateCursor(mh, msg, src);
        LocalNotificationManager.getInstance().generateNotification(mh);

        return mh;
    }

    /**
     * If SSOUtils reports that the last login used the SSO method it checks, an analytics event is
     * tracked before the session manager logs out.
     */
    private void logoutUser(@NonNull JSONObject msg) {
        if (SSOUtils.INSTANCE.isLastLoginMethodOktaSSO()) {
            LanvodexApplication.getInstance().trackMixPanelEvent(
                    "/okta_logout_updates", new JSONObject());
        }
        SessionManager.getInstance().logoutUser();
    }

    /**
     * Parses posted_time through the helper and raises the mark only when the result is nonzero
     * and higher. Example: with a mark of 500, a message at 700 sets 700 and one at 400 is
     * ignored. The misc table is written only once the timeline is complete.
     */
    public void updateHighWaterMark(JSONObject mediaMsg) {
        if (mediaMsg.has("posted_time")) {
            long posted_time = UnitTestableUtils.Companion.getHighWaterMarkFromIncomingMessage(
                    mediaMsg.optString("posted_time"), logger);
            if (posted_time != 0 && posted_time > highWaterMark) {
                highWaterMark = posted_time;
                if (timelineComplete) storeHighWaterMark(posted_time);
            }
        }
    }

    /**
     * Shortcut that treats the metadata as coming from the network, so it is applied at once
     * rather than batched.
     */
    private void processThreadMetaMessage(JSONObject msg){
        processThreadMetaMessage(msg, SessionManager.SOURCE_FROM_NETWORK);
    }

    @SneakyThrows
    private void processThreadMetaMessage(JSONObject msg, int src) {
        if(src== SessionManager.SOURCE_FROM_TIMELINE){
            handleThreadMetaTimelineBulkInsert(msg);
        }
        else{
            if(Utils.isPrivateChat(msg.optString("thread_id"))){
                JSONArray recipients = msg.optJSONArray("recipients");
                if (recipients != null) {
                    for (int i = 0; i < recipients.length(); i++) {
                        String userId = recipients.getString(i);
                        ProfilesController.getInstance().getProfileForUserId(userId, true);
                    }
                }
            }
            else {
                JSONArray filteredRecipients = filterOutTeamIds(msg.optJSONArray("recipients"));
                Utils.fetchMissingParticipantProfiles(filteredRecipients);
            }

            ConversationController.getInstance().addThreadMetaData(msg, true, true);
        }
    }

    /**
     * Adds the message under the lock. The first entry of a batch starts the one-second timer, and
     * the 100th flushes at once. Example: 99 entries wait for the timer; the 100th calls
     * processThreadMetaTimelineBatch while the lock is still held, which the reentrant monitor
     * allows.
     */
    private void handleThreadMetaTimelineBulkInsert(JSONObject msg) {
        try {
            synchronized (threadMetaInsertLock) {
                pendingThreadMetaInserts.add(msg);

                if (pendingThreadMetaInserts.size() == 1) {
                    scheduleThreadMetaFlushTimeout();
                }

                if (pendingThreadMetaInserts.size() >= THREAD_META_BATCH_SIZE) {
                    processThreadMetaTimelineBatch();
                }
            }
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Copies and clears the buffer under the lock. For each message it fetches profiles, builds a
     * conversations row and lets ConversationController apply the metadata. All rows go in one
     * bulk insert whose callbacks do nothing. A message without thread_id gets no row but is still
     * passed to addThreadMetaData.
     */
    private void processThreadMetaTimelineBatch() {
        List<JSONObject> batch;
        synchronized (threadMetaInsertLock) {
            if (pendingThreadMetaInserts.isEmpty()) return;
            batch = new ArrayList<>(pendingThreadMetaInserts);
            pendingThreadMetaInserts.clear();
        }
        if (batch.isEmpty()) return;
        try {
            List<ContentValues> contentValuesList = new ArrayList<>();
            for (JSONObject msg : batch) {
                if(Utils.isPrivateChat(msg.optString("thread_id"))){
                    JSONArray recipients = msg.optJSONArray("recipients");
                    if (recipients != null) {
                        for (int i = 0; i < recipients.length(); i++) {
                            String userId = recipients.getString(i);
                            ProfilesController.getInstance().getProfileForUserId(userId, true);
                        }
                    }
                }
                else {
                    JSONArray filteredRecipients = filterOutTeamIds(msg.optJSONArray("recipients"));
                    Utils.fetchMissingParticipantProfiles(filteredRecipients);
                }
                ContentValues cv = createThreadMetaContentValues(msg);
                if (cv != null) {
                    contentValuesList.add(cv);
                }
                // A failure for one conversation is ignored so the rest of the batch is still
                // inserted.
                try {
                    ConversationController.getInstance().addThreadMetaData(msg, false, true);
                } catch (Exception e) {
                }
            }
            if (!contentValuesList.isEmpty()) {
                RVDB.getInstance().bulkInsertIntoTable("conversations", contentValuesList, new Batcher.DBCompletion() {
                    @Override
                    public void run(long id, int count) {
                    }

                    @Override
                    public void exception(long id, String e) {
                    }
                });
            }
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
    }


    /**
     * Replaces any pending timer with a new one. The runnable calls flushTimelineInserts, so when
     * it fires the media and chat-summary buffers are flushed along with thread metadata.
     */
    private void scheduleThreadMetaFlushTimeout() {
        if (threadMetaFlushRunnable != null) {
            threadMetaFlushHandler.removeCallbacks(threadMetaFlushRunnable);
        }
        threadMetaFlushRunnable = new Runnable() {
            @Override
            public void run() {
                flushTimelineInserts();
            }
        };
        threadMetaFlushHandler.postDelayed(threadMetaFlushRunnable, THREAD_META_FLUSH_TIMEOUT_MS);
    }


    /**
     * Drops ids ending in _biz_team. Example: [u1, sales_biz_team] becomes [u1]. A list with only
     * team ids yields null rather than an empty array, and a JSON error returns the input
     * unchanged.
     */
    private JSONArray filterOutTeamIds(JSONArray recipients) {
        if (recipients == null) {
            return null;
        }
        try {
            JSONArray userList = new JSONArray();
            for (int i = 0; i < recipients.length(); i++) {
                String recipient = recipients.getString(i);
                if (recipient != null && !recipient.endsWith("_biz_team")) {
                    userList.put(recipient);
                }
            }
            return userList.length() > 0 ? userList : null;
        } catch (JSONException e) {
            return recipients;
        }
    }

    /**
     * Maps thread metadata to a conversations row. The subject comes from title, with subject as
     * fallback; the creator is also stored as admins; controlled_chat becomes 0 or 1; groups
     * become a comma string. Private group chats get no participants column. Any exception, such
     * as a missing thread_id, yields null.
     */
    private ContentValues createThreadMetaContentValues(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            String threadId = jsonObject.getString("thread_id");
            JSONArray participants = Utils.isPrivateGroupChat(threadId) ? null : jsonObject.optJSONArray("recipients");
            JSONArray teamIds = jsonObject.optJSONArray("groups");
            String subject = jsonObject.optString("title");
            String creator = jsonObject.optString("creator");
            boolean isAdminControlled = jsonObject.optBoolean("controlled_chat",false);
            int controlledChat = isAdminControlled ? 1: 0;
            String participantTeams = (teamIds != null) ? Utils.JSONArrayToCommaString(teamIds) : null;
            StringBuilder participantsList = new StringBuilder();
            if (participants != null) {
                participantsList.append(Utils.JSONArrayToCommaString(participants));
            }

            // rcvr_can_encrypt becomes true only for a private hotline created by the current user
            // in which some other participant's profile reports canEncrypt. The first such profile
            // ends the search.
            boolean rcvr_can_encrypt = false;
            if (Utils.isPrivateHotLine(threadId) && participants != null) {
                String myUserId = SessionManager.getInstance().getUserId();
                if (StringUtils.equals(myUserId, creator)) {
                    for (int i = 0; i < participants.length(); ++i) {
                        String rcvrId = participants.getString(i);
                        if (!rcvrId.equals(myUserId)) {
                            Profile profileForUserId = ProfilesController.getInstance().getProfileForUserId(rcvrId, false);
                            if (profileForUserId != null && profileForUserId.canEncrypt()) {
                                rcvr_can_encrypt = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(subject)) {
                subject = jsonObject.optString("subject");
            }

            ContentValues cv = new ContentValues();
            cv.put("thread_id", threadId);
            cv.put("creator", creator);
            if(!TextUtils.isEmpty(creator)){
                cv.put("admins", creator);
            }
            cv.put("admincontrol", controlledChat);
            cv.put("teams", participantTeams);
            if(!Utils.isPrivateGroupChat(threadId)){
                cv.put("participants", participantsList.toString());
            }
            if (subject != null && !subject.isEmpty()) {
                cv.put("subject", subject);
            }
            cv.put("rcvr_can_encrypt", rcvr_can_encrypt);
            return cv;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posts SYNC_TEAMS_UNCHANGED first, then SYNC_TEAMS_COMPLETE only after a non-empty teams
     * object has been processed. An empty object or a JSON error leaves UNCHANGED as the last
     * status posted.
     */
    private void putTeamsMessage(JSONObject msg) {
        try {
            SyncController.SyncFlags flag = SyncController.SyncFlags.SYNC_TEAMS_UNCHANGED;
            MessageBroker.postMessage("syncing status", flag, true);

            JSONObject teamIds = msg.getJSONObject("teams");
            if (teamIds.length() == 0) {
                int ll = Debug.MessageController.logLevel;
                flag = SyncController.SyncFlags.SYNC_TEAMS_UNCHANGED;
                MessageBroker.postMessage("syncing status", flag, true);

                return;
            }
            TeamsController.getInstance().processTeams(msg, false);
            MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_TEAMS_COMPLETE, true);
        } catch (JSONException e) {
            int ll = Debug.MessageController.logLevel;
            SyncController.SyncFlags flag = SyncController.SyncFlags.SYNC_TEAMS_UNCHANGED;
            MessageBroker.postMessage("syncing status", flag, true);
        }

    }

    /**
     * An empty contacts object or a JSON error posts SYNC_CONTACTS_UNCHANGED; otherwise the list
     * is stored and SYNC_CONTACTS_COMPLETE is posted.
     */
    private void putContactsMessage(JSONObject msg) {
        try {
            JSONObject contactsListArray = msg.getJSONObject("contacts");

            if (contactsListArray.length() == 0) {
                int ll = Debug.MessageController.logLevel;
                MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_CONTACTS_UNCHANGED, true);
                return;
            }
            ContactsController.getInstance().putContactsList(contactsListArray, false);
            MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_CONTACTS_COMPLETE, true);
        } catch (JSONException e) {
            int ll = Debug.MessageController.logLevel;
            MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_CONTACTS_UNCHANGED, true);
        }

    }

    /**
     * For each recalled id with a known header, this marks the meta hidden with recall details and
     * an expiry of now, completes a recall this device started, removes video data, and writes the
     * meta with consumed=1 under the HIDDEN selection. Ids without a header are skipped. The
     * preview is then regenerated if anything changed, and notifications are cancelled for every
     * listed id.
     */
    private void processRecallMessages(JSONObject recallMessage, int src) {
        boolean modificationState = false;
        JSONArray recallMessageIds = recallMessage.optJSONArray("message_ids");
        String from = recallMessage.optString("from");
        String threadId = recallMessage.optString("thread_id");
        RecallOperationStateManager recallOpState = RecallOperationStateManager.getInstance();

        if (recallMessageIds != null) {
            int len = recallMessageIds.length();
            for (int i = 0; i < len; i++) {
                String iMessageId = recallMessageIds.optString(i);
                MessageHeader msgHeader = messageHeaderForMessageId(iMessageId);
                if (msgHeader == null) continue;
                MessageMeta meta = msgHeader.getMeta();
                meta.setRecallJSON(recallMessage);
                meta.setMessageId(iMessageId);
                meta.setHidden(true);
                meta.setThreadId(threadId);
                meta.setRecallUserId(from);
                meta.setMessageExpiryTimeStamp(System.currentTimeMillis());

                //update recall_operation_state db & in-memory
                RecallOperationState msgRecallOpState = recallOpState.getRecallOperationState(iMessageId);
                // A recall state of IN_PROGRESS means this device issued the recall, so its state
                // is set to SUCCESS here.
                boolean isMsgInitiator = msgRecallOpState == RecallOperationState.IN_PROGRESS;

                if (isMsgInitiator) {
                    //mark msg recall as complete success
                    recallOpState.setRecallOperationState(iMessageId, RecallOperationState.SUCCESS);
                }

                //cancel video downloads and delete video files if previously downloaded
                if (MessageHeader.CONTENT_TYPES.VIDEO.equals(msgHeader.getType())) {
                    VideoMessagingUtilities videoManager = BasicMessagingDefaultImpl.getInstance();
                    boolean isVideoFileDownloading = videoManager.isVideoFileDownloading(iMessageId);
                    // A video download in progress is cancelled; otherwise any stored file for the
                    // message is deleted.
                    if (isVideoFileDownloading) {
                        videoManager.cancelDownload(iMessageId);
                    } else {
                        //delete file if previously downloaded
                        videoManager.deleteVideoMessage(iMessageId);
                    }
                }

                //update recallJson in database
                ContentValues newMessage = new ContentValues();
                // Meta fields are serialized as if they came from the network, but the update is
                // routed with the caller's src.
                insertMessageMetaContentValues(newMessage, meta, SessionManager.SOURCE_FROM_NETWORK);
                newMessage.put("consumed", 1);
                updateDBAndMemoryIfNeeded(meta.getThreadId(), newMessage, SELECTION.HIDDEN, src, false);

                modificationState = true;
            }
        }

        /**
         * Update conversation description for all recalled messageIds
         */
        if (modificationState && !TextUtils.isEmpty(threadId)) {
            try {
                Conversation threadMeta = ConversationController.getInstance()
                        .getConversationWithThreadId(threadId);
                if (threadMeta != null) {
                    String firstName = ProfilesController.getInstance().getFirstNameForUser(from);

                    MessageHeader.CONTENT_TYPES recallMessageType = MessageHeader.CONTENT_TYPES.RECALL_MESSAGES;
                    // The preview is built as a RECALL_MESSAGES entry using the recaller's first
                    // name. Failures are swallowed so that cancelling notifications still runs.
                    threadMeta.setPreview(ConversationController.generatePreview(recallMessageType, recallMessageType, null, null, threadMeta, LanvodexApplication.getContext(), firstName, false).toString());
                }
            } catch (Exception e) {

            }
        }

        /**
         * Cancel local notifications for the recalled messages
         */
        if (!TextUtils.isEmpty(threadId) && recallMessageIds != null) {
            try {
                for (int i = 0; i < recallMessageIds.length(); i++) {
                    String messageId = recallMessageIds.optString(i);
                    if (!TextUtils.isEmpty(messageId)) {
                        LocalNotificationManager.getInstance().cancelNotifIfMessageVisible(threadId,messageId);
                    }
                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * Applies read_times or delivery_times, a map of message id to time, from one sender. While
     * the timeline is incomplete, the whole receipt is queued by content type for
     * flushBatchedEvents. A receipt for an unknown message is parked until the message arrives; a
     * known one updates the meta and is written under READ_OR_DELIVERED.
     */
    private void putReadOrDeliveryReceiptMessages(JSONObject msg, boolean isRead, int src) {

        // First make sure we're done receiving all timeline messages
        if (!SyncController.getInstance().isTimelineComplete()) {
            MessageHeader.CONTENT_TYPES CONTENT_TYPE = MessageHeader.getContentTypeFromString(msg.optString("content_type"));
            insertIntotimelineObjectBucket(CONTENT_TYPE, msg);
            return;
        }
        int ll = Debug.MessageController.logLevel;
        String key = isRead ? "read_times" : "delivery_times";
        try {
            JSONObject readTimes = msg.getJSONObject(key);
            Iterator<String> it = readTimes.keys();
            HashMap<String, Double> pending = (isRead) ? pendingReadersAndTimes
                    : pendingRecipientsAndTimes;

            while (it.hasNext()) {
                String aMessageId = it.next();
                Double aTime = readTimes.getDouble(aMessageId);
                String aUserId = msg.getString("from");
                MessageHeader mh;
                // During replay the header is also cached in pendingInsertMessages and
                // replayCachedHeaders. Later receipts for the same message in this replay then
                // update the same object and accumulate readers. flushBatchedEvents releases these
                // entries when the replay ends.
                if (src == SessionManager.SOURCE_FROM_TIMELINE) {
                    mh = pendingInsertMessages.get(aMessageId);
                    if (mh == null) {
                        mh = messageHeaderForMessageId(aMessageId);
                        if (aMessageId != null && mh != null) {
                            pendingInsertMessages.put(aMessageId, mh);
                            replayCachedHeaders.put(aMessageId, mh);
                        }
                    }
                }
                else {
                    mh = messageHeaderForMessageId(aMessageId);
                    if (mh == null) {
                        mh = messageHeaderForMessageIdFromPersistentStorage(aMessageId);
                    }
                }
                if (mh == null) {
                    // Only the first parked receipt per message is kept. Example: reads from u1 at
                    // 10.0 and then from u2 at 12.0 for an unseen message leave only u1 at 10.0 to
                    // apply when it arrives.
                    if (pending.containsKey(aMessageId) == false) {
                        ll = Debug.MessageController.logLevel;
                        pending.put(aMessageId, aTime);
                        (isRead ? pendingReaderIds : pendingRecipientIds).put(aMessageId, aUserId);
                    }
                    else {
                        ll = Debug.MessageController.logLevel;
                    }

                }
                else {
                    MessageMeta meta = mh.getMeta();
                    ll = Debug.MessageController.logLevel;
                    if (isRead) {
                        meta.setRead(true);
                        meta.getReaders().put(aUserId, aTime);
                    }
                    else {
                        meta.setDelivered(true);
                        meta.getDeliveries().put(aUserId, aTime);
                    }
                    ContentValues newMessage = new ContentValues();
                    insertMessageMetaContentValues(newMessage, meta, SessionManager.SOURCE_FROM_NETWORK);
                    // Live receipts may update the visible list through the cursor; replayed ones
                    // write straight to the provider by message id.
                    if (src != SessionManager.SOURCE_FROM_TIMELINE) {
                        updateDBAndMemoryIfNeeded(meta.getThreadId(), newMessage, SELECTION.READ_OR_DELIVERED, SessionManager.SOURCE_FROM_NETWORK, false);
                    }
                    else {
                        updateDB(newMessage, SELECTION.READ_OR_DELIVERED, src);
                    }
                }
            }

        } catch (Exception e) {
            ll = Debug.MessageController.logLevel;
            ErrorReporter.report(new Exception("Exception in putReadOrDeliveryReceiptMessages"));
            ErrorReporter.report(e);

        }

    }

    /**
     * When like is true, adds the sender's like time for each message id in like_times; otherwise
     * removes the sender's like. Messages without a header are skipped and not parked. A missing
     * like_times or from field ends processing in the catch, which drops the error.
     */
    private void putLikeReceiptMessages(JSONObject msg, int src) {
        try {
            boolean like = msg.optBoolean("like");
            JSONObject likeTimes = msg.optJSONObject("like_times");
            Iterator<String> it = likeTimes.keys();
            while (it.hasNext()) {

                String aMessageId = it.next();
                Double aTime = likeTimes.getDouble(aMessageId);
                String aUserId = msg.getString("from");
                MessageHeader mh;
                if (src == SessionManager.SOURCE_FROM_TIMELINE) {
                    mh = pendingInsertMessages.get(aMessageId);
                    if (mh == null) {
                        mh = messageHeaderForMessageId(aMessageId);
                        if (aMessageId != null && mh != null) {
                            pendingInsertMessages.put(aMessageId, mh);
                            replayCachedHeaders.put(aMessageId, mh);
                        }
                    }
                }
                else {
                    mh = messageHeaderForMessageId(aMessageId);
                }

                if (mh != null) {
                    MessageMeta meta = mh.getMeta();
                    int ll = Debug.MessageController.logLevel;
                    if (like)
                        meta.getLikes().put(aUserId, aTime);
                    else
                        meta.getLikes().remove(aUserId);

                    ContentValues newMessage = new ContentValues();
                    insertMessageMetaContentValues(newMessage, meta, SessionManager.SOURCE_FROM_NETWORK);
                    updateDBAndMemoryIfNeeded(meta.getThreadId(), newMessage, SELECTION.LIKE, SessionManager.SOURCE_FROM_NETWORK, false);
                }
            }
        } catch (Exception e) {
            int ll = Debug.MessageController.logLevel;
        }
    }

    /**
     * Queues a message by content type, and each queue starts with 2048 slots. When a queue is
     * full and the reported available memory exceeds 1024 times its size, a queue of twice the
     * size replaces it. Example: 2048 entries need more than 2,097,152 available and yield a
     * 4096-slot queue holding the old entries plus this one. Otherwise the message is dropped and
     * reported.
     */
    private void insertIntotimelineObjectBucket(MessageHeader.CONTENT_TYPES CONTENT_TYPE, JSONObject msg) {
        LinkedBlockingQueue<JSONObject> bucket = timeLineObjBufferMap.get(CONTENT_TYPE);
        if (bucket == null) {
            bucket = new LinkedBlockingQueue<>(2048);
            timeLineObjBufferMap.put(CONTENT_TYPE, bucket);
        }
        LinkedBlockingQueue<JSONObject> currentBucket = bucket;
        if (!bucket.offer(msg)) {
            // increase the size of the queue
            if (Utils.getAvailableMemory() > 1024L * bucket.size()) {
                LinkedBlockingQueue<JSONObject> newBucket = new LinkedBlockingQueue<>(2 * bucket.size());
                bucket.drainTo(newBucket);
                newBucket.add(msg);
                timeLineObjBufferMap.put(CONTENT_TYPE, newBucket);
                currentBucket = newBucket;
            }
            else {
                ErrorReporter.report((new Exception("Queue is full and not able to expand the queue. Dropping the message")));

            }
        }
        // This checks the original queue. After a successful expansion that queue has been
        // drained, so the warning fires only when the message was dropped or when the offer just
        // took the last slot.
        if (bucket.remainingCapacity() <= 0) {
            String s = "Might fail to save " + msg.toString();
            ErrorReporter.report(new Exception(s));
            s = "Message of new bucket " + currentBucket.size();
            ErrorReporter.log(s);
        }
    }

    /**
     * Writes straight to the provider by the refers_to id, using the selection name as the
     * selection argument and bypassing the bound cursor. Provider errors are swallowed.
     */
    private void updateDB(ContentValues newMessage, SELECTION selection, int src) {
        String messageId = newMessage.getAsString("refers_to");
        Uri uri = Uri.withAppendedPath(MessageContentProvider.CONTENT_MESSAGE_URI, messageId);
        try {
            LanvodexApplication.getInstance().getContentResolver().update(uri, newMessage, selection.name(), null);
        } catch (Exception e) {

        }
    }

    /**
     * Flattens the meta into row columns. Readers, deliveries and likes become alternating
     * name,time strings; example: readers {u1: 10.0, u2: 12.5} give 'u1,10.0,u2,12.5'. Readers and
     * deliveries are written only when their flag is set, but likes are always written, possibly
     * as an empty string.
     */
    private void insertMessageMetaContentValues(ContentValues newMessage, MessageMeta meta, int source) {
        Iterator<String> it;
        String messageId = meta.getMessageId();
        newMessage.put("refers_to", messageId);
        newMessage.put("message_id", messageId);
        newMessage.put("thread_id", meta.getThreadId());

        StringBuilder sb = new StringBuilder();
        it = meta.getReaders().keySet().iterator();
        if (meta.isRead()) {

            while (it.hasNext()) {
                String name = it.next();
                Double time = meta.getReaders().get(name);
                sb.append(name);
                sb.append(",");
                sb.append(time.toString());
                if (it.hasNext()) sb.append(",");
            }

            newMessage.put("readers", sb.toString());
            newMessage.put("read", 1);
        }

        sb.setLength(0);

        it = meta.getDeliveries().keySet().iterator();
        if (meta.isDelivered()) {

            while (it.hasNext()) {
                String name = it.next();
                Double time = meta.getDeliveries().get(name);
                sb.append(name);
                sb.append(",");
                sb.append(time.toString());
                if (it.hasNext()) sb.append(",");
            }

            newMessage.put("deliveries", sb.toString());
            newMessage.put("delivered", 1);
        }

        sb.setLength(0);

        for (it = meta.getLikes().keySet().iterator(); it.hasNext(); ) {
            String name = it.next();
            Double time = meta.getLikes().get(name);
            sb.append(name);
            sb.append(",");
            sb.append(time.toString());
            if (it.hasNext()) sb.append(",");
        }

        newMessage.put("likes", sb.toString());

        // processRecallMessages sets the recall JSON on the meta before it sets hidden.
        if (meta.isHidden()) {

            newMessage.put("hidden", 1);
            newMessage.put("recall_json",
                    meta.getRecallJSON().toString());
        }

        // A duration from the meta overrides one already in the row only when it is positive.
        // Example: a row with duration_ms 4200 and a meta value of 0 keeps 4200, while a meta
        // value of 5000 replaces it. A row without the key always receives the meta value, even 0.
        if (!newMessage.containsKey("duration_ms")
                || meta.getDurationMs() > 0)
            newMessage.put("duration_ms", meta.getDurationMs());

        if (!newMessage.containsKey("duration_bytes")
                || meta.getDurationBytes() > 0)
            newMessage.put("duration_bytes", meta.getDurationBytes());
    }


    /**
     * Replays buffered receipts and updates after the timeline completes. One executor task per
     * content type removes its queue, feeds each message to its handler as a timeline message,
     * then releases the headers cached during replay. This method waits on every task before
     * recomputing conversation aggregates. A handler that still sees the timeline as incomplete
     * queues the message again.
     */
    @WorkerThread
    private void flushBatchedEvents() {
        Future<?> future = null;
        List<Future<?>> futures = new ArrayList<>();
        for (MessageHeader.CONTENT_TYPES type : timeLineObjBufferMap.keySet()) {
            future = service.submit(new Runnable() {
                @Override
                public void run() {
                    // Removing the queue before iterating means new messages of this type start a
                    // fresh queue instead of joining the one being replayed and cleared.
                    LinkedBlockingQueue<JSONObject> bucket = timeLineObjBufferMap.remove(type);
                    for (JSONObject msg : bucket) {

                        try {
                            MessageHeader.CONTENT_TYPES CONTENT_TYPE = MessageHeader.getContentTypeFromString(msg.optString("content_type"));
                            switch (CONTENT_TYPE) {
                                case AUDIO_UPDATE:
                                    putAudioUpdateMessage(msg, SessionManager.SOURCE_FROM_TIMELINE);
                                    break;
                                case TRANSLATION_UPDATE:
                                    putTranslationUpdate(msg, SessionManager.SOURCE_FROM_TIMELINE);
                                    break;
                                case SUMMARIZATION_UPDATE:
                                    putSummarizeUpdate(msg, SessionManager.SOURCE_FROM_TIMELINE);
                                    break;
                                case TRANSCRIPTION_UPDATE:
                                    putTranscriptionUpdate(msg, SessionManager.SOURCE_FROM_TIMELINE);
                                    break;
                                case READ_RECEIPT:
                                    putReadOrDeliveryReceiptMessages(msg, true, SessionManager.SOURCE_FROM_TIMELINE);
                                    break;
                                case DELIVERY_RECEIPT:
                                    putReadOrDeliveryReceiptMessages(msg, false, SessionManager.SOURCE_FROM_TIMELINE);
                                    break;
                                case LIKE_RECEIPT:
                                    putLikeReceiptMessages(msg, SessionManager.SOURCE_FROM_TIMELINE);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            ErrorReporter.report(e);
                        }
                    }
                    // Headers cached in pendingInsertMessages during the source 3 replay are
                    // released once the bucket is done. Entries added by other paths stay.
                    for (Map.Entry<String, MessageHeader> cached : replayCachedHeaders.entrySet()) {
                        // The two-argument remove deletes a key only while it still maps to the
                        // same header, so a newer header stored under that id survives.
                        pendingInsertMessages.remove(cached.getKey(), cached.getValue());
                        replayCachedHeaders.remove(cached.getKey(), cached.getValue());
                    }
                    bucket.clear();
                }
            });
            futures.add(future);
        }
        // Blocks on every submitted task. After that, the conversation aggregates are
        // recomputed.
        for (Future<?> submitted : futures) {
            try {
                submitted.get();
            } catch (InterruptedException e) {
                UtilsTrace.toStackTrace(e);
                ErrorReporter.report(e);
            } catch (ExecutionException e) {
                UtilsTrace.toStackTrace(e);
                ErrorReporter.report(e);
            }
        }

        updateConversationObjects();
    }

    private void setABSwitches(JSONObject switches) {
        abSwitches = switches;
    }

    /**
     * Looks a header up in order: pendingInsertMessages, then the bound detail cursor, then the
     * database. With includeInMemory false, only the database is read. An empty id returns null,
     * and a cursor lookup error is logged before falling through to the database.
     */
    public MessageHeader messageHeaderForMessageId(String messageId, boolean includeInMemory) {

        if (TextUtils.isEmpty(messageId)) return null;

        if (includeInMemory) {
            MessageHeader mh;
            mh = pendingInsertMessages.get(messageId);
            if (mh != null) {
                return mh;
            }
            else {
                if (cdlCursor != null) {
                    try {
                        mh = cdlCursor.getMessageHeaderForMessageId(messageId);
                        if (mh != null) {
                            return mh;
                        }
                    } catch (Exception e) {
                        Utils.handleException(logger, e);
                    }
                }
            }

            return messageHeaderForMessageIdFromPersistentStorage(messageId);
        }
        else {
            return messageHeaderForMessageIdFromPersistentStorage(messageId);
        }

    }

    /**
     * Queries the message provider for one id. The URI is built from the base URI's scheme,
     * authority and last path segment plus the id. The header is built from the returned cursor,
     * which is then closed. A null or closed cursor gives null.
     */
    public MessageHeader messageHeaderForMessageIdFromPersistentStorage(String messageId) {

        Uri baseUri = MessageContentProvider.CONTENT_MESSAGE_URI;
        String scheme = baseUri.getScheme();
        String authority = baseUri.getAuthority();

        String lastPathSegment = baseUri.getLastPathSegment();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(authority);
        builder.appendPath(lastPathSegment);
        builder.appendPath(messageId);
        Uri uri = builder.build();
        Cursor c1 = LanvodexApplication.getInstance().getContentResolver().query(uri, null, null, null, null);
        if (c1 != null && !c1.isClosed()) {
            MessageHeader mh = createMessageHeader(c1);
            c1.close();
            return mh;
        }

        return null;
    }


    public MessageHeader messageHeaderForMessageId(String messageId) {
        return messageHeaderForMessageId(messageId, true);
    }

    /**
     * Returns max(posted_time) over all messages, truncated to long. A null cursor or no row gives
     * 0. retrieveHighWaterMark uses it to seed the mark when none is stored.
     */
    public long highestPostedTime() {
        Cursor c = RVDB.getInstance().query("SELECT max(posted_time) as posted_time FROM messages;");
        if (c == null) {
            return 0;
        }
        if (!c.moveToFirst()) {
            c.close();
            return 0;
        }
        long highestPostedTime = (long) c.getDouble(c.getColumnIndex("posted_time"));
        c.close();
        return highestPostedTime;
    }

    // interface methods

    @Override
    public long retrieveHighWaterMark() {
        // First try to read timeline progress mark from DB (persists across restarts)
        long progressMark = retrieveTimelineProgressMark();
        // While the timeline is incomplete, a stored progress mark above 0 wins over the stored
        // high water mark, so an interrupted sync resumes from the last saved point. Example: a
        // stored mark of 900 and a progress mark of 1200 during sync returns 1200 and overwrites
        // the in-memory mark.
        if (!timelineComplete && progressMark > 0) {
            int ll = Debug.MessageController.logLevel;
            highWaterMark = progressMark;
            return highWaterMark;
        }

        // Loaded from the misc table once per instance. The JSON value is parsed, falling back to
        // getDouble on a number-format error. A missing row seeds the mark from the newest posted
        // time and stores it, and a JSON error leaves the mark at 0.
        if (highWaterMark < 0) {
            Cursor hwm_c = RVDB.getInstance().query("SELECT json FROM misc WHERE name = 'high_water_mark'");
            try {
                highWaterMark = 0;
                if (hwm_c.moveToFirst() == true) {

                    try {
                        String hwm_json_str = hwm_c.getString(hwm_c
                                .getColumnIndex("json"));
                        JSONObject hwm_json = new JSONObject(
                                hwm_json_str);

                        try {
                            highWaterMark = hwm_json
                                    .getLong("high_water_mark");
                        } catch (NumberFormatException nfe) {
                            highWaterMark = (long) hwm_json
                                    .getDouble("high_water_mark");
                        }


                        int ll = Debug.MessageController.logLevel;
                    } catch (JSONException e) {
                        int ll = Debug.MessageController.logLevel;
                    }
                } else {
                    //If we don't have a high water mark in the db, set it with the highest posted time.
                    highWaterMark = getInstance().highestPostedTime();
                    int ll = Debug.MessageController.logLevel;
                    storeHighWaterMark(highWaterMark);
                }
            } finally {
                hwm_c.close();
            }

        }

        int ll = Debug.MessageController.logLevel;
        return highWaterMark;
    }

    /**
     * On completion, any progress not yet written is stored, and then the progress row is deleted
     * anyway, so retrieveHighWaterMark stops preferring it. The counters reset so the next sync
     * throttles from scratch. Setting false only changes the flag.
     */
    @Override
    public void setTimelineComplete(boolean isTimelineComplete) {
        timelineComplete = isTimelineComplete;
        if (timelineComplete) {
            // Only write if there's progress since the last write
            if (timelineHighWaterMark > 0 && timelineMessagesSinceLastWrite > 0) {
                int ll = Debug.MessageController.logLevel;
                storeTimelineProgressMark(timelineHighWaterMark);
            }
            // Always clear the progress mark when timeline is complete
            clearTimelineProgressMark();
            lastTimelineProgressWriteTime = 0;
            timelineMessagesSinceLastWrite = 0;
            int ll = Debug.MessageController.logLevel;
        } else {
            int ll = Debug.MessageController.logLevel;
        }

    }

    /**
     * Sets the in-memory mark and upserts it as JSON into misc, using a select on the name to
     * choose between insert and update. A JSON error skips the write, but the in-memory value has
     * already changed.
     */
    @Override
    public void storeHighWaterMark(long hwm) {
        highWaterMark = hwm;
        try {
            String pkWhereClause = SQLUtils.createWhereClause("name", "high_water_mark");

            String checkHwmRecordQuery = SQLiteQueryBuilder.buildQueryString(true, "misc", new String[]
                            {"name"},
                    pkWhereClause, null, null, null, null);
            boolean insert = true;
            Cursor c = RVDB.getInstance().query(checkHwmRecordQuery);
            if (c != null) {
                if (c.moveToFirst() == true)
                    insert = false;
            }
            if (c != null) c.close();

            JSONObject hwm_json = new JSONObject();
            hwm_json.put("high_water_mark", hwm);

            ContentValues cv = new ContentValues();
            cv.put("name", "high_water_mark");
            cv.put("json", hwm_json.toString());

            if (insert == true) {
                RVDB.getInstance().insertIntoTableSync("misc", cv);
            } else {
                RVDB.getInstance().updateTableSync("misc", cv, pkWhereClause, null);
            }
        } catch (JSONException e) {
            int ll = Debug.MessageController.logLevel;
        }

        int ll = Debug.MessageController.logLevel;
    }

    /**
     * Resets sync state: the timeline becomes incomplete, the progress counters reset, and the
     * progress row is deleted. The stored mark becomes 0 rather than -1, so it is neither reloaded
     * from disk nor seeded from posted times.
     */
    @Override
    public void clearHighWaterMark() {
        timelineComplete = false;
        timelineHighWaterMark = -1;
        lastTimelineProgressWriteTime = 0;
        timelineMessagesSinceLastWrite = 0;
        storeHighWaterMark(0);
        clearTimelineProgressMark();
    }

    /**
     * Only advancing timestamps count. A write happens when 3000 ms have passed since the last one
     * or 100 advances have built up. Example: last write at t=10,000 ms, an advance at t=12,000 ms
     * with 40 pending is not written, but an advance at t=13,000 ms is, and the counter resets.
     * Older or equal timestamps are ignored.
     */
    @Override
    public void updateTimelineProgress(long messageTimestamp) {
        if (messageTimestamp > timelineHighWaterMark) {
            timelineHighWaterMark = messageTimestamp;
            timelineMessagesSinceLastWrite++;

            // Check if we should write to DB (time-based or message-count based throttling)
            long currentTime = System.currentTimeMillis();
            boolean shouldWrite = (currentTime - lastTimelineProgressWriteTime >= TIMELINE_PROGRESS_WRITE_INTERVAL_MS)
                    || (timelineMessagesSinceLastWrite >= TIMELINE_PROGRESS_WRITE_MESSAGE_COUNT);

            if (shouldWrite) {
                int ll = Debug.MessageController.logLevel;
                storeTimelineProgressMark(messageTimestamp);
                lastTimelineProgressWriteTime = currentTime;
                timelineMessagesSinceLastWrite = 0;
            }
            int ll = Debug.MessageController.logLevel;
        }
    }

    /**
     * Same select-then-insert-or-update upsert as storeHighWaterMark, under the row name
     * timeline_progress_mark.
     */
    private void storeTimelineProgressMark(long progressMark) {
        try {
            String pkWhereClause = SQLUtils.createWhereClause("name", "timeline_progress_mark");

            String checkRecordQuery = SQLiteQueryBuilder.buildQueryString(true, "misc", new String[]
                            {"name"},
                    pkWhereClause, null, null, null, null);
            boolean insert = true;
            Cursor c = RVDB.getInstance().query(checkRecordQuery);
            if (c != null) {
                if (c.moveToFirst() == true)
                    insert = false;
            }
            if (c != null) c.close();

            JSONObject progress_json = new JSONObject();
            progress_json.put("timeline_progress_mark", progressMark);

            ContentValues cv = new ContentValues();
            cv.put("name", "timeline_progress_mark");
            cv.put("json", progress_json.toString());

            if (insert == true) {
                RVDB.getInstance().insertIntoTableSync("misc", cv);
            } else {
                RVDB.getInstance().updateTableSync("misc", cv, pkWhereClause, null);
            }
            int ll = Debug.MessageController.logLevel;
        } catch (JSONException e) {
            int ll = Debug.MessageController.logLevel;
        }
    }

    /**
     * Returns -1 when there is no row or its JSON cannot be parsed; retrieveHighWaterMark treats
     * that as no progress mark.
     */
    private long retrieveTimelineProgressMark() {
        long progressMark = -1;
        Cursor progress_c = RVDB.getInstance().query("SELECT json FROM misc WHERE name = 'timeline_progress_mark'");
        try {
            if (progress_c != null && progress_c.moveToFirst() == true) {
                try {
                    String json_str = progress_c.getString(progress_c
                            .getColumnIndex("json"));
                    JSONObject progress_json = new JSONObject(json_str);

                    try {
                        progressMark = progress_json.getLong("timeline_progress_mark");
                    } catch (NumberFormatException nfe) {
                        progressMark = (long) progress_json.getDouble("timeline_progress_mark");
                    }
                } catch (JSONException e) {
                    int ll = Debug.MessageController.logLevel;
                }
            }
        } finally {
            if (progress_c != null) progress_c.close();
        }
        return progressMark;
    }

    /**
     * Deletes the progress row. Errors are swallowed so that completion and reset still finish.
     */
    private void clearTimelineProgressMark() {
        try {
            String pkWhereClause = SQLUtils.createWhereClause("name", "timeline_progress_mark");
            RVDB.getInstance().deleteFromTableSync("misc", pkWhereClause, null);
            int ll = Debug.MessageController.logLevel;
        } catch (Exception e) {
            int ll = Debug.MessageController.logLevel;
        }
    }

    /**
     * Recomputes the latest message, unread count and tags for all conversations, then notifies
     * thread URI observers once. Any failure is reported and skips the notification.
     */
    @Override
    public void updateConversationObjects() {
        try {
            ConversationController.getInstance().updateAllConversationLatestMessages();
            ConversationController.getInstance().updateAllConversationUnreadCounts();
            ConversationController.getInstance().updateAllConversationTags();
            LanvodexApplication.getInstance().getContentResolver().notifyChange(MessageContentProvider.CONTENT_THREAD_URI,null);
            int ll = Debug.MessageController.logLevel;
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Only AUDIO and IMAGE headers change live state: a live message joins the conversation's live
     * set and a non-live one leaves it. A null conversation is reported and ignored.
     */
    private void handleLiveAudioNImage(MessageHeader messageHeader, boolean isLive, Conversation threadMeta,
                                       String messageId) {
        if (threadMeta == null) {
            ErrorReporter.report(new Exception("Conversation is null for message " + messageId));
            return;
        }

        if ((MessageHeader.CONTENT_TYPES.AUDIO).equals(messageHeader.getType()) ||
                (MessageHeader.CONTENT_TYPES.IMAGE).equals(messageHeader.getType())) {
            if (isLive) {
                threadMeta.addLiveMessage(messageId, messageHeader);
            } else {
                threadMeta.removeLiveMessage(messageId);
            }
        }
    }

    /**
     * Timeline path for media messages. It registers the header as pending, ensures the
     * conversation exists, applies live state, merges any parked read or delivery receipt, then
     * hands the row to the timeline batch. Live state is applied both from the callback and
     * directly with the returned conversation, so a null return is reported even if the callback
     * later succeeds.
     */
    private void handleGHO(JSONObject msg, boolean isLive) {
        MessageHeader mh = new MessageHeader(msg);
        final MessageHeader messageHeader = mh;
        int ll = Debug.MessageController.logLevel;
        String messageId = mh.getMessageId();
        pendingInsertMessages.put(messageId, mh);
        latestPendingMessageIdAndTimestamp = new ThreadMsgTimestamp(
                mh.getThreadId(), messageId, mh.getTimestamp());
        Conversation threadMeta = ConversationController.getInstance()
                .addConvIfNeeded(msg, true, new ConversationController.ConversationCallback() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        handleLiveAudioNImage(messageHeader, isLive, conversation, messageId);
                    }

                    @Override
                    public void onFailure(String errorMessage, int statusCode) {
                        ErrorReporter.report(new Exception(
                                "Failed to add conversation for message " + messageId +
                                        " error: " + errorMessage + " code: " + statusCode));
                    }
                });

        handleLiveAudioNImage(messageHeader, isLive, threadMeta, messageId);
        // A parked receipt is moved onto the header and removed from both of its maps, so it is
        // applied only once.
        Double readTime = pendingReadersAndTimes.get(messageId);
        if (readTime != null) {
            pendingReadersAndTimes.remove(messageId);
            mh.getMeta().getReaders().put(pendingReaderIds.remove(messageId), readTime);
            mh.getMeta().setRead(true);
        }
        Double deliverTime = pendingRecipientsAndTimes.get(messageId);
        if (deliverTime != null) {
            pendingRecipientsAndTimes.remove(messageId);
            mh.getMeta().getDeliveries().put(pendingRecipientIds.remove(messageId), deliverTime);
            mh.getMeta().setDelivered(true);
        }

        insertOrUpdateCursor(mh, msg, SessionManager.SOURCE_FROM_TIMELINE);
    }


    /**
     * Diagnostic getter for the time the message arrived from updates. It returns ' NF @ ' plus
     * the current time when the id has no timer entry or no value, for example after eviction from
     * the 100-entry set.
     */
    public String getTimeStampOfMessageFromMessageRouter(String messageId) {
        MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(messageId);
        if (messageTimerStruct == null) {
            return " NF @ " + System.currentTimeMillis();
        } else {
            if (TextUtils.isEmpty(messageTimerStruct.getTime_when_messageFromUpdates())) {
                return " NF @ " + System.currentTimeMillis();
            } else
                return messageTimerStruct.getTime_when_messageFromUpdates();
        }

    }

    /**
     * Same lookup and fallback as getTimeStampOfMessageFromMessageRouter, for the database-insert
     * time.
     */
    public String getTimeStampOfMessageInDb(String messageId) {
        MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(messageId);
        if (messageTimerStruct == null) {
            return " NF @ " + System.currentTimeMillis();
        } else {
            if (TextUtils.isEmpty(messageTimerStruct.getTime_when_messageInDb())) {
                return " NF @ " + System.currentTimeMillis();
            } else
                return messageTimerStruct.getTime_when_messageInDb();
        }

    }


    /**
     * Same lookup and fallback, for the time the message reached the UI.
     */
    public String getTimeStampOfWhenMessageInUi(String messageId) {
        MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(messageId);
        if (messageTimerStruct == null) {
            return " NF @ " + System.currentTimeMillis();
        } else {
            if (TextUtils.isEmpty(messageTimerStruct.getTime_when_messageInUi())) {
                return " NF @ " + System.currentTimeMillis();
            } else
                return messageTimerStruct.getTime_when_messageInUi();
        }

    }

    /**
     * The fallback here also appends the executor's active queue size after ' TS @ '.
     */
    public String getTimeStampOfWhenMessageInExecutor(String messageId) {
        MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(messageId);
        if (messageTimerStruct == null) {
            return " NF @ " + System.currentTimeMillis() +
                    " TS @ " + service.getActiveQueueSize();
        } else {
            if (TextUtils.isEmpty(messageTimerStruct.getTime_when_messageInThreadPool())) {
                return " NF @ " + System.currentTimeMillis() +
                        " TS @ " + service.getActiveQueueSize();
            } else
                return messageTimerStruct.getTime_when_messageInThreadPool();
        }

    }

    /**
     * Per-message timing record holding System.currentTimeMillis values as strings for each stage:
     * arrival from updates, reaching the thread pool, database insert and UI insert.
     * waitTime_in_Queue holds the milliseconds spent queued.
     */
    static class MessageTimerStruct {
        String time_when_messageFromUpdates;
        String time_when_messageInUi;
        String time_when_messageInDb;
        String time_when_messageInThreadPool;
        String waitTime_in_Queue;

        public String getWaitTime_in_Queue() {
            return waitTime_in_Queue;
        }

        public void setWaitTime_in_Queue(String waitTime_in_Queue) {
            this.waitTime_in_Queue = waitTime_in_Queue;
        }

        public String getTime_when_messageFromUpdates() {
            return time_when_messageFromUpdates;
        }

        public void setTime_when_messageFromUpdates(String time_when_messageFromUpdates) {
            this.time_when_messageFromUpdates = time_when_messageFromUpdates;
        }

        public String getTime_when_messageInUi() {
            return time_when_messageInUi;
        }

        public void setTime_when_messageInUi(String time_when_messageInUi) {
            this.time_when_messageInUi = time_when_messageInUi;
        }

        public String getTime_when_messageInDb() {
            return time_when_messageInDb;
        }

        public void setTime_when_messageInDb(String time_when_messageInDb) {
            this.time_when_messageInDb = time_when_messageInDb;
        }

        public String getTime_when_messageInThreadPool() {
            return time_when_messageInThreadPool;
        }

        public void setTime_when_messageInThreadPool(String time_when_messageInThreadPool) {
            this.time_when_messageInThreadPool = time_when_messageInThreadPool;
        }

        @Override
        public String toString() {
            return "Time in Updates : " + time_when_messageFromUpdates +"\t"+
                    "Time in Db : " + time_when_messageInDb+"\t"+
                    "Time in Message UI : " + time_when_messageInUi+"\t"+
                    "Time in ThreadPool: " + time_when_messageInThreadPool;
        }
    }

    /**
     * Thread dispatcher class: dispatches messages to the messageController
     */
    private static class MessageControllerDispatcherThread implements Runnable {

        private boolean isLive;
        private int source;
        private JSONObject msg;
        private final MessageController dispatcher;
        private long startTime;


        /**
         * Captures the creation time so that run can measure how long the task waited in the
         * executor queue.
         */
        MessageControllerDispatcherThread(final JSONObject msg, Bundle bundle, MessageController dispatcher) {
            this.isLive = bundle.getBoolean(BUNDLE_KEY_IS_LIVE);
            this.source = bundle.getInt(BUNDLE_KEY_SRC);
            this.msg = msg;
            this.dispatcher = dispatcher;
            startTime = System.currentTimeMillis();
        }

        /**
         * Records the queue wait on the timer struct and as a histogram metric tagged with the
         * content type, then runs the synchronous putMessage.
         */
        @Override
        public void run() {
            try {
                String messageId = msg.optString("message_id");
                String contentType = msg.optString("content_type");
                long waitTimeSize = System.currentTimeMillis() - startTime;
                dispatcher.markMessageAsExecutedinThreadPool(messageId, waitTimeSize);
                LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_HISTOGRAM,
                        "time_in_executor_queue|" + contentType, Long.valueOf(waitTimeSize)));
                MessageHeader header = dispatcher.putMessage(msg,isLive,source);
                // Audio prefetch runs only for unconsumed audio that did not come from source 2.
                // Exceptions in the task are reported.
                if (header != null && MessageHeader.CONTENT_TYPES.AUDIO.equals(header.getType()) && !header.isConsumed() && source != SessionManager.SOURCE_FROM_LOCAL) {
                    DownloadManager.getInstance().prefetchMessage(header);
                }

            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Plain holder for the newest pending message's thread, id and timestamp; its fields are
     * public and mutable.
     */
    public static class ThreadMsgTimestamp {
        public String threadId;
        public String messageId;
        public Double timestamp;

        public ThreadMsgTimestamp(String threadId, String messageId, Double timestamp) {
            this.threadId = threadId;
            this.messageId = messageId;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "ThreadMsgTimestamp [threadId=" + threadId + ", messageId="
                    + messageId + ", timestamp=" + timestamp + "]";
        }
    }

    /**
     * Stores a playback-derived duration unless the message is already fully downloaded
     * (download_status 1) or a positive stored duration is longer. Example: stored 5000 ms with a
     * new 4800 ms is ignored; a new 5200 ms is written. The stored duration_bytes is written back
     * unchanged. A failed first query returns without updating.
     */
    public void updateDurationFromFinished(int newDurationMillis, String messageId, String threadId) {
        int durationMillis = 0;
        int durationBytes = 0;
        String escapedMessageId = DatabaseUtils.sqlEscapeString(String.valueOf(messageId));

        try {
            String sql = "SELECT 1 _id, * from messages WHERE message_id="
                    + escapedMessageId + " AND download_status=1;";
            Cursor c = RVDB.getInstance().query(sql);
            try {
                if (c.moveToFirst()) {
                    // if already finished, get out of here
                    // don't let an iffy duration prior to a
                    // seek pollute the data
                    return;
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            int ll = Debug.MessageController.logLevel;
            return;
        }

        try {
            String sql = "SELECT duration_ms FROM messages WHERE message_id=" + escapedMessageId + ";";
            Cursor c = RVDB.getInstance().query(sql);
            try {
                if (c.moveToFirst()) {
                    durationMillis = c.getInt(0);
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
        }

        // A stored duration of 0 means unknown, so any new value is accepted.
        if (durationMillis > 0) {
            if (newDurationMillis < durationMillis) {
                // got a shorter duration than the stored one. bail
                return;
            }
        }

        ContentValues values = new ContentValues();
        values.put("duration_ms", newDurationMillis);

        try {
            String sql = "SELECT duration_bytes FROM messages WHERE message_id=" + escapedMessageId + ";";
            Cursor c = RVDB.getInstance().query(sql);
            try {
                if (c.moveToFirst()) {
                    durationBytes = c.getInt(0);
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
        }

        try {
            values.put("duration_bytes", durationBytes);
            values.put("thread_id", threadId);
            values.put("message_id", messageId);
            values.put("refers_to", messageId);

            int ll = Debug.MessageController.logLevel;
            getInstance().updateDBAndMemoryIfNeeded(threadId, values, SELECTION.DURATION, SessionManager.SOURCE_FROM_AUDIO_CONTROLLER, false);
        } catch (Exception e) {
            int ll = Debug.MessageController.logLevel;
        }
    }


    /**
     * Finds the position of the message in UI and performs the update for the selection;
     * falls back to the DB if the message is not in memory.
     *
     * @param values
     * @param selection
     * @param source when 5, the prefetcher URI is used for the DB update
     */

    public void updateDBAndMemoryIfNeeded(final String threadId, final ContentValues values, final SELECTION selection, final int source, final boolean updateInMemory) {
        // The work runs on the executor. It first tries the bound detail cursor, then updates the
        // database when the cursor did not take the update (j == -1), unless updateInMemory is
        // true. If the cursor is bound to this thread but lacks the message, the update is queued
        // on the cursor and also written to the database.
        Runnable runnable = new Runnable() {
            // Allows one retry per runnable. The first IllegalArgumentException reposts this
            // runnable on the main handler after 200 ms; a second failure is dropped.
            private boolean goAgain = false;

            @Override
            public void run() {
                int j = -1;
                String messageId = values.getAsString("refers_to");
                try {
                    j = updateInMemory(threadId, values, selection);
                } catch (Exception e1) {
                    ErrorReporter.report(e1);
                }
                if (!updateInMemory && j == -1) {
                    int ll = Debug.MessageController.logLevel;
                    // Download-manager updates go through the prefetcher URI; every other source
                    // uses the regular message URI keyed by message id.
                    Uri uri = (source == SessionManager.SOURCE_FROM_DOWNLOAD_MANAGER) ? Uri.withAppendedPath(MessageContentProvider.CONTENT_MESSAGE_URI_PREFETCHER, messageId) : Uri.withAppendedPath(MessageContentProvider.CONTENT_MESSAGE_URI, messageId);
                    try {
                        LanvodexApplication.getInstance().getContentResolver().update(uri, values, selection.name(), null);
                    } catch (IllegalArgumentException iae) {
                        if (!goAgain) {
                            goAgain = true;
                            MessageController.this.uiHandler.postDelayed(this, 200);
                        }

                    }
                } else {
                    int ll = Debug.MessageController.logLevel;
                }
            }
        };
        service.submit(runnable);
    }

    /**
     * Returns the message's position in the bound cursor and updates it through a URI ending in
     * that position. Returns -1 when no cursor is bound to the thread (compared ignoring case) or
     * the message is not in it; in the second case the update is queued on the cursor.
     */
    private int updateInMemory(String threadId, ContentValues values, SELECTION selection) {
        int j;
        String messageId = values.getAsString("refers_to");

        if (cdlCursor != null
                && cdlCursor.getThreadId().equalsIgnoreCase(threadId)) {
            int ll = Debug.MessageController.logLevel;
            j = cdlCursor.getCursorPositionForMessageId(messageId);
            if (j >= 0) {
                Uri uri = Uri.withAppendedPath(MessageContentProvider.CONTENT_MESSAGE_URI, String.valueOf(j));
                LanvodexApplication.getInstance().getContentResolver().update(uri, values, selection.name(), null);
            } else {
                cdlCursor.addToPendingUpdateList(messageId, selection, values);
            }
        } else {
            j = -1;
            int ll = Debug.MessageController.logLevel;
        }
        return j;
    }

    /**
     * Maps a post_msg result onto the local row identified by refers_to: server timestamps, posted
     * time, upload_status 1 and final_message_id. A result without thread_id is ignored, and a
     * missing required field drops the whole update.
     */
    @Override
    public void updateWithResultFromPostMessage(JSONObject msgJSON) {

        ContentValues newMessage = new ContentValues();
        try {
            // update the local messages db with result of post_msg
            int ll = Debug.MessageController.logLevel;


            String threadId = msgJSON.optString("thread_id");
            if (StringUtils.isEmpty(threadId)) return;
            newMessage.put("thread_id", threadId);
            newMessage.put("message_id", msgJSON.getString("refers_to"));
            newMessage.put("refers_to", msgJSON.getString("refers_to"));
            newMessage.put("timestamp", msgJSON.getDouble("normalized_create_time"));
            newMessage.put("posted_time", msgJSON.getDouble("posted_time"));
            newMessage.put("upload_status", 1);
            newMessage.put("final_message_id", msgJSON.getString("final_message_id"));

            updateDBAndMemoryIfNeeded(threadId, newMessage, SELECTION.POST_RESULT, SessionManager.SOURCE_FROM_NETWORK, false);

        } catch (Exception e) {
            int ll = Debug.MessageController.logLevel;
        }
    }


    /**
     * Upserts an 'auth' row in misc holding the user id, with a null id stored as an empty string.
     */
    @Override
    public void saveAuthParamsInDB(String userid, boolean use_tls) {

        String[] selectionArgs = {"auth"};

        JSONObject auth_json = new JSONObject();

        try {
            auth_json.put(
                    "user_id",
                    (null == userid) ?
                            ""
                            : userid);

        } catch (JSONException e1) { }

        ContentValues cv = new ContentValues();
        cv.put("name", "auth");
        cv.put("json", auth_json.toString());

        RVDB.getInstance().insertOrUpdateTable("misc", cv,
                "name = ?", selectionArgs);

    }

    /**
     * Marks the listed message ids as read for the thread through ConversationController; missing
     * fields are swallowed.
     */
    private void putConsumeMessages(JSONObject msg) {
        try {
            String threadId = msg.getString("thread_id");
            JSONArray messageIds = msg.getJSONArray("message_ids");
            ConversationController.getInstance().markMessagesAsReadByMessageIds(threadId, messageIds, false, true);

        } catch (JSONException e) {
            int ll = Debug.MessageController.logLevel;
        }
    }

    /**
     * Builds a parenthesized, SQL-escaped list of the array's values for an IN clause
     */
    private static String toSqlInList(JSONArray values) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.length(); i++) {
            if (i > 0) sb.append(", ");
            // Each value is quoted with SQL escaping. Example: [a, b'c] becomes ('a', 'b''c'), and
            // an empty array gives ().
            sb.append(DatabaseUtils.sqlEscapeString(values.optString(i)));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Deletes the listed rows asynchronously. The completion callback counts what remains in the
     * thread: if nothing is left it deletes the conversation, otherwise it resets the unread
     * count.
     */
    private void putDeleteMessages(JSONObject msg) {
        try {
            JSONArray messageIds = msg.getJSONArray("message_ids");
            String whereString = toSqlInList(messageIds);
            final String threadId = msg.getString("thread_id");
            RVDB.getInstance().deleteFromTable("messages", String.format("message_id in %s", whereString),
                    new Batcher.DBCompletion() {

                        @Override
                        public void run(long arg0, int arg1) {
                            try {
                                int ll = Debug.MessageController.logLevel;
                                String sqlex = "SELECT count(*) from messages where thread_id = "
                                        + DatabaseUtils.sqlEscapeString(String.valueOf(threadId));
                                int i = Integer.parseInt(RVDB.getInstance().simpleQueryString(sqlex));
                                if (i == 0) {
                                    ConversationController.getInstance().deleteConversation(threadId, msg.getJSONArray("message_ids"));

                                }
                                else {
                                    ConversationController.getInstance().resetUnreadCountForThread(threadId);
                                }

                            } catch (Exception e) {
                                int ll = Debug.MessageController.logLevel;
                            }
                        }

                        @Override
                        public void exception(long arg0, String arg1) {
                            int ll = Debug.MessageController.logLevel;
                        }
                    });
        } catch (JSONException e) {
            int ll = Debug.MessageController.logLevel;
        }

    }

    /**
     * Stores the user's own profile. A pending temporary image id overrides image_id and its misc
     * row is removed; the full message is upserted as the 'profile' misc row and processed as a
     * public profile. Missing phone or dialing code is filled from the device, and if either was
     * filled the message is posted to update_profile.
     */
    private void putProfileMessage(JSONObject msg) throws JSONException {
        RVDB db = RVDB.getInstance();
        JSONObject myTempImageObj = ProfilesController.getInstance().getMyTempImageUrlObj();
        if (myTempImageObj != null) {
            String image_id = myTempImageObj.optString("image_id");
            if (!TextUtils.isEmpty(image_id)) {
                msg.put("image_id", image_id);
                Profile myProfile = ProfilesController.getInstance().getMyProfile();
                if (myProfile != null)
                    myProfile.setImageUrl(image_id);
            }
            db.deleteFromTable("misc", "name='own_image_id'");
        }
        ContentValues cv = new ContentValues();
        cv.put("name", "profile");
        cv.put("json", msg.toString());

        String query = "name = ?";

        String[] selectionArgs = {"profile"};

        db.insertOrUpdateTable("misc", cv, query, selectionArgs);

        String user_id = msg.optString("from");
        JSONObject myprofile = msg.getJSONObject("profile");
        myprofile.put("user_id", user_id);
        ProfilesController.getInstance();
        ProfilesController.processPublicProfiles(myprofile, false, false);

        boolean updateToServer = false;
        String myPhone = myprofile.optString("phone");
        // myprofile is the nested object inside msg, so filled fields appear in the body posted to
        // the server. The misc row was written before these fills and keeps the original values.
        if (myPhone.length() == 0) {
            myPhone = Utils.getMyPhoneNumber(LanvodexApplication.getInstance().getApplicationContext());
            int myPhoneLength = myPhone.length();
            if (myPhoneLength != 0) {
                myprofile.put("phone", myPhone);
                updateToServer = true;
            }
        }
        // check if account_flag has user_privacy option
        // if yes, store the value in preferences for global presence
        JSONArray accountFlags = msg.optJSONArray("account_flags");
        // An account flag list containing user_privacy_mode_enabled turns the privacy preference
        // on; any other list turns it off.
        if (JSONUtils.doesJSONArrayContainString(accountFlags, "user_privacy_mode_enabled")) {
            prefs.writeBoolean("privacy_enabled", true);
        } else {
            prefs.writeBoolean("privacy_enabled", false);
        }
        String myDialingCode = myprofile.optString("dialing_code");
        if (myDialingCode.length() == 0) {
            String myDigitCode = Utils.getMyDialingCode();
            int myCodeLength = myDigitCode.length();
            if (myCodeLength != 0) {
                myprofile.put("dialing_code", myDigitCode);
                updateToServer = true;
            }
        }
        if (updateToServer) {
            int ll = Debug.MessageController.logLevel;
            SessionManagerRequest req = new SessionManagerRequest();
            req.addQueryArg("Rv_session_key", "");
            req.setEndpoint("update_profile");
            req.setPostBody(msg.toString());
            SessionManager.getInstance().request(req);
        }
    }


    /**
     * Upserts the whole settings message as the 'settings' misc row.
     */
    private void putSettingsMessage(JSONObject msg) {

        ContentValues cv = new ContentValues();
        cv.put("name", "settings");
        cv.put("json", msg.toString());
        String query = "name = ?";
        String[] selectionArgs = {"settings"};

        RVDB.getInstance().insertOrUpdateTable("misc", cv, query, selectionArgs);
    }


    /**
     * Copies three notification toggles into preferences when present and passes the per-thread
     * settings to ConversationController. An empty user_settings string is ignored. A missing
     * threads object throws after the toggles are written, so they persist without the thread
     * update.
     */
    private void putUserSettingsMessage(JSONObject msg) {
        int ll = Debug.MessageController.logLevel;

        if (msg.has("user_settings")) {
            try {
                String settingsString = msg.getString("user_settings");
                if (TextUtils.isEmpty(settingsString)) {
                    ll = Debug.MessageController.logLevel;
                    return;
                }
                JSONObject settingsObj = msg.getJSONObject("user_settings");

                if (settingsObj.has("peoplematcher_notifs")) {
                    prefs.writeBoolean("sysnotif_people_enabled", settingsObj.getBoolean("peoplematcher_notifs"));
                }

                if (settingsObj.has("growth_notifs")) {
                    prefs.writeBoolean("sysnotif_growth_enabled", settingsObj.getBoolean("growth_notifs"));
                }

                if (settingsObj.has("like_notifs")) {
                    prefs.writeBoolean("notif_like", settingsObj.getBoolean("like_notifs"));
                }

                JSONObject threads = settingsObj.getJSONObject("threads");

                ConversationController.getInstance().modifyTagsfromNetwork(threads);
            } catch (JSONException e) {
                ll = Debug.MessageController.logLevel;
            }
        }
    }

    /**
     * Iterates match entries keyed by user id. Entries without my_ab link that user's phone
     * contact when their address book lists the current user's email. Entries with my_ab resolve
     * each email and phone key against local contacts: single matches are stored, and multiple
     * matches are collected per data value for resolveAmbiguousContactMatch. A JSON error stops
     * processing and skips the profile notification.
     */
    public void putMatchListMessage(JSONObject msg) {
        String myEmail = prefs.read("user_email", "");
        Map<String, ContactsController.AmbiguousDataModel> ambiguousModels = new HashMap<>();

        Iterator<String> keys = msg.keys();
        try {
            ContactsController cc = ContactsController.getInstance();
            while (keys.hasNext()) {
                String myUserId = keys.next();
                JSONObject myJSON = msg.getJSONObject(myUserId);
                if (!myJSON.has("my_ab")) {
                    JSONObject theirAb = myJSON.getJSONObject("their_ab");
                    if (theirAb.has("email")) {
                        JSONObject theirEmail = theirAb.getJSONObject("email");
                        Iterator<String> mailIterator = theirEmail.keys();
                        while (mailIterator.hasNext()) {
                            String myMailId = mailIterator.next();
                            if (!TextUtils.isEmpty(myEmail) && myEmail.equals(myMailId)) { //my id is present in their contact book
                                Profile profile = ProfilesController.getInstance().getProfileForUserId(myUserId, false);
                                // 8004: object type of a phone contact profile
                                if (profile != null && PhoneContact.AB_CONTACT_TYPE == profile.getObjectType()) {
                                    cc.updateContactCid(myUserId, Long.parseLong(((PhoneContact) profile).getContactId()));
                                }
                            }
                        }
                    }
                } else {
                    JSONObject myAb = myJSON.getJSONObject("my_ab");
                    if (myAb.has("email")) {
                        JSONObject email = myAb.getJSONObject("email");
                        Iterator<String> emailIterator = email.keys();
                        if (emailIterator != null) {
                            parseAndAddContactIdToList(emailIterator, myUserId, ambiguousModels, false);

                        }
                    }
                    if (myAb.has("phone")) {
                        JSONObject phone = myAb.getJSONObject("phone");
                        Iterator<String> phoneIterator = phone.keys();
                        if (phoneIterator != null) {
                            parseAndAddContactIdToList(phoneIterator, myUserId, ambiguousModels, true);
                        }
                    }
                }
            }
            if (ambiguousModels.size() > 0) {
                cc.resolveAmbiguousContactMatch(ambiguousModels);
            }
            LanvodexApplication.getInstance().getContentResolver().notifyChange(MessageContentProvider.CONTENT_PROFILE_URI, null);
        } catch (JSONException e) {

        }
    }

    /**
     * A data value matching exactly one contact is stored directly. Any other count, including
     * zero, goes to the ambiguous model for that value, which is created on first use and asked
     * for a best guess with this user id.
     */
    private void parseAndAddContactIdToList(Iterator<String> iterator, String myUserId, Map<String, ContactsController.AmbiguousDataModel> ambiguousModels, boolean isPhone) {
        ContactsController cc = ContactsController.getInstance();
        while (iterator.hasNext()) {
            String startsWith = iterator.next();
            List<PhoneContact> contactsList = cc.findPhoneContactByData(startsWith, isPhone);
            if (contactsList != null) {
                if (contactsList.size() == 1) {
                    PhoneContact singleContact = contactsList.get(0);
                    // A contact id that does not parse as a long is reported and skipped.
                    if (singleContact != null && !singleContact.getContactId().isEmpty()) {
                        try {
                            cc.storeSingleContactMatch(Long.parseLong(singleContact.getContactId()), myUserId);
                        } catch (NumberFormatException nfe) {
                            ErrorReporter.report(nfe);
                        }
                    }

                } else {
                    ContactsController.AmbiguousDataModel model = ambiguousModels.get(startsWith);
                    if (model == null) {
                        model = new ContactsController.AmbiguousDataModel();
                        ambiguousModels.put(startsWith, model);
                    }
                    model.addMatchedPhoneContacts(contactsList);
                    model.addAndPerformBestGuessMapping(myUserId);
                }
            }
        }
    }

    /**
     * Names which columns an update touches. The name is passed as the selection string of
     * ContentResolver.update, so renaming a constant changes what the provider receives.
     */
    public enum SELECTION {
        HIDDEN, POST_RESULT, DOWNLOAD_STATUS, DURATION, INCEPTION, CONSUMED_STATUS, REVERSE_GEOCODE, READ_OR_DELIVERED, UN_STAR, LIKE, TRANSCRIPTION_UPDATE, SUMMARIZATION_UPDATE, TRANSLATION_UPDATE,CHAT_SUMMARY_UPDATE
    }

    /**
     * Status codes of 1009 or above are ignored. Lower codes, including the 0 that
     * putAudioUpdateMessage uses to reset a partial download, are written through the selective
     * update path.
     */
    public void markDownloadComplete(String messageId, String threadId, int status,
                                     int source) {
        if (status >= 1009) {
            int ll = Debug.MessageController.logLevel;
            return;
        }
        ContentValues newMessage = new ContentValues();
        newMessage.put("download_status", status);
        newMessage.put("message_id", messageId);
        newMessage.put("refers_to", messageId);
        newMessage.put("thread_id", threadId);
        updateDBAndMemoryIfNeeded(threadId, newMessage, SELECTION.DOWNLOAD_STATUS, source, false);
    }


    /**
     * Writes upload_status 1 directly to the table by message id, bypassing the bound cursor and
     * the executor.
     */
    @Override
    public void markUploadComplete(String messageId) {
        ContentValues newMessage = new ContentValues();
        newMessage.put("upload_status", 1);
        int ll = Debug.MessageController.logLevel;
        String[] selectionArgs = {messageId};

        RVDB.getInstance().updateTable("messages", newMessage, "message_id = ?",
                selectionArgs);
    }

    /**
     * Reads only the database header. A positive duration counts as finished; an unknown message
     * or a zero duration returns false.
     */
    @Override
    @WorkerThread
    public boolean hasAudioRecordingCompleted(String messageId) {
        boolean completed = false;
        MessageHeader header = messageHeaderForMessageId(messageId, false);
        if (header != null) {
            if (header.getDurationMs() > 0) {
                completed = true;
            }
        }
        return completed;
    }


    /**
     * Same as the single-id variant, for many ids in one statement built with an IN clause.
     */
    @Override
    public void markUploadComplete(Collection<String> messageIds) {
        ContentValues newMessage = new ContentValues();
        newMessage.put("upload_status", 1);
        String sqlInExpression= SQLUtils.createWhereInClause("message_id",messageIds);
        RVDB.getInstance().updateTable("messages", newMessage, sqlInExpression, null);

    }

    public Cursor getMessagesForThreadIdCursor(String threadId, int limit) {
        return getMessagesForThreadIdCursor(threadId,limit,null);
    }

    /**
     * Queries the initial-load URI for the thread, passing the limit in the selection slot, and
     * reports a null result. The value returned is the bound cdlCursor field, not the query
     * result.
     */
    public Cursor getMessagesForThreadIdCursor(String threadId, int limit, String order) {

        Cursor cursor = null;
        Uri uri = Uri.withAppendedPath(MessageContentProvider.CONTENT_THREAD_INITIAL_LOAD_URI, threadId);
        cursor = LanvodexApplication.getInstance().getContentResolver().query(uri, null, String.valueOf
                (limit), null, order);
        if (cursor == null) {
            ErrorReporter.report(new Exception("Cursor is null for threadId: " + threadId));
        }

        return cdlCursor;
    }

    /**
     * Passes the IMAGE content type through the selection slot of the by-content-type URI.
     */
    public Cursor getAllImagesForThreadId(String threadId) {
        Cursor cursor = null;
        Uri uri = Uri.withAppendedPath(MessageContentProvider.CONTENT_THREAD_BY_CONTENT_TYPE, threadId);
        cursor = LanvodexApplication.getInstance().getContentResolver().query(uri, null, MessageHeader.CONTENT_TYPES.IMAGE.toString(), null, null
        );
        return cursor;
    }

    public Cursor queryConversationMessages(String threadId, int limit) {
        return queryConversationMessages(threadId,limit,null);
    }

    /**
     * Uses the no-store non-silent initial-load URI, with the limit passed in the selection slot.
     */
    @WorkerThread

    public Cursor queryNonSilentConversationMessages(String threadId, int limit){
        Uri uri = Uri.withAppendedPath(MessageContentProvider.CONTENT_THREAD_INITIAL_LOAD_NOSTORE_NON_SILENT_URI,
                threadId);
        ContentResolver cr = LanvodexApplication.getInstance().getContentResolver();
        return cr.query(uri, null, String.valueOf(limit), null, null );
    }

    /**
     * No-store variant of the initial load, with an optional sort order.
     */
    public Cursor queryConversationMessages(String threadId, int limit, String order) {
        Uri uri = Uri.withAppendedPath(MessageContentProvider.CONTENT_THREAD_INITIAL_LOAD_NOSTORE_URI,
                threadId);
        ContentResolver cr = LanvodexApplication.getInstance().getContentResolver();
        return cr.query(uri, null, String.valueOf(limit), null, order );
    }



    /**
     * Builds and inserts one message row from the message JSON, or from JSON rebuilt from the
     * header when none is given; a rebuild failure is reported and nothing is written. Timeline
     * rows leave early for the batch, and all others are inserted one at a time. The field mapping
     * mirrors createContentValuesFromMessage, so a new column must be added to both.
     */
    public void insertOrUpdateCursor(MessageHeader messageHeader, JSONObject oldJSONData, int source) {
        JSONObject newData;
        if (oldJSONData == null) {
            try {
                newData = messageHeader.retreiveMessageJsonFromHeaderObject();
            } catch (Exception e) {
                Log.getStackTraceString(e);
                ErrorReporter.report(e);
                return;
            }
        } else {
            newData = oldJSONData;
        }

        if(source==SessionManager.SOURCE_FROM_TIMELINE){
            // The batching is to improve the performance during GHO from timelines
            handleTimelineBulkInsert(messageHeader,newData,source);
            return;
        }

        try {
            ContentValues cv = new ContentValues();
            cv.put("_id", 1);
            cv.put("message_id", newData.getString("message_id"));
            cv.put("thread_id", newData.getString("thread_id"));
            // The timestamp prefers normalized_create_time, then create_time, else 0.
            double timestamp = newData.has("normalized_create_time") ?
                    newData.getDouble("normalized_create_time") :
                    newData.has("create_time") ?
                            newData.getDouble("create_time") : 0;
            cv.put("timestamp", timestamp);

            //sender is userId
            String sender = newData.optString("from");
            cv.put("sender", sender);

            //sender is firstName
            if (newData.has("sender_name")) {
                String senderName = newData.optString("sender_name");
                cv.put("sender_name", senderName);
            }

            cv.put("body", newData.optString("body"));
            cv.put("alt_text", newData.optString("alt_text"));
            cv.put("refers_to", newData.optString("refers_to"));
            cv.put("latest_update_ts",
                    newData.has("latest_update_ts") ?
                            newData.getDouble("latest_update_ts") : 0);
            cv.put("posted_time",
                    newData.has("posted_time") ?
                            newData.getDouble("posted_time") : 0);
            cv.put("content_type", newData.optString("content_type"));
            cv.put("sub_content_type", newData.optString("sub_content_type"));
            cv.put("talk_mode", newData.optString("talk_mode"));

            cv.put("ui_cell_height",
                    (newData.has("ui_cell_height")) ?
                            newData.getDouble("ui_cell_height") : 0);

            if (messageHeader.isPrivateChat()) {
                cv.put("msg_decr_failed", messageHeader.isMsgDecrFailed() ? 1 : 0);
            }

            if (messageHeader.areDecryptionKeysAvailable()) {
                cv.put("body_key", messageHeader.getEncodedAesKey());
                cv.put("body_iv", messageHeader.getEncodedIv());
                cv.put("body_hmac_key", messageHeader.getEncodedHmacKey());
                cv.put("body_sha256", messageHeader.getEncodedSha256Key());
                cv.put("body_thumb_sha256", messageHeader.getEncodedThumbnailSha256Key());
            }

            if (newData.has("geo")) {
                if (source == SessionManager.SOURCE_FROM_TIMELINE)
                    cv.put("geo", newData.optString("geo"));
                else {
                    String geoData = newData.getString("geo");
                    if (geoData.contains("rev_geo")) {
                        cv.put("geo", geoData);
                    }

                }
            }

            int uploadStatus;
            // Messages sent by the current user and received from the network or timeline count as
            // uploaded. Others take upload_status from the JSON, defaulting to 0.
            if ((source == SessionManager.SOURCE_FROM_TIMELINE || source == SessionManager.SOURCE_FROM_NETWORK) && SessionManager.getInstance().isMyUsername(sender)) {
                uploadStatus = 1;
            }
            else {
                uploadStatus = (newData.has("upload_status")) ? newData
                        .getInt("upload_status") : 0;
            }
            cv.put("upload_status", uploadStatus);

            if (newData.has("revox")) {
                JSONObject rObj = newData.getJSONObject("revox");
                cv.put("revox_json", rObj.toString());
                cv.put("revox_message_id",
                        rObj.optString("message_id"));
                // A revox duration is copied here, but the message's own duration_ms or
                // audio_duration_ms further down overwrites it when present.
                if (rObj.has("duration_ms")
                        || rObj.has("audio_duration_ms")) {

                    cv.put("duration_ms", (rObj
                                    .has("duration_ms")) ? rObj
                                    .optInt("duration_ms") : rObj
                                    .optInt("audio_duration_ms"));
                }
            }
            if (newData.has("replies_to")) {
                cv.put("replies_to_json",
                        newData.optString("replies_to"));

            }
            if (newData.has("content_json")) {
                JSONObject ctObj = newData.getJSONObject("content_json");
                cv.put("content_json", ctObj.toString());
            }

            // optString turns a boolean true into 'true', so both the boolean and string forms set
            // consumed.
            if (newData.optString("consumed").equals("true")) {
                cv.put("consumed", 1);
            }

            // A download status from the JSON is used only for sources other than timeline and
            // network.
            if (newData.has("download_status") && source != SessionManager.SOURCE_FROM_TIMELINE && source != SessionManager.SOURCE_FROM_NETWORK)
                cv.put("download_status",
                        newData.getInt("download_status"));

            // Durations prefer duration_ms and duration_bytes, falling back to audio_duration_ms
            // and audio_length_bytes. Example: with only audio_duration_ms 3000 present,
            // duration_ms is 3000 and duration_bytes is 0.
            if (newData.has("duration_ms")
                    || newData.has("audio_duration_ms")) {

                cv.put("duration_ms",
                        (newData.has("duration_ms")) ? newData
                                .optInt("duration_ms") : newData
                                .optInt("audio_duration_ms"));

                cv.put("duration_bytes",
                        (newData.has("duration_bytes")) ? newData
                                .optInt("duration_bytes") : newData
                                .optInt("audio_length_bytes"));
            }

            // Timeline events are not animated
            if ((source == SessionManager.SOURCE_FROM_NETWORK || source == SessionManager.SOURCE_FROM_LOCAL) && cdlCursor != null
                    && cdlCursor.getThreadId().equalsIgnoreCase(newData.getString("thread_id"))) {
                animateLatestIncomingMessageIdSet.add(newData.getString("message_id"));
            }

            if (newData.has("mentions")) {
                cv.put("mentions", newData.optJSONArray("mentions").toString());
            }
            if (newData.has("notification_type")) {
                cv.put("notification_type", newData.optString("notification_type"));
            }
            String contentId = messageHeader.getContentId();
            if (!StringUtils.isEmpty(contentId)) {
                cv.put("content_id", contentId);
            }
            // Meta fields go in last, so the receipts, likes and recall state merged onto the
            // header are saved with the row.
            insertMessageMetaContentValues(cv, messageHeader.getMeta(), source);
            LanvodexApplication.getInstance().getContentResolver().insert(
                    (source == SessionManager.SOURCE_FROM_TIMELINE) ? MessageContentProvider.CONTENT_MESSAGE_URI_GHO : MessageContentProvider.CONTENT_MESSAGE_URI,
                    cv);
            int ll = Debug.MessageController.logLevel;
        } catch (JSONException e) {
            String sx = e.getMessage();
            ErrorReporter.report(e);
        }
    }

    /**
     * Builds the row now and buffers it. The first row of a batch starts the two-second timer, and
     * the 1000th row triggers an immediate bulk insert while the lock is held. A row that cannot
     * be built is reported and dropped.
     */
    private void handleTimelineBulkInsert(MessageHeader mh, JSONObject msg, int source) {
        try {
            ContentValues cv = createContentValuesFromMessage(mh, msg, source);

            synchronized (timelineInsertLock) {
                pendingTimelineInserts.add(cv);

                if (pendingTimelineInserts.size() == 1) {
                    scheduleMediaTimelineFlushTimeout();
                }

                if (pendingTimelineInserts.size() >= TIMELINE_BATCH_SIZE) {
                    processMediaTimelineBatch();
                }
            }
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Copies and clears the buffer under the lock so each row is inserted once, then sends the
     * copy in a single bulkInsert to the GHO URI.
     */
    private void processMediaTimelineBatch() {
        List<ContentValues> batch;
        synchronized (timelineInsertLock) {
            if (pendingTimelineInserts.isEmpty()) return;
            batch = new ArrayList<>(pendingTimelineInserts);
            pendingTimelineInserts.clear();
        }
        if (batch.isEmpty()) return;
        // Bracket the bulk insert with BEGIN_BULK_IMPORT / END_BULK_IMPORT
        LanvodexApplication.getInstance().getContentResolver().call(
                Uri.parse("content://" + MessageContentProvider.AUTHORITY),
                "BEGIN_BULK_IMPORT", null, null);
        try {
            LanvodexApplication.getInstance().getContentResolver().bulkInsert(
                    MessageContentProvider.CONTENT_MESSAGE_URI_GHO,
                    batch.toArray(new ContentValues[0]));
        } finally {
            LanvodexApplication.getInstance().getContentResolver().call(
                    Uri.parse("content://" + MessageContentProvider.AUTHORITY),
                    "END_BULK_IMPORT", null, null);
        }

    }


    /**
     * Two seconds after a batch starts, flushTimelineInserts drains all timeline buffers. Any
     * previous timer is removed first, so only one is pending.
     */
    private void scheduleMediaTimelineFlushTimeout() {
        if (timelineFlushRunnable != null) {
            timelineFlushHandler.removeCallbacks(timelineFlushRunnable);
        }
        timelineFlushRunnable = new Runnable() {
            @Override
            public void run() {
                flushTimelineInserts();
            }
        };
        timelineFlushHandler.postDelayed(timelineFlushRunnable, TIMELINE_FLUSH_TIMEOUT_MS);
    }


    /**
     * Same buffering as handleTimelineBulkInsert, with a 50-row limit and a one-second timer.
     */
    private void handleChatSummaryTimelineBulkInsert(MessageHeader mh, JSONObject msg, int source) {
        try {
            ContentValues cv = createContentValuesFromMessage(mh, msg, source);

            synchronized (chatSummaryInsertLock) {
                pendingChatSummaryInserts.add(cv);

                if (pendingChatSummaryInserts.size() == 1) {
                    scheduleChatSummaryFlushTimeout();
                }

                if (pendingChatSummaryInserts.size() >= CHAT_SUMMARY_BATCH_SIZE) {
                    processChatSummaryTimelineBatch();
                }
            }
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
    }


    /**
     * Chat summary rows share the GHO URI and the bulk-import bracket with media rows.
     */
    private void processChatSummaryTimelineBatch() {
        List<ContentValues> batch;
        synchronized (chatSummaryInsertLock) {
            if (pendingChatSummaryInserts.isEmpty()) return;
            batch = new ArrayList<>(pendingChatSummaryInserts);
            pendingChatSummaryInserts.clear();
        }
        if (batch.isEmpty()) return;
        // Bracket the bulk insert with BEGIN_BULK_IMPORT / END_BULK_IMPORT
        LanvodexApplication.getInstance().getContentResolver().call(
                Uri.parse("content://" + MessageContentProvider.AUTHORITY),
                "BEGIN_BULK_IMPORT", null, null);
        try {
            LanvodexApplication.getInstance().getContentResolver().bulkInsert(
                    MessageContentProvider.CONTENT_MESSAGE_URI_GHO,
                    batch.toArray(new ContentValues[0]));
        } finally {
            LanvodexApplication.getInstance().getContentResolver().call(
                    Uri.parse("content://" + MessageContentProvider.AUTHORITY),
                    "END_BULK_IMPORT", null, null);
        }
    }


    /**
     * Unlike the media and thread-metadata timers, this one flushes only the chat summary buffer.
     */
    private void scheduleChatSummaryFlushTimeout() {
        if (chatSummaryFlushRunnable != null) {
            chatSummaryFlushHandler.removeCallbacks(chatSummaryFlushRunnable);
        }
        chatSummaryFlushRunnable = new Runnable() {
            @Override
            public void run() {
                processChatSummaryTimelineBatch();
            }
        };
        chatSummaryFlushHandler.postDelayed(chatSummaryFlushRunnable, CHAT_SUMMARY_FLUSH_TIMEOUT_MS);
    }

    /**
     * Drains the three timeline buffers in order (media rows, thread metadata, then chat
     * summaries), each under its own lock, and cancels their timers. getInstance creates a
     * controller if none exists.
     */
    public static void flushTimelineInserts() {
        MessageController instance = MessageController.getInstance();
        if (instance == null) return;

        // Flush remaining messages
        synchronized (timelineInsertLock) {
            if (!pendingTimelineInserts.isEmpty()) {
                instance.processMediaTimelineBatch();
            }
            if (timelineFlushRunnable != null) {
                timelineFlushHandler.removeCallbacks(timelineFlushRunnable);
                timelineFlushRunnable = null;
            }
        }

        synchronized (threadMetaInsertLock) {
            if (!pendingThreadMetaInserts.isEmpty()) {
                instance.processThreadMetaTimelineBatch();
            }
            if (threadMetaFlushRunnable != null) {
                threadMetaFlushHandler.removeCallbacks(threadMetaFlushRunnable);
                threadMetaFlushRunnable = null;
            }
        }

        synchronized (chatSummaryInsertLock) {
            if (!pendingChatSummaryInserts.isEmpty()) {
                instance.processChatSummaryTimelineBatch();
            }
            if (chatSummaryFlushRunnable != null) {
                chatSummaryFlushHandler.removeCallbacks(chatSummaryFlushRunnable);
                chatSummaryFlushRunnable = null;
            }
        }
    }


    /**
     * Row builder for batched timeline inserts. It uses the same mapping as insertOrUpdateCursor
     * without the animation marking, and adds summarization status columns for CHAT_SUMMARY_UPDATE
     * rows.
     */
    private ContentValues createContentValuesFromMessage(MessageHeader mh, JSONObject newData, int source) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("_id", 1);
        cv.put("message_id", newData.getString("message_id"));
        cv.put("thread_id", newData.getString("thread_id"));
        double timestamp = newData.has("normalized_create_time") ?
                newData.getDouble("normalized_create_time") :
                newData.has("create_time") ?
                        newData.getDouble("create_time") : 0;
        cv.put("timestamp", timestamp);

        //sender is userId
        String sender = newData.optString("from");
        cv.put("sender", sender);

        //sender is firstName
        if (newData.has("sender_name")) {
            String senderName = newData.optString("sender_name");
            cv.put("sender_name", senderName);
        }

        cv.put("body", newData.optString("body"));
        cv.put("alt_text", newData.optString("alt_text"));
        cv.put("refers_to", newData.optString("refers_to"));
        cv.put("latest_update_ts",
                newData.has("latest_update_ts") ?
                        newData.getDouble("latest_update_ts") : 0);
        cv.put("posted_time",
                newData.has("posted_time") ?
                        newData.getDouble("posted_time") : 0);
        cv.put("content_type", newData.optString("content_type"));
        cv.put("sub_content_type", newData.optString("sub_content_type"));
        cv.put("talk_mode", newData.optString("talk_mode"));
        cv.put("ui_cell_height",
                (newData.has("ui_cell_height")) ?
                        newData.getDouble("ui_cell_height") : 0);

        if (mh.isPrivateChat()) {
            cv.put("msg_decr_failed", mh.isMsgDecrFailed() ? 1 : 0);
        }

        if (mh.areDecryptionKeysAvailable()) {
            cv.put("body_key", mh.getEncodedAesKey());
            cv.put("body_iv", mh.getEncodedIv());
            cv.put("body_hmac_key", mh.getEncodedHmacKey());
            cv.put("body_sha256", mh.getEncodedSha256Key());
            cv.put("body_thumb_sha256", mh.getEncodedThumbnailSha256Key());
        }

        if (newData.has("geo")) {
            if (source == SessionManager.SOURCE_FROM_TIMELINE)
                cv.put("geo", newData.optString("geo"));
            else {
                String geoData = newData.getString("geo");
                if (geoData.contains("rev_geo")) {
                    cv.put("geo", geoData);
                }
            }
        }

        int uploadStatus;
        if ((source == SessionManager.SOURCE_FROM_TIMELINE || source == SessionManager.SOURCE_FROM_NETWORK) && SessionManager.getInstance().isMyUsername(sender)) {
            uploadStatus = 1;
        }
        else {
            uploadStatus = (newData.has("upload_status")) ? newData
                    .getInt("upload_status") : 0;
        }
        cv.put("upload_status", uploadStatus);

        if (newData.has("revox")) {
            JSONObject rObj = newData.getJSONObject("revox");
            cv.put("revox_json", rObj.toString());
            cv.put("revox_message_id",
                    rObj.optString("message_id"));
            if (rObj.has("duration_ms")
                    || rObj.has("audio_duration_ms")) {

                cv.put("duration_ms", (rObj
                                .has("duration_ms")) ? rObj
                                .optInt("duration_ms") : rObj
                                .optInt("audio_duration_ms"));
            }
        }
        if (newData.has("replies_to")) {
            cv.put("replies_to_json",
                    newData.optString("replies_to"));
        }
        if (newData.has("content_json")) {
            JSONObject ctObj = newData.getJSONObject("content_json");
            cv.put("content_json", ctObj.toString());
        }

        if (newData.optString("consumed").equals("true")) {
            cv.put("consumed", 1);
        }

        if (newData.has("download_status") && source != SessionManager.SOURCE_FROM_TIMELINE && source != SessionManager.SOURCE_FROM_NETWORK)
            cv.put("download_status",
                    newData.getInt("download_status"));

        if (newData.has("duration_ms")
                || newData.has("audio_duration_ms")) {

            cv.put("duration_ms",
                    (newData.has("duration_ms")) ? newData
                            .optInt("duration_ms") : newData
                            .optInt("audio_duration_ms"));

            cv.put("duration_bytes",
                    (newData.has("duration_bytes")) ? newData
                            .optInt("duration_bytes") : newData
                            .optInt("audio_length_bytes"));
        }
        if (newData.has("mentions")) {
            cv.put("mentions", newData.optJSONArray("mentions").toString());
        }
        if (newData.has("notification_type")) {
            cv.put("notification_type", newData.optString("notification_type"));
        }
        String contentId = mh.getContentId();
        if (!StringUtils.isEmpty(contentId)) {
            cv.put("content_id", contentId);
        }
        // sub_content_type selects one of three status flags. Example: CHAT_SUMMARY_DATA sets
        // completed and stores the body as summarized_text, while an unrecognized subtype is
        // recorded as failed.
        String contentType = newData.optString("content_type");
        if (contentType.equals(MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_UPDATE.toString())) {
            String subContentType = newData.optString("sub_content_type");
            String summary_text = newData.optString("body");
            if (subContentType.equals(MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_INIT.toString())) {
                cv.put("summarization_initiated", 1);
                cv.put("summarization_failed", 0);
                cv.put("summarization_completed", 0);
            } else if (subContentType.equals(MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_FAILED.toString())) {
                cv.put("summarization_initiated", 0);
                cv.put("summarization_failed", 1);
                cv.put("summarization_completed", 0);
            } else if (subContentType.equals(MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_DATA.toString())) {
                cv.put("summarization_initiated", 0);
                cv.put("summarization_failed", 0);
                cv.put("summarization_completed", 1);
                cv.put("summarized_text", summary_text);
            } else {
                cv.put("summarization_initiated", 0);
                cv.put("summarization_failed", 1);
                cv.put("summarization_completed", 0);
            }
        }

        insertMessageMetaContentValues(cv, mh.getMeta(), source);

        return cv;
    }

    /**
     * Closes and drops the bound cursor only if it belongs to this exact thread id, so an unbind
     * for another thread leaves the current cursor open.
     */
    public void unbindConversationDetailCursor(String threadId) {
        if (cdlCursor != null && cdlCursor.getThreadId().equals(threadId)) {
            int ll = Debug.MessageController.logLevel;
            cdlCursor.close();
            cdlCursor = null;
        }
    }

    /**
     * Replaces the bound cursor without closing the previous one. From then on, in-memory lookups,
     * position updates and incoming-message animation use it.
     */
    public void bindConversationDetailCursor(ConversationDetailCursor localCursor, String threadId) {
        this.cdlCursor = localCursor;
        int ll = Debug.MessageController.logLevel;
    }

    public ConversationDetailCursor getConversationDetailCursor() {
        return cdlCursor;
    }

    /**
     * Thread ids are compared ignoring case here and in the update paths, but unbind compares them
     * exactly.
     */
    public boolean isConversationDetailCursorBinded(String threadId) {
        return cdlCursor != null && cdlCursor.getThreadId().equalsIgnoreCase(threadId);

    }


    /**
     * Returns -1 when no cursor is bound.
     */
    public int getCursorPositionForMessageId(String messageId) {
        if (cdlCursor != null) {
            return cdlCursor.getCursorPositionForMessageId(messageId);
        }
        return -1;

    }

    /**
     * Returns null when no cursor is bound or the position is -1.
     */
    public String getMessageIdForAdapterPosition(int position) {
        if (cdlCursor != null && position != -1) {
            return cdlCursor.getMessageIdForCursorPosition(position);
        }
        return null;

    }

    /**
     * Collects every message id in the cursor plus any non-empty revox id. It then finds messages
     * the current user sent in other threads whose revox_message_id is in that list and records
     * them on the cursor as revox recipients. An empty cursor returns without querying.
     */
    @WorkerThread
    public void getRevoxRecipientsForConversation(ConversationDetailCursor cursor) {
        JSONArray messageIds = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                messageIds.put(cursor.getString(1));
                String revox = cursor.getString(28);
                if (!TextUtils.isEmpty(revox))
                    messageIds.put(revox);

            } while (cursor.moveToNext());
        } else {
            return;
        }
        String whereString = toSqlInList(messageIds);
        String selectionString = "revox_message_id in " + whereString + " and sender = ? and thread_id <> ?";
        String myId = SessionManager.getInstance().getUserId();
        String[] selectionArg = {myId, cursor.getThreadId()};
        ContentResolver cr = LanvodexApplication.getInstance().getContentResolver();
        Cursor c1 = cr.query(MessageContentProvider.CONTENT_ALL_MESSAGES_URI, null, selectionString, selectionArg, null);
        if (c1 != null) {
            if (c1.moveToFirst()) {
                do {
                    cursor.addRevoxRecipients(c1.getString(28), c1.getString(2), c1.getString(1));
                } while (c1.moveToNext());

            }
            c1.close();
        }


    }

    public boolean shouldAnimate(String messageId) {
        return animateLatestIncomingMessageIdSet.contains(messageId);
    }

    public void removeFromAnimateSet(String messageId) {
        animateLatestIncomingMessageIdSet.remove(messageId);
    }

    public ThreadMsgTimestamp getLatestPendingMessageTimestamp() {
        return latestPendingMessageIdAndTimestamp;

    }

    /**
     * Releases a header once its row is in the database. The latest-pending marker is cleared only
     * when it names this id. A header that was actually removed gets its DB time stamped and its
     * sequence number acknowledged.
     */
    public void removeFromPendingInsertMessages(String messageId) {
        if (latestPendingMessageIdAndTimestamp != null
                && messageId.equals(latestPendingMessageIdAndTimestamp.messageId)) {
            latestPendingMessageIdAndTimestamp = null;
        }

        MessageHeader messageHeader = pendingInsertMessages.remove(messageId);
        if (messageHeader != null) {
            handleMessageInsertedIntoDb(messageHeader);
        }
    }

    /**
     * The acknowledgement follows the database insert rather than the receipt of the message.
     */
    private void handleMessageInsertedIntoDb(MessageHeader messageHeader) {
        String messageId = messageHeader.getMessageId();

        /**
         * Update the timer struct
         */
        MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(messageId);
        if (messageTimerStruct != null) {
            messageTimerStruct.setTime_when_messageInDb("" + System.currentTimeMillis());
        }

        String seqNum = messageHeader.getSeqNumber();
        SessionManager.getInstance().sendAckToServer(seqNum);
    }

    /**
     * Update the timer struct
     */
    public void markMessageAsIntertedIntoUI(String messageId){
        // Ids evicted from, or never added to, the 100-entry timer set are ignored.
        MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(messageId);
        if (messageTimerStruct != null) {
            messageTimerStruct.setTime_when_messageInUi("" + System.currentTimeMillis());
        }
    }

    /**
     * Also records the queue wait in milliseconds; the immediate path passes 0.
     */
    public void markMessageAsExecutedinThreadPool(String messageId, long waitTimeInQueue) {
        MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(messageId);
        if (messageTimerStruct != null) {
            messageTimerStruct.setTime_when_messageInThreadPool("" + System.currentTimeMillis());
            messageTimerStruct.setWaitTime_in_Queue("" + waitTimeInQueue);
        }
    }

    /**
     * Returns the live concurrent map itself, so callers see and can change the pending state.
     */
    public Map<String, MessageHeader> getPendingInsertMessages(){
        return pendingInsertMessages;

    }

    /**
     * Returns the queue wait stored by markMessageAsExecutedinThreadPool, with the same ' NF @ '
     * fallback.
     */
    public String getWaitTimeinQueue(String messageId) {
        MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(messageId);
        if (messageTimerStruct == null) {
            return " NF @ " + System.currentTimeMillis();
        } else {
            if (TextUtils.isEmpty(messageTimerStruct.getWaitTime_in_Queue())) {
                return " NF @ " + System.currentTimeMillis();
            } else
                return messageTimerStruct.getWaitTime_in_Queue();
        }

    }

    private void putBannerMessage(JSONObject msg) {
    }

    /**
     * Returns the user_ids values as strings; a null message gives an empty list.
     */
    private static List<String> getListOfRemoveParticipants(JSONObject msg) {

        if (msg == null)
            return new ArrayList<>();

        List<String> list = new ArrayList<>();

        JSONArray participants = msg.optJSONArray("user_ids");
        for (int i = 0; i < participants.length(); i++) {
            list.add(participants.optString(i));
        }

        return list;
    }

    /**
     * Processes the sender-key part of a membership change and then regenerates the group sender
     * key for the thread. When handling returns a future, regeneration waits for it on the
     * executor, and any failure, including the wait, is swallowed.
     */
    private void handleChangeInParticipations(JSONObject msg) throws Exception {
        String threadId = msg.optString("thread_id");
        Future<?> future = LanvodexEncryptionCode.getInstance().handleIncomingGroupSenderKey(msg);
        if (future == null) {
            PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(threadId);
        }
        else {
            Runnable runnable = () -> {
                try {
                    future.get();
                    PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(threadId);
                } catch (Exception e) {

                }
            };
            service.submit(runnable);
        }
    }

    /**
     * Non-local add notices first apply their embedded thread metadata, batched if it came from
     * the timeline, and then rotate sender keys.
     */
    private void handleEncryptedAddParticipant(JSONObject msg, int src) throws Exception {
        if (src != SessionManager.SOURCE_FROM_LOCAL) {
            JSONObject threadMeta = msg.optJSONObject("thread_meta");
            MessageController.getInstance().processThreadMetaMessage(threadMeta, src);
        }
        handleChangeInParticipations(msg);
    }

    /**
     * Clears the thread's private group metadata before rotating sender keys.
     */
    private void handleEncryptedRemoveParticipant(JSONObject msg) throws Exception {
        String threadId = msg.optString("thread_id");
        LanvodexEncryptionCode.getInstance().clearPrivateGroupChatMetadata(threadId);
        handleChangeInParticipations(msg);
    }

    /**
     * Decrypts a private hotline or private group message in place, copying the payload into msg
     * by type. Participant changes in TEXT take the membership path instead, and other types pass
     * through. Success sets msg_decr_failed to false and strips the ratchet fields. Any failure is
     * reported, tracked, flagged on msg and rethrown as UnwrapException for putMediaMessage.
     */
    private void unwrapEncryptedMessage(@NonNull JSONObject msg, int src) throws UnwrapException {

        String threadId = msg.optString("thread_id");

        // Only decrypt EHL or EGL messages
        if (!Utils.isPrivateHotLine(threadId) && !Utils.isPrivateGroupChat(threadId)) {
            return;
        }

        MessageHeader.CONTENT_TYPES contentTypeEnum = MessageHeader.getContentTypeFromString(msg.optString("content_type"));
        MessageHeader.CONTENT_TYPES subContentTypeEnum = MessageHeader
                .getContentTypeFromString(msg.optString("sub_content_type"));

        // Content types that are not encryptable are left untouched, including their ratchet
        // fields.
        if (!contentTypeEnum.isEncryptable()) {
            return;
        }

        try {
            switch (contentTypeEnum) {
                case AUDIO: {
                    JSONObject decryptedMessage = LanvodexSignalUtils.getDecryptedAudioMessage(msg);
                    MessageHeader.copyAudioMessageInfo(msg, decryptedMessage);
                    break;
                }
                case TEXT: {
                    if (MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.equals(subContentTypeEnum)) {
                        handleEncryptedAddParticipant(msg, src);
                    }
                    else if (MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT.equals(subContentTypeEnum)) {
                        handleEncryptedRemoveParticipant(msg);
                    }
                    else {
                        JSONObject decryptedMessage = LanvodexSignalUtils.getDecryptedMessageData(msg);
                        MessageHeader.copyTextMessageInfo(msg, decryptedMessage);
                    }
                    break;
                }
                case IMAGE: {
                    JSONObject decryptedMessage = LanvodexSignalUtils.getDecryptedMessageData(msg);
                    MessageHeader.copyImageMessageInfo(msg, decryptedMessage);
                    break;
                }
                case VIDEO: {
                    JSONObject decryptedMessage = LanvodexSignalUtils.getDecryptedMessageData(msg);
                    MessageHeader.copyVideoMessageInfo(msg, decryptedMessage);
                    break;
                }
                default:
                    break;
            }
            msg.put("msg_decr_failed", false);
            // Remove the ratchet data once the message is decrypted
            msg.remove("ratchet");
            msg.remove("group_ratchet");
            msg.remove("signal_device_id");
        } catch (Exception e) {
            ErrorReporter.report(e);
            try {
                LanvodexSignalUtils.mpTrackPCDecryptMediaType(contentTypeEnum, subContentTypeEnum);
                msg.put("msg_decr_failed", true);
            } catch (JSONException ex) {
            }
            throw new UnwrapException();
        }

    }

    /**
     * Looks for an exact match against each entry of 'to'. A missing to array throws through
     * SneakyThrows, and putMessage's catch reports it.
     */
    @SneakyThrows
    public boolean isUserInToField(JSONObject msg, String userID) {
        JSONArray to = msg.getJSONArray("to");
        for (int i = 0; i < to.length(); i++) {
            if (to.getString(i).equals(userID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a summarization status to the original message after several gates. The current user
     * must be in 'to'. The thread must not be private, and the source must be network or timeline.
     * The timeline must be complete, otherwise the message is queued for replay. The original
     * header must exist, or an IllegalStateException reaches the caller. The row is written as
     * AUDIO with the original's timing and sender.
     */
    private void putSummarizeUpdate(JSONObject msg, int src) throws JSONException {
        String threadId = msg.getString("thread_id");
        JSONArray refersTo = msg.getJSONArray("refers_to");
        String messageId = refersTo.getString(0);
        String userId = SessionManager.getInstance().getUserId();
        boolean isPrivateHotLine = Utils.isPrivateHotLine(threadId);
        boolean isPrivateGroupChat = Utils.isPrivateGroupChat(threadId);
        if (!isUserInToField(msg, userId)) {
            return;
        }
        if (!isPrivateGroupChat && !isPrivateHotLine) {
            if (src != SessionManager.SOURCE_FROM_NETWORK && src != SessionManager.SOURCE_FROM_TIMELINE) {
                Utils.handleException(logger, new Exception("Summarization update should only be processed from network"));
                return;
            }
        } else {
            Utils.handleException(logger, new Exception("Summarization update for private chat is not supported"));
            return;
        }

        // First make sure we're done receiving all timeline messages
        if (!SyncController.getInstance().isTimelineComplete()) {
            MessageHeader.CONTENT_TYPES CONTENT_TYPE = MessageHeader.getContentTypeFromString(msg.optString("content_type"));
            insertIntotimelineObjectBucket(CONTENT_TYPE, msg);
            return;
        }

        // Check if the original message exists in the database
        if (messageHeaderForMessageId(messageId) == null)
            throw new IllegalStateException("Original message header not found for summarization update");
        MessageHeader originalMessageHeader;
        // During replay, the header is cached for the rest of the replay, as in the receipt
        // handlers.
        if (src == SessionManager.SOURCE_FROM_TIMELINE) {
            originalMessageHeader = pendingInsertMessages.get(messageId);
            if (originalMessageHeader == null) {
                originalMessageHeader = messageHeaderForMessageId(messageId);
                if (messageId != null && originalMessageHeader != null) {
                    pendingInsertMessages.put(messageId, originalMessageHeader);
                    replayCachedHeaders.put(messageId, originalMessageHeader);
                }
            }
        } else {
            originalMessageHeader = messageHeaderForMessageId(messageId);
            if (originalMessageHeader == null) {
                originalMessageHeader = messageHeaderForMessageIdFromPersistentStorage(messageId);
            }
        }
        if (originalMessageHeader == null)
            throw new IllegalStateException("Original message header not found for summarization update");

        ContentValues cv = new ContentValues();
        String summary_text = msg.optString("body");
        String subContentType = msg.optString("sub_content_type");
        // The subtypes summary_initiated, summary_failed and summary_data each set one flag. Any
        // other subtype throws after the values are filled, so nothing is written.
        if (subContentType.equals("summary_initiated")) {
            cv.put("summarization_initiated", 1);
            cv.put("summarization_failed", 0);
            cv.put("summarization_completed", 0);
        } else if (subContentType.equals("summary_failed")) {
            cv.put("summarization_initiated", 0);
            cv.put("summarization_failed", 1);
            cv.put("summarization_completed", 0);
        } else if (subContentType.equals("summary_data")) {
            cv.put("summarization_initiated", 0);
            cv.put("summarization_failed", 0);
            cv.put("summarization_completed", 1);
        } else {
            cv.put("summarization_initiated", 0);
            cv.put("summarization_failed", 1);
            cv.put("summarization_completed", 0);
            throw new IllegalStateException("Unknown sub content type for transcription update");
        }
        cv.put("summarized_text", summary_text);
        cv.put("thread_id", threadId);
        cv.put("message_id", messageId);
        cv.put("refers_to", messageId);
        cv.put("posted_time", originalMessageHeader.getPostedTime());
        cv.put("timestamp", originalMessageHeader.getTimestamp());
        cv.put("sender", originalMessageHeader.getFrom());
        cv.put("consumed", originalMessageHeader.isConsumed() ? 1 : 0);
        cv.put("content_type", MessageHeader.CONTENT_TYPES.AUDIO.toString());

        // Live updates may go through the bound cursor; replayed ones write straight to the
        // provider.
        if (src != SessionManager.SOURCE_FROM_TIMELINE)
            updateDBAndMemoryIfNeeded(threadId, cv, SELECTION.SUMMARIZATION_UPDATE, src, false);
        else
            updateDB(cv, SELECTION.SUMMARIZATION_UPDATE, src);
    }

    /**
     * Same gates and header lookup as putSummarizeUpdate. It stores the translated body,
     * response_language (empty if absent) and one of the translation flags. The row keeps the
     * original message's content type instead of forcing AUDIO.
     */
    private void putTranslationUpdate(JSONObject msg, int src) throws JSONException {
        String threadId = msg.getString("thread_id");
        JSONArray refersTo = msg.getJSONArray("refers_to");
        String messageId = refersTo.getString(0);
        String userId = SessionManager.getInstance().getUserId();
        boolean isPrivateHotLine = Utils.isPrivateHotLine(threadId);
        boolean isPrivateGroupChat = Utils.isPrivateGroupChat(threadId);
        if (!isUserInToField(msg, userId)) {
            return;
        }
        if (!isPrivateGroupChat && !isPrivateHotLine) {
            if (src != SessionManager.SOURCE_FROM_NETWORK && src != SessionManager.SOURCE_FROM_TIMELINE) {
                Utils.handleException(logger, new Exception("Translation update should only be processed from network"));
                return;
            }
        } else {
            Utils.handleException(logger, new Exception("Translation update for private chat is not supported"));
            return;
        }

        // First make sure we're done receiving all timeline messages
        if (!SyncController.getInstance().isTimelineComplete()) {
            MessageHeader.CONTENT_TYPES CONTENT_TYPE = MessageHeader.getContentTypeFromString(msg.optString("content_type"));
            insertIntotimelineObjectBucket(CONTENT_TYPE, msg);
            return;
        }

        // Check if the original message exists in the database
        if (messageHeaderForMessageId(messageId) == null)
            throw new IllegalStateException("Original message header not found for translation update");
        MessageHeader originalMessageHeader;
        if (src == SessionManager.SOURCE_FROM_TIMELINE) {
            originalMessageHeader = pendingInsertMessages.get(messageId);
            if (originalMessageHeader == null) {
                originalMessageHeader = messageHeaderForMessageId(messageId);
                if (messageId != null && originalMessageHeader != null) {
                    pendingInsertMessages.put(messageId, originalMessageHeader);
                    replayCachedHeaders.put(messageId, originalMessageHeader);
                }
            }
        } else {
            originalMessageHeader = messageHeaderForMessageId(messageId);
            if (originalMessageHeader == null) {
                originalMessageHeader = messageHeaderForMessageIdFromPersistentStorage(messageId);
            }
        }
        if (originalMessageHeader == null)
            throw new IllegalStateException("Original message header not found for translation update");

        ContentValues cv = new ContentValues();
        String translation_text = msg.optString("body");
        String subContentType = msg.optString("sub_content_type");
        String translation_language = msg.optString("response_language", "");
        // An unrecognized subtype throws with the subtype in the message text, and nothing is
        // written.
        if (subContentType.equals("translation_initiated")) {
            cv.put("translation_initiated", 1);
            cv.put("translation_failed", 0);
            cv.put("translation_completed", 0);
        } else if (subContentType.equals("translation_failed")) {
            cv.put("translation_initiated", 0);
            cv.put("translation_failed", 1);
            cv.put("translation_completed", 0);
        } else if (subContentType.equals("translation_data")) {
            cv.put("translation_initiated", 0);
            cv.put("translation_failed", 0);
            cv.put("translation_completed", 1);
        } else {
            cv.put("translation_initiated", 0);
            cv.put("translation_failed", 1);
            cv.put("translation_completed", 0);
            throw new IllegalStateException("Unknown sub content type for translation update: " + subContentType);
        }
        cv.put("translated_text", translation_text);
        cv.put("translation_language", translation_language);
        cv.put("thread_id", threadId);
        cv.put("message_id", messageId);
        cv.put("refers_to", messageId);
        cv.put("posted_time", originalMessageHeader.getPostedTime());
        cv.put("timestamp", originalMessageHeader.getTimestamp());
        cv.put("sender", originalMessageHeader.getFrom());
        cv.put("consumed", originalMessageHeader.isConsumed() ? 1 : 0);
        cv.put("content_type", originalMessageHeader.getType().toString());

        if (src != SessionManager.SOURCE_FROM_TIMELINE)
            updateDBAndMemoryIfNeeded(threadId, cv, SELECTION.TRANSLATION_UPDATE, src, false);
        else
            updateDB(cv, SELECTION.TRANSLATION_UPDATE, src);
    }

    /**
     * Same gates as the other update handlers, but failed source or privacy checks go to
     * ErrorReporter instead of the logger. Completion is derived from the body: any non-empty text
     * marks the transcription complete whatever the subtype, and the text replaces the message
     * body.
     */
    private void putTranscriptionUpdate(JSONObject msg, int src) throws JSONException {
        String threadId = msg.getString("thread_id");
        JSONArray refersTo = msg.getJSONArray("refers_to");
        String messageId = refersTo.getString(0);
        String userId = SessionManager.getInstance().getUserId();
        boolean isPrivateHotLine = Utils.isPrivateHotLine(threadId);
        boolean isPrivateGroupChat = Utils.isPrivateGroupChat(threadId);
        if (!isUserInToField(msg, userId)){
            return;
        }
        if (!isPrivateGroupChat && !isPrivateHotLine) {
            if (src != SessionManager.SOURCE_FROM_NETWORK && src != SessionManager.SOURCE_FROM_TIMELINE) {
                ErrorReporter.report(new Exception("Transcription update should only be processed from network"));
                return;
            }
        } else {
            ErrorReporter.report(new Exception("Transcription update for private chat is not supported"));
            return;
        }

        // First make sure we're done receiving all timeline messages
        if (!SyncController.getInstance().isTimelineComplete()) {
            MessageHeader.CONTENT_TYPES CONTENT_TYPE = MessageHeader.getContentTypeFromString(msg.optString("content_type"));
            insertIntotimelineObjectBucket(CONTENT_TYPE, msg);
            return;
        }

        // Check if the original message exists in the database
        if (messageHeaderForMessageId(messageId) == null)
            throw new IllegalStateException("Original message header not found for transcription update");
        MessageHeader originalMessageHeader;
        if (src == SessionManager.SOURCE_FROM_TIMELINE) {
            originalMessageHeader = pendingInsertMessages.get(messageId);
            if (originalMessageHeader == null) {
                originalMessageHeader = messageHeaderForMessageId(messageId);
                if (messageId != null && originalMessageHeader != null) {
                    pendingInsertMessages.put(messageId, originalMessageHeader);
                    replayCachedHeaders.put(messageId, originalMessageHeader);
                }
            }
        } else {
            originalMessageHeader = messageHeaderForMessageId(messageId);
            if (originalMessageHeader == null) {
                originalMessageHeader = messageHeaderForMessageIdFromPersistentStorage(messageId);
            }
        }
        if (originalMessageHeader == null)
            throw new IllegalStateException("Original message header not found for transcription update");

        ContentValues cv = new ContentValues();
        String transcription_text = msg.optString("body");
        if(!transcription_text.isEmpty()){
            cv.put("transcription_completed", 1);
        }
        else{
            cv.put("transcription_completed", 0);
        }

        // Unlike summarization, an unknown subtype clears both the initiated and failed flags
        // instead of throwing. Example: an empty subtype with body 'hi' gives completed 1,
        // initiated 0 and failed 0.
        String sub_content_type = msg.optString("sub_content_type");
        if (sub_content_type.equals("transcription_initiated")) {
            cv.put("transcription_initiated", 1);
            cv.put("transcription_failed", 0);
        } else if (sub_content_type.equals("transcription_failed")) {
            cv.put("transcription_failed", 1);
            cv.put("transcription_initiated", 0);
        } else {
            cv.put("transcription_failed", 0);
            cv.put("transcription_initiated", 0);
        }
        cv.put("body", transcription_text);
        cv.put("thread_id", threadId);
        cv.put("message_id", messageId);
        cv.put("refers_to", messageId);
        cv.put("posted_time", originalMessageHeader.getPostedTime());
        cv.put("timestamp", originalMessageHeader.getTimestamp());
        cv.put("sender", originalMessageHeader.getFrom());
        cv.put("consumed", originalMessageHeader.isConsumed() ? 1 : 0);
        cv.put("content_type", MessageHeader.CONTENT_TYPES.AUDIO.toString());

        if (src != SessionManager.SOURCE_FROM_TIMELINE)
            updateDBAndMemoryIfNeeded(threadId, cv, SELECTION.TRANSCRIPTION_UPDATE, src, false);
        else
            updateDB(cv, SELECTION.TRANSCRIPTION_UPDATE, src);
    }

    /**
     * Handles media and membership content types. It decrypts ratcheted messages, applies
     * membership or rename side effects and rewrites those messages as consumed system entries,
     * and stamps media arrival. Timeline copies then go to handleGHO, while live ones pass through
     * the pending map, conversation update, row insert, reverse geocoding and notification. Local
     * membership and rename copies stop after the side effect.
     */
    private MessageHeader putMediaMessage(JSONObject msg, boolean isLive, int src) throws JSONException {

        boolean hasRatchet =
                MessageHeader.hasRatchet(msg.optJSONObject("ratchet"));
        boolean hasGroupRatchet =
                MessageHeader.hasGroupRatchet(msg.optJSONObject("group_ratchet"));
        boolean isEncrypted = hasRatchet || hasGroupRatchet;

        if (isEncrypted) {
            // region unwrap encrypted media message
            try {
                unwrapEncryptedMessage(msg, src);
            } catch (UnwrapException e) {
                // the Exception alone indicates a failure to decrypt
                // still note the arrival so the conversation timestamps are updated
                double ts = msg.optDouble("normalized_create_time", msg.optDouble("create_time", 0));
                ConversationController.getInstance().noteMessageArrived(msg.optString("thread_id", null),ts);
                return null;
            }
            // endregion
        }

        MessageHeader mh = new MessageHeader(msg);
        int ll = Debug.MessageController.logLevel;
        // The subtype is checked as well as the type, so a TEXT message whose sub_content_type is
        // a membership or rename event takes the same branch.
        MessageHeader.CONTENT_TYPES contentTypeEnum = MessageHeader.getContentTypeFromString(mh.getSubType());
        MessageHeader.CONTENT_TYPES type = mh.getType();

        String threadId = mh.getThreadId();

        if (MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.equals(type)
                || MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.equals(contentTypeEnum)) {

            if (src != SessionManager.SOURCE_FROM_LOCAL) {

                //Process the thread meta data - will take care of all the fields in the thread meta.
                JSONObject threadMeta = msg.optJSONObject("thread_meta");
                if(threadMeta!=null) {
                    processThreadMetaMessage(threadMeta, src);
                }
            }
            // Encrypted messages handled membership while being unwrapped, so participants are
            // added here only for plain messages.
            if (!isEncrypted)
                addParticipants(msg);
            if (src == SessionManager.SOURCE_FROM_LOCAL)
                return mh; // short circuit out of this method

            // The stored row becomes a consumed system entry whose body is the server's alt_text.
            // A missing alt_text throws a JSONException to putMessage's catch.
            msg.put("content_type", MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.toString());
            msg.put("body", msg.getString("alt_text"));
            msg.put("consumed", true);

        }
        else if (MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT.equals(type) || MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT.equals(contentTypeEnum)) {

            // If the current user was removed, the conversation and its messages are deleted, and
            // if that thread was open the app is sent to Splash. Local copies return after this;
            // other copies continue below without the system-entry rewrite.
            if (amIRemoved(msg)) {
                ConversationController cc = ConversationController.getInstance();
                String activeThreadId = cc.getActiveThreadId();
                cc.deleteConversationAndMessages(threadId);
                if (threadId.equals(activeThreadId)) {
                    Intent intent = new Intent(LanvodexApplication.getInstance(), Splash.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LanvodexApplication.getContext().startActivity(intent);
                }
                if (src == SessionManager.SOURCE_FROM_LOCAL)
                    return mh; // short circuit out of this method
            } else {
                // Private group chats do not update the participant list here.
                if (!Utils.isPrivateGroupChat(threadId))
                    removeParticipant(msg);
                if (src == SessionManager.SOURCE_FROM_LOCAL)
                    return mh; // short circuit out of this method

                msg.put("content_type", MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT.toString());
                msg.put("body", msg.getString("alt_text"));
                msg.put("consumed", true);
            }
        }
        else if (MessageHeader.CONTENT_TYPES.MODIFY_CHAT_NAME.equals(type) || MessageHeader.CONTENT_TYPES.MODIFY_CHAT_NAME.equals(contentTypeEnum)) {
            modifyChatSubject(msg);
            if (src == SessionManager.SOURCE_FROM_LOCAL)
                return mh; // short circuit out of this method
            msg.put("content_type", MessageHeader.CONTENT_TYPES.MODIFY_CHAT_NAME.toString());
            msg.put("consumed", true);
        }
        else if (MessageHeader.CONTENT_TYPES.MODIFY_CONTROLLED_CHAT.equals(type) || MessageHeader.CONTENT_TYPES.MODIFY_CONTROLLED_CHAT.equals(contentTypeEnum)) {
            msg.put("content_type", MessageHeader.CONTENT_TYPES.MODIFY_CONTROLLED_CHAT.toString());
            msg.put("consumed", true);
        }
        else {
            // Only ordinary media gets a timer entry and an image prefetch; creating the entry may
            // evict the oldest of the 100 kept.
            if (mh.isMediaMessage()) {
                MessageTimerStruct messageTimerStruct = lastReceivedMediaMessageSet.get(mh.getMessageId());
                if (messageTimerStruct == null) {
                    messageTimerStruct = new MessageTimerStruct();
                    lastReceivedMediaMessageSet.put(mh.getMessageId(), messageTimerStruct);
                }
                messageTimerStruct.setTime_when_messageFromUpdates("" + System.currentTimeMillis());
                if (mh.isImage()) {
                    ImageDownloadManager downloadManager = ImageDownloadManager.Companion.getInstance();
                    if (downloadManager != null)
                        downloadManager.prefetchMessage(mh);
                }
            }
        }
        String messageId = mh.getMessageId();
        threadId = mh.getThreadId();

        // Starred chats mark each incoming message consumed before it is stored.
        if (Utils.isStarredChat(threadId)) {
            msg.put("consumed", true);
        }

        // Missing ids stop processing but still return the header, which the dispatcher may use
        // for audio prefetch.
        if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(threadId)) {
            return mh;
        }

        // A message with no sender or an unknown type is reported and not stored.
        if (TextUtils.isEmpty(mh.getFrom()) || MessageHeader.CONTENT_TYPES.UNKNOWN.equals(type)) {
            // Malformed message
            String s = "MSGC> WARNING: MALFORMED MESSAGE: IGNORING: "
                    + msg.toString();
            ErrorReporter.report(new Exception(s));

            return mh;
        }

        if (src == SessionManager.SOURCE_FROM_TIMELINE) {
            // Timeline messages are inserted in batches
            handleGHO(msg, isLive);
            // The conversation is updated after handleGHO has queued the row.
            ConversationController.getInstance().updateLatestMessageHeader(mh, src);
            return mh;
        }

        mh.getDurationMs();
        // Receipts that arrived before this message are merged onto its meta so they are saved
        // with the row.
        Double readTime = pendingReadersAndTimes.get(messageId);
        if (readTime != null) {
            pendingReadersAndTimes.remove(messageId);
            mh.getMeta().getReaders().put(pendingReaderIds.remove(messageId), readTime);
            mh.getMeta().setRead(true);
        }

        Double deliveredTime = pendingRecipientsAndTimes.get(messageId);
        if (deliveredTime != null) {
            pendingRecipientsAndTimes.remove(messageId);
            mh.getMeta().getDeliveries().put(pendingRecipientIds.remove(messageId), deliveredTime);
            mh.getMeta().setDelivered(true);
        }
        // The header is pending before the conversation update and the insert, so lookups during
        // them find it; removeFromPendingInsertMessages releases it later.
        pendingInsertMessages.put(messageId, mh);
        latestPendingMessageIdAndTimestamp = new ThreadMsgTimestamp(

                threadId, messageId, mh.getTimestamp());

        //Update the conversation before inserting the message
        ConversationController.getInstance().updateLatestMessageHeader(mh, src);

        insertOrUpdateCursor(mh, msg, src);

        String loc = mh.getGeoString();
        if (loc != null && loc.length() > 0) {
            // Reverse geocoding runs at low priority, and only when the header has a non-empty geo
            // string.
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(new ReverseGeocodeRunnable(mh, src));
        }

        //post the new message notification.
        LocalNotificationManager.getInstance().generateNotification(mh);

        return mh;


    }

    /**
     * Creates the conversation if needed and records the start message as its latest. Encrypted
     * chats go further only for E2E-enabled users: EHL_ threads fetch the other participants'
     * profiles and public keys and set rcvr_can_encrypt on msg, and EGL_ threads create the group
     * chat, throwing if that fails. Plain chats fetch missing participant profiles.
     */
    private void processStartThreadMessage(JSONObject msg, int src) throws Exception {
        boolean encryptedChat = msg.optBoolean("encrypted_chat", false);
        boolean EHL = msg.optString("thread_id").startsWith("EHL_");
        boolean EGL = msg.optString("thread_id").startsWith("EGL_");
        String threadId = msg.optString("thread_id");

        MessageHeader mh = new MessageHeader(msg);
        ConversationController.getInstance().addConvIfNeeded(msg, true, null);

        ConversationController.getInstance().updateLatestMessageHeader(mh, src);

        if (!encryptedChat || LanvodexApplication.getInstance().isE2EEnabledForLanvodexUser()) {
            if (encryptedChat && EHL) {
                List<String> participantsIds = new ArrayList<>();
                String myUserId = SessionManager.getInstance().getUserId();
                JSONArray participants = msg.optJSONArray("recipients");
                if (participants != null) {
                    for (int i = 0; i < participants.length(); i++) {
                        String userId = participants.getString(i);
                        if (!StringUtils.equals(userId, myUserId)) {
                            ProfilesController.getInstance().getProfileForUserId(userId, true);
                            participantsIds.add(userId);
                        }
                    }
                    LanvodexEncryptionCode.getInstance().requestPublicKeysForUserId(participantsIds, null);
                }
                msg.put("rcvr_can_encrypt", true);
            }
            else if (encryptedChat && EGL) {
                String deviceId = msg.getString("signal_device_id");
                String from = msg.getString("from");
                boolean success = PrivateGroupChatManager.getInstance()
                        .createGroupChatStartThreadReceived(msg, threadId, deviceId, from);
                if (!success) {
                    throw new Exception("Unable to start group chat for " + threadId);
                }
            }
            else if (!encryptedChat) {
                // We only wish to fetch profiles for non-encrypted chats
                JSONArray participants = msg.optJSONArray("recipients");
                Utils.fetchMissingParticipantProfiles(participants); }
        }
    }

    /**
     * True when user_ids contains the current user's id; a missing array gives false.
     */
    private static boolean amIRemoved(JSONObject msg) {
        JSONArray ids = msg.optJSONArray("user_ids");
        if (ids == null) {
            return false;
        }
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optString(i).equals(SessionManager.getInstance().getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the listed users from the conversation. Team groups are passed only when the teams
     * feature is available, else null. JSON errors are swallowed.
     */
    private void removeParticipant(JSONObject msg) {

        try {
            JSONArray participants = msg.getJSONArray("user_ids");
            String threadId = msg.getString("thread_id");

            List<String> participantsArrayList = new ArrayList<>();
            for (int i = 0; i < participants.length(); i++) {
                participantsArrayList.add(participants.optString(i));
            }

            String[] teams = null;
            if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
                teams = Utils.JSONArrayToStringArray(msg.optJSONArray("groups"));
            }
            ConversationController.getInstance()
                    .removeParticipants(threadId, participantsArrayList
                            .toArray(new String[participantsArrayList.size()]), teams);
        } catch (JSONException e) {
        }

    }

    /**
     * Fetches profiles for non-team ids, then adds all ids, team ids included, and any groups to
     * the conversation. A known conversation whose subject is the unknown-user placeholder is
     * refreshed from the server when remote config allows. An unknown conversation is fetched
     * first, and participants are added only once it loads.
     */
    public void addParticipants(JSONObject msg) {
        try {
            JSONArray participants = msg.optJSONArray("user_ids");
            JSONArray filteredParticipants = filterOutTeamIds(participants);
            Utils.fetchMissingParticipantProfiles(filteredParticipants);

            String[] userIds = Utils.JSONArrayToStringArray(participants);
            String threadId = msg.getString("thread_id");
            if (threadId != null) {
                threadId.contains("_biz_team");
            }
            String[] groups = null;
            if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
                groups = Utils.JSONArrayToStringArray(msg.optJSONArray("groups"));
            }

            final Conversation threadMeta = ConversationController.getInstance()
                    .getConversationWithThreadId(threadId);
            if (threadMeta != null) {
                if (FirebaseRemoteConfigManager.INSTANCE.fetchThreadIfUnknown()
                        && threadMeta.getSubject() != null
                        && threadMeta.getSubject().equals(LanvodexApplication.getContext().getString(R.string.unknown_user))) {
                    ConversationController.getInstance().fetchConvInfoFromServer(threadId, new ConversationController.ConversationLoadCallback() {
                        @Override
                        public void onConversationLoaded(Conversation conversation) {
                            if (conversation != null) {
                                LanvodexApplication.getInstance().getContentResolver().notifyChange(
                                        MessageContentProvider.CONTENT_THREAD_URI.buildUpon().appendPath(threadId).build(), null);

                            } else {
                                String errMsg = "Conversation not found in memory for threadId: " + threadId;
                                Utils.handleException(logger, new Exception(errMsg));
                            }
                        }

                        @Override
                        public void onConversationLoadFailed() {
                            String errMsg = "Conversation not found in memory for threadId: " + threadId;
                            Utils.handleException(logger, new Exception(errMsg));
                        }
                    });
                }
                ConversationController.getInstance().addParticipants(threadId, userIds, groups);
            } else if (FirebaseRemoteConfigManager.INSTANCE.fetchThreadIfUnknown()) {
                String[] finalGroups = groups;
                ConversationController.getInstance().fetchConvInfoFromServer(threadId, new ConversationController.ConversationLoadCallback() {
                    @Override
                    public void onConversationLoaded(Conversation conversation) {
                        if (conversation != null) {
                            try {
                                ConversationController.getInstance().addParticipants(threadId, userIds, finalGroups);
                            } catch (Exception ignored) {}
                            LanvodexApplication.getInstance().getContentResolver().notifyChange(
                                    MessageContentProvider.CONTENT_THREAD_URI.buildUpon().appendPath(threadId).build(), null);
                        } else {
                            String errMsg = "Conversation not found in memory for threadId: " + threadId;
                            Utils.handleException(logger, new Exception(errMsg));
                        }
                    }

                    @Override
                    public void onConversationLoadFailed() {
                        String errMsg = "Conversation not found in memory for threadId: " + threadId;
                        Utils.handleException(logger, new Exception(errMsg));
                    }
                });
            }
        } catch (JSONException e) {
            ErrorReporter.report(e);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Applies chat_name only when it is non-empty and newer than the stored subject update time.
     * Example: stored 100.0 and posted 150.0 update both memory and the conversations row; posted
     * 90.0 is ignored. A missing posted_time gives NaN, and because ttl >= NaN is false the
     * subject is applied. Unknown threads are ignored.
     */
    @WorkerThread
    private void modifyChatSubject(JSONObject msg) {

        try {
            String threadId = msg.getString("thread_id");
            // The value is read only so that a missing body aborts the rename through the
            // JSONException catch.
            msg.getString("body");
            String subject = msg.getString("chat_name");
            double gmtTime = msg.optDouble("posted_time");

            Conversation threadMeta = ConversationController.getInstance()
                    .getConversationWithThreadId(threadId);

            if (threadMeta == null) {
                int ll = Debug.MessageController.logLevel;
                return;
            }
            double ttl = threadMeta.getSubjectUpdateTime();
            if (!TextUtils.isEmpty(subject) && !(ttl >= gmtTime)) {
                threadMeta.setSubject(subject);
                threadMeta.setSubjectUpdateTime(gmtTime);
                ContentValues values = new ContentValues();
                values.put("subject", subject);
                String whereClause = "thread_id = ?";
                String whereArgs[] = {threadId};
                RVDB.getInstance().updateTableSync("conversations", values, whereClause, whereArgs);
            }
        } catch (IndexOutOfBoundsException e) {
        } catch (JSONException e) {
            int ll = Debug.MessageController.logLevel;
        }

    }


    /**
     * Applies the final duration and byte length of an audio message. Encrypted network updates
     * are decrypted when E2E key registration has finished; otherwise both values become 0. Only
     * network updates, or local updates sent by the current user, go on, and never those from the
     * audio controller. The rest marks the message pending, writes the DURATION update and checks
     * the cache in the background.
     */
    private void putAudioUpdateMessage(JSONObject msg, int src) throws JSONException {
        String threadId = msg.getString("thread_id");
        JSONArray refersTo = msg.getJSONArray("refers_to");
        String messageId = refersTo.getString(0);

        String myUserId = SessionManager.getInstance().getUserId();
        // consumed here means the current user sent the update; it only gates local updates.
        boolean consumed = myUserId.equals(msg.optString("from"));
        long postedTime = msg.optLong("posted_time");
        boolean isPrivateHotLine = Utils.isPrivateHotLine(threadId);
        boolean isPrivateGroupChat = Utils.isPrivateGroupChat(threadId);

        if (src == SessionManager.SOURCE_FROM_NETWORK) {
            if ((isPrivateHotLine && msg.has("audio_update_ratchet")) ||
                    (isPrivateGroupChat && msg.has("audio_update_group_ratchet"))) {
                if (prefs.readBoolean("e2e_regkeys_compl", false)) {
                    JSONObject decryptedObj = new JSONObject();
                    try {
                        if (isPrivateHotLine) {
                            decryptedObj = LanvodexSignalUtils
                                    .decryptMessageSecretInfo(msg, "audio_update_ratchet", postedTime);
                        }
                        else {
                            decryptedObj = LanvodexEncryptionCode.getInstance()
                                    .decryptGroupMessage(msg, "audio_update_group_ratchet");
                        }

                        msg.put("audio_duration_ms", decryptedObj.getInt("audio_duration_ms"));
                        msg.put("audio_length_bytes", decryptedObj.getInt("audio_length_bytes"));

                        msg.remove("audio_update_ratchet");
                    } catch (Exception e) {
                        // In case of error, set the min audio duration and length
                        msg.putOpt("audio_duration_ms", 0);
                        msg.putOpt("audio_length_bytes", 0);

                        msg.remove("audio_update_ratchet");
                    }
                } else {
                    // else if E2E has never been setup, set the min audio duration and length
                    msg.putOpt("audio_duration_ms", 0);
                    msg.putOpt("audio_length_bytes", 0);
                }
            }
        }
        // Example: a local update from another user, or any update from the audio controller,
        // returns here, while a network update continues.
        if ((src == SessionManager.SOURCE_FROM_AUDIO_CONTROLLER) || (src != SessionManager.SOURCE_FROM_NETWORK && (src != SessionManager.SOURCE_FROM_LOCAL || !consumed))) {
            return; // short circuit out of this method
        }

        msg.put("message_id", messageId);
        ContentValues values = new ContentValues();
        // getInt requires both fields, so an update missing audio_duration_ms or
        // audio_length_bytes throws to the caller here.
        values.put("duration_ms",
                msg.getInt("audio_duration_ms"));
        values.put("duration_bytes",
                msg.getInt("audio_length_bytes"));

        values.put("thread_id", threadId);
        values.put("message_id", messageId);
        values.put("refers_to", messageId);
        values.put("posted_time", msg.optDouble("posted_time", 0));
        String timestamp = msg.has("normalized_create_time") ? "normalized_create_time" : "create_time";
        values.put("timestamp", msg.has(timestamp) ? msg.getDouble(timestamp) : 0);
        values.put("sender", msg.optString("from"));
        values.put("content_type", MessageHeader.CONTENT_TYPES.AUDIO.toString());

        // Make sure the conversation doesn't animate the live drawable for this file
        Conversation threadMeta = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (threadMeta != null)
            threadMeta.removeLiveMessage(messageId);

        // The update is registered as pending under the referred message id, replacing any pending
        // header for that id.
        MessageHeader mh = new MessageHeader(msg);
        int ll = Debug.MessageController.logLevel;
        pendingInsertMessages.put(messageId, mh);
        latestPendingMessageIdAndTimestamp = new ThreadMsgTimestamp(
                mh.getThreadId(), messageId, mh.getTimestamp());
        updateDBAndMemoryIfNeeded(threadId, values, SELECTION.DURATION, src, false);

        int length = msg.optInt("audio_length_bytes", 0);
        if (length > 0) {
            Runnable checkIfAudioIsNotDownloaded = new Runnable() {
                @Override
                public void run() {
                    try {
                        long durationBytes = AudioMessageCache.offlineSize(messageId);
                        // If the declared length exceeds the cached size by more than 128 bytes,
                        // the download is treated as incomplete: the END marker is deleted, the
                        // status is reset to 0 and the message is prefetched again. Example:
                        // 50,000 declared and 49,800 cached differ by 200 and trigger a refetch;
                        // 49,900 cached does not.
                        if (length - durationBytes > 128) {
                            File endFile = new File(AudioCache.getMessageDirPath(messageId) + File.separator + "END");
                            if (endFile.exists()) endFile.delete();
                            markDownloadComplete(messageId, threadId, 0, src);
                            MessageHeader header = messageHeaderForMessageIdFromPersistentStorage(messageId);
                            if (header != null) {
                                DownloadManager.getInstance().prefetchMessage(header);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(checkIfAudioIsNotDownloaded);
        }
    }


}
