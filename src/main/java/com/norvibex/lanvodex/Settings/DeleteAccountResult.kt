package com.norvibex.lanvodex.Settings

/**
 * Typed result of a delete-account attempt, exposed through
 * [DeleteAccountViewModel.events].
 */
sealed class DeleteAccountResult {
    /** The account was deleted. */
    object Success : DeleteAccountResult()
    /** The delete attempt failed or threw. */
    object Error : DeleteAccountResult()
}
