/*
 * Hosts a debug-only activity with a menu that opens Compose auth screens as previews on local
 * state, or launches the real phone auth flows. The activity sets its content once and keeps a
 * preview-only dark flag, which it passes both to the theme and to DebugHost. DebugHost keeps the
 * current DebugScreen in saveable state and switches on it; menu rows set that state, and system
 * back returns it to MENU. Each time MENU is shown, a coroutine reloads a LiveLaunchContext from
 * the injected prefs and deps on the IO dispatcher. Live rows load their own fresh snapshot, start
 * an activity, and then reset the screen to MENU.
 */
package com.norvibex.lanvodex.designsystem.debug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.LanvodexPreferenceActivity
import com.norvibex.lanvodex.login.ui.EmailSignInV2Screen
import com.norvibex.lanvodex.login.ui.FacebookSignInV2Screen
import com.norvibex.lanvodex.login.ui.AuthV2ConnectingScreen
import com.norvibex.lanvodex.login.ui.SsoEmailV2Screen
import com.norvibex.lanvodex.login.ui.SsoOptionsV2Screen
import com.norvibex.lanvodex.login.ui.ResetPasswordV2Screen
import com.norvibex.lanvodex.login.ui.ResetSentV2Screen
import com.norvibex.lanvodex.login.ui.LoginLandingScreen
import com.norvibex.lanvodex.login.ui.LoginV2Screen
import com.norvibex.lanvodex.login.ui.LoginV2Step
import com.norvibex.lanvodex.login.ui.SignupV2Screen
import com.norvibex.lanvodex.login.ui.LanvodexSignupScreen
import com.norvibex.lanvodex.login.ui.isLoginV2PhoneValid
import com.norvibex.lanvodex.login.v2.AuthEntryActivity
import com.norvibex.lanvodex.phoneauth.PhoneAuthActivity
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog
import com.norvibex.lanvodex.phoneauth.PhoneAuthMode
import com.norvibex.lanvodex.phoneauth.debug.PhoneAuthDebugDeps
import com.norvibex.lanvodex.phoneauth.debug.PhoneAuthDebugPanel
import com.norvibex.lanvodex.phoneauth.debug.PhoneAuthDebugPrefs
import com.lanvodex.designsystem.LanvodexDsTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Dev-only host for the Compose-migrated auth screens: pick a screen from a
 * small menu and see it in the LanvodexDs theme. The preview screens drive local
 * `remember` state only; rows marked (live) launch the real phone auth flow.
 */
@AndroidEntryPoint
class NewScreenDebugActivity : ComponentActivity() {

    /**
     * Hilt fills these during super.onCreate. They are read only inside setContent, after that
     * call, and are passed down to DebugHost.
     */
    @Inject lateinit var deps: PhoneAuthDebugDeps
    @Inject lateinit var prefs: PhoneAuthDebugPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars from here on, which is why DebugMenu adds status
        // and navigation bar padding itself.
        enableEdgeToEdge()

        // Starts at the system theme; the in-menu toggle flips only these
        // preview screens, not the app theme.
        setContent {
            val dark = isSystemInDarkTheme()
            // The initializer runs only on first composition, and the saved value is restored
            // after recreation. Once the switch has been used, a later change of system theme does
            // not reset the flag.
            val darkState = rememberSaveable { mutableStateOf(dark) }
            LanvodexDsTheme(
                darkTheme = darkState.value,
            ) {
                // The flag goes in twice, once to the theme and once as darkTheme, so the menu
                // switch can show the same value the theme is using.
                DebugHost(
                    darkTheme = darkState.value,
                    onToggleDarkTheme = { darkState.value = !darkState.value },
                    onExit = { finish() },
                    deps = deps,
                    prefs = prefs,
                )
            }
        }
    }
}

private enum class DebugScreen {
    /**
     * MENU and the four preview values each pick a composable to show. The three live values and
     * PHONE_AUTH_DEBUG follow below.
     */
    MENU, SIGNUP, LOGIN, LOGIN_V2, SIGNUP_V2,
    /**
     * The three live values are transient: DebugHost shows the menu for them, launches an activity
     * and then sets MENU again. PHONE_AUTH_DEBUG is a screen that stays until back is pressed.
     */
    LOGIN_V2_LIVE, SIGNUP_V2_LIVE, AUTH_ENTRY_LIVE, PHONE_AUTH_DEBUG,
}

/** Snapshot of the values the live runners launch [PhoneAuthActivity] with. */
private data class LiveLaunchContext(
    val hasCreds: Boolean,
    val applySession: Boolean,
    val testNumber: String,
) {
    /**
     * Depends only on hasCreds. applySession and testNumber do not affect the text.
     */
    val hint: String
        get() = if (hasCreds) "You're signed in" else "You're signed out"
}

/**
 * Keeps the chosen DebugScreen and a nullable LiveLaunchContext, routes menu callbacks into
 * setScreen, and runs the live launches as effects keyed on the screen value.
 */
@Composable
private fun DebugHost(
    darkTheme: Boolean,
    onToggleDarkTheme: () -> Unit,
    onExit: () -> Unit,
    deps: PhoneAuthDebugDeps,
    prefs: PhoneAuthDebugPrefs,
) {
    // The enum value is saved through recreation. Each host below builds its own rememberSaveable
    // state, so switching away from a host and back starts it fresh.
    val (screen, setScreen) = rememberSaveable { mutableStateOf(DebugScreen.MENU) }
    // Refreshed on every menu visit (mount + return from a runner).
    val liveContext = remember { mutableStateOf<LiveLaunchContext?>(null) }
    // Captured during composition so the launch effects and the panel's onManageCreds can start
    // activities from this context.
    val context = LocalContext.current
    // System back exits from the menu and returns to the menu from any other screen.
    BackHandler {
        // Sub-screens have no back wiring of their own in this host. For example, from LOGIN_V2 at
        // the CODE step, back goes straight to MENU rather than to PHONE.
        if (screen == DebugScreen.MENU) onExit() else setScreen(DebugScreen.MENU)
    }

    // Reloads the live launch context whenever the menu is shown.
    LaunchedEffect(screen) {
        // The effect restarts on every screen change but loads only for MENU. The load triggered
        // when a live runner resets to MENU is what refreshes the hint after a launch.
        if (screen == DebugScreen.MENU) liveContext.value = loadLiveContext(deps, prefs)
    }

    when (screen) {
        // Live values render the menu too, so the menu stays visible while the launch effect below
        // runs.
        DebugScreen.MENU,
        DebugScreen.LOGIN_V2_LIVE,
        DebugScreen.SIGNUP_V2_LIVE,
        DebugScreen.AUTH_ENTRY_LIVE,
        -> {
            // Every preview or live row just sets a DebugScreen value. All navigation goes through
            // that single state.
            DebugMenu(
                darkTheme = darkTheme,
                onToggleDarkTheme = onToggleDarkTheme,
                hint = liveContext.value?.hint,
                onSignupScreen = { setScreen(DebugScreen.SIGNUP) },
                onLoginScreen = { setScreen(DebugScreen.LOGIN) },
                onLoginV2Screen = { setScreen(DebugScreen.LOGIN_V2) },
                onSignupV2Screen = { setScreen(DebugScreen.SIGNUP_V2) },
                onLoginV2Live = { setScreen(DebugScreen.LOGIN_V2_LIVE) },
                onSignupV2Live = { setScreen(DebugScreen.SIGNUP_V2_LIVE) },
                onAuthEntryLive = { setScreen(DebugScreen.AUTH_ENTRY_LIVE) },
                onPhoneAuthDebug = { setScreen(DebugScreen.PHONE_AUTH_DEBUG) },
            )

            // Live runners: launch the real flow, then drop straight back to the menu.
            if (screen != DebugScreen.MENU) {
                // Example: tapping "Login V2 (live)" sets LOGIN_V2_LIVE. The menu recomposes and
                // this effect starts. It calls launchLive with LOGIN, then sets MENU, which
                // removes this block and makes the outer effect reload the hint.
                LaunchedEffect(screen) {
                    // Reads a fresh snapshot instead of liveContext.value, which is null until the
                    // first menu load has finished.
                    val live = loadLiveContext(deps, prefs)
                    when (screen) {
                        DebugScreen.AUTH_ENTRY_LIVE -> launchAuthEntryLive(context, live)
                        DebugScreen.LOGIN_V2_LIVE -> launchLive(context, PhoneAuthMode.LOGIN, live)
                        else -> launchLive(context, PhoneAuthMode.SIGNUP, live) // SIGNUP_V2_LIVE
                    }
                    // This must come last. Setting MENU removes this effect from composition, and
                    // that cancels the coroutine.
                    setScreen(DebugScreen.MENU)
                }
            }
        }
        // Login's back leads to MENU, not back to Signup. Signup's field values are dropped once
        // it leaves composition.
        DebugScreen.SIGNUP -> SignupHost(
            onBack = { setScreen(DebugScreen.MENU) },
            onLogin = { setScreen(DebugScreen.LOGIN) }, // prototype: hop to Login
        )
        DebugScreen.LOGIN -> LoginHost(
            onBack = { setScreen(DebugScreen.MENU) },
        )
        DebugScreen.LOGIN_V2 -> LoginV2Host(
            onDone = { setScreen(DebugScreen.MENU) },
        )
        DebugScreen.SIGNUP_V2 -> SignupV2Host(
            onBack = { setScreen(DebugScreen.MENU) },
        )
        // The panel gets the same injected deps and prefs used by loadLiveContext, so changes made
        // there show up in the next live launch.
        DebugScreen.PHONE_AUTH_DEBUG -> PhoneAuthDebugPanel(
            deps = deps,
            prefs = prefs,
            onManageCreds = {
                context.startActivity(Intent(context, LanvodexPreferenceActivity::class.java))
            },
        )
    }
}

/**
 * Stateless: it draws the dark flag, the hint and the rows. Every change is reported upward
 * through the callbacks.
 */
@Composable
private fun DebugMenu(
    darkTheme: Boolean,
    onToggleDarkTheme: () -> Unit,
    hint: String?,
    onSignupScreen: () -> Unit,
    onLoginScreen: () -> Unit,
    onLoginV2Screen: () -> Unit,
    onSignupV2Screen: () -> Unit,
    onLoginV2Live: () -> Unit,
    onSignupV2Live: () -> Unit,
    onAuthEntryLive: () -> Unit,
    onPhoneAuthDebug: () -> Unit,
) {
    // Short alias for the theme colours, used in every Text, divider and switch below.
    val c = LanvodexDsTheme.colors
    // Scrolls as a whole, so the rows stay reachable on short screens. The bar padding makes up
    // for edge-to-edge drawing.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.surfacePrimary)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // Header block with a title and a description of what the rows do.
        Column(Modifier.padding(LanvodexDsTheme.dimens.spacingMd)) {
            Text(
                "New Screen Debug",
                style = LanvodexDsTheme.type.titleL,
                color = c.textPrimary,
            )
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
            Text(
                "LanvodexDsTheme previews of the Compose-migrated auth screens " +
                    "(login/ui/). Local state only — no real flows, no " +
                    "network. Rows marked (live) run the real phone auth flow.",
                style = LanvodexDsTheme.type.bodyM,
                color = c.textSecondary,
            )
        }
        // Preview-only theme flip; the switch just reports the toggle to the host.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = LanvodexDsTheme.dimens.spacingMd,
                    vertical = LanvodexDsTheme.dimens.spacingXs,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Dark theme",
                style = LanvodexDsTheme.type.bodyL,
                color = c.textPrimary,
                modifier = Modifier.weight(1f),
            )
            // Ignores the new checked value and always flips the host flag. This works because
            // checked is bound to that same flag.
            Switch(
                checked = darkTheme,
                onCheckedChange = { onToggleDarkTheme() },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = c.selectedOn,
                    checkedTrackColor = c.selected,
                ),
            )
        }
        // A divider goes before each row and after the last one, so every row is boxed by a line
        // above and below.
        HorizontalDivider(color = c.divider)
        DebugMenuRow("Signup screen", onSignupScreen)
        HorizontalDivider(color = c.divider)
        DebugMenuRow("Login screen", onLoginScreen)
        HorizontalDivider(color = c.divider)
        DebugMenuRow("Login V2", onLoginV2Screen)
        HorizontalDivider(color = c.divider)
        DebugMenuRow("Signup V2", onSignupV2Screen)
        HorizontalDivider(color = c.divider)
        // The test tags on the live rows, the hint and the debug row let UI tests find them by
        // tag.
        DebugMenuRow("Login V2 (live)", onLoginV2Live, Modifier.testTag("new_screen_debug_login_v2_live"))
        HorizontalDivider(color = c.divider)
        DebugMenuRow("Signup V2 (live)", onSignupV2Live, Modifier.testTag("new_screen_debug_signup_v2_live"))
        HorizontalDivider(color = c.divider)
        DebugMenuRow("Auth entry V2 (live)", onAuthEntryLive, Modifier.testTag("new_screen_debug_auth_entry_live"))
        // Sign-in state hint for the live rows; "Checking sign-in state…"
        // until the first load of the live context finishes.
        Text(
            text = hint ?: "Checking sign-in state…",
            style = LanvodexDsTheme.type.bodyS,
            color = c.textTertiary,
            modifier = Modifier
                .padding(horizontal = LanvodexDsTheme.dimens.spacingMd)
                .padding(bottom = LanvodexDsTheme.dimens.spacingSm)
                .testTag("new_screen_debug_live_hint"),
        )
        // Separates the live rows and their hint from the debug panel entry.
        HorizontalDivider(color = c.divider)
        // Opens the phone auth debug panel.
        DebugMenuRow(
            "Phone auth debug",
            onPhoneAuthDebug,
            Modifier.testTag("new_screen_debug_phone_auth_debug"),
        )
        HorizontalDivider(color = c.divider)
    }
}

@Composable
private fun DebugMenuRow(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = LanvodexDsTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                horizontal = LanvodexDsTheme.dimens.spacingMd,
                vertical = LanvodexDsTheme.dimens.spacingSm,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the chevron to the trailing edge, whatever the label's length.
        Text(
            label,
            style = LanvodexDsTheme.type.bodyL,
            color = c.textPrimary,
            modifier = Modifier.weight(1f),
        )
        // Decorative: contentDescription is null, so accessibility services announce only the
        // label text.
        Icon(
            painter = painterResource(R.drawable.ds_ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
            tint = c.textTertiary,
        )
    }
}

// Live runners: read the phone auth debug prefs and launch the real flows.

private suspend fun loadLiveContext(
    deps: PhoneAuthDebugDeps,
    prefs: PhoneAuthDebugPrefs,
): LiveLaunchContext = withContext(Dispatchers.IO) {
    // prefs.load() and deps.hasLoginCredentials() both run on the IO dispatcher because of the
    // enclosing withContext.
    val prefsData = prefs.load()
    // Copies applySession and testNumber out of the loaded prefs at this moment, so later edits in
    // the panel do not change a snapshot already taken.
    LiveLaunchContext(
        hasCreds = deps.hasLoginCredentials(),
        applySession = prefsData.applySession,
        testNumber = prefsData.testNumber,
    )
}

private fun launchLive(context: Context, mode: PhoneAuthMode, live: LiveLaunchContext) {
    // Logs the mode, the flags and whether a test number exists. The number itself is never
    // written to the log.
    PhoneAuthLog.i(
        "debug", "launch_live",
        "mode=$mode apply=${live.applySession} hasCreds=${live.hasCreds} prefill=${live.testNumber.isNotEmpty()}",
    )
    // The intent always carries the origin "new_screen_debug". Starting it does not wait for a
    // result, so the caller's reset to MENU follows straight away.
    context.startActivity(
        PhoneAuthActivity.intent(
            context = context,
            mode = mode,
            applySession = live.applySession,
            testNumber = live.testNumber.ifBlank { null },
            origin = "new_screen_debug",
        ),
    )
}

/**
 * Unlike launchLive, this launch uses only applySession. hasCreds is logged, and testNumber is not
 * used.
 */
private fun launchAuthEntryLive(context: Context, live: LiveLaunchContext) {
    PhoneAuthLog.i(
        "debug", "launch_auth_entry_live",
        "apply=${live.applySession} hasCreds=${live.hasCreds}",
    )
    context.startActivity(AuthEntryActivity.intent(context, live.applySession))
}

/** Screens of the LoginV2Host preview. PHONE and CODE share LoginV2Screen;
 *  the rest are drilldowns that the in-screen back buttons unwind. */
private enum class LoginV2Stop {
    /**
     * PHONE and CODE map to LoginV2Step.PHONE and LoginV2Step.CODE on one LoginV2Screen. Changing
     * stop between them switches the step without changing the host.
     */
    PHONE, CODE,
    /**
     * Reached from PHONE or CODE through onEmailSignInClick. RESET_PASSWORD, RESET_SENT and
     * SSO_OPTIONS all lead back here.
     */
    EMAIL_SIGN_IN,
    SSO_OPTIONS,
    FACEBOOK,
    /**
     * Shown only after the Facebook sign-in click. It leaves by itself after the timed effect
     * below.
     */
    FACEBOOK_CONNECTING,
    SSO_EMAIL,
    RESET_PASSWORD,
    RESET_SENT,
}

@Composable
private fun LoginV2Host(onDone: () -> Unit) {
    // Every field is held at host level regardless of stop. A phone number typed at PHONE is still
    // there after a trip through EMAIL_SIGN_IN and back.
    val (stop, setStop) = rememberSaveable { mutableStateOf(LoginV2Stop.PHONE) }
    val (phone, setPhone) = rememberSaveable { mutableStateOf("") }
    val (code, setCode) = rememberSaveable { mutableStateOf("") }
    val (email, setEmail) = rememberSaveable { mutableStateOf("") }
    val (password, setPassword) = rememberSaveable { mutableStateOf("") }
    val (ssoEmail, setSsoEmail) = rememberSaveable { mutableStateOf("") }
    val (resetEmail, setResetEmail) = rememberSaveable { mutableStateOf("") }

    // Possible exits to the menu are a 6-character code, email sign-in, SSO email continue, and
    // the end of the connecting delay. All of them call onDone.
    when (stop) {
        LoginV2Stop.PHONE, LoginV2Stop.CODE -> {
            val step = if (stop == LoginV2Stop.PHONE) LoginV2Step.PHONE else LoginV2Step.CODE
            // onCodeComplete stores the value it receives. Only a length of exactly 6 finishes, so
            // "12345" is kept but the screen stays at CODE.
            LoginV2Screen(
                step = step,
                phoneNumber = phone,
                onPhoneChange = setPhone,
                code = code,
                onCodeComplete = {
                    setCode(it)
                    if (it.length == 6) onDone()
                },
                countryCode = "+1",
                onCountryClick = { /* preview no-op */ },
                onContinue = {
                    if (isLoginV2PhoneValid("+1", phone)) setStop(LoginV2Stop.CODE)
                },
                onEditPhone = { setStop(LoginV2Stop.PHONE) },
                onEmailSignInClick = { setStop(LoginV2Stop.EMAIL_SIGN_IN) },
                onContactSupportClick = { /* preview no-op */ },
            )
        }
        LoginV2Stop.EMAIL_SIGN_IN -> EmailSignInV2Screen(
            email = email,
            onEmailChange = setEmail,
            password = password,
            onPasswordChange = setPassword,
            onUseMobileClick = { setStop(LoginV2Stop.PHONE) },
            onForgotPasswordClick = { setStop(LoginV2Stop.RESET_PASSWORD) },
            onSignInClick = onDone,
            onSsoClick = { setStop(LoginV2Stop.SSO_OPTIONS) },
        )
        LoginV2Stop.SSO_OPTIONS -> SsoOptionsV2Screen(
            onBackClick = { setStop(LoginV2Stop.EMAIL_SIGN_IN) },
            onEmailClick = { setStop(LoginV2Stop.SSO_EMAIL) },
            onFacebookClick = { setStop(LoginV2Stop.FACEBOOK) },
        )
        LoginV2Stop.FACEBOOK -> FacebookSignInV2Screen(
            onBackClick = { setStop(LoginV2Stop.SSO_OPTIONS) },
            onSignInClick = { setStop(LoginV2Stop.FACEBOOK_CONNECTING) },
            onUseMobileClick = { setStop(LoginV2Stop.PHONE) },
        )
        LoginV2Stop.FACEBOOK_CONNECTING -> {
            AuthV2ConnectingScreen(label = "Contacting server…")
            // Preview only: auto-advance after a short delay so the chain doesn't hang.
            LaunchedEffect(Unit) {
                // Waits 1500 ms. Leaving the branch first, for example because back sets MENU,
                // cancels the effect before onDone runs.
                delay(1500)
                onDone()
            }
        }
        // Keeps its own ssoEmail value, separate from the email used on EMAIL_SIGN_IN.
        LoginV2Stop.SSO_EMAIL -> SsoEmailV2Screen(
            email = ssoEmail,
            onEmailChange = setSsoEmail,
            onBackClick = { setStop(LoginV2Stop.SSO_OPTIONS) },
            onContinueClick = onDone,
        )
        // resetEmail is another separate field. Going from RESET_SENT back to this screen through
        // "use a different email" keeps the typed value.
        LoginV2Stop.RESET_PASSWORD -> ResetPasswordV2Screen(
            email = resetEmail,
            onEmailChange = setResetEmail,
            onBackClick = { setStop(LoginV2Stop.EMAIL_SIGN_IN) },
            onContinueClick = { setStop(LoginV2Stop.RESET_SENT) },
        )
        LoginV2Stop.RESET_SENT -> ResetSentV2Screen(
            onUseDifferentEmailClick = { setStop(LoginV2Stop.RESET_PASSWORD) },
            onBackToSignInClick = { setStop(LoginV2Stop.EMAIL_SIGN_IN) },
        )
    }
}

/** Screens of the SignupV2Host preview. PHONE and CODE reuse LoginV2Screen;
 *  a complete code moves on to CREATE_ACCOUNT. */
private enum class SignupV2Stop { PHONE, CODE, CREATE_ACCOUNT }

@Composable
private fun SignupV2Host(onBack: () -> Unit) {
    // The host starts at PHONE with empty fields each time it enters composition from the menu.
    val (stop, setStop) = rememberSaveable { mutableStateOf(SignupV2Stop.PHONE) }
    val (phone, setPhone) = rememberSaveable { mutableStateOf("") }
    val (code, setCode) = rememberSaveable { mutableStateOf("") }
    val (firstName, setFirstName) = rememberSaveable { mutableStateOf("") }
    val (lastName, setLastName) = rememberSaveable { mutableStateOf("") }

    // The host never calls onBack from PHONE or CODE. Only CREATE_ACCOUNT's onContinue returns to
    // the menu, and DebugHost's back handler covers the rest.
    when (stop) {
        SignupV2Stop.PHONE, SignupV2Stop.CODE -> {
            val step = if (stop == SignupV2Stop.PHONE) LoginV2Step.PHONE else LoginV2Step.CODE
            // The same screen as in LoginV2Host, with heading text added and email sign-in turned
            // off. A 6-character code leads to CREATE_ACCOUNT rather than ending the preview.
            LoginV2Screen(
                step = step,
                phoneNumber = phone,
                onPhoneChange = setPhone,
                code = code,
                onCodeComplete = {
                    setCode(it)
                    if (it.length == 6) setStop(SignupV2Stop.CREATE_ACCOUNT)
                },
                countryCode = "+1",
                onCountryClick = { /* preview no-op */ },
                onContinue = {
                    if (isLoginV2PhoneValid("+1", phone)) setStop(SignupV2Stop.CODE)
                },
                onEditPhone = { setStop(SignupV2Stop.PHONE) },
                onEmailSignInClick = { /* preview no-op */ },
                onContactSupportClick = { /* preview no-op */ },
                // Signup-flavored chrome:
                headingText = "Create your account",
                subHeadingText = "Enter your phone number to get started. We'll text you a verification code.",
            )
        }
        // Back returns to CODE, and the stored code is still shown there. firstName and lastName
        // keep their values across that round trip.
        SignupV2Stop.CREATE_ACCOUNT -> SignupV2Screen(
            field3 = firstName,
            onField3Change = setFirstName,
            field4 = lastName,
            onField4Change = setLastName,
            onBackClick = { setStop(SignupV2Stop.CODE) },
            // Preview returns to the menu.
            onContinue = onBack,
        )
    }
}

/** Hosts the signup screen on local form state; [onBack] returns to the menu,
 *  [onLogin] opens the Login screen. Other actions are no-ops here. */
@Composable
private fun SignupHost(onBack: () -> Unit, onLogin: () -> Unit) {
    // Four independent form fields. None of them is validated, because onContinue does nothing
    // here.
    val (name, setName) = rememberSaveable { mutableStateOf("") }
    val (email, setEmail) = rememberSaveable { mutableStateOf("") }
    val (phone, setPhone) = rememberSaveable { mutableStateOf("") }
    val (referral, setReferral) = rememberSaveable { mutableStateOf("") }
    // Only back and login are wired up. The other callbacks are no-ops, so taps on them leave the
    // state unchanged.
    LanvodexSignupScreen(
        name = name,
        onNameChange = setName,
        email = email,
        onEmailChange = setEmail,
        phone = phone,
        onPhoneChange = setPhone,
        referral = referral,
        onReferralChange = setReferral,
        countryCode = "+1",
        onCountryClick = { /* preview no-op */ },
        onBackClick = onBack,
        onLoginClick = onLogin,
        onPasswordResetClick = { /* preview no-op */ },
        onTermsClick = { /* preview no-op */ },
        onContinue = { /* preview no-op */ },
    )
}

/** Hosts the login landing screen on local form state; [onBack] returns to
 *  the menu. Other actions are no-ops here. */
@Composable
private fun LoginHost(onBack: () -> Unit) {
    // The phone state is passed as the screen's username. The password stays in saveable local
    // state for as long as this host is shown.
    val (phone, setPhone) = rememberSaveable { mutableStateOf("") }
    val (password, setPassword) = rememberSaveable { mutableStateOf("") }
    // Only onBackClick is wired up. Continue and the other actions do nothing, so this screen
    // never leaves by itself except through back.
    LoginLandingScreen(
        username = phone,
        onUsernameChange = setPhone,
        password = password,
        onPasswordChange = setPassword,
        onBackClick = onBack,
        onForgotPasswordClick = { /* preview no-op */ },
        onContinue = { /* preview no-op */ },
        onResetClick = { /* preview no-op */ },
        onViewAccountClick = { /* preview no-op */ },
    )
}
