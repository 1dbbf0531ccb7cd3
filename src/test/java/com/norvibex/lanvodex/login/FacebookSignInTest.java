package com.norvibex.lanvodex.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookActivity;
import com.norvibex.lanvodex.ComposeDriver;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.phoneauth.PhoneAuthActivity;
import com.norvibex.lanvodex.phoneauth.PhoneAuthAvailability;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import static com.norvibex.lanvodex.ComposeDriver.byTag;
import static com.norvibex.lanvodex.ComposeDriver.byText;
import static com.norvibex.lanvodex.ComposeDriver.click;
import static com.norvibex.lanvodex.ComposeDriver.type;
import static com.norvibex.lanvodex.ComposeDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in with Facebook from the phone sign-in's other options. The Facebook SDK signs in through its web page
 * (no Facebook app here), which the user leaves, or which can't be reached (no network to Facebook here).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @After
    public void tearDown() {
        PhoneAuthAvailability.INSTANCE.setFlagProviderForTest(null);
        StubServer.stop();
    }

    @Test
    public void continueWithFacebook_cancelAndErrorReturnToSignInWithTheirMessage() throws Exception {
        LanvodexApplication app = StartHelp.start();
        // Android grants the manifest's normal permissions at install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Remote Config turns phone login on.
        PhoneAuthAvailability.INSTANCE.setFlagProviderForTest(() -> true);
        StartHelp.launch(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Splash.class));
        StartHelp.launch(NewUserSignup.class, next(NewUserSignup.class));
        PhoneAuthActivity phone = StartHelp.launch(PhoneAuthActivity.class, next(PhoneAuthActivity.class));

        assertTrue(until(phone, x -> ComposeDriver.hasTag(x, PhoneAuthActivity.TAG_STEP_PHONE), 10000));
        type(byTag(phone, "login_v2_phone_field"), "2015550177");
        ComposeDriver.settle(300);
        click(byText(phone, "Send verification text"));
        assertTrue(until(phone, x -> ComposeDriver.hasTag(x, PhoneAuthActivity.TAG_STEP_CODE), 15000));
        String sms = StubServer.lastLog("your Lanvodex code is ");
        type(byTag(phone, "login_v2_code_field"), sms.substring(sms.lastIndexOf(' ') + 1));
        assertTrue(until(phone, x -> ComposeDriver.hasTag(x, PhoneAuthActivity.TAG_STEP_CHOOSER), 15000));
        click(byTag(phone, "auth_entry_find"));
        assertTrue(until(phone, x -> ComposeDriver.hasTag(x, PhoneAuthActivity.TAG_STEP_SIGN_IN_EXISTING), 10000));
        click(byText(phone, app.getString(R.string.phone_auth_continue_with_facebook)));
        AltSignInActivity alt = StartHelp.launch(AltSignInActivity.class, next(AltSignInActivity.class));

        // Cancel: the user backs out of Facebook's sign-in page.
        Intent facebook = openFacebook(alt);
        FacebookActivity fb = facebookScreen(alt, facebook);
        ShadowDialog.getLatestDialog().onBackPressed();
        ComposeDriver.settle(200);
        assertTrue(fb.isFinishing());
        shadowOf(alt).receiveResult(facebook, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        String cancelled = app.getString(R.string.auth_alt_fb_cancelled);
        assertTrue(until(alt, x -> ComposeDriver.texts(x).contains(cancelled), 5000));
        assertTrue(ComposeDriver.hasTag(alt, AltSignInActivity.TAG_SIGN_IN));

        // Error: Facebook's sign-in page can't be reached.
        facebook = openFacebook(alt);
        fb = facebookScreen(alt, facebook);
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://m.facebook.com/"));
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", shadowOf(page).getLastLoadedUrl());
        ComposeDriver.settle(200);
        assertTrue(fb.isFinishing());
        shadowOf(alt).receiveResult(facebook, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        String failed = app.getString(R.string.auth_alt_fb_failed);
        assertTrue(until(alt, x -> ComposeDriver.texts(x).contains(failed), 5000));
        assertTrue(ComposeDriver.hasTag(alt, AltSignInActivity.TAG_SIGN_IN));
    }

    /** The next screen the app opened; main-looper time runs on (the splash holds for a second). */
    private static Intent next(Class<? extends Activity> cls) throws Exception {
        Intent found = null;
        for (int t = 0; t < 100 && found == null; t++) {
            ComposeDriver.settle(100);
            found = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("nothing opened, expected " + cls.getSimpleName(), found);
        assertEquals(cls.getName(), found.getComponent().getClassName());
        return found;
    }

    /** Sign-in step → Continue with Facebook → the disclosure's Continue with Facebook: the SDK's screen opens. */
    private static Intent openFacebook(AltSignInActivity alt) throws Exception {
        assertTrue(until(alt, x -> ComposeDriver.hasTag(x, "alt_sign_in_facebook"), 10000));
        click(byTag(alt, "alt_sign_in_facebook"));
        assertTrue(until(alt, x -> ComposeDriver.hasTag(x, AltSignInActivity.TAG_FACEBOOK_DISCLOSURE), 5000));
        // The connecting step's spinner asks for frames forever: Robolectric's default vsync runs each one at once,
        // so the main looper never gets idle. Frames come with the clock instead, as on a device.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        click(byText(alt, "Continue with Facebook"));
        Intent[] started = new Intent[1];
        until(alt, x -> (started[0] = shadowOf(x).getNextStartedActivity()) != null, 5000);
        assertNotNull("Facebook's sign-in did not open", started[0]);
        assertEquals(FacebookActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(ComposeDriver.hasTag(alt, AltSignInActivity.TAG_CONNECTING));
        return started[0];
    }

    /** Facebook's screen, started for a result by the sign-in screen; it opens its sign-in page in a dialog. */
    private static FacebookActivity facebookScreen(Activity caller, Intent intent) throws Exception {
        ActivityController<FacebookActivity> c = Robolectric.buildActivity(FacebookActivity.class, intent);
        shadowOf(c.get()).setCallingActivity(caller.getComponentName());
        FacebookActivity fb = c.setup().get();
        ComposeDriver.settle(300);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue("no sign-in page", page != null && page.isShowing() && webView(page.getWindow().getDecorView()) != null);
        return fb;
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
