/*
 * Adapts a profile loader to coroutines: the current request ID is read from an AtomicInteger the
 * caller shares, and each delivery emits Unit on a shared flow as a bare signal.
 */
package com.norvibex.lanvodex.ConversationDetailList

import com.norvibex.lanvodex.contacts.Profile
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.atomic.AtomicInteger

class ProfileLoaderAdapter(
    private val requestId: AtomicInteger,
    private val fetchDelivered: MutableSharedFlow<Unit>
) : LoaderInterface {
    override fun getCurrentRequestID(): Int {
        return requestId.get()
    }

    /**
     * The fetched profiles are ignored here; collectors learn only that a delivery happened.
     */
    override fun deliverLoadedProfiles(fetchedProfiles: Collection<Profile>) {
        fetchDelivered.tryEmit(Unit)
    }
}
