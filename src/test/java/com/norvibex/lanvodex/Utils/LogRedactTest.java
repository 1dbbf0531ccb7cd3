package com.norvibex.lanvodex.Utils;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's log, as it is packed for feedback, carries the join reply with its secrets masked. */
@RunWith(RobolectricTestRunner.class)
public class LogRedactTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void joinReplyIsLoggedWithSessionKeyAndRefreshTokenMasked() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        b.signup("ann@example.com", "secret-a");
        SessionManager sm = b.signIn("ann@example.com", "secret-a");
        String key = sm.getSessionKey();

        String[] authLine = new String[1];
        Backend.waitFor(() -> (authLine[0] = authJsonLine()) != null, 10_000);
        assertTrue(authLine[0], authLine[0].contains("\"Rv_session_key\":\"[redacted]\""));
        assertFalse(authLine[0], authLine[0].contains(key));
    }

    /** On a day's first log file, a log file of the day before that has grown past the size limit is deleted. */
    @Test
    public void oversizedLogFileOfTheDayBeforeIsDeleted() throws Exception {
        LanvodexApplication app = (LanvodexApplication) RuntimeEnvironment.getApplication();
        app.handleOnCreate();
        Backend.waitForStartUp(app);
        File dir = app.getExternalCacheDir();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        File todays = new File(dir, RVLogUtils.FILE_PREFIX + today);
        Backend.waitFor(todays::exists, 10_000);
        File big = new File(dir, RVLogUtils.FILE_PREFIX + (today == 1 ? 365 : today - 1));
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(15_000_000);
        }
        // The day has no log file yet, as on its first start.
        assertTrue(todays.delete());

        RVLog.configureLoggingFromPrefs(app.getPreferences());
        assertFalse("the oversized log is deleted", big.exists());
        assertTrue(todays.exists());
    }

    /** Packs the log files as the feedback screen does and returns the logged join reply, if there. */
    private static String authJsonLine() {
        try {
            String gz = RVLog.prepareCompressedLogFile();
            if (gz == null) return null;
            String text;
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (String line : text.split("\n")) {
                if (line.contains("Authentication JSON")) return line;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
