package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The safety number screen (SafetyNumberFlipper) shows the number Bob's device computes for the same two identity
 * keys; after Bob's identity key changes, the app flags the private chat and shows the new number.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyNumberTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void sameNumberOnBothSidesAndWarningAfterIdentityChange() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        SignalPeer bob = new SignalPeer(b, "bob@example.com", "secret-b");
        String threadId = PrivateChatTest.signInAndStartPrivateChat(b, bob);
        LanvodexEncryptionCode enc = LanvodexEncryptionCode.getInstance();
        bob.fetchKeys(b, ann);
        int annDevice = enc.getMyDeviceId();

        assertEquals(bobsNumber(bob, ann, annDevice), shownNumber(b, bob.userId, threadId));
        assertFalse(enc.hasSafetyNumberChanged(threadId));

        // Bob reinstalls: a new identity key. The server tells the app, which fetches his keys again.
        bob.renewIdentity(b);
        Backend.waitFor(() -> {
            try {
                return enc.hasSafetyNumberChanged(threadId);
            } catch (Exception e) {
                return false;
            }
        }, 20_000);
        bob.fetchKeys(b, ann);
        assertEquals(bobsNumber(bob, ann, annDevice), shownNumber(b, bob.userId, threadId));
    }

    private static String bobsNumber(SignalPeer bob, String ann, int annDevice) {
        IdentityKey annKey = bob.store.getIdentity(new SignalProtocolAddress(ann, annDevice));
        return new NumericFingerprintGenerator(1400).createFor(bob.userId,
                Collections.singletonList(bob.store.getIdentityKeyPair().getPublicKey()), ann,
                Collections.singletonList(annKey)).getDisplayableFingerprint().getDisplayText();
    }

    /** The digits the safety number screen shows for the user in the chat. */
    private static String shownNumber(Backend b, String userId, String threadId) {
        Intent intent = new Intent(b.app, SafetyNumberFlipper.class).putExtra("user_id", userId).putExtra("thread_id", threadId);
        SafetyNumberFlipper screen = Robolectric.buildActivity(SafetyNumberFlipper.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView number = screen.findViewById(R.id.security_number);
        return number.getText().toString().replaceAll("\\s", "");
    }
}
