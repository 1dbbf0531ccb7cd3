/*
 * Renders the phone-auth account steps as stateless Compose screens: picking one of several
 * matching accounts, entering a password, signing in with an identifier, linking or replacing the
 * phone on an account, and the success frames. Every screen except YoureInScreen goes through
 * AuthV2AccountScaffold, which draws the header and a padded column and then runs the screen's
 * content inside that column. AccountCard, PhoneCard, LinkBetween and ErrorLine are the pieces
 * reused inside those columns. All text, loading and error values come in as parameters and every
 * user action leaves through a callback, so the caller owns state and navigation.
 */
package com.norvibex.lanvodex.login.ui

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.phoneauth.MatchingAccount
import com.lanvodex.designsystem.LanvodexDsTheme

/**
 * Phone-auth v2 account screens: account chooser, account password, existing-account
 * sign-in, connect / replace, connected and "You're in!".
 */

// ── Account chooser ─────────────────────────────────────────────────────────────

/** Light preview data. */
internal val previewAccounts = listOf(
    MatchingAccount("u1", "Alex Sample", "asample", "a*********ple@mail.example", null),
    MatchingAccount("u2", "Alex Sample", "alexvx", null, null),
)

/**
 * Choose an existing account, with "Find a different account" and
 * "create a new account instead" escapes.
 */
@Composable
fun AccountChooserScreen(
    accounts: List<MatchingAccount>,
    onPick: (MatchingAccount) -> Unit,
    onFindDifferentAccount: () -> Unit,
    onCreateNewAccount: () -> Unit,
    onBack: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
) = AuthV2AccountScaffold(
    title = stringResource(R.string.phone_auth_choose_account_title),
    onBack = onBack,
    onHelp = onHelp,
    modifier = modifier.testTag("phone_auth_choose_account"),
) {
    // Emits one card per account, in list order. An empty list draws no cards and leaves only the
    // two escape links. Each click hands the same MatchingAccount back to onPick. The tag embeds
    // the username, so a test finds a card as phone_auth_account_asample.
    accounts.forEach { account ->
        AccountCard(
            displayName = account.displayName,
            username = account.username,
            emailMasked = account.emailMasked,
            onClick = { onPick(account) },
            modifier = Modifier.testTag("phone_auth_account_${account.username}"),
        )
    }
    // Modifier order matters here. clip comes before clickable so the ripple stays inside the
    // rounded corners, and padding comes after clickable so the padded area also takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LanvodexDsTheme.dimens.radiusSm))
            .clickable(onClick = onFindDifferentAccount)
            .padding(LanvodexDsTheme.dimens.spacingSm)
            .testTag("phone_auth_find_different"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the Text beside it carries the meaning.
        Icon(
            painter = painterResource(R.drawable.ds_ic_search),
            contentDescription = null,
            modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
            tint = LanvodexDsTheme.colors.textPrimary,
        )
        // Keeps the icon and label apart while the Row centers them together as one group.
        Spacer(Modifier.width(LanvodexDsTheme.dimens.spacingXs))
        Text(
            text = stringResource(R.string.phone_auth_find_different_account),
            style = LanvodexDsTheme.type.labelL,
            color = LanvodexDsTheme.colors.textPrimary,
        )
    }
    // The weight takes all height left over in the scaffold's inner column, which pushes the
    // create-new link to the bottom. It works because that column has bounded height from
    // fillMaxSize.
    Spacer(Modifier.weight(1f))
    // Centering the Text inside a full-width Box keeps the clickable area to the text and its
    // padding, not the whole row.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(R.string.phone_auth_create_new_instead),
            style = LanvodexDsTheme.type.labelL,
            color = LanvodexDsTheme.colors.textTertiary,
            modifier = Modifier
                .clip(RoundedCornerShape(LanvodexDsTheme.dimens.radiusSm))
                .clickable(onClick = onCreateNewAccount)
                .padding(LanvodexDsTheme.dimens.spacingSm)
                .testTag("phone_auth_create_new_instead"),
        )
    }
    // Leaves a bottom gap so the last link doesn't sit on the navigation bar inset.
    Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingMd))
}

// ── Account password ────────────────────────────────────────────────────────────

/** Password entry for a chosen account. */
@Composable
fun AccountPasswordScreen(
    account: MatchingAccount,
    password: String,
    onPasswordChange: (String) -> Unit,
    onForgotPassword: () -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    loading: Boolean = false,
) = AuthV2AccountScaffold(
    title = stringResource(R.string.phone_auth_existing_sign_in_title),
    onBack = onBack,
    onHelp = onHelp,
    modifier = modifier.testTag("phone_auth_account_password"),
) {
    // Passing a null onClick makes the card non-clickable and hides its chevron. A null
    // emailMasked hides the email line.
    AccountCard(displayName = account.displayName, username = account.username, emailMasked = null, onClick = null)
    // Password text is hoisted: the field shows password and reports edits through
    // onPasswordChange, and the caller must feed the new value back in.
    DsAuthTextField(
        value = password,
        onValueChange = onPasswordChange,
        label = stringResource(R.string.phone_auth_password_hint),
        isPassword = true,
        modifier = Modifier.testTag("phone_auth_account_password_field"),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
    )
    // CenterEnd pushes the forgot-password link to the trailing edge of a full-width row.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Text(
            text = stringResource(R.string.phone_auth_forgot_password),
            style = LanvodexDsTheme.type.labelM,
            color = LanvodexDsTheme.colors.buttonFlatPrimaryLabel,
            modifier = Modifier
                .clip(RoundedCornerShape(LanvodexDsTheme.dimens.radiusSm))
                .clickable(onClick = onForgotPassword)
                .padding(LanvodexDsTheme.dimens.spacingXs)
                .testTag("phone_auth_forgot"),
        )
    }
    // Enabled as soon as the password has any character. Whitespace counts, so a single space
    // enables Continue, unlike the blank check used for the identifier on the sign-in screen.
    AuthV2PrimaryButton(
        text = stringResource(R.string.phone_auth_continue),
        enabled = password.isNotEmpty(),
        onClick = onContinue,
        loading = loading,
        modifier = Modifier.testTag("phone_auth_account_password_continue"),
    )
    // Sits under the button and draws nothing when error is null.
    ErrorLine(error)
}

// ── Existing account sign-in + Facebook ─────────────────────────────────────────

/**
 * Sign-in for an existing Lanvodex account (identifier + password), with an optional
 * "Or" divider + "Continue with Facebook" button.
 */
@Composable
fun ExistingAccountSignInScreen(
    identifier: String,
    onIdentifierChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    onForgotPassword: () -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
    onFacebook: (() -> Unit)? = null,
    error: String? = null,
    loading: Boolean = false,
) = AuthV2AccountScaffold(
    title = stringResource(R.string.phone_auth_existing_sign_in_title),
    onBack = onBack,
    onHelp = onHelp,
    modifier = modifier.testTag("phone_auth_sign_in_existing"),
) {
    // The Email keyboard with a Next action suits an email-style identifier. The value is hoisted
    // the same way as the password.
    DsAuthTextField(
        value = identifier,
        onValueChange = onIdentifierChange,
        label = stringResource(R.string.phone_auth_identifier_hint),
        modifier = Modifier.testTag("phone_auth_identifier_field"),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
    )
    // Here forgot-password sits in the field's trailing slot, not on its own row, and has no clip,
    // so its ripple isn't rounded. It reuses the phone_auth_forgot tag, which tests can still tell
    // apart by the screen tag around it.
    DsAuthTextField(
        value = password,
        onValueChange = onPasswordChange,
        label = stringResource(R.string.phone_auth_password_hint),
        isPassword = true,
        modifier = Modifier.testTag("phone_auth_sign_in_password_field"),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        trailingIcon = {
            Text(
                text = stringResource(R.string.phone_auth_forgot),
                style = LanvodexDsTheme.type.labelM,
                color = LanvodexDsTheme.colors.buttonFlatPrimaryLabel,
                modifier = Modifier
                    .clickable(onClick = onForgotPassword)
                    .padding(LanvodexDsTheme.dimens.spacingXs)
                    .testTag("phone_auth_forgot"),
            )
        },
    )
    // Needs a non-blank identifier and a non-empty password. For example, identifier "  " with
    // password "x" keeps Continue disabled, while "a" with "x" enables it.
    AuthV2PrimaryButton(
        text = stringResource(R.string.phone_auth_continue),
        enabled = identifier.isNotBlank() && password.isNotEmpty(),
        onClick = onContinue,
        loading = loading,
        modifier = Modifier.testTag("phone_auth_sign_in_continue"),
    )
    // The divider and Facebook button appear only when a callback is supplied. The default null
    // hides both.
    if (onFacebook != null) {
        DsAuthOrDivider(text = stringResource(R.string.phone_auth_or))
        DsAuthFilledButton(
            label = stringResource(R.string.phone_auth_continue_with_facebook),
            onClick = onFacebook,
            containerColor = LanvodexDsTheme.colors.buttonGrayBg,
            contentColor = LanvodexDsTheme.colors.buttonGrayLabel,
            modifier = Modifier.testTag("phone_auth_sign_in_facebook"),
        )
    }
    // Placed last, so an error shows below the Facebook button when that button is present.
    ErrorLine(error)
}

// ── Connect + Replace existing account ──────────────────────────────────────────

/**
 * Connect / replace prompt linking the phone to an account, with a primary action and
 * an optional text-only skip. Shows the replace variant when [replacingLast4] is
 * non-null, the connect variant otherwise.
 */
@Composable
fun ConnectAccountScreen(
    displayName: String,
    username: String,
    phoneFormatted: String,
    replacingLast4: String?,
    onPrimary: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
    onSkip: (() -> Unit)? = null,
    error: String? = null,
    loading: Boolean = false,
) {
    // Only the nullness of replacingLast4 picks the variant, so an empty string still selects
    // replace.
    val isReplace = replacingLast4 != null
    // The same isReplace flag also picks the primary button label further down, so title, body and
    // button always agree on the variant.
    val title = if (isReplace) stringResource(R.string.phone_auth_replace_title)
    else stringResource(R.string.phone_auth_connect_title)
    // The replace text takes two format arguments, the replaced last digits and then the phone. The
    // connect text takes only the phone. orEmpty only keeps the argument a non-null String,
    // because replacingLast4 is already non-null in this branch.
    val body = if (isReplace) stringResource(R.string.phone_auth_replace_body, replacingLast4.orEmpty(), phoneFormatted)
    else stringResource(R.string.phone_auth_connect_body, phoneFormatted)
    // The back action is null, so the scaffold shows no back button on this screen. The help
    // action and the body subtitle are still shown.
    AuthV2AccountScaffold(
        title = title,
        onBack = null,
        onHelp = onHelp,
        modifier = modifier.testTag("phone_auth_connect"),
        subtitle = body,
    ) {
        // The phone card, the link glyph and the account card stack top to bottom to show the
        // phone being tied to that account.
        PhoneCard(phoneFormatted)
        LinkBetween()
        AccountCard(displayName = displayName, username = username, emailMasked = null, onClick = null)
        // Takes the leftover height so the primary button and the optional skip link settle at the
        // bottom.
        Spacer(Modifier.weight(1f))
        // Always enabled. While loading is true, the button itself decides how it blocks repeat
        // taps.
        AuthV2PrimaryButton(
            text = if (isReplace) stringResource(R.string.phone_auth_replace_button)
            else stringResource(R.string.phone_auth_connect_button),
            enabled = true,
            onClick = onPrimary,
            loading = loading,
            modifier = Modifier.testTag("phone_auth_connect_primary"),
        )
        // The error sits between the primary button and the skip link.
        ErrorLine(error)
        // The skip link is drawn only when onSkip is given, so without it the user's only exit is
        // the primary action or help.
        if (onSkip != null) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    text = stringResource(R.string.phone_auth_skip_for_now),
                    style = LanvodexDsTheme.type.labelL,
                    color = LanvodexDsTheme.colors.textPrimary,
                    modifier = Modifier
                        .clip(RoundedCornerShape(LanvodexDsTheme.dimens.radiusSm))
                        .clickable(onClick = onSkip)
                        .padding(LanvodexDsTheme.dimens.spacingSm)
                        .testTag("phone_auth_connect_skip"),
                )
            }
        }
        // Bottom gap, matching the chooser screen.
        Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingMd))
    }
}

// ── Connected success ───────────────────────────────────────────────────────────

/** Connected success state with a "Continue to Lanvodex" action. */
@Composable
fun ConnectedScreen(
    firstName: String,
    displayName: String,
    username: String,
    phoneFormatted: String,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) = AuthV2AccountScaffold(
    title = stringResource(R.string.phone_auth_connected_title, firstName),
    onBack = null,
    onHelp = null,
    modifier = modifier.testTag("phone_auth_connected"),
) {
    // Check mark in a circle.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // A circular badge sized by the 68 avatar dimension, filled with the inverse surface so
        // the check icon uses the inverse text color.
        Box(
            modifier = Modifier
                .size(LanvodexDsTheme.dimens.avatarSize68Width)
                .background(LanvodexDsTheme.colors.surfaceInverse, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative only, so it has no content description. The title carries the message.
            Icon(
                painter = painterResource(R.drawable.ds_ic_check),
                contentDescription = null,
                modifier = Modifier.size(LanvodexDsTheme.dimens.iconLg),
                tint = LanvodexDsTheme.colors.textInversePrimary,
            )
        }
    }
    // Shows the linked phone above the account card, without the link glyph used on the connect
    // screen.
    PhoneCard(phoneFormatted)
    // Passes a null email and a null click, so the card is read-only.
    AccountCard(displayName = displayName, username = username, emailMasked = null, onClick = null)
    // Pushes the Continue button to the bottom of the column.
    Spacer(Modifier.weight(1f))
    // Gets no loading argument, so the button's own default applies. The button is always enabled.
    AuthV2PrimaryButton(
        text = stringResource(R.string.phone_auth_continue_to_lanvodex),
        enabled = true,
        onClick = onContinue,
        modifier = Modifier.testTag("phone_auth_connected_continue"),
    )
    // Bottom gap, the same as on the other scaffold screens.
    Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingMd))
}

// ── "You're in!" interstitial ───────────────────────────────────────────────────

/** Full-screen "You're in!" frame; the host owns any delay and routing. */
@Composable
fun YoureInScreen(modifier: Modifier = Modifier) {
    // Skips the scaffold, so this screen has no header, title or back action. The caller's
    // modifier comes first in the chain, ahead of fillMaxSize.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LanvodexDsTheme.colors.surfacePrimary)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("phone_auth_youre_in"),
        contentAlignment = Alignment.Center,
    ) {
        // The only content is the centered display-size text.
        Text(
            text = stringResource(R.string.phone_auth_youre_in),
            style = LanvodexDsTheme.type.displayM,
            color = LanvodexDsTheme.colors.textPrimary,
            textAlign = TextAlign.Center,
        )
    }
}

// ── Shared scaffolding ──────────────────────────────────────────────────────────

/** v2 header + horizontally padded content column on the page background. */
@Composable
private fun AuthV2AccountScaffold(
    title: String,
    onBack: (() -> Unit)?,
    onHelp: (() -> Unit)?,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background is applied before the status and navigation bar padding, so the page color
    // fills behind the system bars while the content stays inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LanvodexDsTheme.colors.surfacePrimary)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header takes a non-null back callback, so a null onBack becomes a no-op and showBack
        // is false. The help slot is built only when onHelp is given, by wrapping it in
        // AuthV2HelpAction. Otherwise end is null.
        AuthV2Header(
            onBack = onBack ?: {},
            showBack = onBack != null,
            end = onHelp?.let { cb -> { AuthV2HelpAction(cb) } },
        )
        // fillMaxSize gives this column a bounded height, which the weighted Spacers in screen
        // content depend on. spacedBy puts spacingMd between every child, Spacers included.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = LanvodexDsTheme.dimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingMd),
            horizontalAlignment = Alignment.Start,
        ) {
            // Adds spacingLg on top of the column's own spacedBy gap before the title.
            Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingLg))
            Text(
                text = title,
                style = LanvodexDsTheme.type.titleM,
                color = LanvodexDsTheme.colors.textPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only null skips the subtitle. An empty string still adds an empty Text and one more
            // spacedBy gap.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = LanvodexDsTheme.type.bodyM,
                    color = LanvodexDsTheme.colors.textPrimary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Content runs with ColumnScope as its receiver, which is what lets screens call
            // Modifier.weight on their Spacers.
            content()
        }
    }
}

/** Account card body: avatar · name/username/email · optional chevron. */
@Composable
private fun AccountCard(
    displayName: String,
    username: String,
    emailMasked: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A blank display name falls back to the username. For example, "  " with username "asample"
    // shows "asample" and the avatar letter "A".
    val name = displayName.ifBlank { username }
    // clickable is chained in through then only when onClick is non-null. clip comes before
    // background and clickable, so the fill and the ripple both follow the rounded shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LanvodexDsTheme.dimens.radiusLg))
            .background(LanvodexDsTheme.colors.surfaceSecondary)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(LanvodexDsTheme.dimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets the same fallback name as the first text line.
        InitialsAvatar(name = name)
        // weight(1f) makes the text column take all width the avatar leaves, which pins the
        // chevron to the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                style = LanvodexDsTheme.type.labelL,
                color = LanvodexDsTheme.colors.textPrimary,
            )
            // The username is always shown with an @ prefix, even when it also fills in as the
            // name above.
            Text(
                text = "@$username",
                style = LanvodexDsTheme.type.bodyM,
                color = LanvodexDsTheme.colors.textPrimary,
            )
            // Null or blank masked emails are hidden, so the card keeps two lines instead of an
            // empty third one.
            if (!emailMasked.isNullOrBlank()) {
                Text(
                    text = emailMasked,
                    style = LanvodexDsTheme.type.bodyM,
                    color = LanvodexDsTheme.colors.textPrimary,
                )
            }
        }
        // The chevron appears only on clickable cards, so read-only cards look different.
        if (onClick != null) {
            Icon(
                painter = painterResource(R.drawable.ds_ic_chevron_right),
                contentDescription = null,
                tint = LanvodexDsTheme.colors.textPrimary,
                modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
            )
        }
    }
}

/** Initials avatar: up to two initials, "?" when there are none. */
@Composable
private fun InitialsAvatar(name: String) {
    // Takes the first letter of the first two words, uppercased. "Alex Sample" gives "AS" and
    // "mary ann lee" gives "MA". A blank name trims to "", split returns [""], and the filter
    // drops it so first() never runs on an empty string, which leaves "" and then "?".
    val initials = name.trim().split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.first().uppercaseChar().toString() }
        .ifEmpty { "?" }
    // Width, height and corner radius all come from the avatar-44 dimensions, so the avatar
    // follows the design-system sizes.
    Box(
        modifier = Modifier
            .size(
                width = LanvodexDsTheme.dimens.avatarSize44Width,
                height = LanvodexDsTheme.dimens.avatarSize44Height,
            )
            .background(
                LanvodexDsTheme.colors.surfaceInverse,
                RoundedCornerShape(LanvodexDsTheme.dimens.avatarSize44Radius),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Inverse text on the inverse surface keeps the initials readable in both themes.
        Text(
            text = initials,
            style = LanvodexDsTheme.type.labelL,
            color = LanvodexDsTheme.colors.textInversePrimary,
        )
    }
}

/** Link icon + vertical dividers between the two cards. */
@Composable
private fun LinkBetween() {
    // Centers a short line, the link icon and another short line, bridging the phone card above
    // and the account card below.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each divider gets its height from the modifier, and its color is textPrimary, not a
        // divider color.
        VerticalDivider(
            modifier = Modifier.height(LanvodexDsTheme.dimens.spacingMd),
            color = LanvodexDsTheme.colors.textPrimary,
        )
        // Decorative, with no content description.
        Icon(
            painter = painterResource(R.drawable.ds_ic_link),
            contentDescription = null,
            tint = LanvodexDsTheme.colors.textPrimary,
            modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
        )
        VerticalDivider(
            modifier = Modifier.height(LanvodexDsTheme.dimens.spacingMd),
            color = LanvodexDsTheme.colors.textPrimary,
        )
    }
}

/** Verified phone card. */
@Composable
private fun PhoneCard(phoneFormatted: String) {
    // Uses the same shape, fill and padding as AccountCard, so the two cards line up, but it has
    // no click handling.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LanvodexDsTheme.dimens.radiusLg))
            .background(LanvodexDsTheme.colors.surfaceSecondary)
            .padding(LanvodexDsTheme.dimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A contacts icon marks the phone row. It is decorative.
        Icon(
            painter = painterResource(R.drawable.ds_ic_contacts),
            contentDescription = null,
            tint = LanvodexDsTheme.colors.textPrimary,
            modifier = Modifier.size(LanvodexDsTheme.dimens.iconMd),
        )
        // The column has no weight, so it wraps its text next to the icon.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = phoneFormatted,
                style = LanvodexDsTheme.type.labelL,
                color = LanvodexDsTheme.colors.textPrimary,
            )
            // A fixed verified label in tertiary color under the formatted number.
            Text(
                text = stringResource(R.string.phone_auth_verified_phone_label),
                style = LanvodexDsTheme.type.bodyS,
                color = LanvodexDsTheme.colors.textTertiary,
            )
        }
    }
}

/** Auth-error line, announced through [authErrorAnnouncement]; nothing when [message] is null. */
@Composable
private fun ErrorLine(message: String?) {
    // Only null skips the line. An empty message still adds an empty Text and a spacedBy gap in
    // the column.
    if (message == null) return
    // Uses the semantic error color and full width, so the centered text lines up under the
    // buttons.
    Text(
        text = message,
        style = LanvodexDsTheme.type.bodyS,
        color = LanvodexDsTheme.colors.semanticError,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .authErrorAnnouncement()
            .fillMaxWidth(),
    )
}

// ── Previews ────────────────────────────────────────────────────────────────────

@Preview(name = "Choose account — light")
@Composable
private fun AccountChooserPreview() = LanvodexDsTheme(darkTheme = false) {
    // Uses the two sample accounts: the first card shows a masked email and the second hides it
    // because its email is null.
    AccountChooserScreen(
        accounts = previewAccounts,
        onPick = {}, onFindDifferentAccount = {}, onCreateNewAccount = {}, onBack = {}, onHelp = {},
    )
}

@Preview(name = "Account password — dark")
@Composable
private fun AccountPasswordPreview() = LanvodexDsTheme(darkTheme = true) {
    // The password "secret" is non-empty, so the preview shows Continue enabled.
    AccountPasswordScreen(
        account = previewAccounts[0], password = "secret",
        onPasswordChange = {}, onForgotPassword = {}, onContinue = {}, onBack = {}, onHelp = {},
    )
}

@Preview(name = "Existing sign-in — light")
@Composable
private fun ExistingSignInPreview() = LanvodexDsTheme(darkTheme = false) {
    // Supplying onFacebook makes the Or divider and the Facebook button appear. Both fields are
    // filled, so Continue is enabled.
    ExistingAccountSignInScreen(
        identifier = "alex@mail.example", onIdentifierChange = {}, password = "secret",
        onPasswordChange = {}, onForgotPassword = {}, onContinue = {}, onBack = {},
        onHelp = {}, onFacebook = {},
    )
}

@Preview(name = "Connect (CLAIMED) — light")
@Composable
private fun ConnectPreview() = LanvodexDsTheme(darkTheme = false) {
    // A null replacingLast4 selects the connect title, body and button. onSkip adds the skip link.
    ConnectAccountScreen(
        displayName = "Alex Sample", username = "asample", phoneFormatted = "+1 •••• ••1234",
        replacingLast4 = null, onPrimary = {}, onHelp = {}, onSkip = {},
    )
}

@Preview(name = "Replace — dark")
@Composable
private fun ReplacePreview() = LanvodexDsTheme(darkTheme = true) {
    // A non-null replacingLast4 selects the replace variant, and its value becomes the first
    // format argument of the replace body.
    ConnectAccountScreen(
        displayName = "Alex Sample", username = "asample", phoneFormatted = "+1 •••• ••1234",
        replacingLast4 = "Jordan", onPrimary = {}, onHelp = {}, onSkip = {},
    )
}

@Preview(name = "Connected — light")
@Composable
private fun ConnectedPreview() = LanvodexDsTheme(darkTheme = false) {
    // firstName fills the connected title's format argument, and the cards show the name and the
    // phone.
    ConnectedScreen(
        firstName = "Alex", displayName = "Alex Sample", username = "asample",
        phoneFormatted = "+1 •••• ••1234", onContinue = {},
    )
}

@Preview(name = "You're in — dark")
@Composable
private fun YoureInPreview() = LanvodexDsTheme(darkTheme = false) {
    // Renders the frame alone, with no surrounding host.
    YoureInScreen()
}
