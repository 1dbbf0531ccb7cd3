/*
 * Persists a profile JSON document by inserting or updating the misc table row named profile. The
 * call suspends until the database completion callback reports success or failure, which it
 * returns as a Boolean.
 */
@file:JvmName("YourProfileRepositoryKt")

package com.norvibex.lanvodex.Profile

import android.content.ContentValues
import com.norvibex.lanvodex.DB.Batcher
import com.norvibex.lanvodex.DB.RVDB
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONObject

/** Writes the profile JSON document into the `profile` row of the `misc` table. */
private suspend fun persistProfileDocToRvdb(doc: JSONObject): Boolean =
    suspendCancellableCoroutine { cont ->
        val values = ContentValues().apply {
            put("name", "profile")
            put("json", doc.toString())
        }
        RVDB.getInstance().insertOrUpdateTable(
            "misc",
            values,
            "name = ?",
            arrayOf("profile"),
            object : Batcher.DBCompletion {
                override fun run(rowId: Long, executedOperation: Int) {
                    // The isActive check avoids resuming a continuation that was cancelled or
                    // already resumed.
                    if (cont.isActive) cont.resume(true)
                }
                override fun exception(rowId: Long, error: String) {
                    // Database errors become false instead of an exception, so callers only ever
                    // see the Boolean.
                    if (cont.isActive) cont.resume(false)
                }
            }
        )
    }
