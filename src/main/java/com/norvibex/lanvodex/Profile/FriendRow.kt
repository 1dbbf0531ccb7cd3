package com.norvibex.lanvodex.Profile

/** One user entry in a friends list. [displayName] is the plain name; [profileUsername] is the
 * optional public username. */
data class FriendRow(
    val userId: String,
    val displayName: String?,
    val profileUsername: String?,
    val imageUrl: String?,
    val isContact: Boolean,
    val isPro: Boolean,
)
