/*
 * Reacts to Firebase instance-ID token refreshes by asking the FCM registration service to
 * register the token, passing along whether the current session holds login credentials.
 */
package com.norvibex.lanvodex.CloudMessaging;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.PreferencesCacheInterface;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

public class LanvodexIDListenerService extends FirebaseInstanceIdService {

    private final static RVLog logger = new RVLog("LanvodexIDListenerService");
    /**
     * Evaluated once when the class is loaded, so the application instance must already be
     * available by then.
     */
    private static final PreferencesCacheInterface prefs = LanvodexApplication.getInstance().getPreferences();

    @Override
    public void onTokenRefresh() {
        // Hand the refreshed token over to the registration service, which fetches and registers it.
        LanvodexFCMRegistrationService.registerFCMToken(SessionManager.getInstance().hasLoginCredentials());
    }
}
