/*
 * Runs the alternative sign-in screen in Compose, offering email or username with password and,
 * when allowed, Facebook login. Taps go to AltSignInViewModel, which holds the current step, and
 * the activity reacts to the ViewModel's one-shot effects by starting sessions, launching the
 * Facebook SDK, hiding the keyboard or finishing. Session starts go through SessionManager with a
 * LoginCallbackUtil callback subclass whose failures return here and are shown inline via the
 * ViewModel. Facebook SDK results reach fbSdkCallback only because onActivityResult forwards them
 * to the CallbackManager registered in setUpFacebook. The apply-session extra gates every session
 * start through refusedAsDryRun.
 */
package com.norvibex.lanvodex.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.Network.RVNetClientDelegate
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Preferences.Preferences
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.login.AltSignInViewModel.AltStop
import com.norvibex.lanvodex.login.ui.AuthV2ConnectingScreen
import com.norvibex.lanvodex.login.ui.EmailSignInV2Screen
import com.norvibex.lanvodex.login.ui.FacebookBlockedV2Screen
import com.norvibex.lanvodex.login.ui.FacebookSignInV2Screen
import com.norvibex.lanvodex.phoneauth.PhoneAuthActivity
import com.norvibex.lanvodex.phoneauth.PhoneAuthMode
import com.lanvodex.designsystem.LanvodexDsTheme
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Alternative sign-in: email or username with password, and optionally Facebook.
 *
 * Steps:
 *  - SIGN_IN: email-or-username + password, Forgot/Back/Sign-In, optional Facebook.
 *  - CONNECTING: progress while the session is being started.
 *  - FACEBOOK_DISCLOSURE: disclosure shown before the Facebook SDK login.
 *  - FACEBOOK_BLOCKED: notice when the Facebook login is refused (403), with account creation.
 *
 * Sessions are started through the `SessionManager` singleton; its callbacks arrive off the main
 * thread, so every completion hops to the UI thread.
 *
 * When [EXTRA_APPLY_SESSION] is false, sign-in attempts are refused with an inline message.
 */
class AltSignInActivity : LanvodexActivity(), ForceLoginThroughFacebookAction {

    /**
     * Read once, on first use; it is true when there is no intent or the extra is absent, so only
     * an explicit false turns on the refusal path.
     */
    private val applySession: Boolean by lazy {
        intent?.getBooleanExtra(EXTRA_APPLY_SESSION, true) ?: true
    }

    /**
     * The entry point this screen was opened from; FROM_UNKNOWN when not given.
     */
    private val from: String by lazy {
        intent?.getStringExtra(EXTRA_FROM) ?: FROM_UNKNOWN
    }

    /**
     * The remembered email comes from preferences and is empty when preferences are null or the
     * key is missing; the SavedStateHandle is built from this activity's saved state.
     */
    private val viewModel: AltSignInViewModel by viewModels {
        viewModelFactory {
            initializer {
                AltSignInViewModel(
                    savedState = createSavedStateHandle(),
                    rememberedEmail = LanvodexApplication.getInstance().preferences
                        ?.read("user_email", "") ?: "",
                )
            }
        }
    }

    /**
     * A single delegate instance serves both the normal SDK path and the forced account-creation
     * path, so their failures share the 403 handling below.
     */
    private val facebookLoginCallback: RVNetClientDelegate by lazy { AltFacebookLoginCallback() }
    /**
     * Non-null only after setUpFacebook registered it; onActivityResult and onDestroy both do
     * nothing with it when it is null.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Results from LoginManager, delivered through callbackManager; each UI change is posted with
     * runOnUiThread.
     */
    private val fbSdkCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            // The dry-run check comes before the step changes to CONNECTING, so a refused attempt
            // stays on the current step with its message.
            if (refusedAsDryRun("facebook")) return
            runOnUiThread { viewModel.onSessionStarting() }
            try {
                SessionManager.getInstance().startSessionWithFacebook(
                    facebookLoginCallback,
                    result.accessToken.token,
                    false,
                )
            } catch (e: Exception) {
                // Marks the login as failed before showing the inline error with code -1.
                SessionManager.getInstance().setLogInResult(false)
                runOnUiThread {
                    showInlineFailure(
                        message = "Facebook login, could not start session",
                        errorCode = -1,
                    )
                }
            }
        }

        override fun onCancel() {
            runOnUiThread { viewModel.onFacebookCancelled() }
        }

        override fun onError(error: FacebookException) {
            runOnUiThread { viewModel.onFacebookError() }
        }
    }

    override fun shouldIncludeActionBarInTheme(): Boolean = false

    /**
     * Overridden with no action, so moving to the background triggers nothing from this screen.
     */
    override fun goingToBackground() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super<LanvodexActivity>.onCreate(savedInstanceState)
        // Runs before anything is drawn so the Compose content can draw behind the system bars;
        // imePadding below keeps fields above the keyboard.
        with(this) { enableEdgeToEdge() }

        // Already signed in: nothing to do here.
        if (hasLoginCredentials()) {
            Toast.makeText(this, R.string.phone_auth_already_signed_in, Toast.LENGTH_LONG).show()
            // Finishing before setContent and setUpFacebook means no UI is built and no Facebook
            // callback is registered, so onDestroy finds callbackManager null.
            finish()
            return
        }

        // Facebook login is only set up when enabled for a non-business user.
        setUpFacebook()

        // Collection starts on each STARTED and stops on STOPPED, so handleEffect runs only while
        // the screen is visible and on the main thread of lifecycleScope.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.effects.collect { handleEffect(it) }
            }
        }
        // Read once at creation; a theme change is only picked up when the activity is created
        // again.
        val darkTheme = ThemeUtils.isDarkThemeSelected()
        setContent {
            LanvodexDsTheme(darkTheme = darkTheme) {
                val state by viewModel.state.collectAsStateWithLifecycle()
                // System back goes to the ViewModel, which chooses between moving to an earlier
                // step and emitting Finish.
                BackHandler {
                    viewModel.back()
                }
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(LanvodexDsTheme.colors.surfacePrimary),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Content(
                        state = state,
                        Modifier
                            .fillMaxSize()
                            .imePadding(),
                    )
                }
            }
        }
    }

    @Composable
    private fun Content(
        state: AltSignInViewModel.UiState,
        modifier: Modifier,
    ) {
        // Each step maps to one screen; the step value comes from the state collected in onCreate.
        when (state.stop) {
            AltStop.CONNECTING -> {
                AuthV2ConnectingScreen(
                    text = getString(R.string.auth_alt_signing_in),
                    modifier = modifier.testTag(TAG_CONNECTING),
                )
            }

            AltStop.SIGN_IN -> {
                // Passing a null onFacebook when Facebook is unavailable lets the screen leave out
                // its Facebook option.
                EmailSignInV2Screen(
                    emailOrUsername = viewModel.emailOrUsername,
                    onEmailOrUsernameChange = viewModel::onEmailOrUsernameChange,
                    password = viewModel.password,
                    onPasswordChange = viewModel::onPasswordChange,
                    onBack = viewModel::back,
                    onForgotPassword = ::openForgotPassword,
                    onSignIn = ::signInWithPassword,
                    modifier = modifier.testTag(TAG_SIGN_IN),
                    onFacebook = if (state.facebookAvailable) ::openFacebookDisclosure else null,
                    errorMessage = state.errorText,
                )
            }

            AltStop.FACEBOOK_DISCLOSURE -> {
                // Back and Skip both call viewModel.back, so skipping the disclosure behaves
                // exactly like going back.
                FacebookSignInV2Screen(
                    onBack = viewModel::back,
                    onContinueWithFacebook = ::startFacebookLogin,
                    onSkip = viewModel::back,
                    modifier = modifier.testTag(TAG_FACEBOOK_DISCLOSURE),
                )
            }

            AltStop.FACEBOOK_BLOCKED -> {
                // The only step without a test tag.
                FacebookBlockedV2Screen(
                    message = state.blockedMessage,
                    onBack = viewModel::back,
                    onCreateAccount = ::createAccountFromBlocked,
                    modifier = modifier,
                )
            }
        }
    }

    /** One-shot actions from the ViewModel. */
    private fun handleEffect(effect: AltSignInViewModel.Effect) {
        // Here the activity turns ViewModel effects into Android and SDK calls.
        when (effect) {
            is AltSignInViewModel.Effect.StartEmailSession -> {
                // The click is tracked before startLanvodexSession, so it is recorded even when
                // the dry-run check then refuses the attempt.
                trackLoginClicked("email")
                startLanvodexSession(effect.login, effect.digest)
            }
            AltSignInViewModel.Effect.StartFacebookLogin -> launchFacebookSdk()
            AltSignInViewModel.Effect.HideKeyboard -> hideKeyboard()
            AltSignInViewModel.Effect.Finish -> finish()
        }
    }

    override fun onDestroy() {
        // LoginManager is a singleton; unregistering drops its reference to fbSdkCallback, which
        // holds this activity.
        callbackManager?.let { LoginManager.getInstance().unregisterCallback(it) }
        callbackManager = null
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Needed for the Facebook SDK to deliver its login result to fbSdkCallback.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // Back from password reset with result 3: sign in with the saved credentials.
        if (requestCode == LoginLanding.PASSWORD_RESET_REQUEST_CODE && resultCode == NewUserSignup.RESULT_PASSWORD_SET) {
            // Nothing happens when preferences are null or the stored email reads as null;
            // otherwise the step is set to CONNECTING before the session starts.
            LanvodexApplication.getInstance().preferences?.let { prefs ->
                val username = prefs.read("user_email", Preferences.DEFAULT_USER_EMAIL)
                if (username != null) {
                    val password = prefs.read("user_password", "")
                    viewModel.onSessionStarting()
                    startLanvodexSession(username, password!!)
                }
            }
        }
    }

    /**
     * Email sessions start only from the StartEmailSession effect or from the password-reset
     * result, never straight from this tap.
     */
    private fun signInWithPassword() {
        viewModel.signInWithPassword()
    }

    /**
     * Saves the credentials, splits a `host:port` host setting into host and port, and starts
     * the Lanvodex session.
     */
    private fun startLanvodexSession(login: String, digest: String) {
        // Returning here skips the preference writes too, so a refused dry run stores no
        // credentials.
        if (refusedAsDryRun("email")) {
            return
        }
        LanvodexApplication.getInstance().preferences?.let { prefs ->
            prefs.write("user_email", login)
            prefs.write("user_password", digest)
            // Falls back to the default host when the key is missing or reads as null.
            val hostPort = prefs.read(
                "lanvodex_host_name",
                getString(com.norvibex.lanvodex.R.string.default_host),
            ) ?: getString(com.norvibex.lanvodex.R.string.default_host)
            if (!TextUtils.isEmpty(hostPort)) {
                // For example "host.local:8443" stores host "host.local" and port "8443";
                // "host.local" with no colon stores only the host and leaves the stored port as it
                // was.
                val split = hostPort.split(":")
                prefs.write("lanvodex_host_name", split[0])
                if (split.size == 2) {
                    prefs.write("lanvodex_port", split[1])
                }
            }
        }

        // A fresh callback per attempt, carrying the login so the base class gets the email it was
        // built with.
        val loginCallback: RVNetClientDelegate = AltEmailLoginCallback(login)
        try {
            SessionManager.getInstance().startSessionWithLanvodex(loginCallback, login, digest)
        } catch (e: Exception) {
            // Same failure handling as the Facebook path: log-in result false, inline error with
            // code -1.
            SessionManager.getInstance().setLogInResult(false)
            showInlineFailure(
                message = "Lanvodex Login, cannot start session",
                errorCode = -1,
            )
        }
    }

    /** Forgot-password → the password-reset screen. */
    private fun openForgotPassword() {
        LanvodexApplication.getInstance().trackMixPanelEvent("/landing/forgot_password_clicked", null)
        val resetIntent = Intent(this, PasswordReset::class.java)
        // Whitespace is trimmed, and the extra is added only when something remains, so the reset
        // screen receives no blank email.
        val email = viewModel.emailOrUsername.trim()
        if (email.isNotEmpty()) {
            resetIntent.putExtra("email", email)
        }
        // This request code is the one onActivityResult checks for the password-reset return.
        startActivityForResult(resetIntent, LoginLanding.PASSWORD_RESET_REQUEST_CODE)
    }

    /**
     * Registers the Facebook SDK callback when Facebook login is enabled for this user.
     */
    private fun setUpFacebook() {
        // Any exception during the check or registration counts as Facebook being unavailable.
        val available = try {
            val lanvodexApp = LanvodexApplication.getInstance()
            // Facebook requires an application instance, a non-business user and the SDK flag; the
            // manager is stored only after registering succeeds.
            val enabled = lanvodexApp != null &&
                !lanvodexApp.isBusinessUser &&
                lanvodexApp.isFacebookSDKEnabled
            if (enabled) {
                val manager = CallbackManager.Factory.create()
                LoginManager.getInstance().registerCallback(manager, fbSdkCallback)
                callbackManager = manager
            }
            enabled
        } catch (e: Exception) {
            false
        }
        // The ViewModel is told in both cases, which decides whether the sign-in step gets a
        // Facebook option.
        viewModel.setFacebookAvailable(available)
    }

    private fun openFacebookDisclosure() {
        LanvodexApplication.getInstance()
            .trackMixPanelEvent(
                "prominent_disclosure_social_account_page_view",
                JSONObject(),
            )
        // Tracking comes first; the step change is left to the ViewModel.
        viewModel.openFacebookDisclosure()
    }

    /**
     * The disclosure Continue: records the interaction, then continues with Facebook.
     */
    private fun startFacebookLogin() {
        Utils.trackContactsDialogMixpanelEvent(
            "prominent_disclosure_social_account_page",
            "ok",
        )
        // The ViewModel decides what follows; the SDK itself is launched only from the
        // StartFacebookLogin effect.
        viewModel.continueWithFacebook()
    }

    private fun launchFacebookSdk() {
        try {
            // The outcome returns through onActivityResult and callbackManager to fbSdkCallback; a
            // synchronous exception is reported as a Facebook error instead.
            LoginManager.getInstance().logInWithReadPermissions(
                this,
                FACEBOOK_PERMISSIONS,
            )
        } catch (e: Exception) {
            viewModel.onFacebookError()
        }
    }

    /**
     * Starts a Facebook session that creates the account, using the current Facebook access token.
     * Without a network or a token, shows a connectivity failure.
     */
    @UiThread
    override fun forceAccountLoginThroughFacebook() {
        LanvodexApplication.getInstance().trackMixPanelEvent("/login/facebook_clicked/create", null)

        val accessToken = AccessToken.getCurrentAccessToken()
        val tokenString = accessToken?.token
        // No network and no token are reported the same way: empty message, code -1, flagged as a
        // connectivity failure.
        if (!ConnectivityListener.getInstance().hasNetwork() || tokenString == null) {
            viewModel.onSignInFailed(error = "", statusCode = -1, noConnectivity = true)
            return
        }
        // The dry-run check follows the connectivity check, so offline users see the connectivity
        // failure rather than the refusal.
        if (refusedAsDryRun("facebook_force")) return
        viewModel.onSessionStarting()
        // The true flag is the difference from the normal SDK success path, which passes false.
        SessionManager.getInstance().startSessionWithFacebook(
            facebookLoginCallback, tokenString, true,
        )
    }

    /** Facebook blocked → phone sign-up, keeping the apply-session setting. */
    private fun createAccountFromBlocked() {
            startActivity(
                PhoneAuthActivity.intent(
                    this,
                    PhoneAuthMode.SIGNUP,
                    apply = applySession,
                    from = FROM_FB_BLOCKED,
                ),
        )
        // Finishing right after launching means Back from phone sign-up does not return to this
        // screen.
        finish()
    }

    @VisibleForTesting
    inner class AltEmailLoginCallback(email: String) : LoginCallbackUtil.EmailLoginCallback(
        activity = this@AltSignInActivity,
        button = null,
        autoFbLogin = false,
        email = email,
    ) {
        override fun didFailWithError(request: SessionManagerRequest, error: String, errorCode: Int) {
            // The request is marked cancelled before the base class handles the failure.
            cancelFailedRequest(request)
            super.didFailWithError(request, error, errorCode)
        }

        override fun showLoginFailure(
            request: SessionManagerRequest?,
            error: String,
            errorCode: Int,
        ) {
            // Replaces the base failure display with the inline message on the current step.
            showInlineFailure(error, errorCode)
        }
    }

    @VisibleForTesting
    inner class AltFacebookLoginCallback : LoginCallbackUtil.FacebookLoginCallback(
        this@AltSignInActivity,
        null,
        false,
    ) {
        override fun didFailWithError(
            request: SessionManagerRequest,
            error: String,
            errorCode: Int,
        ) {
            cancelFailedRequest(request)
            // A 403 skips the base handling altogether and goes to the blocked step instead of
            // back to sign-in.
            if (errorCode == 403) {
                this@AltSignInActivity.onFacebookForbidden(error)
                return
            }
            // Back to the sign-in step before the default failure handling.
            runOnUiThread { viewModel.returnToSignIn() }
            // Base handling runs after the step change has been posted, not after it has run,
            // since runOnUiThread may queue it.
            super.didFailWithError(request, error, errorCode)
        }

        override fun showLoginFailure(
            request: SessionManagerRequest?,
            error: String,
            errorCode: Int,
        ) {
            showInlineFailure(error, errorCode)
        }
    }

    private fun cancelFailedRequest(request: SessionManagerRequest) {
        request.setCancelled(true)
    }

    private fun onFacebookForbidden(error: String) {
        // The login is marked failed and any current Facebook token is logged out before the
        // blocked step appears, so a later attempt starts without the refused token.
        SessionManager.getInstance().setLogInResult(false)
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }
        runOnUiThread {
            viewModel.onFacebookForbidden(error)
        }
    }

    /**
     * When the session must not be applied, refuses the sign-in with an inline message and
     * returns true.
     */
    private fun refusedAsDryRun(source: String): Boolean {
        // Refusal uses status code 0 and is not flagged as a connectivity failure.
        if (applySession) return false
        runOnUiThread {
            viewModel.onSignInFailed(
                error = getString(R.string.alt_sign_in_dry_run_refused),
                statusCode = 0,
                noConnectivity = false,
            )
        }
        return true
    }

    /**
     * Shows a sign-in failure inline on the current step.
     */
    private fun showInlineFailure(message: String, errorCode: Int) {
        // Callers may be on a worker thread.
        runOnUiThread {
            // LoginCallbackUtil decides from the code alone whether the failure counts as a
            // connectivity problem, so the message text plays no part in that choice.
            viewModel.onSignInFailed(
                error = message,
                statusCode = errorCode,
                noConnectivity = LoginCallbackUtil.isConnectivityFailure(errorCode),
            )
        }
    }

    private fun trackLoginClicked(loginType: String) {
        val eventData = JSONObject()
        try {
            // A failure to add the field is ignored, and the event is still sent, possibly without
            // the login type.
            eventData.putOpt("login_type", loginType)
        } catch (e: Exception) {
            // ignored
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/login/login_clicked", eventData)
    }

    private fun hideKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        currentFocus?.let { view ->
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The test hook, when set, replaces the SessionManager check entirely.
     */
    private fun hasLoginCredentials(): Boolean =
        hasLoginCredentialsForTest?.invoke()
            ?: SessionManager.getInstance().hasLoginCredentials()

    companion object {
        const val EXTRA_APPLY_SESSION = "alt_sign_in_apply_session"
        const val EXTRA_FROM = "alt_sign_in_from"
        const val FROM_FB_BLOCKED = "alt_sign_in_fb_blocked"
        const val FROM_UNKNOWN = "unknown"
        const val TAG_CONNECTING = "alt_sign_in_connecting"
        const val TAG_FACEBOOK_DISCLOSURE = "alt_sign_in_fb_disclosure"
        const val TAG_SIGN_IN = "alt_sign_in_step_sign_in"

        // Static and shared by every instance, so a value set by one test stays in place until it
        // is reset to null.
        @VisibleForTesting
        var hasLoginCredentialsForTest: (() -> Boolean)? = null

        private val logger = RVLog(AltSignInActivity::class.java.simpleName)

        // Read permissions requested from Facebook by launchFacebookSdk.
        private val FACEBOOK_PERMISSIONS = listOf("public_profile", "email", "user_friends")

        // Builds the launch intent; from has no default, and applySession defaults to true,
        // matching the value read when the extra is missing.
        @JvmStatic
        fun intent(context: Context, applySession: Boolean = true, from: String): Intent =
            Intent(context, AltSignInActivity::class.java)
                .putExtra(EXTRA_APPLY_SESSION, applySession)
                .putExtra(EXTRA_FROM, from)
    }

}
