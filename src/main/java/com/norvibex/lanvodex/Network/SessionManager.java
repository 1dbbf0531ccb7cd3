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

import j$.util.concurrent.ConcurrentHashMap;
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

public class SessionManager implements
        NativeMessageObserver,
        SessionManagerInterface,
        RequestDispatcher.Dispatcher,
        SessionManagerJobSchedulerInterface,
        PhoneSessionMachine {

    // Requests held back for an endpoint that is being rate limited
    private static class RateLimitedRequestSet {
        Set<SessionManagerRequest> pausedRequests;
        private final long lastRequestSentTime;

        /**
         * The time is taken once, when the first request for an endpoint is paused. addToSet never
         * refreshes it, so it reports when the set was created. It is wall-clock time from
         * currentTimeMillis, unlike the elapsedRealtime clock used by streamHealth, so compare it
         * only with currentTimeMillis.
         */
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
         * Returns the backing set itself, so removeRequest and addToSet show through to any caller
         * holding it.
         */
        public Set<SessionManagerRequest> getAllPausedRequests() {
            return pausedRequests;
        }

        public void removeRequest(SessionManagerRequest request) {
            pausedRequests.remove(request);
        }
    }

    /**
     * Dispatch codes are 7001 to 7010, the base plus offsets 1 to 10. A new code takes the next
     * unused offset so none collide.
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
     * 15000 ms, which is 15 seconds.
     */
    private static final int AUDIO_CONNECTION_TIMEOUT = 15 * 1000;
    private static final String DEFAULT_SECURE_ROUTER_PORT = "443";
    public static final String DEBUG_STALE_SESSION_KEY = "debug-stale";
    public static final SimpleDateFormat mixpanelDateFormatter = new SimpleDateFormat("dd MMM yyyy HH':'mm':'ss");
    static final RVLog logger = new RVLog("SessionManager");
    private final static String[] AUTH_LOG_REDACTED_KEYS = {
        "refresh_token",
        "login_phone",
        "Rv_session_key"
    };

    /**
     * Static, so every SessionManager instance schedules on this one executor.
     */
    static ScheduledExecutorService executor = Utils.createExecutor("SessionManager");
    private static volatile SessionManager instance = null;
    /**
     * 300000 ms is 5 minutes and 2000 ms is 2 seconds. These match the _FOREGROUND limits below,
     * so change both pairs together.
     */
    private static final int maxRetryTimeMs = 300000;
    private static final int minRetryTimeMs = 2000;
    static final int MAX_CONCURRENT_OPERATIONS = 5;

    private static final int MAX_RETRY_TIMER_MILLISECONDS_FOREGROUND = 5 * 60 * 1000;

    private static final int MIN_RETRY_TIMER_MILLISECONDS_FOREGROUND = 2000;

    // Exponential backoff used when renewing the session
    private static final long RENEW_SESSION_BACKOFF_MULTIPLIER = 2;
    private static final long MIN_RENEW_SESSION_BACKOFF_TIME = 1000; // ms
    /**
     * Doubling from the minimum goes 1000, 2000, 4000, 8000, 16000, then 32000 ms, reaching the
     * cap on the sixth step.
     */
    private static final long MAX_RENEW_SESSION_BACKOFF_TIME = 32000; // ms
    /**
     * Used in place of the doubling sequence, at almost twice its 32000 ms cap.
     */
    private static final long RATE_LIMITED_RENEW_SESSION_BACKOFF_TIME = 60000; // ms

    // Min time between pings in milliseconds
    private static final int MIN_TIME_BETWEEN_PINGS_IN_MS = 5000;
    private static final int MIN_STALE_TIME_FOR_PING_IN_MS = 1000;
    /**
     * -1 marks that no ping has succeeded or failed yet. These fields are static, so all instances
     * share them.
     */
    private static long lastSucessfullPingTsMs = -1L;
    private static long lastFailedPingTsMs = -1L;
    private static Future lastHealthCheckJob = null;

    // Session state constants
    @VisibleForTesting
    static final int SESSION_STATE_OFFLINE = 0;
    @VisibleForTesting
    static final int SESSION_STATE_CONNECTING = 1;
    @VisibleForTesting
    static final int SESSION_STATE_ONLINE = 2;
    /**
     * SESSION_STATE_* values index entryMethods, which is sized by this constant. It must stay one
     * more than the highest state: states 0 to 2 give 3.
     */
    private static final int MAX_SESSION_STATES = 3;

    public static final String UPDATES_HEARTBEAT_URI = "/2/set_updates_heartbeat";

    // start of events that the session manager will handle
    private static final int EV_INIT = -1;
    /**
     * These ids are not declared in numeric order. None of them takes the value 2. Check for
     * clashes with the existing values when adding one.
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

    public static final String TIMELINE_URI = "/3/cs/timeline";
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
    public static final String GET_BODY_URI = "get_body";


    public static final String UPDATE_USER_ACTIVITY_URI = "update_user_activity";

    public static final int SOURCE_FROM_NETWORK = 1;
    public static final int SOURCE_FROM_LOCAL = 2;
    public static final int SOURCE_FROM_TIMELINE = 3;
    public static final int SOURCE_FROM_AUDIO_CONTROLLER = 4;
    public static final int SOURCE_FROM_DOWNLOAD_MANAGER = 5;

    /**
     * 27000 ms for message fetches, against 10000 ms for the timeline and 5000 ms for stop-session
     * sockets.
     */
    public static final int MESSAGE_FETCH_TIMEOUT = 27 * 1000;
    public static final int TIMELINE_TIMEOUT = 10 * 1000;
    public static final int STOP_SESSION_SOCKET_TIMEOUT = 5 * 1000;

    private LocalizeStringsInterface localizeString;

    private MessageControllerInterface messageController;
    private StorageInterface storageManager;

    private LanvodexApplicationInterface lanvodexApplication;

    private DropboxInterface dropbox;
    private DownloadManagerInterface downloadManager;
    private DownloadManagerInterface imageDownloadManager;


    // Endpoints whose requests are never queued
    private final Set<String> nonQueueableURIs = new HashSet<String>();

    volatile String sessionKey = "";
    private volatile int sessionState = SESSION_STATE_OFFLINE;
    private volatile int prevSessionState = SESSION_STATE_OFFLINE;
    private volatile int lastSessionStateEvent = EV_INIT;

    PreferencesCache prefs;
    private JSONArray randomRouters;
    private int randomRoutersIndex;




    // Phone authentication support instance.
    private final PhoneSessionSupport phoneSessionSupport = new PhoneSessionSupport();
    private volatile String userId;
    private volatile String secureHomeRouterHost, secureHomeRouterPort, secureHomeRouterIP;




    // key to time line request
    public static final String JSONKEY_HIGH_WATER_MARK = "high_water_mark";

    // timeline stuff
    private static final int NUM_TIMELINE_TO_BATCH = 300;
    private ConcurrentLinkedQueue<JSONObject> pendingTimelineObjects = new ConcurrentLinkedQueue<>();

    private ConcurrentHashMap<Integer, SessionManagerRequest> inflightRequestMap = new ConcurrentHashMap<>();

   int timelineMessageCount;

    private static final String TIMELINE_COMPLETE_TYPE = "timeline_complete";

    private int highestSeqnoAcked;
    private volatile int lastRxUpdatesSeqNo;

    // negative cache, one map per endpoint
    private Map<String, Map<String, Long>> negativeCache = new ConcurrentHashMap<>();
    private Map<String, RateLimitedRequestSet> pausedRequests = new ConcurrentHashMap<>();

    private volatile long currentHighWaterMark = 0;
    private Lock stopSessionLock = new ReentrantLock();
    private Condition stopSessionCondition = stopSessionLock.newCondition();

    volatile ScheduledFuture<?> joinLanvodexRenewTask;
    volatile SessionManagerRequest joinLanvodexRequest;
    volatile SessionManagerRequest.JoinLanvodexRequest joinLanvodexGUIRequest = null;
    /**
     * -1 lies below MIN_RENEW_SESSION_BACKOFF_TIME, so it can't be mistaken for a real backoff
     * value.
     */
    private volatile long renewSessionBackoffTime = -1;
    private boolean shutdownAfterTailOff;

    private Set<String> allowedOfflineEndpoints = new HashSet<String>();

    private Set<String> serverPushedEndpoints = new HashSet<String>();


    // This has the entry method into each state
    private Runnable[] entryMethods = new Runnable[MAX_SESSION_STATES];

    private volatile boolean okToResumeAudioUploads = true;

    // Global dropbox sequence number
    private final AtomicLong dropboxSequenceNumber = new AtomicLong(0);
    private volatile boolean sessionRunning = false;

    private volatile String lastWakeupEvent = "process_load";
    private AtomicInteger joinLanvodexReqId = new AtomicInteger(4000);

    private int sessionTailOffPeriod = 0;
    private volatile ScheduledFuture<?> joinLanvodexWatchdogTask = null;

    private Runnable onEntryToConnectingState = new Runnable() {
        @Override
        public void run() {
            SessionManager.logger.info("Entered connecting state, connectivity reads: "
                    + SessionManager.this.getConnectivityText());
            SessionManager.this.setConnectivityString();
        }
    };
    /**
     * Reaching ONLINE always reopens the reconnect hold gate if message fetches are still paused.
     * Requests held during the reconnect are released here.
     */
    private Runnable onEntryToOnlineState = new Runnable() {
        @Override
        public void run() {
            SessionManager.this.setConnectivityString();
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
    private volatile boolean pauseMessageFetchRequests = false;
    private final ReconnectHoldGate reconnectHoldGate = new ReconnectHoldGate();
    private volatile long lastUpdatesRxTimeMs = 0L;
    /**
     * Uses elapsedRealtime, which only moves forward and ignores wall-clock changes, so
     * stream-health timing survives clock adjustments.
     */
    private volatile UpdatesStreamHealthPolicy streamHealth = new UpdatesStreamHealthPolicy(SystemClock::elapsedRealtime);
    private volatile ScheduledFuture<?> pendingStreamReopen = null;

    // Backoff start when rate limited (HTTP 429)
    private static final int RATE_LIMITED_BACKOFF_START = 60 * 1000;

    private static final int MAX_JOIN_TIMEOUT = 60 * 1000;
    private static final int MAX_JOIN_LANVODEX_FAILURES = 8;
    private int joinLanvodexFailures;

    private static final int HTTP_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int HTTP_TOO_MANY_REQUESTS = 429;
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
    public static final String ACK_UPDATES_URI = "/2/ack_updates";
    private static final String READ_RECEIPTS_URI = "3/cs/consume_messages";
    public static final String EDIT_PROFILE_URI = "2/cs/edit_profile";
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
     * At 60000 ms this equals MAX_JOIN_TIMEOUT and is twice STALE_JOIN_RESCUE_GRACE_MS at 30000
     * ms.
     */
    private static final long JOIN_LANVODEX_WATCHDOG_TIMEOUT = 60_000;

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

    private static final int DEAD_THREAD_RETRY_LIMIT = 2;

    static final long STALE_JOIN_RESCUE_GRACE_MS = 30_000L;
    private static final long STUCK_AUDIO_RESCAN_MIN_INTERVAL_MS = 30_000L;
    private volatile long joinLanvodexDispatchedAtMs = 0L;
    private final AtomicLong lastStuckAudioRescanAtMs = new AtomicLong(0L);

    private static final long HTTP2_OFFSETS_RETRY_DELAY_MS = 5_000L;
    /**
     * Allows at most 3 fetch attempts, so two retry waits of HTTP2_OFFSETS_RETRY_DELAY_MS (5000 ms
     * each) sit between them.
     */
    private static final int HTTP2_OFFSETS_FETCH_MAX_ATTEMPTS = 3;
    private volatile String lastHttp2TimelineFetchKey = null;
    private volatile SessionManagerRequest http2UpdatesStreamReq = null;
    private volatile SessionManagerRequest lastEndedUpdatesStreamReq = null;
    private volatile int http2OffsetsFetchAttempts = 0;

    public MutableLiveData<String> mConnectivityString = new MutableLiveData<>();
    private volatile RequestDispatcher requestDispatcher;
    private Handler dispatchQueueHandler;

    /**
     * A null request is always reissued. Otherwise reissue only while the dead-thread count is
     * below DEAD_THREAD_RETRY_LIMIT: counts 0 and 1 return true, and 2 or more return false.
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
        // The log text spells the limit as 2, so change it together with DEAD_THREAD_RETRY_LIMIT.
        if (Debug.SessionManager.logLevel <= 2) {
            logger.info("Dead-thread retry: reissue check message_id=" + request.getMessageId() + " count="
                    + deadThreadRetryCount + " limit=2 shouldReissue=" + shouldReissue);
        }
        return shouldReissue;
    }

    /**
     * This overload reads the live HTTP/2 state from RVNetClient. Java evaluates that call before
     * the null check in the other overload runs, so it happens even for a null request.
     */
    @VisibleForTesting
    static boolean shouldBypassPauseListFor503(@Nullable SessionManagerRequest request, int statusCode) {
        return shouldBypassPauseListFor503(request, statusCode, RVNetClient.getInstance().isHttp2SessionActive());
    }

    /**
     * Returns false for a null request or for one whose retry policy is not owned. Only then does
     * GetBodyRetryPolicy decide from the endpoint, the status code and the HTTP/2 state passed in,
     * which lets tests fix that state.
     */
    @VisibleForTesting
    static boolean shouldBypassPauseListFor503(@Nullable SessionManagerRequest request, int statusCode,
                                               boolean http2SessionActive) {
        return request != null && request.isRetryPolicyOwned()
                && GetBodyRetryPolicy.bypassesPauseListFor503(request.getEndpoint(), statusCode, http2SessionActive);
    }

    private SessionManager() {
        if (Debug.SessionManager.logLevel <= 2) {
            logger.info("Creating new instance of session manager");
        }
        // Endpoint sets match exact strings, so a request's endpoint must use the same form as
        // registered here, with or without the leading slash. For example, PUBLIC_PROFILES_URI and
        // UPDATES_HEARTBEAT_URI start with a slash, while GET_BODY_URI does not.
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
        // Only the unslashed GET_SSO_PROVIDER_URI is registered. GET_SSO_PROVIDER, written with a
        // leading slash, is a different string and is not in either set.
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
        // PUSHED_TIMELINE_URI and TIMELINE_URI hold the same string, so the timeline path counts
        // as server-pushed whichever constant built the request.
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

        // Only these two endpoints get a negative cache. Map.get for any other endpoint returns
        // null, so callers must handle a missing map.
        negativeCache.put(GET_BODY_URI, new ConcurrentHashMap<String, Long>());
        negativeCache.put(PUBLIC_PROFILES_URI, new ConcurrentHashMap<String, Long>());

        // The dispatcher is built last, once every endpoint set is filled, because this is handed
        // to it before the constructor returns.
        requestDispatcher = new RequestDispatcher();
        requestDispatcher.setDispatcher(this);
        dispatchQueueHandler = requestDispatcher.getRequestDispatchHandler();
    }

    /**
     * Pausing closes the hold gate before raising the flag, and resuming clears the flag before
     * opening the gate. So a thread that sees the flag set always finds the gate already closed,
     * and a thread let through the gate sees the flag already false. Keep this order if either
     * branch changes.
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

}
