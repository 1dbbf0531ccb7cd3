/*
 * Loads friend rows from a local query and searches remote profiles, converting both results into
 * FriendsListRow values on the injected dispatcher. Local loads pass each map returned by
 * queryFriends through FriendsListRowMapper. Remote search cleans the term, builds a
 * SessionManagerRequest and suspends until one of three delegate callbacks resumes the coroutine:
 * with parsed rows, with an empty list, or with RemoteSearchException. Every constructor lambda
 * defaults to a singleton call, so tests can substitute their own.
 */
package com.norvibex.lanvodex.contacts

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.Utils.Utils
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Default repository backed by [ContactsController]'s friends list query and by
 * [SessionManager]'s `4/cs/progressive_search` endpoint. All work runs on the [io] dispatcher.
 *
 * [searchRemote] is cancellable: cancelling the caller's coroutine marks the request as
 * cancelled and removes it from the `SessionManager` queue.
 */
internal class ControllerFriendsListRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val queryFriends: (Boolean, String?) -> List<Map<String, Any?>> = { verbose, userId ->
        ContactsController.getInstance().getFriendsListCursor(verbose, userId)
    },
    private val myUserId: () -> String = { SessionManager.getInstance().userId },
    private val sendRequest: (SessionManagerRequest) -> Unit = {
        SessionManager.getInstance().request(it)
    },
    private val removeFromQueue: (SessionManagerRequest) -> Unit = {
        SessionManager.getInstance().removeFromActiveQueue(it, true)
    },
) : FriendsListRepository {

    // Calls queryFriends with false and no user id, and maps each returned map to one row, keeping
    // the query's order.
    override suspend fun loadFriends(): List<FriendsListRow> = withContext(io) {
        queryFriends(false, null).map(FriendsListRowMapper::map)
    }

    // Runs the same query scoped to userId; the result is still a list, so callers must handle
    // zero or several rows.
    override suspend fun loadSingle(userId: String): List<FriendsListRow> = withContext(io) {
        queryFriends(false, userId).map(FriendsListRowMapper::map)
    }

    override suspend fun searchRemote(query: String): List<FriendsListRow> = withContext(io) {
        // A null cleaned term becomes empty, which fails the length check below and yields an
        // empty list without a request.
        val term = Utils.cleanSearchTerm(query).orEmpty()
        // Terms shorter than two characters are not sent to the server.
        if (term.length < 2) return@withContext emptyList()

        // Every callback checks cont.isActive, so only the first outcome resumes the coroutine.
        // Later callbacks, or callbacks arriving after cancellation, are ignored, because resuming
        // twice would throw.
        suspendCancellableCoroutine { cont ->
            val request = SessionManagerRequest().apply {
                endpoint = "4/cs/progressive_search"
                isEphemeral = true
                retryLimit = 1
                addQueryArg("Rv_session_key", "")
                // The raw query goes into filename, while the body carries only the cleaned term.
                filename = query
                val body = JSONObject().apply {
                    put("index", "profiles")
                    put("q", term)
                }
                postBody = body.toString()
                delegate = object : SimpleRVNetClientDelegate() {
                    override fun didReceiveJSONObject(request: SessionManagerRequest, json: JSONObject) {
                        if (cont.isActive) cont.resume(parseSearchRows(json))
                    }

                    override fun didSucceedWithStatusCode(
                        request: SessionManagerRequest,
                        statusCode: Int,
                        url: String?,
                    ): SessionManager.RequestResult? {
                        // A success with no JSON object resumes with no rows and returns null as
                        // the request result.
                        if (cont.isActive) cont.resume(emptyList())
                        return null
                    }

                    override fun didFailWithError(request: SessionManagerRequest, error: String?, statusCode: Int) {
                        // The failure body is turned into a readable message before it is raised
                        // to the caller.
                        if (cont.isActive) cont.resumeWithException(RemoteSearchException(resolveError(error)))
                    }
                }
            }
            // The handler is registered before sendRequest, so a cancellation at any point after
            // sending marks the request and drops it from the active queue.
            cont.invokeOnCancellation {
                request.setCancelled(true)
                removeFromQueue(request)
            }
            sendRequest(request)
        }
    }

    // A response without a rows array gives an empty list. Array entries that are not objects are
    // skipped, so the output can be shorter than the presized capacity.
    private fun parseSearchRows(jo: JSONObject): List<FriendsListRow> {
        val rows = jo.optJSONArray("rows") ?: return emptyList()
        val me = myUserId()
        val out = ArrayList<FriendsListRow>(rows.length())
        for (i in 0 until rows.length()) {
            val r = rows.optJSONObject(i) ?: continue
            val userId = r.optString("user_id")
            // Drop the current user's own profile from the results.
            if (userId == me) continue
            // optString returns an empty string for a missing key, so a missing or blank image_url
            // falls back to image_id.
            val imageUrl = r.optString("image_url", "").ifBlank { r.optString("image_id") }
            // Both flags are stored as integers, 1 or 0. The source check ignores case, so "FB"
            // also counts.
            val fromFb = if (r.optString("last_auth_source").equals("fb", ignoreCase = true)) 1 else 0
            val isVPro = if (r.optBoolean("vpro_account_badge", false)) 1 else 0
            val first = r.optString("first")
            val last = r.optString("last")
            var username = r.optString("username")
            // Strip a trailing "friend of friend" marker from the username.
            if (username.lowercase(Locale.ROOT).endsWith(FOF_SUFFIX)) {
                // The entire username is lowercased, and every occurrence of the marker is
                // removed. For example, "Sam Friend of Friend" becomes "sam friend of friend",
                // then "sam ", and after trimming, "sam".
                username = username.lowercase(Locale.ROOT).replace(FOF_SUFFIX, "").trim()
            }
            // The display name joins first and last with one space. The account type and the two
            // booleans are fixed for every search row.
            out.add(
                FriendsListRow(
                    userId,
                    null,
                    "$first $last",
                    first,
                    last,
                    username,
                    r.optString("label"),
                    null,
                    imageUrl,
                    fromFb,
                    isVPro,
                    0,
                    r.optString("location"),
                    r.optString("geo"),
                    "com.lanvodex.account",
                    false,
                    true,
                ),
            )
        }
        return out
    }

    /**
     * Parses the server's `object.error` out of the response body, falling back to a generic
     * message when it is missing or the body is not valid JSON.
     */
    private fun resolveError(body: String?): String =
        runCatching {
            // A null body becomes empty, JSONObject throws on it, and runCatching turns that into
            // the default message.
            val obj = JSONObject(body.orEmpty())
            if (obj.has("object") &&
                obj.getJSONObject("object").has("error")
            ) {
                obj.getJSONObject("object").getString("error")
            } else {
                null
            }
        }.getOrNull()
            ?: DEFAULT_SEARCH_ERROR

    // FOF_SUFFIX is compared against lowercased text, so it must stay lowercase to match.
    private companion object {
        const val FOF_SUFFIX = "friend of friend"
        const val DEFAULT_SEARCH_ERROR =
            "Error searching lanvodex directory, please try again later."
    }
}
