package com.norvibex.lanvodex.contacts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Supplies [InviteContactRow] lists for invite screens.
 */
interface InviteMembersRepository {

    /**
     * With the default empty refresh flow, no refresh signals are supplied.
     */
    fun inviteRows(refresh: Flow<Unit> = emptyFlow()): Flow<List<InviteContactRow>>
}
