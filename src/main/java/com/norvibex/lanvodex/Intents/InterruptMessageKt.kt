package com.norvibex.lanvodex.Intents

import android.content.Intent

/**
 * One queued walkie-talkie message of AudioControllerSrvReceiverKt. Only thread and message id
 * decide equality; time and end intent are ignored, so a repeated request for a queued message
 * keeps the first one's end intent.
 */
class InterruptMessageKt(
    val threadId: String,
    val messageId: String,
    private val messageTime: Long,
    val endIntent: Intent?,
) {
    override fun equals(other: Any?): Boolean {
        if (other !is InterruptMessageKt) {
            return false
        }
        return other.threadId == threadId && other.messageId == messageId
    }

    override fun hashCode(): Int = 31 * threadId.hashCode() + messageId.hashCode()
}
