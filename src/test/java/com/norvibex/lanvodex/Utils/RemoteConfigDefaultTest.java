package com.norvibex.lanvodex.Utils;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StartHelp;
import com.norvibex.lanvodex.login.NewUserSignup;
import com.norvibex.lanvodex.phoneauth.PhoneAuthActivity;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigDefaultTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Firebase starts as at process start (its init provider, from the app's google-services values); a Remote
     * Config default turns phone log-in on; the app's start-up reads it into its flags, and a logged-out launch
     * goes on to the phone log-in screen. (The fetch can't reach Firebase here and fails; the default stands.)
     */
    @Test
    public void remoteConfigDefaultReachesTheFlagsAndTheLaunchOpensPhoneLogIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, context.getPackageName() + ".firebaseinitprovider");
        assertEquals(context.getString(R.string.project_id), FirebaseApp.getInstance().getOptions().getProjectId());
        Task<Void> defaults = FirebaseRemoteConfig.getInstance().setDefaultsAsync(
                Collections.singletonMap(FirebaseRemoteConfigManager.FLAG_ANDROID_PHONE_LOGIN, (Object) true));
        assertTrue(StartHelp.waitFor(defaults::isComplete, 10_000));
        assertTrue(defaults.isSuccessful());
        assertFalse(phoneLogin());

        StartHelp.start();
        assertTrue("the start-up did not take the default", StartHelp.waitFor(RemoteConfigDefaultTest::phoneLogin, 10_000));

        StartHelp.launch(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, Splash.class));
        Intent next = StartHelp.nextStarted(10_000);
        assertEquals(NewUserSignup.class.getName(), next.getComponent().getClassName());
        StartHelp.launch(NewUserSignup.class, next);
        // The new splash is held a moment before the phone log-in opens.
        Intent[] phone = new Intent[1];
        Backend.waitFor(() -> (phone[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10_000);
        assertEquals(PhoneAuthActivity.class.getName(), phone[0].getComponent().getClassName());
    }

    private static boolean phoneLogin() {
        return FirebaseRemoteConfigManager.INSTANCE.getPhoneLoginFeatureFlag().getValue().getToggle();
    }
}
