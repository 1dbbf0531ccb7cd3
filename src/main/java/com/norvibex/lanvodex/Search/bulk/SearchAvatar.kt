package com.norvibex.lanvodex.Search.bulk

import com.norvibex.lanvodex.ConversationList.AvatarProfile

/**
 * Avatar variants for a conversation search result:
 *  - [SingleHotline]: a hotline chat with an optional letter and peer.
 *  - [Multi]: a chat with several participants.
 *  - [Favorites]: the favorites row.
 *  - [SinglePlain]: a single participant without hotline treatment.
 *  - [None]: no avatar.
 */
sealed interface SearchAvatar {
    /**
     * Both fields may be null, so a hotline avatar can have neither letter nor peer.
     */
    data class SingleHotline(
        val letter: String?,
        val peer: AvatarProfile?
    ) : SearchAvatar

    /**
     * Nothing here enforces a minimum, so the list may be empty.
     */
    data class Multi(val participants: List<AvatarProfile>) : SearchAvatar
    data object Favorites : SearchAvatar
    data object SinglePlain : SearchAvatar
    data object None : SearchAvatar
}
