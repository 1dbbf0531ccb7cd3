package com.norvibex.lanvodex.phoneclaim

/**
 * Which UI affordance initiated the claim flow.
 */
enum class ClaimSource(val value: String) {
    /**
     * Each value is a lowercase string, separate from the enum name.
     */
    BANNER("banner"),
    SETTINGS("settings"),
    EXISTING_ACCOUNT("existing_account"),
    FORCE_PRESENT("force_present")
}
