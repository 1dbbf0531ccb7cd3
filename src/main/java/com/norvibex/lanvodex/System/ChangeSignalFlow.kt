package com.norvibex.lanvodex.System

import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.retryWhen

private const val RETRY_BACKOFF_BASE_MS = 1_000L
private const val RETRY_BACKOFF_MAX_SHIFT = 5   // backoff caps at 1s << 5 = 32s

/**
 * A failure more than this long after the previous one starts a new episode,
 * which resets the backoff.
 */
private const val RETRY_EPISODE_GAP_MS = 60_000L

/**
 * After the first failure of an episode, only attempts that are a multiple of
 * this are reported.
 */
private const val RETRY_REPORT_EVERY_N = 10L

/**
 * Retry policy for long-lived collectors: any [Exception] is retried forever with
 * exponential backoff (1 s doubling up to 32 s), with no attempt cap. The backoff
 * resets once failures are more than [RETRY_EPISODE_GAP_MS] apart.
 *
 * [reportFailure] is called for the first failure of an episode and then for every
 * [RETRY_REPORT_EVERY_N]th attempt; by default it goes to Utils.handleException.
 */
fun <T> Flow<T>.retryResilient(
    logger: RVLog,
    reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) },
): Flow<T> {
    // This state belongs to the returned flow, so every collection of that flow shares one backoff
    // and report schedule.
    var lastFailureAt = 0L
    var episodeShift = 0
    return retryWhen { e, attempt ->
        // Throwables that are not Exceptions are not retried.
        if (e !is Exception) false
        else {
            val now = System.currentTimeMillis()
            // lastFailureAt starts at 0, so the first failure always opens an episode.
            if (now - lastFailureAt > RETRY_EPISODE_GAP_MS) episodeShift = 0
            lastFailureAt = now
            // Report the first failure of an episode, then only every Nth attempt.
            if (episodeShift == 0 || attempt % RETRY_REPORT_EVERY_N == 0L) reportFailure(e)
            // The shift runs from 0 to 5, giving waits of 1, 2, 4, 8, 16 and then 32 s, which
            // repeats. The attempt count used for reporting never resets between episodes.
            val wait = RETRY_BACKOFF_BASE_MS shl episodeShift
            delay(wait)
            if (episodeShift < RETRY_BACKOFF_MAX_SHIFT) episodeShift++
            true
        }
    }
}
