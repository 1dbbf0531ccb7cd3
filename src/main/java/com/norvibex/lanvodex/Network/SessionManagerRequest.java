/*
 * Holds the data for one server call and the state gathered while it runs: endpoint, query
 * arguments, post body or binary payload, content type, priority, retry counters, timeouts, timing
 * marks, queue and status codes, and the okio source and sink. Nothing in this class talks to the
 * network. Other code sets fields through setters and reads them back through getters. A lock and
 * condition let one thread block in waitForCompletion until another thread calls signalCompletion
 * on the same instance. A subset of fields is copied into an Android Bundle and rebuilt from one,
 * and generateHash gives a cached number built from the endpoint, message id and query-argument
 * values.
 */
package com.norvibex.lanvodex.Network;

import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Utils.ByteArrayList;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okio.BufferedSink;
import okio.BufferedSource;

/**
 * A mutable request record that also holds the shared string constants for JSON keys, JSON values,
 * response fields and URL arguments. It implements Cloneable so that clone can rely on
 * Object.clone, which gives a field-by-field shallow copy.
 */
public class SessionManagerRequest implements Cloneable {

    /**
     * One static logger shared by every instance. In this class it is used only on the error path
     * of toString.
     */
    private static RVLog logger = new RVLog(SessionManagerRequest.class.getSimpleName());

    // QUEUE STATUS
    public static final int NOT_IN_QUEUE                 =  0;
    /**
     * The zero value and the 2000-range values form one group, and the 1001 to 1011 codes below
     * form another. The constructor starts every request at NOT_IN_QUEUE, and setQueStatus stores
     * any int without checking it against these constants.
     */
    public static final int IN_ACTIVE                    =  2000;
    public static final int QUEUED_FOR_DISPATCH          =  2001;
    public static final int IN_RETRY_QUEUE               =  2002;
    /**
     * These codes are a separate range from the queue-placement values above. getStatus and
     * setStatus store a plain int, so nothing in this class limits status to this set.
     */
    public static final int STATUS_QUEUED                =  1001;
    public static final int STATUS_QUEUED_NO_SESSION     =  1002;
    public static final int STATUS_QUEUED_OFFLINE        =  1003;
    public static final int STATUS_QUEUED_NO_NETWORK     =  1004;
    public static final int STATUS_EXECUTING_BY_OTHER    =  1005;
    public static final int STATUS_PAUSED                =  1007;
    public static final int STATUS_FAILED                =  1008;
    public static final int STATUS_EXECUTING             =  1009;
    public static final int STATUS_COMPLETED             =  1010;
    public static final int STATUS_CANCELLED             =  1011;

    //Request priority constants, prefer to use the named values.
    public static final int REQUEST_PRIORITY_DEFAULT = 1;
    /**
     * These four values are the only ones listed in the RequestPriority IntDef at the end of the
     * class, so lint flags other literals passed to setPriority. At run time any int is still
     * accepted.
     */
    public static final int REQUEST_PRIORITY_NORMAL = 3;
    public static final int REQUEST_PRIORITY_HIGH = 5;
    public static final int REQUEST_PRIORITY_URGENT = 10;

    /**
     * This is the starting value of retryLimit on every new request. setRetryLimit can replace it
     * for a single request, and nothing here caps the new value at this constant.
     */
    public static final int MAX_RETRY_LIMIT              =  15;

    /**
     * A fixed value in the same day, date, time and GMT layout that httpGMTDateFormatter produces.
     * setEpochAsModifiedSince stores it directly instead of formatting a Date.
     */
    private static final String sinceModifiedEpochString = "Sat, 29 Oct 1994 19:43:31 GMT";

    /**
     * Relative paths with no leading slash and no host, so whatever builds the full URL has to
     * supply the rest.
     */
    public static final String PHONE_REFRESH_URI         = "3/cs/phone/refresh";
    public static final String PHONE_SEND_CODE_URI       = "3/cs/phone/send_code";
    public static final String PHONE_SIGNUP_URI          = "3/cs/phone/signup";
    public static final String PHONE_VERIFY_URI          = "3/cs/phone/verify";

    /**
     * Field names for request JSON bodies. Some of them share text with constants in other groups,
     * for example JSONKEY_USER_ID and JSONRESP_USER_ID are both user_id, so a comparison by value
     * cannot tell which constant was meant.
     */
    public static final String JSONKEY_PROFILE           = "profile";
    public static final String JSONKEY_MESSAGE_ID        = "message_id";
    public static final String JSONKEY_MESSAGE_IDS       = "message_ids";
    public static final String JSONKEY_MESSAGE           = "message";
    public static final String JSONKEY_THREAD_META       = "thread_meta";
    public static final String JSONKEY_INDEX_TO_ONLY     = "index_to_only";
    public static final String JSONKEY_ELAPSED_TIME      = "selected_email";
    public static final String JSONKEY_PASSWORD_ID       = "password_id";
    public static final String JSONKEY_IS_PRO            = "is_pro";
    public static final String JSONKEY_NOTIFS_DISALLOWED = "notifications_disallowed";
    public static final String JSONKEY_HIGH_WATER_MARK   = "high_water_mark";
    public static final String JSONKEY_GET_OFFSETS       = "get_offsets";
    public static final String JSONKEY_GMT_OFFSET        = "gmt-offset";
    public static final String JSONKEY_LAST              = "last";
    public static final String JSONKEY_LASTEVENT         = "lastEvent";
    public static final String JSONKEY_LEFTOVERS_TIME    = "leftovers_time";
    public static final String JSONKEY_FIRST             = "first";
    public static final String JSONKEY_RATCHET           = "ratchet";
    public static final String JSONKEY_QUERY             = "q";
    public static final String JSONKEY_SEARCH_TERM       = "search_term";
    public static final String JSONKEY_CHANGES           = "changes";
    public static final String JSONKEY_ACCESS_TOKEN      = "access_token";
    public static final String JSONKEY_AUTH_VERSION      = "auth_version";
    public static final String AUDIO_UPDATE_RATCHET      = "audio_update_ratchet";
    public static final String AUDIO_UPDATE_GROUP_RATCHET = "audio_update_group_ratchet";
    public static final String JSONKEY_CLIENTHASH        = "clienthash";
    public static final String JSONKEY_CLIENT_NAME       = "client_name";
    public static final String JSONKEY_PPLMATCH_NOTIFS   = "peoplematcher_notifs";
    public static final String JSONKEY_LIKE_NOTIFS       = "like_notifs";
    public static final String JSONKEY_GROWTH_NOTIFS     = "growth_notifs";
    public static final String JSONKEY_EMAILS            = "emails";
    public static final String JSONKEY_PHONES            = "phones";
    public static final String JSONKEY_TIMESTAMP         = "timestamp";
    public static final String JSONKEY_CREATE_TIME       = "create_time";
    public static final String JSONKEY_CHANGES_ADD       = "add";
    public static final String JSONKEY_CHANGES_REMOVE    = "remove";
    public static final String JSONKEY_FROM              = "from";
    public static final String JSONKEY_TO                = "to";
    public static final String JSONKEY_INDEX             = "index";
    public static final String JSONKEY_TAGS              = "tags";
    public static final String JSONKEY_USER_ID           = "user_id";
    public static final String JSONKEY_USER_PRIV_ENABLED = "user_privacy_mode_enabled";
    public static final String JSONKEY_UUID              = "uuid";
    public static final String JSONKEY_UIDS              = "uids";
    public static final String JSONKEY_USER_IDS          = "user_ids";
    public static final String JSONKEY_DEVICE_ID         = "device_id";
    public static final String JSONKEY_PASSWORD          = "password";
    public static final String JSONKEY_SKU               = "sku";
    public static final String JSONKEY_FACEBOOK_TOKEN    = "facebook_token";
    public static final String JSONKEY_CREDENTIAL_FLAVOR = "credential_flavor";
    public static final String JSONKEY_CONSUMED          = "consumed";
    public static final String JSONKEY_CONSUMED_TYPE     = "consumed_type";
    public static final String JSONKEY_UNCONSUMED_COUNT  = "unconsumed_count";
    public static final String JSONKEY_MANUFACTURER      = "manufacturer";
    public static final String JSONKEY_MODEL             = "model";
    public static final String JSONKEY_SYSTEM_NAME       = "system_name";
    public static final String JSONKEY_SYSTEM_VERSION    = "system_version";
    public static final String JSONKEY_CLIENT_VERSION    = "client_version";
    public static final String JSONKEY_TIMEZONE          = "tz";
    public static final String JSONKEY_LOCALE            = "locale";
    public static final String JSONKEY_LANG              = "lang";
    public static final String JSONKEY_EVENT             = "event";
    public static final String JSONKEY_RECEIPT           = "receipt";
    public static final String JSONKEY_PURCHASE_TYPE     = "purchase_type";
    public static final String JSONKEY_PURCHASE_ID       = "purchase_id";
    public static final String JSONKEY_PAGE              = "page";
    public static final String JSONKEY_CONTENT_TYPE      = "content_type";
    public static final String JSONKEY_SUB_CONTENT_TYPE  = "sub_content_type";
    public static final String JSONKEY_THREAD_ID         = "thread_id";
    public static final String JSONKEY_CHAT_NAME         = "chat_name";
    public static final String JSONKEY_SUBJECT           = "subject";
    public static final String JSONKEY_DELETED           = "deleted";
    public static final String JSONKEY_IMAGE_ID          = "image_id";
    public static final String JSONKEY_REFERS_TO         = "refers_to";
    public static final String JSONKEY_CLIENT_MESSAGE_ID = "client_message_id";
    public static final String JSONKEY_CAPTION           = "caption";
    public static final String JSONKEY_FORMAT            = "format";
    public static final String JSONKEY_POSTED_TIME       = "posted_time";
    public static final String JSONKEY_MCC_MNC           = "mcc_mnc";
    public static final String JSONKEY_GROUPS            = "groups";
    public static final String JSONKEY_REJECTED          = "rejected";
    public static final String JSONKEY_ACCEPTED          = "accepted";
    public static final String JSONKEY_INVITES           = "invites";
    public static final String JSONKEY_FORMAT_VALUE      = "mp3";
    public static final String JSONKEY_PHONE             = "phone";
    public static final String JSONKEY_FORCE_CREATE      = "force_create";
    public static final String JSONKEY_SELECTED_PHONE    = "selected_phone";
    public static final String JSONKEY_SELECTED_EMAIL    = "selected_email";
    public static final String JSONKEY_USER_DELETED      = "user_deleted";
    public static final String JSONKEY_DIALING_CODE      = "dialing_code";
    public static final String JSONKEY_PHONE_NUMBER      = "phone_number";
    public static final String JSONKEY_SIGNATURE         = "signature";
    public static final String JSONKEY_BLOCKED           = "blocked";
    public static final String JSONKEY_GCMREG_GCM_ERROR  = "gcm_error";
    public static final String JSONKEY_FCMREG_FCM_TOKEN  = "gcm_token";
    public static final String JSONKEY_SHMC              = "smhc";
    public static final String JSONKEY_SIGNAL_DEVID      = "signal_device_id";
    public static final String JSONKEY_ENCRYPTED_CHAT    = "encrypted_chat";
    public static final String JSONKEY_SHOW_CONTACTS_BLOCKED  = "user_show_contacts_blocked";
    public static final String JSONKEY_REASON_FOR_MODIFICATION   = "reason_for_modification";
    public static final String JSONKEY_COUNTRY_ISO   = "country_iso";
    public static final String JSONKEY_RECAPTCHA_TOKEN   = "recaptcha_response";
    public static final String JSONKEY_SUGSTD_MESSAGE_ID = "suggested_message_id";
    public static final String JSONKEY_SUGSTD_USER_ID    = "suggested_user_id";
    public static final String JSONKEY_RESPONSE          = "response";
    /**
     * Spelled as an HTTP header name, unlike the snake_case of the surrounding keys, so it has to
     * be matched case for case against whatever carries it.
     */
    public static final String JSONKEY_RESP_RETRY_AFTER  = "Retry-After";


    // JSON values
    public static final String JSONDATA_PROFILE          = "profile";
    public static final String JSONDATA_CTYPE_TIMELINE_COUNT = "timeline_count";
    public static final String JSONDATA_ANDROID          = "Android";
    public static final String JSONDATA_aNDROID         = "android";
    public static final String JSONDATA_OP_PUT_MESSAGE   = "put_message";
    public static final String JSONDATA_OP_PUT_MESSAGE_LIVE = "put_message_live";
    public static final String JSONDATA_OP_MESSAGE_WITH_MEDIA = "message_with_media";
    public static final String JSONDATA_OP_PUT_COUNT     = "put_count";
    public static final String JSONDATA_OP_WAITING       = "waiting";
    public static final String JSONDATA_OP_START_SESSION_REUSE = "start_session_reuse";
    public static final String JSONDATA_PROFILES         = "profiles";
    public static final String JSONDATA_AUDIO_UPDATE     = "audio_update";
    public static final String JSONDATA_CONSUMED_UPDATE  = "consumed_update";
    public static final String JSONDATA_START_SESSION    = "start_session";
    public static final String JSONDATA_INVITED_FRIENDS  = "invited_friends";
    public static final String JSONDATA_SERVER_CONFIG    = "server_config_variation";
    public static final String JSONDATA_CRED_LANVODEX       = "lanvodex";
    public static final String JSONDATA_CRED_SSO         = "sso";
    public static final String JSONDATA_CRED_FACEBOOK    = "facebook";
    public static final String JSONDATA_USER_SETTINGS    = "user_settings";
    public static final String JSONDATA_DISPATCH_SOURCE_BG = "bg";
    public static final String JSONDATA_MODIFY_CONTACT_TAGS = "modify_contact_tags";

    // JSON Response field names
    public static final String JSONRESP_ERROR            = "error";
    public static final String JSONRESP_CODE             = "code";
    public static final String JSONRESP_USER_ID          = "user_id";
    public static final String JSONRESP_OP               = "op";
    public static final String JSONRESP_OP_COUNT         = "count";
    public static final String JSONRESP_NEW_USER_CREATED = "new_user_created";
    public static final String JSONRESP_THREADS          = "threads";
    public static final String JSONRESP_ROWS             = "rows";
    public static final String JSONRESP_TITLE             = "title";
    public static final String JSONRESP_THREAD_ID        = "thread_id";
    public static final String JSONRESP_CREATOR          = "creator";
    public static final String JSONRESP_RECIPIENTS       = "recipients";
    public static final String JSONRESP_CONTACTS         = "contacts";
    public static final String JSONRESP_SENT_TIMELINE    = "sent_timeline";
    public static final String JSONRESP_READ_TIMES       = "read_times";
    public static final String JSONRESP_DELIVERY_TIMES   = "delivery_times";
    public static final String JSONRESP_EMAIL            = "email";
    public static final String JSONRESP_CREATE_TIME      = "create_time";
    public static final String JSONRESP_NAME             = "name";
    public static final String JSONRESP_VERSION_OK       = "version_ok";
    public static final String JSONRESP_UPGRADE_MESSAGE  = "upgrade_message";
    public static final String JSONRESP_RV_KEY           = "rv_key";
    public static final String JSONRESP_REDIRECT_URL     = "redirect_url";
    public static final String JSONRESP_FORCE_UPGRADE         = "force_upgrade";
    public static final String JSONRESP_FORCE_UPGRADE_MESSAGE = "force_upgrade_message";
    public static final String JSONRESP_HOME_ROUTER       = "home_router";
    public static final String JSONRESP_HOME_ROUTER_IP    = "router_ip";
    public static final String JSONRESP_HOME_ROUTER_PORT  = "port";
    public static final String JSONRESP_HOME_ROUTER_ADDRESS = "address";
    public static final String JSONRESP_RANDOM_ROUTERS      = "random_routers";
    public static final String JSONRESP_ARGS                = "args";
    public static final String JSONRESP_LOGIN_PHONE         = "login_phone";
    public static final String JSONRESP_LOGIN_ID            = "login_id";
    public static final String JSONRESP_MINT_REFRESH_SKIPPED = "mint_refresh_skipped_reason";
    public static final String JSONRESP_SUBJECT         = "subject";
    public static final String JSONRESP_URL              = "url";
    public static final String JSONRESP_SHARING_URL             = "sharing_url";
    public static final String JSONRESP_TEAMS            = "teams";
    public static final String JSONRESP_FEATURE_FLAGS = "feature_flags";
    public static final String JSONRESP_SEQNO = "seqno";
    public static final String JSONRESP_ENCRYPTED_CHAT = "encrypted_chat";
    public static final String JSONRESP_CONTROLLED_CHAT = "controlled_chat";
    public static final String JSONRESP_REFRESH_TOKEN   = "refresh_token";
    public static final String JSONRESP_REFRESH_TOKEN_EXPIRES_AT   = "refresh_token_expires_at";
    public static final String JSONRESP_RESET_PASS_ON_LOGIN   = "reset_pass_on_login";
    public static final String JSONRESP_INVITED_TS = "invited_ts";
    public static final String JSONRESP_BG_CONNECTION_TTL = "bg_connection_ttl";
    public static final String JSONRESP_BUTTON_URL = "button_url";
    public static final String JSONRESP_REFRESH_SESSION_IN_BG = "refresh_session_in_bg";
    public static final String JSONRESP_BUSINESS_ID   = "business_id";
    public static final String JSONRESP_GROUPS   = "groups";

    // SSO Fields
    public static final String JSONKEY_SSO_USERNAME      = "sso_username";
    public static final String JSONKEY_SSO_BUSINESS_ID       = "business_id";
    public static final String JSONKEY_SSO_EMAIL             = "sso_email";
    public static final String JSONKEY_SSO_TOKEN             = "sso_token";
    public static final String JSONKEY_SSO_PROVIDER          = "sso_provider";

    /**
     * Same text as JSONKEY_MESSAGE_ID, ENDPOINT_ARG_MESSAGE_ID and the private bundle message-id
     * key.
     */
    public static final String MESSAGE_ID                = "message_id";
    public static final String SIGNUP_MESSAGE_ID         = "signup";

    public static final String JSONKEY_ACCOUNT_FLAGS              = "account_flags";
    public static final String JSONKEY_USER_IDENTIFIER            = "user_identifier";
    public static final String JSONKEY_BUSINESSES                 = "businesses";
    public static final String JSONKEY_PASS_THRU                  = "pass_thru";
    public static final String JSONRESP_NORM_CREATE_TIME          = "normalized_create_time";
    public static final String JSONKEY_BUSINESS_BILLING_ST        = "billing_status";
    public static final String JSONKEY_DATA_RETENTION  = "data_retention_enabled";


    //HTTP REQUEST PARAMS
    public static final String ENDPOINT_ARG_AUTO_LOGIN = "auto_login";
    public static final String ENDPOINT_ARG_SUMMARY_STYLE = "summary_style";
    public static final String ENDPOINT_ARG_DISPATCH_SOURCE = "ds";
    public static final String ENDPOINT_ARG_SUBMIT_TIME = "st";
    public static final String ENDPOINT_ARG_MODE = "mode";
    public static final String ENDPOINT_ARG_TIMELINE_LIMIT = "limit";
    public static final String ENDPOINT_ARG_LASTWAKEUPEVENT = "lastWakeupEvent";
    public static final String ENDPOINT_ARG_APP_EVENT = "app_event";
    public static final String ENDPOINT_ARG_OFFSET = "offset";
    public static final String ENDPOINT_ARG_NOW = "now";
    public static final String ENDPOINT_ARG_DESCENDING = "descending";
    public static final String ENDPOINT_ARG_SINCE_ID = "since_id";
    public static final String ENDPOINT_ARG_VERSION = "version";
    public static final String ENDPOINT_ARG_VERSION_CODE = "version_code";
    public static final String ENDPOINT_ARG_SYSTEM = "system";
    public static final String ENDPOINT_ARG_NETWORK = "network";
    public static final String ENDPOINT_ARG_USERNAME = "username";
    public static final String ENDPOINT_ARG_EMAIL = "email";
    public static final String ENDPOINT_ARG_FCM_TOKEN = "gcm_token";
    public static final String ENDPOINT_ARG_SRC_DB = "db";
    public static final String ENDPOINT_ARG_START_DATE = "start_date";
    public static final String ENDPOINT_ARG_END_DATE = "end_date";
    public static final String ENDPOINT_ARG_START_TIME = "start_time";
    public static final String ENDPOINT_ARG_END_TIME = "end_time";
    public static final String ENDPOINT_ARG_SERVER = "server";
    public static final String ENDPOINT_ARG_WANT_MEDIA = "want_media";
    public static final String ENDPOINT_ARG_WANT_TIMELINE = "want_timeline";
    public static final String ENDPOINT_ARG_MESSAGE_ID = "message_id";
    public static final String ENDPOINT_ARG_THREAD_ID = "thread_id";
    public static final String ENDPOINT_ARG_CLIENT_VERSION = "cv";
    public static final String ENDPOINT_ARG_CLIENT_NAME = "client_name";
    public static final String ENDPOINT_ARG_REQUEST_ID = "request_id";
    public static final String ENDPOINT_ARG_USER_ID_SEARCH = "user_id_search";
    public static final String ENDPOINT_ARG_HEARTBEAT = "heartbeat";
    public static final String ENDPOINT_ARG_UPTIME = "ut";
    public static final String ENDPOINT_ARG_CLIENT_TYPE = "client_type";
    public static final String ENDPOINT_ARG_DEVICE_ID = "device_id";
    public static final String ENDPOINT_ARG_IS_FB = "is_fb";
    public static final String ENDPOINT_ARG_RV_SESSION_KEY = "Rv_session_key";
    public static final String ENDPOINT_ARG_DID_FG = "did_fg";
    public static final String ENDPOINT_ARG_TYPE = "type";
    public static final String ENDPOINT_ARG_EPHEMERAL = "ephemeral";
    public static final String ENDPOINT_ARG_UUID = "uuid";




    // Bundle keys
    private static final String BUNDLE_KEY_ROW_ID        = "bundle_row_id";
    private static final String BUNDLE_KEY_ENDPOINT      = "endpoint";
    private static final String BUNDLE_KEY_MESSAGE_ID    = "message_id";
    private static final String BUNDLE_KEY_JSON          = "json";
    private static final String BUNDLE_KEY_RESCHEDULE    = "bundle_reschedule";
    private static final String BUNDLE_KEY_CONTENT_TYPE  = "content_type";
    private static final String BUNDLE_KEY_STREAMING_FILE_PATH  = "streaming_file_path";
    /**
     * Public ENDPOINT has the same text as the private BUNDLE_KEY_ENDPOINT.
     */
    public static final String ENDPOINT                 = "endpoint";
    public static final String QUEUE_STATUS             = "queued_status";
    public static final String HEADER_DURATION_MS       = "duration_ms";
    public static final String HEADER_DURATION_BYTES    = "duration_bytes";

    /**
     * SimpleDateFormat keeps internal state and is not thread-safe. This single static instance is
     * therefore only used inside a synchronized block on itself in setModifiedSince. Locale.US
     * keeps the day and month names in English whatever the device language, and the quoted parts
     * are printed literally.
     */
    private static final SimpleDateFormat httpGMTDateFormatter = new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.US);
    /**
     * A calendar fixed at a zero offset, so formatting does not depend on the device time zone.
     */
    private static final Calendar gmtCal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"), Locale.US);

    static {
        // Without this line the formatter would use the device default zone and still print the
        // literal GMT suffix. The result would then carry local wall-clock time labelled as GMT.
        httpGMTDateFormatter.setCalendar(gmtCal);
    }

    // Timing vars
    private long inceptionTime;
    private long firingTime;
    private long networkDispatchTime;
    private long submitTime;
    private long servicedTime;

    /**
     * ConcurrentHashMap rejects null keys and null values, which is why addQueryArg drops a null
     * name and turns a null value into an empty string. getQueryArgs returns this same live map,
     * so a direct put through it skips those guards.
     */
    private ConcurrentHashMap<String, String> queryArgs = new ConcurrentHashMap<String, String>();

    /**
     * Cache for generateHash, where zero means not yet computed. Once it is non-zero it never
     * changes, even if the endpoint, message id or query arguments change later.
     */
    private int requestHash = 0;

    /**
     * Only messageId gets the empty-string initializer. filename and endpoint start as null.
     */
    private String filename, endpoint, messageId = "";
    /**
     * postBody starts as null and threadId as the empty string, because the initializer binds only
     * to the last name.
     */
    private String postBody, threadId = "";
    private OutputStream outputStream;
    /**
     * Starts at 1, not 0. toString reports this value as is.
     */
    private int attempt = 1;
    private byte[] binaryData;
    private MessageHeader.CONTENT_TYPES contentType;
    /**
     * Stores any int. The STATUS_ constants above are the named codes for it.
     */
    private int status;

    /**
     * Returns REQUEST_PRIORITY_DEFAULT until setPriority runs.
     */
    public @RequestPriority int getPriority() {
        return priority;
    }

    /**
     * The annotation only guides lint. The field holds whatever int setPriority receives.
     */
    @RequestPriority
    private int priority = REQUEST_PRIORITY_DEFAULT;

    /**
     * All five fields start at zero. connectionTimeout has a setter but no getter in this class.
     */
    private int connectionTimeout, socketTimeout, retryInterval, lastFailure, scanMode;
    private int retryLimit = MAX_RETRY_LIMIT;
    /**
     * Stored without a unit check. Zero until setRetryAfter runs.
     */
    private int retryAfter;

    /**
     * The callback target. It is null until setDelegate runs, so code that calls through it has to
     * handle an unset delegate.
     */
    private RVNetClientDelegate delegate;
    /**
     * Typed as Object, so whoever reads it back must cast it.
     */
    private Object context;
    private Object networkRequestObject;
    /**
     * okio streams held for the transfer. This class only stores them and never opens or closes
     * them.
     */
    private BufferedSource dataSource;
    private BufferedSink dataSink;
    private ByteArrayList responseData;

    /**
     * All five flags start false. In particular reschedule stays false until rescheduleJob runs.
     */
    private boolean persisted, ballerStatus, ephemeral, reschedule, cancelled;

    private boolean isLongPoll;

    private String loginMethod;
    /**
     * These flags are volatile, so a write on one thread is visible to reads on another without
     * locking. The plain fields around them carry no such guarantee.
     */
    private volatile boolean isPushedStream = false;
    private volatile boolean retryPolicyOwned = false;
    private boolean runMeAsSyncRequest;

    /**
     * signalCompletion writes this flag while holding completionLock. Being volatile, it can also
     * be read correctly without the lock. Nothing in this class sets it back to false, so once it
     * is true, waitForCompletion returns immediately.
     */
    volatile boolean isComplete;
    Lock completionLock;
    Condition completionCondition;
    private String rawEndpoint;
    private String streamingFilePath;
    /**
     * The handle for a scheduled retry. It is only stored here, and cancelling it is up to the
     * caller.
     */
    private ScheduledFuture<?> retryFuture;
    /**
     * Atomic counters so that increments from several threads are not lost. They start at zero in
     * the constructor.
     */
    private AtomicInteger serverSentRetryCount;
    private AtomicInteger deadThreadRetryCount;
    /**
     * Kept in an AtomicLong so that reads and writes of the 64-bit id are atomic across threads.
     */
    private AtomicLong rowid;
    /**
     * The constructor sets this to -1, which marks no id assigned yet.
     */
    private long requestId;
    /**
     * Stays null until one of the two modified-since setters runs.
     */
    private String modifiedSince;
    /**
     * Defaults to mem in the constructor, and any later setDispatchSrc value replaces it.
     */
    private String dispatchSrc;
    private boolean dispatchBg;
    private boolean dontRetry;
    /**
     * Volatile, so a canceller installed on one thread is seen by another thread that reads it to
     * cancel.
     */
    private volatile Runnable http2Canceller;
    private volatile int queStatus;
    /**
     * Set to the empty string in the constructor, so getRejectJSON returns an empty string, not
     * null, until something assigns it.
     */
    private String gotRejectJSON;


    /**
     * Allocates the per-instance lock, condition and atomic counters, so every request gets its
     * own. Also records the creation time as the inception time.
     */
    public SessionManagerRequest() {
        serverSentRetryCount = new AtomicInteger(0);
        deadThreadRetryCount = new AtomicInteger(0);
        modifiedSince = null;
        rowid = new AtomicLong();
        requestId = -1;
        this.dispatchSrc = "mem";
        queStatus = SessionManagerRequest.NOT_IN_QUEUE;
        // UNKNOWN rather than null keeps toString and getRequestDetailsBundle, which both call
        // toString on the content type, from failing on a fresh request.
        contentType = MessageHeader.CONTENT_TYPES.UNKNOWN;
        completionLock = new ReentrantLock();
        // The condition must come from completionLock, because await and signalAll are only legal
        // while holding that same lock.
        completionCondition = completionLock.newCondition();
        gotRejectJSON = "";
        setInceptionTime(System.currentTimeMillis());
    }

    public boolean getDontRetry() {
        return dontRetry;
    }

    public void setDontRetry(boolean dontRetry) {
        this.dontRetry = dontRetry;
    }

    public int getQueStatus() {
        return queStatus;
    }

    /**
     * Accepts any int, including values outside the queue constants.
     */
    public void setQueStatus(int queStatus) {
        this.queStatus = queStatus;
    }

    public boolean isDispatchBg() {
        return dispatchBg;
    }

    public String getDispatchSrc() {
        return dispatchSrc;
    }

    public void setDispatchSrc(String dispatchSrc) {
        this.dispatchSrc = dispatchSrc;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public boolean isEphemeral() {
        return ephemeral;
    }

    public void setEphemeral(boolean ephemeral) {
        this.ephemeral = ephemeral;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public boolean isPersisted() {
        return persisted;
    }

    /**
     * True only after rescheduleJob, and false after dontRescheduleJob or on a fresh request.
     */
    public boolean isSetToBeRescheduled() {
        return reschedule;
    }

    public void dontRescheduleJob() {
        this.reschedule = false;
    }

    public void rescheduleJob() {
        this.reschedule = true;
    }

    /*
        RAW ENDPOINT VALUES
     */

    public String getRawEndpoint() {
        return rawEndpoint;
    }

    public void setRawEndpoint(String raw_endpoint) {
        this.rawEndpoint = raw_endpoint;
    }

    /**
     * Zero until setRowid runs, since a new AtomicLong starts at zero.
     */
    public long getRowid() {
        return rowid.get();
    }

    public void setRowid(long rowid) {
        this.rowid.set(rowid);
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }


    public void setPriority(@RequestPriority int priority) {
        this.priority = priority;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public int getServerSentRetryCount() {
        return serverSentRetryCount.get();
    }

    /**
     * Uses getAndIncrement, so concurrent callers each add one. The returned previous value is
     * discarded.
     */
    public void incrementServerSentRetryCount() {
        serverSentRetryCount.getAndIncrement();
    }

    public int getDeadThreadRetryCount() {
        return deadThreadRetryCount.get();
    }

    public void incrementDeadThreadRetryCount() {
        deadThreadRetryCount.getAndIncrement();
    }

    /**
     * Resets only the dead-thread count and leaves serverSentRetryCount unchanged.
     */
    public void resetDeadThreadRetryCount() {
        deadThreadRetryCount.set(0);
    }


    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect this request directly.
     */
    public ConcurrentHashMap<String, String> getQueryArgs() {
        return queryArgs;
    }

    /**
     * A null name is dropped silently, and a null value is stored as the empty string. A second
     * call with the same name replaces the old value. For example, addQueryArg("ds", null)
     * followed by addQueryArg("ds", "bg") leaves ds mapped to bg.
     */
    public void addQueryArg(String name, String value) {
        if(null == name)
            return;

        this.queryArgs.put(name, value != null ? value : "");
    }

    public String getPostBody() {
        return postBody;
    }

    /**
     * Only reports the flag set by setMeAsSyncRequest. This class does not act on it.
     */
    public boolean amISyncRequest() {
        return runMeAsSyncRequest;
    }

    public boolean isPushedStream() {
        return isPushedStream;
    }

    public void setRequestAsPushedStream(boolean flag) {
        this.isPushedStream = flag;
    }

    /**
     * Volatile so that ownership set on one thread is seen by others. Defaults to false.
     */
    public boolean isRetryPolicyOwned() {
        return retryPolicyOwned;
    }

    public void setRetryPolicyOwned(boolean flag) {
        this.retryPolicyOwned = flag;
    }

    public void setMeAsSyncRequest(boolean syncRequest) {
        this.runMeAsSyncRequest = syncRequest;
    }

    public void setPostBody(String postBody) {
        this.postBody = postBody;
    }


    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }



    public RVNetClientDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(RVNetClientDelegate delegate) {
        this.delegate = delegate;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns exactly the same field as getEndpoint.
     */
    public String getEndpointString() {
        return endpoint;
    }

    /**
     * Stores the array reference, so later writes to the caller's array show up here.
     */
    public void setBinaryData(byte[] data) {
        this.binaryData = data;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public void setStreamingFilePath(String streamingFilePath) {
        this.streamingFilePath = streamingFilePath;
    }

    public String getStreamingFilePath() {
        return streamingFilePath;
    }

    /**
     * Null until setResponseData runs.
     */
    public ByteArrayList getResponseData() {
        return this.responseData;
    }

    public void setResponseData(ByteArrayList responseData) {
        this.responseData = responseData;
    }

    /**
     * Builds a log line from the endpoint, the filtered query arguments, messageId, contentType,
     * attempt and lastFailure, and appends hashCode directly after the closing bracket with no
     * separator. If anything inside throws, for example a content type set to null, it logs a
     * warning and returns an empty string instead of propagating the exception.
     */
    @Override
    public String toString() {
        try {
            // Goes through buildQueryArgsString instead of printing queryArgs directly, so the
            // session-key argument is left out of the text.
            String queryAgs = buildQueryArgsString();

            return "SessionManagerRequest [endpoint=" + endpoint
                    + "  queryArgs=" + queryAgs + ", messageId=" + this.messageId
                    + ", contentType=" + contentType.toString()
                    + ", attempt=" + attempt
                    + ", lastFailure=" + lastFailure
                    + " ]" + this.hashCode();
        }
        catch (Exception e) {
            logger.warn("CF >> Exception at SMRequest Object " + UtilsTrace.toStackTrace(e));
            return "";
        }
    }

    // Leaves out the session key so it never ends up in logs
    private String buildQueryArgsString() {

        // Each entry's toString prints key=value, and every entry is followed by a comma and a
        // space, including the last one. For example, a single entry ds=bg gives queryArgs={ds=bg,
        // }, and an empty map gives queryArgs={}.
        StringBuffer result = new StringBuffer();
        // An unmodifiable view over the concurrent map. Its iteration is weakly consistent, so a
        // concurrent addQueryArg does not throw ConcurrentModificationException, but the loop may
        // or may not see that entry.
        Map<String, String> inputMap = Collections.unmodifiableMap(queryArgs);
        result.append("queryArgs={");

        for (Map.Entry<String, String> entry : inputMap.entrySet()) {
            if(ENDPOINT_ARG_RV_SESSION_KEY.equals(entry.getKey())) {
                continue;
            }
            result.append(entry.toString());
            result.append(", ");
        }

        result.append("}");

        return result.toString();
    }

    /**
     * Object.clone copies fields one by one, so the copy shares the same queryArgs map, atomic
     * counters, lock, condition, delegate, streams and byte array as the original. Only primitive
     * fields and the references themselves are duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return (SessionManagerRequest) super.clone();
    }

    /**
     * Sets isComplete while holding the lock, then wakes every waiter. Because waitForCompletion
     * tests the flag under the same lock, a waiter cannot check the flag, miss this signal and
     * then sleep forever.
     */
    public void signalCompletion() {
        try {
            completionLock.lock();
            this.isComplete = true;
            completionCondition.signalAll(); // notify any thread waiting for completion
        }
        finally {
            completionLock.unlock();
        }
    }

    /**
     * Blocks the caller until signalCompletion has run on this same instance, and has no timeout.
     * An interrupt ends the wait early and the thread's interrupt flag is set again, so returning
     * does not prove the request completed.
     */
    public void waitForCompletion()
    {
        try {
            completionLock.lock();

            // The loop re-checks the flag after each wake-up. This covers spurious wake-ups, and
            // it means a signal sent before the wait began lets the caller return without
            // blocking.
            while(!isComplete) {
                completionCondition.await();
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt status that await cleared when it threw, so callers further
            // up can still see the interrupt.
            Thread.currentThread().interrupt();
        }
        finally {
            completionLock.unlock();
        }
    }

    /**
     * Sums the hashCode of every query-argument value, then messageId, then endpoint, and ignores
     * the argument names. Because addition does not depend on order, map ordering does not matter,
     * and int overflow simply wraps. For example, endpoint "a" (97), messageId "" (0) and one
     * argument with value "b" (98) give 195. A result of zero is not cached, so it is computed
     * again on every call.
     */
    public int generateHash() {
        if (0 != requestHash)
            return requestHash;

        requestHash = 0;

        if (null != queryArgs) {
            for (Map.Entry<String, String> e : queryArgs.entrySet()) {
                // Values are never null here, because the map rejects them and addQueryArg
                // replaces null with the empty string. Two requests whose arguments differ only in
                // their names therefore get the same sum.
                requestHash += e.getValue().hashCode();
            }
        }
        if (null != messageId) {
            requestHash += messageId.hashCode();
        }

        if (null != endpoint) {
            requestHash += endpoint.hashCode();
        }
        // Applied after the full sum, so the sign is removed only once, at the end.
        requestHash = Math.abs(requestHash);
        return requestHash;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getAttempt() {
        return attempt;
    }

    /**
     * Replaces the counter outright. Nothing here bumps it on each try.
     */
    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public MessageHeader.CONTENT_TYPES getContentType() {
        return contentType;
    }

    public void setContentType(MessageHeader.CONTENT_TYPES contentType) {
        this.contentType = contentType;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Zero until setStatus runs, and zero is not one of the STATUS_ constants.
     */
    public int getStatus(){
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    /**
     * Not checked against MAX_RETRY_LIMIT, so larger or negative values are stored as given.
     */
    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    /**
     * Stored in servicedTime, and read back through getServicedTime.
     */
    public void setServiceTime(long serviceTime) {
        this.servicedTime = serviceTime;
    }

    public long getServicedTime(){
        return servicedTime;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setBallerStatus(boolean ballerStatus) {
        this.ballerStatus = ballerStatus;
    }

    public int getLastFailure() {
        return lastFailure;
    }

    public void setLastFailure(int lastFailure) {
        this.lastFailure = lastFailure;
    }


    public String getModifiedSince() {
        return modifiedSince;
    }

    /**
     * Stores the fixed constant without using the formatter, so no lock is needed here.
     */
    public void setEpochAsModifiedSince() {
        this.modifiedSince = sinceModifiedEpochString;
    }

    public void setModifiedSince(@NonNull Date date) {
        synchronized (httpGMTDateFormatter) {
            this.modifiedSince = httpGMTDateFormatter.format(date);
        }
    }

    public void setFiringTime(long firingTime) {
        this.firingTime = firingTime;
    }

    public long getInceptionTime() {
        return inceptionTime;
    }

    /**
     * Overwrites the value the constructor recorded from System.currentTimeMillis.
     */
    public void setInceptionTime(long inceptionTime) {
        this.inceptionTime = inceptionTime;
    }

    public int getRetryAfter() {
        return retryAfter;
    }

    /**
     * Stored as given, with no unit conversion or range check.
     */
    public void setRetryAfter(int retryAfter) {
        this.retryAfter = retryAfter;
    }

    public int getScanMode() {
        return scanMode;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }


    /**
     * Written here, and this class never reads it back.
     */
    public void setIsLongPoll(boolean isLP) {
        this.isLongPoll = isLP;
    }

    public long getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }

    /**
     * Only the reference is kept. Replacing it does not cancel the earlier future.
     */
    public void setRetryFuture(ScheduledFuture<?> retryFuture) {
        this.retryFuture = retryFuture;
    }

    public ScheduledFuture<?> getRetryFuture() {
        return this.retryFuture;
    }

    public void setLoginMethod(String loginMethod) {
        this.loginMethod = loginMethod;
    }

    public String getLoginMethod() {
        return this.loginMethod;
    }

    public BufferedSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(BufferedSource dataSource) {
        this.dataSource = dataSource;
    }

    public BufferedSink getDataSink() {
        return dataSink;
    }

    public void setDataSink(BufferedSink dataSink) {
        this.dataSink = dataSink;
    }

    public Object getNetworkRequestObject() {
        return networkRequestObject;
    }

    public void setNetworkRequestObject(Object networkRequestObject) {
        this.networkRequestObject = networkRequestObject;
    }

    /**
     * Null until setHttp2Canceller runs, so callers must check before running it.
     */
    public Runnable getHttp2Canceller() {
        return http2Canceller;
    }

    public void setHttp2Canceller(Runnable http2Canceller) {
        this.http2Canceller = http2Canceller;
    }

    public String getRejectJSON() {
        return this.gotRejectJSON;
    }

    /**
     * Calls equals on the enum constant, so a null contentType gives false instead of throwing.
     */
    public boolean isAudioRequest() {
        return MessageHeader.CONTENT_TYPES.AUDIO.equals(this.contentType);
    }


    /**
     * Copies only the row id, endpoint, message id, post body, content-type text, streaming path
     * and the reschedule flag, stored as 1 or 0. Everything else, such as query arguments,
     * priority, delegate and retry counters, is not carried over. smRequest and its content type
     * must be non-null, or the calls below throw.
     */
    public static Bundle getRequestDetailsBundle(SessionManagerRequest smRequest){
        Bundle bundle = new Bundle();
        bundle.putLong(BUNDLE_KEY_ROW_ID, smRequest.getRowid());
        bundle.putString(BUNDLE_KEY_ENDPOINT, smRequest.getEndpoint());
        bundle.putString(BUNDLE_KEY_MESSAGE_ID, smRequest.getMessageId());
        bundle.putString(BUNDLE_KEY_JSON, smRequest.getPostBody());
        // Stored as the enum's text, and getContentTypeFromString turns it back on the reading
        // side.
        bundle.putString(BUNDLE_KEY_CONTENT_TYPE, smRequest.getContentType().toString());
        bundle.putString(BUNDLE_KEY_STREAMING_FILE_PATH, smRequest.getStreamingFilePath());
        // Stored as an int rather than a boolean. The reader treats exactly 1 as true and anything
        // else, including a missing key, as false.
        bundle.putInt(BUNDLE_KEY_RESCHEDULE, smRequest.isSetToBeRescheduled() ? 1: 0);
        return bundle;
    }

    /**
     * Rebuilds a brand-new request, so every field not read from the bundle keeps its constructor
     * default: a new inception time, priority DEFAULT, an empty query map and a requestId of -1. A
     * null bundle gives null instead of an empty request.
     */
    public static SessionManagerRequest getSessionManagerRequestFromBundle(Bundle jobDetails){
        if(null == jobDetails) {
            return null;
        }

        SessionManagerRequest smReq = new SessionManagerRequest();
        // A missing row id key reads back as 0.
        smReq.setRowid(jobDetails.getLong(BUNDLE_KEY_ROW_ID));
        // The two-argument getString returns the empty string both when the key is missing and
        // when the stored value is null. A null endpoint or post body written by
        // getRequestDetailsBundle therefore comes back as the empty string, not null.
        smReq.setMessageId(jobDetails.getString(BUNDLE_KEY_MESSAGE_ID, ""));
        smReq.setEndpoint(jobDetails.getString(BUNDLE_KEY_ENDPOINT, ""));
        smReq.setPostBody(jobDetails.getString(BUNDLE_KEY_JSON, ""));
        smReq.setContentType(MessageHeader.getContentTypeFromString(jobDetails.getString(BUNDLE_KEY_CONTENT_TYPE, "")));
        smReq.setStreamingFilePath(jobDetails.getString(BUNDLE_KEY_STREAMING_FILE_PATH, ""));
        // Uses the explicit else branch so the flag is set either way, without relying on the
        // constructor's false default.
        if(1 == jobDetails.getInt(BUNDLE_KEY_RESCHEDULE)){
            smReq.rescheduleJob();
        }
        else {
            smReq.dontRescheduleJob();
        }

        return smReq;
    }


    /**
     * A plain holder of package-private fields with no methods. forceFacebookSignup starts false,
     * and every other field starts null.
     */
    public static class JoinLanvodexRequest {
        String email;
        String password;
        String codeQuery;
        String method;
        RVNetClientDelegate joinLanvodexRequestDelegate;
        boolean forceFacebookSignup = false;
        String accessToken;
        String ssoProvider;
        String ssoUserName;
        String ssoBusinessId;
    }

    /**
     * SOURCE retention means the annotation is gone after compilation. Only lint and the IDE check
     * that priority values are among these four constants.
     */
    @java.lang.annotation.Retention(RetentionPolicy.SOURCE)
    @IntDef({REQUEST_PRIORITY_DEFAULT, REQUEST_PRIORITY_NORMAL, REQUEST_PRIORITY_HIGH, REQUEST_PRIORITY_URGENT})
    public @interface RequestPriority {
    }


}
