/*
 * Sends analytics events for translation requests: one with no properties when a request is sent,
 * and one on completion with success, error and elapsed-time fields.
 */
package com.norvibex.lanvodex.translate

import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

// Mixpanel events for message translation requests
object TranslationEvents {
    private val logger = RVLog(TranslationEvents::class.java.simpleName)

    fun trackTranslationRequestSentEvent() {
        val mixpanelParams = JSONObject()
        LanvodexApplication.getInstance().trackMixPanelEvent("/translate/begun", mixpanelParams)
    }

    fun trackTranslationResultMixpanel(
        httpStatusCode: Int, errMessage: String, inceptionTime: Long
    ) {
        // Only HTTP 200 counts as success, and its error field is always empty whatever text was
        // passed.
        val success_: String = if (httpStatusCode == HttpURLConnection.HTTP_OK) "YES" else "NO"
        val error_: String = if (httpStatusCode == HttpURLConnection.HTTP_OK) "" else errMessage
        // Elapsed time is in seconds as a decimal: a request begun 2,500 ms ago gives 2.5.
        val delta = (System.currentTimeMillis() - inceptionTime) / 1000.0
        val mixpanelParams = JSONObject()
        // A JSON error is ignored, and the event is still sent with whatever fields were set.
        try {
            mixpanelParams.put("success", success_)
            mixpanelParams.put("error", error_)
            mixpanelParams.put("time_elapsed", delta)
        } catch (ex: JSONException) {
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/translate/finished", mixpanelParams)
    }
}
