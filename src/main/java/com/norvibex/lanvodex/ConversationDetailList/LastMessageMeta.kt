/*
 * Bundles a message id, content type and sender; each may be null.
 */
package com.norvibex.lanvodex.ConversationDetailList

data class LastMessageMeta(
    val messageId: String?,
    val contentType: String?,
    val sender: String?,
)
