package com.norvibex.lanvodex.Intents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InterruptButtonBroadcastReceiver
 *
 * Receives broadcasts for media and interrupt buttons, and calls the appropriate actions
 * based on the context of the system state and the user's preferences.
 */
public class InterruptButtonBroadcastReceiver extends BroadcastReceiver{
	private final RVLog logger = new RVLog("InterruptButtonBroadcastReceiver");
	/**
	 * Static so the pressed state outlives any single receiver instance and carries from the press
	 * broadcast to the release broadcast.
	 */
	private static boolean isPTTPressed = false;

	public InterruptButtonBroadcastReceiver(){

	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		if(Debug.InterruptButtonBroadcastReceiver.logLevel <= 2) logger.info("IBBR Got button " + intent);

		// Produce a mix panel event when broadcast receiver receives an intent.
		if (intent != null) {
			// Tracked for every non-null intent before any filtering, so unrelated button
			// broadcasts are recorded too.
			JSONObject properties = new JSONObject();
			try {
				properties.put("action", intent.getAction());
				properties.put("flags", intent.getFlags());
				properties.put("api_level", Build.VERSION.SDK_INT);
				final Bundle extras = intent.getExtras();
				if (extras != null) {
					properties.put("extras", extras.toString());
				}
				LanvodexApplication.getInstance().trackMixPanelEvent("/custom_ptt_action", properties);
			} catch (JSONException e) {
				ErrorReporter.report(e);
			}
		}

		// Ordered broadcasts other than ACTION_MEDIA_BUTTON are absorbed right away.
		// ACTION_MEDIA_BUTTON is not absorbed early, so the MediaSession or the handling
		// below gets a chance to process it first.
		final boolean isMediaButton = Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction());
		if (isMediaButton && isOrderedBroadcast()) {
			logger.info("SAMSUNG_FIX: ACTION_MEDIA_BUTTON ordered broadcast received, NOT absorbing early to allow MediaSession");
		}

		// Guarded by isOrderedBroadcast, since only an ordered broadcast can be aborted.
		if (isOrderedBroadcast() && !isMediaButton) {
			if(Debug.InterruptButtonBroadcastReceiver.logLevel <= 2) logger.info("IBBR Got media button absorbed (early, non-MEDIA_BUTTON)");
			abortBroadcast();
		}
		
		if(isMediaButton && !Utils.isMdSessionTurnedOff() && Utils.isRecordingUsingMediaButtonEnabled()){
			logger.info("SAMSUNG_FIX: ACTION_MEDIA_BUTTON passed checks, will handle via BroadcastReceiver");
			try{
				/* Try letting the audio utils handle the event */
				KeyEvent event = AudioUtils.getInstance().handleMediaButtonAction(context,intent);

				// A null event means it was already handled elsewhere (e.g. by the MediaSession
				// callback). Otherwise the ordered broadcast is absorbed after handling it.
				if(event != null){
					if (isOrderedBroadcast()) {
						if(Debug.InterruptButtonBroadcastReceiver.logLevel <= 2) logger.info("IBBR Got media button absorbed: " + event.toString());
						logger.info("SAMSUNG_FIX: Absorbing broadcast after handling ACTION_MEDIA_BUTTON");
						abortBroadcast();
					}

				} else {
					logger.info("SAMSUNG_FIX: handleMediaButtonAction returned null, event was handled elsewhere (likely MediaSession)");
				}
			
			} catch (Exception e){
				ErrorReporter.report(e);
			}
		} else if(isMediaButton) {
			logger.info("SAMSUNG_FIX: ACTION_MEDIA_BUTTON NOT handled by BroadcastReceiver (isMdSessionTurnedOff=" + Utils.isMdSessionTurnedOff() + ", isRecordingEnabled=" + Utils.isRecordingUsingMediaButtonEnabled() + "), allowing MediaSession to handle");
		}
		
		/* Handle custom PTT actions */

		// If the broadcast action is a known custom PTT action and the key code of its key event
		// matches the one registered for that action, the press is passed on to the custom PTT handler.
		String action = intent.getAction();
		if(CustomKeyCodes.PTTActionArray.containsKey(action)){
			KeyEvent extrasKeyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (extrasKeyEvent == null )
				return;
			int keyCode = extrasKeyEvent.getKeyCode();
			int keyAction = extrasKeyEvent.getAction();

			// A canceled key event clears the pressed state before the handler sees this event.
			if (extrasKeyEvent.isCanceled()){
				isPTTPressed = false;
			}


			// Both lookups must hold: the key code must equal the one registered for this action,
			// and PTTKeyCodeArray must map that code. The handler returns the new pressed state,
			// which is kept for the next key event.
			if(keyCode == CustomKeyCodes.PTTActionArray.get(action) && CustomKeyCodes.PTTKeyCodeArray.get(keyCode) != null) {
				isPTTPressed = com.norvibex.lanvodex.kyocera.Utils.INSTANCE
						.handleCustomPTTButtonPress(logger, isPTTPressed, keyAction, CustomKeyCodes.PTTKeyCodeArray.get(keyCode), context);
			}
		}
			
		// Call and camera buttons are only logged, never acted on.
		if( Intent.ACTION_CALL_BUTTON.equals(intent.getAction()) ) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if(Debug.InterruptButtonBroadcastReceiver.logLevel <= 2) logger.info("IBBR Got call button: " + event);
		}

		if( Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction()) ) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if(Debug.InterruptButtonBroadcastReceiver.logLevel <= 2) logger.info("IBBR Got camera button: " + event);
		}
		
	}
}
