package com.norvibex.lanvodex.System

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import com.norvibex.lanvodex.Intents.InterruptButtonBroadcastReceiver
import com.norvibex.lanvodex.Utils.RVLog

/**
 * Responsible for managing the lifecycle of a broadcast receiver used to detect and handle media button events.
 * While registered, the receiver component is also registered with the [AudioManager] as the media button
 * event receiver.
 * @property context The context used to register the receiver.
 * @property audioManager The audio manager the media button event receiver is registered with.
 * @property packageName The package owning the receiver component.
 */
class MediaButtonManager(
    private val context: Context,
    private val audioManager: AudioManager,
    private val packageName: String
) {

    private var logger: RVLog = RVLog("MediaButtonManager")

    private val mediaButtonReceiver: InterruptButtonBroadcastReceiver =
        InterruptButtonBroadcastReceiver()

    /**
     * Set only after both registrations succeed and cleared only after both unregistrations
     * succeed, so a failed attempt leaves the old value and a later call tries again.
     */
    private var isMediaButtonReceiverRegistered = false

    /**
     * Setup media button receiver based on the current state of the app.
     * @param shouldRegisterListener True if the receiver should be registered, false otherwise.
     */
    fun setupMediaButton(shouldRegisterListener: Boolean) {
        if (shouldRegisterListener) registerMediaButtonReceiver() else unregisterMediaButtonReceiver()
    }

    /**
     * Registers the receiver once; calls while it is already registered are ignored.
     */
    private fun registerMediaButtonReceiver() {
        if (isMediaButtonReceiverRegistered) return

        val mediaFilter = IntentFilter("android.intent.action.MEDIA_BUTTON").apply {
            priority = IntentFilter.SYSTEM_HIGH_PRIORITY  // To get detected before other apps.
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        try {
            // Register the broadcast receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The overload taking an export flag exists from API 33. RECEIVER_EXPORTED lets
                // broadcasts sent by other apps reach this receiver.
                context.registerReceiver(
                    mediaButtonReceiver,
                    mediaFilter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(mediaButtonReceiver, mediaFilter)
            }
            // Register the receiver component of our package as the media button event receiver.
            val mediaButtonReceiverComponentName = ComponentName(
                packageName, InterruptButtonBroadcastReceiver::class.java.name
            )
            // If this throws, the context registration above has already happened, but the flag is
            // not set.
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponentName)
            isMediaButtonReceiverRegistered = true
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    private fun unregisterMediaButtonReceiver() {
        // Does nothing while not registered, so repeated calls to unregister have no effect.
        if (isMediaButtonReceiverRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver not registered
                // with this context. The flag then stays true.
                context.unregisterReceiver(mediaButtonReceiver)
                val mediaButtonReceiverComponentName = ComponentName(
                    packageName, InterruptButtonBroadcastReceiver::class.java.name
                )
                audioManager.unregisterMediaButtonEventReceiver(
                    mediaButtonReceiverComponentName
                )
                isMediaButtonReceiverRegistered = false
            } catch (error: IllegalArgumentException) {
                ErrorReporter.report(error)
            } catch (x: Exception) {
                ErrorReporter.report(x)
            }
        }
    }
}
