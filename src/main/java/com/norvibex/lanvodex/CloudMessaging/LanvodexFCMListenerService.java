/*
 * Handles incoming Firebase Cloud Messaging pushes and token refreshes. A push is first checked
 * for a priority downgrade. Only at high priority does it bring up the app, connectivity
 * listening, the session and the audio player service on background jobs. Its data then takes one
 * of three routes: a recall payload goes to RecallPush, an empty payload is tracked and reported
 * as an error, and anything else becomes a Bundle for LocalNotificationManager. A new token is
 * written to preferences and, for a logged-in user, registered with the server, whose reply sets
 * the registrationDone preference.
 */
package com.norvibex.lanvodex.CloudMessaging;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norvibex.lanvodex.Analytics.MPHelper;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerInterface;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SessionService;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.PreferencesCacheInterface;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.EventTrackerInterface;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Widget.WidgetUtils;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class LanvodexFCMListenerService extends FirebaseMessagingService {
	private final RVLog logger = new RVLog("LanvodexFCMListenerService");
	/**
	 * Taken from the application instance when the service is constructed, and used for every
	 * analytics event this service sends.
	 */
	private final EventTrackerInterface eventTracker = LanvodexApplication.getInstance();

	private static Long timeout = Long.valueOf(5000);


	public LanvodexFCMListenerService() {}


	/**
	 * Every exception raised inside is caught and passed to ErrorReporter, so none leaves this
	 * callback.
	 */
	@Override
	public void onMessageReceived(@NotNull RemoteMessage message)
	{
		super.onMessageReceived(message);
		try
		{
			int originalPriority = message.getOriginalPriority();
			int priority         = message.getPriority();
			int ttl              = message.getTtl();
			String messageId     = message.getMessageId();
			String collapseKey   = message.getCollapseKey();
			String from          = message.getFrom();
			String to            = message.getTo();

			// If priority was modified, then report this
			if (priority != originalPriority) {
				// The delivered priority differs from the sent one when FCM lowers it; the full
				// metadata report and the last deprioritized id and priority are recorded for
				// diagnosis.
				String report = "FCM remote message\n " +
					"Original Priority : " + originalPriority + " Priority : " + priority +
					" Ttl : " + ttl + " MessageId : " + messageId + " CollapseKey : " + collapseKey +
					" From : " + from + " To : " + to;

				ErrorReporter.log(report);
				ErrorReporter.lastKnownDeprioritizedFcmMsg(priority, messageId);
			}


			// Only high-priority pushes start background work and services; lower priorities just
			// log, and the data handling below runs in either case.
			if (message.getPriority() == RemoteMessage.PRIORITY_HIGH)
			{
				LanvodexApplication.getInstance().handleOnCreate();
				ConnectivityListener.getInstance().startListening(this);

				// Session start and audio player setup are submitted as two separate background
				// jobs.
				LanvodexApplication.getInstance()
								.runOnGeneralBackgroundExecutorHighPriority(() -> {
									ErrorReporter.log("Starting session from FCM");
									SessionService.startSession(this);
								});

				LanvodexApplication.getInstance()
								.runOnGeneralBackgroundExecutorHighPriority(() -> {
									// The audio player service and the media session start only
									// when stored login credentials exist.
									if (SessionManager.getInstance().hasLoginCredentials())
									{
										AudioPlayerServiceKt.Companion.startService(this,
												AudioUtils.buildStartAudioPlayerServiceNoMicroNoLocoIntent(this));
										Utils.toggleMediaSession(getApplicationContext(), true);
										
										// When the app is in the background, trigger widget re-enablement
										if (!LanvodexApplication.getInstance().isInForeground()) {
											ErrorReporter.log("App in background, triggering widget re-enablement from FCM");
											WidgetUtils.triggerWidgetReEnablement(getApplicationContext());
										}
									}
								});
			}
			else
			{
				ErrorReporter.log("Low priority FCM. Not starting services to avoid Android 14+ restrictions");
			}

			Map<String, String> data = message.getData();

			// Handle recall messages
			if (RecallPush.isRecall(data))
			{
				LanvodexApplication.getInstance().handleOnCreate();
				LanvodexApplication.getInstance()
								.runOnGeneralBackgroundExecutorHighPriority(() -> {
									new RecallPush().handle(data);
								});

				return;
			}

			// Handle empty FCM data
			if (MapUtils.isEmpty(data))
			{
				JSONObject props = new JSONObject();
				try
				{
					// A JSONException here is ignored, so the event is still tracked, possibly
					// without its reason property.
					props.putOpt("reason", MPHelper.FCM_ERROR_REASON_NO_DATA);
				}
				catch (JSONException jsonException)
				{
					// ignore
				}
				eventTracker.trackMixPanelEvent("fcm_error", props);

				StringBuilder desc = new StringBuilder();
				// Joins collapse key, message id, sender and sent time with " / "; a null string
				// field is appended as "null".
				desc.append(message.getCollapseKey()).append(" / ")
					.append(message.getMessageId()).append(" / ")
					.append(message.getFrom()).append(" / ")
					.append(message.getSentTime());

				ErrorReporter.report(new Exception("Empty FCM " + desc.toString()));
				ErrorReporter.log("Empty FCM " + desc.toString());
				LanvodexApplication.getInstance().handleOnCreate();

				return;
			}

			// Convert to bundle for notification processing
			final Bundle bundle = Utils.convertMapToBundle(data);

			// Note the push arrival for this message and thread
			SessionManager.getInstance().notePushArrivedForMessage(data.get("msg_id"), data.get("thread"));

			for (Map.Entry<String, String> kvp : data.entrySet())
			{
				String key = kvp.getKey();
			}

			// Notification generation is submitted as a background job rather than run inline.
			LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
				ErrorReporter.log("Submitting new notification");
				LocalNotificationManager.getInstance().generateNotification(bundle);
			});

		}
		catch (Exception exception)
		{
			ErrorReporter.report(exception);
		}
	}


	/**
	 * Persists the token first, then queues a job that registers it with the server and logs
	 * analytics, but only when a SessionManager exists and has login credentials.
	 */
	@Override
	public void onNewToken(@NonNull String token) {
		super.onNewToken(token);
		try {
			persistToken(token);
			final String finalToken = token;
			LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
				@Override
				public void run() {
					SessionManagerInterface sm = SessionManager.getInstance();
					if (sm != null && sm.hasLoginCredentials()) {
						sendRegistrationToServer(finalToken, sm);
						sendInfoToAnalytics();
					}
				}
			});
		} catch(Exception exception) {
			ErrorReporter.report(exception);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stores the token under the registrationKey preference on a background job; when preferences
	 * are unavailable it reports an error and nothing is stored.
	 */
	void persistToken(@NonNull String token) {
		final String persisting_token = token;

		LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
			@Override
			public void run() {
				PreferencesCacheInterface pm = LanvodexApplication.getInstance().getPreferences();
				if (pm != null) {
					pm.writeSync("registrationKey", persisting_token);
				} else {
					ErrorReporter.report(new Exception("Unable to register token"));
				}
			}
		});
	}


	/**
	 * Sends the token, install id and Android id to the register_c2dm_token endpoint, using the
	 * maximum retry limit. The delegate records the outcome in the registrationDone preference on
	 * a background job. It writes false on failure, after reporting the response code and body,
	 * and true on success.
	 */
	private void sendRegistrationToServer(String token, SessionManagerInterface sessionManager) {
		final String installId = Utils.getInstallId();
		final String deviceId = Utils.getAndroidId();
		final String registrationToken = token;

		SessionManagerRequest registerTokenRequest = new SessionManagerRequest();
		registerTokenRequest.addQueryArg("Rv_session_key", "");
		registerTokenRequest.addQueryArg("gcm_token", registrationToken);
		registerTokenRequest.addQueryArg("client_name", "lanvodex");
		registerTokenRequest.addQueryArg("uuid", installId);
		registerTokenRequest.addQueryArg("device_id", deviceId);
		registerTokenRequest.setRetryLimit(SessionManagerRequest.MAX_RETRY_LIMIT);
		registerTokenRequest.setEndpoint("2/cs/register_c2dm_token");

		registerTokenRequest.setDelegate(new SimpleRVNetClientDelegate() {
			@Override
			public void didFailWithError(SessionManagerRequest request, String responseBody, int responseCode) {
				String message = "FCM : Failed to register a previously save reg key with server. " + responseCode + " : " + responseBody;
				ErrorReporter.report(new Exception(message));
				LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
					@Override
					public void run() {
						PreferencesCacheInterface pm = LanvodexApplication.getInstance().getPreferences();
						if (pm != null) {
							pm.writeBooleanSync("registrationDone", false);
						} else {
							ErrorReporter.report(new Exception("Unable to mark FCM_REGISTRATION_DONE=false"));
						}
					}
				});
			}
			@Override
			public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int responseCode, String responseBody) {
				LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
					@Override
					public void run() {
						PreferencesCacheInterface pm = LanvodexApplication.getInstance().getPreferences();
						if (pm != null) {
							pm.writeBooleanSync("registrationDone", true);
						} else {
							ErrorReporter.report(new Exception("Unable to mark FCM_REGISTRATION_DONE=true"));
						}
					}
				});
				return null;
			}
		});


		// Errors thrown while issuing the request are reported instead of propagating into the
		// calling background job.
		try {
			sessionManager.request(registerTokenRequest);
		} catch (Exception exception) {
			ErrorReporter.report(exception);
		}
	}

	/**
	 * Tracks a /gcm_register event with caller set to registerC2DMIfNecessary; any failure,
	 * including a JSON error, is reported rather than thrown.
	 */
	private void sendInfoToAnalytics() {
		try {
			JSONObject props = new JSONObject();
			String caller = "registerC2DMIfNecessary";
			props = props.putOpt("caller", caller);
			eventTracker.trackMixPanelEvent("/gcm_register", props);
		} catch (Exception exception) {
			ErrorReporter.report(exception);
		}
	}
}
