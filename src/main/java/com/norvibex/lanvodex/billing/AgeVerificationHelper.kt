package com.norvibex.lanvodex.billing

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.qa.QaServerFacade
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch

/**
 * Helper class for easy integration of age verification
 */
object AgeVerificationHelper {
    private val logger = RVLog("AgeVerificationHelper")

    /**
     * Deliver [result] only if the session has not rotated since [sessionAtStart].
     * When the session changed mid-flight, replace the result with an error result
     * so the caller never commits a user-facing action based on a discarded/stale session.
     */
    internal fun deliverIfSameSession(
        sessionAtStart: Long,
        result: AgeVerificationManager.AgeVerificationResult,
        onResult: (AgeVerificationManager.AgeVerificationResult) -> Unit
    ) {
        if (AgeVerificationManager.isSameSession(sessionAtStart)) {
            onResult(result)
        } else {
            logger.info(
                "[AGE_SIG] HELPER DISCARDED check=${result.checkId} reason=session_changed"
            )
            // The checkId is kept so callers can match the discard to its check.
            // skipped = true separates it from a real failure.
            onResult(
                AgeVerificationManager.AgeVerificationResult(
                    status = AgeVerificationManager.AgeVerificationStatus.ERROR,
                    message = "Age check discarded: session changed",
                    checkId = result.checkId,
                    skipped = true
                )
            )
        }
    }

    /**
     * Check age verification status for an activity
     * @param activity The activity to check age verification for
     * @param source Optional source passed on to the age verification request
     * @param onResult Callback with the result
     */
    @JvmStatic
    @JvmOverloads
    fun checkAgeVerification(
        activity: Activity,
        source: String? = null,
        onResult: (AgeVerificationManager.AgeVerificationResult) -> Unit
    ) {
        // Capture the session generation at start so a token rotation mid-check
        // cannot commit stale state back into this account. Results of the QA override
        // and of the flow are delivered through deliverIfSameSession().
        val sessionAtStart = AgeVerificationManager.sessionToken()

        // A QA-provided result, if present, replaces the real check
        val qaResult = QaServerFacade.asyncAgeResult()
        if (qaResult != null) {
            logger.info("[AGE_SIG] HELPER checkAgeVerification QA_FACADE ${qaResult.status}")
            // The flag is set even when the QA result is then discarded for a session change.
            AgeVerificationManager.qaOverrideCheckDelivered = true
            deliverIfSameSession(sessionAtStart, qaResult, onResult)
            return
        }

        // lifecycleScope ties the check to the Activity's lifecycle
        if (activity is LifecycleOwner) {
            activity.lifecycleScope.launch {
                // Each emitted result reaches onResult, so it may fire more than once.
                // lifecycleScope runs on the main dispatcher, while the QA path calls back on the
                // caller's thread. The CancellationException clause must stay ahead of the generic
                // Exception clause, or destroying the Activity would be reported and delivered as
                // an error.
                try {
                    AgeVerificationManager.requestAgeVerificationStatus(activity, source = source)
                        .catch { exception ->
                            logger.error("[AGE_SIG] HELPER checkAgeVerification FLOW_ERROR ${exception.message}")
                            ErrorReporter.report(Exception("Age verification error", exception))
                            // .catch only sees upstream failures. An exception thrown by onResult
                            // inside collect skips it and lands in the outer catch instead.
                            deliverIfSameSession(sessionAtStart, AgeVerificationManager.AgeVerificationResult(
                                status = AgeVerificationManager.AgeVerificationStatus.ERROR,
                                message = exception.message ?: "Unknown error"
                            ), onResult)
                        }
                        .collect { result ->
                            deliverIfSameSession(sessionAtStart, result, onResult)
                        }
                } catch (e: CancellationException) {
                    // Structural completion — scope is tied to Activity lifecycle, not an error
                } catch (e: Exception) {
                    logger.error("[AGE_SIG] HELPER checkAgeVerification EXCEPTION ${e.javaClass.simpleName}: ${e.message}")
                    ErrorReporter.report(e)
                    // Error results built here carry no checkId. A null exception message becomes
                    // "Unknown error".
                    deliverIfSameSession(sessionAtStart, AgeVerificationManager.AgeVerificationResult(
                        status = AgeVerificationManager.AgeVerificationStatus.ERROR,
                        message = e.message ?: "Unknown error"
                    ), onResult)
                }
            }
        } else {
            // Fallback: activity is not a LifecycleOwner; call onResult synchronously.
            logger.error("Activity is not a LifecycleOwner")
            // Delivered before returning and without the session check, since no asynchronous work
            // has started.
            onResult(AgeVerificationManager.AgeVerificationResult(
                status = AgeVerificationManager.AgeVerificationStatus.ERROR,
                message = "Activity is not a LifecycleOwner"
            ))
        }
    }
}
