package com.norvibex.lanvodex.Settings;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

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

    /** Account > Log out, confirmed: the credentials are wiped and the app restarts at the splash screen. */
    @Test
    public void logOutWipesCredentialsAndRestarts() throws Exception {
        SettingsTestSession s = SettingsTestSession.signIn();
        assertTrue(SessionManager.getInstance().hasLoginCredentials());
        AccountSettings account = Robolectric.buildActivity(AccountSettings.class,
                new Intent(s.app, AccountSettings.class)).setup().get();
        SettingsTestSession.idle(5);
        account.findViewById(R.id.st_switchUserRelativeLayout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.app.getString(R.string.logout), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] restart = new Intent[1];
        SettingsTestSession.waitFor(() -> (restart[0] = shadowOf(s.app).getNextStartedActivity()) != null, 15000);
        assertEquals(Splash.class.getName(), restart[0].getComponent().getClassName());
        assertTrue(restart[0].getBooleanExtra("skipSplash", false));
        assertFalse(SessionManager.getInstance().hasLoginCredentials());
        assertTrue(account.isFinishing());
    }
}
