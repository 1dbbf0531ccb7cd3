/*
 * Status-tracking contract the loader depends on, implemented with map and database storage by
 * MessageSummarizationStatusMgr.
 */
package com.norvibex.lanvodex.summarization

interface MessageSummarizationStatusMgrInterface {

    fun addOrUpdateStatus(
        threadId: String,
        messageId: String,
        status: String
    )

    fun hasRequestTimedOut(messageId: String): Boolean

    fun getStatus(messageId: String): String?

    fun removeStatus(messageId: String)

    fun trimMemory()

    fun destroy()
}
