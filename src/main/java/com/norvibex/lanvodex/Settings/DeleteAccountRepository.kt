package com.norvibex.lanvodex.Settings

import com.norvibex.lanvodex.contacts.Profile

/**
 * Data source for the delete-account screen: loads the user's own
 * profile and performs the account deletion.
 */
interface DeleteAccountRepository {
    /**
     * A null result leaves the view-model's profile unset.
     */
    suspend fun fetchMyProfile(): Profile?
    suspend fun deleteAccount(): DeleteAccountResult
}
