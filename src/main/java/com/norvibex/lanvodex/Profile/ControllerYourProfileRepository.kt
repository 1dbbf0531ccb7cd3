/*
 * Bridges suspend callers to the callback-based profile controller, network session and database.
 * Each public method moves onto the io dispatcher and wraps a callback in
 * suspendCancellableCoroutine, so the first reported outcome resumes the caller. Username requests
 * go through execute, which attaches a delegate and then sends, and each method maps success or a
 * status code to its own result type. persistProfile updates the profile, patches its username
 * into the profile document and then stores that document, by default as the profile row of the
 * misc table.
 */
package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import android.content.ContentValues
import com.norvibex.lanvodex.DB.Batcher
import com.norvibex.lanvodex.DB.RVDB

/**
 * Live [YourProfileRepository]. By default it uses [ProfilesController] for the logged-in profile,
 * [SessionManager] for the requests, and rvdb for persisting; each of these can be swapped out.
 */
class ControllerYourProfileRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val loadProfile: (String, (Profile) -> Unit) -> Unit = { userId, onReady ->
        ProfilesController.getInstance().getProfileForUserId(userId, true) { p -> onReady(p) }
    },
    private val sendRequest: (SessionManagerRequest) -> Unit = { SessionManager.getInstance().request(it) },
    private val updateProfile: (Profile) -> Unit = { ProfilesController.getInstance().updateProfile(it) },
    private val myProfileDoc: () -> JSONObject? = { ProfilesController.getInstance().myProfileDoc },
    private val persistProfileDoc: suspend (JSONObject) -> Boolean = ::persistProfileDocToRvdb,
) : YourProfileRepository {

    override suspend fun loadMyProfile(userId: String): Profile? = withContext(io) {
        // The isActive check drops a profile that arrives after the caller was cancelled, and it
        // prevents a second resume if the callback fires again.
        suspendCancellableCoroutine { cont ->
            loadProfile(userId) { profile ->
                if (cont.isActive) cont.resume(profile)
            }
        }
    }

    override suspend fun checkUsernameAvailable(username: String): UsernameCheck = withContext(io) {
        val request = SessionManagerRequest().apply {
            setEndpoint("2/cs/user_id_for_username")
            addQueryArg("Rv_session_key", "")
            addQueryArg("username", username)
        }
        val outcome = execute(request)
        // Any failure other than 404, such as a 500, becomes Error and keeps its code.
        when {
            outcome.succeeded -> UsernameCheck.Taken      // the lookup found a user → the name is taken
            outcome.code == 404 -> UsernameCheck.Available // the lookup found nothing → free
            else -> UsernameCheck.Error(outcome.code)
        }
    }

    override suspend fun setMyUsername(username: String, userId: String): SetUsernameResult = withContext(io) {
        val body = JSONObject().put("username", username).put("user_id", userId)
        val request = SessionManagerRequest().apply {
            setEndpoint("2/cs/username_for_user_id")
            addQueryArg("Rv_session_key", "")
            setPostBody(body.toString())
        }
        val outcome = execute(request)
        // Only 403 maps to Taken; any other failure code, such as 500, becomes Failed and the code
        // is discarded.
        when {
            outcome.succeeded -> SetUsernameResult.Set
            outcome.code == 403 -> SetUsernameResult.Taken
            else -> SetUsernameResult.Failed
        }
    }

    override suspend fun persistProfile(profile: Profile): Boolean = withContext(io) {
        // This runs before the document checks, so the profile is updated even when the method
        // later returns false.
        updateProfile(profile)
        // With no document, nothing is written and the result is false.
        val doc = myProfileDoc() ?: return@withContext false
        try {
            // getJSONObject throws if the document has no "profile" object, and that gives false.
            // Otherwise the returned document is changed in place before it is stored.
            doc.getJSONObject("profile").put("username", profile.profileUsername)
        } catch (_: JSONException) {
            return@withContext false
        }
        persistProfileDoc(doc)
    }

    /** Sends [request] through [sendRequest] and resumes once a delegate reports an outcome; cancellable. */
    private suspend fun execute(request: SessionManagerRequest): RequestOutcome =
        suspendCancellableCoroutine { cont ->
            request.setDelegate(object : SimpleRVNetClientDelegate() {
                // Every success status, not just 200, counts as succeeded.
                override fun didSucceedWithStatusCode(
                    request: SessionManagerRequest,
                    statusCode: Int,
                    body: String?,
                ): SessionManager.RequestResult? {
                    if (cont.isActive) cont.resume(RequestOutcome(true, statusCode))
                    return null
                }

                // The failure's code is what the callers compare with 404 and 403.
                override fun didFailWithError(request: SessionManagerRequest, error: String?, code: Int) {
                    if (cont.isActive) cont.resume(RequestOutcome(false, code))
                }
            })
            // The delegate is attached first, so a callback that fires during the send still
            // resumes the coroutine.
            sendRequest(request)
        }

    // code holds the status code on success and the error code on failure.
    private class RequestOutcome(val succeeded: Boolean, val code: Int)
}

/** Writes the profile JSON document into the `profile` row of the `misc` table. */
private suspend fun persistProfileDocToRvdb(doc: JSONObject): Boolean =
    suspendCancellableCoroutine { cont ->
        val values = ContentValues().apply {
            put("name", "profile")
            put("json", doc.toString())
        }
        // The where clause name = ? with "profile" targets the single row that has this name.
        RVDB.getInstance().insertOrUpdateTable(
            "misc",
            values,
            "name = ?",
            arrayOf("profile"),
            object : Batcher.DBCompletion {
                override fun run(rowId: Long, executedOperation: Int) {
                    // Cancelling the caller does not stop the database write; only the resume is
                    // skipped.
                    if (cont.isActive) cont.resume(true)
                }
                // A database error becomes false instead of an exception, matching the Boolean
                // contract of persistProfile.
                override fun exception(rowId: Long, error: String) {
                    if (cont.isActive) cont.resume(false)
                }
            }
        )
    }
