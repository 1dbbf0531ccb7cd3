/*
 * Gets a push-messaging token on a background thread and registers it with the server when it
 * differs from the stored one or no registration has been confirmed, then logs an analytics event.
 * The server delegate records the outcome in preferences: on success it stores the token and sets
 * registrationDone, and on failure it clears both, so the next run tries again. The preferences
 * handle is static but is assigned only in the constructor, so the static sendRegistrationToServer
 * relies on an instance having been created first. Failures are kept as a message that
 * getLastError returns.
 */
package com.norvibex.lanvodex.CloudMessaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.io.IOException;

import org.json.JSONObject;

public class LanvodexRegistrationIntentService extends IntentService 
{
	private static final RVLog logger = new RVLog("LanvodexRegistrationIntentService");
	private static final String TAG = "CF";
	/**
	 * Shared by the instance and static paths, including the delegate callbacks that run after
	 * onHandleIntent returns.
	 */
	private static PreferencesCache prefs;
	/**
	 * Holds the last failure message: an exception's message from onHandleIntent, or the
	 * empty-token text. It starts as "" and is overwritten, never cleared.
	 */
	private static String error = "";

	public LanvodexRegistrationIntentService() {
		super(TAG);
		prefs = LanvodexApplication.getInstance().getPreferences();;
	}
	/**
	 * onHandleIntent is always called on a background thread by the IntentService class.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		try 
		{
			String senderId = getString(R.string.gcm_defaultSenderId);
			String token;
			// Locks on the constant TAG string, so token fetches in this process run one at a
			// time.
			synchronized (TAG) 
			{
				InstanceID instanceID = InstanceID.getInstance(this);
				token = instanceID.getToken(senderId, GoogleCloudMessaging.
						INSTANCE_ID_SCOPE, null);
			}
			
			String regId = prefs.read("registrationKey", "");
			boolean c2dmRegistered =   prefs.readBoolean("registrationDone", false);
			
			// store that token in the server.
			if (!token.equals(regId) || !c2dmRegistered)
			{
				sendRegistrationToServer(token);
				// Called on every attempt, whatever the delegate later records about the server's
				// answer.
				sendInfoToAnalytics();
			}
			

		} 
		catch (Exception e) 
		{
			// Any failure, including from getToken, ends here. Only its message is kept, and the
			// intent completes normally.
			error = e.getMessage();
		}
	}

	public static void unregister (Context ctx) throws IOException
	{
		 GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
		 gcm.unregister();
	}
	
	public static String getLastError() 
	{
		return error;
	}

	/**
	 * A null id removes the key, so the next onHandleIntent reads "" as the stored token and
	 * re-sends.
	 */
	private static void persistToken (String registrationId)
	{
		if (registrationId == null)
			prefs.remove("registrationKey");
		else
			prefs.write("registrationKey", registrationId);
	}

	private void sendInfoToAnalytics ()
	{
		try
		{   JSONObject props = new JSONObject();
		props.putOpt("caller", "registerC2DMIfNecessary");
		LanvodexApplication.getInstance().trackMixPanelEvent("/gcm_register", props);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Sends the GCM token to the server and records the outcome in the preferences.
	 * @param token GCM token
	 */
	public static void sendRegistrationToServer (final String token) 
	{
		if (TextUtils.isEmpty(token))
		{
			// Neither preference is touched here, so the stored state from earlier runs stays as
			// it was.
			error = "Token empty , GCM registration failed"; //send is not attempted.
			return;
		}

		final String installId = Utils.getInstallId();
		final String deviceId = Utils.getAndroidId();
		SessionManagerRequest r = new SessionManagerRequest();
		r.addQueryArg("Rv_session_key", "");
		r.addQueryArg("gcm_token", token);
		r.addQueryArg("client_name", "lanvodex");
		r.addQueryArg("uuid", installId);
		r.addQueryArg("device_id", deviceId);
		r.setEndpoint("2/cs/register_c2dm_token");
		r.setDelegate(new RVNetClientDelegate()
		{
			@Override
			public void didSuccessfullyConnect(SessionManagerRequest request) {}

			@Override
			public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request,int statusCode, String status) 
			{
				logger.info("GCM : successfully registered a reg key with server. "+token+" install_id: "+installId+" device_id: "+deviceId);

				prefs.writeBoolean("registrationDone", true);
				persistToken(token);
				return null;
			}

			@Override
			public void didReceiveJSONObject(SessionManagerRequest request,JSONObject jsonObject) {}

			@Override
			public void didReceiveChunk(SessionManagerRequest request, int reqId,byte[] chunk) {}

			@Override
			public void didFailWithError(SessionManagerRequest request,String error, int status ) 
			{
				logger.error("GCM : Failed to register a previously save reg key with server. "+status+" : "+error+" regId:"+token+" install_id: "+installId+" device_id: "+deviceId);
				// Resetting both values makes the condition in onHandleIntent true on its next
				// run.
				prefs.writeBoolean("registrationDone", false);
				persistToken (null);
			}
		});

		SessionManager.getInstance().request(r);
	}

	/**
	 * 
	 * @param token GCM token
	 * @throws IOException
	 */
	private void subscribeTopics(String token) throws IOException 
	{
		// not yet done
	}

}
