/*
 * Renders a scrolling phone-auth debug screen and wires each control to the injected deps, the
 * prefs store or the global error simulator. reload gathers host, prefs, login state and a token
 * inspection on the IO dispatcher. It runs once when the panel enters composition and again after
 * a forced 402 or a token clear. Until the first reload lands, every control gated on panel.loaded
 * stays disabled. Text-field and switch edits update Compose state first and then persist on a
 * one-at-a-time IO dispatcher. Simulator rows hold their own remembered label and call back so the
 * shared summary text can be refreshed.
 */
package com.norvibex.lanvodex.phoneauth.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import com.norvibex.lanvodex.login.ui.DsAuthTextField
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog
import com.norvibex.lanvodex.phoneauth.session.PhoneSessionTokens
import com.lanvodex.designsystem.LanvodexDsTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Phone-auth debug panel: host, test number and code, the apply-session toggle,
 * the per-endpoint error simulator, a forced 402 refresh and the phone token store.
 *
 * When signed in, "Apply session" is disabled and the Login V2 / Signup V2 live
 * rows run as a dry run.
 */
@Composable
fun PhoneAuthDebugPanel(
    deps: PhoneAuthDebugDeps,
    prefs: PhoneAuthDebugPrefs,
    onOpenHostSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched from click handlers live in this scope, which is cancelled when the
    // panel leaves composition, so a pending reload or save is dropped with it.
    val scope = rememberCoroutineScope()
    // Holds everything reload reads in one value, so a single assignment swaps host, prefs, login
    // flags and tokens together rather than field by field.
    var panel by remember { mutableStateOf(PanelState()) }
    var testNumber by remember { mutableStateOf("") }
    var testCode by remember { mutableStateOf("") }
    // The simulator is not Compose state, so this snapshot is read once and must be reassigned by
    // hand after every change to stay current.
    var simSummary by remember { mutableStateOf(PhoneAuthErrorSimulator.summary()) }
    // Used only as part of each simulator row's key. Bumping it after a reset makes Compose
    // discard the rows and rebuild them, so their remembered labels are read again from the
    // cleared presets.
    var simResetCount by remember { mutableStateOf(0) }
    // At most one save runs at a time, so bursts of keystrokes or switch flips do not write prefs
    // concurrently.
    val saveDispatcher = remember { Dispatchers.IO.limitedParallelism(1) }
    var flagOverride by remember { mutableStateOf(PhoneAuthDebugFlagOverride.getValue()) }
    // Despite the name, it also carries informational notices such as the forced-402 hint. It is
    // shown at the bottom only while non-empty.
    var errorText by remember { mutableStateOf("") }

    // Reads host, prefs, login state and the token store off the main thread.
    suspend fun reload() {
        // All store and dep reads happen on IO. Only the finished PanelState is assigned back on
        // the calling context, which is main for both the LaunchedEffect and the click handlers.
        val fresh = withContext(Dispatchers.IO) {
            PanelState(
                deps.hostName(),
                prefs.load(),
                deps.hasLoginCredentials(),
                deps.isPhoneLogin(),
                inspectPhoneTokens(deps.store().load()),
                true,
            )
        }
        panel = fresh
        // The text fields are overwritten with the stored prefs, so anything typed before the
        // first reload completes is replaced by the saved values.
        testNumber = fresh.prefs.testNumber
        testCode = fresh.prefs.testCode
    }

    // The Unit key means the initial load happens once per entry into composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LanvodexDsTheme.colors.surfacePrimary)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(LanvodexDsTheme.dimens.spacingMd)
            .testTag("phone_auth_debug_panel"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Phone auth debug",
            color = LanvodexDsTheme.colors.textPrimary,
            style = LanvodexDsTheme.type.titleL,
        )
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
        Text(
            text = "Live phone-auth calls go to the host below. Login V2 (live) / " +
                "Signup V2 (live) on the previous screen use the settings here.",
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyM,
        )

        SectionHeader("Host")
        // An empty host string is displayed as "(default)" rather than as a blank value.
        Text(
            text = "Host: ${panel.host.ifEmpty { "(default)" }}",
            color = LanvodexDsTheme.colors.textPrimary,
            style = LanvodexDsTheme.type.bodyL,
            modifier = Modifier.testTag("phone_auth_debug_host"),
        )
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
        DebugButton(
            label = "Open host settings",
            onClick = onOpenHostSettings,
            modifier = Modifier.testTag("phone_auth_debug_open_host_settings"),
        )

        SectionHeader("Test number and code")
        Text(
            text = "Prefills Login V2 (live) / Signup V2 (live). The code is for " +
                "your own reference; it is never sent automatically.",
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyS,
        )
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
        // Each keystroke updates the field immediately and then queues a save of that exact value.
        // The field therefore never waits on disk, and the latest queued save holds the latest
        // text.
        DsAuthTextField(
            value = testNumber,
            onValueChange = {
                testNumber = it
                scope.launch(saveDispatcher) { saveTestNumber(prefs, it) }
            },
            label = "Test number (+E.164)",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.testTag("phone_auth_debug_test_number"),
        )
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
        DsAuthTextField(
            value = testCode,
            onValueChange = {
                testCode = it
                scope.launch(saveDispatcher) { saveTestCode(prefs, it) }
            },
            label = "Test code",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.testTag("phone_auth_debug_test_code"),
        )

        SectionHeader("Apply session")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Apply session",
                color = LanvodexDsTheme.colors.textPrimary,
                style = LanvodexDsTheme.type.bodyL,
                modifier = Modifier.weight(1f),
            )
            // The switch is usable only after loading and only while signed out. A flip first
            // updates panel optimistically, so the UI does not wait for saveApplySession.
            Switch(
                checked = panel.prefs.applySession,
                enabled = panel.loaded && !panel.hasCreds,
                onCheckedChange = { on ->
                    panel = panel.copy(prefs = panel.prefs.copy(applySession = on))
                    scope.launch(saveDispatcher) { saveApplySession(prefs, on) }
                },
                modifier = Modifier.testTag("phone_auth_debug_apply_session"),
                colors = SwitchDefaults.colors(
                    checkedTrackColor = LanvodexDsTheme.colors.selected,
                    checkedThumbColor = LanvodexDsTheme.colors.selectedOn,
                ),
            )
        }
        // Chosen from hasCreds as captured by the last reload, so it can lag behind a sign-in or
        // sign-out until the panel reloads.
        Text(
            text = if (panel.hasCreds)
                "Signed in — live rows run as a dry run (real network, session not applied). " +
                    "Sign out to apply; the LoginLanding \"Continue with phone\" button is the " +
                    "real-apply path."
            else
                "Signed out — when on, Login V2 (live) / Signup V2 (live) apply the minted " +
                    "session and land in the chat list.",
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyS,
        )

        SectionHeader("Error simulator")
        // A summary beginning with "All endpoints" is treated as the idle state and drawn in
        // secondary color. Any other summary means something is overridden and is drawn in the
        // error color.
        Text(
            text = "Active: $simSummary",
            color = if (simSummary.startsWith("All endpoints")) LanvodexDsTheme.colors.textSecondary
            else LanvodexDsTheme.colors.semanticError,
            style = LanvodexDsTheme.type.bodyM,
            modifier = Modifier.testTag("phone_auth_debug_sim_summary"),
        )
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
        // One row per endpoint. Keying on both endpoint and simResetCount gives each row a stable
        // identity that changes only on reset.
        PhoneAuthErrorSimulator.ENDPOINTS.forEach { endpoint ->
            key(endpoint, simResetCount) {
                // The row applies the preset itself. This callback only refreshes the panel-level
                // summary text.
                SimulatorRow(endpoint) { simSummary = PhoneAuthErrorSimulator.summary() }
            }
        }
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
        // Order matters here: the simulator is reset, then the summary is re-read from it, then
        // the counter bump recreates the rows so they also re-read their labels.
        DebugButton(
            label = "Reset simulator",
            onClick = {
                PhoneAuthErrorSimulator.reset()
                simSummary = PhoneAuthErrorSimulator.summary()
                simResetCount++
            },
            modifier = Modifier.testTag("phone_auth_debug_sim_reset"),
        )
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingSm))

        // join_lanvodex → 402 is exercised for real rather than through the simulator.
        Text(
            text = "join_lanvodex → 402 is exercised for real: stale the session key and " +
                "expire the session so the next join 402s and PhoneRefreshHook runs.",
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyS,
        )
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
        // Forcing a 402 needs loaded state, stored credentials and a phone login. If any of these
        // is false, the button is disabled and the hint below explains why.
        val canForce = panel.loaded && panel.hasCreds && panel.isPhoneLogin
        DebugButton(
            label = "Force 402 → refresh now",
            onClick = {
                errorText = "Forced 402 — watch logcat for [PhoneAuth] refresh.*"
                scope.launch {
                    deps.forcePhoneJoin402()
                    // The reload runs only after forcePhoneJoin402 returns, so the inspector shows the
                    // tokens the refresh left behind.
                    reload()
                }
            },
            modifier = Modifier.testTag("phone_auth_debug_force_402"),
            enabled = canForce,
        )
        // The hint is hidden while loading, so it does not flash before login state is known.
        if (!canForce && panel.loaded) {
            Text(
                text = "Requires a phone login (LAST_LOGIN_METHOD=phone with credentials).",
                color = LanvodexDsTheme.colors.textTertiary,
                style = LanvodexDsTheme.type.bodyS,
            )
        }

        SectionHeader("Token store")
        Column(modifier = Modifier.testTag("phone_auth_debug_token_inspector")) {
            val tokens = panel.tokens
            // There are three display states. "Loading…" shows before the first reload. "No phone
            // session record" shows when the store returned null and inspectPhoneTokens passed
            // that through. Otherwise the five masked fields are shown.
            if (!panel.loaded) {
                Text(
                    text = "Loading…",
                    color = LanvodexDsTheme.colors.textSecondary,
                    style = LanvodexDsTheme.type.bodyM,
                )
            } else if (tokens == null) {
                Text(
                    text = "No phone session record",
                    color = LanvodexDsTheme.colors.textSecondary,
                    style = LanvodexDsTheme.type.bodyM,
                )
            } else {
                // tokens holds display strings already prepared by inspectPhoneTokens, so no raw
                // refresh token or phone number reaches the UI here.
                InspectorLine("refresh_token", tokens.maskedToken)
                InspectorLine("expires_at", tokens.expiresAt)
                InspectorLine("device_id", tokens.deviceId)
                InspectorLine("phone (hash)", tokens.phoneHash)
                InspectorLine("user_id", tokens.userId)
            }
        }
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
        DebugButton(
            label = "Clear phone tokens",
            onClick = {
                scope.launch {
                    // The clear runs on IO. The notice is then emptied and reload rebuilds panel,
                    // which turns the inspector to "No phone session record" if the store now
                    // loads null.
                    withContext(Dispatchers.IO) { deps.store().clear() }
                    errorText = ""
                    reload()
                }
            },
            modifier = Modifier.testTag("phone_auth_debug_clear_tokens"),
            enabled = panel.loaded && panel.tokens != null,
            destructive = true,
        )

        if (errorText.isNotEmpty()) {
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingMd))
            Text(
                text = errorText,
                color = LanvodexDsTheme.colors.semanticWarning,
                style = LanvodexDsTheme.type.bodyS,
            )
        }
        // The extra bottom spacing keeps the last control clear of the scroll end.
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXl))
    }
}

/** One simulator row (a DS dropdown picker) bound to a single endpoint. */
@Composable
private fun SimulatorRow(endpoint: String, onChanged: () -> Unit) {
    // The short name serves as both the visible label and the input to the row's test tag.
    val short = PhoneAuthDebugPresets.shortName(endpoint)
    var expanded by remember { mutableStateOf(false) }
    // Remembered per row and read from the presets only at creation or after a pick. A reset
    // elsewhere becomes visible here only because the key change recreates the row.
    var selected by remember { mutableStateOf(PhoneAuthDebugPresets.selectedLabel(endpoint)) }
    // Live means no simulated error. Any other label is drawn in the error color.
    val isLive = selected == "none (live)"
    Box {
        // The whole row is the click target that opens the menu. Wrapping it in a Box anchors the
        // DropdownMenu to the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = true }
                .padding(vertical = LanvodexDsTheme.dimens.spacingXs)
                .testTag(PhoneAuthDebugTags.simulatorTag(short)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = short,
                color = LanvodexDsTheme.colors.textPrimary,
                style = LanvodexDsTheme.type.bodyMStrong,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = selected,
                color = if (isLive) LanvodexDsTheme.colors.textSecondary else LanvodexDsTheme.colors.semanticError,
                style = LanvodexDsTheme.type.bodyM,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // After a pick, the label is re-read from PhoneAuthDebugPresets rather than copied
            // from preset.label. The row therefore shows whatever the presets report after apply.
            PhoneAuthDebugPresets.forEndpoint(endpoint).forEach { preset ->
                DropdownMenuItem(
                    text = { Text(preset.label) },
                    onClick = {
                        PhoneAuthDebugPresets.apply(endpoint, preset)
                        selected = PhoneAuthDebugPresets.selectedLabel(endpoint)
                        expanded = false
                        onChanged()
                    },
                )
            }
        }
    }
}

/**
 * Number of leading refresh-token characters kept for display. For example, "abcdef123456" becomes
 * "abcdef…", and a shorter token such as "abc" is shown whole as "abc…", since take stops at the
 * string's end.
 */
private const val MASK_PREFIX = 6

/** Masks the refresh token and hashes the phone number for display; empty fields show "-". */
fun inspectPhoneTokens(tokens: PhoneSessionTokens?): PhoneTokenInspection? {
    // A missing record yields null, which the panel renders as "No phone session record" rather
    // than as five "-" lines.
    if (tokens == null) return null
    // An empty refresh token shows as "(none)". Empty expiry, device id and user id show as "-".
    // The phone number is displayed only as the output of PhoneAuthLog.hash, never raw.
    return PhoneTokenInspection(
        if (tokens.refreshToken.isEmpty()) "(none)" else tokens.refreshToken.take(MASK_PREFIX) + "…",
        tokens.refreshTokenExpiresAt.ifEmpty { "-" },
        tokens.deviceId.ifEmpty { "-" },
        PhoneAuthLog.hash(tokens.phoneE164),
        tokens.userId.ifEmpty { "-" },
    )
}

@Composable
private fun SectionHeader(title: String) {
    // The divider sits between a larger top gap and a smaller gap before the title, so sections
    // read as separated blocks.
    Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingMd))
    HorizontalDivider(color = LanvodexDsTheme.colors.divider)
    Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingSm))
    Text(text = title, color = LanvodexDsTheme.colors.textPrimary, style = LanvodexDsTheme.type.titleS)
    Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingXs))
}

/** A label/value line of the token inspector. */
@Composable
private fun InspectorLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            color = LanvodexDsTheme.colors.textSecondary,
            style = LanvodexDsTheme.type.bodyM,
            modifier = Modifier.width(LanvodexDsTheme.dimens.avatarSize120Width),
        )
        Text(
            text = value,
            color = LanvodexDsTheme.colors.textPrimary,
            style = LanvodexDsTheme.type.bodyM,
        )
    }
}

/** A DS button: gray by default, destructive fill when [destructive]. */
@Composable
private fun DebugButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
) {
    val shape = RoundedCornerShape(LanvodexDsTheme.dimens.buttonSizeDefaultRadius)
    // Both variants share the gray disabled colors, so a disabled destructive button looks the
    // same as a disabled gray one.
    val colors = if (destructive) {
        ButtonDefaults.buttonColors(
            containerColor = LanvodexDsTheme.colors.semanticDestructive,
            contentColor = LanvodexDsTheme.colors.textInversePrimary,
            disabledContainerColor = LanvodexDsTheme.colors.buttonGrayDisabledBg,
            disabledContentColor = LanvodexDsTheme.colors.buttonGrayDisabledLabel,
        )
    } else {
        ButtonDefaults.buttonColors(
            containerColor = LanvodexDsTheme.colors.buttonGrayBg,
            contentColor = LanvodexDsTheme.colors.buttonGrayLabel,
            disabledContainerColor = LanvodexDsTheme.colors.buttonGrayDisabledBg,
            disabledContentColor = LanvodexDsTheme.colors.buttonGrayDisabledLabel,
        )
    }
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        colors = colors,
        modifier = modifier,
    ) { Text(label, style = LanvodexDsTheme.type.labelM) }
}

/**
 * A read-only chip: a `Button` shell with `enabled = false`. [selected] picks the
 * DS `selected` colors instead of the gray ones.
 */
@Composable
private fun FlagChip(label: String, selected: Boolean, testTag: String, onClick: () -> Unit) {
    // radiusFull gives a pill shape, unlike DebugButton's default button radius.
    val shape = RoundedCornerShape(LanvodexDsTheme.dimens.radiusFull)
    val colors = ButtonDefaults.buttonColors(
        containerColor = if (selected) LanvodexDsTheme.colors.selected else LanvodexDsTheme.colors.buttonGrayBg,
        contentColor = if (selected) LanvodexDsTheme.colors.selectedOn else LanvodexDsTheme.colors.buttonGrayLabel,
    )
    // With enabled fixed at false, Button does not deliver clicks, so the onClick passed in is not
    // invoked from here.
    Button(
        onClick = onClick,
        enabled = false,
        shape = shape,
        colors = colors,
        modifier = Modifier.testTag(testTag),
    ) { Text(label, style = LanvodexDsTheme.type.labelM) }
}
