package com.norvibex.lanvodex.Network;

import android.annotation.SuppressLint;
import android.os.Handler;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.MutableLiveData;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.Network.http2.Http2UpdatesChannel;
import com.norvibex.lanvodex.Network.http2.UpdatesStreamHealthPolicy;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexApplicationInterface;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.LocalizeStringsInterface;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.contacts.SyncController;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionSupport;
import com.squareup.okhttp.internal.spdy.SpdyStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONObject;

/**
 * Session state and events are plain int codes handed to switchSessionState and
 * handleSessionManagerEvent. Timed work runs on the static executor, which stopSession replaces.
 */
public class SessionManager implements
        NativeMessageObserver,
        SessionManagerInterface,
        RequestDispatcher.Dispatcher,
        SessionManagerJobSchedulerInterface, PhoneSessionMachine
{
    final static RVLog logger = new RVLog("SessionManager");

    /**
     * Static, so every instance shares it. stopSession shuts it down and assigns a new one, so
     * work queued before a stop never runs.
     */
    static ScheduledExecutorService executor = Utils.createExecutor("SessionManager");

    /**
     * Ping timestamps are static and use -1 for "not set". Each setter clears the other, so at
     * most one of the pair holds a real time.
     */
    private static long lastSucessfullPingTsMs = -1L;
    private static long lastFailedPingTsMs = -1L;
    private static Future lastHealthCheckJob = null;
    private volatile int sessionState = 0;

    // Phone session state; cleared in stopSession() on logout.
    private final PhoneSessionSupport phoneSessionSupport = new PhoneSessionSupport();

    private Handler dispatchQueueHandler;

    private MessageControllerInterface messageController;
    private DropboxInterface dropbox;
    private LocalizeStringsInterface localizeString;
    private LanvodexApplicationInterface lanvodexApplication;
    private DownloadManagerInterface downloadManager;

    private final AtomicLong lastStuckAudioRescanAtMs = new AtomicLong(0);
    private Lock stopSessionLock = new ReentrantLock();
    private Condition stopSessionCondition = stopSessionLock.newCondition();

    volatile SessionManagerRequest.JoinLanvodexRequest joinLanvodexGUIRequest = null;
    volatile SessionManagerRequest joinLanvodexRequest;



    private volatile long renewSessionBackoffTime = -1;
    private volatile boolean sessionRunning = false;
    private volatile String lastWakeupEvent = "process_load";
    private volatile boolean pauseMessageFetchRequests = false;
    volatile ScheduledFuture<?> joinLanvodexRenewTask;

    private volatile long lastUpdatesRxTimeMs = 0;

    public MutableLiveData<String> mConnectivityString = new MutableLiveData<>();

    private volatile String secureHomeRouterIP;
    private volatile String secureHomeRouterPort;
    private volatile String secureHomeRouterHost;

    enum StreamHealthOutcome {
        NOT_OURS,
        HANDLED,
        REJOINED
    }

    public String getHostname() {
        return secureHomeRouterHost;
    }

    private void setLastFailedPingTs() {
        lastFailedPingTsMs = System.currentTimeMillis();
        lastSucessfullPingTsMs = -1L;
    }

    private void setSuccessfullPingTs() {
        lastSucessfullPingTsMs = System.currentTimeMillis();
        lastFailedPingTsMs = -1L;
    }

    /**
     * Works as a cooldown. With no failure recorded, it is true for 5000 ms after the last
     * success. After a failure it is true for only 1000 ms. If both values are -1, now minus -1 is
     * huge, so the result is false and a real ping goes out.
     */
    private boolean pingedLanvodexWithinInterval() {
        if (lastFailedPingTsMs == -1L) {
            return System.currentTimeMillis() - lastSucessfullPingTsMs < 5000L;
        } else {
            return System.currentTimeMillis() - lastFailedPingTsMs < 1000L;
        }
    }

    @VisibleForTesting
    public Future checkConnectionHealthInternal() {
        // Only one health check runs at a time. While the previous future is still running,
        // callers get that same future back. The submitted check always uses event 5.
        if (lastHealthCheckJob == null || lastHealthCheckJob.isDone() || lastHealthCheckJob.isCancelled()) {
            lastHealthCheckJob = executor.submit(new Runnable() {
                @Override
                public void run() {
                    checkConnectionHealthInternal(5);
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
     * Over HTTP/2, freshness is decided by UpdatesStreamHealthPolicy. Over SPDY, one frame
     * timestamp within 1000 ms of now is enough. An empty list counts as not recent. Once the flag
     * turns true it stays true.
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
     * cancel(true) interrupts a check that is already running, and both ping timestamps return to
     * unset.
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
        if (!isJoinLanvodexTaskNotInProgress()) {
            logger.info("Join lanvodex task is in progress, skipping health check");
            return;
        }
        if (inEvent == 0
                && RVNetClient.getInstance().isHttp2SessionActive()
                && hasLoginCredentials()) {
            // Connectivity came back over HTTP/2: skip the liveness probes and
            // redial instead of trusting the old connection.
            logger.info("HTTP2: connectivity restored - redialing rather than trusting the old connection");
            switchSessionState(1, inEvent);
            joinLanvodexNetworkFromConnectingState(inEvent);
            return;
        }
        if (!hasLoginCredentials()) {
            logger.info("Attempted to ping without credential or recently received data");
            switchSessionState(0, 8);
        } else if (!RVNetClient.getInstance().hasActiveConnection()) {
            logger.info("No active connections to ping");
            switchSessionState(1, inEvent);
            joinLanvodexNetworkFromConnectingState(inEvent);
        } else if (receivedValidFrameInRecently()) {
            logger.info("Received valid frame recently");
            // The 1001 ms delay lands one millisecond past the 1000 ms frame window. When it
            // fires, a stale stream is no longer counted as fresh.
            executor.schedule(() ->
                    switchSessionState(2,
                            16),
                    1001L,
                    TimeUnit.MILLISECONDS);
        } else if (pingedLanvodexWithinInterval()) {
            logger.info("Pinged server within 5000 ignoring");
            // The 5001 ms delay lands just past the 5000 ms success cooldown in
            // pingedLanvodexWithinInterval.
            executor.schedule(() ->
                    switchSessionState(2,
                            16),
                    5001L,
                    TimeUnit.MILLISECONDS);
        } else {
            // Only successful ping results are counted. If none succeed, the failure time is
            // recorded and the session rejoins. If any succeed, state 2 is set at once.
            List<RVNetClient.LanvodexPing> pingTasks = new ArrayList<>();
            for (RVNetClient.LanvodexPing lanvodexPing : RVNetClient.getInstance().pingLanvodex()) {
                if (lanvodexPing.isSuccessfull()) {
                    pingTasks.add(lanvodexPing);
                }
            }
            if (pingTasks.isEmpty()) {
                logger.info("Unable to ping lanvodex");
                setLastFailedPingTs();
                switchSessionState(1, inEvent);
                joinLanvodexNetworkFromConnectingState(inEvent);
            } else {
                setSuccessfullPingTs();
                switchSessionState(2, 16);
            }
        }
    }

    /**
     * A renew task counts as pending until its delay is negative, so a delay of exactly 0 still
     * blocks. A join request also blocks while its status is 1009.
     */
    private boolean isJoinLanvodexTaskNotInProgress() {
        return (joinLanvodexRenewTask == null ||
                joinLanvodexRenewTask.getDelay(TimeUnit.MILLISECONDS) < 0) &&
                (joinLanvodexRequest == null ||
                        (joinLanvodexRequest != null &&
                                joinLanvodexRequest.getStatus() != 1009));
    }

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
     * This returns early while a join is pending, so repeated triggers never start a second join.
     * Otherwise requests are paused and the join task is cancelled before the connection is
     * dropped and a new join begins.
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
     * Queued dropbox jobs and the join task are cancelled before the disconnect. The sync status
     * is posted only after the state has moved to 0.
     */
    private void handleConnectivityLoss(int inEvent) {
        dropbox.cancelExistingJobs();
        cancelJoinLanvodexTask(inEvent);
        RVNetClient.getInstance().disconnectFromLanvodex(toStateString(inEvent));
        switchSessionState(0, inEvent);
        MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_ALL_UNCHANGED, false);
    }

    @SuppressLint("SwitchIntDef")
    private void handleOnlineState(int inEvent) {
        switch (inEvent) {
            case 1:
                setPauseMessageFetchRequests(true);
                switchSessionState(1, inEvent);
                break;
            case 5:
                // Heal the HTTP2 updates stream if needed; fall back to the
                // connection health check only when the stream is not ours and closed.
                StreamHealthOutcome outcome = tryHttp2StreamRecovery(inEvent);
                if (outcome == StreamHealthOutcome.REJOINED) {
                    break;
                }
                onJoinedLanvodexNetwork();
                if (outcome != StreamHealthOutcome.NOT_OURS || isUpdatesStreamOpen()) {
                    break;
                }
                checkConnectionHealthInternal(inEvent);
                break;
            case 16:
                if (!isUpdatesStreamOpen()) {
                    checkConnectionHealthInternal(inEvent);
                }
                break;
            case 8:
            case 12:
                setPauseMessageFetchRequests(true);
                switchSessionState(1, inEvent);
                joinLanvodexNetworkFromConnectingState(inEvent);
                break;
            case 0:
            case 9:
            case 11:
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

    @VisibleForTesting
    public void testSessionStateForGivenEvent(int inEvent, int sessionState){
        switchSessionState(sessionState, inEvent);
        handleSessionManagerEvent(inEvent);
    }

    @Override
    public void wakeMeUp(String wakeupEvent) {
        lastWakeupEvent = wakeupEvent;
        handleSessionManagerEvent(9);
    }

    /**
     * Keepalive ping failed: advance the join backoff unless a join is already
     * executing while connecting, then fire the pipe-broken teardown/rejoin.
     */
    public void onKeepalivePingFailed(String reason) {
        logger.warn("KEEP_ALIVE_PING: " + reason + " \u2014 firing pipe-broken teardown/rejoin");
        lastWakeupEvent = reason;
        if (sessionState != 1 || !isJoinLanvodexExecuting()) {
            advanceJoinLanvodexBackoff(12);
        }
        handleSessionManagerEvent(12);
    }

    /**
     * postValue is used because this can run off the main thread. The message is empty whenever a
     * network is present.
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
     * Rescans are limited to one per 30000 ms. For example, if the last run was at 10000, a call
     * at 35000 is skipped and a call at 40000 runs. The first call always runs because the window
     * starts at 0.
     */
    private void scheduleStuckAudioRescan() {
        final long now = System.currentTimeMillis();
        final long last = lastStuckAudioRescanAtMs.get();
        if (now - last < 30000L) {
            return;
        }
        // The compare-and-set lets only one concurrent caller claim the window.
        if (!lastStuckAudioRescanAtMs.compareAndSet(last, now)) {
            return; // another caller already bumped the window
        }
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
            @Override
            public void run() {
                // Exceptions are caught inside the task, so a failed rescan only logs an error.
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

    @Override
    public void handleMessage(String event, Object obj) {
        // Only "network connectivity" is handled, and obj must be a ConnectivityInfo. Type 0 maps
        // to event 1, type 1 to event 0, and any other type to event 11. The last two also trigger
        // a stuck-audio rescan.
        if (event.equals("network connectivity")) {
            ConnectivityInfo connectivityInfo = (ConnectivityInfo) obj;
            if (connectivityInfo.type == 0) {
                handleSessionManagerEvent(1);
            } else if (connectivityInfo.type == 1) {
                if (Debug.SessionManager.logLevel <= 4) {
                    logger.warn("Restored connectivity from : " + connectivityInfo.oldNet + " to " + connectivityInfo.newNet);
                }
                handleSessionManagerEvent(0);
                scheduleStuckAudioRescan();
            } else {
                // WIFI <-> LTE switch
                if (Debug.SessionManager.logLevel <= 4) {
                    logger.warn("Refreshed connectivity from : " + connectivityInfo.oldNet + " to " + connectivityInfo.newNet);
                }
                handleSessionManagerEvent(11);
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
        handleSessionManagerEvent(5);
    }

    @Override
    public void applicationIsInvisible() {
        handleSessionManagerEvent(6);
    }

    @Override
    public void startSessionWithSSO(RVNetClientDelegate requestDelegate, String query) {
        // Each start method replaces any earlier GUI join request, then raises event 3.
        joinLanvodexGUIRequest = new SessionManagerRequest.JoinLanvodexRequest();
        joinLanvodexGUIRequest.method = "sso";
        joinLanvodexGUIRequest.joinLanvodexRequestDelegate = requestDelegate;
        joinLanvodexGUIRequest.codeQuery = query;
        handleSessionManagerEvent(3);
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
        handleSessionManagerEvent(3);
    }

    @Override
    public void startSessionWithFacebook(RVNetClientDelegate requestDelegate, String accessToken, boolean forceFacebookSignup) {
        joinLanvodexGUIRequest = new SessionManagerRequest.JoinLanvodexRequest();
        joinLanvodexGUIRequest.method = "facebook";
        joinLanvodexGUIRequest.joinLanvodexRequestDelegate = requestDelegate;
        joinLanvodexGUIRequest.accessToken = accessToken;
        joinLanvodexGUIRequest.forceFacebookSignup = forceFacebookSignup;
        handleSessionManagerEvent(3);
    }

    @Override
    public void startSessionWithLanvodex(RVNetClientDelegate requestDelegate, String email, String password) {
        joinLanvodexGUIRequest = new SessionManagerRequest.JoinLanvodexRequest();
        joinLanvodexGUIRequest.method = "email";
        joinLanvodexGUIRequest.joinLanvodexRequestDelegate = requestDelegate;
        joinLanvodexGUIRequest.email = email;
        joinLanvodexGUIRequest.password = password;
        handleSessionManagerEvent(3);
    }

    /**
     * The caller holds stopSessionLock while the teardown runs on the executor. The teardown can
     * still take the lock to signal, because await releases it. If no session is running, nothing
     * is queued and the call returns almost at once.
     */
    @Override
    public void stopSession(boolean keepCredentials) {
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

                        sessionState = 0;

                        pauseAllRequests();
                        RVNetClient.getInstance().markJoinLanvodexForDeath();
                        // The stop_session request is sent only when there is both a network and a
                        // valid session. Either way, teardown continues afterwards.
                        if (ConnectivityListener.getInstance().hasNetwork() && hasValidSession())
                        {
                            SessionManagerRequest request = new SessionManagerRequest();
                            try {
                                request.addQueryArg("Rv_session_key", "");
                                request.setEndpoint("stop_session");
                                request.setSocketTimeout(5000);
                                request.setConnectionTimeout(5000);
                                dispatch(request);

                                if (Debug.SessionManager.logLevel <= 2) {
                                    logger.info("Starting stop session wait...");
                                }

                                long start = System.currentTimeMillis();
                                long timeoutMs = 2000L; // 2 second timeout for stop session
                                // This polls isComplete every 50 ms for up to 2000 ms. Logout goes
                                // on whether or not the request finished. An interrupt ends the
                                // wait early.
                                while (!request.isComplete && System.currentTimeMillis() < start + timeoutMs) {
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                        break;
                                    }
                                }
                                // From here on, start holds the elapsed milliseconds rather than
                                // the start time.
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

                        // The interrupt flag is restored, but unlike the wait above, the remaining
                        // teardown still runs.
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }

                        dispatchQueueHandler.sendMessage(getDispatchMessage(7004));
                        renewSessionBackoffTime = 0L;
                        // Routing host data, the high-water mark and phone state are cleared only
                        // without keepCredentials. The backoff resets to 0 in both cases.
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
                        cancelJoinLanvodexTask(14);

                        // shutdownNow drops pending tasks, such as the delayed state switches, and
                        // interrupts this worker thread. Code below must not rely on interruptible
                        // waits. lock() is not interruptible, so the signal still happens.
                        executor.shutdownNow();
                        executor = Utils.createExecutor("SessionManager");

                        // sessionRunning is cleared before signalling, so the waiting caller sees
                        // false as soon as it wakes.
                        sessionRunning = false;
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
            // Waits in 1000 ms slices for up to 5000 ms in total. Re-checking the flag on each
            // pass also covers spurious wakeups.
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

            // After the timeout, completion is forced even if the teardown task is still running.
            // It may keep working after this method returns.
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

}
