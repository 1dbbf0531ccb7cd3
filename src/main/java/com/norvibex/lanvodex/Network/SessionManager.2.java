package com.norvibex.lanvodex.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.StorageControl.StorageInterface;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexApplicationInterface;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.LocalizeStringsInterface;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UnitTestableUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.phoneauth.session.Join402Outcome;
import com.norvibex.lanvodex.phoneauth.session.PhoneRefreshHook;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionSupport;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements NativeMessageObserver, SessionManagerInterface, RequestDispatcher.Dispatcher, SessionManagerJobSchedulerInterface, PhoneSessionMachine
{
    private static volatile SessionManager instance = null;

    final static RVLog logger = new RVLog("SessionManager");



    static ScheduledExecutorService executor = Utils.createExecutor("SessionManager");


    private static final String[] AUTH_LOG_REDACTED_KEYS = new String[]{"refresh_token", "login_phone", "Rv_session_key"};




    public boolean isSessionOnline()
    {
        return sessionState == 2;
    }

    // Session states: 0 = offline, 1 = connecting, 2 = online
    private static String toStateString(int state)
    {
        switch (state)
        {
            case 0:
                return "SESSION_STATE_OFFLINE";
            case 1:
                return "SESSION_STATE_CONNECTING";
            case 2:
                return "SESSION_STATE_ONLINE";
            default:
                return "INVALID_STATE";
        }
    }

    private final Set<String> nonQueueableURIs = new HashSet<>();

    private static String toEventString(int event)
    {
        switch(event)
        {
            case 0:
                return "EV_CONNECTIVITY_CONNECTED";
            case 1:
                return "EV_CONNECTIVITY_DISCONNECTED";
            case 11:
                return "EV_CONNECTIVITY_REFRESH";
            case 3:
                return "EV_START_SESSION_REQUESTED";
            case 4:
                return "EV_START_SESSION_FAILED";
            case 7:
                return "EV_START_SESSION_SUCCESS";
            case 8:
                return "EV_SESSION_EXPIRED";
            case 5:
                return "EV_APPLICATION_BECAME_VISIBLE";
            case 6:
                return "EV_APPLICATION_BECAME_INVISIBLE";
            case 10:
                return "EV_BEING_RATE_LIMITED";
            case 9:
                return "EV_RECEIVED_WAKEUP";
            case 12:
                return "EV_CONNECTION_PIPE_BROKEN";
            case 13:
                return "EV_CONNECT_TO_HOME_NR";
            case 14:
                return "EV_STOP_SESSION_REQ";
            case 16:
                return "EV_SERVER_IN_GOOD_HEALTH";
            default:
                return "UNKNOWN_EVENT";
        }
    }

    // Variables
    private int randomRoutersIndex;
    private LanvodexApplicationInterface lanvodexApplication;
    private MessageControllerInterface messageController;
    private LocalizeStringsInterface localizeString;
    private DownloadManagerInterface downloadManager;
    private DownloadManagerInterface imageDownloadManager;

    private JSONArray randomRouters;

    private DropboxInterface dropbox;

    private boolean shutdownAfterTailOff;

    volatile String sessionKey = "";
    private volatile String userId;
    private volatile String secureHomeRouterHost;
    private volatile String secureHomeRouterIP;
    private volatile String secureHomeRouterPort;
    private volatile int sessionState = 0;
    private volatile int prevSessionState = 0;

    private StorageInterface storageManager;

        // Phone auth session-record handling.
        private final PhoneSessionSupport phoneSessionSupport = new PhoneSessionSupport();

    private volatile long currentHighWaterMark = 0;
    private volatile long renewSessionBackoffTime = -1;

    private Runnable[] entryMethods = new Runnable[3];

    private volatile boolean sessionRunning = false;
    private volatile String lastWakeupEvent = "process_load";
    private AtomicInteger joinLanvodexReqId = new AtomicInteger(4000);






    private Runnable onEntryToConnectingState = new Runnable() {
        @Override
        public void run() {
            logger.info("Entered connecting state, connectivity reads: " + getConnectivityText());
            setConnectivityString();
        }
    };






    PreferencesCache prefs;

    private int sessionTailOffPeriod = 0;
    volatile SessionManagerRequest joinLanvodexRequest;
    volatile ScheduledFuture<?> joinLanvodexRenewTask;



    private volatile long joinLanvodexDispatchedAtMs = 0L;


    public static void decorateJSONWithTimeFields(@NonNull JSONObject obj) throws JSONException {
        Date date = new Date();
        TimeZone tz = TimeZone.getDefault();
        // Short zone name follows daylight time now, e.g. EST vs EDT.
        obj.put("tz", tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT));
        // Offset is in seconds: UTC-5 gives -18000000 ms / 1000 = -18000.
        obj.put("gmt-offset", tz.getOffset(date.getTime()) / 1000);
    }

    /**
     * Class-level lock, shared with destroy(), so creation and teardown can't interleave.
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
        // Message.obtain() reuses pooled messages, so fields not set here may need clearing by the
        // caller.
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

    private static Message getDispatchMessage(int i, SessionManagerRequest request)
    {
        Message message = Message.obtain();
        message.what = i;
        if (request != null) {
            message.obj = request;
        }

        return message;
    }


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
     * Assumes an instance exists. Clearing it makes the next getInstance() build a fresh manager
     * with no prior state.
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

    private boolean isRequestQueueable(String endPoint) {
        // Null or empty endpoints are never queued, nor are those listed in nonQueueableURIs.
        return !(StringUtils.isEmpty(endPoint) || nonQueueableURIs.contains(endPoint));
    }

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

    public boolean isLoggingIn() {
        // Login may use either endpoint version (phone logins use v3), so both are checked.
        return hasPendingRequestByEndpoint("2/join_lanvodex") || hasPendingRequestByEndpoint("3/join_lanvodex");
    }

    public static boolean isJoinLanvodexEndpoint(@Nullable String endpoint) {
        return "2/join_lanvodex".equals(endpoint) || "3/join_lanvodex".equals(endpoint);
    }


    public void cancelRequest(@NonNull Object tag) {
        RVNetClient.getInstance().getHttpClient().cancel(tag);
    }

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
        // default host on port 443 is used and the IP is left null.
        if(prefs.read("last_secure_login_host_name", "").length() != 0)
        {
            secureHomeRouterHost = prefs.read("last_secure_login_host_name", "");
            secureHomeRouterPort = prefs.read("last_secure_login_port", "");
            secureHomeRouterIP = prefs.read("last_secure_login_ip", "");
        }
        else
        {
            secureHomeRouterHost = prefs.read("lanvodex_host_name", lanvodexApplication.getString(localizeString.getDefaultHostString()));
            secureHomeRouterPort = "443";
            secureHomeRouterIP = null;
        }

        try {
            // A missing or unparsable router list throws and is ignored, leaving randomRouters as
            // it was (null on first load).
            randomRouters = new JSONArray(prefs.read("random_routers", null));
        } catch (Exception e) {
        }
        randomRoutersIndex = 0;

        if(Debug.SessionManager.logLevel <= 2)
        {
            logger.info("Session manager started! - talking to: " + secureHomeRouterHost + ":" + secureHomeRouterPort + " / " + secureHomeRouterIP + " on obj: " + hashCode());
        }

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

        // Registered here and unregistered in destroy(), so each instance gets connectivity
        // messages only between those calls.
        MessageBroker.registerObserverForNativeMessage(this, "network connectivity", true);

        // Indexed by session state: 2 = online, 1 = connecting.
        entryMethods[2] = onEntryToOnlineState;
        entryMethods[1] = onEntryToConnectingState;







        // Stored in ms; default 120000 = 2 minutes. A value of 0 turns off shutdown after
        // tail-off.
        sessionTailOffPeriod = prefs.readInt("updates_bg_ttl", 120000);
        shutdownAfterTailOff = sessionTailOffPeriod != 0;

    }




    public void setFreshBoot()
    {
        lastWakeupEvent = "boot";
    }

    /**
     * prevSessionState must be saved before sessionState is overwritten, because both are logged
     * and may be read by the entry hook.
     */
    private void switchSessionState(int newState, int event) {


        prevSessionState = sessionState;
        sessionState = newState;
            // Any state other than online (2) drops a pending stream reopen.
            if ( sessionState != 2) {
                cancelPendingStreamReopen();
            }


        if(Debug.SessionManager.logLevel <= 2)
        {
            logger.info("SWITCHING from " + toStateString(prevSessionState) + " to " + toStateString(sessionState) + " via event " + toEventString(event));
        }

        // newState indexes entryMethods directly, so it must be 0..2. Offline (0) has no hook.
        // Before loadStoredData() runs, no state has one.
        if(null!= entryMethods[sessionState])
        {
            entryMethods[sessionState].run();
        }
    }


    private Long getFinalRenewSessionBackoffTime(){
            // When remote config says to ignore the random backoff, the backoff last stored by the
            // session code is used. Otherwise a random remote-config value replaces it.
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
            // ScheduledExecutorService runs a zero or negative delay (such as the initial -1) at
            // once.
            long joinLanvodexBackoff = getFinalRenewSessionBackoffTime();
            logger.info("Scheduling session renewal in " + joinLanvodexBackoff + ", ignoreJoinLanvodexBackoff=" + FirebaseRemoteConfigManager.INSTANCE.ignoreJoinLanvodexBackoff());

            joinLanvodexRenewTask = executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Credentials are read when the task runs, not when it is scheduled, so a
                    // login change in between is picked up.
                    final String loginMethod = prefs.read("last_login_method", "");
                    String username = prefs.read("username", "");
                    String password = prefs.read("password", "");
                    makeJoinLanvodexCall(loginMethod, username, password, rejoinReason);
                    //we need to set the next backoff time as 0 , since we are starting this join lanvodex call immediately.
                    // This will help us readjust the renewSessionBackoffTime next the response comes.
                    renewSessionBackoffTime = 0;
                }
            }, joinLanvodexBackoff, TimeUnit.MILLISECONDS);
        } else {
            logger.info("We already have a join lanvodex request scheduled. Current next backoff time: " + renewSessionBackoffTime + ", ignoreJoinLanvodexBackoff=" + FirebaseRemoteConfigManager.INSTANCE.ignoreJoinLanvodexBackoff());
        }

    }

    @Override
    public void logoutUser() {
                //lets null out the session manager's sentry context
        LanvodexApplication.clearSentryUserContext();
        RVNetClient.getInstance().resetHttp2Session();
        MessageBroker.postMessage("kicked_out", null, true);
        handleSessionManagerEvent(4);

    }

    private void trackBadStartTime(long highWaterMark, int event) {
        // A non-positive high-water mark is only tracked as bad for automatic wakeups. An explicit
        // session start (3) or home-router connect (13) is expected to have none.
        if (highWaterMark <= 0 && event != 3 && event != 13) {
            LanvodexApplication.getInstance().trackMixPanelEvent("bad_start_time", null);
        }

    }

    /**
     * joinLanvodexRequest must already be set; every step below mutates it. An unknown loginMethod
     * leaves the args null.
     */
    final void makeJoinLanvodexCall(final String loginMethod, final String loginUsername, final String loginPassword, final int wakeupReason) {
        String joinLanvodexArgs = null;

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

        // If wrapping the body fails, the error is reported and the args as built above (possibly
        // null) are posted instead.
        try {
            JSONObject jsonBody = new JSONObject(joinLanvodexArgs);
            LanvodexEncryptionCode.getInstance().createRegisterLanvodexUserPayload(jsonBody);
            joinLanvodexArgs = jsonBody.toString();
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
        joinLanvodexRequest.setPostBody(joinLanvodexArgs);
        // The session key is only attached when a valid session exists; otherwise the call goes
        // out without it.
        if (hasValidSession()) {
            joinLanvodexRequest.addQueryArg("Rv_session_key", sessionKey);
        } else {
            logger.warn("No active Session in play currently ");
        }

        // Each call takes a fresh id; the counter starts at 4000, so the first request is 4001.
        int reqId = joinLanvodexReqId.incrementAndGet();
        joinLanvodexRequest.setRequestId(reqId);
        joinLanvodexRequest.addQueryArg("want_timeline", "true");

        joinLanvodexRequest.addQueryArg("request_id", "" + joinLanvodexRequest.getRequestId());
        joinLanvodexRequest.addQueryArg("app_event", toEventString(wakeupReason));
        if (!TextUtils.isEmpty(userId)) {
            joinLanvodexRequest.addQueryArg("user_id", userId);
        }

        joinLanvodexRequest.setFiringTime(SystemClock.elapsedRealtime());

        // The high-water mark is re-read at send time rather than reusing the cached value, so
        // start_time reflects the latest stored messages.
        currentHighWaterMark = messageController.retrieveHighWaterMark();

        trackBadStartTime(currentHighWaterMark, wakeupReason);

        String safeHWM = UnitTestableUtils.Companion.getHigherWaterMarkForOutgoingMessage(currentHighWaterMark);

        logger.info("This is the current highWater mark i sent to the server  " + safeHWM);
        joinLanvodexRequest.addQueryArg("start_time", safeHWM);
        // The running flag and watchdog are set before dispatch so a reply or timeout can't arrive
        // before they exist.
        sessionRunning = true;
        startJoinLanvodexWatchdog();
        joinLanvodexDispatchedAtMs = SystemClock.elapsedRealtime();
        logger.info("Started joinLanvodex call for  RequestId " + joinLanvodexRequest.getRequestId() + " Through Event : " + toEventString(wakeupReason) + " in State : " + toStateString(sessionState));
        dispatchJoinLanvodexRequest(joinLanvodexRequest);
    }

    private long getJoinLanvodexRequestId() {
        return joinLanvodexReqId.get();
    }

    @Override
    public boolean isOffline() {
        return sessionState == 0;
    }

    // =========================== Phone auth hooks (delegate to helpers) ===========================


    @Override
    public void parsePhoneAuthResults(@NonNull String endpoint, @NonNull JSONObject result) {
        SessionManagerRequest phoneReq = new SessionManagerRequest();
        phoneReq.setEndpoint(endpoint);
        phoneReq.setLoginMethod("phone");
        phoneReq.setInceptionTime(System.currentTimeMillis());
        // Reuses the id of the last join request rather than taking a new one, so the phone result
        // is parsed as that request's response.
        phoneReq.setRequestId(getJoinLanvodexRequestId());
        parseAuthResults(phoneReq, result);
    }

    @Override
    public void requestStartSession() {
        handleSessionManagerEvent(3);
    }

    @Override
    public void scheduleSessionRenew(long renewBackoffMs) {
        renewSessionBackoffTime = renewBackoffMs;
        logger.info("Phone refresh backoff, renewing session in ms=" + renewBackoffMs);
        handleSessionManagerEvent(8);
    }

    @Override
    public void failStartSession() {
        handleSessionManagerEvent(4);
    }

    @Override
    public void resetCredentials() {
        clearLoginCredentials();
        setSessionKey("");
        // Same fallback as loadStoredData() when no secure host is stored, so a later load and
        // this reset agree.
        secureHomeRouterHost = prefs.read("lanvodex_host_name", lanvodexApplication.getString(localizeString.getDefaultHostString()));
        secureHomeRouterPort = "443";
        secureHomeRouterIP = null;
        prefs.remove("last_secure_login_host_name");
        prefs.remove("last_secure_login_port");
        prefs.remove("last_secure_login_ip");
        // Both user id prefs and the error reporter's id are cleared so no later report carries
        // the old user.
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
        // A null token is sent as an empty string so pass_thru always carries the key.
        passThru.putOpt("gcm_token", gcmToken == null ? "" : gcmToken);
        client.put("pass_thru", passThru);
        client.put("phone_number", Utils.getMyPhoneNumber(LanvodexApplication.getInstance().getApplicationContext()));
        client.put("dialing_code", Utils.getMyDialingCode());
        client.put("country_iso", Utils.getMyCountryISO());
        client.put("mcc_mnc", Utils.getMyNetworkOperatorName());
        client.put("data_retention_enabled", true);
        return client;
    }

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
        return vn.shouldFetchBodyOverHttp2(phoneAuthJoinLanvodexPhoneReq)
                ? vn.fetchBodyOverHttp2(phoneAuthJoinLanvodexPhoneReq)
                : vn.buildSpdyCall(phoneAuthJoinLanvodexPhoneReq).execute();
    }

    /**
     * True means the 402 was absorbed: handed to the refresher or rescheduled. False, including
     * when the hook throws, lets the caller take the normal start-session-failed path.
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
                    // The retry delay from the outcome is in seconds.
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

    static JSONObject redactedAuthLogCopy(JSONObject source) {
        if (source == null) return null;
        try {
            // Copying through toString() leaves the caller's object untouched. Only top-level keys
            // are masked, so a listed key inside a nested object is logged as is. If the copy
            // can't be parsed, an empty object is logged instead of the raw data. A null source
            // gives null.
            JSONObject copy = new JSONObject(source.toString());
            for (String key : AUTH_LOG_REDACTED_KEYS) {
                if (copy.has(key)) copy.put(key, "[redacted]");
            }
            return copy;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
