package com.norvibex.lanvodex.Network;

import android.os.Handler;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.MutableLiveData;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.Network.http2.UpdatesStreamHealthPolicy;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.StorageControl.StorageInterface;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplicationInterface;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.LocalizeStringsInterface;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionSupport;
import java.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.UnitTestableUtils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.phoneauth.session.Join402Outcome;
import com.norvibex.lanvodex.phoneauth.session.PhoneRefreshHook;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import android.annotation.SuppressLint;
import android.util.Log;
import com.norvibex.lanvodex.Analytics.H2Telemetry;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.norvibex.lanvodex.contacts.SyncController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import com.norvibex.lanvodex.Network.http2.Http2UpdatesChannel;
import com.squareup.okhttp.internal.spdy.SpdyStream;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadService;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import java.util.Collection;
import com.norvibex.lanvodex.Network.http2.TimelineSyncPolicy;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.MessageControl.RecallOperationState;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;
import com.norvibex.lanvodex.Network.timelineAckManager.DaggerTimelineAckComponent;
import com.norvibex.lanvodex.Network.timelineAckManager.TimelineAckInterface;
import com.norvibex.lanvodex.Network.timelineAckManager.TimelineAckModule;
import com.norvibex.lanvodex.Network.timelineAckManager.Variant;
import com.norvibex.lanvodex.Utils.PerfUtils;
import com.norvibex.lanvodex.login.SSOUtils;
import java.util.Random;
import org.apache.commons.collections4.CollectionUtils;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;


/**
 * Implements the connectivity observer, the RequestDispatcher callback and the phone-session
 * hooks, so queue handling, network callbacks and phone login all reach this same singleton.
 * State-machine events, scheduled joins and retries run on the static executor. Queue changes are
 * posted as messages to the dispatcher's handler.
 */
public class SessionManager implements
        NativeMessageObserver,
        SessionManagerInterface,
        RequestDispatcher.Dispatcher,
        SessionManagerJobSchedulerInterface,
        PhoneSessionMachine {

    // Requests held back for an endpoint that is being rate limited
    private static class RateLimitedRequestSet {
        /**
         * Requests parked after a 503 on one endpoint. This is a HashSet, so a request added twice
         * is held once. The constructor and addRequestToPausedList both add the first request, and
         * the second add has no effect.
         */
        Set<SessionManagerRequest> pausedRequests;
        /**
         * Wall-clock creation time of this set, fixed for its whole life. The 503 handler
         * redispatches the set only when at least retry minus 1000 ms have passed since this time.
         * For example, with retry 60000 and the set made 60000 ms earlier, 60000 >= 59000 passes.
         */
        private final long lastRequestSentTime;

        RateLimitedRequestSet(SessionManagerRequest request) {
            (pausedRequests = new HashSet<>()).add(request);
            lastRequestSentTime = System.currentTimeMillis();
        }

        public void addToSet(SessionManagerRequest request) {
            pausedRequests.add(request);
        }

        public long getLastRequestSentTime() {
            return lastRequestSentTime;
        }

        /**
         * Returns the live set itself, not a copy, so a caller that iterates it sees later
         * additions and removals.
         */
        public Set<SessionManagerRequest> getAllPausedRequests() {
            return pausedRequests;
        }

        public void removeRequest(SessionManagerRequest request) {
            pausedRequests.remove(request);
        }
    
}

    /**
     * Message.what codes for the RequestDispatcher's handler, running from 7001 (DISPATCH_REFRESH)
     * to 7010 (DISPATCH_ALL). They do not overlap the small session event codes further down.
     */
    private static final int _BASE_EVENTS = 7000;
    static final int DISPATCH_REFRESH = _BASE_EVENTS + 1;
    static final int PAUSE_DISPATCH = _BASE_EVENTS + 2;
    static final int ADD_AND_DISPATCH_REQ = _BASE_EVENTS + 3;
    static final int CLEAR_DISPATCH_REQ = _BASE_EVENTS + 4;
    static final int CANCEL_REQUEST = _BASE_EVENTS + 5;
    static final int DUMP_QUEUES = _BASE_EVENTS + 6;
    static final int DISPATCH_NEXT = _BASE_EVENTS + 7;
    static final int ADD_TO_QUEUED = _BASE_EVENTS + 8;
    static final int ADD_REQUEST = _BASE_EVENTS + 9;
    static final int DISPATCH_ALL = _BASE_EVENTS + 10;

    static final int MAX_PUSH_STREAM_OPERATIONS = 4;
    /**
     * Connection timeout set in dispatchRequest for 2/cs/post_message_live audio posts, together
     * with a 27000 ms socket timeout.
     */
    private static final int AUDIO_CONNECTION_TIMEOUT = 15 * 1000;
    private static final String DEFAULT_SECURE_ROUTER_PORT = "443";
    public static final String DEBUG_STALE_SESSION_KEY = "debug-stale";
    public static final SimpleDateFormat mixpanelDateFormatter = new SimpleDateFormat("dd MMM yyyy HH':'mm':'ss");
    static final RVLog logger = new RVLog( "SessionManager" );


    /**
     * Top-level keys whose values redactedAuthLogCopy replaces with "[redacted]" before the join
     * response is logged. Nested objects are left as they are.
     */
    private static final String[] AUTH_LOG_REDACTED_KEYS = new String[]{"refresh_token", "login_phone", "Rv_session_key"};

    /**
     * Runs every state-machine event, scheduled join, watchdog, retry, stream reopen and ack. It
     * is not final because stopSession shuts it down and installs a fresh one, which drops
     * everything still scheduled on the old executor.
     */
    static ScheduledExecutorService executor = Utils.createExecutor("SessionManager");
    /**
     * Set lazily by the synchronized getInstance and cleared by destroy. Static code such as
     * AckUpdatesTask and the 503 handler reaches the manager through this field.
     */
    private static volatile SessionManager instance = null;
    private static final int maxRetryTimeMs = 300000;
    private static final int minRetryTimeMs = 2000;
    static final int MAX_CONCURRENT_OPERATIONS = 5;

    private static final int MAX_RETRY_TIMER_MILLISECONDS_FOREGROUND = 5 * 60 * 1000;

    private static final int MIN_RETRY_TIMER_MILLISECONDS_FOREGROUND = 2000;

    // Exponential backoff used when renewing the session
    private static final long RENEW_SESSION_BACKOFF_MULTIPLIER = 2;
    /**
     * Backoff floor in ms. advanceJoinLanvodexBackoff restarts from here when no backoff is
     * running (-1), when the current value is 0, or when called with EV_SESSION_EXPIRED.
     */
    private static final long MIN_RENEW_SESSION_BACKOFF_TIME = 1000; // ms
    /**
     * Doubling stops once the backoff reaches this value. Jitter is still applied on every call,
     * so later values can drift above or below it.
     */
    private static final long MAX_RENEW_SESSION_BACKOFF_TIME = 32000; // ms
    /**
     * Join backoff used after a 503 on join_lanvodex when the response carried no Retry-After
     * value.
     */
    private static final long RATE_LIMITED_RENEW_SESSION_BACKOFF_TIME = 60000; // ms

    // Min time between pings in milliseconds
    private static final int MIN_TIME_BETWEEN_PINGS_IN_MS = 5000;
    private static final int MIN_STALE_TIME_FOR_PING_IN_MS = 1000;

    /**
     * Ping outcome timestamps in wall-clock ms, -1 when unset. Recording one outcome resets the
     * other, so pingedLanvodexWithinInterval can tell which cooldown applies. Both are static, so
     * they outlive a destroyed instance unless resetPingVariables runs.
     */
    private static long lastSucessfullPingTsMs = -1L;
    private static long lastFailedPingTsMs = -1L;
    /**
     * The last health check submitted by checkConnectionHealthInternal(). A new one is submitted
     * only when this is null, done or cancelled, so at most one runs through that entry point at a
     * time.
     */
    private static Future lastHealthCheckJob = null;

    // Session state constants
    @VisibleForTesting
    static final int SESSION_STATE_OFFLINE = 0;
    @VisibleForTesting
    static final int SESSION_STATE_CONNECTING = 1;
    @VisibleForTesting
    static final int SESSION_STATE_ONLINE = 2;
    /**
     * Size of entryMethods, which is indexed by the state values 0, 1 and 2.
     */
    private static final int MAX_SESSION_STATES = 3;

    /**
     * Listed as non-queueable, so heartbeat requests go straight to dispatchRequest and skip the
     * dispatch queue.
     */
    public static final String UPDATES_HEARTBEAT_URI = "/2/set_updates_heartbeat";

    // start of events that the session manager will handle
    private static final int EV_INIT = -1;
    /**
     * Event codes are not in numeric order, and 2 is unused. Some call sites pass raw numbers:
     * checkConnectionHealthInternal(9) means EV_RECEIVED_WAKEUP, cancelJoinLanvodexTask(14) means
     * EV_STOP_SESSION_REQ, and the test seam's 5 and 9 mean EV_APPLICATION_BECAME_VISIBLE and
     * EV_RECEIVED_WAKEUP. EV_INIT only seeds lastSessionStateEvent.
     */
    private static final int EV_CONNECTIVITY_CONNECTED = 0;
    private static final int EV_CONNECTIVITY_DISCONNECTED = 1;
    private static final int EV_START_SESSION_REQUESTED = 3;
    private static final int EV_START_SESSION_FAILED = 4;
    private static final int EV_START_SESSION_SUCCESS = 7;
    private static final int EV_APPLICATION_BECAME_VISIBLE = 5;
    private static final int EV_APPLICATION_BECAME_INVISIBLE = 6;
    private static final int EV_RECEIVED_WAKEUP = 9;
    private static final int EV_SESSION_EXPIRED = 8;
    private static final int EV_CONNECTIVITY_REFRESH = 11;
    private static final int EV_BEING_RATE_LIMITED = 10;
    private static final int EV_CONNECTION_PIPE_BROKEN = 12;
    private static final int EV_CONNECT_TO_HOME_NR = 13;
    static final int EV_STOP_SESSION_REQ = 14;
    private static final int EV_REGISTER_KEYS = 15;
    private static final int EV_SERVER_IN_GOOD_HEALTH = 16;

    /**
     * Same value as PUSHED_TIMELINE_URI. Response routing in didReceiveJSONObject compares against
     * the literal "/3/cs/timeline", so either constant matches.
     */
    public static final String TIMELINE_URI = "/3/cs/timeline";
    /**
     * Join endpoints have no leading slash. isJoinLanvodexEndpoint and isLoggingIn match these
     * exact strings, and makeJoinLanvodexCall switches phone logins to the v3 form.
     */
    public static final String JOIN_LANVODEX_URI = "2/join_lanvodex";
    public static final String JOIN_LANVODEX_URI_V3 = "3/join_lanvodex";
    public static final String LOGS_URI = "logs/send/1";
    private static final String CHECK_CLIENT_VERSION = "2/cs/check_version";
    public static final String UPLOAD_EMAIL_ENDPOINT = "email/get/1";
    public static final String USER_SETTINGS_URI = "2/cs/user_settings";
    public static final String PUSHED_UPDATES_URI = "/2/updates";
    public static final String PUSHED_TIMELINE_URI = "/3/cs/timeline";
    public static final String PUSHED_GET_BODY_URI = "/get_body";
    public static final String PUSHED_GET_OFFSETS_URI = "/get_offsets/1";
    /**
     * The negative cache and its key lookups use this slashless form. The leading-slash
     * PUSHED_GET_BODY_URI is the one routed to didReceiveJSONObjectForPushedGetBody.
     */
    public static final String GET_BODY_URI = "get_body";


    public static final String UPDATE_USER_ACTIVITY_URI = "update_user_activity";

    public static final int SOURCE_FROM_NETWORK = 1;
    public static final int SOURCE_FROM_LOCAL = 2;
    public static final int SOURCE_FROM_TIMELINE = 3;
    public static final int SOURCE_FROM_AUDIO_CONTROLLER = 4;
    public static final int SOURCE_FROM_DOWNLOAD_MANAGER = 5;

    /**
     * 27000 ms, the same figure dispatchRequest sets as the socket timeout for live audio posts.
     */
    public static final int MESSAGE_FETCH_TIMEOUT = 27 * 1000;
    public static final int TIMELINE_TIMEOUT = 10 * 1000;
    /**
     * Socket timeout of the stop_session request sent from stopSession. That request also gets a
     * 5000 ms connection timeout, and completion is polled for at most 2000 ms.
     */
    public static final int STOP_SESSION_SOCKET_TIMEOUT = 5 * 1000;

    private LocalizeStringsInterface localizeString;

    /**
     * The collaborators below are null until initSessionManagerInterfaces stores them. Most
     * request and event paths use them without checks, so that call must come first.
     */
    private MessageControllerInterface messageController;
    private StorageInterface storageManager;

    private LanvodexApplicationInterface lanvodexApplication;

    /**
     * Taken from Utils.component in initSessionManagerInterfaces, not from the caller's arguments.
     * destroy shuts it down.
     */
    private DropboxInterface dropbox;
    private DownloadManagerInterface downloadManager;
    private DownloadManagerInterface imageDownloadManager;


    // Endpoints whose requests are never queued
    private final Set<String> nonQueueableURIs = new HashSet<String>();

    /**
     * An empty key means no session: hasValidSession tests only emptiness. setSessionKey mirrors
     * it in the "last_session_key" preference, and loadStoredData restores it at startup.
     */
    volatile String sessionKey = ""; //singleton

    // ============================================================
    // Session state machine
    // ============================================================

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionManagerEvent {}

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionState {}

    /**
     * Result of tryHttp2StreamRecovery. NOT_OURS lets the caller fall back to the older connection
     * health check. HANDLED means the stream gate answered the signal. REJOINED means a rejoin was
     * started and the caller must do nothing more.
     */
    enum StreamHealthOutcome {
        NOT_OURS,
        HANDLED,
        REJOINED
    }

    // ============================================================
    // State
    // ============================================================

    private volatile int sessionState = SESSION_STATE_OFFLINE;
    /**
     * Set by switchSessionState to the state it left. handleConnectingState pauses all requests
     * only when this differs from sessionState, that is, when the last switch really changed the
     * state. sessionState itself is written from executor tasks, stopSession's task and test
     * seams, and read from any thread.
     */
    private volatile int prevSessionState = SESSION_STATE_OFFLINE;
    /**
     * Recorded when an event is raised, before it runs, so it names the latest event submitted
     * rather than the latest handled. It is used only in the state snapshot that
     * logNetworkStateInCrashlytics reports.
     */
    private volatile int lastSessionStateEvent = EV_INIT;

    /**
     * Given by initSessionManagerInterfaces. hasLoginCredentials and some argument builders read
     * the application's preferences instead.
     */
    PreferencesCache prefs;
    /**
     * Fallback router IPs from the full-login response, persisted as "random_routers".
     * handleJoinLanvodexFailure walks through them after repeated socket failures. A full login
     * whose response lacks the array sets this to null. randomRoutersIndex points at the next
     * router to try and goes back to 0 after the last one and whenever a new list arrives.
     */
    private JSONArray randomRouters;

    // Variables
    private int randomRoutersIndex;

    // Phone session state; cleared in stopSession() on logout.
    private final PhoneSessionSupport phoneSessionSupport = new PhoneSessionSupport();
    /**
     * Empty string, not null, when logged out. resetCredentials and the login response write it,
     * and getUserId never returns null.
     */
    private volatile String userId;
    /**
     * Router the session talks to. The IP stays null while the default host from preferences is in
     * use; a login response or a router rotation fills it.
     */
    private volatile String secureHomeRouterHost, secureHomeRouterPort, secureHomeRouterIP;




    // key to time line request
    public static final String JSONKEY_HIGH_WATER_MARK = "high_water_mark";

    // timeline stuff
    private static final int NUM_TIMELINE_TO_BATCH = 300;


    // Batch processing for timeline messages
    private ConcurrentLinkedQueue<JSONObject> pendingTimelineObjects = new ConcurrentLinkedQueue<>();

    /**
     * Keyed by SessionManagerRequest.generateHash(). didSucceedWithStatusCode removes an image
     * request's entry when that request completes.
     */
    private ConcurrentHashMap<Integer, SessionManagerRequest> inflightRequestMap = new ConcurrentHashMap<>();
    /**
     * Counts global timeline messages; NUM_TIMELINE_TO_BATCH sets the batch size of 300. The
     * modulo test runs before the increment, so the very first message (count 0) is processed as a
     * batch of one, and after that every 300th message drains pendingTimelineObjects.
     * timeline_complete drains the queue too.
     */
    int timelineMessageCount;

    private static final String TIMELINE_COMPLETE_TYPE = "timeline_complete";

    /**
     * Highest since_id sent as an ack. dispatchRequest refuses an ack that is below both this
     * value and lastRxUpdatesSeqNo. Reset to 0 on a full login.
     */
    private int highestSeqnoAcked;
    /**
     * Highest seqno taken from a response; dispatchRequest refuses acks above it. Over HTTP/2 only
     * /2/updates responses move it, and the updates stream reopens from it as since_id.
     */
    private volatile int lastRxUpdatesSeqNo;

    /**
     * Endpoint -> (key -> wall-clock time until which matching requests are blocked). Only
     * get_body and the public-profiles endpoint get maps, in the constructor, and
     * updateNegativeCache ignores any endpoint without one.
     */
    private Map<String,Map<String,Long>> negativeCache = new ConcurrentHashMap<String,Map<String,Long>>();
    /**
     * Endpoint -> requests parked after a 503. When the retry fires, getFromPausedList removes the
     * endpoint's whole set at once.
     */
    private Map<String, RateLimitedRequestSet> pausedRequests = new ConcurrentHashMap<>();
    /**
     * Timestamp sent as start_time on joins. Replaced from timeline_complete and stored through
     * the message controller.
     */
    private volatile long currentHighWaterMark = 0L;
    /**
     * stopSession holds this lock while it waits on the condition. The stop task on the executor
     * takes the lock only to signal that sessionRunning has gone false.
     */
    private Lock stopSessionLock = new ReentrantLock();
    private Condition stopSessionCondition = stopSessionLock.newCondition();

    /**
     * The single scheduled join, or null. It is not cleared when it runs, so a completed task
     * leaves the field non-null with a negative delay. Callers that want a new join clear it
     * through cancelJoinLanvodexTask first, because joinOrRejoinLanvodexNetwork schedules only
     * when the field is null.
     */
    volatile ScheduledFuture<?> joinLanvodexRenewTask;
    /**
     * The join request in flight. makeJoinLanvodexCall mutates it and requires it to be set.
     * isJoinLanvodexExecuting and the health gates read its status.
     */
    volatile SessionManagerRequest joinLanvodexRequest;
    /**
     * Set by the startSessionWith* methods from the UI. It supplies the credentials for the next
     * join and receives that join's success or failure. Each outcome path sets it back to null.
     */
    volatile SessionManagerRequest.JoinLanvodexRequest joinLanvodexGUIRequest = null;
    /**
     * Holds -1 while no join backoff is running. advanceJoinLanvodexBackoff treats -1 as the start of
     * a new backoff.
     */
    private volatile long renewSessionBackoffTime = -1;
    /**
     * True whenever sessionTailOffPeriod is non-zero; a period of 0 turns the tail-off shutdown
     * off.
     */
    private boolean shutdownAfterTailOff;

    /**
     * The only endpoints dispatchRequest sends while offline. Everything else is enqueued with
     * STATUS_QUEUED_NO_NETWORK.
     */
    private Set<String> allowedOfflineEndpoints = new HashSet<String>();
    /**
     * Failures on these endpoints go to the delegate and are finalized in didFailWithError without
     * entering the retry ladder.
     */
    private Set<String> serverPushedEndpoints = new HashSet<>();


    // This has the entry method into each state
    private Runnable[] entryMethods = new Runnable[MAX_SESSION_STATES];
    /**
     * Gate for audio posts to 2/cs/post_message. It is false while upload offsets for resumable
     * messages are awaited, and true again once get_offsets answers or there is nothing to resume.
     */
    private volatile boolean   okToResumeAudioUploads = true;

    // Global dropbox sequence number
    private final AtomicLong dropboxSequenceNumber = new AtomicLong(0);
    /**
     * One shared delegate instance, handed out by getAckTimelineResponseDelegate.
     */
    private final AckTimelineResponseDelegate ackTimelineResponseDelegate = new AckTimelineResponseDelegate();
    /**
     * True from the first join or hasValidSession call until stopSession's task finishes;
     * stopSession waits for it to drop.
     */
    private volatile boolean sessionRunning = false;

    /**
     * Sent as "lastEvent" in the start-session package. Wake, visibility, boot and keepalive paths
     * set it.
     */
    volatile String lastWakeupEvent = "process_load";
    /**
     * Each join takes the next id, starting at 4001. A join response or failure whose id is not
     * the latest is treated as stale.
     */
    private AtomicInteger joinLanvodexReqId = new AtomicInteger(4000);

    /**
     * Background connection TTL in ms: 120000 by default, otherwise from "updates_bg_ttl" or the
     * bg_connection_ttl feature flag.
     */
    private int sessionTailOffPeriod = 0;
    /**
     * Raises EV_SESSION_EXPIRED if a join gets no answer within the watchdog timeout.
     * parseAuthResults, pauseAllRequests and stopSession cancel it.
     */
    private volatile ScheduledFuture<?> joinLanvodexWatchdogTask = null;

    private Runnable onEntryToConnectingState = new Runnable() {
        @Override
        public void run() {
            SessionManager.logger.info("Entered connecting state, connectivity reads: "
                    + SessionManager.this.getConnectivityText());
            SessionManager.this.setConnectivityString();
        }
    };
    private Runnable onEntryToOnlineState = new Runnable() {
        @Override
        public void run() {
            SessionManager.this.setConnectivityString();
            // A pause left over from a disconnect would keep getResponseBase callers waiting on
            // the hold gate, so entering online releases it.
            if (SessionManager.this.pauseMessageFetchRequests) {
                SessionManager.logger.info("Entered ONLINE with requests still paused - releasing the reconnect hold gate");
                SessionManager.this.setPauseMessageFetchRequests(false);
            }
            if (Debug.SessionManager.logLevel <= 2) {
                SessionManager.logger.info("Entered online state, connectivity reads: "
                        + SessionManager.this.getConnectivityText());
            }
        }
    };
    private Runnable onEntryToNoConnectivityMode = new Runnable() {
        @Override
        public void run() {
            int logLevel = Debug.SessionManager.logLevel;
            SessionManager.this.setConnectivityString();
        }
    };
    /**
     * Changed only through setPauseMessageFetchRequests, so the flag and reconnectHoldGate stay in
     * step. Test seams read it.
     */
    private volatile boolean pauseMessageFetchRequests = false;

    // ============================================================
    // Reconnect hold
    //
    // While message fetches are paused, a request waits on this gate,
    // up to a remotely configured cap, until the session is back.
    // ============================================================

    private final ReconnectHoldGate reconnectHoldGate = new ReconnectHoldGate();

    /**
     * Time of the last data received on the updates stream; 0 until something arrives.
     */
    private volatile long lastUpdatesRxTimeMs = 0L;
    /**
     * Volatile so the test seam can swap the policy. Its clock is elapsedRealtime, unlike the
     * wall-clock lastUpdatesRxTimeMs.
     */
    private volatile UpdatesStreamHealthPolicy streamHealth = new UpdatesStreamHealthPolicy(SystemClock::elapsedRealtime);

    /** The one pending stream reopen. Scheduling a new one cancels and replaces
     * it, so at most one reopen is ever queued. */
    private volatile ScheduledFuture<?> pendingStreamReopen = null;

    // Backoff start when rate limited (HTTP 429)
    private static final int RATE_LIMITED_BACKOFF_START = 60 * 1000;

    private static final int MAX_JOIN_TIMEOUT = 60 * 1000;
    /**
     * After this many socket-level join failures in a row, with the dns_lookup preference on,
     * joins start rotating through randomRouters. A successful login resets the count in
     * parseAuthResults.
     */
    private static final int MAX_JOIN_LANVODEX_FAILURES = 8;
    private int joinLanvodexFailures;

    private static final int HTTP_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int HTTP_TOO_MANY_REQUESTS = 429;
    /**
     * Error code in a 500 response body that marks a post to a thread with no routable recipient;
     * it starts the dead-thread retry.
     */
    private static final int THREAD_ROUTING_NO_RECEPIENT_ERROR = 420;

    public static final String FORGOT_PASSWORD_URI = "forgot_password";
    public static final String SIGNUP_URI = "2/cs/signup";
    public static final String POST_MESSAGE_URI = "2/cs/post_message";
    public static final String STOP_SESSION_URI = "stop_session";
    public static final String POST_MESSAGE_LIVE_URI = "2/cs/post_message_live";
    public static final String PUBLIC_PROFILES_URI = "/profiles/public/1";
    public static final String GET_CONTACT_LIST_URI = "2/cs/contact_list";
    public static final String GET_TEAMS_URI = "2/cs/teams";
    public static final String PROGRESSIVE_SEARCH_URI = "4/cs/progressive_search";
    public static final String GET_THREAD_DETAIL_URI = "2/cs/get_thread_details";
    public static final String START_THREADS_URI = "1/cs/start_threads";
    public static final String START_THREAD_URI = "2/cs/start_thread";
    public static final String LEAVE_CHAT_URI = "2/cs/leave_chat";
    public static final String INVITE_URI = "invite";
    public static final String UPDATE_PROFILE_URI = "update_profile";
    public static final String UPDATE_ADDRESSBOOK_URI = "2/cs/update_addressbook";
    public static final String UPDATE_ADDRESSBOOK_COMPRESSED_URI = "4/cs/update_addressbook";
    public static final String LIKE_MESSAGE_URI = "3/cs/like_messages";
    public static final String ADD_PARTICIPANTS_URI = "2/cs/add_participants";
    public static final String SHARE_MESSAGE_URI = "1/cs/share_message";
    public static final String USERNAME_4_USERID = "2/cs/username_for_user_id";
    public static final String USERID_4_USERNAME = "2/cs/user_id_for_username";
    public static final String CHANGE_PASSWORD = "2/cs/change_password";

    public static final String DELETE_ACCOUNT = "2/cs/user_delete_account";
    public static final String VALIDATE_PURCHASE_URI = "1/cs/user/validate_purchase";
    public static final String MESSAGE_FEEDBACK_URI = "submit_feedback/1";
    public static final String REGISTER_C2DM_TOKEN_URI = "2/cs/register_c2dm_token";
    public static final String PUBLIC_PROFILE_USERNAME = "1/cs/username_public_profile";
    public static final String INVITED_FRIENDS_URI = "2/cs/invited_friends";
    /**
     * The leading slash matters: dispatchRequest's ack gating and the success-latency log compare
     * against the literal "/2/ack_updates".
     */
    public static final String ACK_UPDATES_URI = "/2/ack_updates";
    private static final String READ_RECEIPTS_URI = "3/cs/consume_messages";
    public static final String EDIT_PROFILE_URI = "2/cs/edit_profile";
    /**
     * Failures on this endpoint go to handleAckTimelineFailure and never reach the generic retry
     * ladder.
     */
    private static final String ACK_TIMELINE_URI = "/1/cs/ack_timeline";
    public static final String GET_SSO_PROVIDER = "/3/cs/sso_provider";
    public static final String GET_KEYS_URI = "/ss/keys/get/1";
    public static final String CHAT_SUMMARIZE_URI = "chat/summarize/1";
    public static final String GET_SSO_PROVIDER_URI = "3/cs/sso_provider";
    public static final String START_SESSION_SSO = "/3/cs/start_session_sso";
    public static final String REVOX_MESSAGE_URI = "message/revox/1";
    public static final String RENAME_CHAT_URI = "chat/modify_name/1";
    public static final String REMOVE_PARTICIPANTS_URI = "chat/remove_participants/1";
    public static final String SET_ADMIN_CONTROL_URI = "chat/controlled_chat/1";
    public static final String SEARCH_URI = "3/cs/search";
    public static final String CHAT_SEARCH_MESSAGES = "1/chat/search_messages";
    public static final String UPLOAD_BODY_URI = "2/cs/upload_body";

    public static final String LOGOUT_SIGNAL_DEVICE = "session/kill/1";
    public static final String RECALL_MESSAGES_URI = "3/cs/recall_messages";


    public static final String SEND_MATCH_CONTACT_ACCEPTS = "1/cs/send_matched_contact";
    public static final String MOD_CONTACT_TAGS = "2/cs/mod_contact_tags";
    public static final String MOD_THREAD_TAGS = "2/cs/mod_thread_tags";
    public static final String MOD_ACCOUNT_FLAGS = "2/cs/mod_account_flags";

    public static final String MESSAGE_TRANSLATE_URI = "message/translate/1";
    public static final String MESSAGE_TRANSCRIBE_URI = "message/transcribe/3";
    public static final String MESSAGE_SUMMARIZE_URI = "message/summarize/1";

    public static final String REGISTER_KEYS_URI = "ss/keys/1";

    public static final String STRINGS_FROM_SERVER = "/1/app_configs";

    // misc

    public static final String METRICS_URI = "metrics/send/1";

    /**
     * Floor for the join watchdog. Remote config can only lengthen it (see
     * getFinalJoinLanvodexWatchdogTimeout).
     */
    private static final long JOIN_LANVODEX_WATCHDOG_TIMEOUT = 60_000;

    /**
     * Test seams. When non-null, each replaces the production step it guards, because unit tests
     * have no RVNetClient session, network or database.
     */
    @VisibleForTesting
    static volatile Runnable updatesStreamReopenerForTest = null;

    @VisibleForTesting
    static volatile Runnable pipeBrokenObserverForTest = null;

    @VisibleForTesting
    static volatile Boolean h2SessionForTest = null;

    @VisibleForTesting
    static volatile Boolean networkForTest = null;

    @VisibleForTesting
    static volatile Runnable pendingUploadReissuerForTest = null;

    @VisibleForTesting
    static volatile Predicate<String> messageDeliveredForTest = null;

    @VisibleForTesting
    static volatile Long pushTripwireGraceMsForTest = null;

    /**
     * A post may be reissued after dead-thread failures while its count is below this limit.
     */
    private static final int DEAD_THREAD_RETRY_LIMIT = 2;

    /**
     * Same 30 s figure as RESCUE_STALE_JOIN_MS, which shouldRescueStaleJoin is the one to use.
     */
    static final long STALE_JOIN_RESCUE_GRACE_MS = 30_000L;
    /**
     * scheduleStuckAudioRescan runs at most once per 30 s across all connectivity callbacks.
     */
    private static final long STUCK_AUDIO_RESCAN_MIN_INTERVAL_MS = 30_000L;
    /**
     * elapsedRealtime of the last join dispatch. 0 means none yet, which shouldRescueStaleJoin
     * treats as nothing to rescue.
     */
    private volatile long joinLanvodexDispatchedAtMs = 0L;
    private final AtomicLong lastStuckAudioRescanAtMs = new AtomicLong(0L);

    /**
     * A failed HTTP/2 get_offsets is retried 5 s later, up to 3 consecutive failures. After that
     * the count resets and audio uploads stay gated until the next join.
     */
    private static final long HTTP2_OFFSETS_RETRY_DELAY_MS = 5_000L;
    private static final int HTTP2_OFFSETS_FETCH_MAX_ATTEMPTS = 3;

    /** Dedupe key of the last HTTP2 timeline fetch; cleared when that fetch fails. */
    private volatile String lastHttp2TimelineFetchKey = null;

    /**
     * The /2/updates request of the current stream. Stream ends are matched to it by identity, so
     * the end of a superseded stream does nothing.
     */
    private volatile SessionManagerRequest http2UpdatesStreamReq = null;

    /** The last stream request whose end was handled, so the ladder handles each
     * stream's end only once. */
    private volatile SessionManagerRequest lastEndedUpdatesStreamReq = null;

    /** Consecutive failed HTTP2 get_offsets fetches. */
    private volatile int http2OffsetsFetchAttempts = 0;

    /**
     * Posted empty when a network is present and with the localized no-connectivity text
     * otherwise.
     */
    public MutableLiveData<String> mConnectivityString = new MutableLiveData<>();
    private volatile RequestDispatcher requestDispatcher;
    /**
     * Every queue operation is sent as a Message to this handler, so queue changes run on the
     * handler's own thread in posting order.
     */
    private Handler dispatchQueueHandler;

    /**
     * A null request has nothing to count, so it is reissued. Otherwise it is reissued while the
     * dead-thread count is below 2: count 1 gives true, count 2 gives false.
     */
    public static boolean shouldReissueDeadThreadRetry(@Nullable SessionManagerRequest request) {
        boolean shouldReissue = true;
        if (request == null) {
            return true;
        }
        int deadThreadRetryCount = request.getDeadThreadRetryCount();
        if (deadThreadRetryCount >= DEAD_THREAD_RETRY_LIMIT) {
            shouldReissue = false;
        }
        if (Debug.SessionManager.logLevel <= 2) {
            logger.info("Dead-thread retry: reissue check message_id=" + request.getMessageId() + " count="
                    + deadThreadRetryCount + " limit=2 shouldReissue=" + shouldReissue);
        }
        return shouldReissue;
    }

    /**
     * Reads the live HTTP/2 state from the RVNetClient singleton. The three-argument form takes
     * that state as a parameter so tests can supply it.
     */
    @VisibleForTesting
    static boolean shouldBypassPauseListFor503(@Nullable SessionManagerRequest request, int statusCode) {
        return shouldBypassPauseListFor503(request, statusCode, RVNetClient.getInstance().isHttp2SessionActive());
    }

    @VisibleForTesting
    static boolean shouldBypassPauseListFor503(@Nullable SessionManagerRequest request, int statusCode,
                                               boolean http2SessionActive) {
        // Bypass only for requests whose backoff is owned by a retry policy, and only where
        // GetBodyRetryPolicy allows it for this endpoint, status and transport. A null request
        // never bypasses.
        return request != null && request.isRetryPolicyOwned()
                && GetBodyRetryPolicy.bypassesPauseListFor503(request.getEndpoint(), statusCode, http2SessionActive);
    }

    /**
     * Builds only the endpoint sets and the dispatcher. The collaborators arrive later through
     * initSessionManagerInterfaces, which must run before any request or event.
     */
    private SessionManager() {
        if (Debug.SessionManager.logLevel <= 2) {
            logger.info("Creating new instance of session manager");
        }
        // Join, sign-up, password, profile, heartbeat, get_body, ack_timeline and transcription
        // endpoints are sent without queueing. request() hands them straight to dispatchRequest on
        // the caller's thread.
        nonQueueableURIs.add(JOIN_LANVODEX_URI);
        nonQueueableURIs.add(JOIN_LANVODEX_URI_V3);
        nonQueueableURIs.add(CHECK_CLIENT_VERSION);


        nonQueueableURIs.add(SIGNUP_URI);
        nonQueueableURIs.add(FORGOT_PASSWORD_URI);
        nonQueueableURIs.add(STOP_SESSION_URI);
        nonQueueableURIs.add(PUBLIC_PROFILES_URI);
        nonQueueableURIs.add(GET_TEAMS_URI);
        nonQueueableURIs.add(GET_CONTACT_LIST_URI);
        nonQueueableURIs.add(GET_THREAD_DETAIL_URI);
        nonQueueableURIs.add(CHANGE_PASSWORD);
        nonQueueableURIs.add(GET_SSO_PROVIDER_URI);
        nonQueueableURIs.add(UPDATE_USER_ACTIVITY_URI);
        nonQueueableURIs.add(UPDATES_HEARTBEAT_URI);
        nonQueueableURIs.add(UPLOAD_EMAIL_ENDPOINT);
        nonQueueableURIs.add(STRINGS_FROM_SERVER);
        nonQueueableURIs.add(GET_BODY_URI);
        nonQueueableURIs.add(ACK_TIMELINE_URI);
        nonQueueableURIs.add(MESSAGE_TRANSCRIBE_URI);
        nonQueueableURIs.add(MESSAGE_SUMMARIZE_URI);

        serverPushedEndpoints.add(PUSHED_UPDATES_URI);
        serverPushedEndpoints.add(PUSHED_TIMELINE_URI);
        serverPushedEndpoints.add(PUSHED_GET_BODY_URI);
        serverPushedEndpoints.add(PUSHED_GET_OFFSETS_URI);

        // Endpoints allowed while offline
        allowedOfflineEndpoints.add(UPDATE_USER_ACTIVITY_URI);
        allowedOfflineEndpoints.add(SIGNUP_URI);
        allowedOfflineEndpoints.add(GET_SSO_PROVIDER_URI);
        allowedOfflineEndpoints.add(STOP_SESSION_URI);
        allowedOfflineEndpoints.add(FORGOT_PASSWORD_URI);
        allowedOfflineEndpoints.add(CHANGE_PASSWORD);
        allowedOfflineEndpoints.add(UPLOAD_EMAIL_ENDPOINT);
        allowedOfflineEndpoints.add(STRINGS_FROM_SERVER);

        // Only these two endpoints can be negative-cached; other endpoints never get entries.
        negativeCache.put(GET_BODY_URI, new ConcurrentHashMap<String, Long>());
        negativeCache.put(PUBLIC_PROFILES_URI, new ConcurrentHashMap<String, Long>());

        requestDispatcher = new RequestDispatcher();
        // The dispatcher calls back into this instance (shouldEnqueueRequest,
        // canPassNegativeCacheCheck, dispatch) when it works its queues.
        requestDispatcher.setDispatcher(this);
        dispatchQueueHandler = requestDispatcher.getRequestDispatchHandler();
    }

    /**
     * When pausing, the gate is closed before the flag is raised; when resuming, the flag is
     * cleared before the gate opens. A getResponseBase caller that reads the flag as set therefore
     * finds the gate closed until the resume opens it.
     */
    private void setPauseMessageFetchRequests(boolean pause) {
        if (pause) {
            reconnectHoldGate.close();
            pauseMessageFetchRequests = true;
            return;
        }
        pauseMessageFetchRequests = false;
        reconnectHoldGate.open();
    }






    public boolean isSessionOnline()
    {
        return sessionState == SESSION_STATE_ONLINE;
    }

    // Session states: 0 = offline, 1 = connecting, 2 = online
    private static String toStateString(int state)
    {
        switch (state)
        {
            case SESSION_STATE_OFFLINE:
                return "SESSION_STATE_OFFLINE";
            case SESSION_STATE_CONNECTING:
                return "SESSION_STATE_CONNECTING";
            case SESSION_STATE_ONLINE:
                return "SESSION_STATE_ONLINE";
            default:
                return "INVALID_STATE";
        }
    }

    private static String toEventString(int event)
    {
        switch(event)
        {
            case EV_CONNECTIVITY_CONNECTED:
                return "EV_CONNECTIVITY_CONNECTED";
            case EV_CONNECTIVITY_DISCONNECTED:
                return "EV_CONNECTIVITY_DISCONNECTED";
            case EV_CONNECTIVITY_REFRESH:
                return "EV_CONNECTIVITY_REFRESH";
            case EV_START_SESSION_REQUESTED:
                return "EV_START_SESSION_REQUESTED";
            case EV_START_SESSION_FAILED:
                return "EV_START_SESSION_FAILED";
            case EV_START_SESSION_SUCCESS:
                return "EV_START_SESSION_SUCCESS";
            case EV_SESSION_EXPIRED:
                return "EV_SESSION_EXPIRED";
            case EV_APPLICATION_BECAME_VISIBLE:
                return "EV_APPLICATION_BECAME_VISIBLE";
            case EV_APPLICATION_BECAME_INVISIBLE:
                return "EV_APPLICATION_BECAME_INVISIBLE";
            case EV_BEING_RATE_LIMITED:
                return "EV_BEING_RATE_LIMITED";
            case EV_RECEIVED_WAKEUP:
                return "EV_RECEIVED_WAKEUP";
            case EV_CONNECTION_PIPE_BROKEN:
                return "EV_CONNECTION_PIPE_BROKEN";
            case EV_CONNECT_TO_HOME_NR:
                return "EV_CONNECT_TO_HOME_NR";
            case EV_STOP_SESSION_REQ:
                return "EV_STOP_SESSION_REQ";
            case EV_SERVER_IN_GOOD_HEALTH:
                return "EV_SERVER_IN_GOOD_HEALTH";
            default:
                return "UNKNOWN_EVENT";
        }
    }


    /**
     * Adds the default zone's short name, with DST taken from the current moment, and its offset
     * in seconds. For example, a zone at UTC+05:30 gives a gmt-offset of 19800. Only put can
     * throw.
     */
    public static void decorateJSONWithTimeFields(@NonNull JSONObject obj) throws JSONException {
        Date date = new Date();
        TimeZone tz = TimeZone.getDefault();
        obj.put("tz", tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT));
        obj.put("gmt-offset", tz.getOffset(date.getTime()) / 1000);
    }

    /**
     * Lazy creation under the class lock. After destroy, a new call builds a fresh instance whose
     * collaborators stay unset until initSessionManagerInterfaces runs again.
     */
    public static synchronized SessionManager getInstance() {
        if(instance == null)
        {
            instance = new SessionManager();
        }
        return instance;
    }

    private static Message getDispatchMessage(int i)
    {
        // Message.obtain takes a pooled Message; the handler consumes it and the pool reclaims it
        // after delivery.
        Message message = Message.obtain();
        message.what = i;
        return message;
    }

    private static Message getDispatchMessage(int i, @Nullable Bundle bundle)
    {
        Message message = Message.obtain();
        message.what = i;
        if (bundle != null) {
            message.setData(bundle);
        }

        return message;
    }

    /**
     * Carries the request in message.obj; a null request leaves obj unset.
     */
    private static Message getDispatchMessage(int i, SessionManagerRequest request)
    {
        Message message = Message.obtain();
        message.what = i;
        if (request != null) {
            message.obj = request;
        }

        return message;
    }


    /**
     * Formats one updates-channel message for the log, including its received_by_routers array.
     */
    private static String getLogStringForMessageJSON(@NonNull JSONObject object, @NonNull MessageHeader messageHeader) {
        String replicationStatus = object.optJSONArray("received_by_routers").toString();
        return String.format("{ messageId = %s , threadId = %s , content_type = %s, create_time = %s, from = %s, received_by_routers = %s, posted_time = %s, silent = %s, to = %s, now = %s}",
                messageHeader.getMessageId(),
                messageHeader.getThreadId(),
                messageHeader.getType().toString(),
                messageHeader.getTimestamp(),
                messageHeader.getFrom(),
                replicationStatus,
                messageHeader.getPostedTime(),
                messageHeader.isSilent(),
                messageHeader.getTo(),
                messageHeader.getTimestamp());
    }

    /**
     * Tears down the singleton: unregisters the connectivity observer, shuts down the dispatcher,
     * cancels the health check, clears the negative cache and shuts down the dropbox. It expects a
     * live, initialised instance, since both instance and its dropbox are used without null
     * checks.
     */
    public static synchronized void destroy() {
        MessageBroker.registerObserverForNativeMessage(instance, "network connectivity", false);

        if(Debug.SessionManager.logLevel <= 2)
        {
            logger.info("Setting interface to NULL");
        }

        instance.requestDispatcher.shutdown();
        instance.resetPingVariables();

        instance.negativeCache.clear();

        // clear out dropbox object for another login
        instance.dropbox.shutdown();

        instance = null;
    }

    /**
     * Null, empty and listed endpoints are not queueable.
     */
    private boolean isRequestQueueable(String endPoint) {
        return !(StringUtils.isEmpty(endPoint) || nonQueueableURIs.contains(endPoint));
    }

    /**
     * Blocking GET on the shared client. The tag lets cancelRequest(Object) abort the call. Must
     * not run on the main thread.
     */
    @WorkerThread
    public Response getHttpResponse(@NonNull String url, @Nullable Object tag) throws IOException {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .tag(tag)
                .build();
        return RVNetClient.getInstance().getHttpClient()
                .newCall(request)
                .execute();
    }

    /**
     * Asks the dispatcher whether either join endpoint has a pending request.
     */
    public boolean isLoggingIn() {
        return hasPendingRequestByEndpoint("2/join_lanvodex") || hasPendingRequestByEndpoint("3/join_lanvodex");
    }

    public static boolean isJoinLanvodexEndpoint(@Nullable String endpoint) {
        return "2/join_lanvodex".equals(endpoint) || "3/join_lanvodex".equals(endpoint);
    }


    /**
     * Cancels every call on the shared HTTP client that carries this tag.
     */
    public void cancelRequest(@NonNull Object tag) {
        RVNetClient.getInstance().getHttpClient().cancel(tag);
    }

    /**
     * Stores the collaborators, then loadStoredData restores the session key, router, user id and
     * tail-off settings and registers for connectivity messages. Must run once per instance before
     * any event or request.
     */
    public void initSessionManagerInterfaces(LanvodexApplicationInterface lanvodexApplication,
                                             MessageControllerInterface messageController, LocalizeStringsInterface localizeString, PreferencesCache prefs, DownloadManagerInterface downloadManager, StorageInterface storageManager, DownloadManagerInterface imageDownloadManager) {

        if(Debug.SessionManager.logLevel <= 2)
        {
            logger.info("Initialising interfaces..");
        }

        dropbox = Utils.component.getDropboxImpl();

        this.lanvodexApplication = lanvodexApplication;
        this.messageController = messageController;
        this.localizeString = localizeString;
        this.prefs = prefs;
        this.downloadManager = downloadManager;
        this.imageDownloadManager = imageDownloadManager;
        this.storageManager = storageManager;



        loadStoredData();
    }


    public void initDownloadManager() {
        if (downloadManager != null) {
            downloadManager.preloadForPrefetch();
        }

        if (imageDownloadManager != null) {
            imageDownloadManager.preloadForPrefetch();
        }

    }



    private void loadStoredData() {
        // Read stored data
        sessionKey = prefs.read("last_session_key", "");
        // Port and IP come from prefs only together with a stored secure host. Without one, the
        // default host on the stored port (443 by default) is used and the IP is left null.
        if(prefs.read("last_secure_login_host_name", "").length() != 0)
        {
            secureHomeRouterHost = prefs.read("last_secure_login_host_name", "");
            secureHomeRouterPort = prefs.read("last_secure_login_port", "");
            secureHomeRouterIP = prefs.read("last_secure_login_ip", "");
        }
        else
        {
            secureHomeRouterHost = prefs.read("lanvodex_host_name", lanvodexApplication.getString(localizeString.getDefaultHostString()));
            secureHomeRouterPort = prefs.read("lanvodex_port", "443");
            secureHomeRouterIP = null;
        }

        try {
            // A stored value that does not parse is ignored and randomRouters keeps its earlier
            // value. The index always restarts at 0.
            randomRouters = new JSONArray(prefs.read("random_routers", null));
        } catch (Exception e) {
        }
        randomRoutersIndex = 0;

        if(Debug.SessionManager.logLevel <= 2)
        {
            logger.info("Session manager started! - talking to: " + secureHomeRouterHost + ":" + secureHomeRouterPort + " / " + secureHomeRouterIP + " on obj: " + hashCode());
        }

        // Defaults to the empty string; the crash-context update below is skipped for it.
        userId = prefs.read("norvibex_user_id", "");
        ErrorReporter.setUserId(userId);

        if ( null != userId ) {
            if ( !userId.isEmpty() && !userId.equals("")) {
                LanvodexApplication.updateSentryUserContext(userId);
            }
        }

        HashMap<String, Object> crashExtraMap = new HashMap<String, Object>();
        crashExtraMap.put("username", userId);
        try {
            lanvodexApplication.addCrashExtraMapToBugSense(crashExtraMap);
        } catch (Exception e) {
            if(Debug.SessionManager.logLevel <= 8)
            {
                logger.error("Caught bugsense init bug " + UtilsTrace.toStackTrace(e));
            }
        }
        // Get the HWM
        messageController.retrieveHighWaterMark();

        // From here on handleMessage receives connectivity changes, so events can arrive as soon
        // as this returns.
        MessageBroker.registerObserverForNativeMessage(this, "network connectivity", true);

        // Only online and connecting get entry actions; the offline slot stays null and entering
        // offline runs nothing.
        entryMethods[SESSION_STATE_ONLINE] = onEntryToOnlineState;
        entryMethods[SESSION_STATE_CONNECTING] = onEntryToConnectingState;







        // 0 disables the background tail-off; 120000 ms is used when nothing is stored.
        sessionTailOffPeriod = prefs.readInt("updates_bg_ttl", 120000);
        shutdownAfterTailOff = sessionTailOffPeriod != 0;

    }




    public void setFreshBoot()
    {
        lastWakeupEvent = "boot";
    }

    /**
     * There is no same-state check: switching to the current state still updates prevSessionState
     * and reruns the entry action. Leaving online cancels any pending stream reopen so it cannot
     * fire in another state.
     */
    private void switchSessionState(int newState, int event) {


        prevSessionState = sessionState;
        sessionState = newState;
            if ( sessionState != SESSION_STATE_ONLINE) {
                cancelPendingStreamReopen();
            }


        if(Debug.SessionManager.logLevel <= 2)
        {
            logger.info("SWITCHING from " + toStateString(prevSessionState) + " to " + toStateString(sessionState) + " via event " + toEventString(event));
        }

        if(null!= entryMethods[sessionState])
        {
            entryMethods[sessionState].run();
        }
    }


    /**
     * With the remote ignore flag set, the computed backoff is used; otherwise remote config
     * supplies a random one. A value of 0 or -1 makes the join run at once, because a
     * ScheduledExecutorService treats non-positive delays as zero.
     */
    private Long getFinalRenewSessionBackoffTime(){
            return FirebaseRemoteConfigManager.INSTANCE.ignoreJoinLanvodexBackoff() ?
            renewSessionBackoffTime : FirebaseRemoteConfigManager.INSTANCE.getRandomJoinLanvodexBackoff();
    }



    /**
     * Only one renewal may be pending. While joinLanvodexRenewTask is set, further calls just log,
     * and their rejoinReason is dropped. Synchronized so two callers can't both see null and
     * schedule twice.
     */
    private synchronized void joinOrRejoinLanvodexNetwork(int rejoinReason) {
        // This is a scheduled network request to join or rejoin
        if (joinLanvodexRenewTask == null) {
            long joinLanvodexBackoff = getFinalRenewSessionBackoffTime();
            logger.info("Scheduling session renewal in " + joinLanvodexBackoff + ", ignoreJoinLanvodexBackoff=" + FirebaseRemoteConfigManager.INSTANCE.ignoreJoinLanvodexBackoff());

            joinLanvodexRenewTask = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs the join on the executor thread. Afterwards the backoff is set to 0, so
                    // the next failure restarts advanceJoinLanvodexBackoff from its 1000 ms floor.
                    new JoinLanvodexRenewRunnable(SessionManager.this, rejoinReason).run();
                    //we need to set the next backoff time as 0 , since we are starting this join lanvodex call immediately.
                    // This will help us readjust the renewSessionBackoffTime next the response comes.
                    renewSessionBackoffTime = 0;
                }
            }, joinLanvodexBackoff, TimeUnit.MILLISECONDS);
        } else {
            logger.info("We already have a join lanvodex request scheduled. Current next backoff time: " + renewSessionBackoffTime + ", ignoreJoinLanvodexBackoff=" + FirebaseRemoteConfigManager.INSTANCE.ignoreJoinLanvodexBackoff());
        }

    }

    /**
     * Clears the crash context and the HTTP/2 session, tells observers the user was kicked out,
     * then raises EV_START_SESSION_FAILED, which takes a connecting session offline.
     */
    @Override
    public void logoutUser() {
                //lets null out the session manager's sentry context
        LanvodexApplication.clearSentryUserContext();
        RVNetClient.getInstance().resetHttp2Session();
        MessageBroker.postMessage("kicked_out", null, true);
        handleSessionManagerEvent(EV_START_SESSION_FAILED);

    }

    /**
     * A high-water mark of 0 or less on any event other than a start request or a home-router
     * connect is tracked as a bad start.
     */
    private void trackBadStartTime(long highWaterMark, int event) {
        if (highWaterMark <= 0 && event != EV_START_SESSION_REQUESTED && event != EV_CONNECT_TO_HOME_NR) {
            LanvodexApplication.getInstance().trackMixPanelEvent("bad_start_time", null);
        }

    }

    /**
     * joinLanvodexRequest must already be set; every step below mutates it. An unknown loginMethod
     * leaves the args null.
     */
    final void makeJoinLanvodexCall(final String loginMethod, final String loginUsername, final String loginPassword, final int wakeupReason) {
        String joinLanvodexArgs = null;

        // A null loginMethod throws NullPointerException in this switch. An unknown one leaves the
        // args null, so the post body set below is null.
        switch (loginMethod) {
            case "email":
                joinLanvodexArgs = makeEmailStartSessionPostArgs(loginUsername);
                break;
            case "phone":
                joinLanvodexArgs = makePhoneStartSessionPostArgs(loginUsername);
                // Phone logins use the v3 endpoint
                joinLanvodexRequest.setEndpoint("3/join_lanvodex");
                break;
            case "facebook":
                joinLanvodexArgs = makeFacebookStartSessionPostArgs(loginUsername);
                break;
            case "okta_sso":
                joinLanvodexArgs = makeOktaSSOStartSessionPostArgs(loginUsername, loginPassword);
                break;
            case "sso":
                joinLanvodexArgs = makeSSOStartSessionPostArgs(loginUsername);
                break;
            default:
                break;
        }

        // Null or non-JSON args throw here. The exception is reported and the body goes out
        // without the register-user payload.
        try {
            JSONObject jsonBody = new JSONObject(joinLanvodexArgs);
            LanvodexEncryptionCode.getInstance().createRegisterLanvodexUserPayload(jsonBody);
            joinLanvodexArgs = jsonBody.toString();
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
        joinLanvodexRequest.setPostBody(joinLanvodexArgs);
        // hasValidSession also sets sessionRunning when a key exists.
        if (hasValidSession()) {
            joinLanvodexRequest.addQueryArg("Rv_session_key", sessionKey);
        } else {
            logger.warn("No active Session in play currently ");
        }

        // The new id becomes the latest. Responses to earlier joins then fail the id checks in
        // didSucceedWithStatusCode and handleJoinLanvodexFailure.
        int reqId = joinLanvodexReqId.incrementAndGet();
        joinLanvodexRequest.setRequestId(reqId);
        joinLanvodexRequest.addQueryArg("want_timeline", "true");

        joinLanvodexRequest.addQueryArg("request_id", "" + joinLanvodexRequest.getRequestId());
        joinLanvodexRequest.addQueryArg("app_event", toEventString(wakeupReason));
        if (!TextUtils.isEmpty(userId)) {
            joinLanvodexRequest.addQueryArg("user_id", userId);
        }

        joinLanvodexRequest.setFiringTime(SystemClock.elapsedRealtime());

        currentHighWaterMark = messageController.retrieveHighWaterMark();

        trackBadStartTime(currentHighWaterMark, wakeupReason);

        String safeHWM = UnitTestableUtils.Companion.getHigherWaterMarkForOutgoingMessage(currentHighWaterMark);

        logger.info("This is the current highWater mark i sent to the server  " + safeHWM);
        joinLanvodexRequest.addQueryArg("start_time", safeHWM);
        // These three steps come before dispatch so the watchdog and the stale-join rescue cover
        // the request from the moment it is sent.
        sessionRunning = true;
        startJoinLanvodexWatchdog();
        joinLanvodexDispatchedAtMs = SystemClock.elapsedRealtime();
        logger.info("Started joinLanvodex call for  RequestId " + joinLanvodexRequest.getRequestId() + " Through Event : " + toEventString(wakeupReason) + " in State : " + toStateString(sessionState));
        dispatchJoinLanvodexRequest(joinLanvodexRequest);
    }

    /**
     * The latest id handed out, which a current join response must carry.
     */
    private long getJoinLanvodexRequestId() {
        return joinLanvodexReqId.get();
    }

    @Override
    public boolean isOffline() {
        return sessionState == SESSION_STATE_OFFLINE;
    }

    // =========================== Phone auth hooks (delegate to helpers) ===========================


    @Override
    public void parsePhoneAuthResults(@NonNull String endpoint, @NonNull JSONObject result) {
        // Phone auth completes outside the join request, so a request is built with the latest
        // join id and "phone" as login method. Its inception time is now, so the round trip
        // reported by parseAuthResults is near zero.
        SessionManagerRequest phoneReq = new SessionManagerRequest();
        phoneReq.setEndpoint(endpoint);
        phoneReq.setLoginMethod("phone");
        phoneReq.setInceptionTime(System.currentTimeMillis());
        phoneReq.setRequestId(getJoinLanvodexRequestId());
        parseAuthResults(phoneReq, result);
    }

    @Override
    public void requestStartSession() {
        handleSessionManagerEvent(EV_START_SESSION_REQUESTED);
    }

    @Override
    public void scheduleSessionRenew(long renewBackoffMs) {
        // Used as the delay only when the remote ignore flag is set; otherwise a random remote
        // backoff applies. EV_SESSION_EXPIRED then schedules the join from whichever state handles
        // it.
        renewSessionBackoffTime = renewBackoffMs;
        logger.info("Phone refresh backoff, renewing session in ms=" + renewBackoffMs);
        handleSessionManagerEvent(EV_SESSION_EXPIRED);
    }

    @Override
    public void failStartSession() {
        handleSessionManagerEvent(EV_START_SESSION_FAILED);
    }

    @Override
    public void resetCredentials() {
        // Also drops the session key, the last secure router and the user id, and falls back to
        // the default host on the stored port or 443.
        clearLoginCredentials();
        setSessionKey("");
        secureHomeRouterHost = prefs.read("lanvodex_host_name", lanvodexApplication.getString(localizeString.getDefaultHostString()));
        secureHomeRouterPort = prefs.read("lanvodex_port", "443");
        secureHomeRouterIP = null;
        prefs.remove("last_secure_login_host_name");
        prefs.remove("last_secure_login_port");
        prefs.remove("last_secure_login_ip");
        userId = "";
        prefs.remove("norvibex_user_id");
        prefs.remove("user_id");
        ErrorReporter.setUserId("");
    }


    @WorkerThread
    public void applyPhoneSession(@NonNull JSONObject data, boolean isRenewal) {
        phoneSessionSupport.apply(this, data, isRenewal);
    }



    public boolean hasPhoneSessionRecord() {
        return phoneSessionSupport.hasPhoneRecord();
    }

    public void clearPhoneSessionTokens() {
        phoneSessionSupport.clear();
    }

    /**
     * Same device fields as baseStartSessionPackage, without smhc, lastEvent, is_pro or
     * get_offsets. A null token is sent as an empty string.
     */
    public JSONObject buildPhoneAuthClientPackage(@Nullable String gcmToken) throws JSONException {
        JSONObject client = new JSONObject();
        client.put("client_version", "5.3.12.23230");
        client.put("manufacturer", Build.MANUFACTURER);
        client.put("model", Build.MODEL);
        client.put("system_name", "Android");
        client.put("client_name", "lanvodex");
        client.put("system_version", String.valueOf(Build.VERSION.RELEASE));
        client.put("uuid", Utils.getInstallId());
        client.put("device_id", Utils.getAndroidId());
        client.put("locale", Locale.getDefault().toString());
        client.put("lang", Locale.getDefault().getLanguage());
        decorateJSONWithTimeFields(client);
        JSONObject passThru = new JSONObject();
        passThru.putOpt("gcm_token", gcmToken == null ? "" : gcmToken);
        client.put("pass_thru", passThru);
        client.put("phone_number", Utils.getMyPhoneNumber(LanvodexApplication.getInstance().getApplicationContext()));
        client.put("dialing_code", Utils.getMyDialingCode());
        client.put("country_iso", Utils.getMyCountryISO());
        client.put("mcc_mnc", Utils.getMyNetworkOperatorName());
        client.put("data_retention_enabled", true);
        return client;
    }

    /**
     * The verified number is passed where baseStartSessionPackage expects a token, so it lands in
     * pass_thru.gcm_token; the phone helper then overrides device_id. Returns null on any error.
     */
    private String makePhoneStartSessionPostArgs(String verifiedE164Phone) {
        try {
            JSONObject object = new JSONObject();
            baseStartSessionPackage(object, verifiedE164Phone);
            phoneSessionSupport.overrideDeviceId(object);
            return object.toString();
        } catch (Exception e) {
            logger.error("JSONException makePhoneStartSessionPostArgs " + UtilsTrace.toStackTrace(e));
        }

        return null;
    }

    @WorkerThread
    public Response getResponseForPhoneAuth(@NonNull SessionManagerRequest phoneAuthJoinLanvodexPhoneReq) throws IOException {
        RVNetClient vn = RVNetClient.getInstance();
        // Blocking. Uses HTTP/2 when RVNetClient chooses it for this request, otherwise a SPDY
        // call.
        return vn.shouldFetchBodyOverHttp2(phoneAuthJoinLanvodexPhoneReq)
                ? vn.fetchBodyOverHttp2(phoneAuthJoinLanvodexPhoneReq)
                : vn.buildSpdyCall(phoneAuthJoinLanvodexPhoneReq).execute();
    }

    /**
     * True means the 402 was taken care of (handed to the refresher or retried later), and the
     * caller must stop. False, including a hook that throws, makes the caller raise
     * EV_START_SESSION_FAILED.
     */
    private boolean handlePhoneJoin402() {
        if (!PhoneRefreshHook.isLastLoginMethodPhone()) return false;
        try {
            Join402Outcome outcome = PhoneRefreshHook.current().onJoin402(this);
            switch (outcome.getKind()) {
                case HANDED_OFF:
                    logger.info("Phone join 402 handed to refresher");
                    return true;
                case RETRY_LATER:
                    logger.info("Phone join 402 retry later, seconds=" + outcome.getRetryAfterSeconds());
                    phoneSessionSupport.retryLater(this, outcome.getRetryAfterSeconds());
                    return true;
                case TERMINAL:
                    logger.error("Phone join 402 terminal; falling through to EV_START_SESSION_FAILED");
                    return false;
                default:
                    return false;
            }
        } catch (Exception e) {
            logger.error("Phone join 402 hook failed, using legacy path " + UtilsTrace.toStackTrace(e));
            ErrorReporter.report(e);
            return false;
        }
    }

    /**
     * Copies through a string round trip so the original keeps its values. Null gives null, and a
     * copy failure gives an empty object.
     */
    static JSONObject redactedAuthLogCopy(JSONObject source) {
        if (source == null) return null;
        try {
            JSONObject copy = new JSONObject(source.toString());
            for (String key : AUTH_LOG_REDACTED_KEYS) {
                if (copy.has(key)) copy.put(key, "[redacted]");
            }
            return copy;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }


    /**
     * Parses the lanvodex authentication result and saves items of interest to cache
     * @param request
     * @param dictionary
     */
    void parseAuthResults(SessionManagerRequest request, JSONObject dictionary)
    {
        final SessionManagerRequest      currentRequest = request;

        // The watchdog is cancelled on the executor rather than inline, after any event tasks
        // already queued.
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                cancelJoinLanvodexWatchdog();
            }
        });

        boolean sessionReuse = false;
        // start_session_reuse takes the short path below and returns early.
        if (dictionary.has("op") && dictionary.optString("op").equals("start_session_reuse"))
        {
            sessionReuse = true;
        }

        // Wall-clock time since the request was created; the histogram caps it at 60000.
        // join_retry_attempt is attempt minus 1, so attempt 3 reports 2.
        long rtt = System.currentTimeMillis() - currentRequest.getInceptionTime();
        JSONObject metricAtts = new JSONObject();
        try {
            metricAtts.putOpt("join_lanvodex_rtt", rtt);
            if (currentRequest.getAttempt() > 1) {
                metricAtts.putOpt("join_retry_attempt", currentRequest.getAttempt() - 1);
            }
            metricAtts.putOpt("join_lanvodex_session_reuse", sessionReuse);

            List<LanvodexMetrics.LanvodexMetricObject> metrics = new ArrayList<>();
            metrics.add(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_HISTOGRAM, "join_lanvodex_rtt", Long.valueOf(Math.min(rtt, 60000L))));
            metrics.add(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "join_retry_attempt", Integer.valueOf(currentRequest.getAttempt() - 1)));
            LanvodexMetrics.addMetrics(metrics);
        } catch (JSONException ignored) {
        }

        if (Debug.SessionManager.logLevel <= 2)
        {
            logger.info(" Session Auth for Request Id "+currentRequest.getRequestId() + " in Session State : "+ toStateString(sessionState));
            logger.info("Authentication JSON "+ Utils.getJSONObjectLogString(redactedAuthLogCopy(dictionary)));
        }

        // The response must carry home_router. Its address, port and router_ip replace the current
        // router and are persisted for the next start.
        JSONObject homeRouterDict = dictionary.optJSONObject("home_router");
        secureHomeRouterHost = homeRouterDict.optString("address");
        secureHomeRouterPort = homeRouterDict.optString("port");
        secureHomeRouterIP = homeRouterDict.optString("router_ip");

        prefs.write("last_secure_login_host_name", secureHomeRouterHost);
        prefs.write("last_secure_login_port", secureHomeRouterPort);
        prefs.write("last_secure_login_ip", secureHomeRouterIP);

        // Seconds since the epoch, as text. A value that does not parse is logged and skipped.
        String messageExpiryDate = dictionary.optString("messages_expire_ts");
        if (!TextUtils.isEmpty(messageExpiryDate)) {
            try {
                double timeIntervalSince1970 = Double.parseDouble(messageExpiryDate);
                if(Debug.SessionManager.logLevel<=2)
                    logger.info("CF >> The expiry date from the server is "+timeIntervalSince1970);
                storageManager.storeDataExpiryDate(timeIntervalSince1970,false);
                ConversationController.getInstance().resetAllLeftoversTimeValues();
            } catch (Exception e) {
                if(Debug.SessionManager.logLevel<=8)
                    logger.error("CF >> Exception when trying to parse the dataRetention TimeStamp  "+messageExpiryDate+ " " + UtilsTrace.toStackTrace(e));
            }
        }

        // The local shadows the field; setSessionKey writes both the field and the preference.
        String sessionKey = dictionary.optString("Rv_session_key");
        setSessionKey(sessionKey);

        // A successful join ends any run of socket failures, so router rotation starts from zero
        // again.
        joinLanvodexFailures = 0;

        userId = dictionary.optString("user_id");

        ErrorReporter.setUserId(userId);
        LanvodexApplication.updateSentryUserContext(userId);
        // No user id means no usable session, so the key just stored is cleared again.
        if(StringUtils.isEmpty(userId)){
            setSessionKey("");
        }

        setLogInResult(true);

        // save the user id and auth params in the DB
        messageController.saveAuthParamsInDB(userId, true);

        prefs.write("norvibex_user_id", userId);
        prefs.write("user_id", userId);
        try {
            // Stores the first 8 hex characters of the user id's MD5 digest. The 16-byte digest
            // gives 32 hex characters, of which 8 are kept.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte [] userIdMd5 = digest.digest(userId.getBytes());
            String userIdMd5Str = Utils.getMessageDigestBytesAsHex(userIdMd5);
            userIdMd5Str = userIdMd5Str.substring(0, 8);
            prefs.write("user_message_hash", userIdMd5Str);
        }
        catch (NoSuchAlgorithmException e) {
            // ignore
        }

        // reset backoff timer
        renewSessionBackoffTime = 0;

        try {
            if (LanvodexSignalUtils.doesJoinLanvodexResponseContainSignalDeviceField(dictionary)) {
                LanvodexEncryptionCode.getInstance().activatePrivateChatsThroughJoinLanvodex(dictionary.optString("signal_device_id"));
            }
        }
        catch (Exception ex) {
            logger.error("Exception occurred while attempting to activate private chats feature through join lanvodex: " + Log.getStackTraceString(ex));
        }

        // Reuse skips the sequence reset, router list, credential and UI-delegate handling below,
        // and raises EV_START_SESSION_SUCCESS instead of EV_CONNECT_TO_HOME_NR.
        if(sessionReuse)
        {
            // When the server will not send a timeline, sync is reported as unchanged at once.
            boolean sentTimeline = dictionary.optBoolean("sent_timeline");
            if(!sentTimeline){
                if( Debug.SessionManager.logLevel <= 4 ) {
                    logger.warn("Server not going to send a timeline..");
                }
                MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_ALL_UNCHANGED, true);
            }

            fetchTimelineOverHttp2IfNeeded(currentRequest, dictionary);

            if(joinLanvodexRequest != null){
                joinLanvodexRequest.setStatus(SessionManagerRequest.STATUS_COMPLETED);
            }
            handleSessionManagerEvent(EV_START_SESSION_SUCCESS);
            LanvodexApplication.getInstance().getFeatureManager().processFeatureFlags(dictionary.optJSONObject("feature_flags"));
            return;
        }

        //Reset seq numbers
        lastRxUpdatesSeqNo = 0;
        // A new session restarts update sequence numbers and forgets which timeline window was
        // fetched over HTTP/2, so the next fetch is not deduped away.
        highestSeqnoAcked  = 0;
        lastHttp2TimelineFetchKey = null;

        JSONArray rrArray = dictionary.optJSONArray("random_routers");
        // A response without the array sets the list to null. The stored preference and the index
        // change only when an array is present.
        randomRouters = rrArray;
        if( rrArray != null ){
            randomRoutersIndex = 0;
            prefs.write("random_routers", rrArray.toString());
        }

        final String passwordId = dictionary.optString("password_id");
        final boolean resetPass = dictionary.optBoolean("reset_pass_on_login");
        String ssoToken = dictionary.optString("sso_token");
        handleBusinessUserPayload(dictionary);
        prefs.writeBoolean("change_password_req", resetPass);
        if (!TextUtils.isEmpty(passwordId))
            prefs.write("password_id", passwordId);
        if (!TextUtils.isEmpty(ssoToken)) {
            prefs.write("sso_token", ssoToken);
            prefs.remove("sso_query_string");
        }

        if( dictionary.has("refresh_session_in_bg"))
        {
            boolean doBackgroundRenewal = dictionary.optBoolean("refresh_session_in_bg");
            if(Debug.SessionManager.logLevel <= 4) {
                logger.warn("Refresh session in bg? "+doBackgroundRenewal);
            }
            prefs.writeBoolean("refresh_session_on_process_load", doBackgroundRenewal);
        }

        //parse update background connection TTL
        if( dictionary.has("feature_flags") ) {
            // optInt falls back to the stored TTL; 0 turns off the shutdown after tail-off. The
            // result is persisted as updates_bg_ttl.
            JSONObject flags = dictionary.optJSONObject("feature_flags");
            if ( flags != null && flags.has("bg_connection_ttl")) {
                try {
                    sessionTailOffPeriod = flags.optInt("bg_connection_ttl", prefs.readInt("updates_bg_ttl", 120000));
                } catch ( Exception e ) {
                    sessionTailOffPeriod = prefs.readInt("updates_bg_ttl", 120000);
                }
                shutdownAfterTailOff = (sessionTailOffPeriod == 0 ? false : true);

                if(Debug.SessionManager.logLevel <= 4) {
                    logger.warn("Changing background connection TTL to "+ sessionTailOffPeriod +" shutdownAfterTailOff=" + shutdownAfterTailOff);
                }
                prefs.writeInt("updates_bg_ttl", sessionTailOffPeriod);
            }
        }

        if(dictionary.has("capabilities")){
            lanvodexApplication.getFeatureManager().processFeatureList(dictionary);
        }

        fetchTimelineOverHttp2IfNeeded(currentRequest, dictionary);

        if (joinLanvodexGUIRequest != null) {
            String method = joinLanvodexGUIRequest.method;
            // Saves the credential of the method used so later joins can run without the UI.
            // okta_sso falls through to store the sso token as well.
            switch (method) {
                case "okta_sso":
                    LanvodexApplication.getInstance().trackMixPanelEvent("/okta_login_success", new JSONObject());
                    //fall-through
                case "sso":
                    prefs.write("sso_token", ssoToken);
                    break;
                case "facebook":
                    prefs.write("facebook_token", joinLanvodexGUIRequest.accessToken);
                    break;
                case "email":
                    prefs.write("user_email", joinLanvodexGUIRequest.email);
                    prefs.write("user_password", joinLanvodexGUIRequest.password);
                    break;
                default:
                    break;
            }

            // notify the delegate of success
            joinLanvodexGUIRequest.joinLanvodexRequestDelegate.didReceiveJSONObject(currentRequest, dictionary);
            // The delegate first gets the JSON, then success with code 0. The UI request is then
            // dropped, so failure paths no longer notify it.
            joinLanvodexGUIRequest.joinLanvodexRequestDelegate.didSucceedWithStatusCode(currentRequest, 0, dictionary.toString());
            joinLanvodexGUIRequest = null;
        }

        // Read back by hasLoginCredentials and getLastLoginMethod to choose the next join's
        // credentials.
        prefs.write("login_method", currentRequest.getLoginMethod());

        if(joinLanvodexRequest != null){
            joinLanvodexRequest.setStatus(SessionManagerRequest.STATUS_COMPLETED);
        }
        // This marks a full successful login.
        handleSessionManagerEvent(EV_CONNECT_TO_HOME_NR);
        LanvodexApplication.getInstance().getFeatureManager().processFeatureFlags(dictionary.optJSONObject("feature_flags"));
    }

    /**
     * business_id without billing_status is reported as malformed and leaves biz_user untouched.
     * Both present with an active-class status sets it true; anything else sets it false. Both
     * strings are written in every case, as empty when missing.
     */
    @VisibleForTesting
    void handleBusinessUserPayload(JSONObject dictionary) {
        if (null == dictionary)
            return;

        String businessUserID = dictionary.optString("business_id");
        String billingStatus = dictionary.optString("billing_status");

        boolean isActiveBusinessUser = isActiveBusinessUser(dictionary);
        boolean hasIncompleteData = hasIncompleteData(dictionary);

        if (hasIncompleteData) {
            logger.error("Malformed data");
            ErrorReporter.report(new Exception("Malformed Data"));
        } else if (isActiveBusinessUser) {
            prefs.writeBoolean("biz_user", true);
        } else {
            prefs.writeBoolean("biz_user", false);
        }
        prefs.write("business_id", businessUserID);
        prefs.write("billing_status", billingStatus);
    }

    private boolean hasIncompleteData(JSONObject dictionary) {
        // && binds tighter than ||: the result is true for null, or for business_id present
        // without billing_status.
        return null == dictionary || !dictionary.has("billing_status") && dictionary.has("business_id");
    }

    private boolean isActiveBusinessUser(JSONObject dictionary) {
        if (null != dictionary && dictionary.has("billing_status") && dictionary.has("business_id")) {
            String billingStatus = dictionary.optString("billing_status");
            return isBillingStatusActive(billingStatus);
        }
        return false;
    }

    private boolean isBillingStatusActive(String billingStatus) {
        if (TextUtils.isEmpty(billingStatus))
            return false;

        // Case and surrounding spaces are ignored, so " Active" counts. Unknown values are logged
        // and treated as inactive.
        switch (billingStatus.toLowerCase().trim()) {
            case "active":
            case "pending":
            case "future":
                return true;

            case "expired":
            case "cancelled":
            case "failed":
                break;

            default:
                logger.error("Invalid billing status");
                break;
        }
        return false;
    }

    private boolean isJoinLanvodexExecuting()
    {
        return joinLanvodexRequest != null && joinLanvodexRequest.getStatus() == SessionManagerRequest.STATUS_EXECUTING;
    }

    /**
     * cancel(false) lets a join that is already running finish. The field is cleared either way,
     * so a new join can be scheduled. The event argument is not used.
     */
    private void cancelJoinLanvodexTask(int event)
    {
        if ( joinLanvodexRenewTask != null ) {
            joinLanvodexRenewTask.cancel(false);
            joinLanvodexRenewTask.isCancelled();
            joinLanvodexRenewTask = null;  // Clear stale reference after cancel
        }
    }

    /**
     * Runs on entry to online and on visibility. It refreshes the dispatcher, resumes prefetch,
     * reissues dropbox jobs, releases paused fetches, opens the HTTP/2 updates stream if needed,
     * fetches upload offsets and starts the keepalive. An exception stops the remaining steps and
     * is reported.
     */
    private void onJoinedLanvodexNetwork()
    {
        try {
            setConnectivityString();
            dispatchQueueHandler.sendMessage(getDispatchMessage(DISPATCH_REFRESH));

            downloadManager.resumePrefetch();
            imageDownloadManager.resumePrefetch();
            ErrorReporter.log("Re-issuing pending jobs if any. App in background : "+Utils.isAppInBackground(LanvodexApplication.getContext()));
            dropbox.reIssuePendingJobs();

            setPauseMessageFetchRequests(false);

            openUpdatesChannelOverHttp2IfNeeded();

            http2OffsetsFetchAttempts = 0;
            fetchOffsetsOverHttp2IfNeeded();

            // Start keepalive timer
            RVNetClient.getInstance().startKeepalive();

        } catch (Exception ex) {
            logger.error(UtilsTrace.printStackTrace());
            if (Debug.SessionManager.logLevel <= 8)
                logger.error("Some exception around continuing syncing.." + UtilsTrace.toStackTrace(ex));
            ErrorReporter.report(ex);
        }
    }

    /**
     * Routes a session manager event to the current state machine
     * @param inEv
     */
    private void handleSessionManagerEvent(final int inEv)
    {
        // Every event runs on the executor, against the state at the time it runs, not the state
        // when it was raised. The one-element list holds a single event. While stopSession swaps
        // executors the submission can be rejected; the event is then logged and lost.
        lastSessionStateEvent = inEv;
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Integer> localEventQueue = new ArrayList<>();
                    localEventQueue.add(inEv);
                    Iterator<Integer> iter = localEventQueue.iterator();
                    while (iter.hasNext()) {
                        int ev = iter.next();
                        iter.remove();
                        switch (sessionState) {
                            case SESSION_STATE_OFFLINE:
                                handleOfflineState(ev);
                                break;
                            case SESSION_STATE_CONNECTING:
                                handleConnectingState(ev);
                                break;
                            case SESSION_STATE_ONLINE:
                                handleOnlineState(ev);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            if(Debug.SessionManager.logLevel <= 8)
                logger.error("Exception trying to run session manager state machine while things are shutting down with event="+toEventString(inEv) + " " + UtilsTrace.toStackTrace(ex));
        } catch (Exception ex) {
            if(Debug.SessionManager.logLevel <= 8)
                logger.error("Exception trying to run session manager state machine... " + UtilsTrace.toStackTrace(ex));
        }
    }

    /**
     * Handles an event while the session is offline
     * @param inEv
     */
    @SuppressLint("SwitchIntDef")
    private void handleOfflineState(int inEv)
    {
        // Offline: a start-class event begins a join only when credentials are stored or a UI
        // login is pending, and it resets the backoff to 0 so that first join runs at once.
        switch (inEv) {
            case EV_CONNECTIVITY_DISCONNECTED:
                // Don't start the session unless we actually have network
                if (!ConnectivityListener.getInstance().hasNetwork()) {
                    break;
                }
                // fallthrough
            case EV_CONNECTIVITY_CONNECTED:
            case EV_START_SESSION_REQUESTED:
            case EV_APPLICATION_BECAME_VISIBLE:
            case EV_RECEIVED_WAKEUP:
                if (hasLoginCredentials() || (joinLanvodexGUIRequest != null)) {
                    logger.info("Attempting to start session, login creds="+hasLoginCredentials()+" delegate="+joinLanvodexGUIRequest);
                    switchSessionState(SESSION_STATE_CONNECTING, inEv);
                    renewSessionBackoffTime = 0;
                    cancelJoinLanvodexTask(inEv);
                    joinOrRejoinLanvodexNetwork(inEv);
                }
                break;
            case EV_APPLICATION_BECAME_INVISIBLE:
            case EV_CONNECTIVITY_REFRESH:
                checkConnectionHealthInternal(inEv);
                break;
            // A success while offline only moves to connecting. Online follows from a later
            // success or good-health event there, or from a health check's direct switch.
            case EV_START_SESSION_SUCCESS:
            case EV_SERVER_IN_GOOD_HEALTH:
                switchSessionState(SESSION_STATE_CONNECTING, inEv);
                break;
            // Needs both a network and either credentials or a UI login; otherwise the session
            // stays offline.
            case EV_SESSION_EXPIRED:
                if (ConnectivityListener.getInstance().hasNetwork()
                        && (hasLoginCredentials() || joinLanvodexGUIRequest != null)) {
                    logger.info("EV_SESSION_EXPIRED in OFFLINE with network available, attempting reconnection");
                    switchSessionState(SESSION_STATE_CONNECTING, inEv);
                    renewSessionBackoffTime = 0;
                    cancelJoinLanvodexTask(inEv);
                    joinOrRejoinLanvodexNetwork(inEv);
                } else {
                    logger.info("EV_SESSION_EXPIRED in OFFLINE but no network or credentials, staying offline");
                }
                break;
            default:
                logger.info("Ignored state/event: " + toStateString(sessionState) + " / " + toEventString(inEv));
                break;
        }
    }

    @SuppressLint("SwitchIntDef")
    private void handleConnectingState(int inEv)
    {
        // Connecting: waits for join results, rejoins on expiry, wakeups and broken pipes, and
        // goes offline when the network is really gone or the start failed.
        switch (inEv) {
            case EV_CONNECTIVITY_CONNECTED:
                setConnectivityString();
                checkConnectionHealthInternal(inEv);
                break;
            case EV_CONNECTIVITY_DISCONNECTED:
                // Check actual network state instead of trusting the event alone.
                if (!ConnectivityListener.getInstance().hasNetwork()) {
                    logger.info("EV_CONNECTIVITY_DISCONNECTED in CONNECTING: network truly gone, transitioning to OFFLINE");
                    if (joinLanvodexGUIRequest != null) {
                        // -101 is the code the UI delegate receives for a connectivity failure
                        // during login.
                        joinLanvodexGUIRequest.joinLanvodexRequestDelegate.didFailWithError(null, lanvodexApplication.getString(localizeString.getCouldNotConnectToServerString()), -101);
                        joinLanvodexGUIRequest = null;
                    }
                    handleConnectivityLoss(inEv);
                    onEntryToNoConnectivityMode.run();
                } else {
                    // Network is still there: stay in CONNECTING and attempt joinLanvodex again.
                    logger.info("EV_CONNECTIVITY_DISCONNECTED in CONNECTING: network still available (flap), staying in CONNECTING and retrying joinLanvodex");
                    cancelJoinLanvodexTask(inEv);
                    joinLanvodexNetworkFromConnectingState(inEv);
                }
                break;
            case EV_START_SESSION_FAILED:
                if (Debug.SessionManager.logLevel <= 8) {
                    logger.error("Session Start failed , Does not have a valid session -> Transistioning to Offline State ");
                }
                // We don't have a valid session, go to offline
                handleConnectivityLoss(inEv);
                break;
            case EV_APPLICATION_BECAME_VISIBLE:
            case EV_CONNECTIVITY_REFRESH:
                checkConnectionHealthInternal(inEv);
                break;
            case EV_START_SESSION_SUCCESS:
            case EV_SERVER_IN_GOOD_HEALTH:
                //Connection manager opened a valid session, transition to valid
                if ( Debug.SessionManager.logLevel <= 2 ) {
                    logger.info("SessionManager has a valid session Transistioning to ONLINE state ");
                }
                // Clears the join backoff to -1, starts a new stream-health life and records the
                // transport before the switch to online.
                resetJoinLanvodexBackoff();
                streamHealth.onSessionJoined();
                H2Telemetry.setTransportUserProperty(RVNetClient.getInstance().isHttp2SessionActive());
                switchSessionState(SESSION_STATE_ONLINE, inEv);
                onJoinedLanvodexNetwork();
                setPauseMessageFetchRequests(false);
                break;
            case EV_SESSION_EXPIRED:
            case EV_RECEIVED_WAKEUP:
            // A join already scheduled with time left, or one executing, answers these events, so
            // nothing is done here.
            case EV_CONNECT_TO_HOME_NR:
                // Skip if a join is already scheduled or executing
                if (( joinLanvodexRenewTask != null && joinLanvodexRenewTask.getDelay(TimeUnit.MILLISECONDS) >= 0 )
                        || (joinLanvodexRequest != null && joinLanvodexRequest.getStatus() == SessionManagerRequest.STATUS_EXECUTING )) {
                    break;
                }

                if (prevSessionState != sessionState) {
                    // The state just changed, so pause all requests.
                    pauseAllRequests();
                }

                cancelJoinLanvodexTask(inEv);

                // The old connection is dropped before the new join so the join goes over a fresh
                // one.
                RVNetClient.getInstance().disconnectFromLanvodex("EV_SESSION_EXPIRED");

                joinOrRejoinLanvodexNetwork(inEv);
                break;
            case EV_CONNECTION_PIPE_BROKEN:
                // Example: a join dispatched 45 s ago and still executing is past the 30 s grace,
                // so it is hung up and redialed. Otherwise a normal rejoin from connecting runs,
                // which does nothing while a join is still in progress.
                if (ConnectivityListener.getInstance().hasNetwork()) {
                    // A join_lanvodex request stuck on a dead connection is dropped and redialed
                    if (FirebaseRemoteConfigManager.isStaleJoinRescueEnabled()
                            && shouldRescueStaleJoin(isJoinLanvodexExecuting(), joinLanvodexDispatchedAtMs, SystemClock.elapsedRealtime())) {
                        logger.warn("Stale join_lanvodex on a dead pipe (age "
                                + (SystemClock.elapsedRealtime() - joinLanvodexDispatchedAtMs)
                                + "ms) \u2014 hanging up and redialing (ENG-8235)");
                        cancelJoinLanvodexTask(inEv);
                        RVNetClient.getInstance().disconnectFromLanvodex("stale_join_rescue");
                        joinOrRejoinLanvodexNetwork(inEv);
                        break;
                    }
                    cancelJoinLanvodexTask(inEv);
                    joinLanvodexNetworkFromConnectingState(inEv);
                } else {
                    switchSessionState(SESSION_STATE_OFFLINE, inEv);
                }
                break;
            default:
                if (Debug.SessionManager.logLevel <= 2) {
                    logger.info("Ignored state/event: " + toStateString(sessionState) + " / " + toEventString(inEv));
                }
                break;
        }
    }


    public String getHostname() {
        return secureHomeRouterHost;
    }

    /**
     * A failure clears the success time and a success clears the failure time.
     */
    private void setLastFailedPingTs() {
        lastFailedPingTsMs = System.currentTimeMillis();
        lastSucessfullPingTsMs = -1L;
    }

    private void setSuccessfullPingTs() {
        lastSucessfullPingTsMs = System.currentTimeMillis();
        lastFailedPingTsMs = -1L;
    }

    /**
     * Cooldown is 5000 ms after a success and 1000 ms after a failure. With both unset, now minus
     * -1 is far above 5000, so a ping is allowed.
     */
    private boolean pingedLanvodexWithinInterval() {
        if (lastFailedPingTsMs == -1L) {
            return System.currentTimeMillis() - lastSucessfullPingTsMs < MIN_TIME_BETWEEN_PINGS_IN_MS;
        } else {
            return System.currentTimeMillis() - lastFailedPingTsMs < 1000L;
        }
    }

    /**
     * Submits at most one health check at a time, run as if the app became visible. Returns the
     * running one if present.
     */
    @VisibleForTesting
    public Future checkConnectionHealthInternal() {
        if (lastHealthCheckJob == null || lastHealthCheckJob.isDone() || lastHealthCheckJob.isCancelled()) {
            lastHealthCheckJob = executor.submit(new Runnable() {
                @Override
                public void run() {
                    checkConnectionHealthInternal(EV_APPLICATION_BECAME_VISIBLE);
                }
            });
        }
        return lastHealthCheckJob;
    }

    /**
     * Whether the last HTTP2 updates receipt is recent enough to treat the connection as alive.
     */
    @VisibleForTesting
    static boolean isHttp2ReceiptFresh(long lastRxMs, long nowMs) {
        return UpdatesStreamHealthPolicy.isReceiptFresh(lastRxMs, nowMs);
    }

    /**
     * Over HTTP/2, the freshness of the last updates receipt decides. Over SPDY, any parsed frame
     * within the last 1000 ms counts, and no frames at all counts as stale.
     */
    private boolean receivedValidFrameInRecently() {
        if (RVNetClient.getInstance().isHttp2SessionActive()) {
            final boolean fresh = isHttp2ReceiptFresh(lastUpdatesRxTimeMs, System.currentTimeMillis());
            logger.info("HTTP2 liveness: lastUpdatesRx=" + lastUpdatesRxTimeMs + " fresh=" + fresh);
            return fresh;
        }

        List<Long> lastParsedFrameTs = RVNetClient.getInstance().getLastSpdyFrameTs();
        if (lastParsedFrameTs.isEmpty()) {
            return false;
        } else {
            boolean atleastOneWithinTimeWindow = false;
            for (Long lastFrameTs : lastParsedFrameTs) {
                logger.info("lastFrameTs " + lastFrameTs);
                if (atleastOneWithinTimeWindow || System.currentTimeMillis() - lastFrameTs <= 1000) {
                    atleastOneWithinTimeWindow = true;
                }
            }
            return atleastOneWithinTimeWindow;
        }
    }

    /**
     * Called from destroy. Cancels a running check with interruption and clears both ping
     * timestamps.
     */
    private void resetPingVariables() {
        if (lastHealthCheckJob != null) {
            lastHealthCheckJob.cancel(true);
            lastHealthCheckJob = null;
        }
        lastSucessfullPingTsMs = -1L;
        lastFailedPingTsMs = -1L;
    }

    //dont disturb anything that already happening unless checkHealth has to take decision.
    private void checkConnectionHealthInternal(int inEvent) {
        // First match wins: a join in progress ends the check; an HTTP/2 reconnect redials; no
        // credentials goes offline; no connection rejoins; a recent frame or a recent ping goes
        // online after a delay; otherwise a live ping decides between online and a rejoin.
        if (!isJoinLanvodexTaskNotInProgress()) {
            logger.info("Join lanvodex task is in progress, skipping health check");
            return;
        }
        if (inEvent == EV_CONNECTIVITY_CONNECTED
                && RVNetClient.getInstance().isHttp2SessionActive()
                && hasLoginCredentials()) {
            // Connectivity came back over HTTP/2: skip the liveness probes and
            // redial instead of trusting the old connection.
            logger.info("HTTP2: connectivity restored - redialing rather than trusting the old connection");
            switchSessionState(SESSION_STATE_CONNECTING, inEvent);
            joinLanvodexNetworkFromConnectingState(inEvent);
            return;
        }
        if (!hasLoginCredentials()) {
            logger.info("Attempted to ping without credential or recently received data");
            switchSessionState(SESSION_STATE_OFFLINE, EV_SESSION_EXPIRED);
        } else if (!RVNetClient.getInstance().hasActiveConnection()) {
            logger.info("No active connections to ping");
            switchSessionState(SESSION_STATE_CONNECTING, inEvent);
            joinLanvodexNetworkFromConnectingState(inEvent);
        } else if (receivedValidFrameInRecently()) {
            logger.info("Received valid frame recently");
            // The delayed switch sets the state directly instead of raising an event, so no state
            // handler runs for it.
            executor.schedule(() ->
                    switchSessionState(SESSION_STATE_ONLINE,
                            EV_SERVER_IN_GOOD_HEALTH),
                    1001L,
                    TimeUnit.MILLISECONDS);
        } else if (pingedLanvodexWithinInterval()) {
            logger.info("Pinged server within 5000 ignoring");
            // The 5001 ms delay lands just past the 5000 ms success cooldown in
            // pingedLanvodexWithinInterval.
            executor.schedule(() ->
                    switchSessionState(SESSION_STATE_ONLINE,
                            EV_SERVER_IN_GOOD_HEALTH),
                    5001L,
                    TimeUnit.MILLISECONDS);
        } else {
            List<RVNetClient.LanvodexPing> pingTasks = new ArrayList<>();
            for (RVNetClient.LanvodexPing lanvodexPing : RVNetClient.getInstance().pingLanvodex()) {
                if (lanvodexPing.isSuccessfull()) {
                    pingTasks.add(lanvodexPing);
                }
            }
            if (pingTasks.isEmpty()) {
                logger.info("Unable to ping lanvodex");
                setLastFailedPingTs();
                switchSessionState(SESSION_STATE_CONNECTING, inEvent);
                joinLanvodexNetworkFromConnectingState(inEvent);
            } else {
                setSuccessfullPingTs();
                switchSessionState(SESSION_STATE_ONLINE, EV_SERVER_IN_GOOD_HEALTH);
            }
        }
    }

    /**
     * True when no renew task is waiting (it is null or its delay has already passed) and the join
     * request, if any, is not executing.
     */
    private boolean isJoinLanvodexTaskNotInProgress() {
        return (joinLanvodexRenewTask == null ||
                joinLanvodexRenewTask.getDelay(TimeUnit.MILLISECONDS) < 0) &&
                (joinLanvodexRequest == null ||
                        (joinLanvodexRequest != null &&
                                joinLanvodexRequest.getStatus() != SessionManagerRequest.STATUS_EXECUTING));
    }

    /**
     * Over HTTP/2 the channel's open flag answers. Over SPDY the current stream reference must
     * exist and be open.
     */
    private boolean isUpdatesStreamOpen() {
        if (RVNetClient.getInstance().isHttp2SessionActive()) {
            final boolean open = Http2UpdatesChannel.isOpen();
            logger.info("Is h2 updates stream open? " + open);
            return open;
        }
        SpdyStream spdyStream = RVNetClient.getInstance().spdyStreamAtomicReference.get();
        boolean isSpdyStreamOpen = spdyStream != null && spdyStream.isOpen();
        logger.info("Is spdyStream open? " + isSpdyStreamOpen);
        return isSpdyStreamOpen;
    }

    /**
     * Does nothing while a join is pending or running. Otherwise it pauses requests, cancels the
     * renew task, drops the connection and schedules a backed-off join.
     */
    private void joinLanvodexNetworkFromConnectingState(int inEvent) {
        if (!isJoinLanvodexTaskNotInProgress()) {
            return;
        }
        pauseAllRequests();
        cancelJoinLanvodexTask(inEvent);
        RVNetClient.getInstance().disconnectFromLanvodex("EV_SESSION_EXPIRED");
        joinOrRejoinLanvodexNetwork(inEvent);
    }

    /**
     * Stops dropbox jobs and any scheduled join, drops the connection, goes offline and reports
     * sync as unchanged.
     */
    private void handleConnectivityLoss(int inEvent) {
        dropbox.cancelExistingJobs();
        cancelJoinLanvodexTask(inEvent);
        RVNetClient.getInstance().disconnectFromLanvodex(toStateString(inEvent));
        switchSessionState(SESSION_STATE_OFFLINE, inEvent);
        MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_ALL_UNCHANGED, false);
    }

    /**
     * Online: a disconnect holds fetches and moves to connecting without a rejoin; expiry and
     * broken pipes also rejoin. Visibility and wake-class events try to heal the HTTP/2 stream
     * before any older health check.
     */
    @SuppressLint("SwitchIntDef")
    private void handleOnlineState(int inEvent) {
        switch (inEvent) {
            case EV_CONNECTIVITY_DISCONNECTED:
                setPauseMessageFetchRequests(true);
                switchSessionState(SESSION_STATE_CONNECTING, inEvent);
                break;
            case EV_APPLICATION_BECAME_VISIBLE:
                // Heal the HTTP2 updates stream if needed; fall back to the
                // connection health check only when the stream is not ours and closed.
                StreamHealthOutcome outcome = tryHttp2StreamRecovery(inEvent);
                // A rejoin already took over the session work, so nothing else runs for this
                // event.
                if (outcome == StreamHealthOutcome.REJOINED) {
                    break;
                }
                onJoinedLanvodexNetwork();
                // The health check runs only when the stream gate had nothing to say and the
                // updates stream is closed.
                if (outcome != StreamHealthOutcome.NOT_OURS || isUpdatesStreamOpen()) {
                    break;
                }
                checkConnectionHealthInternal(inEvent);
                break;
            case EV_SERVER_IN_GOOD_HEALTH:
                if (!isUpdatesStreamOpen()) {
                    checkConnectionHealthInternal(inEvent);
                }
                break;
            case EV_SESSION_EXPIRED:
            case EV_CONNECTION_PIPE_BROKEN:
                setPauseMessageFetchRequests(true);
                switchSessionState(SESSION_STATE_CONNECTING, inEvent);
                joinLanvodexNetworkFromConnectingState(inEvent);
                break;
            case EV_CONNECTIVITY_CONNECTED:
            case EV_RECEIVED_WAKEUP:
            case EV_CONNECTIVITY_REFRESH:
                // Try HTTP/2 stream recovery first; only run the connection
                // health check when the updates stream is closed.
                if (tryHttp2StreamRecovery(inEvent) == StreamHealthOutcome.NOT_OURS
                        && !isUpdatesStreamOpen()) {
                    checkConnectionHealthInternal(inEvent);
                }
                break;
            default:
                if (Debug.SessionManager.logLevel <= 2) {
                    logger.info("Ignored state/event: "
                            + toStateString(sessionState) + " / "
                            + toEventString(inEvent));
                }
                break;
        }
    }

    @VisibleForTesting
    public void testIncomingMessageWhenUserDeletesAccount(String message){
        try {
            didReceiveJSONObjectForUpdates(new JSONObject(message));

        } catch (Exception ex) {
            logger.error("NOTIFICATION_TYPE: " + UtilsTrace.printStackTrace(ex));
        }
    }

    /**
     * Forces the state, then raises the event through the normal executor path.
     */
    @VisibleForTesting
    public void testSessionStateForGivenEvent(int inEvent, int sessionState){
        switchSessionState(sessionState, inEvent);
        handleSessionManagerEvent(inEvent);
    }

    /**
     * Stores the wake reason for the next start-session package, then raises EV_RECEIVED_WAKEUP.
     */
    @Override
    public void wakeMeUp(String wakeupEvent) {
        lastWakeupEvent = wakeupEvent;
        handleSessionManagerEvent(EV_RECEIVED_WAKEUP);
    }

    /**
     * Keepalive ping failed: advance the join backoff unless a join is already
     * executing while connecting, then fire the pipe-broken teardown/rejoin.
     */
    public void onKeepalivePingFailed(String reason) {
        logger.warn("KEEP_ALIVE_PING: " + reason + " \u2014 firing pipe-broken teardown/rejoin");
        lastWakeupEvent = reason;
        // While connecting with a join already executing, the backoff is not advanced. In every
        // other case it grows before the pipe-broken event schedules a rejoin.
        if (sessionState != SESSION_STATE_CONNECTING || !isJoinLanvodexExecuting()) {
            advanceJoinLanvodexBackoff(EV_CONNECTION_PIPE_BROKEN);
        }
        handleSessionManagerEvent(EV_CONNECTION_PIPE_BROKEN);
    }

    /**
     * Posts the connectivity text to broker observers, and the localized no-connectivity text (or
     * an empty string) to mConnectivityString.
     */
    private void setConnectivityString(){
        MessageBroker.postMessage("connectivity", getConnectivityText(), false);
        String msg = "";
        if (!ConnectivityListener.getInstance().hasNetwork()) {
            msg = lanvodexApplication.getString(localizeString.getNoConnectivityString());
        }
        mConnectivityString.postValue(msg);
    }

    @Override
    public String getConnectivityText(){
        // This call sets the lanvodexApplication field as a side effect. It returns "" when a network
        // is present, or when the application or the listener is null.
        lanvodexApplication = LanvodexApplication.getInstance();

        if (lanvodexApplication != null &&
                ConnectivityListener.getInstance() != null &&
                !ConnectivityListener.getInstance().hasNetwork()) {
            return lanvodexApplication.getString(localizeString.getNoConnectivityString());
        }
        return "";
    }

    /**
     * Allows one run per 30 s. The compare-and-set lets only one of several callers that read the
     * same old time schedule the rescan: if two callers both read 0 and pass the time check, only
     * the first CAS succeeds.
     */
    private void scheduleStuckAudioRescan() {
        final long now = System.currentTimeMillis();
        final long last = lastStuckAudioRescanAtMs.get();
        if (now - last < STUCK_AUDIO_RESCAN_MIN_INTERVAL_MS) {
            return;
        }
        if (!lastStuckAudioRescanAtMs.compareAndSet(last, now)) {
            return; // another caller already bumped the window
        }
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadManager.rescanForStuckIncompleteAudio();
                } catch (Exception ex) {
                    if (Debug.SessionManager.logLevel <= 8) {
                        logger.error("scheduleStuckAudioRescan exception: " + UtilsTrace.toStackTrace(ex));
                    }
                }
            }
        });
    }

    /**
     * Connectivity lost, restored or switched map to DISCONNECTED, CONNECTED and REFRESH. The
     * latter two also rescan stuck audio downloads.
     */
    @Override
    public void handleMessage(String event, Object obj) {
        if (event.equals("network connectivity")) {
            ConnectivityInfo connectivityInfo = (ConnectivityInfo) obj;
            if (connectivityInfo.type == ConnectivityInfo.CONNECTIVITY_LOST) {
                handleSessionManagerEvent(EV_CONNECTIVITY_DISCONNECTED);
            } else if (connectivityInfo.type == ConnectivityInfo.CONNECTIVITY_RESTORED) {
                if (Debug.SessionManager.logLevel <= 4) {
                    logger.warn("Restored connectivity from : " + connectivityInfo.oldNet + " to " + connectivityInfo.newNet);
                }
                handleSessionManagerEvent(EV_CONNECTIVITY_CONNECTED);
                scheduleStuckAudioRescan();
            } else {
                // WIFI <-> LTE switch
                if (Debug.SessionManager.logLevel <= 4) {
                    logger.warn("Refreshed connectivity from : " + connectivityInfo.oldNet + " to " + connectivityInfo.newNet);
                }
                handleSessionManagerEvent(EV_CONNECTIVITY_REFRESH);
                scheduleStuckAudioRescan();
            }
        }
    }

    @VisibleForTesting
    public String getLastWakeupEventForTest(){
        return lastWakeupEvent;
    }

    @VisibleForTesting
    public boolean isPausingRequestsForTest(){
        return pauseMessageFetchRequests;
    }

    @Override
    public void applicationIsVisible() {
        lastWakeupEvent = "app_became_visible";
        handleSessionManagerEvent(EV_APPLICATION_BECAME_VISIBLE);
    }

    @Override
    public void applicationIsInvisible() {
        handleSessionManagerEvent(EV_APPLICATION_BECAME_INVISIBLE);
    }

    @Override
    public void startSessionWithSSO(RVNetClientDelegate requestDelegate, String query) {
        // Each UI login replaces any pending one. The next join builds its body from these fields
        // and reports back to this delegate.
        joinLanvodexGUIRequest = new SessionManagerRequest.JoinLanvodexRequest();
        joinLanvodexGUIRequest.method = "sso";
        joinLanvodexGUIRequest.joinLanvodexRequestDelegate = requestDelegate;
        joinLanvodexGUIRequest.codeQuery = query;
        handleSessionManagerEvent(EV_START_SESSION_REQUESTED);
    }

    @Override
    public void startSessionWithOktaSSO(RVNetClientDelegate requestDelegate,
                                        String accessToken,
                                        String ssoUserName,
                                        String email,
                                        String ssoProvider,
                                        String ssoBusinessId) {
        joinLanvodexGUIRequest = new SessionManagerRequest.JoinLanvodexRequest();
        joinLanvodexGUIRequest.method = "okta_sso";
        joinLanvodexGUIRequest.joinLanvodexRequestDelegate = requestDelegate;
        joinLanvodexGUIRequest.accessToken = accessToken;
        joinLanvodexGUIRequest.ssoUserName = ssoUserName;
        joinLanvodexGUIRequest.email = email;
        joinLanvodexGUIRequest.ssoProvider = ssoProvider;
        joinLanvodexGUIRequest.ssoBusinessId = ssoBusinessId;
        handleSessionManagerEvent(EV_START_SESSION_REQUESTED);
    }

    @Override
    public void startSessionWithFacebook(RVNetClientDelegate requestDelegate, String accessToken, boolean forceFacebookSignup) {
        joinLanvodexGUIRequest = new SessionManagerRequest.JoinLanvodexRequest();
        joinLanvodexGUIRequest.method = "facebook";
        joinLanvodexGUIRequest.joinLanvodexRequestDelegate = requestDelegate;
        joinLanvodexGUIRequest.accessToken = accessToken;
        joinLanvodexGUIRequest.forceFacebookSignup = forceFacebookSignup;
        handleSessionManagerEvent(EV_START_SESSION_REQUESTED);
    }

    @Override
    public void startSessionWithLanvodex(RVNetClientDelegate requestDelegate, String email, String password) {
        joinLanvodexGUIRequest = new SessionManagerRequest.JoinLanvodexRequest();
        joinLanvodexGUIRequest.method = "email";
        joinLanvodexGUIRequest.joinLanvodexRequestDelegate = requestDelegate;
        joinLanvodexGUIRequest.email = email;
        joinLanvodexGUIRequest.password = password;
        handleSessionManagerEvent(EV_START_SESSION_REQUESTED);
    }

    /**
     * Blocking teardown. If a session is running, a task on the executor goes offline, pauses
     * requests, sends stop_session when possible, drops the keepalive and connection, clears the
     * queues and backoff, optionally clears credentials, then replaces the executor and signals.
     * The caller waits for that signal for up to 5 s.
     */
    @Override
    public void stopSession(boolean keepCredentials) {
        // Held across the wait. Condition.await releases it, so the stop task can take it in order
        // to signal.
        stopSessionLock.lock();
        try {
            if (Debug.SessionManager.logLevel <= 2) {
                logger.info("Attempting to stop session! - " +
                        sessionRunning + " key = " +
                        "");
            }

            if (sessionRunning) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        joinLanvodexGUIRequest = null;
                        if (Debug.SessionManager.logLevel <= 2) {
                            logger.info("Stopping current session");
                        }

                        // Set directly, with no entry action, so dispatchRequest's offline check
                        // applies at once. stop_session is in allowedOfflineEndpoints and still
                        // goes out.
                        sessionState = SESSION_STATE_OFFLINE;

                        pauseAllRequests();
                        RVNetClient.getInstance().markJoinLanvodexForDeath();
                        if (ConnectivityListener.getInstance().hasNetwork() && hasValidSession())
                        {
                            SessionManagerRequest request = new SessionManagerRequest();
                            try {
                                // The empty session-key argument marks the request as sessioned.
                                // The hasValidSession check above guarantees dispatchRequest finds
                                // a stored key.
                                request.addQueryArg("Rv_session_key", "");
                                request.setEndpoint("stop_session");
                                request.setSocketTimeout(STOP_SESSION_SOCKET_TIMEOUT);
                                request.setConnectionTimeout(5000);
                                dispatch(request);

                                if (Debug.SessionManager.logLevel <= 2) {
                                    logger.info("Starting stop session wait...");
                                }

                                long start = System.currentTimeMillis();
                                long timeoutMs = 2000L; // 2 second timeout for stop session
                                // Polls every 50 ms for at most 2000 ms. Logout continues whether
                                // or not the request completed.
                                while (!request.isComplete && System.currentTimeMillis() < start + timeoutMs) {
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                                start = System.currentTimeMillis() - start;
                                boolean completed = request.isComplete;

                                if (Debug.SessionManager.logLevel <= 2) {
                                    logger.info("Ending stop session wait, time was: " + start + ", completed: " + completed);
                                }

                                if (!completed && Debug.SessionManager.logLevel <= 4) {
                                    logger.warn("Stop session request timed out after " + start + "ms - continuing with logout");
                                }
                            } catch (Exception ex) {
                                if (Debug.SessionManager.logLevel <= 8) {
                                    logger.error("doStopSession exception: " + UtilsTrace.toStackTrace(ex));
                                }
                            }
                        }

                        RVNetClient.getInstance().stopKeepalive();
                        if (Debug.SessionManager.logLevel <= 2) {
                            logger.info("KEEP_ALIVE_PING: Stopped connection keepalive");
                        }

                        RVNetClient.getInstance().disconnectFromLanvodex("STOP_SESSION");

                        // Short pause after disconnecting, before the dispatcher is told to clear
                        // its queues.
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }

                        dispatchQueueHandler.sendMessage(getDispatchMessage(CLEAR_DISPATCH_REQ));
                        renewSessionBackoffTime = 0L;
                        // keepCredentials false also forgets the session key, router and
                        // high-water mark, and the phone session state.
                        if (!keepCredentials) {
                            setSessionKey("");
                            secureHomeRouterHost = null;
                            secureHomeRouterIP = null;
                            secureHomeRouterPort = null;
                            messageController.clearHighWaterMark();
                            // Drop in-memory phone state so a fresh sign-in cannot
                            // inherit state from the previous account.
                            phoneSessionSupport.clearIfPresent();
                        }

                        cancelJoinLanvodexWatchdog();
                        // 14 is EV_STOP_SESSION_REQ.
                        cancelJoinLanvodexTask(14);

                        // Called from a task of this same executor. Tasks still scheduled on it,
                        // such as retries, reopens and ack tasks, are dropped, and the new
                        // executor starts empty.
                        executor.shutdownNow();
                        executor = Utils.createExecutor("SessionManager");

                        sessionRunning = false;
                        // Signals the waiting caller. sessionRunning is already false, so its loop
                        // ends.
                        stopSessionLock.lock();
                        try {
                            stopSessionCondition.signalAll();
                        } finally {
                            stopSessionLock.unlock();
                        }
                    }
                });
            }

            long start = System.currentTimeMillis();
            long timeoutMs = 5000L; // 5 seconds total timeout
            // Waits in 1 s slices for up to 5 s. With no session running the loop does not run at
            // all.
            while (sessionRunning && System.currentTimeMillis() - start < timeoutMs) {
                if (Debug.SessionManager.logLevel <= 2) {
                    logger.info("Awaiting condition on sessionRunning..");
                }
                try {
                    stopSessionCondition.await(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // After the timeout the flag is forced false so the next start is not blocked. The
            // stop task may still be running at this point.
            if (sessionRunning) {
                if (Debug.SessionManager.logLevel <= 4) {
                    logger.warn("Stop session wait timed out after " + (System.currentTimeMillis() - start) + "ms - forcing completion");
                }
                sessionRunning = false;
            }
        } catch (Exception ignored) {
        } finally {
            stopSessionLock.unlock();
        }

        if (Debug.SessionManager.logLevel <= 2) {
            logger.info("Finished stopping session!");
        }
    }



    public void setHostname(String hostname) {
        this.secureHomeRouterHost = hostname;
    }

    public String getHostIP() {
        return secureHomeRouterIP;
    }

    public String getPort() {
        return secureHomeRouterPort;
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Skips the preference write when the key is unchanged. The key must not be null, since equals
     * is called on it.
     */
    private void setSessionKey(@NonNull String key) {
        if(key.equals(sessionKey))
            return;
        prefs.write("last_session_key", key);
        sessionKey = key;
    }

    @Override
    public String getUserId() {
        // Never returns null.
        if(TextUtils.isEmpty(userId)){
            return "";
        }
        return userId;
    }

    @Override
    public boolean isMyUsername(String other){
        if(userId == null){
            logger.error("User Id is null");
        }
        // Case-insensitive. Empty or null input, and a null userId, give false.
        return (!StringUtils.isEmpty(other)) && (userId != null) && userId.equalsIgnoreCase(other);
    }

    /**
     * Side effect: a non-empty key also marks the session as running.
     */
    public boolean hasValidSession(){
        if(sessionKey.isEmpty()){
            return false;
        }
        sessionRunning = true;
        return true;
    }

    /**
     * Remote config can only lengthen the timeout. A configured 45000 stays at the 60000 floor,
     * 90000 is used as is, and the ignore flag forces 60000.
     */
    private long getFinalJoinLanvodexWatchdogTimeout(){
        final long defaultTimeout = JOIN_LANVODEX_WATCHDOG_TIMEOUT;
        final long watchdogTimeout;

        FirebaseRemoteConfigManager config = FirebaseRemoteConfigManager.INSTANCE;
        if (config.ignoreJoinLanvodexWatchdogTimeout() || (config.getJoinLanvodexWatchdogTimeout() <= defaultTimeout)) {
            watchdogTimeout = defaultTimeout;
        } else {
            watchdogTimeout = config.getJoinLanvodexWatchdogTimeout();
        }
        return watchdogTimeout;
    }

    /**
     * Replaces any earlier watchdog. On expiry the backoff is reset to 0, a timeout metric is
     * counted and EV_SESSION_EXPIRED is raised.
     */
    private void startJoinLanvodexWatchdog() {
        cancelJoinLanvodexWatchdog();

        final long watchdogTimeout = getFinalJoinLanvodexWatchdogTimeout();
        joinLanvodexWatchdogTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                if(Debug.SessionManager.logLevel <= 8){
                    logger.error("Error: Watchdog timer has expired - stuck joinLanvodex - refreshing session");
                }
                renewSessionBackoffTime = 0;
                LanvodexMetrics.addMetrics(
                    new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "join_lanvodex_timeout", 1));
                handleSessionManagerEvent(EV_SESSION_EXPIRED);
            }
        }, watchdogTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) does not interrupt a watchdog that is already firing; the reference is dropped
     * either way.
     */
    private void cancelJoinLanvodexWatchdog() {
        try {
            if (joinLanvodexWatchdogTask != null) {
                joinLanvodexWatchdogTask.cancel(false);
                // now that we have set this to be cancelled (maybe we didn't cancel because it was currently active)
                // but, we should remove our reference to it
                joinLanvodexWatchdogTask = null;
            }
        } catch (Exception e){
            Utils.handleException(logger, e);
        }

    }


    /**
     * Ephemeral, no-retry activity report. Online, it is sent from the executor through request().
     * Otherwise it goes to the queued list directly, not through enqueueRequest, which drops
     * ephemeral requests.
     */
    public void sendUpdateUserActivity(String messageId, String event, String timestamp) {
        final SessionManagerRequest updateRequest = new SessionManagerRequest();
        updateRequest.addQueryArg("Rv_session_key", "");
        updateRequest.setEndpoint("update_user_activity");
        updateRequest.setDontRetry(true);
        updateRequest.addQueryArg("user_id", getUserId());
        updateRequest.addQueryArg("timestamp", timestamp);
        updateRequest.addQueryArg("event", event);
        updateRequest.addQueryArg("message_id", messageId);
        updateRequest.setEphemeral(true);
        if(sessionState == SESSION_STATE_ONLINE){
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        request(updateRequest);
                    }
                });
            }catch(RejectedExecutionException e){
                if(Debug.SessionManager.logLevel <= 8){
                    logger.error("Exception trying to run this while things are shutting down" + UtilsTrace.toStackTrace(e));
                }
            }
        } else {
            addToQueuedRequests(updateRequest);
        }
    }

    /**
     * Phone logins need a stored phone record and a successful-login flag. Other methods use the
     * cached flag when present. Otherwise the flag is derived from stored tokens or from email and
     * password and written back, so later calls take the cached path. Example: method "sso" with
     * an empty token and a stored query string gives true.
     */
    @Override
    public boolean hasLoginCredentials() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if(prefs == null){
            logger.error("Empty prefs");
            return false;
        }
        // "email" is assumed when no method is stored.
        String loginMethod = prefs.read("login_method", "email");
        if ("phone".equals(loginMethod)) {
            // phone-based users need both a stored phone record AND
            // a successful login that has not been logged out since.
            boolean phoneRecordExists = phoneSessionSupport.hasPhoneRecord();
            boolean successfulLogin = prefs.readBoolean("successfull_login", false);
            return phoneRecordExists && successfulLogin;

        } else if(prefs.contains("successfull_login")){
            // return if we have successfully logged in
            return prefs.readBoolean("successfull_login", false);
        } else {
            String lastLoginMethod = prefs.read("login_method", "email");
            if (TextUtils.isEmpty(lastLoginMethod)) {
                prefs.writeBoolean("successfull_login", false);
                return false;
            } else if ("sso".equals(lastLoginMethod)) {
                String ssoToken = prefs.read("sso_token", "");
                String queryString = prefs.read("sso_query_string","");
                boolean result = !TextUtils.isEmpty(ssoToken) || !TextUtils.isEmpty(queryString);
                prefs.writeBoolean("successfull_login", result);
                return result;
            } else if ("okta_sso".equals(lastLoginMethod)) {
                boolean result = prefs.read("sso_token", "").length() != 0;
                prefs.writeBoolean("successfull_login", result);
                return result;
            } else if ("facebook".equals(lastLoginMethod)) {
                boolean result = prefs.read("facebook_token", "").length() != 0;
                prefs.writeBoolean("successfull_login", result);
                return result;
            } else if ("email".equals(lastLoginMethod)) {
                // Both the email and the password must be non-empty.
                boolean result = StringUtils.isNoneEmpty(prefs.read("user_email", Preferences.DEFAULT_USER_EMAIL),
                        prefs.read("user_password", ""));
                prefs.writeBoolean("successfull_login", result);
                return result;
            }
            prefs.writeBoolean("successfull_login", false);
            return false;
        }
    }

    public String getLastLoginMethod() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if(prefs != null){
            return prefs.read("login_method", "email");
        }
        return "";
    }

    /**
     * Skipped while prefs is not yet set.
     */
    public void setLogInResult(boolean result){
        if(prefs != null){
            prefs.writeBoolean("successfull_login", result);
        }
    }

    @Override
    public void clearLoginCredentials(){
        // Runs inside PhoneSessionSupport's commit lock.
        phoneSessionSupport.runUnderCommitLock(this::clearLoginCredentialsLocked);
    }

    /**
     * Removes every stored credential, clears the phone record and the login flag, and blanks the
     * auth params in the database.
     */
    private void clearLoginCredentialsLocked(){
        prefs.remove("login_method");
        prefs.remove("facebook_token");
        prefs.remove("phone_number_input");
        prefs.remove("user_email");
        prefs.remove("user_password");
        prefs.remove("business_id");
        prefs.remove("sso_token");
        prefs.remove("sso_query_string");
        phoneSessionSupport.clearIfPresent();
        setLogInResult(false);
        messageController.saveAuthParamsInDB("", false);
        LanvodexApplication.clearSentryUserContext();
    }

    private boolean isAudioRequest(SessionManagerRequest request){
        if(request.getContentType().isAudioOrUpdate()){
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when a request with the same hash is already in inflightRequestMap.
     */
    private boolean checkAndIfNotDuplicate(SessionManagerRequest dupe){
        int hash = dupe.generateHash();
        SessionManagerRequest original = inflightRequestMap.get(hash);
        return original != null;
    }


    private void dispatchJoinLanvodexRequest(SessionManagerRequest request) {
        // Only join_lanvodex endpoints are sent, and they skip every session-state, negative-cache
        // and queue check in dispatchRequest.
        if(isJoinLanvodexEndpoint(request.getEndpoint())){
            request.setStatus(SessionManagerRequest.STATUS_EXECUTING);
            RVNetClient.getInstance().dispatchNetworkRequest(request);
        }
    }


    /**
     * Stamps the submit time used by the ack delay logs. Queueable endpoints go to the dispatch
     * handler and return at once; others are dispatched on the calling thread. Either way the same
     * object is returned.
     */
    @Override
    public SessionManagerRequest request(SessionManagerRequest request) {
        request.setSubmitTime(System.currentTimeMillis());

        if(isRequestQueueable(request.getEndpoint())){
            dispatchQueueHandler.sendMessage(getDispatchMessage(ADD_AND_DISPATCH_REQ, request));
            return request;
        }
        return dispatchRequest(request);
    }


    /**
     * Adds ephemeral=YES when the request is ephemeral, plus the standard session args, then sends
     * through request().
     */
    public void sessionRequest(@NonNull SessionManagerRequest request) {
        if(request.isEphemeral()) {
            request.addQueryArg("ephemeral", "YES");
        }
        addSessionedQueryArgsToRequest(request);
        request(request);
    }

    /**
     * now=0 and an empty Rv_session_key mark the request as needing a session; dispatchRequest
     * checks only that the key is present.
     */
    public static void addSessionedQueryArgsToRequest(@NonNull SessionManagerRequest request) {
        request.addQueryArg("now", "0");
        request.addQueryArg("Rv_session_key", "");
    }

    private boolean hasPendingRequestByEndpoint(String endpoint){
        if(StringUtils.isEmpty(endpoint)){
            return false;
        }
        return requestDispatcher.hasPendingRequestsForEndpoint(endpoint);
    }

    @Override
    public void cancelRequestByMessageId(String endpoint, String messageId, boolean synchronous){
        Bundle bundle = new Bundle();
        bundle.putString("endpoint", endpoint);
        bundle.putString("message_id", messageId);
        // The synchronous flag is not used; cancellation is queued on the dispatch handler.
        dispatchQueueHandler.sendMessage(getDispatchMessage(CANCEL_REQUEST, bundle));
    }


    /**
     * Order: drop the request from the dispatcher queues, mark it cancelled, cancel the network
     * call, remove it from the dropbox, then optionally block until it completes.
     */
    @Override
    public void cancelRequest(SessionManagerRequest request, boolean waitForCompletion) {
        //This is for endpoints which need to be removed by messageID
        String messageId = request.getMessageId();
        String endpoint = request.getEndpoint();
        cancelRequestByMessageId(endpoint, messageId, waitForCompletion);

        request.setCancelled(true);
        //now tell the netclient to cancel any requests that are happening
        RVNetClient.getInstance().cancelNetworkRequest(request);
        // now remove it from any dropboxes
        dropbox.removeFromDropbox(request);

        if(waitForCompletion){
            request.waitForCompletion();
        }
    }


    /**
     * Queued removal from the active queue; queued_status IN_ACTIVE names which queue. Marking it
     * cancelled is optional so 503 pauses and retries can reuse the request.
     */
    public void removeFromActiveQueue(SessionManagerRequest request, boolean markRequestAsCancelled) {
        Bundle bundle = new Bundle();
        bundle.putString("endpoint", request.getEndpoint());
        bundle.putString("message_id", request.getMessageId());
        bundle.putInt("queued_status", SessionManagerRequest.IN_ACTIVE);
        dispatchQueueHandler.sendMessage(getDispatchMessage(CANCEL_REQUEST, bundle));
        if(markRequestAsCancelled){
            request.setCancelled(true);
        }
    }


    private void dumpQueues() {
        dispatchQueueHandler.sendMessage(getDispatchMessage(DUMP_QUEUES));
    }

    @Override
    public SessionManagerRequest dispatch(SessionManagerRequest request) {
        return dispatchRequest(request);
    }


    private void dispatchNext() {
        dispatchQueueHandler.sendMessage(getDispatchMessage(DISPATCH_NEXT));
    }


    /**
     * Ephemeral requests are dropped rather than queued.
     */
    private void enqueueRequest(SessionManagerRequest request) {
        // join_lanvodex is never queued; it is only sent directly (see dispatchJoinLanvodexRequest) or
        // dropped.
        if(isJoinLanvodexEndpoint(request.getEndpoint())){
            if(Debug.SessionManager.logLevel <= 4) {
                logger.warn("Dropping join_lanvodex from enqueue request - this probably came through between OS dropping TCP connections and android telling us via Connectivity listener");
            }
            return;
        }
        // ephemeral requests are never queued
        if(request.isEphemeral()){
            return;
        }
        dispatchQueueHandler.sendMessage(getDispatchMessage(ADD_TO_QUEUED, request));
    }

    /**
     * Reports a state snapshot as an exception. The longer form, with the join delay and status,
     * is used only when both join fields are set.
     */
    private void logNetworkStateInCrashlytics(String messageId) {
        try {

            StringBuilder sb;
            // Delay and request status are read only when both join_lanvodex fields are set. The try
            // block still reports an exception if building the text fails.
            if(joinLanvodexRenewTask != null && joinLanvodexRequest != null) {
                sb = new StringBuilder("MessageId=" + messageId + " Current Session State=" + sessionState +
                        " Previous Session State=" + prevSessionState +
                        " Last event=" + this.lastSessionStateEvent +
                        " hasNetwork=" + ConnectivityListener.getInstance().hasNetwork() +
                        " lastKnownNetworkType=" + ConnectivityListener.getInstance().getLastKnownNetworkType() +
                        " currentNetworkType=" + ConnectivityListener.Companion.getCurrentNetworkType() +
                        " isJoinLanvodexTaskNotInProgress=" + isJoinLanvodexTaskNotInProgress() +
                        " joinLanvodexTaskDelay=" + joinLanvodexRenewTask.getDelay(TimeUnit.MILLISECONDS) +
                        " joinLanvodexRequestStatus=" + joinLanvodexRequest.getStatus());
            } else   {

                sb = new StringBuilder("MessageId=" + messageId + " Current Session State=" + sessionState +
                        " Previous Session State=" + prevSessionState +
                        " Last event=" + this.lastSessionStateEvent +
                        " hasNetwork=" + ConnectivityListener.getInstance().hasNetwork() +
                        " lastKnownNetworkType=" + ConnectivityListener.getInstance().getLastKnownNetworkType() +
                        " currentNetworkType=" + ConnectivityListener.Companion.getCurrentNetworkType() +
                        " isJoinLanvodexTaskNotInProgress=" + isJoinLanvodexTaskNotInProgress());
            }
            ErrorReporter.report(new Exception(sb.toString()));
        } catch (Exception exception) {
            ErrorReporter.report(exception);
        }
    }

    /**
     * Read-only mirror of dispatchRequest's gates for the dispatcher: true means hold the request.
     * Offline lets only the offline list through and connecting only join_lanvodex; a sessioned
     * request needs a key; audio posts wait for offsets. Example: connecting with
     * 2/cs/post_message gives true.
     */
    @Override
    public boolean shouldEnqueueRequest (final SessionManagerRequest requestedParam) {
        String path= requestedParam.getEndpoint();
        if ((sessionState == SESSION_STATE_OFFLINE)
                && !allowedOfflineEndpoints.contains(path)
                || (!isJoinLanvodexEndpoint(path)
                && (sessionState == SESSION_STATE_CONNECTING))) {
            logger.warn("We are OFFLINE or CONNECTING, come back later request=" + requestedParam);
            return true;
        }

        if(requestedParam.getQueryArgs() != null &&
                requestedParam.getQueryArgs().containsKey("Rv_session_key")){
            if ((!hasValidSession())) {
                logger.warn("We were asked for a request that needs a session key, but at present have no session, abandoning: "
                        + requestedParam.toString()
                        + " in state: " + toStateString(sessionState));
                return true;
            }
        }

        if (isAudioRequest(requestedParam) && (requestedParam.getEndpoint().startsWith("2/cs/post_message"))) {
            if(!canWeUploadAudio()){
                logger.error("Cannot yet dispatch this request as we're waiting for offsets from the server.. " + requestedParam);
                return true;
            }
        }

        return false;
    }

    /**
     * Marks the request cancelled when the negative cache blocks it. The same object is returned
     * either way.
     */
    @Override
    public SessionManagerRequest canPassNegativeCacheCheck(final SessionManagerRequest requested) {
        if(negativeCache.containsKey(requested.getEndpoint())) {
            if (!canRequestPassThroughNegativeCache(requested)) {
                requested.setStatus(SessionManagerRequest.STATUS_CANCELLED);
                requested.setCancelled(true);
            }
        }
        return requested;
    }


    /**
     * Dispatch the Session Manager Request to the underlying Network Client
     * for execution or queueing on their respective thread pools
     */
    private SessionManagerRequest dispatchRequest(final SessionManagerRequest requested) {

        SessionManagerRequest toDispatch = requested;

        String path= toDispatch.getEndpoint();

        // The condition groups as (state 0 and endpoint not in allowedOfflineEndpoints) or (state
        // 1 and endpoint not join_lanvodex). While offline, only the allowed offline endpoints pass;
        // while connecting, only join_lanvodex passes. Anything else is enqueued with status 1004.
        if ((sessionState == SESSION_STATE_OFFLINE)
                && !allowedOfflineEndpoints.contains(path)
                || (!isJoinLanvodexEndpoint(path)
                && (sessionState == SESSION_STATE_CONNECTING))) {
            if(Debug.SessionManager.logLevel <= 4) {
                logger.warn("We are OFFLINE or CONNECTING, come back later request=" + toDispatch);
            }
            // Queued requests come back with STATUS_QUEUED_NO_NETWORK. join_lanvodex and ephemeral
            // requests are dropped by enqueueRequest but still get this status.
            enqueueRequest(toDispatch);
            toDispatch.setStatus(SessionManagerRequest.STATUS_QUEUED_NO_NETWORK);
            return toDispatch;
        }

        // A request cancelled elsewhere is returned unchanged.
        if(toDispatch.isCancelled()){
            return toDispatch;
        }

        toDispatch = canPassNegativeCacheCheck(toDispatch);
        if (toDispatch.isCancelled()) {
            return toDispatch;
        }

        if(toDispatch.getQueryArgs() != null &&
                toDispatch.getQueryArgs().containsKey("Rv_session_key")){
            if (!hasValidSession()) {
                if(Debug.SessionManager.logLevel <= 4){
                    logger.warn("We were asked for a request that needs a session key, but at present have no session, abandoning: "
                            + toDispatch.toString()
                            + " in state: " + toStateString(sessionState));
                }
                // With no key yet, the request is queued with STATUS_QUEUED_NO_SESSION until a
                // join provides one.
                enqueueRequest(toDispatch);
                toDispatch.setStatus(SessionManagerRequest.STATUS_QUEUED_NO_SESSION);
                return toDispatch;
            }
        }
        if( isAudioRequest(toDispatch) ) {
            if(toDispatch.getEndpoint().startsWith("2/cs/post_message")) {
                if (!canWeUploadAudio()) {
                    if(Debug.SessionManager.logLevel <= 8){
                        logger.error("Cannot yet dispatch this request as we're waiting for offsets from the server.. " + toDispatch);
                    }
                    // Held back while offsets are awaited; the status is left as it was.
                    enqueueRequest(toDispatch);
                    return toDispatch;
                }
            }
            // set lower timeouts on live audio posts
            if(toDispatch.getEndpoint().equals("2/cs/post_message_live")) {
                toDispatch.setConnectionTimeout(AUDIO_CONNECTION_TIMEOUT);
                toDispatch.setSocketTimeout(27000);
            }
        }
        // a retried live post is sent as a regular post_message
        if(toDispatch.getEndpoint().equals("2/cs/post_message_live")) {
            // A retried live post can no longer stream, so it is sent as a regular post.
            if(toDispatch.getAttempt() > 1){
                if(Debug.SessionManager.logLevel <= 4){
                    logger.warn("Forcing to POST_MESSAGE as we are no longer recording for request=" + toDispatch);
                }
                toDispatch.setEndpoint("2/cs/post_message");
            }
        }

        //Make sure that we don't request an higher seq no
        if ("/2/ack_updates".equals(path)) {
            // Ack requests must carry a numeric since_id, or parseInt throws. Example with lastRx
            // 50 and highestAcked 40: since_id 55 is refused (above 50), 30 is refused (below
            // both), and 45 is sent and becomes the highest acked. Refused acks return without a
            // status change.
            int requestId = Integer.parseInt(
                    toDispatch.getQueryArgs().get("since_id"));
            if (requestId > lastRxUpdatesSeqNo) {
                if(Debug.SessionManager.logLevel <= 4){
                    logger.warn("Trying to ack sinceId=" + requestId
                            + " but our highest known seq # from server is " + lastRxUpdatesSeqNo);
                }
                return toDispatch;
            }  else if (requestId < lastRxUpdatesSeqNo && requestId < highestSeqnoAcked) {
                if(Debug.SessionManager.logLevel <= 4){
                    logger.warn("Trying to ack sinceId=" + requestId
                            + " but we already ACK'd with higher ID=" + highestSeqnoAcked);
                }
                return toDispatch;
            }
            highestSeqnoAcked = requestId;

            long delay = System.currentTimeMillis() - toDispatch.getSubmitTime();
            // Logs acks that waited more than 10 s between submission and dispatch.
            if (delay > 1000 * 10) {
                logger.warn("ACK_DELAY: ACK dispatch delayed by " +
                        delay + "ms for seqno=" + requestId);
            }
        }
        // 1009 is set only here and in dispatchJoinLanvodexRequest, immediately before the handoff to
        // RVNetClient.
        toDispatch.setStatus(SessionManagerRequest.STATUS_EXECUTING);
        RVNetClient.getInstance().dispatchNetworkRequest(toDispatch);

        return toDispatch;
    }


    /**
     * Stops new work while reconnecting: cancels the watchdog and any scheduled join, holds
     * message fetches, pauses prefetch and uploads, and tells the dispatcher to pause.
     */
    private void pauseAllRequests(){
        //further message pushes are paused
        cancelJoinLanvodexWatchdog();
        setPauseMessageFetchRequests(true);
        //pause download manager
        downloadManager.pausePrefetching();
        imageDownloadManager.pausePrefetching();

        UploadService.stopAllUploads();

        dispatchQueueHandler.sendMessage(getDispatchMessage(PAUSE_DISPATCH));

        cancelJoinLanvodexTask(-1);
    }

    /**
     * Removes the request from the active queue as cancelled. A finished join does not pull the
     * next queued request.
     */
    private void finalizeAndDispatchNext(SessionManagerRequest sendersRequest) {
        removeFromActiveQueue(sendersRequest,true);
        if(Debug.SessionManager.logLevel <= 1){
            dumpQueues();
        }
        // A finished join_lanvodex does not pull the next queued request.
        if(!isJoinLanvodexEndpoint(sendersRequest.getEndpoint())) {
            dispatchNext();
        }
    }

    /**
     * 503 handling for non-persisted requests. Any earlier retry is cancelled, the request is
     * parked by endpoint and taken off the active queue without being cancelled, and a task
     * scheduled after retry ms redispatches the endpoint's set. The next queued request is pulled
     * at once.
     */
    private void configureRequestForPauseAndRetry(SessionManagerRequest request, final int retry) {
        // cancel any existing future retries
        Future<?> future = request.getRetryFuture();
        if (future != null) {
            future.cancel(false);
        }
        // add this request to our pause list
        addRequestToPausedList(request.getEndpoint(), request);
        // remove this from the active queue without canceling it
        removeFromActiveQueue(request, false);

        final SessionManagerRequest finalRequest = request;
        final Runnable handle503 = new Runnable() {
            @Override
            public void run() {
                String endpoint = finalRequest.getEndpoint();
                long now = System.currentTimeMillis();
                long pauseUntil = getLastRequestSentTimeForEndpoint(endpoint);
                long timeSinceLastSent = Math.abs(now - pauseUntil);
                // put it back in our active queue
                Set<SessionManagerRequest> shouldBePausedRequests = getFromPausedList(endpoint);
                // Nothing happens if another handler already took the set. Requests past 10
                // attempts are cancelled; requests not yet executing go back through ADD_REQUEST,
                // then DISPATCH_ALL runs the queue.
                if(shouldBePausedRequests != null && (timeSinceLastSent >= retry-1000)){
                    //if we never clear, dispatch what we have:
                    for(SessionManagerRequest request: shouldBePausedRequests){
                        if(request.getAttempt() > 10){
                            request.setCancelled(true);
                            request.setStatus(SessionManagerRequest.STATUS_CANCELLED);
                            removeRequestFromPausedRequestSet(endpoint, request);
                        }

                        if(request.getStatus() < SessionManagerRequest.STATUS_EXECUTING) {
                            instance.dispatchQueueHandler.sendMessage(
                                    getDispatchMessage(ADD_REQUEST, request));
                        }
                    }
                    instance.dispatchQueueHandler.sendMessage(getDispatchMessage(DISPATCH_ALL));

                }
            }
        };

        logger.error("Got a 503, rate limit w/ retry=" + retry + " for request=" + request);
        request.setRetryFuture(executor.schedule(handle503, retry, TimeUnit.MILLISECONDS));
        dispatchNext();
    }



    /**
     * Returned by a delegate's didSucceedWithStatusCode to turn a success into a failure with this
     * error and code.
     */
    public static class RequestResult {
        public final boolean success;
        public String error;
        public int    code;
        public RequestResult(boolean success, String error, int code) {
            this.success = success;
            this.error   = error;
            this.code    = code;
        }
    }

    /**
     * Non-retryable requests are only cancelled. Persisted ones are rescheduled as jobs with their
     * Retry-After or the default interval. Other requests with a Retry-After are re-added at once,
     * and the ms figure only appears in the log. The rest back off by 4x from 2000 ms to a 300000
     * ms cap: 2000, 8000, 32000, 128000, 300000.
     */
    private void configureRequestForRetry(SessionManagerRequest request,
                                          int httpStatusCode,
                                          int defaultRetryInterval) {
        if (request.getDontRetry()) {
            request.setCancelled(true);
            logger.info("configuring cancelling request "+request.toString());
            return;
        }

        if (request.isPersisted()) {
            request.rescheduleJob();

            defaultRetryInterval = (request.getRetryAfter()>0) ?
                    request.getRetryAfter() : defaultRetryInterval;
            request.setRetryInterval(defaultRetryInterval);

            logger.info("configuring "+request.toString()+" for retry in "+
                    request.getRetryInterval()+" ms, Context = "+request.getContext());
        }
        else {
            if (request.getRetryAfter() != 0) {
                int retryAfterSecs = request.getRetryAfter()*1000;
                logger.info("configuring "+request.toString()+" for retry in "+
                        retryAfterSecs+" ms, Context = "+request.getContext());
                request.setCancelled(false);
                dispatchQueueHandler.sendMessage(getDispatchMessage(
                        ADD_REQUEST, request));
                return;
            }
            // Exponential backoff capped at five minutes; restart at 2 s on first try or error -7.
            defaultRetryInterval = (request.getRetryInterval()==0 ||
                    httpStatusCode == RVNetClient.ERR_SOCKET_EXCEPTION) ? 2000 :
                    Math.min(5*60*1000, request.getRetryInterval()*4);
            // A zero interval or a socket exception restarts the backoff at 2000 ms.
            request.setRetryInterval(defaultRetryInterval);
            logger.info("configuring "+request.toString()+" for retry in "+
                    defaultRetryInterval+" ms, Context = "+request.getContext());
            request.setCancelled(false);
            dispatchQueueHandler.sendMessage(getDispatchMessage(
                    ADD_REQUEST, request));
        }
    }

    @Override
    public void removeCompletedGetKeysMessage(Collection<String> messageIds) {
        dropbox.removeFromDropbox(messageIds);
    }



    /**
     * Each persisted request gets the next sequence number as its row id before the dropbox takes
     * it.
     */
    @Override
    public void persistentRequest(SessionManagerRequest request) {
        long seqno = dropboxSequenceNumber.incrementAndGet();
    	request.setRowid(seqno);
        dropbox.issueDropboxRequest(request);
    }



    /**
     * Entry point for JSON from the network client. Post and public-profile results are handled
     * first, then the delegate, then any seqno is recorded and acked, then pushed endpoints are
     * routed by exact path. Cancelled requests are dropped.
     */
    void didReceiveJSONObject(SessionManagerRequest request, JSONObject jo) {
        if (request.isCancelled()) {
	    	if(Debug.SessionManager.logLevel <= 8)
                logger.error("Request has been cancelled, aborting.." + request);
	    	return;
	    }
	    
        String endpoint = request.getEndpoint();
        if (endpoint.equals("2/cs/post_message") || 
            endpoint.equals("2/cs/post_message_live") || 
            endpoint.equals("/profiles/public/1")) {
            // grab all post message calls here
            didReceiveJSONObjectForPostMessage(jo, request);
        }

        RVNetClientDelegate delegate = request.getDelegate();

        if (delegate != null) {
            delegate.didReceiveJSONObject(request, jo);
        }

        int logLevel = Debug.SessionManager.logLevel;

            
        if (jo != null && jo.has("seqno")) {
            String seqNo = jo.optString("seqno");

            // Over HTTP/2 only /2/updates may move the received seqno. A non-numeric seqno throws
            // here.
            if (!TextUtils.isEmpty(seqNo) && advancesUpdatesSeqNo(endpoint, isH2SessionForHealth())) {
                lastRxUpdatesSeqNo = Integer.parseInt(seqNo);
            }

            if (TextUtils.isEmpty(seqNo) && Debug.SessionManager.logLevel <= 8) {
                logger.error("Missing sequence number in "+seqNo+" in response "+jo.toString());
            }

            // Ack the sequence number after a short delay, except for /2/updates.
            if (!endpoint.equals("/2/updates")) {
                // The ack runs 500 ms later on the executor. An empty seqno makes the task return
                // without sending anything.
                executor.schedule(new AckUpdatesTask(seqNo), 500, TimeUnit.MILLISECONDS);
            }
        }
	    switch (endpoint) {
	        case "/get_offsets/1":
	            didReceiveJSONObjectForGetOffsets(jo);
	            break;
	        case "/get_body":
	            didReceiveJSONObjectForPushedGetBody(jo, request);
	            break;
	        case "/2/updates":
	            didReceiveJSONObjectForUpdates(jo);
                break;
            case "/3/cs/timeline":
                didReceiveJSONObjectForTimeline(jo, request);
                break;
	            
	    }
	
    }
    
    /**
     * Skips enqueueRequest's join and ephemeral filters.
     */
    private void addToQueuedRequests(SessionManagerRequest request) {
                          int logLevel = Debug.SessionManager.logLevel;
        dispatchQueueHandler.sendMessage(getDispatchMessage(
                ADD_TO_QUEUED, request));
    }
    

    /**
     * Copies client_message_id into refers_to, then lets the message controller apply the result
     * for audio, plain text, add-participants, file-share, image, video and GSK posts. A
     * successful apply clears the dead-thread count. Missing fields or a non-JSON body are logged.
     */
    private void didReceiveJSONObjectForPostMessage(JSONObject jo, SessionManagerRequest request) {
        String body = request.getPostBody();
        try {
            JSONObject requestJson = new JSONObject(body);
            // Public-profile responses go to the profiles controller instead.
            if (request.getEndpoint().equals("/profiles/public/1")) {
                ProfilesController.rvNetClientDelegate.didReceiveJSONObject(request, jo);
                return;
            }
            String subContentType = requestJson.optString("sub_content_type");
            String contentType = requestJson.optString("content_type");
            MessageHeader.CONTENT_TYPES subContType = MessageHeader.getContentTypeFromString(subContentType);
            MessageHeader.CONTENT_TYPES contType = MessageHeader.getContentTypeFromString(contentType);
            jo.put("refers_to", jo.getString("client_message_id"));
            if(MessageHeader.CONTENT_TYPES.AUDIO.equals(contType)) {
                int logLevel = Debug.SessionManager.logLevel;
                messageController.updateWithResultFromPostMessage(jo);
                request.resetDeadThreadRetryCount();
            } else
            if(MessageHeader.CONTENT_TYPES.TEXT.equals(contType)) {
                if (MessageHeader.CONTENT_TYPES.UNKNOWN.equals(subContType)
                        || MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.equals(subContType)
                        || MessageHeader.CONTENT_TYPES.FILE_SHARE.equals(subContType)) {
                    int logLevel = Debug.SessionManager.logLevel;
                    messageController.updateWithResultFromPostMessage(jo);
                    request.resetDeadThreadRetryCount();
                }
            } else
            if(MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.equals(contType)
                    || MessageHeader.CONTENT_TYPES.IMAGE.equals(contType)
                    || MessageHeader.CONTENT_TYPES.VIDEO.equals(contType)
                    || MessageHeader.CONTENT_TYPES.GSK.equals(contType)) {
                int logLevel = Debug.SessionManager.logLevel;
                messageController.updateWithResultFromPostMessage(jo);
                request.resetDeadThreadRetryCount();
            }
        } catch (JSONException e) {
            if (Debug.SessionManager.logLevel <= 8)
                logger.error("Exception in didReceiveJSONObjectForPostMessage "+UtilsTrace.toStackTrace(e)+" "+e.toString());
        }
    }

    /**
     * Only message_with_media is handled. The message is stored and notified (unless it is from
     * this user), live audio is attached to its conversation, and the request becomes a binary
     * audio download injected into the download manager. If another download already owns it, this
     * request is cancelled and left to run out.
     */
    private void didReceiveJSONObjectForPushedGetBody(JSONObject top, SessionManagerRequest request) {
        // Handles a pushed message_with_media event.
        try {
            if (top.optString("op").equals("message_with_media")) {
                JSONObject jo = top.getJSONObject("args");
                request.setIsLongPoll(true);
                downloadManager.addLongPollMessageId(jo.getString("message_id"));
                MessageHeader hdr = new MessageHeader(jo);
                String messageId = hdr.getMessageId();
                ConversationController.getInstance().addConvIfNeeded(jo, true, null);
                if (!isMyUsername(jo.getString("from"))) {
                    if (Debug.SessionManager.logLevel <= 2)
                        logger.info("SA GCM> put from network #1: " + top.getJSONObject("args"));
                    messageController.putMessage(jo, true, 1, true);
                    LocalNotificationManager.getInstance().generateNotification(hdr);
                } else {
                    messageController.putMessage(jo, true, 1, true);
                }
                if (MessageHeader.CONTENT_TYPES.AUDIO.equals(hdr.getType())) {
                        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(hdr.getThreadId());
                        if (conv != null) {
                            conv.addLiveMessage(messageId, hdr);
                        }
                }
                int logLevel = Debug.SessionManager.logLevel;
                request.setMessageId(hdr.getMessageId());
                request.setContentType(MessageHeader.CONTENT_TYPES.AUDIO);
                request.setScanMode(RVNetClient.SCAN_MODE_BINARY);
                if (downloadManager.injectLongPollRequest(request, hdr).getCode()
                        == SessionManagerRequest.STATUS_EXECUTING_BY_OTHER) {
                    if (Debug.SessionManager.logLevel <= 8)
                        logger.error("Someone else is already downloading this - cancel (let it run out) this req " + request.toString());
                    request.setCancelled(true);
                    return;
                }
            } else {
                if(Debug.SessionManager.logLevel <= 8)
                	logger.error("Error - unsupported OP in pushed get_body - "+top+" for request "+request.toString());
            }
        } catch (JSONException e) {
            if(Debug.SessionManager.logLevel <= 8)
                logger.error("JSONException on request="+request.toString()+" "+UtilsTrace.toStackTrace(e));
        }
    }

    /**
     * When offsets arrive, the audio cache and dropbox take them, audio uploads are released, the
     * failure count resets, and the next queued request and pending dropbox jobs are issued.
     */
    private void didReceiveJSONObjectForGetOffsets(JSONObject jo) {
        try {
            logger.info("Offsets are "+jo.toString());
        } catch (Exception e) {
        }
        AudioCache.getInstance().setUploadOffsets(jo);
        dropbox.processOffsets(jo);
        flipAudioUploads(true);
        http2OffsetsFetchAttempts = 0;
        int logLevel = Debug.SessionManager.logLevel;
        dispatchNext();
        dropbox.reIssuePendingJobs();
    }

    private void flipAudioUploads(boolean onOff) {
        okToResumeAudioUploads = onOff;
    }

    /**
     * Checked by dispatchRequest and shouldEnqueueRequest before audio posts go out.
     */
    protected boolean canWeUploadAudio() {
        return okToResumeAudioUploads;

    }



    /**
     * Same 500 ms delayed ack as the response path.
     */
    public void sendAckToServer(String seqNo) {
        executor.schedule(new AckUpdatesTask(seqNo), 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Audio only: records the pending insert, prefetches, and adds or removes the live marker. It
     * can run twice for one message, once with the conversation addConvIfNeeded returns and once
     * from its callback. A null conversation is reported.
     */
    private void handleAudioUpdate(Conversation conv, MessageHeader hdr, boolean isLiveMessage, MessageHeader.CONTENT_TYPES contentType) {
        if (conv != null){
            if (MessageHeader.CONTENT_TYPES.AUDIO.equals(contentType)) {
                MessageController.getInstance().getPendingInsertMessages().put(hdr.getMessageId(), hdr);
                downloadManager.prefetchMessage(hdr);
                if (isLiveMessage) {
                    conv.addLiveMessage(hdr.getMessageId(), hdr);
                } else {
                    conv.removeLiveMessage(hdr.getMessageId());
                }
            }
        } else {
            // error here conv is null
            ErrorReporter.report(new Exception("Conversation is null for message id " + hdr.getMessageId()));
        }
    }

    /**
     * Handles one object from the updates channel. It records the receipt time for health checks,
     * lets the health policy detect a recovered stream, then stores messages by op. Any exception
     * is logged with the object, and the rest of that object is skipped.
     */
    private void didReceiveJSONObjectForUpdates(JSONObject top) {
        System.currentTimeMillis();
        try {
            long nowMs = lastUpdatesRxTimeMs = System.currentTimeMillis();

            // Let the health policy detect a recovered stream and re-issue pending uploads.
            UpdatesStreamHealthPolicy.Recovery recovery = streamHealth.onObjectReceived();
            // A non-null recovery means the stream came back; only a recovery via reopen reissues
            // uploads.
            if (recovery != null) {
                logger.info("HTTP2 stream health: " + recovery);
                H2Telemetry.track("h2_stream_recovered", "via", recovery.via, "gap_s", recovery.gapMs / 1000);
                reIssuePendingUploadsAfterStreamRecovery(recovery.via);
            }

            String op = top.optString("op");
            if (op == null) {
                logger.error("Received message on the updates channel with no 'op' field: "+top.toString());
                return;
            }
            if (op.equals("put_message") || op.equals("message_with_media") || op.equals("put_message_live")) {
                // put_message_live and message_with_media count as live.
                boolean isLiveMessage = op.equals("put_message_live") || op.equals("message_with_media");
                JSONObject args = top.getJSONObject("args");

                String sn = top.optString("seqno");

                MessageController.getInstance().updateHighWaterMark(args);

                final MessageHeader hdr = new MessageHeader(args);
                final MessageHeader.CONTENT_TYPES contentType = hdr.getType();
                hdr.setSeqNumber(sn);

                // The seqno is copied into the args before they are stored.
                args.putOpt("seqno", sn);

                // A profile-picture message for this user refreshes the local picture timestamp
                // and image instead of being stored as a message.
                if ((hdr.getMessageId() != null) && (hdr.getMessageId().equals("profile_picture_"+userId))) {
                    // profile picture update
                    logger.info("Got message through updates channel: "+top.toString());
                    Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false);
                    int timestamp = (int) Utils.getNowSecs();
                    profile.setProfilePictureTimestamp(timestamp);
                    ProfilesController.getInstance();
                    ProfilesController.storePublicProfile(profile, null);
                    ImageCache.getInstance().fetchProfileImage(profile, String.valueOf(hdr.getTimestamp()));
                } else {
                    if (MessageHeader.CONTENT_TYPES.AUDIO.equals(contentType) || MessageHeader.CONTENT_TYPES.IMAGE.equals(contentType) || MessageHeader.CONTENT_TYPES.VIDEO.equals(contentType) || MessageHeader.CONTENT_TYPES.TEXT.equals(contentType) || MessageHeader.CONTENT_TYPES.FILE_SHARE.equals(contentType)) {
                        logger.info("Got message through updates channel: " + getLogStringForMessageJSON(args, hdr));
                        final boolean finalIsLiveMessage = isLiveMessage;
                        Conversation conv = ConversationController.getInstance().addConvIfNeeded(args, true, new ConversationController.ConversationCallback() {
                            @Override
                            public void onSuccess(@androidx.annotation.Nullable Conversation conversation) {
                                handleAudioUpdate(conversation, hdr, finalIsLiveMessage, contentType);
                            }

                            @Override
                            public void onFailure(String errormsg, int errorcode) {
                                // error here nothing we can do about it here
                                ErrorReporter.report(new Exception("Conversation is null for message id " + hdr.getMessageId()));
                            }
                        });
                        handleAudioUpdate(conv, hdr, isLiveMessage, contentType);
                    } else if (MessageHeader.CONTENT_TYPES.SIGNAL_DEVICES.equals(contentType)) {
                        logger.info("Got signal devices message through updates channel: " + Utils.getJSONObjectLogString(args));
                        try {
                            int generationNumber = args.optInt("generation");
                        LanvodexEncryptionCode.getInstance().saveGenerationNumber(generationNumber);
                            JSONObject deviceKeysJson = args.getJSONObject("devices");
                            if (deviceKeysJson != null) {
                                LanvodexEncryptionCode.getInstance().requestPublicKeysForNewDevices(deviceKeysJson);
                                sendAckToServer(hdr.getSeqNumber());
                            }
                        } catch (JSONException e) {
                            logger.error(e.getLocalizedMessage());
                        }
                    } else if (MessageHeader.CONTENT_TYPES.BADGE_COUNT.equals(contentType)) {
                        // Badge counts never reach putMessage. Threads reported at 0 have their
                        // messages of the five displayable types marked read.
                        logger.info("Got badge_count message through updates channel: count=" + args.optInt("count", -1));
                        // Mark threads that the server reports with a count of 0 as read.
                        JSONObject threads = args.optJSONObject("threads");
                        if (threads != null) {
                            Iterator<String> iter = threads.keys();
                            while (iter.hasNext()) {
                                String tid = iter.next();
                                int count = threads.optInt(tid, -1);
                                if (count == 0) {
                                    logger.info("Server reports thread fully consumed, syncing local state: threadId=" + tid);
                                    ConversationController.getInstance().markMessagesAsReadByContentType(tid, new MessageHeader.CONTENT_TYPES[] { MessageHeader.CONTENT_TYPES.AUDIO, MessageHeader.CONTENT_TYPES.IMAGE, MessageHeader.CONTENT_TYPES.VIDEO, MessageHeader.CONTENT_TYPES.TEXT, MessageHeader.CONTENT_TYPES.FILE_SHARE }, true);
                                }
                            }
                        }
                        return;
                    }
                }
                // Reached by every put-class op except badge counts, including profile-picture and
                // signal-device messages.
                messageController.putMessage(args, isLiveMessage, 1, false);
            }
            else if (op.equals("waiting")) {
                logger.info("Recording 'waiting' event "+nowMs+" for: "+top.toString());
            }
            else {
                logger.info("Got updates channel message: "+top.toString());
            }
        }
        catch (Exception exc) {
            logger.error("JSON Exception occurred while processing message from updates channel ! : "+top.toString());
        }
    }

    /**
     * Success path. It counts retried successes, marks the request completed, handles join, ack
     * latency, profile, recall and image bookkeeping, then lets the delegate accept or reject
     * before the dropbox entry is removed and the next request dispatched.
     */
    void didSucceedWithStatusCode(SessionManagerRequest request,
                                  int httpCode,
                                  String body) {
        if (request.getAttempt() > 1) {
            LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "request_succeed_after_retry|" + request.getEndpoint(), 1));
        }
        request.setStatus(SessionManagerRequest.STATUS_COMPLETED);

        // A join whose id is not the latest is finalized as stale. The latest one raises
        // EV_CONNECT_TO_HOME_NR with the backoff at 0.
        if (isJoinLanvodexEndpoint(request.getEndpoint())) {
            long id = request.getRequestId();
            if (getJoinLanvodexRequestId() != id) {
                if (Debug.SessionManager.logLevel <= 8)
                    logger.error("CF >> Dupe request to join Lanvodex  " + id);
                finalizeAndDispatchNext(request);
                return;
            }
            if(Debug.SessionManager.logLevel <= 4)
		logger.warn("Join ended, rejoin....");
            renewSessionBackoffTime = 0;
            handleSessionManagerEvent(EV_CONNECT_TO_HOME_NR);

            finalizeAndDispatchNext(request);
            return;
        }

        if (request.getEndpoint().equals("/2/ack_updates")) {
            long submit = request.getSubmitTime();
            long end = System.currentTimeMillis();
            long latency = end - submit;
            if (latency > 10000) {
                logger.warn("ACK_DELAY: ACK completed " + latency + "ms after submission. Possible network/queue bottleneck.");
            } else {
                int logLevel = Debug.SessionManager.logLevel;
            }
        } else
        if (request.getEndpoint().equals("/profiles/public/1")) {
            ProfilesController.rvNetClientDelegate.didSucceedWithStatusCode(request, httpCode, body);
        }

        // A confirmed recall is stored locally as a RECALL_MESSAGES message built from the
        // original post body.
        if (MessageHeader.CONTENT_TYPES.RECALL_MESSAGES.equals(request.getContentType())) {
            // Store the confirmed recall locally.
            try {
                String body_ = request.getPostBody();
                if (body_ != null) {
                    JSONObject jo = new JSONObject(body_);
                    jo.put("content_type", MessageHeader.CONTENT_TYPES.RECALL_MESSAGES.toString());
                    messageController.putMessage(jo, false, 2, true);
                }
            } catch (Exception e) {
                logger.error("Recall success handler failed for message_id="
                        + request.getMessageId() + " err=" + e.getMessage());
            }
        }

        RVNetClientDelegate delegate =
                request.getDelegate();
        
        if (MessageHeader.CONTENT_TYPES.IMAGE.equals(request.getContentType())) {
            if (checkAndIfNotDuplicate(request))
            {
                int id = request.generateHash();
                inflightRequestMap.remove(id);
            }

        }
        
        if (delegate != null) {
            // A non-null result means the delegate treats the response as a failure.
            SessionManager.RequestResult result;
            // A reject JSON on the request turns the success into a 500 failure for the delegate.
            if (!TextUtils.isEmpty(request.getRejectJSON())) {
                delegate.didFailWithError(request, request.getRejectJSON(), HTTP_CODE_INTERNAL_SERVER_ERROR);
                result = null;
            }
            else {
                result = delegate.didSucceedWithStatusCode(request, httpCode, body);
            }

            // The delegate rejected the response, so it goes down the failure path and the success
            // finalization is skipped.
            if (result != null) {
                if(Debug.SessionManager.logLevel <= 8)
                    logger.error("This didn't really succeed after all, handing over to failure stream");
                didFailWithError(request, result.error, result.code);
                return;
            }
        }

        dropbox.removeFromDropbox(request);
        finalizeAndDispatchNext(request);
    }
    
    void didReceiveChunk(SessionManagerRequest request, int offset, byte[] chunk) {
        RVNetClientDelegate delegate =
                request.getDelegate();
        if (delegate != null) {
            delegate.didReceiveChunk(request, offset, chunk);
        }
    }



    /**
     * Asks TimelineSyncPolicy whether to fetch the timeline over HTTP/2 for the current high-water
     * mark and host. The fetch goes straight to RVNetClient, bypassing the session queue.
     */
    private void fetchTimelineOverHttp2IfNeeded(
            com.norvibex.lanvodex.Network.SessionManagerRequest req, JSONObject responseJson)
    {
        boolean h2Active = RVNetClient.getInstance().isHttp2SessionActive();
        boolean sentTimeline = responseJson.optBoolean("sent_timeline");
        String event = (req != null && req.getQueryArgs() != null)
                ? req.getQueryArgs().get("app_event") : null;
        boolean channelOpen = Http2UpdatesChannel.isOpen();
        long highWM = messageController.retrieveHighWaterMark();
        String sinceStamp =
                UnitTestableUtils.Companion.getHigherWaterMarkForOutgoingMessage(highWM);
        String timelineKey = TimelineSyncPolicy.key(getHostname(), sinceStamp);
        TimelineSyncPolicy.Decision decision = TimelineSyncPolicy.decide(
                h2Active, sentTimeline, event, channelOpen, sinceStamp, lastHttp2TimelineFetchKey, timelineKey);
        if (Debug.SessionManager.logLevel <= 4)
        {
            logger.warn("HTTP2 timeline policy: active=" + h2Active
                    + " sent_timeline=" + sentTimeline
                    + " event=" + event
                    + " updatesChannelOpen=" + channelOpen
                    + " start_time=" + sinceStamp
                    + " -> fetch=" + decision.shouldFetch
                    + " (" + decision.reason + ")");
        }
        if (!decision.shouldFetch)
        {
            return;
        }

        // Record the key before dispatch so a repeat for the same window
        // dedupes immediately, not after the round trip.
        lastHttp2TimelineFetchKey = timelineKey;
        com.norvibex.lanvodex.Network.SessionManagerRequest timelineReq = new com.norvibex.lanvodex.Network.SessionManagerRequest();
        timelineReq.setEndpoint("/3/cs/timeline");
        timelineReq.addQueryArg("Rv_session_key", "");
        timelineReq.addQueryArg("start_time", decision.startTime);
        RVNetClient.getInstance().dispatchNetworkRequest(timelineReq);
    }

    /** Test-only: install a "current" stream request to exercise the supersede /
     * ownership guards without driving a real open. */
    @VisibleForTesting
    void markCurrentUpdatesStreamForTest(@Nullable com.norvibex.lanvodex.Network.SessionManagerRequest req)
    {
        http2UpdatesStreamReq = req;
    }

    /**
     * Open the /2/updates pushed-stream subscription when H2 is active and the
     * channel is closed, resuming from the last received updates seqno.
     */
    private void openUpdatesChannelOverHttp2IfNeeded()
    {
        boolean h2Active = RVNetClient.getInstance().isHttp2SessionActive();
        Http2UpdatesChannel.OpenDecision decision =
                Http2UpdatesChannel.decideOpen(h2Active, Http2UpdatesChannel.isOpen(), lastRxUpdatesSeqNo);
        if (Debug.SessionManager.logLevel <= 4)
        {
            logger.warn("HTTP2 updates channel: active=" + h2Active
                    + " open=" + Http2UpdatesChannel.isOpen()
                    + " lastRxSeqno=" + lastRxUpdatesSeqNo
                    + " -> open=" + decision.shouldOpen
                    + " (" + decision.reason + ")");
        }
        if (!decision.shouldOpen)
        {
            return;
        }
        // The channel is marked open and a new stream generation starts before dispatch, so a
        // reopen scheduled for the older generation sees it has been superseded.
        Http2UpdatesChannel.markOpen();
        int gen = streamHealth.onStreamOpened();
        logger.info("HTTP2 stream health: stream generation " + gen + " opening");
        http2UpdatesStreamReq = new com.norvibex.lanvodex.Network.SessionManagerRequest();
        com.norvibex.lanvodex.Network.SessionManagerRequest req = http2UpdatesStreamReq;
        req.setEndpoint("/2/updates");
        req.setRequestAsPushedStream(true);
        req.addQueryArg("Rv_session_key", "");
        req.addQueryArg("mode", "continuous");
        req.addQueryArg("since_id", String.valueOf(decision.sinceId));
        // Uses the read timeout from Http2UpdatesChannel rather than the default.
        req.setSocketTimeout(Http2UpdatesChannel.READ_TIMEOUT_MS);
        RVNetClient.getInstance().openHttp2UpdatesStream(req);
    }

    /**
     * The /2/updates stream ended. Only the current stream marks the channel
     * closed; the end then goes to the stream-health ladder unless the stream
     * was cancelled or the session is no longer h2.
     */
    void onHttp2UpdatesStreamFinished(com.norvibex.lanvodex.Network.SessionManagerRequest req)
    {
        if (req == http2UpdatesStreamReq)
        {
            Http2UpdatesChannel.markClosed();
        }
        // A cancelled stream ends here unless it had completed.
        if (req.isCancelled() && req.getStatus() != SessionManagerRequest.STATUS_COMPLETED)
        {
            // A cancelled stream never reconnects from here, except with status 1010.
            logger.warn("HTTP2 updates stream cancelled (teardown or finalized failure) - no reconnect here");
            return;
        }
        if (!isH2SessionForHealth())
        {
            logger.warn("HTTP2 updates stream ended but session no longer h2-active - no reconnect");
            return;
        }
        onHttp2UpdatesStreamEnded(req, 0, "clean end, since_id=" + lastRxUpdatesSeqNo);
    }

    /** Over h2, only /2/updates responses may advance lastRxUpdatesSeqNo. */
    @VisibleForTesting
    static boolean advancesUpdatesSeqNo(@Nullable String endpoint, boolean h2Active)
    {
        // Over SPDY any response may move the seqno; over HTTP/2 only /2/updates. Example: h2 true
        // with "/get_body" gives false.
        return !h2Active || "/2/updates".equals(endpoint);
    }

    /**
     * H2-session live check for the ladder, test-overridable: unit tests have no
     * RVNetClient-with-session to answer the real question.
     */
    private boolean isH2SessionForHealth()
    {
        Boolean h2Override = h2SessionForTest;
        if (h2Override != null) return h2Override;
        return RVNetClient.getInstance().isHttp2SessionActive();
    }

    /**
     * The test override comes first. A missing listener counts as no network.
     */
    private boolean networkAvailableForHealth()
    {
        Boolean networkOverride = networkForTest;
        if (networkOverride != null) return networkOverride;
        ConnectivityListener cl = ConnectivityListener.getInstance();
        return cl != null && cl.hasNetwork();
    }

    /**
     * The stream-health gate for wake-class checks. NOT_OURS = not h2, or no open
     * stream and no reopen allowed now. HANDLED = the stream signal was answered
     * here. REJOINED = the reopen budget was spent and a rejoin was started.
     */
    private StreamHealthOutcome tryHttp2StreamRecovery(int reasonInt)
    {
        if (!isH2SessionForHealth())
        {
            return StreamHealthOutcome.NOT_OURS;
        }
        // With an open stream, the policy judges staleness from the last receipt and the stream's
        // age. With a closed stream, only a reopen already pending is brought forward, and it uses
        // no wake slot.
        boolean open = Http2UpdatesChannel.isOpen();
        boolean network = networkAvailableForHealth();
        if (open)
        {
            long now = System.currentTimeMillis();
            long lastRxMs = lastUpdatesRxTimeMs;
            UpdatesStreamHealthPolicy.WakeAction act =
                    streamHealth.decideOnWake(true, true, lastRxMs, now, network);
            logger.info("HTTP2 stream health: wake=" + toEventString(reasonInt)
                    + " lastRxAgeMs=" + (lastRxMs > 0 ? now - lastRxMs : -1L)
                    + " streamAgeMs=" + streamHealth.streamAgeMs()
                    + " network=" + network + " -> " + act);
            return applyWakeAction(act, "stale on " + toEventString(reasonInt),
                    "stale_wake", "wake_exhausted");
        }
        // Closed: reopen now only if the policy has a reopen pending.
        if (streamHealth.canReopenNow(true, false, network))
        {
            logger.info("HTTP2 stream health: wake=" + toEventString(reasonInt) + " with a reopen pending -> reopen now");
            cancelPendingStreamReopen();
            reopenHttp2UpdatesStream("pending reopen on " + toEventString(reasonInt), "network_back", false);
            return StreamHealthOutcome.HANDLED;
        }
        return StreamHealthOutcome.NOT_OURS;
    }

    /** Apply a decideOn* verdict. [wakeWhy] is the telemetry tag for a reopen;
     * [exhaustedWhy] differs per gate so the rejoin telemetry tells them apart. */
    private StreamHealthOutcome applyWakeAction(UpdatesStreamHealthPolicy.WakeAction act,
            String reason, String wakeWhy, String exhaustedWhy)
    {
        switch (act)
        {
            case REOPEN:
                reopenHttp2UpdatesStream(reason, wakeWhy, true);
                return StreamHealthOutcome.HANDLED;
            case REJOIN_EXHAUSTED:
                // Records the rejoin in the policy before the stream is given up for a full
                // rejoin.
                int n = streamHealth.noteRejoinForExhaustedWake();
                rejoinFromStreamHealth(reason + " with the reopen budget spent", exhaustedWhy, n);
                return StreamHealthOutcome.REJOINED;
            default:
                // Every other verdict leaves the stream alone.
                return StreamHealthOutcome.HANDLED;
        }
    }

    /** One reopen attempt: tell the policy (when it counts against the budget),
     * then cancel the old stream and open a new one. */
    private void reopenHttp2UpdatesStream(String reason, String why, boolean consumeWakeSlot)
    {
        if (consumeWakeSlot)
        {
            streamHealth.noteReopenIssued();
        }
        // Telemetry records the attempt count after any wake slot has been consumed.
        H2Telemetry.track("h2_stream_reopen", "why", why, "attempt", streamHealth.reopenAttempts());
        // Test seam: the production dispatch below touches the process-wide
        // RVNetClient singleton.
        Runnable reopenerForTest = updatesStreamReopenerForTest;
        if (reopenerForTest != null)
        {
            reopenerForTest.run();
            return;
        }
        logger.warn("HTTP2 stream health: reopening updates stream (" + reason
                + ", attempt " + streamHealth.reopenAttempts() + "/2, since_id=" + lastRxUpdatesSeqNo + ")");
        // Cancel the old stream before opening the new one.
        RVNetClient.getInstance().cancelHttp2UpdatesStream();
        openUpdatesChannelOverHttp2IfNeeded();
    }

    /** The core of the ladder, driven by a stream's end. [life] names which
     * stream ended: an end already handled for that request, or one from a
     * superseded stream, is ignored. Null skips those guards. */
    private void onHttp2UpdatesStreamEnded(@Nullable com.norvibex.lanvodex.Network.SessionManagerRequest life,
                                           int statusCode, String reason)
    {
        if (life != null)
        {
            if (life == lastEndedUpdatesStreamReq)
            {
                logger.info("HTTP2 stream health: stream end (" + reason + ") already handled for this request");
                return;
            }
            com.norvibex.lanvodex.Network.SessionManagerRequest current = http2UpdatesStreamReq;
            if (current != null && life != current)
            {
                logger.info("HTTP2 stream health: stream end (" + reason + ") is a superseded stream's; ignored");
                return;
            }
            lastEndedUpdatesStreamReq = life;
        }
        boolean h2Active = isH2SessionForHealth();
        boolean network = networkAvailableForHealth();
        // The policy picks REOPEN with a delay, a rejoin for 402, PARK, IGNORE_NOT_H2, or anything
        // else, which is handled as an exhausted budget and rejoins.
        UpdatesStreamHealthPolicy.EndDecision d = streamHealth.decideOnStreamEnd(h2Active, statusCode, network);
        logger.warn("HTTP2 stream health: stream ended (" + reason + ") code=" + statusCode + " -> " + d);
        switch (d.action)
        {
            case REOPEN:
                scheduleHttp2StreamReopen(d.delayMs, d.attempt);
                break;
            case REJOIN_402:
                rejoinFromStreamHealth(d.action.toString(), "402", d.attempt);
                break;
            case PARK:
                H2Telemetry.track("h2_stream_parked", "code", statusCode);
                break;
            case IGNORE_NOT_H2:
                break;
            default:
                rejoinFromStreamHealth(d.action.toString(), "exhausted", d.attempt);
                break;
        }
    }

    /**
     * After a stream recovered by reopen (and only then), re-issue the pending
     * upload jobs over the new stream.
     */
    private void reIssuePendingUploadsAfterStreamRecovery(@Nullable String onRecovery)
    {
        if (!"reopen".equals(onRecovery))
        {
            return;
        }
        // Test seam — the real dropbox re-issue needs a connected send path the
        // unit tests don't have.
        Runnable reIssueSeam = pendingUploadReissuerForTest;
        if (reIssueSeam != null)
        {
            reIssueSeam.run();
            return;
        }
        try
        {
            logger.info("HTTP2 stream health: stream recovered by reopen; "
                    + "re-issuing pending uploads (the rejoin used to)");
            dropbox.reIssuePendingJobs();
        }
        catch (Exception ex)
        {
            logger.error("Re-issuing pending uploads after a stream recovery failed: " + ex.getMessage());
        }
    }

    /** Enter the rejoin path (the same event a broken pipe raises). */
    private void rejoinFromStreamHealth(String cause, String why, int attempts)
    {
        cancelPendingStreamReopen();
        logger.warn("HTTP2 stream health: rejoining (" + cause + ", after " + attempts + " reopen attempt(s))");
        H2Telemetry.track("h2_stream_rejoin", "why", why, "attempts", attempts);
        Runnable rejoinObserver = pipeBrokenObserverForTest;
        if (rejoinObserver != null)
        {
            rejoinObserver.run();
            return;
        }
        // Grows the join backoff before raising the same event a broken pipe raises.
        advanceJoinLanvodexBackoff(EV_CONNECTION_PIPE_BROKEN);
        handleSessionManagerEvent(EV_CONNECTION_PIPE_BROKEN);
    }

    /**
     * Only one reopen is pending at a time. When it fires, it does nothing unless the session is
     * online, no join is pending, the session is still HTTP/2, no newer stream exists and a
     * network is present.
     */
    private void scheduleHttp2StreamReopen(long delayMs, int attempt)
    {
        cancelPendingStreamReopen();
        // Capture the generation: if anything opens a stream before the delay
        // fires, this reopen is obsolete and must not stack a second one.
        int life = streamHealth.generation();
        pendingStreamReopen = executor.schedule(() -> {
            if (sessionState != SESSION_STATE_ONLINE)
            {
                logger.info("HTTP2 stream health: reopen " + attempt + " skipped, state " + toStateString(sessionState));
                return;
            }
            if (!isJoinLanvodexTaskNotInProgress())
            {
                logger.info("HTTP2 stream health: reopen " + attempt + " skipped, join in progress");
                return;
            }
            if (!isH2SessionForHealth())
            {
                logger.info("HTTP2 stream health: reopen " + attempt + " skipped, session no longer h2");
                return;
            }
            if (Http2UpdatesChannel.isOpen() || streamHealth.generation() != life)
            {
                logger.info("HTTP2 stream health: reopen " + attempt + " skipped, a newer stream is open");
                return;
            }
            if (!networkAvailableForHealth())
            {
                logger.info("HTTP2 stream health: reopen " + attempt + " parked, no network");
                return;
            }
            reopenHttp2UpdatesStream("ladder attempt " + attempt, "stream_end", false);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a reopen that is already running finish.
     */
    private void cancelPendingStreamReopen()
    {
        ScheduledFuture<?> f = pendingStreamReopen;
        if (f != null)
        {
            f.cancel(false);
            pendingStreamReopen = null;
        }
    }

    /** Push-tripwire verification: present in the local DB.
     * A DB read failure answers "delivered" — the tripwire must never rebuild a
     * healthy transport over a storage hiccup. */
    private boolean messageDelivered(String messageID)
    {
        Predicate<String> seam = messageDeliveredForTest;
        if (seam != null) return seam.test(messageID);
        try
        {
            return MessageController.getInstance().messageHeaderForMessageId(messageID) != null;
        }
        catch (Exception ex)
        {
            logger.error("push tripwire: delivered check failed for " + messageID + ": " + ex.getMessage());
            return true;
        }
    }

    /**
     * A push arrived for a message. On an h2 session, after a short grace window
     * check whether the message was delivered or the updates seqno progressed;
     * if neither, rebuild or reopen the updates stream as the policy decides.
     * The check is dropped if the stream generation moved on meanwhile.
     */
    public void notePushArrivedForMessage(@Nullable String messageID, @Nullable String threadName)
    {
        if (TextUtils.isEmpty(messageID)) return;
        if (!isH2SessionForHealth()) return;
        // Baselines captured at push time, compared once the grace window ends.
        final int seqnoAtPush = lastRxUpdatesSeqNo;
        final int lifeAtPush = streamHealth.generation();
        Long graceOverride = pushTripwireGraceMsForTest;
        long graceMs = graceOverride != null ? graceOverride : UpdatesStreamHealthPolicy.PUSH_TRIPWIRE_GRACE_MS;
        executor.schedule(() -> {
            // A stream opened during the grace window makes this push's check obsolete.
            if (streamHealth.generation() != lifeAtPush)
            {
                logger.info("HTTP2 stream health: push tripwire mid=" + messageID + " dropped, stream generation moved on");
                return;
            }
            boolean delivered = messageDelivered(messageID);
            boolean h2Active = isH2SessionForHealth();
            boolean sessionReady = sessionState == SESSION_STATE_ONLINE;
            // PROGRESSING when the message arrived or the seqno moved, REBUILD otherwise.
            UpdatesStreamHealthPolicy.TripwireAction tw = UpdatesStreamHealthPolicy.decideTripwire(
                    h2Active, sessionReady, delivered, seqnoAtPush, lastRxUpdatesSeqNo);
            logger.info("HTTP2 stream health: push tripwire mid=" + messageID
                    + " thread=" + threadName
                    + " seqnoAtPush=" + seqnoAtPush
                    + " seqnoNow=" + lastRxUpdatesSeqNo
                    + " delivered=" + delivered
                    + " -> " + tw);
            switch (tw)
            {
                case PROGRESSING:
                    H2Telemetry.track("h2_push_tripwire", "outcome", "progressing");
                    break;
                case REBUILD:
                {
                    H2Telemetry.track("h2_push_tripwire", "outcome", "rebuild");
                    boolean open = Http2UpdatesChannel.isOpen();
                    boolean network = networkAvailableForHealth();
                    UpdatesStreamHealthPolicy.WakeAction pw =
                            streamHealth.decideOnTripwireRebuild(open, network);
                    logger.info("HTTP2 stream health: push tripwire mid=" + messageID
                            + " rebuild -> " + pw);
                    if (pw == UpdatesStreamHealthPolicy.WakeAction.STREAM_CLOSED)
                    {
                        // No open stream: reopen if the policy allows it now,
                        // otherwise fall back to a connection health check.
                        if (streamHealth.canReopenNow(true, false, network))
                        {
                            cancelPendingStreamReopen();
                            reopenHttp2UpdatesStream("push tripwire for " + messageID, "tripwire", false);
                        }
                        else
                        {
                            // 9 is EV_RECEIVED_WAKEUP.
                            checkConnectionHealthInternal(9);
                        }
                    }
                    else
                    {
                        applyWakeAction(pw, "push tripwire for " + messageID,
                                "tripwire", "tripwire_exhausted");
                    }
                    break;
                }
                default:
                    break;
            }
        }, graceMs, TimeUnit.MILLISECONDS);
    }

    /** Test seam: install a stream-health policy. */
    @VisibleForTesting
    void setStreamHealthForTest(UpdatesStreamHealthPolicy policy)
    {
        cancelPendingStreamReopen();
        streamHealth = policy;
    }

    /** Test seam: set the time of the last updates data received. */
    @VisibleForTesting
    void setLastUpdatesRxTimeForTest(long ms)
    {
        lastUpdatesRxTimeMs = ms;
    }

    /** Test seam: drive the real wake-class gate. Returns whether the gate
     * answered (anything but NOT_OURS). */
    @VisibleForTesting
    boolean tryHttp2StreamRecoveryForTest(boolean h2Active)
    {
        // 5 is EV_APPLICATION_BECAME_VISIBLE and 9 is EV_RECEIVED_WAKEUP. The argument picks only
        // the event name used in logs; the h2 answer itself comes from h2SessionForTest.
        return tryHttp2StreamRecovery(h2Active
                ? 5
                : 9) != StreamHealthOutcome.NOT_OURS;
    }

    /** Test seam: a stream ends with the given status, without a request. */
    @VisibleForTesting
    void onHttp2UpdatesStreamEndedForTest(int statusCode)
    {
        onHttp2UpdatesStreamEnded(null, statusCode, "test");
    }

    /** Test seam: a specific request's stream fails — the guards distinguish
     * requests, so their races need requests. */
    @VisibleForTesting
    void onHttp2UpdatesStreamFailedForTest(@Nullable com.norvibex.lanvodex.Network.SessionManagerRequest life,
                                           int statusCode)
    {
        onHttp2UpdatesStreamEnded(life, statusCode, "error");
    }

    @VisibleForTesting
    boolean hasPendingStreamReopenForTest()
    {
        return pendingStreamReopen != null && !pendingStreamReopen.isDone();
    }

    /** Test seam: select the gate's session-ready input. */
    @VisibleForTesting
    void forceSessionStateForTest(int state)
    {
        sessionState = state;
    }

    /** Test seam: select the gate's lane-progress input. */
    @VisibleForTesting
    void setLastRxUpdatesSeqNoForTest(int seqno)
    {
        lastRxUpdatesSeqNo = seqno;
    }

    /**
     * HTTP/2 only. With no resumable uploads, audio uploads are released at once. Otherwise one
     * get_offsets request lists their ids, comma separated, and goes straight to RVNetClient.
     */
    private void fetchOffsetsOverHttp2IfNeeded()
    {
        if (!RVNetClient.getInstance().isHttp2SessionActive())
        {
            return;
        }
        List<String> resumableMessageIDs = dropbox.getListOfResumableMessageIDs();
        if (resumableMessageIDs == null || resumableMessageIDs.isEmpty())
        {
            // Nothing to resume: release the audio uploads right away.
            flipAudioUploads(true);
            http2OffsetsFetchAttempts = 0;
            return;
        }
        String ids = TextUtils.join(",", resumableMessageIDs);
        SessionManagerRequest getOffsetsRequest = new SessionManagerRequest();
        getOffsetsRequest.setEndpoint( "/get_offsets/1" );
        getOffsetsRequest.addQueryArg("Rv_session_key", "");
        getOffsetsRequest.addQueryArg("get_offsets", ids);
        logger.warn("HTTP2 fetching upload offsets for resumable messages: " + ids);
        RVNetClient.getInstance().dispatchNetworkRequest(getOffsetsRequest);
    }

    private boolean isHttp2ClientFetch(
            com.norvibex.lanvodex.Network.SessionManagerRequest req, String endpoint)
    {
        // Timeline and get_offsets fetches the manager issued itself over HTTP/2, which are not
        // pushed streams.
        return RVNetClient.getInstance().isHttp2SessionActive()
                && !req.isPushedStream()
                // Only a delegate-less request is ours to complete.
                && req.getDelegate() == null
                && ("/3/cs/timeline".equals(endpoint)
                        || "/get_offsets/1".equals(endpoint));
    }

    /**
     * A timeline failure clears the dedupe key. get_offsets failures 1 and 2 schedule a retry 5 s
     * later; failure 3 resets the count and gives up.
     */
    private void handleHttp2ClientFetchFailure(String endpoint)
    {
        if ("/3/cs/timeline".equals(endpoint))
        {
            // Clear the dedupe key so the next join retries the fetch.
            lastHttp2TimelineFetchKey = null;
            logger.error("HTTP2 timeline fetch failed - cleared the dedupe key so the next join retries");
            return;
        }
        if (++http2OffsetsFetchAttempts >= HTTP2_OFFSETS_FETCH_MAX_ATTEMPTS)
        {
            http2OffsetsFetchAttempts = 0;
            logger.error("HTTP2 get_offsets failed 3 times - audio uploads stay gated until the next join");
            return;
        }
        logger.warn("HTTP2 get_offsets failed - retrying in 5000ms");
        executor.schedule(this::fetchOffsetsOverHttp2IfNeeded, HTTP2_OFFSETS_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
    }




    /**
     * Posts an audio_update follow-up carrying the duration and size of an
     * audio message uploaded over HTTP/2.
     */
    void onHttp2AudioUploadSucceeded(SessionManagerRequest audioRequest, int durationMs) {
        try {
            String originalMid = audioRequest.getMessageId();
            long bytesLen = AudioMessageCache.offlineSize(originalMid);
            // Nothing is sent unless both the duration and the cached audio size are positive.
            if (durationMs <= 0 || bytesLen <= 0) {
                logger.warn("HTTP2 audio_update skipped: mid=" + originalMid
                        + " durationMs=" + durationMs
                        + " bytes=" + bytesLen);
                return;
            }

            // Resolve thread_id from the request first, falling back to the
            // post body. A missing thread_id is logged and sent as empty.
            String threadId = resolveThreadId(audioRequest);
            if (TextUtils.isEmpty(threadId)) {
                logger.error("HTTP2 audio_update has no thread_id: mid=" + originalMid
                        + " — receivers will stay stuck in live state");
                threadId = "";
            }

            JSONObject args = new JSONObject();
            // The follow-up's id is the original id plus "_dur", and it refers back to the
            // original.
            args.put("message_id", originalMid + "_dur");
            JSONArray refersTo = new JSONArray();
            refersTo.put(originalMid);
            args.put("refers_to", refersTo);
            args.put("content_type", MessageHeader.CONTENT_TYPES.AUDIO_UPDATE.toString());
            args.put("thread_id", threadId);
            args.put("from", getUserId());
            args.put("create_time", Utils.getNowSecs());
            args.put("audio_duration_ms", durationMs);
            args.put("audio_length_bytes", (long) bytesLen);

            // Build the duration_update request directly.
            SessionManagerRequest durReq = new SessionManagerRequest();
            durReq.setEndpoint("2/cs/post_message");
            durReq.setContentType(MessageHeader.CONTENT_TYPES.AUDIO_UPDATE);
            durReq.setThreadId(threadId);
            durReq.setMessageId(originalMid + "_dur");
            durReq.addQueryArg("Rv_session_key", "");
            durReq.setPostBody(args.toString());

            logger.info("HTTP2 follow-up audio_update for mid=" + originalMid
                    + " thread_id=" + threadId
                    + " durationMs=" + durationMs
                    + " bytes=" + bytesLen);
            // Dispatched straight to RVNetClient, outside the session queue.
            RVNetClient.getInstance().dispatchNetworkRequest(durReq);
        } catch (Exception e) {
            logger.error("HTTP2 audio_update build failed: " + UtilsTrace.toStackTrace(e));
        }
    }

    /**
     * Profile, contact and settings objects are stored at once. timeline_complete flushes the
     * batch and, on a global timeline, stores the new high-water mark, marks the timeline complete
     * and schedules an ack job. Other objects are batched (global) or stored one by one
     * (thread-scoped). Errors are logged and the object skipped.
     */
    private void didReceiveJSONObjectForTimeline(JSONObject JSONObject, SessionManagerRequest requestObj) {
        try {
            // getString throws if args is missing, and the outer catch logs it.
            if (!TextUtils.isEmpty(JSONObject.getString("args"))) {
                JSONObject argsObj = JSONObject.getJSONObject("args");
                String contentType = argsObj.getString("content_type");
                boolean isGlobalStream = isGlobalTimelineRequest(requestObj);
                // Any non-complete object on the global stream marks the timeline incomplete until
                // timeline_complete arrives.
                if (isGlobalStream && !contentType.equals("timeline_complete")) {
                    messageController.setTimelineComplete(false);
                }
                SyncController.getInstance().setTimeStartedFlag();
                if (MessageHeader.CONTENT_TYPES.PUBLIC_PROFILES.toString().equals(contentType) ||
                        MessageHeader.CONTENT_TYPES.PROFILE.toString().equals(contentType) ||
                        MessageHeader.CONTENT_TYPES.CONTACTS.toString().equals(contentType) ||
                        MessageHeader.CONTENT_TYPES.USER_SETTINGS.toString().equals(contentType)){
                    messageController.putMessage(argsObj, false, 3, false);

                    if (isGlobalStream) {
                        updateTimelineProgressForMessage(argsObj);
                    }
                }
                else if (argsObj.getString("content_type").equals("timeline_complete")) {
                    int logLevel = Debug.SessionManager.logLevel;
                    processBatch();
                    MessageController.flushTimelineInserts();

                    messageController.updateConversationObjects();

                    if (isGlobalStream) {
                        // For global timeline, take the high water mark from posted_time or create_time
                        if (argsObj.has("posted_time")) {
                            // posted_time wins over create_time; with neither, the earlier
                            // high-water mark stays.
                            currentHighWaterMark = UnitTestableUtils.Companion.getHighWaterMarkFromIncomingMessage(argsObj.optString("posted_time"), logger);
                        } else if (argsObj.has("create_time")) {
                            currentHighWaterMark = UnitTestableUtils.Companion.getHighWaterMarkFromIncomingMessage(argsObj.optString("create_time"), logger);
                        }
                        logger.error("JOIN> " + requestObj.getRequestId() + " high water mark is " + currentHighWaterMark);

                        // Store the high water mark for future use
                        messageController.storeHighWaterMark(currentHighWaterMark);

                        messageController.setTimelineComplete(true);
                        if (logLevel <= 2) logger.info("TIMELINE_COMPLETE: Setting timelineComplete to true");
                        MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_TIMELINE_COMPLETE, true);
                        ErrorReporter.timelineCompleted("didReceiveJSONObjectForTimeline");

                        if (logLevel <= 2) logger.info("ACKING Timeline with time: " + Double.toString(currentHighWaterMark));
                        // The ack goes out as a one-time job from the production timeline-ack
                        // component, not through the session queue.
                        TimelineAckInterface timeAckInterface = DaggerTimelineAckComponent.builder()
                                .timelineAckModule(new TimelineAckModule(Variant.PROD))
                                .build()
                                .getTimeAckHandlerImpl();

                        timeAckInterface.trackJobStatus(timeAckInterface.acknowledgeTimelineCompleteReceived(
                                LanvodexApplication.getContext(),
                                currentHighWaterMark,
                                "/1/cs/ack_timeline"), "timeline_complete", UnitTestableUtils.JobTypes.ONE_TIME.getValue());

                    } else {
                        messageController.putMessage(argsObj, false, 3, true);
                    }
                }
                else {
                    int logLevel = Debug.SessionManager.logLevel;
                    // For global timeline messages, use batching
                    if (isGlobalStream) {
                        pendingTimelineObjects.add(argsObj);

                        // Process batch every 300 messages
                        if (timelineMessageCount % NUM_TIMELINE_TO_BATCH == 0) {
                            processBatch();
                        }
                    } else {
                        processIndividualMessage(argsObj, false);
                    }
                }

                if (isGlobalStream) {
                    timelineMessageCount++;
                }
            } else {
                if (Debug.SessionManager.logLevel <= 4) logger.warn("Empty 'args' for this: " + JSONObject);
            }
        } catch (Exception e) {
            if (Debug.SessionManager.logLevel <= 8) logger.error("Exception in didReceiveJSONObjectForTimeline " + UtilsTrace.toStackTrace(e) + " " + e.toString());
        }
    }

    /**
     * A timeline request is global when it is not scoped to a thread_id.
     */
    static boolean isGlobalTimelineRequest(SessionManagerRequest req) {
        // Expects non-null query args.
        return req != null && !req.getQueryArgs().containsKey("thread_id");
    }

    /**
     * Drains everything queued, including objects other threads add while it runs.
     */
    private void processBatch() {
        JSONObject msg;
        while ((msg = pendingTimelineObjects.poll()) != null) {
            processIndividualMessage(msg, true);
        }
    }

    /**
     * Non-private audio is stored and prefetched. Signal-device messages update the encryption
     * generation and request keys for new devices. Everything else is stored. Batched messages
     * also advance timeline progress.
     */
    private void processIndividualMessage(JSONObject argsObj, boolean isBatch) {
        if (argsObj != null) {
            MessageHeader.CONTENT_TYPES contentType = MessageHeader.getContentTypeFromString(argsObj.optString("content_type"));
            boolean isPrivateChat = MessageHeader.isPrivateChatFromThreadId(argsObj.optString("thread_id"));

            if (MessageHeader.CONTENT_TYPES.AUDIO.equals(contentType) && !isPrivateChat) {
                MessageHeader mHeader = messageController.putMessage(argsObj, false, 3, true);
                if (mHeader != null) {
                    downloadManager.prefetchMessage(mHeader);
                }
            } else if (MessageHeader.CONTENT_TYPES.SIGNAL_DEVICES.equals(contentType)) {
                int generationNumber;
                try {
                    generationNumber = argsObj.optInt("generation");
                    LanvodexEncryptionCode.getInstance().saveGenerationNumber(generationNumber);
                    JSONObject signalDevices = argsObj.getJSONObject("devices");
                    if (signalDevices != null) {
                        LanvodexEncryptionCode.getInstance().requestPublicKeysForNewDevices(signalDevices);
                    }
                } catch (JSONException e) {
                    logger.error(String.format(Locale.US, "Exception occurred when processing %s message. %s",
                            MessageHeader.CONTENT_TYPES.SIGNAL_DEVICES.toString(), Log.getStackTraceString(e)));
                }
            } else {
                messageController.putMessage(argsObj, false, 3, false);
            }
            if (isBatch) {
                updateTimelineProgressForMessage(argsObj);
            }
        }
    }

    /**
     * posted_time first, then create_time. Non-positive timestamps do not advance progress.
     */
    private void updateTimelineProgressForMessage(JSONObject argsObj) {
        if (argsObj != null) {
            try {
                long messageTimestamp = 0;
                if (argsObj.has("posted_time")) {
                    messageTimestamp = UnitTestableUtils.Companion.getHighWaterMarkFromIncomingMessage(argsObj.optString("posted_time"), logger);
                } else if (argsObj.has("create_time")) {
                    messageTimestamp = UnitTestableUtils.Companion.getHighWaterMarkFromIncomingMessage(argsObj.optString("create_time"), logger);
                }
                if (messageTimestamp > 0) {
                    messageController.updateTimelineProgress(messageTimestamp);
                }
            } catch (Exception e) {
                if (Debug.SessionManager.logLevel <= 8) logger.error("Error updating timeline progress: " + UtilsTrace.toStackTrace(e));
            }
        }
    }

    // region Error Report

    private void sendErrorReport(SessionManagerRequest requestObj, int errorCode)
    {
        try {
            // Pushed streams are left out of the failure metrics.
            if (!requestObj.isPushedStream()) {
                // Count the failure per endpoint and error code
                LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "request_failure_per_endpoint|" + requestObj.getEndpoint() + "|" + errorCode, 1));

                // Report the network failure to the performance stats
                PerfUtils.addRequestFailure(requestObj.getEndpoint(), errorCode);
            }
        }
        catch (Exception e) {
            logger.error(UtilsTrace.toStackTrace(e));
            ErrorReporter.report(e);
        }
    }

    // endregion

    @WorkerThread
    void didFailWithError(SessionManagerRequest request, String response, int errorCode) {
        // Failure ladder, first match wins: join failures; HTTP/2 updates stream ends (which
        // continue below); ack_timeline; HTTP/2 client fetches; other pushed endpoints. Then
        // attempt counting, recall bookkeeping, the delegate, cancelled requests, offline or
        // connecting states, transient socket errors, and finally the status code.
        String endPoint = request.getEndpoint();
        request.setStatus(SessionManagerRequest.STATUS_FAILED);

        logger.error("DidFailWithError Running... with code="  + errorCode + " errorStr=" + response + " request=" + request);

        sendErrorReport(request, errorCode);
        request.setLastFailure(errorCode);
        // Any code from 400 to 503 counts as server-sent.
        if (isServerSentErrorCode(errorCode)) {
            request.incrementServerSentRetryCount();
        }

        // join_lanvodex failures have their own handler.
        if (isJoinLanvodexEndpoint(endPoint)) {
            handleJoinLanvodexFailure(request, response, errorCode);
            return;
        }
        // /2/updates stream failures
        if ("/2/updates".equals(endPoint) && isH2SessionForHealth()) {
            // Unlike join_lanvodex and ack_timeline, /2/updates failures do not return here and
            // continue through the generic handling below.
            onHttp2UpdatesStreamEnded(request, errorCode, "error");
        } else if ("/2/updates".equals(endPoint) && errorCode == RVNetClient.ERR_PUSH_OBSERVER_SOCKET_EXCEPTION) {
            // Over SPDY, a push-observer socket error on /2/updates grows the join backoff and is
            // treated as a broken pipe.
            advanceJoinLanvodexBackoff(EV_CONNECTION_PIPE_BROKEN);
            handleSessionManagerEvent(EV_CONNECTION_PIPE_BROKEN);
        }

        // ack_timeline failures have their own handler.
        if ("/1/cs/ack_timeline".equals(endPoint)) {
            handleAckTimelineFailure(request, response, errorCode);
            return;
        }

        // HTTP/2 client fetches go through their own failure handling.
        if (isHttp2ClientFetch(request, endPoint)) {
            handleHttp2ClientFetchFailure(endPoint);
            finalizeAndDispatchNext(request);
            return;
        }

        // Server-pushed endpoints: inform the delegate and move on without retrying.
        if (serverPushedEndpoints.contains(endPoint)) {
            RVNetClientDelegate delegate = request.getDelegate();

            if (null != delegate) {
                delegate.didFailWithError(request, response, errorCode);
            }

            finalizeAndDispatchNext(request);
            return;
        }

        // From here on the attempt count includes this failure, and the retry limits below compare
        // against it.
        int attempt = request.getAttempt() + 1;
        request.setAttempt(attempt);

        // Recall: a 4xx other than 402, or running past the retry limit,
        // marks the targeted messages as failed.
        if (MessageHeader.CONTENT_TYPES.RECALL_MESSAGES.equals(request.getContentType())) {
            int retryLimit = request.getRetryLimit();
            // Example: a 403 fails the recall at once; a 402 or a 500 fails it only once the
            // attempt passes a positive retry limit.
            boolean isClientError = errorCode >= 400 && errorCode < 500 && errorCode != 402;
            boolean retriesExhausted = retryLimit > 0 && request.getAttempt() > retryLimit;

            if (isClientError || retriesExhausted) {
                try {
                    String body = request.getPostBody();
                    if (body != null) {
                        org.json.JSONObject json = new org.json.JSONObject(body);
                        org.json.JSONArray targetIds = json.optJSONArray("message_ids");
                        if (targetIds != null) {
                            RecallOperationStateManager recallManager = RecallOperationStateManager.getInstance();
                            for (int i = 0; i < targetIds.length(); i++) {
                                String id = targetIds.optString(i);
                                if (id != null) {
                                    recallManager.setRecallOperationState(id, RecallOperationState.FAILED);
                                }
                            }
                            logger.error("Recall failed after " + request.getAttempt() + " attempts, message_id=" + request.getMessageId() + " target_ids=" + targetIds.toString());
                        }
                    }
                } catch (Exception e) {
                    logger.error("Recall failure handler error for message_id=" + request.getMessageId() + " err=" + e.getMessage());
                }
            }
        }

        // Inform the delegate...
        RVNetClientDelegate delegate = request.getDelegate();

        if (null != delegate) {
            delegate.didFailWithError(request, response, errorCode);
        }

        // Cancelled non-persisted requests are finalized; cancelled persisted ones are kept from
        // being rescheduled.
        if (request.isCancelled() && !request.isPersisted()) {
            int logLevel = Debug.SessionManager.logLevel;
            finalizeAndDispatchNext(request);
            return;
        }
        else if (request.isCancelled() && request.isPersisted()){
            request.dontRescheduleJob();
            return;
        }

        // 1. In session states 0 and 1, set the request back for later dispatch...
        if (this.sessionState == SESSION_STATE_OFFLINE || this.sessionState == SESSION_STATE_CONNECTING) {
            // Any code, while offline or connecting: the request leaves the active queue without
            // being cancelled, and configureRequestForRetry re-adds it with backoff.
            removeFromActiveQueue(request, false);
            configureRequestForRetry(request, 1004, 2000);
            return;
        }

        // 2. Transient failures: retry after a back-off
        if (errorCode == RVNetClient.ERR_STREAM_CANCEL_EXCEPTION
                || errorCode == RVNetClient.ERR_SSL_HANDSHAKE_EXCEPTION
                || errorCode == RVNetClient.ERR_SOCKET_EXCEPTION
                || errorCode == RVNetClient.ERR_CONNECT_FAILED
                || errorCode == RVNetClient.ERR_SOCKET_TIMEOUT) {
            // Persisted jobs reschedule with their Retry-After, never below 0. Others go back to
            // the queue with backoff, and the next request is pulled.
            if (request.isPersisted()) {
                request.rescheduleJob();
                int sleepTime = Math.max(request.getRetryAfter(), 0);
                request.setRetryInterval(sleepTime);
            }
            else {
                removeFromActiveQueue(request, false);
                configureRequestForRetry(request, 1004, 2000);
                dispatchNext();
            }

            return;
        }

        switch(errorCode) {
            case 400: {
                logger.error("code=" + errorCode + " endpoint=" + request.getEndpoint());
                // The request is blocked for 24 h (86400000 ms from now). Only get_body profile
                // images and public profiles actually get cache entries.
                removeFromActiveQueue(request, true);

                // Negative-cache the request for 24 hours.
                updateNegativeCache(request, System.currentTimeMillis() + 60 * 60 * 24 * 1000);

                if (request.isPersisted()) {
                    request.dontRescheduleJob();
                }

                break;
            }
            // 402 means the session expired. Persisted jobs retry and others pause everything;
            // then the backoff restarts at its floor and a rejoin follows.
            case 402: {
                if (request.isPersisted()) {
                    configureRequestForRetry(request, 1004, 0);
                } else {
                    pauseAllRequests();
                }

                advanceJoinLanvodexBackoff(EV_SESSION_EXPIRED);
                handleSessionManagerEvent(EV_SESSION_EXPIRED);
                return;
            }
            case 404: {
                logger.error("code=" + errorCode + " endpoint=" + request.getEndpoint());
                removeFromActiveQueue(request, true);

                // Negative-cache the request for 24 hours.
                updateNegativeCache(request, System.currentTimeMillis() + 60 * 60 * 24 * 1000);

                // Non-persisted 404s with retries left are retried as a clone, so the original
                // stays cancelled in the active queue. With retryLimit 2, attempts up to 3 retry
                // and attempt 4 cancels.
                if (request.isPersisted() == false) {
                    int retryLimit = request.getRetryLimit();

                    if (request.getDontRetry()) {
                        request.setCancelled(true);
                        request.setStatus(SessionManagerRequest.STATUS_CANCELLED);
                    }
                    else if (retryLimit <= 0) {
                        request.setCancelled(true);
                        request.setStatus(SessionManagerRequest.STATUS_CANCELLED);
                    }
                    else {
                        if (request.getAttempt() > (retryLimit + 1)) {
                            int logLevel = Debug.SessionManager.logLevel;
                            if (logLevel <= 8) logger.error("Request has surpassed retry limit, cancelling " + request);
                            request.setCancelled(true);
                            request.setStatus(SessionManagerRequest.STATUS_CANCELLED);
                        } else {
                            try {
                                SessionManagerRequest clonedRequest = (SessionManagerRequest)request.clone();

                                configureRequestForRetry(clonedRequest, 1004, 2000);
                                this.dispatchNext();
                            }
                            catch (Exception e) {
                                logger.error(UtilsTrace.toStackTrace(e));
                                ErrorReporter.report(e);
                            }
                        }
                    }
                }
                else {
                    request.dontRescheduleJob();
                }

                break;
            }
            // A dead-thread 500 is taken over by the thread-details retry. Otherwise, get_body
            // under a retry policy frees its slot, and everything else uses Retry-After or 60 s.
            case HTTP_CODE_INTERNAL_SERVER_ERROR:
            case 503: {
                // A dead-thread failure fetches the thread details and retries from there.
                if (maybeFetchThreadDetailsAndRetry(request, response, errorCode)) {
                    break;
                }
                int retryAfter = request.getRetryAfter();
                if (shouldBypassPauseListFor503(request, errorCode)) {
                    logger.warn("get_body 503: retry policy owns the backoff (retryAfterMs="
                            + request.getRetryAfter() + "); not parking the endpoint. request="
                            + request);
                    // Don't park in the pause list; free the slot for other work.
                    finalizeAndDispatchNext(request);
                    break;
                }
                // Use the server-supplied Retry-After when available, otherwise a 60s default.
                if (retryAfter == 0) {
                    retryAfter = 60000;
                }
                if (request.isPersisted()) {
                    request.rescheduleJob();
                    request.setRetryInterval(retryAfter);
                } else {
                    // Non-persisted: the endpoint is paused and its parked requests are retried
                    // after retryAfter ms.
                    configureRequestForPauseAndRetry(request, retryAfter);
                }

                return;
            }
            // Other codes: persisted jobs stop and are cancelled. Non-persisted ones leave the
            // active queue cancelled, and handleUnknownFailures decides on a retry.
            default: {
                if (request.isPersisted()) {
                    request.dontRescheduleJob();
                    request.setCancelled(true);
                }
                else {
                    removeFromActiveQueue(request, true);
                }

                if (request.isPersisted() == false) {
                    handleUnknownFailures(request, errorCode);
                }

                break;
            }
        }
    }

    /**
     * Returns false when the failure is not a dead-thread case or no thread id resolves, so the
     * generic 500 handling continues. Otherwise it counts the attempt, copies the thread id onto
     * the request, caps the retry limit at 2, takes the request off the active queue and fetches
     * the thread details. Whether loading succeeds or fails, the post is retried after 60 s.
     */
    private boolean maybeFetchThreadDetailsAndRetry(@Nullable SessionManagerRequest request,
                                                    @Nullable String responseBody,
                                                    int errorCode) {
        if (!shouldFetchThreadDetailsForDeadThreadRetry(request, responseBody, errorCode)) {
            return false;
        }

        if (request != null) {
            request.incrementDeadThreadRetryCount();
            if (Debug.SessionManager.logLevel <= 2) {
                logger.info("Dead-thread retry: incremented count message_id="
                        + request.getMessageId()
                        + " count=" + request.getDeadThreadRetryCount());
            }
        }

        String threadId = resolveThreadId(request);
        if (TextUtils.isEmpty(threadId)) {
            return false;
        }

        if (request != null && TextUtils.isEmpty(request.getThreadId())) {
            request.setThreadId(threadId);
        }

        // Cap the retry limit at 2 for dead-thread retries.
        if (request != null && request.getRetryLimit() > 2) {
            request.setRetryLimit(2);
        }

        logger.info("Dead-thread retry: fetching thread details for thread_id=" + threadId + " request=" + request);
        removeFromActiveQueue(request, false);

        ConversationController.getInstance().fetchConvInfoFromServer(threadId, new ConversationController.ConversationLoadCallback() {
            @Override
            public void onConversationLoaded(Conversation conversation) {
                logger.info("Dead-thread retry: thread details loaded for thread_id=" + threadId + " request=" + request);
                retryPostMessageAfterThreadDetails(request, true);
            }

            @Override
            public void onConversationLoadFailed() {
                logger.warn("Dead-thread retry: failed to load thread details for thread_id=" + threadId + " request=" + request);
                retryPostMessageAfterThreadDetails(request, true);
            }
        });

        return true;
    }

    /**
     * True for a 500 on a post/recall endpoint whose response carries error code 420
     * and whose thread id can be resolved.
     */
    @VisibleForTesting
    static boolean shouldFetchThreadDetailsForDeadThreadRetry(@Nullable SessionManagerRequest request,
                                                              @Nullable String responseBody,
                                                              int errorCode) {
        if (request != null && errorCode == HTTP_CODE_INTERNAL_SERVER_ERROR) {
            String endpoint = request.getEndpoint();
            if (!TextUtils.equals(endpoint, "2/cs/post_message")
                    && !TextUtils.equals(endpoint, "2/cs/post_message_live")
                    && !TextUtils.equals(endpoint, "3/cs/recall_messages")) {
                return false;
            }
            if (TextUtils.isEmpty(responseBody)) {
                return false;
            }
            if (TextUtils.isEmpty(resolveThreadId(request))) {
                return false;
            }
            if (extractDeadThreadRetryErrorCode(responseBody) == THREAD_ROUTING_NO_RECEPIENT_ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * The request's own thread id first, then thread_id from a JSON post body. Null when neither
     * exists or the body is not JSON.
     */
    static String resolveThreadId(@Nullable SessionManagerRequest request) {
        if (request == null) {
            return null;
        }

        String threadId = request.getThreadId();
        if (!TextUtils.isEmpty(threadId)) {
            return threadId;
        }

        String postBody = request.getPostBody();
        if (TextUtils.isEmpty(postBody)) {
            return null;
        }

        try {
            JSONObject bodyJson = new JSONObject(postBody);
            return bodyJson.optString("thread_id", null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Top-level "code" first, then error.code, else -1. Example: {"error":{"code":420}} gives 420.
     * A body that is not JSON is searched for "code":420, with or without one space.
     */
    private static int extractDeadThreadRetryErrorCode(@Nullable String responseBody) {
        if (TextUtils.isEmpty(responseBody)) {
            return -1;
        }

        try {
            JSONObject responseJson = new JSONObject(responseBody);
            int directCode = responseJson.optInt("code", -1);
            if (directCode != -1) {
                return directCode;
            }

            JSONObject inner = responseJson.optJSONObject("error");
            if (inner != null) {
                return inner.optInt("code", -1);
            }

            return directCode;
        } catch (Exception ignored) {
            // Not JSON: look for the code as text.
            String compact = responseBody.trim();
            if (compact.contains("\"code\":420") || compact.contains("\"code\": 420")) {
                return THREAD_ROUTING_NO_RECEPIENT_ERROR;
            }
            return -1;
        }
    }



    /**
     * Persisted requests wait 60 s on a background thread before going back into the dropbox, or
     * are rescheduled when there is no dropbox. Others are re-added with that interval and the
     * next request is pulled. The array lets the inner class read the delay.
     */
    private void retryPostMessageAfterThreadDetails(@NonNull final SessionManagerRequest request, boolean waitabit)
    {
        final int[] retryafter = {waitabit ? 60000 : 0};
        if (request.isPersisted()) {
            request.setRetryInterval(retryafter[0]);
            if (dropbox != null) {
                LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
                    @Override
                    public void run() {
                        if (retryafter[0] > 0) {
                            try {
                                Thread.sleep(retryafter[0]);
                            }
                            catch (InterruptedException e)
                            {
                                // interrupted: issue the request right away
                            }
                        }
                        try {
                            dropbox.issueDropboxRequest(request);
                        }
                        catch (Exception e) {
                            Utils.handleException(logger, e);
                        }
                    }
                });
            }
            else
            {
                request.rescheduleJob();
            }
        }
        else {
            configureRequestForRetry(request, 1004, retryafter[0]);
            dispatchNext();
        }
    }

    /**
     * Decides only whether the ack job is cancelled. It is kept while offline or connecting, for
     * transient socket errors and 402, and for 500/503, which get a 60 s Retry-After when none was
     * given. Any other code cancels it.
     */
    private void handleAckTimelineFailure(SessionManagerRequest request, String postBody, int status)
    {
        if (sessionState == SESSION_STATE_OFFLINE || sessionState == SESSION_STATE_CONNECTING)
        {
            request.setCancelled(false);
            return;
        }

        switch (status)
        {
            case RVNetClient.ERR_STREAM_CANCEL_EXCEPTION:
            case RVNetClient.ERR_SSL_HANDSHAKE_EXCEPTION:
            case RVNetClient.ERR_SOCKET_EXCEPTION:
            case RVNetClient.ERR_CONNECT_FAILED:
            case RVNetClient.ERR_SOCKET_TIMEOUT:
            case 402:
                request.setCancelled(false);
                break;

            case HTTP_CODE_INTERNAL_SERVER_ERROR:
            case 503:
                if (request.getRetryAfter() == 0)
                {
                    request.setRetryAfter(60000);
                }
                request.setCancelled(false);
                break;

            default:
                request.setCancelled(true);
                request.setStatus(SessionManagerRequest.STATUS_CANCELLED);
                break;
        }
    }
    /**
     * No-retry and no-limit requests are finalized. Example with retryLimit 3: attempts up to 4
     * are retried as a clone through configureRequestForRetry, with the next request pulled;
     * attempt 5 exceeds 4, counts a metric and is finalized.
     */
    private void handleUnknownFailures(SessionManagerRequest request, int status)
    {
        int retryLimit = request.getRetryLimit();
        if (request.getDontRetry())
        {
            finalizeAndDispatchNext(request);
        }
        else if (retryLimit > 0)
        {
            if (request.getAttempt() > (retryLimit + 1))
            {
                if (Debug.SessionManager.logLevel <= 8)
                {
                    logger.error("Sorry, this request has reached its retry limit: " + retryLimit + " " + request.toString());
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("endpoint", request.getEndpoint());
                    jsonObject.putOpt("retry_count", request.getAttempt());
                    LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "request_failed_after_retry" + "|" + request.getEndpoint(), 1));
                } catch (JSONException e) {
                    // metrics are best effort
                }

                finalizeAndDispatchNext(request);
            }
            else
            {
                try
                {
                    configureRequestForRetry((SessionManagerRequest) request.clone(), status, 2000);
                }
                catch (CloneNotSupportedException e)
                {
                    logger.error("Error: CloneNotSupportedException in didFailWithError: " + UtilsTrace.toStackTrace(e) + " " + e.toString());
                }
                dispatchNext();
            }
        }
        else
        {
            finalizeAndDispatchNext(request);
        }
    }

    /**
     * Only get_body keys by message id; for the other cached endpoint the empty key is removed.
     * True means the endpoint has a cache, not that an entry was removed.
     */
    public boolean removeRequestFromNegativeCache(SessionManagerRequest request)
    {
        String endpoint = request.getEndpoint();
        Map<String, Long> subscribedTopicsMap = negativeCache.get(endpoint);

        if(subscribedTopicsMap != null) {
            String messageId = "";
            if("get_body".equals(endpoint)){
                messageId = request.getMessageId();
            }
            subscribedTopicsMap.remove(messageId);

            return true;
        }

        return false;
    }

    public void clearPublicProfileNegativeCache(){
        Map<String, Long> subscribedTopicsMap = negativeCache.get("/profiles/public/1");

        if(subscribedTopicsMap != null) {
            subscribedTopicsMap.clear();
        }
    }


    /**
     * A request passes unless its key has an entry still in force, judged by the request's
     * inception time. Example: blocked until 1000, a request created at 1500 passes and clears the
     * entry, while one created at 900 is held. Only get_body profile images and public profiles
     * are checked.
     */
    public boolean canRequestPassThroughNegativeCache(SessionManagerRequest request)
    {
        String endpoint = request.getEndpoint();

        boolean passThroughNegativeCache = true;

        // requests whose endpoint has blocked entries are held back until the block time has passed
        Map<String,Long> subscribedTopicsMap = negativeCache.get(endpoint);

        if(subscribedTopicsMap != null && subscribedTopicsMap.size() > 0){
            long inceptionTime = request.getInceptionTime();

            String key = "";
            if("get_body".equals(endpoint)){
                key = request.getMessageId();
                if(key.isEmpty()) {
                    Map queryArgs = request.getQueryArgs();
                    if(queryArgs != null){
                        if(queryArgs.containsKey("message_id")){
                            key = (String) queryArgs.get("message_id");
                        }
                    }
                }

            }else if("/profiles/public/1".equals(endpoint)){

                // Public profiles are keyed by the payload's user ids joined in order, so the same
                // ids in the same order must recur to match.
                key = String.join(",", ProfilesController.getUserIdsFromPayload(request.getPostBody()));
            }


            // Only public profiles and get_body requests for profile images are checked against the cache
                if ((("get_body".equals(endpoint) && isProfileImage(key)) || "/profiles/public/1".equals(endpoint))
                        && !key.isEmpty()) {
                // The request may go ahead if it was created after the blocked time
                Long timeToWaitBeforeResend = subscribedTopicsMap.get(key);

                if (timeToWaitBeforeResend != null) {
                    if (inceptionTime > timeToWaitBeforeResend) {
                        // make this request pass through
                        subscribedTopicsMap.remove(key);
                        return true;
                    }
                    return false;
                }
            }
        }

        return passThroughNegativeCache;
    }

    private boolean isProfileImage(String filename) {
        return !TextUtils.isEmpty(filename) && filename.startsWith("profile_picture_");
    }

    /**
     * Stores waitTime under the request's key. get_body keys that are not profile images become
     * empty and are not stored.
     */
    public void updateNegativeCache(SessionManagerRequest request, long waitTime)
    {
        String endpoint = request.getEndpoint();
        Map<String,Long> subscribedTopicsMap = negativeCache.get(endpoint);

        if(subscribedTopicsMap != null) {

            String key = "";
            if("get_body".equals(endpoint)){
                key = request.getMessageId();
                if(key.isEmpty()) {
                    Map queryArgs = request.getQueryArgs();
                    if(queryArgs != null){
                        if(queryArgs.containsKey("message_id")){
                            key = (String) queryArgs.get("message_id");
                        }
                    }
                }

                if(!isProfileImage(key)){
                    key = "";  // only profile images are cached
                }

            }else if("/profiles/public/1".equals(endpoint)){
                key = String.join(",", ProfilesController.getUserIdsFromPayload(request.getPostBody()));
            }

            logger.info("added in blocked DS. endpoint=" + request.getEndpoint() + " identifier=" + key + " timetoupdate=" + waitTime);
            if(key != null && !key.isEmpty()) {
                subscribedTopicsMap.put(key, waitTime);
            }
        }
    }

    // ****************** Request Rate Limit Batching ******************

    private void addRequestToPausedList(String endpoint, SessionManagerRequest request){
        // The first parked request creates the set and fixes its creation time; later ones join
        // the same set.
        RateLimitedRequestSet rateLimitedRequestSet = pausedRequests.get(endpoint);
        if(rateLimitedRequestSet == null){
            rateLimitedRequestSet = new RateLimitedRequestSet(request);
            pausedRequests.put(endpoint, rateLimitedRequestSet);
        }

        rateLimitedRequestSet.addToSet(request);
    }

    private Set<SessionManagerRequest> getFromPausedList(String endpoint){

        // Removes the whole set, so a second handler for the same endpoint finds nothing.
        RateLimitedRequestSet rateLimitedRequestSet = pausedRequests.remove(endpoint);

        if(rateLimitedRequestSet != null)
            return rateLimitedRequestSet.getAllPausedRequests();

        return null;
    }

    private void removeRequestFromPausedRequestSet(String endpoint, SessionManagerRequest request){
        RateLimitedRequestSet rateLimitedRequestSet = pausedRequests.get(endpoint);

        if(rateLimitedRequestSet != null)
            rateLimitedRequestSet.removeRequest(request);
    }

    /**
     * 0 when the endpoint has no set.
     */
    private long getLastRequestSentTimeForEndpoint(String endpoint){
        RateLimitedRequestSet rateLimitedRequestSet = pausedRequests.get(endpoint);

        if(rateLimitedRequestSet != null)
            return rateLimitedRequestSet.getLastRequestSentTime();

        return 0;
    }

    // ****************** End Request Rate Limit Batching ******************

    private void handleJoinLanvodexFailure(SessionManagerRequest request, String postBody, int status)
    {
        // Marks the join failed, then ignores failures from earlier joins. By code: 400/401/403
        // report the error and fail the start; 503 schedules a rejoin with Retry-After or 60 s;
        // socket errors count toward router rotation and rejoin; 402 tries the phone refresher;
        // anything else rejoins.
        SessionManagerRequest jvRequest  = joinLanvodexRequest;

        if (jvRequest != null) {
            jvRequest.setStatus(SessionManagerRequest.STATUS_FAILED);
        }

        //check JoinLanvodex IDs first
        if(getJoinLanvodexRequestId() != request.getRequestId()){
            if (Debug.SessionManager.logLevel <= 4) {
                logger.warn("CF >> This seems to be an old Join lanvodex request , Lets ignore  " + request.getRequestId());
            }
            LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "/join_lanvodex_dupe_resp", 1));
            removeFromActiveQueue(request, true);
            return;
        }

        switch (status)
        {
            case 400:
            case 401:
            case 403:
                try
                {
                    JSONObject pobj = null;
                    // An empty body becomes "unspecified server error", and a non-JSON body is
                    // passed through as the error text.
                    if (TextUtils.isEmpty(postBody))
                    {
                        postBody = "unspecified server error";
                    }
                    else try
                    {
                        pobj = new JSONObject(postBody);
                    }
                    catch (Exception ee)
                    {
                        if (Debug.SessionManager.logLevel <= 8)
                        {
                            logger.error("Exception in NO JSON : didFailWithError  : " + UtilsTrace.toStackTrace(ee));
                        }
                    }

                    String error_string;
                    String upgrade_url = null;
                    String rvKey = null;
                    if (pobj != null && pobj.has("error"))
                    {
                        error_string = pobj.getString("error");
                        if(pobj.has("button_url")) {
                            upgrade_url = pobj.getString("button_url");
                        }
                        if(pobj.has("rv_key")) {
                            rvKey = pobj.getString("rv_key");
                        }
                    }
                    else
                    {
                        error_string = postBody;
                    }

                    if (joinLanvodexGUIRequest != null)
                    {
                        if(upgrade_url != null)
                        {
                            joinLanvodexGUIRequest.joinLanvodexRequestDelegate.didFailWithError(request, lanvodexApplication.getString(localizeString.getUpdateRequestString()) + " " + upgrade_url, status);
                        }
                        else {
                            joinLanvodexGUIRequest.joinLanvodexRequestDelegate.didFailWithError(request, error_string, status);
                        }
                        joinLanvodexGUIRequest = null;
                    }
                    else
                    {
                        // Without a UI login, an upgrade URL is broadcast, and rv_key "true" means
                        // the server kicked the user out.
                        if(upgrade_url != null)
                        {
                            MessageBroker.postMessage("upgrade", upgrade_url, true);
                        } else if(rvKey != null && rvKey.equals("true"))
                        {
                            if(Debug.SessionManager.logLevel <= 8)
                            {
                                logger.error("Critical: Kicked out by server " );
                            }
                            if(SSOUtils.INSTANCE.isLastLoginMethodOktaSSO()){
                                LanvodexApplication.getInstance().trackMixPanelEvent("/okta_logout_join_lanvodex_fail",new JSONObject());
                            }
                            MessageBroker.postMessage("kicked_out", null, true);
                        }
                    }

                    handleSessionManagerEvent(EV_START_SESSION_FAILED);
                }
                catch (Exception e)
                {
                    logger.error("Not JSON on start session error..." + request.toString() + " " + UtilsTrace.toStackTrace(e));
                    ErrorReporter.report(e);
                    handleSessionManagerEvent(EV_START_SESSION_FAILED);
                }
                return;

            case 503:

                // In the background and offline, a 503 schedules nothing.
                if (!lanvodexApplication.isInForeground() && sessionState == SESSION_STATE_OFFLINE) {
                    if (Debug.SessionManager.logLevel <= 4) {
                        logger.warn("Not trying a new session yet because we're in the background " + lanvodexApplication.isInForeground() + " state=" + toStateString(sessionState));
                    }
                    return;
                }

                if(request.getRetryAfter() != 0)
                {
                    renewSessionBackoffTime = request.getRetryAfter();
                }
                else
                {
                    renewSessionBackoffTime = RATE_LIMITED_RENEW_SESSION_BACKOFF_TIME;
                }

                handleSessionManagerEvent(EV_SESSION_EXPIRED);
                return;

            case RVNetClient.ERR_STREAM_CANCEL_EXCEPTION:
            case RVNetClient.ERR_SSL_HANDSHAKE_EXCEPTION:
            case RVNetClient.ERR_SOCKET_EXCEPTION:
            case RVNetClient.ERR_CONNECT_FAILED:
            case RVNetClient.ERR_SOCKET_TIMEOUT: {   // Could not connect/socket issue
                joinLanvodexFailures++;

                logger.error("Socket issue: num joinLanvodexFailures=" + joinLanvodexFailures + ", max = " + MAX_JOIN_LANVODEX_FAILURES);

                // switch to fallback randomRouters here if we've reached threshold number of failures
                // and the dns_lookup preference is set
                if (joinLanvodexFailures >= MAX_JOIN_LANVODEX_FAILURES &&
                    prefs.readBoolean("dns_lookup", Preferences.DEFAULT_DNS_LOOKUP)) {
                    // Example: 3 random routers after 8 failures. Each further failure takes the
                    // next IP. After the third, the index wraps and the default host, stored port
                    // and a null IP come back.
                    if (this.randomRouters != null) {
                        String r = randomRouters.optString(randomRoutersIndex++);
                        if (r != null) {
                            if (Debug.SessionManager.logLevel <= 4) {
                                logger.warn("Switching to random router=" + r + " index=" + randomRoutersIndex + " routers=" + randomRouters);
                            }
                            this.secureHomeRouterIP = r;
                        }
                        // When the index wraps to 0, the host is read from preferences again, the
                        // port is read from preferences (443 by default) and the IP is cleared.
                        if (randomRoutersIndex == randomRouters.length()) {
                            randomRoutersIndex = 0;
                            // last router was attempted, switch back to original router
                            secureHomeRouterHost = prefs.read("lanvodex_host_name", lanvodexApplication.getString(localizeString.getDefaultHostString()));
                            secureHomeRouterPort = prefs.read("lanvodex_port", "443");
                            this.secureHomeRouterIP = null;
                            if (Debug.SessionManager.logLevel <= 4) {
                                logger.warn("Switching back to original router " + secureHomeRouterHost);
                            }
                        }
                    }
                }
            }

            // Socket errors fall through to here after the rotation block; the backoff grows
            // before the rejoin.
            advanceJoinLanvodexBackoff(EV_CONNECTION_PIPE_BROKEN);
            handleSessionManagerEvent(EV_CONNECTION_PIPE_BROKEN);
            break;

            case 402:
                if (handlePhoneJoin402()) {
                    return;
                }
                handleSessionManagerEvent(EV_START_SESSION_FAILED);
                break;
            default: // Unknown issue
            {
                logger.error("Unknown error on JV " + status);
                ErrorReporter.log("JV f " + status);
                advanceJoinLanvodexBackoff(EV_CONNECTION_PIPE_BROKEN);
                handleSessionManagerEvent(EV_CONNECTION_PIPE_BROKEN);
            }
        }

        // Reached after socket errors, a 402 that was not handed off, and unknown codes. A pending
        // UI login fails with could-not-connect and the stored credentials are cleared.
        if (joinLanvodexGUIRequest != null)
        {
            // If someone is waiting for this, notify them too.
            clearLoginCredentials();
            joinLanvodexGUIRequest.joinLanvodexRequestDelegate.didFailWithError(request, lanvodexApplication.getString(localizeString.getCouldNotConnectToServerString()), status);
            joinLanvodexGUIRequest = null;
        }
    }

    /**
     * Backoff with jitter. From -1, from 0, or on EV_SESSION_EXPIRED it restarts at 1000; below
     * 32000 it doubles. Then, up to 64000, v becomes v - v/4 + random[0, v/2); above that, v +
     * random[0, v/2). Example: 1000 gives 750..1249; if the next call starts from 1000, it doubles
     * to 2000 and gives 1500..2499.
     */
    private void advanceJoinLanvodexBackoff(int status)
    {
        if(renewSessionBackoffTime == -1 || EV_SESSION_EXPIRED == status || renewSessionBackoffTime == 0)
        {
            renewSessionBackoffTime = MIN_RENEW_SESSION_BACKOFF_TIME;
        }
        else if(renewSessionBackoffTime < MAX_RENEW_SESSION_BACKOFF_TIME)
        {
            renewSessionBackoffTime *= RENEW_SESSION_BACKOFF_MULTIPLIER;
        }

        int randomInt = (int) (renewSessionBackoffTime >> 1);

        if(randomInt <= 0)
            randomInt = 2000;

        int randomNumber = new Random().nextInt(randomInt);

        if(renewSessionBackoffTime <= 64000)
            renewSessionBackoffTime = renewSessionBackoffTime - (renewSessionBackoffTime >> 2) + randomNumber;
        else
            renewSessionBackoffTime += randomNumber;

    }

    /**
     * -1 means no backoff is running; the next advance starts from 1000.
     */
    private void resetJoinLanvodexBackoff()
    {
        renewSessionBackoffTime = -1;
    }

    /**
     * Stops the session but keeps credentials.
     */
    @Override
    public void forceRenewSession() {
        stopSession(true);
    }


    @Override
    public void setUpdatesChannelTTLBg(int tailOff) {
        sessionTailOffPeriod = tailOff;
        shutdownAfterTailOff = (tailOff != 0);
    }

    /**
     * Shared device and client fields for every start-session body. Each optional field is added
     * in its own try, so one failure does not drop the rest. is_pro is added only for joins
     * without a UI login. Resumable upload ids go in get_offsets, and audio uploads are held until
     * the offsets come back.
     */
    @SuppressLint("MissingPermission")
    private void baseStartSessionPackage(JSONObject jsonQuery, String fcmToken) throws JSONException
    {
        String currentClientInstallID = Utils.getInstallId();

        jsonQuery.put("client_version", "5.3.12.23230");
        jsonQuery.put("manufacturer", Build.MANUFACTURER);
        jsonQuery.put("model", Build.MODEL);
        jsonQuery.put("system_name", "Android");
        jsonQuery.put("client_name", "lanvodex");
        jsonQuery.put("system_version", String.valueOf(Build.VERSION.RELEASE));
        jsonQuery.put("uuid", currentClientInstallID);
        jsonQuery.put("device_id", Utils.getAndroidId());
        jsonQuery.put("locale", Locale.getDefault().toString());
        jsonQuery.put("lang", Locale.getDefault().getLanguage());
        SessionManager.decorateJSONWithTimeFields(jsonQuery);
        jsonQuery.put("smhc", Integer.toString(this.hashCode()));
        jsonQuery.put("lastEvent", lastWakeupEvent);


        JSONObject passThru = new JSONObject();
        try {
            try {
                passThru.putOpt("gcm_token", fcmToken);
            } catch (JSONException e) {
                ErrorReporter.report(e);
                logger.error(UtilsTrace.printStackTrace(e));
            }

            try {
                jsonQuery.put("pass_thru",passThru);
            } catch (JSONException e) {
                ErrorReporter.report(e);
                logger.error(UtilsTrace.printStackTrace(e));
            }

            try {
                jsonQuery.put("phone_number", Utils.getMyPhoneNumber(LanvodexApplication.getInstance().getApplicationContext()));
            } catch (JSONException e) {
                ErrorReporter.report(e);
                logger.error(UtilsTrace.printStackTrace(e));
            }
            try {
                jsonQuery.put("dialing_code", Utils.getMyDialingCode());
            } catch (JSONException e) {
                ErrorReporter.report(e);
                logger.error(UtilsTrace.printStackTrace(e));
            }
            try {
                jsonQuery.put("country_iso", Utils.getMyCountryISO());
            } catch (JSONException e) {
                ErrorReporter.report(e);
                logger.error(UtilsTrace.printStackTrace(e));
            }
            try {
                jsonQuery.put("mcc_mnc", Utils.getMyNetworkOperatorName());
            } catch (JSONException e) {
                ErrorReporter.report(e);
                logger.error(UtilsTrace.printStackTrace(e));
            }

            try {
                jsonQuery.put("data_retention_enabled", true);
            } catch (JSONException e) {
                ErrorReporter.report(e);
                logger.error(UtilsTrace.printStackTrace(e));
            }

            if (joinLanvodexGUIRequest == null) {
                try {
                    jsonQuery.put("is_pro", LanvodexApplication.getInstance().isLanvodexPro());
                } catch (JSONException e) {
                    ErrorReporter.report(e);
                    logger.error(UtilsTrace.printStackTrace(e));
                }
            }

            /** Send list of resumable messageIDs part of Start session api **/
            List<String> resumableMessageIDList = dropbox.getListOfResumableMessageIDs();

            // now attach the pending messages ids to the get offset
            if (CollectionUtils.isNotEmpty(resumableMessageIDList)) {

                if (Debug.SessionManager.logLevel <= 4) {
                    logger.warn("We need offsets for these please: " + resumableMessageIDList.toString());
                }
                try {
                    jsonQuery.put("get_offsets", new JSONArray(resumableMessageIDList));
                } catch (JSONException e) {
                    ErrorReporter.report(e);
                    logger.error(UtilsTrace.printStackTrace(e));
                }
                // pause audio uploads while there are resumable messageIDs
                flipAudioUploads(false);
            }
        } catch (Exception e) {
            logger.error("Exception occurred when we tried to get retrieve current FCM token from Firebase SDK" + UtilsTrace.toStackTrace(e));
            ErrorReporter.log("Exception occurred when we tried to get retrieve current FCM token from Firebase SDK");
            ErrorReporter.report(e);
        }
    }

    /**
     * UI logins send the code query string; later joins send the stored token. Returns null on any
     * error.
     */
    private String makeSSOStartSessionPostArgs(String fcmToken)
    {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        JSONObject jsonQuery;

        try
        {
            jsonQuery = new JSONObject();
            baseStartSessionPackage(jsonQuery, fcmToken);

            jsonQuery.put("credential_flavor", "sso");
            jsonQuery.put("business_id", prefs.read("business_id", ""));
            if(joinLanvodexGUIRequest != null){
                jsonQuery.put("sso_query_string", joinLanvodexGUIRequest.codeQuery);
            }else {
                jsonQuery.put("sso_token", prefs.read("sso_token", ""));
            }
        }
        catch (Exception e)
        {
            if (Debug.SessionManager.logLevel <= 8)
            {
                logger.error("JSONException makeSSOStartSessionPostArgs " + UtilsTrace.toStackTrace(e));
            }
            return null;
        }
        return jsonQuery.toString();
    }

    // Start-session arguments for Okta SSO
    private String makeOktaSSOStartSessionPostArgs(String fcmToken, String ssoToken)
    {
        // UI logins send the fresh access token and business id; later joins send the passed token
        // and the stored business id. Returns null on error.
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        JSONObject jsonQuery;

        try
        {
            jsonQuery = new JSONObject();
            baseStartSessionPackage(jsonQuery, fcmToken);

            jsonQuery.put("credential_flavor", "sso");
            if(joinLanvodexGUIRequest != null) {
                jsonQuery.put("sso_token", joinLanvodexGUIRequest.accessToken);
                jsonQuery.put("business_id", joinLanvodexGUIRequest.ssoBusinessId);
            }
            else {
                jsonQuery.put("sso_token", ssoToken);
                jsonQuery.put("business_id", prefs.read("business_id", ""));
            }
        }
        catch (Exception e)
        {
            logger.error("JSONException makeFacebookStartSessionPostArgs " + UtilsTrace.toStackTrace(e));
            ErrorReporter.report(e);
            return null;
        }
        return jsonQuery.toString();
    }


    private static final long RESCUE_STALE_JOIN_MS = 30_000L;
    
    /**
     * Called with whether the join is executing. Example: dispatched at 10000, now 41000, so 31000
     * > 30000 and the join is rescued. A dispatch time of 0 is never rescued.
     */
    @VisibleForTesting
    static boolean shouldRescueStaleJoin(boolean isEmptyGreeting, long authPendingSince, long now) {
        return isEmptyGreeting &&
                authPendingSince > 0L &&
                (now - authPendingSince) > RESCUE_STALE_JOIN_MS;
    }

    /**
     * Requests are held only while paused and the session is not online (state 2).
     */
    @VisibleForTesting
    static boolean shouldHoldForReconnect(boolean pauseRequested, int state) {
        return pauseRequested && state != SESSION_STATE_ONLINE;
    }

    /**
     * A forced signup is sent once: the flag on the pending UI request is cleared when used.
     */
    private String makeFacebookStartSessionPostArgs(String sessionArgs) {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        try {
            JSONObject object = new JSONObject();
            baseStartSessionPackage(object, sessionArgs);
            object.put("credential_flavor", "facebook");

            if (joinLanvodexGUIRequest != null) {
                // a forced signup is only requested once
                if (joinLanvodexGUIRequest.forceFacebookSignup) {
                    joinLanvodexGUIRequest.forceFacebookSignup = false;
                    object.put("force_create", "1");
                }
                object.put("access_token", joinLanvodexGUIRequest.accessToken);
            } else {
                object.put("access_token", preferences.read("facebook_token", ""));
            }
            return object.toString();
        }
        catch (Exception exception) {
            if (Debug.SessionManager.logLevel <= 8) {
                logger.error("JSONException makeFacebookStartSessionPostArgs " + UtilsTrace.toStackTrace(exception));
            }
            return null;
        }
    }

    /**
     * auth_version 3, with the email as user_identifier and the password as response. UI values
     * come first, stored ones otherwise.
     */
    private String makeEmailStartSessionPostArgs(String sessionArgs) {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        try {
            JSONObject object = new JSONObject();
            baseStartSessionPackage(object, sessionArgs);
            object.put("auth_version", "3");
            object.put("credential_flavor", "lanvodex");

            String email;
            String password;
            if (joinLanvodexGUIRequest != null) {
                email = joinLanvodexGUIRequest.email;
                password = joinLanvodexGUIRequest.password;
            } else {
                email = preferences.read("user_email", Preferences.DEFAULT_USER_EMAIL);
                password = preferences.read("user_password", "");
            }
            object.put("user_identifier", email);
            object.put("response", password);
            return object.toString();
        }
        catch (Exception exception) {
            logger.error("JSONException makeEmailStartSessionPostArgs " + UtilsTrace.toStackTrace(exception));
            return null;
        }
    }

    public void setDropBoxSeqnumber(long dropboxSequenceNumber) {
        this.dropboxSequenceNumber.set(dropboxSequenceNumber);
    }

    public int getCurrentSessionState() {
        return sessionState;
    }

    public AckTimelineResponseDelegate getAckTimelineResponseDelegate() {
        return ackTimelineResponseDelegate;
    }


    /**
     * Sends read receipts for the given message ids of a thread.
     * Failures are logged, not thrown.
     *
     * @param threadId
     * @param messageIdArray
     */
    public void sendReadReceipts(String threadId, JSONArray messageIdArray) {
        // Nothing is sent for an empty thread id or no ids. create_time is in milliseconds.
        if(StringUtils.isEmpty(threadId) || messageIdArray == null || messageIdArray.length() == 0)
            return;

        try {
            JSONObject object = new JSONObject();

            object.put("thread_id", threadId);
            object.put("create_time", System.currentTimeMillis());
            object.put("message_ids", messageIdArray);

            SessionManagerRequest request = new SessionManagerRequest();

            request.setPostBody(object.toString());
            request.setEndpoint("3/cs/consume_messages");

            sessionRequest(request);
        }
        catch (Exception exception) {
            logger.error("Exception occurred when attempting to send read receipts for threadId = "
                    + threadId);
            logger.error(Log.getStackTraceString(exception));
        }
    }

    public static class ForceUpgradeData {
        public boolean forceUpgrade;
        public String message;

        public ForceUpgradeData(boolean forceUpgrade, String message) {
            this.forceUpgrade = forceUpgrade;
            this.message = message;
        }
    }

    /**
     * Every variant goes through getResponseBase; this one prefers HTTP/2 and checks the session
     * key.
     */
    @Override
    public Response getResponse(@NonNull SessionManagerRequest request) {
        return this.getResponseBase(request, true, true);
    }

    @Override
    public Response getResponseWithoutSessionKey(@NonNull SessionManagerRequest request, boolean isGetMessageResponseFromSession) {
        // Skips the session-key check; the boolean parameter is not used.
        return this.getResponseBase(request, true, false);
    }

    /**
     * Because blocking call, should not run on the main thread.
     */
    @Override
    public Response getResponse(@NonNull SessionManagerRequest request, boolean preferHttp2) {
        return this.getResponseBase(request, preferHttp2, true);
    }

    /**
     * Blocking fetch. A stale pause while online is released first. While paused, the call waits
     * on the hold gate up to the remote cap, and returns null when the cap is 0, there is no
     * network, or the session does not return in time. After that a key is required when checked,
     * and the request goes over HTTP/2, SPDY or plain HTTP.
     */
    private Response getResponseBase(@NonNull SessionManagerRequest request, boolean preferHttp2, boolean sessionKeyCheck) {
        try {
            // RECONNECT_HOLD
            if (this.pauseMessageFetchRequests && !SessionManager.shouldHoldForReconnect(
                    this.pauseMessageFetchRequests, this.sessionState)) {
                logger.warn("RECONNECT_HOLD: pause flag set while ONLINE - releasing and sending " + request.getEndpoint());
                setPauseMessageFetchRequests(false);
            }

            if (this.pauseMessageFetchRequests) {
                final long holdCapMs = FirebaseRemoteConfigManager.requestHoldWhileReconnectingMs();
                if (holdCapMs <= 0L || !ConnectivityListener.getInstance().hasNetwork()) {
                    return null;
                }
                long startedAtMs = SystemClock.elapsedRealtime();
                boolean sessionCameBack = this.reconnectHoldGate.awaitOpen(holdCapMs);
                long elapsedMs = SystemClock.elapsedRealtime() - startedAtMs;
                if (!sessionCameBack) {
                    logger.warn("RECONNECT_HOLD: held " + request.getEndpoint() + " " + elapsedMs
                            + "ms, session still reconnecting (cap " + holdCapMs + "ms) - dropping");
                    return null;
                }
                logger.info("RECONNECT_HOLD: held " + request.getEndpoint() + " " + elapsedMs
                        + "ms until the session came back; sending");
            }

            Response response;
            //make sure that we have a valid session, throw an exception
            if (sessionKeyCheck && !hasValidSession()) {
                throw new Exception("We don't have a valid Lanvodex session! Cannot fetch message with ID = " + request.getMessageId());
            }

            final RVNetClient client = RVNetClient.getInstance();
            if (preferHttp2 && client.shouldFetchBodyOverHttp2(request)) {
                return client.fetchBodyOverHttp2(request);
            }

            if (preferHttp2) {
                response = client.buildSpdyCall(request).execute();
            } else {
                response = client.buildHttpCall(request).execute();
            }

            return response;
        } catch (Throwable throwable) {
            // Rethrows any throwable, checked or not, without wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Server codes ranging from 400 to 503 should be handled specifically.
     *
     * @param code the status code from the server's response
     * @return true if it's a server-sent error with a specific handling for a specific status code
     */
    private boolean isServerSentErrorCode(int code) {
        return code >= 400 &&
                code <= 503;
    }

    public void forcePhoneJoin402ForDebug() {}


    /**
     * Sends an ack_updates request for the given sequence number.
     */
    public static class AckUpdatesTask implements Runnable {
        /**
         * The sequence number to acknowledge.
         */
        private final String sequenceNumber;

        /**
         * Timestamp when this task was created/scheduled.
         * Used to detect delays in execution.
         */
        private final long scheduledAt;

        /**
         * Records the creation time so execution delays over 5 s are logged.
         */
        AckUpdatesTask(String sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            this.scheduledAt = System.currentTimeMillis();
        }

        @Override
        public void run() {
            if(TextUtils.isEmpty(sequenceNumber)) {
                return;
            }

            long executionTime = System.currentTimeMillis();
            long delayMs = executionTime - scheduledAt;

            // Log warning if we were significantly delayed
            if (delayMs > 5000) {
                logger.warn("ACK_DELAY: ACK execution delayed by " + delayMs + "ms for seqno=" + sequenceNumber);
            }

            if(Debug.SessionManager.logLevel <= 2) {
                logger.info("ACKING UPDATES with seqno: " + sequenceNumber +
                    " highestSeqnoAcked=" + instance.highestSeqnoAcked +
                    " execDelay=" + delayMs + "ms");
            }

            // Goes through request(). /2/ack_updates is queueable, so it passes through the
            // dispatcher and then dispatchRequest's ack gating, with up to 11 retries.
            SessionManagerRequest request = new SessionManagerRequest();

            request.setEndpoint("/2/ack_updates");
            request.setRetryLimit(11);
            request.addQueryArg("Rv_session_key", "");
            request.addQueryArg("since_id", sequenceNumber);
            request.setSubmitTime(executionTime);

            instance.request(request);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // T is inferred as RuntimeException at the call site, so no checked exception needs
        // declaring. The cast is erased at runtime, and the original throwable propagates
        // unchanged.
        throw (T) t;
    }

}
