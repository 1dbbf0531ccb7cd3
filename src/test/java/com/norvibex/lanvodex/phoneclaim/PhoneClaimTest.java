package com.norvibex.lanvodex.phoneclaim;

import android.app.Activity;
import android.content.Intent;

import com.norvibex.lanvodex.ComposeDriver;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.Settings;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Claiming a phone number on an existing account, from Settings: send code, verify, the number shows in Settings. */
@RunWith(RobolectricTestRunner.class)
public class PhoneClaimTest {

    @After
    public void tearDown() {
        PhoneClaimAvailability.INSTANCE.setPhoneClaimFlagProviderForTest(null);
        StubServer.stop();
    }

    private static androidx.recyclerview.widget.RecyclerView find(android.view.View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) return (androidx.recyclerview.widget.RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView r = find(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void claimFromSettings_codeVerifies_theNumberShowsInSettings() throws Exception {
        LanvodexApplication app = StartHelp.start();
        // The Remote Config phone-claim flag is on (its default here is off), through the code's own seam.
        PhoneClaimAvailability.INSTANCE.setPhoneClaimFlagProviderForTest(() -> true);
        StartHelp.signUp("phil@example.com", "Phil Claim", "Secret-123");
        while (StartHelp.nextStarted(300) != null) { }

        Intent intent = PhoneClaimActivity.Companion.createIntent(app, ClaimSource.SETTINGS, null);
        PhoneClaimActivity a = Robolectric.buildActivity(PhoneClaimActivity.class, intent).setup().get();
        assertTrue("no phone step " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.hasTag(x, "phone_number_field"), 10000));
        type(byTag(a, "phone_number_field"), "2015550177");
        ComposeDriver.settle(300);
        click(byText(a, app.getString(R.string.claim_send_code)));
        assertTrue("no code step " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.hasTag(x, "otp_field"), 15000));
        String sms = StubServer.lastLog("+12015550177 via ");
        assertNotNull("no SMS", sms);
        type(byTag(a, "otp_field"), sms.substring(sms.lastIndexOf(' ') + 1));
        String done = app.getString(R.string.claim_done);
        assertTrue("not claimed " + ComposeDriver.texts(a), until(a, x -> byText(x, done) != null, 15000));
        click(byText(a, done));

        Settings settings = StartHelp.launch(Settings.class, new Intent(app, Settings.class));
        ComposeDriver.settle(500);
        // The row is below the first screenful: scroll down to it.
        androidx.recyclerview.widget.RecyclerView list = find(settings.getWindow().getDecorView());
        String verified = app.getString(R.string.phone_number_setting_verified, PhoneFormatter.INSTANCE.formattedDisplayPhone("+12015550177"));
        assertTrue("Settings shows " + ComposeDriver.texts(settings),
                until(settings, x -> {
                    java.util.List<String> shown = ComposeDriver.texts(x);
                    if (shown.contains(verified)) return true;
                    if (!shown.contains(app.getString(R.string.phone_number_setting))) list.scrollBy(0, 100);
                    return false;
                }, 20000));
    }

    /** A pasted Hawaii number (+1 808) keeps the country on United States. */
    @Test
    public void pastedHawaiiNumber_countryIsUnitedStates() throws Exception {
        LanvodexApplication app = StartHelp.start();
        PhoneClaimAvailability.INSTANCE.setPhoneClaimFlagProviderForTest(() -> true);
        StartHelp.signUp("hana@example.com", "Hana Claim", "Secret-123");
        while (StartHelp.nextStarted(300) != null) { }

        Intent intent = PhoneClaimActivity.Companion.createIntent(app, ClaimSource.SETTINGS, null);
        PhoneClaimActivity a = Robolectric.buildActivity(PhoneClaimActivity.class, intent).setup().get();
        assertTrue("no phone step " + ComposeDriver.texts(a), until(a, x -> ComposeDriver.hasTag(x, "phone_number_field"), 10000));
        type(byTag(a, "phone_number_field"), "+1 808 555 0177");
        ComposeDriver.settle(300);
        String us = Country.Companion.defaultCountry("us", Country.Companion.getAll()).getFlag() + " +1";
        assertTrue("country shows " + ComposeDriver.texts(byTag(a, "country_selector")),
                ComposeDriver.texts(byTag(a, "country_selector")).contains(us));
    }
}
