package com.norvibex.lanvodex.contacts

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.System.BrokerEvent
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
 * Controller-backed [ComposeContactsRepository].
 *
 * [mergedContactRows] is a tick-driven resilient requery: broadcast signals (native
 * contact `MessageBroker` events + `MessageContentProvider` profile invalidation) and
 * refresh requests → `queryRows`. `syncing`/`e2eDeviceTicks` are emitted on a
 * `MessageBroker` native key; `searchRemote` bridges the async `doRemoteContactsSearch`
 * callback to a (cancellable) suspend.
 *
 * The controller dependencies are constructor defaults: production uses the controllers
 * directly; tests can inject fixtures instead. `awaitMergedContacts` is the shared,
 * `@VisibleForTesting` request-bridge + row-mapping helper, which also removes the
 * signed-in profile from the result.
 */
class ControllerComposeContactsRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val queryRows: () -> List<ComposeContactRow> = { productionQueryRows() },
    private val syncingKey: String = "syncing status",
    private val isSyncing: () -> Boolean = { SyncController.getInstance().isSyncing() },
    private val e2eKey: String = "e2e_secondary_device",
    private val search: (String, RVNetClientDelegate) -> SessionManagerRequest? =
        { q, d -> ContactsController.getInstance().doRemoteContactsSearch(q, d) },
    private val cancelSearch: (SessionManagerRequest) -> Unit =
        { req -> ContactsController.getInstance().cancelRemoteContactsSearch(req) },
    private val myUserId: () -> String? = { SessionManager.getInstance().userId },
) : ComposeContactsRepository {

    companion object {
        private val logger = RVLog("ComposeContactsRepository")

        /** Timeout for the merged-contacts fetch. */
        private const val FETCH_TIMEOUT_SECONDS = 30L

        /** Authoritative production query run on the IO dispatcher. */
        private fun productionQueryRows(): List<ComposeContactRow> = awaitMergedContacts(
            timeoutSeconds = FETCH_TIMEOUT_SECONDS,
            myProfile = { ProfilesController.getInstance().getMyProfile() },
            fetch = { cb -> ContactsController.getInstance().fetchMergedContactList(cb) },
        )

        /**
         * Bridge the [ContactsController.ContactsRetrievalCallback] to a blocking
         * snapshot, remove "myself", and map to rows. Completes on either `initData` or
         * `onEmptyResults`; if neither fires within [timeoutSeconds] an
         * [IllegalStateException] is thrown. Blocks the calling thread.
         */
        @VisibleForTesting
        internal fun awaitMergedContacts(
            timeoutSeconds: Long,
            myProfile: () -> Profile?,
            fetch: (ContactsController.ContactsRetrievalCallback) -> Unit,
        ): List<ComposeContactRow> {
            val latch = CountDownLatch(1)
            // The callback may run on another thread, so the result goes through an
            // AtomicReference. The latch makes the write visible before get() returns.
            val result = AtomicReference<List<ComposeContactRow>>(emptyList())
            fetch(object : ContactsController.ContactsRetrievalCallback {
                override fun initData(items: Collection<*>?, countMap: Map<String, Int>?) {
                    // A null items collection is treated as empty, and non-Profile entries are
                    // dropped.
                    val profiles = (items ?: emptyList<Any>()).filterIsInstance<Profile>().toMutableList()
                    // List.remove relies on Profile equality and removes only the first match. A
                    // null profile removes nothing.
                    myProfile()?.let { profiles.remove(it) }
                    result.set(ComposeContactRowMapper.mapAll(profiles))
                    latch.countDown()
                }

                override fun onEmptyResults() {
                    result.set(emptyList())
                    latch.countDown()
                }
            })
            // If the timeout passes first, this throws and a callback arriving later only writes
            // into the abandoned result.
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                throw IllegalStateException("fetchMergedContactList timed out after ${timeoutSeconds}s")
            }
            return result.get()
        }
    }

    override fun mergedContactRows(refreshTicks: Flow<Unit>): Flow<List<ComposeContactRow>> {
        // A refresh request and any contact or profile change all lead to the same full requery.
        val signals = merge(
            ChangeSignalFlow.changeTicks(
                listOf(
                    BrokerEvent("contacts_controller_merged_contacts", false),
                    BrokerEvent("contacts_controller_loaded_ab", false),
                ),
                listOf(ObservedUri(MessageContentProvider.CONTENT_PROFILE_URI, false)),
            ),
            refreshTicks,
        )
        return ChangeSignalFlow.resilientTickedQuery(
            ticks = signals,
            query = queryRows,
            logger = logger,
            io = io,
        )
    }

    override fun syncing(): Flow<Boolean> = callbackFlow {
        // Every broadcast re-reads isSyncing(), so the broadcast payload is ignored. A failed
        // trySend is dropped, and conflate() keeps only the latest value.
        val observer = NativeMessageObserver { _, _ -> trySend(isSyncing()) }
        MessageBroker.registerObserverForNativeMessage(observer, syncingKey, null, true, true)
        // Unregisters with the same observer and key, passing false where registration passed
        // true.
        awaitClose { MessageBroker.registerObserverForNativeMessage(observer, syncingKey, null, false, true) }
    }.onStart {
        // Emits the current state at collection start, so collectors need not wait for the first
        // broadcast.
        emit(isSyncing())
    }.retryResilient(logger).conflate()

    override fun e2eDeviceTicks(): Flow<Unit> = callbackFlow {
        // Pure tick: the payload is discarded and only the event's arrival matters.
        val observer = NativeMessageObserver { _, _ -> trySend(Unit) }
        MessageBroker.registerObserverForNativeMessage(observer, e2eKey, null, true, true)
        awaitClose { MessageBroker.registerObserverForNativeMessage(observer, e2eKey, null, false, true) }
    }.retryResilient(logger).conflate()

    // The search call and the parsing in the delegate callbacks start on the IO dispatcher.
    override suspend fun searchRemote(query: String): List<ComposeContactRow> = withContext(io) {
        suspendCancellableCoroutine { cont ->
            val delegate: RVNetClientDelegate = object : SimpleRVNetClientDelegate() {
                override fun didReceiveJSONObject(request: SessionManagerRequest, json: JSONObject) {
                    // The first terminal callback wins. The isActive check keeps a later callback
                    // (for example a status callback after the JSON one) from resuming the
                    // continuation a second time, which would throw IllegalStateException.
                    if (cont.isActive) cont.resume(parseSearchRows(json))
                }

                override fun didSucceedWithStatusCode(
                    request: SessionManagerRequest,
                    statusCode: Int,
                    json: String?,
                ): SessionManager.RequestResult? {
                    if (cont.isActive) cont.resume(emptyList())
                    return null
                }

                override fun didFailWithError(request: SessionManagerRequest, json: String?, statusCode: Int) {
                    if (cont.isActive) cont.resumeWithException(RemoteSearchException(resolveError(json)))
                }
            }
            val request = search(query, delegate)
            if (request != null) {
                // Cancelling the coroutine also cancels the network request. The continuation is
                // then inactive, so any late delegate callback is ignored.
                cont.invokeOnCancellation { cancelSearch(request) }
            } else if (cont.isActive) {
                // No request was issued: resolve with an empty result.
                cont.resume(emptyList())
            }
        }
    }

    // ---- Remote-directory helpers ----

    /**
     * Parse a search response into mapped rows. `"rows"` absent → empty; an
     * unconstructible row is skipped; "myself" is dropped and every remaining
     * profile is marked as a remote result.
     */
    private fun parseSearchRows(json: JSONObject): List<ComposeContactRow> {
        val rowsJson = json.optJSONArray("rows") ?: return emptyList()
        val myId = myUserId()
        val rows = ArrayList<ComposeContactRow>(rowsJson.length())
        for (i in 0 until rowsJson.length()) {
            // Entries that are not JSON objects are skipped rather than failing the page.
            val rowJson = rowsJson.optJSONObject(i) ?: continue
            val profile = try {
                Profile(rowJson)
            } catch (e: Exception) {
                // Per-row skip, never abort the page.
                continue
            }
            // When myId is null, the only rows dropped are those whose userId is also null.
            if (profile.userId != myId) {
                profile.setIsRemoteResult(true)
                rows.add(ComposeContactRowMapper.map(profile))
            }
        }
        return rows
    }

    /** Resolve the search error message from the error-body JSON. */
    private fun resolveError(json: String?): String {
        runCatching {
            // A null body becomes "", which makes JSONObject throw. runCatching swallows that, and
            // the generic message is used. The return inside the lambda exits resolveError because
            // runCatching is inline.
            val obj = JSONObject(json ?: "")
            if (obj.has("object")) {
                val inner = obj.getJSONObject("object")
                if (inner.has("error")) {
                    return inner.getString("error")
                }
            }
        }
        // Unparseable or missing error: fall back to a generic message.
        return "Error searching lanvodex directory, please try again later."
    }
}
