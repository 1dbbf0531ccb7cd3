package com.norvibex.lanvodex.CloudMessaging;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.norvibex.lanvodex.Preferences.PreferencesCacheInterface;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

public class LanvodexIDListenerService extends FirebaseInstanceIdService {

    private final static RVLog logger = new RVLog("LanvodexIDListenerService");
    /**
     * Read once when the class loads, so the application instance must already exist by then.
     */
    private static final PreferencesCacheInterface prefs = LanvodexApplication.getInstance().getPreferences();

    @Override
    public void onTokenRefresh() {
        // Hand the refreshed token over to the registration service.
        Intent intent = new Intent(this, LanvodexFCMRegistrationService.class);
        // The refreshed token is not handled here; the registration service started by this call
        // handles it.
        startService(intent);
    }
}
