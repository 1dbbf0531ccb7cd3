package com.norvibex.lanvodex.Profile

/**
 * Result of checking a candidate username against the system.
 */
sealed interface UsernameCheck {
    data object Available : UsernameCheck
    data object Taken : UsernameCheck
    /**
     * Error keeps a numeric code, unlike Taken and Available.
     */
    data class Error(val code: Int) : UsernameCheck
}
