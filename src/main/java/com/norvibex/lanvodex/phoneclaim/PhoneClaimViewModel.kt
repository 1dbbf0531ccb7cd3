package com.norvibex.lanvodex.phoneclaim

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Drives the phone-claim flow (phone entry, OTP verification) and the home
 * banner status check. Analytics events are emitted from the ViewModel.
 */
class PhoneClaimViewModel @JvmOverloads constructor(
    private val repository: PhoneClaimRepository = NetworkPhoneClaimRepository(),
    private val analytics: PhoneClaimAnalyticsTracker = FirebasePhoneClaimAnalyticsTracker(),
) : ViewModel() {
    private val log = RVLog("PhoneClaimViewModel")
    private fun log(msg: String) = log.info("PHONEVERIFICATION- $msg")

    private val _state = MutableStateFlow<PhoneClaimState>(PhoneClaimState.PhoneInput())
    val state: StateFlow<PhoneClaimState> = _state.asStateFlow()

    private val _bannerState = MutableStateFlow(ClaimBannerState())
    val bannerState: StateFlow<ClaimBannerState> = _bannerState.asStateFlow()

    /**
     * With no replay, an emission made while nothing collects is lost. One buffer slot with
     * DROP_OLDEST means tryEmit never suspends and never fails.
     */
    private val _codeResent = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val codeResent: SharedFlow<Unit> = _codeResent.asSharedFlow()

    /** Source sent to the backend and used for analytics. */
    var source: ClaimSource = ClaimSource.BANNER
        private set
    /**
     * Starts equal to the default source; setSource overwrites both together.
     */
    var analyticsSource: String = source.value
        private set

    // State for the rate-limited banner status check in [checkBannerStatus].
    private var bannerCheckInFlight = false
    private var lastBannerCheckMs = 0L
    private var bannerCheckRetries = 0
    private var bannerCheckJob: Job? = null
    private var bannerCheckGeneration = 0

    // Analytics tracking
    private var didFirePresented = false
    private var didFireTerminalEvent = false
    private var reachedVerifyStep = false
    private var attempts = 0
    private var lastFailureReason: String? = null

    // Ticker for the resend cooldown
    private var cooldownJob: Job? = null

    /**
     * Gives Java callers a one-argument overload that reuses source.value.
     */
    @JvmOverloads
    fun setSource(source: ClaimSource, analyticsSource: String = source.value) {
        this.source = source
        this.analyticsSource = analyticsSource
        log("setSource: source=${source.value} analyticsSource=$analyticsSource")
    }

    fun updateCountry(country: Country) {
        val s = _state.value
        if (s is PhoneClaimState.PhoneInput) {
            _state.value = s.copy(country = country, errorMessage = null)
            log("updateCountry: code=${country.dialingCode}")
        }
    }

    fun updatePhoneNumber(phone: String) {
        val s = _state.value
        if (s is PhoneClaimState.PhoneInput) {
            // Keeps ASCII digits only, e.g. "(555) 123-4567" becomes "5551234567".
            val clean = phone.filter { it in '0'..'9' }
            _state.value = s.copy(phoneNumber = clean, errorMessage = null)
        }
    }

    /** Send OTP to the backend. Transitions to OtpInput on success. */
    fun sendCode() {
        val s = _state.value
        // isSending blocks a second send while the first is pending.
        if (s !is PhoneClaimState.PhoneInput || !s.isValid || s.isSending) {
            log("sendCode: skipped, state=${s::class.simpleName} isValid=${(s as? PhoneClaimState.PhoneInput)?.isValid} isSending=${(s as? PhoneClaimState.PhoneInput)?.isSending}")
            return
        }

        val fullPhone = s.fullE164
        // Client-side validation before calling the backend: numbers that
        // aren't valid for the selected country are rejected locally with the
        // same inline error the service layer uses.
        if (!PhoneNumberValidator.isSubmittable(fullPhone, s.country.iso2)) {
            log("sendCode: rejected locally, not a valid ${s.country.iso2} number, len=${s.phoneNumber.length}")
            lastFailureReason = PhoneClaimErrorMapper.FailureReason.INVALID_PHONE.value
            // Rejected without a network call. isSending stays false, so the user can edit and
            // resend.
            _state.value = s.copy(errorMessage = INVALID_PHONE_ERROR)
            return
        }

        log("sendCode: sending to ${fullPhone.take(4)}***")
        _state.value = s.copy(isSending = true, errorMessage = null)

        viewModelScope.launch {
            val result = repository.claimSendCode(fullPhone)
            // On success the state is replaced with OtpInput whatever it holds by then.
            if (result.success) {
                log("sendCode: OTP sent, transitioning to OtpInput")
                reachedVerifyStep = true
                _state.value = PhoneClaimState.OtpInput(
                    phone = fullPhone,
                    country = s.country,
                    formattedPhone = s.formattedPhone,
                )
                startResendCooldown()
            } else {
                log("sendCode: FAILED error=${result.errorMessage}")
                // Record the sendCode failure reason for analytics before the
                // error is surfaced in-state.
                result.failureReason?.let { lastFailureReason = it }
                val current = _state.value
                // Only written back while still on PhoneInput, so a state forced in the meantime
                // is kept.
                if (current is PhoneClaimState.PhoneInput) {
                    _state.value = current.copy(
                        isSending = false,
                        errorMessage = result.errorMessage ?: GENERIC_ERROR,
                    )
                }
            }
        }
    }

    /** Go back from OtpInput to PhoneInput. */
    fun goBackToEnterPhone() {
        val s = _state.value
        if (s !is PhoneClaimState.OtpInput) return
        log("goBackToEnterPhone: returning to PhoneInput")

        // Counts whether the user had typed anything before navigating away —
        // an indicator of effort vs. bouncing from the first step.
        if (s.otp.isNotEmpty() && !s.isVerifying) attempts += 1

        // Reset the countdown so the phone-input screen doesn't inherit a
        // stale "Resend (Ns)" label.
        stopResendCooldown()

        // Discard any typed digits and error from the OTP step. The local
        // number is rebuilt by removing the country code prefix from the
        // stored E.164 string, so the PhoneInput screen doesn't show the
        // country code twice.
        val countryCodeDigits = s.countryCode.filter { it.isDigit() || it == '+' }
        // Example: countryCode "+1" and phone "+15551234567" give "5551234567". If the prefix does
        // not match, the full stored string is kept.
        val localNumber = s.phone.removePrefix(countryCodeDigits)
        _state.value = PhoneClaimState.PhoneInput(
            country = s.country,
            phoneNumber = localNumber,
        )
    }

    /** Update OTP code. Auto-verifies when 6 digits are entered. */
    fun updateOtp(otp: String) {
        val s = _state.value
        if (s !is PhoneClaimState.OtpInput || s.isVerifying) return

        // Formatting is stripped and the code is capped at six digits, e.g. pasted "123-4567"
        // becomes "123456".
        val clean = otp.filter { it in '0'..'9' }.take(6)
        _state.value = s.copy(otp = clean)

        if (clean.length == 6) {
            log("updateOtp: 6 digits entered, auto-verifying")
            // verifyCode re-reads the state set just above, which holds the cleaned code.
            verifyCode(clean)
        }
    }

    /** Verify the OTP code. */
    private fun verifyCode(code: String) {
        val s = _state.value
        // A second six-digit entry during verification is ignored, so only one request is in
        // flight.
        if (s !is PhoneClaimState.OtpInput || s.isVerifying) return

        log("verifyCode: verifying code for ${s.phone.take(4)}*** source=${source.value}")
        attempts += 1
        // Every verification request counts, whether or not it fails.
        _state.value = s.copy(isVerifying = true, errorMessage = null)

        viewModelScope.launch {
            when (val result = repository.claimVerify(s.phone, code, source.value)) {
                is ClaimResult.Success -> {
                    log("verifyCode: SUCCESS phone claimed")
                    stopResendCooldown()
                    // Lets the banner's time-based rate-limit gate in
                    // [checkBannerStatus] be bypassed after a claim.
                    lastClaimCompletedMs = System.currentTimeMillis()
                    _state.value = PhoneClaimState.Success(
                        formattedPhone = PhoneFormatter.formattedDisplayPhone(s.phone),
                    )
                    fireCompletedEvent(s.countryCode)
                }

                is ClaimResult.AlreadyClaimed -> {
                    log("verifyCode: ALREADY_CLAIMED by another user, kicking back to PhoneInput")
                    // Category=conflict for analytics.
                    lastFailureReason = PhoneClaimErrorMapper.FailureReason.CONFLICT.value
                    stopResendCooldown()
                    // The claimer has to supply a different number, so they go
                    // back to PhoneInput with an inline error.
                    _state.value = PhoneClaimState.PhoneInput(
                        country = s.country,
                        phoneNumber = "",
                        errorMessage = CONFLICT_ERROR,
                    )
                }

                is ClaimResult.InvalidCode -> {
                    log("verifyCode: INVALID_CODE msg=${result.message}")
                    lastFailureReason = result.failureReason
                    // The field is cleared so retyping six digits auto-verifies again.
                    updateLatestOtp { it.copy(otp = "", isVerifying = false, errorMessage = result.message) }
                }

                is ClaimResult.Retry -> {
                    log("verifyCode: RETRY after=${result.retryAfterSeconds}s")
                    // Transient issue — the retryAfter hint is not used by the UI,
                    // so bucket as "other" and fall back to the generic display copy.
                    lastFailureReason = PhoneClaimErrorMapper.FailureReason.OTHER.value
                    // retryAfterSeconds is only logged; the user may retry immediately.
                    updateLatestOtp { it.copy(otp = "", isVerifying = false, errorMessage = GENERIC_ERROR) }
                }

                is ClaimResult.Error -> {
                    log("verifyCode: ERROR msg=${result.message} reason=${result.failureReason}")
                    lastFailureReason = result.failureReason
                    updateLatestOtp { it.copy(otp = "", isVerifying = false, errorMessage = result.message) }
                }
            }
        }
    }

    /** Applies [transform] to the current state if it is still OtpInput. */
    private inline fun updateLatestOtp(transform: (PhoneClaimState.OtpInput) -> PhoneClaimState.OtpInput) {
        val current = _state.value
        if (current is PhoneClaimState.OtpInput) {
            _state.value = transform(current)
        }
    }

    /** Resend the OTP code. */
    fun resendCode() {
        val s = _state.value
        if (s !is PhoneClaimState.OtpInput || !s.canResend) return

        log("resendCode: resending to ${s.phone.take(4)}***")
        fireResendEvent(s.countryCode)
        // Mark the resend as in flight so a double-tap can't fire two backend
        // calls. Once the request resolves the flag is cleared and the
        // cooldown starts, whether the request succeeded or not.
        _state.value = s.copy(isResending = true)

        viewModelScope.launch {
            val result = repository.claimSendCode(s.phone)
            log("resendCode: result success=${result.success}")
            if (result.success) {
                _codeResent.tryEmit(Unit)
            } else {
                // Capture reason for analytics but don't bump `attempts` — resend
                // failures shouldn't count toward the user's dismissal effort.
                result.failureReason?.let { lastFailureReason = it }
            }
            // Success clears the typed code and the error. Failure keeps the typed code and shows
            // the error.
            updateLatestOtp { it.copy(isResending = false, errorMessage = if (result.success) null else (result.errorMessage ?: GENERIC_ERROR), otp = if (result.success) "" else it.otp) }
            // The cooldown restarts at 60 s whether or not the resend succeeded.
            startResendCooldown()
        }
    }

    /**
     * Check whether the signed-in user has already claimed a phone number.
     *
     * Short-circuits before any API call when [PhoneClaimAvailability]
     * reports the claim as unavailable (flag off or business user).
     */
    @JvmOverloads
    fun checkBannerStatus(force: Boolean = false) {
        if (!PhoneClaimAvailability.isClaimAvailable()) {
            log("checkBannerStatus: SKIPPED claim unavailable (flag off or business user)")
            // Clears any loading flag without touching the rate-limit timestamps, so a later check
            // runs as soon as the claim becomes available.
            _bannerState.value = ClaimBannerState(isLoading = false, needsClaim = false)
            return
        }

        val now = System.currentTimeMillis()
        val elapsed = now - lastBannerCheckMs
        // lastClaimCompletedMs lives in the companion, so a claim finished in any instance lets
        // the next check through here.
        val claimCompletedAfterLastCheck = lastClaimCompletedMs > lastBannerCheckMs

        // Drop redundant banner refreshes while another check is in flight.
        if (!force && bannerCheckInFlight) {
            log("checkBannerStatus: SKIPPED already in-flight (elapsed=${elapsed}ms)")
            return
        }
        // Force skips both the in-flight gate and the time gate.
        if (!force && !claimCompletedAfterLastCheck && elapsed < BANNER_CHECK_MIN_INTERVAL_MS) {
            // Rate-limit: at most one uncoordinated banner check per
            // BANNER_CHECK_MIN_INTERVAL_MS. The gate is skipped when a claim
            // completed after the last banner check.
            log("checkBannerStatus: SKIPPED too soon (elapsed=${elapsed}ms, min=${BANNER_CHECK_MIN_INTERVAL_MS}ms)")
            return
        }

        // If force=true (caller bypassing the gate), cancel any pending retry
        // and start fresh.
        if (force) {
            // A pending retry is usually suspended in delay. Cancelling it stops that retry chain
            // from issuing a further request.
            bannerCheckJob?.cancel()
        }

        bannerCheckInFlight = true
        lastBannerCheckMs = now
        // A forced check gets the full retry budget again. An unforced retry keeps its running
        // count, so the backoff keeps growing.
        if (force) bannerCheckRetries = 0

        log("checkBannerStatus: requesting (force=$force elapsed=${elapsed}ms retry=$bannerCheckRetries)")
        // Copying keeps the previous needsClaim and verifiedPhone visible while loading.
        _bannerState.value = _bannerState.value.copy(isLoading = true)
        val generation = ++bannerCheckGeneration
        bannerCheckJob = viewModelScope.launch {
            try {
                val status = repository.claimStatus()
                // Cleared before the retry branch so the recursive call below is not dropped by
                // the in-flight check.
                bannerCheckInFlight = false

                // If the result is actionable (user needs a claim or already has a number),
                // store it. Otherwise the session may not have propagated yet, so retry up
                // to MAX_BANNER_RETRIES times before accepting the result.
                if (status.isLoading || status.needsClaim || status.verifiedPhone != null || bannerCheckRetries >= MAX_BANNER_RETRIES) {
                    log("checkBannerStatus: DONE needsClaim=${status.needsClaim} hasVerifiedPhone=${status.verifiedPhone != null} retries=$bannerCheckRetries")
                    bannerCheckRetries = 0
                    _bannerState.value = status
                } else {
                    // Session may not have propagated yet — retry with backoff
                    bannerCheckRetries += 1
                    // Backoff grows linearly with the retry count. Three unactionable replies wait
                    // 2000, 4000 and 6000 ms. The fourth reply is accepted whatever it holds,
                    // because bannerCheckRetries has reached MAX_BANNER_RETRIES. That makes four
                    // requests over about 12 s.
                    val delayMs = bannerCheckRetries * 2000L // 2s, 4s, 6s
                    log("checkBannerStatus: no data yet (session may not be ready), retry #$bannerCheckRetries in ${delayMs}ms")
                    // Zeroing the timestamp also makes any earlier claim count as completed after
                    // the last check.
                    lastBannerCheckMs = 0L // allow the retry through the time gate
                    kotlinx.coroutines.delay(delayMs)
                    // Re-entering here passes both gates: the in-flight flag was cleared above and
                    // the timestamp was zeroed, so elapsed equals the current time, far beyond 30
                    // s. The new call replaces bannerCheckJob.
                    checkBannerStatus(force = false)
                }
            } finally {
                if (generation == bannerCheckGeneration) bannerCheckInFlight = false
            }
        }
    }

    /** Jump straight to a specific state. */
    fun forceState(newState: PhoneClaimState) {
        log("forceState: ${newState::class.simpleName}")
        // The old ticker is stopped first so it cannot overwrite the countdown of the forced
        // state.
        stopResendCooldown()
        _state.value = newState
        if (newState is PhoneClaimState.OtpInput || newState is PhoneClaimState.Success) {
            // Marks the verify step as reached, so a later dismissal reports at_step "otp".
            reachedVerifyStep = true
        }
        // Resume the resend countdown when the forced state carries one.
        if (newState is PhoneClaimState.OtpInput && newState.resendCooldownSeconds > 0) {
            // Resumes from the forced remaining seconds instead of the default 60.
            startResendCooldown(newState.resendCooldownSeconds)
        }
    }

    // -----------------------------------------------------------------------
    // Resend cooldown
    // -----------------------------------------------------------------------

    private fun startResendCooldown(seconds: Int = PhoneClaimState.RESEND_COOLDOWN_SECONDS) {
        // Only one ticker may decrement the countdown at a time.
        stopResendCooldown()
        val current = _state.value
        // Sets the full count at once so the label shows it before the first one-second tick.
        if (current is PhoneClaimState.OtpInput && current.resendCooldownSeconds != seconds) {
            _state.value = current.copy(resendCooldownSeconds = seconds)
        }
        cooldownJob = viewModelScope.launch {
            var remaining = seconds
            while (remaining > 0) {
                kotlinx.coroutines.delay(1000)
                remaining -= 1
                // Ticks that land on a non-OtpInput state are skipped, but the loop still runs to
                // zero unless cancelled.
                val s = _state.value
                if (s is PhoneClaimState.OtpInput) {
                    _state.value = s.copy(resendCooldownSeconds = remaining)
                }
            }
        }
    }

    private fun stopResendCooldown() {
        cooldownJob?.cancel()
        cooldownJob = null
    }

    // -----------------------------------------------------------------------
    // Analytics
    //
    // Snapshot of the ViewModel's analytics state, so that a caller can save
    // it and restore it later and `didFirePresented` / `didFireTerminalEvent`
    // / `attempts` aren't reset.
    // -----------------------------------------------------------------------

    /** Snapshot of the analytics state. */
    data class AnalyticsSnapshot(
        val didFirePresented: Boolean,
        val didFireTerminalEvent: Boolean,
        val reachedVerifyStep: Boolean,
        val attempts: Int,
        val lastFailureReason: String?,
    )

    fun analyticsSnapshot(): AnalyticsSnapshot = AnalyticsSnapshot(
        didFirePresented = didFirePresented,
        didFireTerminalEvent = didFireTerminalEvent,
        reachedVerifyStep = reachedVerifyStep,
        attempts = attempts,
        lastFailureReason = lastFailureReason,
    )

    /**
     * Restores the flags only and fires no events.
     */
    fun restoreAnalytics(snapshot: AnalyticsSnapshot) {
        didFirePresented = snapshot.didFirePresented
        didFireTerminalEvent = snapshot.didFireTerminalEvent
        reachedVerifyStep = snapshot.reachedVerifyStep
        attempts = snapshot.attempts
        lastFailureReason = snapshot.lastFailureReason
        log(
            "restoreAnalytics: presented=${snapshot.didFirePresented} terminal=${snapshot.didFireTerminalEvent} " +
                "reachedOtp=${snapshot.reachedVerifyStep} attempts=${snapshot.attempts}"
        )
    }

    fun firePresentedEvent() {
        // Fires at most once per instance unless a restored snapshot resets the flag.
        if (didFirePresented) return
        didFirePresented = true
        analytics.track(
            "/phone_claim/presented",
            JSONObject().put("from", analyticsSource),
        )
    }

    private fun fireResendEvent(countryCode: String) {
        analytics.track(
            "/phone_claim/code_resent",
            JSONObject().put("country_code", countryCode),
        )
    }

    private fun fireCompletedEvent(countryCode: String) {
        // Completion and dismissal share one terminal flag, so only one of them is ever tracked.
        if (didFireTerminalEvent) return
        didFireTerminalEvent = true
        analytics.track(
            "/phone_claim/completed",
            terminalProperties(countryCode),
        )
    }

    fun fireDismissedEventIfApplicable() {
        if (!didFirePresented || didFireTerminalEvent) return
        if (_state.value is PhoneClaimState.Success) return
        // Set before tracking, so the call in onCleared cannot fire a second dismissal.
        didFireTerminalEvent = true

        val countryCode = when (val currentState = _state.value) {
            is PhoneClaimState.PhoneInput -> currentState.country.dialingCode
            is PhoneClaimState.OtpInput -> currentState.countryCode
            is PhoneClaimState.Success -> return
        }
        // reachedVerifyStep is never reset by going back, so dismissing from the phone screen
        // after an OTP step still reports "otp".
        val atStep = if (reachedVerifyStep) "otp" else "phone"
        analytics.track(
            "/phone_claim/dismissed",
            terminalProperties(countryCode).put("at_step", atStep),
        )
    }

    /** Fires when the user taps the help affordance. */
    fun fireHelpTappedEvent() {
        val atStep = when (_state.value) {
            is PhoneClaimState.PhoneInput -> "phone"
            is PhoneClaimState.OtpInput -> "otp"
            is PhoneClaimState.Success -> "success"
        }
        analytics.track(
            "/phone_claim/help_tapped",
            JSONObject().put("at_step", atStep),
        )
    }

    private fun terminalProperties(countryCode: String): JSONObject =
        JSONObject()
            .put("country_code", countryCode)
            .put("attempts", attempts.toString())
            .apply { lastFailureReason?.let { put("last_failure_reason", it) } }

    override fun onCleared() {
        log("onCleared: cleaning up timer")
        super.onCleared()
        // Safety net: fire the dismiss event here if no terminal event has
        // fired yet.
        fireDismissedEventIfApplicable()
        stopResendCooldown()
    }

    companion object {
        const val GENERIC_ERROR = "Something went wrong. Please try again."

        /**
         * Inline error surfaced on PhoneInput when the backend reports the
         * number as already claimed by another account. Shown as the
         * [PhoneClaimState.PhoneInput.errorMessage] label below the field.
         */
        const val CONFLICT_ERROR =
            "This phone number is associated with another account."

        /**
         * Inline error label surfaced on PhoneInput when the number fails
         * local validation. Routed through [PhoneClaimErrorMapper] so the
         * copy matches the invalid-phone error.
         */
        val INVALID_PHONE_ERROR: String =
            PhoneClaimErrorMapper.userFacingMessage(400, "INVALID_PHONE")

        /**
         * Process-wide timestamp of the most recent successful phone claim.
         * [checkBannerStatus] uses this to bypass the rate-limit after a claim
         * completion.
         */
        @Volatile
        var lastClaimCompletedMs: Long = 0
            /**
             * Volatile so a write from any thread is seen by the next banner check.
             */
            internal set

        /**
         * Minimum interval between *uncoordinated* backend banner-status
         * checks. Any back-to-back call inside this window is dropped; see
         * [checkBannerStatus].
         */
        private const val BANNER_CHECK_MIN_INTERVAL_MS = 30_000L

        /**
         * Max retries when the banner check returns without actionable data
         * (neither verifiedPhone present nor needsClaim=true). After
         * MAX_BANNER_RETRIES, whatever state was received is accepted.
         */
        private const val MAX_BANNER_RETRIES = 3
    }
}
