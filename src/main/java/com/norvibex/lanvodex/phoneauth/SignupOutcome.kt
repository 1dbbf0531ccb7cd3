package com.norvibex.lanvodex.phoneauth

/**
 * Sealed, so a when over outcomes is exhaustive with these two cases.
 */
sealed class SignupOutcome {
    /** Signed in with the returned session. */
    data class SignedIn(val session: SessionPayload) : SignupOutcome()
    /** Failure with a typed error. */
    data class Failed(val error: PhoneAuthError) : SignupOutcome()
}
