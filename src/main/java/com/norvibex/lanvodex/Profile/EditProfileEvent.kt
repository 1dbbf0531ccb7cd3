package com.norvibex.lanvodex.Profile

/**
 * One-shot events emitted by the edit-profile flow.
 */
sealed interface EditProfileEvent {
    /** Profile save failed. */
    data object SaveFailed : EditProfileEvent

    /** Username save rejected by server; [taken] tells whether the
     *  handle is already in use. */
    data class UsernameRejected(
        val origUsername: String,
        val taken: Boolean,
    ) : EditProfileEvent

    /** Profile save succeeded. */
    data object Saved : EditProfileEvent

    /** Email save rejected by server, with the server's message if any. */
    data class EmailRejected(val serverMessage: String?) : EditProfileEvent
}
