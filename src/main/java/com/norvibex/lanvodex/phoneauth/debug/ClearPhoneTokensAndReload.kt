package com.norvibex.lanvodex.phoneauth.debug

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the phone session token store on the IO dispatcher, reports it in the
 *  status line, then reloads the panel state. */
private suspend fun clearPhoneTokensAndReload(
    deps: PhoneAuthDebugDeps,
    prefs: PhoneAuthDebugPrefs,
    statusLine: MutableState<String>,
    state: MutableState<PanelState>,
    testNumber: MutableState<String>,
    testCode: MutableState<String>,
) {
    // The clear finishes before the message is set, so the status never runs ahead of it.
    withContext(Dispatchers.IO) { deps.store().clear() }
    statusLine.value =
        "Phone tokens cleared — a phone login is now signed out on the next credentials check."
    // Reload last so the panel reflects the emptied store.
    reload(deps, prefs, state, testNumber, testCode)
}
