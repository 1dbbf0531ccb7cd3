package com.norvibex.lanvodex.contacts

/**
 * Row model for a matched contact: backend user id plus optional [PhoneContact].
 */
data class MatchedContactRow(
    val userId: String,
    val displayName: String?,
    val profileUsername: String?,
    val isPro: Boolean,
) {
    /**
     * Body property, so it is excluded from equals, hashCode, copy and toString.
     */
    var contact: PhoneContact? = null
}
