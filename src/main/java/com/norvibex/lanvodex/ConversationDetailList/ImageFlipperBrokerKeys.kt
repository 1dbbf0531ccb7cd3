/*
 * Data class holding one string key, hidden, defaulting to its own name.
 */
package com.norvibex.lanvodex.ConversationDetailList

data class ImageFlipperBrokerKeys(
    val hidden: String = "hidden",
)
