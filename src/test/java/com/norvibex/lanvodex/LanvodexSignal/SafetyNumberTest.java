package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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

    /** A row last shown for an unavailable member and reused for a member whose number changed shows the shield, not the orange icon. */
    @Test
    public void reusedRowShowsTheShieldForAChangedNumber() throws Exception {
        ProfilesController.getInstance().updateProfile(new Profile(new JSONObject().put("user_id", "u1").put("first", "Cara").put("last", "Gone")));
        ProfilesController.getInstance().updateProfile(new Profile(new JSONObject().put("user_id", "u2").put("first", "Bob").put("last", "New")));
        Map<String, ParticipantListAdapter.ParticipantType> changed = new HashMap<>();
        changed.put("u1", new ParticipantListAdapter.ParticipantType("u1", ParticipantListAdapter.GSK_UNAVAILABLE));
        changed.put("u2", new ParticipantListAdapter.ParticipantType("u2", ParticipantListAdapter.CHANGED_SAFETY_NUMBER));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ParticipantListAdapter adapter = new ParticipantListAdapter(host.getSupportFragmentManager(), Arrays.asList("u1", "u2"), changed, "t1");

        ParticipantListAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(R.drawable.shield, shadowOf(row.getShieldImageView().getDrawable()).getCreatedFromResId());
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
