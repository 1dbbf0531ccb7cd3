package com.norvibex.lanvodex.ConversationDetailList

import kotlinx.coroutines.delay

/**
 * Pauses for 500 ms after a "SUCCESS" recall status; other statuses pass without delay.
 */
internal suspend fun recallSuccessTicksDelay(it: String) {
    // The match is exact, so only "SUCCESS" adds latency. Cancellation during the wait throws
    // here.
    if (it == "SUCCESS") delay(500L)
}
