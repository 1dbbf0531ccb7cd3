/*
 * Tracks the summarization status of each message in a shared in-memory map backed by the
 * message_subscription_status table. A single lazily created instance schedules a background load
 * of the table into the map. Writes update the map first and then the table, and each table write
 * reloads the map. Status reads try the map before the table, while the timeout check always reads
 * the row's last_attempted_ts. Methods marked WorkerThread do database I/O synchronously.
 */
package com.norvibex.lanvodex.summarization

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.DatabaseUtils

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

/***
 * Keeps track of in flight summarization requests per message, in memory and in the database.
 */
class MessageSummarizationStatusMgr private constructor() :
    MessageSummarizationStatusMgrInterface {


    private var logger = RVLog(MessageSummarizationStatusMgr::class.java.simpleName)

    companion object {

        const val status_unknown = "unknown"
        const val status_initiated = "initiated"
        const val status_completed = "completed"
        const val status_failed = "failed"

        /**  message_id to summarization status mapping
         * helps in knowing if a particular message id request is pending, completed, or failed
         */
        private val cache = ConcurrentHashMap<String, String>()

        val instance: MessageSummarizationStatusMgr by lazy { MessageSummarizationStatusMgr() }
    }

    /**
     * Used by hasRequestTimedOut as 60000 ms.
     */
    private val requestTimeoutMillisecondsRelease: Duration = 60.toDuration(DurationUnit.SECONDS)
    private val requestTimeoutMillisStage: Duration = 10.toDuration(DurationUnit.MILLISECONDS)

    /**
     * Until this job finishes, getStatus misses fall back to a per-message database read.
     */
    init {
        LanvodexApplication.getInstance().submitGeneralBackgroundJob { this@MessageSummarizationStatusMgr.populateCache() }
    }


    /**
     * Only adds or overwrites entries, so ids no longer in the table stay cached. An exception
     * mid-scan keeps the rows already copied.
     */
    @SuppressLint("Range")
    @WorkerThread
    private fun populateCache() {
        val cursor = com.norvibex.lanvodex.DB.RVDB.getInstance().query("SELECT * FROM message_subscription_status")

        cursor.use {
            try {
                while (cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
                    val status = cursor.getString(cursor.getColumnIndexOrThrow("status"))
                    cache.put(id, status)
                }
            } catch (e: Exception) {
                Utils.handleException(logger, e)
            }
        }
    }

    @WorkerThread
    private fun clearTable() {
        RVDB.getInstance().deleteFromTableSync("message_subscription_status", null, null)
    }

    /**
     * Updates the row keyed on message_id and inserts only when no row was updated. Every write
     * resets last_attempted_ts, so any status change restarts the timeout window.
     */
    @WorkerThread
    private fun updateStatusInTable(messageId: String, status: String, threadId: String) {
        val rvdb = RVDB.getInstance()
        val cv = ContentValues()
        cv.put("status", status)
        cv.put("thread_id", threadId)
        cv.put("message_id", messageId)
        cv.put("last_attempted_ts", System.currentTimeMillis())

        val updatedRows = rvdb.insertOrUpdateTableSync(
            "message_subscription_status",
            cv,
            "message_id = ?",
            arrayOf(messageId)
        )

        if (updatedRows == 0) {
            rvdb.insertIntoTableSync("message_subscription_status", cv)
        }

        populateCache()
    }

    @WorkerThread
    private fun deleteStatusFromTable(messageId: String) {
        RVDB.getInstance().deleteFromTableSync(
            "message_subscription_status",
            "message_id = ?",
            arrayOf(messageId)
        )
    }

    @SuppressLint("Range")
    @WorkerThread
    private fun getMessageStatusRow(messageId: String): SummarizationStatus? {
        // sqlEscapeString quotes the id and escapes embedded quotes. Only the first matching row
        // is read.
        val query =
            "SELECT * FROM message_subscription_status WHERE message_id = " + DatabaseUtils.sqlEscapeString(messageId)

        RVDB.getInstance().query(query).use { cursor ->
            try {
                if (cursor.moveToFirst()) {
                    val message_id = cursor.getString(cursor.getColumnIndex("message_id"))
                    val thread_id = cursor.getString(cursor.getColumnIndex("thread_id"))
                    val status = cursor.getString(cursor.getColumnIndex("status"))
                    val last_attempted_ts =
                        cursor.getLong(cursor.getColumnIndex("last_attempted_ts"))

                    return SummarizationStatus(message_id, thread_id, status, last_attempted_ts)
                }
            } catch (e: java.lang.Exception) {
                Utils.handleException(logger, e)
            }
        }
        return null
    }

    /**
     * Because the map is written first, getStatus sees the new status even if the database write
     * throws; that failure is only reported.
     */
    override fun addOrUpdateStatus(threadId: String, messageId: String, status: String) {
        cache.put(messageId, status)
        try {
            updateStatusInTable(messageId, status, threadId)
        } catch (e: Exception) {
            reportAndLog(e)
        }
    }

    @WorkerThread
    override fun hasRequestTimedOut(messageId: String): Boolean {
        // No row means not timed out. Example: last attempt at 1000 and now 61001 gives 60001,
        // which exceeds 60000, so timed out.
        return getMessageStatusRow(messageId)?.let {
            return System.currentTimeMillis() - it.lastAttemptTs > requestTimeoutMillisecondsRelease.inWholeMilliseconds
        } ?: false
    }

    /**
     * On a miss, the row's status is cached and returned. A database error is reported and yields
     * null, the same as an unknown message.
     */
    @WorkerThread
    override fun getStatus(messageId: String): String? {
        var status = cache.get(messageId)
        if (status == null) {
            try {
                status = getMessageStatusRow(messageId)?.let {
                    cache.put(messageId, it.status)
                    return it.status
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        return status
    }

    override fun removeStatus(messageId: String) {

        cache.remove(messageId)

        try {
            deleteStatusFromTable(messageId)
        } catch (e: Exception) {
            reportAndLog(e)
        }
    }

    /**
     * Rows stay in the table, so getStatus refills entries on demand.
     */
    override fun trimMemory() {
        cache.clear()
    }

    /**
     * Also empties the table, dropping every status and timestamp.
     */
    override fun destroy() {
        cache.clear()

        try {
            clearTable()
        } catch (e: Exception) {
            reportAndLog(e)
        }
    }

    private fun reportAndLog(e: Throwable) {
        ErrorReporter.report(e)
    }
}
