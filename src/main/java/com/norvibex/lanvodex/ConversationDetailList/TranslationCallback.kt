/*
 * Handles the network outcome of one translation request for a single message in a thread, and
 * reports the result through a coroutine producer scope. A JSON body goes to the repository, which
 * delivers the translation, and the status manager marks the message "completed" only when that
 * delivery succeeds. Each failure is first sent to analytics and then mapped by error code to a
 * stored status and a FAILED TranslationResult with a localized message. On a 400, a completed
 * translation already held in memory is delivered instead, and if there is none, further retries
 * of the request are stopped.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.translate.MessageTranslationStatusMgr
import com.norvibex.lanvodex.translate.TranslationEvents
import com.norvibex.lanvodex.translate.TranslationResult
import kotlinx.coroutines.channels.ProducerScope
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

internal class TranslationCallback(
    private val statusMgr: MessageTranslationStatusMgr,
    private val threadId: String,
    private val messageId: String,
    private val callbackFlow: ProducerScope<TranslationResult>,
    private val repository: BrokerMessageDetailRepository
) : SimpleRVNetClientDelegate() {

    /**
     * This records only the status code and the request start time for analytics, with an empty
     * error description. It sends nothing to the producer scope, because results reach the caller
     * through didReceiveJSONObject.
     */
    override fun didSucceedWithStatusCode(req: SessionManagerRequest, statusCode: Int, bodyString: String?): SessionManager.RequestResult? {
        TranslationEvents.trackTranslationResultMixpanel(statusCode, "", req.inceptionTime)
        return null
    }

    override fun didReceiveJSONObject(req: SessionManagerRequest, json: JSONObject) {
        super.didReceiveJSONObject(req, json)
        // The status becomes "completed" only when the delivery returns true. Otherwise it stays as
        // it was.
        if (repository.deliverTranslationBody(callbackFlow, MessageHeader(json), false)) {
            statusMgr.addOrUpdateStatus(threadId, messageId, "completed")
        }
    }

    override fun didFailWithError(req: SessionManagerRequest, error_string: String?, error_code: Int) {
        super.didFailWithError(req, error_string, error_code)
        // The description falls back to the numeric code when the error string is null or empty,
        // so a null string with code 503 is tracked as "503".
        val errorDescription = if (StringUtils.isNotEmpty(error_string)) error_string!! else error_code.toString()
        TranslationEvents.trackTranslationResultMixpanel(error_code, errorDescription, req.inceptionTime)
        // 503 and 429 reset the status to "initiated" rather than "failed", while 404, 400 and
        // every other code mark the message "failed".
        when (error_code) {
            503 -> {
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
                // trySend does not suspend, and its result is ignored. If the channel is closed or
                // full, this failure result is silently dropped.
                callbackFlow.trySend(
                    TranslationResult(
                        TranslationResult.FAILED,
                        repository.appString(R.string.summarization_rate_limit),
                        error_code.toString(),
                        false
                    )
                )
            }

            429 -> {
                statusMgr.addOrUpdateStatus(threadId, messageId, "initiated")
                callbackFlow.trySend(
                    TranslationResult(
                        TranslationResult.FAILED,
                        repository.appString(R.string.summarization_limit_reached_msg),
                        error_code.toString(),
                        false
                    )
                )
            }

            404 -> {
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                callbackFlow.trySend(
                    TranslationResult(
                        TranslationResult.FAILED,
                        repository.appString(R.string.translation_error_unavailable),
                        error_code.toString(),
                        false
                    )
                )
            }

            // If the translation is already stored locally, deliver it instead of failing
            400 -> {
                // This path returns early, with no status change and no failure sent, only when a
                // header is found, its translation is completed, and the repository reports a
                // successful delivery.
                val messageHeader = repository.findHeaderMem(messageId, false)
                if (messageHeader != null) {
                    val translation = messageHeader.isTranslationCompleted
                    if(translation && repository.deliverTranslationBody(callbackFlow, messageHeader, false)) {
                        return
                    }
                }
                // Only the 400 branch changes these request flags, so every other error code
                // leaves the request's retry behaviour as it was.
                req.retryLimit = 0
                req.isCancelled = true
                req.dontRetry = true
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                // This is the only failure result sent with the last argument set to true.
                callbackFlow.trySend(
                    TranslationResult(
                        TranslationResult.FAILED,
                        repository.appString(R.string.translation_error_unavailable),
                        error_code.toString(),
                        true
                    )
                )
            }

            else -> {
                statusMgr.addOrUpdateStatus(threadId, messageId, "failed")
                // Codes not listed above, such as 500, are reported with the code string "unknown"
                // instead of their number.
                callbackFlow.trySend(
                    TranslationResult(
                        TranslationResult.FAILED,
                        repository.appString(R.string.unexpected_error_desc),
                        "unknown",
                        false
                    )
                )
            }
        }
    }
}
