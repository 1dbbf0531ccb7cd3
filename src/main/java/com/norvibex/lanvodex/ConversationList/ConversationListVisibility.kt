package com.norvibex.lanvodex.ConversationList

import com.norvibex.lanvodex.Utils.RVLog

/**
 * Decides whether a conversation row is listed and logs how many rows are hidden.
 */
object ConversationListVisibility {
    private val log = RVLog("ConversationListVisibility")
    @Volatile
    private var lastHiddenCount = 0

    /**
     * Recording rows are listed even when lastActivityAt is zero or negative.
     */
    @JvmStatic
    fun isListed(lastActivityAt: Double, isRecording: Boolean): Boolean =
        isRecording || lastActivityAt > 0

    @JvmStatic
    fun reportHidden(count: Int) {
        // Logs only on change, so a first report of 0 stays silent.
        if (count == lastHiddenCount) return
        lastHiddenCount = count
        log.info("[ConversationListVisibility] chat list hides $count chats that have no time yet")
    }
}
