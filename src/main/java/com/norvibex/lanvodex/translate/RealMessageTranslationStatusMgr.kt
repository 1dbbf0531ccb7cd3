/*
 * Keeps each message's translation status in a database table, with an in-memory map in front of
 * it, as one lazily created instance. Writes go to the map first, then to the table with the
 * current time, after which the whole table is reloaded into the map. Reads check the map and fall
 * back to the table. The stored time of the last attempt is what hasRequestTimedOut measures
 * against. Database work runs on the caller's thread, except the first fill of the map, which is
 * queued as a background job when the instance is built.
 */
package com.norvibex.lanvodex.translate

import android.annotation.SuppressLint
import android.content.ContentValues
import androidx.annotation.WorkerThread
import com.norvibex.lanvodex.DB.RVDB
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class RealMessageTranslationStatusMgr private constructor() : MessageTranslationStatusMgr {

    private var logger = RVLog("MessageTranslationStatusMgr")


    companion object {
        const val status_completed = "completed"
        const val status_failed = "failed"
        const val status_initiated = "initiated"
        const val status_unknown = "unknown"

        // Lives in the companion object, so there is one map per process. It is also the lock that
        // keeps bulk reloads, removals and clearing from interleaving.
        private val cache : ConcurrentHashMap<String, String> = ConcurrentHashMap<String, String>()

        @JvmStatic
        val instance : MessageTranslationStatusMgr by lazy {
            RealMessageTranslationStatusMgr()
        }
    }

    /**
     * hasRequestTimedOut compares elapsed time against the 60,000 ms value.
     */
    private val requestTimeoutMillisecondsRelease: Duration
    private val requestTimeoutMillisStage: Duration

    init {
        // The map starts empty and is filled on a background thread, so getStatus calls made
        // before that finishes fall back to a per-message table query.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(this::populateCache)
        requestTimeoutMillisecondsRelease = 60000.toDuration(DurationUnit.MILLISECONDS)
        requestTimeoutMillisStage = 30000.toDuration(DurationUnit.MILLISECONDS)
    }

    @SuppressLint("Range")
    @WorkerThread
    private fun populateCache() {
        // Copies every row into the map without clearing it first, so entries missing from the
        // table stay in memory. A failure part way through keeps the rows already copied.
        synchronized(cache) {
            RVDB.getInstance().query("SELECT * FROM message_translation_status").use { cursor ->
                try {
                    while (cursor.moveToNext()) {
                        val messageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
                        val status = cursor.getString(cursor.getColumnIndexOrThrow("status"))
                        cache[messageId] = status
                    }
                } catch (ex: Exception) {
                    Utils.handleException(logger, ex)
                }
            }
        }
    }

    @WorkerThread
    private fun clearTable() {
        val db = RVDB.getInstance()
        db.deleteFromTableSync("message_translation_status", null, null)
    }

    @WorkerThread
    private fun updateStatusInTable(messageId: String, status: String, threadId: String) {
        val db = RVDB.getInstance()
        val cv = ContentValues()
        cv.put("status", status)
        cv.put("thread_id", threadId)
        cv.put("message_id", messageId)
        cv.put("last_attempted_ts", System.currentTimeMillis())
        // Updates the row for this message and inserts one only when no row matched, so repeated
        // updates reuse the same row.
        val updatedRows = db.insertOrUpdateTableSync(
            "message_translation_status",
            cv,
            "message_id = ?",
            arrayOf(messageId)
        )
        if (updatedRows == 0) {
            db.insertIntoTableSync("message_translation_status", cv)
        }

        // Reloads the full table into the map after every write, while holding the map's lock.
        populateCache()
    }


    @WorkerThread
    private fun deleteStatusFromTable(messageId: String) {
        val db = RVDB.getInstance()
        db.deleteFromTableSync(
            "message_translation_status",
            "message_id = ?",
            arrayOf(messageId)
        )
    }

    @SuppressLint("Range")
    @WorkerThread
    private fun getMessageStatusRow(messageId: String): TranslationStatus? {
        val db = RVDB.getInstance()
        // Returns the first matching row as a TranslationStatus, or null when there is no row or
        // the read throws.
        db.query(
            "SELECT * FROM message_translation_status" +
                    " WHERE message_id = ?",
            messageId
        ).use { cursor ->
            try {
                if (cursor.moveToFirst()) {
                    var messageId = cursor.getString(cursor.getColumnIndex("message_id"))
                    var threadId = cursor.getString(cursor.getColumnIndex("thread_id"))
                    var status = cursor.getString(cursor.getColumnIndex("status"))
                    var ts = cursor.getLong(cursor.getColumnIndex("last_attempted_ts"))
                    return TranslationStatus(messageId, threadId, status, ts)
                }
            } catch (ex: Exception) {
                Utils.handleException(logger, ex)
            }
        }
        return null
    }

    /**
     *  Add or update status of request to DB and cache
     */
    override fun addOrUpdateStatus(threadId: String, messageId: String, status: String) {
        // The map is written before the table, so the new status is visible to getStatus even if
        // the database write throws; that error is only reported.
        cache[messageId] = status
        try {
            updateStatusInTable(messageId, status, threadId)
        } catch (ex: Exception) {
            reportAndLog(ex)
        }
    }


    @WorkerThread
    override fun hasRequestTimedOut(messageId: String): Boolean {
        val status = getMessageStatusRow(messageId)
        if(status != null){
            // A last attempt 61,000 ms ago gives 61000 > 60000 and counts as timed out. Exactly
            // 60,000 ms does not, and a message with no row never times out.
            val delta = System.currentTimeMillis() - status.lastAttemptTs
            if( delta > requestTimeoutMillisecondsRelease.inWholeMilliseconds){
                return true
            }
        }
        return false

    }

    /** get status of request from DB or cache
     */
    @WorkerThread
    override fun getStatus(messageId: String): String? {
        // A map hit skips the database. On a miss the row's status is cached and returned, and a
        // failed query is reported and yields null.
        val result = cache[messageId]
        if (result == null) {
            try {
                val status = getMessageStatusRow(messageId)
                if (status != null) {
                    cache[messageId] = status.status
                    return status.status
                }
            } catch (ex: Exception) {
                ErrorReporter.report(ex)
            }
        }
        return result
    }

    /**
     *  Remove status of request from DB and cache
     */
    override fun removeStatus(messageId: String) {
        // Removal from map and table happens under the lock, so a concurrent reload cannot put the
        // entry back from a row not yet deleted.
        synchronized(cache) {
            cache.remove(messageId)
            try {
                deleteStatusFromTable(messageId)
            } catch (ex: Exception) {
                reportAndLog(ex)
            }
        }
    }

    override fun trimMemory() {
        // Frees only memory; rows remain in the table, and getStatus reloads them one message at a
        // time.
        cache.clear()
    }

    override fun destroy() {
        // Unlike trimMemory, this also deletes every row, so later lookups find no status at all.
        synchronized(cache) {
            cache.clear()
            try {
                clearTable()
            } catch (ex: Exception) {
                reportAndLog(ex)
            }
        }
    }

    private fun reportAndLog(ex: Throwable) {
        ErrorReporter.report(ex)
    }

}
