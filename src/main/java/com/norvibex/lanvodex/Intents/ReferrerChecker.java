package com.norvibex.lanvodex.Intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

/**
 * Reads the install referrer once, on the first launch after install, from the Play install
 * referrer service, and stores its invite data the way the INSTALL_REFERRER broadcast does.
 */
public class ReferrerChecker {

    private static final RVLog logger = new RVLog("ReferrerChecker");
    private static final String PREF_REFERRER_CHECKED = "install_referrer_checked";

    private final Context context = LanvodexApplication.getContext();

    private SharedPreferences prefs() {
        return context.getSharedPreferences("lanvodex_prefs", Context.MODE_PRIVATE);
    }

    /** True until the referrer has been read (or the store said it has none to give). */
    public boolean shouldCheckReferrer() {
        return !prefs().getBoolean(PREF_REFERRER_CHECKED, false);
    }

    public void checkReferrer() {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            String referrer = client.getInstallReferrer().getInstallReferrer();
                            // The referrer is parsed and stored by the same code as the broadcast.
                            Intent referrerIntent = new Intent("com.android.vending.INSTALL_REFERRER");
                            referrerIntent.putExtra("referrer", referrer);
                            new ReferrerReceiver().onReceive(context, referrerIntent);
                            prefs().edit().putBoolean(PREF_REFERRER_CHECKED, true).apply();
                        } catch (RemoteException e) {
                            logger.error("install referrer: " + e);
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // This store has no referrer to give, now or later.
                        prefs().edit().putBoolean(PREF_REFERRER_CHECKED, true).apply();
                        break;
                    default:
                        // The service is not reachable now; the next launch asks again.
                        logger.info("install referrer service answered " + responseCode);
                        break;
                }
                client.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                logger.info("install referrer service disconnected");
            }
        });
    }

    /**
     * Opens the public profile of username over the given activity.
     */
    public static void enterProfilePage(String username, Activity activity) {
        ReferrerReceiver.enterProfilePage(username, activity);
    }
}
