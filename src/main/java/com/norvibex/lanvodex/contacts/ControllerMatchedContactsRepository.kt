/*
 * Streams matched contact rows: a requery runs whenever the profile content URI reports a change
 * or the caller's refresh flow ticks, because both are merged into one tick stream for
 * ChangeSignalFlow.resilientTickedQuery on the io dispatcher. The production query blocks on the
 * phone contact fetch, waiting up to 30 seconds on a one-shot latch that the fetch callback
 * releases. Rows are emitted in the mapper's order, without the name sort used for invites.
 */
package com.norvibex.lanvodex.contacts

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.System.ObservedUri
import com.norvibex.lanvodex.Utils.RVLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

class ControllerMatchedContactsRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    // Production path calls the blocking ContactsController bridge; the seam lets
    // tests inject canned rows.
    private val queryRows: () -> List<MatchedContactRow> = ::productionQueryRows,
) : MatchedContactsRepository {

    override fun matchedRows(refreshTicks: Flow<Unit>): Flow<List<MatchedContactRow>> =
        ChangeSignalFlow.resilientTickedQuery(
            ticks = merge(
                ChangeSignalFlow.changeTicks(observedUris = listOf(ObservedUri(MessageContentProvider.CONTENT_PROFILE_URI, false))),
                refreshTicks,
            ),
            logger = logger,
            io = io,
            query = { queryRows() },
        )

    companion object {
        private val logger = RVLog("MatchedContactsRepository")
        private const val FETCH_TIMEOUT_SECONDS = 30L

        // Blocking fetch off ContactsController.fetchPhoneContactList, bounded by a
        // timeout; throws if the callback never arrives in time.
        private fun productionQueryRows(): List<MatchedContactRow> =
            awaitPhoneContacts(FETCH_TIMEOUT_SECONDS) { cb ->
                ContactsController.getInstance().fetchPhoneContactList(cb)
            }

        @VisibleForTesting
        internal fun awaitPhoneContacts(
            timeoutSeconds: Long,
            fetch: (ContactsController.ContactsRetrievalCallback) -> Unit,
        ): List<MatchedContactRow> {
            // Released exactly once by the first callback to run. If fetch calls back
            // synchronously, await returns immediately.
            val latch = CountDownLatch(1)
            // The callback's write happens before countDown, so after a successful await, get
            // returns the mapped rows rather than the empty default.
            val out = AtomicReference<List<MatchedContactRow>>(emptyList())
            val cb = object : ContactsController.ContactsRetrievalCallback {
                override fun onEmptyResults() { out.set(emptyList()); latch.countDown() }
                override fun initData(contacts: MutableCollection<*>?, indexer: MutableMap<String, Int>?) {
                    // Null contacts map to an empty list, and any element that is not a
                    // PhoneContact is skipped before mapping.
                    out.set(MatchedContactRowMapper.mapAll((contacts ?: emptyList<Any>()).filterIsInstance<PhoneContact>()))
                    latch.countDown()
                }
            }
            fetch(cb)
            // When the timeout passes first, the thrown exception ends this query attempt rather
            // than blocking the io thread forever.
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                throw IllegalStateException("fetchPhoneContactList timed out after ${timeoutSeconds}s")
            }
            return out.get()
        }
    }
}
