package com.norvibex.lanvodex.phoneauth

/**
 * `BlockedReason` — categories for why an account is blocked.
 */
enum class BlockedReason {
    ACCOUNT_DISABLED,
    BUSINESS_USER,
    FORCE_PASSWORD_RESET,
}
