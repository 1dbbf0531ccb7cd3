/*
 * Turns incoming message pushes and message headers into Android notifications, and remembers
 * which message ids were already notified or dismissed. Push bundles go through
 * generateNotification(Bundle). Headers are queued on a single handler thread, which also receives
 * the notification broadcasts, and must pass chat, type and visibility checks before they become
 * an in-app banner or a system notification. sendNotificationToSystem builds system notifications
 * and posts them under one id per chat. A one-slot pending intent holds a notification while
 * drawer audio is busy or an image download is deferring it. Extreme notifications repost every 15
 * seconds from a scheduled executor until five minutes pass or the user returns.
 */
package com.norvibex.lanvodex.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.NotificationPlayerReceiver;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.MessageHeader.CONTENT_TYPES;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.AudioSettings;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.EventTrackerInterface;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.InAppNotification;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.NotificationUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance obtained through getInstance holds all notification state; the private
 * constructor means callers never build their own.
 */
public class LocalNotificationManager {
	
	/**
	 * Keys of the push data bundle read by internalGenerateNotification(Bundle). Badge, silent and
	 * sender name may be absent, but the seven keys listed in GCMFieldsToCheck must all be present
	 * or the bundle falls back to the generic notification.
	 */
	public static final String GCM_SENDERID_FIELD = "from_id";
	public static final String GCM_RECEIVERID_FIELD = "to";
	public static final String GCM_TIMESTAMP_FIELD = "timestamp";
	public static final String GCM_THREADID_FIELD = "thread";
	public static final String GCM_TICKER_TEXT_FIELD = "alert";
	public static final String GCM_BADGE_FIELD = "badge";
	public static final String GCM_SILENT_FIELD = "silent";
	public static final String GCM_MSGTYPE_FIELD = "type";
	public static final String GCM_MSGID_FIELD = "msg_id";
	public static final String GCM_SENDER_NAME_FIELD = "sender_name";
	/**
	 * Suffix that cleanseMessageId removes before any lookup in notifiedMessageIdsSet, so ids
	 * "m1_dur" and "m1" count as one message. String.replace removes it wherever it occurs, not
	 * only at the end.
	 */
	public static final String AUDIO_DURATION_TRAILER = "_dur";
	/**
	 * Prefix removed before interaction lookups and accepted by isLastNotifiedMessage, so
	 * "push2_m1" and "m1" refer to the same message in those checks.
	 */
	public static final String NOTIF_PUSH2_PREFIX = "push2_";
	/**
	 * A push bundle holding either of these two keys gets only the generic notification, not a
	 * message notification.
	 */
	public static final String GCM_MP_MESSAGE_INDICATOR = "mp_message";
	public static final String GCM_SERVER_SENT_MESSAGE_INDICATOR = "server_sent_message";
	public static final String EXTRA_MAINDEST_CONTACTS = "contacts";
	public static final String EXTRA_MAINDEST_PROFILE = "profile";
	public static final String LAST_NOTIFIED_MESSAGE_ID = "last_notified_message_id";
	
    // ------------------------------------------
    // private member vars and objects
    // ------------------------------------------
    private static final List<String> GCMFieldsToCheck = Arrays
            .asList(GCM_TICKER_TEXT_FIELD, GCM_THREADID_FIELD, GCM_MSGID_FIELD,
                    GCM_MSGTYPE_FIELD, GCM_TIMESTAMP_FIELD, GCM_SENDERID_FIELD,
                    GCM_RECEIVERID_FIELD);

	private static final String URI_THREAD_PREFIX = "thread";
	private static final String URI_MESSAGE_PREFIX = "message";
    private static final String LANVODEX = "lanvodex";
	private static final String INTENTFILTER_DATAPATH_PATTERN = "/message";

	/**
	 * Extra keys used by the audio drawer bundle built in sendNotificationToSystem and by the
	 * one-slot pending notification. modifyAudioNotification and sendNextNotification read them
	 * back under the same names, so a rename must change both sides.
	 */
	private static final String EXTRA_TAG_BADGE = "badge";
	private static final String EXTRA_TAG_IS_BCHAT_RECP = "is_broadcast_recipient";
	private static final String EXTRA_TAG_LED_COLOUR = "led_colour";
	private static final String EXTRA_TAG_LED_OFF = "led_off";
	private static final String EXTRA_TAG_RECEIVER_ID = "receiver_id";
	private static final String EXTRA_TAG_SENDER_ID = "sender_id";
	private static final String EXTRA_TAG_SENDER_NAME = "sender_name";
	private static final String EXTRA_TAG_TICKER = "ticker_text";
	private static final String EXTRA_TAG_WHEN_OFFSET = "when_offset";

	/**
	 * Fixed ids for one-off notifications; posting again under the same id replaces the earlier
	 * notification. Per-thread ids start at BASE_MSG_NOTIFICATION_ID (105) so they never collide
	 * with these small values.
	 */
	private static final int PERMISSIONS_REQUIRED_NOTIFICATION_ID = 4;
    private static final int MEDIA_SESSION_NOTIFICATION_ID = 5;
    private static final int GENERIC_NEW_MESSAGE_NOTIFICATION_ID = 6;
    private static final int REPEAT_NOTIFICATION_ID = 2;
    /**
     * Shared id for messages with no thread id, so all such notifications replace each other.
     */
    public static final int FIRST_NOTIFICATION_ID = 1;
	/**
	 * Capacity of both id maps: adding the 101st distinct id evicts the oldest inserted one.
	 */
	private static final int NOTIFIED_MESSAGE_IDS_LIST_SIZE = 100;
	private static final int BASE_MSG_NOTIFICATION_ID = 105;
    /**
     * Group key placed on message builders so the system bundles them together in the shade.
     */
    private static final String MESSAGE_NOTIFICATION_GROUP_KEY = "message_notifs";

	/**
	 * Written only inside the synchronized getInstance; volatile keeps the published reference
	 * visible to every thread.
	 */
	private static volatile LocalNotificationManager instance;

	/**
	 * Maps a thread id to its notification id. Entries persist until cleanup, so each new
	 * notification for a chat replaces the chat's previous one and cancelNotifsForChat can find
	 * it.
	 */
	private final ConcurrentHashMap<String, Integer> notifIdMap = new ConcurrentHashMap<String, Integer>();
	/**
	 * Previews of stacked messages. cancelNotifIfMessageVisible consults its message list, and
	 * StackNotificationDismissReceiver copies it into the interacted set when the whole stack is
	 * dismissed.
	 */
	private final StackNotifMessageInfo stackNotifMessageInfo = new StackNotifMessageInfo();
	/**
	 * Next per-thread notification id. It advances inside the notifIdMap lock, and cleanup resets
	 * it to 105.
	 */
	private volatile int AVAIL_NOTIF_ID = BASE_MSG_NOTIFICATION_ID;
	/**
	 * Vibration pattern in the platform's delay, on, off, on form: start at once, buzz 1000 ms,
	 * pause 1000 ms, buzz 1000 ms. Used for extreme notifications.
	 */
	private final long[] xtrNotificationVibrationArray = {
			0,1000, 1000, 1000
	};

	/**
	 * Shorter pattern for normal notifications: no delay, 100 ms on, 200 ms off, 300 ms on.
	 */
	private final long[] normalNotificationVibrationArray = {
			0, 100, 200, 300
	};

	private final Context context;
	private final NotificationManager notificationManager;
	/**
	 * Both futures are read and replaced only while holding the notificationExecutor monitor, in
	 * scheduleRepeatingNotification and stopXtrNotification.
	 */
	private ScheduledFuture<?> xtrNotificationFlashTask;
	private ScheduledFuture<?> xtrNotificationTask;
    private final EventTrackerInterface eventTracker;

    /**
     * Default large icon and its business variant. setCommonNotifSettings picks one by account
     * type, and configureMessageByMessageType later replaces it with the sender's photo when one
     * loads.
     */
    protected final Bitmap normalIconBitmap;
	protected Bitmap lanvodexBusinessIconBitmap;

    /**
     * Raw-resource URIs built in the constructor. An extreme notification that plays a sound uses
     * xtrNotificationSoundUri instead of the user's ringtone.
     */
    private final Uri defaultNormalNotifSoundUri;
    private final Uri xtrNotificationSoundUri;
	/**
	 * Wrapped in synchronizedMap and capped at 100 ids. Keys added through
	 * addToNotifiedMessagedIds and setLastDeliveredMessageBundle have _dur removed.
	 */
	private final Map<String,Bundle> notifiedMessageIdsSet = Collections.synchronizedMap(new MRUMessageIdMap(NOTIFIED_MESSAGE_IDS_LIST_SIZE));
	/**
	 * Ids of messages whose notification the user dismissed, stored without the push2_ prefix;
	 * only keys are ever consulted. Unlike notifiedMessageIdsSet, it is not wrapped in a
	 * synchronized map.
	 */
	private final LinkedHashMap<String,Bundle> userInteractedMessageIdsSet = new MRUMessageIdMap(NOTIFIED_MESSAGE_IDS_LIST_SIZE);
	/**
	 * Replaced by resetNotifHandler whenever a post fails. Posting code reads this field at the
	 * moment it posts.
	 */
	private Handler notifHandler;
	/**
	 * Per-thread unconsumed counts and sender names collected for the repeating extreme text. Both
	 * are touched only under the notificationExecutor monitor and are emptied by
	 * stopXtrNotification.
	 */
	private final HashMap<String,Integer> xtrNotificationMessageCountMap = new HashMap<String,Integer>();
	private final HashSet<String> xtrNotificationSendersSet = new HashSet<String>();

	/**
	 * True while drawer audio plays or records, as set in modifyAudioNotification. While it is
	 * true, header notifications are stored in latestNotifIntent instead of being posted.
	 */
	private final AtomicBoolean isNotificationBusy = new AtomicBoolean(false);
	/**
	 * Set for 2 seconds by fetchImage, so a notification built right after an image download
	 * request is stored and sent once the delay ends.
	 */
	private boolean deferNotif = false;
    /**
     * One-slot store for a deferred notification. A second deferral before sendNextNotification
     * overwrites the first, and sendNextNotification empties the slot.
     */
    private Intent latestNotifIntent = null;
	/**
	 * Request code shared by content intents. PendingIntent equality ignores extras, so different
	 * chats get separate PendingIntents only through the thread data URI set in
	 * buildNotificationIntent.
	 */
	private static final int NOTIF_CONTENT_INTENT_REQ_CODE = 44;
	/**
	 * Request code for the quick reply activity; the per-message data URI keeps each reply
	 * PendingIntent separate.
	 */
	private static final int REPLY_TO_MESSAGE_ACTIVITY_REQUEST_CODE = 43;


    /**
     * Settings mirrored from preferences by the constructor's background job and by the public
     * setters. They are volatile because that job writes them on another thread.
     */
    private volatile int defaultLedColor;
    private volatile boolean isNotificationEnabled = true;
	private volatile boolean isXtrNotificationEnabled = false;
	private volatile boolean isVibrateEnabled = true;
	private boolean playInAppTone = false;
    private volatile boolean likeNotificationEnabled = true;
	private volatile boolean displayInAppNotif = false; 

    /**
     * Custom ringtone from the notif_ringtone preference; stays null while that preference is
     * empty.
     */
    private volatile Uri soundUri = null;
	/**
	 * Field initializers run before the constructor body, so this starts at 0 (no lights on normal
	 * notifications) until setLedColor is called from the background job.
	 */
	private volatile int ledColor = defaultLedColor;

	// store the last Id of message that we notified for...
	private String lastNotifiedMessageId = ""; 
    /**
     * Taken once at construction from the reference in InAppNotification.mInstance and may be
     * null. In that case sendAnInAppNotification asks for an instance on each call.
     */
    private final InAppNotification inAppNotification;
	
	/**
	 * Adds wearable actions in sendNotificationToSystem. Any exception it throws there is
	 * swallowed, so the phone notification is still posted.
	 */
	private final LanvodexWearableExtention lanvodexWearableExtension = new LanvodexWearableExtention();

	  //xtr Notifications
	private static final boolean enableWearableFeatures = true;
	/**
	 * Becomes true once any chat's tags carry xnotif; nothing in this class sets it back.
	 */
	private boolean foundXtrThread = false;

	/**
	 * Global silent setting. sendNotificationToSystem ORs it with the chat's silent tag and with
	 * the message's own silent flag.
	 */
	private volatile boolean isSilNotificationEnabled = false;

	/**
	 * A single Runnable reused by postNextNotification; each post schedules one run of
	 * sendNextNotification.
	 */
	private final Runnable SendNextNotifTask;

	/**
	 * Per-message state shared across methods: set from the conversation in
	 * internalGenerateNotification before generateMessageText and generateTickerText read it to
	 * leave out the chat subject.
	 */
	private boolean isHotline = false;
	
	/**
	 * Accent colour applied to every small icon through setCommonNotifSettings.
	 */
	private int smallIconAccentColor;
	
	// --------------------------------------------------------------------------------------
	// singleton initialization methods
	// --------------------------------------------------------------------------------------
	private static final RVLog logger = new RVLog( "LocalNotificationManager" );

	/**
	 * Reads the context and system services, then defers preference reads to a background job, so
	 * settings fields keep their initializer values until that job runs. The sound pool, icons,
	 * channel helper, handler thread and receivers are set up in that order. Receivers are
	 * registered with notifHandler, so resetNotifHandler must run before setupBroadcastReceivers.
	 */
	private LocalNotificationManager()
	{
        context = LanvodexApplication.getContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		eventTracker = LanvodexApplication.getInstance();

        defaultNormalNotifSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.lanvodex_new_message_chime_full_tail_final);
        xtrNotificationSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.lanvodex_extreme_notif);

		// The reference itself may be null or already cleared, so inAppNotification can end up
		// null.
		Reference<InAppNotification> iNRef = InAppNotification.mInstance;
		inAppNotification = iNRef == null ? null : iNRef.get();
		SendNextNotifTask = this::sendNextNotification;
		Resources appResources = context.getResources();
		smallIconAccentColor = appResources.getColor(R.color.lanvodex_orange4);
        defaultLedColor = appResources.getColor(R.color.notif_default_led_color);

		// store all the available notification related settings...
		LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {

            // These defaults apply when a key was never saved: notifications, vibration and like
            // notifications on; extreme and silent off.
            PreferencesCache preferences= LanvodexApplication.getInstance().getPreferences();
            setNotificationEnabled(preferences.readBoolean("notif_enabled", true));
            setXtrNotificationEnabled(preferences.readBoolean("exnotif_enabled", false));
            setSilNotificationEnabled(preferences.readBoolean("silnotif_enabled", false));
            setVibrateEnabled(preferences.readBoolean("notif_vibrate", true));
            setLikeNotificationEnabled(preferences.readBoolean("notif_like", true));

            try {
                // An empty or absent ringtone keeps soundUri null. A parse failure is reported and
                // also leaves it null.
                final String ringtoneUri = preferences.read("notif_ringtone", "");
                if (ringtoneUri != null && !ringtoneUri.isEmpty()) {
                    setSoundUri(Uri.parse(ringtoneUri));
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }


            // The default "FFAA00" becomes the opaque colour 0xFFFFAA00 through setLedColor.
            setLedColor(preferences.read("notif_led_color", "FFAA00"));
        });

		// Starts an asynchronous load; the completion listener sets isMessageToneLoaded when it
		// succeeds.
		preLoadInappNotificationSound();
		
		normalIconBitmap = BitmapFactory.decodeResource(appResources, R.drawable.lanvodex_icon); 
		lanvodexBusinessIconBitmap = BitmapFactory.decodeResource(appResources, R.drawable.lanvodex_business_notification_icon);

		// mNotificationUtils exists only on O and later, and each of its uses in this class sits
		// inside an O-or-later branch.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationUtils = new NotificationUtils(context);
		}

		resetNotifHandler();
		setupBroadcastReceivers();

    }
	
	/**
	 * A single thread runs the repeating extreme notification. Its monitor also guards the extreme
	 * task fields and the count and sender collections.
	 */
	private static final ScheduledExecutorService notificationExecutor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Chooses the audio action from the action that triggered the rebuild. While playing (PLAY
	 * action), the notification shows a stop button, an indeterminate progress bar and a delete
	 * intent tagged with the message URI, so swiping it reaches the dismiss receivers. Any other
	 * action shows a play button; sendNotificationToSystem passes the END action, so new audio
	 * notifications start with play.
	 */
	private void addNotificationAudioButtons(@NonNull NotificationCompat.Builder notificationBuilder, String fromAction, Intent intent) {
		PendingIntent pendingIntent;
		switch(fromAction) {
			case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER" :
				pendingIntent = getPendingIntentForNotifAudioButton(intent.getExtras(), "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_STOP_AUDIO_FROM_NOTIFICATION_DRAWER");
				notificationBuilder.addAction(R.drawable.notif_stop_icon, context.getString(R.string.stop), pendingIntent);
				notificationBuilder.setProgress(0,0,true);
				String messageId = intent.getStringExtra("message_id");
				// The delete intent carries the message data URI and the package category so it
				// matches the single-message dismiss filter, on which the player receiver is also
				// registered.
				Intent clearIntent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_DELETE_FROM_NOTIFICATION_DRAWER").putExtras(intent.getExtras());
				clearIntent.addCategory(context.getPackageName())
						.setData(buildUniqueUriForMessageId(messageId))
						.setPackage(context.getPackageName());
				// FLAG_CANCEL_CURRENT replaces any earlier delete PendingIntent for this message
				// URI. From S on, FLAG_MUTABLE is added because mutability must be declared there.
				int flags= BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_CANCEL_CURRENT| PendingIntent.FLAG_MUTABLE:PendingIntent.FLAG_CANCEL_CURRENT;
                notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context,0,clearIntent,flags));
				break;
			default:
				pendingIntent = getPendingIntentForNotifAudioButton(intent.getExtras(), "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER");
				notificationBuilder.addAction(R.drawable.notif_play_icon, context.getString(R.string.play_caps), pendingIntent);
		}

	}

	/**
	 * Content intent that opens Splash with the thread id. The thread data URI keeps
	 * PendingIntents for different chats apart although they share request code 44. For the same
	 * chat, FLAG_UPDATE_CURRENT lets the newest message's extras replace the older ones. An empty
	 * thread id leaves no data, so all such intents share one PendingIntent.
	 */
	@NonNull
    public static Intent buildNotificationIntent(String threadIdParam) {

		Intent notificationIntent = new Intent(LanvodexApplication.getInstance(), Splash.class);

		notificationIntent.setAction("C2DMReceiver.MESSAGE");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (!TextUtils.isEmpty(threadIdParam)) {
			notificationIntent.putExtra("thread_id", threadIdParam);
			notificationIntent.setData(buildUniqueUriForThreadId(threadIdParam));
		}

		return notificationIntent;
	}

	private static Uri buildUniqueUriForMessageId(String messageId) {
		return new Uri.Builder()
				.scheme(LANVODEX)
				.authority(LANVODEX)
				.appendPath(URI_MESSAGE_PREFIX)
				.appendPath(messageId)
				.build();
	}

	/**
	 * Thread form of the URI above, used only for content intents.
	 */
	@NonNull
	private static Uri buildUniqueUriForThreadId(@NonNull String threadId) {
		return new Uri.Builder()
				.scheme(LANVODEX)
				.authority(LANVODEX)
				.appendPath(URI_THREAD_PREFIX)
				.appendPath(threadId)
				.build();
	}

	/**
	 * Builds the repeating extreme notification: the fixed extreme title, the given text, the
	 * extreme sound and vibration, and the user's LED colour, or the default colour when ledColor
	 * is 0. The badge is 0, so no number is shown, and when is the current time, so each repeat
	 * sorts as new.
	 */
	private Notification buildXtrNotification(PendingIntent pendingIntent, String contentText, String threadId, String messageId, String senderName, CONTENT_TYPES messageType) {

		String contentTitle = context.getString(R.string.extreme_notification_title);

		int light = isLedColorValid() ? ledColor : defaultLedColor;
		// Without a conversation for threadId, the chat is treated as not broadcast.
		Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
		boolean isBroadcast = conversation != null && conversation.isBroadcast();

		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = getNotificationBuilderForOAndAbove(NotificationUtils.MESSAGE_XTR_NOTIFICATIONS_CHANNEL_ID, context);
		} else {
			builder = new NotificationCompat.Builder(context, NotificationUtils.MESSAGE_XTR_NOTIFICATIONS_CHANNEL_ID);
		}

		builder.setGroup(MESSAGE_NOTIFICATION_GROUP_KEY)
				.setAutoCancel(true)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(pendingIntent);

		// isExtreme true selects the 1000 ms vibration pattern and the 1000/1000 light cadence.
		// The sound passed here only takes effect below O.
		decorateNormalNotification(builder, 0,true, true, xtrNotificationSoundUri, light, (contentText), System.currentTimeMillis(), false);
		setIndividualMessageNotificationSettings(builder, !isBroadcast, threadId, messageId, senderName, messageType);

		return builder.build();
	}

	/**
	 * Returns ledColor when lights apply (extreme, or a nonzero colour) and 0 otherwise. The only
	 * other case is ledColor equal to 0, so the value returned equals ledColor either way.
	 */
	private int calculateNotifLight(boolean isExtreme) {
		return shouldSetNotifLights(isExtreme) ? ledColor : 0;
	}

	/**
	 * A chat counts as extreme when its conversation tags contain the xnotif key, whatever its
	 * value; an empty thread id is never extreme. Each positive result also latches
	 * foundXtrThread.
	 */
	private boolean checkExtremeNotificationForChat(String threadId) {
		if (TextUtils.isEmpty(threadId)) return false;
		ConversationController controller = ConversationController.getInstance();
		JSONObject conversationTags = controller.getConversationTagsWithThreadId(threadId);
		boolean isSettingEnabled = conversationTags.has("xnotif");
		foundXtrThread = foundXtrThread || isSettingEnabled;
		return isSettingEnabled;
	}

	/**
	 * True when the chat's tags carry a mentions key. checkUpdatesChannelNotificationConditions
	 * then lets through only messages that mention this user.
	 */
	private boolean checkMentionsForChat(String threadId) {
		if (TextUtils.isEmpty(threadId)) return false;
		ConversationController controller = ConversationController.getInstance();
		JSONObject conversationTags = controller.getConversationTagsWithThreadId(threadId);
		return conversationTags.has("mentions");
	}

	/**
	 * True when the chat's tags carry a silent key; sendNotificationToSystem then treats the
	 * notification as silent.
	 */
	private boolean checkSilentForChat(String threadId) {
		if (TextUtils.isEmpty(threadId)) return false;
		ConversationController controller = ConversationController.getInstance();
		JSONObject conversationTags = controller.getConversationTagsWithThreadId(threadId);
		return conversationTags.has("silent");
	}
	//end xtr
	private boolean checkUpdatesChannelNotificationConditions(MessageHeader msgHeader) {
    	final String threadId = msgHeader.getThreadId();
		final ConversationController conversationController = ConversationController.getInstance();
		final JSONObject conversationTags = conversationController.getConversationTagsWithThreadId(threadId);
		final boolean isChatMuted = conversationTags.has("ignored");

		if (isChatMuted) {
			logger.info("Notifications turned off for this particular chat : " + threadId);
			return false;
		}

		final String loggedInUserId = SessionManager.getInstance().getUserId();
		// True when a like receipt must be skipped: the message is a LIKE_RECEIPT and
		// shouldNotifLike rejects it.
		final boolean shouldNotifyLikeReceipt = msgHeader.getType() == CONTENT_TYPES.LIKE_RECEIPT && !shouldNotifLike(loggedInUserId, msgHeader);

		if (shouldNotifyLikeReceipt) {
			logger.info("Like notification: Decided not to notify user since the liked message wasn't sent by this user");
			return false;
		}

		final boolean isUserMentioned = Utils.isMentioned(loggedInUserId, msgHeader.getMentions());
		final boolean isMentionEnabledForChat = checkMentionsForChat(threadId);
		if (isMentionEnabledForChat && !isUserMentioned) {
			logger.info("Decided not to notify, since there were mentions, but this user wasn't mentioned.");
			return false;
		}

		if (Utils.isMessageNotificationTypeSilent(msgHeader)) {
			logger.info("NOTIFICATION_TYPE: Decided not to notify, received silent notification.");
			return false;
		}

		if (Utils.isMessageTranscriptionUpdate(msgHeader)) {
			logger.info("NOTIFICATION_TYPE: Decided not to notify, received update to notification state.");
			return false;
		}

		return true;
	}

    /**
     * Removes every "_dur" occurrence, so "m1_dur" becomes "m1". messageId must not be null.
     */
    private String cleanseMessageId(String messageId)
    {
    	return messageId.replace(AUDIO_DURATION_TRAILER, "");
    }

    /**
     * Sets the sender's profile photo as the large icon, falling back to the app icon; this
     * replaces the icon set earlier by setCommonNotifSettings. Images and videos outside private
     * hotlines and private group chats get a big-picture style from the locally stored image, or
     * for videos from the thumbnail id. If the download started by fetchImage has not finished,
     * the stub bitmap shows instead.
     */
    private void configureMessageByMessageType(String senderId, CONTENT_TYPES messageType, @NonNull NotificationCompat.Builder mBuilder, String messageId, String threadId) {
        Bitmap loadedImageBitmap;
		Bitmap senderBitmap = null;
        String thumbnailId;
        Profile sender = ProfilesController.getInstance().getProfileForUserId(senderId, false);
		if (sender != null) {
            loadedImageBitmap = ImageCache.getInstance().getProfileImageForNotification(sender);
            senderBitmap = loadedImageBitmap;
        }
        if (senderBitmap == null) {
            senderBitmap = normalIconBitmap;
        }
        mBuilder.setLargeIcon(senderBitmap);
        NotificationCompat.BigPictureStyle bigPicStyle;
        switch (messageType) {
            case FILE_SHARE:
                break;

            case IMAGE:
                if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) break;
                bigPicStyle = new NotificationCompat.BigPictureStyle();
                loadedImageBitmap = ImageCache.getInstance().getImageFromLocalStorage(messageId);
                bigPicStyle.bigPicture(loadedImageBitmap == null ? ImageCache.stubMsgInBitmap : loadedImageBitmap);
                mBuilder.setStyle(bigPicStyle);
                break;

            case VIDEO:
                if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) break;
            	thumbnailId = Utils.getVideoMessageThumbnailID(messageId);
            	
                bigPicStyle = new NotificationCompat.BigPictureStyle();
                loadedImageBitmap = ImageCache.getInstance().getImageFromLocalStorage(thumbnailId);
                bigPicStyle.bigPicture(loadedImageBitmap == null ? ImageCache.stubMsgInBitmap : loadedImageBitmap);
                mBuilder.setStyle(bigPicStyle);
                break;

            default:
                break;
        }
	}

	/**
	 * Intent for the quick reply activity carrying thread, message, sender name and type as
	 * strings. NEW_TASK with CLEAR_TASK starts it in a fresh task, which is needed when launching
	 * from outside an activity.
	 */
	@NonNull
	public static Intent createNotifQuickReplyScreenLaunchIntent(String thread_id,
																 String message_id,
																 String sender_name,
																 String message_type,
																 Context context) {
		return new Intent(context, NotificationQuickReplyActivity.class)
			.putExtra("thread_id", thread_id)
			.putExtra("message_id", message_id)
			.putExtra("sender_name", sender_name)
			.putExtra("content_type", message_type)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	/**
	 * Applies shared decoration: ticker and timestamp, a badge number only when above 0, vibration
	 * unless it is disabled or the notification is silent, sound only below O where channels do
	 * not carry it, and lights. Lights blink 1000 ms on and 1000 ms off for extreme notifications,
	 * 1000 on and 500 off otherwise. For example, ledColor 0 on a normal notification sets no
	 * lights at all.
	 */
	private void decorateNormalNotification(@NonNull NotificationCompat.Builder notificationBuilder, int bageCount,
											boolean isExtreme, boolean playSound, Uri soundUri, int ledColor,
											final CharSequence tickerText, long when, boolean isSilent) {
		notificationBuilder.setTicker(tickerText)
				.setWhen(when)
				.setAutoCancel(true);
		if (bageCount > 0) {
			notificationBuilder.setNumber(bageCount);
		}
		if (isVibrateEnabled && !isSilent) {
			if (isExtreme) {
				notificationBuilder.setVibrate(xtrNotificationVibrationArray);
			} else {
				notificationBuilder.setVibrate(normalNotificationVibrationArray);
			}
		}

		if (playSound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notificationBuilder.setSound(soundUri, SystemAudioManager.getInstance().getStreamForNotification());
		}
		if (shouldSetNotifLights(isExtreme)) {
			if (isExtreme) {
				notificationBuilder.setLights(ledColor, 1000, 1000);
			} else {
				notificationBuilder.setLights(ledColor, 1000, 500);
			}
		}
	}

    /**
     * Allow list of types that produce notifications: whatever isAudioOrUpdate accepts, plus text,
     * image, video, file share, participant additions and like receipts. Every other type is
     * filtered out of the header path.
     */
    private boolean doesMessageTypeNeedNotification(CONTENT_TYPES messageType)
	{
		return (messageType.isAudioOrUpdate() ||
		        MessageHeader.CONTENT_TYPES.TEXT.equals(messageType) ||
		        MessageHeader.CONTENT_TYPES.IMAGE.equals(messageType) ||
		        MessageHeader.CONTENT_TYPES.VIDEO.equals(messageType) ||
		        MessageHeader.CONTENT_TYPES.FILE_SHARE.equals(messageType) ||
		        MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS.equals(messageType) ||
		        MessageHeader.CONTENT_TYPES.LIKE_RECEIPT.equals(messageType) 
		       );
	}

    /**
     * Requests the download of the image, or of the video's thumbnail id, and sets deferNotif so
     * the caller stores the notification instead of posting it. After 2000 ms the flag clears and,
     * unless drawer audio is busy, sendNextNotification posts the stored notification, by then
     * possibly with the picture available for configureMessageByMessageType.
     */
    private void fetchImage(String messageId, boolean isVideo) {
	    
		String thumbnailId = isVideo ? Utils.getVideoMessageThumbnailID(messageId) : messageId;
		
        ImageCache.getInstance().downloadImage(thumbnailId);

        deferNotif=true;
	    // Handler.post returns false when its looper is quitting. The fallback recreates the
	    // thread and posts once more, reporting an error only if that also fails.
	    if(!notifHandler.postDelayed(() -> {
            deferNotif = false;
            if(!isNotificationBusy.get()) {
                sendNextNotification();
            }
        }, 2000 ))
        {
            resetNotifHandler();
            if(!notifHandler.postDelayed(() -> {
                deferNotif = false;
                if(!isNotificationBusy.get()) {
                    sendNextNotification();
                }
            }, 2000 ))
            {
                logger.error("Error sending next notification");
                ErrorReporter.report(new Exception("Error sending next notification"));
            }
        }
	 
	}

	/**
	 * Non-blank text passes through unchanged. Any other type, or blank text, becomes a type label
	 * prefixed with the chat subject. For example, an IMAGE in chat Team gives "Team: " plus the
	 * image label, while FILE_SHARE has no label case and gives just "Team: ".
	 */
	@NonNull private String generateGroupSummaryMessagePreview(final String plainTextMessage,
                                                               Conversation conversation,
                                                               CONTENT_TYPES contentType) {

        String messagePreview = "";

        if(!MessageHeader.CONTENT_TYPES.TEXT.equals(contentType) || StringUtils.isBlank(plainTextMessage)) {

            switch (contentType) {
                case AUDIO:
                    messagePreview = context.getString(R.string.audio_message);
                    break;
                case IMAGE:
                    messagePreview = context.getString(R.string.image_received);
                    break;
                case VIDEO:
                    messagePreview = context.getString(R.string.video_message);
                    break;
                case TEXT:
                   messagePreview = context.getString(R.string.text_message);
                    break;
                default:
                    break;
            }
            if(null != conversation)  messagePreview = String.format("%s: %s", conversation.getSubject(), messagePreview);

        }else messagePreview = plainTextMessage;

        return messagePreview;
    }

	/**
	 * Text for the in-app banner; the caller has already ensured conversation is not null. Hotline
	 * chats omit the subject for audio, text, image, video and file share. Participant additions
	 * always include it, and like receipts start with the sender name or the someone string. For
	 * example, TEXT "hi" in chat Team gives "Team: hi", or "hi" in a hotline. Other types yield an
	 * empty string.
	 */
	private String generateMessageText(Conversation conversation, MessageHeader messageHeader) {
		StringBuilder messageText = new StringBuilder();
		switch (messageHeader.getType()) {
			case AUDIO:
			case AUDIO_UPDATE:
				if (isHotline) {
					messageText.append(LanvodexApplication.getInstance().getString(R.string.is_talking));
				} else {
					messageText.append(conversation.getSubject());
					messageText.append(": ");
					messageText.append(LanvodexApplication.getInstance().getString(R.string.is_talking));
				}
				break;
			case TEXT:
				if (!isHotline) {
					messageText.append(conversation.getSubject());
					messageText.append(": ");
				}
				messageText.append(messageHeader.getBody());
				break;
			case IMAGE:
				String notifTextForImage = getNotifTextForImage(messageHeader,this.context);
				if (!isHotline) {
					messageText.append(conversation.getSubject());
					messageText.append(' ');
				}
				messageText.append(notifTextForImage);
				break;
			case VIDEO:
				if (!isHotline) {
					messageText.append(conversation.getSubject());
					messageText.append(' ');
					messageText.append(LanvodexApplication.getInstance().getString(R.string.sent_you_a_video));
				} else {
					messageText.append(LanvodexApplication.getInstance().getString(R.string.sent_you_a_video));
				}
				break;
			case FILE_SHARE:
				if (isHotline) {
					messageText.append(LanvodexApplication.getInstance().getString(R.string.shared_file));
				} else {
					messageText.append(conversation.getSubject());
					messageText.append(": ");
					messageText.append(LanvodexApplication.getInstance().getString(R.string.shared_file));
				}
				break;
			case ADD_PARTICIPANTS:
				messageText.append(conversation.getSubject());
				messageText.append(": ");
				messageText.append(LanvodexApplication.getInstance().getString(R.string.added_a_person_to_this_chat));
				break;
			case LIKE_RECEIPT:
				messageText.append(TextUtils.isEmpty(messageHeader.getSenderName()) ? LanvodexApplication.getInstance().getString(R.string.someone) : messageHeader.getSenderName());
				messageText.append(' ');
				messageText.append(LanvodexApplication.getInstance().getString(R.string.notifications_like));
				break;
		}
		return messageText.toString();
	}

	/**
	 * Builds the shade text from a per-type phrase, then wraps it with sender and subject. Text
	 * uses colons, "Team: Ann: hi", or "Ann: hi" in a hotline. Other types join with a space,
	 * "Team: Ann <phrase>". Image and video also start their download through fetchImage, which
	 * defers the notification by 2 seconds. An unknown type gives an empty phrase, and a like
	 * receipt without a sender name uses the someone string.
	 */
	private String generateTickerText(Conversation conversation, String senderName, CONTENT_TYPES messageType, String messageId, MessageHeader messageHeader) {
		String tickerText;
		switch (messageType) {
			case TEXT:
				tickerText = messageHeader.getBody();
				break;
			case AUDIO:
			case AUDIO_UPDATE:
				tickerText = context.getString(R.string.is_talking);
				break;
			case IMAGE:
				tickerText = getNotifTextForImage(messageHeader,this.context);
				fetchImage(messageId, false);
				break;
			case VIDEO:
				tickerText = context.getString(R.string.sent_you_a_video);
				fetchImage(messageId, true);
				break;
			case ADD_PARTICIPANTS:
				tickerText = context.getString(R.string.added_a_person_to_this_chat);
				break;
			case FILE_SHARE:
				tickerText = context.getString(R.string.shared_file);
				break;
			case LIKE_RECEIPT:
				tickerText = context.getString(R.string.notifications_like);
				break;
			default:
				if (Debug.LocalNotificationManager.logLevel <= 4) {
					logger.warn("SA GCM> Unknown message type, could not generate message preview for notification");
				}
				tickerText = "";
				break;
		}

		boolean isText = messageType == CONTENT_TYPES.TEXT;
		boolean isLike = messageType == CONTENT_TYPES.LIKE_RECEIPT;
		String conv_str;
		String no_conv_str;
		if (isText) {
			no_conv_str = "%s: %s";
			conv_str = "%s: %s: %s";
		}
		else {
			no_conv_str = "%s %s";
			conv_str = "%s: %s %s";
		}
		if (isLike && TextUtils.isEmpty(senderName)) senderName = context.getString(R.string.someone);
		return isHotline ? String.format(no_conv_str, senderName, tickerText) : String.format(conv_str, conversation.getSubject(), senderName, tickerText);
	}

	/**
	 * Parses the badge string. Empty, null or non-numeric input gives 0, which
	 * decorateNormalNotification treats as no number. For example, "3" gives 3 and "abc" gives 0.
	 */
	private static int getBadgeNumber(String badgeStr) {
		int badgeValue = 0;
		if(! TextUtils.isEmpty(badgeStr))
        {
            try {
            	badgeValue = Integer.parseInt(badgeStr);
            }catch (NumberFormatException ne)
            {
                // do nothing...
            }
        }
		return badgeValue;
	}

	/**
	 * Lazily creates the singleton under the class lock, so concurrent first calls build only one
	 * instance.
	 */
	public static synchronized LocalNotificationManager getInstance()
	{
		if(instance==null)
		{
			instance = new LocalNotificationManager();
		}
		return instance;
	}
	
	/**
	 * Gives each thread a stable id from 105 upward for as long as notifIdMap holds it; the map
	 * lock keeps two callers from both missing. putIfAbsent evaluates AVAIL_NOTIF_ID++ before
	 * checking, so the counter advances on every call while the stored value stays the first one
	 * handed out. For example, thread A gets 105 and again 105, and a new thread B then gets 107.
	 * Null or empty threads share id 1.
	 */
	private int getNotifIdForThreadId(String threadId) {
		if(threadId==null || TextUtils.isEmpty(threadId))
		{
			return FIRST_NOTIFICATION_ID;
		}
		else
		{
			synchronized(notifIdMap)
			{
				notifIdMap.putIfAbsent(threadId, AVAIL_NOTIF_ID++);
				return notifIdMap.get(threadId);
			}
		}
	}
	/**
	 * Extreme always uses the extreme tone, even when silent. Otherwise silent gives null, and
	 * normal gives the user's ringtone, which is itself null when none is chosen.
	 */
	private Uri getNotifSoundUri(boolean isXtrNotification, boolean isSilent) {
		if (isXtrNotification) {
			return xtrNotificationSoundUri;
		} else if (!isSilent){
			return soundUri;
		} else {
			return null;
		}

	}
	/**
	 * "gif" selects the animated phrase; "jpg" or any other format selects the photo phrase.
	 */
	@NonNull
	private static String getNotifTextForImage(final MessageHeader currentMsgHeader, Context mcontext) {
		final String imageFormat = currentMsgHeader.getImageFormat();
		int appString;
		switch(imageFormat)
		{
			case "gif":
				appString = R.string.sent_you_animated_gif;
				break;
			case "jpg":
			default:
				appString = R.string.sent_you_a_photo;
				break;

		}
		return mcontext.getString(appString);
	}

	/**
	 * Returns a builder tied to the channel and the message group key; the channel only has an
	 * effect on O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilderForOAndAbove(String channelId, Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setGroup(MESSAGE_NOTIFICATION_GROUP_KEY);
		return builder;
	}

	/**
	 * Broadcast for a drawer audio button, restricted to this package and tagged with its category
	 * so it matches the audio button filter, which accepts only intents without data. A bundle
	 * without message_id turns into the string "null", so all such buttons share one request code.
	 */
	private PendingIntent getPendingIntentForNotifAudioButton(Bundle innerExtras, String action) {
		final String packageName = context.getPackageName();

		final Intent intent = new Intent(action);
		intent.addCategory(packageName)
				.setPackage(packageName)
				.putExtras(innerExtras);

		int flags = BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_CANCEL_CURRENT;
		// The request code comes from the message id, so buttons for different messages get
		// their own PendingIntent. For the same message and action, on S and later the latest
		// extras replace earlier ones. Below S, the earlier PendingIntent is cancelled.
		final int requestCode = String.valueOf(innerExtras.getString("message_id")).hashCode();
		return PendingIntent.getBroadcast(context, requestCode, intent, flags);
	}

	/**
	 * Returns the notification stream's current volume index, converted to float.
	 */
	private float getVolume() {
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	}

	/**
	 * Records the denial, turns location settings off, then recomputes the permission flags from
	 * the two values just set.
	 */
	public static void handleLocationPermissionDenied() {
		LocationController.getInstance().setLocationPermissionSettings(true);
		LocationController.getInstance().enableLocationSettings(false);
		LocationController.getInstance().setPermissionsAndSettingsFlags();
	}

	/**
	 * Starts the audio player service first, then follows the denied path with the opposite values
	 * and finally begins location monitoring.
	 */
	public static void handleLocationPermissionGranted(@NonNull Context context) {
		AudioPlayerServiceKt.Companion.startService(context, AudioUtils.buildStartAudioPlayerServiceIntent(context));
		LocationController.getInstance().setLocationPermissionSettings(false);
		LocationController.getInstance().enableLocationSettings(true);
		LocationController.getInstance().setPermissionsAndSettingsFlags();
		LocationController.getInstance().startLocationMonitoring();
	}

	/**
	 * Returns true when the header refers to no messages, or to at least one id not yet notified.
	 * It returns false only when every referenced id was notified, which includes an empty
	 * refers-to array. A JSON read error counts as not notified, so the message still notifies.
	 * For example, refers-to [a, b] with only a notified gives true.
	 */
	private boolean hasAudioMessageNotBeenNotifiedAlready(MessageHeader msgHeaderForNotif)
	{
		JSONArray refersTo = msgHeaderForNotif.getRefersTo();
		if(refersTo != null)
		{
			try
			{
				for(int i=0; i < refersTo.length(); i++)
				{
					String messageId = refersTo.getString(i);
					if(! hasNotifiedForMessageId(messageId))
					{
						return true;
					}
				}
				logger.info("hasAudioMessageNotBeenNotifiedAlready false");
				return false;
			}
			catch (JSONException je){                
                logger.error(UtilsTrace.printStackTrace(je));
                ErrorReporter.report(je);
                return true;
			}
		}
		return true;
	}
	 
	/**
	 * Looks the id up after removing _dur, the same form in which ids are stored.
	 */
	private boolean hasNotifiedForMessageId(String messageId)
	{
		String cleansedMessageId = cleanseMessageId(messageId);
		return notifiedMessageIdsSet.containsKey(cleansedMessageId);
	}

	/**
	 * Matches the stored form, which has push2_ removed; a _dur trailer is left in place here.
	 */
	private boolean hasUserInteractedWithNotif(String messageId) {
		messageId = messageId.replace(NOTIF_PUSH2_PREFIX, "");
		return userInteractedMessageIdsSet.containsKey(messageId);
	}

	/**
	 * Handles a push bundle. In order, it rejects a null bundle, missing required keys, a session
	 * without login credentials or no session, bundles marked as non-message pushes, the user's
	 * own messages, already notified ids, and pushes addressed to another user; each rejection
	 * logs and shows the generic notification. A surviving bundle is posted directly, skipping the
	 * in-app, busy and deferral checks of the header path.
	 */
	private void internalGenerateNotification(Bundle notificationBundle)
	{
		LanvodexApplication.getInstance().printStandbByBucket();

		String messageId = null;
		if(notificationBundle == null)
		{
			ErrorReporter.report(new Exception("FCM: Empty notification bundle"));
			logger.error("FCM: Empty notification bundle");
			showGenericNewMessageNotif();
			return;
		}
		else if(!validateGCMMsgNotifBundle(notificationBundle))
		{
			messageId = notificationBundle.getString(GCM_MSGID_FIELD);
			String logText = "Decided not to show notification for message with ID: "+messageId+" since required data wasn't present in FCM message";
			logger.info(logText);
			final JSONObject fcmErrorJson = new JSONObject();
			try {
				fcmErrorJson.putOpt("reason", "data_incomplete");
			} catch (JSONException ignored) {
			}
			eventTracker.trackMixPanelEvent("fcm_error",fcmErrorJson);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(" / ");
			for(String str: notificationBundle.keySet())
			{
				stringBuilder.append(str);
				stringBuilder.append(" / ");
			}
			final String errorText = "FCM: data_incomplete" + stringBuilder;
			ErrorReporter.report(new Exception(errorText));
			logger.error(errorText);
			SessionManager.getInstance().wakeMeUp("gcm");
			showGenericNewMessageNotif();
			return;
		}
		try {
			SessionManager sessionManager = SessionManager.getInstance();
			if (null != sessionManager && !sessionManager.hasLoginCredentials()) {
				boolean isSharedPrefEmpty = LanvodexApplication.getInstance().getPreferences() == null;
				String lastLoginMethodUsed = sessionManager.getLastLoginMethod();
				if (context != null) {
					LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "gcm_for_loggedout_user", 1));
				}
				final String errorText = "FCM: No login credentials found. EmptyPreferences =" + isSharedPrefEmpty + " lastLoginMethod = " + lastLoginMethodUsed;
				ErrorReporter.report(new Exception(errorText));
				logger.error(errorText);
				showGenericNewMessageNotif();
				return;
			}
			else if (null == sessionManager) {
				final String errorText = "FCM: Session manager not found";
				ErrorReporter.report(new Exception(errorText));
				logger.error(errorText);
				showGenericNewMessageNotif();
				return;
			}
		}catch(Exception e)
		{
			logger.error(UtilsTrace.toStackTrace(e));
			ErrorReporter.report(e);
			showGenericNewMessageNotif();
			return;
		}

		messageId = notificationBundle.getString(GCM_MSGID_FIELD);
		final String senderId = notificationBundle.getString(GCM_SENDERID_FIELD);
		String tickerText = notificationBundle.getString(GCM_TICKER_TEXT_FIELD);
		String badge = notificationBundle.getString(GCM_BADGE_FIELD);
		String threadId = notificationBundle.getString(GCM_THREADID_FIELD);
		String contentTypeFromGCMMessage = notificationBundle.getString(GCM_MSGTYPE_FIELD);
		final String senderName = StringUtils.defaultString(notificationBundle.getString(GCM_SENDER_NAME_FIELD));
		String whenAsStringTimeInSec = notificationBundle.getString(GCM_TIMESTAMP_FIELD);	
		final String receiverId = notificationBundle.getString(GCM_RECEIVERID_FIELD);
		boolean isSilentNotifMessage = Boolean.parseBoolean(notificationBundle.getString(GCM_SILENT_FIELD));
		// receiverId must equal the logged-in user id; a null receiverId makes equals return false
		// and so counts as a mismatch.
		boolean isMisMatchedUserId = !(SessionManager.getInstance().getUserId().equals(receiverId));

		final String logText = "Received FCM message for messageId = "+messageId;        
        logger.info(logText);

		// Bundles carrying either indicator key are not message pushes and get only the generic
		// notification.
		if(notificationBundle.containsKey(GCM_MP_MESSAGE_INDICATOR) || notificationBundle.containsKey(GCM_SERVER_SENT_MESSAGE_INDICATOR)) {
            final String errorText = "FCM: received mixpanel notification";
            ErrorReporter.report(new Exception(errorText));
            logger.error(errorText);
            showGenericNewMessageNotif();
			return;
		}
		else if (SessionManager.getInstance().isMyUsername(senderId)) {    //if I sent it, don't notify myself
			final String errorText = "FCM: I sent. Message Id = "+messageId;
			logger.info(errorText);
			SessionManager.getInstance().wakeMeUp("gcm");
			showGenericNewMessageNotif();
			return;
		}
		else if(hasNotifiedForMessageId(messageId))
		{
			final String errorText = "FCM: Message already notified. Message Id = "+messageId;
			logger.info(errorText);
			SessionManager.getInstance().sendUpdateUserActivity(messageId, "FCM_RECEIVED", ""+System.currentTimeMillis());
			SessionManager.getInstance().wakeMeUp("gcm");
			showGenericNewMessageNotif();
			return;
		}
		else if(isMisMatchedUserId) {
			final String errorText = "FCM: misMatchUserId "+receiverId+" .Message Id = "+messageId;
			logger.info(errorText);
			ErrorReporter.report(new Exception(errorText));
			LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER, "notification_message_user_mismatch",1));
			JSONObject logEvents = null;
			try {
				logEvents = new JSONObject();
				logEvents.putOpt("log_type", "mismatch_user_logs");
				logEvents.putOpt("from_id", senderId);
				logEvents.putOpt("to_id", receiverId);
				logEvents.putOpt("my_id", SessionManager.getInstance().getUserId());
				logEvents.putOpt("message_id", messageId);
				logEvents.putOpt("thread_id", threadId);
				LanvodexMetrics.addLogEvents(logEvents);
			}catch(Exception e)
			{
				ErrorReporter.report(e);
			}

			showGenericNewMessageNotif();
			return;
		}

		// Missing, unparseable or UNKNOWN types are treated as AUDIO, so sendNotificationToSystem
		// gives them audio buttons.
		CONTENT_TYPES messageType = MessageHeader.getContentTypeFromString(contentTypeFromGCMMessage);
		if (messageType == null || MessageHeader.CONTENT_TYPES.UNKNOWN == messageType) {
			messageType = MessageHeader.CONTENT_TYPES.AUDIO; // hack
		}

		// file share messages get their own ticker text
		if(messageType == MessageHeader.CONTENT_TYPES.FILE_SHARE)
		{
			// Replaces the server's alert text. A missing sender name defaults to empty, which
			// leaves a leading space.
			tickerText = String.format("%s %s",senderName,context.getString(R.string.shared_file));
		}

		// The timestamp arrives in seconds and may be fractional, so "12.5" gives 12500 ms. Empty
		// or unparseable values fall back to the current time.
		long timeInMillis;
		try {
			if(! TextUtils.isEmpty(whenAsStringTimeInSec))
			{
				double timeInMillisD = Double.parseDouble(whenAsStringTimeInSec) * 1000;
				timeInMillis = (long) timeInMillisD;
			}
			else
			{
				timeInMillis = System.currentTimeMillis();	
			}
		}
		catch(Exception e)
		{
			timeInMillis = System.currentTimeMillis();
		}
		
		logger.info("FCM: Sending Notification for  "+messageId);

		// isFcm true marks the content intent's route as "gcm", and the badge comes from the push.
		sendNotificationToSystem(tickerText, badge, threadId, senderId, receiverId, senderName, timeInMillis, messageId, messageType, true, isSilentNotifMessage);
		SessionManager.getInstance().sendUpdateUserActivity(messageId, "FCM_RECEIVED", ""+System.currentTimeMillis());
		// for messages received, make sure we are logged in...
		SessionManager.getInstance().wakeMeUp("gcm");
	}

	/**
	 * Handles a message header on the notifications thread. It drops the user's own messages, lets
	 * a FILE_SHARE sub type override the type, applies the chat gate and the refers-to check, and
	 * requires an existing conversation. A visible app with banners enabled gets an in-app banner
	 * and the id is marked notified; otherwise shouldDisplaySystemNotification decides. For
	 * example, an IMAGE header calls fetchImage inside generateTickerText, sets deferNotif, and is
	 * therefore stored and sent 2 seconds later.
	 */
	private void internalGenerateNotification(MessageHeader msgHeaderForNotif)
	{
		LanvodexApplication.getInstance().printStandbByBucket();

		final String threadIdForNotif = msgHeaderForNotif.getThreadId();
		final String senderNameForNotif = msgHeaderForNotif.getSenderName();
		// Header timestamps are in seconds; multiplying by 1000 gives milliseconds, and the cast
		// truncates any fraction.
		long timeInMillis = (long) (msgHeaderForNotif.getTimestamp()*1000);
		boolean isSilent = msgHeaderForNotif.isSilent();

		final String mesageIdForNotif = msgHeaderForNotif.getMessageId();
		final String senderIdForNotif = msgHeaderForNotif.getFrom();
		String tickerText =  null;

		CONTENT_TYPES messageTypeForNotif = msgHeaderForNotif.getType();
		String subTypeForNotif = msgHeaderForNotif.getSubType();

		final String receiverIdForNotif = SessionManager.getInstance().getUserId();

		if(SessionManager.getInstance().isMyUsername(senderIdForNotif)) //if I sent it, don't notify myself
		{
			final String logText = "Message from field contains my ID, not notifiying user. Message ID = "+msgHeaderForNotif.getMessageId();
			logger.info(logText);

			return;
		}

		// a file share sub type overrides the message type
		if(MessageHeader.CONTENT_TYPES.FILE_SHARE.toString().equals(subTypeForNotif))
		{
			messageTypeForNotif = MessageHeader.CONTENT_TYPES.FILE_SHARE;
		}

		if (Debug.LocalNotificationManager.logLevel <= 2)
		    logger.info("CF >>  Got notification request for messageId = "+mesageIdForNotif);

		// These gates run before the in-app banner is considered, so a muted chat gets neither a
		// banner nor a system notification.
		if (! checkUpdatesChannelNotificationConditions(msgHeaderForNotif) ||
				! hasAudioMessageNotBeenNotifiedAlready(msgHeaderForNotif))
		{
			String logText = "Decided not to show notification for message ID = "+mesageIdForNotif;
			logger.info(logText);
			return;
		}

		Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadIdForNotif);
		if (conversation == null) {
			logger.error(" A conversation does not exist for this thread Id >> Please fix me " + threadIdForNotif);
			return;
		}
        isHotline =  conversation.isHotLine();

		// All four must hold: the preference, the in-app switch, a foreground app with the user
		// present, and a type on the allow list.
		if (LanvodexApplication.getInstance().getPreferences().readBoolean("notif_display_inapp", true) &&
				displayInAppNotif &&
				isAppInForeGroundAndScreenUnlocked() &&
				doesMessageTypeNeedNotification(messageTypeForNotif)) {
			final String inAppMessage = generateMessageText(conversation, msgHeaderForNotif);
			String logText = "Going to show in-app notification for message ID = " + mesageIdForNotif;
			logger.info(logText);
			MessageBroker.postMessage("display_in_app_notif",
					new InAppNotification.InAppNotifData(threadIdForNotif,
							senderNameForNotif,
							senderIdForNotif,
							messageTypeForNotif.toString(),
							inAppMessage), false);
			// Marking the id here stops a later push copy of the same message from producing a
			// system notification.
			addToNotifiedMessagedIds(mesageIdForNotif, null);
			return;
		}

		if (!shouldDisplaySystemNotification(msgHeaderForNotif))
		{
			final String logText = "Decided not to show notification for message ID = "+mesageIdForNotif;
			logger.info(logText);
			return;
		}

		tickerText = generateTickerText(conversation, senderNameForNotif, messageTypeForNotif, mesageIdForNotif, msgHeaderForNotif);

		// This check comes after generateTickerText on purpose: for images and videos that call
		// has just set deferNotif.
		if(isNotificationBusy.get() || deferNotif)
        {
            	storeNotificationAsIntent(tickerText, "", threadIdForNotif, senderIdForNotif, receiverIdForNotif, senderNameForNotif, timeInMillis, mesageIdForNotif, messageTypeForNotif, false, isSilent);        
        }
        else
        {
	          sendNotificationToSystem(tickerText, "", threadIdForNotif, senderIdForNotif, receiverIdForNotif, senderNameForNotif, timeInMillis, mesageIdForNotif, messageTypeForNotif, false, isSilent);
        }
	}

	/**
	 * Stores the id without push2_. Callers outside the notifications thread go through
	 * userInteractedWithMessageNotif instead.
	 */
	private void internal_userInteractedWithMessageNotif(String messageId) {
		messageId = messageId.replace(NOTIF_PUSH2_PREFIX, "");
		userInteractedMessageIdsSet.put(messageId, null);
	}

	/**
	 * Both foreground and user presence are required; either one alone counts as not visible.
	 */
	private boolean isAppInForeGroundAndScreenUnlocked()
	{
		return (LanvodexApplication.getInstance().isInForeground() && LanvodexApplication.getInstance().isUserPresent());
	}

	/**
	 * Matches when the stored id equals the argument or push2_ plus the argument; an empty stored
	 * id never matches. For example, a stored "push2_m1" matches an argument of "m1".
	 */
	private boolean isLastNotifiedMessage(String messageIdParam)
	{
		String push2MesssageId = NOTIF_PUSH2_PREFIX+messageIdParam;
		return (! TextUtils.isEmpty(lastNotifiedMessageId) &&
				(lastNotifiedMessageId.equals(messageIdParam) ||
					lastNotifiedMessageId.equals(push2MesssageId)));
	}
    /**
     * 0 is the no-colour value that an empty preference produces.
     */
    private boolean isLedColorValid() {
        return (ledColor != 0);
    }

	/**
	 * Plays the preloaded in-app tone when the preference, the in-app sound switch and the ringer
	 * all allow it. If the tone is not loaded, the pool is released and a new load starts, so this
	 * call stays silent and a later one can play.
	 */
	private void playInAppNotificationSound()
    {
        boolean ib_notif_snd_enabled = LanvodexApplication.getInstance().getPreferences().readBoolean("notif_inapp",true);
		if( ib_notif_snd_enabled && playInAppTone && SystemAudioManager.getInstance().isRingerOn())
        {
            if (isMessageToneLoaded && null != inAppMessageTone) {

                // play a notification sound to make sure the user does not miss any notification
                float volume = getVolume();
                // Arguments after the sample id: left and right volume, priority 1, no loop (0),
                // normal rate (1f).
                inAppMessageTone.play(inAppMessageToneID, volume, volume, 1, 0, 1f);

            } else {

                if (null != inAppMessageTone) {
                    inAppMessageTone.release();
                    inAppMessageTone = null;
                }
                preLoadInappNotificationSound();
            }

        }
    }

	/**
	 * Sound pool state: the sample id returned by load, the loaded flag set by the completion
	 * listener, and the pool itself, which destroyResources releases.
	 */
	private int inAppMessageToneID = -1;
	private boolean isMessageToneLoaded = false;
	private SoundPool inAppMessageTone;
    
	/**
	 * Creates a notification-stream sound pool and starts loading the live-message tone. Loading
	 * finishes asynchronously, and status 0 means success. Returns the sample id for the new pool.
	 */
	private int preLoadInappNotificationSound() {

        final int STREAM_TYPE = AudioManager.STREAM_NOTIFICATION;
        final int MAX_STREAMS = 10;

		AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType( STREAM_TYPE ).build();
		inAppMessageTone = new SoundPool.Builder().setAudioAttributes( audioAttributes ).setMaxStreams( MAX_STREAMS ).build();

		inAppMessageTone.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
            if(status == 0) {
                isMessageToneLoaded = true;
            }
		});
		inAppMessageToneID = inAppMessageTone.load(context, R.raw.new_message_live, 1);

		return inAppMessageToneID;
    }
	/**
	 * Starts a new named HandlerThread and points notifHandler at its looper; work queued on the
	 * previous thread stays there.
	 */
	private void resetNotifHandler()
	{
		HandlerThread notifThread = new HandlerThread("NotificationsThread");
		notifThread.start();
		notifHandler = new Handler(notifThread.getLooper());
    }
	/**
	 * Called for extreme notifications. When the app is visible, it only cancels the repeat.
	 * Otherwise it replaces any running repeat with a runnable whose init counts unread messages
	 * and senders across extreme chats and fixes the text. The runnable then runs every 15
	 * seconds, reposting under the chat's id, until five minutes have passed or the user returns,
	 * and then calls stopXtrNotification.
	 */
	private void scheduleRepeatingNotification(String threadId,  String senderName, String messageId, CONTENT_TYPES messageType, String senderId, String receiverId, boolean isFcm) {
		//return if this is not a xnotif group
		if (TextUtils.isEmpty(threadId)) {
			return;
		}
		synchronized (notificationExecutor) {
			if(LanvodexApplication.getInstance().isInForeground() && LanvodexApplication.getInstance().isUserPresent()) {
				if (xtrNotificationTask != null) {
					xtrNotificationTask.cancel(true);
				}
				xtrNotificationTask = null;
			} else {
				if (xtrNotificationTask != null) {
					xtrNotificationTask.cancel(true);
				}
				final Runnable notifStarter = new Runnable() {
					private String contentText;
					private long lastMessageTime;

					public Runnable init() {
						ConversationController conversationController = ConversationController.getInstance();
						//Get timestamp of last message
						String senderNameNonNull = "";
						if (!TextUtils.isEmpty(senderName)) senderNameNonNull = senderName;
						Conversation conversation = conversationController.getConversationWithThreadId(threadId);
						if (conversation == null) {
							// Without a conversation, one unread message is assumed for the chat.
							xtrNotificationMessageCountMap.put(threadId, 1);
						} else {
							xtrNotificationMessageCountMap.put(threadId, conversation.getUnconsumedCount());
						}
						xtrNotificationSendersSet.add(senderNameNonNull);
						// The total covers every thread still in the map, because entries from
						// earlier extreme chats stay until stopXtrNotification. Chat A with 2
						// unread and chat B with 3 gives 5. With senders Ann and Bob, the plural
						// text gets quantity 1 (the other senders) and the total; with one sender,
						// the counted string is used above 1 and the single-message string at 1.
						int totalUnreadMessagesCount = 0;
						for (int unreadMessageCount : xtrNotificationMessageCountMap.values()) {
							totalUnreadMessagesCount += unreadMessageCount;
						}

						// This can probably be simplified.
						contentText = (xtrNotificationSendersSet.size() > 1)
								? context.getResources().getQuantityString(R.plurals.extreme_notifications_multi_message_notify, xtrNotificationSendersSet.size() - 1, senderNameNonNull, xtrNotificationSendersSet.size() - 1, totalUnreadMessagesCount)
								: ((totalUnreadMessagesCount > 1)
								? context.getString(R.string.extreme_notifications_single_messages_notify, senderNameNonNull, totalUnreadMessagesCount)
								: context.getString(R.string.extreme_notifications_single_message_notify, senderNameNonNull));
						// Starts the five-minute window at scheduling time; each new extreme
						// message reschedules and so restarts the window.
						lastMessageTime = System.currentTimeMillis();
						return this;
					}

					private boolean haveFiveMinutesPassedSince(long time) {
						long timeSinceLastMessageMS = System.currentTimeMillis() - time;

						// 300000 ms is five minutes.
						if (timeSinceLastMessageMS > 300000) {
							return true;
						} else {
							return false;
						}
					}
					@Override
					public void run() {
						LanvodexApplication context = LanvodexApplication.getInstance();
						// && binds tighter than ||, so the repeat stops after five minutes, or
						// when the app is in the foreground with the user present.
						if (haveFiveMinutesPassedSince(lastMessageTime) || context.isInForeground() && context.isUserPresent()) {
							stopXtrNotification();
						} else {

							// start intent for notification and start activity
							Intent notificationIntent = buildNotificationIntent(threadId);
							notificationIntent.putExtra("message_id", messageId);
							notificationIntent.putExtra("sender_id", senderId);
							notificationIntent.putExtra("lanvodex_id", receiverId);
							notificationIntent.putExtra("message_in_notif_center", String.valueOf(System.currentTimeMillis()));
							notificationIntent.putExtra("message_route_from", isFcm?"gcm":"updates");

							// FLAG_IMMUTABLE from S on. Request code 44 together with the thread
							// URI updates this chat's existing content PendingIntent.
							int flagsWithImmutable = BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
							final PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIF_CONTENT_INTENT_REQ_CODE,
									notificationIntent, flagsWithImmutable);

							Notification xnotification = buildXtrNotification(contentIntent, contentText, threadId, messageId, senderName, messageType);

							// Posts under the same id as the chat's message notification,
							// replacing it.
							notificationManager.notify(getNotifIdForThreadId(threadId), xnotification);
						}


					}
				}.init();
				// First run after 15 seconds, then every 15 seconds, on the single executor
				// thread.
				xtrNotificationTask = notificationExecutor.scheduleAtFixedRate(notifStarter, 15, 15, TimeUnit.SECONDS);
				if (xtrNotificationFlashTask != null) {
					xtrNotificationFlashTask.cancel(true);
				}
			}
		}
	}

	/**
	 * Builds and posts a message notification. The notification is extreme when the feature is
	 * available and the global or per-chat setting is on. It is silent by the global setting, the
	 * chat tag or the message flag. The method records the id as notified, picks a channel,
	 * decorates the builder, adds reply, audio and wearable actions, and posts under the thread's
	 * id. Extreme notifications then start the 15-second repeat.
	 */
	private void sendNotificationToSystem(String tickerText, String badge, String threadId, String senderId, String receiverId, String senderName, long timeInMillis, String messageId, CONTENT_TYPES messageType, boolean isFcm, boolean isSilent){
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);

		boolean isXtrNotification;
		if ((LanvodexApplication.getInstance().getFeatureManager().isExtremeNotificationsAvailable()) && (isXtrNotificationEnabled || checkExtremeNotificationForChat(threadId))) {
			isXtrNotification = true;
		}
		else {
			isXtrNotification = false;
		}

		boolean isSilNotification = isSilNotificationEnabled || checkSilentForChat(threadId) || isSilent;
		final boolean interruptModeAvailable = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable();
		final boolean isAudioMessages = MessageHeader.CONTENT_TYPES.AUDIO.equals(messageType) || MessageHeader.CONTENT_TYPES.AUDIO_UPDATE.equals(messageType);
		// Broadcast chats where the user is not an administrator get no reply action, and neither
		// do like receipts.
		final boolean broadcastOnly = conversation != null && conversation.isBroadcast() && !conversation.isAdministrator(null);
		final boolean likeReceipt = MessageHeader.CONTENT_TYPES.LIKE_RECEIPT.equals(messageType);
		int notifLight = 0;
        final Resources appResources = context.getResources();
	    // store the intent information to be used when the notification is clicked on
        Intent notificationIntent = buildNotificationIntent(threadId);
	    notificationIntent.putExtra("message_id",messageId);
	    notificationIntent.putExtra("sender_id", senderId);
	    notificationIntent.putExtra("lanvodex_id", receiverId);
		notificationIntent.putExtra("message_in_notif_center", String.valueOf(System.currentTimeMillis()));
		notificationIntent.putExtra("message_route_from", isFcm?"gcm":"updates");

		// Records the message as notified, and as the last notified one, before the system
		// notification is posted. A later FCM or updates copy of the same id is suppressed even if
		// posting throws. The id is stored with the _dur trailer removed.
		setLastDeliveredMessageBundle(messageId,notificationIntent.getExtras());

		// Content intents are created mutable from S on; request code 44 plus the thread data URI
		// decide which PendingIntent is updated.
		int flagsWithMutable = BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIF_CONTENT_INTENT_REQ_CODE,
				notificationIntent, flagsWithMutable);

		String appName = context.getString(R.string.app_name);

		// The sound and whether to play it are decided here, with the extreme value as it stands
		// before the interrupt-tag check below.
		Uri soundUri = getNotifSoundUri(isXtrNotification, isSilNotification);
		boolean shouldPlayNotifSound = shouldSetNotifSound(threadId, isXtrNotification, isSilNotification, interruptModeAvailable, isAudioMessages, likeReceipt);

		boolean isInForeground = LanvodexApplication.getInstance().isInForeground();
		final NotificationCompat.Builder notificationBuilder;
		String channelId = null;

		// On O and later, group and hotline chats use the updated-name channel when the app is in
		// the foreground or the notification is silent, provided that channel is enabled.
		// Otherwise foreground goes to the general channel, and background goes to the ringtone
		// channel when it is enabled, else the general one. For example, a group chat in the
		// background with its ringtone channel enabled posts on
		// GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID. No conversation, and anything below O,
		// uses the general channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (conversation != null && !conversation.isHotLine()) {
				if ((isInForeground || isSilNotification)
						&& mNotificationUtils.isNotificationChannelEnabled(context, "group_notif_channel_updated_name")) {
					channelId = "group_notif_channel_updated_name";
					notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
				} else if( isInForeground ) {
					channelId = "other_notif_channel_updated_importance";
					notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
				} else {
					if (!mNotificationUtils.isNotificationChannelEnabled(context, NotificationUtils.GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID)) {
						channelId = "other_notif_channel_updated_importance";
						notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
					} else {
						channelId = NotificationUtils.GROUP_NOTIFICATIONS_WITH_RINGTONE_CHANNEL_ID;
						notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
					}
				}
			} else if (conversation != null && conversation.isHotLine()) {
				if ((isInForeground || isSilNotification)
						&& mNotificationUtils.isNotificationChannelEnabled(context, "message_notif_channel_updated_name")) {
					channelId = "message_notif_channel_updated_name";
					notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
				} else if( isInForeground ) {
					channelId = "other_notif_channel_updated_importance";
					notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
				} else {
					if (!mNotificationUtils.isNotificationChannelEnabled(context, NotificationUtils.MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID)) {
						channelId = "other_notif_channel_updated_importance";
						notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
					} else {
						channelId = NotificationUtils.MESSAGE_WITH_RINGTONE_NOTIFICATIONS_CHANNEL_ID;
						notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
					}
				}
			} else  {
				channelId = "other_notif_channel_updated_importance";
				notificationBuilder = getNotificationBuilderForOAndAbove(channelId, context);
			}
		} else {
			channelId = "other_notif_channel_updated_importance";
			notificationBuilder = new NotificationCompat.Builder(context, channelId);
		}

		// When interrupt mode is available and the chat has the interrupt tag, extreme is switched
		// off for lights, vibration, the audio bundle values and the repeat.
		if (interruptModeAvailable && conversation != null) {
			isXtrNotification = (!conversation.hasInterruptTag() && isXtrNotification);
		}

		// The small icon set here on O and later is set again by
		// setIndividualMessageNotificationSettings through setCommonNotifSettings, so that later
		// icon is the one kept. Below O, the big-text style shows the whole ticker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setContentIntent(contentIntent)
					.setContentTitle(appName)
					.setContentText(tickerText)
					.setSmallIcon(R.drawable.lanvodex_business_notification_icon)
					.setAutoCancel(true);
		} else {
			notificationBuilder.setContentIntent(contentIntent)
					.setContentTitle(appName)
					.setContentText(tickerText)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText));
		}

		// Header notifications pass "", which gives 0 and so no number.
		int bageCount = getBadgeNumber(badge);
		notifLight = calculateNotifLight(isXtrNotification);

		decorateNormalNotification(notificationBuilder, bageCount, isXtrNotification, shouldPlayNotifSound, soundUri, notifLight, tickerText, timeInMillis, isSilNotification);

		// Message notifications always have their category set to message (CATEGORY_MESSAGE)
		boolean canReply = !(broadcastOnly || likeReceipt);
		setIndividualMessageNotificationSettings(notificationBuilder, canReply, threadId, messageId, senderName, messageType);
		notificationBuilder.setChannelId(channelId);

        // Audio messages carry a bundle with everything modifyAudioNotification needs to rebuild
        // this notification when a drawer button is pressed. The id loses push2_ so it matches the
        // stored ids.
        if(isAudioMessages) {
			String messageIdInternal = (messageId != null) ? messageId.replace(NOTIF_PUSH2_PREFIX, "") : "";

			Intent messageBundleForNotifDrawer = new Intent();
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_TICKER, tickerText);
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_WHEN_OFFSET, timeInMillis);
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_BADGE, bageCount);
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_LED_COLOUR, notifLight);
			// The LED off time mirrors decorateNormalNotification: 1000 ms for extreme, 500
			// otherwise.
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_LED_OFF, isXtrNotification ? 1000 : 500);
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_SENDER_ID, senderId);
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_SENDER_NAME, senderName);
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_RECEIVER_ID, receiverId);
			messageBundleForNotifDrawer.putExtra("thread_id", threadId);
			messageBundleForNotifDrawer.putExtra("message_id", messageIdInternal);
			messageBundleForNotifDrawer.putExtra("fired_from", "notif_action");
			messageBundleForNotifDrawer.putExtra("content_type", messageType);
			messageBundleForNotifDrawer.putExtra(EXTRA_TAG_IS_BCHAT_RECP, broadcastOnly);

			// Passing the END action selects the play button in addNotificationAudioButtons.
			addNotificationAudioButtons(notificationBuilder, "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_END_AUDIO_FROM_NOTIFICATION_DRAWER", messageBundleForNotifDrawer);
		}

		Intent onNotificationDismissIntent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_USER_CLEARED_NOTIFICATION")
				.putExtra("message_id", messageId)
				.putExtra("thread_id", threadId)
				.addCategory(context.getPackageName())
				.setData(buildUniqueUriForMessageId(messageId))
				.setPackage(context.getPackageName());

		// The per-message URI makes each dismiss PendingIntent distinct despite request code 0. It
		// also matches the dismiss filter: scheme lanvodex, authority lanvodex, path prefix /message.
		PendingIntent notificationDeleteIntent = PendingIntent.getBroadcast(context, 0, onNotificationDismissIntent, flagsWithMutable);
		notificationBuilder.setDeleteIntent(notificationDeleteIntent);

		// Runs after setIndividualMessageNotificationSettings, so the sender photo replaces the
		// default large icon.
		configureMessageByMessageType(senderId, messageType, notificationBuilder, messageId, threadId);

		try {
			lanvodexWearableExtension.addWearableFeaturesToNotification(notificationBuilder, threadId, messageId, messageType, canReply);
		} catch(Exception e) {
			/* Do nothing */
		}

		if (canReply && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Reply with Text is allowed though only on Nougat and later.
			NotificationCompat.Action action = LanvodexWearableExtention.createReplyWithTextMessageAction(context, threadId, R.string.text_reply,
					"direct_reply", R.drawable.ic_reply);
			notificationBuilder.addAction(action);
		}

		// Every message of a chat uses the same id, so each new one replaces the chat's previous
		// notification.
		int notifId = getNotifIdForThreadId(threadId);
		try {
			notificationManager.notify(notifId, notificationBuilder.build());
		}catch(SecurityException se)
		{
			ErrorReporter.report(se);
			notificationBuilder.setChannelId("other_notif_channel_updated_importance");
			notificationManager.notify(notifId, notificationBuilder.build());
		}
		logger.info("sendNotificationToSystem(): Issued notification for message with id = " + messageId);

		// start the repeat notification timer
		if (isXtrNotification) {
			scheduleRepeatingNotification(threadId, senderName, messageId, messageType, senderId, receiverId, isFcm);
		}

	}

	/**
	 * Adds the common icons and colour, plus CATEGORY_MESSAGE and auto-cancel.
	 */
	private void setCommonMessageNotificationSettings(NotificationCompat.Builder notificationBuilder) {
		setCommonNotifSettings(notificationBuilder);
		notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
				.setAutoCancel(true);
	}

	/**
	 * The large icon is the business one for business users, otherwise the normal app icon.
	 */
	private void setCommonNotifSettings(final NotificationCompat.Builder notifBuilder) {
		final Bitmap largeIcon = LanvodexApplication.getInstance().isBusinessUser() ? lanvodexBusinessIconBitmap : normalIconBitmap;
		notifBuilder.setColor(smallIconAccentColor)
				.setSmallIcon(R.drawable.lanvodex_notification_icon)
				.setLargeIcon(largeIcon);
	}

	/**
	 * Applies the message category and icons. When replying is allowed, it adds a Reply action
	 * that launches the quick reply activity. The message URI keeps one reply PendingIntent per
	 * message despite the shared request code 43.
	 */
	private void setIndividualMessageNotificationSettings(final NotificationCompat.Builder notifBuilder, boolean canReply,
														  final String threadId, final String messageId,
														  final String senderName, final CONTENT_TYPES messageType) {
		setCommonMessageNotificationSettings(notifBuilder);
		if(canReply) {
			final Intent intent = createNotifQuickReplyScreenLaunchIntent(threadId, messageId, senderName, messageType.toString(), context);
			intent.setData(buildUniqueUriForMessageId(messageId));
			int flagsWithMutable = BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :PendingIntent.FLAG_UPDATE_CURRENT;
			final PendingIntent pi = PendingIntent.getActivity(context, REPLY_TO_MESSAGE_ACTIVITY_REQUEST_CODE, intent, flagsWithMutable);
			NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_reply, context.getString(R.string.reply), pi);
			notifBuilder.addAction(action);
		}
	}

	/**
	 * Unlike addToNotifiedMessagedIds, this always overwrites the stored bundle and the last id,
	 * even for an id already present.
	 */
	private void setLastDeliveredMessageBundle(String messageId, Bundle messageInfo)
	{
		lastNotifiedMessageId = cleanseMessageId(messageId);
		notifiedMessageIdsSet.put(lastNotifiedMessageId, messageInfo);
	}
 
	/**
	 * Registers four receivers for notification actions, all delivered on notifHandler's thread so
	 * they run in sequence with posted notification work. The dismiss filter requires the lanvodex
	 * scheme and authority and a /message path, so only intents carrying a message URI reach it.
	 * The audio button filter declares no data, so it matches only intents without data.
	 * NotificationPlayerReceiver is registered on both filters and so also hears dismissals.
	 */
	private void setupBroadcastReceivers() {
		//Clear group message notification set
		IntentFilter clearMessageNotifSetFilter = new IntentFilter();
		clearMessageNotifSetFilter.addAction("clear_group_notif_set");
		clearMessageNotifSetFilter.addCategory(context.getPackageName());
		// Receivers are registered as not exported: from TIRAMISU by the flag, below it by ContextCompat,
		// which guards them with the app's own signature permission.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(new ClearGroupNotifSet(), clearMessageNotifSetFilter, null, notifHandler, Context.RECEIVER_NOT_EXPORTED);
		}else{
			ContextCompat.registerReceiver(context, new ClearGroupNotifSet(), clearMessageNotifSetFilter, null, notifHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		//Handle Single Message Notifications Cleared
		IntentFilter handleSingleMessageNotifClearedFilter = new IntentFilter();
		handleSingleMessageNotifClearedFilter.addAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_USER_CLEARED_NOTIFICATION");
        handleSingleMessageNotifClearedFilter.addAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_DELETE_FROM_NOTIFICATION_DRAWER");
		handleSingleMessageNotifClearedFilter.addCategory(context.getPackageName());

		handleSingleMessageNotifClearedFilter.addDataScheme(LANVODEX);
		handleSingleMessageNotifClearedFilter.addDataAuthority(LANVODEX, null);
		handleSingleMessageNotifClearedFilter.addDataPath(INTENTFILTER_DATAPATH_PATTERN, PatternMatcher.PATTERN_PREFIX);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(new SingleMessageNotifDismissReceiver(), handleSingleMessageNotifClearedFilter, null, notifHandler, Context.RECEIVER_NOT_EXPORTED);
		}else {
			ContextCompat.registerReceiver(context, new SingleMessageNotifDismissReceiver(), handleSingleMessageNotifClearedFilter, null, notifHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		//Clear stack's message notification
		IntentFilter clearStackNotifFilter = new IntentFilter("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_CLEAR_STACK_NOTIFICATION");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(new StackNotificationDismissReceiver(), clearStackNotifFilter, null, notifHandler, Context.RECEIVER_NOT_EXPORTED);
		}else {
			ContextCompat.registerReceiver(context, new StackNotificationDismissReceiver(), clearStackNotifFilter, null, notifHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		//Audio buttons interactions
		IntentFilter audioBtnsFilter = new IntentFilter();
		audioBtnsFilter.addAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER");
		audioBtnsFilter.addAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_REC_FROM_NOTIFICATION_DRAWER");
		audioBtnsFilter.addAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_STOP_AUDIO_FROM_NOTIFICATION_DRAWER");
		audioBtnsFilter.addAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_END_AUDIO_FROM_NOTIFICATION_DRAWER");
		audioBtnsFilter.addCategory(context.getPackageName());

		NotificationPlayerReceiver notificationPlayerReceiver = new NotificationPlayerReceiver();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(notificationPlayerReceiver, audioBtnsFilter, null, notifHandler, Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(notificationPlayerReceiver, handleSingleMessageNotifClearedFilter, null, notifHandler, Context.RECEIVER_NOT_EXPORTED);
		}else{
			ContextCompat.registerReceiver(context, notificationPlayerReceiver, audioBtnsFilter, null, notifHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(context, notificationPlayerReceiver, handleSingleMessageNotifClearedFilter, null, notifHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
    }

	/**
	 * System people-match and growth messages also need their own preference switched on; a
	 * message flagged as either passes when any matching preference is on. All other messages go
	 * straight to the thread-level checks.
	 */
	private boolean shouldDisplaySystemNotification(MessageHeader msgHeaderForNotif)
	{
		PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
		boolean peopleMatcherNotifEnabled = prefs.readBoolean("sysnotif_people_enabled", true);
		boolean growthMessageNotifEnabled = prefs.readBoolean("sysnotif_growth_enabled", true);

		if(msgHeaderForNotif.isSystemPeopleMatch() || msgHeaderForNotif.isSystemGrowth()) {

			if((msgHeaderForNotif.isSystemPeopleMatch() && peopleMatcherNotifEnabled) ||
					(msgHeaderForNotif.isSystemGrowth() && growthMessageNotifEnabled)) {
				return (shouldDisplaySystemNotification(msgHeaderForNotif.getThreadId(), msgHeaderForNotif.getMessageId(), msgHeaderForNotif.getType()));
			}else {
				logger.info("People matcher and growth message notifications disabled, not showing notification for messageId  = " +msgHeaderForNotif.getMessageId());
				return false;
			}

		}else {
			return (shouldDisplaySystemNotification(msgHeaderForNotif.getThreadId(), msgHeaderForNotif.getMessageId(), msgHeaderForNotif.getType()));
		}

	}

	/**
	 * Checks in order: app not visible, notifications enabled, id not yet notified, user has not
	 * dismissed it, type allowed, and stored header not yet consumed. A header missing from
	 * storage counts as unconsumed, so the notification shows.
	 */
	private boolean shouldDisplaySystemNotification(final String threadId,
													final String messageId,
													final CONTENT_TYPES messageType) {
		if (isAppInForeGroundAndScreenUnlocked())
		{
			logger.info("APP is in FG and screen is unlocked ");
			return false;
		}
		
		// notifications need to be enabled globaly..
		if (!isNotificationEnabled)
		{
			logger.info("Notifications are globally disabled");
			return false;
		}

		// make sure we have not notified already for this message
		if(hasNotifiedForMessageId(messageId))
		{
			logger.info("Notification already sent for message: " + messageId);
			return false;
		}
		else if(hasUserInteractedWithNotif(messageId))
		{
			logger.info("User interacted with message, not notifying: " + messageId);
			return false;
		}

		if(!doesMessageTypeNeedNotification(messageType))
		{
			logger.info(String.format(Locale.US, "Message type doesn't need notification. " +
					"Thread ID = %s, message ID = %s", threadId, messageId));
			return false;
		}

		// Stored headers are keyed without push2_. The prefix is stripped only when it leads the
		// id.
		final String msgIdWithoutPushPrefix = !TextUtils.isEmpty(messageId) && messageId.startsWith(NOTIF_PUSH2_PREFIX) ? messageId.replace(NOTIF_PUSH2_PREFIX, "") : messageId;
		final MessageHeader msgHeader = MessageController.getInstance().messageHeaderForMessageId(msgIdWithoutPushPrefix);
		final boolean alreadyConsumed = msgHeader != null && msgHeader.isConsumed();
		if(alreadyConsumed) {
			logger.info("Decided not to notify since message is already consumed (marked read), for messageId = " + messageId);
		}
		
		return !alreadyConsumed;
	}

    /**
     * A like notifies only when like notifications are on, the logged-in user wrote the original
     * message, and the message's meta still marks it as liked.
     */
    private boolean shouldNotifLike(String loggedInUserId, MessageHeader msgHeaderForNotif) {
        return likeNotificationEnabled && TextUtils.equals(loggedInUserId, msgHeaderForNotif.getOrigSenderId()) &&
                msgHeaderForNotif.getMeta().isLiked();
    }

    /**
     * Extreme notifications always get lights; normal ones only with a nonzero colour.
     */
    private boolean shouldSetNotifLights(boolean isXtr) {
		return isXtr || ledColor != 0;
	}

	/**
	 * Like receipts never sound, and extreme notifications always do. Otherwise sound plays unless
	 * the notification is silent, or interrupt mode is available and an audio message arrives in a
	 * walkie chat. For example, audio in a walkie chat with interrupt mode on, not silent and not
	 * extreme, gives false.
	 */
	private static boolean shouldSetNotifSound(final String threadId, final boolean isXtrNotification,
											   final boolean isSilNotification, final boolean interruptModeAvailable,
											   final boolean isAudioMessages, final boolean likeReceipt) {

		final boolean isWalkieNotif = ConversationController.getInstance().isWalkieEnabled(threadId);
		return !likeReceipt && (isXtrNotification || (!isSilNotification && !(interruptModeAvailable && isWalkieNotif && isAudioMessages)));
	}

	/**
	 * Shows a banner unless the chat is the one currently open. When a sender profile exists, its
	 * photo, or the app icon when none loads, becomes the banner image. Tapping hides the banner
	 * and posts handle_inapp_notif with the thread and media type. Exceptions are logged and
	 * dropped.
	 */
	private void showInAppNotification(final String threadIdForNotif,
									   final String senderName,
									   final String senderId,
									   final CONTENT_TYPES messageType,
									   final Conversation conversation,
									   final String messageText) {

		if (!conversation.getThreadId().equals(ConversationController.getInstance().getActiveThreadId())) {
			try {

				final Profile sender = ProfilesController.getInstance().getProfileForUserId(senderId, false);
				Bitmap senderBitmap = null;

				if (sender != null) {
					senderBitmap = ImageCache.getInstance().getProfileImageForNotification(sender);
					if (inAppNotification != null) {
						if (senderBitmap == null) {
							inAppNotification.setImage(R.drawable.lanvodex_icon);
						} else {
							inAppNotification.setNotificationImageBitmap(senderBitmap);
						}
					} else {
						logger.error("InAppNotification is null");
					}
				}
				final View.OnClickListener listener = (View v) -> {
					inAppNotification.hide(v);
					final Bundle data = new Bundle();
					data.putString("thread_id", threadIdForNotif);
					data.putString("media_type",messageType!=null?messageType.toString():"unknown");
					MessageBroker.postMessage("handle_inapp_notif", data, true);
				};
				inAppNotification.showToast(senderName, messageText, listener);
			} catch (Exception e) {
				if (Debug.LocalNotificationManager.logLevel <= 8) {
					logger.error("CF >> Exception " + UtilsTrace.toStackTrace(e));
				}
			}
		}

	}
	/**
	 * Fills the one-slot latestNotifIntent with every argument of sendNotificationToSystem so
	 * sendNextNotification can replay the call. The type goes in as a Serializable enum, and isFcm
	 * goes under fired_from.
	 */
	private void storeNotificationAsIntent(String tickerText, String badge, String threadId, String senderId, String receiverId, String senderName, long timeInMillis, String messageId, CONTENT_TYPES messageType, boolean isFcm, boolean isSilent) {
        latestNotifIntent = new Intent();
        latestNotifIntent.putExtra(EXTRA_TAG_TICKER, tickerText);
        latestNotifIntent.putExtra(EXTRA_TAG_BADGE, badge);
        latestNotifIntent.putExtra("thread_id", threadId);
        latestNotifIntent.putExtra(EXTRA_TAG_SENDER_ID, senderId);
        latestNotifIntent.putExtra(EXTRA_TAG_RECEIVER_ID, receiverId);
        latestNotifIntent.putExtra(EXTRA_TAG_SENDER_NAME, senderName);
        latestNotifIntent.putExtra(EXTRA_TAG_WHEN_OFFSET, timeInMillis);
        latestNotifIntent.putExtra("message_id", messageId);
        latestNotifIntent.putExtra("content_type", messageType);
        latestNotifIntent.putExtra("fired_from", isFcm);
        latestNotifIntent.putExtra(GCM_SILENT_FIELD, isSilent);
        if(Debug.LocalNotificationManager.logLevel <= 2) {
			logger.info("CF >> Storing the notification ");
		}
    }

	/**
	 * True only when every key in GCMFieldsToCheck is present; the values may still be empty or
	 * null.
	 */
	private static boolean validateGCMMsgNotifBundle(@NonNull Bundle notificationBundle) {
		return notificationBundle.keySet().containsAll(GCMFieldsToCheck);
	}
	/**
	 * Marks an id as notified without posting anything. The first record wins: a later call for
	 * the same id keeps the earlier bundle and leaves lastNotifiedMessageId unchanged.
	 */
	public void addToNotifiedMessagedIds(String messageId,Bundle extras)
	{
		messageId = cleanseMessageId(messageId);
		if (!notifiedMessageIdsSet.containsKey(messageId)) {
			lastNotifiedMessageId = messageId;
			notifiedMessageIdsSet.put(messageId, extras);
		}
	}

	/**
	 * Removes the notification that showMediaSessionNotif posts under id 5.
	 */
	public void cancelMediaSessionNotif() {
		notificationManager.cancel(MEDIA_SESSION_NOTIFICATION_ID);
	}

	/**
	 * Cancels the chat's notification when it shows the message: the last one notified or one in
	 * the stacked previews. Used when a message is recalled.
	 */
	public void cancelNotifIfMessageVisible(String threadId, String messageId) {
		if (isLastNotifiedMessage(messageId) || stackNotifMessageInfo.getMessageList().containsKey(messageId)) {
			cancelNotifsForChat(threadId);
		}
	}

	/**
	 * Runs the cancel on the notifications thread, ordered after notification work already queued
	 * there; a failed post retries once on a fresh thread.
	 */
	public void cancelNotifsForChat(final String threadId) {
        if(!notifHandler.post(() -> internal_cancelNotifsForChat(threadId)) ) {
            resetNotifHandler();
            if(!notifHandler.post(() -> internal_cancelNotifsForChat(threadId))) {
                logger.error("Error cancelling notification for chats");
                ErrorReporter.report(new Exception("Error cancelling notification for chats"));
            }
        }
	}

	/**
	 * Forgets all tracked state: previews, thread ids, notified and dismissed ids, and restarts
	 * thread ids at 105. Notifications already posted stay on screen; clear is what removes them.
	 */
	public void cleanup() {
		stackNotifMessageInfo.clear();
		notifIdMap.clear();
		notifiedMessageIdsSet.clear();
		userInteractedMessageIdsSet.clear();
		AVAIL_NOTIF_ID = BASE_MSG_NOTIFICATION_ID;
	}

	/**
	 * Cancels every notification of this app and clears the busy and defer flags and the previews.
	 * The notified and dismissed id maps are kept, so already notified messages still will not
	 * notify again.
	 */
	public void clear() {

        if(null != notificationManager) {
            try{
                notificationManager.cancelAll();
            } catch(SecurityException se) {
                logger.error(UtilsTrace.toStackTrace(se));
                ErrorReporter.report(se);
            }
        }

        clearNotificationBusyFlag();

        if(null != stackNotifMessageInfo) {
            try {
                stackNotifMessageInfo.clear();
            } catch (Exception e) {
                logger.error(UtilsTrace.toStackTrace(e));
                ErrorReporter.report(e);
            }
        }
	}


	/**
	 * Clears everything only when the id is the last notified one, with or without push2_.
	 */
	public void clear(final String messageId){
		if (isLastNotifiedMessage(messageId)) {
            clear();
        }
	}

	/**
	 * Resets both the drawer busy flag and the image deferral, so the next notification posts
	 * directly.
	 */
	public void clearNotificationBusyFlag() {
		isNotificationBusy.set(false);
		deferNotif = false;
	}

	/**
	 * Releases the in-app tone pool; a later playInAppNotificationSound call that passes its
	 * checks loads a new one.
	 */
	public void destroyResources() {
		if(null != inAppMessageTone) {
			inAppMessageTone.release();
			inAppMessageTone = null;
		}
	}

    /**
     * Banner display needs both the caller's flag and stored login credentials.
     */
    public void displayInAppNotification(boolean displayInApp) {
		displayInAppNotif = displayInApp && SessionManager.getInstance().hasLoginCredentials();
    }

	/**
	 * Entry point for push bundles. It runs on the caller's thread, and any exception shows the
	 * generic notification so the user still sees something.
	 */
	public void generateNotification(Bundle notificationData)
	{
		try {
			if (notificationData == null) {
				ErrorReporter.report(new Exception("Empty FCM data"));
				showGenericNewMessageNotif();
			} else {
				internalGenerateNotification(notificationData);
			}
		}catch(Exception e)
		{
			ErrorReporter.report(e);
			showGenericNewMessageNotif();
		}
	}

	/**
	 * Entry point for headers; queues the work on the notifications thread without delay.
	 */
	public void generateNotification(MessageHeader messageHeader)
	{
		generateNotificationWithoutDelay(messageHeader);
	}

	/**
	 * Queues the header work 5000 ms later on the notifications thread, with one retry on a fresh
	 * thread if posting fails.
	 */
	public void generateNotificationWithDelay(final MessageHeader msgHeaderForNotif) {
		if(!notifHandler.postDelayed(() -> {
            try {
                internalGenerateNotification(msgHeaderForNotif);
            }catch(Exception e)
            {
                ErrorReporter.report(e);
            }
        }, 5000)){
			resetNotifHandler();
			if(!notifHandler.postDelayed(() -> {
                try {
                	internalGenerateNotification(msgHeaderForNotif);
				}catch(Exception e)
				{
					logger.error(UtilsTrace.printStackTrace(e));
					ErrorReporter.report(e);
				}
            }, 5000)){
				logger.error("Error creating notification");
				ErrorReporter.report(new Exception("Error creating notification"));
			}
		}
	}

	/**
	 * Queues the header work at once. The first attempt catches Throwable; the retry catches only
	 * Exception.
	 */
	public void generateNotificationWithoutDelay(final MessageHeader msgHeaderForNotif) {
        if(!notifHandler.post(() -> {
			try {
				internalGenerateNotification(msgHeaderForNotif);
			}catch(Throwable e)
			{
				ErrorReporter.report(e);
				logger.error(UtilsTrace.printStackTrace(e.getStackTrace()));
				logger.error(e.getMessage());
			}
		}))
        {
            resetNotifHandler();
            if(!notifHandler.post(() -> {
				try {
					internalGenerateNotification(msgHeaderForNotif);
				}catch(Exception e)
				{
					ErrorReporter.report(e);
				}
			}))
            {
                logger.error("Error creating notification");
                ErrorReporter.report(new Exception("Error creating notification"));
            }
        }
	}

	/**
	 * Returns the bundle recorded for an id. System notifications store their content intent
	 * extras and in-app banners store null, so null also comes back for unknown ids.
	 */
	public Bundle getLastDeliveredMessageBundle(String messageId)
	{
		// An empty id means the last notified one. The lookup removes the _dur trailer.
		if(TextUtils.isEmpty(messageId)) {
			messageId = lastNotifiedMessageId;
		}
		return notifiedMessageIdsSet.get(cleanseMessageId(messageId));
	}

	public String getLastNotifiedMessageId()
	{
		return lastNotifiedMessageId;
	}

    /**
     * Returns the colour as unpadded uppercase hex of the int, alpha included.
     * setLedColor("FFAA00") stores 0xFFFFAA00, and this returns "FFFFAA00"; colour 0 returns "0".
     */
    public String getLedColor() {
		return Integer.toHexString(ledColor).toUpperCase(Locale.US);
    }

	/**
	 * Cancels the chat's notification if the chat was ever given an id, then drops its previews. A
	 * null thread skips the cancel but still reaches removeMessagePreviewForChat.
	 */
	public void internal_cancelNotifsForChat(String threadId)
	{
		if(threadId != null && notifIdMap.containsKey(threadId)) {
			try {
				int notifId = notifIdMap.get(threadId);
				notificationManager.cancel(notifId);
			} catch (Exception e) {
                logger.error(UtilsTrace.printStackTrace(e));
				ErrorReporter.report(e);
			}
		}

		if(stackNotifMessageInfo != null) {
			stackNotifMessageInfo.removeMessagePreviewForChat(threadId);
		}
	}

	/**
	 * Handles drawer audio actions. Play and record set the busy flag; any other action clears it.
	 * While busy, or with nothing pending, it quietly rebuilds the chat's audio notification (no
	 * sound, 1 ms vibration) from the audio bundle's extras, with a stop or play button. When
	 * audio has ended and a notification was deferred in the meantime, it posts that notification
	 * instead through postNextNotification.
	 */
	public void modifyAudioNotification(Intent intent, String fromAction) {

		switch (fromAction) {

			case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER" :
			case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_REC_FROM_NOTIFICATION_DRAWER" :
				isNotificationBusy.set(true);
				break;
			default:
				isNotificationBusy.set(false);
		}

		if (isNotificationBusy.get() || null == latestNotifIntent) {

			String threadId = intent.getStringExtra("thread_id");
			// start intent for notification and start activity

			Intent notificationIntent = buildNotificationIntent(threadId);
			int flagsWithMutation = BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_MUTABLE: PendingIntent.FLAG_UPDATE_CURRENT;
			PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIF_CONTENT_INTENT_REQ_CODE,
					notificationIntent, flagsWithMutation);

			// Uses the updated-name message channel whatever kind of chat this is.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "message_notif_channel_updated_name");
			mBuilder.setContentIntent(contentIntent)
					.setTicker(intent.getStringExtra(EXTRA_TAG_TICKER))
					.setWhen(intent.getLongExtra(EXTRA_TAG_WHEN_OFFSET, 0))
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(intent.getStringExtra(EXTRA_TAG_TICKER))
					.setNumber(intent.getIntExtra(EXTRA_TAG_BADGE, 0))
					.setVibrate(new long[] { 0, 1 })
					.setSound(null)
					.setLights(intent.getIntExtra(EXTRA_TAG_LED_COLOUR, 0), 1000,
							intent.getIntExtra(EXTRA_TAG_LED_OFF, 0));

			String senderName = intent.getStringExtra(EXTRA_TAG_SENDER_NAME);
			CONTENT_TYPES messageType = CONTENT_TYPES.AUDIO;
			boolean broadcastOnlyConv = intent.getBooleanExtra(EXTRA_TAG_IS_BCHAT_RECP, false);
			String messageId =  intent.getStringExtra("message_id");
			boolean canReply = !(broadcastOnlyConv || isNotificationBusy.get()); // Don't give an option to reply if decided to record a reply.

			setIndividualMessageNotificationSettings(mBuilder, canReply, threadId, messageId, senderName, messageType);

			addNotificationAudioButtons(mBuilder, fromAction, intent);
			configureMessageByMessageType(intent.getStringExtra(EXTRA_TAG_SENDER_ID), messageType, mBuilder, messageId, threadId);

			notificationManager.notify(getNotifIdForThreadId(threadId), mBuilder.build());

		} else {
			postNextNotification();
		}
	}

	/**
	 * Hands sendNextNotification to the notifications thread so it runs in sequence with other
	 * notification work there.
	 */
	public void postNextNotification()
    {
        if(!notifHandler.post(SendNextNotifTask))
        {
            resetNotifHandler();
            if(!notifHandler.post(SendNextNotifTask)) {
                logger.error("Error posting next notification");
                ErrorReporter.report(new Exception("Error posting next notification"));
            }
        }
    }

	/**
	 * Posts a high-priority notice under id 4 that opens this app's system settings page; a second
	 * call replaces it.
	 */
	public void requestPermNotif(final String message) {
		Intent appInfoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
		int flagsReqToPendingIntentLN = BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE:PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIF_CONTENT_INTENT_REQ_CODE, appInfoIntent, flagsReqToPendingIntentLN);

		String appName = context.getString(R.string.app_name);

		final NotificationCompat.Builder mBuilder;
		String channelId;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = "other_notif_channel_updated_importance";
			mBuilder = getNotificationBuilderForOAndAbove(channelId, context);
		} else {
			channelId = "other_notif_channel_updated_importance";
			mBuilder = new NotificationCompat.Builder(context, channelId);
		}

		mBuilder.setAutoCancel(true)
				.setContentTitle(appName)
				.setContentIntent(contentIntent)
				.setPriority(Notification.PRIORITY_HIGH)
				.setContentText(message);

		setCommonNotifSettings(mBuilder);

		if(isVibrateEnabled){
			mBuilder.setVibrate(normalNotificationVibrationArray);
		}

		if (isLedColorValid()) {
			mBuilder.setLights(ledColor, 1000, 500);
		}

		final Notification notification = mBuilder.build();
		// Post the notification
		notificationManager.notify(PERMISSIONS_REQUIRED_NOTIFICATION_ID, notification);
	}

	/**
	 * Shows a banner with the app icon. The click handler hides the banner before forwarding to
	 * the caller's listener, when one is given.
	 */
	public void sendAnInAppNotification(final AppCompatActivity activity, final String text, final String subtext, final View.OnClickListener listener) {
		// The banner shows on the given activity when none was set up at start.
		final InAppNotification inAppNotification = this.inAppNotification != null ? this.inAppNotification : InAppNotification.getInstance(activity);
		if (inAppNotification == null) {
			logger.info("InAppNotification is null");
		} else {
			inAppNotification.setImage(R.drawable.lanvodex_icon);
			inAppNotification.setOnClickListener(
					(final View notificationView) -> {
						inAppNotification.hide(notificationView);
						if(listener!=null)
							listener.onClick(notificationView);
					});
			inAppNotification.showToast(text, subtext, listener);
		}
	}

	/**
	 * Replays the stored notification, if any, through sendNotificationToSystem, then clears the
	 * busy and defer flags and empties the slot even when nothing was stored. Missing extras fall
	 * back to time 0 and false flags.
	 */
	public void sendNextNotification()
    {
        if(latestNotifIntent != null) {
            sendNotificationToSystem(latestNotifIntent.getStringExtra(EXTRA_TAG_TICKER), latestNotifIntent.getStringExtra(EXTRA_TAG_BADGE), latestNotifIntent.getStringExtra("thread_id"), latestNotifIntent.getStringExtra(EXTRA_TAG_SENDER_ID), latestNotifIntent.getStringExtra(EXTRA_TAG_RECEIVER_ID), latestNotifIntent.getStringExtra(EXTRA_TAG_SENDER_NAME), latestNotifIntent.getLongExtra(EXTRA_TAG_WHEN_OFFSET, 0), latestNotifIntent.getStringExtra("message_id"), (CONTENT_TYPES) latestNotifIntent.getSerializableExtra("content_type"), latestNotifIntent.getBooleanExtra("fired_from", false), latestNotifIntent.getBooleanExtra(GCM_SILENT_FIELD, false));
        }

		clearNotificationBusyFlag();
        latestNotifIntent = null;
    }

	/**
	 * The in-app tone needs both the flag and stored login credentials.
	 */
	public void setInAppNotificationSound(final boolean isInAppSoundsOn) {
        playInAppTone = isInAppSoundsOn && SessionManager.getInstance().hasLoginCredentials();
    }

	/**
	 * Parses a six-digit RGB hex string and subtracts 0x01000000, which for such input sets the
	 * alpha byte to FF. For example, "FFAA00" is 16755200, and minus 16777216 gives -22016, which
	 * is 0xFFFFAA00. Empty input means no colour (0); unparseable input uses the default colour.
	 */
	public void setLedColor(String ledColorHexString) {

		if (TextUtils.isEmpty(ledColorHexString)) {
			ledColor = 0;
			return;
		}

		try {
			ledColor = Integer.parseInt(ledColorHexString ,16) - 0x01000000;
		} catch (Exception numberFormatException) {
		    // Out of Ideas, return default ledColor
			ledColor = defaultLedColor;
		}
	}

    public void setLikeNotificationEnabled(boolean isEnabled) {
        likeNotificationEnabled = isEnabled;
    }

	public void setNotificationEnabled(boolean isNotifEnabled) {
		isNotificationEnabled = isNotifEnabled;
	}

	public void setSilNotificationEnabled(boolean isEnabled) {
		isSilNotificationEnabled = isEnabled;
	}

	public void setSoundUri(Uri notifRingtoneUri) {
        soundUri = notifRingtoneUri;
    }

    public void setVibrateEnabled(boolean isEnabled) {
        isVibrateEnabled = isEnabled;
    }

	public void setXtrNotificationEnabled(boolean isEnabled) {
		isXtrNotificationEnabled = isEnabled;
	}

	/**
	 * Fallback notification with generic text that opens Splash. It always uses id 6, so repeated
	 * fallbacks collapse into one notification.
	 */
	public void showGenericNewMessageNotif() {
		Intent intent = new Intent(context, Splash.class);
		int flags = BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT: PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIF_CONTENT_INTENT_REQ_CODE, intent, flags);

		String appName = context.getString(R.string.app_name);
		String contentText = context.getString(R.string.generic_new_message_notif_content);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "message_notif_channel_updated_name");
		builder.setAutoCancel(true)
				.setContentTitle(appName)
				.setContentIntent(contentIntent)
				.setContentText(contentText);

		setCommonNotifSettings(builder);

		notificationManager.notify(GENERIC_NEW_MESSAGE_NOTIFICATION_ID, builder.build());
	}

    /**
     * Posts id 5 with the session title. Tapping it opens audio settings, and a Disable action
     * sends a media STOP button event.
     */
    public void showMediaSessionNotif(String sessionTitle) {
    	Intent intent = new Intent(context, AudioSettings.class);
		int flags = BuildConfigUtil.Companion.isSOrGreater() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT: PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIF_CONTENT_INTENT_REQ_CODE, intent, flags);

        String appName = context.getString(R.string.app_name);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "other_notif_channel_updated_importance");
		PendingIntent disableMediaSessionIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP);

		builder.setAutoCancel(true)
        	   .setContentTitle(appName)
               .setContentIntent(contentIntent)
			   .addAction(new NotificationCompat.Action(R.drawable.disable_walkie_icon_notif,context.getString(R.string.disable),disableMediaSessionIntent))
        	   .setContentText(sessionTitle);

        setCommonNotifSettings(builder);

        notificationManager.notify(MEDIA_SESSION_NOTIFICATION_ID, builder.build());
    }

	/**
	 * Cancels the repeat and flash tasks, cancels notification id 2, and forgets the collected
	 * counts and senders. All of this happens under the executor monitor, so it cannot interleave
	 * with scheduling.
	 */
	public void stopXtrNotification() {
		synchronized (notificationExecutor) {
			if(xtrNotificationTask != null) {
				xtrNotificationTask.cancel(true);
			}
			xtrNotificationTask = null;
			if (xtrNotificationFlashTask != null) {
				xtrNotificationFlashTask.cancel(true);
			}
			xtrNotificationFlashTask  = null;
			notificationManager.cancel(REPEAT_NOTIFICATION_ID);
			xtrNotificationMessageCountMap.clear();
			xtrNotificationSendersSet.clear();
		}
	}

	/**
	 * Records a user interaction on the notifications thread, after any queued work, with one
	 * retry on a fresh thread.
	 */
	public void userInteractedWithMessageNotif(final String messageId) {
	    if(!notifHandler.post(() -> internal_userInteractedWithMessageNotif(messageId)))
        {
            resetNotifHandler();
            if(!notifHandler.post(() -> internal_userInteractedWithMessageNotif(messageId))) {
                logger.error("Error marking user interaction with notif");
                ErrorReporter.report(new Exception("Error marking user interaction with notif"));
            }
        }
	}

    /**
     * Clears the stacked previews when the clear_group_notif_set broadcast arrives.
     */
    private class ClearGroupNotifSet extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			stackNotifMessageInfo.clear();
		}
	}

	/**
	 * On a single swipe or drawer delete, marks the message as interacted, which stops later
	 * header copies of it from notifying, and drops the chat's previews.
	 */
	private final class SingleMessageNotifDismissReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			//Invoked when a particular notification from Bar is removed by user

			String messageId = intent.getStringExtra("message_id");
			String threadId = intent.getStringExtra("thread_id");
			internal_userInteractedWithMessageNotif(messageId);
			stackNotifMessageInfo.removeMessagePreviewForChat(threadId);
		}
	}

	/**
	 * When the whole stack is dismissed, every previewed id becomes interacted before the previews
	 * are cleared; the order matters because clearing first would empty the list being copied.
	 */
	private final class StackNotificationDismissReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			//Invoked when All the stacked notifications are removed by user.
			userInteractedMessageIdsSet.putAll(stackNotifMessageInfo.getMessageList());
			stackNotifMessageInfo.clear();
			NotificationPlayerReceiver.cancelPush2("");
		}
	}

	/**
	 * Insertion-ordered LinkedHashMap capped at limit: removeEldestEntry drops the earliest
	 * inserted key once the size exceeds limit. Putting an existing key again does not move it,
	 * since access order is off. With limit 100, inserting a 101st distinct id evicts the first
	 * one.
	 */
	static final class MRUMessageIdMap extends LinkedHashMap<String, Bundle>{
		private static final long serialVersionUID = 1L;

		private final int limit;

		public MRUMessageIdMap(int limit) {
			super(limit + 1);
			this.limit = limit;

		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bundle> eldest) {
			return size() > limit;
		}
	}
	/**
	 * This null initializer runs before the constructor body, so the value assigned there on O and
	 * later is the one that stays.
	 */
	private NotificationUtils mNotificationUtils = null;
}
