package com.norvibex.lanvodex.ConversationDetailList

/**
 * Broker keys, action strings and pref keys used by the message-detail domain.
 */
data class MessageDetailBrokerKeys(
        val revox: String = "revox",
        val unstarred: String = "unstarred",
        val like: String = "like",
        val transcriptionUpdate: String = "transcription_update",
        val summarizationUpdate: String = "summarization_update",
        val translationUpdate: String = "translation_update",
        val readOrDelivered: String = "read_or_delivered",
        val pre29StoragePerm: String = "save_pre_29_write_external_storage_perm",
        val audioUiAction: String = "com.norvibex.lanvodex.intent.action.UPDATE_UI",
        val startTranscriptionAction: String = "start_transcription",
        val startSummarizationAction: String = "start_summarization",
        val startTranslationAction: String = "start_translation",
        val newMessageOrderedAction: String = "com.norvibex.lanvodex.NEW_MESSAGE"
)
