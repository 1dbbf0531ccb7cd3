package com.norvibex.lanvodex;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.LocalNotificationManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

/**
 * Receives GCM callbacks: it stores the registration key in preferences and forwards each incoming
 * message to LanvodexService and to the local notification manager.
 */
public class GCMIntentService extends GCMBaseIntentService {

	static RVLog logger = new RVLog("GcmC2DMReceiver");

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context applicationContext, String registrationId) {

		PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
		prefs.write( "registrationKey", registrationId );
		// The done flag is cleared for every new key, so it never stays true from an earlier key.
		prefs.writeBoolean( "registrationDone", false );
    	LanvodexApplication.getInstance().sendC2DMRegKeyToServer( registrationId );
    	LanvodexApplication.getInstance().initGCMMetrics();
	}

	@Override
	protected void onUnregistered(Context applicationContext, String registrationId) {

		PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
		// Unregistering blanks the key instead of removing it and clears the same flag that
		// onRegistered clears.
		prefs.write( "registrationKey", "" );
		prefs.writeBoolean( "registrationDone", false );
		LanvodexApplication.getInstance().uninitGCMMetrics();
	}

	@Override
	protected void onMessage(Context applicationContext, Intent intent)
	{
        String packageName = "com.norvibex.lanvodex.";
        String serviceName = "LanvodexService";
		// The GCM intent is retargeted to LanvodexService with its extras intact. That same intent is
		// then handed to the notification code.
		intent.setClassName(applicationContext, packageName + serviceName);
		applicationContext.startService(intent);
		LocalNotificationManager.getInstance().generateNotification(intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
}
