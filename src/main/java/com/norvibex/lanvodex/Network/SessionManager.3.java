package com.norvibex.lanvodex.Network;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.Analytics.H2Telemetry;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.Network.http2.UpdatesStreamHealthPolicy;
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
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.norvibex.lanvodex.contacts.SyncController;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements NativeMessageObserver, SessionManagerInterface,
                                        RequestDispatcher.Dispatcher,
                                        SessionManagerJobSchedulerInterface, PhoneSessionMachine
{
    private static volatile SessionManager instance;
    static final RVLog logger = new RVLog("SessionManager");

    static ScheduledExecutorService executor = Utils.createExecutor("SessionManager") ;
    private LanvodexApplicationInterface lanvodexApplication;
    private MessageControllerInterface messageController;
    private StorageInterface storageManager;
    private DownloadManagerInterface imageDownloadManager;
    private DownloadManagerInterface downloadManager;
    private DropboxInterface dropbox;
    private LocalizeStringsInterface localizeString;
    PreferencesCache prefs;
    private volatile int sessionState = 0;
    private volatile int prevSessionState = 0;
    private volatile int lastSessionStateEvent = -1;
    private int joinLanvodexFailures;
    volatile ScheduledFuture<?> joinLanvodexRenewTask;
    volatile SessionManagerRequest joinLanvodexRequest;
    volatile SessionManagerRequest.JoinLanvodexRequest joinLanvodexGUIRequest = null;
    private volatile String secureHomeRouterHost;
    private volatile String secureHomeRouterPort;
    private volatile String secureHomeRouterIP;
    private JSONArray randomRouters;
    private int randomRoutersIndex;
    private volatile long renewSessionBackoffTime = -1;
    private volatile int lastRxUpdatesSeqNo;
    private int highestSeqnoAcked;
    private volatile String userId;

    private int sessionTailOffPeriod = 0;
    private boolean shutdownAfterTailOff;

    private volatile UpdatesStreamHealthPolicy streamHealth = new UpdatesStreamHealthPolicy(SystemClock::elapsedRealtime);
    private volatile long joinLanvodexDispatchedAtMs = 0L;
    private volatile String lastHttp2TimelineFetchKey = null;
    private volatile int http2OffsetsFetchAttempts = 0;
    private Handler dispatchQueueHandler;

    /**
     * Parses the lanvodex authentication result and saves items of interest to cache
     * @param request
     * @param dictionary
     */
    void parseAuthResults(SessionManagerRequest request, JSONObject dictionary)
    {
        final SessionManagerRequest      currentRequest = request;

        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                cancelJoinLanvodexWatchdog();
            }
        });

        boolean sessionReuse = false;
        if (dictionary.has("op") && dictionary.optString("op").equals("start_session_reuse"))
        {
            sessionReuse = true;
        }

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

        JSONObject homeRouterDict = dictionary.optJSONObject("home_router");
        secureHomeRouterHost = homeRouterDict.optString("address");
        secureHomeRouterPort = homeRouterDict.optString("port");
        secureHomeRouterIP = homeRouterDict.optString("router_ip");

        prefs.write("last_secure_login_host_name", secureHomeRouterHost);
        prefs.write("last_secure_login_port", secureHomeRouterPort);
        prefs.write("last_secure_login_ip", secureHomeRouterIP);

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

        String sessionKey = dictionary.optString("Rv_session_key");
        setSessionKey(sessionKey);

        joinLanvodexFailures = 0;

        userId = dictionary.optString("user_id");

        ErrorReporter.setUserId(userId);
        LanvodexApplication.updateSentryUserContext(userId);
        if(StringUtils.isEmpty(userId)){
            setSessionKey("");
        }

        setLogInResult(true);

        // save the user id and auth params in the DB
        messageController.saveAuthParamsInDB(userId, true);

        prefs.write("norvibex_user_id", userId);
        prefs.write("user_id", userId);
        try {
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

        if(sessionReuse)
        {
            boolean sentTimeline = dictionary.optBoolean("sent_timeline");
            if(!sentTimeline){
                if( Debug.SessionManager.logLevel <= 4 ) {
                    logger.warn("Server not going to send a timeline..");
                }
                MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_ALL_UNCHANGED, true);
            }

            fetchTimelineOverHttp2IfNeeded(currentRequest, dictionary);

            if(joinLanvodexRequest != null){
                joinLanvodexRequest.setStatus(1010);
            }
            handleSessionManagerEvent(7);
            LanvodexApplication.getInstance().getFeatureManager().processFeatureFlags(dictionary.optJSONObject("feature_flags"));
            return;
        }

        //Reset seq numbers
        lastRxUpdatesSeqNo = 0;
        highestSeqnoAcked  = 0;
        lastHttp2TimelineFetchKey = null;

        JSONArray rrArray = dictionary.optJSONArray("random_routers");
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
            joinLanvodexGUIRequest.joinLanvodexRequestDelegate.didSucceedWithStatusCode(currentRequest, 0, dictionary.toString());
            joinLanvodexGUIRequest = null;
        }

        prefs.write("login_method", currentRequest.getLoginMethod());

        if(joinLanvodexRequest != null){
            joinLanvodexRequest.setStatus(1010);
        }
        // This marks a full successful login.
        handleSessionManagerEvent(13);
        LanvodexApplication.getInstance().getFeatureManager().processFeatureFlags(dictionary.optJSONObject("feature_flags"));
    }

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
        return joinLanvodexRequest != null && joinLanvodexRequest.getStatus() == 1009;
    }

    private void cancelJoinLanvodexTask(int event)
    {
        if ( joinLanvodexRenewTask != null ) {
            joinLanvodexRenewTask.cancel(false);
            joinLanvodexRenewTask.isCancelled();
            joinLanvodexRenewTask = null;  // Clear stale reference after cancel
        }
    }

    private void onJoinedLanvodexNetwork()
    {
        try {
            setConnectivityString();
            dispatchQueueHandler.sendMessage(getDispatchMessage(7001));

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
                            case 0:
                                handleOfflineState(ev);
                                break;
                            case 1:
                                handleConnectingState(ev);
                                break;
                            case 2:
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
        switch (inEv) {
            case 1:
                // Don't start the session unless we actually have network
                if (!ConnectivityListener.getInstance().hasNetwork()) {
                    break;
                }
                // fallthrough
            case 0:
            case 3:
            case 5:
            case 9:
                if (hasLoginCredentials() || (joinLanvodexGUIRequest != null)) {
                    logger.info("Attempting to start session, login creds="+hasLoginCredentials()+" delegate="+joinLanvodexGUIRequest);
                    switchSessionState(1, inEv);
                    renewSessionBackoffTime = 0;
                    cancelJoinLanvodexTask(inEv);
                    joinOrRejoinLanvodexNetwork(inEv);
                }
                break;
            case 6:
            case 11:
                checkConnectionHealthInternal(inEv);
                break;
            case 7:
            case 16:
                switchSessionState(1, inEv);
                break;
            case 8:
                if (ConnectivityListener.getInstance().hasNetwork()
                        && (hasLoginCredentials() || joinLanvodexGUIRequest != null)) {
                    logger.info("EV_SESSION_EXPIRED in OFFLINE with network available, attempting reconnection");
                    switchSessionState(1, inEv);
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
        switch (inEv) {
            case 0:
                setConnectivityString();
                checkConnectionHealthInternal(inEv);
                break;
            case 1:
                // Check actual network state instead of trusting the event alone.
                if (!ConnectivityListener.getInstance().hasNetwork()) {
                    logger.info("EV_CONNECTIVITY_DISCONNECTED in CONNECTING: network truly gone, transitioning to OFFLINE");
                    if (joinLanvodexGUIRequest != null) {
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
            case 4:
                if (Debug.SessionManager.logLevel <= 8) {
                    logger.error("Session Start failed , Does not have a valid session -> Transistioning to Offline State ");
                }
                // We don't have a valid session, go to offline
                handleConnectivityLoss(inEv);
                break;
            case 5:
            case 11:
                checkConnectionHealthInternal(inEv);
                break;
            case 7:
            case 16:
                //Connection manager opened a valid session, transition to valid
                if ( Debug.SessionManager.logLevel <= 2 ) {
                    logger.info("SessionManager has a valid session Transistioning to ONLINE state ");
                }
                resetJoinLanvodexBackoff();
                streamHealth.onSessionJoined();
                H2Telemetry.setTransportUserProperty(RVNetClient.getInstance().isHttp2SessionActive());
                switchSessionState(2, inEv);
                onJoinedLanvodexNetwork();
                setPauseMessageFetchRequests(false);
                break;
            case 8:
            case 9:
            case 13:
                // Skip if a join is already scheduled or executing
                if (( joinLanvodexRenewTask != null && joinLanvodexRenewTask.getDelay(TimeUnit.MILLISECONDS) >= 0 )
                        || (joinLanvodexRequest != null && joinLanvodexRequest.getStatus() == 1009 )) {
                    break;
                }

                if (prevSessionState != sessionState) {
                    // The state just changed, so pause all requests.
                    pauseAllRequests();
                }

                cancelJoinLanvodexTask(inEv);

                RVNetClient.getInstance().disconnectFromLanvodex("EV_SESSION_EXPIRED");

                joinOrRejoinLanvodexNetwork(inEv);
                break;
            case 12:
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
                    switchSessionState(0, inEv);
                }
                break;
            default:
                if (Debug.SessionManager.logLevel <= 2) {
                    logger.info("Ignored state/event: " + toStateString(sessionState) + " / " + toEventString(inEv));
                }
                break;
        }
    }

    private Runnable onEntryToNoConnectivityMode = new Runnable() {
        @Override
        public void run() {
            setConnectivityString();
        }
    };

}
