package com.norvibex.lanvodex.phoneclaim

/**
 * Phone-number-claim analytics contract. Keeps event names and property keys in one
 * place so they can't drift from the callers.
 */
object PhoneClaimAnalytics {

    /** Claim sheet became visible. */
    const val EVENT_PRESENTED = "/phone_claim/presented"

    /** User dismissed the claim sheet. */
    const val EVENT_DISMISSED = "/phone_claim/dismissed"

    /** User asked for the verification code to be resent. */
    const val EVENT_CODE_RESENT = "/phone_claim/code_resent"

    /** User tapped a help link inside the claim sheet. */
    const val EVENT_HELP_TAPPED = "/phone_claim/help_tapped"

    /** Claim flow completed successfully. */
    const val EVENT_COMPLETED = "/phone_claim/completed"

    /** "Add your phone number?" intro sheet became visible. */
    const val EVENT_INTRO_PRESENTED = "/phone_claim/intro_presented"

    /** User dismissed the "Add your phone number?" intro sheet. */
    const val EVENT_INTRO_DISMISSED = "/phone_claim/intro_dismissed"

    // MARK: Property keys

    const val KEY_FROM = "from"

    /** One of the STEP_* values. */
    const val KEY_AT_STEP = "at_step"

    /** 2-letter ISO region (e.g. `US`, `GB`). Never the raw phone number. */
    const val KEY_COUNTRY_CODE = "country_code"

    /** Count of attempts at the moment the event fired. */
    const val KEY_ATTEMPTS = "attempts"

    /**
     * Reason for the most recent failure — see
     * [PhoneClaimErrorMapper.FailureReason.value] for the allowed values.
     */
    const val KEY_LAST_FAILURE_REASON = "last_failure_reason"

    /** Outcome with which the intro sheet was dismissed. */
    const val KEY_INTRO_OUTCOME = "intro_outcome"

    // MARK: at_step values

    const val STEP_PHONE = "phone"
    /**
     * These strings are sent as-is under KEY_AT_STEP. Renaming one reports the same step under a
     * new value, so earlier data no longer lines up with it.
     */
    const val STEP_OTP = "otp"
    /**
     * Listed with the other steps, so at_step has three fixed values in all.
     */
    const val STEP_SUCCESS = "success"

    // MARK: intro_outcome values

    const val INTRO_OUTCOME_LATER = "later"

}
