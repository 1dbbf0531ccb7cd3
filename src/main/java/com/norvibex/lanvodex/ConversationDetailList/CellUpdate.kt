/*
 * Closed set of updates for conversation list cells. Every case except Download names the
 * messageId it targets, and a `when` used as an expression must handle each case.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.Network.DownloadStatus

sealed class CellUpdate {
    data class ReadOrDelivered(val messageId: String) : CellUpdate()
    /**
     * consumed is nullable, so a Consumed update can arrive without a count.
     */
    data class Consumed(val messageId: String, val consumed: Int?) : CellUpdate()
    data class Like(val messageId: String) : CellUpdate()
    data class Duration(val messageId: String, val durationMs: Int, val downloadStatus: Int) : CellUpdate()
    data class Download(val status: DownloadStatus) : CellUpdate()
    data class PostResult(val messageId: String, val uploaded: Boolean) : CellUpdate()
    data class RecallMeta(val messageId: String, val state: String?) : CellUpdate()
    data class Transcription(val messageId: String, val body: String?) : CellUpdate()
}
