/*
 * Gathers the fixed strings an analytics layer needs, plus a queue for running analytics work off
 * the calling thread. Most string values are either slash-led paths such as "/login/view" or
 * snake_case keys such as "app_version". A few are built by joining a shorter path constant with a
 * suffix. Several int values are separate powers of two, and a nested enum pairs three user tiers
 * with capitalized labels. The only shared runtime state is one static single-thread executor, fed
 * by executeMpEvents, and one reassignable static string; everything else is fixed when the class
 * is compiled.
 */
package com.norvibex.lanvodex.Analytics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Holds only static members, so nothing needs an instance. Each static final String whose
 * initializer is a literal, or a concatenation of constants, is a compile-time constant. The Java
 * compiler copies its text into every class that reads it, so an edited value reaches callers only
 * after they are recompiled. Reading such a constant also does not by itself initialize this class
 * or create the executor below.
 */
public final class MPHelper {

    // Tracking Properties HashMap Keys
    public static final String ANDROID = "android";

    // Shortcut name
    public static final String PROP_SHORTCUT_NAME = "shortcut_name";

    /**
     * These property keys are plain snake_case with no leading slash, unlike the path-style values
     * further down. Java string comparison is exact and case-sensitive, so anything matching on
     * them must use the value verbatim.
     */
    public static final String PROP_CPU_ABI_64BIT = "cpu_abi_64bit";
    public static final String PROP_DEVICE_RAM_TIER = "device_ram_tier";
    public static final String PROP_HAS_BONDED_BT_AUDIO = "has_bonded_bt_audio";
    public static final String PROP_APP_FLAVOR = "app_flavor";
    public static final String PROP_BT5_2M_PHY = "bt5_2m_phy";
    public static final String PROP_OS_API_LEVEL = "os_api_level";
    public static final String PROP_BT_LE_SUPPORTED = "bt_le_supported";
    public static final String PROP_SUPPORTS_BLE_AUDIO = "supports_ble_audio";
    public static final String PROP_SUPPORTS_COMM_DEVICE = "supports_comm_device";
    public static final String PROP_MIC_ROUTING_OPTION = "mic_routing_option";
    public static final String PROP_PERM_GRANTED = "perm_granted";
    public static final String PROP_BT_CONNECT_GRANTED = "bt_connect_granted";
    public static final String PROP_TIMESTAMP = "timestamp";

    // Bluetooth
    public static final String BLUETOOTH_DEVICE_NAME = "bluetooth_device_name";
    public static final String BLUETOOTH_DEVICE_DETAIL = "bluetooth_device_detail";
    public static final String BLUETOOTH_DEVICE_TYPE = "bluetooth_device_type";
    public static final String BLUETOOTH_DEVICE_CLASS = "bluetooth_device_class";
    public static final String BLUETOOTH_DEVICE_BOND_STATE = "bluetooth_device_bond_state";
    public static final String BLUETOOTH_DEVICE_PROFILE = "bluetooth_device_profile";
    public static final String BLUETOOTH_DEVICE_PROFILES = "bluetooth_device_profiles";
    public static final String BLUETOOTH_DEVICE_ACTION = "bluetooth_device_action";
    /**
     * Unlike the bluetooth_ keys around it, this value starts with a slash and has no bluetooth_
     * prefix. Grouping keys by prefix or by leading slash would therefore place it apart from its
     * neighbours.
     */
    public static final String WIRED_HEADSET_DETAIL = "/wired_headset_detail";


    // Audio and Notifications BLT Audio
    public static final String AUDIO_SETTING = "audio_setting";
    public static final String AUDIO_SETTING_LOUDNESS_GAINMB = "audio_setting_loudness_gainmb";
    public static final String AUDIO_SETTING_CUSTOM_GAIN_VALUE = "audio_setting_custom_gain_value";
    public static final String AUDIO_SETTING_NOISE_SUPPRESSION = "audio_setting_noise_suppression";
    /**
     * The text ends in "_playback" and lacks the "_control" in the constant name. Whatever reads
     * the string sees only the value, so searches must use "audio_setting_automatic_playback".
     */
    public static final String AUDIO_SETTING_AUTOMATIC_PLAYBACK_CONTROL
            = "audio_setting_automatic_playback";
    public static final String AUDIO_SETTING_SEND_AUDIO_USING_BLUETOOTH_DEVICE
            = "send_audio_using_bluetooth_device";
    /**
     * The value starts with "audio_settings_" (plural), while the other keys in this group use
     * "audio_setting_". A prefix test on "audio_setting_" therefore misses it; match on the full
     * value.
     */
    public static final String AUDIO_SETTING_MIC_CONTROL = "audio_settings_mic_control";
    public static final String AUDIO_SETTING_MEDIA_SESSION_TURNED_ON
            = "audio_setting_media_session_turned_on";
    public static final String AUDIO_SETTING_MEDIA_SESSION_TURNED_OFF
            = "audio_setting_media_session_turned_off";

    /**
     * The EVENT_ name prefix does not appear in the text. The string starts with "audio_setting_",
     * so it shares a prefix with the plain AUDIO_SETTING_ keys above.
     */
    public static final String EVENT_AUDIO_SETTING_READ_PHONE_STATE_DIALOG
            = "audio_setting_read_phone_state_dialog";
    public static final String EVENT_AUDIO_SETTING_BLUETOOTH_CONNECT_DIALOG
            = "audio_setting_bluetooth_connect_dialog";

    public static final String APP_VERSION = "app_version";
    public static final String SERVER_CONFIG = "server_config";

    public static final String CANCEL = "cancel";

    public static final String ACCOUNT_DETAILS_SHARE_LOCATION =
            "/account_details/share_location";

    public static final String VIEW_MESSAGE_DETAIL = "/message_details";
    /**
     * A concatenation of two compile-time constants is itself constant, so this resolves at
     * compile time to "/message_details/tap_on_map". Changing VIEW_MESSAGE_DETAIL to "/msg" would
     * also turn this and the next two into "/msg/tap_on_map", "/msg/view_photo" and
     * "/msg/browse_photo".
     */
    public static final String MESSAGE_DETAILS_TAP_ON_MAP_TO_SHARE_LOCATION =
            VIEW_MESSAGE_DETAIL + "/tap_on_map";
    public static final String MESSAGE_DETAILS_PHOTO = VIEW_MESSAGE_DETAIL + "/view_photo";
    public static final String MESSAGE_DETAILS_BROWSE_PIC = VIEW_MESSAGE_DETAIL + "/browse_photo";

    public static final String APP_INSTALL = "/install";
    public static final String APP_INSTALL_NO_PATH = "/install_no_path";
    public static final String APP_FIRST_OPEN = "/first_app_open";

    /**
     * Eight values in this run share the "/used_" prefix, so a "/used_" prefix test picks up those
     * eight only. The lines after them switch style: three capitalized values with no slash, then
     * USED_T2F_SEARCH, which is lowercase with no slash.
     */
    public static final String PPL_ADMIN_CONTROL_STATE = "/used_adminctrl";
    public static final String PPL_WIDGET_STATE = "/used_widget";
    public static final String PPL_RECALL_STATE = "/used_recall";
    public static final String PPL_REVOX_STATE = "/used_revox";
    public static final String PPL_BROADCAST_CHAT_STATE = "/used_broadcast";
    public static final String PPL_LARGE_CHAT_STATE = "/used_largechats";
    public static final String PPL_DROPBOX_STATE = "/used_dropbox";
    public static final String PPL_REMOVE_USER_STATE = "/used_removeuser";
    /**
     * This value and the two after it start with a capital letter and have no slash. Matching is
     * case-sensitive, so "used_walkie_talkie" or "/used_walkie_talkie" would count as a different
     * string.
     */
    public static final String PPL_WALKIE_STATE = "Used_walkie_talkie";
    public static final String PPL_XNOTIF_STATE = "Used_Xnotif";
    public static final String PPL_UPGRADE_DATE = "Pro_upgrade_date";
    public static final String USED_T2F_SEARCH = "used_t2fsearch";

    // Login Properties
    public static final String VIEW_LINKED_DEVICES = "view_linked_devices";
    public static final String LOGIN_VIEW = "/login/view";
    public static final String LOGIN_LOGIN_CLICKED = "/login/login_clicked";
    /**
     * Nested login paths share the "/login" prefix with APP_LOGIN further down. A
     * startsWith("/login") test matches this one, LOGIN_VIEW, APP_LOGIN and also APP_LOGIN_SUCCESS
     * ("/login_success").
     */
    public static final String LOGIN_FBCHECK_CREATE_ACCOUNT = "/login/facebook_clicked/create";
    public static final String LOGIN_FBCHECK_EMAIL_LOGIN = "/login/facebook_clicked/login_instead";
    /**
     * "Error" here and ERROR ("error") further down differ only in case, so they are two distinct
     * keys. SIGNIN_ERROR just below also contains a space, which the snake_case keys elsewhere do
     * not.
     */
    public static final String LOGIN_PROP_ERROR = "Error";

    public static final String SIGNIN_ERROR = "Signin Error";

    // OKTA
    public static final String OKTA_LOGIN_CLICK = "/okta_ui_clicked";
    /**
     * These Okta paths are single segments, unlike the nested "/login/..." paths. Every OKTA_SSO_
     * value later in the class also starts with "/okta_", so a prefix test on "/okta_" matches
     * both groups together.
     */
    public static final String OKTA_LOGIN_SUCCESS = "/okta_login_success";
    public static final String OKTA_INVALID_EMAIL = "/okta_invalid_email";

    public static final String OKTA_SDK_ERROR = "/okta_sdk_error";
    public static final String PASSWORD_RESET_CLICKED = "/password/reset_clicked";

    public static final String APP_SET_PASSWORD = "/set_password";
    public static final String APP_VIEW_SET_PASSWORD = "/view_set_password";
    public static final String APP_START_LANDING_VIEW = "/landing/view";

    public static final String MANAGE_SUBSCRIPTION_CLICKED = "/manage_subscription_clicked";

    public static final String APP_MAINMENU = "/main_menu";
    public static final String APP_SIGNUP = "/signup";
    public static final String APP_LOGIN = "/login";
    public static final String APP_LOGIN_SUCCESS = "/login_success";
    public static final String APP_LINKED_DEVICES = "/linked_devices";
    public static final String APP_WALKTHROUGH = "/walkthrough";
    public static final String APP_INVITE = "/invite";
    public static final String APP_ACCOUNT = "/account";
    public static final String APP_AUDIO_NOTIFICATIONS = "/audio_and_notifications";
    public static final String AUDIO_WRITER_FAILED = "/audio_writer_cache/failed";
    public static final String APP_CHATMENU = "/chat_menu";
    public static final String CHATLIST_ENTER = "/chat_list";
    public static final String CHAT_LIST_BANNER_CLICK = "/chatlist_banner";
    public static final String FAVORITE = "/favorite";
    public static final String UNFAVORITE = "/unfavorite";
    public static final String FAVORITE_VIEW = "/favorite_view";
    public static final String NOTIFS_PEOPLE = "/notifsetting_friendsjoin";
    public static final String NOTIFS_GROWTH = "/notifsetting_friendsactivities";
    public static final String NOTIFS_INAPP = "/notifsetting_inappbanner";
    public static final String NOTIFSETTING_CHANGETONE = "/notifsetting_changetone";
    public static final String EVENT_SIGNUP_PHONE_NUMBER_PERMISSION =
            "signup_phone_number_signup";
    public static final String EVENT_PROMINENT_DISCLOSURE_SOCIAL_ACCOUNT_PAGE_VIEW =
            "prominent_disclosure_social_account_page_view";
    public static final String EVENT_PROMINENT_DISCLOSURE_SOCIAL_ACCOUNT_PAGE =
            "prominent_disclosure_social_account_page";
    public static final String EVENT_ONBOARD_READ_CONTACTS_DIALOG
            = "onboard_read_contacts_dialog";
    public static final String EVENT_COMPOSE_READ_CONTACTS_DIALOG
            = "compose_read_contacts_dialog";
    public static final String EVENT_ONBOARD_FIND_FRIENDS_DIALOG
            = "onboard_find_friends_dialog";
    public static final String EVENT_ONBOARD_ARE_YOU_SURE_DIALOG
            = "onboard_are_you_sure_dialog";
    public static final String EVENT_CHAT_LIST_READ_PHONE_STATE_DIALOG
            = "chat_list_read_phone_state_dialog";
    public static final String EVENT_CHAT_LIST_PHONE_CALL_DIALOG
            = "chat_list_phone_call_dialog";

    public static final String EVENT_INVITE_MEMBER_READ_CONTACTS_DIALOG
            = "invite_member_read_contacts_dialog";

    public static final String EVENT_CHAT_LIST_BLUETOOTH_CONNECT_DIALOG
            = "chat_list_bluetooth_connect_dialog";

    public static final String EVENT_ONBOARD_AUDIO_DIALOG = "onboard_audio_dialog";

    public static final String EVENT_ONBOARD_NOTIFICATION_POST_DIALOG = "onboard_notification_post_dialog";

    public static final String EVENT_CHAT_LIST_NOTIFICATION_POST_DIALOG = "chat_list_notification_post_dialog";
    /**
     * This EVENT_ value is a slash path, though the EVENT_ dialog values above have no slash. The
     * EVENT_ name prefix does not tell which style a value uses.
     */
    public static final String EVENT_APP_SHORTCUTS = "/app_shortcuts";

    //SAFETY NUMBER EVENTS
    public static final String SUCCESSFUL = "successful";
    public static final String UNSUCCESSFUL = "unsuccessful";
    public static final String SAFETY_NUMBER_SCREEN = "safety_number_screen";
    /**
     * The three page-view values differ only in what comes before "safety_number_page_view":
     * "pc_", "pgc_" or nothing. An endsWith test on that suffix matches all three; use equals to
     * tell them apart.
     */
    public static final String PC_SFTY_NMBR_PG_VW = "pc_safety_number_page_view";
    public static final String SFTY_NMBR_PG_VW = "safety_number_page_view";
    public static final String PGC_SFTY_NMBR_PG_VW = "pgc_safety_number_page_view";

    //COMPOSE SCREEN
    public static final String COMPOSE = "compose";
    public static final String AB_ACCESS = "AB_access";
    public static final String COMPOSE_TOTAL_COUNT = "total_count";
    public static final String COMPOSE_INVITE_COUNT = "invite_count";
    public static final String COMPOSE_LISTED_TOTAL_COUNT = "listed_total_count";
    public static final String COMPOSE_LISTED_INVITE_COUNT = "listed_invite_count";
    public static final String COMPOSE_CHAT_PARTICIPANT_ADDED_SEARCH =
            "contact_added_thru_search";

    /**
     * "/pull_to_refresh" stands alone with no "/chat_list" segment, even though CHATLIST_ENTER is
     * "/chat_list". A prefix test on the chat list path does not catch it.
     */
    public static final String CHATLIST_PULL_TO_REFRESH = "/pull_to_refresh";

    public static final String OK = "ok";
    public static final String COUNT = "count";

    //Onboard screen
    public static final String ONBOARD_SHOW = "Get_Started";
    public static final String ONBOARD_NEXT_CLICK = "Get_Started_Next_Click";

    // Compose or Profile Screen
    public static final String START_CHAT = "/startchat";
    /**
     * Resolves to "/startchat/compose". The next three repeat "/compose" inside their own literals
     * instead of reusing this constant. Editing the segment here would leave them as
     * "/startchat/compose/search", ".../cancel" and ".../create" with the old segment.
     */
    public static final String START_CHAT_COMPOSE = START_CHAT + "/compose";
    public static final String START_CHAT_COMPOSE_SEARCH = START_CHAT + "/compose/search";
    public static final String START_CHAT_COMPOSE_CANCEL = START_CHAT + "/compose/cancel";
    public static final String START_CHAT_COMPOSE_CREATE = START_CHAT + "/compose/create";

    // Talk to Friends Events and Properties
    public static final String TALK_TO_FRIENDS = "/t2f";
    /**
     * Built the same way: "/t2f" + "/search" gives "/t2f/search". USED_T2F_SEARCH near the top
     * ("used_t2fsearch") is a separate literal and does not follow TALK_TO_FRIENDS.
     */
    public static final String TALK_TO_FRIENDS_SEARCH = TALK_TO_FRIENDS + "/search";
    public static final String TALK_TO_FRIENDS_CANCEL = TALK_TO_FRIENDS + "/cancel";
    public static final String TALK_TO_FRIENDS_MESSAGE_SENT = TALK_TO_FRIENDS + "/message_sent";
    public static final String TALK_TO_FRIENDS_INVITE_SENT = TALK_TO_FRIENDS + "/invite_sent";

    // Summarization
    public static final String CHAT_LIST = "chatlist";
    /**
     * The summarize, chat summary, transcribe and translate groups each end their paths in
     * "begun", "buttonpress" and "finished". Chat summary nests one level deeper, so
     * "/summarize/chat/begun" also starts with "/summarize/" and is caught by a prefix test meant
     * for the plain summarize paths.
     */
    public static final String EVENT_SUMMARIZE_REQUEST_SENT = "/summarize/begun";
    public static final String EVENT_SUMMARIZE_BUTTONPRESS = "/summarize/buttonpress";
    public static final String EVENT_SUMMARIZE_FINISHED = "/summarize/finished";
    public static final String EVENT_CHAT_SUMMARY_REQUEST_SENT = "/summarize/chat/begun";
    public static final String EVENT_CHAT_SUMMARY_BUTTONPRESS = "/summarize/chat/buttonpress";
    public static final String EVENT_CHAT_SUMMARY_FINISHED = "/summarize/chat/finished";

    //transcribe
    public static final String TRANSCRIPTION = "transcription";
    public static final String EVENT_TRANSCRIBE_REQUEST_SENT = "/transcribe/begun";
    public static final String EVENT_TRANSCRIBE_BUTTONPRESS = "/transcribe/buttonpress";
    public static final String EVENT_TRANSCRIBE_FINISHED = "/transcribe/finished";

    //summary type
    public static final String SUMMARY_TYPE = "summary_type";

    // Translate
    public static final String EVENT_TRANSLATE_BEGUN =  "/translate/begun";
    public static final String EVENT_TRANSLATE_BUTTONPRESS =  "/translate/buttonpress";
    public static final String EVENT_TRANSLATE_FINISHED =  "/translate/finished";
    // Compose Screen
    public static final String TOGGLE_WALKIE = "/toggle_walkietalkie";
    public static final String HOTLINE = "hotline";
    public static final String WALKIE_TALKIE = "walkietalkie";
    public static final String EXT_NOTIFS = "extnotifs";
    public static final String ENDPOINT = "endpoint";

    // Chat Menu
    public static final String LARGE_CHATS = "largechats";
    public static final String FILE_TYPE = "file_type";
    public static final String AUDIO_DURATION = "audio_duration";
    public static final String THEMES = "themes";
    public static final String UPGRADE_THEME = "/upgrade/theme";
    public static final String SAVE_MSGS = "savemsgs";
    public static final String PRO_SAVE = "/save";
    public static final String VIEW_DEEP_LINK_PROFILE = "/view_deep_link_profile";
    public static final String PROFILE_UNBLOCK = "/profile/unblock";
    public static final String PROFILE_BLOCKED = "/profile/block";
    public static final String RESTORE_NOTIFICATION_SOUND = "/restore_notification_sound";
    public static final String RINGTONE_CREATION_ERROR = "/ringtone/creation/error";
    public static final String VOLUME_DOWN_PTT = "/volume_down_PTT";
    public static final String USER_REMOVED = "/user_removed";
    public static final String NEW_INTERRUPT_USER = "/interrupt_mode/new_user";
    public static final String INTERRUPT_MODE = "/interrupt_mode";
    public static final String RATINGS = "ratings";

    // Action Menu
    public static final String DATA_RETENTION = "dataretention";
    /**
     * Three differently spelled values sit near one another in meaning: this
     * "/toggle_extremenotifs", EXT_NOTIFS "extnotifs" and PPL_XNOTIF_STATE "Used_Xnotif". None can
     * be derived from another by a simple rule.
     */
    public static final String EXTREME_NOTIFICATIONS = "/toggle_extremenotifs";
    public static final String NOTIFS_RUN_IN_BG = "/run_in_bg";


    // Main Menu
    public static final String KYOCERA_PTT_INTENT = "/kyocera_ptt_intent";
    public static final String KYOCERA_PTT_ERROR = "/kyocera_ptt_error";
    public static final String CUSTOM_PTT_ACTION = "/custom_ptt_action";
    public static final String BLT_AUDIO_PLAYBACK_ENABLED = "/blt_audio_playback_enabled";
    public static final String BLT_AUDIO_PLAYBACK_DISABLED = "/blt_audio_playback_disabled";
    public static final String BLT_AUDIO_PLAYBACK_SAVED_ENABLED = "/blt_audio_playback_saved_enabled";
    public static final String BLT_AUDIO_PLAYBACK_SAVED_DISABLED = "/blt_audio_playback_saved_disabled";
    public static final String BLT_AUDIO_RECORD_LATEST = "/blt_audio_record_latest";
    public static final String BLT_AUDIO_RECORD_LEGACY = "/blt_audio_record_legacy";
    public static final String BLT_AUDIO_RECORD_DISABLED = "/blt_audio_record_disabled";
    public static final String BLT_AUDIO_SCO_STOPPED = "/blt_audio_sco_stopped";

    public static final String BLT_AUDIO_SCO_DEVICE_RETRIEVED = "/blt_audio_sco_device_retrieved";
    public static final String BLT_AUDIO_SCO_IS_ON = "/blt_audio_sco_is_on";

    public static final String BLT_AUDIO_SCO_IS_OFF = "/blt_audio_sco_is_off";
    public static final String BLT_AUDIO_SCO_TURNED_ON = "/blt_audio_sco_turned_on";
    public static final String BLT_SCO_CONNECT_RESULT = "/blt_audio_sco_connect_result";

    // App Events
    public static final String START_SESSION_ERROR = "/start_session_eror";

    // Invite
    public static final String INVITE_PREVIEW = "/invite/preview";
    /**
     * SOURCE holds "source", the same text as FACEBOOK_INVITE_SOURCE_PROP and AGE_SOURCE. Because
     * the strings are equal, a put into a map under one of them overwrites an entry made under
     * another, and a reader cannot tell which constant set it.
     */
    public static final String SELF = "self";
    public static final String CONTACTS = "contacts";
    public static final String THREAD_ID = "thread_id";
    public static final String CALLER = "caller";

    public static final String SOURCE = "source";
    public static final String INVITE_GROUP_CHAT = "/invite/group/start";
    /**
     * Equal to UPGRADE_SPLASH_FREE in the AnnualVip group ("/Upgrade_splash_free"), so anything
     * keyed by either constant looks the same. Note the capital U, which most other slash paths
     * here do not use.
     */
    public static final String APP_UPGRADE_SPLASH = "/Upgrade_splash_free";
    public static final String APP_SPLASHPAGE = "/Splash";
    public static final String BAD_START_TIME = "bad_start_time";

    // VIP
    public static final String VPRO_PRE_PURCHASE = "/vpro_upgrade/pre_purchase";
    /**
     * The VPRO paths all sit under "/vpro_upgrade/". A prefix test on that string captures all
     * seven constants in this group and nothing else in the class.
     */
    public static final String VPRO_PURCHASE_CLICKED = "/vpro_upgrade/purchase_clicked";
    public static final String VPRO_UPGRADE_SUCCESS = "/vpro_upgrade/successful";
    public static final String VPRO_UPGRADE_FAILURE = "/vpro_upgrade/failed";
    public static final String VPRO_VALIDATE_SUCCESS = "/vpro_upgrade/validate_successful";
    public static final String VPRO_VALIDATE_FAILURE = "/vpro_upgrade/validate_failed";
    public static final String VPRO_BILLING_API_ERROR = "/vpro_upgrade/billing_api_error";

    // AnnualVip
    public static final String UPGRADE_SPLASH_FREE = "/Upgrade_splash_free";
    /**
     * Differs from the free variant only in the last segment ("_pro" against "_free"). Both start
     * with a capital U, so a lowercase comparison would miss them.
     */
    public static final String UPGRADE_SPLASH_PRO = "/Upgrade_splash_pro";
    /**
     * These reason values are uppercase with underscores, unlike the lowercase keys around them.
     * They must be compared in that exact case.
     */
    public static final String REASON_USER_CANCELLED = "USER_CANCELLED";
    public static final String REASON_UNKNOWN_ERROR = "UNKNOWN_ERROR";
    public static final String SUPPORT = "support";


    public static final String REASON_ITEM_OR_SUBS_UNAVAILABLE = "ITEM_OR_SUBS_UNAVAILABLE";
    public static final String REASON_ITEM_ALREADY_OWNED = "ITEM_ALREADY_OWNED";
    public static final String REASON_SOME_OTHER_SHIT = "SOME_OTHER_SHIT";

    // Revox
    public static final String REVOX = "/revox";
    public static final String REVOX_FAILED = "/revox/failed";
    public static final String SEND_GIPHY_WIDGET = "/send_widget_giphy";
    public static final String ADD_WIDGET = "/add_widget";
    public static final String DISABLED_WIDGET = "/disabled_widget";
    public static final String CODE = "code";
    public static final String ERROR = "error";
    public static final String ERROR_CODE = "error_code";

    // Message Sent Properties
    public static final String MESSAGE_TYPE = "message_type";

    public static final String LIMIT_REACHED = "limit_reached";
    public static final String MESSAGE = "message";
    public static final String REPLY = "reply";
    public static final String RECALL = "recall";
    public static final String PROFILE = "profile";
    public static final String BROADCAST = "broadcast";


    //Sign up properties
    public static final String SIGNUP_CLICKED = "/signup/signup_clicked";
    /**
     * Signup and landing paths form two families, "/signup/..." and "/landing/...". APP_SIGNUP
     * ("/signup") is a prefix of the first family, so startsWith("/signup") matches it too.
     */
    public static final String SIGNUP_ERROR = "/signup/error";
    public static final String LANDING_SIGNUP_CLICKED = "/landing/signup_clicked";
    public static final String LANDING_FORGOT_PASSWORD_CLICKED =
            "/landing/forgot_password_clicked";
    public static final String LANDING_SSO_LOGIN_CLICKED = "/landing/sso_login_clicked";
    public static final String LANDING_OTHER_LOGIN_CLICKED = "/landing/other_login_clicked";

    // Main Activity - Deep Links
    public static final String DEEPLINK = "deeplink";
    public static final String BROADCAST_CHATS = "/broadcast_chat";
    public static final String MESSAGE_SENT = "/message_sent";
    public static final String MESSAGE_NOTIFIED = "/message_notified";
    public static final String INVITE_CANCEL = "/invite/cancel";
    public static final String INVITE_SENT = "/invite/sent";
    public static final String INVITE_DESELECT_ALL = "/invite/deselect_all";
    public static final String INVITE_SELECT_ALL = "/invite/select_all";
    public static final String INVITE_SEARCH = "/invite/search";
    public static final String INVITE_SELECT = "/invite/select";
    public static final String START_INVITE_CTA = "/invite/start";
    public static final String MATCHED_CONTACTS = "/matched_contacts";
    public static final String MATCHED_CONTACTS_CANCEL = "/matched_contacts/cancel";
    public static final String MATCHED_CONTACTS_INVITES_SENT = "/matched_contacts/invite_sent";
    // Facebook Invite
    public static final String FACEBOOK_INVITE = "/facebook_invite";
    public static final String FACEBOOK_INVITE_SOURCE_PROP = "source";
    // app event
    public static final String APP_START_WHATS_NEW = "/whats_new/view";
    public static final String APP_FIRSTTIME_CHATLIST = "/chat_list/view/first";
    /**
     * The int values here and below are 4, 8, 16, 32 and 64, each a single distinct bit, so
     * several can be combined in one int and tested apart. Example: 4 | 16 = 20; 20 & 16 = 16
     * (set) and 20 & 8 = 0 (clear). No int constant in this class uses bit value 1 or 2.
     */
    public static final int APP_FIRSTTIME_CHATLIST_FLAG = 4;
    public static final String APP_FIRSTTIME_TEAMVOXER = "/teamvoxerchat/view/first";
    public static final int APP_FIRSTTIME_TEAMVOXER_FLAG = 8;
    public static final String APP_FIRSTTIME_HOTLINE = "/hotlinechat/view/first";
    public static final String APP_FIRSTTIME_GROUPCHAT = "/groupchat/view/first";
    /**
     * Declared out of step with its path, since the hotline flag follows the group chat path. The
     * values still do not overlap: 16 and 32 share no bits, so 16 | 32 = 48 keeps both.
     */
    public static final int APP_FIRSTTIME_HOTLINE_FLAG = 16;
    public static final int APP_FIRSTTIME_GROUPCHAT_FLAG = 32;
    public static final int APP_FIRSTTIME_TEAMVOXER_MSG_FLAG = 64;


    // Chat Menu Analytics
    public static final String MESSAGE_RECALL_CONFIRM = "/message_recall_confirm";
    public static final String MESSAGE_RECALL_TAP = "/message_recall_tap";
    public static final String MESSAGE_ID = "message_id";
    public static final String SHARE_PROFILE = "/share_profile";

    //permission properties
    public static final String MAIN_ACTIVITY = "main_activity";
    public static final String CONTENT_TYPE = "content_type";
    public static final String SHARE = "/share";
    public static final String TYPE = "type";
    public static final String STATE = "state";
    public static final String DELETE_ACCOUNT_REQUEST = "/delete_account_request";
    public static final String DELETE_ACCOUNT_CANCEL = "/delete_account_request/cancel";
    public static final String DELETE_ACCOUNT_APPROVE = "/delete_account_request/approve";

    public static final String LOGOUT_CANCEL = "/logout_request/cancel";
    public static final String LOGOUT_APPROVE = "/logout_request/approve";
    public static final String LOGOUT_REQUEST = "/logout_request";

    // Main Activity Tracking Fields
    public static final String AUDIO_MICROPHONE_MUTE = "/audio/microphone_mute";

    // Main Activity Events
    public static final String NOTIF_TAP = "/inappnotification/tap";
    public static final String MEDIA_PLAYBACK_EVENT = "/play";
    public static final String PLAY_AUDIO = "/audio_message/play";
    /**
     * "success" is also the value of AGE_UPLOAD_SUCCESS further down, so both constants give the
     * same key.
     */
    public static final String SUCCESS = "success";

    public static final String RESULT = "result";
    public static final String RESPONSE = "response";
    public static final String REASON = "reason";
    public static final String AUDIO_RECORD_INIT_FAILED = "/error/audio_record_init_failed";

    //Google Play Track Events
    public static final String SKU = "sku";
    /**
     * A camelCase value, "userId". A lookup for "userid" or "user_id" would not match it.
     */
    public static final String USERID = "userId";

    // Websocket
    public static final String JOIN_LANVODEX_RTT = "join_lanvodex_rtt";

    /**
     * These values use capitalized words joined by underscores, and the names do not always match
     * the text. RECORD_AUDIO_PERM holds "Audio_Perm", and further down READ_CONTACTS_PERM holds
     * "Contacts_Perm".
     */
    public static final String LOCATION_PERM = "Location_Perm";
    public static final String PHONE_CALL = "Phone_Call";
    public static final String BLUETOOTH_CONNECT = "Bluetooth_Connect";
    public static final String READ_PHONE_STATE = "Read_Phone_State";
    public static final String WRITE_STORAGE_PERM = "Write_Storage_Perm";
    public static final String READ_STORAGE_PERM = "Read_Storage_Perm";
    public static final String RECORD_AUDIO_PERM = "Audio_Perm";
    public static final String NOTIF_MESSAGE_RECEIVED_WHILE_SYNC = "notification_message_while_in_sync";
    public static final String NOTIF_MESSAGE_SHOWN_NOT_IN_DB = "notification_message_not_in_db";
    public static final String NOTIF_MESSAGE_SHOWN_NOT_IN_UI = "notification_message_not_in_ui";
    public static final String APP_WAS_SYNCING = "application_was_syncing";

    public static final String BLUETOOTH_SCAN = "Bluetooth_Scan";
    public static final String READ_CONTACTS_PERM = "Contacts_Perm";
    public static final String POST_NOTIFICATIONS = "Post_Notifications";

    // Missing message tracking
    public static final String NOTIF_MESSAGE_STATUS = "/notification/message_status";

    // SMS_TO_LANVODEX Tracking Constants
    public static final String SEND_SMS_PERM = "Send_SMS_Perm";
    /**
     * "sms_delivered" is a prefix of the next two values, so startsWith("sms_delivered") cannot
     * single it out; compare with equals.
     */
    public static final String DELIVERED_SMS = "sms_delivered";
    public static final String DELIVERED_SMS_FAILURE = "sms_delivered_failure";
    public static final String DELIVERED_SMS_FAILURE_CODE = "sms_delivered_failure_code";
    public static final String SENT_SMS = "sms_sent";
    public static final String SENT_SMS_FAILURE = "sms_sent_failure";

    // FCM Error Tracking
    public static final String FCM_REGISTER = "/gcm_register";
    public static final String FCM_ERROR = "fcm_error";
    /**
     * Declared as Object while its companion FCM_ERROR_REASON_DATA_INCOMPLETE is a String. Being
     * non-String typed, it is not a compile-time constant: it cannot be a switch case label, and
     * it cannot go where a String parameter is required without a cast. Reading it also
     * initializes this class, which creates the executor.
     */
    public static final Object FCM_ERROR_REASON_NO_DATA = "no_data";

    public static final String FCM_ERROR_REASON_DATA_INCOMPLETE = "data_incomplete";

    public static final String FULL_MESSAGE_CONTROL = "full_message_control";
    public static final String ADMIN_CONTROL = "/admin_control";
    public static final String VIDEO_PLAYBACK_MODE = "mode";
    public static final String VIDEO_PLAYBACK_MODE_FULLSCREEN = "fullscreen";

    public static final String MEDIA_TYPE = "media_type";
    public static final String MEDIA_TYPE_VIDEO = "video";
    public static final String SUB_MEDIA_TYPE = "sub_media_type";


    /**
     * The worker property keys are snake_case, while the two worker event values below are slash
     * paths sharing the "/worker_" prefix.
     */
    public static final String PARAM_WORKER = "worker";
    public static final String PARAM_RUN_ATTEMPT = "run_attempt";
    public static final String PARAM_STANDBY_BUCKET = "standby_bucket";
    public static final String PARAM_PENDING_UNSENT = "pending_unsent";
    public static final String PARAM_PENDING_RES_AUDIO = "pending_resumable_audio";
    public static final String PARAM_NET_TRANSPORT = "net_transport";
    public static final String PARAM_NET_BW_BUCKET = "net_bw_bucket";
    public static final String PARAM_CHARGING = "charging";
    public static final String PARAM_STOP_REASON = "stop_reason";
    public static final String EVENT_WORKER_RUN = "/worker_run";
    public static final String EVENT_WORKER_STOPPED = "/worker_stopped";
    public static final String LIKED = "liked";

    public static final String PARAM_PENDING_MEDIA = "pending_media";
    /**
     * "duration" is also held by NUX_CALL_DURATION, so the two keys collide in any map of
     * properties.
     */
    public static final String MEDIA_DURATION = "duration";
    public static final String PARAM_FRAME_TYPE = "frame_type";

    //Unknown and null properties
    public static final String UNKNOWN = "unknown";
    public static final String EVENT_CROSSED_CODEC_FRAME = "/crossed_codec_frame";

    public static final String PARAM_SCO_RESULT = "sco_result";

    public static final String SELECTED_OPTION = "selected_option";
    /**
     * These values start with a dollar sign. Inside a Java string literal "$" is an ordinary
     * character, so the text is exactly "$last_seen" and so on, with no escaping or interpolation.
     */
    public static final String SUP_LAST_SEEN = "$last_seen";
    public static final String SUP_CREATE_ALIAS = "$create_alias";
    public static final String SUP_BORN = "$born";
    public static final String SUP_EMAIL = "$email";
    public static final String SUP_HAS_RECALLED = "hasRecalled";
    public static final String SUP_RV_USER_EMAIL = "user_email";
    public static final String SUP_APP_FOREGROUND = "/app/foreground";

    public static final String ANDROID_BETA = "/android_beta_review";

    public static final String PARTICIPANT_COUNT = "participant_count";
    public static final String DCM_INVALID = "dcm_invalid";

    public static final String SAFETY_NUMBER_INVALID = "safety_number_invalid";

    // Private Chat
    public static final String PC_DECRYPT_FAIL_REASON = "pc_decrypt_fail_reason";
    /**
     * The text reads "private_chat_prekey_request", with "prekey" where the name says KEY.
     * Searches on the string must use the value as written.
     */
    public static final String PRIVCHAT_SESSION_SETUP_FAIL = "private_chat_session_setup_fail";
    public static final String PRIVATE_CHAT_KEY_REQUEST = "private_chat_prekey_request";
    public static final String PRIVATE_GROUP_CHAT = "private_group_chat";
    public static final String PRIVATE = "private";
    public static final String PRIVATE_CHATS_DEVICE_LIMIT_REACHED =
            "private_chats_device_limit_reached";
    public static final String PRIVATE_CHAT_FORCE_REACTIVATE = "private_chat_force_reactivate";
    public static final String PRIVATE_CHAT_MSG_DECRYPT_FAILED =
            "private_chat_msg_decrypt_fail";

    // Private Group Chat
    public static final String PGC_DECRYPT_FAIL_REASON = "pgc_decrypt_fail_reason";
    public static final String PGC_START = "pgc_start_thread";
    public static final String PGC_START_FAIL = "pgc_start_fail";
    public static final String PGC_ADD_PARTICIPANT = "pgc_add_participant";
    /**
     * The value shortens to "pgc_add_part_fail", so it does not start with PGC_ADD_PARTICIPANT's
     * "pgc_add_participant". The remove pair below follows the same pattern.
     */
    public static final String PGC_ADD_PARTICIPANT_NW_FAIL = "pgc_add_part_fail";
    public static final String PGC_REMOVE_PARTICIPANT = "pgc_remove_participant";
    public static final String PGC_REMOVE_PARTICIPANT_NW_FAIL = "pgc_remove_part_fail";
    public static final String PGC_RENAME_CHAT = "pgc_rename_chat";
    public static final String PGC_LEAVE_CHAT = "pgc_leave_chat";
    public static final String ATTACH_COUNT = "attach_count";
    public static final String ATTACH_SRC = "attach_src";

    public static final String EXPIRED = "expired";

    public static final String SUB_STATUS = "sub_status";

    //Compose Screen
    public static final String MATCHED_CONTACTS_PAGE = "matched_contacts_page";
    /**
     * Built during class initialization. That happens on the first call to executeMpEvents, or the
     * first read of a static that is not a compile-time constant, and not when a caller reads one
     * of the constant strings. Its one worker is a non-daemon thread from the default factory,
     * started when the first task is submitted. All submitted work shares that thread.
     */
    private static final ScheduledExecutorService bgMPExecutor = Executors.newSingleThreadScheduledExecutor();

    // Image Full Screen Analytics
    public static final String IMAGE_FULL_SCREEN = "image_full_screen";

    // Global Mention Analytics
    public static final String MENTIONS = "mentions";

    public static final String COMPLETED_BY_BACKEND = "completed_by_backend";
    public static final String PREVIOUSLY_COMPLETED = "previously_completed";
    public static final String IN_PROGRESS = "in_progress";
    /**
     * Both account-add values share "/acc/add/chat_list/auth_req/" and differ only in the final
     * "success" or "failed".
     */
    public static final String ADD_ACC_CHATLIST_AUTH_SUCCESS = "/acc/add/chat_list/auth_req/success";
    public static final String ADD_ACC_CHATLIST_AUTH_FAILURE = "/acc/add/chat_list/auth_req/failed";
    public static final String NUX_CALL_DURATION = "duration";

    public static final String NUX = "nux";
    public static final String NUX2 = "nux2";
    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String IS_EMOJI_SENT = "is_emoji_present";

    // User type
    public static String userTypeKey = "user_type";

    public static final String SUP_PROP_LANVODEX_CLIENT = "lanvodex_client";
    public static final String SUP_PROP_LANVODEX_VERSION = "lanvodex_version";
    public static final String SUP_PROP_NETTYPE = "network_type";
    /**
     * Uppercase values, unlike the snake_case key SUP_PROP_NETTYPE ("network_type") beside them.
     * Compare them in that exact case.
     */
    public static final String SUP_PROP_NETTYPE_UNKNOWN = "UNKNOWN";
    public static final String SUP_PROP_NETTYPE_GSM = "GSM";
    public static final String SUP_PROP_NETTYPE_CDMA = "CDMA";
    public static final String SUP_PROP_COUNTRY = "country";
    public static final String SUP_PROP_DISTINCT_ID = "distinct_id";
    public static final String SUP_PROP_LOGIN_TYPE = "login_type";
    public static final String SUP_PROP_OS_VERSION = "os_version";
    public static final String FEAT_ADMIN_CONTROL = "adminctrl";
    public static final String ZAPIER = "zapier";

    public static final String FEATURE = "feature";
    /**
     * SETTINGS holds "settings", the same string as AGE_FEATURE_SETTINGS further down, so equality
     * checks cannot tell them apart.
     */
    public static final String SETTINGS = "settings";

    // SUP plan type properties
    public static final String PLAN_TYPE = "plan_type";
    public static final String PLAN_TYPE_PROP_ANNUAL = "annual";
    public static final String PLAN_TYPE_PROP_MONTHLY = "monthly";
    public static final String SUP_PROP_HAS_INVITED = "has_invited";
    /**
     * Same text, "user_type", as the static field userTypeKey above it. That field is not final,
     * so it can be reassigned at runtime and is read afresh on each access. This constant is fixed
     * and copied into callers at compile time.
     */
    public static final String SUP_PROP_USER_TYPE = "user_type";

    // Recaptcha events
    public static final String RECAPTCHA_FAILURE_REASON = "recaptcha_failure_reason";
    public static final String RECAPTCHA_INIT_FAILED = "/recaptcha_api_failed";
    public static final String RECAPTCHA_EXECUTION_FAILED = "/recaptcha_execution_failed";

    // Linked Devices
    public static final String LINKED_DEVICES_UNLINK_FAIL = "linked_devices_unlink_fail";
    public static final String LINKED_DEVICES_LOGOUT = "linked_devices_logout";

    // Phone book uploader events
    public static final String PHONE_BOOK_LIMIT_REACHED = "phone_book_uploader_limit_reached";

    // Error Code
    public static final String ERROR_COUNT = "error_count";
    public static final String TIME_ELAPSED = "time_elapsed";

    //Phone book uploader
    public static final String PHONE_BOOK_JOB_STATUS = "phone_book_uploader_job_status";
    /**
     * "/address_book_failure" is a prefix of the four more specific failure values below, so
     * startsWith("/address_book_failure") matches all five. Use equals to pick out this generic
     * one.
     */
    public static final String AB_UPLOAD_FAILURE = "/address_book_failure";
    public static final String AB_UPLOAD_FAILURE_DB_EXCEPTION = "/address_book_failure_db";
    public static final String AB_UPLOAD_FAILURE_NULL_CURSOR = "/address_book_failure_null_cursor";
    public static final String AB_UPLOAD_FAILURE_NO_CONTACTS = "/address_book_failure_no_contacts";
    public static final String AB_UPLOAD_FAILURE_SERVER = "/address_book_failure_server_upload_failed";
    public static final String AB_UPLOAD_SUCCESS = "/address_book_success";
    public static final String RETRY_COUNT = "retry_count";
    /**
     * Adds a fourth step, "pageload", alongside the begun, buttonpress and finished endings, all
     * under "/search/".
     */
    public static final String EVENT_BULK_SEARCH_PAGELOAD = "/search/pageload";
    public static final String EVENT_BULK_SEARCH_BUTTONPRESS = "/search/buttonpress";
    public static final String EVENT_BULK_SEARCH_BEGUN = "/search/begun";
    public static final String EVENT_BULK_SEARCH_FINISHED = "/search/finished";

    public static final String PARAM_MANAGER_TYPE = "manager_type";

    public static final String FROM = "from";
    public static final String JOIN_LANVODEX_SESSION_REUSE = "join_lanvodex_session_reuse";
    public static final String JOIN_LANVODEX_RETRY_ATTEMPT = "join_retry_attempt";


    // Device details
    public static final String PARAM_HW_VENDOR = "hw_vendor";
    public static final String PARAM_API_LEVEL = "api_level";

    // Push event params
    public static final String PARAM_LATENCY_MS = "latency_ms";
    public static final String PARAM_PENDING_AT_START = "pending_at_start";

    public static final String PROP_FAVORITE = "favorite";
    public static final String PROP_MORE_MESSAGES = "more_messages";
    public static final String PROP_CHOICE = "choice";
    public static final String PROP_MSG_ORIGINATOR = "message_originator";

    // ChatMenu
    public static final String NOTIFICATION_CHANGE_FROM_CHAT_MENU =
            "/chat_menu/notification_change";

    // NUX configs
    public static final String NUX_CONFIGS = "/nux_configs";
    /**
     * "/nux_configs" is a prefix of this value, so a prefix test for the success path also matches
     * the failure path.
     */
    public static final String NUX_CONFIGS_FAILURE = "/nux_configs/failure";

    // Okta events
    public static final String OKTA_SSO_GET_CONFIG_FAIL = "/okta_sso_get_config_failed";
    public static final String OKTA_SSO_GET_CONFIG_SUCCESS = "/okta_sso_get_config_success";
    public static final String OKTA_SSO_EMAIL_DIALOG_SUBMIT = "/okta_sso_email_dialog_submit";
    public static final String OKTA_SSO_EMAIL_DIALOG_CANCEL = "/okta_sso_email_dialog_cancel";
    public static final String OKTA_SSO_TOKEN_REFRESH_FAIL = "/okta_token_refresh_fail";
    public static final String OKTA_SSO_LOGOUT_CLICK = "/okta_logout_click";
    public static final String OKTA_SSO_DELETE_CLICK = "/okta_delete_click";
    public static final String OKTA_SSO_LOGOUT_JOIN_LANVODEX_FAILURE =
            "/okta_logout_join_lanvodex_fail";
    public static final String OKTA_SSO_LOGOUT_UPDATES = "/okta_logout_updates";
    public static final String OKTA_SSO_LOGOUT_CORRUPT_DB = "/okta_logout_corrupt_db";
    public static final String OKTA_SSO_TOKEN_REFRESH_SUCCESS = "/okta_token_refresh_success";

    // Age Signals / gate telemetry
    public static final String AGE_SIGNALS_CHECK_STARTED = "age_signals_check_started";
    public static final String AGE_SIGNALS_CHECK_COMPLETED = "age_signals_check_completed";
    public static final String AGE_SIGNALS_RETRY = "age_signals_retry";
    public static final String AGE_SIGNALS_STATUS_CHANGED = "age_signals_status_changed";
    public static final String AGE_SIGNALS_BACKEND_UPLOAD = "age_signals_backend_upload";
    /**
     * The age signal values have no leading slash, unlike slash paths elsewhere such as
     * "/worker_run". A filter built on the leading slash would skip this whole group.
     */
    public static final String AGE_SIGNALS_FAIL_OPEN = "age_signals_fail_open";
    /** Age Signals API call failed. */
    public static final String AGE_SIGNALS_ERROR = "age_signals_error";

    public static final String AGE_NOTICE = "notice";
    public static final String AGE_NOTICE_ACTION = "age_notice_action";
    public static final String AGE_RESTRICTION_DIALOG_SHOWN = "age_restriction_dialog_shown";
    public static final String AGE_RESTRICTION_LEARN_MORE_TAPPED = "age_restriction_learn_more_tapped";
    public static final String AGE_RESTRICTION_ENFORCED = "age_restriction_enforced";

    public static final String AGE_GATE_NOTICE_SHOWN = "age_gate_notice_shown";
    public static final String AGE_GATE_OVERRIDE_APPLIED = "age_gate_override_applied";

    // Age Signals / gate properties
    public static final String AGE_IN_JURISDICTION = "in_jurisdiction";
    public static final String AGE_GATE_MODE = "gate_mode";
    public static final String AGE_GATE_DECISION = "gate_decision";
    public static final String AGE_FROM_STATUS = "from_status";
    public static final String AGE_TO_STATUS = "to_status";
    public static final String AGE_FROM_CACHE = "from_cache";
    public static final String AGE_SOURCE = "source";
    public static final String AGE_ATTEMPTS = "attempts";
    /**
     * Same string as PARAM_LATENCY_MS, "latency_ms". A value put into a map under one can be read
     * back under the other.
     */
    public static final String AGE_LATENCY_MS = "latency_ms";
    public static final String AGE_RETRYABLE = "retryable";
    public static final String AGE_HTTP_CODE = "http_code";
    public static final String AGE_SIGNALS_STATUS = "age_signals_status";
    public static final String AGE_RANGE_SOURCE = "age_range_source";
    public static final String AGE_BUCKET = "age_bucket";
    public static final String AGE_ATTEMPT = "attempt";
    public static final String AGE_BACKOFF_MS = "backoff_ms";
    public static final String AGE_SIGNIFICANT_CHANGE = "significant_change_status";
    public static final String AGE_ACTION = "action";
    public static final String AGE_UPLOAD_SUCCESS = "success";

    public static final String AGE_STATUS = "age_status";
    public static final String AGE_PLAN = "plan";
    public static final String AGE_CHECK_ID = "check_id";
    public static final String AGE_STEP = "step";

    // Gated-feature values
    public static final String AGE_FEATURE_PURCHASE = "purchase";
    /**
     * Prefixing a feature value with "age_blocked_" does not always give the matching blocked
     * value below. "age_blocked_" + "settings" is "age_blocked_settings", but AGE_BLOCKED_SETTING
     * is "age_blocked_setting". Purchase, show_my_contacts and privacy_mode do line up, but code
     * relating the two sets must map settings explicitly rather than by concatenation.
     */
    public static final String AGE_FEATURE_SETTINGS = "settings";
    public static final String AGE_FEATURE_SHOW_MY_CONTACTS = "show_my_contacts";
    public static final String AGE_FEATURE_PRIVACY_MODE = "privacy_mode";
    // Age notice action values
    public static final String AGE_NOTICE_ACTION_VERIFY = "verify";
    /**
     * "ok" is the same text as the earlier OK constant, so the two are interchangeable as strings.
     */
    public static final String AGE_NOTICE_ACTION_OK = "ok";
    public static final String AGE_NOTICE_ACTION_CONTACT_SUPPORT = "contact_support";
    public static final String AGE_NOTICE_ACTION_PLAY_STORE_LINK = "play_store_link";
    // Age-blocked features
    public static final String AGE_BLOCKED_PURCHASE = "age_blocked_purchase";
    public static final String AGE_BLOCKED_SETTING = "age_blocked_setting";
    public static final String AGE_BLOCKED_SHOW_MY_CONTACTS = "age_blocked_show_my_contacts";
    public static final String AGE_BLOCKED_PRIVACY_MODE = "age_blocked_privacy_mode";

    public static final String AGE_SUPERVISED_APPROVAL_PENDING = "age_supervised_approval_pending";

    public static final String AGE_SUPERVISED_APPROVAL_DENIED = "age_supervised_approval_denied";

    public static final String AGE_GATE_OVERRIDE = "override";

    // Runs analytics work on the single background executor.
    public static void executeMpEvents(Runnable runnable) {
        // The scheduled executor treats execute as a schedule with zero delay, so the caller
        // returns at once and tasks run one after another in submission order. A slow task delays
        // every later one. A null runnable makes execute throw NullPointerException on the
        // caller's thread. An exception thrown inside the runnable is captured in a future that
        // execute discards, so it is not reported anywhere, and the worker thread stays alive for
        // the next task.
        bgMPExecutor.execute(runnable);
    }

    /**
     * Each constant carries a label that differs from its Java name only in the first letter:
     * business.name() is "business", while business.getUserType() is "Business". UserType.valueOf
     * matches on name(), so valueOf("Business") throws IllegalArgumentException. Turning a label
     * back into a constant needs a loop over values() comparing getUserType().
     */
    public enum UserType {
        business("Business"),
        pro("Pro"),
        free("Free");

        /**
         * Set only by the constructor, so each constant keeps the label it was declared with. The
         * field is not final, so the compiler would not stop a later assignment.
         */
        private String mUserType;

        /**
         * Enum constructors run once per constant when the enum initializes, in declaration order:
         * business, pro, free.
         */
        UserType(String mUserType) {
            this.mUserType = mUserType;
        }

        /**
         * Returns the stored label, not the constant name; for pro that is "Pro".
         */
        public String getUserType() {
            return mUserType;
        }
    }
}
