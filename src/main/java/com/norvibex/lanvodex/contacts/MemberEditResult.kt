package com.norvibex.lanvodex.contacts

/**
 * Result of a member edit action: [Success] when the broker reported no
 * message, otherwise [Failed] carrying whatever came back.
 */
sealed class MemberEditResult {
    object Success : MemberEditResult()
    data class Failed(val message: Any?) : MemberEditResult()

    companion object {
        fun fromBrokerMessage(message: Any?): MemberEditResult =
            when (message) {
                // Only null means success. Any other value, of any type, becomes Failed.
                null -> Success
                else -> Failed(message)
            }
    }
}
