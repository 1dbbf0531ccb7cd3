package com.norvibex.lanvodex.designsystem.debug

/** Screens the debug host can show. */
internal enum class DebugScreen {
    /**
     * Each constant names one screen; the _LIVE entries are the live flows.
     */
    MENU, SIGNUP, LOGIN,
    LOGIN_V2,
    SIGNUP_V2,
    LOGIN_V2_LIVE, SIGNUP_V2_LIVE,
    AUTH_ENTRY_LIVE,
    PHONE_AUTH_DEBUG,
}
