package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.delay

/** Local 1-second ticker: applies the remaining seconds each second, stops at 0. */
internal suspend fun PhoneAuthViewModel.startTicker(seconds: Int) {
    var remaining = seconds
    // Input 3 applies 2, 1, 0; zero or less applies nothing.
    while (remaining > 0) {
        delay(1_000L)
        remaining -= 1
        applyCooldown(remaining)
    }
}
