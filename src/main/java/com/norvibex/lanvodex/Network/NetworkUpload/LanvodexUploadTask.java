/*
 * Sends a SessionManagerRequest through the network client, either inside the upload task
 * lifecycle through upload or synchronously through executeUploadDirect. Both paths mark the
 * request synchronous and persisted, wrap photo and video streaming uploads in a file-deleting
 * delegate, and add session query args. They then do one of three things: reschedule when the
 * scheduler asks, report a negative-cache cancellation, or dispatch. Before dispatch, a live
 * post-message endpoint is switched to plain post_message once its audio recording has finished.
 * After the dispatch, the request's status and reschedule flag decide between a retry signal and a
 * completion report.
 */
package com.norvibex.lanvodex.Network.NetworkUpload;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerJobSchedulerInterface;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ProfilesController;

import org.apache.commons.lang3.StringUtils;

public class LanvodexUploadTask extends UploadTask
{
    public static final int initFlag;
    private static final RVLog logger;

    /**
     * Singletons captured at construction; the static executeUploadDirect fetches its own
     * instances instead of using these fields.
     */
    private SessionManagerJobSchedulerInterface sessionManagerJobSchedulerInterface;
    private MessageControllerInterface messageControllerInterface;

    static {
        initFlag = 0;
        logger = new RVLog("LanvodexUploadTask");
    }

    public LanvodexUploadTask(){
        sessionManagerJobSchedulerInterface = SessionManager.getInstance();
        messageControllerInterface  = MessageController.getInstance();
    }

    /**
     * Throws only when the request ended STATUS_FAILED and is flagged for rescheduling. Otherwise
     * it broadcasts a ServerResponse carrying the request's status, which need not be completed,
     * for example a failure that is not flagged for rescheduling.
     */
    @Override
    public void upload() throws Exception
    {
        handleDefaultJob(params.getSessionManagerRequest());

        if (params.getSessionManagerRequest().getStatus() == SessionManagerRequest.STATUS_FAILED && params.getSessionManagerRequest().isSetToBeRescheduled())
        {
            logger.error("failed request = " + params.getSessionManagerRequest().toString());
            throw new Exception("Failed");
        }

        broadcastCompleted(new ServerResponse(params.getSessionManagerRequest().getStatus(), null, null, params.getSessionManagerRequest()));
    }

    /**
     * Called both before dispatch and just before the retry exception, so the endpoint stored on
     * the request reflects the recording state at each point; getEndpoint must be non-null or
     * equals throws.
     */
    private void updateAudioUploadURIIfNeeded(SessionManagerRequest sessionManagerRequest){
        String endPoint = sessionManagerRequest.getEndpoint();
        if (endPoint.equals("2/cs/post_message_live")) {
            String messageId = sessionManagerRequest.getMessageId();
            if (messageControllerInterface.hasAudioRecordingCompleted(messageId)) {
                sessionManagerRequest.setEndpoint("2/cs/post_message");
            }
        }
    }

    @WorkerThread
    private void handleDefaultJob(SessionManagerRequest sessionManagerRequest) throws Exception
    {
        // These flags, the delegate wrapper and the session args are set before the enqueue check,
        // so a request rescheduled below already carries them.
        sessionManagerRequest.setMeAsSyncRequest(true);
        sessionManagerRequest.setPersisted(true);
        addFileDeletionDelegateIfNeeded(sessionManagerRequest);
        SessionManager.addSessionedQueryArgsToRequest(sessionManagerRequest);
        // If the scheduler says to enqueue, the job is rescheduled and the task cancelled without
        // dispatch. A negative-cache cancellation is reported to the client delegate as
        // "cancelled" with code 404 before cancelling. Only the remaining case dispatches.
        if (sessionManagerJobSchedulerInterface.shouldEnqueueRequest(sessionManagerRequest))
        {
            sessionManagerRequest.rescheduleJob();
            cancel();
        }
        else if (sessionManagerJobSchedulerInterface.canPassNegativeCacheCheck(sessionManagerRequest).isCancelled())
        {
            ProfilesController.rvNetClientDelegate.didFailWithError(sessionManagerRequest, "cancelled", 404);
            cancel();
        }
        else
        {
            updateAudioUploadURIIfNeeded(sessionManagerRequest);
            RVNetClient.getInstance().dispatchNetworkRequest(sessionManagerRequest);
        }

        // Runs after every branch, including the cancelled ones. A request that is not completed
        // and is flagged for rescheduling makes this method throw, so upload never reaches its
        // broadcast.
        if (sessionManagerRequest.getStatus() != SessionManagerRequest.STATUS_COMPLETED &&
                sessionManagerRequest.isSetToBeRescheduled())
        {
            updateAudioUploadURIIfNeeded(sessionManagerRequest);
            throw new Exception("Request failed");
        }
    }

    /**
     * Executes an upload directly on the calling thread.
     *
     * @param sessionManagerRequest Fully populated SessionManagerRequest to send.
     * @return false if the request should be retried later, true otherwise.
     */
    @WorkerThread
    public static boolean executeUploadDirect(@NonNull SessionManagerRequest sessionManagerRequest) {
        // Return values: scheduler wants enqueue gives false; negative-cache hit gives true, so
        // there is no retry; completed gives true; failed and flagged for rescheduling gives
        // false; failed and not flagged gives true; any exception is logged and gives false.
        try {
            SessionManagerJobSchedulerInterface schedulerInterface = SessionManager.getInstance();
            MessageControllerInterface messageControllerInterface = MessageController.getInstance();

            sessionManagerRequest.setMeAsSyncRequest(true);
            sessionManagerRequest.setPersisted(true);
            addFileDeletionDelegateIfNeeded(sessionManagerRequest);
            SessionManager.addSessionedQueryArgsToRequest(sessionManagerRequest);

            if (schedulerInterface.shouldEnqueueRequest(sessionManagerRequest)) {
                logger.info("executeUploadDirect: session not ready, will retry later msgId=" + sessionManagerRequest.getMessageId());
                sessionManagerRequest.rescheduleJob();
                return false;
            }

            if (schedulerInterface.canPassNegativeCacheCheck(sessionManagerRequest).isCancelled()) {
                logger.info("executeUploadDirect: negative cache hit, skipping msgId=" + sessionManagerRequest.getMessageId());
                ProfilesController.rvNetClientDelegate.didFailWithError(sessionManagerRequest, "cancelled", 404);
                return true;
            }

            // The same live-to-post switch as updateAudioUploadURIIfNeeded, written inline because
            // that helper is an instance method and this one is static.
            if (sessionManagerRequest.getEndpoint().equals("2/cs/post_message_live")) {
                if (messageControllerInterface.hasAudioRecordingCompleted(sessionManagerRequest.getMessageId())) {
                    sessionManagerRequest.setEndpoint("2/cs/post_message");
                }
            }

            RVNetClient.getInstance().dispatchNetworkRequest(sessionManagerRequest);

            if (sessionManagerRequest.getStatus() == SessionManagerRequest.STATUS_COMPLETED) {
                logger.info("executeUploadDirect: completed successfully msgId=" + sessionManagerRequest.getMessageId());
                return true;
            }

            if (sessionManagerRequest.isSetToBeRescheduled()) {
                logger.warn("executeUploadDirect: failed, will retry msgId=" + sessionManagerRequest.getMessageId());
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("executeUploadDirect: exception msgId=" + sessionManagerRequest.getMessageId() + " error=" + e.getMessage());
            Utils.handleException(logger, e);
            return false;
        }
    }

    /**
     * Wraps the existing delegate only for post_message or upload_body calls with a non-empty
     * streaming file path and image or video content. StringUtils.equals accepts a null endpoint,
     * but getContentType must be non-null. This runs before the live-endpoint switch, so a request
     * still on post_message_live is not wrapped.
     */
    private static void addFileDeletionDelegateIfNeeded(@NonNull SessionManagerRequest sessionManagerRequest)
    {
        boolean isPostMessageAPICall = StringUtils.equals(sessionManagerRequest.getEndpoint(), "2/cs/post_message");
        boolean isUploadBodyAPICall = StringUtils.equals(sessionManagerRequest.getEndpoint(), "2/cs/upload_body");
        boolean hasStreamingFile = StringUtils.isNotEmpty(sessionManagerRequest.getStreamingFilePath());
        boolean isPhotoVideoMessage = sessionManagerRequest.getContentType().equals(MessageHeader.CONTENT_TYPES.IMAGE) ||
                sessionManagerRequest.getContentType().equals(MessageHeader.CONTENT_TYPES.VIDEO);

        if ((isPostMessageAPICall || isUploadBodyAPICall) && hasStreamingFile && isPhotoVideoMessage)
        {
            sessionManagerRequest.setDelegate(new PostMessageDropbox.DeleteFileWhenDoneDelegate(sessionManagerRequest.getDelegate()));
        }
    }

    @Override
    protected void onSuccessfulUpload() {

    }
}
