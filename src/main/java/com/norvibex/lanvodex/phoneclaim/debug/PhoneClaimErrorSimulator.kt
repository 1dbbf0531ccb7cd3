package com.norvibex.lanvodex.phoneclaim.debug

/**
 * Singleton state holder for error simulation. The debug screen writes,
 * the [SimulatedPhoneClaimRepository] reads.
 */
object PhoneClaimErrorSimulator {

    /** HTTP status code override for claim-status. 200 = normal (banner hidden). */
    var claimStatusOverride: Int = 200

    /** HTTP status code override for claim-send-code. 200 = success. */
    var claimSendCodeOverride: Int = 200

    /** HTTP status code override for claim-verify. 200 = success. */
    var claimVerifyOverride: Int = 200

    /** True if any endpoint has a non-200 override. */
    val isEnabled: Boolean
        get() = claimStatusOverride != 200
                || claimSendCodeOverride != 200
                || claimVerifyOverride != 200

    /** Reset all overrides to 200 (normal operation). */
    fun reset() {
        // These vars are unsynchronized, and the repository rereads them on every call, so a
        // change applies to the next request.
        claimStatusOverride = 200
        claimSendCodeOverride = 200
        claimVerifyOverride = 200
    }

    /** Human-readable summary of the active overrides. */
    fun summary(): String {
        // Only non-200 endpoints are listed, so send-code 500 and verify 401 give
        // "claim_send_code=500, claim_verify=401". The early return stops the all-default case
        // from yielding an empty string.
        if (!isEnabled) return "All endpoints: 200 (default)"
        val parts = mutableListOf<String>()
        if (claimStatusOverride != 200) parts.add("claim_status=$claimStatusOverride")
        if (claimSendCodeOverride != 200) parts.add("claim_send_code=$claimSendCodeOverride")
        if (claimVerifyOverride != 200) parts.add("claim_verify=$claimVerifyOverride")
        return parts.joinToString(", ")
    }
}
