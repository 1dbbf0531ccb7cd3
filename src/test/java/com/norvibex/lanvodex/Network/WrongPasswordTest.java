package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A log-in with the wrong password is refused with the server's error (its own process, as a fresh app start). */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersError() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        b.signup("ann@example.com", "secret-a");
        String[] error = new String[1];
        SessionManager.getInstance().startSessionWithLanvodex(new EmptyRVNetClientDelegateImpl() {
            @Override
            public void didFailWithError(SessionManagerRequest request, String errorMessage, int statusCode) {
                error[0] = errorMessage;
            }
        }, "ann@example.com", "wrong");
        Backend.waitFor(() -> error[0] != null, 20_000);
        org.junit.Assert.assertTrue(error[0], error[0].contains("The email or password you entered is incorrect."));
    }
}
