/*
 * One stored status row for one message's transcription attempt.
 */
package com.norvibex.lanvodex.transcription

data class MessageStatus(
    val messageId: String,
    val threadId: String,
    val status: String,
    val lastAttemptTs: Long
)
