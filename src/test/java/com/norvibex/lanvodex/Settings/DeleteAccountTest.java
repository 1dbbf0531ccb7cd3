package com.norvibex.lanvodex.Settings;

import android.content.Intent;

import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Settings → Account → Delete account: the server deletes the account and the app signs out. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void deleteAccount_serverDeletesIt_appSignsOutAndRestarts() throws Exception {
        LanvodexApplication app = StartHelp.start();
        StartHelp.signUp("dora@example.com", "Dora Delete", "Secret-123");
        assertTrue(SessionManager.getInstance().hasLoginCredentials());
        while (StartHelp.nextStarted(300) != null) { }
        // As on the main screen: the app has the user's own profile before Settings is opened.
        assertTrue(StartHelp.waitFor(() -> com.norvibex.lanvodex.contacts.ProfilesController.getInstance().getMyProfile() != null, 15000));

        AccountSettings account = StartHelp.launch(AccountSettings.class, new Intent(app, AccountSettings.class));
        StartHelp.waitFor(() -> false, 100);
        StartHelp.tap(account, "Delete account");
        Intent confirm = StartHelp.nextStarted(3000);
        assertEquals(DeleteUserAccountSetting.class.getName(), confirm.getComponent().getClassName());

        DeleteUserAccountSetting delete = StartHelp.launch(DeleteUserAccountSetting.class, confirm);
        delete.findViewById(R.id.confirm_account_deletion_button).performClick();
        assertTrue("the server did not delete the account", StartHelp.waitFor(() -> StubServer.lastLog(" deleted") != null, 15000));
        assertTrue("still signed in", StartHelp.waitFor(() -> !SessionManager.getInstance().hasLoginCredentials(), 15000));
        Intent restart = StartHelp.nextStarted(10000);
        assertNotNull(restart);
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
    }
}
