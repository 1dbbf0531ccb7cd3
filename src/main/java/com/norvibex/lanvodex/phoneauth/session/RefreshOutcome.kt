package com.norvibex.lanvodex.phoneauth.session

/** Classifies a single refresh attempt. */
sealed class RefreshOutcome {
    /** The refresh was applied. */
    object Applied : RefreshOutcome()

    /** The refresh failed for good; [reason] says why. */
    data class Terminal(val reason: String) : RefreshOutcome()

    /** The refresh may be retried after [retryAfterSeconds]. */
    data class Transient(val retryAfterSeconds: Int) : RefreshOutcome()
}
