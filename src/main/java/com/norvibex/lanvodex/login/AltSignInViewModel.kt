package com.norvibex.lanvodex.login

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * State and rules for the email/username + password and Facebook sign-in screen.
 */
class AltSignInViewModel(
    private val savedState: SavedStateHandle,
    rememberedEmail: String = "",
    private val isBusinessUser: () -> Boolean = { LanvodexApplication.getInstance().isBusinessUser() },
    private val hasNetwork: () -> Boolean = { ConnectivityListener.getInstance().hasNetwork() },
    private val isValidEmail: (String) -> Boolean = { Utils.isValidEmail(it) },
    private val digest: (String) -> String = { Utils.getDigest(it, "SHA512") },
    private val resolver: (Int, Array<Any>) -> String = { resId, args ->
        LanvodexApplication.getContext().getString(resId, *args)
    },
) : ViewModel() {

    /** What the screen draws. */
    data class UiState(
        val stop: AltStop = AltStop.SIGN_IN,
        /** Inline error under the fields. */
        val errorText: String? = null,
        /** Message shown on the FACEBOOK_BLOCKED stop. */
        val blockedMessage: String? = null,
        /** Whether Facebook sign-in is offered; set by the screen. */
        val facebookAvailable: Boolean = false,
    )

    /** The step the screen shows. */
    enum class AltStop { SIGN_IN, CONNECTING, FACEBOOK_DISCLOSURE, FACEBOOK_BLOCKED }

    /** One-shot effects (see VmEventFlow). */
    sealed interface Effect {
        /** Start an email/username sign-in with the password digest. */
        data class StartEmailSession(val login: String, val digest: String) : Effect
        /** Start the Facebook login. */
        data object StartFacebookLogin : Effect
        data object HideKeyboard : Effect
        data object Finish : Effect
    }

    private val _state = MutableStateFlow(
        UiState(
            stop = restoredStop(),
            errorText = savedState.get<String>(KEY_ERROR),
            blockedMessage = savedState.get<String>(KEY_BLOCKED),
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    // A saved value wins over rememberedEmail. The password is never saved, so it is empty after a
    // restore.
    var emailOrUsername by mutableStateOf(savedState.get<String>(KEY_EMAIL) ?: rememberedEmail)
        private set
    var password by mutableStateOf("")
        private set

    private val _effects = VmEventFlow<Effect>()
    val effects: Flow<Effect> = _effects.flow

    // --- inputs -------------------------------------------------------------------------

    fun onEmailOrUsernameChange(value: String) {
        emailOrUsername = value
        savedState[KEY_EMAIL] = value
        clearError()
    }

    fun onPasswordChange(value: String) {
        password = value
        clearError()
    }

    fun setFacebookAvailable(available: Boolean) = set { copy(facebookAvailable = available) }

    // --- sign-in with password ------------------------------------------------------------

    fun signInWithPassword() {
        // Both values are trimmed before validation, so the digest is taken of the trimmed
        // password.
        val loginName = emailOrUsername.trim()
        val pass = password.trim()
        validationMessage(loginName, pass, isBusinessUser(), isValidEmail)?.let { (resId, arg) ->
            showError(resolve(resId, arg))
            return
        }
        // The keyboard is hidden once input is valid, even when the network check below then
        // fails.
        _effects.tryEmit(Effect.HideKeyboard)
        if (!hasNetwork()) {
            showError(resolve(R.string.login_no_connectivity))
            return
        }
        // CONNECTING is set before the effect is emitted, so back() is inert while the session
        // starts.
        onSessionStarting()
        _effects.tryEmit(Effect.StartEmailSession(loginName, digest(pass)))
    }

    /** A sign-in session is starting; shows CONNECTING. */
    fun onSessionStarting() = moveTo(AltStop.CONNECTING, null)

    /** The session start failed; back to SIGN_IN, where the failure is then shown. */
    fun returnToSignIn() = moveTo(AltStop.SIGN_IN, null)

    /**
     * A sign-in attempt failed: back to SIGN_IN with [error], or with the connectivity or
     * generic error message.
     */
    fun onSignInFailed(error: String, statusCode: Int, noConnectivity: Boolean) {
        val message = when {
            // No connectivity takes precedence over any server error text.
            noConnectivity -> resolve(R.string.login_no_connectivity)
            error.isBlank()   -> resolve(R.string.login_error)
            else           -> error
        }
        moveTo(AltStop.SIGN_IN, message)
    }

    // --- Facebook -------------------------------------------------------------------------

    fun openFacebookDisclosure() {
        if (!_state.value.facebookAvailable) return // Facebook sign-in is not offered
        moveTo(AltStop.FACEBOOK_DISCLOSURE, null)
    }

    fun continueWithFacebook() {
        if (!hasNetwork()) {
            // This is reached from the disclosure stop, so it returns to SIGN_IN rather than only
            // showing the error.
            moveTo(AltStop.SIGN_IN, resolve(R.string.login_no_connectivity))
            return
        }
        onSessionStarting()
        _effects.tryEmit(Effect.StartFacebookLogin)
    }

    /** Facebook login was cancelled. */
    fun onFacebookCancelled() = moveTo(AltStop.SIGN_IN, resolve(R.string.auth_alt_fb_cancelled))

    /** Facebook login failed. */
    fun onFacebookError() = moveTo(AltStop.SIGN_IN, resolve(R.string.auth_alt_fb_failed))

    /**
     * Facebook sign-in was refused. Stop on the blocked screen with [message], or with no
     * message when it is blank.
     */
    fun onFacebookForbidden(message: String) {
        // A blank message is stored and shown as no message at all.
        val blocked = message.ifBlank { null }
        savedState[KEY_BLOCKED] = blocked
        _state.update { it.copy(stop = AltStop.FACEBOOK_BLOCKED, blockedMessage = blocked, errorText = null) }
        savedState[KEY_STOP] = AltStop.FACEBOOK_BLOCKED.name
    }

    // --- navigation -----------------------------------------------------------------------

    /** Back: blocked and disclosure return to sign-in, sign-in exits, connecting is not cancellable. */
    fun back() {
        when (_state.value.stop) {
            AltStop.SIGN_IN               -> _effects.tryEmit(Effect.Finish)
            AltStop.FACEBOOK_BLOCKED,
            AltStop.FACEBOOK_DISCLOSURE -> moveTo(AltStop.SIGN_IN, _state.value.errorText)
            AltStop.CONNECTING          -> { /* session running; back does nothing */ }
        }
    }

    // --- internals --------------------------------------------------------------------------

    private fun showError(text: String) {
        _state.update { it.copy(errorText = text) }
    }

    private fun clearError() {
        // This only writes when an error is shown, so ordinary typing doesn't touch the saved
        // state or the flow.
        if (_state.value.errorText != null) {
            savedState[KEY_ERROR] = null
            set { copy(errorText = null) }
        }
    }

    private fun moveTo(stop: AltStop, errorText: String?) {
        // The stop and error are saved before the flow updates, so a restore matches what was last
        // drawn.
        savedState[KEY_STOP] = stop.name
        savedState[KEY_ERROR] = errorText
        _state.update { it.copy(stop = stop, errorText = errorText) }
    }

    private fun set(transform: UiState.() -> UiState) {
        _state.update(transform)
    }

    /** The saved stop, or SIGN_IN when it is missing, unknown or CONNECTING. */
    private fun restoredStop(): AltStop =
        savedState.get<String>(KEY_STOP)?.let { runCatching { AltStop.valueOf(it) }.getOrNull() }
            ?.takeIf { it != AltStop.CONNECTING }
            ?: AltStop.SIGN_IN

    private fun resolve(@StringRes resId: Int, arg: String? = null): String =
        resolver(resId, if (arg == null) arrayOf() else arrayOf<Any>(arg))

    companion object {
        private const val KEY_STOP = "alt_stop"
        private const val KEY_EMAIL = "alt_email"
        private const val KEY_ERROR = "alt_error"
        private const val KEY_BLOCKED = "alt_blocked"

        /**
         * Error text from a sign-in response body: its "error", else its "message";
         * the body itself when it isn't JSON.
         */
        @JvmStatic
        fun simulatedErrorMessage(body: String): String =
            try {
                // optString gives "" when a key is missing, so a blank "error" falls back to
                // "message". A body that isn't JSON, such as "Bad gateway", is returned unchanged.
                JSONObject(body).optString("error").ifBlank { JSONObject(body).optString("message") }
            } catch (_: Exception) {
                body
            }

        /**
         * Input check: email/username first, then password. Null means valid. The password
         * minimum depends on the account type.
         */
        @JvmStatic
        fun validationMessage(
            emailAddress: String,
            password: String,
            businessUser: Boolean,
            isValidEmail: (String) -> Boolean = { Utils.isValidEmail(it) },
        ): Pair<Int, String?>? {
            // Accepts a valid email or a bare name of 2 to 30 word characters, optionally followed
            // by "@" and 2 to 30 more. For example "bob" and "bob@host" pass, but "a" and
            // "bob.smith" do not.
            val validEmail = isValidEmail(emailAddress) || emailAddress.matches(Regex("^\\w{2,30}(?:@\\w{2,30})?$"))
            if (!validEmail) return R.string.signup_error_email_username to null
            // Business accounts need at least 7 characters and others at least 5. A regular user's
            // "abcd" fails, and the minimum "5" is returned as the format argument.
            val min = if (businessUser) 7
                      else 5
            if (password.isEmpty() || password.length < min) {
                return R.string.signup_error_password to min.toString()
            }
            return null
        }
    }
}
