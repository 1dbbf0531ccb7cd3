/*
 * Holds one prepared feedback message: log files, body, subject and recipient.
 */
package com.norvibex.lanvodex.Settings

data class FeedbackPayload(
    val logFiles: List<String>,
    val body: String,
    val subject: String,
    val destinationEmail: String,
)
