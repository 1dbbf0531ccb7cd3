package com.norvibex.lanvodex.billing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.FeedbackActivity;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.norvibex.lanvodex.transcription.TranscribeTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The age gate in the main screen: Age Signals (scripted through the manager's test seam, as the QA screens
 * script it) answers that the guardian denied approval, and the main screen tells the user, offering support.
 */
@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void deniedApprovalShowsNoticeWhoseSupportButtonOpensFeedback() throws Exception {
        AgeVerificationManager.clearForLogout();
        Backend.http2On();
        Backend b = new Backend();
        b.signup("ann@example.com", "secret-a");
        b.signIn("ann@example.com", "secret-a");
        for (java.lang.reflect.Method m : AgeVerificationManager.class.getDeclaredMethods()) {
            if (m.getName().startsWith("setTestAgeSignalsManagerOverride")) {
                m.invoke(AgeVerificationManager.INSTANCE,
                        AgeSignalsTestScenarios.INSTANCE.manager(AgeSignalsTestScenarios.Scenario.APPROVAL_DENIED));
            }
        }

        // The user granted the app's permissions earlier (onboarding), so no permission dialog holds the gate back.
        shadowOf(b.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_SMS, android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.ANSWER_PHONE_CALLS, android.Manifest.permission.MANAGE_OWN_CALLS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String title = main.getString(R.string.age_verification_supervised_approval_denied_title);
        Backend.waitFor(() -> {
            idle(1);
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && title.contentEquals(shadowTitle((AlertDialog) d));
        }, 20_000);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
    }

    private static CharSequence shadowTitle(AlertDialog d) {
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? "" : t.getText();
    }
}
