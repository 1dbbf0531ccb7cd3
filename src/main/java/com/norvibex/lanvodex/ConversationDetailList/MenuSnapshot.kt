package com.norvibex.lanvodex.ConversationDetailList

/**
 * Snapshot of the conversation menu's state flags.
 */
data class MenuSnapshot(
        val ignored: Boolean,
        val extremeNotif: Boolean,
        val silentNotif: Boolean,
        val mentionsNotif: Boolean,
        val interrupt: Boolean,
        val priority: Boolean,
        val adminControl: Boolean
)
