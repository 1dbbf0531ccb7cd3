/*
 * Streams matched-contact rows; sync is a Flow<Unit> that defaults to emptyFlow, so callers may
 * omit it.
 */
package com.norvibex.lanvodex.contacts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface MatchedContactsRepository {
    fun matchedRows(sync: Flow<Unit> = emptyFlow()): Flow<List<MatchedContactRow>>
}
