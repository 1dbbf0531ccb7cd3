/*
 * A singleton that tracks a transcription status string for each message, backed by the
 * message_transcription_status table and a process-wide ConcurrentHashMap cache from message id to
 * status. Creating it schedules a background job that loads the whole table into the cache, so the
 * cache can be empty just after getInstance. Writes set the cache first, then upsert the row with
 * the current time and reload the table into the cache. Reads try the cache and fall back to the
 * single row, caching what they find. Timeouts compare a row's last_attempted_ts against 60
 * seconds.
 */
package com.norvibex.lanvodex.transcription

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils

import androidx.annotation.WorkerThread

import com.norvibex.lanvodex.DB.RVDB
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog

import java.util.concurrent.ConcurrentHashMap

import kotlin.io.use
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration

class MessageTranscriptionStatusMgr private constructor() :
    MessageTranscriptionStatusMgrInterface {

    private var logger: RVLog = RVLog("MessageTranscriptionStatusMgr")

    @OptIn(ExperimentalTime::class)
    private val requestTimeoutMillisecondsRelease: Duration = 60.toDuration(DurationUnit.SECONDS)
    @OptIn(ExperimentalTime::class)
    private val requestTimeoutMillisStage: Duration = 1.toDuration(DurationUnit.MILLISECONDS)

    init {
        LanvodexApplication.getInstance().submitGeneralBackgroundJob{
            populateCache()
        }
    }
    /**
     * Adds or overwrites a cache entry for each row but never removes entries missing from the
     * table. An exception partway through is reported, and the remaining rows are skipped.
     */
    @SuppressLint("Range")
    @WorkerThread
    @Synchronized
    private fun populateCache() {
        val cursor = RVDB.getInstance().query("SELECT * FROM message_transcription_status")
        cursor.use {  cursor ->
            try {
                while (cursor.moveToNext()) {
                    val messageID = cursor.getString(cursor.getColumnIndexOrThrow("message_id"))
                    val status = cursor.getString(cursor.getColumnIndexOrThrow("status"))
                    Companion.cache[messageID] = status
                }
            }
            catch (ex: Exception) {
                ErrorReporter.report(ex)
            }
        }
    }

    @WorkerThread
    private fun clearTable() {
        RVDB.getInstance().deleteFromTableSync("message_transcription_status", null, null)
    }

    @WorkerThread
    private fun updateStatusInTable(messageId: String, status: String, threadId: String) {
        val db = RVDB.getInstance()
        val valuesObj = ContentValues()
        valuesObj.put("status", status)
        valuesObj.put("thread_id", threadId)
        valuesObj.put("message_id", messageId)
        valuesObj.put("last_attempted_ts", System.currentTimeMillis())
        // When the update touches zero rows, no row exists for this message yet, so one is
        // inserted. The timestamp is set on each call, which restarts the timeout window.
        val rowsAffected = db.insertOrUpdateTableSync("message_transcription_status", valuesObj, "message_id = ?", arrayOf(messageId))
        if(rowsAffected == 0) {
            db.insertIntoTableSync("message_transcription_status", valuesObj)
        }
        populateCache()
    }

    @WorkerThread
    private fun deleteStatusFromTable(messageId: String) {
        RVDB.getInstance().deleteFromTableSync("message_transcription_status", "message_id = ?", arrayOf(messageId))
    }

    /**
     * The id is escaped with sqlEscapeString before it goes into the query. Only the first
     * matching row is read, and the method returns null when there is no row or an error occurs.
     */
    @SuppressLint("Range")
    @WorkerThread
    private fun getMessageStatusRow(messageId: String): MessageStatus? {
        val cursor = RVDB.getInstance().query("SELECT * FROM message_transcription_status WHERE message_id = ${DatabaseUtils.sqlEscapeString(messageId)}")
        cursor.use {  cursor ->
            try {
                if(cursor.moveToFirst()) {
                    val messageID = cursor.getString(cursor.getColumnIndex("message_id"))
                    val threadID = cursor.getString(cursor.getColumnIndex("thread_id"))
                    val status = cursor.getString(cursor.getColumnIndex("status"))
                    val lastAttemptTS = cursor.getLong(cursor.getColumnIndex("last_attempted_ts"))
                    return MessageStatus(messageID, threadID, status, lastAttemptTS)
                }
            }
            catch (ex: Exception) {
                ErrorReporter.report(ex)
            }
        }
        return null
    }
    override fun addOrUpdateStatus(threadId: String, messageId: String, status: String) {
        // The cache is set before the table write, so it holds the new status even if the write
        // fails.
        cache[messageId] = status
        try {
            updateStatusInTable(messageId, status, threadId)
        }
        catch (ex: Exception) {
            reportAndLog(ex)
        }
    }

    @WorkerThread
    override fun hasRequestTimedOut(messageId: String): Boolean {
        val statusObj = getMessageStatusRow(messageId)
        if(statusObj != null) {
            val lastAttemptTS = statusObj.lastAttemptTs
            val currentTS = System.currentTimeMillis()
            // Example: a last attempt at 1000 and a current time of 62000 give 61000 > 60000, so
            // the request has timed out. A gap of exactly 60000 has not. A missing row always
            // yields false.
            if(currentTS - lastAttemptTS > requestTimeoutMillisecondsRelease.inWholeMilliseconds) {
                return true
            }
        }
        return false;
    }

    @WorkerThread
    override fun getStatus(messageId: String): String? {
        var status = cache[messageId]
        if(status == null) {
            try {
                val statusObj = getMessageStatusRow(messageId)
                if(statusObj != null) {
                    cache[messageId] = statusObj.status
                    return statusObj.status
                }
            }
            catch (ex: Exception) {
                ErrorReporter.report(ex)
            }
        }
        return status
    }

    @Synchronized
    override fun removeStatus(messageId: String) {
        // The cache entry is removed even if the row delete then fails.
        cache.remove(messageId)
        try{
            deleteStatusFromTable(messageId)
        }
        catch (ex: Exception) {
            reportAndLog(ex)
        }

    }

    override fun trimMemory() {
        // Only memory is cleared; getStatus later reloads entries from the table one by one.
        cache.clear()
    }

    @Synchronized
    override fun destroy() {
        cache.clear()
        try{
            clearTable()
        }
        catch (ex: Exception) {
            reportAndLog(ex)
        }
    }

    private fun reportAndLog(e: Throwable) {
        ErrorReporter.report(e)
    }

    companion object {
        const val status_initiated = "initiated"
        const val status_unknown = "unknown"
        const val status_failed = "failed"
        const val status_completed = "completed"
        /**
         * Shared through the companion and written from several threads, which is why it is a
         * ConcurrentHashMap.
         */
        private val cache: ConcurrentHashMap<String, String> = ConcurrentHashMap()

        @get:JvmName("lazyInstance")
        private val instance: MessageTranscriptionStatusMgr by lazy {
            MessageTranscriptionStatusMgr()
        }

        fun getInstance(): MessageTranscriptionStatusMgr {
            return instance
        }

    }
}
