package com.norvibex.lanvodex.contacts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

// Data seam for the Friends-and-Contacts screen.
interface FriendsAndContactsRepository {
    // Live online state.
    fun connectivity(): Flow<Boolean>

    // Contact rows, re-queried on each [refreshTicks] tick.
    fun contactRows(refreshTicks: Flow<Unit> = emptyFlow()): Flow<List<PhoneContactRow>>

    // Online lookup for [query].
    suspend fun searchRemote(query: String): List<PhoneContactRow>
}
