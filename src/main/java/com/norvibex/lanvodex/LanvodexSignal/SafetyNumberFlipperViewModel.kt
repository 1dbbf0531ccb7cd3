package com.norvibex.lanvodex.LanvodexSignal

import androidx.lifecycle.ViewModel

/**
 * Holds the index of the currently visible safety-number page.
 */
class SafetyNumberFlipperViewModel : ViewModel() {

    /** Current 0-based page index. Starts at 0. */
    var currentIndex: Int = 0
        private set

    /**
     * A separate flag is needed because currentIndex alone cannot tell an unseeded 0 from a seeded
     * 0.
     */
    private var seeded: Boolean = false

    /**
     * Seed [currentIndex] on first call. Subsequent calls are no-ops so a
     * re-bind doesn't reset a user who has already moved to a different page.
     */
    fun initIndexIfNeeded(initialIndex: Int) {
        if (!seeded) {
            currentIndex = initialIndex
            seeded = true
        }
    }

    /**
     * Record the newly selected page index.
     */
    fun onIndexSelected(index: Int) {
        // No range check here; callers must pass a valid page index.
        currentIndex = index
    }
}
