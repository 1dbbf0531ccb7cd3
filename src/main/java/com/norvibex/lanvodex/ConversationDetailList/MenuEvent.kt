package com.norvibex.lanvodex.ConversationDetailList

/** Events published when a menu action completes. */
sealed class MenuEvent {
    /**
     * message may be null; walkie is carried through unchanged.
     */
    data class ModifyCompleted(val message: Any?, val walkie: Boolean) : MenuEvent()
    data class DeleteCompleted(val shouldLeave: Boolean) : MenuEvent()
}
