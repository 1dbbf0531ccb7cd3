package com.norvibex.lanvodex.ConversationDetailList

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.BillingUtils
import com.norvibex.lanvodex.billing.ProPlusAiUtil
import com.norvibex.lanvodex.billing.PurchaseProAiActivity
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Transcription buttons and the Mixpanel events of transcription requests; the result event is
 * shared with the other AI features.
 */
object TranscriptionUtils {

    /**
     * Every click records the start event first. Users without AI access are sent to the
     * transcription purchase flow, so subclasses only receive clicks that passed that check.
     */
    abstract class BaseTranscriptionClickListener(private val purchaseProFrom: String) : View.OnClickListener {

        override fun onClick(v: View) {
            trackTranscriptionStartEvent(purchaseProFrom)

            if (!LanvodexApplication.getInstance().featureManager.isAiAccessAvailable()) {
                BillingUtils.navigateToPurchaseTranscription(v.context, purchaseProFrom)
                return
            }
            clickAction(v)
        }

        protected abstract fun clickAction(v: View)
    }

    class StartTranscriptionClickListener(purchaseProFrom: String) : BaseTranscriptionClickListener(purchaseProFrom) {
        /**
         * Called only when AI access is available. Pro Plus AI users start the transcription
         * through the local broadcast "start_transcription" that the message detail screen
         * listens for; others are shown the purchase screen.
         */
        override fun clickAction(v: View) {
            if (ProPlusAiUtil.isProPlusAiUser()) {
                LocalBroadcastManager.getInstance(v.context).sendBroadcast(Intent("start_transcription"))
                return
            }
            v.context.startActivity(Intent(v.context, PurchaseProAiActivity::class.java))
        }
    }

    @JvmStatic
    fun trackTranscriptionStartEvent(from: String) {
        val data = JSONObject()
        try {
            data.put("from", from)
        } catch (ignored: JSONException) {
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/transcribe/buttonpress", data)
    }

    @JvmStatic
    fun trackTranscriptionRequestSentEvent() {
        LanvodexApplication.getInstance().trackMixPanelEvent("/transcribe/begun", JSONObject())
    }

    /**
     * inceptionTime is when the request was created; the event carries the time since then.
     */
    @JvmStatic
    fun trackTranscriptionResultMixpanel(statusCode: Int, statusCodeSubString: String, inceptionTime: Long) {
        trackAIFeatureResultMixpanel("/transcribe/finished", statusCode, statusCodeSubString,
            System.currentTimeMillis() - inceptionTime)
    }

    /**
     * Only 200 counts as success; otherwise statusCodeSubString is reported as the error. The
     * elapsed time is sent in seconds: 1500 ms gives 1.5.
     */
    @JvmStatic
    fun trackAIFeatureResultMixpanel(event: String, statusCode: Int, statusCodeSubString: String, durationMs: Long) {
        val success = statusCode == HttpURLConnection.HTTP_OK
        val data = JSONObject()
        try {
            data.put("success", if (success) "YES" else "NO")
            data.put("error", if (success) "" else statusCodeSubString)
            data.put("status_code", statusCode)
            data.put("time_elapsed", durationMs / 1000.0)
        } catch (ignored: JSONException) {
        }
        LanvodexApplication.getInstance().trackMixPanelEvent(event, data)
    }
}
