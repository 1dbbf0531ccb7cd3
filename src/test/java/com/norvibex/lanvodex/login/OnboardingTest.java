package com.norvibex.lanvodex.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import android.app.AlertDialog;

import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The onboarding after a first log-in asks for its permissions, one at a time, and ends on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void onboarding_userAllowsEachPermission_endsOnTheMainScreen() throws Exception {
        LanvodexApplication app = StartHelp.start();
        StartHelp.signUp("olga@example.com", "Olga Onboard", "Secret-123");
        StartHelp.start();
        while (StartHelp.nextStarted(300) != null) { }
        StartHelp.logIn("olga@example.com", "Secret-123");
        Intent onboardIntent = StartHelp.nextStarted(5000);
        Intent mainIntent = StartHelp.nextStarted(2000);
        assertEquals(OnBoardActivity.class.getName(), onboardIntent.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        OnBoardActivity onboard = Robolectric.buildActivity(OnBoardActivity.class, onboardIntent).setup().get();
        onboard.findViewById(R.id.next).performClick();
        Object handled = null;
        Dialog answered = null;
        StringBuilder steps = new StringBuilder();
        for (int step = 0; step < 12 && !onboard.isFinishing(); step++) {
            StartHelp.waitFor(() -> false, 200);
            ShadowActivity.PermissionsRequest request = shadowOf(onboard).getLastRequestedPermission();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (request != null && request != handled) {
                // The system's permission dialog: the user allows.
                handled = request;
                steps.append(" allow ").append(request.requestCode);
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // As the system delivers the answer: the activity may ask again afterwards.
                org.robolectric.util.ReflectionHelpers.setField(onboard, "mHasCurrentPermissionsRequest", false);
                onboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            } else if (dialog != null && dialog != answered && dialog.isShowing()) {
                // The app's explanation before each request: OK.
                answered = dialog;
                steps.append(" ok ").append(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        assertTrue("the onboarding did not end:" + steps, onboard.isFinishing());
        assertFalse(main.isFinishing());
        assertTrue(steps.toString(), app.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        assertTrue(steps.toString(), app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }
}
