package com.norvibex.lanvodex.Preferences;

import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A setting written through the app's preferences cache survives a restart (a new cache over the same database). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesCacheTest {

    @Test
    public void writtenValue_isReadBackAfterRestart() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        app.handleOnCreate();
        assertTrue(StartHelp.waitFor(() -> app.getPreferences() != null, 20000));
        CountDownLatch stored = new CountDownLatch(2);
        Batcher.DBCompletion done = new Batcher.DBCompletion() {
            @Override public void run(long iRowId, int iExecutedOperation) { stored.countDown(); }
            @Override public void exception(long iRowId, String oException) { }
        };
        app.getPreferences().write("lanvodex_host_name", "chat.example.net", done);
        app.getPreferences().writeBoolean("welcome_page_shown", true, done);
        assertTrue("the database write did not complete", stored.await(10, TimeUnit.SECONDS));

        PreferencesCache restarted = new PreferencesCache(new PreferencesManager(RVDB.getInstance()));
        restarted.readAll();
        assertEquals("chat.example.net", restarted.read("lanvodex_host_name", "default"));
        assertTrue(restarted.readBoolean("welcome_page_shown", false));
    }
}
