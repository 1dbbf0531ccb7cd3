/*
 * Gates the summarize button and reports summarization progress to Mixpanel. A click first logs a
 * button-press event. If AI access is unavailable, it then sends the user to the transcription
 * purchase flow; otherwise it hands off to the subclass action. That action broadcasts a local
 * start_summarization intent for Pro Plus AI users and opens the Pro AI purchase screen for
 * everyone else. The other helpers record that the request was sent and the final result, whose
 * duration is measured from a start time the caller supplies.
 */
package com.norvibex.lanvodex.summarization

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.norvibex.lanvodex.ConversationDetailList.TranscriptionUtils
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.BillingUtils
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.billing.ProPlusAiUtil
import com.norvibex.lanvodex.billing.PurchaseProAiActivity
import org.json.JSONException
import org.json.JSONObject

object SummarizationUtils {
    private val logger = RVLog(SummarizationUtils::class.java.simpleName)

    /**
     * purchaseProFrom serves both as the tracking source label and as the origin passed to the
     * purchase flow.
     */
    abstract class BaseSummarizationClickListener(private val purchaseProFrom: String) : View.OnClickListener {
        companion object {
            private val logger = RVLog(BaseSummarizationClickListener::class.java.simpleName)
        }

        override fun onClick(v: View) {
            // Tracking runs before the access check, so a press is logged even when it ends on the
            // purchase screen.
            trackSummarizationStartEvent(purchaseProFrom)

            if (!LanvodexApplication.getInstance().featureManager.isAiAccessAvailable()) {
                BillingUtils.navigateToPurchaseTranscription(v.context, purchaseProFrom)
                return
            }
            clickAction(v)
        }

        protected abstract fun clickAction(v: View)
    }

    class StartSummarizationClickListener(purchaseProFrom: String) : BaseSummarizationClickListener(purchaseProFrom) {
        /**
         * Called only when AI access is available.
         */
        override fun clickAction(v: View) {
            if (ProPlusAiUtil.isProPlusAiUser()) {
                val startSummary = Intent("start_summarization")
                LocalBroadcastManager.getInstance(v.context).sendBroadcast(startSummary)
                return
            }

            // this will show purchase screen
            v.context.startActivity(Intent(v.context, PurchaseProAiActivity::class.java))
        }
    }

    @JvmStatic
    fun trackSummarizationStartEvent(from: String) {
        val data = JSONObject()
        // A failed put is ignored, so the event is still sent, just without the from field.
        try {
            data.put("from", from)
        } catch (ignored: JSONException) {
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/summarize/buttonpress", data)
    }

    @JvmStatic
    fun trackSummarizationRequestSentEvent() {
        val data = JSONObject()
        LanvodexApplication.getInstance().trackMixPanelEvent("/summarize/begun", data)
    }

    @JvmStatic
    fun trackSummarizationResultMixpanel(statusCode: Int, statusCodeSubString: String, inceptionTime: Long) {
        // Using the same function from transcription for tracking mix panel
        TranscriptionUtils.trackAIFeatureResultMixpanel("/summarize/finished", statusCode, statusCodeSubString,
            System.currentTimeMillis() - inceptionTime)
    }
}
