package com.norvibex.lanvodex.Settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Settings home: a click on each row opens its screen, and each screen comes up from that intent. */
    @Test
    public void eachRowOpensItsScreen() throws Exception {
        SettingsTestSession s = SettingsTestSession.signIn();
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class,
                new Intent(s.app, Settings.class)).setup();
        Settings settings = controller.get();
        SettingsTestSession.idle(10);
        RecyclerView list = settings.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);

        Map<String, String> opened = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String label = row.findViewById(R.id.text) instanceof TextView
                    ? ((TextView) row.findViewById(R.id.text)).getText().toString() : "row" + i;
            row.performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertNotNull("row " + label + " opened nothing", next);
            opened.put(label, next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(cls, next).setup().get();
            SettingsTestSession.idle(5);
            assertFalse(label + " closed itself", screen.isFinishing());
        }
        System.out.println("SETTINGS ROWS " + opened);
        String pkg = "com.norvibex.lanvodex.Settings.";
        assertEquals(pkg + "NotificationSettingsActivity", opened.get(s.app.getString(R.string.notifications_settings)));
        assertEquals(pkg + "AudioSettings", opened.get(s.app.getString(R.string.audio_settings)));
        assertEquals(pkg + "AccountSettings", opened.get(s.app.getString(R.string.account_settings)));
        assertEquals(pkg + "PreferencesActivity", opened.get(s.app.getString(R.string.preferences)));
        assertEquals(pkg + "Info", opened.get(s.app.getString(R.string.info)));
        assertEquals(pkg + "FeedbackActivity", opened.get(s.app.getString(R.string.help_and_feedback)));
    }
}
