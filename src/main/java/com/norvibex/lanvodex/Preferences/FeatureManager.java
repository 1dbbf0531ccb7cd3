/*
 * Decides which app features are available from the business-user state and from boolean flags
 * held in PreferencesCache, and writes those flags from server replies. processFeatureList reads
 * an expiry from the capabilities JSON and checks it in validatePurchase. processCapabilities then
 * stores one preference per capability key and either turns Pro on or clears the feature set.
 * processFeatureFlags handles the separate encryption flag. Server data goes through the plain
 * writers, while setAllFeatures uses the Sync variants; the message field links validatePurchase
 * to showToast.
 */
package com.norvibex.lanvodex.Preferences;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.billing.BillingClientLifecycle;
import com.norvibex.lanvodex.billing.Purchase;
import com.norvibex.lanvodex.billing.PurchaseRepository;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureManager {

    private static final RVLog logger = new RVLog("FeatureManager");

    public static final String CAPABILITIES = "capabilities";
    public static final String EXPIRY_DATE = "expiry_date";
    public static final String CAPABILITY_KEYS = "capability_keys";
    /**
     * 86,400,000 ms; the int product stays below Integer.MAX_VALUE, so it does not overflow before
     * it is widened to long.
     */
    private static final long SINGLE_DAY_MS = 1000 * 60 * 60 * 24;
    /**
     * Set by validatePurchase and shown, then emptied, by showToast, so a given message appears at
     * most once.
     */
    private String message = "";

    private final PreferencesCache prefs;
    private volatile boolean isIabSetup = false;
    private final Handler mainHandler;
    private BillingClientLifecycle billingClientLifecycle;

    public FeatureManager(@NonNull final Context context, @NonNull final PreferencesCache prefsCache) {
        prefs = prefsCache;
        mainHandler = Utils.getMainHandler();
        // Fetched once here; verifyPurchase always uses this instance.
        billingClientLifecycle = LanvodexApplication.getInstance().getBillingClientLifecycle();
    }

    // ********* Extreme Notification
    public boolean isExtremeNotificationsAvailable(){
        // Business users get the feature whatever the stored xnotif flag says; for everyone else a
        // missing flag means false.
        return LanvodexApplication.getInstance().isBusinessUser() ||
                prefs.readBoolean("xnotif", false);
    }

    public boolean isFlashInExtremeNotificationAvailable() {
        return false;
    }

    // ********** E2E Encryption Enabled
    public boolean isE2EEnabledForLanvodexUser() {
        return prefs.readBoolean("pref_is_e2e_enabled", false);
    }

    private void setE2EForLanvodexUser(final boolean isEnabled) {
        setPrefsFeature("pref_is_e2e_enabled", isEnabled);
    }

    public boolean isInterruptModeAvailable(){
        return LanvodexApplication.getInstance().isBusinessUser() ||
                prefs.readBoolean("interrupt", false);
    }

    public boolean isBluetoothAvailable() {
        // Unlike the other stored flags, bluetooth defaults to true when no value has been stored.
        final boolean prefTiDataProRemoval = prefs.readBoolean("bluetooth", true);
        return prefTiDataProRemoval;
    }

    public boolean isRevoxAvailable() {
        return true;
    }

    public boolean isTeamsAvailable() {
        return LanvodexApplication.getInstance().isBusinessUser() ||
                prefs.readBoolean("teams", false);
    }

    public boolean isExportVoxAvailable() {
        return LanvodexApplication.getInstance().isBusinessUser() ||
                prefs.readBoolean("export_vox", false);
    }

    public boolean isCustomUserNamesAvailable() {
        return true;
    }

    public boolean isMsgShareAvailable() {
        return true;
    }

    public boolean isExtraThemesAvailable() {
        return true;
    }

    public boolean isAdminControlChatAvailable() {
        // Pro status comes from the pro_layout preference, so these features follow the last value
        // written to that key.
        return LanvodexApplication.getInstance().isBusinessUser() || isLanvodexProUser();
    }

    public boolean isBroadcastChatAvailable() {
        return LanvodexApplication.getInstance().isBusinessUser() || isLanvodexProUser();
    }

    public boolean isTranscriptionAvailable() {
        return LanvodexApplication.getInstance().isBusinessUser() || isLanvodexProUser();
    }

    public boolean isAiAccessAvailable() {
        final boolean isAiAccessAllowedFromServer = prefs.readBoolean("lanvodex_ai_access", false);
        if (LanvodexApplication.getInstance().isBusinessUser()) {
            // Business users depend only on the server flag.
            return isAiAccessAllowedFromServer;
        } else {
            // for pro users it should be the value from the server.
            return isLanvodexProUser() && isAiAccessAllowedFromServer;
        }
    }

    public boolean isAiHiddenForBusiness() {
        // True only for a business user whose lanvodex_ai_access flag is false or unset.
        return LanvodexApplication.getInstance().isBusinessUser() && !isAiAccessAvailable();
    }

    public boolean isRecallMessageAvailable() {
        return LanvodexApplication.getInstance().isBusinessUser() || isLanvodexProUser();
    }

    public int getParticipantsLimit() {
        // Business and Pro users get a fixed 500; others get whatever the assets manager returns
        // for 500.
        if (LanvodexApplication.getInstance().isBusinessUser() || isLanvodexProUser()) {
            return 500;
        } else {
            return LanvodexApplication.getInstance().getAssetsManager().getInteger(500);
        }
    }

    public boolean isLanvodexProUser() {
        // Reads the flag that setLanvodexPro and setAllFeatures write; a missing flag means
        // non-Pro.
        return prefs.readBoolean("pro_layout", false);
    }

    public boolean isNotificationButtonsAvailable() {
        return true;
    }

    public void processFeatureList(final JSONObject capabilitiesJson) {
        // Without a capabilities object the call does nothing and leaves every stored flag as it
        // was.
        if (capabilitiesJson.has(CAPABILITIES)) {
            try {
                final JSONObject capabilities = capabilitiesJson.getJSONObject(CAPABILITIES);
                // expiry_date is in seconds and may be fractional, e.g. 90.5 becomes 90500 ms.
                // When absent it becomes -1, which never passes the expiry tests in
                // validatePurchase.
                final long expiryDateInMilis = capabilities.has(EXPIRY_DATE) ?
                        (long) (capabilities.getDouble(EXPIRY_DATE) * 1000) : -1;

                final boolean isValid = validatePurchase(expiryDateInMilis);

                if (isValid) {
                    if (capabilities.has(CAPABILITY_KEYS)) {
                        // Receives the outer object and looks the keys up again itself.
                        processCapabilities(capabilitiesJson);
                    }
                }
            } catch (final Exception ex) {
            }
        }
    }

    public void processCapabilities(final JSONObject capabilitiesJson) throws JSONException {
        final JSONObject capabilities_keys = capabilitiesJson.getJSONObject(CAPABILITIES).getJSONObject(CAPABILITY_KEYS);
        final Iterator<String> keys = capabilities_keys.keys();
        // Taken before the loop: having at least one key, whatever its value, is what makes the
        // user Pro.
        final boolean isPro = keys.hasNext();
        while (keys.hasNext()) {
            final String key = keys.next();
            if ("xnotif".equals(key)) {
                this.setExtremeNotifications(true);
            } else if ("extra_themes".equals(key)) {
                this.setExtraThemes(true);
            } else if ("participants_limit".equals(key)) {
                this.setPrefsFeature(key, capabilities_keys.getInt(key));
            } else {
                // Only a key's presence matters, so {"teams": false} still stores teams as true;
                // participants_limit is the one key whose value is read.
                this.setPrefsFeature(key, true);
            }
        }
        // A present lanvodex_ai_access key has already been stored as true by the loop's last
        // branch, whatever its JSON value.
        if (!capabilities_keys.has("lanvodex_ai_access")) {
            // Default to false when the server does not return this capability.
            this.setPrefsFeature("lanvodex_ai_access", false);
        }
        if (isPro) {
            // set Lanvodex Pro true, if user`s getting any custom capabilities :)
            this.setLanvodexPro(true);
            this.setPrefsFeature("msgshare", true);
            this.setPrefsFeature("widget", true);
            // Readers of PreferencesCache already see the new flags, because each write updates
            // its in-memory map before reaching storage.
            MessageBroker.postMessage("upgrade_pro", true, false);
        } else {
            // The reset runs as a background job with synchronous writes, so it may finish after
            // the false upgrade_pro message has been posted.
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                @Override
                public void run() {
                    setAllFeatures(false);
                }
            });
            MessageBroker.postMessage("upgrade_pro", false, false);
        }
    }

    private boolean validatePurchase(final long expiryTimeInMillis) {
        // Process for Pro Version subscription..
        final long currentTimeInMillis = System.currentTimeMillis();
        boolean validated = true;
        // && binds tighter than ||, so the block runs when a positive expiry has passed, or
        // whenever a purchaseType is stored.
        if (expiryTimeInMillis > 0 && expiryTimeInMillis < currentTimeInMillis
                || prefs.contains("purchaseType")
        ) {
            // True only within a day after expiry: an expiry 2 hours ago gives expiry + 24 h >=
            // now, so the result becomes false; an expiry of -1 never passes.
            if (expiryTimeInMillis + SINGLE_DAY_MS >= currentTimeInMillis) {
                // Not more than 24 hours is passed since expiry.
                message = LanvodexApplication.getContext().getString(R.string.subscription_ended);
                validated = false;
            }

            // Re-checks the stored purchase over the network; neither its outcome nor a reported
            // exception changes the value returned here.
            if (prefs.contains("purchaseJson") && prefs.contains("purchaseSignature")) {
                try {
                    final String type = prefs.read("purchaseType", "");
                    final String payload = prefs.read("purchaseJson", "{\"purchase\":\"purchase\"}");
                    final String signature = prefs.read("purchaseSignature", "");
                    PurchaseRepository.validatePurchaseWithNetwork(new Purchase(type, payload, signature), false);
                } catch (final Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        }
        // A future expiry with no stored purchaseType returns true without any further check.
        return validated;
    }

    public void processFeatureFlags(@Nullable final JSONObject featureJson) {
        try {
            if (featureJson != null) {
                // A null object leaves the stored setting alone; a missing encryption_on key turns
                // encryption off.
                setE2EForLanvodexUser(featureJson.optBoolean("encryption_on", false));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every write is synchronous. Disabling also removes participants_limit, so readers fall back
     * to their default. Business users still stay non-Pro through setLanvodexProSync.
     */
    public void setAllFeatures(boolean isEnabled) {
        // Only these keys are reset; flags such as teams, bluetooth or lanvodex_ai_access keep
        // their stored values.
        this.setLanvodexProSync(isEnabled);
        this.setExtremeNotificationsSync(isEnabled);
        this.setPrefsFeatureSync("interrupt", isEnabled);
        this.setExtraThemesSync(isEnabled);
        this.setPrefsFeatureSync("export_vox", isEnabled);
        this.setPrefsFeatureSync("usernames", isEnabled);
        this.setPrefsFeatureSync("notif_buttons", isEnabled);
        this.setPrefsFeatureSync("msgshare", isEnabled);
        this.setPrefsFeatureSync("revox", isEnabled);
        this.setPrefsFeatureSync("widget", isEnabled);
        if (!isEnabled) {
            this.prefs.remove("participants_limit");
        }
    }

    private void setExtremeNotifications(boolean isEnabled) {
        prefs.writeBoolean("xnotif", isEnabled);
    }

    private void setExtremeNotificationsSync(boolean isEnabled) {
        prefs.writeBooleanSync("xnotif", isEnabled);
    }

    private void setExtraThemes(boolean isEnabled) {
        boolean tempIsEnabled = isEnabled;
        // tempIsEnabled only decides the theme reset: a business user who disables themes stores
        // false yet keeps a Pro theme.
        if (isEnabled || LanvodexApplication.getInstance().isBusinessUser()) {
            tempIsEnabled = true;
        }

        prefs.writeBoolean("extra_themes", isEnabled);
        final int themeId = ThemeUtils.getCurrentThemeId();
        // Falls back to DEFAULT_THEME when the current theme is Pro-only and no longer allowed;
        // the current theme id must be a valid index into THEMEIDMAP.
        if (!tempIsEnabled && Preferences.THEMES.THEMEIDMAP[themeId].isProTheme) {
            prefs.writeInt("user_theme", Preferences.DEFAULT_THEME);
        }
    }

    private void setExtraThemesSync(boolean isEnabled) {
        boolean tempIsEnabled = isEnabled;
        if (isEnabled || LanvodexApplication.getInstance().isBusinessUser()) {
            tempIsEnabled = true;
        }

        // Same rule as setExtraThemes, but with synchronous writes.
        prefs.writeBooleanSync("extra_themes", isEnabled);
        final int themeId = ThemeUtils.getCurrentThemeId();
        if (!tempIsEnabled && Preferences.THEMES.THEMEIDMAP[themeId].isProTheme) {
            prefs.writeIntSync("user_theme", Preferences.DEFAULT_THEME);
        }
    }

    private void setPrefsFeature(final String key, boolean isEnabled) {
        prefs.writeBoolean(key, isEnabled);
    }

    private void setPrefsFeatureSync(final String key, boolean isEnabled) {
        prefs.writeBooleanSync(key, isEnabled);
    }

    /**
     * Used only for participants_limit, whose value is kept as a number.
     */
    private void setPrefsFeature(final String key, int value) {
        prefs.writeInt(key, value);
    }

    private void setLanvodexPro(boolean isEnabled) {
        if (LanvodexApplication.getInstance().isBusinessUser()) {
            // Always false for business.
            isEnabled = false;
        }

        prefs.writeBoolean("pro_layout", isEnabled);
    }

    private void setLanvodexProSync(boolean isEnabled) {
        if (LanvodexApplication.getInstance().isBusinessUser()) {
            // Always false for business.
            isEnabled = false;
        }

        prefs.writeBooleanSync("pro_layout", isEnabled);
    }

    private void showToast() {
        // The toast must be shown on the main thread, so the check and the reset of message happen
        // there as well.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(LanvodexApplication.getContext(),
                            message, Toast.LENGTH_LONG).show();
                    message = "";
                }
            }
        });
    }

    public void verifyPurchase() {
        // Hands the purchase query to the billing client captured in the constructor.
        billingClientLifecycle.queryPurchases();
    }
}
