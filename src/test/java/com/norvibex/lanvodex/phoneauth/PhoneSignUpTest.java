package com.norvibex.lanvodex.phoneauth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norvibex.lanvodex.ComposeDriver;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.login.NewUserSignup;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static com.norvibex.lanvodex.ComposeDriver.byTag;
import static com.norvibex.lanvodex.ComposeDriver.byText;
import static com.norvibex.lanvodex.ComposeDriver.click;
import static com.norvibex.lanvodex.ComposeDriver.type;
import static com.norvibex.lanvodex.ComposeDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up with a phone number from the launcher (Compose) against the stand-in, which logs the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpTest {

    @After
    public void tearDown() {
        PhoneAuthAvailability.INSTANCE.setFlagProviderForTest(null);
        StubServer.stop();
    }

    @Test
    public void phoneSignUp_fromTheLauncher_throughThePermissionStep_opensTheMainScreen() throws Exception {
        LanvodexApplication app = StartHelp.start();
        // Remote Config turns phone login on.
        PhoneAuthAvailability.INSTANCE.setFlagProviderForTest(() -> true);
        Splash splash = StartHelp.launch(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Splash.class));
        NewUserSignup entry = StartHelp.launch(NewUserSignup.class, next(splash, NewUserSignup.class));
        PhoneAuthActivity a = StartHelp.launch(PhoneAuthActivity.class, next(entry, PhoneAuthActivity.class));
        assertTrue(until(a, x -> ComposeDriver.hasTag(x, PhoneAuthActivity.TAG_STEP_PHONE), 10000));

        type(byTag(a, "login_v2_phone_field"), "2015550123");
        ComposeDriver.settle(300);
        click(byText(a, "Send verification text"));
        assertTrue("no code step " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.hasTag(x, PhoneAuthActivity.TAG_STEP_CODE), 15000));
        String sms = StubServer.lastLog("your Lanvodex code is ");
        assertNotNull("no SMS", sms);
        assertTrue(sms.contains("+12015550123"));
        String code = sms.substring(sms.lastIndexOf(' ') + 1);

        String wrongCodeText = app.getString(R.string.phone_auth_err_wrong_code);
        type(byTag(a, "login_v2_code_field"), code.equals("000000") ? "111111" : "000000");
        assertTrue("wrong code: " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.texts(x).contains(wrongCodeText), 15000));

        type(byTag(a, "login_v2_code_field"), code);
        assertTrue("no chooser " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.hasTag(x, PhoneAuthActivity.TAG_STEP_CHOOSER), 15000));
        click(byTag(a, "auth_entry_new"));
        assertTrue(until(a, x -> ComposeDriver.hasTag(x, "signup_v2_first"), 10000));
        type(byTag(a, "signup_v2_first"), "Pat");
        type(byTag(a, "signup_v2_last"), "Phone");
        ComposeDriver.settle(300);
        click(byTag(a, "signup_v2_continue"));
        assertTrue("no permission step " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.hasTag(x, "phone_auth_permissions"), 20000));
        assertNotNull(StubServer.lastLog("phone signup: new account "));
        assertTrue(SessionManager.getInstance().hasLoginCredentials());

        // Each card: the app explains, the user taps Allow, Android asks and hands back the answer; the user allows all but the phone.
        String allowed = app.getString(R.string.phone_auth_perm_allowed), openSettings = app.getString(R.string.phone_auth_perm_open_settings);
        for (String row : new String[] {"contacts", "notifications", "microphone", "phone"}) {
            click(byTag(a, "phone_auth_permission_" + row));
            assertTrue(row, until(a, x -> ComposeDriver.hasTag(x, "phone_auth_permission_rationale_allow"), 5000));
            click(byTag(a, "phone_auth_permission_rationale_allow"));
            Intent[] asked = new Intent[1];
            assertTrue(row, until(a, x -> (asked[0] = permissionRequest(x)) != null, 5000));
            String[] names = asked[0].getStringArrayExtra(NAMES);
            boolean allow = !row.equals("phone");
            if (allow) shadowOf(app).grantPermissions(names);
            else assertEquals(Manifest.permission.READ_PHONE_STATE, names[0]);
            shadowOf(a).receiveResult(asked[0], Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                    .putExtra(RESULTS, new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
            String shown = allow ? allowed : openSettings;
            assertTrue(row + " " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.texts(byTag(x, "phone_auth_permission_" + row)).contains(shown), 5000));
        }
        assertTrue(until(a, x -> ComposeDriver.hasTag(x, "phone_auth_permissions_continue"), 5000));
        click(byTag(a, "phone_auth_permissions_continue"));
        assertTrue("no picture step " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.hasTag(x, "phone_auth_profile_picture_skip"), 20000));

        while (StartHelp.nextStarted(100) != null) { }
        click(byTag(a, "phone_auth_profile_picture_skip"));
        next(a, MainActivity.class);
    }

    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The system permission request the activity started last, or null if none since the last look. */
    private static Intent permissionRequest(Activity a) {
        Intent found = null;
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (i.intent.hasExtra(NAMES)) found = i.intent;
        }
        return found;
    }

    /** The next screen the app opened; main-looper time runs on (the splash holds for a second). */
    private static Intent next(Activity a, Class<? extends Activity> cls) throws Exception {
        Intent[] found = new Intent[1];
        assertTrue("nothing opened, expected " + cls.getSimpleName(),
                until(a, x -> (found[0] = shadowOf(x.getApplication()).getNextStartedActivity()) != null, 10000));
        assertEquals(cls.getName(), found[0].getComponent().getClassName());
        return found[0];
    }
}
