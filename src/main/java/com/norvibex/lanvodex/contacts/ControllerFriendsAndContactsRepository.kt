package com.norvibex.lanvodex.contacts

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider
import com.norvibex.lanvodex.Network.ConnectivityInfo
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.ObservedUri
import com.norvibex.lanvodex.System.retryResilient
import com.norvibex.lanvodex.Utils.RVLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import org.json.JSONObject

/**
 * The production [FriendsAndContactsRepository].
 *
 * Three flows:
 *
 * **`contactRows`** re-runs the phone-contact query whenever
 * [MessageContentProvider.CONTENT_PROFILE_URI] changes or [refreshTicks] emits.
 * The query is the blocking [ContactsController.fetchPhoneContactList] call,
 * bridged on `io` with a `CountDownLatch` and a timeout and mapped through
 * [PhoneContactRowMapper].
 *
 * **`connectivity`** is notification-driven: a
 * [MessageBroker.registerObserverForNativeMessage] observer on [connectivityKey]
 * maps each [ConnectivityInfo] to connected/disconnected by its type.
 *
 * **`searchRemote`** is one-shot — an await on
 * [ContactsController.doRemoteContactsSearch], collapsing the split
 * didReceiveJSONObject/didSucceedWithStatusCode/didFailWithError callbacks into
 * a single coroutine value; cancellation cancels the underlying
 * [SessionManagerRequest].
 *
 * Dependencies are injected so tests can stub them:
 * - [io] — the dispatcher for blocking bridges.
 * - [connectivityKey] — the observer registration key.
 * - [initialConnectivity] — the first connectivity value.
 */
class ControllerFriendsAndContactsRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val queryRows: () -> List<PhoneContactRow> = ::productionQueryRows,
    private val connectivityKey: String = "network connectivity",
    private val initialConnectivity: () -> Boolean = {
        ConnectivityListener.getInstance().hasNetwork()
    },
    private val search: (String, RVNetClientDelegate) -> SessionManagerRequest? = { query, delegate ->
        ContactsController.getInstance().doRemoteContactsSearch(query, delegate)
    },
    internal val cancelSearch: (SessionManagerRequest) -> Unit = { request ->
        ContactsController.getInstance().cancelRemoteContactsSearch(request)
    },
    private val myUserId: () -> String = { SessionManager.getInstance().getUserId() },
) : FriendsAndContactsRepository {

    // The query re-runs when either the profile URI changes or the caller's refreshTicks emit.
    override fun contactRows(refreshTicks: Flow<Unit>): Flow<List<PhoneContactRow>> =
        ChangeSignalFlow.resilientTickedQuery(
            ticks = merge(
                // Profile table change events from the provider, observed
                // without descendants (notifyForDescendants = false).
                ChangeSignalFlow.changeTicks(
                    observedUris = listOf(ObservedUri(MessageContentProvider.CONTENT_PROFILE_URI, false)),
                ),
                refreshTicks,
            ),
            logger = logger,
            io = io,
            query = queryRows,
        )

    // initialConnectivity is emitted through onStart before any broker notification arrives.
    // conflate lets a slow collector see only the latest state.
    override fun connectivity(): Flow<Boolean> = callbackFlow {
        val observer = NativeMessageObserver { _, data ->
            val connectivityInfo = data as? ConnectivityInfo ?: return@NativeMessageObserver
            // Type 0 maps to disconnected, and every other type maps to connected.
            trySend(connectivityInfo.type != 0)
        }
        MessageBroker.registerObserverForNativeMessage(observer, connectivityKey, null, true, true)
        awaitClose {
            // The same observer, key and flags are passed with the fourth argument false, which
            // removes the registration when collection stops.
            MessageBroker.registerObserverForNativeMessage(
                observer, connectivityKey, null, false, true,
            )
        }
    }.onStart { emit(initialConnectivity()) }.retryResilient(logger).conflate()

    override suspend fun searchRemote(query: String): List<PhoneContactRow> =
        withContext(io) {
            // The delegate's callbacks can each fire for one request, and a continuation may be
            // resumed only once. Every callback therefore checks isActive, so the first one to
            // arrive settles the result and later ones are ignored.
            val outcome = suspendCancellableCoroutine<List<PhoneContactRow>> { continuation ->
                val request = search(
                    query,
                    object : SimpleRVNetClientDelegate() {
                        override fun didReceiveJSONObject(
                            request: SessionManagerRequest,
                            json: JSONObject,
                        ) {
                            // A JSON body that arrives first yields the parsed rows, and the later
                            // status-code callback becomes a no-op.
                            if (continuation.isActive) {
                                continuation.resume(parseSearchRows(json))
                            }
                        }

                        override fun didSucceedWithStatusCode(
                            request: SessionManagerRequest,
                            statusCode: Int,
                            response: String?,
                        ): SessionManager.RequestResult? {
                            // This only takes effect if no JSON body resumed first, so a success
                            // without one gives an empty list.
                            if (continuation.isActive) {
                                continuation.resume(emptyList())
                            }
                            return null
                        }

                        override fun didFailWithError(
                            request: SessionManagerRequest,
                            error: String?,
                            statusCode: Int,
                        ) {
                            // Any error text, including null or unparseable text, becomes a
                            // RemoteSearchException carrying a readable message.
                            if (continuation.isActive) {
                                continuation.resumeWithException(
                                    RemoteSearchException(resolveError(error)),
                                )
                            }
                        }
                    },
                )
                // Cancellation can be forwarded only once a request exists. A null request means
                // nothing was sent, so the search completes with no rows.
                if (request != null) {
                    continuation.invokeOnCancellation { cancelSearch(request) }
                } else if (continuation.isActive) {
                    // No request was issued: resume with no results.
                    continuation.resume(emptyList())
                }
            }
            // A RemoteSearchException raised by didFailWithError propagates out of withContext to
            // the caller.
            outcome
        }

    /**
     * Maps the search response `rows`, skipping missing rows and the row whose
     * user id equals the caller's, applying the image_url → image_id fallback
     * and the `"remote_contact"` contact id. Result entries flow through
     * [PhoneContactRowMapper].
     */
    internal fun parseSearchRows(json: JSONObject): List<PhoneContactRow> {
        // A response without a rows array yields an empty list.
        val rows = json.optJSONArray("rows") ?: return emptyList()
        val myId = myUserId()
        return (0 until rows.length()).mapNotNull { index ->
            val row = rows.optJSONObject(index) ?: return@mapNotNull null
            val userIdentifier = row.optString("user_id")
            // The caller's own account is excluded from the results.
            if (userIdentifier == myId) return@mapNotNull null
            var image = row.optString("image_url", "")
            // An absent or blank image_url falls back to image_id.
            if (image.isBlank()) image = row.optString("image_id")
            val contact = PhoneContact().apply {
                contactId = "remote_contact"
                // A true vpro_account_badge gives account level 1; anything else, including
                // absent, gives 0.
                setAccountLevel(if (row.optBoolean("vpro_account_badge", false)) 1 else 0)
                name = row.optString("first")
                lastName = row.optString("last")
                displayName = firstLast
                setUserId(userIdentifier)
                imageUrl = image
                // A last_auth_source of "fb", in any letter case, gives contactType 1; all others
                // give 0.
                contactType = if (row.optString("last_auth_source").equals("fb", ignoreCase = true)) {
                    1
                } else {
                    0
                }
                isRemoteResult = true
                setProfileUserName(row.optString("username"))
                label = row.optString("label")
            }
            PhoneContactRowMapper.map(contact)
        }
    }

    /**
     * The `object.error` text of the error payload, falling back to
     * [DEFAULT_SEARCH_ERROR]. Total over unparseable payloads.
     */
    internal fun resolveError(error: String?): String =
        runCatching {
            // A null error becomes an empty string, which JSONObject rejects. runCatching then
            // turns that failure into DEFAULT_SEARCH_ERROR.
            val errorObject = JSONObject(error ?: "")
            if (errorObject.has("object") && errorObject.getJSONObject("object").has("error")) {
                errorObject.getJSONObject("object")
                    .getString("error")
            } else {
                null
            }
        }.getOrNull() ?: DEFAULT_SEARCH_ERROR

    companion object {
        private val logger = RVLog("FriendsAndContactsRepository")
        private const val FETCH_TIMEOUT_SECONDS = 30L

        // Fallback error text for a failed remote search.
        const val DEFAULT_SEARCH_ERROR = "Error searching lanvodex directory, please try again later."

        /**
         * This blocks for up to FETCH_TIMEOUT_SECONDS (30 s), so it must run on the io dispatcher.
         */
        private fun productionQueryRows(): List<PhoneContactRow> =
            awaitPhoneContacts(FETCH_TIMEOUT_SECONDS) { callback ->
                ContactsController.getInstance().fetchPhoneContactList(callback)
            }

        /**
         * Bridges the fetch-contacts callback into a bounded blocking read:
         * blocks until `initData` lands or an empty result is reported, and
         * throws once [timeoutSeconds] elapses without either.
         */
        @VisibleForTesting
        internal fun awaitPhoneContacts(
            timeoutSeconds: Long,
            fetch: (ContactsController.ContactsRetrievalCallback) -> Unit,
        ): List<PhoneContactRow> {
            val latch = CountDownLatch(1)
            // The callback may run on another thread. The reference starts empty, so a timeout
            // never returns a half-set value.
            val result = AtomicReference<List<PhoneContactRow>>(emptyList())
            // If fetch calls back synchronously, the latch is already open and await returns at
            // once.
            fetch(object : ContactsController.ContactsRetrievalCallback {
                override fun initData(contacts: Collection<*>?, indexer: Map<String, Int>?) {
                    result.set(
                        contacts.orEmpty()
                            .filterIsInstance<PhoneContact>()
                            .let(PhoneContactRowMapper::mapAll),
                    )
                    // The result is set before countDown, so the waiting thread reads the final
                    // list.
                    latch.countDown()
                }

                override fun onEmptyResults() {
                    result.set(emptyList())
                    latch.countDown()
                }
            })
            // With no callback within timeoutSeconds, check throws IllegalStateException and no
            // partial result is returned.
            check(latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                "fetchPhoneContactList timed out after ${timeoutSeconds}s"
            }
            return result.get()
        }
    }
}
