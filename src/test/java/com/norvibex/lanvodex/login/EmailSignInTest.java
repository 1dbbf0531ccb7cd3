package com.norvibex.lanvodex.login;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Email sign-up, log-in, password reset and change against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {

    // The stand-in keeps running between the tests of this class (one JVM): work the app left running from an
    // earlier test then reaches a live server instead of waiting on a closed port.

    /** The app starts again with nobody signed in (as on another device). */
    private static LanvodexApplication signedOutStart() throws Exception {
        LanvodexApplication app = StartHelp.start();
        assertFalse(SessionManager.getInstance().hasLoginCredentials());
        while (StartHelp.nextStarted(300) != null) { }
        return app;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void signUpWithEmail_thenLogInAgain_opensTheChatList() throws Exception {
        LanvodexApplication app = StartHelp.start();
        StartHelp.signUp("ann@example.com", "Ann Example", "Secret-123");
        assertTrue("sign-up did not start a session", SessionManager.getInstance().hasLoginCredentials());
        signedOutStart();

        StartHelp.logIn("ann@example.com", "Secret-123");
        assertTrue("log-in did not start a session", SessionManager.getInstance().hasLoginCredentials());
        // The chat list with the onboarding on top (the newest start comes first here).
        assertEquals(OnBoardActivity.class.getName(), StartHelp.nextStarted(5000).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), StartHelp.nextStarted(2000).getComponent().getClassName());
    }

    @Test
    public void malformedEmail_isRefusedBeforeAnythingIsSent() throws Exception {
        StartHelp.start();
        LoginLanding login = StartHelp.launch(LoginLanding.class, new Intent(RuntimeEnvironment.getApplication(), LoginLanding.class));
        EditText email = StartHelp.emailField(login, R.id.ll_email);
        email.setText("ann@@example");
        ((EditText) StartHelp.byWord(login, "Password")).setText("Secret-123");
        StartHelp.tap(login, "Sign in");
        StartHelp.waitFor(() -> false, 500);
        assertNotNull(email.getError());
        assertTrue("the log-in button was not left for another try", login.findViewById(R.id.ll_login_button).isEnabled());
        assertNull("a connecting dialog opened", login.getSupportFragmentManager().findFragmentByTag(LoginLanding.LoginLandingDialogFragment.TAG_DIALOG));
    }

    /** "kowalpass" has no upper case letter, digit or symbol: the sign-up says that rule and sends nothing. */
    @Test
    public void signUp_passwordBreakingTheRule_saysTheRule() throws Exception {
        StartHelp.start();
        LanvodexSignup signup = StartHelp.launch(LanvodexSignup.class, new Intent(RuntimeEnvironment.getApplication(), LanvodexSignup.class));
        StartHelp.emailField(signup, R.id.vs_emailFieldLayout).setText("kowal@example.com");
        ((EditText) StartHelp.byWord(signup, "Full name")).setText("Jan Kowal");
        ((EditText) StartHelp.byWord(signup, "Password (at least 8 characters)")).setText("kowalpass");
        StartHelp.tap(signup, "Sign up");
        assertTrue(dialogText(), StartHelp.waitFor(() -> dialogText().equals(
                "A password needs 8 to 32 characters, with upper and lower case letters, a digit and a symbol."), 10000));
        assertEquals(0, StubServer.start().requests("2/cs/signup"));
    }

    /**
     * Forgot password: the mailed temporary password logs in and asks for a new one, which then logs in; after a
     * restart only the new password does.
     */
    @Test
    public void resetPassword_temporaryPasswordAsksForANewOne_thenTheNewPasswordLogsIn() throws Exception {
        LanvodexApplication app = StartHelp.start();
        StartHelp.signUp("cid@example.com", "Cid Example", "Secret-123");
        app = signedOutStart();

        // The log-in screen opens with no address; the user asks for a reset and types it there.
        LoginLanding login = StartHelp.launch(LoginLanding.class, new Intent(app, LoginLanding.class));
        login.findViewById(R.id.ll_forgot_password).performClick();
        PasswordReset reset = StartHelp.launch(PasswordReset.class, StartHelp.nextStarted(2000));
        assertNotNull(StartHelp.byWord(reset, "Enter your email to reset your password."));
        ((TextView) reset.findViewById(R.id.pr_email)).setText("cid@example.com");
        reset.findViewById(R.id.pr_reset_button).performClick();
        assertTrue("the reset was not confirmed", StartHelp.waitFor(reset::isFinishing, 15000));
        assertEquals("A temporary password was sent to cid@example.com", ShadowToast.getTextOfLatestToast());
        String mail = StubServer.lastLog("mail to cid@example.com: your temporary password is ");
        assertNotNull("no reset mail", mail);
        String temporary = mail.substring(mail.lastIndexOf(' ') + 1);

        StartHelp.emailField(login, R.id.ll_email).setText("cid@example.com");
        ((EditText) login.findViewById(R.id.ll_password)).setText(temporary);
        login.findViewById(R.id.ll_login_button).performClick();
        Intent changeIntent = StartHelp.nextStarted(20000);
        assertNotNull("the temporary password did not log in", changeIntent);
        assertEquals(PasswordChange.class.getName(), changeIntent.getComponent().getClassName());

        PasswordChange change = Robolectric.buildActivity(PasswordChange.class, changeIntent).setup().get();
        ((EditText) StartHelp.byWord(change, "New password")).setText("Bet-45");
        StartHelp.tap(change, "Change password");
        assertEquals("The new password must be at least 7 characters long.", dialogText());
        ((EditText) change.findViewById(R.id.pc_password_change_edit)).setText("Better-456");
        StartHelp.tap(change, "Change password");
        assertTrue("the change was not confirmed", StartHelp.waitFor(change::isFinishing, 15000));
        assertEquals(3, shadowOf(change).getResultCode());

        // Back on the log-in screen, which logs in again with the new password: the chat list with the onboarding on top.
        shadowOf(login).receiveResult(changeIntent, 3, null);
        Intent next = StartHelp.nextStarted(20000);
        assertNotNull("the log-in with the new password did not finish", next);
        assertEquals(OnBoardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), StartHelp.nextStarted(2000).getComponent().getClassName());
        assertNull("a join was refused", StubServer.lastLog("join_lanvodex refused for cid@example.com"));
        assertEquals("cid@example.com", app.getPreferences().read("user_email", ""));
        assertEquals(com.norvibex.lanvodex.Utils.Utils.getDigest("Better-456", "SHA512"),
                app.getPreferences().read("user_password", ""));

        // After a restart the old and the temporary password are refused, the new one logs in.
        app = signedOutStart();
        login = StartHelp.launch(LoginLanding.class, new Intent(app, LoginLanding.class));
        StartHelp.emailField(login, R.id.ll_email).setText("cid@example.com");
        for (String refused : new String[] {"Secret-123", temporary}) {
            ((EditText) login.findViewById(R.id.ll_password)).setText(refused);
            login.findViewById(R.id.ll_login_button).performClick();
            assertTrue(refused + " was not refused", StartHelp.waitFor(
                    () -> dialogText().equals("The email or password you entered is incorrect."), 15000));
            ShadowDialog.getLatestDialog().dismiss();
        }
        ((EditText) login.findViewById(R.id.ll_password)).setText("Better-456");
        login.findViewById(R.id.ll_login_button).performClick();
        next = StartHelp.nextStarted(20000);
        assertNotNull("the new password did not log in after a restart", next);
        assertEquals(OnBoardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void resetPassword_unknownOrMalformedEmailShowsTheError() throws Exception {
        LanvodexApplication app = StartHelp.start();
        PasswordReset bad = StartHelp.launch(PasswordReset.class, new Intent(app, PasswordReset.class).putExtra("email", "not-an-email"));
        bad.findViewById(R.id.pr_reset_button).performClick();
        StartHelp.waitFor(() -> false, 300);
        assertNotNull(bad.getSupportFragmentManager().findFragmentByTag("NormalUserEmailInvalidErrorDialog"));

        PasswordReset unknown = StartHelp.launch(PasswordReset.class, new Intent(app, PasswordReset.class).putExtra("email", "nobody@example.com"));
        unknown.findViewById(R.id.pr_reset_button).performClick();
        assertTrue("no account was not shown", StartHelp.waitFor(() -> dialogText().equals(app.getString(R.string.email_not_found)), 15000));
        assertFalse(unknown.isFinishing());
        assertTrue(unknown.findViewById(R.id.pr_reset_button).isEnabled());
    }
}
