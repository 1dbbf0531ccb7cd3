package com.norvibex.lanvodex.login

import kotlinx.coroutines.flow.Flow

/**
 * Source of the closed [LoginSignal] set the ViewModel consumes.
 */
interface LoginSignalsRepository {

    /** Live signal stream, filtered to the given signal names. */
    fun signals(names: Set<String>): Flow<LoginSignal>

    /** One-shot preferred-email fetch. */
    suspend fun fetchPreferredEmail(): PreferredEmailResult?
}
