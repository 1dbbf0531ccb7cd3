package com.norvibex.lanvodex.Utils.feedback

import android.content.ContentValues
import com.norvibex.lanvodex.DB.RVDB
import com.norvibex.lanvodex.Utils.RVLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FeedbackCacheManager private constructor() {
    private val db: RVDB = RVDB.getInstance()
    private val logger = RVLog("FeedbackCacheManager")
    /**
     * Serializes every read and write of feedback_cache through this instance. Mutex is not
     * reentrant, so code inside a locked block must not call another method that locks it.
     */
    private val mutex = Mutex()
    
    companion object {
        @Volatile
        private var instance: FeedbackCacheManager? = null
        
        // Double-checked locking: the @Volatile read skips the lock once the instance is set, and
        // the recheck inside synchronized ensures racing threads build only one instance.
        fun getInstance(): FeedbackCacheManager {
            return instance ?: synchronized(this) {
                instance ?: FeedbackCacheManager().also { instance = it }
            }
        }
    }
    
    /**
     * Save feedback for a specific message
     * @param threadId The thread ID containing the message
     * @param messageId The message ID to save feedback for  
     * @param featureName The feature name
     * @param feedbackSubmitted Whether feedback was submitted
     * @param feedbackPayload The actual feedback payload
     */
    suspend fun saveFeedback(
        threadId: String?,
        messageId: String?,
        featureName: String?,
        feedbackSubmitted: Boolean,
        feedbackPayload: String?
    ) {
        withContext(Dispatchers.IO) {
            // A null or empty key part turns the save into a silent no-op, so nothing is written
            // or logged.
            if (threadId.isNullOrEmpty()) {
                return@withContext
            }
            if (messageId.isNullOrEmpty()) {
                return@withContext
            }
            if (featureName.isNullOrEmpty()) {
                return@withContext
            }
            
            mutex.withLock {
                val values = ContentValues().apply {
                    put("thread_id", threadId)
                    put("message_id", messageId)
                    put("feature_name", featureName)
                    // Each save stamps the current wall-clock time in milliseconds.
                    put("timestamp", System.currentTimeMillis())
                    // Stored as 1 or 0. getFeedbackStatus treats only 1 as submitted.
                    put("feedback_submitted", if (feedbackSubmitted) 1 else 0)
                    put("feedback_payload", feedbackPayload)
                }
                
                // Use composite key to ensure uniqueness
                val whereClause = "thread_id=? AND message_id=? AND feature_name=?"
                // All three parts must match, so one message can hold a separate row per feature
                // name.
                val whereArgs = arrayOf(threadId, messageId, featureName)
                
                db.insertOrUpdateTable(
                    "feedback_cache",
                    values,
                    whereClause,
                    whereArgs
                )
            }
        }
    }
    
    /**
     * Get feedback status for a specific message
     * @param threadId The thread ID containing the message
     * @param messageId The message ID to check feedback for
     * @param featureName The feature name
     * @return FeedbackStatus containing submission status and payload
     */
    suspend fun getFeedbackStatus(
        threadId: String?,
        messageId: String?,
        featureName: String?
    ): FeedbackStatus {
        return withContext(Dispatchers.IO) {
            // A null or empty key part reads as not submitted with no payload, the same result as
            // a missing row.
            if (threadId.isNullOrEmpty()) {
                return@withContext FeedbackStatus(false, null)
            }
            if (messageId.isNullOrEmpty()) {
                return@withContext FeedbackStatus(false, null)
            }
            if (featureName.isNullOrEmpty()) {
                return@withContext FeedbackStatus(false, null)
            }
            
            mutex.withLock {
                val projection = arrayOf(
                    "feedback_submitted",
                    "feedback_payload"
                )
                
                // Use composite key to find specific feedback
                val selection = "thread_id=? AND message_id=? AND feature_name=?"
                val selectionArgs = arrayOf(threadId, messageId, featureName)
                
                db.getSQLiteDb().query(
                    "feedback_cache",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
                ).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        // Only the first matching row is read. Returning from inside use still
                        // closes the cursor.
                        val feedbackSubmitted = cursor.getInt(0) == 1
                        val feedbackPayload = cursor.getString(1)
                        return@withContext FeedbackStatus(feedbackSubmitted, feedbackPayload)
                    }
                }
                
                // No feedback found for this message
                return@withContext FeedbackStatus(false, null)
            }
        }
    }
    
    /**
     * Clear all feedback data
     */
    private suspend fun clearAllFeedback() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                db.deleteFromTable(
                    "feedback_cache",
                    ""
                )
            }
        }
    }
    
    /**
     * Clear all feedback data (blocking version)
     */
    @JvmName("clearAllFeedbackBlocking")
    fun clearAllFeedbackBlocking() = runBlocking(Dispatchers.IO) {
        // runBlocking holds the calling thread until the delete finishes.
        clearAllFeedback()
    }
    
    /**
     * Clear feedback for a specific message
     * @param threadId The thread ID containing the message
     * @param messageId The message ID to clear feedback for
     * @param featureName The feature name
     */
    private suspend fun clearFeedback(
        threadId: String?,
        messageId: String?,
        featureName: String?
    ) {
        withContext(Dispatchers.IO) {
            if (threadId.isNullOrEmpty()) {
                return@withContext
            }
            if (messageId.isNullOrEmpty()) {
                return@withContext
            }
            if (featureName.isNullOrEmpty()) {
                return@withContext
            }
            
            mutex.withLock {
                val whereClause = "thread_id=? AND message_id=? AND feature_name=?"
                val whereArgs = arrayOf(threadId, messageId, featureName)
                
                db.deleteFromTableSync(
                    "feedback_cache",
                    whereClause,
                    whereArgs
                )
            }
        }
    }
    
    /**
     * Clear feedback for a specific message (blocking version)
     */
    @JvmName("clearFeedbackBlocking")
    fun clearFeedbackBlocking(
        threadId: String?,
        messageId: String?,
        featureName: String?
    ) = runBlocking(Dispatchers.IO) {
        // Blocks the caller until the delete finishes. Calling this from code that already holds
        // the mutex would hang, because the lock is not reentrant.
        clearFeedback(threadId, messageId, featureName)
    }
    
    /**
     * Data class to hold feedback status information
     */
    data class FeedbackStatus(
        val isSubmitted: Boolean,
        val payload: String?
    )
}
