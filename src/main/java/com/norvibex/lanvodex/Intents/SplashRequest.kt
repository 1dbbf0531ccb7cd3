package com.norvibex.lanvodex.Intents

import android.net.Uri
import kotlin.jvm.JvmField

/**
 * The launch inputs [SplashRouter] keys off, flattened out of the launching intent.
 */
data class SplashRequest(
    val action: String?,
    val categories: Set<String>,
    val data: Uri?,
    val mimeType: String?,
    /** Thread id extra, used for the HOTLINE route. */
    val threadIdExtra: String?,
    /** Launched from recents; the router treats this as a plain launcher start. */
    val launchedFromRecents: Boolean,
    /** Whether this activity is the task root (drives FinishOnly vs Main on a launcher tap). */
    val isTaskRoot: Boolean,
    /** Whether the user is logged in. */
    val loggedIn: Boolean,
    /** Stored pending-invite state. */
    val storedInvite: StoredInvite
) {
    /**
     * Stored pending-invite state. The router falls back to these values when the
     * current launch carries no invite data.
     */
    data class StoredInvite(
        val suggestedUserId: String?,
        val threadId: String?,
        val email: String?,
        /** Whether the stored email is recognised (drives the email signup reason). */
        val recognisedEmail: Boolean
    ) {
        /**
         * NONE means no stored invite. Its recognisedEmail is false, so a logged-out route built
         * with it never gets the reason 41 signup.
         */
        companion object {
            @JvmField
            val NONE = StoredInvite(null, null, null, false)
        }
    }
}
