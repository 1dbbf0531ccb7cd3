/*
 * Searches conversations through a local lookup and messages through a paged remote request,
 * mapping both into search rows with SearchRowMapper. Each collaborator is a constructor lambda
 * whose default calls an app singleton, so connectivity, networking, cancellation and analytics
 * can be swapped out. searchMessages turns the callback-based request into a suspend call: a
 * delegate callback resumes the coroutine with a parsed result or a Failure, and cancelling the
 * coroutine cancels the request. parse turns the status code and JSON body into Ok, HttpError or
 * ParseError.
 */
package com.norvibex.lanvodex.Search.bulk

import com.google.gson.reflect.TypeToken
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.contacts.ProfilesController

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * [SearchRepository] that searches messages through the `1/chat/search_messages` endpoint and
 * conversations locally through [ConversationController].
 */
class NetworkSearchRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val isOnline: () -> Boolean = { ConnectivityListener.getInstance().hasNetwork() },
    private val conversationsFor: (String) -> List<Conversation> = { q ->
        ConversationController.getInstance().searchConversations(q).toList()
    },
    private val myProfile: () -> Profile = { ProfilesController.getInstance().myProfile },
    private val sendRequest: (SessionManagerRequest) -> Unit = { SessionManager.getInstance().sessionRequest(it) },
    private val offMainThread: ((() -> Unit)) -> Unit = { LanvodexApplication.getInstance().submitBlockingIoJob(it) },
    /** Cancels an in-flight [sendRequest]; by default the cancellation runs through [offMainThread]. */
    private val cancelRequest: (SessionManagerRequest) -> Unit = { req ->
        offMainThread { SessionManager.getInstance().cancelRequest(req, true) }
    },
    /** Called once a search request has been sent; defaults to [BulkSearchAnalytics]. */
    private val onSearchBegun: () -> Unit = { BulkSearchAnalytics.searchBegun() },
    /** Called when a search ends, with the HTTP code and, on failure, the error text. */
    private val onSearchFinished: (httpCode: Int, failureBody: String?) -> Unit = { code, body ->
        BulkSearchAnalytics.searchFinished(code, body)
    },
    private val mapper: SearchRowMapper = SearchRowMapper()
) : SearchRepository {

    /** Reads the connectivity state on every call, so it is never cached. */
    override fun hasNetwork(): Boolean = isOnline()

    // Each conversation from conversationsFor is mapped through mapper.mapChat, keeping the
    // lookup's order.
    override fun searchConversations(query: String): List<SearchRow.Chat> =
        conversationsFor(query).map { mapper.mapChat(it) }

    override suspend fun searchMessages(query: String, page: Int): SearchMessagesResult =
        withContext(io) {
            // withContext(io) makes the request setup, including the myProfile() read, run on the
            // io dispatcher. suspendCancellableCoroutine then suspends until a delegate callback
            // resumes it.
            suspendCancellableCoroutine { cont ->
                val request = SessionManagerRequest().apply {
                    endpoint = "1/chat/search_messages"
                    postBody = JSONObject().apply {
                        val profile = myProfile()
                        put("search_term", query)
                        put("user_id", profile.userId)
                        put("is_pro", profile.isProUser)
                        put("page", page)
                    }.toString()
                    retryLimit = 3
                    delegate = object : SimpleRVNetClientDelegate() {
                        override fun didSucceedWithStatusCode(request: SessionManagerRequest, statusCode: Int, response: String?): SessionManager.RequestResult? {
                            onSearchFinished(statusCode, null)
                            // Analytics is recorded even if the coroutine was already cancelled.
                            // The isActive guard stops a late or repeated callback from resuming
                            // the continuation a second time, which would throw.
                            if (cont.isActive) cont.resume(parse(statusCode, response))
                            return null
                        }

                        override fun didFailWithError(request: SessionManagerRequest, errorInfo: String?, responseStatusCode: Int) {
                            onSearchFinished(responseStatusCode, errorInfo)
                            if (cont.isActive) cont.resume(SearchMessagesResult.Failure(errorInfo, responseStatusCode))
                        }
                    }
                }
                // Registering the handler before sending ties the request to the coroutine's
                // lifetime. By default, cancellation reaches SessionManager through a background
                // job.
                cont.invokeOnCancellation { cancelRequest(request) }
                sendRequest(request)
                // This runs only after sendRequest returns, so a sendRequest that throws records
                // no begun event.
                onSearchBegun()
            }
        }

    /** Parses one page of results; exactly [FULL_PAGE] messages means more pages may follow. */
    private fun parse(statusCode: Int, response: String?): SearchMessagesResult {
        // Any status other than 200, such as 204, becomes HttpError without reading the body.
        if (statusCode != STATUS_OK) return SearchMessagesResult.HttpError(statusCode)
        return try {
            // A null or empty body with status 200 yields Ok with no rows and the more-pages flag
            // false.
            val results: List<SearchResult.Message> = if (response.isNullOrEmpty()) {
                emptyList()
            } else {
                val type = object : TypeToken<List<SearchResult>>() {}.type
                val top: List<SearchResult> = Utils.GSON.fromJson(response, type)
                // The body is a JSON array of SearchResult groups whose message lists are joined
                // in order. The page-size check therefore counts messages across all groups:
                // groups of 30 and 20 give 50 rows and true.
                top.flatMap { it.messages }
            }
            // Only exactly 50 messages sets the flag. A count of 49 or 51 gives false.
            SearchMessagesResult.Ok(results.map { mapper.mapMessage(it) }, results.size == FULL_PAGE)
        } catch (e: Exception) {
            // Any exception from Gson or mapper.mapMessage is wrapped as ParseError, so it does
            // not escape the success callback.
            SearchMessagesResult.ParseError(e)
        }
    }

    private companion object {
        private const val STATUS_OK = 200

        /** Page size of the search endpoint. */
        private const val FULL_PAGE = 50
    }
}
