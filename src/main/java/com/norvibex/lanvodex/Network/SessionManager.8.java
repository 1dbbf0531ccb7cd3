package com.norvibex.lanvodex.Network;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.RecallOperationState;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;
import com.norvibex.lanvodex.Network.timelineAckManager.DaggerTimelineAckComponent;
import com.norvibex.lanvodex.Network.timelineAckManager.TimelineAckInterface;
import com.norvibex.lanvodex.Network.timelineAckManager.TimelineAckModule;
import com.norvibex.lanvodex.Network.timelineAckManager.Variant;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.PerfUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UnitTestableUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.contacts.SyncController;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives network callbacks and timeline stream objects, and decides per failed request whether
 * to retry, reschedule, pause, negative-cache or cancel it.
 */
public class SessionManager implements NativeMessageObserver, SessionManagerInterface, RequestDispatcher.Dispatcher, SessionManagerJobSchedulerInterface, PhoneSessionMachine {
    private static volatile SessionManager instance;
    static final RVLog logger = new RVLog("SessionManager");
    /**
     * Read by didFailWithError without locking; in states 0 and 1 every failure that reaches the
     * generic path is requeued with a 2000 retry, whatever the error code.
     */
    private volatile int sessionState = 0;
    private DownloadManagerInterface downloadManager;
    private MessageControllerInterface messageController;


    // Batch processing for timeline messages
    private ConcurrentLinkedQueue<JSONObject> pendingTimelineObjects = new ConcurrentLinkedQueue<>();
    /**
     * Counts every object on a global stream, including profiles and timeline_complete, so those
     * objects also shift when the 300-message flush happens.
     */
    int timelineMessageCount;
    /**
     * Keeps its previous value when a timeline_complete carries neither posted_time nor
     * create_time.
     */
    private volatile long currentHighWaterMark = 0L;
    /**
     * Matched against the exact endpoint string, so a listed endpoint and its leading-slash
     * variant are treated as different endpoints.
     */
    private Set<String> serverPushedEndpoints = new HashSet<>();


    /**
     * Posts an audio_update follow-up carrying the duration and size of an
     * audio message uploaded over HTTP/2.
     */
    void onHttp2AudioUploadSucceeded(SessionManagerRequest audioRequest, int durationMs) {
        // Any exception while building or dispatching is only logged, so this follow-up is never
        // retried from here.
        try {
            String originalMid = audioRequest.getMessageId();
            long bytesLen = AudioMessageCache.offlineSize(originalMid);
            // Both values must be positive; a zero-length cache entry or unknown duration sends
            // nothing at all.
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
                // The update is still posted with an empty thread_id, not dropped.
                threadId = "";
            }

            JSONObject args = new JSONObject();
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
            // The follow-up id is derived from the original, e.g. mid "abc" gives "abc_dur", and
            // the body's message_id must match it.
            durReq.setMessageId(originalMid + "_dur");
            durReq.addQueryArg("Rv_session_key", "");
            durReq.setPostBody(args.toString());

            logger.info("HTTP2 follow-up audio_update for mid=" + originalMid
                    + " thread_id=" + threadId
                    + " durationMs=" + durationMs
                    + " bytes=" + bytesLen);
            RVNetClient.getInstance().dispatchNetworkRequest(durReq);
        } catch (Exception e) {
            logger.error("HTTP2 audio_update build failed: " + UtilsTrace.toStackTrace(e));
        }
    }

    /**
     * A missing "args" key makes getString throw, which the outer catch logs and the object is
     * dropped.
     */
    private void didReceiveJSONObjectForTimeline(JSONObject JSONObject, SessionManagerRequest requestObj) {
        try {
            if (!TextUtils.isEmpty(JSONObject.getString("args"))) {
                JSONObject argsObj = JSONObject.getJSONObject("args");
                String contentType = argsObj.getString("content_type");
                boolean isGlobalStream = isGlobalTimelineRequest(requestObj);
                // Any non-complete object on a global stream marks the timeline incomplete again
                // until the next timeline_complete.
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
                    // Queued messages must be written before flushTimelineInserts and
                    // updateConversationObjects, or the conversation list would miss the last
                    // partial batch.
                    processBatch();
                    MessageController.flushTimelineInserts();

                    messageController.updateConversationObjects();

                    if (isGlobalStream) {
                        // For global timeline, take the high water mark from posted_time or create_time
                        if (argsObj.has("posted_time")) {
                            // posted_time wins over create_time when both are present.
                            currentHighWaterMark = UnitTestableUtils.Companion.getHighWaterMarkFromIncomingMessage(argsObj.optString("posted_time"), logger);
                        } else if (argsObj.has("create_time")) {
                            currentHighWaterMark = UnitTestableUtils.Companion.getHighWaterMarkFromIncomingMessage(argsObj.optString("create_time"), logger);
                        }
                        logger.error("JOIN> " + requestObj.getRequestId() + " high water mark is " + currentHighWaterMark);

                        // Store the high water mark for future use
                        messageController.storeHighWaterMark(currentHighWaterMark);

                        messageController.setTimelineComplete(true);
                        int logLevel1 = Debug.SessionManager.logLevel;
                        if (logLevel1 <= 2) logger.info("TIMELINE_COMPLETE: Setting timelineComplete to true");
                        MessageBroker.postMessage("syncing status", SyncController.SyncFlags.SYNC_TIMELINE_COMPLETE, true);
                        ErrorReporter.timelineCompleted("didReceiveJSONObjectForTimeline");

                        if (logLevel1 <= 2) logger.info("ACKING Timeline with time: " + Double.toString(currentHighWaterMark));
                        TimelineAckInterface timeAckInterface = DaggerTimelineAckComponent.builder()
                                .timelineAckModule(new TimelineAckModule(Variant.PROD))
                                .build()
                                .getTimeAckHandlerImpl();

                        timeAckInterface.trackJobStatus(timeAckInterface.acknowledgeTimelineCompleteReceived(
                                LanvodexApplication.getContext(),
                                currentHighWaterMark,
                                "/1/cs/ack_timeline"), "timeline_complete", UnitTestableUtils.JobTypes.ONE_TIME.getValue());

                    } else {
                        // On a thread-scoped stream, timeline_complete is stored as an ordinary
                        // message, and no mark is stored or acked.
                        messageController.putMessage(argsObj, false, 3, true);
                    }
                }
                else {
                    int logLevel = Debug.SessionManager.logLevel;
                    // For global timeline messages, use batching
                    if (isGlobalStream) {
                        pendingTimelineObjects.add(argsObj);

                        // Process batch every 300 messages
                        if (timelineMessageCount % 300 == 0) {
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
        // A null request counts as not global.
        return req != null && !req.getQueryArgs().containsKey("thread_id");
    }

    /**
     * Each batched message also advances timeline progress; messages handled one by one on
     * thread-scoped streams do not.
     */
    private void processBatch() {
        for (JSONObject msg : pendingTimelineObjects) {
            processIndividualMessage(msg, true);
        }
        pendingTimelineObjects.clear();
    }

    private void processIndividualMessage(JSONObject argsObj, boolean isBatch) {
        if (argsObj != null) {
            MessageHeader.CONTENT_TYPES contentType = MessageHeader.getContentTypeFromString(argsObj.optString("content_type"));
            boolean isPrivateChat = MessageHeader.isPrivateChatFromThreadId(argsObj.optString("thread_id"));

            // Only audio outside private chats is stored with the last flag set and prefetched;
            // private-chat audio takes the plain putMessage path.
            if (MessageHeader.CONTENT_TYPES.AUDIO.equals(contentType) && !isPrivateChat) {
                MessageHeader mHeader = messageController.putMessage(argsObj, false, 3, true);
                if (mHeader != null) {
                    downloadManager.prefetchMessage(mHeader);
                }
            } else if (MessageHeader.CONTENT_TYPES.SIGNAL_DEVICES.equals(contentType)) {
                int generationNumber;
                try {
                    // optInt gives 0 when "generation" is absent. The number is saved before
                    // "devices" is read, so it is kept even if getJSONObject then throws.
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
     * Timestamps of 0 or below, including objects with neither time field, are never forwarded as
     * progress.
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
            // Pushed streams are not counted. The metric key looks like
            // "request_failure_per_endpoint|/2/updates|-12".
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
        // Status, the error report and the last failure are recorded before any early return, so
        // every failure path is counted once.
        String endPoint = request.getEndpoint();
        request.setStatus(1008);

        logger.error("DidFailWithError Running... with code="  + errorCode + " errorStr=" + response + " request=" + request);

        sendErrorReport(request, errorCode);
        request.setLastFailure(errorCode);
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
        } else if ("/2/updates".equals(endPoint) && errorCode == -12) {
            advanceJoinLanvodexBackoff(12);
            handleSessionManagerEvent(12);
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

        // Attempt is bumped only after the special endpoint handlers above return, so their
        // failures never consume retries.
        int attempt = request.getAttempt() + 1;
        request.setAttempt(attempt);

        // Recall: a 4xx other than 402, or running past the retry limit,
        // marks the targeted messages as failed.
        if (MessageHeader.CONTENT_TYPES.RECALL_MESSAGES.equals(request.getContentType())) {
            int retryLimit = request.getRetryLimit();
            // 402 is excluded because it is handled below as a pause with retry, not as a
            // permanent rejection.
            boolean isClientError = errorCode >= 400 && errorCode < 500 && errorCode != 402;
            // A limit of 0 or less never counts as exhausted. With limit 3, the fourth failed
            // attempt marks the recalled messages FAILED.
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

        if (request.isCancelled() && !request.isPersisted()) {
            int logLevel = Debug.SessionManager.logLevel;
            finalizeAndDispatchNext(request);
            return;
        }
        else if (request.isCancelled() && request.isPersisted()){
            // A cancelled persisted job is only stopped from rescheduling; it is not finalized
            // here and no next request is dispatched.
            request.dontRescheduleJob();
            return;
        }

        // 1. In session states 0 and 1, set the request back for later dispatch...
        if (this.sessionState == 0 || this.sessionState == 1) {
            removeFromActiveQueue(request, false);
            configureRequestForRetry(request, 1004, 2000);
            return;
        }

        // 2. Transient failures: retry after a back-off
        if (errorCode == -13
                || errorCode == -9
                || errorCode == -7
                || errorCode == -5
                || errorCode == -2) {
            if (request.isPersisted()) {
                request.rescheduleJob();
                // A negative Retry-After is clamped to 0.
                int sleepTime = Math.max(request.getRetryAfter(), 0);
                request.setRetryInterval(sleepTime);
            }
            else {
                // Non-persisted requests are requeued with a 2000 retry and the slot is released
                // for the next request.
                removeFromActiveQueue(request, false);
                configureRequestForRetry(request, 1004, 2000);
                finalizeAndDispatchNext(request);
            }

            return;
        }

        switch(errorCode) {
            case 400: {
                logger.error("code=" + errorCode + " endpoint=" + request.getEndpoint());
                removeFromActiveQueue(request, true);

                // Negative-cache the request for 24 hours.
                updateNegativeCache(request, System.currentTimeMillis() + 60 * 60 * 24 * 1000);

                if (request.isPersisted()) {
                    request.dontRescheduleJob();
                }

                break;
            }
            case 402: {
                if (request.isPersisted()) {
                    // Persisted requests are requeued with no delay; others pause the whole queue.
                    // Both then advance the join backoff with event 8.
                    configureRequestForRetry(request, 1004, 0);
                } else {
                    pauseAllRequests();
                }

                advanceJoinLanvodexBackoff(8);
                handleSessionManagerEvent(8);
                return;
            }
            case 404: {
                logger.error("code=" + errorCode + " endpoint=" + request.getEndpoint());
                removeFromActiveQueue(request, true);

                // Negative-cache the request for 24 hours.
                updateNegativeCache(request, System.currentTimeMillis() + 60 * 60 * 24 * 1000);

                if (request.isPersisted() == false) {
                    int retryLimit = request.getRetryLimit();

                    if (request.getDontRetry()) {
                        request.setCancelled(true);
                        request.setStatus(1011);
                    }
                    else if (retryLimit <= 0) {
                        request.setCancelled(true);
                        request.setStatus(1011);
                    }
                    else {
                        // With retryLimit 2, a 404 retries on attempts 1 to 3 and cancels with
                        // status 1011 on attempt 4.
                        if (request.getAttempt() > (retryLimit + 1)) {
                            int logLevel = Debug.SessionManager.logLevel;
                            if (logLevel <= 8) logger.error("Request has surpassed retry limit, cancelling " + request);
                            request.setCancelled(true);
                            request.setStatus(1011);
                        } else {
                            try {
                                // The clone is requeued while the original stays removed from the
                                // active queue with the true flag above.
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
            case 500:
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
                    configureRequestForPauseAndRetry(request, retryAfter);
                }

                return;
            }
            default: {
                if (request.isPersisted()) {
                    request.dontRescheduleJob();
                    request.setCancelled(true);
                }
                else {
                    removeFromActiveQueue(request, true);
                }

                // Only non-persisted requests reach handleUnknownFailures; persisted ones are
                // cancelled outright above.
                if (request.isPersisted() == false) {
                    handleUnknownFailures(request, errorCode);
                }

                break;
            }
        }
    }

    /**
     * Returns true when it has taken ownership of the retry. The request is then off the active
     * queue and retried from the async callback.
     */
    private boolean maybeFetchThreadDetailsAndRetry(@Nullable SessionManagerRequest request,
                                                    @Nullable String responseBody,
                                                    int errorCode) {
        if (!shouldFetchThreadDetailsForDeadThreadRetry(request, responseBody, errorCode)) {
            return false;
        }

        if (request != null) {
            // The dead-thread count is incremented before the thread id is checked, so a later
            // false return here still counts the attempt.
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

        // Copies a thread id found only in the post body onto the request, so the retry carries it
        // explicitly.
        if (request != null && TextUtils.isEmpty(request.getThreadId())) {
            request.setThreadId(threadId);
        }

        // Cap the retry limit at 2 for dead-thread retries.
        if (request != null && request.getRetryLimit() > 2) {
            request.setRetryLimit(2);
        }

        logger.info("Dead-thread retry: fetching thread details for thread_id=" + threadId + " request=" + request);
        // Removed before the async fetch so the request is not dispatched again while the thread
        // details load.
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
                // The retry runs whether or not the thread details loaded; a load failure does not
                // drop the request.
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
        // Only a 500 qualifies, and the endpoints are matched without a leading slash.
        if (request != null && errorCode == 500) {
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
            if (extractDeadThreadRetryErrorCode(responseBody) == 420) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the request's own thread id, then "thread_id" in a JSON post body. Returns null for
     * a null request, an empty body, unparseable JSON or a missing key.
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
     * A top-level "code" wins over error.code. For example, {"code":500,"error":{"code":420}}
     * yields 500, not 420. A top-level code of -1 is treated as absent. Returns -1 when no code is
     * found.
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
            // Only these two exact spellings are recognised in non-JSON bodies; other spacing
            // yields -1.
            if (compact.contains("\"code\":420") || compact.contains("\"code\": 420")) {
                return 420;
            }
            return -1;
        }
    }

}
