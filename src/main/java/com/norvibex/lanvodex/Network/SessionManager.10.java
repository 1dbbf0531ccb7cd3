package com.norvibex.lanvodex.Network;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;
import com.squareup.okhttp.Response;

import j$.util.concurrent.ConcurrentHashMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SessionManager implements NativeMessageObserver, SessionManagerInterface, RequestDispatcher.Dispatcher, SessionManagerJobSchedulerInterface, PhoneSessionMachine {
    static final RVLog logger = new RVLog("SessionManager");

    private static final long RESCUE_STALE_JOIN_MS = 30_000L;
    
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
        return pauseRequested && state != 2;
    }

    private volatile static SessionManager instance; //singleton

    // ============================================================
    // Session state machine
    // ============================================================

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionManagerEvent {}

    @Retention(RetentionPolicy.SOURCE)
    @interface SessionState {}

    enum StreamHealthOutcome {
        NOT_OURS,
        HANDLED,
        REJOINED
    }

    // ============================================================
    // State
    // ============================================================

    private volatile int sessionState = 0;
    private int highestSeqnoAcked;

    private Map<String, RateLimitedRequestSet> pausedRequests;
    {
        pausedRequests = new ConcurrentHashMap<>();
    }
    volatile SessionManagerRequest.JoinLanvodexRequest joinLanvodexGUIRequest = null;

    private final AtomicLong dropboxSequenceNumber = new AtomicLong(0);

    private volatile boolean pauseMessageFetchRequests = false;

    // ============================================================
    // Reconnect hold
    //
    // While message fetches are paused, a request waits on this gate,
    // up to a remotely configured cap, until the session is back.
    // ============================================================

    private final ReconnectHoldGate reconnectHoldGate = new ReconnectHoldGate();

    private String makeFacebookStartSessionPostArgs(String sessionArgs) {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        try {
            JSONObject object = new JSONObject();
            baseStartSessionPackage(object, sessionArgs);
            object.put("credential_flavor", "facebook");

            // A pending GUI join takes precedence over the stored token.
            if (joinLanvodexGUIRequest != null) {
                // a forced signup is only requested once
                if (joinLanvodexGUIRequest.forceFacebookSignup) {
                    // Cleared before the body is built, so a retry or later start-session build
                    // never sends force_create again.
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

    private String makeEmailStartSessionPostArgs(String sessionArgs) {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        try {
            JSONObject object = new JSONObject();
            baseStartSessionPackage(object, sessionArgs);
            object.put("auth_version", "3");
            object.put("credential_flavor", "lanvodex");

            String email;
            String password;
            // Credentials typed into the join request take precedence over the stored ones.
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
        // Overwrites the counter outright; it does not keep the larger of the old and new values.
        this.dropboxSequenceNumber.set(dropboxSequenceNumber);
    }


    /**
     * Sends read receipts for the given message ids of a thread.
     * Failures are logged, not thrown.
     *
     * @param threadId
     * @param messageIdArray
     */
    public void sendReadReceipts(String threadId, JSONArray messageIdArray) {
        // An empty thread id or an empty or null id array sends nothing.
        if(StringUtils.isEmpty(threadId) || messageIdArray == null || messageIdArray.length() == 0)
            return;

        try {
            JSONObject object = new JSONObject();

            object.put("thread_id", threadId);
            // Wall-clock milliseconds, taken when the receipt is built rather than when it is
            // sent.
            object.put("create_time", System.currentTimeMillis());
            object.put("message_ids", messageIdArray);

            SessionManagerRequest request = new SessionManagerRequest();

            request.setPostBody(object.toString());
            request.setEndpoint("3/cs/consume_messages");

            request(request);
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

    @Override
    public Response getResponse(@NonNull SessionManagerRequest request) {
        return this.getResponseBase(request, true, true);
    }

    @Override
    public Response getResponseWithoutSessionKey(@NonNull SessionManagerRequest request, boolean isGetMessageResponseFromSession) {
        return this.getResponseBase(request, true, false);
    }

    /**
     * Because blocking call, should not run on the main thread.
     */
    @Override
    public Response getResponse(@NonNull SessionManagerRequest request, boolean preferHttp2) {
        return this.getResponseBase(request, true, true);
    }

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
                // A cap of zero or less turns holding off, and without a network the session
                // cannot come back, so the request is dropped at once and the caller gets null
                // rather than an exception.
                if (holdCapMs <= 0L || !ConnectivityListener.getInstance().hasNetwork()) {
                    return null;
                }
                long startedAtMs = SystemClock.elapsedRealtime();
                // Blocks the calling thread for up to holdCapMs; false means the cap ran out while
                // still reconnecting.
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
            // The HTTP/2 body fetch returns its own result and skips both call builders below.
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
            // sneakyThrow never returns; the throw is there only for the compiler, and the
            // original throwable reaches the caller unwrapped.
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
        // Both ends are inclusive: 400 and 503 count, 399 and 504 do not.
        return code >= 400 &&
                code <= 503;
    }

    public void forcePhoneJoin402ForDebug() {}

    public static class RequestResult {
        public final boolean success;
        public String error;
        public int code;

        public RequestResult(boolean success, String error, int code) {
            this.success = success;
            this.error = error;
            this.code = code;
        }
    }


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

        AckUpdatesTask(String sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
            // Wall-clock time at construction; run() measures queueing delay against it.
            this.scheduledAt = System.currentTimeMillis();
        }

        @Override
        public void run() {
            // An empty sequence number sends no ack.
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

            SessionManagerRequest request = new SessionManagerRequest();

            request.setEndpoint("/2/ack_updates");
            request.setRetryLimit(11);
            request.addQueryArg("Rv_session_key", "");
            request.addQueryArg("since_id", sequenceNumber);
            // The submit time is when the task ran, not when it was scheduled.
            request.setSubmitTime(executionTime);

            // Relies on the singleton instance already being set; a task run before then fails
            // here.
            instance.request(request);
        }
    }

    /**
     * A set, so adding a request that equals one already held keeps a single entry.
     */
    private static class RateLimitedRequestSet {
        Set<SessionManagerRequest> pausedRequests;
        RateLimitedRequestSet(SessionManagerRequest request) {
            pausedRequests = new HashSet<>();
            pausedRequests.add(request);
            // Fixed at creation; addToSet does not refresh it, so it marks when the first request
            // in the set arrived.
            lastRequestSentTime = System.currentTimeMillis();
        }
        public void addToSet(SessionManagerRequest request) {
            pausedRequests.add(request);
        }
        private final long lastRequestSentTime;
        public long getLastRequestSentTime() {
            return lastRequestSentTime;
        }
        public Set<SessionManagerRequest> getAllPausedRequests() {return pausedRequests;}
        public void removeRequest(SessionManagerRequest request) {
            pausedRequests.remove(request);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // With T inferred as RuntimeException at the call site, this cast has no runtime effect,
        // so checked exceptions pass through as they are.
        throw (T) t;
    }

}
