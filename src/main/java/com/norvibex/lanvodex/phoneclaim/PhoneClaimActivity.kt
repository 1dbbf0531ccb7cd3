/*
 * Runs the phone-claim screen. onCreate checks availability, turns the intent extras into a claim
 * source, restores saved state after process death, and then renders PhoneClaimScreen from the
 * view model's state flow. Two coroutines link SMS consent capture to that flow: capture is
 * started while a code is being sent or entered, stopped otherwise, and started again after each
 * resend. Codes taken from captured messages go back into the view model as OTP input.
 * onSaveInstanceState writes state and analytics through PhoneClaimStateBundler, and onCreate
 * reads them back.
 */
package com.norvibex.lanvodex.phoneclaim

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.annotation.VisibleForTesting
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.phoneclaim.ui.PhoneClaimScreen
import com.norvibex.lanvodex.phoneclaim.ui.phoneClaimColors
import com.norvibex.lanvodex.ui.compose.LanvodexTheme
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Hosts the phone-claim flow. State lives in [PhoneClaimViewModel]; this activity
 * owns intent extras, the SMS consent-capture lifecycle, the replace dialog and
 * system back handling. Result: `RESULT_OK` on [PhoneClaimState.Success],
 * otherwise `RESULT_CANCELED`.
 */
class PhoneClaimActivity : ComponentActivity() {

    /**
     * The factory uses the companion test seams when they are set, and the network repository and
     * Firebase tracker otherwise. viewModels creates the instance only once and keeps it across
     * configuration changes, so seams must be set before the first access.
     */
    internal val viewModel: PhoneClaimViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PhoneClaimViewModel(
                    repository = repositoryForTest ?: NetworkPhoneClaimRepository(),
                    analytics = analyticsForTest ?: FirebasePhoneClaimAnalyticsTracker(),
                ) as T
        }
    }

    /**
     * Messages for which SmsOtpExtractor returns null are ignored. The lambda reads logger and
     * viewModel only when a message arrives, so logger being declared below this field does no
     * harm.
     */
    internal val smsConsentCapture = SmsUserConsentCapture(
        activity = this,
        canArm = PhoneClaimAvailability::isClaimAvailable,
        onSmsMessage = { message ->
            val extracted = SmsOtpExtractor.extract(message)
            if (extracted != null) {
                logger.info("PHONEVERIFICATION- PhoneClaimActivity: consent-captured code, filling OTP")
                viewModel.updateOtp(extracted)
            }
        },
    )

    internal val logger = RVLog("PhoneClaimActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Never show the screen with the flag off, and never for business users.
        if (!PhoneClaimAvailability.isClaimAvailable()) {
            logger.info("PHONEVERIFICATION- PhoneClaimActivity: claim unavailable (flag off or business user), finishing")
            finish()
            return
        }

        // A missing source extra is treated as the banner value string.
        val sourceValue = intent.getStringExtra(EXTRA_SOURCE) ?: ClaimSource.BANNER.value
        val verifiedPhone = intent.getStringExtra(EXTRA_VERIFIED_PHONE)
        logger.info("PHONEVERIFICATION- PhoneClaimActivity: created source=$sourceValue hasVerifiedPhone=${!verifiedPhone.isNullOrEmpty()}")

        // FORCE_PRESENT and any unknown string both resolve to BANNER for the enum. setSource
        // still gets the raw sourceValue, so the original string is kept alongside the resolved
        // source.
        val source = if (sourceValue == ClaimSource.FORCE_PRESENT.value) ClaimSource.BANNER
        else ClaimSource.entries.find { it.value == sourceValue } ?: ClaimSource.BANNER
        viewModel.setSource(source, sourceValue)

        // Process-death restore: only when the VM came back from the system with
        // fresh defaults, so configuration changes (which keep the ViewModel) are
        // not clobbered.
        if (savedInstanceState != null) {
            // This check tells a recreated-from-scratch view model apart from a retained one.
            // After a rotation in OtpInput, for example, current is OtpInput, freshDefaults is
            // false, and the bundle is ignored.
            val current = viewModel.state.value
            val freshDefaults = current is PhoneClaimState.PhoneInput &&
                current.phoneNumber.isEmpty() && current.errorMessage == null && !current.isSending
            if (freshDefaults) {
                // Analytics are restored before state. Each restore returns null when nothing was
                // saved, and the matching step is then skipped.
                PhoneClaimStateBundler.restoreAnalytics(savedInstanceState)?.let {
                    viewModel.restoreAnalytics(it)
                }
                PhoneClaimStateBundler.restore(savedInstanceState)?.let {
                    logger.info("PHONEVERIFICATION- PhoneClaimActivity: restoring ${it::class.simpleName} after process death")
                    viewModel.forceState(it)
                }
            }
        }

        // This runs on every onCreate that passes the availability check, including recreation
        // after rotation or process death.
        viewModel.firePresentedEvent()

        // SMS capture lifecycle: armed only while code entry/send is in flight.
        lifecycleScope.launch {
            // Example: PhoneInput with isSending=true maps to true, so capture starts. A move to
            // OtpInput also maps to true and is dropped by distinctUntilChanged, so start is not
            // called twice. A return to PhoneInput that is not sending maps to false and stops
            // capture.
            viewModel.state
                .map { it is PhoneClaimState.OtpInput || (it is PhoneClaimState.PhoneInput && it.isSending) }
                .distinctUntilChanged()
                .collect { if (it) smsConsentCapture.start() else smsConsentCapture.stop() }
        }
        // Resend success re-arms the consent capture.
        lifecycleScope.launch {
            // While in OtpInput the mapped flag stays true, so the collector above never emits
            // again. This collector is therefore the only path that re-arms capture after a
            // resend.
            viewModel.codeResent.collect {
                logger.info("PHONEVERIFICATION- PhoneClaimActivity: resend succeeded, re-arming SMS consent capture")
                smsConsentCapture.start()
            }
        }

        setContent {
            LanvodexTheme {
                val state by viewModel.state.collectAsState()
                // Supplies the fetched verified phone when hosted from settings.
                val bannerState by viewModel.bannerState.collectAsState()

                // Plain remember does not survive activity recreation. After a rotation the
                // replace dialog shows again if the state is still PhoneInput.
                var replaceDismissed by remember { mutableStateOf(false) }
                var helpFallbackShown by remember { mutableStateOf(false) }

                // Settings host with no verifiedPhone extra: fetch on demand so the
                // replace dialog can show.
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) runs once each time the activity sets its content, so
                    // the forced status check repeats after recreation.
                    if (source == ClaimSource.SETTINGS && verifiedPhone.isNullOrEmpty()) {
                        viewModel.checkBannerStatus(force = true)
                    }
                }

                // Success → RESULT_OK the moment the state lands.
                LaunchedEffect(state) {
                    // This only sets the result. Finishing is left to onDone or back, and a later
                    // back press keeps RESULT_OK because finish does not reset it.
                    if (state is PhoneClaimState.Success) setResult(RESULT_OK)
                }

                // Replace dialog precedence: verifiedPhone wins when non-empty,
                // else the resolved status — but only within the PhoneInput state.
                val fetchedPhone = if (source == ClaimSource.SETTINGS) bannerState.verifiedPhone else null
                // Example: source SETTINGS, an empty verifiedPhone extra and a fetched
                // bannerState.verifiedPhone give the fetched number. A non-empty extra always
                // wins.
                val replacePhone = verifiedPhone.takeUnless { it.isNullOrEmpty() } ?: fetchedPhone
                // Leaving PhoneInput, for example for OtpInput, hides the dialog without setting
                // replaceDismissed, so it returns if the user goes back to phone entry.
                val showReplace = !replaceDismissed && !replacePhone.isNullOrEmpty() &&
                    state is PhoneClaimState.PhoneInput

                // The lambda captures the state of the current composition, and recomposition
                // refreshes it as state changes.
                BackHandler { handleBack(state) }

                Box(
                    modifier = Modifier
                        // Full-bleed page background behind the inset-padded screen.
                        .fillMaxSize()
                        .background(phoneClaimColors().background)
                        .testTag("claim_fullbleed_background"),
                ) {
                    // onHelp fires the analytics event before trying the mail app, so the tap is
                    // recorded even when the fallback dialog is shown.
                    PhoneClaimScreen(
                        state = state,
                        onBack = { handleBack(state) },
                        onHelp = {
                            viewModel.fireHelpTappedEvent()
                            if (!launchSupportMail()) helpFallbackShown = true
                        },
                        onCountryChange = viewModel::updateCountry,
                        onPhoneChange = viewModel::updatePhoneNumber,
                        onSendCode = viewModel::sendCode,
                        onOtpChange = viewModel::updateOtp,
                        onResendCode = viewModel::resendCode,
                        onDone = {
                            setResult(RESULT_OK)
                            finish()
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            // Manual edge-to-edge insets.
                            .statusBarsPadding()
                            .navigationBarsPadding()
                            .imePadding(),
                    )
                }

                // Replace-number confirmation dialog.
                if (showReplace) {
                    val displayPhone = PhoneFormatter.formattedDisplayPhone(replacePhone ?: "")
                    // Tapping outside the dialog or pressing cancel finishes the activity.
                    // Continue only hides the dialog for this composition.
                    AlertDialog(
                        onDismissRequest = { finish() },
                        confirmButton = {
                            TextButton(onClick = { replaceDismissed = true }) {
                                Text(stringResource(R.string.claim_replace_continue))
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { finish() }) {
                                Text(stringResource(R.string.claim_replace_cancel))
                            }
                        },
                        title = { Text(stringResource(R.string.claim_replace_title)) },
                        text = { Text(stringResource(R.string.claim_replace_message, displayPhone)) },
                    )
                }

                // Shown only when launchSupportMail reports that no activity handled the intent.
                if (helpFallbackShown) {
                    AlertDialog(
                        onDismissRequest = { helpFallbackShown = false },
                        confirmButton = {
                            TextButton(onClick = { helpFallbackShown = false }) {
                                Text(stringResource(R.string.settings_diagnostics_share_ok))
                            }
                        },
                        title = { Text(stringResource(R.string.claim_help_fallback_title)) },
                        text = { Text(stringResource(R.string.claim_help_fallback_message)) },
                    )
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after super. State and analytics go into the same outState that onCreate later
        // receives as savedInstanceState.
        PhoneClaimStateBundler.save(viewModel.state.value, outState)
        PhoneClaimStateBundler.saveAnalytics(viewModel.analyticsSnapshot(), outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The collector that normally stops capture is cancelled along with lifecycleScope and
        // never calls stop itself, so capture is stopped explicitly here.
        smsConsentCapture.stop()
    }

    /** System back + the in-screen back arrow both route here. */
    private fun handleBack(state: PhoneClaimState) {
        // From OtpInput, back returns to phone entry. From every other state, including Success,
        // it closes the activity.
        if (state is PhoneClaimState.OtpInput) viewModel.goBackToEnterPhone() else finish()
    }

    /**
     * Opens the email composer pre-filled for support. Returns false when no
     * mail app can handle it so the caller can show the fallback dialog.
     */
    private fun launchSupportMail(): Boolean {
        // ACTION_SENDTO with a mailto: URI is matched by email apps. The body is built from the
        // state at the moment of the tap.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.claim_help_email_subject))
            putExtra(Intent.EXTRA_TEXT, PhoneClaimSupportEmail.body(viewModel.state.value))
        }
        // startActivity throws ActivityNotFoundException when nothing can handle the intent, and
        // that case becomes false.
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    @VisibleForTesting
    fun currentStateForTest(): PhoneClaimState = viewModel.state.value

    /**
     * These accessors expose the capture's arm count and armed flag, so tests can check the start
     * and stop transitions driven by the state collector.
     */
    @VisibleForTesting
    fun consentArmCountForTest(): Int = smsConsentCapture.armCount

    @VisibleForTesting
    fun consentArmedForTest(): Boolean = smsConsentCapture.isArmed

    companion object {
        /**
         * These keys are shared between createIntent and onCreate.
         */
        const val EXTRA_SOURCE = "claim_source"
        const val EXTRA_VERIFIED_PHONE = "claim_verified_phone"
        private const val SUPPORT_EMAIL = "support@app.example"

        /** Test seams. */
        @VisibleForTesting var repositoryForTest: PhoneClaimRepository? = null

        /**
         * Read only when the factory creates the view model, so changing a seam afterwards does
         * not affect a view model that already exists.
         */
        @VisibleForTesting var analyticsForTest: PhoneClaimAnalyticsTracker? = null

        /**
         * @param verifiedPhone When non-empty, the activity shows the replace
         * dialog over the phone-input state.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(
            context: Context,
            source: ClaimSource = ClaimSource.BANNER,
            verifiedPhone: String? = null,
        ): Intent = Intent(context, PhoneClaimActivity::class.java).apply {
            // An empty or null verifiedPhone is not put into the intent, so onCreate reads null
            // and skips the extra.
            putExtra(EXTRA_SOURCE, source.value)
            if (!verifiedPhone.isNullOrEmpty()) putExtra(EXTRA_VERIFIED_PHONE, verifiedPhone)
        }
    }
}
