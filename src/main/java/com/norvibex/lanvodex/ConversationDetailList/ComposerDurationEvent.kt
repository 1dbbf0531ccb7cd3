/*
 * Holds a composer duration in milliseconds, an optional sender and a reply flag.
 */
package com.norvibex.lanvodex.ConversationDetailList

data class ComposerDurationEvent(
    val durationMs: Int,
    val sender: String?,
    val isRepliedTo: Boolean
)
