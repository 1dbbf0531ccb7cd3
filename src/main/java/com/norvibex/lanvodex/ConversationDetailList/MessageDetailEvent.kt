/*
 * Sealed set of events for one message on the detail screen. Read/delivered, transcription,
 * translation and summarization updates carry ContentValues, while unstar and revox carry the
 * MessageHeader.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues

import com.norvibex.lanvodex.MessageControl.MessageHeader

/**
 * Events concerning a single message shown on the message detail screen.
 */
sealed class MessageDetailEvent {

    data class ReadOrDelivered(val values: ContentValues) : MessageDetailEvent()

    data class Unstarred(val header: MessageHeader) : MessageDetailEvent()

    /**
     * A singleton with no payload, so every like event is the same instance.
     */
    object Like : MessageDetailEvent()

    data class Revox(val header: MessageHeader) : MessageDetailEvent()

    data class TranscriptionUpdate(val values: ContentValues) : MessageDetailEvent()

    data class TranslationUpdate(val values: ContentValues) : MessageDetailEvent()

    data class SummarizationUpdate(val values: ContentValues) : MessageDetailEvent()
}
