/*
 * Holds the three message and broadcast keys the repository listens on, each overridable per
 * instance.
 */
package com.norvibex.lanvodex.Notification

data class NotificationQuickReplyBrokerKeys(
    val finishedRecording: String = "finished_recording_audio_msg",
    val audioPermNeeded: String = "audio_perm_needed",
    val audioUiAction: String = "com.norvibex.lanvodex.intent.action.UPDATE_UI"
)
