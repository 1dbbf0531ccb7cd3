package com.norvibex.lanvodex.Settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norvibex.lanvodex.Debug.AudioMessageRetriever;
import com.norvibex.lanvodex.Debug.BasicUnitTestClass;
import com.norvibex.lanvodex.Debug.GenericTesterActivity;
import com.norvibex.lanvodex.contacts.ComposeJobsTest;
import com.norvibex.lanvodex.login.OnBoardActivity;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeveloperToolsTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** The developer and QA screens each come up from their intent and stay open. */
    @Test
    public void eachToolOpensFromItsIntent() throws Exception {
        SettingsTestSession s = SettingsTestSession.signIn();
        List<Class<? extends Activity>> tools = List.of(Developer.class, FunctionTesting.class,
                NetworkFunctionTesting.class, CPUTrackingActivity.class, LogCapturer.class, DataRetTesting.class,
                AudioMessageRetriever.class, BasicUnitTestClass.class, GenericTesterActivity.class);
        List<String> failed = new ArrayList<>();
        for (Class<? extends Activity> tool : tools) {
            try {
                Activity a = Robolectric.buildActivity(tool, new Intent(s.app, tool)).setup().get();
                SettingsTestSession.idle(5);
                if (a.isFinishing()) failed.add(tool.getSimpleName() + ": closed itself");
            } catch (Throwable t) {
                t.printStackTrace();
                failed.add(tool.getSimpleName() + ": " + t);
            }
        }
        assertEquals(List.of(), failed);
    }

    /** Two of the function-testing screen's buttons run their tests: one opens onboarding, one shows the detected language. */
    @Test
    public void functionTestingButtonsRunTheirTests() throws Exception {
        SettingsTestSession s = SettingsTestSession.signIn();
        FunctionTesting screen = Robolectric.buildActivity(FunctionTesting.class, new Intent(s.app, FunctionTesting.class)).setup().get();
        View root = screen.getWindow().getDecorView();
        ComposeJobsTest.clickRow(root, "Launch onboard activity");
        assertEquals(OnBoardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ComposeJobsTest.clickRow(root, "System language detection");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Device Locale: " + Locale.getDefault()));
    }
}
