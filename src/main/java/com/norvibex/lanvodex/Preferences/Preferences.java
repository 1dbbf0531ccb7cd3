/*
 * Holds the key strings, default values and grouping data for the app's preferences, plus the
 * theme and mic-routing enums. Most fields are constants fixed when the class loads;
 * DEFAULT_MIC_CONTROL_OPTION and DEFAULT_AUTOMATIC_PLAYBACK_ROUTING are computed at that moment
 * from BuildConfigUtil.Companion.isSOrGreater(), and DEFAULT_THEME from the THEMES enum.
 * init(Context) fills the shared static collections: it reads DEFAULT_HOSTNAME from resources,
 * files settings keys under a category and subcategory, records each listed default as a string in
 * defaultMap, and lists key names in preserveBetweenLogoutLogin. Until init runs, those maps and
 * the list are empty and DEFAULT_HOSTNAME is null, so init has to run before any code reads them.
 */
package com.norvibex.lanvodex.Preferences;

import android.content.Context;

import androidx.annotation.StyleRes;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * User preference settings
 * 
 * In some cases, the default will be true.  IS for cases which are only used post NUX need a default of false
 * 
 */
public class Preferences
{

    /**
     * Not final and has no initializer, so it stays null until init assigns the default_host
     * resource string. defaultMap receives a copy of the value during init, so assigning this
     * field again afterwards leaves the map entry unchanged.
     */
    public static String DEFAULT_HOSTNAME;
    /**
     * Kept as a String because defaultMap holds only strings. It is put there unchanged under
     * LANVODEX_HOST_PORT.
     */
    public static final String   DEFAULT_LANVODEX_HOST_PORT                                      = "80";

    /**
     * The encoder, noise reduction and AGC defaults here get no defaultMap entry in init, so a
     * defaultMap lookup of their keys returns null.
     */
    public static final int      DEFAULT_ENCODER_BITRATE_SETTING                              = 2;
    public static final int      DEFAULT_NOISE_REDUCTION_SETTING                              = 3;
    /**
     * Unlike its neighbours this default is not final, as are the next two and DEFAULT_DNS_LOOKUP,
     * so any code can reassign it and every later read sees the new value.
     */
    public static int            DEFAULT_AGC_SETTING                                          = 2;
    public static int            DEFAULT_AGC_COMPRESSION_GAIN_SETTING                         = 45;
    public static boolean        DEFAULT_AUDIO_RECORD_PROCESSING                              = true;
    public static final boolean  DEFAULT_AUTOMATIC_GAIN_CONTROL                               = false;
    public static final int      DEFAULT_CUSTOM_GAIN_CONTROL                                  = 0;
    /**
     * Compile-time constant 8, kept next to DEFAULT_CUSTOM_GAIN_CONTROL; neither value is placed
     * in defaultMap.
     */
    public static final int      CUSTOM_GAIN_MAX                                              = 8;
    public static final boolean  DEFAULT_NOISE_SUPPRESSION                                    = false;
    public static final boolean  DEFAULT_AGC_LIMITER_GAIN_SETTING                             = true;
    public static final boolean  DEFAULT_HIGH_PASS_FILTER_SETTING                             = true;
    public static final boolean  DEFAULT_FORCE_VOICE_STREAM                                   = false;
    public static final boolean  DEFAULT_PREFETCH_ENABLED                                     = true;
    public static final boolean  DEFAULT_CONNECTION_KEEPALIVE_ENABLED                         = true;
    /**
     * Already a string, so init stores it in defaultMap under AUDIO_OUTPUT_ROUTE unchanged rather
     * than through String.valueOf.
     */
    public static final String   DEFAULT_AUDIO_OUTPUT_ROUTE                                   = "speaker";
    public static final boolean  DEFAULT_TEXT_TO_SPEECH                                       = false;
    /**
     * Stored in defaultMap as "true" under AUTO_SWITCH_TO_EARPIECE.
     */
    public static final boolean  DEFAULT_AUTO_SWITCH_TO_EARPIECE                              = true;
    public static final boolean  DEFAULT_SEND_AUDIO_USING_BLUETOOTH_DEVICE                    = false;
    // Android S and later default to disabled mic routing, older versions to the legacy routing
    public static final int      DEFAULT_MIC_CONTROL_OPTION                                   = (BuildConfigUtil.Companion
            .isSOrGreater()) ? MIC_ROUTING_OPTIONS.DISABLED.ordinal() : MIC_ROUTING_OPTIONS.LEGACY
            .ordinal();
    public static final boolean  DEFAULT_DISABLE_AUDIO_MIC_ROUTING_AFTER_UPGRADE              = true;
    public static final boolean  DEFAULT_AUTO_PLAY_REVIEW                                     = true;
    /**
     * The inverse of the same isSOrGreater() check that picks DEFAULT_MIC_CONTROL_OPTION,
     * evaluated once at class load, so it is true exactly where that default is the LEGACY ordinal
     * and false where it is DISABLED.
     */
    public static final boolean  DEFAULT_AUTOMATIC_PLAYBACK_ROUTING                           =
            !BuildConfigUtil.Companion
                    .isSOrGreater();

    /**
     * Becomes "true" in defaultMap under REFRESH_SESSION_ON_PROCESS_LOAD.
     */
    public static final boolean  DEFAULT_REFRESH_SESSION_ON_PROCESS_LOAD                      = true;
    /**
     * Not final, so its value can change at run time; it gets no defaultMap entry.
     */
    public static boolean        DEFAULT_DNS_LOOKUP                                           = true;
    public static final boolean  DEFAULT_RECORDING_CHIRP                                      = true;
    public static final boolean  DEFAULT_VOLUME_DOWN_PUSH_TO_TALK                             = false;
    /**
     * These account and login defaults are empty strings, apart from DEFAULT_USER_EMAIL; none of
     * them is placed in defaultMap by init.
     */
    public static final String   DEFAULT_USER_PASSWORD                                        = "";
    public static final String   DEFAULT_USERNAME                                             = "";
    public static final String   DEFAULT_NORVIBEX_USER_ID                                     = "";
    /**
     * The only string default here that is null rather than empty, so code using it must handle
     * null. Passed to String.valueOf it would become the four-character text "null", not "".
     */
    public static final String   DEFAULT_USER_EMAIL                                           = null;
    public static final String   DEFAULT_LAST_LOGIN_HOST_NAME                                 = "";
    public static final String   DEFAULT_LAST_SECURE_LOGIN_IP                                 = "";
    public static final String   DEFAULT_FACEBOOK_TOKEN                                       = "";
    public static final String   DEFAULT_SSO_OUATH_TOKEN                                      = "";
    public static final String   DEFAULT_SSO_QUERY_STRING                                     =
            "";
    public static final String   DEFAULT_LOGIN_ID                                             = "";
    /**
     * Becomes "true" in defaultMap, and LOCATION_SERVICES_ENABLED is also in
     * preserveBetweenLogoutLogin.
     */
    public static final boolean  DEFAULT_LOCATION_SERVICES_ENABLED                            = true;
    public static final boolean  DEFAULT_LOCATION_PERMISSION_DENIED                           =
            false;
    public static final boolean  DEFAULT_CONTACT_SYNC_ENABLED                                 =
            false;
    public static final boolean  DEFAULT_PREFETCH_WIFI_ONLY                                   = false;
    public static final boolean  DEFAULT_SHOW_MY_CONTACTS_ENABLED                             = true;
    public static final boolean  DEFAULT_PRIVACY_MODE_ENABLED                                 =
            false;
    public static final String   DEFAULT_LAST_DB_HASH                                         = "";
    public static final String   DEFAULT_USER_MESSAGE_HASH                                    = "A5A5A5A5";
    /**
     * Already text, so init stores it unchanged under NOTIFICATION_LED_COLOR.
     */
    public static final String   DEFAULT_LED_COLOUR                                           = "FFAA00";
    /**
     * Each notification default below becomes "true" or "false" in defaultMap, except
     * DEFAULT_ENABLE_INTERRUPT_MODE and DEFAULT_NOTIFICATION_RUN_IN_BG, which get no entry there.
     */
    public static final boolean  DEFAULT_NOTIFICATION_ENABLED                                 =
            true;
    public static final boolean  DEFAULT_SILNOTIFICATION_ENABLED                              =
            false;
    public static final boolean  DEFAULT_MENNOTIFICATION_ENABLED                              =
            false;
    public static final boolean  DEFAULT_SYSNOTIF_PPL_ENABLED                                 =
            true;
    public static final boolean  DEFAULT_SYSNOTIF_GROWTH_ENABLED                              =
            true;
    public static final boolean  DEFAULT_NOTIFICATION_VIBRATE                                 =
            true;
    public static final boolean  DEFAULT_ENABLE_INTERRUPT_MODE                                =
            true;
    public static final boolean  DEFAULT_NOTIFICATION_INAPP                                   =
            true;
    public static final boolean  DEFAULT_NOTIFICATION_DISPLAY_INAPP                           =
            true;
    public static final boolean  DEFAULT_NOTIFICATION_LIKE                                    =
            true;
    public static final boolean  DEFAULT_NOTIFICATION_RUN_IN_BG                               =
            false;
    /**
     * Units for these three values are not stated here. Only DEFAULT_UPDATES_BG_TTL reaches
     * defaultMap, as "120000"; the two heartbeats do not.
     */
    public static final int      DEFAULT_UPDATES_FG_HEARTBEAT                                 = 500;
    public static final int      DEFAULT_UPDATES_BG_HEARTBEAT                                 = 500;
    public static final int      DEFAULT_UPDATES_BG_TTL                                       = 120000;
    /**
     * Both limits are 500 and neither is placed in defaultMap, even though
     * FEATURE_PARTICIPANTS_LIMIT is given a category in init.
     */
    public static final int      DEFAULT_PARTICIPANTS_LIMIT_BIZ                               = 500;
    public static final int      DEFAULT_PARTICIPANTS_LIMIT                                   = 500;
    /**
     * Not a compile-time constant: reading it loads the THEMES enum. Its value is 0, the themeId
     * of USER_THEME_LANVODEX, and defaultMap stores it as "0".
     */
    public static final int      DEFAULT_THEME                                                =
            THEMES.USER_THEME_LANVODEX
            .themeId;
    /**
     * Both tap-to-talk flags go into defaultMap as "false"; only TAP_TO_TALK_DEFAULT_FORCED is
     * also kept in preserveBetweenLogoutLogin.
     */
    public static final boolean  DEFAULT_TAP_TO_TALK_DEFAULT_FORCED                           =
            false;
    public static final boolean  DEFAULT_TAP_TO_TALK_DEFAULT_FORCED_INFORMED                  =
            false;
    public static final boolean  DEFAULT_HOLD_AND_TALK                                        =
            true;
    /**
     * Stored in defaultMap as "0" under LANVODEX_PRO_FORGROUND_COUNT, the key paired with
     * SWITCH_TO_LANVODEX_PRO_FG_COUNT (30).
     */
    public static final int      DEFAULT_LANVODEX_PRO_FORGROUND_COUNT                            = 0;
    public static final boolean  DEFAULT_USER_DISMISSED_LANVODEX_PRO_CHAT_LIST_BANNER            =
            false;
    public static final boolean  DEFAULT_USER_DISMISSED_INVITE_CHAT_LIST_BANNER               =
            false;
    public static final boolean  DEFAULT_SENT_INVITES                                         = false;
    /**
     * Refers to BANNER_CONTENT_INVITE before its declaration, which Java allows through the
     * qualified name. It gets 0 only because that field is a constant expression; if it became a
     * computed value, this field would read the not-yet-set 0 during class initialization.
     */
    public static final int      DEFAULT_CHAT_LIST_BANNER_CONTENT                             = Preferences.BANNER_CONTENT_INVITE;
    /**
     * The three banner values are 0, 1 and 2; the default is BANNER_CONTENT_INVITE, which
     * defaultMap holds as "0" under CHAT_LIST_BANNER_CONTENT.
     */
    public static final int      BANNER_CONTENT_INVITE                                        = 0;
    public static final int      BANNER_CONTENT_VPRO                                          = 1;
    public static final int      BANNER_CONTENT_TALK2FRIENDS                                  = 2;
    public static final boolean  DEFAULT_HINT_ACTION_BAR                                      = true;

    /**
     * Goes into defaultMap as "false" under NEW_SIGNED_UP_USER.
     */
    public static final boolean  DEFAULT_NEW_SIGNED_UP_USER                                   = false;

    /**
     * Another forward reference by qualified name; it yields "email" because LOGIN_METHOD_EMAIL is
     * a constant string, and would read null if that field stopped being one.
     */
    public static final String   DEFAULT_LAST_LOGIN_METHOD                                    = Preferences.LOGIN_METHOD_EMAIL;

    /**
     * These sub-category strings appear only as values in subCategoryMap, with CATEGORY_SETTINGS
     * as their parent in categoryMap.
     */
    public static final String SUB_CATEGORY_ACCOUNT       = "sub_cat_account";
    public static final String SUB_CATEGORY_NOTIFICATIONS = "sub_cat_notifications";
    public static final String SUB_CATEGORY_THEMES        = "sub_cat_themes";
    public static final String SUB_CATEGORY_DEVELOPER     = "sub_cat_developer";
    public static final String SUB_CATEGORY_SUPPORT       = "sub_cat_support";
    public static final String SUB_CATEGORY_INFO          = "sub_cat_info";
    public static final String CATEGORY_SETTINGS          = "cat_settings";

    /**
     * Keys filed under this category in init get no subCategoryMap entry, so a subcategory lookup
     * for them returns null.
     */
    public static final String CATEGORY_FEATURES          = "cat_features";

    /**
     * The position string goes into defaultMap unchanged; VOX_ANIMATION_CHECK has no defaultMap
     * entry but is in preserveBetweenLogoutLogin.
     */
    public static final String DEFAULT_VOX_BUTTON_POSITION = "right";
    public static final boolean DEFAULT_VOX_ANIMATION_CHECK = true;

    /**
     * All feature defaults are false except DEFAULT_FEATURE_BLUETOOTH. Init copies eleven of them
     * into defaultMap; the AI access and pro layout defaults are left out.
     */
    public static final boolean  DEFAULT_FEATURE_EXTREME_NOTIFICATIONS                           = false;
    public static final boolean  DEFAULT_FEATURE_INTERRUPT_MODE                           = false;
    public static final boolean  DEFAULT_FEATURE_BLUETOOTH                           = true;
    public static final boolean  DEFAULT_FEATURE_TEAMS                           = false;
    public static final boolean  DEFAULT_FEATURE_EXTRA_THEMES                           = false;
    public static final boolean  DEFAULT_FEATURE_EXPORT_VOX                           = false;
    public static final boolean  DEFAULT_FEATURE_CUSTOM_USERNAME                           = false;
    public static final boolean  DEFAULT_FEATURE_NOTIF_BUTTON                           = false;
    public static final boolean  DEFAULT_FEATURE_MSGSHARE                           = false;
    public static final boolean  DEFAULT_FEATURE_REVOX                           = false;
    public static final boolean  DEFAULT_FEATURE_WIDGET                           = false;
    public static final boolean  DEFAULT_FEATURE_AI_ACCESS                           = false;
    public static final boolean  DEFAULT_FEATURE_PRO_LAYOUT                           = false;

    /**
     * TRANSLATION_LANGUAGE is in preserveBetweenLogoutLogin, yet this default is not placed in
     * defaultMap.
     */
    public static final String DEFAULT_TRANSLATION_LANGUAGE         = "English (US)";

    /**
     * The string values from here on are the keys used in categoryMap, subCategoryMap, defaultMap
     * and preserveBetweenLogoutLogin, so a lookup must use the value, not the constant's name.
     */
    public static final String LANVODEX_HOST_NAME                  = "lanvodex_host_name";
    public static final String LANVODEX_HOST_PORT                  = "lanvodex_port";
    public static final String USER_ID                          = "user_id";
    public static final String USERNAME                         = "user_username";
    public static final String USER_EMAIL                       = "user_email";
    public static final String USER_PASSWORD                    = "user_password";
    public static final String MIGRATED_PREFS_TO_DB             = "_migrated_to_db";
    public static final String NOTIFICATION_ENABLED             = "notif_enabled";
    public static final String SILNOTIFICATION_ENABLED             = "silnotif_enabled";
    public static final String MENNOTIFICATION_ENABLED             = "mennotif_enabled";
    public static final String SYSNOTIF_PPL_ENABLED             = "sysnotif_people_enabled";
    public static final String SYSNOTIF_GROWTH_ENABLED          = "sysnotif_growth_enabled";
    public static final String NOTIFICATION_VIBRATE             = "notif_vibrate";
    public static final String NOTIFICATION_INAPP               = "notif_inapp";
    public static final String ENABLE_INTERRUPT_MODE            = "interrupt_enabled";
    public static final String NOTIFICATION_RINGTONE            = "notif_ringtone";
    public static final String NOTIFICATION_LED_COLOR           = "notif_led_color";
    public static final String MISC_PREF_FILENAME               = "misc_pref";
    public static final String SETTINGS_PREF_FILENAME                = "setting_pref";
    /**
     * Its default is DEFAULT_USE_SSL, declared after init; defaultMap holds "true" for it.
     * LAST_USE_SSL has no default here.
     */
    public static final String USE_SSL                          = "use_ssl";
    public static final String LAST_USE_SSL                     = "last_use_ssl";
    public static final String TRANSLATION_LANGUAGE             = "translation_language";
    public static final String NOTIFICATION_RUN_IN_BG            = "notif_run_in_bg";
    public static final String LAST_MODIFIED                    = "last_modified";
    /**
     * Only UPDATES_BG_TTL of these three keys is used in init, where it gets a category, the
     * developer subcategory and a default.
     */
    public static final String UPDATES_FG_HEARTBEAT             = "updates_fg_heartbeat";
    public static final String UPDATES_BG_HEARTBEAT             = "updates_bg_heartbeat";
    public static final String UPDATES_BG_TTL                   = "updates_bg_ttl";
    public static final String ENCODER_BITRATE_SETTING          = "encoder_bitrate_setting";
    public static final String NOISE_REDUCTION_SETTING          = "noise_reduction_setting";
    public static final String NOISE_SUPPRESSION                = "noise_suppression";
    public static final String AGC_SETTING                      = "agc_setting";
    public static final String AGC_COMPRESSION_GAIN_SETTING     = "agc_compression_gain_setting";
    public static final String AUDIO_RECORD_PROCESSING          = "audio_processing";
    public static final String AUDIO_AUTOMATIC_GAIN_CONTROL     = "audio_automatic_gain_control";
    public static final String AUDIO_CUSTOM_GAIN_CONTROL        = "audio_custom_gain_control";
    public static final String AGC_LIMITER_GAIN_SETTING         = "agc_limiter";
    public static final String HIGH_PASS_FILTER_SETTING         = "high_pass_filter_setting";
    public static final String NORVIBEX_USER_ID                 = "norvibex_user_id";
    public static final String LAST_SECURE_LOGIN_HOST_NAME      = "last_secure_login_host_name";
    public static final String LAST_LOGIN_METHOD                = "login_method";
    public static final String LAST_SECURE_LOGIN_IP             = "last_secure_login_ip";
    public static final String LAST_SECURE_LOGIN_PORT           = "last_secure_login_port";
    public static final String FACEBOOK_TOKEN           = "facebook_token";
    public static final String SSO_OAUTH_TOKEN           = "sso_token";
    public static final String SSO_QUERY_STRING           = "sso_query_string";
    public static final String FORGOT_PASSWORD_ID           = "password_id";
    public static final String LAST_SESSION_KEY                 = "last_session_key";
    public static final String LOCATION_SERVICES_ENABLED        = "location_services_enabled";
    public static final String LOCATION_PERMISSION_DENIED       = "location_permission_denied";
    public static final String CONTACT_SYNC_ENABLED             = "contact_sync_enabled";
    public static final String SHOW_MY_CONTACTS_ENABLED         = "show_my_contacts_enabled";
    public static final String PRIVACY_MODE_ENABLED             = "privacy_enabled";
    /**
     * Maps to "speaker" in defaultMap; the mic routing key below has no entry there, and its
     * default DEFAULT_MIC_CONTROL_OPTION is an int ordinal.
     */
    public static final String AUDIO_OUTPUT_ROUTE               = "audio_route";
    public static final String AUDIO_MIC_ROUTING                = "audio_mic_routing";
    public static final String AUTOMATIC_PLAYBACK_ROUTING       = "automatic_playback_routing";
    public static final String DISABLE_AUDIO_MIC_ROUTING_AFTER_UPGRADE = "disable_audio_mic_routing_after_upgrade";
    public static final String SEND_AUDIO_USING_BLUETOOTH_DEVICE = "send_audio_using_bluetooth_device";
    public static final String BLUETOOTH_ENABLED = "bluetooth_enabled";
    public static final String FORCE_VOICE_STREAM               = "force_voice_stream";
    public static final String TEXT_TO_SPEECH                   = "text_to_speech";
    public static final String PREFETCH_ENABLED                 = "prefetch_enabled";
    public static final String PREFETCH_WIFI_ONLY               = "prefetch_wifi_only";
    public static final String CONNECTION_KEEPALIVE_ENABLED               = "connection_keepalive_enabled";
    public static final String AUTO_SWITCH_TO_EARPIECE          = "auto_switch_to_earpiece";
    public static final String RANDOM_ROUTERS                   = "random_routers";
    public static final String AUTO_PLAY_REVIEW                 = "auto_play_review";
    public static final String DNS_LOOKUP                       = "dns_lookup";
    public static final String RECORDING_CHIRP                  = "recording_chirp";
    public static final String VOLUME_DOWN_PUSH_TO_TALK         = "vol_down_ptt";
    public static final String AB_UPLOAD_ALLOWED                = "allowed_ab_upload";
    public static final String LAST_AB_UPLOAD                   = "last_ab_upload";
    public static final String LAST_CONTACTS_SYNC               = "last_successful_contacts_sync";
    public static final String REFRESH_SESSION_ON_PROCESS_LOAD  = "refresh_session_on_process_load";
    /**
     * Both id keys appear in preserveBetweenLogoutLogin; neither has a default in this class.
     */
    public static final String LANVODEX_INSTANCE_ID                = "lanvodex_instance_id";
    public static final String LANVODEX_INSTALL_ID                 = "lanvodex_install_id";
    public static final String E2E_DEVICE_CODE_GEN_NUM_NEW      = "e2e_device_code_gen_num_new";
    public static final String E2E_DEVICE_CODE_GEN_NUM_OLD      = "e2e_device_code_gen_num_old";
    public static final String E2E_REGISTER_KEYS_COMPLETED      = "e2e_regkeys_compl";
    public static final String E2E_REGISTER_KEYS_DONT_RETRY     = "e2e_regkeys_dont_retry";
    public static final String E2E_REGISTER_KEYS_ERROR_MSG      = "e2e_regKeys_err_msg";
    public static final String BUSINESS_ID                      = "business_id";
    public static final String IS_BUSINESS_USER                 = "biz_user";
    public static final String BUSINESS_BILLING_STATUS          = "billing_status";

    /**
     * Both version keys open preserveBetweenLogoutLogin.
     */
    public static final String CURRENT_APP_VERSION             = "current_version";
    public static final String CURRENT_APP_VERSION_CODE        = "current_version_code";
    public static final String MEDIA_ACTION_ENABLED            = "media_action_enabled";

    public static final String COUNTRY_DIALING_CODE      = "country_code";

    public static final String NOTIFICATION_DISPLAY_INAPP  = "notif_display_inapp";

    public static final String NOTIFICATION_LIKE           = "notif_like";

    public static final String LANVODEX_IS_MEDIA_SESSION_ACTIVE = "is_lanvodex_media_session_active";

    /**
     * Its default is DEFAULT_SHARE_LOCATION, declared after init, which defaultMap holds as
     * "true".
     */
    public static final String SHARE_LOCATION                = "share_location";

    public static final String DEFAULT_BUSINESS_ID = "";

    /**
     * DEFAULT_LAST_LOGIN_METHOD resolves to the first of these, "email".
     */
    public static final String LOGIN_METHOD_EMAIL = "email";
    public static final String LOGIN_METHOD_FACEBOOK = "facebook";
    public static final String LOGIN_METHOD_SSO = "sso";
    public static final String LOGIN_METHOD_OKTA_SSO = "okta_sso";
    public static final String LOGIN_METHOD_PHONE = "phone";

    public static final String DATA_EXPIRY_TIME                 = "messages_expire_ts";
    public static final String START_IN_WALKIE_CHAT             = "start_in_walkie_chat";

    /**
     * Goes into defaultMap as "true" and is kept in preserveBetweenLogoutLogin.
     */
    public static final String HOLD_AND_TALK = "hold_and_talk";

    public static final String NEW_SIGNED_UP_USER = "new_signed_up_user";

    public static final String USER_INVITES_SENT = "user_invites_sent";

    /**
     * The count key starts at "0" in defaultMap; the int beside it is a separate constant of 30
     * and no key.
     */
    public static final String LANVODEX_PRO_FORGROUND_COUNT = "vpro_fg_count";
    public static final int SWITCH_TO_LANVODEX_PRO_FG_COUNT = 30;

    public static final String USER_DISMISSED_LANVODEX_PRO_CHAT_LIST_BANNER = "user_dismissed_vpro_banner";
    public static final String USER_DISMISSED_INVITE_CHAT_LIST_BANNER = "user_dismissed_invite_banner";

    public static final String TAP_TO_TALK_DEFAULT_FORCED           = "tap_to_talk_default_forced";
    public static final String TAP_TO_TALK_DEFAULT_FORCED_INFORMED  = "tap_to_talk_default_forced_informed";

    public static final String CHANGE_PASSWORD_REQUEST              = "change_password_req";

    /**
     * The stored key text differs from the constant name; FCM_TOKEN is one of the names in
     * preserveBetweenLogoutLogin.
     */
    public static final String FCM_TOKEN                = "registrationKey";
    public static final String FCM_REGISTRATION_DONE    = "registrationDone";

    /**
     * The only key that init files under SUB_CATEGORY_THEMES; its default is "0" from
     * DEFAULT_THEME, and it is also in preserveBetweenLogoutLogin.
     */
    public static final String USER_THEME = "user_theme";

    public static final String FIRST_TIME_MP_FLAGS = "first_time_mixpanel_flags";
    /**
     * Integer.MAX_VALUE has all 31 non-sign bits set and the sign bit clear.
     */
    public static final int FIRST_TIME_MP_FLAGS_DEFAULT = Integer.MAX_VALUE;
    public static final String WELCOME_PAGE_SHOWN = "welcome_page_shown";

    // User to check whether we need to show the NUX Activity
    public static final String NUX_ACTIVITY_FLOW = "nux_activity_flow";

    public static final String WHATS_NEW_UPGRADE_SHOWN = "whats_new_upgrade_shown";

    public static final String FORCE_ACTIVATE_UPON_LOGIN_SHOWN = "force_activate_upon_login_shown";

    public static final String HAVE_SUCCESSFULLY_LOGGED_IN = "successfull_login";
    public static final String HAVE_SUCCESSFULLY_STARTED_A_SESSION = "successfully_started_a_session";

    public static final String FB_PHONE_NUMBER_INPUT_TIME = "phone_number_input";

    public static final String IS_SIGNUP_PHONE_PERM_GRANTED = "is_signup_phone_perm_granted";

    public static final String USER_MESSAGE_HASH = "user_message_hash";

    public static final String VOX_BUTTON_POSITION = "vox_button_position";

    public static final String VOX_ANIMATION_CHECK = "vox_animation_check";

    /**
     * Paired in defaultMap with DEFAULT_CHAT_LIST_BANNER_CONTENT, stored as "0".
     */
    public static final String CHAT_LIST_BANNER_CONTENT = "banner_content";

    public static final String SHOULD_ASK_SYNC_CONTACTS = "should_ask_sync_contacts";

    /**
     * FEATURE_AI_ACCESS, FEATURE_RECALL and FEATURE_PRO_LAYOUT get neither a category nor a
     * defaultMap entry in init.
     */
    public static final String FEATURE_AI_ACCESS                  = "lanvodex_ai_access";
    public static final String FEATURE_NOTIF_BUTTON                  = "notif_buttons";
    public static final String FEATURE_MSGSHARE                   = "msgshare";
    public static final String FEATURE_RECALL                     = "recall_message";
    public static final String FEATURE_CUSTOM_USERNAME            = "usernames";
    public static final String FEATURE_EXPORT_VOX                 = "export_vox";
    public static final String FEATURE_EXTREME_NOTIFICATIONS      = "xnotif";
    public static final String FEATURE_INTERRUPT_MODE                     = "interrupt";
    public static final String FEATURE_BLUETOOTH                     = "bluetooth";
    public static final String FEATURE_TEAMS                     = "teams";
    public static final String FEATURE_EXTRA_THEMES                     = "extra_themes";
    public static final String FEATURE_REVOX = "revox";
    public static final String FEATURE_PARTICIPANTS_LIMIT = "participants_limit";
    public static final String FEATURE_WIDGET = "widget";
    public static final String FEATURE_PRO_LAYOUT = "pro_layout";

    public static final String PROPURCHASE_JSON                 = "purchaseJson";
    public static final String PROPURCHASE_SIGNATURE            = "purchaseSignature";
    public static final String PROPURCHASE_ITEMTYPE             = "purchaseType";

    public static final String TEST_REVOKE_SUBSCRIPTION         = "testRevokeSubscription";

    /**
     * Boxed Boolean rather than boolean; each autoboxes false to Boolean.FALSE, and none is placed
     * in defaultMap.
     */
    public static final Boolean DEFAULT_IS_PHONE_PERMISSION_REQUESTED_ONBOARD = false;
    public static final Boolean DEFAULT_IS_PHONE_PERMISSION_REQUESTED_MAIN_ACTIVITY   = false;
    public static final Boolean DEFAULT_IS_NOTIFICATION_PERMISSION_REQUESTED_ONBOARD = false;
    public static final Boolean DEFAULT_IS_NOTIFICATION_PERMISSION_REQUESTED_MAINACTIVITY = false;
    public static final Boolean DEFAULT_IS_BLUETOOTH_CONNECT_PERMISSION_REQUESTED_MAINACTIVITY = false;

    public static final Boolean DEFAULT_IS_PHONE_CALL_PERMISSION_REQUESTED_MAINACTIVITY = false;

    /**
     * Each key here pairs by name with one of the boxed defaults above; init registers none of
     * them.
     */
    public static final String IS_PHONE_PERMISSION_REQUESTED_ONBOARD = "is_phone_permission_requested_onboard";
    public static final String IS_PHONE_PERMISSION_REQUESTED_MAINACTIVITY = "is_phone_permission_requested_mainactivity";
    public static final String IS_BLUETOOTH_CONNECT_PERMISSION_REQUESTED_MAINACTIVITY = "is_bluetooth_connect_permission_requested_mainactivity";
    public static final String IS_PHONE_CALL_PERMISSION_REQUESTED_MAINACTIVITY = "is_phone_call_permission_requested_mainactivity";
    public static final String IS_NOTIFICATION_PERMISSION_REQUESTED_ONBOARD = "is_notification_permission_requested_onboard";
    public static final String IS_NOTIFICATION_PERMISSION_REQUESTED_MAINACTIVITY = "is_notification_permission_requested_mainactivity";

    public static final String WALKIE_TURN_OFF_MEDIA_SESSION = "turn_off_media_session";

    /**
     * One shared logger created when the class loads.
     */
    static RVLog logger  = new RVLog("Preferences");

    /**
     * A plain HashMap with no synchronization, filled by init and open to writes from anywhere;
     * get returns null for any key init did not file.
     */
    public static Map<String, String> categoryMap = new HashMap<String, String>();
    /**
     * Holds entries only for the settings keys; feature keys have a category but no subcategory
     * here.
     */
    public static Map<String, String> subCategoryMap = new HashMap<String, String>();
    /**
     * Every value is a string: booleans become "true" or "false" and ints their decimal text, so
     * readers must parse. For example DEFAULT_UPDATES_BG_TTL of 120000 is stored as "120000".
     */
    public static Map<String, String> defaultMap = new HashMap<String, String>();
    /**
     * Holds key names only, not values. Being an ArrayList, each extra call to init appends all
     * its names again, so a name can appear more than once.
     */
    public static ArrayList<String> preserveBetweenLogoutLogin = new ArrayList<String>();

    /**
     * Fills the static maps and list in place and is not synchronized. A second call rewrites the
     * map entries with the same values but duplicates every list entry. The context must be
     * non-null, since its getString call runs first.
     */
    public static void init(Context context)
    {

        // This must run before the defaultMap entry for LANVODEX_HOST_NAME further down. That entry
        // copies DEFAULT_HOSTNAME as it stands at that moment, so if this line moved later the map
        // would hold null for the host name.
        DEFAULT_HOSTNAME =  context.getString(R.string.default_host);

        // Twenty-five settings keys each get CATEGORY_SETTINGS plus one subcategory: six account,
        // one themes, fourteen notifications and four developer.
        categoryMap.put(PREFETCH_WIFI_ONLY, CATEGORY_SETTINGS);
        subCategoryMap.put(PREFETCH_WIFI_ONLY, SUB_CATEGORY_ACCOUNT);
        categoryMap.put(LOCATION_SERVICES_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(LOCATION_SERVICES_ENABLED, SUB_CATEGORY_ACCOUNT);
        categoryMap.put(CONTACT_SYNC_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(CONTACT_SYNC_ENABLED, SUB_CATEGORY_ACCOUNT);
        categoryMap.put(PRIVACY_MODE_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(PRIVACY_MODE_ENABLED, SUB_CATEGORY_ACCOUNT);
        categoryMap.put(SHOW_MY_CONTACTS_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(SHOW_MY_CONTACTS_ENABLED, SUB_CATEGORY_ACCOUNT);
        categoryMap.put(CONNECTION_KEEPALIVE_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(CONNECTION_KEEPALIVE_ENABLED, SUB_CATEGORY_ACCOUNT);
        categoryMap.put(USER_THEME, CATEGORY_SETTINGS);
        subCategoryMap.put(USER_THEME, SUB_CATEGORY_THEMES);
        categoryMap.put(NOTIFICATION_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(NOTIFICATION_ENABLED, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(MENNOTIFICATION_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(MENNOTIFICATION_ENABLED, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(SILNOTIFICATION_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(SILNOTIFICATION_ENABLED, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(SYSNOTIF_PPL_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(SYSNOTIF_PPL_ENABLED, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(SYSNOTIF_GROWTH_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(SYSNOTIF_GROWTH_ENABLED, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(NOTIFICATION_VIBRATE, CATEGORY_SETTINGS);
        subCategoryMap.put(NOTIFICATION_VIBRATE, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(NOTIFICATION_INAPP, CATEGORY_SETTINGS);
        subCategoryMap.put(NOTIFICATION_INAPP, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(NOTIFICATION_LIKE, CATEGORY_SETTINGS);
        subCategoryMap.put(NOTIFICATION_LIKE, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(NOTIFICATION_DISPLAY_INAPP, CATEGORY_SETTINGS);
        subCategoryMap.put(NOTIFICATION_DISPLAY_INAPP, SUB_CATEGORY_NOTIFICATIONS);
        // A key's subcategory is set only by these pairs; volume-down push-to-talk and earpiece
        // switching are filed under notifications here.
        categoryMap.put(VOLUME_DOWN_PUSH_TO_TALK, CATEGORY_SETTINGS);
        subCategoryMap.put(VOLUME_DOWN_PUSH_TO_TALK, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(AUTO_SWITCH_TO_EARPIECE, CATEGORY_SETTINGS);
        subCategoryMap.put(AUTO_SWITCH_TO_EARPIECE, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(NOTIFICATION_RINGTONE, CATEGORY_SETTINGS);
        subCategoryMap.put(NOTIFICATION_RINGTONE, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(NOTIFICATION_LED_COLOR, CATEGORY_SETTINGS);
        subCategoryMap.put(NOTIFICATION_LED_COLOR, SUB_CATEGORY_NOTIFICATIONS);
        categoryMap.put(RECORDING_CHIRP, CATEGORY_SETTINGS);
        subCategoryMap.put(RECORDING_CHIRP, SUB_CATEGORY_NOTIFICATIONS);
        // The four developer-subcategory keys start here and end with UPDATES_BG_TTL.
        categoryMap.put(AUTO_PLAY_REVIEW, CATEGORY_SETTINGS);
        subCategoryMap.put(AUTO_PLAY_REVIEW, SUB_CATEGORY_DEVELOPER);
        categoryMap.put(PREFETCH_ENABLED, CATEGORY_SETTINGS);
        subCategoryMap.put(PREFETCH_ENABLED, SUB_CATEGORY_DEVELOPER);
        categoryMap.put(TEXT_TO_SPEECH, CATEGORY_SETTINGS);
        subCategoryMap.put(TEXT_TO_SPEECH, SUB_CATEGORY_DEVELOPER);
        categoryMap.put(UPDATES_BG_TTL, CATEGORY_SETTINGS);
        subCategoryMap.put(UPDATES_BG_TTL, SUB_CATEGORY_DEVELOPER);

        // Twelve feature keys get CATEGORY_FEATURES only, so subCategoryMap.get returns null for
        // each of them.
        categoryMap.put(FEATURE_EXTREME_NOTIFICATIONS, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_INTERRUPT_MODE, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_BLUETOOTH, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_TEAMS, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_EXTRA_THEMES, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_EXPORT_VOX, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_CUSTOM_USERNAME, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_NOTIF_BUTTON, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_MSGSHARE, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_REVOX, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_PARTICIPANTS_LIMIT, CATEGORY_FEATURES);
        categoryMap.put(FEATURE_WIDGET, CATEGORY_FEATURES);

        // Defaults are entered as strings; DEFAULT_THEME of 0 becomes "0" under USER_THEME.
        defaultMap.put(USER_THEME, String.valueOf(DEFAULT_THEME));
        defaultMap.put(PREFETCH_WIFI_ONLY, String.valueOf(DEFAULT_PREFETCH_WIFI_ONLY));
        defaultMap.put(LOCATION_SERVICES_ENABLED, String.valueOf(DEFAULT_LOCATION_SERVICES_ENABLED));
        defaultMap.put(CONTACT_SYNC_ENABLED, String.valueOf(DEFAULT_CONTACT_SYNC_ENABLED));
        defaultMap.put(PRIVACY_MODE_ENABLED, String.valueOf(DEFAULT_PRIVACY_MODE_ENABLED));
        defaultMap.put(SHOW_MY_CONTACTS_ENABLED, String.valueOf(DEFAULT_SHOW_MY_CONTACTS_ENABLED));
        defaultMap.put(NOTIFICATION_ENABLED, String.valueOf(DEFAULT_NOTIFICATION_ENABLED));
        defaultMap.put(SILNOTIFICATION_ENABLED, String.valueOf(DEFAULT_SILNOTIFICATION_ENABLED));
        defaultMap.put(MENNOTIFICATION_ENABLED, String.valueOf(DEFAULT_MENNOTIFICATION_ENABLED));
        defaultMap.put(SYSNOTIF_PPL_ENABLED, String.valueOf(DEFAULT_SYSNOTIF_PPL_ENABLED));
        defaultMap.put(SYSNOTIF_GROWTH_ENABLED, String.valueOf(DEFAULT_SYSNOTIF_GROWTH_ENABLED));
        defaultMap.put(NOTIFICATION_VIBRATE, String.valueOf(DEFAULT_NOTIFICATION_VIBRATE));
        defaultMap.put(NOTIFICATION_INAPP, String.valueOf(DEFAULT_NOTIFICATION_INAPP));
        defaultMap.put(NOTIFICATION_DISPLAY_INAPP, String.valueOf(DEFAULT_NOTIFICATION_DISPLAY_INAPP));
        defaultMap.put(NOTIFICATION_LIKE, String.valueOf(DEFAULT_NOTIFICATION_LIKE));
        defaultMap.put(RECORDING_CHIRP, String.valueOf(DEFAULT_RECORDING_CHIRP));
        defaultMap.put(VOLUME_DOWN_PUSH_TO_TALK, String.valueOf(DEFAULT_VOLUME_DOWN_PUSH_TO_TALK));
        defaultMap.put(AUTO_SWITCH_TO_EARPIECE, String.valueOf(DEFAULT_AUTO_SWITCH_TO_EARPIECE));
        // No default constant backs this entry; the ringtone default is the literal empty string.
        defaultMap.put(NOTIFICATION_RINGTONE, "");
        defaultMap.put(NOTIFICATION_LED_COLOR, DEFAULT_LED_COLOUR);
        defaultMap.put(AUTO_PLAY_REVIEW, String.valueOf(DEFAULT_AUTO_PLAY_REVIEW));
        defaultMap.put(PREFETCH_ENABLED, String.valueOf(DEFAULT_PREFETCH_ENABLED));
        defaultMap.put(TEXT_TO_SPEECH, String.valueOf(DEFAULT_TEXT_TO_SPEECH));
        // Of the timing defaults only this TTL is entered, as "120000".
        defaultMap.put(UPDATES_BG_TTL, String.valueOf(DEFAULT_UPDATES_BG_TTL));
        defaultMap.put(LANVODEX_HOST_NAME, DEFAULT_HOSTNAME);
        defaultMap.put(LANVODEX_HOST_PORT, DEFAULT_LANVODEX_HOST_PORT);
        defaultMap.put(AUDIO_OUTPUT_ROUTE, DEFAULT_AUDIO_OUTPUT_ROUTE);
        defaultMap.put(HOLD_AND_TALK, String.valueOf(DEFAULT_HOLD_AND_TALK));
        defaultMap.put(USER_INVITES_SENT, String.valueOf(DEFAULT_SENT_INVITES));
        // These two defaults are declared after init, which is fine: the method runs only once
        // class initialization has set them, and both become "true".
        defaultMap.put(SHARE_LOCATION, String.valueOf(DEFAULT_SHARE_LOCATION));
        defaultMap.put(USE_SSL, String.valueOf(DEFAULT_USE_SSL));
        defaultMap.put(REFRESH_SESSION_ON_PROCESS_LOAD, String.valueOf(DEFAULT_REFRESH_SESSION_ON_PROCESS_LOAD));
        defaultMap.put(FORCE_VOICE_STREAM, String.valueOf(DEFAULT_FORCE_VOICE_STREAM));
        defaultMap.put(LANVODEX_PRO_FORGROUND_COUNT, String.valueOf(DEFAULT_LANVODEX_PRO_FORGROUND_COUNT));
        defaultMap.put(USER_DISMISSED_LANVODEX_PRO_CHAT_LIST_BANNER, String.valueOf(DEFAULT_USER_DISMISSED_LANVODEX_PRO_CHAT_LIST_BANNER));
        defaultMap.put(USER_DISMISSED_INVITE_CHAT_LIST_BANNER, String.valueOf(DEFAULT_USER_DISMISSED_INVITE_CHAT_LIST_BANNER));
        // DEFAULT_CHAT_LIST_BANNER_CONTENT is BANNER_CONTENT_INVITE, so the stored value is "0".
        defaultMap.put(CHAT_LIST_BANNER_CONTENT, String.valueOf(DEFAULT_CHAT_LIST_BANNER_CONTENT));
        defaultMap.put(TAP_TO_TALK_DEFAULT_FORCED, String.valueOf(DEFAULT_TAP_TO_TALK_DEFAULT_FORCED));
        defaultMap.put(TAP_TO_TALK_DEFAULT_FORCED_INFORMED, String.valueOf(DEFAULT_TAP_TO_TALK_DEFAULT_FORCED_INFORMED));
        defaultMap.put(NEW_SIGNED_UP_USER, String.valueOf(DEFAULT_NEW_SIGNED_UP_USER));
        defaultMap.put(VOX_BUTTON_POSITION, DEFAULT_VOX_BUTTON_POSITION);
        // Eleven feature defaults follow; all become "false" except FEATURE_BLUETOOTH, which
        // becomes "true".
        defaultMap.put(FEATURE_EXTREME_NOTIFICATIONS, String.valueOf(DEFAULT_FEATURE_EXTREME_NOTIFICATIONS));
        defaultMap.put(FEATURE_INTERRUPT_MODE, String.valueOf(DEFAULT_FEATURE_INTERRUPT_MODE));
        defaultMap.put(FEATURE_BLUETOOTH, String.valueOf(DEFAULT_FEATURE_BLUETOOTH));
        defaultMap.put(FEATURE_TEAMS, String.valueOf(DEFAULT_FEATURE_TEAMS));
        defaultMap.put(FEATURE_EXTRA_THEMES, String.valueOf(DEFAULT_FEATURE_EXTRA_THEMES));
        defaultMap.put(FEATURE_EXPORT_VOX, String.valueOf(DEFAULT_FEATURE_EXPORT_VOX));
        defaultMap.put(FEATURE_CUSTOM_USERNAME, String.valueOf(DEFAULT_FEATURE_CUSTOM_USERNAME));
        defaultMap.put(FEATURE_NOTIF_BUTTON, String.valueOf(DEFAULT_FEATURE_NOTIF_BUTTON));
        defaultMap.put(FEATURE_MSGSHARE, String.valueOf(DEFAULT_FEATURE_MSGSHARE));
        defaultMap.put(FEATURE_REVOX, String.valueOf(DEFAULT_FEATURE_REVOX));
        defaultMap.put(FEATURE_WIDGET, String.valueOf(DEFAULT_FEATURE_WIDGET));

        // Twenty-four key names are added in a fixed order; several have no defaultMap entry, for
        // example TRANSLATION_LANGUAGE and VOX_ANIMATION_CHECK.
        preserveBetweenLogoutLogin.add(CURRENT_APP_VERSION);
        preserveBetweenLogoutLogin.add(CURRENT_APP_VERSION_CODE);
        preserveBetweenLogoutLogin.add(LANVODEX_HOST_NAME);
        preserveBetweenLogoutLogin.add(LANVODEX_HOST_PORT);
        preserveBetweenLogoutLogin.add(Preferences.MIGRATED_PREFS_TO_DB);
        preserveBetweenLogoutLogin.add(Preferences.LANVODEX_INSTANCE_ID);
        preserveBetweenLogoutLogin.add(Preferences.LANVODEX_INSTALL_ID);
        preserveBetweenLogoutLogin.add(Preferences.FCM_TOKEN);
        preserveBetweenLogoutLogin.add(Preferences.USER_THEME);
        preserveBetweenLogoutLogin.add(Preferences.TAP_TO_TALK_DEFAULT_FORCED);
        preserveBetweenLogoutLogin.add(Preferences.WELCOME_PAGE_SHOWN);
        preserveBetweenLogoutLogin.add(Preferences.WHATS_NEW_UPGRADE_SHOWN);
        preserveBetweenLogoutLogin.add(Preferences.VOX_BUTTON_POSITION);
        preserveBetweenLogoutLogin.add(HOLD_AND_TALK);
        preserveBetweenLogoutLogin.add(LOCATION_SERVICES_ENABLED);
        preserveBetweenLogoutLogin.add(CONTACT_SYNC_ENABLED);
        preserveBetweenLogoutLogin.add(PREFETCH_WIFI_ONLY);
        preserveBetweenLogoutLogin.add(CONNECTION_KEEPALIVE_ENABLED);
        preserveBetweenLogoutLogin.add(VOX_ANIMATION_CHECK);
        preserveBetweenLogoutLogin.add(NOTIFICATION_INAPP);
        preserveBetweenLogoutLogin.add(NOTIFICATION_DISPLAY_INAPP);
        preserveBetweenLogoutLogin.add(RECORDING_CHIRP);
        preserveBetweenLogoutLogin.add(NOTIFICATION_VIBRATE);
        preserveBetweenLogoutLogin.add(TRANSLATION_LANGUAGE);

    }

    /**
     * Declared after init but still a constant, so init reads true for it.
     */
    public static final boolean DEFAULT_SHARE_LOCATION = true;

    /**
     * Like DEFAULT_SHARE_LOCATION, a constant true that init reads although it is declared later.
     */
    public static final boolean DEFAULT_USE_SSL = true;

    /**
     * Each theme ties a themeId to its styles, label strings, preview drawables, pro flag and
     * tracking name. Both constants have a themeId equal to their ordinal; indexing THEMEIDMAP
     * with any other id, such as 2 or -1, throws ArrayIndexOutOfBoundsException.
     */
    public enum THEMES {
        /**
         * themeId 0, the value DEFAULT_THEME copies; the same drawable serves as both selector and
         * slide image, and it is not a pro theme.
         */
        USER_THEME_LANVODEX(
                0,
                R.style.Theme_Lanvodex_Light,
                R.style.Theme_Lanvodex_Light_NoActionBar,
                R.string.theme_light_text,
                R.string.theme_light_abbr,
                R.drawable.lanvodex_lighttheme_preview,
                R.drawable.lanvodex_lighttheme_preview,
                false,
                "theme_light"
        ),
        /**
         * themeId 1; as with the light theme, one drawable fills both image slots and isProTheme
         * is false.
         */
        USER_THEME_DARK(
                1,
                R.style.Theme_Lanvodex_DarkTheme,
                R.style.Theme_Lanvodex_Dark_NoActionBar,
                R.string.theme_dark_text,
                R.string.theme_dark_abbr,
                R.drawable.lanvodex_darktheme_preview,
                R.drawable.lanvodex_darktheme_preview,
                false,
                "theme_dark"
        );

        /**
         * Every field except noActionBarThemeRsrcId is public and non-final, so a write changes
         * the shared enum constant for all readers; DEFAULT_THEME copied themeId at class load and
         * will not follow such a change.
         */
        public int  themeId;
        public int  mainThemeRsrcId;
        @StyleRes public final int noActionBarThemeRsrcId;
        public int  stringTextId;
        public int  stringAbbrId;
        public int  drawableSelectorId;
        public int  drawableSlideId;
        public boolean isProTheme;
        public String trackingName;

        /**
         * Arguments map to fields strictly by position, for example the fourth argument becomes
         * stringTextId. All seven resource ids are ints, so swapping two of them in a constant
         * still compiles.
         */
        THEMES(int themeId,
               int mainThemeRsrcId,
               @StyleRes int noActionBarThemeRsrcId,
               int stringTextId,
               int stringAbbrId,
               int drawableSelectorId,
               int drawableSlideId,
               boolean isProTheme,
               String trackingName
        ) {
            this.themeId = themeId;
            this.mainThemeRsrcId = mainThemeRsrcId;
            this.noActionBarThemeRsrcId = noActionBarThemeRsrcId;
            this.stringTextId = stringTextId;
            this.stringAbbrId = stringAbbrId;
            this.drawableSelectorId = drawableSelectorId;
            this.drawableSlideId = drawableSlideId;
            this.isProTheme = isProTheme;
            this.trackingName = trackingName;
        }

        /**
         * Each array position equals that theme's themeId, with USER_THEME_LANVODEX at 0 and
         * USER_THEME_DARK at 1, so THEMEIDMAP[themeId] returns the matching theme. A new theme
         * needs the next themeId and the matching slot here.
         */
        public static THEMES[] THEMEIDMAP = {USER_THEME_LANVODEX, USER_THEME_DARK};

    }

    /**
     * DEFAULT_MIC_CONTROL_OPTION stores an ordinal, LEGACY as 0 and DISABLED as 2, so reordering
     * or inserting constants here changes what those stored numbers select.
     */
    public enum MIC_ROUTING_OPTIONS {
        LEGACY,
        LATEST,
        DISABLED
    }
}
