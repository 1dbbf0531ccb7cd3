/*
 * Builds a per-message record in two ways: from a database cursor row read by fixed column
 * positions, or from a JSON message object read by key. It can write a subset of its fields back
 * to JSON through retreiveMessageJsonFromHeaderObject. Content-type and talk-mode strings are
 * mapped to enums through static lookup maps. For private-chat media, per-message key bytes are
 * loaded, and areDecryptionKeysAvailable checks them per content type. Receipts, likes, durations
 * and recall data live in a MessageMeta that several setters keep in step with the header's own
 * fields. Static helpers copy key and body fields from one JSON message object into another.
 */
package com.norvibex.lanvodex.MessageControl;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.JSONUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.norvibex.lanvodex.billing.Base64;
import com.norvibex.lanvodex.billing.Base64DecoderException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable and not synchronized. setMessageId, setThreadId, setDurationMs,
 * setDurationBytes and both setRecallJSON overloads also write into the shared meta object, so the
 * header and its meta must be changed through these setters to stay consistent.
 */
public class MessageHeader {

    /**
     * Values of the sub_content_type field that the JSON constructor compares against to set the
     * summary flags. Only SUMMARY_DATA makes setSummarizedText(JSONObject) copy the body into
     * summarizedText.
     */
    public static final String SUMMARY_DATA                             = "summary_data";
    public static final String SUMMARIZATION_INITIATED                  = "summary_initiated";
    public static final String SUMMARIZATION_FAILED                     = "summary_failed";

    /**
     * Translation sub_content_type values. TRANSLATE_DATA also gates setTranslatedText(JSONObject)
     * and, together with a non-empty body, the translationCompleted flag.
     */
    public static final String TRANSLATE_DATA                           = "translation_data";
    public static final String TRANSLATE_FAILED                         = "translation_failed";
    public static final String TRANSLATE_INITIATED                      = "translation_initiated";


    public static final String KEY_JSON_DECRYPTED_HEADER                = "decrypted_header";

    public static final String KEY_JSON_USER_ID                         = "user_id";

    /**
     * Keys read by the JSON constructor and, for a subset, written back by
     * retreiveMessageJsonFromHeaderObject. Changing a value here changes both the parsed and the
     * produced JSON.
     */
    public static final String KEY_JSON_FROM                            = "from";
    public static final String KEY_JSON_SENDER_NAME                     = "sender_name";
    public static final String KEY_JSON_SUBJECT                         = "subject";
    public static final String KEY_JSON_SUBJECT_PRIVATE_CHAT            = "subject_private_chat";
    public static final String KEY_JSON_TITLE                           = "title";
    public static final String KEY_JSON_TITLE_PRIVATE_CHAT              = "title_private_chat";
    public static final String KEY_JSON_CHAT_NAME                       = "chat_name";
    public static final String KEY_JSON_COMPLETE                        = "complete";
    public static final String KEY_JSON_PROFILES                        = "profiles";
    public static final String KEY_JSON_TEAMS                           = "teams";
    public static final String KEY_JSON_CONTROLLED_CHAT                 = "controlled_chat";
    public static final String KEY_JSON_MATCH_LIST                      = "match_list";
    public static final String KEY_JSON_GROUPS                          = "groups";
    public static final String KEY_JSON_SMS_COPY                        = "sms_copy";
    public static final String KEY_JSON_NOTIFICATION_TYPE               = "notification_type";
    public static final String KEY_JSON_DEEP_LINK                       = "deep_link";

    //posted times
    public static final String KEY_JSON_POSTED_TIME                     = "posted_time";
    public static final String KEY_JSON_LATEST_UPDATE_TS                = "latest_update_ts";

    /**
     * Fallback duration keys. The JSON constructor reads these only when the audio_duration_ms or
     * audio_length_bytes keys are absent. offset is read into downloadOffset only when present.
     */
    public static final String KEY_JSON_DURATION_MS                     = "duration_ms";
    public static final String KEY_JSON_DURATION_BYTES                  = "duration_bytes";
    public static final String KEY_JSON_OFFSET                          = "offset";

    public static final String KEY_JSON_CREATOR                         = "creator";
    public static final String KEY_JSON_EMAIL                           = "email";
    public static final String KEY_JSON_PHONE                           = "phone";

    // for message metadata
    public static final String KEY_JSON_META                            = "meta";
    /**
     * Same string as KEY_JSON_POSTED_TIME, but looked up inside the nested meta object. There it
     * is read with getDouble, so its absence aborts the receipt parsing.
     */
    public static final String KEY_JSON_META_POSTED_TIME                = "posted_time";
    public static final String KEY_JSON_META_BYTES                      = "bytes";
    public static final String KEY_JSON_META_MS                         = "ms";
    /**
     * receipts maps each user id to an object whose r and d entries are offsets. Each offset is
     * added to the meta posted time to give an absolute read or delivery time.
     */
    public static final String KEY_JSON_META_RECEIPTS                   = "receipts";
    public static final String KEY_JSON_META_RECEIPTS_READ              = "r";
    public static final String KEY_JSON_META_RECEIPTS_DELIV             = "d";

    public static final String KEY_JSON_BODY                            = "body";
    public static final String KEY_JSON_CONTENT                         = "content";
    public static final String KEY_JSON_RECIPIENTS                      = "recipients";
    public static final String KEY_JSON_TO                              = "to";
    public static final String KEY_JSON_REFERS_TO                       = "refers_to";
    public static final String KEY_JSON_TAGS                            = "tags";
    /**
     * Key inside the tags object holding the time of arrival as an integer string. Both
     * constructors parse it with Long.valueOf.
     */
    public static final String KEY_JSON_TAGS_TOA                        = "toa";
    public static final String KEY_JSON_TIMESTAMP                       = "timestamp";

    public static final String KEY_JSON_CREATE_TIME                     = "create_time";
    /**
     * The JSON constructor prefers normalized_create_time over create_time. Serialization writes
     * the timestamp back under the normalized key only.
     */
    public static final String KEY_JSON_NORM_CREATE_TIME                = "normalized_create_time";
    public static final String KEY_JSON_EPHEMERAL                       = "ephemeral";
    public static final String KEY_JSON_TALK_MODE                       = "talk_mode";
    public static final String KEY_JSON_CONTENT_TYPE                    = "content_type";

    public static final String KEY_JSON_CONTENT_ID                      = "content_id";
    public static final String KEY_JSON_CONTENT_JSON                    = "content_json";
    public static final String KEY_JSON_IMAGE_FORMAT                    = "fmt";
    public static final String KEY_JSON_IMAGE_HEIGHT                    = "h";
    public static final String KEY_JSON_IMAGE_WIDTH                     = "w";
    public static final String KEY_JSON_DIMENSIONS                      = "dimensions";
    public static final String KEY_JSON_VIDEO_HEIGHT                    = "height";
    public static final String KEY_JSON_VIDEO_WIDTH                     = "width";
    public static final String KEY_JSON_UI_CELL_HEIGHT                  = "ui_cell_height";
    public static final String KEY_JSON_RESPONSE_LANGUAGE               = "response_language";


    public static final String KEY_JSON_ORIG_SENDER_ID                  = "orig_sender_id";
    public static final String KEY_JSON_SUB_CONTENT_TYPE                = "sub_content_type";
    public static final String KEY_JSON_LENGTH                          = "length";
    public static final String KEY_JSON_COUNT                           = "count";
    public static final String KEY_JSON_CONSUMED                        = "consumed";
    public static final String KEY_JSON_MENTIONS                        = "mentions";
    public static final String KEY_JSON_USER_IDS                        = "user_ids";
    public static final String KEY_JSON_DURATION                        = "duration";
    public static final String KEY_JSON_SYSTEM_GENERATED                = "system_generated";
    public static final String KEY_JSON_MESSAGE_ID                      = "message_id";
    public static final String KEY_JSON_MESSAGE_IDS                     = "message_ids";
    public static final String KEY_JSON_THREAD_ID                       = "thread_id";
    public static final String KEY_JSON_THREAD_META                     = "thread_meta";
    public static final String KEY_JSON_FINAL_MESSAGE_ID                = "final_message_id";
    public static final String KEY_JSON_FAVORITES_MESS_ID               = "favorites_message_id";
    /**
     * Preferred duration keys in the JSON constructor and in the revox fallback.
     * retreiveMessageJsonFromHeaderObject writes durations under these names, so a round trip
     * reads them back first.
     */
    public static final String KEY_JSON_AUDIO_DURATION_MS               = "audio_duration_ms";
    public static final String KEY_JSON_AUDIO_LENGTH_BYTES              = "audio_length_bytes";
    public static final String KEY_JSON_VIDEO_DURATION                  = "video_duration_ms";
    public static final String KEY_JSON_VIDEO_LENGTH                    = "video_length_bytes";
    public static final String KEY_JSON_AUDIO_UPDATE_RATCHET            = "audio_update_ratchet";
    public static final String KEY_JSON_RECEIVED_BY_ROUTERS             = "received_by_routers";
    public static final String KEY_JSON_LIKE                            = "like";
    public static final String KEY_JSON_LIKE_TIMES                      = "like_times";

    public static final String KEY_JSON_THEIR_ADDRESS_BOOK              = "their_ab";
    public static final String KEY_JSON_MY_ADDRESS_BOOK                 = "my_ab";

    public static final String KEY_JSON_DOWNLOAD_STATUS                 = "download_status";
    public static final String KEY_JSON_UPLOAD_STATUS                   = "upload_status";

    public static final String KEY_REPLIES_TO                           = "replies_to";
    /**
     * revox holds a nested message object. setRevoxJSON derives the revox sender id, sender name
     * and thread id from it.
     */
    public static final String KEY_JSON_REVOX                           = "revox";
    public static final String KEY_JSON_ALT_TEXT                        = "alt_text";
    public static final String KEY_JSON_GEO                             = "geo";

    public static final String KEY_JSON_CONTENT_LOCATION                = "location";
    /**
     * Honoured by the JSON constructor only for private-chat messages. Otherwise msgDecrFailed
     * keeps its default of true.
     */
    public static final String KEY_JSON_IS_MSG_DECR_FAILED              = "msg_decr_failed";
    public static final String KEY_JSON_SILENT                          = "silent";

    /**
     * Either flag being true marks a JSON message as private chat in isPrivateChatMsg.
     */
    public static final String KEY_JSON_ENCRYPTED_CHAT                  = "encrypted_chat";
    public static final String KEY_JSON_ENCRYPTED_CHAT_CLIENT_FLAG      = "encrypted";

    public static final String KEY_JSON_GEO_LATITIUDE                   = "latitude";
    public static final String KEY_JSON_GEO_LONGITUDE                   = "longitude";
    public static final String KEY_JSON_GEO_ALTITUDE                    = "altitude";
    public static final String KEY_JSON_GEO_REVERSE_GEO                 = "rev_geo";

    /**
     * systemStatus values. isSystemPeopleMatch needs an exact match, while isSystemGrowth accepts
     * any status that starts with growth.
     */
    public static final String SYSTEM_TYPE_GROWTH                       = "growth";
    public static final String SYSTEM_TYPE_PEOPLE_MATCHER               = "peoplematcher";

    /**
     * Default format used for an image reply when the replied-to content_json has no fmt entry.
     */
    public static final String IMAGE_FORMAT_JPG                         = "jpg";
    public static final String IMAGE_FORMAT_GIF                         = "gif";

    /**
     * The only two strings that talkModeStringMap maps. Every other talk_mode value parses as
     * UNKNOWN.
     */
    public static final String TALK_MODE_STRING_PTT                     = "ptt";
    public static final String TALK_MODE_STRING_CALL                    = "call";

    /**
     * Each constant carries its wire string, and toString returns that string rather than the
     * constant name. Some differ, e.g. SUMMARIZATION_UPDATE is sent as summary_update, so compare
     * with equalStringType or toString, never name().
     */
    public enum CONTENT_TYPES {

        //a user sent audio message
        AUDIO("audio"),
        //a user sent text message
        TEXT("text"),

        DCM("device_consistency"),

        GSK("group_sender_key"),
        //a user sent a image based message
        IMAGE("image"),
        //a user sent a video message
        VIDEO("video"),

        AUDIO_UPDATE("audio_update"),

        CONSUMED_UPDATE("consumed_update"),

        CONTACTS("contacts"),

        PROFILE("profile"),

        SETTINGS("settings"),

        ALERT("alert"),

        CONSUME_MESSAGES("consume_messages"),

        DELETE_MESSAGES("delete_messages"),

        RECALL_MESSAGES("recall_messages"),

        UI_TEXT("ui_text"),

        AB_SWITCHES("ab_switches"),

        REMOVE_PARTICIPANT("remove_participant"),

        ADD_PARTICIPANTS("add_participants"),

        MATCH_LIST("match_list"),

        USER_SETTINGS("user_settings"),

        ACK_MESSAGE("ack_message"),

        START_THREAD("start_thread"),

        TEAMS_CHANGED("teams_changed"),

        READ_RECEIPT("read_receipt"),

        DELIVERY_RECEIPT("delivery_receipt"),

        ACCOUNT_UPGRADE("account_upgrade"),

        MODIFY_CHAT_NAME("modify_chat_name"),

        TEAMS("teams"),

        PUBLIC_PROFILES("public_profiles"),

        THREAD_META("thread_meta"),

        MODIFY_THREAD_META("modify_thread_meta"),

        FILE_SHARE("file_share"),

        MODIFY_CONTROLLED_CHAT("modify_controlled_chat"),

        TIMELINE_COMPLETE("timeline_complete"),

        BANNER("banner"),

        LIKE_RECEIPT("like_receipt"),

        UNKNOWN("unknown"),

        SIGNAL_DEVICES("signal_devices"),

        PRE_KEY_COUNT("pre_key_count"),

        LOGOUT_USER("logout_user"),

        TRANSCRIPTION_UPDATE("transcription_update"),

        SUMMARIZATION_UPDATE("summary_update"),

        TRANSLATION_UPDATE("translation_update"),

        CHAT_SUMMARY_INIT("chat_summary_initiated"),

        CHAT_SUMMARY_DATA("chat_summary_data"),

        CHAT_SUMMARY_UPDATE("chat_summary_update"),

        CHAT_SUMMARY_FAILED("chat_summary_failed"),

        BADGE_COUNT("badge_count");


        /**
         * Wire string given to each constant; compared case-sensitively everywhere in this class.
         */
        private final String mName;

        CONTENT_TYPES(String name) {
            mName = name;
        }

        /**
         * Exact, case-sensitive comparison against the wire string. Passing null returns false
         * because String.equals(null) is false.
         */
        public boolean equalStringType(String otherName) {
            return mName.equals(otherName);
        }

        /**
         * Returns the wire string. The static map is keyed on this value, and serialization writes
         * it as content_type, so changing it breaks parsing of stored and received messages.
         */
        public String toString() {
            return this.mName;
        }

        public boolean isAudioOrUpdate(){
            return (this.equals(AUDIO) ||
                    this.equals(AUDIO_UPDATE));
        }

        /**
         * Includes TEXT, unlike usesAesKeys. A type can therefore count as encryptable without any
         * per-message key bytes being loaded for it.
         */
        public boolean isEncryptable(){
            return (this.equals(AUDIO)
                    || this.equals(TEXT)
                    || this.equals(VIDEO)
                    || this.equals(IMAGE)
            );
        }

        /**
         * Gates key loading in the cursor constructor. Only these three types read AES key and IV
         * columns.
         */
        public boolean usesAesKeys(){
            return (this.equals(IMAGE)
                    || this.equals(VIDEO)
                    || this.equals(AUDIO));
        }
    }

    /**
     * Filled once in the static block below from every CONTENT_TYPES value, keyed by wire string.
     */
    private static final HashMap<String, CONTENT_TYPES> contentTypeStringMap;

    /**
     * Never returns null: null, empty or unmapped strings all yield UNKNOWN. Lookup is
     * case-sensitive, so "video" gives VIDEO while "Video" gives UNKNOWN.
     */
    public static CONTENT_TYPES getContentTypeFromString(String contentTypeString) {
        if (!StringUtils.isEmpty(contentTypeString) && contentTypeStringMap.containsKey(contentTypeString)) {
            return contentTypeStringMap.get(contentTypeString);
        }
        return CONTENT_TYPES.UNKNOWN;
    }

  /**
   * Counts TEXT as well as audio, image and video. type must already be set; on a header from the
   * no-argument constructor type is null, and the equals call throws.
   */
  public boolean isMediaMessage() {
        return (isAudioMessage() || (type.equals(CONTENT_TYPES.TEXT)) || isImage() || (type.equals(CONTENT_TYPES.VIDEO)));

  }
    public boolean isAudioMessage() {
        return type.equals(CONTENT_TYPES.AUDIO);
    }

    public boolean isImage() {
        return type.equals(CONTENT_TYPES.IMAGE);
    }

    /**
     * Looks the user id up in the likes map, which the cursor constructor fills from its like
     * column. The JSON constructor only sets meta's liked flag and adds no entries here.
     */
    public boolean isLikedBy(String userId) {
        return meta.getLikes().containsKey(userId);
    }

    /**
     * Uses the signed-in user's id from the session singleton; the result depends on who is logged
     * in when called.
     */
    public boolean isLikedByMe() {
        return isLikedBy(SessionManager.getInstance().getUserId());
    }

    /**
     * Number of distinct user ids in the likes map; a repeated id in the stored list counts once.
     */
    public int getLikesCount() {
        return meta.getLikes().size();
    }

    /**
     * Private means either a private hot line or a private group chat, decided only from the
     * thread id format via Utils.
     */
    public static boolean isPrivateChatFromThreadId(String threadId) {
        return Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId);
    }



    /**
     * UNKNOWN is the fallback for any talk_mode string other than ptt or call.
     */
    public enum TALK_MODES {
        TM_PTT,
        TM_CALL,
        UNKNOWN
    }

    static {

        // Static initializers run in textual order, so this map is ready before any static or
        // instance method can call getContentTypeFromString.
        contentTypeStringMap = new HashMap<>();
        //create the totally dumb fucking map of name to type
        for (CONTENT_TYPES mode : CONTENT_TYPES.values()) {
            contentTypeStringMap.put(mode.toString(), mode);
        }
    }

    /**
     * Holds two entries only; UNKNOWN is deliberately absent, so lookups for it fall through to
     * the default return.
     */
    private static final HashMap<String, TALK_MODES> talkModeStringMap;


    static {
        talkModeStringMap = new HashMap<>();

        // create the totally dumb fucking map of name to type
        for (TALK_MODES mode : TALK_MODES.values()) {
            // Each mode is mapped to its wire constant explicitly, because TALK_MODES carries no
            // string of its own.
            switch(mode) {
                case TM_CALL:
                    talkModeStringMap.put(TALK_MODE_STRING_CALL, TALK_MODES.TM_CALL);
                    break;
                case TM_PTT:
                    talkModeStringMap.put(TALK_MODE_STRING_PTT, TALK_MODES.TM_PTT);
                    break;
                case UNKNOWN:
                default:
                    //do nothing;
                    break;
            }
        }
    }

    /**
     * "ptt" gives TM_PTT, "call" gives TM_CALL, and null, empty or any other string gives UNKNOWN.
     */
    public static TALK_MODES getTalkModeTypeFromString(String talkModeTypeString) {
        if (!StringUtils.isEmpty(talkModeTypeString) && talkModeStringMap.containsKey(talkModeTypeString)) {
            return talkModeStringMap.get(talkModeTypeString);
        }
        return TALK_MODES.UNKNOWN;
    }

    public static final String KEY_JSON_RATCHET                         = "ratchet";
    public static final String KEY_JSON_GROUP_RATCHET                   = "group_ratchet";


    /**
     * Returns true for any non-null object; the object's contents are not examined.
     */
    public static boolean hasGroupRatchet(JSONObject jsonObject) {
        return (jsonObject != null);
    }

    /**
     * Same rule as hasGroupRatchet: only a null check.
     */
    public static boolean hasRatchet(JSONObject jsonObject) {
        return (jsonObject != null);
    }

    private static final String TAG = "MessageHeader";
    /**
     * Passed to Utils.handleException when the JSON constructor or setRepliesToJSON catch a parse
     * error.
     */
    private static final RVLog logger = new RVLog(TAG);

    /**
     * Database row id, read from cursor column 0. Stays 0 for headers built from JSON.
     */
    private long rowId;

    private String messageId;
    private String seqNumber;
    private String suggestedMessageId;
    private String threadId;
    private String senderName;
    private JSONObject contentJson;
    private String contentId;
    private String subType;
    private String subject;
    private String body;
    private String from;
    /**
     * Kept in step with revoxJSON by setRevoxJSON. Empty strings mean no revox.
     */
    private String revoxSenderId                    = "";
    private String revoxSenderName                  = "";
    private String origSenderId;

    /**
     * Starts empty. Both constructors replace it with the Gson-parsed list when mention data is
     * present.
     */
    private ArrayList<MessageMention> mentions      = new ArrayList<>();
    /**
     * Stays null unless the JSON has a to key. Serialization omits the to array when this is null.
     */
    private ArrayList<String> to;

    // this is being used to fetch message metadata posted time, readers, deliveries, duration info
    private MessageMeta meta                        = new MessageMeta();

    private JSONArray refersTo;
    private JSONObject mixInfo;
    private JSONObject tags;

    /**
     * From cursor column 3, or from the JSON normalized_create_time or create_time keys; -1 when
     * JSON has neither.
     */
    private double timestamp;
    private double postedTime;
    private int durationMs;
    private int durationBytes;
    private boolean consumed;
    private boolean ephemeral;
    private TALK_MODES talkMode;
    private CONTENT_TYPES type;
    private JSONObject location;
    private boolean hasLocation;
    private String geoString;
    private boolean isPrivateChat;
    private int playPositionBytes;
    private int uploadStatus;
    /**
     * Derived from cursor column 21 being exactly 1, while downloadStatus keeps that column's raw
     * value.
     */
    private boolean downloaded;
    private int downloadStatus;
    /**
     * Milliseconds parsed from tags.toa. The JSON constructor uses the current wall-clock time
     * when tags exist without toa, and leaves it at 0 when there are no tags.
     */
    private long timeOfArrival;
    private String systemStatus                     = "";
    private boolean silent;
    private String notificationType                 = "";

    /**
     * Status flags for transcription, summary and translation. Cursor rows store them as 1 for
     * true; the JSON constructor derives them from sub_content_type.
     */
    private boolean transcriptionInitiated          = false;
    private boolean transcriptionCompleted          = false;
    private boolean transcriptionFailed             = false;
    private boolean summarizationInitiated          = false;
    private boolean summarizationCompleted          = false;
    private boolean summarizationFailed             = false;
    private String summarizedText                   = "";

    private boolean translationInitiated            = false;
    private boolean translationCompleted            = false;
    private boolean translationFailed               = false;
    private String translatedText                   = "";
    private String translationLanguage              = "";

    /**
     * Reply fields below are derived from repliesToJSON by setRepliesToJSON and are not reset by
     * types that the switch there ignores.
     */
    private String revoxMessageId;
    private String revoxThreadId;
    private JSONObject revoxJSON;
    private String repliesToMessageId               = "";
    private String repliedWithContentTypeString     = "";
    private CONTENT_TYPES repliedWithContentType    = CONTENT_TYPES.UNKNOWN;
    private String replyFrom                        = "";
    private String replierSenderName                = "";
    private String replyBody                        = "";
    private String repliesToDuration                = "";
    private String repliesToThumbnailId             = "";
    private String repliesToImageFormat             = "";
    private JSONObject repliesToJSON;

    private int downloadOffset;
    /**
     * Defaults to true. Cursor rows overwrite it from column 38; JSON overwrites it only for
     * private-chat messages that carry the flag.
     */
    private boolean msgDecrFailed = true;

    /**
     * Raw key bytes, Base64-decoded from cursor columns or extracted from JSON for private-chat
     * media. Null when absent or when decoding failed.
     */
    private byte[] aesKey;
    private byte[] hmacKey;
    private byte[] sha256Key;
    private byte[] thumbnailSha256Key;
    private byte[] initializationtVector;

    /**
     * Leaves type and talkMode null. Callers must set type before calling isMediaMessage,
     * areDecryptionKeysAvailable, isSystemTextMessage or retreiveMessageJsonFromHeaderObject,
     * which all read it.
     */
    public MessageHeader() {

    }


    /**
     * Reads by fixed column position, so the query's column order must match these indexes
     * exactly; only sender_name is looked up by name. Columns used include 0 row id, 1 message id,
     * 2 thread id, 3 timestamp, 4 from, 5 body and 16 content type.
     */
    public MessageHeader(Cursor cursor) {
        setRowId           (cursor.getLong  (0));
        setMessageId       (cursor.getString(1));
        setThreadId        (cursor.getString(2));
        setDurationMs      (cursor.getInt   (9));
        setDurationBytes   (cursor.getInt   (10));
        setTimestamp       (cursor.getDouble(3));
        setFrom            (cursor.getString(4));

        // status of transcription, summary and translation
        setTranscriptionInitiated(cursor.getInt(43) == 1);
        // A status column counts as true only when its value is exactly 1; 0, 2 or any other value
        // leaves the flag false.
        setTranscriptionCompleted(cursor.getInt(44) == 1);
        setTranscriptionFailed   (cursor.getInt(45) == 1);
        setSummarizationInitiated(cursor.getInt(48) == 1);
        setSummarizationCompleted(cursor.getInt(49) == 1);
        setSummarizationFailed   (cursor.getInt(50) == 1);
        setSummarizedText        (cursor.getString(47));

        setTranslationInitiated  (cursor.getInt(52) == 1);
        setTranslationCompleted  (cursor.getInt(53) == 1);
        setTranslationFailed     (cursor.getInt(54) == 1);
        setTranslateText            (cursor.getString(51));
        setTranslationLanguage        (cursor.getString(55));
        try {
            // getColumnIndex returns -1 when the column is missing. The sender name then becomes
            // empty and the absence is reported rather than thrown.
            int senderNameIndex = cursor.getColumnIndex("sender_name");
            if(senderNameIndex == -1) {
                setSenderName("");
                ErrorReporter.report(new Exception("SN c does not exist"));
            } else {
                setSenderName(cursor.getString(senderNameIndex));
            }
        } catch(Exception e) {
            setSenderName("");
            ErrorReporter.report(e);
        }

        setBody            (cursor.getString(5));


        setConsumed        (cursor.getInt   (7) == 1);
        // Column 38 overrides the field default of true for every cursor-built header.
        setMsgDecrFailed   (cursor.getInt   (38) == 1);


        //look at the thread_id and see if this is a hl / gc message carrying aes keys
        setType(getContentTypeFromString(cursor.getString(16)));

        // Type is set from column 16 just above and must come first, because usesAesKeys reads it.
        // Keys load only for private hot-line or group-chat threads. Column 35 holds the AES key,
        // 36 the IV, 37 the HMAC key for audio, 39 the SHA-256 key for image and video, and 40 the
        // thumbnail SHA-256 key for video.
        boolean isHLMessage = Utils.isPrivateHotLine(getThreadId());
        boolean isGCMessage = Utils.isPrivateGroupChat(getThreadId());
        boolean isTypeAesEncryptable = getType().usesAesKeys();

        if ((isHLMessage || isGCMessage) && isTypeAesEncryptable) {
            //pull the keys
            try {
                setAesKey(getBase64EncodedByteArray(cursor, 35));
                setIv(getBase64EncodedByteArray(cursor, 36));

                // Only AUDIO, IMAGE and VIDEO reach this switch. VIDEO falls through into the
                // CONSUMED_UPDATE case, which only breaks.
                switch (getType()) {
                    case AUDIO:
                        setHmacKey(getBase64EncodedByteArray(cursor, 37));
                        break;
                    case IMAGE:
                        setSha256Key(getBase64EncodedByteArray(cursor, 39));
                        break;
                    case VIDEO:
                        setSha256Key(getBase64EncodedByteArray(cursor, 39));
                        setThumbnailSha256Key(getBase64EncodedByteArray(cursor, 40));
                    case CONSUMED_UPDATE:
                        break;
                    case AUDIO_UPDATE:
                        break;
                    case CONTACTS:
                    case PROFILE:
                    case SETTINGS:
                    case ALERT:
                    case CONSUME_MESSAGES:
                    case DELETE_MESSAGES:
                    case TEXT:
                    case DCM:
                    case GSK:
                    case UNKNOWN:
                    default:
                        break;
                }
            } catch (Exception e1) {
                // Any failure, such as a Base64DecoderException, clears all five keys.
                // areDecryptionKeysAvailable then returns false instead of seeing a partial key
                // set.
                setAesKey(null);
                setIv(null);
                setHmacKey(null);
                setSha256Key(null);
                setThumbnailSha256Key(null);
            }
        }

        // Column 23 is the read flag, also stored in meta below. For example, with column 7 = 0
        // and column 23 = 1, a TEXT message becomes consumed, while an AUDIO message stays
        // unconsumed.
        if (!isConsumed()) {
            //not consumed yet: fall back to the read status, except for audio
            setConsumed(cursor.getInt(23) == 1 && getType() != CONTENT_TYPES.AUDIO);
        }

        // Posted time comes from column 15 and the geo string from column 20.
        setPostedTime      (cursor.getDouble(15));
        setGeoString        (cursor.getString(20));
        String str;
        str = cursor.getString(12);
        // mixInfo comes from column 12. Null or empty leaves the field null, and invalid JSON also
        // sets it null.
        if (str != null && str.length() > 0) {
            try {
                setMixInfo(new JSONObject(str));
            } catch (JSONException e) {
                setMixInfo(null);
            }
        }

        setSubType(cursor.getString(17));
        setTalkMode        (getTalkModeTypeFromString(cursor.getString(18)));


        // Tags come from column 13. If toa is missing, optString returns an empty string and
        // Long.valueOf throws. The empty catch swallows that, so tags stays set and timeOfArrival
        // stays 0.
        str = cursor.getString(13);
        if (str != null) {
            try {
                if (str.length() != 0) {
                    setTags     (new JSONObject(str));
                    setTimeOfArrival(Long.valueOf(getTags().optString      (KEY_JSON_TAGS_TOA)));
                }
            }catch(Exception e2) {
            }
        }

        // Column 22 is upload status. Column 21 is read twice: as a boolean (exactly 1) for
        // downloaded, and raw for downloadStatus.
        setUploadStatus    (cursor.getInt    (22));
        setDownloaded      (cursor.getInt    (21) == 1);
        setDownloadStatus  (cursor.getInt    (21));


        //Add repliesTo and revox fields from DB
        setRevoxMessageID  (cursor.getString(28));
        // Column 28 gives the revox message id and column 29 the revox JSON. An empty string
        // clears revoxJSON and its derived sender and thread fields; unparsable text leaves them
        // at their defaults.
        setRevoxJSON       (cursor.getString(29));
        // Column 46: an empty value becomes an empty JSONObject, so repliesToJSON is never null
        // here. The reply id, sender and body then read as empty strings and the reply type as
        // UNKNOWN.
        setRepliesToJSON   (cursor.getString(46));

        // Column 30 becomes content JSON, falling back to an empty object; column 34 is the
        // content id.
        setContentJson     (cursor.getString(30));
        setContentId       (cursor.getString(34));

        // Local alias of the meta field, the same object that getMeta returns.
        MessageMeta meta = getMeta();

        // Column 23 is the read flag and column 24 the delivered flag.
        meta.setRead(cursor.getInt(23) == 1);
        meta.setDelivered(cursor.getInt(24) == 1);

        // Column 31 holds recall data. The recalling user id is taken from its from entry when it
        // parses; the raw string is stored in meta even when parsing fails.
        str = cursor.getString(31);
        if(!StringUtils.isEmpty(str))
        {
            try
            {
                // recallJSON contains the recall user id
                JSONObject recallJSON = new JSONObject(str);
                meta.setRecallUserId(recallJSON.optString(KEY_JSON_FROM));
            }catch (JSONException ex) { }
            setRecallJSON(str);
        }
        // Column 8 marks the message hidden when it equals 1.
        meta.setHidden(cursor.getInt(8) == 1);

        // Column 25 holds readers, 26 deliveries, 32 mentions, 33 likes and 42 notification type.
        str = cursor.getString(25);
        String delivString = cursor.getString(26);
        String mentVal = cursor.getString(32);
        String likeVal = cursor.getString(33);
        String notifyVal = cursor.getString(42);
        setNotificationType(notifyVal);

        // Nulls become empty strings so the split calls below cannot throw. "".split(",") yields a
        // one-element array, which the length check skips.
        if (str == null) str= "";
        if (delivString == null) delivString = "";
        if (mentVal == null) mentVal = "";
        if (likeVal == null) likeVal = "";

        // Reader lists are flat comma-separated id,time pairs. "u1,1.5,u2,2.0" gives {u1=1.5,
        // u2=2.0}. A trailing odd item is dropped by the i + 1 check, a bad number skips only its
        // own pair, and a repeated id keeps its last time.
        String[] sa = str.split(",");
        if (sa.length > 1) {
            int i = 0;
            while(i < sa.length) {
                if (i + 1 >= sa.length) {
                    break;
                }
                try {
                    meta.getReaders().put(sa[i], Double.parseDouble(sa[i + 1]));
                } catch(NumberFormatException e) {
                    Utils.handleException("Error in Messageheader when adding readers " + e.getMessage(), e);
                }
                i += 2;
            }
        }
        // Delivery list, parsed with the same pair rules as readers.
        sa = delivString.split(",");
        if (sa.length > 1) {
            int i = 0;
            while(i < sa.length) {
                if (i + 1 >= sa.length) {
                    break;
                }
                try {
                    meta.getDeliveries().put(sa[i], Double.parseDouble(sa[i + 1]));
                } catch(NumberFormatException e) {
                    Utils.handleException("Error in Messageheader when adding deliveries " + e.getMessage(), e);
                }
                i += 2;
            }
        }
        // Like list, parsed with the same pair rules; isLikedBy and getLikesCount read the
        // resulting map.
        sa = likeVal.split(",");
        if (sa.length > 1) {
            int i = 0;
            while(i < sa.length) {
                if (i + 1 >= sa.length) {
                    break;
                }
                try {
                    meta.getLikes().put(sa[i], Double.parseDouble(sa[i + 1]));
                } catch (NumberFormatException e) {
                    Utils.handleException("Error in MessageHeader when adding likes " + e.getMessage(), e);
                }
                i += 2;
            }
        }
        // Column 32 holds a JSON array of mentions. An array that fails to parse is reported, and
        // mentions keep their default empty list.
        if (!StringUtils.isEmpty(mentVal)) {
            try {

                JSONArray json = new JSONArray(mentVal);

                Gson gson = Utils.GSON;
                // The anonymous TypeToken keeps the generic element type at runtime, so Gson
                // builds MessageMention objects rather than untyped maps.
                Type listType = new TypeToken<ArrayList<MessageMention>>(){}.getType();

                ArrayList<MessageMention> mentList = gson.fromJson(json.toString(), listType);

                setMentions(mentList);

            } catch (JSONException e) {
                Utils.handleException("Exception in MessageHeader " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the message from JSON keys. Absent strings default to empty, except messageId, which
     * is null when missing. Later steps depend on earlier ones: type before key extraction,
     * durations before the revox fallback, and body before the transcription flags.
     */
    public MessageHeader(JSONObject json) {
        setMessageId(json.optString(KEY_JSON_MESSAGE_ID, null));
        setThreadId(json.optString(KEY_JSON_THREAD_ID, ""));
        setSubject(json.optString(KEY_JSON_SUBJECT, ""));
        setFrom(json.optString(KEY_JSON_FROM, ""));
        setSenderName(json.optString(KEY_JSON_SENDER_NAME, ""));
        // optString renders a boolean true as "true", so both "consumed": true and "consumed":
        // "true" count; anything else gives false.
        setConsumed(json.optString(KEY_JSON_CONSUMED).equals("true"));
        setSystemStatus(json.optString(KEY_JSON_SYSTEM_GENERATED, ""));
        setSeqNumber(json.optString("seqno", ""));
        setContentId(json.optString(KEY_JSON_CONTENT_ID, ""));
        setContentJson(json.optJSONObject(KEY_JSON_CONTENT_JSON));
        // Without the key, notificationType keeps its field default of empty string.
        if (json.has(KEY_JSON_NOTIFICATION_TYPE)) {
            setNotificationType(json.optString(KEY_JSON_NOTIFICATION_TYPE));
        }
        if(json.has(KEY_JSON_OFFSET)) {
            setDownloadOffset(json.optInt(KEY_JSON_OFFSET));
        }
        // Three outcomes: key absent leaves to null, a non-array value gives an empty list, and an
        // array is copied element by element as strings.
        if (json.has(KEY_JSON_TO)) {
            ArrayList<String> toArray = new ArrayList<>();
            JSONArray toJSON = json.optJSONArray(KEY_JSON_TO);
            if(toJSON != null) {
                for (int index = 0; index < toJSON.length(); ++index) {
                    toArray.add(toJSON.optString(index));
                }
                setTo (toArray);
            } else {
                setTo (new ArrayList<String>());
            }
        }

        // A present but non-array mentions value produces an empty list; an array is converted
        // through Gson with the same TypeToken as the cursor path.
        if (json.has(KEY_JSON_MENTIONS)) {

            JSONArray mentionsJson = json.optJSONArray(KEY_JSON_MENTIONS);
            ArrayList<MessageMention> mentions = new ArrayList<>();
            if(mentionsJson != null) {
                Gson gson = Utils.GSON;

                Type listType = new TypeToken<ArrayList<MessageMention>>(){}.getType();

                mentions = gson.fromJson(mentionsJson.toString(), listType);

            }
            setMentions(mentions);
        }

        setSilent(json.optBoolean(KEY_JSON_SILENT, false));
        setBody(json.optString(KEY_JSON_BODY, ""));


        if (json.has(KEY_JSON_REFERS_TO)) {
            setRefersTo(json.optJSONArray(KEY_JSON_REFERS_TO));
        }

        setEphemeral(json.optBoolean(KEY_JSON_EPHEMERAL, false));
        setType(getContentTypeFromString(json.optString(KEY_JSON_CONTENT_TYPE)));
        setSubType(json.optString(KEY_JSON_SUB_CONTENT_TYPE));
        setTalkMode(getTalkModeTypeFromString(json.optString(KEY_JSON_TALK_MODE, "")));

        setGeoString(json.optString(KEY_JSON_GEO));
        
        // When tags carry toa, it is parsed as a long integer. When tags exist without toa,
        // arrival is the current time in milliseconds.
        if (json.has(KEY_JSON_TAGS)) {
            setTags(json.optJSONObject(KEY_JSON_TAGS));
            if (tags.has(KEY_JSON_TAGS_TOA)) {
                timeOfArrival = Long.valueOf(tags.optString(KEY_JSON_TAGS_TOA));
            } else {
                timeOfArrival = System.currentTimeMillis();
            }
        }
        
        // normalized_create_time is preferred. If present but not numeric, optDouble yields NaN.
        // Without either key the timestamp is -1, which bestTimestamp turns into -0.001.
        if (json.has(KEY_JSON_NORM_CREATE_TIME)) {
            setTimestamp(json.optDouble(KEY_JSON_NORM_CREATE_TIME));
        } else {
            setTimestamp(json.optDouble(KEY_JSON_CREATE_TIME, -1));
        }

        // Example: audio_duration_ms 4200 with duration_ms 5000 gives 4200. With neither key
        // present, optInt gives 0, which lets the revox fallback below apply.
        setDurationMs       (json.has(KEY_JSON_AUDIO_DURATION_MS) ? json.optInt(KEY_JSON_AUDIO_DURATION_MS) :
                                json.optInt(KEY_JSON_DURATION_MS));
        setDurationBytes    (json.has(KEY_JSON_AUDIO_LENGTH_BYTES) ? json.optInt(KEY_JSON_AUDIO_LENGTH_BYTES) :
                                json.optInt(KEY_JSON_DURATION_BYTES));


        /*
            Get postedTime, readers and deliveries from the json "meta"
        */
        try
        {
            // meta's bytes and ms are then overwritten from the nested meta object, so they can
            // differ from durationMs and durationBytes set just above. A missing posted_time
            // throws here; the error is reported and receipts are skipped.
            JSONObject metaJSON = json.optJSONObject(KEY_JSON_META);
            if(metaJSON != null)
            {
                meta.setDurationBytes(metaJSON.optInt(KEY_JSON_META_BYTES));
                meta.setDurationMs(metaJSON.optInt(KEY_JSON_META_MS));
                double postedTime = metaJSON.getDouble(KEY_JSON_META_POSTED_TIME);
                JSONObject rcptsJSON = metaJSON.optJSONObject(KEY_JSON_META_RECEIPTS);
                if(rcptsJSON != null)
                {
                    Iterator<?> it = rcptsJSON.keys();
                    String userId = null;
                    while(it.hasNext())
                    {
                        userId = (String)it.next();
                        JSONObject rcptJSON = rcptsJSON.getJSONObject(userId);
                        if(rcptJSON.has(KEY_JSON_META_RECEIPTS_READ))
                        {
                            double readerTime = rcptJSON.getDouble(KEY_JSON_META_RECEIPTS_READ);
                            // Receipt times are offsets from postedTime: postedTime 1000.0 with r
                            // 2.5 stores 1002.5 for that user. A single receipt is enough to mark
                            // the whole message read or delivered.
                            meta.getReaders().put(userId, postedTime + readerTime);
                            meta.setRead(true);
                        }
                        if(rcptJSON.has(KEY_JSON_META_RECEIPTS_DELIV))
                        {
                            double deliverTime = rcptJSON.getDouble(KEY_JSON_META_RECEIPTS_DELIV);
                            meta.getDeliveries().put(userId, postedTime + deliverTime);
                            meta.setDelivered(true);
                        }
                    }
                }
            }
        } catch(JSONException jE) {
            ErrorReporter.report(jE);
        }
        
        
        // Private chat is decided here from the encryption flags in the JSON. The cursor
        // constructor instead decides it from the thread id format.
        boolean privateChat = isPrivateChatMsg(json);

        setPrivateChat(privateChat);

        if(privateChat) {
            // Keys are set in the order AES, HMAC, IV, SHA-256, thumbnail. If a decode fails
            // partway, the keys already set remain and the rest stay null.
            if(type == CONTENT_TYPES.AUDIO || type == CONTENT_TYPES.IMAGE || type == CONTENT_TYPES.VIDEO) {

                //grab and store all the relevant decryption info
                try {

                    setAesKey       (LanvodexSignalUtils.getAesKey(json));
                    setHmacKey      (LanvodexSignalUtils.getHmacKey(json));
                    setIv           (LanvodexSignalUtils.getIv(json));
                    setSha256Key    (LanvodexSignalUtils.getSha256(json));
                    setThumbnailSha256Key(LanvodexSignalUtils.getThumbnailSha256(json));

                } catch (Base64DecoderException e) {
                }
            }
        }

        // For non-private messages, or when the flag is missing, msgDecrFailed stays at its
        // default of true.
        if (privateChat && json.has (KEY_JSON_IS_MSG_DECR_FAILED)) {
            msgDecrFailed = json.optBoolean (KEY_JSON_IS_MSG_DECR_FAILED);
        }

        // A forwarded message supplies durations only where this message's own are 0 or below.
        // Example: own duration 0 with revox audio_duration_ms 4200 gives 4200.
        if (json.has(KEY_JSON_REVOX)) {
            try {
                JSONObject revoxJSON = json.getJSONObject (KEY_JSON_REVOX);
                setRevoxJSON(revoxJSON);
                setRevoxMessageID(revoxJSON.optString(KEY_JSON_MESSAGE_ID));

                if (getDurationMs() <= 0) {
                    int durationMs = revoxJSON.has(KEY_JSON_AUDIO_DURATION_MS) ? revoxJSON.optInt(KEY_JSON_AUDIO_DURATION_MS) :
                            revoxJSON.optInt(KEY_JSON_DURATION_MS);
                    setDurationMs(durationMs);
                }

                if (getDurationBytes() <= 0) {
                    int durationBytes = revoxJSON.has(KEY_JSON_AUDIO_LENGTH_BYTES) ? revoxJSON.optInt(KEY_JSON_AUDIO_LENGTH_BYTES) :
                            revoxJSON.optInt(KEY_JSON_DURATION_BYTES);
                    setDurationBytes(durationBytes);
                }
            } catch (JSONException e) {
            }
        }

        // A replies_to value that is not an object is reported, and the reply fields keep their
        // defaults.
        if (json.has(KEY_REPLIES_TO)) {
            try {
                setRepliesToJSON(json.getJSONObject(KEY_REPLIES_TO));
            } catch (JSONException e) {
                Utils.handleException(logger, e);
            }
        }

        // Only meta's liked flag is set; the likes map used by isLikedBy stays empty for
        // JSON-built headers.
        if (json.has(KEY_JSON_LIKE)) {
            getMeta().setLiked(json.optBoolean(KEY_JSON_LIKE));
        }
        if (json.has(KEY_JSON_ORIG_SENDER_ID)) {
            setOrigSenderId (json.optString (KEY_JSON_ORIG_SENDER_ID));
        }

        // Sub-content type drives the initiated and failed flags. Completion is inferred from a
        // non-empty body, which optString guarantees is non-null here.
        setTranscriptionInitiated(json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals("transcription_initiated"));

        setTranscriptionCompleted(!body.isEmpty());

        setTranscriptionFailed   (json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals("transcription_failed"));

        setSummarizationInitiated(json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals(SUMMARIZATION_INITIATED));

        // Sets summary text from the body only when the sub type is summary_data.
        // summarizationCompleted is not set here; isSummarizationCompleted infers it from the
        // text.
        setSummarizedText        (json);


        setSummarizationFailed   (json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals(SUMMARIZATION_FAILED));

        setTranslationInitiated(json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals(TRANSLATE_INITIATED));

        setTranslateText(json);

        setTranslationFailed   (json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals(TRANSLATE_FAILED));

        // Both conditions are needed: sub type translation_data and a non-empty body. Example: sub
        // type translation_data with an empty body leaves completed false.
        setTranslationCompleted (( json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals(TRANSLATE_DATA)) && !getTranslatedText().isEmpty());

        setTranslationLanguage(json.optString(KEY_JSON_RESPONSE_LANGUAGE, ""));

    }


    public boolean isPrivateChat() {
        return isPrivateChat;
    }

    public void setPrivateChat(boolean privateChat) {
        this.isPrivateChat = privateChat;
    }

    /**
     * @return true if we have the keys to decrypt or do further operations against this possibly encrypted file
     */

    public boolean areDecryptionKeysAvailable(){
        // Key arrays must be non-null and non-empty. AUDIO needs AES, IV and HMAC; IMAGE and VIDEO
        // need AES, IV and SHA-256, while the video thumbnail key is not checked. Any other type
        // returns false, and a null type throws from the switch.
        switch (this.type) {
            case AUDIO: {
                boolean aesKeyAvailable = ArrayUtils.isNotEmpty(this.aesKey);
                boolean ivAvailable = ArrayUtils.isNotEmpty(this.initializationtVector);
                boolean hmacKeyAvailable = ArrayUtils.isNotEmpty(this.hmacKey);

                return aesKeyAvailable && ivAvailable && hmacKeyAvailable;
            }
            case IMAGE:
            {
                boolean aesKeyAvailable = ArrayUtils.isNotEmpty(this.aesKey);
                boolean ivAvailable = ArrayUtils.isNotEmpty(this.initializationtVector);
                boolean sha256KeyAvailable = ArrayUtils.isNotEmpty(this.sha256Key);

                return aesKeyAvailable && ivAvailable && sha256KeyAvailable;
            }

            case VIDEO :
            {
                boolean aesKeyAvailable = ArrayUtils.isNotEmpty(this.aesKey);
                boolean ivAvailable = ArrayUtils.isNotEmpty(this.initializationtVector);
                boolean sha256KeyAvailable = ArrayUtils.isNotEmpty(this.sha256Key);

                return aesKeyAvailable && ivAvailable && sha256KeyAvailable;
            }

            default:
                return false;
        }
    }

    /**
     * A null sender gives false; otherwise the sender must equal the current session user id
     * exactly.
     */
    public boolean isFromSelf(){
        String senderId = SessionManager.getInstance().getUserId();
        return (getFrom() != null && getFrom().equals(senderId));
    }


    public boolean isMsgDecrFailed() {
        return msgDecrFailed;
    }

    public void setMsgDecrFailed(boolean msgDecrFailed) {
        this.msgDecrFailed = msgDecrFailed;
    }

    public byte[] getHmacKey() {
        return hmacKey;
    }

    public void setHmacKey(byte[] hmacKey) {
        this.hmacKey = hmacKey;
    }

    public void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public void setSha256Key(byte[] sha256Key) {
        this.sha256Key = sha256Key;
    }

    public void setThumbnailSha256Key(byte[] thumbnailSha256Key) {
        this.thumbnailSha256Key = thumbnailSha256Key;
    }

    public void setIv(byte[] iv) {
        this.initializationtVector = iv;
    }

    public byte[] getAesKey() {
        return aesKey;
    }

    public byte[] getSha256Key() {
        return sha256Key;
    }

    public byte[] getThumbnailSha256Key() {
        return thumbnailSha256Key;
    }

    public byte[] getIv() {
        return initializationtVector;
    }

    /**
     * These encoders Base64-encode whatever bytes are currently held, the inverse of the decoding
     * done on cursor columns.
     */
    public String getEncodedAesKey(){
        return Base64.encode(aesKey);
    }

    public String getEncodedSha256Key(){
        return Base64.encode(sha256Key);
    }

    public String getEncodedThumbnailSha256Key(){
        return Base64.encode(thumbnailSha256Key);
    }

    public String getEncodedIv(){
        return Base64.encode(initializationtVector);
    }

    public String getEncodedHmacKey(){
        return Base64.encode(hmacKey);
    }

    /**
     * Copies body_key, body_sha256 and body_iv with getString, so any missing one throws
     * JSONException before content_json is merged. body_thumb_sha256 is optional: putOpt ignores a
     * null value, which leaves any existing entry in place.
     */
    public static void copyVideoMessageInfo(@NonNull JSONObject tempMessage, JSONObject contentJSON) throws JSONException {
        tempMessage.put("body_key", contentJSON.getString("body_key"));
        tempMessage.put("body_sha256", contentJSON.getString("body_sha256"));
        tempMessage.putOpt("body_thumb_sha256", contentJSON.has("body_thumb_sha256") ?
                contentJSON.optString("body_thumb_sha256") : null);
        tempMessage.put("body_iv", contentJSON.getString("body_iv"));
        //Copy anything that was in content_json previously that we had not updated
        JSONObject cJs = tempMessage.optJSONObject(KEY_JSON_CONTENT_JSON);
        // Starts from tempMessage's existing content_json, or a new object, then copies fields
        // from the source content_json into it before writing the merged object back.
        cJs = cJs == null ? new JSONObject() : cJs;
        JSONUtils.copyAllJSONFields(contentJSON.optJSONObject(KEY_JSON_CONTENT_JSON), cJs);
        tempMessage.put(KEY_JSON_CONTENT_JSON, cJs);
    }

    /**
     * Copies the three image key fields; any missing source field throws JSONException.
     * content_json is not merged, unlike the video copy.
     */
    public static void copyImageMessageInfo(@NonNull JSONObject tempMessage, JSONObject contentJSON) throws JSONException {
        tempMessage.put("body_key", contentJSON.getString("body_key"));
        tempMessage.put("body_sha256", contentJSON.getString("body_sha256"));
        tempMessage.put("body_iv", contentJSON.getString("body_iv"));
    }


    /**
     * Geo is copied first, then the three audio key fields. Durations are copied only when both
     * are present, and getString writes them as strings even when the source held numbers.
     */
    public static void copyAudioMessageInfo(@NonNull JSONObject audioUpdateJSON, JSONObject audioJSON) throws JSONException {
        copyCommonInfo(audioUpdateJSON, audioJSON);
        audioUpdateJSON.put("body_key", audioJSON.getString("body_key"));
        audioUpdateJSON.put("body_hmac_key", audioJSON.getString("body_hmac_key"));
        audioUpdateJSON.put("body_iv", audioJSON.getString("body_iv"));
        if(JSONUtils.doesJSONHaveAllFields(audioJSON, Arrays.asList(
                KEY_JSON_DURATION_MS,
                KEY_JSON_DURATION_BYTES))) {
            audioUpdateJSON.put(KEY_JSON_DURATION_MS,    audioJSON.getString(KEY_JSON_DURATION_MS));
            audioUpdateJSON.put(KEY_JSON_DURATION_BYTES, audioJSON.getString(KEY_JSON_DURATION_BYTES));
        }
    }

    public static void copyTextMessageInfo(@NonNull JSONObject textUpdateJSON, JSONObject textJSON) throws JSONException {
        copyCommonInfo(textUpdateJSON, textJSON);
        // optJSONObject returns null for a missing or non-object content_json, and org.json's put
        // with a null value removes that key from the target.
        textUpdateJSON.put(KEY_JSON_BODY, textJSON.optString(KEY_JSON_BODY));
        textUpdateJSON.put(KEY_JSON_CONTENT_JSON, textJSON.optJSONObject(KEY_JSON_CONTENT_JSON));

    }

    /**
     * optString returns an empty string for a missing geo, and that non-null value is still
     * written, so the target always ends up with a geo entry.
     */
    private static void copyCommonInfo(@NonNull JSONObject audioUpdateJSON, @NonNull JSONObject audioJSON) {
        try {
            audioUpdateJSON.putOpt(KEY_JSON_GEO, audioJSON.optString(KEY_JSON_GEO));
        } catch (JSONException e) {
            //nothing
        }
    }


    public int getPlayPositionBytes() {
        return playPositionBytes;
    }

    public void setPlayPositionBytes(int playPositionBytes) {
        this.playPositionBytes = playPositionBytes;
    }

    /**
     * Missing keys or non-boolean values count as false for both flags.
     */
    private static boolean isPrivateChatMsg(JSONObject json) {
       return  json.optBoolean(KEY_JSON_ENCRYPTED_CHAT) ||
                json.optBoolean(KEY_JSON_ENCRYPTED_CHAT_CLIENT_FLAG);
    }

    /**
     * convenience methods for extracting encrypted data from the database
     */
    private static byte[] getBase64EncodedByteArray(Cursor cursor, int columnIndex) throws Base64DecoderException {
        // Decodes one cursor column from Base64; a malformed value throws Base64DecoderException,
        // which the cursor constructor catches.
        String encodedContents = cursor.getString(columnIndex);
        return Base64.decode(encodedContents);
    }

    //needs to handle getting the whole fucking JSON and parsing it
    public void setRepliesToJSON(String repliesToJSONString) {

        // Empty input becomes an empty reply object that resets the reply fields to empty values.
        // Unparsable input leaves all reply state as it was.
        if (StringUtils.isEmpty(repliesToJSONString)) {

            setRepliesToJSON(new JSONObject());
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(repliesToJSONString);
                setRepliesToJSON(json);
            } catch (JSONException t) {

              //unable to make a JSON Object, leave the replies unchanged
            }
        }
    }

    /**
     * Empty input clears revox and its derived sender and thread fields. Unparsable input leaves
     * them unchanged.
     */
    public void setRevoxJSON(String revoxJSONString) {
        if (StringUtils.isEmpty(revoxJSONString)) {

            setRevoxJSON((JSONObject)null);

        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(revoxJSONString);
                setRevoxJSON(json);
            } catch (JSONException t) {

              //unable to make a JSON Object, leave the revox unchanged
            }
        }
    }


    @SneakyThrows
    public JSONObject retreiveMessageJsonFromHeaderObject() {
            JSONObject json = new JSONObject();
            json.putOpt(KEY_JSON_MESSAGE_ID,                getMessageId());
            json.putOpt(KEY_JSON_THREAD_ID,                 getThreadId());
            json.putOpt(KEY_JSON_SUBJECT,                   getSubject());
            json.putOpt(KEY_JSON_FROM,                      getFrom());
            json.putOpt(KEY_JSON_SENDER_NAME,               getSenderName());
            json.putOpt(KEY_JSON_CONSUMED,                  isConsumed());
            json.putOpt(KEY_JSON_SYSTEM_GENERATED,          getSystemStatus());
            json.putOpt(KEY_JSON_OFFSET,                    getDownloadOffset());
            json.putOpt(KEY_JSON_BODY,                      getBody());
            json.putOpt(KEY_JSON_REFERS_TO,                 getRefersTo());
            json.putOpt(KEY_JSON_EPHEMERAL,                 isEphemeral());
            // Throws when type is null, for example on a header from the no-argument constructor
            // that was never given a type.
            json.putOpt(KEY_JSON_CONTENT_TYPE,              getType().toString());
            json.putOpt(KEY_JSON_SUB_CONTENT_TYPE,          getSubType());
            json.putOpt(KEY_JSON_GEO,                       getGeoString());
            // Written under the normalized key and the audio duration keys, which the JSON
            // constructor checks first, so these values survive a round trip.
            json.putOpt(KEY_JSON_NORM_CREATE_TIME,          getTimestamp());
            json.putOpt(KEY_JSON_AUDIO_DURATION_MS,         getDurationMs());
            json.putOpt(KEY_JSON_AUDIO_LENGTH_BYTES,        getDurationBytes());

        List<String> to = getTo();

        // A null list omits the key, while an empty list writes an empty array.
        if(to != null) {
            JSONArray jsonArray  = new JSONArray();
            for(int index = 0; index < to.size(); ++index)
            {
                jsonArray.put(index,to.get(index));
            }
            json.putOpt(KEY_JSON_TO, jsonArray);
        }

        ArrayList<MessageMention> mentions = getMentions();
        if(CollectionUtils.isNotEmpty(mentions)) {

            // Mentions are serialized with the same Gson instance the constructors use to parse
            // them, so the field names stay symmetric.
            JSONArray jsonArray = new JSONArray(Utils.GSON.toJson(mentions));
            json.putOpt(KEY_JSON_MENTIONS, jsonArray);
        }

            json.putOpt(KEY_JSON_TAGS,                      getTags());

        //Add repliesTo and revox JSON
        JSONObject jRevoc = getRevoxJSON();

        if(jRevoc != null) {
            json.putOpt(KEY_JSON_REVOX, jRevoc);
        }

        JSONObject jRepliesTo = getRepliesToJSON();

        if(jRepliesTo != null) {
            json.putOpt(KEY_REPLIES_TO, jRepliesTo);
        }

            if(meta != null) {
                JSONObject metaJSON = new JSONObject();
                metaJSON.putOpt(KEY_JSON_META_BYTES, meta.getDurationBytes());
                metaJSON.putOpt(KEY_JSON_META_MS, meta.getDurationMs());
            }

        // Only a non-empty notification type is written; an empty string is omitted.
        if(!StringUtils.isEmpty(getNotificationType())) {
            json.putOpt(KEY_JSON_NOTIFICATION_TYPE, getNotificationType());
        }
        return json;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Also copies the id into meta. setMeta later replaces meta without carrying over values
     * mirrored this way.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
        meta.setMessageId(messageId);
    }

    public String getSeqNumber() {
        return seqNumber;
    }

    public void setSeqNumber(String seqNumber) {
        this.seqNumber = seqNumber;
    }

    public String getSuggestedMessageId() {
        return suggestedMessageId;
    }

    public void setSuggestedMessageId(String suggestedMessageId) {
        this.suggestedMessageId = suggestedMessageId;
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * Mirrors the thread id into meta, under the same replacement rule as setMessageId.
     */
    public void setThreadId(String threadId) {
        this.threadId = threadId;
        meta.setThreadId(threadId);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public JSONObject getContentJson() {
        return contentJson;
    }

    /**
     * Never stores null: empty or unparsable text becomes an empty JSONObject.
     */
    public void setContentJson(String json) {
        this.contentJson = getContentJsonFromString(json);
    }

    /**
     * Returns a new empty object for null, empty or invalid input, so callers can call opt methods
     * on the result without a null check.
     */
    public static JSONObject getContentJsonFromString(String json) {
        if(StringUtils.isEmpty(json)) {
            return new JSONObject();
        }
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            jsonObj = new JSONObject();
        }
        return jsonObj;
    }

    public void setContentJson(JSONObject json) {
        this.contentJson = json;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public ArrayList<String> getTo() {
        return to;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this header.
     */
    public void setTo(ArrayList<String> to) {
        this.to = to;
    }

    public JSONArray getRefersTo() {
        return refersTo;
    }

    public void setRefersTo(JSONArray refersTo) {
        this.refersTo = refersTo;
    }

    public JSONObject getMixInfo() {
        return mixInfo;
    }

    public void setMixInfo(JSONObject mixInfo) {
        this.mixInfo = mixInfo;
    }

    public JSONObject getTags() {
        return tags;
    }

    public void setTags(JSONObject tags) {
        this.tags = tags;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public int getDurationMs() {
        return durationMs;
    }

    /**
     * Writes the value to meta as well, which the JSON constructor's meta parsing may overwrite
     * afterwards.
     */
    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
        meta.setDurationMs(durationMs);
    }

    public int getDurationBytes() {
        return durationBytes;
    }

    public void setDurationBytes(int durationBytes) {
        this.durationBytes = durationBytes;
        meta.setDurationBytes(durationBytes);
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public boolean isEphemeral() {
        return ephemeral;
    }

    public void setEphemeral(boolean ephemeral) {
        this.ephemeral = ephemeral;
    }

    public TALK_MODES getTalkMode() {
        return talkMode;
    }

    public void setTalkMode(TALK_MODES talkMode) {
        this.talkMode = talkMode;
    }

    public String getSubType() {
        return subType;
    }

    public CONTENT_TYPES getType() {
        return this.type;
    }

    public void setType(CONTENT_TYPES type) {
        this.type = type;
    }

    /**
     * Returns the stored JSONObject typed as Object; no shown code path sets it except
     * setLocation.
     */
    public Object getLocation() {
        return location;
    }

    public void setLocation(JSONObject location) {
        this.location = location;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    public String getGeoString() {
        return geoString;
    }

    public void setGeoString(String geoString) {
        this.geoString = geoString;
    }

    public double getPostedTime() {
        return postedTime;
    }

    public void setPostedTime(double postedTime) {
        this.postedTime = postedTime;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getSystemStatus() {
        return systemStatus;
    }

    public void setSystemStatus(String systemStatus) {
        this.systemStatus = systemStatus;
    }

    /**
     * Constant-first equals, so a null systemStatus gives false instead of throwing.
     */
    public boolean isSystemPeopleMatch() {
        return SYSTEM_TYPE_PEOPLE_MATCHER.equals(systemStatus);
    }

    /**
     *  system messages that are also text (like add participants) can be treated as text messages
     */
    public boolean isSystemTextMessage() {
        // Only participant changes, chat renames and controlled-chat changes count as text; every
        // other type, including TEXT itself, gives false.
        boolean isTextMessage = false;

        switch(getType()) {
            case ADD_PARTICIPANTS:
            case REMOVE_PARTICIPANT:
            case MODIFY_CHAT_NAME:
            case MODIFY_CONTROLLED_CHAT:
                isTextMessage = true;
                break;
            case AUDIO:
            case TEXT:
            case UNKNOWN:
            case READ_RECEIPT:
            case START_THREAD:
            case SETTINGS:
            case SIGNAL_DEVICES:
            case FILE_SHARE:
            case LOGOUT_USER:
            default:
                break;
        }
        return isTextMessage;
    }

    /**
     * Requires a non-null systemStatus; it defaults to empty, and the JSON constructor reads it
     * with an empty default.
     */
    public boolean isSystemGrowth() { return systemStatus.startsWith(SYSTEM_TYPE_GROWTH); }

    /**
     * A positive timestamp is returned unchanged; zero or negative is divided by 1000. Example:
     * 1700.5 stays 1700.5, while -1 becomes -0.001.
     */
    public double bestTimestamp() {
        return (timestamp > 0) ? timestamp : timestamp / 1000;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getTimeOfArrival() {
        return timeOfArrival;
    }

    public void setTimeOfArrival(long timeOfArrival) {
        this.timeOfArrival = timeOfArrival;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public MessageMeta getMeta() {
        return meta;
    }

    /**
     * Replaces the whole meta object; readers, deliveries, likes and any values mirrored by
     * setters come from the new object from then on.
     */
    public void setMeta(MessageMeta meta) {
        this.meta = meta;
    }

    public ArrayList<MessageMention> getMentions() {
        return mentions;
    }

    public void setMentions (ArrayList<MessageMention> mentions) {
        this.mentions = mentions;
    }

    /**
     * The body is masked as xxxx, and key material and translation fields are left out of the
     * output.
     */
    @Override
    public String toString() {
        return "MessageHeader [rowId=" + rowId + ", messageId=" + messageId
                + ", threadId=" + threadId + ", subject=" + subject + ", body=" + "xxxx" + ", from="
                + from + ", to=" + to + ", refersTo=" + refersTo + ", mixInfo="
                + mixInfo + ", tags=" + tags + ", timestamp=" + timestamp
                + ", postedTime=" + postedTime + ", durationMs=" + durationMs
                + ", durationBytes=" + durationBytes + ", hidden=" + meta.isHidden() + ", consumed=" + consumed
                + ", ephemeral=" + ephemeral + ", talkMode=" + talkMode
                + ", type=" + type + ", subType=" + subType + ", location=" + location
                + ", geoString=" + geoString + ", hasLocation=" + hasLocation + ", playPositionBytes=" + playPositionBytes
                + ", uploadStatus=" + uploadStatus + ", downloaded=" + downloaded
                + ", downloadStatus=" + downloadStatus + ", timeOfArrival=" + timeOfArrival
                + ", revoxMessageId=" + revoxMessageId + ", revoxJSON=" + revoxJSON
                + ", repliesTo=" + repliesToJSON + ", downloadOffset=" + downloadOffset + ", transcriptionInitiated="
                + transcriptionInitiated + ", transcriptionCompleted=" + transcriptionCompleted
                + ", transcriptionFailed=" + transcriptionFailed + ", summarizationInitiated="
                + summarizationInitiated
                + ", summarizationFailed=" + summarizationFailed
                + ", summarizedText=" + summarizedText + "]";
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isTranscriptionInitiated() {
        return transcriptionInitiated;
    }

    /**
     * Latches to true once the body is non-empty, and stays true even if the body is later
     * cleared. Calling setTranscriptionCompleted(false) is undone on the next call while the body
     * is non-empty.
     */
    public boolean isTranscriptionCompleted() {
        if(body != null && !body.isEmpty()) {
            transcriptionCompleted = true;
        }
        return transcriptionCompleted;
    }

    public boolean isTranscriptionFailed() {
        return transcriptionFailed;
    }

    public void setTranscriptionInitiated(boolean transcriptionInitiated) {
        this.transcriptionInitiated = transcriptionInitiated;
    }

    public void setTranscriptionCompleted(boolean transcriptionCompleted) {
        this.transcriptionCompleted = transcriptionCompleted;
    }

    public void setTranscriptionFailed(boolean transcriptionFailed) {
        this.transcriptionFailed = transcriptionFailed;
    }

    public boolean isSummarizationInitiated() {
        return summarizationInitiated;
    }

    public void setSummarizationCompleted(boolean summarizationCompleted) {
        this.summarizationCompleted = summarizationCompleted;
    }
    /**
     * Same latch as transcription, driven by a non-empty summarizedText.
     */
    public boolean isSummarizationCompleted() {
        if(summarizedText != null && !summarizedText.isEmpty()) {
            summarizationCompleted = true;
        }
        return summarizationCompleted;
    }
    public boolean isSummarizationFailed() {
        return summarizationFailed;
    }
    public void setSummarizationInitiated(boolean summarizationInitiated) {
        this.summarizationInitiated = summarizationInitiated;
    }
    public void setSummarizationFailed(boolean summarizationFailed) {
        this.summarizationFailed = summarizationFailed;
    }

    public String getSummarizedText() {
        return summarizedText;
    }

    public void setSummarizedText(String summarizedText) {
        this.summarizedText = summarizedText;
    }

    /**
     * Takes the body only for the summary_data sub type; any other sub type clears the text to
     * empty.
     */
    public void setSummarizedText(JSONObject json) {
        if (json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals(SUMMARY_DATA)) {
            summarizedText = json.optString(KEY_JSON_BODY);
        } else {
            summarizedText = "";
        }
    }

    public String getTranslatedText() {
        return translatedText;
    }

    /**
     * Null is stored as an empty string, so getTranslatedText never returns null through this
     * setter.
     */
    public void setTranslatedText(String translateText) {
        this.translatedText = translateText == null ? "" : translateText;
    }

    /**
     * Takes the body only for the translation_data sub type, otherwise clears it. optString never
     * yields null.
     */
    public void setTranslatedText(JSONObject json) {
        if (json.optString(KEY_JSON_SUB_CONTENT_TYPE).equals(TRANSLATE_DATA)) {
            translatedText = json.optString(KEY_JSON_BODY);
        } else {
            translatedText = "";
        }
    }
    /**
     * These deprecated names forward to the Translated methods; the JSON constructor still calls
     * them.
     */
    @Deprecated
    public String getTranslateText() {
       return getTranslatedText();
    }
    @Deprecated
    public void setTranslateText(String translateText) {
        setTranslatedText(translateText);
    }
    @Deprecated
    public void setTranslateText(JSONObject json) {
        setTranslatedText(json);
    }
    public boolean isTranslationCompleted() {
        return translationCompleted;
    }

    public void setTranslationCompleted(boolean translationCompleted) {
        this.translationCompleted = translationCompleted;
    }

    public boolean isTranslationFailed() {
        return translationFailed;
    }

    public void setTranslationFailed(boolean translationFailed) {
        this.translationFailed = translationFailed;
    }

    public boolean isTranslationInitiated() {
        return translationInitiated;
    }

    public void setTranslationInitiated(boolean translationInitiated) {
        this.translationInitiated = translationInitiated;
    }

    public String getTranslationLanguage() {
        return translationLanguage;
    }

    public void setTranslationLanguage(String translationLanguage) {
        this.translationLanguage = translationLanguage;
    }

    public String getRevoxMessageID() {
        return revoxMessageId;
    }
    public void setRevoxMessageID(String revoxMessageId) {
        this.revoxMessageId = revoxMessageId;
    }
    public void setRevoxThreadID(String revoxThreadId) {this.revoxThreadId = revoxThreadId;}
    public String getRevoxThreadID() {
        return revoxThreadId;
    }


    public JSONObject getRevoxJSON() {
        return revoxJSON;
    }

    public JSONObject getRepliesToJSON() {
        return repliesToJSON;
    }

    public String getRepliesToSenderName() {
        return replierSenderName;
    }

    public CONTENT_TYPES getRepliesToContentType() {
        return repliedWithContentType;
    }

    public String getRepliesToBody() {
        return replyBody;
    }

    public String getRepliesToDuration() {
        return repliesToDuration;
    }

    public String getRepliesToMessageId() {
        return repliesToMessageId;
    }

    public String getRepliesToImageFormat() {
        return repliesToImageFormat;
    }

    public String getRepliesToThumbnailId() {
        return repliesToThumbnailId;
    }



    /**
     * A null object resets the derived revox sender id, sender name and thread id to empty
     * strings; otherwise they are read with optString, which also yields empty strings when keys
     * are missing.
     */
    private void setRevoxJSON(JSONObject revoxJSON) {
        this.revoxJSON = revoxJSON;

        if (revoxJSON == null) {
            revoxSenderId 								= "";
            revoxSenderName 								= "";
            revoxThreadId 								= "";
        } else {
            revoxSenderId 								= this.revoxJSON.optString(KEY_JSON_FROM);
            revoxSenderName 								= this.revoxJSON.optString(KEY_JSON_SENDER_NAME);
            revoxThreadId 								= this.revoxJSON.optString(KEY_JSON_THREAD_ID);
        }
    }

    /**
     * A null object is stored but reported and leaves the derived fields as they were. The reply
     * type comes from content_type and selects which type-specific field is filled; fields for
     * other types are not reset.
     */
    private void setRepliesToJSON(JSONObject repliesToJSON) {
        this.repliesToJSON = repliesToJSON;

        if (repliesToJSON == null) {
            ErrorReporter.report(new Exception("RepliesTo JSON is null"));
            return;
        }

        try {
            repliesToMessageId 							= repliesToJSON.optString(KEY_JSON_MESSAGE_ID);
            repliedWithContentTypeString 				= repliesToJSON.optString(KEY_JSON_CONTENT_TYPE);
            replyFrom 									= repliesToJSON.optString(KEY_JSON_FROM);
            replierSenderName 							= repliesToJSON.optString(KEY_JSON_SENDER_NAME);

            repliedWithContentType						= getContentTypeFromString(repliedWithContentTypeString);

            switch(repliedWithContentType) {
                case VIDEO:
                    // For a video reply, the thumbnail id is derived from the replied message id
                    // by a Utils helper.
                    repliesToThumbnailId 				= Utils.getVideoThumbnailId(repliesToMessageId);
                    break;
                case IMAGE:
                {
                    // For an image reply, the replied message id itself serves as the thumbnail
                    // id.
                    repliesToThumbnailId 				= repliesToJSON.optString(KEY_JSON_MESSAGE_ID);

                    JSONObject contentJSON				= repliesToJSON.optJSONObject(KEY_JSON_CONTENT_JSON);

                    if (contentJSON != null) {
                        // The format falls back to jpg, both when fmt is missing and when there is
                        // no content_json.
                        repliesToImageFormat 			= contentJSON.optString(KEY_JSON_IMAGE_FORMAT, IMAGE_FORMAT_JPG);
                    } else {
                        repliesToImageFormat 			= IMAGE_FORMAT_JPG;
                    }
                }
                    break;
                case TEXT:
                    replyBody 							= repliesToJSON.optString(KEY_JSON_BODY);
                    break;
                case AUDIO:
                    repliesToDuration 					= repliesToJSON.optString(KEY_JSON_DURATION);
                    break;
                case AUDIO_UPDATE:
                case UI_TEXT:
                case AB_SWITCHES:
                case CONSUME_MESSAGES:
                case CONSUMED_UPDATE:
                case CONTACTS:
                case DCM:
                case GSK:
                case PROFILE:
                case SETTINGS:
                case ALERT:
                case MATCH_LIST:
                case UNKNOWN:
                default:
                    break;
            }
        } catch (Exception e) {
            Utils.handleException(logger, e);
        }
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public String getRevoxSenderId() {
        return revoxSenderId;
    }

    public void setOrigSenderId (String senderId) {
        origSenderId = senderId;
    }

    public String getOrigSenderId () {
        return origSenderId;
    }

    public String getRevoxSenderName() {
        return revoxSenderName;
    }

    public int getDownloadOffset() {
        return downloadOffset;
    }

    public void setDownloadOffset(int downloadOffset) {
        this.downloadOffset = downloadOffset;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public void setRecallJSON(JSONObject recallJSON)
    {
        if(recallJSON == null)
        {
            // Null is stored as an empty string in meta rather than as null.
            meta.setRecallJSON("");
            return;
        }
        meta.setRecallJSON(recallJSON.toString());
    }

    public void setRecallJSON(String recallData) {
        meta.setRecallJSON(recallData);
    }

    /**
     * Returns whatever meta produces from the stored recall string.
     */
    public JSONObject getRecallJSON()
    {
        return meta.getRecallJSON();
    }

    public String getOriginalMessageId()
    {
        String revoxId = getRevoxMessageID();
        // For a forwarded message, returns the revox id; otherwise returns this message's own id,
        // which may be null for JSON input without a message_id.
        return (StringUtils.isEmpty(revoxId)) ? getMessageId() : revoxId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getImageFormat() {
        // Only IMAGE headers with content JSON report a format, and a missing fmt gives an empty
        // string, not the jpg default used for replies.
        if(this.type == CONTENT_TYPES.IMAGE && this.contentJson != null) {
            return this.contentJson.optString(KEY_JSON_IMAGE_FORMAT);
        }else{
         return "";
        }
    }
}
