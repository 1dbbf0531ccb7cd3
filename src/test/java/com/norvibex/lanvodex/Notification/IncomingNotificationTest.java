package com.norvibex.lanvodex.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Two accounts: Bob posts to Ann while her chat is not open; Ann's device shows a notification, and clearing by its id removes it. HTTP/2 transport on. */
@RunWith(RobolectricTestRunner.class)
public class IncomingNotificationTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void messageFromAnotherUserPostsANotificationWithSenderAndText() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String bob = b.bob;
        String id = b.postText(bob, "thread-ab", "hello ann");

        NotificationManager nm = (NotificationManager) b.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Backend.waitFor(() -> shows(shadowOf(nm).getAllNotifications(), "hello ann", "bob"), 20_000);

        // Clearing by the shown message's id (as the widget does once it is read) removes it.
        LocalNotificationManager.getInstance().clear(id);
        assertFalse(shows(shadowOf(nm).getAllNotifications(), "hello ann", "bob"));
    }

    private static boolean shows(List<Notification> all, String text, String sender) {
        for (Notification n : all) {
            String s = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)) + " "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.tickerText;
            if (s.contains(text) && s.contains(sender)) return true;
        }
        return false;
    }
}
