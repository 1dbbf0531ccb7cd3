package com.norvibex.lanvodex.phoneauth

/**
 * Result of a phone verification as seen by the UI. Distinct from
 * [VerifyPayload], which is bare server data.
 */
sealed class VerifyOutcome {
    /** The user is signed in with [session]. */
    data class SignedIn(val session: SessionPayload) : VerifyOutcome()

    /**
     * The phone is verified but no account is linked yet; [ticket] is
     * needed to continue with signup.
     *
     * [matchingAccounts] lists existing accounts found for this number,
     * empty when none were found.
     */
    data class NeedsSignup(
        val ticket: String,
        val ticketExpiresAtMs: Long,
        val matchingAccounts: List<MatchingAccount> = emptyList(),
    ) : VerifyOutcome() {
        /**
         * Overrides the generated toString so the ticket and account details never appear when
         * this is printed or logged; only the expiry and the number of matches show.
         */
        override fun toString(): String =
            "NeedsSignup(expiresAtMs=$ticketExpiresAtMs matches=${matchingAccounts.size})"
    }

    /** Verification failed with [error]. */
    data class Failed(val error: PhoneAuthError) : VerifyOutcome()
}
