/*
 * Receives broadcasts from the PTT hardware button and records each one as a tracked event. For
 * the expected action, when both a key event and a context are present, it passes the key's down
 * or up action to Utils.handleCustomPTTButtonPress and stores the returned pressed state in the
 * companion field. A missing key event or a null context is reported to ErrorReporter and tracked
 * as an error event. An unexpected action is only tracked as an error.
 */
package com.norvibex.lanvodex.kyocera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog

import org.json.JSONObject

class PttIntentReceiver : BroadcastReceiver() {
    companion object {
        // Android makes a new manifest receiver for each broadcast, so the pressed state is kept
        // here to carry from the press broadcast to the release broadcast.
        private var isPTTPressed = false
    }
    private val logger = RVLog("PttIntentReceiver")
    /**
     * Only broadcasts with exactly this action reach the button handler; any other action is
     * tracked as an error and otherwise ignored.
     */
    private val expectedPTTAction = "com.kyocera.intent.action.PTT_BUTTON"

    override fun onReceive(context: Context?, intent: Intent?) {
        // This runs before the null check, so even a null intent produces a tracked event, with
        // "-" placeholders for its action and flags.
        logMixPaneIntentEvent(intent)
        intent?.also {
            val action = it.action
            val flags = it.flags
            val extras = it.extras
            // The key event travels in the standard EXTRA_KEY_EVENT extra. Its action, down or up,
            // decides whether the press or the release path runs.
            val keyEvent = it.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            if (action == expectedPTTAction) {
                if (keyEvent != null) {
                    if (context != null) {
                        // The pressed state is passed in and replaced by the result, so a repeated
                        // down or up only acts once.
                        isPTTPressed = Utils.handleCustomPTTButtonPress(
                                logger, isPTTPressed, keyEvent.action, action, context)
                    } else {
                        val ex = java.lang.Exception("PttIntentReceiver: Empty context")
                        ErrorReporter.report(ex)
                        logMixErrorEvent("PttIntentReceiver: Empty context")
                    }
                } else {
                    val ex = java.lang.Exception("PttIntentReceiver: Empty event")
                    ErrorReporter.report(ex)
                    logMixErrorEvent("PttIntentReceiver: Empty event")
                }
            } else {
                logMixErrorEvent("PttIntentReceiver: Unexpected action=$action")
            }
        }
    }

    /**
     * Sends the message under the "/kyocera_ptt_error" event name with a single "error" field.
     */
    private fun logMixErrorEvent(error: String) {
        val json = JSONObject()
        json.put("error", error)
        LanvodexApplication.getInstance().trackMixPanelEvent("/kyocera_ptt_error", json)
    }

    private fun logMixPaneIntentEvent(intent: Intent?) {
        val json = JSONObject()
        json.put("action", intent?.action ?: "-")
        json.put("flags", intent?.flags ?: "-")
        // For a null intent this writes the text "null" rather than "-", because Kotlin's toString
        // on a null receiver returns "null".
        json.put("extras", intent?.extras.toString())
        LanvodexApplication.getInstance().trackMixPanelEvent("/kyocera_ptt_intent", json)
    }
}
