package com.norvibex.lanvodex.ConversationDetailList

import android.content.ContentValues
import android.database.Cursor

import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.System.ChangeSignalFlow

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Broker-backed [ImageFlipperRepository] for the image flipper screen.
 *
 * Images are read from the thread's image cursor on the [io] dispatcher; hidden
 * messages arrive as Broker messages filtered to the given thread.
 */
class BrokerImageFlipperRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val keys: ImageFlipperBrokerKeys = ImageFlipperBrokerKeys(),
    private val queryImages: (String) -> Cursor? = { threadId ->
        MessageController.getInstance().getAllImagesForThreadId(threadId)
    },
) : ImageFlipperRepository {

    // Reads every image row of the thread, skipping rows whose column 8 is 1.
    override suspend fun images(threadId: String): List<FlipperImage> = withContext(io) {
        val result = ArrayList<FlipperImage>()
        val cursor = queryImages(threadId)
        try {
            // A null cursor makes this condition false, so the loop is skipped and an empty list
            // is returned; rows are added in cursor order.
            while (cursor?.moveToNext() == true) {
                if (cursor.getInt(8) == 1) continue
                val messageId = cursor.getString(1)
                val sentFrom = cursor.getString(4)
                // The string from column 30 goes through MessageHeader parsing before it is stored
                // with the image.
                val json = MessageHeader.getContentJsonFromString(cursor.getString(30))
                result.add(FlipperImage(messageId, sentFrom, json))
            }
        } finally {
            // Runs even when reading or parsing a row throws, so the cursor is closed on every
            // exit path.
            cursor?.close()
        }
        result
    }

    // Forwards the "message_id" of each ContentValues payload for this thread.
    override fun hiddenMessages(threadId: String): Flow<String> =
        ChangeSignalFlow.brokerMessages(keys.hidden, threadId, true)
            .mapNotNull { (it as? ContentValues)?.getAsString("message_id") }
}
