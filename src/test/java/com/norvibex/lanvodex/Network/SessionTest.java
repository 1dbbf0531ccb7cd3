package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void storedCredentialsJoinTheServer() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String uid = b.signup("ann@example.com", "secret-a");
        SessionManager sm = b.signIn("ann@example.com", "secret-a");
        assertEquals(uid, sm.getUserId());
    }
}
