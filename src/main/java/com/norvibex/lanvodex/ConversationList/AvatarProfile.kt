/*
 * Holds a user's id, display name, image URL and picture timestamp.
 */
package com.norvibex.lanvodex.ConversationList

data class AvatarProfile(
    val userId: String?,
    val displayName: String?,
    val imageUrl: String?,
    val profilePictureTimestamp: Long
)
