package com.norvibex.lanvodex.login.v2

import kotlin.ranges.coerceAtLeast

/**
 * Minimum-hold calculus for the v2 splash screen: the splash stays visible for at
 * least [MIN_VISIBLE_MS] unless the hold is skipped.
 */
internal object SplashV2Hold {
    const val MIN_VISIBLE_MS: Long = 1_000L

    /**
     * How many more ms must pass before forwarding to the next screen. `0` when the
     * hold is skipped or when the elapsed time already met [MIN_VISIBLE_MS].
     *
     *  - skipped → 0
     *  - elapsed > 1s → 0 (hold already past)
     *  - elapsed = 1s → 0 (boundary, exclusive)
     *  - elapsed < 1s → MIN_VISIBLE_MS - elapsed
     *  - elapsed = 0 → MIN_VISIBLE_MS
     *  - negative elapsed (clock skew) → clamped to MIN_VISIBLE_MS rather than overshooting
     */
    @JvmStatic
    fun remainingMs(startMs: Long, nowMs: Long, skip: Boolean): Long {
        if (skip) return 0L
        // Clamping before subtracting means a clock that moved backwards gives exactly
        // MIN_VISIBLE_MS. For example, start 500 and now 300 give elapsed 0, so 1000.
        val elapsed = (nowMs - startMs).coerceAtLeast(0L)
        // For example, elapsed 400 gives 600. Elapsed 1500 would give -500, which is clamped to 0.
        return (MIN_VISIBLE_MS - elapsed).coerceAtLeast(0L)
    }
}
