package com.norvibex.lanvodex.Settings

import android.app.ProgressDialog
import android.widget.Toast
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.NativeMessageObserver
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Walkie Talkie stuck-spinner detector.
 *
 * Dismisses the spinner once the native "mod_flags_complete" message
 * arrives, then logs and shows the elapsed time and payload.
 */
internal class StuckDetectorObserver(
    private val dismissed: AtomicBoolean,
    private val startNanos: Long,
    private val testing: FunctionTesting,
    private val spinner: ProgressDialog,
    private val decoratedLabel: String,
) : NativeMessageObserver {
    override fun handleMessage(messageName: String?, message: Any?) {
        // Only "mod_flags_complete" is the dismiss event for this
        // detector, and it is handled at most once.
        if (messageName != "mod_flags_complete") return
        // Since dismissed is passed in, any holder that sets it first suppresses this report; a
        // repeated delivery is a no-op.
        if (!dismissed.compareAndSet(false, true)) return
        // Integer division truncates, e.g. 2,999,999 ns elapsed reports 2 ms.
        val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000
        testing.runOnUiThread {
            if (spinner.isShowing) spinner.dismiss()
            MessageBroker.registerObserverForNativeMessage(
                this, "mod_flags_complete", false,
            )
            val toast =
                "ENG-7845 PASS [$decoratedLabel]: MOD_FLAGS_COMPLETE in ${elapsedMs}ms" +
                    (message?.let { " (payload=$it)" } ?: "")
            testing.walkieLogger.info(toast)
            Toast.makeText(testing, toast, Toast.LENGTH_LONG).show()
        }
    }
}
