/*
 * The contract for storing each message's transcription status, checking timeouts and clearing the
 * cached or stored state.
 */
package com.norvibex.lanvodex.transcription

interface MessageTranscriptionStatusMgrInterface {

    fun addOrUpdateStatus(threadId: String, messageId: String, status: String)
    fun getStatus(messageId: String) : String?
    fun hasRequestTimedOut(messageId: String) : Boolean
    fun removeStatus(messageId: String)
    fun trimMemory()
    fun destroy()
}
