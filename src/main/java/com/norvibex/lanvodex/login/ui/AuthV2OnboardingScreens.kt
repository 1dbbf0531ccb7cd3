/*
 * Builds the Compose UI for two phone-auth onboarding steps, a profile-picture step and a
 * permissions step, plus a permission rationale dialog. None of these composables hold app state
 * of their own: every value comes in as a parameter and every action leaves through a callback.
 * Both screens render inside AuthV2OnboardingScaffold, which draws the header with Help and the
 * centered title, then runs the screen's ColumnScope lambda in a padded column.
 * ProfilePictureScreen branches on whether photoPath is null, and ProfileAvatar decodes that file
 * in a coroutine so the image appears once decoding finishes. PermissionsScreen maps each
 * PermissionRow to a PermissionCard, whose glyph and strings come from the lookup functions at the
 * end of the file.
 */
package com.norvibex.lanvodex.login.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.phoneauth.PermissionDecision
import com.norvibex.lanvodex.phoneauth.PermissionRow
import com.norvibex.lanvodex.phoneauth.PhoneAuthPermission
import com.lanvodex.designsystem.LanvodexDsTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Onboarding screens of auth v2:
 *   - Profile Picture — tappable avatar, "Choose Photo" / "Edit Photo" + "Finish", and "Skip for now".
 *   - Permissions     — one card per permission plus an optional Continue primary.
 *   - Permission rationale dialog.
 * A permission card shows a check once granted, a settings chevron when the permission
 * must be changed in settings, and an off toggle track otherwise.
 */

private val TRACK_WIDTH = 52.dp
/**
 * The track height also sets the corner radius: TRACK_HEIGHT / 2 = 16.dp gives the 52×32 track
 * fully rounded ends.
 */
private val TRACK_HEIGHT = 32.dp
/**
 * Knob size plus the inset on both sides is 26 + 3 + 3 = 32.dp, exactly the track height, so the
 * knob sits flush top to bottom and has 52 − 32 = 20.dp of horizontal travel between start and
 * end.
 */
private val KNOB_SIZE = 26.dp
private val KNOB_INSET = 3.dp
/**
 * The avatar is a 128.dp square, with the 48.dp glyph centered inside it when no bitmap is
 * available.
 */
private val AVATAR_SIZE = 128.dp
private val AVATAR_GLYPH = 48.dp

/** Toggle track: filled with the knob at the end when on, tertiary with the knob at the start when off. */
@Composable
private fun PermissionTrack(on: Boolean) {
    val colors = LanvodexDsTheme.colors
    val bg = if (on) colors.buttonBlackBg else colors.surfaceTertiary
    // The knob position comes only from contentAlignment, so a change of `on` moves it in one step
    // with no animation.
    Box(
        modifier =
            Modifier
                .size(TRACK_WIDTH, TRACK_HEIGHT)
                .clip(RoundedCornerShape(TRACK_HEIGHT / 2))
                .background(bg),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // Padding is applied before size, so the 3.dp inset lies outside the clipped 26.dp circle
        // rather than shrinking it.
        Box(
            modifier =
                Modifier
                    .padding(KNOB_INSET)
                    .size(KNOB_SIZE)
                    .clip(CircleShape)
                    .background(colors.surfacePrimary),
        )
    }
}

/** Tappable avatar with an edit badge; shows the chosen photo or a placeholder glyph. */
@Composable
private fun ProfileAvatar(
    photoPath: String?,
    onClick: () -> Unit,
) {
    val colors = LanvodexDsTheme.colors
    val dims = LanvodexDsTheme.dimens
    // Decode the photo off the main thread; a null result (no photo, or nothing decoded)
    // falls back to the placeholder glyph.
    val avatar =
        produceState<Bitmap?>(initialValue = null, photoPath) {
            value = photoPath?.let { withContext(Dispatchers.IO) { decodeProfileAvatarBitmap(it) } }
        }.value
    // BottomEnd alignment places the badge over the avatar's bottom-right corner. It is declared
    // second, so it draws on top of the avatar.
    Box(contentAlignment = Alignment.BottomEnd) {
        // clip comes before background and clickable, so both the fill and the ripple follow the
        // rounded corners.
        Box(
            modifier =
                Modifier
                    .size(AVATAR_SIZE)
                    .clip(RoundedCornerShape(dims.radiusMd))
                    .background(colors.surfaceSecondary)
                    .clickable(onClick = onClick)
                    .testTag("phone_auth_profile_picture_avatar"),
            contentAlignment = Alignment.Center,
        ) {
            if (avatar != null) {
                // Crop scales the photo to cover the whole square and trims any overflow, so
                // photos that are not square still fill the avatar without letterboxing.
                Image(
                    bitmap = avatar.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Icon(
                    painter = painterResource(R.drawable.ds_ic_account),
                    contentDescription = null,
                    tint = colors.textTertiary,
                    modifier = Modifier.size(AVATAR_GLYPH),
                )
            }
        }
        // Edit pencil badge at the avatar's bottom-right.
        Box(
            modifier =
                Modifier
                    .size(EDIT_BADGE)
                    .clip(CircleShape)
                    .background(colors.surfacePrimary)
                    .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(R.drawable.ds_ic_edit),
                contentDescription = null,
                tint = colors.textPrimary,
                modifier = Modifier.size(dims.iconSm),
            )
        }
    }
}

/**
 * As a top-level property it is initialized with the file's other constants before any composable
 * runs, so declaring it below ProfileAvatar has no effect.
 */
private val EDIT_BADGE = 36.dp

/**
 * Shows the avatar, an optional error, and buttons pinned to the bottom. Which buttons appear
 * depends only on whether photoPath is null. While `loading` is set, the primary button is
 * disabled, and in the has-photo branch Finish also shows its loading state.
 */
@Composable
fun ProfilePictureScreen(
    photoPath: String?,
    loading: Boolean,
    errorMessage: String?,
    onChoosePhoto: () -> Unit,
    onFinish: () -> Unit,
    onSkip: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dims = LanvodexDsTheme.dimens
    // The avatar tap and "Edit Photo" both re-open the picker. While a photo is set the
    // secondary is "Edit Photo" above "Finish" and Skip is hidden; otherwise the primary
    // is "Choose Photo" and Skip shows.
    val hasPhoto = photoPath != null
    AuthV2OnboardingScaffold(
        title = stringResource(R.string.phone_auth_profile_picture_title),
        onHelp = onHelp,
        modifier = modifier.testTag("phone_auth_profile_picture"),
    ) {
        Spacer(Modifier.height(dims.spacingLg))
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            ProfileAvatar(photoPath = photoPath, onClick = onChoosePhoto)
        }

        // ErrorText emits no node when the message is null, so the column's spacedBy adds no gap
        // for it.
        ErrorText(errorMessage)

        // The weighted spacer takes up all remaining height and pushes the buttons to the bottom.
        // This works because the scaffold's content column fills the screen.
        Spacer(Modifier.weight(1f))

        if (hasPhoto) {
            DsAuthFilledButton(
                label = stringResource(R.string.phone_auth_edit_photo),
                onClick = onChoosePhoto,
                containerColor = LanvodexDsTheme.colors.buttonGrayBg,
                contentColor = LanvodexDsTheme.colors.buttonGrayLabel,
                modifier = Modifier.testTag("phone_auth_profile_picture_secondary"),
            )
            AuthV2PrimaryButton(
                text = stringResource(R.string.phone_auth_finish),
                enabled = !loading,
                onClick = onFinish,
                loading = loading,
                modifier = Modifier.testTag("phone_auth_profile_picture_primary"),
            )
        } else {
            AuthV2PrimaryButton(
                text = stringResource(R.string.phone_auth_choose_photo),
                enabled = !loading,
                onClick = onChoosePhoto,
                modifier = Modifier.testTag("phone_auth_profile_picture_primary"),
            )
            // The Skip text is clipped, then made clickable, then padded. The padding therefore
            // counts as part of the hit area, and the ripple is rounded.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    text = stringResource(R.string.phone_auth_skip_for_now),
                    color = LanvodexDsTheme.colors.textTertiary,
                    style = LanvodexDsTheme.type.labelL,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(dims.radiusSm))
                            .clickable(onClick = onSkip)
                            .padding(dims.spacingSm)
                            .testTag("phone_auth_profile_picture_skip"),
                )
            }
        }
        // This spacer keeps the last button spacingMd above the bottom edge, on top of the
        // column's own spacedBy gap.
        Spacer(Modifier.height(dims.spacingMd))
    }
}

/**
 * Permissions — a secondary card per permission (glyph · title + subtitle · grant state)
 * plus a [R.string.phone_auth_continue] primary, shown only when [showContinue] is set.
 * Cards and the primary are disabled while [busy].
 */
@Composable
fun PermissionsScreen(
    rows: List<PermissionRow>,
    showContinue: Boolean,
    busy: Boolean,
    onToggle: (PhoneAuthPermission) -> Unit,
    onContinue: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every card and the Continue button read the same `busy` flag, so they are all disabled
    // together.
    val dims = LanvodexDsTheme.dimens
    AuthV2OnboardingScaffold(
        title = stringResource(R.string.phone_auth_permissions_title),
        onHelp = onHelp,
        modifier = modifier.testTag("phone_auth_permissions"),
    ) {
        // One card per permission; tapping a card toggles its permission.
        rows.forEach { row ->
            val onToggleRow = remember(onToggle, row) { { onToggle(row.permission) } }
            // onToggleRow is remembered per onToggle and row, so PermissionCard receives the same
            // lambda across recompositions and an unchanged card can skip. The test tag is built
            // from the lowercased enum name; for example, CONTACTS becomes
            // phone_auth_permission_contacts.
            PermissionCard(
                row = row,
                enabled = !busy,
                onClick = onToggleRow,
                modifier = Modifier.testTag("phone_auth_permission_" + row.permission.name.lowercase()),
            )
        }

        // The weighted spacer is present even when Continue is hidden, so the cards stay stacked
        // at the top either way.
        Spacer(Modifier.weight(1f))
        if (showContinue) {
            AuthV2PrimaryButton(
                text = stringResource(R.string.phone_auth_continue),
                enabled = !busy,
                onClick = onContinue,
                modifier = Modifier.testTag("phone_auth_permissions_continue"),
            )
        }
        Spacer(Modifier.height(dims.spacingMd))
    }
}

/** Shared foundational scaffold for the onboarding screens: top bar (Help) + title. */
@Composable
private fun AuthV2OnboardingScaffold(
    title: String,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both screens pass their content through here, so any change to spacing or the header affects
    // both.
    val dims = LanvodexDsTheme.dimens
    val colors = LanvodexDsTheme.colors
    // The caller's modifier comes first, then background, then the system-bar insets. As a result,
    // the surface color extends under the status and navigation bars while the content stays
    // inside them.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(colors.surfacePrimary)
                .statusBarsPadding()
                .navigationBarsPadding(),
    ) {
        // showBack is false and onBack is a no-op, so these screens offer no back action in the
        // header. Help is the only action.
        AuthV2Header(showBack = false, onBack = {}) { AuthV2HelpAction(onHelp = onHelp) }
        // spacedBy places spacingMd between every child, including spacers. For example, the
        // leading Spacer(spacingLg) puts the title spacingLg + spacingMd below the header.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = dims.spacingMd, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(dims.spacingMd),
        ) {
            Spacer(Modifier.height(dims.spacingLg))
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = LanvodexDsTheme.type.titleM,
                color = colors.textPrimary,
            )
            content()
        }
    }
}

@Composable
private fun PermissionCard(
    row: PermissionRow,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Lays out a card as glyph, text column and trailing indicator. The weight(1f) on the text
    // column lets long titles wrap instead of pushing the indicator out of the card.
    val dims = LanvodexDsTheme.dimens
    val colors = LanvodexDsTheme.colors
    // When disabled, no clickable modifier is attached at all: no ripple, no click semantics.
    // clip before background and clickable keeps the fill and ripple rounded. padding comes last
    // so the whole card, padding included, is the hit area.
    val cardModifier =
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dims.radiusMd))
            .background(colors.surfaceSecondary)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(dims.spacingMd)
    Row(modifier = cardModifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(glyphFor(row.permission)),
            contentDescription = null,
            tint = colors.textPrimary,
            modifier = Modifier.size(dims.iconMd),
        )
        Spacer(Modifier.width(dims.spacingMd))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(titleFor(row.permission)),
                style = LanvodexDsTheme.type.labelL,
                color = colors.textPrimary,
            )
            // Subtitle precedence is needsSettings first, then isGranted, then the permission's
            // default subtitle from subtitleFor.
            val subtitle =
                when {
                    row.needsSettings -> stringResource(R.string.phone_auth_perm_open_settings)
                    row.isGranted -> stringResource(R.string.phone_auth_perm_allowed)
                    else -> stringResource(subtitleFor(row.permission))
                }
            Text(
                text = subtitle,
                style = LanvodexDsTheme.type.bodyS,
                color = colors.textSecondary,
            )
        }
        Spacer(Modifier.width(dims.spacingSm))
        // Trailing indicator precedence is isGranted first, then needsSettings, and otherwise an
        // off track. The track is display only; the tap is handled by the whole card.
        when {
            row.isGranted ->
                // A read-only check in place of the toggle — the permission is on.
                Icon(
                    painter = painterResource(R.drawable.ds_ic_check),
                    contentDescription = null,
                    tint = colors.textPrimary,
                    modifier = Modifier.size(dims.iconMd),
                )
            row.needsSettings ->
                Icon(
                    painter = painterResource(R.drawable.ds_ic_chevron_right),
                    contentDescription = null,
                    tint = colors.textSecondary,
                    modifier = Modifier.size(dims.iconMd),
                )
            else -> PermissionTrack(on = false)
        }
    }
}

/**
 * Pre-permission rationale explaining why [permission] is needed. [onAllow] confirms;
 * [onSkip] dismisses the dialog.
 */
@Composable
fun PermissionRationaleDialog(
    permission: PhoneAuthPermission,
    onAllow: () -> Unit,
    onSkip: () -> Unit,
) {
    // onDismissRequest is also onSkip, so a back press or a tap outside the dialog has the same
    // effect as the Skip button.
    AlertDialog(
        onDismissRequest = onSkip,
        title = { Text(stringResource(titleFor(permission))) },
        text = { Text(stringResource(rationaleFor(permission))) },
        confirmButton = {
            TextButton(
                onClick = onAllow,
                modifier = Modifier.testTag("phone_auth_permission_rationale_allow"),
            ) { Text(stringResource(R.string.allow_button)) }
        },
        dismissButton = {
            TextButton(
                onClick = onSkip,
                modifier = Modifier.testTag("phone_auth_permission_rationale_skip"),
            ) { Text(stringResource(R.string.phone_auth_skip_for_now)) }
        },
        modifier = Modifier.testTag("phone_auth_permission_rationale"),
    )
}

@Composable
private fun ErrorText(message: String?) {
    // An early return emits nothing, so callers do not need a null check of their own.
    if (message == null) return
    Text(
        text = message,
        style = LanvodexDsTheme.type.bodyS,
        color = LanvodexDsTheme.colors.semanticError,
        textAlign = TextAlign.Center,
        modifier = Modifier.authErrorAnnouncement().fillMaxWidth(),
    )
}

/**
 * Each mapper is an exhaustive when over the enum with no else branch. Adding a
 * PhoneAuthPermission entry stops compilation until all four mappers handle it.
 */
private fun glyphFor(permission: PhoneAuthPermission): Int =
    when (permission) {
        PhoneAuthPermission.CONTACTS -> R.drawable.ds_ic_contacts
        PhoneAuthPermission.NOTIFICATIONS -> R.drawable.ds_ic_notification
        PhoneAuthPermission.MICROPHONE -> R.drawable.ds_ic_microphone
        PhoneAuthPermission.PHONE -> R.drawable.ds_ic_call
    }

/**
 * Card titles and the rationale dialog title both come from this mapper, so renaming one string
 * changes both places.
 */
private fun titleFor(permission: PhoneAuthPermission): Int =
    when (permission) {
        PhoneAuthPermission.CONTACTS -> R.string.phone_auth_perm_contacts
        PhoneAuthPermission.NOTIFICATIONS -> R.string.phone_auth_perm_notifications
        PhoneAuthPermission.MICROPHONE -> R.string.phone_auth_perm_microphone
        PhoneAuthPermission.PHONE -> R.string.phone_auth_perm_phone
    }

/**
 * Used only when the row neither needs settings nor is granted; those states show shared strings
 * instead.
 */
private fun subtitleFor(permission: PhoneAuthPermission): Int =
    when (permission) {
        PhoneAuthPermission.CONTACTS -> R.string.phone_auth_perm_contacts_sub
        PhoneAuthPermission.NOTIFICATIONS -> R.string.phone_auth_perm_notifications_sub
        PhoneAuthPermission.MICROPHONE -> R.string.phone_auth_perm_microphone_sub
        PhoneAuthPermission.PHONE -> R.string.phone_auth_perm_phone_sub
    }

/**
 * Supplies the body text of PermissionRationaleDialog, one string per permission.
 */
private fun rationaleFor(permission: PhoneAuthPermission): Int =
    when (permission) {
        PhoneAuthPermission.CONTACTS -> R.string.read_contact_rationale
        PhoneAuthPermission.NOTIFICATIONS -> R.string.notification_post_permission
        PhoneAuthPermission.MICROPHONE -> R.string.record_audio_rationale
        PhoneAuthPermission.PHONE -> R.string.read_phone_state
    }

/**
 * Previews the no-photo branch in the dark theme: Choose Photo as the primary button, Skip shown,
 * and the placeholder glyph.
 */
@Preview(showBackground = true)
@Composable
private fun ProfilePicturePreview() {
    LanvodexDsTheme(darkTheme = true) {
        ProfilePictureScreen(
            photoPath = null,
            loading = false,
            errorMessage = null,
            onChoosePhoto = {},
            onFinish = {},
            onSkip = {},
            onHelp = {},
        )
    }
}

/**
 * Previews one card for every enum entry, each built with PermissionDecision.UNDECIDED, in the
 * light theme with Continue hidden.
 */
@Preview(showBackground = true)
@Composable
private fun PermissionsPreview() {
    LanvodexDsTheme(darkTheme = false) {
        PermissionsScreen(
            rows =
                PhoneAuthPermission.entries.map { PermissionRow(it, PermissionDecision.UNDECIDED) },
            showContinue = false,
            busy = false,
            onToggle = {},
            onContinue = {},
            onHelp = {},
        )
    }
}
