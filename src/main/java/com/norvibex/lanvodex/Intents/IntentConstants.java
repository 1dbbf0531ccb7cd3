/*
 * Holds the string names this app uses for broadcast and service intent actions, for the keys of
 * intent extras, and for a few fixed extra values, plus two ordered-broadcast priorities. The
 * constants carry no logic, so sender and receiver only match when both read the same constant.
 * Some actions appear twice: each ACTION_APS enum entry returns the same text as an ACTION_APS_*
 * String below it. Several extra keys share their text with an action constant. Because every
 * field is a static final String or int with a literal value, each one is a compile-time constant
 * that other classes can use as a switch case label.
 */
package com.norvibex.lanvodex.Intents;

/**
 * IntentConstants
 *
 * A set of intent actions and keys
 */
public class IntentConstants {
	/**
	 * These action values are short dotted names with no package prefix. The ones further down are
	 * fully qualified with the app's package, so the two groups can't be told apart by prefix.
	 */
	public static final String ACTION_VOX_CONTACT          = "Splash.HOTLINE";
	public static final String ACTION_NOTIFICATION         = "C2DMReceiver.MESSAGE";
	public static final String ACTION_FACEBOOK_LOGIN       = "FacebookLogin.LOGIN";
	public static final String ACTION_LANVODEX_LOGIN          = "LoginLanding.LOGIN";
	public static final String ACTION_LANVODEX_SIGNUP         = "LanvodexSignup.SIGNUP";
	public static final String ACTION_SSO_LOGIN            = "SSOLoginLanding.LOGIN";
	public static final String ACTION_LOGOUT               = "Activity.LOGOUT";
	public static final String ACTION_FORCE_LOGOUT         = "Activity.FORCE_LOGOUT";
	public static final String ACTION_OPEN_CHAT            = "Lanvodex.OpenChat";
	public static final String ACTION_EXIT_APP             = "Activity.EXIT";
	public static final String ACTION_SEND_MESSAGE         = "MESSAGE";
	public static final String ACTION_STOP_SEND_MESSAGE    = "STOP_SEND_MESSAGE";
	public static final String ACTION_NAVIGATE             = "Activity.NAVIGATE";
	public static final String PRO_UPGRADE_DONE            = "Acitivity.PRO_UPGRADE_DONE";
	public static final String ACTION_SYNC_AUTH_REQ        = "SyncAdaptor.AUTHENTICATE";
	public static final String ACTION_SMS_SENT             = "com.norvibex.lanvodex.Intents.IntentContstants.SMSStatusSent";
	public static final String ACTION_SMS_DELIVERED        = "com.norvibex.lanvodex.Intents.IntentConstants.SMSStatusDelivered";
	/**
	 * NotificationPlayerReceiver uses ACTION_USER_CLEARED_NOTIFICATION and the play, stop, delete
	 * and end-audio actions below as switch case labels. Each of these must therefore stay a
	 * literal compile-time constant, and no two of them may share a value.
	 */
	public static final String ACTION_USER_CLEARED_NOTIFICATION = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_USER_CLEARED_NOTIFICATION";
	public static final String ACTION_USER_CLEARED_STACK_NOTIFICATION = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_CLEAR_STACK_NOTIFICATION";
	public static final String ACTION_REC_FROM_NOTIFICATION_DRAWER = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_REC_FROM_NOTIFICATION_DRAWER";
	public static final String ACTION_PLAY_FROM_NOTIFICATION_DRAWER = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_PLAY_FROM_NOTIFICATION_DRAWER";
	public static final String ACTION_STOP_AUDIO_FROM_NOTIFICATION_DRAWER = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_STOP_AUDIO_FROM_NOTIFICATION_DRAWER";
	public static final String ACTION_DELETE_FROM_NOTIFICATION_DRAWER = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_DELETE_FROM_NOTIFICATION_DRAWER";
	/**
	 * NotificationPlayerReceiver uses this action in three ways: as a case it handles, as the
	 * action of the intent it attaches to a play request, and as the argument it passes when
	 * rewriting a notification after a stop.
	 */
	public static final String ACTION_END_AUDIO_FROM_NOTIFICATION_DRAWER = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_END_AUDIO_FROM_NOTIFICATION_DRAWER";
	public static final String ACTION_REPLY_FROM_NOTIFICATION_DRAWER = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_REPLY_FROM_NOTIFICATION_DRAWER";
	public static final String ACTION_LAUNCH_CHATLIST      = "com.norvibex.lanvodex.LAUNCH_CHATLIST";
	public static final String ACTION_LAUNCH_CONTACTS      = "com.norvibex.lanvodex.LAUNCH_CONTACTS";
	public static final String ACTION_LAUNCH_SETTINGS      = "com.norvibex.lanvodex.LAUNCH_SETTINGS";
	public static final String ACTION_LAUNCH_COMPOSE       = "com.norvibex.lanvodex.LAUNCH_COMPOSE";
	public static final String ACTION_REFRESH_UI           = "com.norvibex.lanvodex.intent.action.REFRESH_UI";
	/**
	 * These three values are the same text as Android's standard Intent.ACTION_VIEW, ACTION_SEND
	 * and ACTION_MAIN, so intents built with them match the platform actions.
	 */
	public static final String ACTION_VIEW                 = "android.intent.action.VIEW";
	public static final String ACTION_SEND = "android.intent.action.SEND";
	public static final String ACTION_MAIN = "android.intent.action.MAIN";

    /**
     * This text is the same as EXTRA_TAG_START_TRANSCRIPTION, and the summarization and
     * translation pairs match too. A change to one of a pair doesn't carry over to the other.
     */
    public static final String ACTION_START_TRANSCRIPTION  = "start_transcription";
    public static final String ACTION_START_SUMMARIZATION  = "start_summarization";
    public static final String ACTION_START_TRANSLATION  = "start_translation";

	public static final String ACTION_UPDATE_BANNER        = "com.norvibex.lanvodex.intent.action.UPDATE_BANNER";
	public static final String ACTION_UPDATE_FEATURE       = "com.norvibex.lanvodex.intent.action.UPDATE_FEATURE";

	public static final String ACTION_APS_START_SRVC_NO_MICRO_NO_LOCO = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC_MICRO_NO_LOCO";

	public static final String ACTION_VXW_MEDIA_MSG_SENT = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_VXW_MEDIA_MSG_SENT";

    public static final String ACTION_START_RECORD_SERVICE =  "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE";

	public static final String ACTION_FOUND_BT_DEV = "action_found_bt_dev";

	/**
	 * Each entry wraps the same text as the matching ACTION_APS_* String constant further down.
	 * For example, ABORT_ALL.getAction() equals ACTION_APS_ABORT_ALL. Either form can build or
	 * match the same intent, but only while the two copies stay identical, and that includes the
	 * TRANSFER_AUDIO_CONTROL text.
	 */
	public static enum ACTION_APS {
		PLAY_MESSAGE("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE"),
		RECORD_MESSAGE("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE"),
		ABORT_ALL("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL"),
		TRANSFER_AUDIO_CONTROL("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO"),
		START_SRVC("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC"),
		STOP_SRVC("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_STOP_SRVC");

		/**
		 * Set once per entry by the constructor and never changed afterwards.
		 */
		private final String action;

		private ACTION_APS(String action) {
			this.action = action;
		}

		/**
		 * This returns the full action text stored for the entry, ready to pass to new Intent(...)
		 * or to compare with intent.getAction().
		 */
		public String getAction() {
			return action;
		}
	}



	/**
	 * NotificationPlayerReceiver passes ACTION_APS_PLAY_MESSAGE and ACTION_APS_ABORT_ALL as the
	 * actions of the intents it hands to AudioPlayerServiceKt.Companion.startService.
	 */
	public static final String ACTION_APS_ABORT_ALL = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL";
	public static final String ACTION_APS_TRANSFER_AUDIO_CONTROL = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO";
	public static final String ACTION_APS_PLAY_MESSAGE = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE";
	public static final String ACTION_APS_RECORD_MESSAGE= "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE";
	// start service only
	public static final String ACTION_APS_START_SRVC="com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC";
	public static final String ACTION_APS_STOP_SRVC="com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_STOP_SRVC";

	public static final String ACTION_APS_SETPLAYER = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_SETPLAYER";
	/**
	 * Unlike the fully qualified actions around it, this value is a short lowercase string.
	 */
	public static final String CLEAR_GROUP_NOTIF_SET = "clear_group_notif_set";
	public static final String ACTION_APS_EVENT = "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_EVENT";

	/* Keys for extras and control intents */
	public static final String EXTRA_TAG_THREADID          = "thread_id";
	/**
	 * This key differs from EXTRA_TAG_THREADID only by a trailing s, so a reader has to use the
	 * exact constant for a single id or a set of ids.
	 */
	public static final String EXTRA_TAG_THREADIDS         = "thread_ids";
	public static final String EXTRA_TAG_USERID            = "user_id";
	public static final String EXTRA_TAG_MESSAGEID         = "message_id";
	public static final String EXTRA_TAG_SEARCH_QUERY      = "search_query";
	public static final String EXTRA_TAG_USERNAME          = "username";
	public static final String EXTRA_TAG_PUBLIC_USERNAME   = "public_username";
	public static final String EXTRA_TAG_STATE             = "state";
	public static final String EXTRA_TAG_SCROLL_MESSAGEID  = "scroll_message_id";
	public static final String EXTRA_TAG_EMAIL             = "email";
	public static final String EXTRA_TAG_SILENT            = "silent";
	public static final String EXTRA_TAG_AUTO_LOGIN        = "auto_login";
	/**
	 * Keys from here on name intent extras, not actions. A value stored under one of these keys is
	 * only found by code that reads the same key.
	 */
	public static final String EXTRA_TAG_TIME_INVOKED      = "time_when_invoked";
	public static final String EXTRA_TAG_CONV_DETAIL_INVOKED_BY = "conv_invoked_by";
	public static final String EXTRA_TAG_POSITION 		   = "position";
    public static final String EXTRA_TAG_NAVIGATE_TO 	   = "navigate_to";
	public static final String EXTRA_TAG_DATA_STRING 	   = "data_string";
    /**
     * These are general-purpose keys for a string, int or boolean payload. What a payload means
     * depends on the action it travels with.
     */
    public static final String EXTRA_TAG_DATA_INT 		   = "data_integer";
    public static final String EXTRA_TAG_DATA_BOOL 		   = "data_boolean";
    public static final String EXTRA_TAG_DATA_GIF          = "gif_data";
    /**
     * NotificationPlayerReceiver stores a whole Intent under this key, namely the end-audio intent
     * it attaches to a play request.
     */
    public static final String EXTRA_TAG_DATA_INTENT	   = "data_intent";
	/**
	 * This key has the same text as ACTION_START_TRANSCRIPTION, so the same string can serve as an
	 * action or as a flag key.
	 */
	public final static String EXTRA_TAG_START_TRANSCRIPTION  = "start_transcription";
	public final static String EXTRA_TAG_START_SUMMARIZATION  = "start_summarization";

	public final static String EXTRA_TAG_START_TRANSLATION  = "start_translation";
	/**
	 * NotificationPlayerReceiver puts the value "notif_action" under this key in every intent it
	 * builds for AudioPlayerServiceKt.
	 */
	public static final String EXTRA_TAG_FIRED_FROM = "fired_from";

    public static final String EXTRA_TAG_REPLY_TO_BUNDLE = "reply_to_bundle";
	public static final String EXTRA_TAG_IS_INVITEE = "is_invitee";
    public static final String EXTRA_TAG_COMPONENT_NAME = "component_name";
    public static final String EXTRA_TAG_IS_BLUETOOTH_MIC_CONNECTED = "is_bluetooth_mic_connected";
    public static final String EXTRA_TAG_BLUETOOTH_DEVICE = "bluetooth_device";

	/************* Intent tags for invites ********** */
	public static final String INVITE_TYPE = "invite_type";

	/**
	 * NORMAL_INVITE and NUX_INVITE are the two values defined here for the INVITE_TYPE key.
	 */
	public static final String NORMAL_INVITE = "normal";
	public static final String NUX_INVITE = "nux_invite";
	/********* Intent Tags for new message reciever ********** */
	public static final String MESSAGE_CLICKED_TIMESTAMP = "message_clicked";
	public static final String MESSAGE_ROUTE_FROM = "message_route_from";
	public static final String MESSAGE_IN_NOTIF_CENTER = "message_in_notif_center";
	/********* Intent tags for launching from a notification **********/
	public static final String INVOKED_FROM_NOTIFICATION = "from_notification";
	/******** Interrupt button ************/
	public static final String INTERRUPT_LIVEMSG_BROADCAST = "com.norvibex.lanvodex.INTERRUPT_LIVEMSG";
	
	
	/* Sent SMS failure failure types */
	public static final String SENT_SMS_FAILURE_RADIO_OFF ="sms_sent_failure_radio_off";
	/**
	 * These SENT_SMS_FAILURE_* strings are values that name a kind of send failure, not keys.
	 */
	public static final String SENT_SMS_FAILURE_NO_SERVICE = "sms_sent_failure_no_service";
	public static final String SENT_SMS_FAILURE_NULL_PDU ="sms_sent_failure_no_pdu";
	public static final String SENT_SMS_FAILURE_GENERIC = "sms_sent_failure_generic";
	
	
	public static final String SENDER_ID = "sender_id";       
	public static final String LANVODEX_ID = "lanvodex_id";
	/**
	 * NotificationPlayerReceiver reads this extra as the title of the quick reply screen it
	 * launches.
	 */
	public static final String SENDER_NAME = "sender_name";    
	
	public final static String FROM = "from";
	
	/**
	 * NotificationPlayerReceiver reads this extra with getSerializableExtra and casts it to
	 * MessageHeader.CONTENT_TYPES. The value stored under this key therefore has to be that enum
	 * and not a String.
	 */
	public static final String EXTRA_TAG_CONTENT_TYPE = "content_type";
	public static final String EXTRA_TAG_OUTGOING = "is_outgoing";
	public static final String EXTRA_TAG_IS_TEAM = "is_team";
	public static final String EXTRA_TAG_CONTENT_TYPE_IS_AUDIO = "content_type_isAudio";


	// Ordered Broadcast intent action and priority
	public static final String NEW_MESSAGE_FROM_DB = "db";
	/**
	 * NEW_MESSAGE_FROM_DB and NEW_MESSAGE_FROM_MEM are two short values, "db" and "mem", defined
	 * next to the ordered NEW_MESSAGE broadcast.
	 */
	public static final String NEW_MESSAGE_FROM_MEM = "mem";
	public static final String NEW_MESSAGE_ORDERED_BROADCAST = "com.norvibex.lanvodex.NEW_MESSAGE";
	/**
	 * Android delivers an ordered broadcast to higher-priority receivers first. A receiver at
	 * priority 10 therefore sees NEW_MESSAGE before one at priority 1, and it can end delivery
	 * with abortBroadcast() so the low-priority receiver never gets it.
	 */
	public static final int NEW_MESSAGE_ORDERED_RECEIVER_PRIORITY_HIGH = 10;
	public static final int NEW_MESSAGE_ORDERED_RECEIVER_PRIORITY_LOW = 1;
	
	
	/**
	 * EXTRA_TAG_SHARE_TYPE is a key, and EXTRA_TAG_SHARE_TYPE_CONTACT and
	 * EXTRA_TAG_SHARE_TYPE_CHAT are the two values defined for it.
	 */
	public static final String EXTRA_TAG_SHARE_TYPE = "share_type";
	public static final String EXTRA_TAG_SHARE_TYPE_CONTACT = "contact";
	public static final String EXTRA_TAG_SHARE_TYPE_CHAT = "chat";
	public static final String EXTRA_TAG_TITLE = "title";
	public static final String EXTRA_TAG_REFERRER = "referrer";
	public static final String EXTRA_TAG_RECOGNISED_EMAIL = "recognised_email";
	
}
