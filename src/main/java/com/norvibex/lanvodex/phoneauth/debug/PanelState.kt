package com.norvibex.lanvodex.phoneauth.debug

/**
 * Render state for the phone auth debug panel.
 */
internal data class PanelState(
    val host: String = "",
    val prefs: PhoneAuthDebugPrefs.Snapshot = PhoneAuthDebugPrefs.Snapshot("", "", false),
    val hasCreds: Boolean = true,
    val isPhoneLogin: Boolean = false,
    val tokens: PhoneTokenInspection? = null,
    val loaded: Boolean = false,
)
