package com.norvibex.lanvodex.billing

import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationResult
import com.norvibex.lanvodex.billing.AgeVerificationManager.AgeVerificationStatus

/**
 * Pure connect-time decision: may this account start/join an audio session?
 *
 * Decision summary:
 *
 * | mode            | user override | age evidence            | decision                 |
 * |-----------------|---------------|-------------------------|--------------------------|
 * | off             |               | (any)                   | ALLOW_OVERRIDE_MODE_OFF  |
 * | (any)           | unblocked     | (any)                   | ALLOW_OVERRIDE_USER_LIST |
 * | (any)           |               | no result               | RESTRICT_NO_RESULT       |
 * | enforce_strict  |               | error                   | RESTRICT_ERROR_STRICT    |
 * | enforce         |               | error                   | ALLOW_ERROR_FAIL_OPEN    |
 * | any             |               | not_required            | ALLOW_NOT_REQUIRED       |
 * | any             |               | unknown                 | RESTRICT_VERIFICATION_REQUIRED |
 * | any             |               | approval_pending        | RESTRICT_APPROVAL_PENDING |
 * | any             |               | approval_denied         | RESTRICT_APPROVAL_DENIED |
 * | any             |               | adult ages/status       | ALLOW_ADULT              |
 * | any             |               | minor / missing age     | RESTRICT_MINOR           |
 */
object AgeGatePolicy {

    /** Age of majority for the connect gate. */
    const val AGE_OF_MAJORITY = 18

    enum class Decision(val allowed: Boolean) {
        /** Gate disabled via `age_gate_mode=off`. */
        ALLOW_OVERRIDE_MODE_OFF(true),
        /** Account is unblocked for this user. */
        ALLOW_OVERRIDE_USER_LIST(true),
        /** API error outside `enforce_strict`: fail open. */
        ALLOW_ERROR_FAIL_OPEN(true),
        /** Age verification is not required for this account. */
        ALLOW_NOT_REQUIRED(true),
        /** Age evidence shows an adult. */
        ALLOW_ADULT(true),

        /** No result is available. */
        RESTRICT_NO_RESULT(false),
        /** API error under `enforce_strict`. */
        RESTRICT_ERROR_STRICT(false),
        /** Age signals unknown. */
        RESTRICT_VERIFICATION_REQUIRED(false),
        RESTRICT_APPROVAL_PENDING(false),
        RESTRICT_APPROVAL_DENIED(false),
        /** Age evidence shows a minor or carries no age. */
        RESTRICT_MINOR(false);

        /**
         * True only for the two decisions that bypass age evidence.
         */
        val isOverride: Boolean
            get() = this == ALLOW_OVERRIDE_MODE_OFF || this == ALLOW_OVERRIDE_USER_LIST
    }

    /**
     * Decision straight from the status plus mode/override. Verified, declared
     * and supervised statuses carry no age here and therefore restrict.
     */
    @JvmStatic
    fun decide(status: AgeVerificationStatus?, config: AgeGateConfig): Decision {
        // Overrides come before any status check, so mode OFF or an unblocked user allows even
        // when status is null.
        overrideDecision(config)?.let { return it }
        return when (status) {
            null -> Decision.RESTRICT_NO_RESULT
            AgeVerificationStatus.ERROR -> errorDecision(config)
            AgeVerificationStatus.NOT_REQUIRED -> Decision.ALLOW_NOT_REQUIRED
            AgeVerificationStatus.UNKNOWN -> Decision.RESTRICT_VERIFICATION_REQUIRED
            AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING -> Decision.RESTRICT_APPROVAL_PENDING
            AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED -> Decision.RESTRICT_APPROVAL_DENIED

            // This overload has no age, so adult accounts in these statuses still restrict; use
            // the result overload to allow them.
            AgeVerificationStatus.VERIFIED,
            AgeVerificationStatus.DECLARED,
            AgeVerificationStatus.SUPERVISED -> Decision.RESTRICT_MINOR
        }
    }

    /**
     * Full connect-time decision over a stored result; a missing or skipped
     * result restricts.
     */
    @JvmStatic
    fun decide(result: AgeVerificationResult?, config: AgeGateConfig): Decision {
        // Overrides win here too, even over a null or skipped result.
        overrideDecision(config)?.let { return it }
        // A skipped result counts as no result, whatever its status holds.
        if (result == null || result.skipped) return Decision.RESTRICT_NO_RESULT
        if (result.status == AgeVerificationStatus.ERROR) return errorDecision(config)
        // NOT_REQUIRED carrying an errorCode takes the mode-dependent error path, so it restricts
        // under ENFORCE_STRICT.
        if (result.status == AgeVerificationStatus.NOT_REQUIRED) {
            // A stored API error is decided by mode, like ERROR.
            return if (result.errorCode != null) errorDecision(config)
            else Decision.ALLOW_NOT_REQUIRED
        }
        return when (result.status) {
            // Example: ageLower 18 gives ALLOW_ADULT; 17 or null gives RESTRICT_MINOR.
            AgeVerificationStatus.VERIFIED,
            AgeVerificationStatus.DECLARED,
            AgeVerificationStatus.SUPERVISED ->
                if (isAdult(result.ageLower)) Decision.ALLOW_ADULT else Decision.RESTRICT_MINOR

            AgeVerificationStatus.SUPERVISED_APPROVAL_PENDING -> Decision.RESTRICT_APPROVAL_PENDING
            AgeVerificationStatus.SUPERVISED_APPROVAL_DENIED -> Decision.RESTRICT_APPROVAL_DENIED
            AgeVerificationStatus.UNKNOWN -> Decision.RESTRICT_VERIFICATION_REQUIRED
            // Never reached, because both statuses return above; the branch only keeps the when
            // exhaustive.
            AgeVerificationStatus.NOT_REQUIRED,
            AgeVerificationStatus.ERROR -> Decision.RESTRICT_NO_RESULT // handled above
        }
    }

    /** True when [ageLower] meets the age of majority. */
    @JvmStatic
    fun isAdult(ageLower: Int?): Boolean = ageLower != null && ageLower >= AGE_OF_MAJORITY

    /**
     * OFF is checked first, so with both OFF and userUnblocked set the decision is
     * ALLOW_OVERRIDE_MODE_OFF.
     */
    private fun overrideDecision(config: AgeGateConfig): Decision? = when {
        config.mode == AgeGateMode.OFF -> Decision.ALLOW_OVERRIDE_MODE_OFF
        config.userUnblocked -> Decision.ALLOW_OVERRIDE_USER_LIST
        else -> null
    }

    /**
     * Only ENFORCE_STRICT restricts on error. OFF never gets here because overrideDecision returns
     * first.
     */
    private fun errorDecision(config: AgeGateConfig): Decision =
        if (config.mode == AgeGateMode.ENFORCE_STRICT) Decision.RESTRICT_ERROR_STRICT
        else Decision.ALLOW_ERROR_FAIL_OPEN
}
