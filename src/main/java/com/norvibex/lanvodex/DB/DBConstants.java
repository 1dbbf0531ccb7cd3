/*
 * Holds the SQL vocabulary of the local message store: table names, column names, positional
 * column indexes and query templates. The nested Query class produces query text by string
 * formatting. in() turns an array into a quoted SQL list, and two static initializers build such
 * lists from message content types once, when Query is first initialized. format() then fills a
 * template such as MESSAGES. Everything else is a compile-time constant; index constants must
 * match the column order of the rows callers read, and where a P1 set and a plain set both exist,
 * each P1 position is one after the plain one.
 */
package com.norvibex.lanvodex.DB;

import com.norvibex.lanvodex.MessageControl.MessageHeader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Only static members are declared: string and int constants, the nested Query helper and an
 * annotation type, so instances carry no state.
 */
public class DBConstants {
    //@formatter:off
    public static final class Query {
        /**
         * Builds the body of an SQL IN (...) list by wrapping each element's string form in single
         * quotes and joining them with comma-space, e.g. {"a", "b"} gives 'a', 'b'. Element text
         * is inserted without escaping, so it must not contain a single quote. A null array makes
         * Arrays.asList throw NullPointerException.
         */
        public static String in(Object[] types) {
            return "'" + StringUtils.join(Arrays.asList(types).iterator(), "', '") + "'";
        }

        /**
         * Fills a template with String.format pinned to Locale.US, so a %d argument such as the
         * fetch limit is written with ASCII digits whatever the default locale. Arguments bind to
         * placeholders by position and must follow each template's own order. Too few arguments
         * raise MissingFormatArgumentException, and a non-integral value for %d raises
         * IllegalFormatConversionException.
         */
        public static String format(String query, Object... args) {
            return String.format(Locale.US, query, args);
        }

        /** Format arguments:
         * <ul dont-beautify-java-doc>
         * <li>(1) content types</li>
         * <li>(2) threadId</li>
         * <li>(3) fetchLimit</li>
         * <li>(4) sortOrder (DESC / ASC)</li>
         * </ul>
         * */
        public static final String MESSAGES = "SELECT * from (SELECT 1 _id, * from messages WHERE content_type in (%s) AND thread_id= '%s' ORDER BY timestamp DESC LIMIT '%d') ORDER BY timestamp %s";
        /**
         * Takes the same four arguments and uses the same nesting as MESSAGES. The inner query
         * keeps the newest fetchLimit rows of the thread by descending timestamp, then the outer
         * query re-sorts only those rows in the requested order; a limit of 20 with asc yields the
         * latest 20 messages, oldest first. This variant also drops rows whose notification_type
         * is 'silent'. Because != yields NULL against a NULL column, rows with no
         * notification_type are dropped as well.
         */
        public static final String NON_SILENT_MESSAGES = "SELECT * from (SELECT 1 _id, * from messages WHERE content_type in (%s) AND notification_type!= 'silent' AND thread_id= '%s' ORDER BY timestamp DESC LIMIT '%d') ORDER BY timestamp %s";
        /**
         * Takes one argument, a content-type list from in(). The join keeps only dropbox rows
         * whose message_id also exists in messages and returns the dropbox message_id with its
         * rowid; the content-type filter applies to the dropbox side, A.
         */
        public static final String DROPBOX_UNSENT_MESSAGES = "SELECT A.message_id, A.rowid FROM dropbox as A ,messages as B WHERE A.content_type IN (%s) AND A.message_id = B.message_id";
        /**
         * Takes two arguments in this order: a content-type list, then the user to exclude as
         * sender. It matches rows with consumed = 0 across all threads; rows whose sender is NULL
         * fail the <> test and are left out.
         */
        public static final String MESSAGES_UNCONSUMED = "SELECT thread_id, message_id FROM messages WHERE content_type in (%s) AND consumed = 0 AND sender <> '%s'";
        /**
         * The argument order differs from MESSAGES: thread id first, then the content-type list,
         * then the sender to exclude. Each row is led by a constant _id column holding 1, and the
         * text ends with a semicolon.
         */
        public static final String THREAD_MESSAGES_UNCONSUMED = "SELECT 1 _id, message_id FROM messages WHERE thread_id = '%s' AND content_type in (%s) AND consumed = 0 AND sender <> '%s';";
        /**
         * Takes one argument, the thread id. It returns every message id of the thread regardless
         * of content type or consumed state, each row led by the constant _id column whose name
         * GEN_COLUMN_NAME__ID also holds.
         */
        public static final String THREAD_MESSAGE_IDS = "SELECT 1 _id, message_id FROM messages WHERE thread_id = '%s';";
        /**
         * Takes two arguments, the content-type list and then the thread id, in the same order as
         * the first two of MESSAGES. It returns a single row holding the count, with no limit
         * applied.
         */
        public static final String MESSAGES_COUNT = "SELECT COUNT(*) FROM messages WHERE content_type in (%s) AND thread_id= '%s'";

        /**
         * This blank final is filled by the static block below; a static final must be assigned
         * exactly once during class initialization.
         */
        public static final String MESSAGES_USER_CONTENT_TYPES;
        static {
            // Holds six content types. Their order only sets the order inside the IN list, which
            // does not change which rows match.
            final MessageHeader.CONTENT_TYPES[] CONTENT_TYPES_USER = new MessageHeader.CONTENT_TYPES[]{
                    MessageHeader.CONTENT_TYPES.AUDIO, MessageHeader.CONTENT_TYPES.TEXT, MessageHeader.CONTENT_TYPES.IMAGE,
                    MessageHeader.CONTENT_TYPES.VIDEO, MessageHeader.CONTENT_TYPES.FILE_SHARE, MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_UPDATE};

            // Each of the six types becomes one quoted entry, giving a string of the form 'A',
            // 'B', ... with six entries, ready for the content-type slot of MESSAGES or
            // MESSAGES_COUNT. The quoted text is each enum constant's string form, so it must
            // equal what the content_type column stores.
            MESSAGES_USER_CONTENT_TYPES = in(CONTENT_TYPES_USER);
        }

        /**
         * Holds ten types: all six of MESSAGES_USER_CONTENT_TYPES plus the four participant and
         * chat-setting change types, so any row matched by the user list is also matched by this
         * one.
         */
        public static final  String MESSAGES_ALL_CONTENT_TYPES;
        static {
            final MessageHeader.CONTENT_TYPES[] CONTENT_TYPES_ALL =
                    new MessageHeader.CONTENT_TYPES[] {MessageHeader.CONTENT_TYPES.AUDIO, MessageHeader.CONTENT_TYPES.TEXT,
                            MessageHeader.CONTENT_TYPES.IMAGE, MessageHeader.CONTENT_TYPES.VIDEO, MessageHeader.CONTENT_TYPES.FILE_SHARE,
                            MessageHeader.CONTENT_TYPES.ADD_PARTICIPANTS, MessageHeader.CONTENT_TYPES.MODIFY_CHAT_NAME,
                            MessageHeader.CONTENT_TYPES.MODIFY_CONTROLLED_CHAT, MessageHeader.CONTENT_TYPES.REMOVE_PARTICIPANT,
                            MessageHeader.CONTENT_TYPES.CHAT_SUMMARY_UPDATE};

            // Static initializers run in textual order, so this list is built after the user list.
            // Neither list reads the other, so swapping the two blocks would not change either
            // value.
            MESSAGES_ALL_CONTENT_TYPES = in(CONTENT_TYPES_ALL);
        }
    }








    //@formatter:on
    public static final String ASC                                                    = "asc";
    /**
     * ASC and DESC fill the sort-order slot of MESSAGES and NON_SILENT_MESSAGES; SQL keywords are
     * case-insensitive, so the lowercase text works there. Any other string would be pasted into
     * ORDER BY as it is.
     */
    public static final String DESC                                                   = "desc";


    /**
     * Each group starts with a table name followed by its column names. Several groups reuse the
     * same column strings, such as thread_id, message_id and status, so a column constant
     * identifies a column only together with its table.
     */
    public static final String GROUP_CHAT_CREATION_STATUS                             = "group_chat_creation_status";
    public static final String GROUP_CHAT_CREATION_STATUS_THREAD_ID                   = "thread_id";
    public static final String GROUP_CHAT_CREATION_STATUS_STATUS                      = "status";

    public static final String IMAGE_PREFETCH_STATUS                                  = "image_prefetch_status";
    public static final String IMAGE_PREFETCH_STATUS_MESSAGE_ID                       = "message_id";
    public static final String IMAGE_PREFETCH_STATUS_DOWNLOAD_STATUS                  = "download_status";


    // MESSAGE SUMMARIZATION STATUS Table
    public static final String MESSAGE_SUMMARIZATION_STATUS_TABLE = "message_subscription_status";
    /**
     * The summarization, translation and transcription status tables share one four-column layout:
     * message_id, status, last_attempted_ts and thread_id. Only the table name string differs
     * among them.
     */
    public static final String MESSAGE_SUMMARIZATION_STATUS_TABLE_MESSAGE_ID = "message_id";
    public static final String MESSAGE_SUMMARIZATION_STATUS_TABLE_STATUS = "status";
    public static final String MESSAGE_SUMMARIZATION_STATUS_TABLE_LAST_ATTEMPT_TS = "last_attempted_ts";
    public static final String MESSAGE_SUMMARIZATION_STATUS_TABLE_THREAD_ID = "thread_id";

    // MESSAGE TRANSLATION STATUS Table
    public static final String MESSAGE_TRANSLATION_STATUS_TABLE = "message_translation_status";
    public static final String MESSAGE_TRANSLATION_STATUS_TABLE_MESSAGE_ID = "message_id";
    public static final String MESSAGE_TRANSLATION_STATUS_TABLE_STATUS = "status";
    public static final String MESSAGE_TRANSLATION_STATUS_TABLE_LAST_ATTEMPT_TS = "last_attempted_ts";
    public static final String MESSAGE_TRANSLATION_STATUS_TABLE_THREAD_ID = "thread_id";

    // MESSAGE TRANSCRIPTION STATUS Table
    public static final String MESSAGE_TRANSCRIPTION_STATUS_TABLE = "message_transcription_status";
    public static final String MESSAGE_TRANSCRIPTION_STATUS_TABLE_MESSAGE_ID = "message_id";
    public static final String MESSAGE_TRANSCRIPTION_STATUS_TABLE_STATUS = "status";
    public static final String MESSAGE_TRANSCRIPTION_STATUS_TABLE_LAST_ATTEMPT_TS = "last_attempted_ts";
    public static final String MESSAGE_TRANSCRIPTION_STATUS_TABLE_THREAD_ID = "thread_id";

    /**
     * Holds the same text as the _id alias that several Query templates prepend with SELECT 1 _id,
     * and the same text as TEAMS_COLUMN_NAME__ID.
     */
    public static final String GEN_COLUMN_NAME__ID="_id";
    /**
     * Only the table name is declared for this table; the class declares no column names for it.
     */
    public static final String REGISTRATION_KEY_TABLE = "registration_key";

    /**
     * The misc table has two declared columns, name and json. The ten MISC_NAME_ strings below are
     * all distinct from each other.
     */
    public static final String MISC_TABLE = "misc";
    public static final String MISC_COLUMN_NAME_NAME = "name";
    public static final String MISC_COLUMN_NAME_JSON = "json";
    public static final String MISC_NAME_TAGS = "tags";
    public static final String MISC_NAME_MATCH_LIST = "match_list";
    public static final String MISC_NAME_PROFILE = "profile";
    public static final String MISC_NAME_AUTH = "auth";
    public static final String MISC_NAME_HIGH_WATER_MARK = "high_water_mark";
    public static final String MISC_NAME_OWN_IMAGE_ID = "own_image_id";
    public static final String MISC_NAME_FLAGS = "flags";
    public static final String MISC_NAME_SETTINGS = "settings";
    public static final String MISC_NAME_TIMELINE_PROGRESS_MARK = "timeline_progress_mark";
    public static final String MISC_NAME_DATA_EXPIRY_DATE = "data_expiry_date";


    /**
     * Teams declares _id as its first column name, and its index set puts _id at 0. In the message
     * and conversation plain sets, position 0 belongs to the message or thread id instead.
     */
    public static final String TEAMS_TABLE = "teams";
    public static final String TEAMS_COLUMN_NAME__ID = "_id";
    public static final String TEAMS_COLUMN_NAME_TEAM_ID = "team_id";
    public static final String TEAMS_COLUMN_NAME_TEAM_NAME = "name";
    public static final String TEAMS_COLUMN_NAME_DESCRIPTION = "description";
    public static final String TEAMS_COLUMN_NAME_BUSINESS = "business";
    public static final String TEAMS_COLUMN_NAME_IMAGE_URL = "image_url";
    public static final String TEAMS_COLUMN_NAME_LAST_UPDATE = "latest_update_ts";
    public static final String TEAMS_COLUMN_NAME_MEMBERS = "members";

    /**
     * The key-store groups from here through the DCM table declare names only, except the
     * encryption session and DCM tables, whose index constants appear further down.
     */
    public static final String KEYS_TABLE = "keys";
    public static final String KEYS_COLUMN_NAME_USER_ID="user_id";
    public static final String KEYS_COLUMN_NAME_REGISTRATION_ID="registration_id";
    public static final String KEYS_COLUMN_NAME_NEXT_PREKEYID="next_prekey_id";
    public static final String KEYS_COLUMN_NAME_NEXT_SIGNED_PREKEYID="next_signed_prekey_id";
    public static final String KEYS_COLUMN_NAME_PRE_KEYS = "pre_keys";
    public static final String KEYS_COLUMN_NAME_LAST_RESORT_PRE_KEY = "last_resort_pre_key";
    public static final String KEYS_COLUMN_NAME_SIGNED_PRE_KEY = "signed_pre_key";
    public static final String KEYS_COLUMN_NAME_IDENTITY_KEY = "identity_key";
    public static final String KEYS_COLUMN_NAME_SIGNAL_DEVICE_ID="signal_device_id";

    public static final String GROUP_SENDER_KEYS_TABLE = "group_sender_keys";
    public static final String GROUP_SENDER_KEYS_COLUMN_NAME_GROUPID = "sender_key_group_id";
    public static final String GROUP_SENDER_KEYS_COLUMN_NAME_SENDERID = "sender_key_sender_id";
    public static final String GROUP_SENDER_KEYS_COLUMN_NAME_DEVICEID = "sender_key_device_id";
    public static final String GROUP_SENDER_KEYS_COLUMN_NAME_SENDER_KEY_RECORD = "sender_key_record";

    public static final String IDENTITY_KEYS_TABLE = "identity_keys";
    public static final String IDENTITY_KEYS_COLUMN_NAME_USER_ID = "user_id";
    public static final String IDENTITY_KEYS_COLUMN_NAME_IDENTITY_KEY = "identity_key";

    /**
     * These column strings, apart from identity_changed, carry an id_changed_ prefix, so they
     * differ from the plain user_id and device_id strings used by other tables.
     */
    public static final String SIGNAL_ID_CHANGED_TABLE = "signal_id_changed";
    public static final String SIGNAL_ID_CHANGED_KEYS_COLUMN_NAME_ID_CHANGED = "identity_changed";
    public static final String SIGNAL_ID_CHANGED_KEYS_COLUMN_NAME_USERID = "id_changed_user_id";
    public static final String SIGNAL_ID_CHANGED_KEYS_COLUMN_NAME_DEVICEID = "id_changed_device_id";
    public static final String PREKEYS_TABLE="prekeys";
    public static final String PREKEYS_COLUMN_NAME_ID="prekey_id";
    public static final String PREKEYS_COLUMN_NAME_PREKEY="prekey";

    public static final String SIGNED_PREKEYS_TABLE="signed_prekeys";
    public static final String SIGNED_PREKEYS_COLUMN_NAME_ID="signed_prekey_id";
    public static final String SIGNED_PREKEYS_COLUMN_NAME_SIGNED_PREKEY="signed_prekey";

    public static final String PUBLIC_KEYS_TABLE = "public_keys";
    public static final String PUBLIC_KEYS_COLUMN_NAME_USER_ID = "user_id";
    public static final String PUBLIC_KEYS_COLUMN_NAME_KEY = "key";

    /**
     * The session blob column is named session. The DCM table below uses the same string for its
     * blob column, so the two constants hold equal text while naming columns of different tables.
     */
    public static final String E2E_KEY_SESSION_TABLE = "encryption_session";
    public static final String E2E_KEY_SESSION_COLUMN_NAME_USER_ID = "user_id";
    public static final String E2E_KEY_SESSION_COLUMN_NAME_DEVICE_ID = "device_id";
    public static final String E2E_KEY_SESSION_COLUMN_NAME_SESSION_BLOB = "session";

    /**
     * DCM rows carry a fourth column, nct, at position 3 in the DCM index set.
     */
    public static final String E2E_DCM_TABLE = "dcm_device_code";
    public static final String E2E_DCM_COLUMN_NAME_USER_ID = "user_id";
    public static final String E2E_DCM_COLUMN_NAME_DEVICE_ID = "device_id";
    public static final String E2E_DCM_COLUMN_NAME_DCM_BLOB = "session";
    public static final String E2E_DCM_COLUMN_NAME_NCT_TS = "nct";

    /**
     * Declares ten column names. The index set below follows exactly this declaration order, from
     * user_id at 0 to os at 9.
     */
    public static final String SIGNAL_DEVICES_TABLE = "signal_devices";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_USER_ID = "user_id";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_DEVICE_ID = "device_id";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_ADDED_TS = "added_ts";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_MODIFIED_TS = "modified_ts";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_MODEL = "model";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_LAST_LOGIN_TS = "last_login_ts";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_IP = "ip";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_CLIENT_VERSION = "client_version";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_OS_VERSION = "os_version";
    public static final String SIGNAL_DEVICES_COLUMN_NAME_OS = "os";

    public static final int SIGNAL_DEVICES_COLUMN_INDEX_USER_ID = 0;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_DEVICE_ID = 1;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_ADDED_TS = 2;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_MODIFIED_TS = 3;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_MODEL = 4;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_LAST_LOGIN_TS = 5;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_IP = 6;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_CLIENT_VERSION = 7;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_OS_VERSION = 8;
    public static final int SIGNAL_DEVICES_COLUMN_INDEX_OS = 9;

    /**
     * Declares sixteen column names. The index set below uses its own order, not this declaration
     * order.
     */
    public static final String PROFILES_TABLE = "profiles";
    public static final String PROFILES_COLUMN_NAME_USERNAME = "username";
    public static final String PROFILES_COLUMN_NAME_LASTNAME = "last";
    public static final String PROFILES_COLUMN_NAME_FIRSTNAME = "first";
    public static final String PROFILES_COLUMN_NAME_PICTURE_TIMESTAMP = "profile_pic_ts";
    public static final String PROFILES_COLUMN_NAME_IMAGE_URL = "image_url";
    public static final String PROFILES_COLUMN_NAME_EMAIL = "email";
    public static final String PROFILES_COLUMN_NAME_CITY = "city";
    public static final String PROFILES_COLUMN_NAME_COUNTRY = "country";
    public static final String PROFILES_COLUMN_NAME_PHONE = "phone";
    public static final String PROFILES_COLUMN_NAME_TYPE = "type";
    public static final String PROFILES_COLUMN_NAME_LAST_UPDATE = "latest_update_ts";
    public static final String PROFILES_COLUMN_NAME_GEO = "geo";
    public static final String PROFILES_COLUMN_NAME_PROFILE_USERNAME = "profile_username";
    public static final String PROFILES_COLUMN_NAME_ACCOUNT_LEVEL = "account_level";
    public static final String PROFILES_COLUMN_NAME_ACCOUNT_FLAGS = "account_flags";
    public static final String PROFILES_COLUMN_NAME_CAN_ENCRYPT = "can_encrypt";

    /**
     * Positions 0 to 15 cover the sixteen profile columns. First name is 1 and last name is 2,
     * although last is declared first above. The picture timestamp, declared fourth, takes the
     * final slot, 15. An index must be read or changed here, not inferred from the name list.
     */
    public static final int PROFILES_COLUMN_INDEX_USERNAME = 0;
    public static final int PROFILES_COLUMN_INDEX_FIRSTNAME = 1;
    public static final int PROFILES_COLUMN_INDEX_LASTNAME = 2;
    public static final int PROFILES_COLUMN_INDEX_IMAGE_URL = 3;
    public static final int PROFILES_COLUMN_INDEX_EMAIL = 4;
    public static final int PROFILES_COLUMN_INDEX_CITY = 5;
    public static final int PROFILES_COLUMN_INDEX_COUNTRY = 6;
    public static final int PROFILES_COLUMN_INDEX_PHONE = 7;
    public static final int PROFILES_COLUMN_INDEX_TYPE = 8;
    public static final int PROFILES_COLUMN_INDEX_LAST_UPDATE = 9;
    public static final int PROFILES_COLUMN_INDEX_GEO = 10;
    public static final int PROFILES_COLUMN_INDEX_PROFILE_USERNAME = 11;
    public static final int PROFILES_COLUMN_INDEX_ACCOUNT_LEVEL = 12;
    public static final int PROFILES_COLUMN_INDEX_ACCOUNT_FLAGS = 13;
    public static final int PROFILES_COLUMN_INDEX_CAN_ENCRYPT = 14;
    public static final int PROFILES_COLUMN_INDEX_PROFILEPIC_TIMESTAMP = 15;


    /**
     * Declares five contact columns; contact_id is declared first but indexed last.
     */
    public static final String CONTACTS_TABLE = "contacts";
    public static final String CONTACTS_COLUMN_NAME_CONTACTID = "contact_id";
    public static final String CONTACTS_COLUMN_NAME_USERNAME = "username";
    public static final String CONTACTS_COLUMN_NAME_BLOCKED = "blocked";
    public static final String CONTACTS_COLUMN_NAME_DELETED = "deleted";
    public static final String CONTACTS_COLUMN_NAME_NOTIFICATIONS_DISALLOWED = "notifications_disallowed";

    /**
     * Username, blocked, deleted and notifications_disallowed take positions 0 to 3, and
     * contact_id follows at 4.
     */
    public static final int CONTACTS_COLUMN_INDEX_USERNAME = 0;
    public static final int CONTACTS_COLUMN_INDEX_BLOCKED = 1;
    public static final int CONTACTS_COLUMN_INDEX_DELETED = 2;
    public static final int CONTACTS_COLUMN_INDEX_NOTIFICATIONS_DISALLOWED = 3;
    public static final int CONTACTS_COLUMN_INDEX_CONTACTID = 4;

    public static final String PREFS_TABLE = "prefs";
    public static final String PREFS_COLUMN_NAME_KEY="key";
    public static final String PREFS_COLUMN_NAME_VALUE="value";
    public static final String PREFS_COLUMN_NAME_CATEGORY="category";
    public static final String PREFS_COLUMN_NAME_SUB_CATEGORY = "sub_category";

    /**
     * Prefs positions follow the declared name order: key 0, value 1, category 2, sub_category 3.
     */
    public static final int PREFS_COLUMN_INDEX_KEY = 0;
    public static final int PREFS_COLUMN_INDEX_VALUE = 1;
    public static final int PREFS_COLUMN_INDEX_CATEGORY = 2;
    public static final int PREFS_COLUMN_INDEX_SUB_CATEGORY = 3;

    /**
     * Declares fifteen conversation column names. The first thirteen have plain CONV_COLUMN_INDEX_
     * positions; the last two, declared below, have only P1 positions.
     */
    public static final String CONVERSATIONS_TABLE = "conversations";
    public static final String CONV_COLUMN_NAME_THREAD_ID = "thread_id";
    public static final String CONV_COLUMN_NAME_SUBJECT = "subject";
    public static final String CONV_COLUMN_NAME_PARTICIPANTS = "participants";
    public static final String CONV_COLUMN_NAME_PREVIEW = "preview";
    public static final String CONV_COLUMN_NAME_UNCONSUMED = "unread_count";
    public static final String CONV_COLUMN_NAME_LATEST_MESSAGE_ID = "latest_message_id";
    public static final String CONV_COLUMN_NAME_LATEST_TIMESTAMP = "latest_timestamp";
    public static final String CONV_COLUMN_NAME_TAGS = "tags";
    public static final String CONV_COLUMN_NAME_TEAMS = "teams";
    public static final String CONV_COLUMN_NAME_PRIVATE = "is_private";
    public static final String CONV_COLUMN_NAME_CREATOR = "creator";
    public static final String CONV_COLUMN_NAME_ADMINS = "admins";
    public static final String CONV_COLUMN_NAME_ADMINCONTROL = "admincontrol";

    /**
     * These two columns have P1 positions 14 and 15 but no entry in the plain index set.
     */
    public static final String CONV_COLUMN_NAME_RCVR_CAN_ENCRYPT = "rcvr_can_encrypt";
    public static final String CONV_COLUMN_NAME_SHOW_SAFETY_NUM_CHANGE_FLAG = "show_safety_num_changed_flag";

    /**
     * Positions 0 to 12 do not follow the declaration order: admins is 9, creator 10, admincontrol
     * 11 and is_private 12, whereas is_private is declared before creator above.
     */
    public static final int CONV_COLUMN_INDEX_THREAD_ID = 0;
    public static final int CONV_COLUMN_INDEX_SUBJECT = 1;
    public static final int CONV_COLUMN_INDEX_PARTICIPANTS = 2;
    public static final int CONV_COLUMN_INDEX_PREVIEW = 3;
    public static final int CONV_COLUMN_INDEX_UNCONSUMED = 4;
    public static final int CONV_COLUMN_INDEX_LATEST_MESSAGE_ID = 5;
    public static final int CONV_COLUMN_INDEX_LATEST_TIMESTAMP = 6;
    public static final int CONV_COLUMN_INDEX_TAGS = 7;
    public static final int CONV_COLUMN_INDEX_TEAMS = 8;
    public static final int CONV_COLUMN_INDEX_ADMINS = 9;
    public static final int CONV_COLUMN_INDEX_CREATOR = 10;
    public static final int CONV_COLUMN_INDEX_ADMINCONTROL = 11;
    public static final int CONV_COLUMN_INDEX_PRIVATE = 12;



    /**
     * Each P1 position is the plain CONV_COLUMN_INDEX_ value plus one. Thread id moves from 0 to 1
     * and is_private from 12 to 13, leaving position 0 for one leading column.
     */
    public static final int CONV_P1_INDEX_THREAD_ID = 1;
    public static final int CONV_P1_INDEX_SUBJECT = 2;
    public static final int CONV_P1_INDEX_PARTICIPANTS = 3;
    public static final int CONV_P1_INDEX_PREVIEW = 4;
    public static final int CONV_P1_INDEX_UNCONSUMED = 5;
    public static final int CONV_P1_INDEX_LATEST_MESSAGE_ID = 6;
    public static final int CONV_P1_INDEX_LATEST_TIMESTAMP = 7;
    public static final int CONV_P1_INDEX_TAGS = 8;
    public static final int CONV_P1_INDEX_TEAMS = 9;
    public static final int CONV_P1_INDEX_ADMINS = 10;
    public static final int CONV_P1_INDEX_CREATOR = 11;
    public static final int CONV_P1_INDEX_ADMINCONTROL = 12;
    public static final int CONV_P1_INDEX_PRIVATE = 13;
    /**
     * These extend the P1 set past the plain set's last counterpart, 13, to 14 and 15.
     */
    public static final int CONV_P1_INDEX_RCVR_CAN_ENCRYPT = 14;
    public static final int CONV_P1_INDEX_SAFETY_NUM_CHANGE_FLAG = 15;

    /**
     * Declares ten dropbox column names, including rowid. DROPBOX_UNSENT_MESSAGES reads
     * message_id, content_type and rowid from this table.
     */
    public static final String DROPBOX_TABLE = "dropbox";
    public static final String DROPBOX_COLUMN_NAME_MESSAGE_ID = "message_id";
    public static final String DROPBOX_COLUMN_NAME_URI = "uri";
    public static final String DROPBOX_COLUMN_NAME_JSON = "json";
    public static final String DROPBOX_COLUMN_NAME_CLIENT_STATE_JSON = "client_state_json";
    public static final String DROPBOX_COLUMN_NAME_CLIENT_STATE_IS_TERMINAL = "client_state_is_terminal";
    public static final String DROPBOX_COLUMN_NAME_CONTENT_TYPE = "content_type";
    public static final String DROPBOX_COLUMN_NAME_EPHEMERAL = "ephemeral";
    public static final String DROPBOX_COLUMN_NAME_STREAMING_FILE_PATH = "streaming_file_path";
    public static final String DROPBOX_COLUMN_NAME_BINARY_DATA = "binary_data";
    /**
     * Holds the same text as the A.rowid column selected by DROPBOX_UNSENT_MESSAGES, so that
     * result column can be looked up by this name.
     */
    public static final String DROPBOX_COLUMN_NAME_ROWID = "rowid";

    /**
     * Declares 55 message column names. Their row positions are defined separately:
     * MESSAGES_COLUMN_INDEX_ covers the first 29, and MESSAGES_P1_INDEX_ gives every name one
     * position from 1 to 55.
     */
    public static final String MESSAGES_TABLE = "messages";
    public static final String MESSAGES_COLUMN_NAME_MESSAGE_ID = "message_id";
    public static final String MESSAGES_COLUMN_NAME_THREAD_ID = "thread_id";
    public static final String MESSAGES_COLUMN_NAME_TIMESTAMP = "timestamp";
    public static final String MESSAGES_COLUMN_NAME_SENDER = "sender";
    public static final String MESSAGES_COLUMN_NAME_BODY = "body";
    public static final String MESSAGES_COLUMN_NAME_ALT_TEXT = "alt_text";
    public static final String MESSAGES_COLUMN_NAME_CONSUMED = "consumed";
    public static final String MESSAGES_COLUMN_NAME_HIDDEN = "hidden";
    public static final String MESSAGES_COLUMN_NAME_DURATION_MS = "duration_ms";
    public static final String MESSAGES_COLUMN_NAME_DURATION_BYTES = "duration_bytes";
    public static final String MESSAGES_COLUMN_NAME_REFERS_TO = "refers_to";
    public static final String MESSAGES_COLUMN_NAME_MIX_INFO = "mix_info";
    public static final String MESSAGES_COLUMN_NAME_TAGS = "tags";
    public static final String MESSAGES_COLUMN_NAME_LATEST_UPDATE_TS = "latest_update_ts";
    public static final String MESSAGES_COLUMN_NAME_DELIVERED = "delivered";
    public static final String MESSAGES_COLUMN_NAME_READ = "read";
    public static final String MESSAGES_COLUMN_NAME_READERS = "readers";
    public static final String MESSAGES_COLUMN_NAME_DELIVERIES = "deliveries";
    public static final String MESSAGES_COLUMN_NAME_POSTED_TIME = "posted_time";
    public static final String MESSAGES_COLUMN_NAME_CONTENT_TYPE = "content_type";
    public static final String MESSAGES_COLUMN_NAME_GEO = "geo";
    public static final String MESSAGES_COLUMN_NAME_DOWNLOAD_STATUS = "download_status";
    public static final String MESSAGES_COLUMN_NAME_UPLOAD_STATUS = "upload_status";
    public static final String MESSAGES_COLUMN_NAME_TOA = "toa";
    /**
     * The body_ columns take P1 positions in a different order from this list: key 35, iv 36, hmac
     * 37, the msg_decr_failed flag 38, sha256 39 and thumbnail sha256 40.
     */
    public static final String MESSAGES_COLUMN_NAME_AES_KEY = "body_key";
    public static final String MESSAGES_COLUMN_NAME_IV_KEY = "body_iv";
    public static final String MESSAGES_COLUMN_NAME_SHA256_KEY = "body_sha256";
    public static final String MESSAGES_COLUMN_NAME_THUMB_SHA256_KEY = "body_thumb_sha256";
    public static final String MESSAGES_COLUMN_NAME_HMAC_KEY = "body_hmac_key";
    /**
     * Its P1 position is MESSAGES_P1_INDEX_S_MSG_DECR_FAILED, 38.
     */
    public static final String MESSAGES_COLUMN_IS_MSG_DECR_FAILED = "msg_decr_failed";
    public static final String MESSAGES_COLUMN_NAME_REVOX_JSON = "revox_json";
    public static final String MESSAGES_COLUMN_NAME_REVOX_MESSAGE_ID = "revox_message_id";
    public static final String MESSAGES_COLUMN_NAME_CONTENT_JSON = "content_json";
    public static final String MESSAGES_COLUMN_NAME_MENTIONS = "mentions";
    public static final String MESSAGES_COLUMN_NAME_RECALL_JSON = "recall_json";
    public static final String MESSAGES_COLUMN_NAME_LIKES = "likes";
    public static final String MESSAGES_COLUMN_NAME_CONTENT_ID = "content_id";
    public static final String MESSAGES_COLUMN_NAME_TALK_MODE = "talk_mode";
    public static final String MESSAGES_COLUMN_NAME_UI_CELL_HEIGHT = "ui_cell_height";
    public static final String MESSAGES_COLUMN_NAME_SUB_CONTENT_TYPE = "sub_content_type";
    public static final String MESSAGES_COLUMN_NAME_SENDER_NAME = "sender_name";

    /**
     * NON_SILENT_MESSAGES compares this column against 'silent'; its P1 position is 42.
     */
    public static final String MESSAGES_COLUMN_NAME_NOTIFICATION_TYPE = "notification_type";

    //transcriptions
    public static final String MESSAGES_COLUMN_NAME_TRANSCRIPTION_INITIATED = "transcription_initiated";
    /**
     * The three transcription flags take P1 positions 43 to 45 in their declared order.
     */
    public static final String MESSAGES_COLUMN_NAME_TRANSCRIPTION_COMPLETED = "transcription_completed";
    public static final String MESSAGES_COLUMN_NAME_TRANSCRIPTION_FAILED = "transcription_failed";

    //summarizations
    public static final String MESSAGES_COLUMN_NAME_REPLIES_TO_JSON = "replies_to_json";
    /**
     * Together with replies_to_json above, the five summarization columns take P1 positions 46 to
     * 50 in declared order.
     */
    public static final String MESSAGES_COLUMN_NAME_SUMMARIZED_TEXT = "summarized_text";
    public static final String MESSAGES_COLUMN_NAME_SUMMARIZATION_INITIATED = "summarization_initiated";
    public static final String MESSAGES_COLUMN_NAME_SUMMARIZATION_COMPLETED = "summarization_completed";
    public static final String MESSAGES_COLUMN_NAME_SUMMARIZATION_FAILED = "summarization_failed";

    //translations
    public static final String MESSAGES_COLUMN_NAME_TRANSLATED_TEXT = "translated_text";
    /**
     * Together with translated_text above, the five translation columns take P1 positions 51 to
     * 55, and 55 is the last P1 slot.
     */
    public static final String MESSAGES_COLUMN_NAME_TRANSLATION_INITIATED = "translation_initiated";
    public static final String MESSAGES_COLUMN_NAME_TRANSLATION_COMPLETED = "translation_completed";
    public static final String MESSAGES_COLUMN_NAME_TRANSLATION_FAILED = "translation_failed";
    public static final String MESSAGES_COLUMN_NAME_TRANSLATION_LANGUAGE = "translation_language";

    /**
     * Plain positions 0 to 28 cover only the first 29 message columns, and partly in a different
     * order from the names above. For example, posted_time is 14 and content_type 15, and the geo,
     * status and delivery columns follow at 19 to 26.
     */
    public static final int MESSAGES_COLUMN_INDEX_MESSAGE_ID = 0;
    public static final int MESSAGES_COLUMN_INDEX_THREAD_ID = 1;
    public static final int MESSAGES_COLUMN_INDEX_TIMESTAMP = 2;
    public static final int MESSAGES_COLUMN_INDEX_SENDER = 3;
    public static final int MESSAGES_COLUMN_INDEX_BODY = 4;
    public static final int MESSAGES_COLUMN_INDEX_ALT_TEXT = 5;
    public static final int MESSAGES_COLUMN_INDEX_CONSUMED = 6;
    public static final int MESSAGES_COLUMN_INDEX_HIDDEN = 7;
    public static final int MESSAGES_COLUMN_INDEX_DURATION_MS = 8;
    public static final int MESSAGES_COLUMN_INDEX_DURATION_BYTES = 9;
    public static final int MESSAGES_COLUMN_INDEX_REFERS_TO = 10;
    public static final int MESSAGES_COLUMN_INDEX_MIX_INFO = 11;
    public static final int MESSAGES_COLUMN_INDEX_TAGS = 12;
    public static final int MESSAGES_COLUMN_INDEX_LATEST_UPDATE_TS = 13;
    public static final int MESSAGES_COLUMN_INDEX_POSTED_TIME = 14;
    public static final int MESSAGES_COLUMN_INDEX_CONTENT_TYPE = 15;
    public static final int MESSAGES_COLUMN_INDEX_SUB_CONTENT_TYPE = 16;
    public static final int MESSAGES_COLUMN_INDEX_TALK_MODE = 17;
    public static final int MESSAGES_COLUMN_INDEX_UI_CELL_HEIGHT = 18;
    public static final int MESSAGES_COLUMN_INDEX_GEO = 19;
    public static final int MESSAGES_COLUMN_INDEX_DOWNLOAD_STATUS = 20;
    public static final int MESSAGES_COLUMN_INDEX_UPLOAD_STATUS = 21;
    /**
     * Read is 22 and delivered is 23, the reverse of their declaration order above.
     */
    public static final int MESSAGES_COLUMN_INDEX_READ = 22;
    public static final int MESSAGES_COLUMN_INDEX_DELIVERED = 23;
    public static final int MESSAGES_COLUMN_INDEX_READERS = 24;
    public static final int MESSAGES_COLUMN_INDEX_DELIVERIES = 25;
    public static final int MESSAGES_COLUMN_INDEX_TOA = 26;
    public static final int MESSAGES_COLUMN_INDEX_REVOX_MESSAGE_ID = 27;
    public static final int MESSAGES_COLUMN_INDEX_REVOX_JSON = 28;

    /**
     * These extra positions begin right after the last P1 slot. P1 fills positions 0 to 55, which
     * is MESSAGES_P1_COLUMN_COUNT (56) columns, so the first extra column lands at 56 and the five
     * extras end at 60.
     */
    public static final int MESSAGES_CURSOR_INDEX_TIMESTAMP_DESCRIPTION = 56; // for fetch/load
    public static final int MESSAGES_CURSOR_INDEX_GROUP_START_MESSAGE_ID = 57; // for fetch/load
    public static final int MESSAGES_CURSOR_INDEX_GROUP_START_MESSAGE_TIMESTAMP = 58; // for fetch/load
    public static final int MESSAGES_CURSOR_INDEX_GROUP_IS_FIRST_ELEMENT = 59; // for fetch/load
    public static final int MESSAGES_CURSOR_INDEX_GROUP_IS_LAST_ELEMENT = 60; // for fetch/load
    /**
     * These are the names of the five extra columns, in the same order as indexes 56 to 60 above.
     * Each carries the cursor_ prefix, which no message table column string shares.
     */
    public static final String MESSAGES_CURSOR_COLUMN_NAME_TIMESTAMP_DESCRIPTION = "cursor_timestamp_description"; // for fetch/load

    public static final String MESSAGES_CURSOR_COLUMN_NAME_GROUP_START_MESSAGE_ID = "cursor_group_start_message_id"; // for fetch/load

    public static final String MESSAGES_CURSOR_COLUMN_NAME_GROUP_START_MESSAGE_TIMESTAMP = "cursor_group_start_message_timestamp"; // for fetch/load

    public static final String MESSAGES_CURSOR_COLUMN_NAME_GROUP_IS_FIRST_ELEMENT = "cursor_group_first_element"; // for fetch/load

    public static final String MESSAGES_CURSOR_COLUMN_NAME_GROUP_IS_LAST_ELEMENT = "cursor_group_last_element"; // for fetch/load



    /**
     * The count of 56 is slot 0 plus the 55 message columns at 1 to 55, and it equals the first
     * extra index, MESSAGES_CURSOR_INDEX_TIMESTAMP_DESCRIPTION. Adding a P1 column means raising
     * this count and all five cursor indexes by one.
     */
    public static final int MESSAGES_P1_COLUMN_COUNT = 56; // P1 EXCLUDES TIMESTAMP DESCRIPTION

    /**
     * For the first 29 columns, each P1 position is the plain MESSAGES_COLUMN_INDEX_ value plus
     * one: message id moves from 0 to 1 and revox json from 28 to 29. This leaves position 0 for
     * one leading column, such as the constant _id that MESSAGES selects before *. Positions from
     * 30 on have no plain counterpart.
     */
    public static final int MESSAGES_P1_INDEX_MESSAGE_ID = 1;
    public static final int MESSAGES_P1_INDEX_THREAD_ID = 2;
    public static final int MESSAGES_P1_INDEX_TIMESTAMP = 3;
    public static final int MESSAGES_P1_INDEX_SENDER = 4;
    public static final int MESSAGES_P1_INDEX_BODY = 5;
    public static final int MESSAGES_P1_INDEX_ALT_TEXT = 6;
    public static final int MESSAGES_P1_INDEX_CONSUMED = 7;
    public static final int MESSAGES_P1_INDEX_HIDDEN = 8;
    public static final int MESSAGES_P1_INDEX_DURATION_MS = 9;
    public static final int MESSAGES_P1_INDEX_DURATION_BYTES = 10;
    public static final int MESSAGES_P1_INDEX_REFERS_TO = 11;
    public static final int MESSAGES_P1_INDEX_MIX_INFO = 12;
    public static final int MESSAGES_P1_INDEX_TAGS = 13;
    public static final int MESSAGES_P1_INDEX_LATEST_UPDATE_TS = 14;
    public static final int MESSAGES_P1_INDEX_POSTED_TIME = 15;
    public static final int MESSAGES_P1_INDEX_CONTENT_TYPE = 16;
    public static final int MESSAGES_P1_INDEX_SUB_CONTENT_TYPE = 17;
    public static final int MESSAGES_P1_INDEX_TALK_MODE = 18;
    public static final int MESSAGES_P1_INDEX_UI_CELL_HEIGHT = 19;
    public static final int MESSAGES_P1_INDEX_GEO = 20;
    public static final int MESSAGES_P1_INDEX_DOWNLOAD_STATUS = 21;
    public static final int MESSAGES_P1_INDEX_UPLOAD_STATUS = 22;
    public static final int MESSAGES_P1_INDEX_READ = 23;
    public static final int MESSAGES_P1_INDEX_DELIVERED = 24;
    public static final int MESSAGES_P1_INDEX_READERS = 25;
    public static final int MESSAGES_P1_INDEX_DELIVERIES = 26;
    public static final int MESSAGES_P1_INDEX_TOA = 27;
    public static final int MESSAGES_P1_INDEX_REVOX_MESSAGE_ID = 28;
    public static final int MESSAGES_P1_INDEX_REVOX_JSON = 29;
    public static final int MESSAGES_P1_INDEX_CONTENT_JSON = 30;
    public static final int MESSAGES_P1_INDEX_RECALL_JSON = 31;
    public static final int MESSAGES_P1_INDEX_MENTIONS = 32;
    public static final int MESSAGES_P1_INDEX_LIKES = 33;
    public static final int MESSAGES_P1_INDEX_CONTENT_ID = 34;
    public static final int MESSAGES_P1_INDEX_AES_KEY = 35;
    public static final int MESSAGES_P1_INDEX_IV_KEY = 36;
    public static final int MESSAGES_P1_INDEX_HMAC_KEY = 37;
    public static final int MESSAGES_P1_INDEX_S_MSG_DECR_FAILED = 38;
    public static final int MESSAGES_P1_INDEX_SHA256_KEY = 39;
    public static final int MESSAGES_P1_INDEX_THUMB_SHA256_KEY = 40;
    public static final int MESSAGES_P1_INDEX_SENDER_NAME = 41;
    public static final int MESSAGES_P1_INDEX_NOTIFICATION_TYPE = 42;

    public static final int MESSAGES_P1_INDEX_TRANSCRIPTION_INITIATED = 43;
    public static final int MESSAGES_P1_INDEX_TRANSCRIPTION_COMPLETED = 44;
    public static final int MESSAGES_P1_INDEX_TRANSCRIPTION_FAILED = 45;

    public static final int MESSAGES_P1_INDEX_REPLIES_TO_JSON = 46;
    public static final int MESSAGES_P1_INDEX_SUMMARIZED_TEXT = 47;
    public static final int MESSAGES_P1_INDEX_SUMMARIZATION_INITIATED = 48;
    public static final int MESSAGES_P1_INDEX_SUMMARIZATION_COMPLETED = 49;
    public static final int MESSAGES_P1_INDEX_SUMMARIZATION_FAILED = 50;

    public static final int MESSAGES_P1_INDEX_TRANSLATED_TEXT = 51;
    public static final int MESSAGES_P1_INDEX_TRANSLATION_INITIATED = 52;
    public static final int MESSAGES_P1_INDEX_TRANSLATION_COMPLETED = 53;
    public static final int MESSAGES_P1_INDEX_TRANSLATION_FAILED = 54;
    public static final int MESSAGES_P1_INDEX_TRANSLATION_LANGUAGE = 55;



    /**
     * Session positions follow the declared name order: user_id 0, device_id 1, session blob 2.
     */
    public static final int E2E_KEY_SESSION_COLUMN_INDEX_USER_ID = 0;
    public static final int E2E_KEY_SESSION_COLUMN_INDEX_DEVICE_ID = 1;
    public static final int E2E_KEY_SESSION_COLUMN_INDEX_SESSION_BLOB = 2;

    /**
     * DCM positions repeat the session table's first three and add nct at 3.
     */
    public static final int E2E_DCM_COLUMN_INDEX_USER_ID = 0;
    public static final int E2E_DCM_COLUMN_INDEX_DEVICE_ID = 1;
    public static final int E2E_DCM_COLUMN_INDEX_DCM_BLOB = 2;
    public static final int E2E_DCM_COLUMN_INDEX_NCT_TS = 3;


    /**
     * Teams positions 0 to 7 follow the declared name order, beginning with _id.
     */
    public static final int TEAMS_COLUMN_INDEX__ID = 0;
    public static final int TEAMS_COLUMN_INDEX_TEAM_ID = 1;
    public static final int TEAMS_COLUMN_INDEX_TEAM_NAME = 2;
    public static final int TEAMS_COLUMN_INDEX_DESCRIPTION = 3;
    public static final int TEAMS_COLUMN_INDEX_BUSINESS = 4;
    public static final int TEAMS_COLUMN_INDEX_IMAGE_URL = 5;
    public static final int TEAMS_COLUMN_INDEX_LAST_UPDATE = 6;
    public static final int TEAMS_COLUMN_INDEX_MEMBERS = 7;


    /**
     * Declares six feedback cache column names; no index constants are declared for this table.
     */
    public static final String FEEDBACK_CACHE_TABLE = "feedback_cache";
    public static final String FEEDBACK_CACHE_COLUMN_THREAD_ID = "thread_id";
    public static final String FEEDBACK_CACHE_COLUMN_MESSAGE_ID = "message_id";
    public static final String FEEDBACK_CACHE_COLUMN_FEATURE_NAME = "feature_name";
    public static final String FEEDBACK_CACHE_COLUMN_FEEDBACK_PAYLOAD = "feedback_payload";
    public static final String FEEDBACK_CACHE_COLUMN_FEEDBACK_SUBMITTED = "feedback_submitted";
    public static final String FEEDBACK_CACHE_COLUMN_TIMESTAMP = "timestamp";

    /**
     * With SOURCE retention, the compiler discards this annotation, so it is absent from class
     * files and cannot be read by reflection. It declares no elements and no target, so it adds no
     * constraint of its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageSortOrder {
    }

}
