/*
 * Renders the name-entry step of a sign-up flow as a stateless Compose screen. The caller owns the
 * first and last names, the error texts and the submitting flag, and gets edits and button presses
 * back through callbacks. The screen enables its continue button only when both names are
 * non-blank and no submission is in flight. Each name input can show its own inline error beneath
 * it. A centered legal sentence turns the two placeholders of a localized format string into
 * tappable Terms and Privacy URL links.
 */
package com.norvibex.lanvodex.login.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.norvibex.lanvodex.R
import com.lanvodex.designsystem.LanvodexDsTheme

/**
 * Blank means empty or whitespace only, and both names must pass. For example, ("Alex", "") and
 * ("Alex", "  ") both return false.
 */
internal fun isSignupV2FormValid(first: String, last: String): Boolean {
  return first.isNotBlank() && last.isNotBlank()
}

@Composable
internal fun SignupV2Screen(
  firstName: String,
  onFirstNameChange: (String) -> Unit,
  lastName: String,
  onLastNameChange: (String) -> Unit,
  onBack: () -> Unit,
  onCreateAccount: () -> Unit,
  modifier: Modifier = Modifier,
  errorMessage: String? = null,
  isSubmitting: Boolean = false,
  firstNameError: String? = null,
  lastNameError: String? = null,
) {
  // Valid names with isSubmitting true still give false, so the button stays disabled while a
  // request is in flight.
  val canContinue = isSignupV2FormValid(firstName, lastName) && !isSubmitting

  // The outer column applies the status and navigation bar insets, so the header and content stay
  // clear of system bars. The tag "signup_v2_name" identifies the whole screen in UI tests.
  Column(
    modifier =
      modifier
        .fillMaxSize()
        .background(LanvodexDsTheme.colors.surfacePrimary)
        .statusBarsPadding()
        .navigationBarsPadding()
        .testTag("signup_v2_name"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    AuthV2Header(showBack = true, onBack = onBack)
    // imePadding comes before verticalScroll, so the keyboard shrinks the scroll viewport and the
    // lower fields and button can be scrolled into view instead of sitting under it.
    Column(
      modifier =
        Modifier
          .fillMaxWidth()
          .imePadding()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = LanvodexDsTheme.dimens.spacingMd, vertical = 0.dp),
      verticalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingMd),
      horizontalAlignment = Alignment.Start,
    ) {
      Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingLg))
      Text(
        text = stringResource(R.string.phone_auth_name_title),
        modifier = Modifier.fillMaxWidth(),
        style = LanvodexDsTheme.type.titleM,
        color = LanvodexDsTheme.colors.textPrimary,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingSm))
      // Words capitalization capitalizes the first letter of each word, which suits personal
      // names. Only the last field uses Done, because it ends the form.
      SignupV2Field(
        value = firstName,
        onValueChange = onFirstNameChange,
        label = stringResource(R.string.phone_auth_first_name),
        error = firstNameError,
        keyboardOptions =
          KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Next,
          ),
        modifier = Modifier.testTag("signup_v2_first"),
      )
      SignupV2Field(
        value = lastName,
        onValueChange = onLastNameChange,
        label = stringResource(R.string.phone_auth_last_name),
        error = lastNameError,
        keyboardOptions =
          KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Done,
          ),
        modifier = Modifier.testTag("signup_v2_last"),
      )
      Spacer(Modifier.height(LanvodexDsTheme.dimens.spacingLg))
      AuthV2PrimaryButton(
        text = stringResource(R.string.phone_auth_continue),
        enabled = canContinue,
        onClick = onCreateAccount,
        loading = isSubmitting,
        modifier = Modifier.testTag("signup_v2_continue"),
      )
      // This form-level error sits below the button and is separate from the per-field errors
      // passed to each SignupV2Field.
      if (errorMessage != null) {
        Text(
          text = errorMessage,
          modifier = Modifier.authErrorAnnouncement().fillMaxWidth(),
          style = LanvodexDsTheme.type.bodyS,
          color = LanvodexDsTheme.colors.semanticError,
          textAlign = TextAlign.Center,
        )
      }
      SignupV2LegalText()
    }
  }
}

/**
 * The caller's modifier goes to the text field rather than to the wrapping column, so test tags
 * land on the input itself. The error line is indented by inputPaddingX.
 */
@Composable
private fun SignupV2Field(
  value: String,
  onValueChange: (String) -> Unit,
  label: String,
  error: String?,
  keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
  modifier: Modifier = Modifier,
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(LanvodexDsTheme.dimens.spacingXs),
    horizontalAlignment = Alignment.Start,
  ) {
    DsAuthTextField(
      value = value,
      onValueChange = onValueChange,
      label = label,
      modifier = modifier,
      keyboardOptions = keyboardOptions,
    )
    if (error != null) {
      Text(
        text = error,
        modifier =
          Modifier.authErrorAnnouncement()
            .padding(horizontal = LanvodexDsTheme.dimens.inputPaddingX, vertical = 0.dp),
        style = LanvodexDsTheme.type.bodyS,
        color = LanvodexDsTheme.colors.semanticError,
      )
    }
  }
}

/**
 * Legal sentence with Terms/Privacy rendered as `LinkAnnotation.Url` spans.
 */
@Composable
private fun SignupV2LegalText() {
  // Links are drawn bold in the primary text color, while the rest of the sentence uses the
  // secondary color set on the Text below.
  val linkStyle = TextLinkStyles(style = LanvodexDsTheme.colors.textPrimary.let { color ->
    SpanStyle(color = color, fontWeight = FontWeight.Bold)
  })
  val format = stringResource(R.string.phone_auth_legal_sentence)
  val termsLabel = stringResource(R.string.phone_auth_legal_terms)
  val privacyLabel = stringResource(R.string.phone_auth_legal_privacy)
  val termsUrl = stringResource(R.string.term_use_url)
  val privacyUrl = stringResource(R.string.privacy_policy_url)

  // Trace with format "Agree to %1$s and %2$s.": split gives ["Agree to ", " and ", "."] and
  // placeholders gives ["1","2"]. Index 0 appends its text and then the terms link, and index 1
  // appends " and " and then the privacy link. Index 2 appends ".", and getOrNull returns null
  // there, so no link is added. A reversed order in a translation still works, because the
  // captured digit picks the link, not its position.
  val annotated = buildAnnotatedString {
    // Split on the `%1$s` / `%2$s` placeholders; `1` inserts the terms link,
    // `2` the privacy link.
    val regex = Regex("%([12])\\\$s")
    val parts = regex.split(format)
    val placeholders = regex.findAll(format).map { it.groupValues[1] }.toList()
    parts.forEachIndexed { idx, segment ->
      append(segment)
      when (placeholders.getOrNull(idx)) {
        "1" -> {
          pushLink(LinkAnnotation.Url(termsUrl, linkStyle))
          // The finally block runs pop even if append throws, so the link span always closes and
          // pushes and pops stay balanced.
          try { append(termsLabel) } finally { pop() }
        }
        "2" -> {
          pushLink(LinkAnnotation.Url(privacyUrl, linkStyle))
          try { append(privacyLabel) } finally { pop() }
        }
      }
    }
  }
  Text(
    text = annotated,
    modifier = Modifier.fillMaxWidth(),
    style = LanvodexDsTheme.type.bodyS,
    color = LanvodexDsTheme.colors.textSecondary,
    textAlign = TextAlign.Center,
  )
}

@Preview
@Composable
private fun SignupV2PreviewLight() = SignupV2Preview(dark = false)

@Preview
@Composable
private fun SignupV2PreviewDark() = SignupV2Preview(dark = true)

@Preview
@Composable
private fun SignupV2PreviewErrors() = SignupV2Preview(dark = false, error = "Enter your last name.")

/**
 * Name state is held locally with rememberSaveable, so the preview fields stay editable. last
 * starts empty, which leaves the continue button disabled, and the error variant passes its
 * message only as lastNameError.
 */
@Composable
private fun SignupV2Preview(dark: Boolean, error: String? = null) {
  var first by rememberSaveable { mutableStateOf("Alex") }
  var last by rememberSaveable { mutableStateOf("") }
  LanvodexDsTheme(dark) {
    SignupV2Screen(
      firstName = first,
      onFirstNameChange = { first = it },
      lastName = last,
      onLastNameChange = { last = it },
      onBack = {},
      onCreateAccount = {},
      lastNameError = error,
    )
  }
}
