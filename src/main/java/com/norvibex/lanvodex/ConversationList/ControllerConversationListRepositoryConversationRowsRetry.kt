package com.norvibex.lanvodex.ConversationList

import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.retryWhen

/**
 * Retry policy: log + exponential back off (1s..32s), capping the
 * exponent counter. The counter resets after `RETRY_RESET_AFTER_MS`
 * without failures. Only exceptions are retried.
 */
private const val RETRY_RESET_AFTER_MS = 60_000L
private const val RETRY_BACKOFF_CAP = 5
private const val RETRY_QUIET_LOG_PERIOD = 10L

internal fun Flow<List<ConversationListRow>>.conversationRowsRetry():
    Flow<List<ConversationListRow>> {
    // Captured per call, so all collectors of the returned flow share this state.
    var lastFailureAt = 0L
    var episodeShift = 0
    return this.retryWhen { cause, attempt ->
        if (cause !is Exception) {
            return@retryWhen false
        }
        val now = System.currentTimeMillis()
        // lastFailureAt starts at 0, so the first failure always starts a new episode.
        if (now - lastFailureAt > RETRY_RESET_AFTER_MS) {
            episodeShift = 0
        }
        lastFailureAt = now

        // Log the first failure of an episode and then every tenth attempt.
        if (episodeShift == 0 || attempt % RETRY_QUIET_LOG_PERIOD == 0L) {
            Utils.handleException(ControllerConversationListRepository.logger, cause)
        }
        // Shift 0..5 gives 1000, 2000, 4000 ... 32000 ms.
        val backoffMs = 1000L shl episodeShift
        delay(backoffMs)
        if (episodeShift < RETRY_BACKOFF_CAP) {
            episodeShift++
        }

        true
    }
}
