/*
 * Shows the start screen where a user picks sign-up or sign-in, and each choice starts the
 * phone-auth activity in the matching mode. The apply-session flag is written into the Intent by
 * the companion's builder, read back lazily here, and forwarded unchanged to phone auth. Back
 * presses from the system or the in-screen button only set a saveable flag, and that flag shows
 * the exit dialog. The dialog then either clears the flag or closes the task's activities. Help
 * opens a URL and falls back to a toast when nothing can view it.
 */
package com.norvibex.lanvodex.login.v2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.login.ui.AuthChooserScreen
import com.norvibex.lanvodex.phoneauth.PhoneAuthActivity
import com.norvibex.lanvodex.phoneauth.PhoneAuthMode
import com.lanvodex.designsystem.LanvodexDsTheme

// Start Screen: a single Compose surface backed by [AuthChooserScreen].
//
// Sign-Up launches [PhoneAuthActivity] in SIGNUP mode, Sign-In in LOGIN
// mode. Back-press (system or in-screen) asks for confirmation before
// exiting the app. Help opens [R.string.help_url] in a browser.
class AuthEntryActivity : LanvodexActivity() {

    /**
     * Read lazily on first use, after the activity has its Intent; a null Intent and a missing
     * extra both give true.
     */
    private val applySession: Boolean by lazy {
        intent?.getBooleanExtra(EXTRA_APPLY_SESSION, true) ?: true
    }

    /**
     * Returns false so the inherited base activity leaves the action bar out of its theme.
     */
    override fun shouldIncludeActionBarInTheme(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Read once per onCreate and captured by the composition, so a theme change shows only
        // after the activity is recreated.
        val darkTheme = ThemeUtils.isDarkThemeSelected()
        setContent {
            LanvodexDsTheme(darkTheme = darkTheme) {
                // rememberSaveable keeps the dialog open across configuration changes such as
                // rotation.
                var showExitDialog by rememberSaveable { mutableStateOf(false) }
                // Intercepts system back while composed, so back never finishes this activity
                // directly. While the dialog is up, back goes to its onDismissRequest instead.
                BackHandler { showExitDialog = true }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(LanvodexDsTheme.colors.surfacePrimary),
                    contentAlignment = Alignment.TopStart,
                ) {
                    AuthChooserScreen(
                        onBack = { showExitDialog = true },
                        onHelp = ::openHelp,
                        onNewToLanvodex = { launchPhoneAuth(PhoneAuthMode.SIGNUP) },
                        onFindMyAccount = { launchPhoneAuth(PhoneAuthMode.LOGIN) },
                    )
                }
                if (showExitDialog) {
                    // Dismissing through the button, back or an outside tap only hides the dialog,
                    // while confirming closes the app.
                    ExitDialog(onDismiss = { showExitDialog = false }, onConfirm = ::exitApp)
                }
            }
        }
    }

    @Composable
    private fun ExitDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
        AlertDialog(
            onDismissRequest = onDismiss,
            modifier = Modifier.testTag(TAG_EXIT_DIALOG),
            title = { Text(stringResource(R.string.exit_app_dialog_title)) },
            text = { Text(stringResource(R.string.exit_app_dialog_body)) },
            confirmButton = {
                TextButton(onClick = onConfirm) { Text(stringResource(R.string.exit_app_dialog_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.exit_app_dialog_dismiss)) }
            },
        )
    }

    /**
     * This activity is not finished here, so leaving phone auth returns to this chooser. A
     * repeated tap starts another instance on top.
     */
    private fun launchPhoneAuth(mode: PhoneAuthMode) {
        startActivity(
            PhoneAuthActivity.intent(
                context = this,
                mode = mode,
                apply = applySession,
                from = FROM_AUTH_ENTRY,
            ),
        )
    }

    private fun openHelp() {
        // Only ActivityNotFoundException is handled; any other failure from startActivity
        // propagates.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))))
        } catch (e: ActivityNotFoundException) {
            // No browser available: show the help URL instead.
            Toast.makeText(
                this,
                getString(R.string.phone_auth_help_no_browser, getString(R.string.help_url)),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    private fun exitApp() {
        // Finishes this activity and those below it in the current task that share its affinity.
        finishAffinity()
    }

    companion object {
        private val logger = RVLog("AuthEntryActivity")

        /** Value passed as the `from` argument when launching [PhoneAuthActivity]. */
        const val FROM_AUTH_ENTRY: String = "auth_entry"

        /**
         * Intent extra telling whether a successful phone auth started from
         * this screen applies the session; defaults to true.
         */
        const val EXTRA_APPLY_SESSION: String = "auth_entry_apply_session"

        /** Test-tag for the exit-confirmation AlertDialog (Start Screen). */
        const val TAG_EXIT_DIALOG: String = "auth_entry_exit_dialog"

        /**
         * Builds the Intent starting AuthEntryActivity. The Intent does not
         * set FLAG_ACTIVITY_CLEAR_TASK — caller owns the task-stack strategy.
         */
        @JvmStatic
        fun intent(context: Context, applySession: Boolean = true): Intent =
            Intent(context, AuthEntryActivity::class.java)
                .putExtra(EXTRA_APPLY_SESSION, applySession)
    }
}
