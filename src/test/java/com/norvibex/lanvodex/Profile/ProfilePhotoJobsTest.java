package com.norvibex.lanvodex.Profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.ContactsTestAccounts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** My profile > change photo > gallery: the picture is uploaded, and the other member of a chat sees it in the profile. */
    @Test
    public void newProfilePhotoReachesTheOtherUser() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        t.signup("bob@example.com", "Bob", "Builder");
        String bobKey = t.rawSession("bob@example.com");
        t.b.startThread(bobKey, "thread-ab", alice);
        t.signInApp("alice@example.com");
        assertTrue(profileSeenByBob(t, bobKey, alice).optString("image_id").isEmpty());

        // A photo in the gallery.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, x * 4 << 16 | y * 5 << 8);
        ImageIO.write(image, "png", photo);

        MyProfileActivity mine = Robolectric.buildActivity(MyProfileActivity.class, new Intent()).setup().get();
        Backend.waitFor(() -> ContactsTestAccounts.texts(mine.getWindow().getDecorView()).contains("Alice Smith"), 20_000);
        // A picked photo that can't be read fails, and the profile keeps its picture timestamp.
        long pictureTs = mine.profile.getProfilePictureTimestamp();
        pick(mine, new File(photo.getParentFile(), "gone.png"));
        Backend.waitFor(() -> mine.getSupportFragmentManager().findFragmentByTag(MyProfileActivity.ProfilePicChangeErrorDialog.TAG) != null, 20_000);
        assertEquals(pictureTs, mine.profile.getProfilePictureTimestamp());
        pick(mine, photo);

        String imageId = "profile_picture_" + alice;
        Backend.waitFor(() -> imageId.equals(profileSeenByBob(t, bobKey, alice).optString("image_id")), 20_000);
        assertTrue(t.b.pendingUpdates(bobKey).contains(imageId));
        // Bob's device can fetch the picture.
        java.net.URL body = new java.net.URL("https://127.0.0.1:" + t.b.server.port() + "/get_body?message_id=" + imageId + "&Rv_session_key=" + bobKey);
        try (java.io.InputStream in = body.openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    private static void pick(Activity mine, File file) {
        mine.findViewById(R.id.profile_avatar_change).performClick();
        AlertDialog from = (AlertDialog) ShadowDialog.getLatestDialog();
        from.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(mine).getNextStartedActivityForResult().intent;
        shadowOf(mine).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static JSONObject profileSeenByBob(ContactsTestAccounts t, String bobKey, String userId) {
        try {
            JSONArray profiles = t.post("2/cs/public_profiles", bobKey, new JSONObject().put("uids", new JSONArray().put(userId)))
                    .getJSONArray("profiles");
            return profiles.getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
