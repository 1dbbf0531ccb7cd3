package com.norvibex.lanvodex.Widget

import com.norvibex.lanvodex.ConversationList.AvatarProfile

/** Avatar of a widget chooser row: a single picture or the pictures of a group's participants. */
sealed interface WidgetRowAvatar {

    /**
     * With neither peer nor teamImageUrl, the adapter shows the stub profile bitmap.
     */
    data class Single(
        val peer: AvatarProfile?,
        val teamImageUrl: String?,
    ) : WidgetRowAvatar

    data class Group(val participants: List<AvatarProfile>) : WidgetRowAvatar
}
