package com.norvibex.lanvodex.billing

import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.model.AgeRangeSource
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.google.android.play.agesignals.model.SignificantChangeStatus
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationStatus

/**
 * Scripted Play Age Signals answers for the QA screens: each [Scenario] scripts the access step
 * (a status, or a negative Play error code that fails the call; the last step repeats) and the
 * check step, and states what the pipeline and [AgeGatePolicy] must make of it (with the default
 * of 3 retries: a retryable error is tried 4 times, a final one once).
 */
object AgeSignalsTestScenarios {

    private class Check(val source: Int, val lower: Int?, val upper: Int?, val change: Int? = null)

    private val ADULT_C = Check(AgeRangeSource.TIER_C, 18, null)

    enum class Scenario(
        val description: String,
        private val access: List<Int>,
        private val check: Check?,
        val expectedStatus: AgeVerificationStatus,
        val allowedWhenEnforced: Boolean,
        val allowedWhenStrict: Boolean,
        val expectedAccessCalls: Int,
        val expectedCheckCalls: Int,
    ) {
        SHARED_ADULT_TIER_C(
            "Shared, adult 18+ (age assessed, TIER_C)",
            listOf(AgeSignalsStatus.SHARED), ADULT_C,
            AgeVerificationStatus.VERIFIED, true, true, 1, 1
        ),
        SHARED_MINOR_TIER_A_13_15(
            "Shared, declared age 13-15 (TIER_A)",
            listOf(AgeSignalsStatus.SHARED), Check(AgeRangeSource.TIER_A, 13, 15),
            AgeVerificationStatus.DECLARED, false, false, 1, 1
        ),
        SHARED_MINOR_TIER_A_16_17(
            "Shared, declared age 16-17 (TIER_A)",
            listOf(AgeSignalsStatus.SHARED), Check(AgeRangeSource.TIER_A, 16, 17),
            AgeVerificationStatus.DECLARED, false, false, 1, 1
        ),
        SHARED_MINOR_TIER_B_13_15(
            "Shared, supervised age 13-15 (TIER_B)",
            listOf(AgeSignalsStatus.SHARED), Check(AgeRangeSource.TIER_B, 13, 15),
            AgeVerificationStatus.SUPERVISED, false, false, 1, 1
        ),
        SHARED_MINOR_TIER_B_16_17(
            "Shared, supervised age 16-17 (TIER_B)",
            listOf(AgeSignalsStatus.SHARED), Check(AgeRangeSource.TIER_B, 16, 17),
            AgeVerificationStatus.SUPERVISED, false, false, 1, 1
        ),
        APPROVAL_PENDING(
            "Shared, supervised 13-15, guardian approval pending",
            listOf(AgeSignalsStatus.SHARED),
            Check(AgeRangeSource.TIER_B, 13, 15, SignificantChangeStatus.PENDING),
            AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING, false, false, 1, 1
        ),
        APPROVAL_DENIED(
            "Shared, supervised 13-15, guardian approval declined",
            listOf(AgeSignalsStatus.SHARED),
            Check(AgeRangeSource.TIER_B, 13, 15, SignificantChangeStatus.DECLINED),
            AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED, false, false, 1, 1
        ),
        VERIFICATION_REQUIRED(
            "Access: verification required",
            listOf(AgeSignalsStatus.VERIFICATION_REQUIRED), null,
            AgeVerificationStatus.UNKNOWN, false, false, 1, 0
        ),
        NOT_SHARED(
            "Access: not shared (no age rules apply)",
            listOf(AgeSignalsStatus.NOT_SHARED), null,
            AgeVerificationStatus.NOT_REQUIRED, true, true, 1, 0
        ),
        ERROR_NETWORK(
            "Network error (-3), retried until retries run out",
            listOf(AgeSignalsErrorCode.NETWORK_ERROR), null,
            AgeVerificationStatus.NOT_REQUIRED, true, false, 4, 0
        ),
        ERROR_PLAY_STORE_NOT_FOUND(
            "Play Store not found (-2), retried",
            listOf(AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND), null,
            AgeVerificationStatus.NOT_REQUIRED, true, false, 4, 0
        ),
        ERROR_API_NOT_AVAILABLE(
            "API not available (-1), retried",
            listOf(AgeSignalsErrorCode.API_NOT_AVAILABLE), null,
            AgeVerificationStatus.NOT_REQUIRED, true, false, 4, 0
        ),
        ERROR_APP_NOT_OWNED(
            "App not owned (-9), not retried",
            listOf(AgeSignalsErrorCode.APP_NOT_OWNED), null,
            AgeVerificationStatus.NOT_REQUIRED, true, false, 1, 0
        ),
        ERROR_SDK_VERSION_OUTDATED(
            "SDK version outdated (-10), not retried",
            listOf(AgeSignalsErrorCode.SDK_VERSION_OUTDATED), null,
            AgeVerificationStatus.NOT_REQUIRED, true, false, 1, 0
        ),
        ERROR_INTERNAL(
            "Internal error (-100), not retried",
            listOf(AgeSignalsErrorCode.INTERNAL_ERROR), null,
            AgeVerificationStatus.NOT_REQUIRED, true, false, 1, 0
        ),
        ERROR_RETRY_THEN_SHARED_ADULT(
            "Transient error (-8) twice, then shared adult 18+",
            listOf(AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR, AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR, AgeSignalsStatus.SHARED), ADULT_C,
            AgeVerificationStatus.VERIFIED, true, true, 3, 1
        );

        internal fun accessSteps(): List<Any> = access.map { step ->
            if (step < 0) AgeSignalsException(step)
            else AgeSignalsAccessResult.builder().setAgeSignalsStatus(step).build()
        }

        internal fun checkSteps(): List<Any> = listOfNotNull(check?.let {
            AgeSignalsResult.builder()
                .setAgeRangeSource(it.source)
                .setAgeLower(it.lower)
                .setAgeUpper(it.upper)
                .setSignificantChangeStatus(it.change)
                .build()
        })

        companion object {
            /** The scenario of that name (case and surrounding blanks ignored), or null. */
            fun parse(name: String?): Scenario? =
                entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }
        }
    }

    /** A fresh scripted manager that plays [scenario]. */
    fun manager(scenario: Scenario): ScriptedAgeSignalsManager =
        ScriptedAgeSignalsManager(scenario.accessSteps(), scenario.checkSteps())
}
