package com.norvibex.lanvodex.phoneclaim

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.norvibex.lanvodex.Utils.RVLog

/**
 * Captures an incoming SMS through the SMS User Consent API: the system asks the
 * user before the message is handed over. No READ_SMS/RECEIVE_SMS permission is used.
 */
class SmsUserConsentCapture(
    private val activity: ComponentActivity,
    /** Re-checked before every arm; when it returns false, capture stops. */
    private val canArm: () -> Boolean = { true },
    private val onSmsMessage: (String) -> Unit,
) {
    private val logger = RVLog("SmsUserConsentCapture")
    private var receiver: BroadcastReceiver? = null
    // Set true only in start() and false in stop(); every re-arm path checks it, so nothing
    // re-arms after stop().
    private var armed = false

    /** Number of arm attempts; exposed for tests. */
    @VisibleForTesting var armCount = 0
        private set

    // AndroidX requires this registration before the activity is started, so construct this object
    // during activity creation.
    private val consentLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        val body: String? = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        // Both RESULT_OK and a message are required; a declined dialog re-arms so a later SMS can
        // still be offered.
        val ok = result.resultCode == Activity.RESULT_OK && body != null
        logger.info("PHONEVERIFICATION- SmsUserConsentCapture: consent result ok=$ok hasMessage=${body != null}")
        if (ok) onSmsMessage(body!!) else if (armed) arm("consent declined")
    }

    @get:VisibleForTesting val isArmed: Boolean get() = armed

    fun start() {
        try {
            // The receiver is registered once; calling start() again only re-arms.
            if (receiver == null) {
                val newReceiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent) {
                        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                        // A broadcast arriving after stop() is ignored.
                        if (!armed) {
                            logger.info("PHONEVERIFICATION- SmsUserConsentCapture: late broadcast after stop, ignored")
                            return
                        }
                        val extras = intent.extras ?: return
                        // Missing extras or a non-Status value drops the broadcast without
                        // re-arming.
                        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                        when (status.statusCode) {
                            CommonStatusCodes.SUCCESS -> {
                                val consent: Intent? = if (Build.VERSION.SDK_INT >= 33) {
                                    extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                                } else {
                                    @Suppress("DEPRECATION")
                                    extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                                }
                                if (consent != null) {
                                    // onReceive runs outside start()'s try/catch, so a failed
                                    // launch is handled here and capture is re-armed.
                                    try {
                                        consentLauncher.launch(consent)
                                    } catch (e: Exception) {
                                        logger.warn("PHONEVERIFICATION- SmsUserConsentCapture: consent launch failed: ${e.message}")
                                        if (armed) arm("consent launch failed")
                                    }
                                } else {
                                    logger.warn("PHONEVERIFICATION- SmsUserConsentCapture: SUCCESS without consent intent")
                                    if (armed) arm("no consent intent")
                                }
                            }
                            CommonStatusCodes.TIMEOUT -> {
                                logger.info("PHONEVERIFICATION- SmsUserConsentCapture: consent window timed out")
                                // Re-arm while still active so capture continues.
                                if (armed) arm("timeout")
                            }
                        }
                    }
                }
                val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
                // The exported flag is needed because the broadcast comes from Play services,
                // another app.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Only senders holding the GMS SEND permission can deliver this broadcast,
                    // so other apps cannot spoof it.
                    activity.registerReceiver(
                        newReceiver, filter,
                        "com.google.android.gms.auth.api.phone.permission.SEND",
                        null, Context.RECEIVER_EXPORTED,
                    )
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    activity.registerReceiver(
                        newReceiver, filter,
                        "com.google.android.gms.auth.api.phone.permission.SEND",
                        null,
                    )
                }
                // Assigned only after registration succeeds, so a throw leaves it null and stop()
                // has nothing to unregister.
                receiver = newReceiver
            }
            // Set before arm(), which may call stop() and clear it again.
            armed = true
            arm("start")
        } catch (e: Exception) {
            // No receiver → no arm(): an armed SmsRetriever without a live receiver
            // could never deliver the message.
            logger.info("PHONEVERIFICATION- SmsUserConsentCapture: unavailable: ${e.message}")
            stop()
        }
    }

    private fun arm(reason: String) {
        // When canArm is false, stop() also unregisters the receiver.
        if (!canArm()) {
            logger.info("PHONEVERIFICATION- SmsUserConsentCapture: not armed ($reason): phone claim flag off")
            stop()
            return
        }
        // Counts attempts, including ones that later fail.
        armCount++
        // A failure here leaves the receiver registered and armed=true; only
        // auto-fill is unavailable.
        try {
            // A null sender accepts a message from any number; each arm covers one message or one
            // timeout.
            SmsRetriever.getClient(activity).startSmsUserConsent(null)
                .addOnSuccessListener { logger.info("PHONEVERIFICATION- SmsUserConsentCapture: consent capture armed ($reason) #$armCount") }
                .addOnFailureListener { e -> logger.info("PHONEVERIFICATION- SmsUserConsentCapture: arm failed (no GMS?): ${e.message}") }
        } catch (e: Exception) {
            // Threw synchronously; armed stays true and auto-fill is silently unavailable.
            logger.info("PHONEVERIFICATION- SmsUserConsentCapture: arm threw ($reason): ${e.message}")
        }
    }

    fun stop() {
        // Cleared first so late broadcasts and pending consent results do not re-arm.
        armed = false
        receiver?.let {
            try { activity.unregisterReceiver(it) } catch (_: IllegalArgumentException) {}
        }
        receiver = null
    }
}
