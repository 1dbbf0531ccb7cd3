package com.norvibex.lanvodex.Network;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.Network.NetworkUpload.UploadService;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionSupport;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;

public class SessionManager implements NativeMessageObserver,
        SessionManagerInterface,
        RequestDispatcher.Dispatcher,
        SessionManagerJobSchedulerInterface,
        PhoneSessionMachine {

    static final RVLog logger = new RVLog("SessionManager");

    private static volatile SessionManager instance = null;
    PreferencesCache prefs;

    static ScheduledExecutorService executor = Utils.createExecutor("SessionManager");

    volatile String sessionKey = "";
    private volatile String userId;

    private final PhoneSessionSupport phoneSessionSupport = new PhoneSessionSupport();

    private volatile int sessionState = 0;
    private volatile int prevSessionState = 0;
    private volatile int lastSessionStateEvent = -1;
    volatile ScheduledFuture<?> joinLanvodexRenewTask;
    volatile SessionManagerRequest joinLanvodexRequest;

    private Map<String, Map<String, Long>> negativeCache = new ConcurrentHashMap<>();

    private volatile RequestDispatcher requestDispatcher;

    private Handler dispatchQueueHandler;

    private volatile boolean sessionRunning = false;

    private volatile ScheduledFuture<?> joinLanvodexWatchdogTask = null;

    /**
     * Highest since_id actually sent to /2/ack_updates; it is compared against lastRxUpdatesSeqNo
     * in dispatchRequest.
     */
    private int highestSeqnoAcked;

    private volatile int lastRxUpdatesSeqNo;

    public void setHostname(String hostname) {
        this.secureHomeRouterHost = hostname;
    }

    private volatile String secureHomeRouterHost;

    private volatile String secureHomeRouterIP;

    private volatile String secureHomeRouterPort;

    /**
     * Keyed by SessionManagerRequest.generateHash(), so requests with equal hashes share one
     * entry.
     */
    private ConcurrentHashMap<Integer, SessionManagerRequest> inflightRequestMap = new ConcurrentHashMap<>();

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

    private void setSessionKey(@NonNull String key) {
        // Skipping unchanged keys avoids rewriting the "last_session_key" preference on every
        // call.
        if(key.equals(sessionKey))
            return;
        prefs.write("last_session_key", key);
        sessionKey = key;
    }

    private volatile long renewSessionBackoffTime = -1;

    private DropboxInterface dropbox;
    private DownloadManagerInterface downloadManager;
    private DownloadManagerInterface imageDownloadManager;
    private MessageControllerInterface messageController;

    private Set<String> allowedOfflineEndpoints = new HashSet<>();

    @Override
    public String getUserId() {
        // Null or empty both come back as "", so callers never get null here.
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
        // False for an empty argument or a null userId. Otherwise the match ignores case.
        return (!StringUtils.isEmpty(other)) && (userId != null) && userId.equalsIgnoreCase(other);
    }

    /**
     * This is not a pure query: a non-empty session key also sets sessionRunning to true. Both
     * shouldEnqueueRequest and dispatchRequest trigger this.
     */
    public boolean hasValidSession(){
        if(sessionKey.isEmpty()){
            return false;
        }
        sessionRunning = true;
        return true;
    }

    private long getFinalJoinLanvodexWatchdogTimeout(){
        final long defaultTimeout = 60000;
        final long watchdogTimeout;

        FirebaseRemoteConfigManager config = FirebaseRemoteConfigManager.INSTANCE;
        // A remote value is used only when it exceeds the 60000 ms floor: remote 45000 gives
        // 60000, remote 90000 gives 90000, and the ignore flag always gives 60000.
        if (config.ignoreJoinLanvodexWatchdogTimeout() || (config.getJoinLanvodexWatchdogTimeout() <= defaultTimeout)) {
            watchdogTimeout = defaultTimeout;
        } else {
            watchdogTimeout = config.getJoinLanvodexWatchdogTimeout();
        }
        return watchdogTimeout;
    }

    private void startJoinLanvodexWatchdog() {
        // Cancelling first keeps at most one watchdog referenced at a time.
        cancelJoinLanvodexWatchdog();

        final long watchdogTimeout = getFinalJoinLanvodexWatchdogTimeout();
        joinLanvodexWatchdogTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                if(Debug.SessionManager.logLevel <= 8){
                    logger.error("Error: Watchdog timer has expired - stuck joinLanvodex - refreshing session");
                }
                // The backoff is reset before event 8 is raised, so handling of that event reads
                // 0.
                renewSessionBackoffTime = 0;
                LanvodexMetrics.addMetrics(
                    new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "join_lanvodex_timeout", 1));
                handleSessionManagerEvent(8);
            }
        }, watchdogTimeout, TimeUnit.MILLISECONDS);
    }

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


    public void sendUpdateUserActivity(String messageId, String event, String timestamp) {
        final SessionManagerRequest updateRequest = new SessionManagerRequest();
        // Only the presence of the Rv_session_key key matters: dispatch checks containsKey, so the
        // empty value still marks the request as needing a session.
        updateRequest.addQueryArg("Rv_session_key", "");
        updateRequest.setEndpoint("update_user_activity");
        updateRequest.setDontRetry(true);
        updateRequest.addQueryArg("user_id", getUserId());
        updateRequest.addQueryArg("timestamp", timestamp);
        updateRequest.addQueryArg("event", event);
        updateRequest.addQueryArg("message_id", messageId);
        updateRequest.setEphemeral(true);
        // Only in state 2 is the request sent right away on the executor; in any other state it
        // goes to the queued requests.
        if(sessionState == 2){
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

    @Override
    public boolean hasLoginCredentials() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if(prefs == null){
            logger.error("Empty prefs");
            return false;
        }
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
                boolean result = prefs.read("facebook_token", "sso_token").length() != 0;
                prefs.writeBoolean("successfull_login", result);
                return result;
            } else if ("facebook".equals(lastLoginMethod)) {
                boolean result = prefs.read("facebook_token", "").length() != 0;
                prefs.writeBoolean("successfull_login", result);
                return result;
            } else if ("email".equals(lastLoginMethod)) {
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

    public void setLogInResult(boolean result){
        if(prefs != null){
            prefs.writeBoolean("successfull_login", result);
        }
    }

    @Override
    public void clearLoginCredentials(){
        // All removals, the phone record clear and the login flag reset run inside
        // phoneSessionSupport's commit lock.
        phoneSessionSupport.runUnderCommitLock(this::clearLoginCredentialsLocked);
    }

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

    private boolean checkAndIfNotDuplicate(SessionManagerRequest dupe){
        int hash = dupe.generateHash();
        SessionManagerRequest original = inflightRequestMap.get(hash);
        return original != null;
    }


    private void dispatchJoinLanvodexRequest(SessionManagerRequest request) {
        // Only join_lanvodex endpoints are sent, and they skip every session-state, negative-cache
        // and queue check in dispatchRequest.
        if(isJoinLanvodexEndpoint(request.getEndpoint())){
            request.setStatus(1009);
            RVNetClient.getInstance().dispatchNetworkRequest(request);
        }
    }


    @Override
    public SessionManagerRequest request(SessionManagerRequest request) {
        // The submit time is stamped before any queueing; the ack delay warning in dispatchRequest
        // measures from here.
        request.setSubmitTime(System.currentTimeMillis());

        // Queueable endpoints are only posted to the dispatch handler; the returned request has
        // not been dispatched yet.
        if(isRequestQueueable(request.getEndpoint())){
            dispatchQueueHandler.sendMessage(getDispatchMessage(7003, request));
            return request;
        }
        return dispatchRequest(request);
    }


    public void sessionRequest(@NonNull SessionManagerRequest request) {
        // The ephemeral flag is also sent to the server as a query argument.
        if(request.isEphemeral()) {
            request.addQueryArg("ephemeral", "YES");
        }
        addSessionedQueryArgsToRequest(request);
        request(request);
    }

    public static void addSessionedQueryArgsToRequest(@NonNull SessionManagerRequest request) {
        // Adding Rv_session_key, even empty, makes dispatch require hasValidSession() before
        // sending.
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
        dispatchQueueHandler.sendMessage(getDispatchMessage(7005, bundle));
    }


    @Override
    public void cancelRequest(SessionManagerRequest request, boolean waitForCompletion) {
        //This is for endpoints which need to be removed by messageID
        String messageId = request.getMessageId();
        String endpoint = request.getEndpoint();
        cancelRequestByMessageId(endpoint, messageId, waitForCompletion);

        // The order here is: removal from the active queue is posted, the request is marked
        // cancelled, any network call is cancelled, then dropbox entries are removed. Waiting
        // comes last so it observes all of these.
        request.setCancelled(true);
        //now tell the netclient to cancel any requests that are happening
        RVNetClient.getInstance().cancelNetworkRequest(request);
        // now remove it from any dropboxes
        dropbox.removeFromDropbox(request);

        if(waitForCompletion){
            request.waitForCompletion();
        }
    }


    public void removeFromActiveQueue(SessionManagerRequest request, boolean markRequestAsCancelled) {
        Bundle bundle = new Bundle();
        bundle.putString("endpoint", request.getEndpoint());
        bundle.putString("message_id", request.getMessageId());
        // Queued status 2000 goes with the removal message; with markRequestAsCancelled false the
        // request stays usable for redispatch.
        bundle.putInt("queued_status", 2000);
        dispatchQueueHandler.sendMessage(getDispatchMessage(7005, bundle));
        if(markRequestAsCancelled){
            request.setCancelled(true);
        }
    }


    private void dumpQueues() {
        dispatchQueueHandler.sendMessage(getDispatchMessage(7006));
    }

    @Override
    public SessionManagerRequest dispatch(SessionManagerRequest request) {
        return dispatchRequest(request);
    }


    private void dispatchNext() {
        dispatchQueueHandler.sendMessage(getDispatchMessage(7007));
    }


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
        dispatchQueueHandler.sendMessage(getDispatchMessage(7008, request));
    }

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

    @Override
    public boolean shouldEnqueueRequest (final SessionManagerRequest requestedParam) {
        String path= requestedParam.getEndpoint();
        if ((sessionState == 0)
                && !allowedOfflineEndpoints.contains(path)
                || (!isJoinLanvodexEndpoint(path)
                && (sessionState == 1))) {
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

    @Override
    public SessionManagerRequest canPassNegativeCacheCheck(final SessionManagerRequest requested) {
        // Only endpoints present in negativeCache are checked. A failing request is cancelled with
        // status 1011, and the same object is returned.
        if(negativeCache.containsKey(requested.getEndpoint())) {
            if (!canRequestPassThroughNegativeCache(requested)) {
                requested.setStatus(1011);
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
        if ((sessionState == 0)
                && !allowedOfflineEndpoints.contains(path)
                || (!isJoinLanvodexEndpoint(path)
                && (sessionState == 1))) {
            if(Debug.SessionManager.logLevel <= 4) {
                logger.warn("We are OFFLINE or CONNECTING, come back later request=" + toDispatch);
            }
            enqueueRequest(toDispatch);
            toDispatch.setStatus(1004);
            return toDispatch;
        }

        if(toDispatch.isCancelled()){
            return toDispatch;
        }

        toDispatch = canPassNegativeCacheCheck(toDispatch);
        // Requests blocked by the negative cache end here with status 1011.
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
                // Status 1002 marks a request held back for lack of a session key, as opposed to
                // 1004 for offline or connecting.
                enqueueRequest(toDispatch);
                toDispatch.setStatus(1002);
                return toDispatch;
            }
        }
        // "2/cs/post_message_live" also starts with "2/cs/post_message", so live posts are held
        // back by canWeUploadAudio as well.
        if( isAudioRequest(toDispatch) ) {
            if(toDispatch.getEndpoint().startsWith("2/cs/post_message")) {
                if (!canWeUploadAudio()) {
                    if(Debug.SessionManager.logLevel <= 8){
                        logger.error("Cannot yet dispatch this request as we're waiting for offsets from the server.. " + toDispatch);
                    }
                    enqueueRequest(toDispatch);
                    return toDispatch;
                }
            }
            // set lower timeouts on live audio posts
            if(toDispatch.getEndpoint().equals("2/cs/post_message_live")) {
                toDispatch.setConnectionTimeout(15000);
                toDispatch.setSocketTimeout(27000);
            }
        }
        // a retried live post is sent as a regular post_message
        if(toDispatch.getEndpoint().equals("2/cs/post_message_live")) {
            if(toDispatch.getAttempt() > 1){
                if(Debug.SessionManager.logLevel <= 4){
                    logger.warn("Forcing to POST_MESSAGE as we are no longer recording for request=" + toDispatch);
                }
                toDispatch.setEndpoint("2/cs/post_message");
            }
        }

        //Make sure that we don't request an higher seq no
        if ("/2/ack_updates".equals(path)) {
            int requestId = Integer.parseInt(
                    (String)toDispatch.getQueryArgs().get("since_id"));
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

            // getSubmitTime is stamped in request(), so this delay includes time spent waiting in
            // the dispatch queue; warns above 10000 ms.
            long delay = System.currentTimeMillis() - toDispatch.getSubmitTime();
            if (delay > 1000 * 10) {
                logger.warn("ACK_DELAY: ACK dispatch delayed by " +
                        delay + "ms for seqno=" + requestId);
            }
        }
        // 1009 is set only here and in dispatchJoinLanvodexRequest, immediately before the handoff to
        // RVNetClient.
        toDispatch.setStatus(1009);
        RVNetClient.getInstance().dispatchNetworkRequest(toDispatch);

        return toDispatch;
    }


    private void pauseAllRequests(){
        //further message pushes are paused
        cancelJoinLanvodexWatchdog();
        // The watchdog is cancelled first so that no forced session refresh fires while everything
        // is paused.
        setPauseMessageFetchRequests(true);
        //pause download manager
        downloadManager.pausePrefetching();
        imageDownloadManager.pausePrefetching();

        UploadService.stopAllUploads();

        dispatchQueueHandler.sendMessage(getDispatchMessage(7002));

        cancelJoinLanvodexTask(-1);
    }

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
                // Paused requests are resent only once at least retry-1000 ms have passed since
                // the endpoint's last send; for example, with retry 5000 that is 4000 ms. Math.abs
                // makes a clock that moved backwards count as elapsed time.
                if(shouldBePausedRequests != null && (timeSinceLastSent >= retry-1000)){
                    //if we never clear, dispatch what we have:
                    for(SessionManagerRequest request: shouldBePausedRequests){
                        // After more than 10 attempts a request is cancelled with status 1011.
                        // Since 1011 is not below 1009, the check that follows skips it.
                        if(request.getAttempt() > 10){
                            request.setCancelled(true);
                            request.setStatus(1011);
                            removeRequestFromPausedRequestSet(endpoint, request);
                        }

                        // 1009 is the status set just before a request is handed to RVNetClient,
                        // so only requests not yet sent are redispatched.
                        if(request.getStatus() < 1009) {
                            instance.dispatchQueueHandler.sendMessage(
                                    getDispatchMessage(7009, request));
                        }
                    }
                    instance.dispatchQueueHandler.sendMessage(getDispatchMessage(7010));

                }
            }
        };

        logger.error("Got a 503, rate limit w/ retry=" + retry + " for request=" + request);
        request.setRetryFuture(executor.schedule(handle503, retry, TimeUnit.MILLISECONDS));
        // Other queued requests continue while this endpoint waits out the retry delay.
        dispatchNext();
    }

}
