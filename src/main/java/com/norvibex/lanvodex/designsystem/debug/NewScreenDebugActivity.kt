package com.norvibex.lanvodex.designsystem.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.norvibex.lanvodex.phoneauth.debug.PhoneAuthDebugDeps
import com.norvibex.lanvodex.phoneauth.debug.PhoneAuthDebugPrefs
import com.lanvodex.designsystem.LanvodexDsTheme

/** Debug host activity for trying out new screens. */
class NewScreenDebugActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before setContent, so the content is laid out edge to edge from the first frame.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Created once per activity instance, outside setContent, so recomposition reuses it.
        val phonePrefs = PhoneAuthDebugPrefs(this)
        val activity = this
        setContent {
            // null means no manual choice yet; follow the system theme.
            var manualDark by rememberSaveable { mutableStateOf<Boolean?>(null) }

            // After the first toggle, system theme changes stop applying, and saved state keeps
            // the choice across recreation.
            val darkTheme = manualDark ?: isSystemInDarkTheme()

            LanvodexDsTheme(darkTheme = darkTheme) {
                DebugHost(
                    darkTheme = darkTheme,
                    // Pin the opposite of the theme currently shown.
                    onToggleTheme = { manualDark = !darkTheme },
                    onExit = { activity.finish() },
                    phoneAuthDebugDeps = PhoneAuthDebugDeps.current(),
                    phoneAuthDebugPrefs = phonePrefs,
                )
            }
        }
    }

    companion object {
        const val FROM_NEW_SCREEN_DEBUG = "new_screen_debug"

        // Test tags for UI automation.
        const val TAG_PHONE_AUTH_DEBUG = "new_screen_debug_phone_auth_debug"
        /**
         * Tests find nodes by these strings, so changing a value breaks those lookups.
         */
        const val TAG_LIVE_HINT = "new_screen_debug_live_hint"
        const val TAG_LOGIN_V2_LIVE = "new_screen_debug_login_v2_live"
        const val TAG_SIGNUP_V2_LIVE = "new_screen_debug_signup_v2_live"
        const val TAG_AUTH_ENTRY_LIVE = "new_screen_debug_auth_entry_live"
    }
}
