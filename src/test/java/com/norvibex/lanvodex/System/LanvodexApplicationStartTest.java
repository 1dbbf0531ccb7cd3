package com.norvibex.lanvodex.System;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Preferences.PreferencesManager;
import com.norvibex.lanvodex.StartHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Application's start-up, as Splash and every app activity start it. */
@RunWith(RobolectricTestRunner.class)
public class LanvodexApplicationStartTest {

    @Test
    public void handleOnCreate_runsTheWholeStartUp() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        app.handleOnCreate();
        assertTrue(StartHelp.waitFor(() -> app.getPreferences() != null, 20000));
        // The last step of the start-up registers the purchases observer on the main thread.
        assertTrue("the start-up did not run to its end",
                StartHelp.waitFor(() -> app.getBillingClientLifecycle().purchases.hasObservers(), 20000));

        PreferencesCache prefs = app.getPreferences();
        assertEquals(LanvodexApplication.APP_VERSION_STRING, prefs.read("current_version", ""));
        assertNotNull(app.getFeatureManager());
        assertNotNull(app.getAssetsManager());
        assertNotNull(app.getGeocoder());
        assertNotNull("the session manager was not given its host", SessionManager.getInstance().getHostname());
    }

    @Test
    public void handleOnCreate_keepsTheToneChosenAfterAnEarlierStart() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        // An earlier start registered the default tone, and the user then chose another one.
        app.getSharedPreferences(LanvodexApplication.LANVODEX_SHARED_PREFS, 0).edit()
                .putBoolean(LanvodexApplication.DEFAULT_LANVODEX_NOTIFICATION_TONE, true).commit();
        String chosen = "content://media/internal/audio/media/7";
        new PreferencesManager(RVDB.getInstance()).writeSync("notif_ringtone", chosen);

        app.handleOnCreate();
        assertTrue(StartHelp.waitFor(() -> app.getBillingClientLifecycle().purchases.hasObservers(), 20000));
        app.submitGeneralBackgroundJob(() -> { }).get();
        assertEquals(chosen, app.getPreferences().read("notif_ringtone", ""));
    }
}
