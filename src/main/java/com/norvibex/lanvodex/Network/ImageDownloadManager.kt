/*
 * Prefetches image messages through the image cache and records each request's status in the
 * image_prefetch_status table so requests can be replayed later. prefetchMessage starts a load at
 * once, or while paused parks the header in a pending queue that resumePrefetch later drains. A
 * per-request listener removes the id from the in-flight set when its load ends. On success it
 * deletes the row; on failure it marks the row failed and requeues the header. preloadForPrefetch
 * replays stored rows through prefetchMessage, and shutdown pauses, empties both queues and issues
 * a delete on the status table.
 */
package com.norvibex.lanvodex.Network

import android.content.ContentValues

import androidx.compose.runtime.internal.StabilityInferred

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.norvibex.lanvodex.DB.Batcher
import com.norvibex.lanvodex.DB.RVDB
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.MessageControl.MessageHeader
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.UtilsTrace

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

@StabilityInferred(parameters = 0)
class ImageDownloadManager private constructor() : DownloadManagerInterface {

    companion object {
        @Volatile
        private var instance: ImageDownloadManager? = null
        private var logger: RVLog = RVLog("ImageDownloadManager")

        /**
         * The volatile field and the second null check inside the lock mean that threads racing on
         * the first call still create only one instance.
         */
        fun getInstance() : ImageDownloadManager? {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ImageDownloadManager()
                    }
                }
            }
            return instance
        }
    }

    private val downloadingStatusPending = "pending"
    private val downloadingStatusFailed = "failed"
    /**
     * When true, new requests start loading immediately; pausePrefetching and shutdown set it
     * false, which sends new requests to pendingPrefetchMessages instead.
     */
    private val allowedToRun = AtomicBoolean(true)
    /**
     * Holds the ids of loads in flight; getNumDownloading reports its size, and the cap in
     * canPrefetchMessage is checked against it.
     */
    private val prefetchedMessages = ConcurrentLinkedQueue<String>()
    /**
     * Keeps whole headers rather than ids so that dispatchPendingRequests can check them again
     * before starting them.
     */
    private val pendingPrefetchMessages = ConcurrentLinkedQueue<MessageHeader>()
    private val maxAllowedImagePrefetchMessages = 1024

    // 24 hours
    private val maxHistoricalPrefetchTime = 86400.0

    /**
     * Times are compared in seconds: at a clock of 1,000,000 s the cutoff is 913,600, so a header
     * stamped 913,599 is rejected. Ids already in flight are refused, and no new id is accepted
     * once 1024 are tracked.
     */
    private fun canPrefetchMessage(
        header: MessageHeader
    ) = isPrefetchEnabled()
            && header.type == MessageHeader.CONTENT_TYPES.IMAGE
            && header.timestamp >= (System.currentTimeMillis()/1000.0) - maxHistoricalPrefetchTime
            && !prefetchedMessages.contains(header.messageId)
            && !prefetchedMessages.contains(header.messageId)
            && prefetchedMessages.size <  maxAllowedImagePrefetchMessages

    /**
     * If preferences is null, the comparison becomes null == true, so prefetch counts as disabled.
     */
    private fun isPrefetchEnabled () =
        LanvodexApplication.getInstance().preferences
                ?.readBoolean("prefetch_enabled", true) == true

    /**
     * This is an upsert keyed on message_id, so later calls for the same message overwrite its
     * status rather than adding rows.
     */
    private fun persistRequest(header: MessageHeader, status: String) {
        val cv = ContentValues().apply {
            put("message_id", header.messageId)
            put("download_status", status)
        }
        RVDB.getInstance().insertOrUpdateTable("image_prefetch_status", cv, "message_id = ?",
                arrayOf(header.messageId),  DBCallback("persistRequest"))
    }

    /**
     * The pending row is written in both branches, so a request parked while paused is still on
     * disk for preloadForPrefetch to replay.
     */
    override fun prefetchMessage(header: MessageHeader?) {
        val cache = ImageCache.getInstance()
        if (cache != null && header != null && canPrefetchMessage(header)) {
            if (allowedToRun.get()) {
                prefetchedMessages.add(header.messageId)
                cache.prefetchImage(header.messageId, ImageDownloaderRequestListener<Any>(header))
            } else {
                pendingPrefetchMessages.add(header)
            }
            persistRequest(header, downloadingStatusPending)
        } else {
            logger.info("Failed to prefetch image ${cache != null}, ${header != null}, prefetchedMessages=${prefetchedMessages.size}, pendingPrefetchMessages=${pendingPrefetchMessages.size}, isPrefetchEnabled=${isPrefetchEnabled()}, Allowed=\$${allowedToRun.get()}")
        }
    }

    /**
     * A header is dropped without retry when the cache is missing or canPrefetchMessage rejects
     * it, for example because it is now too old or the cap is reached. Its status row stays in the
     * table.
     */
    private fun dispatchPendingRequests() {
        pendingPrefetchMessages.forEach { messageHeader ->
            val imageCache = ImageCache.getInstance()
            if (imageCache != null) {
                if (canPrefetchMessage(messageHeader)) {
                    prefetchedMessages.add(messageHeader.messageId)
                    imageCache.prefetchImage(messageHeader.messageId, ImageDownloaderRequestListener<Any>(messageHeader))
                }
            }
            // Removing just either we process queue or move to prefetched one
            pendingPrefetchMessages.remove(messageHeader)
        }
    }

    override fun addLongPollMessageId(messageId: String?) {
        logger.error("Operation not supported")
    }

    override fun injectLongPollRequest(
        request: SessionManagerRequest?,
        header: MessageHeader?
    ): DownloadStatus {
        TODO("Not yet implemented")
    }

    /**
     * Counts only loads in flight, not headers waiting in the pending queue.
     */
    override fun getNumDownloading(): Int {
        return prefetchedMessages.size
    }

    /**
     * Each stored row goes through prefetchMessage, which rewrites the row as pending. Any
     * exception is logged and reported instead of being thrown to the caller.
     */
    override fun preloadForPrefetch() {
        try {
            if (isPrefetchEnabled()) {
                val cursor = RVDB.getInstance().query("SELECT * FROM image_prefetch_status")
                cursor?.use { c -> c.run {
                    if (!moveToFirst()) {
                        logger.info("Empty cursor")
                        return@run
                    }
                    do {
                        // Column 0 of SELECT * is read as the message id, so this depends on
                        // message_id being the table's first column.
                        val messageId = cursor.getString(0)
                        if (messageId?.isNotEmpty() == true) {
                            val messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId)
                            if (messageHeader != null) {
                                prefetchMessage(messageHeader)
                            } else {
                                logger.error("null message header for $messageId")
                            }
                        }
                    } while (moveToNext())
                } }
            } else {
                logger.info("Prefetch is disabled")
            }
        } catch (e: Exception) {
            logger.error(UtilsTrace.printStackTrace(e))
            ErrorReporter.report(e)
        }
    }

    /**
     * The flag is set before draining so that prefetchMessage calls made during the drain start
     * directly instead of joining the queue.
     */
    override fun resumePrefetch() {
        allowedToRun.set(true)
        dispatchPendingRequests()
    }

    /**
     * Only new requests are affected; loads already started keep running, and their listeners
     * still fire.
     */
    override fun pausePrefetching() {
        allowedToRun.set(false)
    }

    /**
     * After this, the flag stays false, so later prefetchMessage calls are queued until
     * resumePrefetch is called.
     */
    fun shutdown() {
        allowedToRun.set(false)
        prefetchedMessages.clear()
        pendingPrefetchMessages.clear()
        RVDB.getInstance().deleteFromTable("image_prefetch_status", "", DBCallback("shutdown"))
    }

    override fun rescanForStuckIncompleteAudio() {
        // Nothing to do
    }

    /**
     * Both callbacks return true, which in Glide marks the event as handled, so the target is not
     * notified.
     */
    private inner class ImageDownloaderRequestListener<T>(
        val messageHeader: MessageHeader
    ) : RequestListener<T> {

        override fun onLoadFailed(
            e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean
        ): Boolean {
            logger.error("load failed ${messageHeader.messageId}, exception=${e?.message}, " +
                    " isFirstResource=$isFirstResource, stacktrace=${UtilsTrace.printStackTrace(e)}")
            // With the id gone from the in-flight set, the requeued header passes
            // canPrefetchMessage again when resumePrefetch drains the queue.
            prefetchedMessages.remove(messageHeader.messageId)
            pendingPrefetchMessages.add(messageHeader)
            persistRequest(messageHeader, downloadingStatusFailed)
            return true
        }

        override fun onResourceReady(
            resource: T & Any, model: Any, target: Target<T>?,
            dataSource: DataSource, isFirstResource: Boolean
        ): Boolean {
            // The header is also taken off the pending queue, in case an earlier failure of the
            // same message requeued it.
            prefetchedMessages.remove(messageHeader.messageId)
            pendingPrefetchMessages.remove(messageHeader)
            // Quotes in the id are doubled so the where clause stays a single literal
            RVDB.getInstance().deleteFromTable("image_prefetch_status", "message_id = '${messageHeader.messageId?.replace("'", "''")}'",  DBCallback("onResourceReady"))
            return true
        }
    }

    private inner class DBCallback(val identifier: String) : Batcher.DBCompletion {
        override fun run(result: Long, value: Int) {
        }

        override fun exception(result: Long, msg: String?) {
        }
    }

}
