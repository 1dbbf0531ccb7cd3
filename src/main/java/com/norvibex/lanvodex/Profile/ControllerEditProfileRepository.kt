/*
 * Saves edits to the user's own profile, checks whether a username is free and assigns one,
 * turning each into a SessionManager request. Every public method runs on the io dispatcher and
 * waits in execute, which suspends until the request delegate reports success or failure. Before
 * sending, saveProfile writes the new values into the shared Profile and into the "profile" object
 * of the local profile doc. It then picks an outcome from success, a 409 or any other failure, and
 * either persists the doc through the injected writer or puts the username back.
 */
package com.norvibex.lanvodex.Profile

import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.MyProfileResolver
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resumeWithException

/**
 * Default [EditProfileRepository] backed by [SessionManager] requests.
 *
 * The seams default to the real delegate calls; [persistProfileDoc] persists
 * through [persistProfileDocToRvdb] unless a caller injects its own writer.
 */
class ControllerEditProfileRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val resolveMyProfile: () -> Profile? = { MyProfileResolver.resolve() },
    private val myProfileDoc: () -> JSONObject? = { ProfilesController.getInstance().myProfileDoc },
    private val updateProfile: (Profile) -> Unit = { ProfilesController.getInstance().updateProfile(it) },
    private val sendRequest: (SessionManagerRequest) -> Unit = { SessionManager.getInstance().request(it) },
    private val persistProfileDoc: suspend (JSONObject) -> Unit = ::persistProfileDocToRvdb
) : EditProfileRepository {

    override suspend fun saveProfile(fields: EditProfileFields, geoTag: JSONObject?): SaveResult = withContext(io) {
        // If either lookup returns null, the method returns Failed before anything is changed.
        val profile = resolveMyProfile() ?: return@withContext SaveResult.Failed
        val profileDoc = myProfileDoc() ?: return@withContext SaveResult.Failed
        // This is captured before it is overwritten so that the 409 branch can restore it.
        val oldEmail = profile.email

        // Mirror the edit onto the Profile controller and the local doc.
        profile.name = fields.firstName
        profile.lastName = fields.lastName
        profile.email = fields.email
        profile.city = fields.city
        profile.phone = fields.phone
        profile.setProfileUserName(fields.username)
        profile.dialingCode = fields.dialingCode
        // The controller sees the new values before the server has answered.
        updateProfile(profile)

        // The same nested object is held by profileDoc, so the puts below change the doc in place;
        // getJSONObject throws if the doc has no "profile" key.
        val inner = profileDoc.getJSONObject("profile")
        inner.put("first", fields.firstName)
        inner.put("last", fields.lastName)
        inner.put("email", fields.email)
        inner.put("city", fields.city)
        inner.put("phone", fields.phone)
        inner.put("dialing_code", fields.dialingCode)
        // When geoTag is null, any geo value already in the doc is left unchanged.
        if (geoTag != null) inner.put("geo", geoTag)
        // The username is left out of the update request and put back
        // into the doc before it is persisted.
        val oldUsername = inner.remove("username")

        val userId = profile.userId
        val body = JSONObject().apply {
            // For a userId of "u1" this gives "u1:profile"; the message is addressed from the user
            // to the user.
            put("message_id", "$userId:profile")
            put("from", userId)
            put("create_time", Utils.getNowSecsAsString())
            put("to", JSONArray().put(userId))
            put("content_type", "profile")
            put("profile", inner)
        }

        val request = SessionManagerRequest().apply {
            endpoint = "update_profile"
            addQueryArg("Rv_session_key", "")
            postBody = body.toString()
        }

        val result = execute(request)
        when {
            result.succeeded -> {
                inner.put("username", fields.username)
                persistProfileDoc(profileDoc)
                SaveResult.Saved
            }
            result.code == 409 -> {
                // A null payload becomes "", which fails to parse, and a missing "error" key
                // throws too, so both cases give null.
                val serverReason = runCatching {
                    JSONObject(result.payload ?: "").getString("error")
                }.getOrNull()
                if (serverReason == null) {
                    // 409 without a readable error message.
                    inner.put("username", oldUsername)
                    SaveResult.EmailInUse(null)
                } else {
                    // The email is in use: revert the local edit to the
                    // previous value and persist the doc with the username.
                    profile.email = oldEmail
                    updateProfile(profile)
                    inner.put("email", oldEmail)
                    inner.put("username", fields.username)
                    // Only the email is reverted; the other edited fields stay in the persisted
                    // doc and in the controller.
                    persistProfileDoc(profileDoc)
                    SaveResult.EmailInUse(serverReason)
                }
            }
            else -> {
                // The doc is not persisted here, but the in-memory Profile and doc still hold the
                // new field values.
                inner.put("username", oldUsername)
                SaveResult.Failed
            }
        }
    }

    override suspend fun checkUsername(username: String): UsernameCheckResult = withContext(io) {
        val request = SessionManagerRequest().apply {
            endpoint = "2/cs/user_id_for_username"
            addQueryArg("Rv_session_key", "")
            addQueryArg("username", username)
        }
        val result = execute(request)
        when {
            // A success means the server returned a user id for this name, so it is already taken.
            result.succeeded -> UsernameCheckResult.Taken      // found → taken
            result.code == 404 -> UsernameCheckResult.Available // 404 → free
            else -> UsernameCheckResult.Failed
        }
    }

    override suspend fun setUsername(userId: String, username: String): SetUsernameResult = withContext(io) {
        val body = JSONObject().apply {
            put("username", username)
            put("user_id", userId)
        }
        val request = SessionManagerRequest().apply {
            endpoint = "2/cs/username_for_user_id"
            addQueryArg("Rv_session_key", "")
            postBody = body.toString()
            dontRetry = true
        }
        val result = execute(request)
        when {
            result.succeeded -> SetUsernameResult.Set
            // A 403 from this endpoint is read as the name belonging to someone else.
            result.code == 403 -> SetUsernameResult.Taken
            else -> SetUsernameResult.Failed
        }
    }

    // Carries the result of one request so that callers can branch on success, status code and
    // body.
    private class RequestOutcome(val succeeded: Boolean, val code: Int, val payload: String?)

    // The delegate is attached before sendRequest, so a callback that arrives right away still
    // finds it.
    private suspend fun execute(request: SessionManagerRequest): RequestOutcome =
        suspendCancellableCoroutine { cont ->
            request.delegate = object : RVNetClientDelegate {
                override fun didSucceedWithStatusCode(
                    info: SessionManagerRequest,
                    statusCode: Int,
                    payload: String?
                ): SessionManager.RequestResult? {
                    // The isActive check ignores a second callback or one that comes after the
                    // coroutine was cancelled; cancelling does not stop the request itself.
                    if (cont.isActive) cont.resume(RequestOutcome(true, statusCode, payload))
                    return null
                }

                override fun didFailWithError(info: SessionManagerRequest, payload: String?, statusCode: Int) {
                    if (cont.isActive) cont.resume(RequestOutcome(false, statusCode, payload))
                }

                // Only the final success or failure callbacks matter for the outcome.
                override fun didSuccessfullyConnect(info: SessionManagerRequest) {}
                override fun didReceiveJSONObject(info: SessionManagerRequest, obj: JSONObject) {}
                override fun didReceiveChunk(info: SessionManagerRequest, retries: Int, data: ByteArray?) {}
            }
            sendRequest(request)
        }
}

/**
 * Writes the profile JSON into the "profile" row of the misc table,
 * suspending until the database write completes.
 */
private suspend fun persistProfileDocToRvdb(profile: JSONObject) =
    kotlinx.coroutines.suspendCancellableCoroutine<Unit> { cont ->
        val vals = android.content.ContentValues().apply {
            // The row is keyed by name, so there is only ever one profile row, and its json column
            // is replaced on each save.
            put("name", "profile")
            put("json", profile.toString())
        }
        // The where clause "name = ?" with "profile" makes the upsert target that single row.
        com.norvibex.lanvodex.DB.RVDB.getInstance().insertOrUpdateTable(
            "misc",
            vals,
            "name = ?",
            arrayOf("profile"),
            object : com.norvibex.lanvodex.DB.Batcher.DBCompletion {
                override fun run(rowId: Long, executedOperation: Int) {
                    if (cont.isActive) cont.resume(Unit)
                }
                override fun exception(rowId: Long, error: String) {
                    if (cont.isActive) {
                        // The exception is thrown out of persistProfileDoc, so saveProfile throws
                        // instead of returning a SaveResult.
                        cont.resumeWithException(
                            IllegalStateException("profile persist failed: $error"),
                        )
                    }
                }
            },
        )
    }
