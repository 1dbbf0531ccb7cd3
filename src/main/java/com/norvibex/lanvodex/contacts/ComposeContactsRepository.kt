/*
 * Contract for flows of merged contact rows, sync state and device ticks, plus a suspending remote
 * search returning rows.
 */
package com.norvibex.lanvodex.contacts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface ComposeContactsRepository {
    fun mergedContactRows(reloadTicks: Flow<Unit> = emptyFlow()): Flow<List<ComposeContactRow>>
    fun syncing(): Flow<Boolean>
    fun e2eDeviceTicks(): Flow<Unit>

    suspend fun searchRemote(query: String): List<ComposeContactRow>
}
