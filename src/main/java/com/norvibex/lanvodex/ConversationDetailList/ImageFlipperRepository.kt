package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.flow.Flow

/**
 * Data-layer port for the image flipper.
 */
interface ImageFlipperRepository {
    /** Images for [threadId]. */
    suspend fun images(threadId: String): List<FlipperImage>

    /** Hidden-message updates for [threadId]. */
    fun hiddenMessages(threadId: String): Flow<String>
}
