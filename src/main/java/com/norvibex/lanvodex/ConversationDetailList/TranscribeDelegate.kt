/*
 * Handles the network callbacks of a message transcription request and reports outcomes on a
 * coroutine producer scope of AiOperationResult. A JSON response is parsed into a MessageHeader
 * and passed to the repository, which delivers the transcription on the scope. A failure status
 * code selects how the thread's transcription status is updated and which error text is used, and
 * then one TRANSCRIPTION_FAILED result is sent. The exception is a 400 where a completed
 * transcription is already cached in memory and delivered. Status codes are tracked for analytics
 * on both success and failure.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface
import kotlinx.coroutines.channels.ProducerScope
import org.json.JSONObject

internal class TranscribeDelegate constructor(
    private val scope: ProducerScope<AiOperationResult>,
    private val repository: BrokerMessageDetailRepository,
    private val messageId: String,
    private val statusMgr: MessageTranscriptionStatusMgrInterface,
    private val threadId: String
) : SimpleRVNetClientDelegate() {

    override fun didReceiveJSONObject(
        req: SessionManagerRequest,
        json: JSONObject
    ) {
        // The superclass handler runs before the repository delivers from a header built from the
        // full response object.
        super.didReceiveJSONObject(req, json)
        this.repository.deliverTranscriptionBody(this.scope, MessageHeader(json), false)
    }



    override fun didSucceedWithStatusCode(
        req: SessionManagerRequest,
        statusCode: Int,
        body: String?
    ): SessionManager.RequestResult? {
        // Records the success status code with the request's start time and an empty detail
        // string.
        TranscriptionUtils.trackTranscriptionResultMixpanel(
            statusCode, "", req.inceptionTime
        )
        // The response body is not read here.
        return null
    }

    override fun didFailWithError(
        req: SessionManagerRequest,
        error_body: String?,
        statusCode: Int
    ) {
        super.didFailWithError(req, error_body, statusCode)
        // Unlike success tracking, this call passes the error body, or an empty string when it is
        // null.
        TranscriptionUtils.trackTranscriptionResultMixpanel(
            statusCode, error_body ?: "", req.inceptionTime
        )

        // The defaults of empty stage, unavailable message and state false hold unless a branch
        // changes them, so a 404 reports the unavailable text.
        var stage = ""
        var errorRes = R.string.transcription_error_unavailable
        var state = false

        when (statusCode) {
            404 -> {
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                stage = "$statusCode"
            }
            503 -> {
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
                stage = "$statusCode"
                errorRes = R.string.transcription_rate_limit
            }
            400 -> {
                // If the cached header already reports a completed transcription and the
                // repository delivers it, the method returns and no failure is sent.
                val up2date = this.repository.findHeaderMem(
                    messageId,
                    false) as MessageHeader?
                if (null != up2date && up2date.isTranscriptionCompleted) {
                    val delivered = this.repository.deliverTranscriptionBody(
                        this.scope, up2date, false
                    )
                    if (delivered)
                        return
                }
                // else deliver error condition
                req.retryLimit = 0
                // Only the 400 path alters the request, clearing its retry limit and flagging it
                // cancelled and not to be retried. Only this path sends state true.
                req.isCancelled = true
                req.dontRetry = true
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                state = true
                stage = "$statusCode"
            }
            429 -> {
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
                stage = "$statusCode"
                errorRes = R.string.transcription_limit_reached_msg

            }
            else -> {
                // This branch catches all codes other than 400, 404, 429 and 503, for example a
                // 502, and gives stage "unknown" with the unexpected-error text.
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                stage = "unknown"
                errorRes = R.string.unexpected_error_desc
            }
        }
        // Sends a single failure result built from the selected text, stage and state. For
        // example, a 503 gives the rate-limit text, stage "503" and state false. trySend never
        // suspends.
        this.scope.trySend(
            AiOperationResult(
                BrokerMessageDetailRepository.TRANSCRIPTION_FAILED,
                repository.appString(errorRes),
                stage,
                state
            )
        )
        return
    }
}
