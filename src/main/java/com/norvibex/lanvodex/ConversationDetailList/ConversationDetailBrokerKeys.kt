/*
 * Holds the string keys and action names that tag conversation-detail broadcast events. They fall
 * into four groups: list-level state changes, per-message update kinds, intent actions and a
 * permission request.
 */
package com.norvibex.lanvodex.ConversationDetailList

/**
 * Each default can be overridden per instance, and data class equality compares all eleven
 * strings.
 */
data class ConversationDetailBrokerKeys(
    val cdlCursorUpdated: String = "cdl_cursor_updated",
    val hidden: String = "hidden",
    val recallStateChanged: String = "recall_operation_state_changed",

    val download: String = "download update",
    val readOrDelivered: String = "read_or_delivered",
    val like: String = "like",
    val consume: String = "consume_update",
    val duration: String = "duration_update",
    val postResult: String = "post_result",
    val transcription: String = "transcription_update",

    val updateConvUiAction: String = "com.norvibex.lanvodex.intent.action.UPDATE_CONVUI",
    val audioUiAction: String = "com.norvibex.lanvodex.intent.action.UPDATE_UI",
    val refreshUiAction: String = "com.norvibex.lanvodex.intent.action.REFRESH_UI",

    val requestAudioHeadsetPerm: String = "request_audio_headset_perm"
)
