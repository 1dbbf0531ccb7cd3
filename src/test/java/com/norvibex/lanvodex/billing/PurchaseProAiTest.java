package com.norvibex.lanvodex.billing;

import android.content.Intent;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.SettingsTestSession;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseProAiTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * The upgrade screen opens with Play Billing unavailable: it shows both plans without hanging, a tap on
     * Upgrade ends without a purchase, and the Pro+AI gate stays closed.
     */
    @Test
    public void upgradeWithoutBillingStaysUnpaid() throws Exception {
        // The manager is a process-wide object that outlives earlier tests in this sandbox (whose looper
        // was reset under a check they left in flight); a fresh process starts without one.
        AgeVerificationManager.clearForLogout();
        LanvodexApplication app = SettingsTestSession.signIn().app;
        PurchaseProAiActivity screen = Robolectric.buildActivity(PurchaseProAiActivity.class,
                new Intent(app, PurchaseProAiActivity.class)).setup().get();
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(25); }
        assertFalse(screen.isFinishing());
        CharSequence monthly = ((TextView) screen.findViewById(R.id.billing_cycle_monthly)).getText();
        CharSequence yearly = ((TextView) screen.findViewById(R.id.billing_cycle_yearly)).getText();
        System.out.println("PURCHASE PLANS monthly=[" + monthly + "] yearly=[" + yearly + "]");
        assertTrue(monthly.length() > 0 && yearly.length() > 0);

        screen.findViewById(R.id.upgrade_btn).performClick();
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(25); }
        assertNotNull("no answer to the tap", ShadowDialog.getLatestDialog());
        // The age check the screen starts ends (with a result of some kind) rather than waiting forever.
        // (Robolectric's clock stands still, so the retries' back-off time is advanced here.)
        for (int i = 0; i < 120 && AgeVerificationManager.INSTANCE.getCachedResult() == null; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertNotNull("the age check never ended", AgeVerificationManager.INSTANCE.getCachedResult());
        System.out.println("AGE RESULT " + AgeVerificationManager.INSTANCE.getCachedResult().getStatus());
        assertFalse(ProPlusAiUtil.isProPlusAiUser());
    }
}
