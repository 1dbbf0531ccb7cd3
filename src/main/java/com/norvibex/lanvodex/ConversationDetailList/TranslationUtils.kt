package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.System.LanvodexApplication
import org.json.JSONException
import org.json.JSONObject

/**
 * Which messages can be translated, and the Mixpanel event of a translate button press.
 */
object TranslationUtils {

    /**
     * A text message with some text, or an audio message whose transcription has completed (its
     * body then holds the transcription).
     */
    @JvmStatic
    fun isTranslatable(messageHeader: MessageHeader): Boolean {
        val hasText = !messageHeader.body.isNullOrBlank()
        return when (messageHeader.type) {
            MessageHeader.CONTENT_TYPES.TEXT -> hasText
            MessageHeader.CONTENT_TYPES.AUDIO -> hasText && messageHeader.isTranscriptionCompleted
            else -> false
        }
    }

    @JvmStatic
    fun trackTranslationStartEvent(from: String?, messageId: String?, threadId: String?) {
        val data = JSONObject()
        try {
            data.put("from", from)
            data.put("message_id", messageId)
            data.put("thread_id", threadId)
        } catch (ignored: JSONException) {
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/translate/buttonpress", data)
    }
}
