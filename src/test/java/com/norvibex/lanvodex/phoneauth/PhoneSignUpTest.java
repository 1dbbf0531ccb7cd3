package com.norvibex.lanvodex.phoneauth;

import android.Manifest;
import android.content.Intent;

import com.norvibex.lanvodex.ComposeDriver;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.norvibex.lanvodex.ComposeDriver.byTag;
import static com.norvibex.lanvodex.ComposeDriver.byText;
import static com.norvibex.lanvodex.ComposeDriver.click;
import static com.norvibex.lanvodex.ComposeDriver.type;
import static com.norvibex.lanvodex.ComposeDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up with a phone number on PhoneAuthActivity (Compose) against the stand-in, which logs the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void phoneSignUp_wrongCodeShowsTheError_rightCodeAndNameOpenTheMainScreen() throws Exception {
        LanvodexApplication app = StartHelp.start();
        // The user has already granted what the onboarding asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        PhoneAuthActivity a = Robolectric.buildActivity(PhoneAuthActivity.class, new Intent(app, PhoneAuthActivity.class)
                .putExtra(PhoneAuthActivity.EXTRA_MODE, PhoneAuthActivity.MODE_SIGNUP)).setup().get();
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
        assertTrue("no picture step " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.hasTag(x, "phone_auth_profile_picture_skip"), 20000));
        assertNotNull(StubServer.lastLog("phone signup: new account "));
        assertTrue(SessionManager.getInstance().hasLoginCredentials());

        while (StartHelp.nextStarted(100) != null) { }
        click(byTag(a, "phone_auth_profile_picture_skip"));
        Intent[] main = new Intent[1];
        assertTrue(until(a, x -> (main[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
    }
}
