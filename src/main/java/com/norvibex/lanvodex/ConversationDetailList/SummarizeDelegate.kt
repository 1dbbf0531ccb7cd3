/*
 * Handles the network callbacks of a message summarization request and reports outcomes on a
 * coroutine producer scope. A JSON response is parsed into a MessageHeader and handed to the
 * repository, which delivers the summary on the scope. On failure, the status code decides how the
 * thread's summarization status is updated and which error text is used, and a single
 * SUMMARIZATION_FAILED result is then sent. A 400 is the exception: a completed summary already
 * cached in memory can end the call with no failure result. Both success and failure status codes
 * are recorded for analytics with the request's start time.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgrInterface
import com.norvibex.lanvodex.summarization.SummarizationResult
import com.norvibex.lanvodex.summarization.SummarizationUtils
import kotlinx.coroutines.channels.ProducerScope
import org.json.JSONObject

internal class SummarizeDelegate constructor(
    private val scope: ProducerScope<SummarizationResult>,
    private val repository: BrokerMessageDetailRepository,
    private val messageId: String,
    private val statusMgr: MessageSummarizationStatusMgrInterface,
    private val threadId: String
) : SimpleRVNetClientDelegate() {

    override fun didReceiveJSONObject(
        req: SessionManagerRequest,
        json: JSONObject
    ) {
        // The superclass handler runs first, and then the repository delivers from a header built
        // from the whole response object.
        super.didReceiveJSONObject(req, json)
        this.repository.deliverSummaryBody(this.scope, MessageHeader(json), false)
    }


    override fun didSucceedWithStatusCode(
        req: SessionManagerRequest,
        statusCode: Int,
        body: String?
    ): SessionManager.RequestResult? {
        // Records the success status code and the request's start time, and passes an empty detail
        // string.
        SummarizationUtils.trackSummarizationResultMixpanel(
            statusCode, "", req.inceptionTime
        )
        // The response body is not inspected here.
        return null
    }

    override fun didFailWithError(
        req: SessionManagerRequest,
        error_body: String?,
        statusCode: Int
    ) {
        super.didFailWithError(req, error_body, statusCode)
        // The error body is not forwarded to analytics; an empty string is passed in its place.
        SummarizationUtils.trackSummarizationResultMixpanel(
            statusCode, "", req.inceptionTime
        )

        // These are the defaults: an empty stage, the generic unavailable message, and state
        // false. Each branch overrides only what differs, so a 404 keeps the unavailable message.
        var stage = ""
        var errorRes = R.string.summarization_error_unavailable
        var state = false

        when (statusCode) {
            404 -> { // abort summarization
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                stage = "$statusCode"
            }
            503 -> { // mark the summarization as initiated again
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
                stage = "$statusCode"
                errorRes = R.string.summarization_rate_limit
            }
            400 -> { // use the cached header if it already holds a completed summary
                // Reads the in-memory header for this message. If that header reports a completed
                // summary and the repository confirms delivery, the method returns early and no
                // failure result is sent.
                val up2date = this.repository.findHeaderMem(
                    messageId,
                    false) as MessageHeader?
                if (null != up2date && up2date.isSummarizationCompleted) {
                    val delivered = this.repository.deliverSummaryBody(
                        this.scope, up2date, false
                    )
                    if (delivered)
                        return
                }
                // else deliver error condition
                req.retryLimit = 0
                // Only this branch changes the request itself, clearing its retry limit and
                // setting its cancel and no-retry flags. It is also the only branch that sends
                // state true.
                req.isCancelled = true
                req.dontRetry = true
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                state = true
                stage = "$statusCode"
            }
            429 -> { // mark the summarization as initiated again
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
                stage = "$statusCode"
                errorRes = R.string.summarization_limit_reached_msg
            }
            else -> {
                // This branch covers every code other than 400, 404, 429 and 503. For example, a
                // 500 gives stage "unknown" and the unexpected-error message.
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                stage = "unknown"
                errorRes = R.string.unexpected_error_desc
            }
        }
        // Sends one failure result with the resolved message text. For example, a 429 yields the
        // limit-reached text, stage "429" and state false. Because trySend does not suspend, a
        // closed or full channel drops the result.
        this.scope.trySend(
            SummarizationResult(
                SummarizationResult.SUMMARIZATION_FAILED,
                repository.appString(errorRes),
                stage,
                state
            )
        )
        return
    }
}
