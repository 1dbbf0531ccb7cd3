/*
 * Callback pair reporting either a successfully read message header or a failure message.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.MessageControl.MessageHeader

interface MessageHeaderReader {
    fun onMessageHeaderReadSuccessfully(messageHeader: MessageHeader)

    fun failedToReadMessageHeader(message: String)
}
