package com.norvibex.lanvodex.phoneauth.debug

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the forced phone join on the IO dispatcher, then reloads the panel state. */
private suspend fun forcePhoneJoinAndReload(
    deps: PhoneAuthDebugDeps,
    prefs: PhoneAuthDebugPrefs,
    state: MutableState<PanelState>,
    testNumber: MutableState<String>,
    testCode: MutableState<String>,
) {
    // Suspends until the join returns on IO.
    withContext(Dispatchers.IO) { deps.forcePhoneJoin402() }
    // Reload runs afterwards so the panel shows the post-join state.
    reload(deps, prefs, state, testNumber, testCode)
}
