package com.norvibex.lanvodex.Profile

/**
 * Outcome of saving a profile.
 */
sealed interface SaveResult {

    data object Saved : SaveResult

    /** The email is already in use; carries the server's message, if any. */
    data class EmailInUse(
        val serverMessage: String?
    ) : SaveResult

    /**
     * Carries no message, unlike EmailInUse, so no server reason is available to show.
     */
    data object Failed : SaveResult
}
