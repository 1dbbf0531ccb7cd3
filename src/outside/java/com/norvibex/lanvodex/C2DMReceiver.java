/*
 * Handles push-registration events from the C2DM base receiver and keeps the result in the
 * "c2dmPref" shared preferences. When a registration id arrives, it is saved with the done flag
 * set to false and then posted to the back end together with the device uuid and device id.
 * Unregistration blanks the stored key and also clears the flag. Errors are only logged, and the
 * other base-class hook asks the shared network manager to resync.
 */
package com.norvibex.lanvodex;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.norvibex.lanvodex.Network.NetworkManager;
import com.norvibex.lanvodex.Network.NetworkRequest;
import com.norvibex.lanvodex.util.DeviceInfo;
import com.norvibex.lanvodex.util.Logger;

import java.util.HashMap;

public class C2DMReceiver extends C2DMBaseReceiver {
	static Logger LOG = new Logger("C2DMReceiver");

	static public String prefsName = "c2dmPref";
	static public String registrationKeyName = "registrationKey";
	static public String registrationDoneName = "registrationDone";

	public C2DMReceiver() {
		// The sender account is handed to the base receiver, which registers on behalf of that
		// sender.
		super("push.sender@mail.example");
	}

	@Override
	public final void onRegistered(Context context, String registrationId) {
		LOG.log("C2DMReceiver-onRegistered: "+registrationId);

		// store the registration locally, then send it to the back end
		SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, 0);
		SharedPreferences.Editor spe = sharedPreferences.edit();
		spe.putString(registrationKeyName, registrationId);
		// The flag is written as false before the server call is made; nothing in this class ever
		// sets it to true.
		spe.putBoolean(registrationDoneName, false);
		// Committing before the request goes out means the id is already stored even if the
		// network call fails.
		spe.commit();

		registerTokenWithServer(registrationId);
	}

	@Override
	public final void onUnregistered(Context context){
		LOG.log("C2DMReceiver-onUnregistered got here!");

		// clear the locally stored registration
		SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, 0);
		SharedPreferences.Editor spe = sharedPreferences.edit();
		spe.putString(registrationKeyName, "");
		spe.putBoolean(registrationDoneName, false);
		spe.commit();
	}

	@Override
	public final void a(String errorId) {
		LOG.log("C2DMReceiver-onError"+errorId);
	}

	@Override
	protected final void a() {
		NetworkManager.getInstance().resync();
	}

	/**
	 * Being static, it can resend any registration id without a receiver instance.
	 */
	static public void registerTokenWithServer(String registrationId) {
		HashMap<String, String> requestMap = new HashMap<String, String>();
		String deviceUUID = DeviceInfo.getUuid();
		String deviceId = DeviceInfo.getDeviceId();
		// The session key is always sent empty from here.
		requestMap.put("Rv_session_key", "");
		requestMap.put("c2dm_token", registrationId);
		requestMap.put("uuid", deviceUUID);
		requestMap.put("device_id", deviceId);
		NetworkRequest req = new NetworkRequest();
		req.setPath("2/cs/register_c2dm_token");
		req.setParams(requestMap);
		// The callback is given the same token, uuid and device id that go into the request.
		req.setCallback(new RegistrationCallback( registrationId, deviceUUID, deviceId));
		NetworkManager.getInstance().send(req);
	}
}
