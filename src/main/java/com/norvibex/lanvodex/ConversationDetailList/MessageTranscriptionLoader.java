/*
 * Fetches one message's transcription and hands each outcome to the loader's listener as a
 * TranscriptionResult. loadInBackground first checks the stored MessageHeader: a completed
 * transcription with a body is posted at once, an unexpired "initiated" status gives an
 * in-progress result, and an expired one gives a failure. Otherwise it marks the message
 * "initiated" and sends a transcribe request. The reply arrives later on
 * TranscriptionResultDelegate, which posts the body or a failure result. The status manager, keyed
 * by message id, is state shared across loads, and every result goes through safeDeliverResult.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.loader.content.AsyncTaskLoader;

import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;

import java.util.Objects;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Loads the transcription of one message. Results reach the UI posted through safeDeliverResult;
 * loadInBackground itself returns null. The network reply arrives later through
 * TranscriptionResultDelegate.
 */
public class MessageTranscriptionLoader extends AsyncTaskLoader<MessageTranscriptionLoader.TranscriptionResult> {


    private static final RVLog logger = new RVLog("MessageTranscriptionLoader");

    @NonNull
    private final String messageId;

    /**
     * Per-message status store. The strings "initiated", "completed" and "failed" written to it
     * decide which branch the next loadInBackground takes.
     */
    private final MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr;

    private final String threadId;

    static final String MP_PROP_FROM_MESSAGE_TRANSCRIPTION_LOADER = "message_transcription_loader";

     public MessageTranscriptionLoader(@NonNull final Context context,
                                      @NonNull String messageId,
                                      MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr,
                                      String threadId) {

        super(context);
        this.messageTranscriptionStatusMgr = messageTranscriptionStatusMgr;
        this.threadId = threadId;
        this.messageId = messageId;
     }

    @SuppressLint("SyntheticAccessor")
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
    }

    @Override
    public TranscriptionResult loadInBackground() {
        // Check if transcription is already completed, if yes, just return it
        MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId, false);

        if(messageHeader != null) {

            // A completed flag alone is not enough. If the stored body is empty,
            // deliverMessageBodyAsResult returns false and the code falls through to the status
            // checks.
            if(messageHeader.isTranscriptionCompleted() && deliverMessageBodyAsResult(messageHeader)) {
                messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "completed");
                return null;
            }
        }

        // Show spinner if the request has been sent already and has not timed out
        if(messageHeader != null && messageTranscriptionStatusMgr != null) {
            // Example: with status "initiated" and no timeout, the result has code
            // TRANSCRIPTION_IN_PROGRESS, subtype "in_progress" and destroyLoader false, and no
            // second request is sent.
            if(!messageTranscriptionStatusMgr.hasRequestTimedOut(messageId)
                    && messageTranscriptionStatusMgr.getStatus(messageId) != null
                    && Objects.equals(messageTranscriptionStatusMgr.getStatus(messageId), "initiated")) {
                String responseBody = getContext().getString(R.string.transcription_initiated);
                TranscriptionResult inProgressResult = new TranscriptionResult(TranscriptionResult.TRANSCRIPTION_IN_PROGRESS,
                        responseBody, "in_progress", false);
                safeDeliverResult(inProgressResult);
                return null;
            }
        }

        // Show error if the request that was sent has timed out
        if(messageHeader != null && messageTranscriptionStatusMgr != null) {
            // Same status but timed out: a failure with subtype "expired" is posted and the status
            // becomes "failed". On the next load neither check matches, so a fresh request is
            // sent.
            if(messageTranscriptionStatusMgr.hasRequestTimedOut(messageId)
                    && messageTranscriptionStatusMgr.getStatus(messageId) != null
                    && Objects.equals(messageTranscriptionStatusMgr.getStatus(messageId), "initiated")) {
                String responseBody = getContext().getString(R.string.transcription_failed);
                TranscriptionResult expiredResult = new TranscriptionResult(TranscriptionResult.TRANSCRIPTION_FAILED,
                        responseBody, "expired", false);
                safeDeliverResult(expiredResult);
                messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "failed");
                return null;
            }
        }

        // Targets endpoint message/transcribe/3 with the message id as a query argument and allows
        // up to 3 retries. The reply is handled by a new delegate bound to this loader.
        SessionManagerRequest sessionManagerRequest = new SessionManagerRequest();
        sessionManagerRequest.setEndpoint("message/transcribe/3");
        sessionManagerRequest.addQueryArg("message_id", messageId);
        sessionManagerRequest.setDelegate(new TranscriptionResultDelegate());
        sessionManagerRequest.setRetryLimit(3);
        sessionManagerRequest.setDontRetry(false);

        TranscriptionUtils.trackTranscriptionRequestSentEvent();
        // Marking the message "initiated" before sending is what lets a reload show the in-progress
        // state instead of sending a duplicate request.
        messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "initiated");
        SessionManager.getInstance().sessionRequest(sessionManagerRequest);
        return null;
    }

    @SuppressLint("SyntheticAccessor")
    private boolean deliverMessageBodyAsResult(@NonNull MessageHeader header) {

        String messageBody = header.getBody();
        if(StringUtils.isNotEmpty(messageBody)) {
            safeDeliverResult(new TranscriptionResult(TranscriptionResult.TRANSCRIPTION_SUCCEEDED,
                    messageBody,false));
            return true;
        }

        return false;
    }

    /**
     * Called from the background load and from the network callbacks alike. The abandonment check
     * runs when the result is queued, not when the posted runnable later runs.
     */
    public final void safeDeliverResult(TranscriptionResult transcriptionResult) {

        if (isAbandoned()) return;

        LanvodexApplication.getInstance().postOnUiThread(
                () -> deliverResult(transcriptionResult)
        );
    }

    /**
     * Only destroyLoader can change after construction. statusCode is one of the four constants
     * below, and statusCodeSubString carries a finer reason such as "expired", "in_progress", an
     * HTTP code as text, or "unknown".
     */
    public static class TranscriptionResult {

        static final int TRANSCRIPTION_SUCCEEDED = 42;
        static final int TRANSCRIPTION_FAILED = 43;
        static final int TRANSCRIPTION_LIMIT_REACHED = 44;
        static final int TRANSCRIPTION_IN_PROGRESS = 45;

        /**
         * Both annotations have SOURCE retention and no members, so they only mark fields and
         * parameters and do no checking at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface TranscriptionResultCode {}

        @Retention(RetentionPolicy.SOURCE)
        public @interface TranscriptionResultCodeSubString {}

        @TranscriptionResultCode
        final int statusCode;

        final String body;

        @TranscriptionResultCodeSubString
        final String statusCodeSubString;

        boolean destroyLoader;

        /**
         * Used for success results, where destroyLoader is always true and the subtype is fixed to
         * "unknown".
         */
        private TranscriptionResult(final @TranscriptionResultCode int statusCode,
                                    final String body,
                                    final boolean transcriptionAlreadyExists) {

            destroyLoader = true;
            this.statusCode = statusCode;
            this.body = body;
            this.statusCodeSubString = "unknown";
        }

        /**
         * Used for in-progress and failure results, where the caller decides whether the loader
         * should be destroyed.
         */
        private TranscriptionResult(final @TranscriptionResultCode int statusCode,
                                    final String body,
                                    final @TranscriptionResultCodeSubString String statusCodeSubString,
                                    final boolean destroyLoader) {

            this.statusCode = statusCode;
            this.body = body;
            this.statusCodeSubString = statusCodeSubString;
            this.destroyLoader = destroyLoader;
        }
    }


    /**
     * Non-static, so its callbacks read this loader's messageId, threadId and status manager and
     * deliver through this loader's safeDeliverResult.
     */
    private class TranscriptionResultDelegate extends SimpleRVNetClientDelegate {

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String stringData) {
            // Records the status code for analytics with an empty error text and the request's
            // inception time. Nothing is delivered from this callback.
            TranscriptionUtils.trackTranscriptionResultMixpanel(statusCode, "", request.getInceptionTime());
            return null;
        }

        @SuppressLint("SyntheticAccessor")
        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jsonObject) {
            super.didReceiveJSONObject(request, jsonObject);

            // The JSON reply is parsed as a message header. Its body is posted only if non-empty,
            // and an empty body posts nothing.
            MessageHeader messageHeader = new MessageHeader(jsonObject);
            deliverMessageBodyAsResult(messageHeader);
        }

        @SuppressLint("SyntheticAccessor")
        @Override
        public void didFailWithError(SessionManagerRequest request, String errorString, int statusCode) {
            super.didFailWithError(request, errorString, statusCode);

            TranscriptionUtils.trackTranscriptionResultMixpanel(statusCode, errorString, request.getInceptionTime());

            @StringRes int messageResId;
            // Defaults kept by the default branch: subtype "unknown" and destroyLoader false.
            @TranscriptionResult.TranscriptionResultCodeSubString String transcriptionStatusCode = "unknown";
            boolean transcriptionAlreadyViewed = false;
            // Example: 404 records "failed", shows the unavailable message and uses subtype "404".
            // 429 and 503 instead leave the status "initiated", so a reload before the timeout
            // shows the in-progress state rather than resending.
            switch (statusCode) {

                case HttpURLConnection.HTTP_NOT_FOUND:
                    messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "failed");
                    transcriptionStatusCode = Integer.toString(statusCode);
                    messageResId = R.string.transcription_error_unavailable;
                    break;

                case 429:
                    messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "initiated");
                    messageResId = R.string.transcription_limit_reached_msg;
                    transcriptionStatusCode = Integer.toString(statusCode);
                    break;

                case HttpURLConnection.HTTP_UNAVAILABLE:
                    messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "initiated");
                    messageResId = R.string.transcription_rate_limit;
                    transcriptionStatusCode = Integer.toString(statusCode);
                    break;

                case HttpURLConnection.HTTP_BAD_REQUEST:
                    // If the local header already holds a completed transcription, its body is
                    // posted and no failure result follows.
                    MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId, false);

                    if(messageHeader != null) {
                        if(messageHeader.isTranscriptionCompleted() && deliverMessageBodyAsResult(messageHeader)) {
                            return;
                        } else {
                            // Zeroes the retry limit and sets the cancelled and dontRetry flags on
                            // this request. transcriptionAlreadyViewed makes this the only failure
                            // path that yields destroyLoader true.
                            request.setRetryLimit(0);
                            transcriptionAlreadyViewed = true;
                            request.setCancelled(true);
                            request.setDontRetry(true);
                            messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "failed");
                            transcriptionStatusCode = Integer.toString(statusCode);
                            messageResId = R.string.transcription_error_unavailable;
                        }
                    } else {
                        // Same handling as the branch above when no local header exists.
                        request.setRetryLimit(0);
                        transcriptionAlreadyViewed = true;
                        request.setCancelled(true);
                        request.setDontRetry(true);
                        messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "failed");
                        transcriptionStatusCode = Integer.toString(statusCode);
                        messageResId = R.string.transcription_error_unavailable;
                    }
                    break;

                default:
                    // Any other code, such as 500, records "failed" and keeps subtype "unknown".
                    messageTranscriptionStatusMgr.addOrUpdateStatus(threadId, messageId, "failed");
                    messageResId = R.string.unexpected_error_desc;
                    break;
            }

            // Every branch that reaches here has set messageResId. The 400 branch instead returns
            // early once a stored body has been posted.
            String responseBody = getContext().getString(messageResId);
            safeDeliverResult(new TranscriptionResult(TranscriptionResult.TRANSCRIPTION_FAILED, responseBody, transcriptionStatusCode, transcriptionAlreadyViewed));
        }
    }
}
