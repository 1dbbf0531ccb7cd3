package com.norvibex.lanvodex.ConversationDetailList

/** The menu operation currently in flight. */
sealed class MenuOperation {
    /** Nothing in flight. */
    object Idle : MenuOperation()

    /** A modify is in flight. */
    data class Modifying(val walkie: Boolean) : MenuOperation()

    /** A delete is in flight. */
    object Deleting : MenuOperation()
}
