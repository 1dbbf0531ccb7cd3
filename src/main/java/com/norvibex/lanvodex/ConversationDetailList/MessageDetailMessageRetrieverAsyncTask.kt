/*
 * Fetches one message header from persistent storage in the background and hands it to a
 * MessageHeaderReader on the main thread. A null result goes to the failure callback instead.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.os.AsyncTask

import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader

class MessageDetailMessageRetrieverAsyncTask(private val messageHeaderReader: MessageHeaderReader, private val messageId: String) : AsyncTask<String, Boolean, MessageHeader>() {

    override fun doInBackground(vararg messageIds: String): MessageHeader? {
        // Reads the constructor's messageId, so any ids passed to execute are ignored.
        return MessageController.getInstance().messageHeaderForMessageIdFromPersistentStorage(messageId)
    }

    override fun onPostExecute(messageHeader: MessageHeader?) {
        super.onPostExecute(messageHeader)
        if (messageHeader == null) {
            messageHeaderReader.failedToReadMessageHeader("No data returned.")
            return
        }
        messageHeaderReader.onMessageHeaderReadSuccessfully(messageHeader)
    }
}
