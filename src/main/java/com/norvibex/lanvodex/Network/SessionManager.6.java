package com.norvibex.lanvodex.Network;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.norvibex.lanvodex.Analytics.H2Telemetry;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.http2.UpdatesStreamHealthPolicy;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionMachine;

import j$.util.concurrent.ConcurrentHashMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements
        NativeMessageObserver, SessionManagerInterface, RequestDispatcher.Dispatcher,
        SessionManagerJobSchedulerInterface, PhoneSessionMachine {

    static final RVLog      logger          = new RVLog("SessionManager");
    static ScheduledExecutorService executor  = Utils.createExecutor("SessionManager");

    private ConcurrentHashMap<Integer, SessionManagerRequest> inflightRequestMap = new ConcurrentHashMap<>();
    private volatile String    userId;
    private Handler            dispatchQueueHandler;
    private MessageControllerInterface messageController;
    private DropboxInterface   dropbox;
    /**
     * This starts at -1, and a successful join resets it to 0.
     */
    private volatile long      renewSessionBackoffTime = -1;
    /**
     * This starts true and is set true again whenever upload offsets arrive.
     */
    private volatile boolean   okToResumeAudioUploads = true;
    private DownloadManagerInterface downloadManager;
    private final AtomicLong   dropboxSequenceNumber = new AtomicLong(0);
    private volatile int       lastRxUpdatesSeqNo;
    private volatile long lastUpdatesRxTimeMs = 0;
    private volatile UpdatesStreamHealthPolicy streamHealth = new UpdatesStreamHealthPolicy(SystemClock::elapsedRealtime);

    private volatile int http2OffsetsFetchAttempts = 0;

    /**
     * success is fixed at construction. error and code can be changed afterwards.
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
     * Retry rules by kind of request. A request marked do-not-retry is cancelled and never
     * requeued. A persisted request goes back to its job and takes a positive server retry-after
     * as its interval. A non-persisted request is re-posted as 7009, with either the server's
     * retry-after or an exponential backoff.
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

            // The server value wins only when it is positive. Zero or a negative value keeps the
            // caller's default.
            defaultRetryInterval = (request.getRetryAfter()>0) ?
                    request.getRetryAfter() : defaultRetryInterval;
            request.setRetryInterval(defaultRetryInterval);

            logger.info("configuring "+request.toString()+" for retry in "+
                    request.getRetryInterval()+" ms, Context = "+request.getContext());
        }
        else {
            // A nonzero server retry-after skips the backoff step, so the stored retry interval
            // keeps its old value for the next round.
            if (request.getRetryAfter() != 0) {
                int retryAfterSecs = request.getRetryAfter()*1000;
                logger.info("configuring "+request.toString()+" for retry in "+
                        retryAfterSecs+" ms, Context = "+request.getContext());
                // The cancel flag is cleared before requeueing, because cancelled requests are
                // dropped when a response arrives.
                request.setCancelled(false);
                dispatchQueueHandler.sendMessage(getDispatchMessage(
                        7009, request));
                return;
            }
            // Exponential backoff capped at five minutes; restart at 2 s on first try or error -7.
            defaultRetryInterval = (request.getRetryInterval()==0 ||
                    httpStatusCode == -7) ? 2000 :
                    Math.min(5*60*1000, request.getRetryInterval()*4);
            request.setRetryInterval(defaultRetryInterval);
            logger.info("configuring "+request.toString()+" for retry in "+
                    defaultRetryInterval+" ms, Context = "+request.getContext());
            request.setCancelled(false);
            dispatchQueueHandler.sendMessage(getDispatchMessage(
                    7009, request));
        }
    }

    @Override
    public void removeCompletedGetKeysMessage(Collection<String> messageIds) {
        dropbox.removeFromDropbox(messageIds);
    }



    @Override
    public void persistentRequest(SessionManagerRequest request) {
        // incrementAndGet makes the first row id 1. Row ids stay unique and increasing across
        // threads within this instance.
        long seqno = dropboxSequenceNumber.incrementAndGet();
    	request.setRowid(seqno);
        dropbox.issueDropboxRequest(request);
    }



    /**
     * Order of handling: a cancelled request stops before any handler runs. Post-message results
     * are applied before the delegate sees the response. The seqno is tracked and acked next, and
     * the endpoint-specific handlers run last.
     */
    void didReceiveJSONObject(SessionManagerRequest request, JSONObject jo) {
        if (request.isCancelled()) {
	    	if(Debug.SessionManager.logLevel <= 8)
                logger.error("Request has been cancelled, aborting.." + request);
	    	return;
	    }
	    
        String endpoint = request.getEndpoint();
        // The public profile endpoint goes through the post-message path. That path hands it to
        // ProfilesController before any content type is read.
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

            // The updates seqno advances only when the response has a non-empty seqno and the
            // endpoint and session allow it.
            if (!TextUtils.isEmpty(seqNo) && advancesUpdatesSeqNo(endpoint, isH2SessionForHealth())) {
                lastRxUpdatesSeqNo = Integer.parseInt(seqNo);
            }

            if (TextUtils.isEmpty(seqNo) && Debug.SessionManager.logLevel <= 8) {
                logger.error("Missing sequence number in "+seqNo+" in response "+jo.toString());
            }

            // Ack the sequence number after a short delay, except for /2/updates.
            if (!endpoint.equals("/2/updates")) {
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
    
    private void addToQueuedRequests(SessionManagerRequest request) {
                          int logLevel = Debug.SessionManager.logLevel;
        // New requests are posted as 7008, while retries use 7009.
        dispatchQueueHandler.sendMessage(getDispatchMessage(
                7008, request));
    }
    

    /**
     * This copies client_message_id into "refers_to" and passes the result to the message
     * controller only for the listed content types. A missing client_message_id throws, is logged,
     * and updates nothing.
     */
    private void didReceiveJSONObjectForPostMessage(JSONObject jo, SessionManagerRequest request) {
        String body = request.getPostBody();
        try {
            JSONObject requestJson = new JSONObject(body);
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
                // Text posts with any other sub content type leave the message controller
                // untouched.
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
     * This turns a pushed message_with_media into a long-poll audio download. The message id is
     * registered with the download manager before the message is stored.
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
                // Only messages from other users raise a notification. The user's own messages are
                // stored silently.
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
                        conv.addLiveMessage(messageId, hdr);
                }
                int logLevel = Debug.SessionManager.logLevel;
                request.setMessageId(hdr.getMessageId());
                request.setContentType(MessageHeader.CONTENT_TYPES.AUDIO);
                request.setScanMode(1);
                // 1005 means another download of this message is already running. This request is
                // cancelled and left to run out.
                if (downloadManager.injectLongPollRequest(request, hdr).getCode()
                        == 1005) {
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
     * Offsets must reach AudioCache and the dropbox before uploads are re-enabled. Only after that
     * are queued requests and pending jobs sent again.
     */
    private void didReceiveJSONObjectForGetOffsets(JSONObject jo) {
        // Logging has its own try, so a response that cannot be printed still reaches the offset
        // handlers.
        try {
            logger.info("Offsets are "+jo.toString());
        } catch (Exception e) {
        }
        AudioCache.getInstance().setUploadOffsets(jo);
        dropbox.processOffsets(jo);
        flipAudioUploads(true);
        // The fetch attempt counter restarts at 0 whenever offsets arrive.
        http2OffsetsFetchAttempts = 0;
        int logLevel = Debug.SessionManager.logLevel;
        dispatchNext();
        dropbox.reIssuePendingJobs();
    }

    private void flipAudioUploads(boolean onOff) {
        okToResumeAudioUploads = onOff;
    }

    /**
     * This reports the flag that the offsets handler turns back on.
     */
    protected boolean canWeUploadAudio() {
        return okToResumeAudioUploads;

    }



    public void sendAckToServer(String seqNo) {
        // Uses the same 500 ms delay as acks sent when a response arrives.
        executor.schedule(new AckUpdatesTask(seqNo), 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Only audio is handled here. The header is recorded as a pending insert before prefetching,
     * and live status adds or removes it on the conversation. A null conversation is reported
     * rather than thrown.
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
     * The receive time and the stream health check run before any parsing. Every object on the
     * updates channel, including "waiting" and unknown ops, therefore counts as stream activity.
     */
    private void didReceiveJSONObjectForUpdates(JSONObject top) {
        System.currentTimeMillis();
        try {
            long nowMs = lastUpdatesRxTimeMs = System.currentTimeMillis();

            // Let the health policy detect a recovered stream and re-issue pending uploads.
            UpdatesStreamHealthPolicy.Recovery recovery = streamHealth.onObjectReceived();
            if (recovery != null) {
                logger.info("HTTP2 stream health: " + recovery);
                // The gap is reported in whole seconds. For example, 4500 ms is reported as 4.
                H2Telemetry.track("h2_stream_recovered", "via", recovery.via, "gap_s", recovery.gapMs / 1000);
                reIssuePendingUploadsAfterStreamRecovery(recovery.via);
            }

            String op = top.optString("op");
            if (op == null) {
                logger.error("Received message on the updates channel with no 'op' field: "+top.toString());
                return;
            }
            if (op.equals("put_message") || op.equals("message_with_media") || op.equals("put_message_live")) {
                // Only put_message is stored as a non-live message. put_message_live and
                // message_with_media are both live.
                boolean isLiveMessage = op.equals("put_message_live") || op.equals("message_with_media");
                JSONObject args = top.getJSONObject("args");

                String sn = top.optString("seqno");

                // The high-water mark moves before any dispatch by type. Profile picture, signal
                // device and badge count updates advance it too.
                MessageController.getInstance().updateHighWaterMark(args);

                final MessageHeader hdr = new MessageHeader(args);
                final MessageHeader.CONTENT_TYPES contentType = hdr.getType();
                hdr.setSeqNumber(sn);

                // The seqno is copied into args so the stored message carries the sequence number
                // it arrived with.
                args.putOpt("seqno", sn);

                // A profile picture update for this user refreshes the profile first. It does not
                // return, so it still reaches putMessage below.
                if ((hdr.getMessageId() != null) && (hdr.getMessageId().equals("profile_picture_"+userId))) {
                    // profile picture update
                    logger.info("Got message through updates channel: "+top.toString());
                    Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false);
                    // The stored profile timestamp is the local time in seconds. The image fetch
                    // uses the header timestamp instead.
                    int timestamp = Utils.getNowSecs();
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
                            // The ack goes out only after new device keys are requested. A missing
                            // "devices" object throws, is logged, and leaves the seqno unacked
                            // here.
                            if (deviceKeysJson != null) {
                                LanvodexEncryptionCode.getInstance().requestPublicKeysForNewDevices(deviceKeysJson);
                                sendAckToServer(hdr.getSeqNumber());
                            }
                        } catch (JSONException e) {
                            logger.error(e.getLocalizedMessage());
                        }
                    } else if (MessageHeader.CONTENT_TYPES.BADGE_COUNT.equals(contentType)) {
                        logger.info("Got badge_count message through updates channel: count=" + args.optInt("count", -1));
                        // Mark threads that the server reports with a count of 0 as read.
                        JSONObject threads = args.optJSONObject("threads");
                        if (threads != null) {
                            Iterator<String> iter = threads.keys();
                            while (iter.hasNext()) {
                                String tid = iter.next();
                                int count = threads.optInt(tid, -1);
                                // Only an explicit count of 0 marks a thread read. A missing or
                                // non-numeric count reads as -1 and is skipped.
                                if (count == 0) {
                                    logger.info("Server reports thread fully consumed, syncing local state: threadId=" + tid);
                                    ConversationController.getInstance().markMessagesAsReadByContentType(tid, new MessageHeader.CONTENT_TYPES[] { MessageHeader.CONTENT_TYPES.AUDIO, MessageHeader.CONTENT_TYPES.IMAGE, MessageHeader.CONTENT_TYPES.VIDEO, MessageHeader.CONTENT_TYPES.TEXT, MessageHeader.CONTENT_TYPES.FILE_SHARE }, true);
                                }
                            }
                        }
                        // Badge counts return here, so they are never stored as messages.
                        return;
                    }
                }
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
     * The retry metric counts only requests that needed more than one attempt.
     */
    void didSucceedWithStatusCode(SessionManagerRequest request,
                                  int httpCode,
                                  String body) {
        if (request.getAttempt() > 1) {
            LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "request_succeed_after_retry|" + request.getEndpoint(), 1));
        }
        request.setStatus(1010);

        // For join requests, only the current join request id resets the session backoff to 0 and
        // raises event 13. Any other id is treated as a duplicate and only finalized.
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
            handleSessionManagerEvent(13);

            finalizeAndDispatchNext(request);
            return;
        }

        if (request.getEndpoint().equals("/2/ack_updates")) {
            long submit = request.getSubmitTime();
            long end = System.currentTimeMillis();
            // Latency is in milliseconds. For example, submitted at 1000 and finished at 12500
            // gives 11500, which logs a warning.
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

        // A recall is stored locally only once the server confirms it, with content_type forced to
        // RECALL_MESSAGES. A failure here is logged and does not turn the success into a failure.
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
            // An image request leaves the in-flight map under its generated hash only when the
            // duplicate check passes.
            if (checkAndIfNotDuplicate(request))
            {
                int id = request.generateHash();
                inflightRequestMap.remove(id);
            }

        }
        
        if (delegate != null) {
            // A non-null result means the delegate treats the response as a failure.
            SessionManager.RequestResult result;
            // A stored reject JSON turns this success into a delegate failure with code 500. The
            // delegate's success handler is not called.
            if (!TextUtils.isEmpty(request.getRejectJSON())) {
                delegate.didFailWithError(request, request.getRejectJSON(), 500);
                result = null;
            }
            else {
                result = delegate.didSucceedWithStatusCode(request, httpCode, body);
            }

            // A non-null result reroutes to the failure path. The dropbox entry is then kept and
            // the request is not finalized here.
            if (result != null) {
                if(Debug.SessionManager.logLevel <= 8)
                    logger.error("This didn't really succeed after all, handing over to failure stream");
                didFailWithError(request, result.error, result.code);
                return;
            }
        }

        // Only a real success removes the request from the dropbox.
        dropbox.removeFromDropbox(request);
        finalizeAndDispatchNext(request);
    }
    
    /**
     * Chunks are passed straight to the delegate. Without a delegate they are dropped.
     */
    void didReceiveChunk(SessionManagerRequest request, int offset, byte[] chunk) {
        RVNetClientDelegate delegate =
                request.getDelegate();
        if (delegate != null) {
            delegate.didReceiveChunk(request, offset, chunk);
        }
    }

}
