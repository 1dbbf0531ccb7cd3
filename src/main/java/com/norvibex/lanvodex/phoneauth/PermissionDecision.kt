package com.norvibex.lanvodex.phoneauth

/**
 * Per-permission decision ledger entry.
 */
enum class PermissionDecision {
    /** No decision made yet. */
    UNDECIDED,

    /** The permission is granted. */
    GRANTED,

    /** The permission was denied. */
    DENIED,

    /** The permission was denied permanently; only App Settings can change it. */
    PERMANENTLY_DENIED,
}
