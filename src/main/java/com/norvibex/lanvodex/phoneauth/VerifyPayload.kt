package com.norvibex.lanvodex.phoneauth

/**
 * Server result of a phone verification: either a full session or a
 * signup ticket.
 */
sealed class VerifyPayload {
    data class Session(val session: SessionPayload) : VerifyPayload()
    data class NeedsSignup(
        val signupTicket: String,
        val expiresInSeconds: Int,
        val matchingAccounts: List<MatchingAccount> = emptyList(),
    ) : VerifyPayload() {
        /**
         * Leaves out the ticket and account details, showing only the expiry and match count.
         */
        override fun toString(): String =
            "NeedsSignup(expiresIn=$expiresInSeconds matches=${matchingAccounts.size})"
    }
}
