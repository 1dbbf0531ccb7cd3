package com.norvibex.lanvodex.translate

/*
* This class represents the translation status of a message in a thread
* @param messageId The id of the message
* @param threadId The id of the thread
* @param status The status of the translation
* @param lastAttemptTs The timestamp of the last attempt to translate the message
*/
data class TranslationStatus(
    val messageId: String,
    val threadId: String,
    val status: String,
    val lastAttemptTs: Long
)
