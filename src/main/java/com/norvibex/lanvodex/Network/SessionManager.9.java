package com.norvibex.lanvodex.Network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexApplicationInterface;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.LocalizeStringsInterface;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.login.SSOUtils;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements
        NativeMessageObserver,
        SessionManagerInterface,
        RequestDispatcher.Dispatcher,
        SessionManagerJobSchedulerInterface,
        PhoneSessionMachine {

    static final RVLog logger = new RVLog("SessionManager");
    private volatile int sessionState = 0;
    private int sessionTailOffPeriod = 0;
    private boolean shutdownAfterTailOff;

    /**
     * Maps each endpoint to a map of identifier to a point in time. Only endpoints that already
     * have an inner map are tracked, because updateNegativeCache never creates one.
     */
    private Map<String,Map<String,Long>> negativeCache = new ConcurrentHashMap<String,Map<String,Long>>();
    private Map<String, RateLimitedRequestSet> pausedRequests = new ConcurrentHashMap<>();

    private LanvodexApplicationInterface lanvodexApplication;
    private DropboxInterface dropbox;
    private LocalizeStringsInterface localizeString;
    PreferencesCache prefs;

    volatile SessionManagerRequest.JoinLanvodexRequest joinLanvodexGUIRequest = null;
    volatile SessionManagerRequest joinLanvodexRequest;
    /**
     * Holds -1 while no join backoff is running. advanceJoinLanvodexBackoff treats -1 as the start of
     * a new backoff.
     */
    private volatile long renewSessionBackoffTime = -1;
    private volatile String lastWakeupEvent = "process_load";

    private volatile String secureHomeRouterIP;
    private volatile String secureHomeRouterHost;
    private volatile String secureHomeRouterPort;

    private JSONArray randomRouters;
    private int randomRoutersIndex;
    private int joinLanvodexFailures;

    private static class RateLimitedRequestSet{
        Set<SessionManagerRequest> pausedRequests;

        private final long lastRequestSentTime;

        RateLimitedRequestSet(SessionManagerRequest request) {
            this.pausedRequests = new HashSet<>();
            this.pausedRequests.add(request);

            // Set once, when the first request for the endpoint is paused. Later additions to the
            // set do not change it.
            this.lastRequestSentTime = System.currentTimeMillis();
        }

        public void addToSet(SessionManagerRequest request){
            pausedRequests.add(request);
        }

        public long getLastRequestSentTime() {
            return lastRequestSentTime;
        }

        public Set<SessionManagerRequest> getAllPausedRequests(){
            return pausedRequests;
        }

        public void removeRequest(SessionManagerRequest request){
            pausedRequests.remove(request);
        }
    }

    private void retryPostMessageAfterThreadDetails(@NonNull final SessionManagerRequest request, boolean waitabit)
    {
        // A one-element array, so the anonymous Runnable can read the delay. A true waitabit means
        // 60000 ms, one minute.
        final int[] retryafter = {waitabit ? 60000 : 0};
        // Persisted requests are reissued through the dropbox, or rescheduled as a job when there
        // is no dropbox. Other requests are queued again with status 1004.
        if (request.isPersisted()) {
            request.setRetryInterval(retryafter[0]);
            if (dropbox != null) {
                LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
                    @Override
                    public void run() {
                        if (retryafter[0] > 0) {
                            try {
                                // The sleep runs on the background executor, so the caller's
                                // thread is not delayed.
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

    private void handleAckTimelineFailure(SessionManagerRequest request, String postBody, int status)
    {
        // While sessionState is 0 or 1, the request is kept whatever the status.
        if (sessionState == 0 || sessionState == 1)
        {
            request.setCancelled(false);
            return;
        }

        switch (status)
        {
            case -13:
            case -9:
            case -7:
            case -5:
            case -2:
            case 402:
                request.setCancelled(false);
                break;

            // A server error keeps the request. A 60 s retry is applied unless the server already
            // gave a retry-after value.
            case 500:
            case 503:
                if (request.getRetryAfter() == 0)
                {
                    request.setRetryAfter(60000);
                }
                request.setCancelled(false);
                break;

            // Any other status cancels the request and marks it 1011.
            default:
                request.setCancelled(true);
                request.setStatus(1011);
                break;
        }
    }
    private void handleUnknownFailures(SessionManagerRequest request, int status)
    {
        int retryLimit = request.getRetryLimit();
        // A request marked don't-retry is finalized at once, even when it still has retries left.
        // A retryLimit of zero or less also finalizes on the first failure.
        if (request.getDontRetry())
        {
            finalizeAndDispatchNext(request);
        }
        else if (retryLimit > 0)
        {
            // Attempts are counted from 1. With retryLimit 3, attempts 1 to 4 are retried and
            // attempt 5 is finalized.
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
                    // The clone, not the original, is queued again with a 2000 ms delay.
                    // dispatchNext runs whether or not the clone succeeded.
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

            // Returns true whenever the endpoint has a map, whether or not an entry was actually
            // removed.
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

                // The key is the user IDs joined with commas in payload order, so ["a","b"] gives
                // "a,b". The same IDs in another order make a different key.
                key = String.join(",", ProfilesController.getUserIdsFromPayload(request.getPostBody()));
            }


            // Only public profiles and get_body requests for profile images are checked against the cache
                if ((("get_body".equals(endpoint) && isProfileImage(key)) || "/profiles/public/1".equals(endpoint))
                        && !key.isEmpty()) {
                // The request may go ahead if it was created after the blocked time
                Long timeToWaitBeforeResend = subscribedTopicsMap.get(key);

                if (timeToWaitBeforeResend != null) {
                    // A request created after the stored time clears the entry and passes. One
                    // created at or before that time stays blocked.
                    if (inceptionTime > timeToWaitBeforeResend) {
                        // make this request pass through
                        subscribedTopicsMap.remove(key);
                        return true;
                    }
                    return false;
                }
            }
        }

        // Requests with no matching entry, and endpoints other than these two, always pass.
        return passThroughNegativeCache;
    }

    private boolean isProfileImage(String filename) {
        // A name counts as a profile image only if it starts with "profile_picture_". Empty or
        // null names never do.
        return !TextUtils.isEmpty(filename) && filename.startsWith("profile_picture_");
    }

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
                    // Other get_body keys are blanked, so the check below stores nothing for them.
                    key = "";  // only profile images are cached
                }

            }else if("/profiles/public/1".equals(endpoint)){
                key = String.join(",", ProfilesController.getUserIdsFromPayload(request.getPostBody()));
            }

            logger.info("added in blocked DS. endpoint=" + request.getEndpoint() + " identifier=" + key + " timetoupdate=" + waitTime);
            if(key != null && !key.isEmpty()) {
                // The stored value is compared with request inception times in
                // canRequestPassThroughNegativeCache, so it must be on the same clock.
                subscribedTopicsMap.put(key, waitTime);
            }
        }
    }

    // ****************** Request Rate Limit Batching ******************

    private void addRequestToPausedList(String endpoint, SessionManagerRequest request){
        RateLimitedRequestSet rateLimitedRequestSet = pausedRequests.get(endpoint);
        if(rateLimitedRequestSet == null){
            // The constructor already adds the request, so the add below it is a no-op for this
            // request because the collection is a HashSet.
            rateLimitedRequestSet = new RateLimitedRequestSet(request);
            pausedRequests.put(endpoint, rateLimitedRequestSet);
        }

        rateLimitedRequestSet.addToSet(request);
    }

    private Set<SessionManagerRequest> getFromPausedList(String endpoint){

        // Removing the whole set means later calls for this endpoint return null until a request
        // is paused again.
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

    private long getLastRequestSentTimeForEndpoint(String endpoint){
        RateLimitedRequestSet rateLimitedRequestSet = pausedRequests.get(endpoint);

        if(rateLimitedRequestSet != null)
            return rateLimitedRequestSet.getLastRequestSentTime();

        // 0 means nothing is paused for this endpoint.
        return 0;
    }

    // ****************** End Request Rate Limit Batching ******************

    private void handleJoinLanvodexFailure(SessionManagerRequest request, String postBody, int status)
    {
        SessionManagerRequest jvRequest  = joinLanvodexRequest;

        if (jvRequest != null) {
            // The current join request is marked 1008 before the ID check, so a stale response
            // still marks it.
            jvRequest.setStatus(1008);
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
                    // The body may carry "error", "button_url" and "rv_key". Without an "error"
                    // field, the raw body itself is used as the message.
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

                    // A waiting GUI request gets the error and is cleared. Without one, an upgrade
                    // URL or an rv_key of "true" is broadcast instead.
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

                    handleSessionManagerEvent(4);
                }
                catch (Exception e)
                {
                    logger.error("Not JSON on start session error..." + request.toString() + " " + UtilsTrace.toStackTrace(e));
                    ErrorReporter.report(e);
                    handleSessionManagerEvent(4);
                }
                // Returns here, so the GUI notice at the end of the method is never sent for 400,
                // 401 or 403.
                return;

            case 503:

                // A 503 that arrives in the background while sessionState is 0 leaves everything
                // as it is.
                if (!lanvodexApplication.isInForeground() && sessionState == 0) {
                    if (Debug.SessionManager.logLevel <= 4) {
                        logger.warn("Not trying a new session yet because we're in the background " + lanvodexApplication.isInForeground() + " state=" + toStateString(sessionState));
                    }
                    return;
                }

                // The server's retry-after value, or 60000 ms, is used directly here, without the
                // jittered backoff.
                if(request.getRetryAfter() != 0)
                {
                    renewSessionBackoffTime = request.getRetryAfter();
                }
                else
                {
                    renewSessionBackoffTime = 60000;
                }

                handleSessionManagerEvent(8);
                return;

            case -13:
            case -9:
            case -7:
            case -5:
            case -2: {   // Could not connect/socket issue
                // This counter is not reset here, so once it reaches 8, every later socket failure
                // moves on to another router.
                joinLanvodexFailures++;

                logger.error("Socket issue: num joinLanvodexFailures=" + joinLanvodexFailures + ", max = " + 8);

                // switch to fallback randomRouters here if we've reached threshold number of failures
                // and the dns_lookup preference is set
                if (joinLanvodexFailures >= 8 &&
                    prefs.readBoolean("dns_lookup", Preferences.DEFAULT_DNS_LOOKUP)) {
                    if (this.randomRouters != null) {
                        String r = randomRouters.optString(randomRoutersIndex++);
                        if (r != null) {
                            if (Debug.SessionManager.logLevel <= 4) {
                                logger.warn("Switching to random router=" + r + " index=" + randomRoutersIndex + " routers=" + randomRouters);
                            }
                            this.secureHomeRouterIP = r;
                        }
                        // When the index wraps to 0, the host is read from preferences again, the
                        // port is set to 443 and the IP override is cleared.
                        if (randomRoutersIndex == randomRouters.length()) {
                            randomRoutersIndex = 0;
                            // last router was attempted, switch back to original router
                            secureHomeRouterHost = prefs.read("lanvodex_host_name", lanvodexApplication.getString(localizeString.getDefaultHostString()));
                            secureHomeRouterPort = "443";
                            this.secureHomeRouterIP = null;
                            if (Debug.SessionManager.logLevel <= 4) {
                                logger.warn("Switching back to original router " + secureHomeRouterHost);
                            }
                        }
                    }
                }
            }

            // Still part of the socket-error case: the backoff advances after any router switch.
            advanceJoinLanvodexBackoff(12);
            handleSessionManagerEvent(12);
            break;

            case 402:
                // A true result means the phone flow has taken over the 402, so no session event
                // is raised.
                if (handlePhoneJoin402()) {
                    return;
                }
                handleSessionManagerEvent(4);
                break;
            default: // Unknown issue
            {
                logger.error("Unknown error on JV " + status);
                ErrorReporter.log("JV f " + status);
                advanceJoinLanvodexBackoff(12);
                handleSessionManagerEvent(12);
            }
        }

        // Reached only for socket errors, an unhandled 402 and unknown statuses. Stored login
        // credentials are cleared before the waiter is told.
        if (joinLanvodexGUIRequest != null)
        {
            // If someone is waiting for this, notify them too.
            clearLoginCredentials();
            joinLanvodexGUIRequest.joinLanvodexRequestDelegate.didFailWithError(request, lanvodexApplication.getString(localizeString.getCouldNotConnectToServerString()), status);
            joinLanvodexGUIRequest = null;
        }
    }

    private void advanceJoinLanvodexBackoff(int status)
    {
        // A value of -1 or 0, or status 8, restarts the backoff at 1000 ms. Otherwise the value
        // doubles until it reaches 32000.
        if(renewSessionBackoffTime == -1 || 8 == status || renewSessionBackoffTime == 0)
        {
            renewSessionBackoffTime = 1000;
        }
        else if(renewSessionBackoffTime < 32000)
        {
            renewSessionBackoffTime *= 2;
        }

        int randomInt = (int) (renewSessionBackoffTime >> 1);

        if(randomInt <= 0)
            randomInt = 2000;

        int randomNumber = new Random().nextInt(randomInt);

        // Up to 64000 this keeps three quarters of the value and adds a random amount below half
        // of it. Starting from 1000, that gives 750 plus 0 to 499, so 750 to 1249 ms.
        if(renewSessionBackoffTime <= 64000)
            renewSessionBackoffTime = renewSessionBackoffTime - (renewSessionBackoffTime >> 2) + randomNumber;
        else
            renewSessionBackoffTime += randomNumber;

    }

    private void resetJoinLanvodexBackoff()
    {
        renewSessionBackoffTime = -1;
    }

    @Override
    public void forceRenewSession() {
        stopSession(true);
    }


    @Override
    public void setUpdatesChannelTTLBg(int tailOff) {
        sessionTailOffPeriod = tailOff;
        // A tailOff of 0 turns off shutdown after tail-off.
        shutdownAfterTailOff = (tailOff != 0);
    }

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
        // The hash identifies this SessionManager instance in the start-session request.
        jsonQuery.put("smhc", Integer.toString(this.hashCode()));
        jsonQuery.put("lastEvent", lastWakeupEvent);


        JSONObject passThru = new JSONObject();
        // Each field has its own try, so one failed put does not drop the fields after it. Any
        // other exception, including from the dropbox, is reported, and the package keeps whatever
        // fields were already set.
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

            // is_pro is sent only when no GUI join request is waiting.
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
                    // The IDs of resumable messages are sent so the server can return their
                    // offsets. Audio uploads stay paused while any such IDs exist.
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
            // A waiting GUI request supplies the SSO query string. Otherwise the stored token is
            // used, and a missing preference is sent as "".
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
            // Callers receive null whenever building the arguments fails.
            return null;
        }
        return jsonQuery.toString();
    }

    // Start-session arguments for Okta SSO
    private String makeOktaSSOStartSessionPostArgs(String fcmToken, String ssoToken)
    {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        JSONObject jsonQuery;

        try
        {
            jsonQuery = new JSONObject();
            baseStartSessionPackage(jsonQuery, fcmToken);

            jsonQuery.put("credential_flavor", "sso");
            // A waiting GUI request supplies both the access token and the business ID. Otherwise
            // the ssoToken argument and the stored business ID are used.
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
            // Returns null on any failure, the same as the SSO variant.
            return null;
        }
        return jsonQuery.toString();
    }
}
