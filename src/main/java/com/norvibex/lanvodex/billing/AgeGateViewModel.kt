package com.norvibex.lanvodex.billing

import androidx.lifecycle.ViewModel
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.norvibex.lanvodex.Utils.RVLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State machine that decides when the age-signals check is due, exposed via
 * [checkDue], and which notice to surface, exposed via [notice].
 *
 * - The check is due only when permissions have settled, the account is logged
 *   in, no check is running, and [Gate.needsCheck] still wants a result.
 * - A notice is surfaced only when [Gate.decide] restricts and the status is
 *   actionable, and only until a notice has been shown.
 */
class AgeGateViewModel @JvmOverloads constructor(
    private val gate: Gate = Gate.PROCESS,
) : ViewModel() {

    /** Testable seams over the process-wide [AgeVerificationManager] policy. */
    interface Gate {
        fun needsCheck(): Boolean
        fun decide(result: AgeVerificationManager.AgeVerificationResult): AgeGatePolicy.Decision

        companion object {
            val PROCESS = object : Gate {
                override fun needsCheck() = AgeVerificationManager.needsCheck()
                override fun decide(result: AgeVerificationManager.AgeVerificationResult) =
                    AgeGatePolicy.decide(result, AgeVerificationManager.currentGateConfig())
            }
        }
    }

    enum class Notice {
        NONE,
        APPROVAL_DENIED,
        VERIFY_IN_PLAY_STORE,
    }

    private val logger = RVLog("AgeGateViewModel")
    private val _checkDue = MutableStateFlow(false)
    val checkDue: StateFlow<Boolean> = _checkDue.asStateFlow()

    private val _notice = MutableStateFlow(Notice.NONE)
    val notice: StateFlow<Notice> = _notice.asStateFlow()

    private var loggedIn = false
    private var permissionsSettled = false
    private var checkRunning = false
    /** Survives configuration changes with the ViewModel, so a shown notice
     *  is not surfaced again. */
    private var noticeShown = false
    var lastResult: AgeVerificationManager.AgeVerificationResult? = null
        private set

    /** Host `onCreate`: resets any running check and re-evaluates. */
    fun onHostCreated() {
        // The ViewModel outlives the host. A check marked running under an earlier host would
        // otherwise keep checkDue false.
        checkRunning = false
        evaluate()
    }

    /** Host `onResume` with the current login state. */
    fun onResumed(loggedIn: Boolean) {
        this.loggedIn = loggedIn
        evaluate()
    }

    /** The host's own permission requests have returned. */
    fun onPermissionsSettled() {
        // Logs only the first settle. Repeat calls just re-evaluate.
        if (!permissionsSettled) logger.info("[AGE_SIG] GATE permissions settled")
        permissionsSettled = true
        evaluate()
    }

    fun onCheckStarted() {
        checkRunning = true
        // Dropping checkDue right away keeps the host from starting a second check while this one
        // runs.
        _checkDue.value = false
    }

    /** A check finished. Surfaces a notice for restricted outcomes, then
     *  re-evaluates. */
    fun onCheckResult(result: AgeVerificationManager.AgeVerificationResult) {
        // Cleared before evaluate so another check can become due if needsCheck still wants one.
        checkRunning = false
        lastResult = result
        val decision = gate.decide(result)
        val notice = noticeFor(result, decision)
        logger.info("[AGE_SIG] GATE result check=${result.checkId} decision=$decision notice=$notice")
        // Only surfaced until a notice has been shown.
        if (notice != Notice.NONE && !noticeShown) {
            // Until onNoticeShown runs, a later restricted result replaces a pending notice that
            // hasn't been shown yet.
            _notice.value = notice
        }
        evaluate()
    }

    /** The notice was shown; clears the pending notice. */
    fun onNoticeShown() {
        // Once set, no later result surfaces a notice for the life of this ViewModel.
        noticeShown = true
        _notice.value = Notice.NONE
    }

    private fun evaluate() {
        // Short-circuits, so needsCheck is consulted only once the other three conditions hold.
        _checkDue.value = permissionsSettled && loggedIn && !checkRunning && gate.needsCheck()
    }

    private fun noticeFor(
        result: AgeVerificationManager.AgeVerificationResult,
        decision: AgeGatePolicy.Decision,
    ): Notice {
        // Allowed decisions never produce a notice, overrides included.
        if (decision.allowed) return Notice.NONE
        return when (decision) {
            AgeGatePolicy.Decision.RESTRICT_APPROVAL_DENIED -> Notice.APPROVAL_DENIED
            AgeGatePolicy.Decision.RESTRICT_VERIFICATION_REQUIRED ->
                if (result.ageSignalsStatus == AgeSignalsStatus.VERIFICATION_REQUIRED)
                    Notice.VERIFY_IN_PLAY_STORE else Notice.NONE
            else -> Notice.NONE
        }
    }
}
