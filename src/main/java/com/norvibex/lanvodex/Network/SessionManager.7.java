package com.norvibex.lanvodex.Network;
import android.os.SystemClock;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.Analytics.H2Telemetry;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.Network.http2.Http2UpdatesChannel;
import com.norvibex.lanvodex.Network.http2.TimelineSyncPolicy;
import com.norvibex.lanvodex.Network.http2.UpdatesStreamHealthPolicy;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UnitTestableUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.json.JSONObject;

public class SessionManager implements NativeMessageObserver, SessionManagerInterface, RequestDispatcher.Dispatcher, SessionManagerJobSchedulerInterface, PhoneSessionMachine
{
    static final RVLog logger = new RVLog( "SessionManager" );


    /**
     * One static executor is shared by every instance for reopens, push checks and offset retries.
     */
    static ScheduledExecutorService executor = Utils.createExecutor( "SessionManager" );

    private volatile int sessionState = 0;
    private DropboxInterface dropbox;
    private MessageControllerInterface messageController;


    private volatile int lastRxUpdatesSeqNo;

    /**
     * Time of the last data received on the updates stream; 0 until something arrives.
     */
    private volatile long lastUpdatesRxTimeMs = 0L;

    /** Single source of truth for the /updates stream death ladder —
     * SessionManager only feeds it events. */
    private volatile UpdatesStreamHealthPolicy streamHealth =
            new UpdatesStreamHealthPolicy(() -> SystemClock.elapsedRealtime());

    /** The one pending stream reopen. Scheduling a new one cancels and replaces
     * it, so at most one reopen is ever queued. */
    private volatile ScheduledFuture<?> pendingStreamReopen = null;

    /** Dedupe key of the last HTTP2 timeline fetch; cleared when that fetch fails. */
    private volatile String lastHttp2TimelineFetchKey = null;

    /**
     * Identifies the current /2/updates stream. The end-of-stream guards compare against it by
     * reference.
     */
    private volatile SessionManagerRequest http2UpdatesStreamReq = null;

    /** The last stream request whose end was handled, so the ladder handles each
     * stream's end only once. */
    private volatile SessionManagerRequest lastEndedUpdatesStreamReq = null;

    /** Consecutive failed HTTP2 get_offsets fetches. */
    private volatile int http2OffsetsFetchAttempts = 0;

    private void fetchTimelineOverHttp2IfNeeded(
            com.norvibex.lanvodex.Network.SessionManagerRequest req, JSONObject responseJson)
    {
        boolean h2Active = RVNetClient.getInstance().isHttp2SessionActive();
        boolean sentTimeline = responseJson.optBoolean("sent_timeline");
        String event = (req != null && req.getQueryArgs() != null)
                ? (String) req.getQueryArgs().get("app_event") : null;
        boolean channelOpen = Http2UpdatesChannel.isOpen();
        long highWM = messageController.retrieveHighWaterMark();
        String sinceStamp =
                UnitTestableUtils.Companion.getHigherWaterMarkForOutgoingMessage(highWM);
        // The key pairs hostname and start stamp, so the same window on another host is fetched
        // again.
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
        // The channel is marked open and the generation bumped before the request is dispatched. A
        // delayed reopen or push check armed before this point then sees a newer stream and stands
        // down.
        Http2UpdatesChannel.markOpen();
        int gen = streamHealth.onStreamOpened();
        logger.info("HTTP2 stream health: stream generation " + gen + " opening");
        // Replaced before the open call, so an end signal from the previous stream is treated as
        // superseded.
        http2UpdatesStreamReq = new com.norvibex.lanvodex.Network.SessionManagerRequest();
        com.norvibex.lanvodex.Network.SessionManagerRequest req = http2UpdatesStreamReq;
        req.setEndpoint("/2/updates");
        req.setRequestAsPushedStream(true);
        req.addQueryArg("Rv_session_key", "");
        req.addQueryArg("mode", "continuous");
        // Resumes from the last received seqno, so updates already seen are not asked for again.
        req.addQueryArg("since_id", String.valueOf(decision.sinceId));
        // 110 * 1000 = 110000 ms socket timeout for the long-lived stream.
        req.setSocketTimeout(110 * 1000);
        RVNetClient.getInstance().openHttp2UpdatesStream(req);
    }

    /**
     * The /2/updates stream ended. Only the current stream marks the channel
     * closed; the end then goes to the stream-health ladder unless the stream
     * was cancelled or the session is no longer h2.
     */
    void onHttp2UpdatesStreamFinished(com.norvibex.lanvodex.Network.SessionManagerRequest req)
    {
        // Only the current stream may mark the channel closed. A superseded stream that ends after
        // a reopen would otherwise flag the new stream closed, and the next open check would start
        // a second one.
        if (req == http2UpdatesStreamReq)
        {
            Http2UpdatesChannel.markClosed();
        }
        if (req.isCancelled() && req.getStatus() != 1010)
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
        // A clean end reports status 0 and passes the request, so the duplicate and superseded
        // guards in onHttp2UpdatesStreamEnded apply.
        onHttp2UpdatesStreamEnded(req, 0, "clean end, since_id=" + lastRxUpdatesSeqNo);
    }

    /** Over h2, only /2/updates responses may advance lastRxUpdatesSeqNo. */
    @VisibleForTesting
    static boolean advancesUpdatesSeqNo(@Nullable String endpoint, boolean h2Active)
    {
        // Without h2, every endpoint advances the seqno. With h2 active, a "/3/cs/timeline"
        // response returns false and only "/2/updates" returns true.
        return !h2Active || "/2/updates".equals(endpoint);
    }

    /**
     * H2-session live check for the ladder, test-overridable: unit tests have no
     * RVNetClient-with-session to answer the real question.
     */
    private boolean isH2SessionForHealth()
    {
        // The volatile override is read once so the null check and the return see the same value.
        Boolean h2Override = h2SessionForTest;
        if (h2Override != null) return h2Override;
        return RVNetClient.getInstance().isHttp2SessionActive();
    }

    private boolean networkAvailableForHealth()
    {
        Boolean networkOverride = networkForTest;
        if (networkOverride != null) return networkOverride;
        ConnectivityListener cl = ConnectivityListener.getInstance();
        // A missing listener counts as no network.
        return cl != null && cl.hasNetwork();
    }

    /** Result of the stream-health gate for the connection-health checks. */
    enum StreamHealthOutcome { NOT_OURS, HANDLED, REJOINED }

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
        boolean open = Http2UpdatesChannel.isOpen();
        boolean network = networkAvailableForHealth();
        if (open)
        {
            // The age is wall-clock milliseconds, so lastUpdatesRxTimeMs must be set from the same
            // clock. A value of 0 means nothing received yet, and the log shows the age as -1.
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
            // Drop the queued ladder reopen so it cannot also fire after this immediate one.
            cancelPendingStreamReopen();
            // Passes false: a reopen that was already pending does not spend the wake budget.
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
                // The count returned by the policy is reported as the attempt count for this
                // rejoin.
                int n = streamHealth.noteRejoinForExhaustedWake();
                rejoinFromStreamHealth(reason + " with the reopen budget spent", exhaustedWhy, n);
                return StreamHealthOutcome.REJOINED;
            // This also covers STREAM_CLOSED, so callers that need a reopen for a closed stream
            // must check for it first, as the push tripwire does.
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
        // Tracked before the test seam returns, so tests see the telemetry too. When a wake slot
        // was used, the attempt count already includes this reopen.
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
            // A second end signal for the same request would otherwise step the ladder twice and
            // spend two attempts for one failure.
            if (life == lastEndedUpdatesStreamReq)
            {
                logger.info("HTTP2 stream health: stream end (" + reason + ") already handled for this request");
                return;
            }
            com.norvibex.lanvodex.Network.SessionManagerRequest current = http2UpdatesStreamReq;
            // With no current request recorded, any ended request is accepted.
            if (current != null && life != current)
            {
                logger.info("HTTP2 stream health: stream end (" + reason + ") is a superseded stream's; ignored");
                return;
            }
            // Recorded before the policy is asked, so a later end signal for this request stops at
            // the guard above.
            lastEndedUpdatesStreamReq = life;
        }
        boolean h2Active = isH2SessionForHealth();
        boolean network = networkAvailableForHealth();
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
                // No reopen is scheduled. The stream stays closed until another path reopens it.
                H2Telemetry.track("h2_stream_parked", "code", statusCode);
                break;
            case IGNORE_NOT_H2:
                break;
            // Any other verdict, such as a spent ladder, falls through to a rejoin.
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
        // Only the literal "reopen" re-issues uploads. Null and every other value do nothing.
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
        // A queued ladder reopen must not fire while the rejoin is running.
        cancelPendingStreamReopen();
        logger.warn("HTTP2 stream health: rejoining (" + cause + ", after " + attempts + " reopen attempt(s))");
        H2Telemetry.track("h2_stream_rejoin", "why", why, "attempts", attempts);
        Runnable rejoinObserver = pipeBrokenObserverForTest;
        if (rejoinObserver != null)
        {
            rejoinObserver.run();
            return;
        }
        // The test observer returns before this point, so tests never advance the real join
        // backoff.
        advanceJoinLanvodexBackoff(12);
        handleSessionManagerEvent(12);
    }

    private void scheduleHttp2StreamReopen(long delayMs, int attempt)
    {
        cancelPendingStreamReopen();
        // Capture the generation: if anything opens a stream before the delay
        // fires, this reopen is obsolete and must not stack a second one.
        int life = streamHealth.generation();
        // Each check reads live state when the delay fires, not the state at scheduling time.
        pendingStreamReopen = executor.schedule(() -> {
            // Runs only while sessionState is 2, the same value the push tripwire treats as
            // session ready.
            if (sessionState != 2)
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
            // The generation captured at scheduling must still match. Any open in between,
            // including one that has since closed again, makes this reopen obsolete.
            if (Http2UpdatesChannel.isOpen() || streamHealth.generation() != life)
            {
                logger.info("HTTP2 stream health: reopen " + attempt + " skipped, a newer stream is open");
                return;
            }
            // With no network the attempt is dropped, not rescheduled. Only a later wake or
            // tripwire that finds a reopen pending can pick it up.
            if (!networkAvailableForHealth())
            {
                logger.info("HTTP2 stream health: reopen " + attempt + " parked, no network");
                return;
            }
            // Ladder attempts pass false, so they never spend the wake reopen budget.
            reopenHttp2UpdatesStream("ladder attempt " + attempt, "stream_end", false);
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void cancelPendingStreamReopen()
    {
        // Read once into a local because the field can be replaced by another thread between the
        // null check and the cancel.
        ScheduledFuture<?> f = pendingStreamReopen;
        if (f != null)
        {
            // false does not interrupt a reopen task that is already running. Only one that has
            // not started is stopped.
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
            // A null header means the message is not in the local DB, so it counts as undelivered.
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
        // No check is scheduled for an empty message ID or a non-h2 session.
        if (TextUtils.isEmpty(messageID)) return;
        if (!isH2SessionForHealth()) return;
        // Baselines captured at push time, compared once the grace window ends.
        final int seqnoAtPush = lastRxUpdatesSeqNo;
        final int lifeAtPush = streamHealth.generation();
        Long graceOverride = pushTripwireGraceMsForTest;
        // Default grace window is 3000 ms before delivery and seqno progress are judged.
        long graceMs = graceOverride != null ? graceOverride : 3000L;
        executor.schedule(() -> {
            // A newer stream generation means a reopen or open happened during the grace window.
            // The seqno baseline then belongs to the old stream and would mislead the policy.
            if (streamHealth.generation() != lifeAtPush)
            {
                logger.info("HTTP2 stream health: push tripwire mid=" + messageID + " dropped, stream generation moved on");
                return;
            }
            boolean delivered = messageDelivered(messageID);
            boolean h2Active = isH2SessionForHealth();
            boolean sessionReady = sessionState == 2;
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
                    // A closed stream is handled here, because applyWakeAction would return
                    // without acting on it.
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
        // The queued reopen captured a generation from the old policy, so it is cancelled before
        // the policy is swapped.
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
        // isDone is true once the task has run or been cancelled, so only a still-queued reopen
        // counts.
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

    /** Test seams. null = production path. */
    @VisibleForTesting static volatile Runnable updatesStreamReopenerForTest = null;
    @VisibleForTesting static volatile Runnable pipeBrokenObserverForTest = null;
    @VisibleForTesting static volatile Boolean h2SessionForTest = null;
    @VisibleForTesting static volatile Boolean networkForTest = null;
    @VisibleForTesting static volatile Runnable pendingUploadReissuerForTest = null;
    @VisibleForTesting static volatile Predicate<String> messageDeliveredForTest = null;
    @VisibleForTesting static volatile Long pushTripwireGraceMsForTest = null;

    private void fetchOffsetsOverHttp2IfNeeded()
    {
        if (!RVNetClient.getInstance().isHttp2SessionActive())
        {
            return;
        }
        List<String> resumableMessageIDs = dropbox.getListOfResumableMessageIDs();
        // An empty list and a null list are treated alike. Uploads are released and the failure
        // count starts over.
        if (resumableMessageIDs == null || resumableMessageIDs.isEmpty())
        {
            // Nothing to resume: release the audio uploads right away.
            flipAudioUploads(true);
            http2OffsetsFetchAttempts = 0;
            return;
        }
        // For example, IDs "a" and "b" are sent as "a,b".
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
        return RVNetClient.getInstance().isHttp2SessionActive()
                && !req.isPushedStream()
                // Only a delegate-less request is ours to complete.
                && req.getDelegate() == null
                && ("/3/cs/timeline".equals(endpoint)
                        || "/get_offsets/1".equals(endpoint));
    }

    private void handleHttp2ClientFetchFailure(String endpoint)
    {
        if ("/3/cs/timeline".equals(endpoint))
        {
            // Clear the dedupe key so the next join retries the fetch.
            lastHttp2TimelineFetchKey = null;
            logger.error("HTTP2 timeline fetch failed - cleared the dedupe key so the next join retries");
            return;
        }
        // The count goes 0→1 and 1→2 with a retry each time; 2→3 gives up and resets to 0, so
        // three failures in a row end the retries.
        if (++http2OffsetsFetchAttempts >= 3)
        {
            http2OffsetsFetchAttempts = 0;
            logger.error("HTTP2 get_offsets failed 3 times - audio uploads stay gated until the next join");
            return;
        }
        logger.warn("HTTP2 get_offsets failed - retrying in 5000ms");
        // The retry re-reads the resumable list. If it has emptied meanwhile, uploads are released
        // and the counter reset.
        executor.schedule(this::fetchOffsetsOverHttp2IfNeeded, 5000L, TimeUnit.MILLISECONDS);
    }

}
