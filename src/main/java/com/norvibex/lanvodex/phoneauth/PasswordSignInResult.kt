package com.norvibex.lanvodex.phoneauth

/**
 * Outcome of a password sign-in attempt.
 */
sealed class PasswordSignInResult {

    /** The sign-in succeeded. */
    object SignedIn : PasswordSignInResult()

    /** The sign-in failed. */
    data class Failed(
        val message: String,
        /** Status code of the failure. */
        val code: Int,
        /** True when the failure is a connectivity problem. */
        val connectivity: Boolean,
    ) : PasswordSignInResult()
}
