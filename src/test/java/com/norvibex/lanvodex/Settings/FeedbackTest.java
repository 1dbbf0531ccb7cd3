package com.norvibex.lanvodex.Settings;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Help and feedback: a typed comment is sent as an e-mail to the feedback address with the logs attached. */
    @Test
    public void submitMailsCommentWithLogs() throws Exception {
        SettingsTestSession s = SettingsTestSession.signIn();
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(s.app, FeedbackActivity.class)).setup().get();
        SettingsTestSession.idle(5);
        ((EditText) screen.findViewById(R.id.feedback_comments)).setText("the talk button sticks");
        screen.findViewById(R.id.feedback_submit).performClick();

        Intent[] chooser = new Intent[1];
        SettingsTestSession.waitFor(() -> (chooser[0] = shadowOf(screen).getNextStartedActivity()) != null, 15000);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].contains("@"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("the talk button sticks"));
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertNotNull(logs);
        assertFalse(logs.isEmpty());
    }
}
