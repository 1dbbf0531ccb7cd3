/*
 * Stores a profile JSON object as the "profile" row of the misc table. It turns the database's
 * completion callback into a suspending call that returns on success or throws on failure.
 */
package com.norvibex.lanvodex.Profile

import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Writes the profile JSON into the "profile" row of the misc table,
 * suspending until the database write completes.
 */
private suspend fun persistProfileDocToRvdb(profile: JSONObject) =
    kotlinx.coroutines.suspendCancellableCoroutine<Unit> { cont ->
        val vals = android.content.ContentValues().apply {
            // This name value matches the "name = ?" selection and its argument below, so the
            // written row and the lookup use the same key.
            put("name", "profile")
            put("json", profile.toString())
        }
        com.norvibex.lanvodex.DB.RVDB.getInstance().insertOrUpdateTable(
            "misc",
            vals,
            "name = ?",
            arrayOf("profile"),
            object : com.norvibex.lanvodex.DB.Batcher.DBCompletion {
                override fun run(rowId: Long, executedOperation: Int) {
                    // The isActive guard skips resuming a coroutine that is already cancelled or
                    // resumed, because a second resume would throw.
                    if (cont.isActive) cont.resume(Unit)
                }
                override fun exception(rowId: Long, error: String) {
                    if (cont.isActive) {
                        // The database error text is wrapped so the caller gets it as an
                        // IllegalStateException thrown from this suspending call.
                        cont.resumeWithException(
                            IllegalStateException("profile persist failed: $error"),
                        )
                    }
                }
            },
        )
    }
