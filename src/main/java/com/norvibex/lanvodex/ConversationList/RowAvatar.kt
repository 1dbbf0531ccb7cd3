/*
 * Row avatar variants: none, a private letter, a hotline letter with optional peer profile, a
 * participant list, or favorites.
 */
package com.norvibex.lanvodex.ConversationList

sealed interface RowAvatar {
    data object SingleNone : RowAvatar

    data class SinglePrivate(val letter: String?) : RowAvatar

    data class SingleHotline(
        val letter: String?,
        val peer: AvatarProfile?
    ) : RowAvatar

    data class Multi(
        val participants: List<AvatarProfile>
    ) : RowAvatar

    data object Favorites : RowAvatar
}
