package com.norvibex.lanvodex.ConversationList

import com.norvibex.lanvodex.MessageControl.MessageHeader

/**
 * Immutable, UI-render-ready view of one `Conversation`, the Compose-facing row model.
 * `isSelected` maps from no model field; it is supplied by the caller via `mapper.map(c, isSelected)`.
 */
data class ConversationListRow(
    val threadId: String,
    val subject: String?,
    val isNoteToSelf: Boolean,
    val isFavorites: Boolean,
    val preview: String?,
    val previewContentType: MessageHeader.CONTENT_TYPES?,
    val timestampText: String,
    val unreadCount: Int,
    val isBroadcast: Boolean,
    val isPrivate: Boolean,
    val hasInterruptTag: Boolean,
    val interruptBadge: InterruptBadge,
    val isLiveVoxing: Boolean,
    val avatar: RowAvatar,
    val isSelected: Boolean,
) {
    /** Interrupt badge shown on the row; PRIORITY wins over NORMAL. */
    enum class InterruptBadge { NONE, NORMAL, PRIORITY }
}
