package com.norvibex.lanvodex.phoneauth.session

/**
 * What SessionManager does with a phone-auth join that failed with 402: [kind] says how it is
 * handled, [retryAfterSeconds] (for RETRY_LATER) when to join again.
 */
class Join402Outcome private constructor(
    val kind: Kind,
    val retryAfterSeconds: Int,
) {
    enum class Kind {
        /** Not a phone login: the legacy 402 path applies. */
        NOT_PHONE,

        /** A token refresh has it; the refresher renews the session. */
        HANDED_OFF,

        /** Join again after [retryAfterSeconds]. */
        RETRY_LATER,

        /** The refresh failed for good; the session start fails. */
        TERMINAL,
    }

    companion object {
        @JvmField
        val NOT_PHONE = Join402Outcome(Kind.NOT_PHONE, 0)

        @JvmField
        val HANDED_OFF = Join402Outcome(Kind.HANDED_OFF, 0)

        @JvmField
        val TERMINAL = Join402Outcome(Kind.TERMINAL, 0)

        @JvmStatic
        fun retryLater(seconds: Int): Join402Outcome = Join402Outcome(Kind.RETRY_LATER, seconds)
    }
}
