package com.norvibex.lanvodex.Widget

/**
 * Renderable widget-list row.
 *
 * [threadId] identifies the conversation, [subject] is what the user sees,
 * [isInWidgetList] tells whether the conversation is in the widget list.
 */
data class WidgetListRow(
    val threadId: String,
    val subject: String?,
    val isInWidgetList: Boolean,
    val avatar: WidgetRowAvatar
)
