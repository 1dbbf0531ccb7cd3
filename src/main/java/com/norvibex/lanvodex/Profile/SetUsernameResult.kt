package com.norvibex.lanvodex.Profile

/**
 * Result of setting a username.
 */
sealed interface SetUsernameResult {

    data object Set : SetUsernameResult

    /** The username was already taken. */
    data object Taken : SetUsernameResult

    /**
     * Carries no detail, so nothing beyond the failure itself can be shown.
     */
    data object Failed : SetUsernameResult
}
