/*
 * Sends bulk chat summary analytics through the application's Mixpanel tracker. Each public method
 * builds its event properties and passes them to trackEvent, which adds the user type before
 * sending.
 */
package com.norvibex.lanvodex.bulksummarize

import com.norvibex.lanvodex.Analytics.MPHelper
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils

import kotlin.jvm.JvmStatic

import org.json.JSONObject

object BulkChatSummaryEvents {

    /**
     * put changes and returns the same JSONObject, so the caller's properties object also gains
     * the user type key.
     */
    private fun trackEvent(eventName: String, properties: JSONObject = JSONObject()) {
        LanvodexApplication.getInstance().trackMixPanelEvent(
                eventName,
                properties.put(
                        MPHelper.userTypeKey,
                        Utils.getUserType()
                )
        )
    }

    @JvmStatic
    fun trackButtonClickEvent(threadId: String) {
        val properties = JSONObject()
                .put("thread_id", threadId)
        trackEvent("/summarize/chat/buttonpress", properties)
    }

    @JvmStatic
    fun trackSummaryRequested(
            threadId: String,
            selectedOption: SummaryOption,
            summaryTypePref: String
    ) {
        val properties = JSONObject()
                .put("thread_id", threadId)
                .put("selected_option", selectedOption.toString())
                .put("summary_type", summaryTypePref)

        trackEvent("/summarize/chat/begun", properties)
    }

    @JvmStatic
    fun trackRequestFinished() {
        // This event carries only the user type, which trackEvent adds.
        trackEvent("/summarize/chat/finished", JSONObject())
    }
}
