/*
 * Provides helpers for a device PTT button: a check for the PTT key system feature, and a handler
 * that turns key down and up actions into AudioUtils.startAudioRecording calls. The handler keeps
 * no state of its own. The caller supplies the previous pressed state and must store the returned
 * value, and that round trip is what makes repeated downs or ups do nothing.
 */
package com.norvibex.lanvodex.kyocera

import android.content.Context
import android.view.KeyEvent

import com.norvibex.lanvodex.AudioControl.AudioUtils
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt.Companion.isRecordingThread
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.RVLog

import org.json.JSONException
import org.json.JSONObject

object Utils {
    fun isKyoceraPTTKeyApiAvailable(context: Context) : Boolean {
        // Returns false on any device that does not declare this system feature.
        return context.packageManager.hasSystemFeature("com.kyocera.PTTKEYAPI")
    }

    // Returns the updated pressed state of the PTT button.
    fun handleCustomPTTButtonPress(logger: RVLog, isPttPressed: Boolean,
        keyAction: Int, source: String, context: Context): Boolean {
        // Parameters are read-only in Kotlin, so the state is copied into a local before it is
        // updated.
        var isPTTPressed = isPttPressed
        if (keyAction == KeyEvent.ACTION_DOWN) {
            if (!isPTTPressed) {
                isPTTPressed = true
                var messageDetail = ""
                // The detail JSON is built only when no recording thread is running; otherwise
                // messageDetail stays empty.
                if (!isRecordingThread(null)) {
                    val details = JSONObject()
                    try {
                        details.put("from", "physical_button")
                        details.put("source", source)
                        details.put("media_type", "audio")
                        messageDetail = details.toString()
                    } catch (ex: JSONException) {
                        // On a JSON failure the error is reported and recording still starts,
                        // using whatever detail string was set, here the initial empty one.
                        ErrorReporter.report(ex)
                    }
                }
                AudioUtils.getInstance().startAudioRecording(context, messageDetail)
            }
        } else if (keyAction == KeyEvent.ACTION_UP) {
            if (isPTTPressed) {
                isPTTPressed = false
                // Release goes through the same startAudioRecording call as a press, passing an
                // empty detail string.
                AudioUtils.getInstance().startAudioRecording(context, "")
            }
        }
        // For example, with state false: DOWN returns true and calls startAudioRecording once; a
        // second DOWN returns true with no call; UP then returns false with one call; any other
        // key action returns the input state unchanged.
        return isPTTPressed
    }
}
