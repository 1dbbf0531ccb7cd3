/*
 * Runs the phone-number sign-in and sign-up flow. It reads its launch extras, builds a
 * PhoneAuthViewModel whose collaborators can each be replaced through the companion's test hooks,
 * and draws one Compose screen for each PhoneAuthState. Input from the step screens goes into
 * ViewModel methods. The ViewModel answers in two ways: new states, which recompose the screen,
 * and one-shot effects, which handleEffect turns into navigation, post-login work, a dry-run
 * dialog or finishing. Permission requests, the photo picker and SMS consent capture need the
 * activity, so they live here and reach the ViewModel through PhoneAuthHostBridge and callbacks.
 * onCreate attaches the bridge first and refuses to continue when login credentials already exist.
 */
package com.norvibex.lanvodex.phoneauth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.norvibex.lanvodex.ImageControl.ImageCache
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.login.AltSignInActivity
import com.norvibex.lanvodex.login.LegacyExistingAccountGateway
import com.norvibex.lanvodex.login.OnBoardActivity
import com.norvibex.lanvodex.login.PasswordReset
import com.norvibex.lanvodex.login.ui.AccountChooserScreen
import com.norvibex.lanvodex.login.ui.AccountPasswordScreen
import com.norvibex.lanvodex.login.ui.AuthChooserScreen
import com.norvibex.lanvodex.login.ui.AuthV2ConnectingScreen
import com.norvibex.lanvodex.login.ui.ConnectAccountScreen
import com.norvibex.lanvodex.login.ui.ConnectedScreen
import com.norvibex.lanvodex.login.ui.ExistingAccountSignInScreen
import com.norvibex.lanvodex.login.ui.LoginV2Screen
import com.norvibex.lanvodex.login.ui.LoginV2Step
import com.norvibex.lanvodex.login.ui.PermissionRationaleDialog
import com.norvibex.lanvodex.login.ui.PermissionsScreen
import com.norvibex.lanvodex.login.ui.ProfilePictureScreen
import com.norvibex.lanvodex.login.ui.SignupV2Screen
import com.norvibex.lanvodex.login.ui.YoureInScreen
import com.norvibex.lanvodex.phoneclaim.Country
import com.norvibex.lanvodex.phoneclaim.PhoneFormatter
import com.norvibex.lanvodex.phoneclaim.SmsOtpExtractor
import com.norvibex.lanvodex.phoneclaim.SmsUserConsentCapture
import com.norvibex.lanvodex.phoneclaim.ui.CountryCodePickerDialog
import com.lanvodex.designsystem.LanvodexDsTheme
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Create account / Log in via phone number, using the shared
 * [PhoneAuthViewModel] and the v2 Compose steps.
 */
class PhoneAuthActivity : LanvodexActivity() {

    /**
     * Defaults to true when the intent or the extra is missing. The value is passed to the
     * repository and the ViewModel as applySessionEnabled, and it also gates the already-signed-in
     * refusal in onCreate, so a launch with false proceeds even while credentials are stored.
     */
    private val applySession: Boolean by lazy {
        intent?.getBooleanExtra(EXTRA_APPLY_SESSION, true) ?: true
    }
    /**
     * Lazy, so the intent is read on first use only. parseMode maps every value except
     * MODE_SIGNUP, including null, to LOGIN.
     */
    private val mode: PhoneAuthMode by lazy { parseMode(intent?.getStringExtra(EXTRA_MODE)) }
    /**
     * Decides what a Finish effect does: true raises the exit dialog through exitRequested, false
     * simply finishes this activity.
     */
    private val isRoot: Boolean by lazy { intent?.getBooleanExtra(EXTRA_ROOT, false) ?: false }
    /**
     * Falls back to FROM_UNKNOWN. The value is logged, passed to viewModel.onPresented on every
     * create and forwarded to AltSignInActivity.
     */
    private val from: String by lazy { intent?.getStringExtra(EXTRA_FROM) ?: FROM_UNKNOWN }

    /**
     * Activity-scoped ViewModels, so the captcha provider survives recreation together with
     * viewModel, whose initializer reads captchaHolder.provider.
     */
    private val captchaHolder by viewModels<PhoneAuthCaptchaHolder>()
    /**
     * Holds the current host activity and the permission launcher between attach in onCreate and
     * detach in onDestroy, so ViewModel-side code never keeps an activity reference of its own.
     */
    private val hostBridge by viewModels<PhoneAuthHostBridge>()

    /**
     * The factory below runs only on first access; recreated activities get the same instance
     * back. The empty default args mean mode, applySession and from reach the ViewModel only as
     * constructor arguments or method calls, never through its saved state.
     */
    internal val viewModel: PhoneAuthViewModel by viewModels(
        // Empty default args: the ViewModel's SavedStateHandle starts without the intent extras.
        extrasProducer = {
            MutableCreationExtras(defaultViewModelCreationExtras).apply {
                set(DEFAULT_ARGS_KEY, Bundle())
            }
        },
    ) {
        // Each collaborator comes from a companion test hook when that hook is set, and from the
        // production implementation when it is null.
        viewModelFactory {
            initializer {
                // One provider instance is shared by the repository and by onCreate, which
                // attaches it to the activity.
                val provider = captchaHolder.provider
                val repositoryFactory = repositoryFactoryForTest
                // A test factory receives the same provider and applySession flag that the
                // production repository would get.
                val repository = repositoryFactory?.invoke(provider, applySession)
                    ?: PhoneAuthRepository(
                        captcha = provider,
                        applySessionEnabled = applySession,
                    )
                val analyticsTracker = analyticsForTest
                    ?: FirebasePhoneAuthAnalyticsTracker()
                // The onboarding gateway gets a lambda that reads hostBridge.host at call time, so
                // it always uses whichever activity is currently attached rather than the one that
                // created the ViewModel.
                PhoneAuthViewModel(
                    repository = repository,
                    analytics = analyticsTracker,
                    savedState = createSavedStateHandle(),
                    connectivity = connectivityForTest
                        ?: PhoneAuthViewModel.defaultConnectivity(),
                    mode = mode,
                    applySessionEnabled = applySession,
                    existingAccounts = existingAccountsFactoryForTest
                        ?.invoke(this@PhoneAuthActivity)
                        ?: LegacyExistingAccountGateway(this@PhoneAuthActivity),
                    copy = PhoneAuthCopy.DEFAULT,
                    onboarding = onboardingFactoryForTest
                        ?.invoke(this@PhoneAuthActivity)
                        ?: ActivityPhoneAuthOnboardingGateway(
                            host = { hostBridge.host },
                            requestPermission = hostBridge::requestPermission,
                        ),
                )
            }
        }
    }

    /**
     * User-consented single-SMS OTP capture: a captured code only fills the code field.
     */
    internal val smsConsentCapture = SmsUserConsentCapture(
        activity = this,
        canArm = PhoneAuthAvailability::isEnabled,
    ) { message ->
        SmsOtpExtractor.extract(message)?.let {
            // Reached only when SmsOtpExtractor returns a code; a message it cannot parse is
            // dropped without logging or any state change.
            PhoneAuthLog.i("activity", "sms_consent_captured")
            viewModel.updateCode(it)
        }
    }

    /**
     * Compose state read inside setContent. Setting it from a ShowDryRunResult effect shows
     * DryRunResultDialog, and finishWithDryRunResult clears it. It is a plain field, so a
     * recreated activity starts with null again.
     */
    private var dryRunResult: SessionPayload? by mutableStateOf(null)

    /**
     * Registered at construction, as the Activity Result API requires before the activity starts.
     * The granted flag is routed back through hostBridge to whoever asked through
     * hostBridge::requestPermission.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hostBridge.deliverPermissionResult(granted) }

    // Photo picker for the profile-picture step.
    private val photoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) lifecycleScope.launch { handlePickedPhoto(uri) }
        else PhoneAuthLog.i("activity", "photo_picker_dismissed")
    }

    /**
     * Set by a Finish effect on a root launch. Together with the saveable exitDialogOpen it keeps
     * the exit dialog up, and dismissing clears both. Unlike exitDialogOpen it is not saved across
     * recreation.
     */
    private var exitRequested by mutableStateOf(false)

    /**
     * Turns the picked photo into a profile picture, writes it as a JPEG at
     * [PROFILE_PICK_QUALITY] into the cache dir and hands the path to the ViewModel.
     */
    internal suspend fun handlePickedPhoto(uri: Uri) {
        // Decoding, scaling and writing run on the IO dispatcher. runCatching turns any exception
        // from those three steps into a null path, which is reported as profilePictureFailed
        // instead of crashing.
        val path = withContext(Dispatchers.IO) {
            runCatching {
                @Suppress("DEPRECATION")
                val source = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                val outBitmap = ImageCache.createProfilePicture(source)
                // A fixed file name, so each pick overwrites the previous one in the cache
                // directory.
                File(cacheDir, PROFILE_PICK_FILE)
                    .also { file -> FileOutputStream(file).use { outBitmap.compress(Bitmap.CompressFormat.JPEG, PROFILE_PICK_QUALITY, it) } }
                    .absolutePath
            }.getOrNull()
        }
        // Runs back on the caller's context after withContext returns; from the picker callback
        // that is lifecycleScope's main dispatcher.
        if (path != null) viewModel.profilePicturePicked(path) else viewModel.profilePictureFailed()
    }

    /**
     * The order matters: the bridge is attached, then the signed-in check may finish early, and
     * only then are the captcha provider, logging, prefill, flow collectors and UI set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attached before anything can touch viewModel, so onboarding code can always find a host
        // and a launcher.
        hostBridge.attach(activity = this, launchPermission = { permissionLauncher.launch(it) })
        enableEdgeToEdge()

        // On a fresh launch, any stored credentials refuse the flow. On a restore, the flow is
        // refused only when the ViewModel is back on the Phone step, so an activity recreated
        // mid-flow keeps going. Short-circuiting means viewModel is not created at all in the
        // fresh-launch case. For example, applySession true, credentials present and a restore at
        // the Code step continue normally.
        if (applySession && hasLoginCredentials() &&
            (savedInstanceState == null || viewModel.state.value is PhoneAuthState.Phone)
        ) {
            // Already signed in → nothing to authenticate.
            PhoneAuthLog.i(
                "activity", "refused",
                "reason=already_signed_in mode=$mode restored=${savedInstanceState != null}",
            )
            Toast.makeText(this, R.string.phone_auth_already_signed_in, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The provider gets the activity only after the refusal check has passed.
        captchaHolder.provider.attach(this)
        // Facebook sign-in is offered only to non-business users with the Facebook SDK enabled.
        facebookAvailable = try {
            LanvodexApplication.getInstance().let { app ->
                app != null && !app.isBusinessUser() && app.isFacebookSDKEnabled()
            }
        } catch (_: Exception) {
            false
        }
        PhoneAuthLog.i(
            "activity", "create",
            "mode=$mode apply=$applySession from=$from root=$isRoot fb=$facebookAvailable restored=${savedInstanceState != null}",
        )
        // Called on every create, restores included.
        viewModel.onPresented(from)
        // Prefill runs on fresh launches only, so a restored phone or country is not overwritten
        // by the intent extra.
        if (savedInstanceState == null) {
            intent?.getStringExtra(EXTRA_PREFILL_PHONE)?.let { applyPrefill(it) }
        }

        // Deliver the ViewModel's one-shot effects while started.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels collection when the activity stops and restarts it on
            // start, so effects are only handled while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.effects.collect { handleEffect(it) }
            }
        }
        // Arm the SMS user-consent capture each time a code is sent.
        lifecycleScope.launch {
            // Collected for the whole lifecycleScope, not only while started. Each emission calls
            // start() again.
            viewModel.codeSent.collect {
                smsConsentCapture.start()
            }
        }

        // Stop the SMS capture once the code step is left.
        lifecycleScope.launch {
            // distinctUntilChanged makes stop() run only on changes of the on-code flag. The first
            // emission counts too: if the screen starts off the code step, stop() runs once right
            // away.
            viewModel.state
                .map { it is PhoneAuthState.Code }
                .distinctUntilChanged()
                .collect { onCodeStep ->
                    if (!onCodeStep) smsConsentCapture.stop()
                }
        }

        // Read once per creation; a theme change shows only after the activity is recreated.
        val isDarkTheme = ThemeUtils.isDarkThemeSelected()
        setContent {
            LanvodexDsTheme(darkTheme = isDarkTheme) {
                val uiState by viewModel.state.collectAsStateWithLifecycle()
                val canSend by viewModel.canSendCode.collectAsStateWithLifecycle()
                val offlineText by viewModel.offlineText.collectAsStateWithLifecycle()
                val dryRun = dryRunResult
                // rememberSaveable keeps the country picker and the exit dialog open across
                // configuration changes.
                var countryPickerOpen by rememberSaveable { mutableStateOf(false) }
                var exitDialogOpen by rememberSaveable { mutableStateOf(false) }

                // Always enabled, so system back never finishes the activity on its own. Leaving
                // goes through the ViewModel, for example a Finish effect.
                BackHandler {
                    // Back steps through the flow in the ViewModel.
                    viewModel.back()
                }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(LanvodexDsTheme.colors.surfacePrimary),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Everything the step screens draw comes from these three flows plus the
                    // activity fields facebookAvailable and dryRunResult.
                    PhoneAuthContent(
                        state = uiState,
                        canSendCode = canSend,
                        offlineText = offlineText,
                        showCountryPicker = { countryPickerOpen = true },
                        modifier = Modifier
                            .fillMaxSize()
                            // Shrink the content with the keyboard.
                            .imePadding(),
                    )
                }

                // Choosing a country updates the ViewModel and closes the picker in one step;
                // dismissing only closes it.
                if (countryPickerOpen) {
                    CountryCodePickerDialog(
                        onSelect = {
                            viewModel.updateCountry(it)
                            countryPickerOpen = false
                        },
                        onDismiss = { countryPickerOpen = false },
                    )
                }

                // Either flag shows the dialog: exitDialogOpen is its own saveable flag, and
                // exitRequested comes from a Finish effect. Confirming calls exitApp.
                if (exitDialogOpen || exitRequested) {
                    ExitDialog(
                        onDismiss = {
                            exitDialogOpen = false
                            exitRequested = false
                        },
                        onExit = ::exitApp,
                    )
                }

                // Dismissing or confirming both end in finishWithDryRunResult, so this dialog
                // always finishes the activity.
                if (dryRun != null) {
                    DryRunResultDialog(
                        payload = dryRun,
                        onDone = { finishWithDryRunResult(dryRun) },
                    )
                }
            }
        }
    }

    /**
     * A plain field rather than Compose state. It is written once in onCreate before setContent,
     * so composition always sees its final value.
     */
    private var facebookAvailable = false

    override fun onDestroy() {
        // Detached before super.onDestroy so the bridge stops pointing at this activity once it is
        // being destroyed.
        hostBridge.detach(this)
        super.onDestroy()
    }

    override fun shouldIncludeActionBarInTheme(): Boolean = false

    /**
     * Runs every time the activity resumes, including the return from a permission or settings
     * screen, so the permission rows reflect the current grants.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshPermissions()
    }

    /**
     * Maps each PhoneAuthState subtype to one screen. Most steps show state.errorText ?:
     * offlineText, so a step-specific error hides the offline notice while it is present.
     */
    @Composable
    private fun PhoneAuthContent(
        state: PhoneAuthState,
        canSendCode: Boolean,
        offlineText: String?,
        showCountryPicker: () -> Unit,
        modifier: Modifier,
    ) {
        when (state) {
            is PhoneAuthState.Phone -> {
                // On the phone step the code field and resend are inert.
                LoginV2Screen(
                    step = LoginV2Step.PHONE,
                    phone = state.national,
                    onPhoneChange = viewModel::updateNational,
                    code = "",
                    onCodeChange = {},
                    dialCode = dialDigits(state.country),
                    onDialCodeTap = showCountryPicker,
                    onSendCode = viewModel::sendCode,
                    onBack = viewModel::back,
                    onOtherSignInOptions = this::openOtherSignInOptions,
                    onResendCode = {},
                    modifier = modifier.testTag(TAG_STEP_PHONE),
                    errorMessage = state.errorText ?: offlineText,
                    loading = state.inFlight,
                    cooldownSeconds = state.cooldownSeconds,
                    banner = state.banner,
                    canSend = canSendCode,
                    helpAction = ::openHelp,
                    selectedCountryFlag = state.country.flag,
                    selectedCountryName = state.country.displayName,
                )
            }
            is PhoneAuthState.Code -> {
                // On the code step send is inert and canSend is always true; resend has its own
                // action, and the sixth digit verifies.
                LoginV2Screen(
                    step = LoginV2Step.CODE,
                    phone = state.phoneE164,
                    onPhoneChange = {},
                    code = state.code,
                    onCodeChange = viewModel::updateCode,
                    dialCode = "",
                    onDialCodeTap = {},
                    onSendCode = {},
                    onBack = viewModel::back,
                    onOtherSignInOptions = {},
                    onResendCode = viewModel::resendCode,
                    modifier = modifier.testTag(TAG_STEP_CODE),
                    errorMessage = state.errorText ?: offlineText,
                    loading = state.inFlight,
                    cooldownSeconds = state.cooldownSeconds,
                    canSend = true,
                    helpAction = ::openHelp,
                )
            }
            is PhoneAuthState.SignedIn -> {
                // SignedIn only shows a progress screen; leaving it happens through effects such
                // as LaunchChatList.
                AuthV2ConnectingScreen(
                    text = stringResource(R.string.phone_auth_signing_in),
                    modifier = modifier.testTag(TAG_SIGNED_IN),
                )
            }
            is PhoneAuthState.Blocked -> {
                // Its only action is viewModel.back; what back does from Blocked is up to the
                // ViewModel.
                PhoneAuthBlockedScreen(
                    reason = state.reason,
                    onBack = viewModel::back,
                    modifier = modifier.testTag(TAG_BLOCKED),
                )
            }
            // Entry steps.
            is PhoneAuthState.ChooseAccount -> {
                // Every action goes straight to a ViewModel method, which computes the next state.
                AccountChooserScreen(
                    accounts = state.accounts,
                    onPick = viewModel::chooseAccount,
                    onFindDifferentAccount = viewModel::findDifferentAccount,
                    onCreateNewAccount = viewModel::createNewAccountInstead,
                    onBack = viewModel::back,
                    onHelp = ::openHelp,
                    modifier = modifier.testTag(TAG_STEP_CHOOSE_ACCOUNT),
                )
            }
            is PhoneAuthState.Chooser -> {
                // The two choices split the entry into the new-account and the find-my-account
                // paths in the ViewModel.
                AuthChooserScreen(
                    onBack = viewModel::back,
                    onHelp = ::openHelp,
                    onNewToLanvodex = viewModel::chooserNewToLanvodex,
                    onFindMyAccount = viewModel::chooserFindMyAccount,
                    modifier = modifier.testTag(TAG_STEP_CHOOSER),
                )
            }
            is PhoneAuthState.AccountPassword -> {
                // The password lives in state, so it survives as long as the ViewModel does;
                // submitting calls signInToChosenAccount.
                AccountPasswordScreen(
                    account = state.account,
                    password = state.password,
                    onPasswordChange = viewModel::updateAccountPassword,
                    onForgotPassword = viewModel::forgotPassword,
                    onContinue = viewModel::signInToChosenAccount,
                    onBack = viewModel::back,
                    onHelp = ::openHelp,
                    modifier = modifier.testTag(TAG_STEP_ACCOUNT_PASSWORD),
                    error = state.errorText ?: offlineText,
                    loading = state.inFlight,
                )
            }
            is PhoneAuthState.SignInExisting -> {
                // A null onFacebook removes that option, which happens when facebookAvailable was
                // false at creation.
                ExistingAccountSignInScreen(
                    identifier = state.identifier,
                    onIdentifierChange = viewModel::updateIdentifier,
                    password = state.password,
                    onPasswordChange = viewModel::updateExistingPassword,
                    onForgotPassword = viewModel::forgotPassword,
                    onContinue = viewModel::signInExisting,
                    onBack = viewModel::back,
                    onHelp = ::openHelp,
                    modifier = modifier.testTag(TAG_STEP_SIGN_IN_EXISTING),
                    onFacebook = if (facebookAvailable) ::openOtherSignInOptions else null,
                    error = state.errorText ?: offlineText,
                    loading = state.inFlight,
                )
            }
            // Onboarding steps.
            is PhoneAuthState.ConnectAccount -> {
                // Until the status is resolved, show a neutral checking state instead of the form.
                if (!state.statusResolved) {
                    // The same connecting screen as SignedIn, with its own text and test tag.
                    AuthV2ConnectingScreen(
                        text = stringResource(R.string.phone_auth_connecting_account),
                        modifier = modifier.testTag(TAG_CONNECTING),
                    )
                } else {
                    // onSkip is null when the account connection cannot be skipped.
                    ConnectAccountScreen(
                        displayName = state.displayName,
                        username = state.username,
                        phoneFormatted = PhoneFormatter.formattedDisplayPhone(state.phoneE164),
                        replacingLast4 = state.replacingLast4,
                        onPrimary = viewModel::connectAccount,
                        onHelp = ::openHelp,
                        modifier = modifier.testTag(TAG_STEP_CONNECT),
                        onSkip = if (state.canSkip) viewModel::skipConnecting else null,
                        error = state.errorText ?: offlineText,
                        loading = state.inFlight,
                    )
                }
            }
            is PhoneAuthState.Connected -> {
                // Continuing calls continueToLanvodex; the resulting navigation comes back as an
                // effect.
                ConnectedScreen(
                    firstName = state.firstName,
                    displayName = state.displayName,
                    username = state.username,
                    phoneFormatted = PhoneFormatter.formattedDisplayPhone(state.phoneE164),
                    onContinue = viewModel::continueToLanvodex,
                    modifier = modifier.testTag(TAG_CONNECTED),
                )
            }
            is PhoneAuthState.CreateAccount -> {
                // Per-field errors sit beside the general errorMessage, which falls back to
                // offlineText.
                SignupV2Screen(
                    firstName = state.first,
                    onFirstNameChange = viewModel::updateFirst,
                    lastName = state.last,
                    onLastNameChange = viewModel::updateLast,
                    onBack = viewModel::back,
                    onCreateAccount = viewModel::createAccount,
                    modifier = modifier.testTag(TAG_STEP_SIGNUP),
                    errorMessage = state.errorText ?: offlineText,
                    isSubmitting = state.inFlight,
                    firstNameError = state.firstError,
                    lastNameError = state.lastError,
                )
            }
            is PhoneAuthState.Permissions -> {
                // This step, like ProfilePicture below, gets no test tag.
                PermissionsScreen(
                    rows = state.rows,
                    showContinue = state.canContinue,
                    busy = state.inFlight,
                    onToggle = viewModel::permissionToggled,
                    onContinue = viewModel::continueFromPermissions,
                    onHelp = ::openHelp,
                    modifier = modifier,
                )
                // While rationaleFor is non-null, the rationale dialog is drawn over the
                // permissions screen; either button reports the choice through dismissRationale.
                state.rationaleFor?.let { permission ->
                    PermissionRationaleDialog(
                        permission = permission,
                        onAllow = { viewModel.dismissRationale(true) },
                        onSkip = { viewModel.dismissRationale(false) },
                    )
                }
            }
            is PhoneAuthState.ProfilePicture -> {
                // errorMessage here is state.errorText alone, with no offlineText fallback.
                // Choosing a photo goes through pickProfilePhoto and handlePickedPhoto before the
                // ViewModel sees a path.
                ProfilePictureScreen(
                    photoPath = state.photoPath,
                    loading = state.inFlight,
                    errorMessage = state.errorText,
                    onChoosePhoto = ::pickProfilePhoto,
                    onFinish = viewModel::finishProfilePicture,
                    onSkip = viewModel::skipProfilePicture,
                    onHelp = ::openHelp,
                    modifier = modifier,
                )
            }
            is PhoneAuthState.YoureIn -> {
                // Keyed on Unit, so the effect starts once each time the YoureIn branch enters
                // composition. Leaving that state before the delay ends cancels it, and a
                // recreation restarts the full YOURE_IN_DWELL_MS wait.
                LaunchedEffect(Unit) {
                    // The celebration dwell, then auto-advance.
                    delay(YOURE_IN_DWELL_MS)
                    viewModel.continueFromYoureIn()
                }
                YoureInScreen(modifier = modifier.testTag(TAG_YOURE_IN))
            }
        }
    }

    /**
     * A value starting with '+' is matched against every country's dialDigits, and the longest
     * matching prefix wins. For example, with countries whose codes reduce to "+1" and "+12", the
     * raw value "+12 345" becomes "+12345", both match, "+12" wins and the national part is "345".
     * Anything else, including a '+' value that matches no country, is passed unchanged apart from
     * trimming.
     */
    private fun applyPrefill(raw: String) {
        val value = raw.trim()
        if (value.startsWith("+")) {
            // Everything after the leading '+' that is not an ASCII digit is dropped, including
            // spaces, dashes and further '+' signs.
            val digits = "+" + value.drop(1).filter { it in '0'..'9' }
            val country = Country.all
                .filter { digits.startsWith(dialDigits(it)) }
                .maxByOrNull { dialDigits(it).length }
            // If no country matched, the method falls through and the whole trimmed value, '+'
            // included, becomes the national number.
            if (country != null) {
                viewModel.updateCountry(country)
                viewModel.updateNational(digits.removePrefix(dialDigits(country)))
                return
            }
        }
        viewModel.updateNational(value)
    }

    /** Marks the upcoming external intent, then opens the image-only photo picker. */
    internal fun pickProfilePhoto() {
        // Called before the picker launches so the application knows an external intent is being
        // started.
        LanvodexApplication.getInstance().launchingExternalIntent()
        val request = PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
            .build()
        // The result comes back in photoPickerLauncher's callback; a dismissal only logs.
        photoPickerLauncher.launch(request)
    }

    @Composable
    private fun ExitDialog(onDismiss: () -> Unit, onExit: () -> Unit) {
        // Tapping outside the dialog and pressing Stay both call onDismiss; only the confirm
        // button exits.
        AlertDialog(
            onDismissRequest = onDismiss,
            modifier = Modifier.testTag(TAG_EXIT_DIALOG),
            title = { Text(stringResource(R.string.phone_auth_exit_title)) },
            text = { Text(stringResource(R.string.exit_message)) },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.phone_auth_stay)) }
            },
            confirmButton = {
                TextButton(onClick = onExit) { Text(stringResource(R.string.exit)) }
            },
        )
    }

    @Composable
    private fun DryRunResultDialog(payload: SessionPayload, onDone: () -> Unit) {
        // Empty userId and homeRouterHost are shown as "-", and the refresh token appears only as
        // a true or false flag.
        AlertDialog(
            onDismissRequest = onDone,
            modifier = Modifier.testTag(TAG_DRY_RUN_DIALOG),
            title = { Text(stringResource(R.string.phone_auth_debug_result_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.phone_auth_debug_result_body,
                        payload.userId.ifEmpty { "-" },
                        payload.newUserCreated.toString(),
                        (payload.refreshToken.isNotEmpty()).toString(),
                        payload.homeRouterHost.ifEmpty { "-" },
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = onDone) { Text(stringResource(R.string.done)) }
            },
        )
    }

    /**
     * Called from the STARTED-scoped collector in onCreate.
     */
    internal fun handleEffect(effect: PhoneAuthEffect) {
        when (effect) {
            is PhoneAuthEffect.LaunchChatList -> {
                PhoneAuthLog.i("activity", "launch_chatlist", "newUser=${effect.newUserCreated} postLogin=${effect.runPostLogin}")
                // Post-login runs before the chat list launch, in the same call.
                if (effect.runPostLogin) {
                    PhoneLoginCallback(this).onSignedIn(effect.newUserCreated)
                }
                // didOnboard true means the main activity is started alone; false stacks
                // OnBoardActivity on top of it.
                launchChatList(showOnboarding = !effect.didOnboard)
            }
            is PhoneAuthEffect.RunPostLogin -> {
                PhoneAuthLog.i("activity", "run_post_login", "newUser=${effect.newUserCreated}")
                PhoneLoginCallback(this).onSignedIn(effect.newUserCreated)
            }
            is PhoneAuthEffect.ShowDryRunResult -> {
                PhoneAuthLog.i(
                    "activity", "dry_run_result",
                    "newUser=${effect.session.newUserCreated} hasRefresh=${effect.session.refreshToken.isNotEmpty()}",
                )
                dryRunResult = effect.session
            }
            // Finish is a singleton object, so it is matched by value rather than with is.
            PhoneAuthEffect.Finish -> {
                if (isRoot) {
                    PhoneAuthLog.i("activity", "exit_prompt")
                    exitRequested = true
                } else {
                    PhoneAuthLog.i("activity", "finish")
                    finish()
                }
            }
            is PhoneAuthEffect.OpenForgotPassword ->
                openForgotPassword(effect.identifier)
        }
    }

    /**
     * This activity stays on the back stack underneath. The same applySession and from values are
     * handed to the alternative screen.
     */
    internal fun openOtherSignInOptions() {
        PhoneAuthLog.i("activity", "other_sign_in_options", "apply=$applySession from=$from")
        startActivity(AltSignInActivity.intent(this, applySession = applySession, from = from))
    }

    private fun openForgotPassword(identifier: String?) {
        PhoneAuthLog.i("activity", "forgot_password", "prefilled=${identifier != null}")
        startActivity(
            Intent(this, PasswordReset::class.java).apply {
                // A null or blank identifier leaves the reset screen without the "email" extra.
                if (!identifier.isNullOrBlank()) putExtra("email", identifier)
            },
        )
    }

    /** Opens the help page in a browser; shows the URL in a toast when no browser is installed. */
    internal fun openHelp() {
        // Logs the current step's class name and informs the ViewModel before trying to open a
        // browser.
        PhoneAuthLog.i("activity", "help", "step=${viewModel.state.value.javaClass.simpleName}")
        viewModel.helpTapped()
        try {
            // Without an app that handles ACTION_VIEW, the exception is caught and the same URL is
            // shown in a long toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                this,
                getString(R.string.phone_auth_help_no_browser, getString(R.string.help_url)),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /** True when the session manager already holds login credentials (or the test override says so). */
    private fun hasLoginCredentials(): Boolean =
        hasLoginCredentialsForTest?.invoke() ?: SessionManager.getInstance().hasLoginCredentials()

    /**
     * Used only for the LaunchChatList effect, after any post-login work.
     */
    private fun launchChatList(showOnboarding: Boolean = true) {
        // makeRestartActivityTask clears the task so the main activity becomes its new root.
        val intent = Intent.makeRestartActivityTask(
            ComponentName(this, LanvodexApplication.MAIN_ACTIVITY_CLASS),
        ).apply { action = "LoginLanding.LOGIN" }
        // Every extra of this activity's launch intent is copied onto the main-activity intent.
        getIntent()?.let { intent.putExtras(it) }
        PhoneAuthLog.i("activity", "launch_chatlist_intents", "legacyOnboarding=${showOnboarding}")
        // startActivities puts OnBoardActivity on top of the main activity, so backing out of
        // onboarding lands in the main activity.
        if (showOnboarding) {
            startActivities(
                arrayOf(intent, Intent(this, OnBoardActivity::class.java)),
            )
        } else {
            startActivity(intent)
        }
        // Finishes regardless of which branch ran.
        finish()
    }

    // Returns the dry-run session as the activity result and finishes.
    private fun finishWithDryRunResult(payload: SessionPayload) {
        // The extras mirror the dialog fields. The refresh token itself is never returned, only
        // whether it was non-empty.
        val result = Intent()
            .putExtra(RESULT_USER_ID, payload.userId)
            .putExtra(RESULT_NEW_USER_CREATED, payload.newUserCreated)
            .putExtra(RESULT_HAS_REFRESH_TOKEN, payload.refreshToken.isNotEmpty())
            .putExtra(RESULT_HOME_ROUTER, payload.homeRouterHost)
        setResult(Activity.RESULT_OK, result)
        // Cleared before finish so the dialog is not composed again during teardown.
        dryRunResult = null
        finish()
    }

    internal fun exitApp() {
        PhoneAuthLog.i("activity", "exit_confirmed")
        // finishAffinity closes this activity and every activity below it in the task.
        finishAffinity()
    }

    /**
     * Besides the intent builder and parsing helpers, holds mutable test hooks. They are global,
     * so every PhoneAuthActivity created while a hook is set uses it.
     */
    companion object {
        private val logger = RVLog("PhoneAuthActivity")

        /** Test-only override for the signed-in check. */
        @VisibleForTesting
        var hasLoginCredentialsForTest: (() -> Boolean)? = null

        /** Test-only repository factory; null in production. */
        @VisibleForTesting
        var repositoryFactoryForTest: ((CaptchaTokenProvider, Boolean) -> PhoneAuthRepository)? = null

        /** Test-only source of saved accounts. */
        @VisibleForTesting
        var existingAccountsFactoryForTest: ((PhoneAuthActivity) -> ExistingAccountGateway)? = null

        /**
         * When set, replaces ActivityPhoneAuthOnboardingGateway and receives the activity being
         * created.
         */
        @VisibleForTesting
        var onboardingFactoryForTest: ((PhoneAuthActivity) -> PhoneAuthOnboardingGateway)? = null

        /**
         * When set, replaces FirebasePhoneAuthAnalyticsTracker.
         */
        @VisibleForTesting
        var analyticsForTest: PhoneAuthAnalyticsTracker? = null

        /**
         * When set, replaces PhoneAuthViewModel.defaultConnectivity() as the connectivity flow.
         */
        @VisibleForTesting
        var connectivityForTest: Flow<Boolean>? = null

        /**
         * Every EXTRA_ key starts with AUTH_EXTRA_PREFIX, which is what withoutAuthExtras uses to
         * strip them.
         */
        const val EXTRA_MODE = "phone_auth_mode"
        const val EXTRA_APPLY_SESSION = "phone_auth_apply_session"
        // Phone number used to pre-fill the phone step.
        const val EXTRA_PREFILL_PHONE = "phone_auth_prefill_phone"
        // When launched as the root, a finish prompts to exit the app instead of closing the screen.
        const val EXTRA_ROOT = "phone_auth_root"
        const val EXTRA_FROM = "phone_auth_from"
        /**
         * A value for EXTRA_FROM; from is otherwise free text.
         */
        const val FROM_SPLASH = "splash"
        const val FROM_UNKNOWN = "unknown"
        /**
         * The only two wire values of EXTRA_MODE; intent writes them and parseMode reads them.
         */
        const val MODE_LOGIN = "login"
        const val MODE_SIGNUP = "signup"

        // Result extras of the dry-run result.
        const val RESULT_USER_ID = "user_id"
        /**
         * Read by the caller of a dry run from the activity result; see finishWithDryRunResult.
         */
        const val RESULT_NEW_USER_CREATED = "new_user_created"
        const val RESULT_HAS_REFRESH_TOKEN = "has_refresh_token"
        const val RESULT_HOME_ROUTER = "home_router"

        // Test tags for the step composables and dialogs.
        const val TAG_STEP_PHONE = "phone_auth_step_phone"
        /**
         * Each step's screen gets its own tag in PhoneAuthContent.
         */
        const val TAG_STEP_CODE = "phone_auth_step_code"
        const val TAG_STEP_SIGNUP = "phone_auth_step_signup"
        const val TAG_STEP_CHOOSER = "phone_auth_step_chooser"
        const val TAG_STEP_SIGN_IN_EXISTING = "phone_auth_step_sign_in_existing"
        const val TAG_STEP_CONNECT = "phone_auth_step_connect"
        const val TAG_STEP_CHOOSE_ACCOUNT = "phone_auth_step_choose_account"
        const val TAG_STEP_ACCOUNT_PASSWORD = "phone_auth_step_account_password"
        const val TAG_CONNECTING = "phone_auth_connecting"
        const val TAG_CONNECTED = "phone_auth_step_connected"
        const val TAG_YOURE_IN = "phone_auth_step_youre_in"
        const val TAG_EXIT_DIALOG = "phone_auth_exit_dialog"
        const val TAG_DRY_RUN_DIALOG = "phone_auth_dry_run_dialog"
        const val TAG_SIGNED_IN = "phone_auth_signed_in"
        const val TAG_BLOCKED = "phone_auth_blocked"

        /** The country's dialing code reduced to '+' and the ASCII digits. */
        fun dialDigits(country: Country): String =
            country.dialingCode.filter { it == '+' || it in '0'..'9' }

        /**
         * The create-account success beat: dwell, then continue.
         */
        const val YOURE_IN_DWELL_MS = 1_500L

        /**
         * JPEG quality on the 0 to 100 scale of Bitmap.compress.
         */
        private const val PROFILE_PICK_QUALITY = 90
        /**
         * Relative to cacheDir and reused for every pick.
         */
        private const val PROFILE_PICK_FILE = "phone_auth_profile_pick.jpg"

        /**
         * Must stay the common prefix of all EXTRA_ keys for withoutAuthExtras to remove them.
         */
        private const val AUTH_EXTRA_PREFIX = "phone_auth_"

        /**
         * Builds the launch intent. [apply] sets whether the obtained session is applied,
         * [prefill] seeds the phone number and [from] names the launching surface.
         */
        @JvmStatic
        fun intent(
            context: Context,
            mode: PhoneAuthMode,
            apply: Boolean = true,
            prefill: String? = null,
            from: String,
        ): Intent = Intent(context, PhoneAuthActivity::class.java).apply {
            // Only SIGNUP is written as MODE_SIGNUP and every other mode as MODE_LOGIN, matching
            // parseMode on the other side.
            putExtra(
                EXTRA_MODE,
                if (mode == PhoneAuthMode.SIGNUP) MODE_SIGNUP else MODE_LOGIN,
            )
            // Always written, so a launch built here never relies on the default in applySession.
            putExtra(EXTRA_APPLY_SESSION, apply)
            // A null or blank prefill is left out, so applyPrefill is not called for it.
            if (!prefill.isNullOrBlank()) putExtra(EXTRA_PREFILL_PHONE, prefill)
            // EXTRA_ROOT is never set here; a caller that needs root behaviour must add it to the
            // returned intent.
            putExtra(EXTRA_FROM, from)
        }

        /**
         * Copies [extras] without any of this activity's phone-auth extras.
         */
        @JvmStatic
        fun withoutAuthExtras(extras: Bundle): Bundle = Bundle(extras).apply {
            // Works on a copy, so the caller's bundle is untouched. filter builds a separate list
            // before removal, so keys are not removed from the live keySet while iterating it.
            keySet()
                .filter { it.startsWith(AUTH_EXTRA_PREFIX) }
                .forEach(::remove)
        }

        /**
         * Unknown or null input falls back to LOGIN, so a malformed extra still opens the login
         * flow.
         */
        fun parseMode(raw: String?): PhoneAuthMode =
            when (raw) {
                MODE_SIGNUP -> PhoneAuthMode.SIGNUP
                else -> PhoneAuthMode.LOGIN
            }
    }
}
