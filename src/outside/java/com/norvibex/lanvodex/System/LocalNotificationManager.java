/*
 * Turns incoming message events into Android system notifications, in-app toasts and in-app tones,
 * and keeps the per-thread state that links those notifications. There are two entry points:
 * generateNotification(Bundle) takes push payloads and generateNotification(MessageHeader) takes
 * received headers. Both filter on login, duplicate ids, consumed state and user settings, then
 * either post through sendNotificationToSystem or park the notification in latestNotifIntent while
 * another one is busy or an image is still loading. sendNotificationToSystem builds the
 * notification, gives it a per-thread id, may add a group summary, and in extreme mode starts
 * repeat and flash tasks on one shared executor. Every path uses a bounded, insertion-ordered map
 * of notified ids both to drop duplicates and to know which message was notified last.
 */
package com.norvibex.lanvodex.System;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.CloudMessaging.LanvodexRegistrationIntentService;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.SyncController;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.NotificationQuickReplyActivity;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.Settings;
import com.norvibex.lanvodex.Settings.Support;
import com.norvibex.lanvodex.SmartWatch.LanvodexWatchAPI;
import com.norvibex.lanvodex.UIHelpers.InAppNotification;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Wearable.WearableTextMessageSenderService;
import com.norvibex.lanvodex.Widget.LanvodexWidgetConfigurationActivity;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily built singleton that also listens to the default shared preferences, so a change to the
 * stacked-notifications switch takes effect at once. The setters below only change fields. Stored
 * values reach this instance only through the constructor.
 */
public class LocalNotificationManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * The fixed ids let each kind of notification replace its previous copy instead of adding
	 * another. Per-thread message ids start at BASE_MSG_NOTIFICATION_ID, 105, which is above every
	 * fixed id declared here (the highest is 104), so the two ranges never collide.
	 */
	private static final int MESSAGE_GROUP_SUMMARY_NOTIF_ID = 104;
	private static final int XTREME_NOTIFICATION_ID = 103;
	private static final int UNSENT_MSG_NOTIFICATION_ID = 3;
	private static final int REPEAT_NOTIFICATION_ID = 2;
	private static final int BASE_MSG_NOTIFICATION_ID = 105;
	private static final int MIXPANEL_NOTIFICATION_ID = 100;

	public static final String EXTRA_MAINDEST_PROFILE = "profile";
	public static final String EXTRA_MAINDEST_CONTACTS = "contacts";
	public static final int NOTIFICATION_CUTOFF_TIME = 86400000;	// 86400000 milliSeconds = 24 Hours
	public static final String LAST_NOTIFIED_MESSAGE_ID = "last_notified_message_id";
	/**
	 * cleanseMessageId strips this suffix before duplicate lookups, so "m9_dur" is checked as
	 * "m9". String.replace removes every occurrence, not only a trailing one.
	 */
	public static final String AUDIO_DURATION_TRAILER = "_dur";
	public static final int FIRST_NOTIFICATION_ID = 1;
	public static final int UNSENT_NOTIF_DELAY_TIME = 7000;	//7 seconds
	/**
	 * Marks ids that arrived by push. Callers strip it before database lookups, so "push2_m9" is
	 * looked up as "m9", and isLastNotifiedMessage accepts either form of the id.
	 */
	public static final String NOTIF_PUSH2_PREFIX = "push2_";
	/**
	 * Paired with the synchronized getInstance, so the first caller builds the instance exactly
	 * once and every later call returns that same object.
	 */
	private static volatile LocalNotificationManager instance = null;
	private static RVLog logger = new RVLog("LocalNotificationManager");

	/**
	 * A single thread runs both the extreme repeat task and the flash task. The flash task sleeps
	 * for one second, so it can hold back a repeat tick by up to a second.
	 */
	private static ScheduledExecutorService notificationExecutor = Executors.newSingleThreadScheduledExecutor();
	private static final int REPLY_TO_MESSAGE_ACTIVITY_REQUEST_CODE = 42;
	private static final int CLEAR_GROUP_NOTIF_SET_REQUEST_CODE = 42;
	/**
	 * Capacity of the duplicate-check map. Inserting the 101st distinct id evicts the oldest one,
	 * and from then on that old message no longer counts as notified, so a late copy of it would
	 * notify again.
	 */
	private static final int NOTIFIED_MESSAGE_IDS_LIST_SIZE = 100;
	/**
	 * sendNotificationToSystem puts these keys into the audio-button intents, and
	 * modifyAudioNotification reads them back when a button is tapped. Their string values match
	 * the literal keys used by storeNotificationAsIntent and sendNextNotification, so
	 * "ticker_text" names the same data on both paths.
	 */
	private static final String EXTRA_TAG_TICKER = "ticker_text";
	private static final String EXTRA_TAG_WHEN_OFFSET = "when_offset";
	private static final String EXTRA_TAG_BADGE = "badge";
	private static final String EXTRA_TAG_LED_COLOUR = "led_colour";
	private static final String EXTRA_TAG_LED_OFF = "led_off";
	private static final String EXTRA_TAG_SENDER_ID = "sender_id";
	private static final String EXTRA_TAG_RECEIVER_ID = "receiver_id";
	private static final String EXTRA_TAG_SENDER_NAME = "sender_name";
	private static final String EXTRA_TAG_IS_BCHAT_RECP = "is_broadcast_recipient";
	private static final String MESSAGE_NOTIFICATION_GROUP_KEY = "message_notifs";
	private static final boolean enableWearableFeatures = true;
	private final Bitmap largeIconBitmap;
	private final StackNotifMessageInfo stackNotifMessageInfo = new StackNotifMessageInfo();
	/**
	 * Maps a thread id to its notification id. getNotifIdForThreadId fills it;
	 * onSharedPreferenceChanged and cleanup empty it, after which threads get new ids.
	 */
	private final ConcurrentHashMap<String, Integer> notifIdMap = new ConcurrentHashMap<>();
	/**
	 * The next per-thread id to hand out. It is only incremented inside synchronized(notifIdMap)
	 * in getNotifIdForThreadId. cleanup resets it to 105, but a change of the stacked setting does
	 * not.
	 */
	private volatile int AVAIL_NOTIF_ID = BASE_MSG_NOTIFICATION_ID;
	private int smallIconAccentColor;
	private final boolean STACKED_NOTIFS_ENABLED_DEFAULT;
	private ScheduledFuture<?> xtrNotificationTask;
	private ScheduledFuture<?> xtrNotificationFlashTask;
	private final NotificationManager notificationManager = (NotificationManager) LanvodexApplication.getInstance()
			.getSystemService(Context.NOTIFICATION_SERVICE);
	private final Context context = LanvodexApplication.getInstance().getApplicationContext();
	/**
	 * Vibration patterns are delay, on, off, on, in milliseconds. Extreme mode buzzes 1000 ms,
	 * pauses 1000 ms, buzzes 1000 ms. Normal mode starts at once, buzzes 100 ms, pauses 200 ms,
	 * then buzzes 300 ms.
	 */
	private final long[] xtrNotificationVibrationArray = new long[] { 0, 1000, 1000, 1000 };
	private final long[] normalNotificationVibrationArray = new long[] { 0, 100, 200, 300 };
	private final String stackedNotifsSharedPrefsKey = context.getString(R.string.stacked_notifs_prefs_key);
	private volatile boolean isStackedNotificationsEnabled;
	/**
	 * Both sounds are android.resource URIs that name a resource by its numeric id.
	 * getNotifSoundUri picks the first for normal notifications when the user chose no sound, and
	 * the second for extreme notifications.
	 */
	private final Uri defaultNormalNotifSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131099655");
	private final Uri xtrNotificationSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131099656");
	
	/**
	 * Running totals for the extreme repeat text: the unconsumed count per thread and the set of
	 * sender names seen so far. Both are filled in the repeat task's init and emptied only by
	 * stopXtrNotification, so totals build up across messages until extreme mode stops.
	 */
	private HashMap<String, Integer> xtrNotificationMessageCountMap = new HashMap<String, Integer>();
	private HashSet<String> xtrNotificationSendersSet = new HashSet<String>();
	/** Used to control the flow of procesing notification */
	private boolean isNotificationBusy = false;
	/**
	 * fetchImage sets this while a picture loads. Together with isNotificationBusy, which
	 * modifyAudioNotification sets during play or record, it sends new notifications into
	 * latestNotifIntent instead of posting them. clearNotificationBusyFlag resets both.
	 */
	private boolean deferNotif = false;
	/**
	 * A single slot for a notification that was held back. Each call to storeNotificationAsIntent
	 * overwrites it, so only the latest held-back notification is ever posted;
	 * sendNextNotification empties it.
	 */
	private Intent latestNotifIntent = null;
	private InAppNotification inAppNotification = new InAppNotification();
	private boolean isNotificationEnabled = true;
	private boolean isXtrNotificationEnabled = false;
	/** Should we vibrate the phone or not */
	private boolean isVibrateEnabled = true;	
	/** Should we have inapp notifs to be played ? */
	private boolean playInAppTone = false;
	private volatile boolean displayInAppNotif = false;	
	/** Uri; selected for notifications from ringtone chooser */
	private String soundUri = null;
	/**
	 * An ARGB colour built by setLedColor. Zero means normal notifications get no lights. The
	 * extreme repeat notification then uses defaultLedColor instead.
	 */
	private int ledColor;
	private int defaultLedColor;
	/**
	 * Holds the id most recently marked as notified, with any prefix kept as it was. clear(String)
	 * and the image-fetch callback compare against it through isLastNotifiedMessage.
	 */
	private String lastNotifiedMessageId = "";
	/** Keeps track of last 'NOTIFIED_MESSAGE_IDS_LIST_SIZE' notified messageid's in in-memory, FIFO queue (For checking duplicates later)*/
	private LinkedHashMap<String, Bundle> notifiedMessageIdsSet = new LinkedHashMap<String, Bundle>(NOTIFIED_MESSAGE_IDS_LIST_SIZE + 1) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bundle> eldest) {
			return size() > NOTIFIED_MESSAGE_IDS_LIST_SIZE;
		}
	};
	/**
	 * Once any thread is found with the xnotif tag this stays true for the life of the instance;
	 * nothing in this class sets it back to false.
	 */
	private boolean foundXtrThread = false;
	private boolean isSilNotificationEnabled = false;
	private SoundPool inAppMessageTone;
	/**
	 * Stays -1 until SoundPool.load returns an id. Playback also waits for isMessageToneLoaded,
	 * which the load listener sets later.
	 */
	private int inAppMessageToneID = -1;
	private boolean isMessageToneLoaded = false;
	/**
	 * generateNotification(MessageHeader) sets this from the conversation it handles.
	 * generateMessageText, generateTickerText and configureMessageByMessageType all read it, and
	 * on the push path it still holds whatever value the last header left.
	 */
	private boolean isHotline = false;
	private final LanvodexWatchAPI lanvodexWatchAPI = LanvodexWatchAPI.getInstance();

	/**
	 * Runs once, on the thread that first calls getInstance. The receiver is registered as not
	 * exported, so only this app's broadcasts with action clear_group_notif_set and the package
	 * name as category reach ClearGroupNotifSet. The preference listener registered at the end
	 * keeps the stacked setting current.
	 */
	private LocalNotificationManager() {
		final LanvodexApplication app = LanvodexApplication.getInstance();
		final Resources resources = app.getResources();
		final PreferencesCache pm = app.getPreferences();

		/* Read the values that were stored last time, if any */
		setNotificationEnabled(pm.readBoolean("notif_enabled", true));
		setXtrNotificationEnabled(pm.readBoolean("exnotif_enabled", false));
		setSilNotificationEnabled(pm.readBoolean("silnotif_enabled", false));
		setVibrateEnabled(pm.readBoolean("notif_vibrate", true));
		setSoundUri(pm.read("notif_ringtone", ""));
		setLedColor(pm.read("notif_led_color", "FFAA00"));
		this.smallIconAccentColor = resources.getColor(R.color.lanvodex_orange4);
		this.defaultLedColor = resources.getColor(R.color.notif_default_led_color);
		preLoadInappNotificationSound();
		this.largeIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.lanvodex_icon);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("clear_group_notif_set");
		intentFilter.addCategory(app.getPackageName());
		ClearGroupNotifSet notifSetClearer = new ClearGroupNotifSet();
		ContextCompat.registerReceiver(context, notifSetClearer, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		this.STACKED_NOTIFS_ENABLED_DEFAULT = resources.getBoolean(R.bool.stacked_notifs_default_setting);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.isStackedNotificationsEnabled = sharedPrefs.getBoolean(stackedNotifsSharedPrefsKey, STACKED_NOTIFS_ENABLED_DEFAULT);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The whole method is synchronized, so two threads asking at the same time cannot each build a
	 * manager. Each build registers a receiver and a listener, so a second one would duplicate
	 * them.
	 */
	public synchronized static LocalNotificationManager getInstance() {
		if (instance == null) {
			instance = new LocalNotificationManager();
		}
		
		return instance;
	}

	/**
	 * pre load inappNotification sound file and set the isMessageToneLoaded
	 * flag to true on successful loading
	 */
	private int preLoadInappNotificationSound() {
		// The pool allows up to 10 streams on the notification stream. load runs asynchronously,
		// so the returned id can be stored before the sound is ready to play.
		inAppMessageTone = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);

		inAppMessageTone
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						// SoundPool reports status 0 for a successful load. Until then
						// playInAppNotification does not play; it releases the pool and loads it
						// again.
						if (status == 0)
							isMessageToneLoaded = true;

					}
				});

		inAppMessageToneID = inAppMessageTone.load(context, R.raw.new_message_live,
				1);

		return inAppMessageToneID;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Toggling stacking empties the preview list and the thread-to-id map, so notifications
		// posted afterwards get fresh per-thread ids or the shared id 1.
		if (stackedNotifsSharedPrefsKey.equals(key)) {
			isStackedNotificationsEnabled = sharedPrefs.getBoolean(stackedNotifsSharedPrefsKey, STACKED_NOTIFS_ENABLED_DEFAULT);
			stackNotifMessageInfo.clear();
			notifIdMap.clear();
		}
	}

	/**
	 * Called from gcm receiver
	 *
	 * @param extras
	 */
	public void generateNotification(Bundle extras) {
		// A push that arrives while logged out unregisters the device and counts a metric instead
		// of notifying. Any exception from the credential check also ends processing silently.
		if (extras == null) {
			return;
		}

		SessionManager session = SessionManager.getInstance();
		if(session != null) {
			try {
				if ( !session.hasLoginCredentials()) {
					if (context != null) {
						LanvodexRegistrationIntentService.unregister(context);
						LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "gcm_for_loggedout_user", 1));
					}
					return;
				}
			} catch (Exception e) {
				return;
			}
		}

		// Payloads carrying mp_message or server_sent_message are marketing or server messages.
		// They skip every message check and go to sendMixPanelNotification, which posts under its
		// own fixed id.
		boolean isMixpanelNotification = extras.containsKey("mp_message") || extras.containsKey("server_sent_message");
		if (isMixpanelNotification) {
			sendMixPanelNotification(extras);
			return;
		}

		String tickerText = extras.getString("alert");
		String badge = extras.getString("badge");
		String threadId = extras.getString("thread");

		String messageId = extras.getString("msg_id");
		String messageType = extras.getString("type");
		String senderName	= extras.getString("sender_name");
		String timestampStr = extras.getString("timestamp");
		String userId = extras.getString("from_id"); //return to check which user sent this message
		String my_userId = extras.getString("to"); //lanvodex id to

		// A payload addressed to a different user id than the logged-in one is only counted and
		// logged. Processing continues, so it can still produce a notification.
		boolean misMatchUserId = false;
			if (!(SessionManager.getInstance().getUserId()).equals(my_userId))
				misMatchUserId = true;

		// log mismatched user and log id
		if(misMatchUserId) {
			LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "notification_message_user_mismatch", 1));
			try {
				JSONObject logEvents = new JSONObject();
				logEvents.putOpt("log_type", "mismatch_user_logs");
				logEvents.putOpt("from_id", userId);
				logEvents.putOpt("to_id", my_userId);
				logEvents.putOpt("my_id", SessionManager.getInstance().getUserId());
				logEvents.putOpt("message_id", messageId);
				logEvents.putOpt("thread_id", threadId);
				LanvodexMetrics.addLogEvents(logEvents);
			} catch (Exception e) {
				Mint.logException(e);
			}
		}

		// For ids not yet seen, a message already consumed in the database is recorded as notified
		// under its id with push2_ stripped, and nothing is shown. For example, "push2_m4" records
		// "m4".
		if (!hasNotifiedForMessageId(messageId)) {
			String messageIdToTest = messageId;
			if (!TextUtils.isEmpty(messageId) && messageId.startsWith(NOTIF_PUSH2_PREFIX)) {
				messageIdToTest = messageId.replace(NOTIF_PUSH2_PREFIX, "");
			}
			MessageHeader dBMessHeader = MessageController.getInstance().messageHeaderForMessageId(messageIdToTest, false);
			if ((null != dBMessHeader) && (dBMessHeader.isConsumed())) {
				addToNotifiedMessagedIds(messageIdToTest, null);
				return;
			}
		}

		// A missing or unknown type falls back to AUDIO, so checkBasicNotificationConditions
		// treats it as a type that needs a notification.
		MessageHeader.CONTENT_TYPES contentType = MessageHeader.getContentTypeFromString(messageType);
		if ((null == contentType) || (MessageHeader.CONTENT_TYPES.UNKNOWN == contentType)) {
			contentType = MessageHeader.CONTENT_TYPES.AUDIO;
		}
		// For file shares the pushed alert text is replaced. senderName may be null, which puts
		// the text "null" in front.
		if(contentType == MessageHeader.CONTENT_TYPES.FILE_SHARE)
			tickerText = senderName + " " + context.getString(R.string.shared_file);
		if (checkBasicNotificationConditions(threadId, messageId, userId, contentType)) {
			long when;
			try {
				// The server sends seconds, possibly fractional. "12.5" becomes 12500 ms, and an
				// empty or unparsable value falls back to the current time.
				if (!TextUtils.isEmpty(timestampStr)) {
					when = (long) (Double.valueOf(timestampStr) * 1000L); // server sends time stamp in seconds, so convert it milliseconds
				} else
					when = System.currentTimeMillis();
			} catch (Exception e) {
				when = System.currentTimeMillis();
			}

			// While an audio action is running, the notification is held in latestNotifIntent and
			// waits for sendNextNotification. Unlike the header path, deferNotif is not checked
			// here.
			if (isNotificationBusy) {
				storeNotificationAsIntent(tickerText, badge, threadId, userId, my_userId, senderName, when, messageId, contentType, true);
			} else {
				sendNotificationToSystem(tickerText, badge, threadId, userId, my_userId, senderName, when, messageId, contentType, true);
			}

			// When the notification was posted, sendNotificationToSystem already recorded the id,
			// so this changes nothing. When it was held back, this records the id with null extras
			// so a repeat of the push is dropped.
			addToNotifiedMessagedIds(messageId, null);

			// wake up the session manager
			SessionManager.getInstance().wakeMeUp("gcm");
		}
	}
	/*
	 * Called to present an In-App Notification
	 */
	public void sendAnInAppNotification(String title, String message, final View.OnClickListener onClickListener){
				
		inAppNotification.createNotif(title, message);
		inAppNotification.setImage(R.drawable.lanvodex_icon);
		// The wrapper always hides the toast first, and only then runs the caller's listener,
		// which may be null.
		inAppNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inAppNotification.hide(v);
				if (onClickListener != null) {
					onClickListener.onClick(v);
				}
			}
		});
		inAppNotification.showToast();
		
	}
	
	/**
	 * Called for a received message header
	 *
	 * @param mh
	 */
	public void generateNotification(MessageHeader mh){
		
		final String threadId = mh.getThreadId();
		final String senderName = mh.getSenderName();
		final String messageId = mh.getMessageId();
		String sender_id = mh.getFrom();
		MessageHeader.CONTENT_TYPES messageType = mh.getType();
		String subContentType = mh.getSubType();
		String recv_Id = SessionManager.getInstance().getUserId();
		
		// The toast needs both the stored notif_display_inapp preference and the runtime flag set
		// by displayInAppNotification, which in turn requires login credentials.
		final boolean displayNotifs = LanvodexApplication.getInstance().getPreferences().readBoolean("notif_display_inapp", true) && displayInAppNotif;			
		// A FILE_SHARE subtype overrides the header's own type for every check and text below.
		if( MessageHeader.CONTENT_TYPES.FILE_SHARE.toString().equals(subContentType))
			messageType = MessageHeader.CONTENT_TYPES.FILE_SHARE;
		// Messages that refer only to messages already notified are dropped here. See
		// shouldINotify for the empty and malformed cases.
		if(!shouldINotify(mh))
			return;
		
		Conversation c= ConversationController.getInstance().getConversationWithThreadId(threadId);
		if(c==null)
			return;
		// The conversation is required: without one nothing is shown and the id is not recorded,
		// so a later copy can still notify.
		isHotline = c.isHotLine();
		String messageText = generateMessageText(c,mh);
		
		// With the app visible and unlocked, no system notification is made; at most a toast and a
		// tone. While a sync runs this branch is skipped, and the message falls through to the
		// system-notification checks, which also return false while the app is visible.
		if(isAppInForeGroundAndScreenUnlocked() && doesMessageTypeNeedNotification(messageType) && !SyncController.getInstance().isSyncing()){
			// No toast or tone for the thread the user is looking at, but the id below is still
			// recorded as notified.
			if(!c.getThreadId().equals(ConversationController.getInstance().getActiveThreadId())){
				if(displayNotifs){
						try {
							inAppNotification.createNotif(senderName, messageText);
							//Check if we have thumbnail in cache
							Profile userProfile = ProfilesController.getInstance().getProfileForUserId(sender_id, false);
							if(userProfile!=null){
								Bitmap userProfileBitmap = ImageCache.getInstance()
										.getImageFromLocalStorage(userProfile.getImageUrl());
								if(userProfileBitmap==null)
									inAppNotification.setImage(R.drawable.lanvodex_icon);
								else
									inAppNotification.setNotificationImageBitmap(userProfileBitmap);
								}
							final MessageHeader.CONTENT_TYPES finalMessageType = messageType;
							inAppNotification.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									inAppNotification.hide(v);
									final Bundle eventBundle = new Bundle();
									eventBundle.putString("thread_id", threadId);
									String forwardType = finalMessageType != null ? finalMessageType.toString() : "unknown";
									eventBundle.putString("media_type", forwardType );
									MessageBroker.postMessage("handle_inapp_notif", eventBundle, true);
								}
								});
							inAppNotification.showToast();
						}catch(Exception e){
							// the tone is still played below
						}finally{
							playInAppNotification();
						}
				}else{
					playInAppNotification();
				}				
			}
			// Recording the id here keeps a later push for the same message from raising a system
			// notification.
			addToNotifiedMessagedIds(messageId, null);
			return;
			
		} else if (checkBasicNotificationConditions(mh)) {
				// Consumed messages are recorded as notified and stop here; a missing header does
				// not block the notification.
				MessageHeader dBMessHeader = MessageController.getInstance().messageHeaderForMessageId(messageId, false);
				if((null != dBMessHeader) && (dBMessHeader.isConsumed())){
					addToNotifiedMessagedIds(messageId, null);
					return;
				}
				
				// Threads tagged ignored and messages sent by this user are skipped, and their ids
				// are not recorded.
				JSONObject tags = ConversationController.getInstance().getConversationTagsWithThreadId(threadId);
				// mute ignored convs 
			    if(!tags.has("ignored") && !SessionManager.getInstance().isMyUsername(mh.getFrom())){	
					// For IMAGE and VIDEO, generateTickerText calls fetchImage, which sets
					// deferNotif. The check just below then holds the notification back, and it is
					// posted when the image fetch calls back.
					String tickerText = generateTickerText(c,senderName,messageType, messageId, mh);
					if (isNotificationBusy || deferNotif) {
						storeNotificationAsIntent(tickerText, "", threadId, sender_id, recv_Id, senderName, (long) (mh.getTimestamp() * 1000.0), messageId, messageType, false);
					} else {
						sendNotificationToSystem(tickerText, "", threadId, sender_id, recv_Id, senderName, (long) (mh.getTimestamp() * 1000.0), messageId, messageType, false);
					}
					addToNotifiedMessagedIds(messageId, null);
			    }	
		}
		
	}
	

	private String generateMessageText(Conversation c, MessageHeader mh) {
		StringBuilder messageBuilder = new StringBuilder();
		MessageHeader.CONTENT_TYPES messageType = mh.getType();
		
		
		// Builds the toast body. Hotline chats leave out the conversation subject: a TEXT body
		// "hi" in a chat with subject "Team" gives "Team: hi" normally and "hi" in a hotline.
		// Types not listed give an empty string.
		switch(messageType){
		case AUDIO_UPDATE:
		case AUDIO:
			if(isHotline)
				messageBuilder.append(LanvodexApplication.getInstance().getString(R.string.is_talking));
			else
				messageBuilder.append(c.getSubject() + ": "+ LanvodexApplication.getInstance().getString(R.string.is_talking));
			break;
			
		case IMAGE: 
			if(isHotline)
				messageBuilder.append(LanvodexApplication.getInstance().getString(R.string.sent_you_a_photo));
			else
				messageBuilder.append(c.getSubject() + " " + LanvodexApplication.getInstance().getString(R.string.sent_you_a_photo));
			break;
			
		case VIDEO: 
			if(isHotline)
				messageBuilder.append(LanvodexApplication.getInstance().getString(R.string.sent_you_a_video));
			else
				messageBuilder.append(c.getSubject() + " " + LanvodexApplication.getInstance().getString(R.string.sent_you_a_video));
			break;
	
		case TEXT:
			if(isHotline)
				messageBuilder.append(mh.getBody());
			else
				messageBuilder.append(c.getSubject() + ": "+mh.getBody());
			break;
			
		case FILE_SHARE:
			if(isHotline)
				messageBuilder.append( LanvodexApplication.getInstance().getString(R.string.shared_file));
			else
				messageBuilder.append(c.getSubject() + ": " + LanvodexApplication.getInstance().getString(R.string.shared_file));
			break;
		case ADD_PARTICIPANTS:


				messageBuilder.append( c.getSubject() + ": " + LanvodexApplication.getInstance().getString(R.string.added_a_person_to_this_chat));
				break;


		default: break;
		}
		
		return messageBuilder.toString();
	}

	/**
	 * Builds the system ticker, with the sender name added. For example a TEXT "hi" from Ann in
	 * "Team" gives "Team: Ann hi", and in a hotline "Ann: hi". The hotline VIDEO text leaves out
	 * the sender name.
	 */
	private String generateTickerText(Conversation c, String senderName, MessageHeader.CONTENT_TYPES messageType, String messageId, MessageHeader mh){
		StringBuilder tickerTextBuilder = new StringBuilder();
		switch(messageType){
		case AUDIO_UPDATE:
		case AUDIO:
			if(isHotline)			
				tickerTextBuilder.append(senderName + " "+ LanvodexApplication.getInstance().getString(R.string.is_talking));
			else
				tickerTextBuilder.append(c.getSubject() + ": "+ senderName + " "+ LanvodexApplication.getInstance().getString(R.string.is_talking));
			break;
			
		case IMAGE: 
			if(isHotline)
				tickerTextBuilder.append(senderName + " "+ LanvodexApplication.getInstance().getString(R.string.sent_you_a_photo));
			else
				tickerTextBuilder.append(c.getSubject() + ": "+ senderName + " "+ LanvodexApplication.getInstance().getString(R.string.sent_you_a_photo));
			// Side effect: starts the image fetch and marks the notification as deferred, so
			// callers must run this before checking deferNotif.
			if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				fetchImage(messageId, false);
			}
			break;
			
		case VIDEO: 
			if(isHotline)
				tickerTextBuilder.append(LanvodexApplication.getInstance().getString(R.string.sent_you_a_video));
			else
				tickerTextBuilder.append(c.getSubject() + ": "+ senderName + " "+ LanvodexApplication.getInstance().getString(R.string.sent_you_a_video));
			if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				fetchImage(messageId,true);
			}
			break;
	
		case TEXT:
			if(isHotline)
				tickerTextBuilder.append(senderName + ": " + mh.getBody());
			else
				tickerTextBuilder.append(c.getSubject() + ": "+ senderName + " "+ mh.getBody());
			break;
			
		case FILE_SHARE:
			if(isHotline)
				tickerTextBuilder.append(senderName + ": "+ LanvodexApplication.getInstance().getString(R.string.shared_file));
			else
				tickerTextBuilder.append(c.getSubject() + ": "+ senderName + " " + LanvodexApplication.getInstance().getString(R.string.shared_file));
			break;
			

		case ADD_PARTICIPANTS:


				tickerTextBuilder.append(c.getSubject() + ": "+ senderName + " "+ LanvodexApplication.getInstance().getString(R.string.added_a_person_to_this_chat));
				break;

		default: break;
		}

		return tickerTextBuilder.toString();
	}
	
	/**
	 * The fetch callback posts the held-back notification only if this message is still the last
	 * one notified. The task scheduled 2 s later only clears the busy and defer flags and leaves
	 * latestNotifIntent in place. Videos fetch messageId + ".thm".
	 */
	private void fetchImage(final String messageId, boolean isVideo){
		
		ImageCache.getInstance().fetchPicasaPicture(isVideo?(messageId + ".thm"):messageId, 
			new ImageCache.PicasaImageFetcher() {
				
				@Override
				public void run() {
					// We should send the notification soon as we know the image has been loaded (or we failed)
					//We will schedule a task after 2 seconds which should send next notification no matter what
					
					if(isLastNotifiedMessage(messageId))
						sendNextNotification();
				}
			},false);
		deferNotif=true;
		LanvodexApplication.getInstance().scheduleOnGeneralBackgroundExecutorHighPriority(new Runnable() {
			
			@Override
			public void run() {
				clearNotificationBusyFlag();
				
			}
		}, 2000L, TimeUnit.MILLISECONDS);
		
	}

	/**
	 * plays the inapp notification sound, or reloads it if it is not loaded yet
	 */
	private void playInAppNotification() {
		// The tone plays only when the notif_inapp preference, the runtime playInAppTone flag and
		// the ringer are all on. If the sound is not loaded yet, or was released, this call
		// reloads it instead of playing, so that message gets no tone.
		boolean enablePopup = LanvodexApplication.getInstance()
				.getPreferences()
				.readBoolean("notif_inapp", true)
				&& playInAppTone;
		if (enablePopup
				&& (SystemAudioManager.getInstance().isRingerOn())) {

			if (isMessageToneLoaded && null != inAppMessageTone) {
				float soundVolume = getVolume();
				inAppMessageTone.play(inAppMessageToneID, soundVolume,
						soundVolume, 1, 0, 1);
			} else {
				if(null != inAppMessageTone) {
					inAppMessageTone.release();
					inAppMessageTone = null;
				}
				preLoadInappNotificationSound();
			}
		}
	}



	/**
	 * Returns the notification stream's volume index from AudioManager, which
	 * playInAppNotification passes as both the left and right volume.
	 */
	private float getVolume() {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager
				.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	}

	/**
	 * An empty id falls back to the last notified id. The result is null when the id was evicted,
	 * was never notified, or was recorded without extras.
	 */
	public Bundle getLastDeliveredMessageBundle(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            messageId = lastNotifiedMessageId; //Just to  be safe
        }
		return notifiedMessageIdsSet.get(messageId);
	}

	/**
	 * Writes into the same bounded set used for duplicate checks, so this also marks the message
	 * as notified, and records it as the last notified message.
	 */
	private void setLastDeliveredMessageBundle(String messageId, Bundle b) {
		lastNotifiedMessageId = messageId;
		notifiedMessageIdsSet.put(messageId, b);
	}

	/**
	 * Base look for every notification posted here. Later calls such as setLargeIcon replace the
	 * large icon set here.
	 */
	private void setCommonNotifSettings(NotificationCompat.Builder notifBuilder) {
		notifBuilder.setColor(smallIconAccentColor)
				.setSmallIcon(R.drawable.lanvodex_notification_icon)
				.setLargeIcon(largeIconBitmap);
	}

	/**
	 * Set common message notifications settings to be used for all the lanvodex
	 * message notifications. This includes the message notification group, any
	 * message notification group summary, and any successive single message
	 * notifications.
	 *
	 * @param notifBuilder
	 *            the {@link NotificationCompat.Builder} for the notification
	 */
	private void setCommonMessageNotificationSettings(NotificationCompat.Builder notifBuilder) {
		setCommonNotifSettings(notifBuilder);
		notifBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setAutoCancel(true);
	}

	/**
	 * Set individual notification settings to be used for individual message
	 * notifications.
	 *
	 * @param notifBuilder
	 *            the {@link NotificationCompat.Builder} for the notification
	 * @param isBroadcastRecipient
	 * 			  true if the message pertaining to the notification is a
	 * 			  broadcast chat. False otherwise.
	 * @param threadId
	 *            the thread id of the conversation associated with the
	 *            notification
	 * @param messageId
	 *            the message id of the message pertaining to the notification
	 * @param senderName
	 *            the name of the sender
	 * @param messageType
	 *            the message type of the message pertaining to the notification
	 */
	private void setIndividualMessageNotificationSettings(NotificationCompat.Builder notifBuilder, boolean isBroadcastRecipient, String threadId, String messageId,
														  String senderName, MessageHeader.CONTENT_TYPES messageType) {
		setCommonMessageNotificationSettings(notifBuilder);

		// A broadcast recipient gets no reply action.
		if (!isBroadcastRecipient) {
			/* Reply Action; not offered to broadcast recipients */
			Intent replyIntent = new Intent(context, NotificationQuickReplyActivity.class);
			// The unique lanvodex:<messageId> data keeps each reply PendingIntent distinct, even
			// though all of them share request code 42 and FLAG_UPDATE_CURRENT.
			Uri uniqueMessageUri = new Uri.Builder().scheme("lanvodex").path(messageId).build();
			// Without the unique data URI, replies to different messages would resolve to one
			// PendingIntent carrying the last message's extras.
			replyIntent.setData(uniqueMessageUri);
			replyIntent.putExtra("thread_id", threadId).putExtra("message_id", messageId)
					.putExtra("sender_name", senderName).putExtra("content_type", messageType.toString());
			PendingIntent replyActivityPendingIntent = PendingIntent.getActivity(context, REPLY_TO_MESSAGE_ACTIVITY_REQUEST_CODE, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notifBuilder.addAction(R.drawable.ic_reply, context.getString(R.string.reply), replyActivityPendingIntent);

		}
	}

	@SuppressWarnings("ConstantConditions")
	private void sendNotificationToSystem(String tickerText, String badge, String threadId, String senderId, String recv_id, String senderName, long timestampMs,
										  String messageId, MessageHeader.CONTENT_TYPES messageType, boolean fromGcm) {
		// An extreme notification needs the feature plus either the global switch or the thread's
		// xnotif tag. Silent needs the global switch or the thread's silent tag.
		final boolean isXtrNotifFeatureAvailable = LanvodexApplication.getInstance().getFeatureManager().isExtremeNotificationsAvailable();
		final boolean isXtrNotification = isXtrNotifFeatureAvailable && (isXtrNotificationEnabled || checkExtremeNotificationForChat(threadId));
		final boolean isSilNotification = isSilNotificationEnabled || checkSilentForChat(threadId);
		final boolean isInterruptAvailable = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable();
		final boolean isAudio = MessageHeader.CONTENT_TYPES.AUDIO.equals(messageType)
				|| MessageHeader.CONTENT_TYPES.AUDIO_UPDATE.equals(messageType);
		final Resources res = context.getResources();
		Intent notificationIntent = buildNotificationIntent(threadId);
		// The "" + prefix turns null into the string "null", so these extras are always present
		// strings.
		notificationIntent.putExtra("message_id", "" + messageId);
		notificationIntent.putExtra(EXTRA_TAG_SENDER_ID, "" + senderId);
		notificationIntent.putExtra("lanvodex_id", "" + recv_id);
		// Records when the notification was handed to the system, in epoch milliseconds as a
		// string.
		notificationIntent.putExtra("message_in_notif_center", "" + System.currentTimeMillis());
		notificationIntent.putExtra("message_route_from", (fromGcm) ? "gcm" : "updates");
		// This also marks the message as notified and makes it lastNotifiedMessageId. Because the
		// key is now present, a later addToNotifiedMessagedIds call for this id changes nothing.
		setLastDeliveredMessageBundle(messageId, notificationIntent.getExtras());

		// Every message uses request code 0 and FLAG_UPDATE_CURRENT. The thread URI set by
		// buildNotificationIntent gives each thread its own PendingIntent, and a newer message in
		// the same thread replaces its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		CharSequence contentTitle = context.getString(R.string.app_name);

		final Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
		/* Building notification; only for this message */
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		// interruptOk needs the feature and a known conversation. An interrupt-tagged conversation
		// then suppresses extreme mode: feature on, extreme enabled, interrupt tag present gives a
		// normal notification.
		final boolean interruptOk = isInterruptAvailable && (conv != null);
		final boolean isBusinessHotLine = interruptOk ? conv.hasInterruptTag() : false;
		final boolean shouldMakeXtrNotification = isXtrNotification && (!interruptOk || !isBusinessHotLine);

		notificationBuilder.setContentIntent(contentIntent)
				.setContentTitle(contentTitle)
				.setContentText(tickerText)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText));

		if (LanvodexApplication.getInstance().isBusinessUser()) {
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.lanvodex_business_notification_icon));
		}


		// These values are computed once and shared by the message notification and any group
		// summary, so both sound and vibrate the same way.
		final int badgeNumber = getBadgeNumber(badge);
		final Uri notifSoundUri = getNotifSoundUri(shouldMakeXtrNotification, isSilNotification);
		final boolean shouldSetNotifSound = shouldSetNotifSound(threadId, shouldMakeXtrNotification, isSilNotification, isInterruptAvailable, isAudio);
		final int argb = calculateNotifLight(shouldMakeXtrNotification);
		decorateNormalNotification(notificationBuilder, badgeNumber, shouldMakeXtrNotification, shouldSetNotifSound, notifSoundUri, argb, tickerText, timestampMs);

		final LanvodexApplication app = LanvodexApplication.getInstance();
		/* Audio buttons in the notifications drawers */
		if (app.getFeatureManager().isNotificationButtonsAvailable()) {
			// A recipient is a non-administrator in a broadcast chat. Unknown conversations and
			// non-broadcast chats count as not recipients and so keep the reply action.
			boolean isBroadcastRecip = (conv == null) ?
					false :
					conv.isBroadcast() ?
							!conv.isAdministrator(null) :
							false;
			// The button intents carry the id without its push2_ prefix, while the reply action
			// above gets the raw id.
			String msgId = messageId == null ? "" : messageId.replace(NOTIF_PUSH2_PREFIX, "");
			Intent notifParamIntent = new Intent();
			// These extras come back through the Play, Stop and Delete broadcasts and are read by
			// modifyAudioNotification. Here content_type is the isAudio boolean, not the enum
			// stored by storeNotificationAsIntent.
			notifParamIntent.putExtra(EXTRA_TAG_TICKER, tickerText)
					.putExtra(EXTRA_TAG_WHEN_OFFSET, timestampMs)
					.putExtra(EXTRA_TAG_BADGE, badgeNumber)
					.putExtra(EXTRA_TAG_LED_COLOUR, argb)
					.putExtra(EXTRA_TAG_LED_OFF, shouldMakeXtrNotification ? 1000 : 500)
					.putExtra(EXTRA_TAG_SENDER_ID, senderId)
					.putExtra(EXTRA_TAG_RECEIVER_ID, recv_id)
					.putExtra("thread_id", threadId)
					.putExtra("message_id", msgId)
					.putExtra("fired_from", "notif_action")
					.putExtra("content_type", isAudio)
					.putExtra(EXTRA_TAG_IS_BCHAT_RECP, isBroadcastRecip);

			setIndividualMessageNotificationSettings(notificationBuilder, isBroadcastRecip, threadId, messageId, senderName, messageType);
			// Add audio buttons (if audio is its type), also adds delete intent
			addNotificationAudioButtons(notificationBuilder, isAudio, isBroadcastRecip, "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_END_AUDIO_FROM_NOTIFICATION_DRAWER", notifParamIntent);
		}
		else {
			// Without notification buttons, dismissing only fires a bare user-cleared broadcast
			// that has no extras.
			notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_USER_CLEARED_NOTIFICATION"), 0));
		}

		// Runs after the business-icon step above and sets the large icon itself, then adds a big
		// picture for image and video messages.
		configureMessageByMessageType(senderId, messageType, notificationBuilder, messageId);

		if (isStackedNotificationsEnabled) {
			/* Build the individual message notification with a message notification group key */
			String convPreview = generateGroupSummaryMessagePreview(tickerText, conv, messageType);
			// One preview per thread key feeds the summary's inbox lines. ClearGroupNotifSet,
			// clear, onSharedPreferenceChanged and cleanup empty the previews.
			stackNotifMessageInfo.put(threadId, convPreview);
			notificationBuilder.setGroup(MESSAGE_NOTIFICATION_GROUP_KEY);

			/* Build the message notification group summary to go with individual notifications */
			if( stackNotifMessageInfo.size() > 1){
			// The summary is only built once stackNotifMessageInfo holds more than one entry, so a
			// single thread shows just its own notification.
			NotificationCompat.Builder groupSummaryNotifBuilder = new NotificationCompat.Builder(context);
			NotificationCompat.InboxStyle groupSummaryNotifStyle = new NotificationCompat.InboxStyle();
			for (String messagePreview : stackNotifMessageInfo.getOrderedMessagePreviews()) {
				groupSummaryNotifStyle.addLine(messagePreview);
			}
			// The format gets the number of entries. With previews from three threads the summary
			// title is built with 3.
			String title = String.format(res.getString(R.string.stacked_notif_summary_title), stackNotifMessageInfo.size());
			String myUsername = ProfilesController.getInstance().getMyProfile().getProfileUsername();
			groupSummaryNotifStyle.setSummaryText(myUsername)
					.setBigContentTitle(title);

			// Build the intent for the summary pending intent
			final Intent groupNotifContentIntent = new Intent(context, MainActivity.class);
			groupNotifContentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// Put it all together.
			groupSummaryNotifBuilder.setStyle(groupSummaryNotifStyle)
					.setContentIntent(PendingIntent.getActivity(context, CLEAR_GROUP_NOTIF_SET_REQUEST_CODE, groupNotifContentIntent, PendingIntent.FLAG_UPDATE_CURRENT))
					.setGroup(MESSAGE_NOTIFICATION_GROUP_KEY)
					.setGroupSummary(true)
					.setContentTitle(title);

			// The summary repeats the message's ticker, sound, vibration and lights, so posting it
			// alerts the same way as the message itself.
			decorateNormalNotification(groupSummaryNotifBuilder, badgeNumber, shouldMakeXtrNotification, shouldSetNotifSound, notifSoundUri, argb, tickerText, timestampMs);
			setCommonNotifSettings(groupSummaryNotifBuilder);
			notificationManager.notify(MESSAGE_GROUP_SUMMARY_NOTIF_ID, groupSummaryNotifBuilder.build());
			}

		}


			if(enableWearableFeatures) {
				LanvodexWearableExtention.addWearableFeaturesToNotification(notificationBuilder, threadId);
			}

		// With stacking on, each thread keeps its own id and a new message replaces only that
		// thread's notification. With stacking off, every message shares id 1.
		final int NOTIF_ID = getNotifIdForThreadId(threadId);
		/* Post the individual message notification, or single message notification */
		notificationManager.notify(NOTIF_ID, notificationBuilder.build());

		// Only extreme notifications start the repeat and flash tasks. Any earlier repeat or flash
		// task is cancelled first inside scheduleRepeatingNotification.
		if (shouldMakeXtrNotification) {
			scheduleRepeatingNotification(threadId, senderName, messageId, messageType);
		}

		lanvodexWatchAPI.sendNotification(messageId, threadId, senderId, tickerText, messageType);

	}

	/**
	 * A non-blank TEXT ticker is used as it is. Every other case gets a generic label: an IMAGE in
	 * "Team" gives "Team: " plus the image label. FILE_SHARE, ADD_PARTICIPANTS and other types get
	 * an empty label, giving "Team: ".
	 */
	private String generateGroupSummaryMessagePreview(String tickerText, Conversation conv, MessageHeader.CONTENT_TYPES messageType) {
		if (!MessageHeader.CONTENT_TYPES.TEXT.equals(messageType) || StringUtils.isBlank(tickerText)) {
			String msgPreview = "";
			switch (messageType) {
				case AUDIO:
					msgPreview = context.getString(R.string.audio_message);
					break;
				case IMAGE:
					msgPreview = context.getString(R.string.image_received);
					break;
				case VIDEO:
					msgPreview = context.getString(R.string.video_message);
					break;
				case FILE_SHARE:
					break;
				case ADD_PARTICIPANTS:
					break;
				case TEXT:
					msgPreview = context.getString(R.string.text_message);
					break;
				default:
					break;
			}
			if (null != conv) {
				tickerText = String.format("%s: %s", conv.getSubject(), msgPreview);
			} else {
				tickerText = msgPreview;
			}
		}
		return tickerText;
	}

	/**
	 * The result always equals ledColor: when lights are skipped, ledColor is already 0. In
	 * extreme mode it can therefore be 0 even though lights are requested.
	 */
	private int calculateNotifLight(boolean isXtrNotification) {
		int argb = 0;
		if (shouldSetNotifLights(isXtrNotification)) {
			argb = ledColor;
		}
		return argb;
	}

	private boolean shouldSetNotifLights(boolean isXtrNotification) {
		return (isXtrNotification || (ledColor != 0));
	}

	/**
	 * See if notificaton sound should be set or not
	 *
	 * @param threadId
	 * @param shouldMakeXtrNotification
	 * @param shouldMakeSilNotification
	 * @param isInterruptModeOn
	 * @param isAudio
	 * @return True if notifcation sound should be set.  False otherwise.
	 */
	private static boolean shouldSetNotifSound(String threadId, boolean shouldMakeXtrNotification, boolean shouldMakeSilNotification,
            boolean isInterruptModeOn, boolean isAudio) {
		// Extreme mode always sets the sound. Otherwise silent mode blocks it, and so does the
		// case where interrupt mode is available, the thread is walkie-enabled and the message is
		// audio. For example: not silent, interrupt on, walkie thread, audio message gives no
		// sound.
		boolean isWalkiableBusiness = ConversationController.getInstance().isWalkieEnabled(threadId);
		return (shouldMakeXtrNotification || (!shouldMakeSilNotification && (!isInterruptModeOn || !isWalkiableBusiness || !isAudio)));
	}

	/**
	 * Get a notification sound URI based off of whether or not this is an
	 * extreme notification and a sil (do not make any sound) notification or
	 * not.
	 *
	 * @param shouldMakeXtrNotification
	 *            true if this should be made an extreme notification sound
	 * @param shouldMakeSilNotification
	 *            true if this should be made a sil notification sound
	 * @return {@link Uri} representing the path of the notification sound, or
	 *         null if this should be a silent notification (does not make any
	 *         sound)
	 */
	private Uri getNotifSoundUri(boolean shouldMakeXtrNotification, boolean shouldMakeSilNotification) {
		Uri path = null;
		if (shouldMakeXtrNotification) {
			path = xtrNotificationSoundUri;
		} else if (!shouldMakeSilNotification) {
			if (TextUtils.isEmpty(soundUri)) {
				path = defaultNormalNotifSoundUri;
			} else {
				path = Uri.parse(soundUri);
			}
		}
		return path;
	}

	/**
	 * Set normal or extreme notification settings such as the ticker, vibration, light colors, etc. depending
	 * on parameters.
	 *
	 * @param notificationBuilder   the {@link NotificationCompat.Builder} for the notification
	 * @param badgeNumber           the badge number of new messages that are unconsumed
	 * @param shouldMakeXtrNotification     if this notification is extreme
	 * @param shouldSetNotifSound   if the notification sound should be set
	 * @param soundUri              the sound uri
	 * @param argb                  led light color
	 * @param tickerText            the ticker text
	 * @param timestampMs           the timestamp in milliseconds since epoch
	 */
	private void decorateNormalNotification(NotificationCompat.Builder notificationBuilder, int badgeNumber, boolean shouldMakeXtrNotification,
                                            boolean shouldSetNotifSound, Uri soundUri, int argb, CharSequence tickerText, long timestampMs) {
		// Also used for the group summary, so nothing in it may depend on a message-only builder.
		notificationBuilder.setTicker(tickerText)
				.setWhen(timestampMs)
				.setAutoCancel(true);

		if (badgeNumber > 0) {
			/* Display the number of unconsumed messages in this conversation */
			notificationBuilder.setNumber(badgeNumber);
		}

		/* Set vibration (if enabled) */
		if (isVibrateEnabled) {
			// The vibration switch gates both patterns. With it off, the default vibration is not
			// requested either, because setVibrate is simply not called.
			if (shouldMakeXtrNotification) {
				notificationBuilder.setVibrate(xtrNotificationVibrationArray);
			} else {
				notificationBuilder.setVibrate(normalNotificationVibrationArray);
			}
		}

		if (shouldSetNotifSound) {
			notificationBuilder.setSound(soundUri, SystemAudioManager.getInstance().getStreamForNotification());
		}

		/* Set the led light color */
		if (shouldSetNotifLights(shouldMakeXtrNotification)) {
			// LED timing in ms: extreme 1000 on and 1000 off, normal 1000 on and 500 off.
			// EXTRA_TAG_LED_OFF carries the same off time into the button intents.
			if (shouldMakeXtrNotification) {
				notificationBuilder.setLights(argb, 1000, 1000);
			} else {
				notificationBuilder.setLights(argb, 1000, 500);
			}
		}
	}

	/**
	 * Get the badge number from the string representation.  If all goes wrong with conversion, get a default badge
	 * number of 0.
	 *
	 * @param badge the string representation of the badge number
	 * @return the badge number that we got from the String representation, or 0
	 */
	private static int getBadgeNumber(String badge) {
		// "3" gives 3. An empty, null or non-numeric value gives 0, and decorateNormalNotification
		// then sets no number.
		int badgeNumber = 0;
		if (!TextUtils.isEmpty(badge)) {
			try {
				badgeNumber = Integer.valueOf(badge);
			} catch (NumberFormatException e) {
				badgeNumber = 0;
			}
		}
		return badgeNumber;
	}
	
	private int getNotifIdForThreadId(String threadId){
		int notifId = 1;
		/**
		 * If there is no threadId then we don't know to which conversation the message is from, so we use
		 * the original notification id of 1, the notification for this message will replace any other 
		 * notifications with that id. Same goes for notifications when this feature is turned off.
		 */
		if(!TextUtils.isEmpty(threadId) && isStackedNotificationsEnabled){
			// The id is issued and read in one locked step, so two threads posting to one new
			// thread cannot get different ids.
			synchronized (notifIdMap) {				
				// AVAIL_NOTIF_ID++ is evaluated before putIfAbsent, so the counter moves on every
				// call. Thread A gets 105, A again still gets 105 with the counter at 107, then
				// thread B gets 107.
				notifIdMap.putIfAbsent(threadId, AVAIL_NOTIF_ID++);
				notifId = notifIdMap.get(threadId);
			}
		}
		return notifId;
	}
	
	private void configureMessageByMessageType(String senderId, MessageHeader.CONTENT_TYPES contentType, NotificationCompat.Builder builder, String messageId) {
		
		LanvodexApplication context = LanvodexApplication.getInstance();
		Bitmap userProfileBitmap = null;
		
		// Only hotline chats try the sender's cached profile picture. Everything else, and any
		// cache miss, uses the app icon.
		if(isHotline){
			Profile userProfile = ProfilesController.getInstance().getProfileForUserId(senderId, false);
			if(userProfile!=null){
				userProfileBitmap = ImageCache.getInstance()
						.getImageFromLocalStorage(userProfile.getImageUrl());
			}
		}
		if(userProfileBitmap==null)
			builder.setLargeIcon(BitmapFactory.decodeResource(context
					.getResources(), R.drawable.lanvodex_icon));
		else
			builder.setLargeIcon(userProfileBitmap);

		NotificationCompat.BigPictureStyle notifStyle;
		switch (contentType) {
			// Falls through on purpose: a video uses the IMAGE branch with its thumbnail key, so
			// "m7" looks up "m7.thm". A missing file shows ImageCache.stubMsgInBitmap.
			case VIDEO:
				messageId = messageId + ".thm";
			case IMAGE:
				notifStyle = new NotificationCompat.BigPictureStyle();
				Bitmap imgFile = ImageCache.getInstance().getImageFromLocalStorage(messageId);
				if (imgFile != null) {
					builder.setStyle(notifStyle.bigPicture(imgFile));
				} else {
					builder.setStyle(notifStyle.bigPicture(ImageCache.stubMsgInBitmap));
				}
				break;
		
			default:
				break;
			}
		
	}
	
	/**
	 * Cancels every notification of this app that this manager posted, and forgets the previews
	 * and busy flags. notifIdMap and latestNotifIntent are kept.
	 */
	public void clear() {
		notificationManager.cancelAll();
        clearNotificationBusyFlag();
				stackNotifMessageInfo.clear();
	}

	public void clearNotificationBusyFlag() {
		this.isNotificationBusy = false;
		this.deferNotif = false;
	}

	/**
	 * Clears only when the given message is the last one notified, with or without the push2_
	 * prefix. Reading an older message leaves newer notifications in place.
	 */
	public void clear(String messageId) {
		if (isLastNotifiedMessage(messageId)) {
			notificationManager.cancelAll();
            clearNotificationBusyFlag();
						stackNotifMessageInfo.clear();
		}
	}	
	
	/**
	 * Posts the held-back notification with its original values, then always clears the busy flags
	 * and the slot, even when the slot was empty.
	 */
	public void sendNextNotification(){
		if (null != latestNotifIntent) {
			sendNotificationToSystem(latestNotifIntent.getStringExtra("ticker_text"),
					latestNotifIntent.getStringExtra("badge"),
					latestNotifIntent.getStringExtra("thread_id"),
					latestNotifIntent.getStringExtra("sender_id"),
					latestNotifIntent.getStringExtra("receiver_id"),
					latestNotifIntent.getStringExtra("sender_name"),
					latestNotifIntent.getLongExtra("when_offset", 0),
					latestNotifIntent.getStringExtra("message_id"),
					(MessageHeader.CONTENT_TYPES) latestNotifIntent.getSerializableExtra("content_type"),
					latestNotifIntent.getBooleanExtra("fired_from", false));
		}
		clearNotificationBusyFlag();
        latestNotifIntent = null;
	}
	
	public void modifyAudioNotification(Intent intent, String action){
		
		// Play and record actions mark the manager busy, so new messages are held back until the
		// action ends. Any other action, such as stop, clears the busy flag.
		isNotificationBusy = action.equals("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER") || action.equals("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_REC_FROM_NOTIFICATION_DRAWER");
		
		// While busy, or when nothing is waiting, the tapped notification is rebuilt from the
		// tapped intent's extras. Otherwise the waiting notification is posted in its place.
		if (this.isNotificationBusy || this.latestNotifIntent == null) {

			final String threadId = intent.getStringExtra("thread_id");
			Intent notificationIntent = buildNotificationIntent(threadId);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			// The rebuild vibrates for 1 ms and has no sound, so changing buttons does not alert
			// the user again.
			builder.setContentIntent(contentIntent).setTicker(intent.getStringExtra(EXTRA_TAG_TICKER)).setWhen(intent.getLongExtra(EXTRA_TAG_WHEN_OFFSET, 0))
					.setAutoCancel(true).setContentTitle(context.getString(R.string.app_name)).setContentText(intent.getStringExtra(EXTRA_TAG_TICKER))
					.setNumber(intent.getIntExtra(EXTRA_TAG_BADGE, 0))
					.setVibrate(new long[]{0, 1}).setSound(null).setLights(intent.getIntExtra(EXTRA_TAG_LED_COLOUR, 0), 1000, intent.getIntExtra(EXTRA_TAG_LED_OFF, 0));
			setCommonNotifSettings(builder);
			if (LanvodexApplication.getInstance().isBusinessUser()) {
				builder.setLargeIcon(BitmapFactory.decodeResource(LanvodexApplication.getInstance()
						.getResources(), R.drawable.lanvodex_business_notification_icon));
			}
			addNotificationAudioButtons(builder, intent.getBooleanExtra("content_type", false),
					intent.getBooleanExtra(EXTRA_TAG_IS_BCHAT_RECP, false), action, intent);
			configureMessageByMessageType(intent.getStringExtra(EXTRA_TAG_SENDER_ID), MessageHeader.CONTENT_TYPES.AUDIO, builder, intent.getStringExtra("message_id"));
			// The same per-thread id is reused, so the rebuilt notification replaces the tapped
			// one.
			notificationManager.notify(getNotifIdForThreadId(threadId), builder.build());
		} else {
			sendNextNotification();
		}
	}

	/**
	 * Add the notification buttons for playing/stop/mark as heard/start
	 * recording
	 * 
	 * @param notifBuilder
	 *            - the notification builder
	 * @param isAudio
	 *            - true if it is a audio
	 * @param actionToStop
	 *            - stop action
	 * @param notifParamIntent
	 *            -notification Intent
	 */
	private void addNotificationAudioButtons(NotificationCompat.Builder notifBuilder, boolean isAudio, boolean isBroadcastRecip, String actionToStop, Intent notifParamIntent) {

		// The Stop, Play and Delete broadcasts all use request code 0. They stay distinct through
		// their different actions. FLAG_CANCEL_CURRENT cancels the previous PendingIntent of the
		// same action, so only the newest notification's buttons keep working.
		Intent deleteIntent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_STOP_AUDIO_FROM_NOTIFICATION_DRAWER");
		deleteIntent.addCategory(LanvodexApplication.getInstance().getPackageName());
		deleteIntent.putExtras(notifParamIntent.getExtras());
		PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0,deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		if (isAudio) {
			// The Play action means audio is playing now, so the button offered is Stop, with an
			// indeterminate progress bar. For any other action Play is offered.
			if (actionToStop.equals("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER")) {
				notifBuilder.addAction(R.drawable.notif_stop_icon, context.getString(R.string.stop), pendingDeleteIntent);
				notifBuilder.setProgress(0, 0, true);
			} else {
				Intent playIntent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER");
				playIntent.addCategory(LanvodexApplication.getInstance().getPackageName());
				playIntent.putExtras(notifParamIntent.getExtras());
				PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				notifBuilder.addAction(R.drawable.notif_play_icon, context.getString(R.string.play_caps), pendingPlayIntent);
			}
		}

		// The same extras are reused for the dismissal broadcast, so every notification built here
		// reports its thread and message when swiped away.
		deleteIntent.setAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_DELETE_FROM_NOTIFICATION_DRAWER");
		pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notifBuilder.setDeleteIntent(pendingDeleteIntent);
	}
	
	private void scheduleRepeatingNotification(final String threadId, final String senderName, final String messageId, final MessageHeader.CONTENT_TYPES messageType){
		// Without a thread id there is nothing to repeat. With the app visible and the user
		// present, only the repeat task is cancelled; the flash task keeps running until
		// stopXtrNotification.
		if (TextUtils.isEmpty(threadId))
			return;
		synchronized (notificationExecutor) {
		    if (!LanvodexApplication.getInstance().isInForeground() || !LanvodexApplication.getInstance().isUserPresent()) {
				if (null != xtrNotificationTask) {
					xtrNotificationTask.cancel(true);
				}
				// The repeat task first fires 15 s after scheduling and then every 15 s. init()
				// runs once, right away, under the notificationExecutor lock, so the content text
				// is fixed at scheduling time.
				xtrNotificationTask = notificationExecutor.scheduleAtFixedRate(new Runnable() {
					long lastMessageTime;
					String contentText;

					Runnable init() {
						Conversation c = ConversationController.getInstance().getConversationWithThreadId(threadId);
						String sender = "";
						if (!TextUtils.isEmpty(senderName)) {
							sender = senderName;
						}
						if (null == c) {
							xtrNotificationMessageCountMap.put(threadId, 1);
						} else {
							xtrNotificationMessageCountMap.put(threadId, c.getUnconsumedCount());
						}

						xtrNotificationSendersSet.add(sender);
						int messageCount = 0;
						for (int count : xtrNotificationMessageCountMap.values()) {
							messageCount += count;
						}

						// With one sender the single or multi-message string is chosen by the
						// summed count. With more senders the plural string takes the other
						// senders: senders {"Ann","Bo"} with counts 3 and 2 give quantity 1, the
						// latest sender, 1 and 5.
						if (xtrNotificationSendersSet.size() <= 1) {
							if (messageCount <= 1) {
								contentText = context.getString(R.string.extreme_notifications_single_message_notify,
										sender);
							} else {
								contentText = context.getString(R.string.extreme_notifications_single_messages_notify,
										sender, messageCount);
							}
						} else {
							Resources res = context.getResources();
							contentText = res.getQuantityString(R.plurals.extreme_notifications_multi_message_notify,
									xtrNotificationSendersSet.size() - 1, sender, xtrNotificationSendersSet.size() - 1, messageCount);

						}

						// The five-minute limit counts from this scheduling, not from when the
						// message arrived.
						lastMessageTime = System.currentTimeMillis();
						return this;
					}

					@Override
					public void run() {
						// stop repeating five minutes after the last message, or once the user is back in the app
						if (300000L < System.currentTimeMillis() - lastMessageTime
								|| (LanvodexApplication.getInstance().isInForeground() && LanvodexApplication.getInstance().isUserPresent())) {
							stopXtrNotification();
						} else {
							// The repeat is posted under the thread's own notification id, so it
							// replaces the original message notification instead of adding one.
							Intent notificationIntent = buildNotificationIntent(threadId);
							PendingIntent contentIntent = PendingIntent.getActivity(LanvodexApplication.getInstance(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

							Notification notification = buildXtrNotification(contentIntent, contentText, threadId, messageId, senderName, messageType);
							notificationManager.notify(getNotifIdForThreadId(threadId), notification);
						}
					}
				}.init(), 15L, 15L, TimeUnit.SECONDS);

				if (null != xtrNotificationFlashTask) {
					xtrNotificationFlashTask.cancel(true);
				}
				// The flash task starts at once and runs every 2 s, lighting the torch for 1 s of
				// each period. It is cancelled only by stopXtrNotification or by the next
				// scheduling.
				xtrNotificationFlashTask = notificationExecutor.scheduleAtFixedRate(new Runnable() {

					@Override
					public void run() {
						// Camera.open returns null on devices without a back camera. The call on
						// the null camera then throws, the catch swallows it, and the finally
						// block skips release.
						Camera camera = Camera.open();
						try {
							Camera.Parameters param = camera.getParameters();
							param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

							camera.setParameters(param);
							Thread.sleep(1000);
							param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(param);
						} catch (Exception e) {
							// flash is best effort
						} finally {
							if (null != camera) {
								camera.release();
							}
						}
					}
				}, 0, 2L,
						TimeUnit.SECONDS);
			} else {
				if (null != xtrNotificationTask) {
					xtrNotificationTask.cancel(true);
				}
				xtrNotificationTask = null;
			}
		}
	}

	private void sendMixPanelNotification(Bundle extras) {
		/** extract all the necessary attributes to send the notification. */

		String mp_message = extras.getString("mp_message");
		// Each flag counts as on only when it is exactly the string "true", so "TRUE" or "1" leave
		// it off.
		String vibrate = extras.getString("vibration");
		String ringtone = extras.getString("sound");
		String led = extras.getString("LED");
		boolean enablePopup = false;
		String true_string = "true";

		Intent notificationIntent = buildNotificationIntent(null);

		String dest = extras.getString("open_in");

		// Unknown or missing destinations keep the Splash activity.
		if ("settings".equals(dest))
			notificationIntent.setClass(LanvodexApplication.getInstance(),
					Settings.class);

		// For profile and contacts, the destination name itself goes into thread_id, not a real
		// thread id.
		if (EXTRA_MAINDEST_PROFILE.equals(dest)
				|| EXTRA_MAINDEST_CONTACTS.equals(dest))
			notificationIntent
					.putExtra("thread_id", dest);

		if ("widget_settings".equals(dest))
			notificationIntent.setClass(LanvodexApplication.getInstance(),
					LanvodexWidgetConfigurationActivity.class);

		if ("support".equals(dest)) {
			notificationIntent.setClass(LanvodexApplication.getInstance(),
					Support.class);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		CharSequence contentTitle = context.getString(R.string.app_name);

		/** Building notification; only for this message */
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				context);
		notificationBuilder.setTicker(mp_message).setAutoCancel(true)
				.setContentIntent(contentIntent).setContentTitle(contentTitle)
				.setContentText(mp_message);
		setCommonNotifSettings(notificationBuilder);
		if (LanvodexApplication.getInstance().isBusinessUser()) {
				notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.lanvodex_business_notification_icon));
		}

		if (true_string.equals(vibrate)) {

			notificationBuilder.setVibrate(normalNotificationVibrationArray);
		}

		// A sound is only requested when the payload asks for one and the global silent switch is
		// off.
		if (true_string.equals(ringtone)) {
			if (!isSilNotificationEnabled) {
				enablePopup = true;
			}
		}

		if (enablePopup) {

			Uri path;
			if (TextUtils.isEmpty(soundUri)) {
				path = defaultNormalNotifSoundUri;
			} else {
				path = Uri.parse(soundUri);
			}
			notificationBuilder.setSound(path, SystemAudioManager.getInstance().getStreamForNotification());
		}

		if (true_string.equals(led)) {
			int argb = ledColor;
			notificationBuilder.setLights(argb, 1000, 500);
		}

		Notification notification = notificationBuilder.build();
		// All these notifications share one fixed id, so a newer one replaces the older.
		notificationManager.notify(MIXPANEL_NOTIFICATION_ID, notification);

	}

	/**
	 * Called with the app's visibility. The unsent-message notice is posted only when going to the
	 * background with the helper's consent and a non-zero count. Any other call that fails the
	 * first check cancels it. A zero count leaves an existing notice in place.
	 */
	public void appInBackground(boolean isInBackground) {

		final BasicMessagingDefaultImpl messageHelper = BasicMessagingDefaultImpl.getInstance();
		final int unSentCount = messageHelper.getTotalUnSentMessages();

		if (isInBackground && messageHelper.shouldNotifyForLastUnSentMessage()) {
			if(unSentCount != 0){
			Intent notificationIntent = buildNotificationIntent(null);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			CharSequence contentTitle = context.getString(R.string.app_name);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					context);

			Resources res = context.getResources();
			// The plural is chosen by the count and also formatted with it, so 2 unsent messages
			// give the plural form showing 2.
			String content = res.getQuantityString(R.plurals.messages_unsent,
					unSentCount, unSentCount);

			notificationBuilder.setAutoCancel(true)
					.setContentTitle(contentTitle).setContentIntent(
							contentIntent)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setContentText(content);
			setCommonNotifSettings(notificationBuilder);
			if (isVibrateEnabled) {
				notificationBuilder.setVibrate(normalNotificationVibrationArray);
			}

			if (isLedColorValid()){
				notificationBuilder.setLights(ledColor, 1000, 500);
			}
			// The row id is saved before posting, so the helper's shouldNotifyForLastUnSentMessage
			// can decide later whether the same unsent message was already announced.
			messageHelper
					.saveLastUnSentRowIdNotified(messageHelper.getLastUnSentRowIdNotified());
			Notification notification = notificationBuilder.build();
			notificationManager.notify(UNSENT_MSG_NOTIFICATION_ID,
					notification);

		  } 
		}else {
			notificationManager.cancel(UNSENT_MSG_NOTIFICATION_ID);
		}

	}

	/**
	 * Keys must match what sendNextNotification reads. fired_from holds the fromGcm boolean and
	 * content_type the enum.
	 */
	private void storeNotificationAsIntent(String tickerText, String badge, String threadId, String senderId, String recv_id, String senderName, long when, String messageId,
			MessageHeader.CONTENT_TYPES contentType, boolean fromGcm) {
		/** If there is a notification which is been processed in handler, the notification is stored */
		latestNotifIntent = new Intent();
		latestNotifIntent.putExtra("ticker_text", tickerText);
		latestNotifIntent.putExtra("badge", badge);
		latestNotifIntent.putExtra("thread_id", threadId);
		latestNotifIntent.putExtra("sender_id", senderId);
		latestNotifIntent.putExtra("receiver_id", recv_id);
		latestNotifIntent.putExtra("sender_name", senderName);
		latestNotifIntent.putExtra("when_offset", when);
		latestNotifIntent.putExtra("message_id", messageId);
		latestNotifIntent.putExtra("content_type", contentType);
		latestNotifIntent.putExtra("fired_from", fromGcm);
	}

	/* Common Method to create an intent */
	public static Intent buildNotificationIntent(String threadId) {
		// Every content intent opens Splash first. The C2DM action and the NEW_TASK and CLEAR_TOP
		// flags are the same for all callers.
		LanvodexApplication app = LanvodexApplication.getInstance();
		/** When the notification is clicked, we open the Splash activity first */
		Intent notificationIntent = new Intent(app, Splash.class);
		notificationIntent.setAction("C2DMReceiver.MESSAGE");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A null or empty threadId leaves the extra and the URI off. The thread URI makes each
		// thread's content PendingIntent distinct; without a thread id, all share one.
		if (!TextUtils.isEmpty(threadId)) {
			notificationIntent.putExtra("thread_id", threadId);
			notificationIntent.setData(new Uri.Builder().scheme("lanvodex").authority("lanvodex").appendPath("thread").appendPath(threadId).build());
		}
		return notificationIntent;
	}

	/**
	 * Only these message types produce notifications; other types are ignored.
	 */
	private boolean doesMessageTypeNeedNotification(MessageHeader.CONTENT_TYPES messageType) {
		return
				messageType.isAudioOrUpdate() || MessageHeader.CONTENT_TYPES.TEXT.equals(messageType) || MessageHeader.CONTENT_TYPES.IMAGE.equals(messageType)
						|| MessageHeader.CONTENT_TYPES.VIDEO.equals(messageType) || MessageHeader.CONTENT_TYPES.FILE_SHARE.equals(messageType) || (MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.equals(messageType));

	}

	/**
	 * No refersTo gives true. An array whose ids were all notified, including an empty array,
	 * gives false. Any id not yet notified gives true, and a parse error gives true.
	 */
	private boolean shouldINotify(MessageHeader mh){
		JSONArray refersTo = mh.getRefersTo();
		if (refersTo != null) {
			try {
					for (int i = 0; i < refersTo.length(); i++) {
						if(!hasNotifiedForMessageId(refersTo.getString(i))){
							return true;
						}
				}
				return false;
			} catch (JSONException e) {
				return true;
			}
		}

		return true;
	}

	private boolean checkBasicNotificationConditions(MessageHeader msgHeader){
		final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
		final boolean peopleOn = prefs.readBoolean("sysnotif_people_enabled", true);
		final boolean growthOn = prefs.readBoolean("sysnotif_growth_enabled", true);

		// Ordinary messages go straight to the basic checks. People-match and growth system
		// messages also need their own setting: a growth message with sysnotif_growth_enabled
		// false returns false.
		return (!(msgHeader.isSystemPeopleMatch() || msgHeader.isSystemGrowth())) ?
				checkBasicNotificationConditions(msgHeader.getThreadId(), msgHeader.getMessageId(), msgHeader.getFrom(), msgHeader.getType()) :
				(msgHeader.isSystemPeopleMatch() && peopleOn) || (msgHeader.isSystemGrowth() && growthOn) ?
						checkBasicNotificationConditions(msgHeader.getThreadId(), msgHeader.getMessageId(), msgHeader.getFrom(), msgHeader.getType()) :
						false;
	}


	/**
	 * Checks if we need a notification
	 * @param threadId
	 * 		parameter can be null
	 * @param messageId
	 * 		id of the message to check
	 * @param userId
	 * 		parameter can be null
	 * @return
	 * 		true if a notification should be made
	 */
	private boolean checkBasicNotificationConditions(String threadId, String messageId, String userId, MessageHeader.CONTENT_TYPES messageType) {
		
		// This stays false unless the app is not visible, notifications are enabled, the id is
		// unseen and the type qualifies. Then it turns true, and only a header that is found and
		// consumed turns it back to false.
		boolean notificationStatus = false;
		
		/** 
		 * Only notify when the app is not in the foreground with the screen unlocked
		 */
		if(!isAppInForeGroundAndScreenUnlocked() && isNotificationEnabled && !hasNotifiedForMessageId(messageId)){
			/** Check if the message type needs a notification */
			if (doesMessageTypeNeedNotification(messageType)) {
				// defaulting to return true, in cases where database fetches goes wrong, and we couldn't fetch the header/or its field
				// we should better notify to the application by such case of missing headers etc.
				notificationStatus = true;
				// Only the database lookup uses the id with push2_ stripped. The duplicate check
				// above used the id as given.
				String messageIdToTest = messageId;
				if (!TextUtils.isEmpty(messageId) && messageId.startsWith(NOTIF_PUSH2_PREFIX)) {
					messageIdToTest = messageId.replace(NOTIF_PUSH2_PREFIX, "");
				}

				MessageHeader msgHeader = MessageController.getInstance().messageHeaderForMessageId(messageIdToTest);
				if ((null != msgHeader) && (msgHeader.isConsumed())) {
					notificationStatus = false;
				}
			}
		}
		
		return notificationStatus;
	}
	
	
	/**
	 * Both conditions are needed. A visible app on a locked screen counts as not visible, so
	 * system notifications still appear.
	 */
	private boolean isAppInForeGroundAndScreenUnlocked() {
		return LanvodexApplication.getInstance().isInForeground() && LanvodexApplication.getInstance().isUserPresent();
	}
	
	private boolean checkExtremeNotificationForChat(String threadId){
		if(TextUtils.isEmpty(threadId))
			return false;
		JSONObject tags = ConversationController.getInstance().getConversationTagsWithThreadId(threadId);
		boolean xNotif = tags.has("xnotif");
		// Records that some thread had the xnotif tag. The flag is sticky and is not cleared by
		// stopXtrNotification.
		foundXtrThread = foundXtrThread || xNotif;
		return xNotif;
	}
	
	/**
	 * Returns false for an empty thread id; otherwise true only if the conversation's tags include
	 * silent.
	 */
	private boolean checkSilentForChat(String threadId) {
		if(TextUtils.isEmpty(threadId))
			return false;
		JSONObject tags = ConversationController.getInstance().getConversationTagsWithThreadId(threadId);
		return tags.has("silent");
	}
	
	/**
	 * Builds each repeat tick. Its sound is fixed here, so the user's chosen ringtone and the
	 * silent switch do not apply to the repeats.
	 */
	private Notification buildXtrNotification(PendingIntent contentIntent, String contentText, String threadId, String messageId, String senderName, MessageHeader.CONTENT_TYPES messageType) {
		CharSequence contentTitle = context.getString(R.string.extreme_notification_title);
		Notification notification = null;

		Uri path = Uri.parse("android.resource://" + context.getPackageName() + "/2131099659");
		// The repeat falls back to defaultLedColor when the user's colour is 0, so extreme repeats
		// always blink.
		int ledColorToUse = (isLedColorValid())?ledColor:defaultLedColor;
		// Without a conversation for threadId, the chat is treated as not broadcast.
		Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
		// Any broadcast chat counts here, administrator or not, so it gets no reply action.
		// sendNotificationToSystem also checks for administrators.
		boolean isBroadcastRecipient = (conv != null) && conv.isBroadcast();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setGroup(MESSAGE_NOTIFICATION_GROUP_KEY)
				.setTicker(contentText)
				.setAutoCancel(true)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setVibrate(xtrNotificationVibrationArray)
				.setLights(ledColorToUse, 1000, 1000)
				.setSound(path, SystemAudioManager.getInstance().getStreamForNotification());
		setIndividualMessageNotificationSettings(builder, isBroadcastRecipient, threadId, messageId, senderName, messageType);

		notification = builder.build();
		
		return notification;
	}

	private boolean isLedColorValid() {
		return ledColor != 0;
	}

	/**
	 * Cancels both tasks and clears the aggregate counts, so the next extreme message starts a
	 * fresh count. The repeat notifications themselves stay under their thread ids.
	 */
	public void stopXtrNotification() {
		if (null != xtrNotificationTask) {
			xtrNotificationTask.cancel(true);
		}
		xtrNotificationTask = null;
		if (null != xtrNotificationFlashTask) {
			xtrNotificationFlashTask.cancel(true);
		}
		xtrNotificationFlashTask = null;
		notificationManager.cancel(REPEAT_NOTIFICATION_ID);
		xtrNotificationMessageCountMap.clear();
		xtrNotificationSendersSet.clear();
	}

	public boolean isNotificationEnabled() {
		return isNotificationEnabled;
	}

	public void setNotificationEnabled(boolean isNotificationEnabled) {
		this.isNotificationEnabled = isNotificationEnabled;
	}

	public boolean isXtrNotificationEnabled() {
		return isXtrNotificationEnabled;
	}

	public boolean isSilNotificationEnabled() {
		return isSilNotificationEnabled;
	}

	public void setXtrNotificationEnabled(boolean isXtrNotificationEnabled) {
		this.isXtrNotificationEnabled = isXtrNotificationEnabled;
	}

	public void setSilNotificationEnabled(boolean isSilNotificationEnabled) {
		this.isSilNotificationEnabled = isSilNotificationEnabled;
	}
	
	public boolean isVibrateEnabled() {
		return isVibrateEnabled;
	}

	public void setVibrateEnabled(boolean isVibrateEnabled) {
		this.isVibrateEnabled = isVibrateEnabled;
	}

	/**
	 * True if either the tone or the toast is enabled at runtime. The stored preferences checked
	 * at use time are not consulted.
	 */
	public boolean isInAppNotificationEnabled() {
		return (playInAppTone || displayInAppNotif);
	}

	/**
	 * The flag is only turned on while login credentials exist. Calling this after logout turns
	 * the tone off whatever pop is.
	 */
	public void setInAppNotificationSound(boolean pop) {
		this.playInAppTone = pop && SessionManager.getInstance().hasLoginCredentials();
	}

	public void displayInAppNotification (boolean display) {
		this.displayInAppNotif = display && SessionManager.getInstance().hasLoginCredentials();
	}
	
	public String getSoundUri() {
		return soundUri;
	}

	public void setSoundUri(String soundUri) {
		this.soundUri = soundUri;
	}

	/**
	 * Returns the ARGB value in uppercase hex. A colour set from "FFAA00" comes back as
	 * "FFFFAA00", including the alpha byte.
	 */
	public String getLedColor() {
		return Integer.toHexString(ledColor).toUpperCase(Locale.US);
	}

	/**
	 * Parses six hex digits and subtracts 16777216 so that alpha becomes FF. "FFAA00" is 16755200,
	 * minus 16777216 gives -22016, which is 0xFFFFAA00 as an int. Empty input gives 0, which turns
	 * normal lights off; unparsable input gives defaultLedColor.
	 */
	public void setLedColor(String ledColorHex) {
		if(TextUtils.isEmpty(ledColorHex)){
			ledColor = 0;
			return;
		}
		try {
			ledColor = Integer.parseInt(ledColorHex, 16)
					- 16777216;
		} catch (Exception e) {
			ledColor = defaultLedColor;
		}
		return;
	}
	
	/**
	 * The caller must pass a non-null id, because cleanseMessageId calls replace on it.
	 */
	private boolean hasNotifiedForMessageId(String messageId){
		final String cleansedId = cleanseMessageId(messageId);
		return notifiedMessageIdsSet.containsKey(cleansedId);
	}
	
	private String cleanseMessageId(String messageId){
		return messageId.replace(AUDIO_DURATION_TRAILER, "");
	}
	
	/**
	 * The first record for an id wins. A second call neither replaces its extras nor makes it the
	 * last notified id again.
	 */
	public void addToNotifiedMessagedIds(String messageId, Bundle extras){
		if(!notifiedMessageIdsSet.containsKey(messageId)){
			lastNotifiedMessageId = messageId;
			notifiedMessageIdsSet.put(messageId, extras);
		}
	}
	
	/**
	 * Matches the id as given or with the push2_ prefix added, so "m1" matches a last id of
	 * "push2_m1". An empty last id never matches.
	 */
	private boolean isLastNotifiedMessage(String messageId){
		String gcm_msgId = LocalNotificationManager.NOTIF_PUSH2_PREFIX + messageId;
		if(!TextUtils.isEmpty(lastNotifiedMessageId) && (lastNotifiedMessageId.equals(messageId) || lastNotifiedMessageId.equals(gcm_msgId)))
			return true;
		return false;
	}
	
	public String getLastNotifiedMessageId(){
		return lastNotifiedMessageId;
	}

	/**
	 * After release, the next playInAppNotification call builds a new pool instead of playing.
	 */
	public void destroyResources() {
		if (inAppMessageTone != null) {
			inAppMessageTone.release();
			inAppMessageTone = null;
		}
	}

	/**
	 * Unlike onSharedPreferenceChanged, this also resets the id counter to 105, so ids already in
	 * the notification shade may be reused.
	 */
	public void cleanup() {
		stackNotifMessageInfo.clear();
		notifIdMap.clear();
		AVAIL_NOTIF_ID = BASE_MSG_NOTIFICATION_ID;
	}

	/**
	 * Emptying the previews means the next group summary lists only threads that notify after this
	 * point.
	 */
	private class ClearGroupNotifSet extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			stackNotifMessageInfo.clear();
		}
	}

	/**
	 * Class to contain the extra portion of Lanvodex for the Android Wear
	 * features.
	 */
	@SuppressWarnings("unused")
	private static class LanvodexWearableExtention {

		/**
		 * Request code for intent for sending text message. See
		 * {@link android.app.PendingIntent#getService(Context, int, Intent, int)}
		 */
		private static final int SEND_TEXT_MESSAGE = 31;



		/**
		 * Add Android Wear support for interacting with Lanvodex on Android Wear.
		 * 
		 * @param builder
		 *            the {@link NotificationCompat.Builder} to build the
		 *            wearable features to add onto it
		 * @param conversationThreadId
		 *            the conversation id to perform any action on
		 * @return new {@link NotificationCompat.Builder} with the extra
		 *         wearable extender added
		 */
		private static NotificationCompat.Builder addWearableFeaturesToNotification(
				NotificationCompat.Builder builder, String conversationThreadId) {

			// The reply action is added only to the wearable extender, so it does not appear as a
			// phone action. The priority is raised to high on the same builder.
			NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
					.setHintHideIcon(false);

			/* Handle Action for single actions, such as voice based input */
			NotificationCompat.Action textMessageReplyAction = createReplyWithTextMessageAction(
					conversationThreadId);
			wearableExtender.addAction(textMessageReplyAction);

			builder.setPriority(NotificationCompat.PRIORITY_HIGH).extend(
					wearableExtender);
			return builder;
		}

		/**
		 * Create the "Reply" action for the single conversation associated with
		 * this notification.
		 * 
		 * @param conversationThreadId
		 *            the thread id of the conversation to add the action for
		 * @return the Action to add onto the NotificationCompat.Builder as the
		 *         WearableExtender
		 */
		private static NotificationCompat.Action createReplyWithTextMessageAction(
				String conversationThreadId) {

			String actionLabel = LanvodexApplication.getContext().getResources()
					.getString(R.string.reply_with_text_msg);
			
			// The spoken or typed reply comes back under the key wear_remote_input, which the
			// receiving service must read.
			RemoteInput remoteInput = new RemoteInput.Builder(
					"wear_remote_input").setLabel(
					actionLabel).build();

			/*
			 * The reply is sent through a PendingIntent to the text message
			 * sender service.
			 */
			Uri lanvodexThreadUri = new Uri.Builder().scheme("lanvodex://").path(
					conversationThreadId).build();
			// The thread-specific data keeps each conversation's reply PendingIntent separate,
			// even though they all use request code 31 with FLAG_UPDATE_CURRENT.
			Intent textMessageSenderServiceIntent = new Intent(
					LanvodexApplication.getContext(),
					WearableTextMessageSenderService.class).setData(
					lanvodexThreadUri).putExtra(
					"thread_id", conversationThreadId);
			PendingIntent pendingTextMessageSenderServiceIntent = PendingIntent
					.getService(LanvodexApplication.getContext(),
							SEND_TEXT_MESSAGE, textMessageSenderServiceIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Action textMessageReplyAction = new NotificationCompat.Action.Builder(
					R.drawable.wear_txtmsg_reply, actionLabel,
					pendingTextMessageSenderServiceIntent).addRemoteInput(
					remoteInput).build();
			return textMessageReplyAction;
		}
	}

}
