package com.norvibex.lanvodex;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.norvibex.lanvodex.System.LanvodexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanvodexPreferenceActivityTest {

    /** The debug host screen: a typed host saved with Save becomes lanvodex_host_name and the screen closes. */
    @Test
    public void saveStoresTheTypedHost() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        app.handleOnCreate();
        for (int i = 0; i < 400 && app.getPreferences() == null; i++) Thread.sleep(25);
        LanvodexPreferenceActivity screen = Robolectric.buildActivity(LanvodexPreferenceActivity.class,
                new Intent(app, LanvodexPreferenceActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText host = screen.findViewById(R.id.lpd_hostname_edit);
        host.setText("127.0.0.1");
        screen.findViewById(R.id.lpd_save_btn).performClick();
        assertEquals("127.0.0.1", app.getPreferences().read("lanvodex_host_name", ""));
        assertTrue(screen.isFinishing());

        LanvodexPreferenceActivity again = Robolectric.buildActivity(LanvodexPreferenceActivity.class,
                new Intent(app, LanvodexPreferenceActivity.class)).setup().get();
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.lpd_hostname_edit)).getText().toString());
        again.findViewById(R.id.lpd_stage_btn).performClick();
        assertEquals(((EditText) again.findViewById(R.id.lpd_hostname_edit)).getText().toString(),
                app.getPreferences().read("lanvodex_host_name", ""));
    }
}
