/*
 * Supplies the invite-members list as a flow: each tick from the caller's refresh flow is handed
 * to ChangeSignalFlow.resilientTickedQuery together with the io dispatcher, and the query result
 * is sorted by display name, ignoring case. In production, the query blocks on a callback-based
 * phone contact fetch. A one-shot latch with a 30-second timeout turns that callback into a plain
 * return value. Tests can replace either the whole query or just the fetch passed to
 * awaitPhoneContacts.
 */
package com.norvibex.lanvodex.contacts

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.Utils.RVLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

class ControllerInviteMembersRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    // Production path calls the blocking ContactsController bridge; the seam lets
    // tests inject a canned list.
    private val queryRows: () -> List<InviteContactRow> = ::productionQueryRows,
) : InviteMembersRepository {

    override fun inviteRows(refreshTicks: Flow<Unit>): Flow<List<InviteContactRow>> =
        ChangeSignalFlow.resilientTickedQuery(
            ticks = refreshTicks,
            logger = logger,
            io = io,
            query = { queryRows().sortedWith(NAME_ORDER) },
        )

    companion object {
        private val logger = RVLog("InviteMembersRepository")
        private const val FETCH_TIMEOUT_SECONDS = 30L

        // A null display name sorts as an empty string, so it comes before every named row; for
        // example "bob", null, "Alice" orders as null, "Alice", "bob".
        @VisibleForTesting
        internal val NAME_ORDER = compareBy<InviteContactRow, String>(String.CASE_INSENSITIVE_ORDER) { it.displayName ?: "" }

        // Blocking fetch off ContactsController.fetchPhoneContactList, bounded by a
        // timeout; throws if the callback never arrives in time.
        private fun productionQueryRows(): List<InviteContactRow> =
            awaitPhoneContacts(FETCH_TIMEOUT_SECONDS) { cb ->
                ContactsController.getInstance().fetchPhoneContactList(cb)
            }

        @VisibleForTesting
        internal fun awaitPhoneContacts(
            timeoutSeconds: Long,
            fetch: (ContactsController.ContactsRetrievalCallback) -> Unit,
        ): List<InviteContactRow> {
            // Whichever callback method fires first releases the waiting thread; a repeat call
            // finds the count already at zero and does not block.
            val latch = CountDownLatch(1)
            // The callback may run on another thread. Setting the value before countDown means a
            // successful await is guaranteed to see it.
            val out = AtomicReference<List<InviteContactRow>>(emptyList())
            val cb = object : ContactsController.ContactsRetrievalCallback {
                override fun onEmptyResults() { out.set(emptyList()); latch.countDown() }
                override fun initData(contacts: MutableCollection<*>?, indexer: MutableMap<String, Int>?) {
                    // Null contacts become an empty list, elements that are not PhoneContact are
                    // dropped, and the indexer map is ignored.
                    out.set(InviteContactRowMapper.mapAll((contacts ?: emptyList<Any>()).filterIsInstance<PhoneContact>()))
                    latch.countDown()
                }
            }
            fetch(cb)
            // await returns false only when the timeout passes first; the exception then reaches
            // the query instead of the caller waiting indefinitely.
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                throw IllegalStateException("fetchPhoneContactList timed out after ${timeoutSeconds}s")
            }
            return out.get()
        }
    }
}
