/*
 * Tracks a translation status string per message, request timeout checks, memory trimming and full
 * teardown.
 */
package com.norvibex.lanvodex.translate

interface MessageTranslationStatusMgr {

    fun addOrUpdateStatus(threadId: String, messageId: String, status: String)

    fun getStatus(messageId: String) : String?

    fun removeStatus(messageId: String)

    fun hasRequestTimedOut(messageId: String) : Boolean

    fun trimMemory()

    fun destroy()
}
