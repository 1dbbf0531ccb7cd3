package com.norvibex.lanvodex.Settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.login.NewUserSignup;
import com.norvibex.lanvodex.stubserver.StubServer;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountLogoutTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Account > Log out, confirmed: the credentials are wiped and the app restarts at the splash screen; logging in
     * again in the same run starts a new session.
     */
    @Test
    public void logOutWipesCredentialsAndRestarts_thenLogInAgain() throws Exception {
        LanvodexApplication app = StartHelp.start();
        String email = "logout-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        StartHelp.signUp(email, "Lou Gout", "Secret-123");
        assertTrue(SessionManager.getInstance().hasLoginCredentials());
        while (StartHelp.nextStarted(300) != null) { }
        // By the time the user opens Account, the app has its own profile: an email account.
        SettingsTestSession.waitFor(() -> ProfilesController.getInstance().getMyProfile() != null, 15000);
        AccountSettings account = Robolectric.buildActivity(AccountSettings.class,
                new Intent(app, AccountSettings.class)).setup().get();
        SettingsTestSession.idle(5);
        assertEquals(app.getString(R.string.logged_in_as) + SessionManager.getInstance().getUserId(),
                ((TextView) account.findViewById(R.id.st_loggedInAs)).getText().toString());
        StartHelp.tap(account, "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.logout), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] restart = new Intent[1];
        SettingsTestSession.waitFor(() -> (restart[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        assertEquals(Splash.class.getName(), restart[0].getComponent().getClassName());
        assertTrue(restart[0].getBooleanExtra("skipSplash", false));
        assertFalse(SessionManager.getInstance().hasLoginCredentials());
        assertTrue(account.isFinishing());

        // The log-out's clean-up goes on on the app's background thread after the restart (its last job sets the
        // singletons up again); a user takes longer than that before the next step.
        app.submitGeneralBackgroundJob(() -> { }).get();
        app.submitGeneralBackgroundJob(() -> { }).get();
        // The settings kept between log-out and log-in (Preferences.preserveBetweenLogoutLogin) still point the app
        // at the stand-in.
        assertEquals("127.0.0.1", app.getPreferences().read("lanvodex_host_name", ""));
        assertEquals(String.valueOf(StubServer.start().port()), app.getPreferences().read("lanvodex_port", ""));
        StartHelp.launch(Splash.class, restart[0]);
        assertEquals(NewUserSignup.class.getName(), StartHelp.nextStarted(10000).getComponent().getClassName());
        StartHelp.logIn(email, "Secret-123");
        assertTrue("log-in after log-out did not start a session", SessionManager.getInstance().hasLoginCredentials()
                && SessionManager.getInstance().getSessionKey() != null);
    }
}
