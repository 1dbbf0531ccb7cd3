package com.norvibex.lanvodex.ConversationDetailList

import org.json.JSONObject

/**
 * An image entry: its message id, sender and content JSON.
 */
data class FlipperImage(
    val messageId: String?,
    val sentFrom: String?,
    val contentJson: JSONObject,
)
