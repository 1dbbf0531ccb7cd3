/*
 * Hosts a standalone debug screen that drives the phone-claim UI without a backend. The activity
 * builds a PhoneClaimViewModel over SimulatedPhoneClaimRepository, and DebugContent shows either
 * the full PhoneClaimScreen or a scrollable panel of buttons. State buttons push canned
 * PhoneClaimState values through forceState. The error-simulation rows write HTTP status codes
 * into the PhoneClaimErrorSimulator singleton, which the simulated repository reads on each call.
 * The simulator's fields are plain properties, so the panel keeps Compose-state copies of them and
 * must update both together.
 */
package com.norvibex.lanvodex.phoneclaim.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.norvibex.lanvodex.phoneclaim.PhoneClaimViewModel
import com.norvibex.lanvodex.ui.compose.LanvodexTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvibex.lanvodex.phoneclaim.Country
import com.norvibex.lanvodex.phoneclaim.PhoneClaimState
import com.norvibex.lanvodex.phoneclaim.ui.ClaimBanner
import com.norvibex.lanvodex.phoneclaim.ui.PhoneClaimIntroCard
import com.norvibex.lanvodex.phoneclaim.ui.PhoneClaimScreen
import com.norvibex.lanvodex.ui.compose.lanvodex_orange


/**
 * Standalone debug screen for PhoneClaim flows. Uses
 * [SimulatedPhoneClaimRepository], with configurable error injection
 * via [PhoneClaimErrorSimulator].
 */
class PhoneClaimDebugActivity : ComponentActivity() {

    /**
     * The factory ignores modelClass and always builds a PhoneClaimViewModel over the fake
     * repository. The unchecked cast holds only because this delegate asks for PhoneClaimViewModel
     * alone. As a result, every send-code and verify call from the flow waits 400 ms and then
     * follows the simulator overrides.
     */
    private val viewModel: PhoneClaimViewModel by viewModels {
        @Suppress("UNCHECKED_CAST")
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return PhoneClaimViewModel(SimulatedPhoneClaimRepository()) as T
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing puts content behind the system bars. That is why both the flow and
        // the panel below apply statusBarsPadding and navigationBarsPadding.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            LanvodexTheme {
                DebugContent(viewModel)
            }
        }
    }
}



/**
 * The opt-in is needed for FlowRow, which wraps the state buttons onto new lines instead of
 * clipping them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DebugContent(model: PhoneClaimViewModel) {
    // Each new state emitted by the view model recomposes this function, including states pushed
    // by forceState from the buttons below.
    val state by model.state.collectAsState()
    // This is held with remember, not saved state, so recreating the activity returns to the
    // panel. The view model's state, however, survives the recreation.
    var showFlow by remember { mutableStateOf(false) }

    // The early return replaces the whole panel with the flow. Back and Done only flip showFlow.
    // The view model is not reset, so reopening the flow resumes from whatever state it last held.
    if (showFlow) {
        PhoneClaimScreen(
            state = state,
            onBack = { showFlow = false },
            onHelp = {},
            onCountryChange = model::updateCountry,
            onPhoneChange = model::updatePhoneNumber,
            onSendCode = model::sendCode,
            onOtpChange = model::updateOtp,
            onResendCode = model::resendCode,
            onDone = { showFlow = false },
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        )
        return
    }

    // The vertical scroll lets the lower sections be reached when the panel is taller than the
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Phone Claim Debug",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // This shows the runtime class name of the current state, for example "OtpInput" after
            // any OTP button or "Success" after the last one.
            Text(
                "Current state: ${state::class.simpleName}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Tap a state, then \"Open flow\" to preview the full-screen UI. No backend calls.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }

        // State buttons
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StateButton("Open flow") { showFlow = true }
            // This builds PhoneInput from its defaults alone, as the starting state of the flow.
            StateButton("Phone Input") { model.forceState(PhoneClaimState.PhoneInput()) }
            // This uses the ten national digits with no country prefix, whereas the OTP states use
            // the full "+14155550123".
            StateButton("Phone Valid") { model.forceState(PhoneClaimState.PhoneInput(phoneNumber = "4155550123")) }
            StateButton("Phone Conflict") {
                model.forceState(PhoneClaimState.PhoneInput(
                    errorMessage = "This phone number is associated with another account.",
                ))
            }
            StateButton("Phone Sending") {
                model.forceState(PhoneClaimState.PhoneInput(
                    phoneNumber = "4155550123",
                    isSending = true,
                ))
            }
            // resendCooldownSeconds is not set here, so the state's default applies. "OTP Resend Ready"
            // differs only by forcing it to 0.
            StateButton("OTP Empty") {
                model.forceState(PhoneClaimState.OtpInput(
                    phone = "+14155550123",
                    country = Country.defaultCountry("us"),
                    formattedPhone = "(415) 555 0123",
                ))
            }
            // Three characters stand in for a half-typed code. "OTP Verifying" uses six characters
            // together with isVerifying.
            StateButton("OTP Partial") {
                model.forceState(PhoneClaimState.OtpInput(
                    phone = "+14155550123",
                    country = Country.defaultCountry("us"),
                    formattedPhone = "(415) 555 0123",
                    otp = "309",
                ))
            }
            // The otp is cleared and the cooldown set to 0, so the error is shown with resend
            // already available.
            StateButton("OTP Error") {
                model.forceState(PhoneClaimState.OtpInput(
                    phone = "+14155550123",
                    country = Country.defaultCountry("us"),
                    formattedPhone = "(415) 555 0123",
                    otp = "",
                    errorMessage = "That code didn't work. Try again or resend.",
                    resendCooldownSeconds = 0,
                ))
            }
            StateButton("OTP Verifying") {
                model.forceState(PhoneClaimState.OtpInput(
                    phone = "+14155550123",
                    country = Country.defaultCountry("us"),
                    formattedPhone = "(415) 555 0123",
                    otp = "309509",
                    isVerifying = true,
                ))
            }
            StateButton("OTP Resend Ready") {
                model.forceState(PhoneClaimState.OtpInput(
                    phone = "+14155550123",
                    country = Country.defaultCountry("us"),
                    formattedPhone = "(415) 555 0123",
                    resendCooldownSeconds = 0,
                ))
            }
            // Unlike the OTP states, this formattedPhone includes the "+1" prefix.
            StateButton("Success") {
                model.forceState(PhoneClaimState.Success(formattedPhone = "+1 (415) 555 0123"))
            }
        }

        // ── Error Simulation ──────────────────────────────────────────────────
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))
        Text(
            "Error Simulation:",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        // Mirrors of the simulator values so the UI recomposes after a change
        var claimStatus by remember { mutableIntStateOf(PhoneClaimErrorSimulator.claimStatusOverride) }
        var claimSendCode by remember { mutableIntStateOf(PhoneClaimErrorSimulator.claimSendCodeOverride) }
        var claimVerify by remember { mutableIntStateOf(PhoneClaimErrorSimulator.claimVerifyOverride) }

        // This matches the negation of PhoneClaimErrorSimulator.isEnabled as long as the mirrors
        // equal the simulator. For example, if claimVerify is 429, allOk is false and the line
        // below turns the error color and reads "Active: claim_verify=429".
        val allOk = claimStatus == 200 && claimSendCode == 200 && claimVerify == 200
        // summary() reads the singleton directly. It shows the new value only because each click
        // handler below writes the simulator in the same step that changes a mirror, and the
        // mirror change triggers the recomposition.
        Text(
            "Active: ${PhoneClaimErrorSimulator.summary()}",
            color = if (allOk) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(4.dp))

        // The repository reads the override after its 400 ms delay. A code chosen while a request
        // is still waiting therefore applies to that pending request.
        ErrorSimulatorRow("claim_status", claimStatus) { code ->
            claimStatus = code
            // Any non-200 value here makes claimStatus() report needsClaim = true. Which code is
            // chosen makes no further difference.
            PhoneClaimErrorSimulator.claimStatusOverride = code
        }
        ErrorSimulatorRow("claim_send_code", claimSendCode) { code ->
            claimSendCode = code
            // 200 yields a successful send. Every other code yields a failure whose message comes
            // from PhoneClaimErrorMapper.userFacingMessage(code).
            PhoneClaimErrorSimulator.claimSendCodeOverride = code
        }
        ErrorSimulatorRow("claim_verify", claimVerify) { code ->
            claimVerify = code
            // 200 maps to Success, 409 to AlreadyClaimed and 401 to InvalidCode. Every other code
            // maps to Error with the mapped message.
            PhoneClaimErrorSimulator.claimVerifyOverride = code
        }

        Spacer(Modifier.height(4.dp))
        // The mirrors are set to the same 200 that reset() writes. Dropping either half would
        // leave the highlighted buttons out of step with what the repository returns.
        Button(
            onClick = {
                PhoneClaimErrorSimulator.reset()
                claimStatus = 200
                claimSendCode = 200
                claimVerify = 200
            },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            shape = RoundedCornerShape(6.dp),
            modifier = Modifier.padding(horizontal = 16.dp),
        ) { Text("Reset All", color = Color.White, fontSize = 12.sp) }

        // Banner
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))
        Text(
            "Banner Preview:",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(8.dp))
        // This preview passes a no-op tap handler.
        ClaimBanner(onTap = {})

        // Intro card
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))
        Text(
            "Intro Sheet Preview:",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(8.dp))
        // Both callbacks are no-ops, so the card is a visual preview only.
        PhoneClaimIntroCard(onVerify = {}, onLater = {})

        Spacer(Modifier.height(32.dp))
    }
}

/** A row of status-code buttons for one simulator field. */
@Composable
private fun ErrorSimulatorRow(label: String, status: Int, onStatusChange: (Int) -> Unit) {
    // The label's fixed 120 dp width lines up the code buttons of all three rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            modifier = Modifier.width(120.dp),
        )
        // Only these eight codes can be chosen. A status outside the list, set on the singleton by
        // some other path, would leave no button highlighted.
        for (code in listOf(200, 401, 404, 409, 429, 500, 502, 503)) {
            val selected = status == code
            // A selected 200 shows in the primary color and any other selected code in the error
            // color. Unselected buttons stay neutral.
            val bg = when {
                selected && code == 200 -> MaterialTheme.colorScheme.primary
                selected -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.surfaceVariant
            }
            // The 28 dp height and narrow padding keep eight buttons compact enough to sit beside
            // the label.
            Button(
                onClick = { onStatusChange(code) },
                colors = ButtonDefaults.buttonColors(containerColor = bg),
                shape = RoundedCornerShape(4.dp),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                modifier = Modifier.height(28.dp),
            ) {
                // The label text is white only on the colored, selected background.
                Text(
                    code.toString(),
                    color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * Shared style for the state and "Open flow" buttons: white label on lanvodex_orange.
 */
@Composable
private fun StateButton(label: String, onClick: () -> Unit) {
    // Unlike the status-code buttons, every StateButton has the same color, whatever its action.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = lanvodex_orange),
        shape = RoundedCornerShape(6.dp),
    ) {
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}
