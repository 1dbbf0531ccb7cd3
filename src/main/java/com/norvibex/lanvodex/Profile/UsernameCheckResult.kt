package com.norvibex.lanvodex.Profile

/** Outcome of a username availability check; a failed request is kept apart from availability. */
sealed interface UsernameCheckResult {
    data object Available : UsernameCheckResult
    data object Taken : UsernameCheckResult
    /**
     * Failed carries no code, unlike UsernameCheck.Error.
     */
    data object Failed : UsernameCheckResult
}
