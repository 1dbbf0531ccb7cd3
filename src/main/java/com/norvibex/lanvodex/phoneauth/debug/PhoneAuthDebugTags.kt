package com.norvibex.lanvodex.phoneauth.debug

/**
 * Stable `testTag` identifiers for the phone-auth debug harness.
 */
object PhoneAuthDebugTags {

    /** Root container for the panel. */
    const val PANEL = "phone_auth_debug_panel"

    // ---- Control bar ----
    const val APPLY_SESSION = "phone_auth_debug_apply_session"
    /**
     * Tests look controls up by these strings, so changing a value breaks those lookups.
     */
    const val CLEAR_TOKENS = "phone_auth_debug_clear_tokens"
    const val FORCE_402 = "phone_auth_debug_force_402"
    const val OPEN_HOST_SETTINGS = "phone_auth_debug_open_host_settings"

    // ---- Token inspector + host override ----
    const val TOKEN_INSPECTOR = "phone_auth_debug_token_inspector"
    const val HOST = "phone_auth_debug_host"

    // ---- Server flag chips ----
    const val FLAG_REMOTE_CONFIG = "phone_auth_debug_flag_rc"
    const val FLAG_FORCE_ON = "phone_auth_debug_flag_on"
    const val FLAG_FORCE_OFF = "phone_auth_debug_flag_off"

    // ---- Test recipient ----
    const val TEST_NUMBER = "phone_auth_debug_test_number"
    const val TEST_CODE = "phone_auth_debug_test_code"

    // ---- Error simulator ----
    const val SIMULATOR_SUMMARY = "phone_auth_debug_sim_summary"
    /**
     * simulatorTag shares the "phone_auth_debug_sim_" prefix, so an endpoint short name of
     * "summary" or "reset" would collide with these tags.
     */
    const val SIMULATOR_RESET = "phone_auth_debug_sim_reset"

    /** Generates `phone_auth_debug_sim_<short>` (e.g. `send_code` → `phone_auth_debug_sim_send_code`). */
    fun simulatorTag(shortEndpoint: String): String = "phone_auth_debug_sim_$shortEndpoint"
}
