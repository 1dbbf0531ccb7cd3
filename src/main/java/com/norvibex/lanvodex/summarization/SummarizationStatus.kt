/*
 * Holds a message's summarization status with its thread and last-attempt time.
 */
package com.norvibex.lanvodex.summarization

data class SummarizationStatus(
    val messageId: String,
    val threadId: String,
    val status: String,
    val lastAttemptTs: Long
)
