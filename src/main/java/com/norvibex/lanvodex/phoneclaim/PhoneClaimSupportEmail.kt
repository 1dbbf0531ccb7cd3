package com.norvibex.lanvodex.phoneclaim

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.Settings.FeedbackFragment
import com.norvibex.lanvodex.System.LanvodexApplication

/**
 * Builds the body of a support email: a prompt the user fills in above the
 * divider, followed by the phone number being verified and prefilled diagnostics.
 */
object PhoneClaimSupportEmail {
    const val DIAGNOSTICS_MARKER = "--- Diagnostic info (please leave this section as-is) ---"

    /** Shown in place of a number the user hasn't entered yet. */
    const val NOT_ENTERED = "not entered yet"

    /**
     * @param state current verification state; the phone number shown in the body is
     * taken from it.
     */
    fun body(state: PhoneClaimState): String {
        // No else branch: a new PhoneClaimState subtype needs its own branch here or this stops
        // compiling.
        val phone = when (state) {
            is PhoneClaimState.PhoneInput ->
                if (state.phoneNumber.isNotEmpty()) state.fullE164 else NOT_ENTERED
            is PhoneClaimState.OtpInput -> state.phone
            is PhoneClaimState.Success -> state.formattedPhone
        }
        return buildString {
            // The blank lines leave room for the user to type above the phone number.
            append("Please describe the issue you're having below:\n\n\n\n")
            append("Phone number being verified: ").append(phone).append("\n\n")
            append(DIAGNOSTICS_MARKER).append("\n")
            append(diagnostics()).append("\n")
            // A missing token still produces this line, reading "unavailable".
            append("FCM Token: ").append(fcmToken() ?: "unavailable").append("\n")
        }
    }

    /**
     * These live on a singleton, so a provider set by one test stays in effect until reset to
     * null.
     */
    @VisibleForTesting var diagnosticsProviderForTest: (() -> String)? = null
    @VisibleForTesting var fcmTokenProviderForTest: (() -> String?)? = null

    private fun diagnostics(): String {
        // Any Exception from either source yields fixed text, so body() never fails because of
        // diagnostics.
        return try {
            diagnosticsProviderForTest?.invoke() ?: FeedbackFragment.buildAppInfoString()
        } catch (e: Exception) { "Diagnostics unavailable" }
    }

    private fun fcmToken(): String? {
        return try {
            // A non-null test value returns from fcmToken directly; a null value falls through to
            // preferences.
            fcmTokenProviderForTest?.invoke()?.let { return it }
            val token = LanvodexApplication.getInstance().preferences
                .read("registrationKey", "")
            // An empty stored key becomes null, so the email prints "unavailable".
            token.ifEmpty { null }
        } catch (e: Exception) { null }
    }
}
