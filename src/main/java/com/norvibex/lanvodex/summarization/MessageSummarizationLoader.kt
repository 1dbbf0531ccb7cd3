/*
 * Requests and delivers an AI summary for one message off the main thread, producing
 * SummarizationResult objects. loadInBackground first reuses a completed summary from the local
 * message header. It then asks the status manager whether an initiated request is still inside its
 * timeout, which is reported as in progress, or past it, which is reported as expired and marked
 * failed. Otherwise it sends a network request and marks it initiated. Replies arrive later in
 * SummarizationResultDelegate, and every result reaches the observer through safeDeliverResult,
 * which posts deliverResult onto the UI thread.
 */
package com.norvibex.lanvodex.summarization

import android.annotation.SuppressLint
import android.content.Context

import androidx.loader.content.AsyncTaskLoader

import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.Preferences.PreferencesCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgr.Companion.status_completed
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgr.Companion.status_failed
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgr.Companion.status_initiated
import com.norvibex.lanvodex.summarization.SummarizationResult.Companion.SUMMARIZATION_FAILED
import com.norvibex.lanvodex.summarization.SummarizationResult.Companion.SUMMARIZATION_IN_PROGRESS
import com.norvibex.lanvodex.summarization.SummarizationResult.Companion.SUMMARIZATION_SUCCEEDED

import java.util.Objects

import java.net.HttpURLConnection

import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

/**
 * threadId is only passed along with each status write; messageId selects both the header lookup
 * and the request.
 */
class MessageSummarizationLoader(
    context: Context,
    private val messageId: String,
    private val messageSummarizationStatusMgr: MessageSummarizationStatusMgrInterface,
    private val threadId: String
) :
    AsyncTaskLoader<SummarizationResult?>(context) {

    companion object {
        const val MP_PROP_FROM_MESSAGE_SUMMARIZATION_LOADER = "message_summarization_loader"

        private val logger = RVLog(MessageSummarizationLoader::class.java.simpleName)
    }

    @SuppressLint("SyntheticAccessor")
    override fun onStartLoading() {
        super.onStartLoading()
    }

    override fun loadInBackground(): SummarizationResult? {

        // A null header skips all three checks below and goes straight to makeRemoteCall.
        val messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId, false)
        // deliverMessageBodyAsResult already posts a trimmed success result with destroyLoader
        // false. This branch then returns a second success result with the untrimmed text and
        // destroyLoader true, which AsyncTaskLoader delivers as the load's result.
        if (messageHeader != null && messageHeader.isSummarizationCompleted && deliverMessageBodyAsResult(
                messageHeader
            )
        ) {
            messageSummarizationStatusMgr.addOrUpdateStatus(threadId, messageId, status_completed)
            val summarizedText = messageHeader.summarizedText
            return if (StringUtils.isNotEmpty(summarizedText)) {
                SummarizationResult(
                    SUMMARIZATION_SUCCEEDED,
                    summarizedText, true
                )
            } else {
                null
            }
        }

        if (messageHeader != null) {
            if (messageSummarizationStatusMgr != null && !messageSummarizationStatusMgr.hasRequestTimedOut(
                    messageId
                )
            ) {
                // Example: initiated at 1000 ms and checked at 30000 ms is 29000 ms elapsed, under
                // the 60000 ms timeout. The observer is told the request is in progress, and no
                // new request is sent.
                if (messageSummarizationStatusMgr.getStatus(messageId) != null && Objects.equals(
                        messageSummarizationStatusMgr.getStatus(messageId),
                        status_initiated
                    )
                ) {
                    val summarizationInProgressMsg = context.getString(R.string.summarization_initiated)
                    val summarizationResult =
                        SummarizationResult(
                            SUMMARIZATION_IN_PROGRESS,
                            summarizationInProgressMsg,
                            "in_progress",
                            false
                        )
                    safeDeliverResult(summarizationResult)
                    return summarizationResult
                }
            }
        }

        if (messageHeader != null) {
            if (messageSummarizationStatusMgr != null
                && messageSummarizationStatusMgr.hasRequestTimedOut(messageId)
            ) {
                // Example: initiated at 1000 ms and checked at 61001 ms is past the timeout. The
                // result is reported as expired and the status becomes failed, so the next load
                // falls through to a fresh request.
                if (messageSummarizationStatusMgr.getStatus(
                        messageId
                    ) != null && Objects.equals(
                        messageSummarizationStatusMgr.getStatus(messageId),
                        status_initiated
                    )
                ) {
                    val summarizationFailed = context.getString(R.string.summarization_failed)
                    val summarizationResult =
                        SummarizationResult(
                            SUMMARIZATION_FAILED,
                            summarizationFailed,
                            "expired",
                            false
                        )
                    safeDeliverResult(summarizationResult)
                    messageSummarizationStatusMgr.addOrUpdateStatus(threadId, messageId, status_failed)

                    return summarizationResult
                }
            }
        }

        // Null carries no summary; the real outcome arrives later through
        // SummarizationResultDelegate.
        makeRemoteCall()
        return null
    }

    /**
     * Marking the message initiated also stamps last_attempted_ts in
     * MessageSummarizationStatusMgr, which starts the timeout window checked in loadInBackground.
     */
    private fun makeRemoteCall() {
        val request = SessionManagerRequest()
        request.setEndpoint("message/summarize/1")
        request.addQueryArg("message_id", messageId)

        // Without preferences no summary_style argument is sent; otherwise the flag picks
        // paragraphs over bullet_points.
        val preferences: PreferencesCache? = LanvodexApplication.getInstance().preferences
        if (preferences != null) {
            if (preferences.readBoolean("ai_summary_is_option_2", false)) {
                request.addQueryArg("summary_style", "paragraphs")
            } else {
                request.addQueryArg("summary_style", "bullet_points")
            }
        }

        val delegate = SummarizationResultDelegate()
        request.setDelegate(delegate)
        // The 400 handler in the delegate lowers this to zero and sets dontRetry.
        request.setRetryLimit(3)
        request.setDontRetry(false)
        SummarizationUtils.trackSummarizationRequestSentEvent()

        SessionManager.getInstance().sessionRequest(request)
        messageSummarizationStatusMgr.addOrUpdateStatus(threadId, messageId, status_initiated)
    }

    @SuppressLint("SyntheticAccessor")
    private fun deliverMessageBodyAsResult(messageHeader: MessageHeader): Boolean {
        val summarizedText = messageHeader.summarizedText
        val s = summarizedText.trim()
        if (StringUtils.isNotEmpty(s)) {
            val summarizationResult =
                SummarizationResult(
                    SUMMARIZATION_SUCCEEDED,
                    s,
                    false
                )
            safeDeliverResult(summarizationResult)
            return true
        }
        return false
    }

    /**
     * deliverResult must run on the main thread. The abandoned check happens when posting, not
     * when the posted block runs.
     */
    fun safeDeliverResult(data: SummarizationResult) {
        if (isAbandoned) { // nothing is delivered once the loader has been abandoned
            return
        }

        LanvodexApplication.getInstance().postOnUiThread { deliverResult(data) }
    }

    private inner class SummarizationResultDelegate : SimpleRVNetClientDelegate() {
        override fun didSucceedWithStatusCode(
            sessionManagerRequest: SessionManagerRequest,
            statusCode: Int,
            messageBodyString: String?
        ): SessionManager.RequestResult? {
            // This callback only records the status code and request inception time for tracking.
            SummarizationUtils.trackSummarizationResultMixpanel(
                statusCode,
                "",
                sessionManagerRequest.getInceptionTime()
            )
            return null
        }

        @SuppressLint("SyntheticAccessor")
        override fun didReceiveJSONObject(sessionManagerRequest: SessionManagerRequest, info: JSONObject) {
            super.didReceiveJSONObject(sessionManagerRequest, info)
            // Nothing is delivered when the parsed summary is blank, and the status is not changed
            // here.
            val messageHeader = MessageHeader(info)
            deliverMessageBodyAsResult(messageHeader)
        }

        @SuppressLint("SyntheticAccessor")
        override fun didFailWithError(sessionManagerRequest: SessionManagerRequest, errorStr: String, statusCode: Int) {
            super.didFailWithError(sessionManagerRequest, errorStr, statusCode)
            SummarizationUtils.trackSummarizationResultMixpanel(
                statusCode,
                "",
                sessionManagerRequest.getInceptionTime()
            )
            var destroyLoader = false
            var errorMessage: Int = R.string.summarization_error_unavailable
            var statusCodeSubString = ""
            when (statusCode) {
                // If the local header already holds a summary, it is delivered and no failure is
                // posted. Otherwise all three settings stop retries and the request is cancelled.
                HttpURLConnection.HTTP_BAD_REQUEST -> {
                    val messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId, false)
                    if (messageHeader != null && messageHeader.isSummarizationCompleted && deliverMessageBodyAsResult(
                            messageHeader
                        )
                    ) {
                        return
                    } else {
                        sessionManagerRequest.setRetryLimit(0)
                        destroyLoader = true
                        sessionManagerRequest.setCancelled(true)
                        sessionManagerRequest.setDontRetry(true)
                        messageSummarizationStatusMgr.addOrUpdateStatus(threadId, messageId, status_failed)
                        statusCodeSubString = statusCode.toString()
                    }
                }

                HttpURLConnection.HTTP_NOT_FOUND -> {
                    messageSummarizationStatusMgr.addOrUpdateStatus(threadId, messageId, status_failed)
                    statusCodeSubString = statusCode.toString()
                }

                // 503 and 429 keep the status initiated, so the timeout in loadInBackground later
                // decides between in progress and expired.
                HttpURLConnection.HTTP_UNAVAILABLE -> {
                    messageSummarizationStatusMgr.addOrUpdateStatus(threadId, messageId, status_initiated)
                    statusCodeSubString = statusCode.toString()
                    errorMessage = R.string.summarization_rate_limit
                }

                429 -> {
                    messageSummarizationStatusMgr.addOrUpdateStatus(threadId, messageId, status_initiated)
                    statusCodeSubString = statusCode.toString()
                    errorMessage = R.string.summarization_limit_reached_msg
                }

                else -> {
                    // Every other code, including other 5xx codes, gets the generic message and
                    // sub-status "unknown".
                    messageSummarizationStatusMgr.addOrUpdateStatus(threadId, messageId, status_failed)
                    errorMessage = R.string.unexpected_error_desc
                    statusCodeSubString = "unknown"
                }
            }

            val errorMessageString = context.getString(errorMessage)
            val summarizationResult =
                SummarizationResult(
                    SUMMARIZATION_FAILED, errorMessageString,
                    statusCodeSubString, destroyLoader
                )
            safeDeliverResult(summarizationResult)
        }
    }
}
