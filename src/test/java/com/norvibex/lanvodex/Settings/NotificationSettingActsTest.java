package com.norvibex.lanvodex.Settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications > Off: the choice is kept, and the next message from Bob is stored but posts no notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActsTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void turningNotificationsOffSilencesTheNextMessage() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signup("bob@example.com", "secret-b");
        b.signIn("ann@example.com", "secret-a");

        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class,
                new Intent(b.app, NotificationSettingsActivity.class)).setup().get();
        screen.findViewById(R.id.st_notificationsRelativeLayout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(null, NotificationsDialogAdapter.NO_NOTIFICATIONS, NotificationsDialogAdapter.NO_NOTIFICATIONS);
        Backend.waitFor(() -> !b.app.getPreferences().readBoolean("notif_enabled", true), 10_000);

        String bob = b.join("bob@example.com", "secret-b");
        b.startThread(bob, "thread-ab", ann);
        String id = b.postText(bob, "thread-ab", "are you there");
        Backend.waitFor(() -> stored(id), 20_000);
        long until = System.currentTimeMillis() + 3_000;
        NotificationManager nm = (NotificationManager) b.app.getSystemService(Context.NOTIFICATION_SERVICE);
        while (System.currentTimeMillis() < until) {
            assertFalse("notified although notifications are off", shows(nm, "are you there"));
            Backend.waitFor(() -> true, 0);
            Thread.sleep(100);
        }
        assertTrue(stored(id));
    }

    private static boolean shows(NotificationManager nm, String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String s = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.tickerText;
            if (s.contains(text)) return true;
        }
        return false;
    }

    private static boolean stored(String messageId) {
        try (Cursor c = RVDB.getInstance().query("SELECT message_id FROM messages WHERE message_id = ?", new String[] {messageId})) {
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
