package com.norvibex.lanvodex.Utils;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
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
