/*
 * Turns one database cursor row into a TimelineMessageRow. A parsed MessageHeader supplies the
 * ids, likes, body and download status. A Deps object supplies the formatted timestamp and the
 * favourite flag, and a private routine picks the cell type from raw cursor columns. The default
 * ProductionDeps reaches MessageController and Utils, while passing another Deps lets the mapping
 * run without them. The finished row also carries the header, so binders can read it later.
 */
package com.norvibex.lanvodex.Profile

import android.database.Cursor

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.Utils.Utils

import java.text.SimpleDateFormat
import java.util.ConcurrentModificationException
import java.util.Date

/**
 * Maps a Cursor row to a TimelineMessageRow.
 *
 * This mapper accepts dependencies via constructor so the
 * mapping/cell-type logic can run without touching MessageController or Utils singletons.
 */
class TimelineMessageRowMapper(
    private val deps: Deps = ProductionDeps()
) {

    /**
     * Dependencies used by the mapper.
     */
    interface Deps {
        /**
         * Create the MessageHeader parsed from this row.
         */
        fun createHeader(cursor: Cursor): MessageHeader

        /**
         * Timestamp formatting (e.g., Utils.timelineDateTimeFormatter.format(Date(...))).
         */
        fun formatTimestamp(timestampSeconds: Double): String

        /**
         * Favorite lookup for the cell's flags. Uses the ConversationDetailCursor when present.
         */
        fun isStarred(messageId: String): Boolean
    }

    /**
     * Default Deps backed by MessageController and Utils, where each instance owns its own
     * formatter copy.
     */
    private class ProductionDeps : Deps {
        /**
         * SimpleDateFormat keeps mutable state and is not thread-safe, so this class clones the
         * shared Utils formatter rather than formatting through that shared instance.
         */
        private val formatter: SimpleDateFormat =
            (Utils.timelineDateTimeFormatter.clone() as SimpleDateFormat)

        override fun createHeader(cursor: Cursor): MessageHeader =
            MessageController.createMessageHeader(cursor)

        /**
         * Fractional seconds are dropped before scaling to milliseconds: 1700000000.9 becomes
         * 1700000000, then 1700000000000 ms.
         */
        override fun formatTimestamp(timestampSeconds: Double): String =
            formatter.format(Date(timestampSeconds.toLong() * 1000))

        /**
         * Returns false when there is no conversation detail cursor, and also when the lookup
         * throws ConcurrentModificationException, so a failed lookup only shows as not starred.
         */
        override fun isStarred(messageId: String): Boolean {
            val cursor = MessageController.getInstance().conversationDetailCursor ?: return false
            return try {
                cursor.isRecipientFound(messageId, Utils.getStarredChatThreadId())
            } catch (e: ConcurrentModificationException) {
                false
            }
        }
    }

    fun map(cursor: Cursor): TimelineMessageRow {
        val header = deps.createHeader(cursor)
        val messageId = header.messageId

        // The star lookup keys on revoxMessageID when it is non-null and non-empty, falling back
        // to messageId otherwise. The row itself still carries messageId, which the adapter uses
        // for diffing and view tags.
        val contentId = header.revoxMessageID?.takeIf { it.isNotEmpty() } ?: messageId

        val cellType = cellType(cursor)
        val isHidden = header.meta.isHidden()

        val timestampText = deps.formatTimestamp(header.timestamp)
        val likeCount = header.likesCount
        val isLiked = header.isLikedByMe
        val isSystem = header.isSystemTextMessage
        val isStarred = deps.isStarred(contentId)
        val originalMessageId = header.originalMessageId

        // The header is attached after construction through also, so binders can reach header
        // fields that the row does not copy into its own properties.
        return TimelineMessageRow(
            messageId = messageId,
            cellType = cellType,
            isHidden = isHidden,
            timestampText = timestampText,
            likesCount = likeCount,
            isLikedByMe = isLiked,
            isSystemText = isSystem,
            isFavorite = isStarred,
            body = header.body,
            originalMessageId = originalMessageId,
            downloadStatus = header.downloadStatus
        ).also { row ->
            row.header = header
        }
    }

    /**
     * Branch order decides overlaps. A row whose column 8 holds 1 is empty whatever its content
     * types, and audio wins over file share. File share is the only type that also matches on the
     * destination type, as every other branch tests the source type alone.
     */
    private fun cellType(cursor: Cursor): Int {
        val sourceType = MessageHeader.getContentTypeFromString(
            cursor.getString(16)
        )
        val destType = MessageHeader.getContentTypeFromString(
            cursor.getString(17)
        )

        return when {
            cursor.getInt(8) == 1 ->
                CELL_TYPE_EMPTY

            // audio
            sourceType.isAudioOrUpdate() ->
                3

            // file share
            MessageHeader.CONTENT_TYPES.FILE_SHARE == sourceType ||
                MessageHeader.CONTENT_TYPES.FILE_SHARE == destType ->
                7

            // text
            MessageHeader.CONTENT_TYPES.TEXT == sourceType ->
                4

            // The content JSON from column 30 decides between gif and still image. A missing fmt
            // defaults to jpg and so yields 5, while "GIF" in any letter case yields 11.
            MessageHeader.CONTENT_TYPES.IMAGE == sourceType -> {
                val fmt = MessageHeader.getContentJsonFromString(
                    cursor.getString(30)
                ).optString("fmt", "jpg")

                // gif images use the giphy cell (11), others the image cell (5)
                if ("gif".equals(fmt, ignoreCase = true)) {
                    11
                } else {
                    5
                }
            }

            // video
            MessageHeader.CONTENT_TYPES.VIDEO == sourceType ->
                9

            else -> CELL_TYPE_EMPTY
        }
    }

    companion object {
        /**
         * Has no dedicated holder in TimelineRowAdapter, so it falls to the base holder and
         * bindUnknownType, which collapses the cell.
         */
        const val CELL_TYPE_EMPTY = 12
    }
}
