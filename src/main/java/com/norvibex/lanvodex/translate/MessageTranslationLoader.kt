/*
 * Loads the translation of one message on a background thread. It answers from the locally stored
 * message header when it can, and otherwise sends a translate request to the server.
 * loadInBackground reads the header through MessageController and the status manager, then does
 * one of three things: returns a result, posts one through safeDeliverResult, or starts
 * makeRemoteCall and returns null. The server's reply arrives later in TranslationResultDelegate,
 * which posts the final result through the same safeDeliverResult path. Outcomes are written to
 * the status manager under the thread and message id, and those statuses and timestamps decide
 * what the next load of the same message does.
 */
package com.norvibex.lanvodex.translate

import android.annotation.SuppressLint
import android.content.Context
import androidx.loader.content.AsyncTaskLoader
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Holds one message id and thread id for its whole life. Statuses it writes are keyed by message
 * id, so a later loader given the same status manager sees them.
 */
class MessageTranslationLoader(
    context: Context,
    private val messageId: String,
    private val statusMgr: MessageTranslationStatusMgr,
    private val threadId: String
) : AsyncTaskLoader<TranslationResult?>(context) {


    companion object {
        private val logger = RVLog("MessageTranslationLoader")
        const val MP_PROP_FROM_MESSAGE_TRANSLATION_LOADER = "message_translation_loader"
    }


    @SuppressLint("SyntheticAccessor")
    override fun onStartLoading() {
        super.onStartLoading()
    }

    /**
     * Tries four paths in order: a stored translation in the user's current language, a completed
     * header whose text can be delivered, a pending request that is still running or has timed
     * out, and finally a new remote request.
     */
    override fun loadInBackground(): TranslationResult? {
        val messageHeader = MessageController.getInstance()
            .messageHeaderForMessageId(messageId, true)
        // Set when the header already carries a completed translation with its language
        var hasStoredTranslation = false

        // A stored translation needs the completed flag plus non-empty text and language. If these
        // hold but the language differs from the one now selected, the flag still blocks the next
        // branch, so the load falls through to the pending-request checks or a new request.
        if (messageHeader != null && messageHeader.isTranslationCompleted
            && !StringUtils.isEmpty(messageHeader.translateText) &&
            !StringUtils.isEmpty(messageHeader.translationLanguage)) {
            hasStoredTranslation = true
            val localeDisplayName = Utils.getTranslationLanguage(context)
            val localeCode: String =  convertLanguageDisplayNameToCode(localeDisplayName)
            // Compares the stored language code with the code for the user's chosen display name,
            // so changing the translation language in settings makes the stored text stale.
            if(messageHeader.translationLanguage == localeCode) {
                statusMgr.addOrUpdateStatus(threadId, messageId, RealMessageTranslationStatusMgr.status_completed)
                return TranslationResult(
                    TranslationResult.SUCCESS,
                    messageHeader.translateText,
                    null,
                    true
                )
            }
        }


        // Reached only when the stored text or language is empty. A completed header with text
        // such as "Hola" but no language posts the trimmed text on the UI thread and also returns
        // the untrimmed text here.
        if(!hasStoredTranslation && messageHeader != null && messageHeader.isTranslationCompleted
            && deliverMessageBodyAsResult(messageHeader)) {
            statusMgr.addOrUpdateStatus(threadId, messageId, RealMessageTranslationStatusMgr.status_completed)
            val response = messageHeader.translateText
            if (StringUtils.isNotEmpty(response)) {
                return TranslationResult(
                    TranslationResult.SUCCESS,
                    messageHeader.translateText,
                    null,
                    true
                )
            }
        } else {

            // An initiated status that the status manager has not yet timed out means a request is
            // still in flight, so the loader reports progress instead of sending another request.
            if(messageHeader != null && !statusMgr.hasRequestTimedOut(messageId) &&
                statusMgr.getStatus(messageId) != null &&
                statusMgr.getStatus(messageId) == RealMessageTranslationStatusMgr.status_initiated) {

                val result = TranslationResult(
                    TranslationResult.IN_PROGRESS,
                    context.getString(R.string.translation_initiated),
                    "in_progress",
                    false
                )
                safeDeliverResult(result)
                return result
            } else if(messageHeader != null && statusMgr.hasRequestTimedOut(messageId) &&
                statusMgr.getStatus(messageId) != null &&
                statusMgr.getStatus(messageId) == RealMessageTranslationStatusMgr.status_initiated) {



                // After a timeout the header is checked once more, since the reply may have been
                // stored meanwhile. A header with a stored translation in another language skips
                // this check and is reported as expired.
                if (!hasStoredTranslation && messageHeader.isTranslationCompleted &&
                    deliverMessageBodyAsResult(messageHeader)) {
                    statusMgr.addOrUpdateStatus(threadId, messageId, RealMessageTranslationStatusMgr.status_completed)
                    val response = messageHeader.translateText
                    if (StringUtils.isNotEmpty(response)) {
                        return TranslationResult(
                            TranslationResult.SUCCESS,
                            messageHeader.translateText,
                            null,
                            true
                        )
                    }
                } else {
                    // Timed out
                    val result = TranslationResult(
                        TranslationResult.FAILED,
                        context.getString(R.string.translation_failed),
                        "expired",
                        false
                    )
                    safeDeliverResult(result)
                    // Marking the status failed means the next load matches neither initiated
                    // check and so sends a fresh request.
                    statusMgr.addOrUpdateStatus(
                        threadId,
                        messageId,
                        RealMessageTranslationStatusMgr.status_failed
                    )
                    return result
                }

            } else {
                //Make remote call
                makeRemoteCall()
            }
        }
        // Reached only after makeRemoteCall; the result then arrives through the delegate.
        return null
    }


    /**
     * Sends the translate request in the user's selected language, then records an initiated
     * status, which stamps the attempt time that later timeout checks measure from.
     */
    private fun makeRemoteCall() {
        val request = SessionManagerRequest()

        request.setEndpoint("message/translate/1")
        request.addQueryArg("message_id", messageId)
        request.addQueryArg("user_id", SessionManager.getInstance().getUserId())
        val localeDisplayName = Utils.getTranslationLanguage(context)
        val localeCode =  convertLanguageDisplayNameToCode(localeDisplayName)
        request.addQueryArg("translate_to", localeCode)
        request.setDelegate(TranslationResultDelegate())
        // Up to three retries are allowed; the 400 handler in the delegate can later drop this to
        // zero and cancel the request.
        request.setRetryLimit(3)
        request.setDontRetry(false)
        TranslationEvents.trackTranslationRequestSentEvent()
        SessionManager.getInstance().sessionRequest(request)

        statusMgr.addOrUpdateStatus(threadId, messageId, RealMessageTranslationStatusMgr.status_initiated)
    }


    /**
     * Maps a display name to a code by position, reading the two string arrays as parallel lists:
     * the name at index 2 yields the code at index 2. An unknown name, or an index past the end of
     * the code array, gives "en-US".
     */
    private fun convertLanguageDisplayNameToCode(languageDisplayName: String): String {
        val languageDisplayNames: Array<String?> = context.resources.getStringArray(R.array.translation_options_title)
        val languageCodes: Array<String> = context.resources.getStringArray(R.array.translation_options_codes)
        val index: Int = languageDisplayNames.indexOf(languageDisplayName)
        return if (index >= 0 && index < languageCodes.size) {
            languageCodes[index]
        } else {
            "en-US"
        }
    }

    @SuppressLint("SyntheticAccessor")
    private fun deliverMessageBodyAsResult(messageHeader: MessageHeader): Boolean {
        // Trims the translated text and, if anything remains, posts it as a successful result. The
        // return value tells callers whether a result was delivered, and they use it to decide
        // whether to mark the status completed.
        val text = messageHeader.translateText.trim()
        if (StringUtils.isNotEmpty(text)) {
            safeDeliverResult(
                TranslationResult(
                    TranslationResult.SUCCESS,
                    text,
                    null,
                    false
                )
            )
            return true
        }
        return false
    }

    /**
     * Drops the result if the loader was abandoned. Otherwise it hands the result to the UI
     * thread, because Loader.deliverResult must run on the main thread, while this method is
     * called from the background load and from network callbacks.
     */
    fun safeDeliverResult(data: TranslationResult) {
        if (this.isAbandoned) {
            //we cannot deliver result since abandoned
            return
        }
        LanvodexApplication.getInstance().postOnUiThread {
            deliverResult(data)
        }
    }


    /**
     * Network callbacks for the request built in makeRemoteCall. As an inner class it reads the
     * loader's messageId, threadId and statusMgr and delivers results through the loader.
     */
    private inner class TranslationResultDelegate : SimpleRVNetClientDelegate() {

        override fun didSucceedWithStatusCode(
            request: SessionManagerRequest,
            httpStatusCode: Int,
            rsp: String?
        ): SessionManager.RequestResult? {
            // Records the finished event for the success status code with an empty error text.
            TranslationEvents.trackTranslationResultMixpanel(httpStatusCode, "", request.inceptionTime)
            return null
        }

        @SuppressLint("SyntheticAccessor")
        override fun didReceiveJSONObject(request: SessionManagerRequest, rsp: JSONObject) {
            super.didReceiveJSONObject(request, rsp)
            // The reply is parsed into a MessageHeader so the same text extraction as the local
            // path applies. An empty translation in the reply delivers nothing and leaves the
            // status at initiated, so a later load shows progress until the timeout passes.
            val messageHeader = MessageHeader(rsp)
            if (deliverMessageBodyAsResult(messageHeader)) {
                statusMgr.addOrUpdateStatus(
                    threadId,
                    messageId,
                    RealMessageTranslationStatusMgr.status_completed
                )
            }
        }

        @SuppressLint("SyntheticAccessor")
        override fun didFailWithError(
            request: SessionManagerRequest,
            errMessage: String,
            httpStatusCode: Int
        ) {
            super.didFailWithError(request, errMessage, httpStatusCode)
            val errDetailedMsg: String =
                if (StringUtils.isNotEmpty(errMessage)) errMessage else httpStatusCode.toString()
            TranslationEvents.trackTranslationResultMixpanel(
                httpStatusCode,
                errDetailedMsg,
                request.inceptionTime
            )
            var info: String
            var resId = R.string.translation_error_unavailable //default
            var cancelled = false
            when (httpStatusCode) {
                HttpURLConnection.HTTP_BAD_REQUEST -> {

                    // On a bad request the local header is read again. If it now holds a completed
                    // translation, that translation is delivered and no failure is recorded.
                    val messageHeader = MessageController.getInstance()
                        .messageHeaderForMessageId(
                            messageId,
                            false
                        )
                    if ((messageHeader != null)) {
                        if (messageHeader.isTranslationCompleted && deliverMessageBodyAsResult(
                                messageHeader
                            )
                        ) {
                            // Translation is available and has been delivered
                            return
                        }
                    }
                        // otherwise no new information is available
                        request.setRetryLimit(0)
                        // Otherwise retries are stopped and the request is cancelled, the status
                        // becomes failed, and the posted failure carries cancelled set to true.
                        cancelled = true
                        request.setCancelled(true)

                        request.setDontRetry(true)

                        statusMgr.addOrUpdateStatus(
                            threadId,
                            messageId,
                            RealMessageTranslationStatusMgr.status_failed
                        )
                        info = httpStatusCode.toString()
                    }

                // Not found marks the status failed, so the next load sends a new request rather
                // than reporting progress.
                HttpURLConnection.HTTP_NOT_FOUND -> {
                    statusMgr.addOrUpdateStatus(
                        threadId,
                        messageId,
                        RealMessageTranslationStatusMgr.status_failed
                    )
                    info = httpStatusCode.toString()
                } //404

                // Service unavailable keeps the status at initiated with a fresh timestamp. Until
                // the status manager's timeout passes, a load reports progress; after that it
                // reports the translation as expired.
                HttpURLConnection.HTTP_UNAVAILABLE -> {
                    statusMgr.addOrUpdateStatus(
                        threadId,
                        messageId,
                        RealMessageTranslationStatusMgr.status_initiated
                    )
                    info = httpStatusCode.toString()
                    resId = R.string.summarization_rate_limit

                } //503
                // 429 shows its own message but sets the same initiated status as 503.
                429 -> {
                    statusMgr.addOrUpdateStatus(
                        threadId,
                        messageId,
                        RealMessageTranslationStatusMgr.status_initiated
                    )
                    info = httpStatusCode.toString()
                    resId = R.string.summarization_limit_reached_msg

                } //429
                else -> {
                    // Any other code marks the status failed and reports "unknown" as the info,
                    // with a generic error message.
                    statusMgr.addOrUpdateStatus(
                        threadId,
                        messageId,
                        RealMessageTranslationStatusMgr.status_failed
                    )
                    resId = R.string.unexpected_error_desc
                    info = "unknown"
                }

            }


            // Every path except the early return in the 400 case ends here, posting a failed
            // result with the chosen message, the info text and the cancelled flag.
            safeDeliverResult(
                TranslationResult(
                    TranslationResult.FAILED,
                    context.getString(resId), info, cancelled
                )
            )
        }

    }
}
