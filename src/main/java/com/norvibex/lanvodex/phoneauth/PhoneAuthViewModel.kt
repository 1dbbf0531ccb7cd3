/*
 * Runs a phone-number sign-in flow as a state machine over PhoneAuthState. Each public action
 * checks that the current state is the expected subtype and not in flight. It then either edits
 * that state or launches a coroutine on scope that calls the repository or a gateway and maps the
 * outcome to the next state. Every transition passes through setState, which publishes to the
 * StateFlow, reports a funnel step only when the step changes, and writes the step's fields to
 * SavedStateHandle so restore() can rebuild it after recreation. Resend cooldowns are kept as an
 * end instant plus a one-second ticker that paints the remaining seconds into Phone or Code, and
 * one-shot navigation leaves through effects.
 */
package com.norvibex.lanvodex.phoneauth

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.login.AltSignInViewModel
import com.norvibex.lanvodex.login.BrokerLoginSignalsRepository
import com.norvibex.lanvodex.login.LoginSignal
import com.norvibex.lanvodex.login.ui.isLoginV2PhoneValid
import com.norvibex.lanvodex.phoneclaim.Country
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone-auth engine: phone entry, SMS code, the ticketed account steps (choose, sign in to an
 * existing account, create), connecting an existing account, and onboarding (permissions + profile
 * picture). State + validation + orchestration against the injected [PhoneAuthRepository];
 * `SavedStateHandle` lets the flow survive recreation.
 *
 * [mode] (LOGIN/REGISTER) is carried for callers; it does not change or gate the engine's behavior.
 *
 * [applySessionEnabled] false means a success does NOT apply the session; the UI is handed a dry-run
 * result instead. [existingAccounts] is the existing-account sign-in and claim gateway (null = not
 * available). [clock] is injectable for determinism in tests.
 */
class PhoneAuthViewModel(
    private val repository: PhoneAuthRepository,
    private val analytics: PhoneAuthAnalyticsTracker = FirebasePhoneAuthAnalyticsTracker(),
    private val savedState: SavedStateHandle,
    // Online/offline source; defaults to the broker's network connectivity signal.
    connectivity: Flow<Boolean> = defaultConnectivity(),
    val mode: PhoneAuthMode = PhoneAuthMode.LOGIN,
    private val applySessionEnabled: Boolean = true,
    private val existingAccounts: ExistingAccountGateway? = null,
    private val onboarding: PhoneAuthOnboardingGateway? = null,
    private val isBusinessUser: () -> Boolean = { LanvodexApplication.getInstance().isBusinessUser() },
    private val isValidEmail: (String) -> Boolean = { Utils.isValidEmail(it) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val copy: PhoneAuthCopy.Resources = PhoneAuthCopy.DEFAULT,
    private val resolver: (Int, Array<out Any?>) -> String = { res, args ->
        LanvodexApplication.getContext().getString(res, *args)
    },
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {

    // The single running countdown coroutine. startTicker and stopCooldown cancel it first, so at
    // most one ticker writes cooldownSeconds at a time.
    private var cooldownJob: Job? = null
    private var cooldownRemaining = 0  // last cooldown seconds applied to the state
    private var countdownKey: PhoneAuthCopyKey? = null  // which wording the ticker re-renders
    /** Once-guard for [onPresented]. */
    private var didFirePresented = false
    /** Dedup key so an auto-submit does not double-fire the same code. */
    private var lastSubmittedCode: String? = null

    // Combines viewModelScope with the injected dispatcher, so every launched call is cancelled
    // when the ViewModel is cleared, and tests can swap in their own dispatcher.
    private val scope = viewModelScope + dispatcher

    // Country, national digits, channel and the cooldown end live outside the state because
    // several states are rebuilt from them; for example, back() builds a fresh Phone from country
    // and national when leaving Code. channel is updated on each accepted send but is never
    // written to SavedStateHandle, so restore() builds a Code step with this field's initial
    // "sms".
    private var country: Country
    private var national: String
    private var channel: String = "sms"
    // End of the current cooldown in clock() milliseconds, where 0 means none. It is written to
    // saved state on every setState so the remaining seconds can be recomputed after recreation.
    private var cooldownEndMs: Long
    /** Prefill accounts carried from the post-SMS branch step. */
    private var matchingAccounts: List<MatchingAccount>

    // Analytics funnel for the flow. It is serialized into SavedStateHandle on every persist, so
    // steps, requests and completion reported after recreation continue the same funnel.
    internal val funnel: PhoneAuthFunnel

    /** Last funnel `step` value emitted — the from-step of the next one; mirrored to SavedStateHandle. */
    private var lastStep: String?

    init {
        // The ISO code is tried first because several countries can share one dial code, and
        // countryFor returns only the first Country.all entry with that code. The saved dial code
        // is the fallback, then the default for the device locale.
        val restoredIso = savedState.get<String>(KEY_ISO)
        country = restoredIso?.let { iso -> Country.all.find { it.iso2.equals(iso, ignoreCase = true) } }
            ?: savedState.get<String>(KEY_DIAL)?.let { countryFor(it) }
            ?: Country.defaultCountry(Locale.getDefault().country)
        // Missing keys mean a fresh flow: an empty national number and cooldownEndMs 0, which
        // remainingCooldownSeconds reads as no cooldown.
        national = savedState.get<String>(KEY_NATIONAL) ?: ""
        cooldownEndMs = savedState.get<Long>(KEY_COOLDOWN_END) ?: 0L
        // Restored here, before the second init block runs restore(), because restore() reads
        // matchingAccounts to choose between ChooseAccount and Chooser.
        matchingAccounts = restoreAccounts()
        // The funnel is loaded from saved state so a restored flow continues the same funnel flow.
        funnel = PhoneAuthFunnel.fromSavedState(savedState.get<String>(KEY_FUNNEL), analytics)
        // lastStep is restored too, so when the first setState after recreation lands on the same
        // step it left, reportStep sees no change and reports nothing.
        lastStep = savedState.get<String>(KEY_LAST_STEP)
    }

    // Property initializers and init blocks run in declaration order, so country and national are
    // already assigned by the first init block when this initial Phone state is built.
    private val _state: MutableStateFlow<PhoneAuthState> =
        MutableStateFlow(PhoneAuthState.Phone(country, national))  // placeholder; restore() overwrites
    val state: StateFlow<PhoneAuthState> = _state.asStateFlow()

    // One-shot navigation and side effects: chat list, dry-run result, post-login, forgot password
    // and finish. Every emit in this class uses tryEmit and ignores its result.
    private val _effects = VmEventFlow<PhoneAuthEffect>()
    val effects: Flow<PhoneAuthEffect> = _effects.flow

    // Fires on every accepted send, so the screen can re-focus the code box on a re-send too.
    private val _codeSent = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    // With no replay and one extra slot that drops the oldest, tryEmit here always succeeds. A
    // pulse sent while nobody collects is lost, and a slow collector sees only the latest pending
    // one.
    val codeSent: SharedFlow<Unit> = _codeSent.asSharedFlow()

    // Starts eagerly with true, so the flow counts as online until the connectivity source emits.
    // sendCode, verify, resend, createAccount, connectAccount and startExistingSignIn read its
    // current value synchronously rather than collecting it.
    val isOnline: StateFlow<Boolean> =
        connectivity.stateIn(scope, SharingStarted.Eagerly, true)

    /** The live offline notice — null while online. */
    val offlineText: StateFlow<String?> =
        isOnline.map { online -> if (online) null else text(PhoneAuthCopyKey.OFFLINE) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    /** False while offline or while a send is in flight. Dispatch still guards on the state's
     *  inFlight, so the disabled button alone never drops a send. */
    val canSendCode: StateFlow<Boolean> =
        combine(
            _state,
            isOnline,
        ) { current, online ->
            online && (current as? PhoneAuthState.Phone)?.inFlight != true
        }.stateIn(scope, SharingStarted.Eagerly, false)

    // Runs after every property above is initialized. It restores the saved step and, if the end
    // instant is still ahead, restarts the ticker. countdownKey is not persisted, so a restarted
    // ticker updates only the seconds. Example: 42,300 ms left gives 43 seconds, counted down one
    // per second.
    init {
        val remaining = remainingCooldownSeconds()
        setState(restore(remaining))
        if (remaining > 0) startTicker(remaining)
        PhoneAuthLog.i(
            "vm",
            "init",
            "mode=$mode step=${_state.value::class.java.simpleName} cooldown=$remaining apply=$applySessionEnabled",
        )
    }

    /** Logs the first presentation of the screen; later calls are ignored. */
    fun onPresented(from: String) {
        // The guard is a plain field, not saved state, so a recreated ViewModel logs the
        // presentation once more.
        if (didFirePresented) return
        didFirePresented = true
        PhoneAuthLog.i("vm", "presented", "from=$from flow=${funnel.flowId}")
    }

    /** Reports a tap on the help row for the current step. */
    fun helpTapped() {
        // Reports help with the step derived from whatever the current state is; no state change
        // follows.
        funnel.helpTapped(PhoneAuthStep.of(_state.value))
    }

    // ===== Phone step =================================================================================

    /** Dial code of the selected country: "+" and ASCII digits only (see [dialDigits]). */
    private val countryCode: String get() = dialDigits(country)

    // Ignored outside the Phone step. The country field is updated as well as the state, because
    // back(), kickBackToPhone and persist read the field, not the state. Picking a country also
    // clears any error text.
    fun updateCountry(country: Country) {
        val phone = _state.value as? PhoneAuthState.Phone ?: return
        this.country = country
        setState(phone.copy(country = country, errorText = null))
    }

    fun updateNational(raw: String) {
        // Typing is refused while a send is in flight, so the number shown cannot drift from the
        // one being sent.
        val phone = _state.value as? PhoneAuthState.Phone ?: return
        if (phone.inFlight) return
        national = raw.filter { it in '0'..'9' }  // digits only; E.164 assembled later
        setState(phone.copy(national = national, errorText = null))
    }

    /** The send-code action (the button + the keyboard GO). Always sends by sms; "Call me instead"
     *  re-sends by call ([callMeInstead]). */
    fun sendCode() {
        // Guards run in this order: the wrong step or a send in flight does nothing; offline shows
        // the offline error; an active cooldown or a number failing isLoginV2PhoneValid returns
        // silently. The E.164 string is the dial digits joined to the national digits, e.g. "+44"
        // and "7700900123" give "+447700900123". inFlight is set before launching, so a second tap
        // during the request is dropped; onSendResult decides the next state.
        val phone = _state.value as? PhoneAuthState.Phone ?: return
        if (phone.inFlight) return
        if (!isOnline.value) {
            setState(phone.copy(errorText = text(PhoneAuthCopyKey.OFFLINE)))
            return
        }
        if (phone.cooldownSeconds > 0) return
        if (!isLoginV2PhoneValid(dialDigits(phone.country), phone.national)) return
        val phoneE164 = dialDigits(phone.country) + phone.national
        PhoneAuthLog.i("vm", "send_code", "phone=${PhoneAuthLog.hash(phoneE164)} channel=sms")
        setState(phone.copy(errorText = null, inFlight = true, banner = null))
        scope.launch {
            val result = repository.sendCode(phoneE164, "sms")
            onSendResult(result, phoneE164, "sms")
        }
    }

    // ===== Code step ==================================================================================

    fun updateCode(raw: String) {
        // Edits are dropped while a verification is in flight. Non-digits are removed and the rest
        // is cut to CODE_LENGTH; for example, pasting "123 456 7" leaves "123456", which triggers
        // verify() unless it equals lastSubmittedCode.
        val code = _state.value as? PhoneAuthState.Code ?: return
        if (code.inFlight) return
        val digits = raw.filter { it in '0'..'9' }.take(CODE_LENGTH)
        setState(code.copy(code = digits))
        // Auto-verify the moment the sixth digit lands; a code already submitted is only re-sent
        // once it has been changed.
        if (digits.length == CODE_LENGTH && digits != lastSubmittedCode) verify()
    }

    fun verify() {
        // Same guard order as sendCode, then any code that is not exactly CODE_LENGTH digits is
        // ignored. lastSubmittedCode is recorded before the launch so updateCode will not
        // auto-submit the same digits again; onVerifyFailed clears it. The phone and code sent
        // come from the state captured here, not from the state at completion.
        val code = _state.value as? PhoneAuthState.Code ?: return
        if (code.inFlight) return
        if (!isOnline.value) {
            setState(code.copy(errorText = text(PhoneAuthCopyKey.OFFLINE)))
            return
        }
        if (code.code.length != CODE_LENGTH) return
        lastSubmittedCode = code.code
        PhoneAuthLog.i("vm", "verify", "phone=${PhoneAuthLog.hash(code.phoneE164)}")
        setState(code.copy(errorText = null, inFlight = true))
        scope.launch {
            // Each outcome has its own handler: a session goes to onSignedIn, a signup ticket goes
            // to onNeedsSignup, and an error goes to onVerifyFailed.
            when (val outcome = repository.verify(code.phoneE164, code.code)) {
                is VerifyOutcome.SignedIn -> onSignedIn(outcome.session)
                is VerifyOutcome.NeedsSignup -> onNeedsSignup(code.phoneE164, outcome)
                is VerifyOutcome.Failed -> onVerifyFailed(outcome.error)
            }
        }
    }

    fun resendCode() = resend("sms")

    fun callMeInstead() = resend("call")

    // Shared by resendCode (sms) and callMeInstead (call). Unlike sendCode, it checks the cooldown
    // before the offline check. It reuses onSendResult, so a successful resend replaces the Code
    // state with an empty code and a fresh 60-second cooldown on the new channel.
    private fun resend(channel: String) {
        val code = _state.value as? PhoneAuthState.Code ?: return
        if (code.inFlight || code.cooldownSeconds > 0) return
        if (!isOnline.value) {
            setState(code.copy(errorText = text(PhoneAuthCopyKey.OFFLINE)))
            return
        }
        PhoneAuthLog.i("vm", "resend", "phone=${PhoneAuthLog.hash(code.phoneE164)} channel=$channel")
        setState(code.copy(errorText = null, inFlight = true))
        scope.launch {
            val result = repository.sendCode(code.phoneE164, channel)
            onSendResult(result, code.phoneE164, channel)
        }
    }

    // ===== Branch step — choose / create account ======================================================

    /** Account tap in the chooser: opens the password step for that account with the same ticket. */
    fun chooseAccount(account: MatchingAccount) {
        // Every chooser action checks the ticket first; an expired one returns the user to Phone
        // with the start-over banner and the tap is dropped. The password step receives the same
        // ticket and expiry, so the expiry is still enforced there.
        val chooser = _state.value as? PhoneAuthState.ChooseAccount ?: return
        if (ticketExpired(chooser)) return
        PhoneAuthLog.i("vm", "choose_account", "user=${PhoneAuthLog.hash(account.username)}")
        setState(PhoneAuthState.AccountPassword(
            phoneE164 = chooser.phoneE164,
            ticket = chooser.ticket,
            ticketExpiresAtMs = chooser.ticketExpiresAtMs,
            account = account,
        ))
    }

    /** "Look for a different account": manual sign-in with this same ticket. */
    fun findDifferentAccount() {
        // Carries the same ticket and expiry. Origin CHOOSE_ACCOUNT makes back() return to the
        // account list, or to the account-less chooser if matchingAccounts is empty by then.
        val chooser = _state.value as? PhoneAuthState.ChooseAccount ?: return
        if (ticketExpired(chooser)) return
        setState(PhoneAuthState.SignInExisting(
            phoneE164 = chooser.phoneE164,
            ticket = chooser.ticket,
            ticketExpiresAtMs = chooser.ticketExpiresAtMs,
            origin = AuthOrigin.CHOOSE_ACCOUNT,
        ))
    }

    /** The "It's a new account" escape onto the create-account form. */
    fun createNewAccountInstead() {
        val chooser = _state.value as? PhoneAuthState.ChooseAccount ?: return
        if (ticketExpired(chooser)) return
        toCreateAccount(chooser, origin = AuthOrigin.CHOOSE_ACCOUNT)
    }

    /** Account-less chooser: "Find your account" → manual sign-in in chooser origin. */
    fun chooserFindMyAccount() {
        // Origin CHOOSER makes back() from the sign-in form always return to the account-less
        // chooser.
        val chooser = _state.value as? PhoneAuthState.Chooser ?: return
        if (ticketExpired(chooser)) return
        setState(PhoneAuthState.SignInExisting(
            phoneE164 = chooser.phoneE164,
            ticket = chooser.ticket,
            ticketExpiresAtMs = chooser.ticketExpiresAtMs,
            origin = AuthOrigin.CHOOSER,
        ))
    }

    /** Account-less chooser: "New to Lanvodex?" → create-account form in chooser origin. */
    fun chooserNewToLanvodex() {
        val chooser = _state.value as? PhoneAuthState.Chooser ?: return
        if (ticketExpired(chooser)) return
        toCreateAccount(chooser, origin = AuthOrigin.CHOOSER)
    }

    // Accepts any Ticketed state, so both choosers share it. Only the phone, ticket, expiry and
    // origin carry over; the other form fields take CreateAccount's own defaults.
    private fun toCreateAccount(ticketed: PhoneAuthState.Ticketed, origin: AuthOrigin) {
        PhoneAuthLog.i("vm", "create_account_presented", "origin=$origin")
        setState(PhoneAuthState.CreateAccount(
            phoneE164 = ticketed.phoneE164,
            ticket = ticketed.ticket,
            ticketExpiresAtMs = ticketed.ticketExpiresAtMs,
            origin = origin,
        ))
    }

    // ===== Onboarding — permissions ===================================================================

    /** The permission-row tap: undecided/denied opens the rationale; granted/permanently denied opens
     *  the app settings. */
    fun permissionToggled(permission: PhoneAuthPermission) {
        // Does nothing without an onboarding gateway or while the step is in flight. Granted and
        // permanently denied permissions can no longer be changed by a system prompt, so those
        // rows open the app settings. Undecided and denied rows set rationaleFor, which
        // dismissRationale later consumes.
        val onboarding = onboarding ?: return
        val view = _state.value as? PhoneAuthState.Permissions ?: return
        if (view.inFlight) return
        val row = view.rows.find { it.permission == permission } ?: return
        when (row.decision) {
            PermissionDecision.GRANTED,
            PermissionDecision.PERMANENTLY_DENIED,
            -> {
                PhoneAuthLog.i("vm", "permission_settings", "permission=$permission decision=${row.decision}")
                onboarding.openAppSettings()
            }
            PermissionDecision.UNDECIDED,
            PermissionDecision.DENIED,
            -> setState(view.copy(rationaleFor = permission))
        }
    }

    // ===== Existing-account password / sign-in ========================================================

    fun updateAccountPassword(value: String) {
        // Typing clears the previous error and is ignored while the sign-in is in flight; the two
        // sign-in form fields below follow the same rule.
        val password = _state.value as? PhoneAuthState.AccountPassword ?: return
        if (password.inFlight) return
        setState(password.copy(password = value, errorText = null))
    }

    fun updateIdentifier(value: String) {
        val existing = _state.value as? PhoneAuthState.SignInExisting ?: return
        if (existing.inFlight) return
        setState(existing.copy(identifier = value, errorText = null))
    }

    fun updateExistingPassword(value: String) {
        val existing = _state.value as? PhoneAuthState.SignInExisting ?: return
        if (existing.inFlight) return
        setState(existing.copy(password = value, errorText = null))
    }

    // An empty password is dropped silently before validation. validationMessage returns a string
    // resource with an optional format argument, or null when the input passes, so a failure is
    // shown without any network call. On a later error, onError clears the password and shows the
    // message, but only if the step is still AccountPassword when it runs.
    fun signInToChosenAccount() {
        val password = _state.value as? PhoneAuthState.AccountPassword ?: return
        if (password.inFlight) return
        if (password.password.isEmpty()) return
        if (ticketExpired(password)) return
        val validation = AltSignInViewModel.validationMessage(
            password.account.username,
            password.password,
            isBusinessUser(),
            isValidEmail,
        )
        if (validation != null) {
            val (res, arg) = validation
            // A validation pair with an argument is resolved with that one format argument; a pair
            // with a null argument is resolved with none.
            setState(password.copy(errorText = resolver(res, if (arg != null) arrayOf<Any?>(arg) else emptyArray<Any?>())))
            return
        }
        startExistingSignIn(
            password.account.username,
            password.password,
            password.account.displayName,
            SIGN_IN_METHOD_ACCOUNT,
            onStart = { setState(password.copy(errorText = null, inFlight = true)) },
            onError = { message ->
                latest<PhoneAuthState.AccountPassword> {
                    setState(it.copy(password = "", errorText = message, inFlight = false))
                }
            },
        )
    }

    // The identifier is trimmed before validation, and with no account object on this path it is
    // also passed as the display name. Unlike the chosen-account path, there is no empty-password
    // shortcut; validationMessage decides.
    fun signInExisting() {
        val existing = _state.value as? PhoneAuthState.SignInExisting ?: return
        if (existing.inFlight || ticketExpired(existing)) return
        val identifier = existing.identifier.trim()
        val validation = AltSignInViewModel.validationMessage(
            identifier,
            existing.password,
            isBusinessUser(),
            isValidEmail,
        )
        if (validation != null) {
            val (res, arg) = validation
            setState(existing.copy(errorText = resolver(res, if (arg != null) arrayOf<Any?>(arg) else emptyArray<Any?>())))
            return
        }
        startExistingSignIn(
            identifier,
            existing.password,
            identifier,
            SIGN_IN_METHOD_MANUAL,
            onStart = { setState(existing.copy(errorText = null, inFlight = true)) },
            onError = { message ->
                latest<PhoneAuthState.SignInExisting> {
                    setState(it.copy(password = "", errorText = message, inFlight = false))
                }
            },
        )
    }

    // Shared by both sign-in forms. Precondition failures (offline, dry-run mode, no gateway) go
    // through onError, which runs before onStart and so writes to a state that is not in flight;
    // both callers' onError clears the typed password. A current state that is not Ticketed
    // returns silently before onStart.
    private fun startExistingSignIn(
        username: String,
        password: String,
        displayName: String,
        method: String,
        onStart: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (!isOnline.value) {
            onError(text(PhoneAuthCopyKey.OFFLINE))
            return
        }
        if (!applySessionEnabled) {
            onError(text(PhoneAuthCopyKey.DRY_RUN_UNAVAILABLE))
            return
        }
        val gateway = existingAccounts ?: run {
            PhoneAuthLog.e("vm", "existing_sign_in_unavailable", "no gateway")
            onError(text(PhoneAuthCopyKey.GENERIC))
            return
        }
        // The ticket fields are captured before the launch, because the state may have changed by
        // the time the sign-in returns. The ConnectAccount step is built from these captured values.
        val ticketed = _state.value as? PhoneAuthState.Ticketed ?: return
        val (phoneE164, ticket, ticketExpiresAtMs) =
            Triple(ticketed.phoneE164, ticketed.ticket, ticketed.ticketExpiresAtMs)
        PhoneAuthLog.i("vm", "existing_sign_in", "method=$method")
        onStart()
        scope.launch {
            // Sign in to the existing account, then load its claim status for the connect step;
            // a failure reports its displayable message through onError.
            startExistingSignIn(gateway, username, password, method, phoneE164, ticket, ticketExpiresAtMs, displayName, onError)
        }
    }

    // ===== Connect existing account ===================================================================

    internal suspend fun resolveClaimStatus(
        gateway: ExistingAccountGateway,
        phoneE164: String,
        ticket: String,
        ticketExpiresAtMs: Long,
        displayName: String,
        username: String,
    ) {
        // The step is published in flight with statusResolved false, so connectAccount refuses
        // until the status is known. statusResolved becomes true on every path, including a failed
        // status call.
        setState(PhoneAuthState.ConnectAccount(
            phoneE164 = phoneE164,
            ticket = ticket,
            ticketExpiresAtMs = ticketExpiresAtMs,
            displayName = displayName,
            username = username,
            inFlight = true,
            statusResolved = false,
        ))
        // A status failure does not dead-end: Connect proceeds as if nothing is being replaced.
        val snapshot = try {
            val result = gateway.claimStatus()
            funnel.request(PhoneAuthAction.CLAIM_STATUS, PhoneAuthOutcome.OK)
            result
        } catch (e: Exception) {
            PhoneAuthLog.e("vm", "claim_status_failed", "type=${e::class.java.simpleName}")
            funnel.request(PhoneAuthAction.CLAIM_STATUS, PhoneAuthOutcome.OTHER)
            ClaimStatusSnapshot(null)
        }
        // The account's current phone, when it differs from the freshly verified one, is being replaced.
        val replacing = snapshot?.verifiedPhone
            ?.takeIf { it.isNotBlank() && it != phoneE164 }
            ?.filter { it.isDigit() }?.takeLast(LAST_DIGITS)?.takeIf { it.isNotEmpty() }
        // Example: a verified "+1 555-010-4321" against a fresh "+15550109999" differs, its digits
        // are "15550104321", and "4321" is kept. A blank value or one equal to the fresh number
        // gives null.
        PhoneAuthLog.i("vm", "claim_status", "replace=${replacing != null}")
        // latest writes only if the current state is still ConnectAccount; any other state is left
        // as it is.
        latest<PhoneAuthState.ConnectAccount> {
            setState(it.copy(replacingLast4 = replacing, inFlight = false, statusResolved = true))
        }
    }

    fun connectAccount() {
        // Refused while in flight or before the claim status has resolved. Every error branch here
        // and in onConnectResult sets canSkip, so the user can always leave through skip. Expiry
        // is checked with clock(): at or after ticketExpiresAtMs the step shows the
        // ticket-rejected copy and stays, instead of returning to Phone as the other ticketed
        // steps do.
        val connect = _state.value as? PhoneAuthState.ConnectAccount ?: return
        if (connect.inFlight || !connect.statusResolved) return
        if (!isOnline.value) {
            setState(connect.copy(errorText = text(PhoneAuthCopyKey.OFFLINE), canSkip = true))
            return
        }
        val gateway = existingAccounts ?: run {
            setState(connect.copy(errorText = text(PhoneAuthCopyKey.CONNECT_FAILED), canSkip = true))
            return
        }
        if (clock() >= connect.ticketExpiresAtMs) {
            PhoneAuthLog.i("vm", "connect_ticket_expired")
            setState(connect.copy(errorText = text(PhoneAuthCopyKey.CONNECT_TICKET_REJECTED), canSkip = true))
            return
        }
        PhoneAuthLog.i("vm", "connect", "replace=${connect.isReplace}")
        setState(connect.copy(errorText = null, inFlight = true))
        scope.launch {
            // The result is reported to the funnel before it is mapped, so reporting happens
            // whatever the step is by then, while onConnectResult ignores a result that arrives on
            // another step.
            val result = gateway.claimVerifyWithTicket(connect.ticket)
            reportClaimVerify(result)
            onConnectResult(result)
        }
    }

    // Maps each claim result to a funnel outcome; for example, Retry becomes RATE_LIMITED and
    // AlreadyClaimed becomes CONFLICT.
    internal fun reportClaimVerify(result: ClaimByTicketResult) {
        val outcome = when (result) {
            is ClaimByTicketResult.Connected -> PhoneAuthOutcome.OK
            is ClaimByTicketResult.Retry -> PhoneAuthOutcome.RATE_LIMITED
            ClaimByTicketResult.TicketRejected -> PhoneAuthOutcome.TICKET_EXPIRED
            ClaimByTicketResult.AlreadyClaimed -> PhoneAuthOutcome.CONFLICT
            is ClaimByTicketResult.Failed -> PhoneAuthOutcome.OTHER
        }
        funnel.request(PhoneAuthAction.CLAIM_VERIFY, outcome)
    }

    internal fun onConnectResult(result: ClaimByTicketResult) {
        // Connected carries isReplace, which the continue action later turns into the REPLACED or
        // CONNECTED route. Every other result clears inFlight and leaves the user on this step
        // with skip enabled.
        val current = _state.value as? PhoneAuthState.ConnectAccount ?: return
        when (result) {
            is ClaimByTicketResult.Connected -> {
                PhoneAuthLog.i("vm", "connected", "replace=${current.isReplace}")
                setState(PhoneAuthState.Connected(current.phoneE164, current.displayName, current.username, current.isReplace))
            }
            is ClaimByTicketResult.Retry -> setState(current.copy(errorText = text(PhoneAuthCopyKey.CONNECT_FAILED), inFlight = false, canSkip = true))
            ClaimByTicketResult.TicketRejected -> setState(current.copy(errorText = text(PhoneAuthCopyKey.CONNECT_TICKET_REJECTED), inFlight = false, canSkip = true))
            ClaimByTicketResult.AlreadyClaimed -> setState(current.copy(errorText = text(PhoneAuthCopyKey.CONNECT_CONFLICT), inFlight = false, canSkip = true))
            // A blank server message falls back to the generic copy.
            is ClaimByTicketResult.Failed -> {
                PhoneAuthLog.e("vm", "connect_failed", "message=${result.message.isNotBlank()}")
                setState(current.copy(
                    errorText = result.message.ifBlank { text(PhoneAuthCopyKey.CONNECT_FAILED) },
                    inFlight = false,
                    canSkip = true,
                ))
            }
        }
    }

    /** Skipping the connect step lands on the post-auth steps without any claim. */
    fun skipConnecting() {
        // Allowed only after canSkip was set, either by an error or by restoring an expired
        // ticket. The SIGNED_IN_UNCONNECTED route owes no post-login run; with no onboarding
        // gateway, the chat list opens directly with runPostLogin false.
        val connect = _state.value as? PhoneAuthState.ConnectAccount ?: return
        if (connect.inFlight || !connect.canSkip) return
        PhoneAuthLog.i("vm", "connect_skipped")
        val route = PhoneAuthRoute.SIGNED_IN_UNCONNECTED
        funnel.completed(route, countryCode)
        if (!startOnboarding(route, false)) {
            _effects.tryEmit(PhoneAuthEffect.LaunchChatList(newUserCreated = false, runPostLogin = false))
        }
    }

    fun continueToLanvodex() {
        // Completes the funnel with REPLACED when the connect replaced a number, else with
        // CONNECTED. Neither route owes a post-login run, so onboarding, if a gateway exists,
        // emits none.
        val connected = _state.value as? PhoneAuthState.Connected ?: return
        val route = if (connected.replaced) PhoneAuthRoute.REPLACED else PhoneAuthRoute.CONNECTED
        funnel.completed(route, countryCode)
        if (!startOnboarding(route, includeProfilePicture = false)) {
            _effects.tryEmit(PhoneAuthEffect.LaunchChatList(newUserCreated = false, runPostLogin = false))
        }
    }

    // ===== Forgot password ============================================================================
    // Routed from SignInExisting and AccountPassword; pre-fills the typed identifier when it is a
    // valid email.

    fun forgotPassword() {
        // Only SignInExisting and AccountPassword are accepted; any other step returns before
        // reporting. Only a trimmed SignInExisting identifier that passes isValidEmail is passed
        // on, so the chosen-account step always opens the screen with a null identifier.
        val value = _state.value
        var email: String? = null
        if (value is PhoneAuthState.SignInExisting) {
            val identifier = value.identifier.trim()
            if (isValidEmail(identifier)) email = identifier
        } else if (value !is PhoneAuthState.AccountPassword) {
            return
        }
        funnel.forgotPassword(PhoneAuthStep.of(value))
        _effects.tryEmit(PhoneAuthEffect.OpenForgotPassword(identifier = email))
    }

    // ===== Create account =============================================================================

    fun updateFirst(value: String) {
        val create = _state.value as? PhoneAuthState.CreateAccount ?: return
        // Clear the per-field error the moment the user edits.
        setState(create.copy(first = value, firstError = null, errorText = null))
    }

    fun updateLast(value: String) {
        val create = _state.value as? PhoneAuthState.CreateAccount ?: return
        setState(create.copy(last = value, lastError = null, errorText = null))
    }

    // Guards run in order: in flight, then offline, then blank names, then ticket expiry, which
    // returns to Phone with the start-over banner. Both field errors are set together; for
    // example, a first name of "  " with a last name of "Lee" marks only the first. Names are
    // trimmed before signup, and the outcome goes to onAccountCreated or onSignupFailed.
    fun createAccount() {
        val create = _state.value as? PhoneAuthState.CreateAccount ?: return
        if (create.inFlight) return
        if (!isOnline.value) {
            setState(create.copy(errorText = text(PhoneAuthCopyKey.OFFLINE)))
            return
        }

        // Only first + last names are validated here.
        val firstError = if (create.first.isBlank()) text(PhoneAuthCopyKey.FIRST_NAME_REQUIRED) else null
        val lastError = if (create.last.isBlank()) text(PhoneAuthCopyKey.LAST_NAME_REQUIRED) else null
        if (firstError != null || lastError != null) {
            setState(create.copy(firstError = firstError, lastError = lastError))
            return
        }

        if (clock() >= create.ticketExpiresAtMs) {
            PhoneAuthLog.i("vm", "ticket_expired", "phone=${PhoneAuthLog.hash(create.phoneE164)}")
            kickBackToPhone(PhoneAuthCopyKey.BANNER_START_OVER)
            return
        }

        PhoneAuthLog.i("vm", "signup", "phone=${PhoneAuthLog.hash(create.phoneE164)}")
        setState(create.copy(errorText = null, inFlight = true))
        scope.launch {
            when (val outcome = repository.signup(create.ticket, create.first.trim(), create.last.trim(), null, false)) {
                is SignupOutcome.SignedIn -> onAccountCreated(outcome.session)
                is SignupOutcome.Failed -> onSignupFailed(outcome.error)
            }
        }
    }

    // ===== YoureIn ====================================================================================

    /** The only exit from YoureIn. */
    fun continueFromYoureIn() {
        // With an onboarding gateway, startOnboarding takes over. Without one, the flow finishes
        // at once with the SIGNUP route and didOnboard false. The unchanged YoureIn state is then
        // persisted again, which stores it as the signup permissions step.
        val youreIn = _state.value as? PhoneAuthState.YoureIn ?: return
        PhoneAuthLog.i("vm", "youre_in_continue")
        val route = PhoneAuthRoute.SIGNUP
        if (!startOnboarding(route, includeProfilePicture = true)) {
            finishOnboarding(route, uploaded = null, viaComplete = false)
            persist(youreIn)
        }
    }

    // Returns false only when no onboarding gateway exists, so callers can choose their own exit.
    // Otherwise it first emits the post-login effect for CLAIMED or SIGNUP, then reads every row.
    // A non-empty list with all rows granted skips the permission step; an empty list still shows
    // the Permissions step.
    private fun startOnboarding(route: PhoneAuthRoute, includeProfilePicture: Boolean): Boolean {
        val onboarding = onboarding ?: return false
        emitPostLoginOnce(route)
        val rows = readPermissionRows(onboarding)
        if (rows.isNotEmpty() && rows.all { it.isGranted }) {
            PhoneAuthLog.i("vm", "onboarding_skipped", "reason=all_granted route=${route.wire}")
            advancePastPermissions(route, includeProfilePicture)
            return true
        }
        PhoneAuthLog.i("vm", "onboarding_start", "route=${route.wire} picture=$includeProfilePicture")
        setState(PhoneAuthState.Permissions(rows, route, includeProfilePicture))
        return true
    }

    // With includeProfilePicture, the ProfilePicture step follows; otherwise the flow finishes
    // with didOnboard true.
    private fun advancePastPermissions(route: PhoneAuthRoute, includeProfilePicture: Boolean) {
        if (includeProfilePicture) setState(PhoneAuthState.ProfilePicture())
        else finishOnboarding(route, uploaded = null, viaComplete = true)  // = chat list
    }

    /** Re-reads every row from the gateway (e.g. on resume) and advances automatically once all are
     *  granted, so a grant made in the system settings lands without any app-side handoff. */
    fun refreshPermissions() {
        // Uses the same all-granted test as startOnboarding, so a permission granted in system
        // settings advances the flow on the next refresh. Otherwise only the rows are replaced,
        // keeping rationaleFor and every other field.
        val onboarding = onboarding ?: return
        val view = _state.value as? PhoneAuthState.Permissions ?: return
        if (view.inFlight) return
        val rows = readPermissionRows(onboarding)
        if (rows.isNotEmpty() && rows.all { it.isGranted }) {
            PhoneAuthLog.i("vm", "onboarding_resume_complete", "route=${view.route.wire}")
            advancePastPermissions(view.route, view.thenProfilePicture)
            return
        }
        setState(view.copy(rows = rows))
    }

    /** Read every supported permission's current decision from the gateway. */
    private fun readPermissionRows(gateway: PhoneAuthOnboardingGateway): List<PermissionRow> =
        gateway.supportedPermissions().map { PermissionRow(it, gateway.decision(it)) }

    /** The rationale choice: accepting runs the system request and stores its result on the row;
     *  declining marks the row denied locally. */
    fun dismissRationale(accepted: Boolean) {
        // Needs a pending rationale. Declining records a denied decision in the funnel and on the
        // row without asking the system. Accepting clears the rationale and marks requesting
        // before the system request. The result is stored on the matching row only if the step is
        // still Permissions; with no gateway the result is DENIED.
        val view = _state.value as? PhoneAuthState.Permissions ?: return
        val permission = view.rationaleFor ?: return
        if (!accepted) {
            PhoneAuthLog.i("vm", "permission_rationale_declined", "permission=$permission")
            funnel.permissionDecided(permission, allowed = false)
            val rows = view.rows.map { if (it.permission == permission) it.copy(decision = PermissionDecision.DENIED) else it }
            setState(view.copy(rows = rows, rationaleFor = null))
            return
        }
        setState(view.copy(requesting = permission, rationaleFor = null))
        scope.launch {
            val decision = onboarding?.request(permission) ?: PermissionDecision.DENIED
            PhoneAuthLog.i("vm", "permission_result", "permission=$permission decision=$decision")
            funnel.permissionDecided(permission, allowed = decision == PermissionDecision.GRANTED)
            // A granted contacts permission also notifies the gateway, before the row is updated.
            if (decision == PermissionDecision.GRANTED && permission == PhoneAuthPermission.CONTACTS) {
                onboarding?.onContactsGranted()
            }
            latest<PhoneAuthState.Permissions> { current ->
                setState(current.copy(
                    requesting = null,
                    rows = current.rows.map { if (it.permission == permission) it.copy(decision = decision) else it },
                ))
            }
        }
    }

    fun continueFromPermissions() {
        // canContinue comes from the Permissions state. When it passes, the picture step or the
        // finish follows, just as in advancePastPermissions.
        val onboarding = _state.value as? PhoneAuthState.Permissions ?: return
        if (onboarding.inFlight || !onboarding.canContinue) return
        if (onboarding.thenProfilePicture) setState(PhoneAuthState.ProfilePicture())
        else finishOnboarding(onboarding.route, uploaded = null, viaComplete = true)  // = chat list
    }

    // ===== Onboarding — profile picture ===============================================================

    fun profilePicturePicked(filePath: String) {
        // Stores the path and clears any earlier failure; the upload happens only in
        // finishProfilePicture.
        val picture = _state.value as? PhoneAuthState.ProfilePicture ?: return
        PhoneAuthLog.i("vm", "profile_picture_picked")
        setState(picture.copy(photoPath = filePath, errorText = null))
    }

    fun profilePictureFailed() {
        val picture = _state.value as? PhoneAuthState.ProfilePicture ?: return
        PhoneAuthLog.e("vm", "profile_picture_failed")
        setState(picture.copy(errorText = text(PhoneAuthCopyKey.PROFILE_PICTURE_FAILED)))
    }

    /** "Finish" uploads the picked picture (failure re-presents the step); with no picture it skips. */
    fun finishProfilePicture() {
        // With no picked path it behaves as skip. The upload's outcome becomes a Boolean: any
        // exception other than cancellation counts as failure and re-shows this step with the
        // failure copy and inFlight cleared. Success finishes the SIGNUP route with uploaded true.
        val picture = _state.value as? PhoneAuthState.ProfilePicture ?: return
        if (picture.inFlight) return
        val path = picture.photoPath ?: return skipProfilePicture()
        setState(picture.copy(inFlight = true, errorText = null))
        scope.launch {
            val uploaded = try {
                onboarding?.uploadProfilePicture(path)
                true
            } catch (e: CancellationException) {
                throw e  // the scope is dying — never report a result
            } catch (e: Exception) {
                PhoneAuthLog.e("vm", "profile_picture_upload_failed", "type=${e::class.java.simpleName}")
                false
            }
            PhoneAuthLog.i("vm", "profile_picture_upload", "queued=$uploaded")
            funnel.request(
                PhoneAuthAction.PROFILE_IMAGE,
                if (uploaded) PhoneAuthOutcome.OK else PhoneAuthOutcome.OTHER,
            )
            if (!uploaded) {
                latest<PhoneAuthState.ProfilePicture> { current ->
                    setState(current.copy(inFlight = false, errorText = text(PhoneAuthCopyKey.PROFILE_PICTURE_FAILED)))
                }
                return@launch
            }
            finishOnboarding(PhoneAuthRoute.SIGNUP, uploaded = true, viaComplete = true)
        }
    }

    fun skipProfilePicture() {
        val picture = _state.value as? PhoneAuthState.ProfilePicture ?: return
        if (picture.inFlight) return
        PhoneAuthLog.i("vm", "profile_picture_skipped")
        finishOnboarding(PhoneAuthRoute.SIGNUP, uploaded = false, viaComplete = true)  // = chat list
    }

    // Completes the funnel and opens the chat list. runPostLogin is true only when the route owes
    // post-login and emitPostLoginOnce has not already run it. For example, a SIGNUP flow that
    // went through startOnboarding set the flag there, so this effect carries false, while the
    // no-gateway YoureIn exit carries true.
    private fun finishOnboarding(route: PhoneAuthRoute, uploaded: Boolean?, viaComplete: Boolean) {
        funnel.completed(route, countryCode, uploaded)
        _effects.tryEmit(
            PhoneAuthEffect.LaunchChatList(
                newUserCreated = route == PhoneAuthRoute.SIGNUP,
                runPostLogin = owesPostLogin(route) && savedState.get<Any>(KEY_POST_LOGIN_EMITTED) != true,
                didOnboard = viaComplete,
            ),
        )
    }

    /** Emits the post-login effect at most once per flow; the flag is kept in SavedStateHandle. */
    private fun emitPostLoginOnce(route: PhoneAuthRoute) {
        // The flag is read as Any and compared to true, so a missing key counts as not emitted. It
        // is set before emitting, so any later call returns early.
        if (!owesPostLogin(route)) return
        if (savedState.get<Any>(KEY_POST_LOGIN_EMITTED) == true) return
        savedState.set(KEY_POST_LOGIN_EMITTED, true)
        _effects.tryEmit(PhoneAuthEffect.RunPostLogin(newUserCreated = route == PhoneAuthRoute.SIGNUP))
    }

    // Only the CLAIMED and SIGNUP routes run post-login; the connect, replace and skip routes do
    // not.
    private fun owesPostLogin(route: PhoneAuthRoute): Boolean =
        route == PhoneAuthRoute.CLAIMED || route == PhoneAuthRoute.SIGNUP

    // ===== Back =======================================================================================

    fun back() {
        // Phone asks the host to finish. Code and both choosers go back to Phone with the cooldown
        // stopped and the dedup key cleared, keeping country and number; Code waits while a
        // request is in flight. AccountPassword returns to ChooseAccount with the stored
        // matchingAccounts. The sign-in and create forms return to their origin through
        // originState, and Blocked returns to an empty Phone.
        when (val value = _state.value) {
            is PhoneAuthState.Phone -> _effects.tryEmit(PhoneAuthEffect.Finish)
            is PhoneAuthState.Code -> {
                if (value.inFlight) return
                stopCooldown()
                lastSubmittedCode = null
                setState(PhoneAuthState.Phone(country, national))
            }
            is PhoneAuthState.ChooseAccount,
            is PhoneAuthState.Chooser,
            -> {
                stopCooldown()
                lastSubmittedCode = null
                setState(PhoneAuthState.Phone(country, national))
            }
            is PhoneAuthState.AccountPassword -> {
                if (value.inFlight) return
                setState(PhoneAuthState.ChooseAccount(
                    phoneE164 = value.phoneE164,
                    ticket = value.ticket,
                    ticketExpiresAtMs = value.ticketExpiresAtMs,
                    accounts = matchingAccounts,
                ))
            }
            is PhoneAuthState.SignInExisting -> {
                if (value.inFlight) return
                setState(originState(value, value.origin))
            }
            is PhoneAuthState.CreateAccount -> {
                if (value.inFlight) return
                setState(originState(value, value.origin))
            }
            is PhoneAuthState.Blocked -> {
                // Unblock back to an empty phone entry
                national = ""
                setState(PhoneAuthState.Phone(country, national))
            }
            // No back edge out of signedIn/youreIn — the continue action is the only exit.
            is PhoneAuthState.SignedIn,
            is PhoneAuthState.YoureIn,
            -> return
            // Onboarding and the connected step leave only through their own continue actions.
            is PhoneAuthState.Permissions,
            is PhoneAuthState.ProfilePicture,
            is PhoneAuthState.Connected,
            -> return
            // The connect step has no back edge — connecting or skipping is the exit.
            is PhoneAuthState.ConnectAccount -> return
        }
    }

    // ===== Result mapping =============================================================================

    private fun originState(ticketed: PhoneAuthState.Ticketed, origin: AuthOrigin): PhoneAuthState =
        when (origin) {
            // CHOOSE_ACCOUNT returns to the account list only while matchingAccounts holds
            // entries. An empty list, for example after a restore that found no saved accounts,
            // falls back to the account-less Chooser.
            AuthOrigin.CHOOSE_ACCOUNT ->
                if (matchingAccounts.isNotEmpty()) {
                    PhoneAuthState.ChooseAccount(
                        phoneE164 = ticketed.phoneE164,
                        ticket = ticketed.ticket,
                        ticketExpiresAtMs = ticketed.ticketExpiresAtMs,
                        accounts = matchingAccounts,
                    )
                } else {
                    PhoneAuthState.Chooser(
                        phoneE164 = ticketed.phoneE164,
                        ticket = ticketed.ticket,
                        ticketExpiresAtMs = ticketed.ticketExpiresAtMs,
                    )
                }
            AuthOrigin.CHOOSER ->
                PhoneAuthState.Chooser(
                    phoneE164 = ticketed.phoneE164,
                    ticket = ticketed.ticket,
                    ticketExpiresAtMs = ticketed.ticketExpiresAtMs,
                )
        }

    // On success the Code state is published before startCooldown, because applyCooldown writes
    // seconds only into a current Phone or Code state. The dedup key is cleared so the new code
    // can auto-verify.
    private fun onSendResult(result: ApiResult<SendCodeOk>, phoneE164: String, channel: String) {
        when (result) {
            is ApiResult.Ok -> {
                PhoneAuthLog.i("vm", "code_sent", "phone=${PhoneAuthLog.hash(phoneE164)} channel=$channel")
                funnel.request(PhoneAuthAction.SEND_CODE, PhoneAuthOutcome.OK, countryCode)
                _codeSent.tryEmit(Unit)
                this.channel = channel
                lastSubmittedCode = null
                setState(PhoneAuthState.Code(phoneE164, code = "", cooldownSeconds = DEFAULT_COOLDOWN_SECONDS, channel = channel))
                startCooldown(DEFAULT_COOLDOWN_SECONDS, null)  // fresh code sent — no countdown wording
            }
            is ApiResult.Err -> onSendFailed(result.error)
        }
    }

    // Errors with a blocked reason end on the Blocked step. Otherwise the error text goes on
    // whichever of Phone or Code is current, with inFlight cleared. A Retry-After value starts a
    // cooldown whose ticker replaces the error each second with the keyFor(e) wording and the
    // remaining seconds. On Phone, no Retry-After means no cooldown; on Code, a plain 60-second
    // one starts. Any other step ignores the failure.
    private fun onSendFailed(e: PhoneAuthError) {
        PhoneAuthLog.e("vm", "send_failed", "error=$e")
        funnel.request(PhoneAuthAction.SEND_CODE, PhoneAuthOutcome.of(e), countryCode)
        PhoneAuthCopy.blockedReasonFor(e)?.let {
            block(it, e)
            return
        }
        val retryAfterSeconds = e.retryAfterSeconds
        when (val value = _state.value) {
            is PhoneAuthState.Phone -> {
                setState(value.copy(errorText = errorText(e), inFlight = false))
                if (retryAfterSeconds != null) startCooldown(retryAfterSeconds, PhoneAuthCopy.keyFor(e))
            }
            is PhoneAuthState.Code -> {
                setState(value.copy(errorText = errorText(e), inFlight = false))
                if (retryAfterSeconds != null) {
                    startCooldown(retryAfterSeconds, PhoneAuthCopy.keyFor(e))
                } else {
                    // No Retry-After — a plain cooldown with no countdown wording on the resend row
                    startCooldown(DEFAULT_COOLDOWN_SECONDS, null)
                }
            }
            else -> {}
        }
    }

    // matchingAccounts is assigned before setState, so persistTicket saves the list along with the
    // ticket. The match count goes to the funnel; a non-empty list opens ChooseAccount, and an
    // empty one opens the account-less Chooser.
    private fun onNeedsSignup(phoneE164: String, signup: VerifyOutcome.NeedsSignup) {
        PhoneAuthLog.i(
            "vm",
            "needs_signup",
            "phone=${PhoneAuthLog.hash(phoneE164)} matches=${signup.matchingAccounts.size} ticketExpiresAtMs=${signup.ticketExpiresAtMs}",
        )
        lastSubmittedCode = null
        stopCooldown()  // the code was accepted — the signup branch replaces the resend row
        matchingAccounts = signup.matchingAccounts
        funnel.request(
            PhoneAuthAction.VERIFY,
            PhoneAuthOutcome.OK,
            countryCode,
            count = signup.matchingAccounts.size,
        )
        setState(
            if (signup.matchingAccounts.isNotEmpty()) {
                PhoneAuthState.ChooseAccount(phoneE164, signup.ticket, signup.ticketExpiresAtMs, signup.matchingAccounts)
            } else {
                // No matching accounts: the account-less chooser.
                PhoneAuthState.Chooser(phoneE164, signup.ticket, signup.ticketExpiresAtMs)
            },
        )
    }

    // The dedup key is cleared first so the same digits can be retyped and auto-submitted. Only
    // VerificationFailed empties the code boxes; other errors keep the digits. A Retry-After
    // starts a worded cooldown that blocks resend until it ends; without one, any running cooldown
    // is left as it is.
    private fun onVerifyFailed(e: PhoneAuthError) {
        PhoneAuthLog.e("vm", "verify_failed", "error=$e")
        lastSubmittedCode = null
        funnel.request(PhoneAuthAction.VERIFY, PhoneAuthOutcome.of(e), countryCode)
        PhoneAuthCopy.blockedReasonFor(e)?.let {
            block(it, e)
            return
        }
        (_state.value as? PhoneAuthState.Code)?.let { code ->
            // A wrong code clears the boxes for the next attempt.
            setState(
                code.copy(
                    code = if (e is PhoneAuthError.VerificationFailed) "" else code.code,
                    errorText = errorText(e),
                    inFlight = false,
                ),
            )
            e.retryAfterSeconds?.let { startCooldown(it, PhoneAuthCopy.keyFor(e)) }
        }
    }

    // Order: blocked reasons first, then ticket-level errors that send the user back to Phone with
    // a banner and a funnel message reason. Any other error is shown on the form, but only if the
    // state is still CreateAccount.
    private fun onSignupFailed(e: PhoneAuthError) {
        PhoneAuthLog.e("vm", "signup_failed", "error=$e")
        funnel.request(PhoneAuthAction.SIGNUP, PhoneAuthOutcome.of(e))
        PhoneAuthCopy.blockedReasonFor(e)?.let {
            block(it, e)
            return
        }
        when (e) {
            // Ticket no longer usable — kick back with the start-over banner.
            PhoneAuthError.InvalidSignupTicket,
            PhoneAuthError.DeviceMismatch,
            -> kickBackToPhone(PhoneAuthCopyKey.BANNER_START_OVER, PhoneAuthMessageReason.SIGNUP_TICKET_EXPIRED)
            // The phone already has an account — kick back with the sign-in-instead banner.
            PhoneAuthError.PhoneAlreadyRegistered ->
                kickBackToPhone(PhoneAuthCopyKey.BANNER_SIGN_IN_INSTEAD, PhoneAuthMessageReason.PHONE_ALREADY_REGISTERED)
            else -> (_state.value as? PhoneAuthState.CreateAccount)?.let {
                setState(it.copy(errorText = errorText(e), inFlight = false))
            }
        }
    }

    /** With [applySessionEnabled] off, a success only hands the payload to the dry-run result screen. */
    private fun onSignedIn(payload: SessionPayload) {
        // The funnel records both the verify success and the completion of the CLAIMED route
        // before the state changes. SignedIn is published even when onboarding follows at once, so
        // the funnel sees that step. SignedIn is persisted as the phone step, so recreation at
        // this point restarts at Phone.
        val newUserCreated = payload.newUserCreated
        PhoneAuthLog.i("vm", "signed_in", "newUser=$newUserCreated apply=$applySessionEnabled")
        stopCooldown()
        funnel.request(PhoneAuthAction.VERIFY, PhoneAuthOutcome.OK, countryCode)
        val route = PhoneAuthRoute.CLAIMED
        funnel.completed(route, countryCode)
        setState(PhoneAuthState.SignedIn(newUserCreated, payload))
        if (!applySessionEnabled) {
            _effects.tryEmit(PhoneAuthEffect.ShowDryRunResult(payload))
        } else {
            // Permission onboarding first when available, else straight to the chat list.
            if (!startOnboarding(route, includeProfilePicture = false)) {
                _effects.tryEmit(PhoneAuthEffect.LaunchChatList(newUserCreated = newUserCreated))
            }
        }
    }

    // In dry-run mode the funnel completes here and the payload is shown. Otherwise YoureIn is
    // shown, and completion waits for finishOnboarding.
    private fun onAccountCreated(payload: SessionPayload) {
        PhoneAuthLog.i("vm", "account_created", "apply=$applySessionEnabled")
        stopCooldown()
        funnel.request(PhoneAuthAction.SIGNUP, PhoneAuthOutcome.OK)
        if (!applySessionEnabled) {
            funnel.completed(PhoneAuthRoute.SIGNUP, countryCode)
            setState(PhoneAuthState.SignedIn(true, payload))
            _effects.tryEmit(PhoneAuthEffect.ShowDryRunResult(payload))
            return
        }
        setState(PhoneAuthState.YoureIn(payload))
    }

    // ===== Rules =======================================================================================

    /** Hard stop for errors that map to a blocked reason. */
    private fun block(reason: BlockedReason, e: PhoneAuthError) {
        // The blocked reason becomes the visible-message reason, which reportStep records only
        // when the step actually changes; a second Blocked in a row reports nothing.
        PhoneAuthLog.i("vm", "blocked", "reason=$reason")
        stopCooldown()
        setState(PhoneAuthState.Blocked(reason), PhoneAuthMessageReason.of(reason))
    }

    /** Clear in-flight fields and return to Phone, keeping the number and showing the banner copy. */
    private fun kickBackToPhone(key: PhoneAuthCopyKey, reason: PhoneAuthMessageReason? = null) {
        // Keeps the typed country and number. reportMessage runs before setState, so the funnel
        // sees a "message" step and then the Phone step with "message" as its from-step. Clearing
        // matchingAccounts and then persisting Phone also removes the saved account list.
        PhoneAuthLog.i("vm", "kickback", "banner=$key")
        stopCooldown()
        lastSubmittedCode = null
        matchingAccounts = emptyList()
        reason?.let { reportMessage(it) }  // the banner is a visible message
        setState(PhoneAuthState.Phone(country, national, banner = text(key)))
    }

    /** True means the ticket has expired, dispatch is suppressed and Phone is showing the banner. */
    private fun ticketExpired(ticketed: PhoneAuthState.Ticketed): Boolean {
        // The boundary counts as expired: with the clock equal to ticketExpiresAtMs, the ticket is
        // rejected. Callers must return at once on true, because the state is already Phone.
        if (clock() < ticketed.ticketExpiresAtMs) return false
        PhoneAuthLog.i("vm", "ticket_expired", "step=${ticketed::class.java.simpleName}")
        kickBackToPhone(PhoneAuthCopyKey.BANNER_START_OVER)
        return true
    }

    // ===== Cooldown ====================================================================================

    // Cooldown is kept as an end instant, so the remaining seconds can be recomputed after the VM is
    // recreated and a running countdown re-driven (init()).

    /** Start a cooldown of [seconds] from now. [key] is the countdown wording the ticker re-renders;
     *  null keeps the current error text. */
    private fun startCooldown(seconds: Int, key: PhoneAuthCopyKey?) {
        // Example: clock() at 1,000,000 ms and 60 seconds give an end of 1,060,000 ms. The Int is
        // multiplied by a Long constant, so the product is a Long.
        cooldownEndMs = clock() + seconds * MILLIS_PER_SECOND
        countdownKey = key
        startTicker(seconds)
    }

    /** Cancel + restart the ticker at [remaining] seconds (paints immediately, launches the per-second
     *  countdown only when there is something to count). */
    private fun startTicker(remaining: Int) {
        // Cancelling first keeps an older ticker from overwriting the new count. The loop
        // decrements its own counter once per delay rather than re-reading the end instant; the
        // end instant is used only by remainingCooldownSeconds after recreation. Cancelling the
        // scope ends the loop at its next delay.
        cooldownJob?.cancel()
        applyCooldown(remaining)
        if (remaining <= 0) return
        cooldownJob = scope.launch {
            var seconds = remaining
            while (seconds > 0) {
                delay(MILLIS_PER_SECOND)
                seconds -= 1
                applyCooldown(seconds)
            }
        }
    }

    internal fun stopCooldown() {
        // Resets every cooldown field but leaves the current state's cooldownSeconds as last
        // painted; each call in this class is followed by setting a new state.
        cooldownJob?.cancel()
        cooldownJob = null
        cooldownEndMs = 0L
        cooldownRemaining = 0
        countdownKey = null
    }

    /** Write the remaining seconds (and the countdown wording, if any) into the Phone or Code state. */
    internal fun applyCooldown(remaining: Int) {
        // The wording key is read before it is cleared, so the last tick still uses it. A non-null
        // key with 0 remaining gives null text, which wipes the countdown message; a null key
        // leaves errorText untouched. Example: a set key with 5 remaining writes text(key, 5).
        // Reaching 0 also clears the end instant and key, and states other than Phone and Code are
        // not written.
        cooldownRemaining = remaining
        val key = countdownKey
        val countdownText = if (key != null && remaining > 0) text(key, remaining) else null
        if (remaining == 0) {
            cooldownEndMs = 0L
            countdownKey = null
        }
        when (val value = _state.value) {
            is PhoneAuthState.Phone -> setState(value.copy(
                cooldownSeconds = remaining,
                errorText = if (key == null) value.errorText else countdownText,
            ))
            is PhoneAuthState.Code -> setState(value.copy(
                cooldownSeconds = remaining,
                errorText = if (key == null) value.errorText else countdownText,
            ))
            else -> {}
        }
    }

    /** Whole seconds left on the end instant, rounded up so a fresh 60s reads 60 not 59. */
    private fun remainingCooldownSeconds(): Int {
        // Rounds up: 59,001 ms left gives (59,001 + 999) / 1000 = 60, 1 ms gives 1, and zero or
        // negative gives 0.
        val remainingMs = cooldownEndMs - clock()
        return if (remainingMs <= 0) 0 else ((remainingMs + MILLIS_PER_SECOND - 1) / MILLIS_PER_SECOND).toInt()
    }

    // ===== SavedStateHandle restore ====================================================================

    /** `cooldown` is passed in because restore() runs before any ticker has started. */
    private fun restore(cooldown: Int): PhoneAuthState {
        // Rebuilds the state from the saved step name. Any branch that yields null, and any
        // unknown step, falls back to Phone with the restored country, number and cooldown. Code
        // without a saved phone also becomes Phone.
        val phone = savedState.get<String>(KEY_PHONE)
        return when (savedState.get<String>(KEY_STEP)) {
            STEP_CODE -> {
                if (phone != null) {
                    PhoneAuthState.Code(phone, savedState.get<String>(KEY_CODE) ?: "", cooldownSeconds = cooldown, channel = channel)
                } else {
                    PhoneAuthState.Phone(country, national, cooldownSeconds = cooldown)
                }
            }
            STEP_CHOOSE,
            STEP_CREATE,
            STEP_SIGN_IN_EXISTING,
            STEP_CHOOSER,
            STEP_ACCOUNT_PASSWORD,
            -> {
                // A missing expiry reads as 0, so a ticket step without one restores as expired
                // and lands on Phone with the start-over banner. Passwords are never written to
                // saved state, so restored sign-in forms come back without them.
                val ticket = savedState.get<String>(KEY_TICKET)
                val ticketExp = savedState.get<Long>(KEY_TICKET_EXP) ?: 0L
                when {
                    phone == null || ticket == null -> null
                    clock() >= ticketExp -> {
                        PhoneAuthLog.i("vm", "restore_ticket_expired", "step=${savedState.get<String>(KEY_STEP)}")
                        PhoneAuthState.Phone(country, national, banner = text(PhoneAuthCopyKey.BANNER_START_OVER))
                    }
                    savedState.get<String>(KEY_STEP) == STEP_CHOOSE -> {
                        if (matchingAccounts.isNotEmpty()) {
                            PhoneAuthState.ChooseAccount(phone, ticket, ticketExp, matchingAccounts)
                        } else {
                            PhoneAuthState.Chooser(phone, ticket, ticketExp)
                        }
                    }
                    savedState.get<String>(KEY_STEP) == STEP_CHOOSER -> {
                        PhoneAuthState.Chooser(phone, ticket, ticketExp)
                    }
                    savedState.get<String>(KEY_STEP) == STEP_ACCOUNT_PASSWORD -> {
                        // A missing or unparsable chosen account falls back to the account list,
                        // or to the chooser when no accounts were saved.
                        val account = savedState.get<String>(KEY_ACCOUNT)
                            ?.let { runCatching { MatchingAccount.fromJson(JSONObject(it)) }.getOrNull() }
                        if (account != null) {
                            PhoneAuthState.AccountPassword(phone, ticket, ticketExp, account)
                        } else if (matchingAccounts.isNotEmpty()) {
                            PhoneAuthState.ChooseAccount(phone, ticket, ticketExp, matchingAccounts)
                        } else {
                            PhoneAuthState.Chooser(phone, ticket, ticketExp)
                        }
                    }
                    savedState.get<String>(KEY_STEP) == STEP_SIGN_IN_EXISTING -> {
                        // A missing or unknown origin name defaults to CHOOSER, here and for the
                        // create form.
                        PhoneAuthState.SignInExisting(
                            phoneE164 = phone,
                            ticket = ticket,
                            ticketExpiresAtMs = ticketExp,
                            origin = savedState.get<String>(KEY_ORIGIN)?.let { runCatching { AuthOrigin.valueOf(it) }.getOrNull() } ?: AuthOrigin.CHOOSER,
                            identifier = savedState.get<String>(KEY_IDENTIFIER) ?: "",
                        )
                    }
                    else -> {
                        PhoneAuthState.CreateAccount(
                            phoneE164 = phone,
                            ticket = ticket,
                            ticketExpiresAtMs = ticketExp,
                            origin = savedState.get<String>(KEY_ORIGIN)?.let { runCatching { AuthOrigin.valueOf(it) }.getOrNull() } ?: AuthOrigin.CHOOSER,
                            first = savedState.get<String>(KEY_FIRST) ?: "",
                            last = savedState.get<String>(KEY_LAST) ?: "",
                        )
                    }
                }
            }
            STEP_CONNECT,
            STEP_CONNECTED,
            -> {
                // The connect steps need the phone, ticket and username. An expired ticket
                // restores with the rejection copy and skip enabled rather than going to Phone.
                // The connected step also requires the ticket key, and the replaced flag is not
                // saved for it.
                val ticket = savedState.get<String>(KEY_TICKET)
                val ticketExp = savedState.get<Long>(KEY_TICKET_EXP) ?: 0L
                val displayName = savedState.get<String>(KEY_CONNECT_NAME) ?: ""
                val username = savedState.get<String>(KEY_CONNECT_USER) ?: ""
                when {
                    phone == null || ticket == null || username.isEmpty() -> null
                    savedState.get<String>(KEY_STEP) == STEP_CONNECTED ->
                        PhoneAuthState.Connected(phone, displayName, username)
                    clock() >= ticketExp ->
                        PhoneAuthState.ConnectAccount(
                            phoneE164 = phone,
                            ticket = ticket,
                            ticketExpiresAtMs = ticketExp,
                            displayName = displayName,
                            username = username,
                            replacingLast4 = savedState.get<String>(KEY_CONNECT_LAST4),
                            errorText = text(PhoneAuthCopyKey.CONNECT_TICKET_REJECTED),
                            canSkip = true,
                        )
                    else ->
                        PhoneAuthState.ConnectAccount(
                            phoneE164 = phone,
                            ticket = ticket,
                            ticketExpiresAtMs = ticketExp,
                            displayName = displayName,
                            username = username,
                            replacingLast4 = savedState.get<String>(KEY_CONNECT_LAST4),
                        )
                }
            }
            STEP_PERMISSIONS -> {
                // Needs both a valid saved route and a gateway. Rows are read fresh from the
                // gateway, so the decisions reflect any change made in the meantime.
                val route = savedState.get<String>(KEY_ONBOARDING_ROUTE)
                    ?.let { runCatching { PhoneAuthRoute.valueOf(it) }.getOrNull() }
                val gateway = onboarding
                if (route != null && gateway != null) {
                    PhoneAuthState.Permissions(
                        rows = readPermissionRows(gateway),
                        route = route,
                        thenProfilePicture = savedState.get<Boolean>(KEY_THEN_PICTURE) ?: false,
                    )
                } else {
                    null
                }
            }
            // Restores the picked path, which may be null.
            STEP_PROFILE_PICTURE -> PhoneAuthState.ProfilePicture(photoPath = savedState.get<String>(KEY_PHOTO_PATH))
            else -> null
        } ?: PhoneAuthState.Phone(country, national, cooldownSeconds = cooldown)
    }

    /** Prefill accounts survive VM recreation. A corrupt blob yields an empty list, not a crash. */
    private fun restoreAccounts(): List<MatchingAccount> {
        val raw = savedState.get<String>(KEY_ACCOUNTS) ?: return emptyList()
        return runCatching { MatchingAccount.listFromJson(JSONArray(raw)) }.getOrDefault(emptyList())
    }

    // ===== Helpers =====================================================================================

    /** Runs [action] on the current state when it is a [T]. */
    private inline fun <reified T : PhoneAuthState> latest(action: (T) -> Unit) {
        (_state.value as? T)?.let(action)
    }

    /** Publish a new state, report the step and persist. [reason] is the visible message the step
     *  shows — reported only on a step change. */
    private fun setState(state: PhoneAuthState, reason: PhoneAuthMessageReason? = null) {
        // The state is published first, the step is reported next so lastStep is current, and
        // persist runs last so the saved lastStep and funnel include this step.
        _state.value = state
        reportStep(PhoneAuthStep.of(state), reason)
        persist(state)
    }

    /** Re-setting the same step neither re-emits nor moves the from-step forward. */
    private fun reportStep(step: String, reason: PhoneAuthMessageReason?) {
        // Example: going from Phone to Code reports the code step with the phone step as its
        // from-step; setting Code again, as each ticker update does, reports nothing. The first
        // step reported has a null from-step unless lastStep was restored.
        if (step == lastStep) return
        val from = lastStep
        lastStep = step
        funnel.step(step, from, reason)
    }

    private fun reportMessage(reason: PhoneAuthMessageReason) = reportStep("message", reason)

    // Shared keys, including the cooldown end and the funnel, are rewritten on every call. Each
    // step then writes its own keys and clears keys that would mislead restore; for example, Phone
    // clears the ticket keys and the saved account list.
    private fun persist(state: PhoneAuthState) {
        savedState.set(KEY_DIAL, countryCode)
        savedState.set(KEY_ISO, country.iso2)
        savedState.set(KEY_NATIONAL, national)
        savedState.set(KEY_COOLDOWN_END, cooldownEndMs)
        savedState.set(KEY_FUNNEL, funnel.toSavedState())
        savedState.set(KEY_LAST_STEP, lastStep)
        when (state) {
            is PhoneAuthState.Phone -> {
                savedState.set(KEY_STEP, STEP_PHONE)
                clearKeys(KEY_PHONE, KEY_CODE)
                clearTicketKeys()
            }
            is PhoneAuthState.Code -> {
                savedState.set(KEY_STEP, STEP_CODE)
                savedState.set(KEY_PHONE, state.phoneE164)
                savedState.set(KEY_CODE, state.code)
                clearTicketKeys()
            }
            is PhoneAuthState.ChooseAccount -> {
                // Both choosers clear the per-form keys left by a form the user backed out of.
                persistTicket(STEP_CHOOSE, state)
                savedState.set(KEY_ACCOUNTS, MatchingAccount.listToJson(state.accounts).toString())
                clearKeys(KEY_ACCOUNT, KEY_IDENTIFIER, KEY_FIRST, KEY_LAST, KEY_ORIGIN)
            }
            is PhoneAuthState.Chooser -> {
                persistTicket(STEP_CHOOSER, state)
                clearKeys(KEY_ACCOUNT, KEY_IDENTIFIER, KEY_FIRST, KEY_LAST, KEY_ORIGIN)
            }
            is PhoneAuthState.AccountPassword -> {
                persistTicket(STEP_ACCOUNT_PASSWORD, state)
                savedState.set(KEY_ACCOUNT, state.account.toJson().toString())
            }
            is PhoneAuthState.SignInExisting -> {
                persistTicket(STEP_SIGN_IN_EXISTING, state)
                savedState.set(KEY_ORIGIN, state.origin.name)
                savedState.set(KEY_IDENTIFIER, state.identifier)
            }
            is PhoneAuthState.CreateAccount -> {
                persistTicket(STEP_CREATE, state)
                savedState.set(KEY_ORIGIN, state.origin.name)
                savedState.set(KEY_FIRST, state.first)
                savedState.set(KEY_LAST, state.last)
            }
            is PhoneAuthState.ConnectAccount -> {
                persistTicket(STEP_CONNECT, state)
                savedState.set(KEY_CONNECT_NAME, state.displayName)
                savedState.set(KEY_CONNECT_USER, state.username)
                savedState.set(KEY_CONNECT_LAST4, state.replacingLast4)
            }
            is PhoneAuthState.Connected -> {
                // Connected keeps the ticket keys written by ConnectAccount, because restore also
                // requires a ticket for this step.
                savedState.set(KEY_STEP, STEP_CONNECTED)
                savedState.set(KEY_PHONE, state.phoneE164)
                savedState.set(KEY_CONNECT_NAME, state.displayName)
                savedState.set(KEY_CONNECT_USER, state.username)
            }
            // Onboarding persists its route + picture flag so a restore re-enters the same permission
            // set, re-reading the decisions from the system.
            is PhoneAuthState.Permissions -> {
                persistOnboarding(state.route, state.thenProfilePicture)
            }
            is PhoneAuthState.ProfilePicture -> {
                savedState.set(KEY_STEP, STEP_PROFILE_PICTURE)
                savedState.set(KEY_PHOTO_PATH, state.photoPath)
                clearTicketKeys()
            }
            // YoureIn holds a session payload that is not persisted; it is saved as the signup
            // onboarding step instead.
            is PhoneAuthState.YoureIn -> {
                persistOnboarding(PhoneAuthRoute.SIGNUP, true)
            }
            is PhoneAuthState.Blocked,
            is PhoneAuthState.SignedIn,
            -> {
                savedState.set(KEY_STEP, STEP_PHONE)
                clearKeys(KEY_PHONE, KEY_CODE)
                clearTicketKeys()
            }
        }
    }

    /** Persist a resumable onboarding step; every ticket key is cleared. */
    private fun persistOnboarding(route: PhoneAuthRoute, thenProfilePicture: Boolean) {
        savedState.set(KEY_STEP, STEP_PERMISSIONS)
        savedState.set(KEY_ONBOARDING_ROUTE, route.name)
        savedState.set(KEY_THEN_PICTURE, thenProfilePicture)
        clearKeys(KEY_PHONE, KEY_CODE)
        clearTicketKeys()
    }

    /** Persist a ticket-bearing step's data, plus the matching-accounts prefill list when there is one. */
    private fun persistTicket(step: String, state: PhoneAuthState.Ticketed) {
        // The saved code is dropped. The account list is written only when non-empty, so an
        // earlier saved list stays if matchingAccounts is empty.
        savedState.set(KEY_STEP, step)
        savedState.set(KEY_PHONE, state.phoneE164)
        savedState.set(KEY_TICKET, state.ticket)
        savedState.set(KEY_TICKET_EXP, state.ticketExpiresAtMs)
        clearKeys(KEY_CODE)
        if (matchingAccounts.isNotEmpty()) {
            savedState.set(KEY_ACCOUNTS, MatchingAccount.listToJson(matchingAccounts).toString())
        }
    }

    // Covers every key tied to a ticket or a form, including the connect-step fields.
    private fun clearTicketKeys() {
        clearKeys(
            KEY_TICKET,
            KEY_TICKET_EXP,
            KEY_FIRST,
            KEY_LAST,
            KEY_ACCOUNTS,
            KEY_ACCOUNT,
            KEY_IDENTIFIER,
            KEY_ORIGIN,
            KEY_CONNECT_NAME,
            KEY_CONNECT_USER,
            KEY_CONNECT_LAST4,
        )
    }

    private fun clearKeys(vararg keys: String) {
        keys.forEach { savedState.remove<Any>(it) }
    }

    /** Resolve a copy key through the injected string seam so tests assert WHICH message the VM set. */
    internal fun text(key: PhoneAuthCopyKey, vararg formatArgs: Any): String =
        resolver(copy.resId(key), formatArgs)

    /** A server-supplied `SignupRejected` reason verbatim, else the copy-table string. */
    private fun errorText(e: PhoneAuthError): String {
        // A SignupRejected with a blank message uses the copy table like any other error.
        if (e is PhoneAuthError.SignupRejected && e.message.isNotBlank()) return e.message
        return resolver(copy.resId(PhoneAuthCopy.keyFor(e)), PhoneAuthCopy.argsFor(e))
    }

    override fun onCleared() {
        PhoneAuthLog.i("vm", "cleared", "step=${_state.value::class.java.simpleName}")
        super.onCleared()
    }

    companion object {
        /**
         * Saved-state key names. restore() reads back whatever these strings named when the state
         * was written, so renaming one loses that value on the next restore.
         */
        private const val KEY_PHONE = "phoneE164"
        private const val KEY_STEP = "step"
        private const val KEY_CODE = "code"
        private const val KEY_TICKET = "ticket"
        private const val KEY_TICKET_EXP = "ticketExp"
        private const val KEY_FIRST = "first"
        private const val KEY_LAST = "last"
        private const val KEY_DIAL = "dial"
        private const val KEY_ISO = "countryIso"
        private const val KEY_NATIONAL = "national"
        private const val KEY_COOLDOWN_END = "cooldownEndMs"
        private const val KEY_FUNNEL = "funnel"
        private const val KEY_LAST_STEP = "lastStep"
        private const val KEY_ACCOUNTS = "matchingAccounts"
        private const val KEY_POST_LOGIN_EMITTED = "postLoginEmitted"
        /**
         * Step names stored under KEY_STEP and matched in restore().
         */
        private const val STEP_PHONE = "phone"
        private const val STEP_CODE = "code"
        private const val STEP_CHOOSE = "choose"
        private const val STEP_CREATE = "create"
        private const val STEP_CHOOSER = "chooser"
        private const val STEP_ACCOUNT_PASSWORD = "account_password"
        private const val KEY_ACCOUNT = "chosenAccount"
        private const val KEY_IDENTIFIER = "identifier"
        private const val KEY_ORIGIN = "origin"
        private const val STEP_SIGN_IN_EXISTING = "sign_in_existing"
        private const val STEP_CONNECT = "connect"
        private const val STEP_CONNECTED = "connected"
        private const val KEY_CONNECT_NAME = "connectName"
        private const val KEY_CONNECT_USER = "connectUser"
        private const val KEY_CONNECT_LAST4 = "connectLast4"
        private const val STEP_PERMISSIONS = "permissions"
        private const val STEP_PROFILE_PICTURE = "profile_picture"
        private const val KEY_ONBOARDING_ROUTE = "onboardingRoute"
        private const val KEY_THEN_PICTURE = "thenProfilePicture"
        private const val KEY_PHOTO_PATH = "photoPath"
        private const val SIGN_IN_METHOD_ACCOUNT = "account"
        private const val SIGN_IN_METHOD_MANUAL = "manual"
        /**
         * CODE_LENGTH is both the digit count that triggers auto-verify and the exact length
         * verify accepts. LAST_DIGITS is how many digits of a replaced number are kept.
         */
        private const val CODE_LENGTH = 6
        private const val LAST_DIGITS = 4
        private const val DEFAULT_COOLDOWN_SECONDS = 60
        private const val MILLIS_PER_SECOND = 1000L

        /** The default connectivity source: the broker's "network connectivity" signal mapped to
         *  online/offline. */
        internal fun defaultConnectivity(): Flow<Boolean> =
            BrokerLoginSignalsRepository().signals(setOf("network connectivity"))
                .filterIsInstance<LoginSignal.ConnectivityChanged>()
                .map { it.isUp }

        /** Reverse-map a persisted dial code to a country (the default country if no match). */
        private fun countryFor(dialCode: String): Country =
            Country.all.find { dialDigits(it) == dialCode } ?: Country.defaultCountry(null)

        /** The country's dialing code reduced to "+" and ASCII digits. */
        internal fun dialDigits(country: Country): String =
            country.dialingCode.filter { it == '+' || it in '0'..'9' }
    }
}
