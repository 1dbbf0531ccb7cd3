package com.norvibex.lanvodex.phoneauth.debug

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads host, prefs, login state and the token store off the main thread into [state], then
 * re-seeds both text fields from the stored prefs, as the panel's own reload does.
 */
internal suspend fun reload(
    deps: PhoneAuthDebugDeps,
    prefs: PhoneAuthDebugPrefs,
    state: MutableState<PanelState>,
    testNumber: MutableState<String>,
    testCode: MutableState<String>,
) {
    val fresh = withContext(Dispatchers.IO) {
        PanelState(
            deps.hostName(),
            prefs.load(),
            deps.hasLoginCredentials(),
            deps.isPhoneLogin(),
            inspectPhoneTokens(deps.store().load()),
            true,
        )
    }
    state.value = fresh
    testNumber.value = fresh.prefs.testNumber
    testCode.value = fresh.prefs.testCode
}
