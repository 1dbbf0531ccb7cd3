/*
 * Process-wide publish/subscribe hub keyed by message strings. Observers register per key,
 * optionally with a filter. postMessage looks up the key's observers and hands each one a
 * HandleMessageRunnable on a shared executor, so handleMessage runs off the posting thread. A
 * message posted with keepOnQueue while no observer is registered is stored, then handed to the
 * first later registrant for that key that allows queued delivery. The observer map, the filter
 * map and the queue are read and changed only while holding the nativeMessageObserverMap lock, so
 * registration, unregistration and posting never interleave.
 */
package com.norvibex.lanvodex.System;

import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

public class MessageBroker {
    /**
     * Shared with HandleMessageRunnable, which takes this instance.
     */
    static RVLog logger = new RVLog("MessageBroker");
    /**
     * All deliveries go through this one executor; its threading and ordering are set by
     * Utils.createExecutor.
     */
    private static ExecutorService executor = Utils.createExecutor("MessageBroker");
    @SuppressWarnings("unused")
    private static LanvodexJobScheduler jobExecutor = LanvodexApplication.getInstance().getJobExecutor();

    /**
     * Maps each key to its observers in registration order. Duplicates are kept, so an observer
     * registered twice receives each message twice.
     */
    final static HashMap<String, ArrayList<NativeMessageObserver>> nativeMessageObserverMap = new HashMap<>();
    /**
     * Maps a (key, observer) pair to that observer's filter. Pairs registered without a filter
     * have no entry, and HandleMessageRunnable treats that as a null filter.
     */
    static MultiKeyMap keyAndObserverToFilterMap = new MultiKeyMap<>();
    /**
     * Holds messages posted with keepOnQueue while their key had no observer; they stay until a
     * registration for the same key drains them.
     */
    static ArrayList<QueuedMessage> messageQueue = new ArrayList<>();

    /**
     * Message keys. Each string is both the map key for observers and the key passed to
     * handleMessage, so two constants with the same value would share subscribers.
     */
    public static final String AUDIO_STREAM_CHANGED = "audio_stream_changed";
    public static final String AUDIO_FOCUS = "audio focus";
    public static final String AUDIO_RECORD_FAIL = "audio_record_fail";
    public static final String AUDIO_CPP_READY = "audio_cpp_ready";
    public static final String INCOMING_CALL = "incoming call";
    public static final String AUDIO_PERM_NEEDED = "audio_perm_needed";
    public static final String REQUEST_AUDIO_HEADSET_PERM = "request_audio_headset_perm";
    public static final String RECORD_VU_METER_UPDATE = "vu_meter";

    public static final String VIDEO_DOWNLOAD_COMPLETE = "video_download_complete";
    public static final String VIDEO_DOWNLOAD_PROGRESS = "video_download_progress";
    public static final String ACCOUNT_REMOVED = "account_removed";

    // Network connectivity
    public static final String CONNECTIVITY = "connectivity";
    public static final String NETWORK_CONNECTIVITY = "network connectivity";
    public static final String REVOX = "revox";

    public static final String CONSUME_UPDATE = "consume_update";
    public static final String DURATION_UPDATE = "duration_update";
    public static final String REVERSE_GEOCODE_UPDATE = "rev_geo";
    public static final String DOWNLOAD_UPDATE = "download update";
    public static final String POST_RESULT_UPDATE = "post_result";
    public static final String DEEP_LINK_HOTLINE = "deep_link_hotline";
    public static final String RELOAD_CONTACTS = "reload_contacts";
    @SuppressWarnings("unused")
    public static final String CONTACTS_CONTROLLER_MERGED_CONTACTS = "contacts_controller_merged_contacts";
    public static final String CONVERSATION_LOADED = "conversation_loaded";
    public static final String CDL_CURSOR_UPDATED = "cdl_cursor_updated";
    public static final String HANDLE_INAPP_NOTIF_CLICK = "handle_inapp_notif";
    public static final String DISPLAY_IN_APP_NOTIF = "display_in_app_notif";
    public static final String TRANSCRIPTION_UPDATE = "transcription_update";
    public static final String TRANSLATION_UPDATE = "translation_update";
    public static final String RECALL_OPERATION_STATE_CHANGED = "recall_operation_state_changed";
    public static final String SESSION_ERROR = "session error";
    public static final String KICKED_OUT_BY_SERVER = "kicked_out";
    public static final String BAD_DB_BATCH_OPERATION = "bad_db_op";
    public static final String SAVE_FAILED = "save_failed";
    public static final String SESSION_CLEARED = "session cleared";
    public static final String SUBJECT_UPDATED = "subject_updated";
    public static final String FETCH_PROFILE_BY_USERNAME_SUCCESS = "fetch_profile_by_username_success";
    public static final String FETCH_PROFILE_BY_USERNAME_FAIL = "fetch_profile_by_username_fail";

    @SuppressWarnings("unused")
    public static final String CONTACTS_CONTROLLER_LOADED_AB = "contacts_controller_loaded_ab";
    public static final String RESULT_MANAGER_INITIALIZED = "result_manager_initialized";
    public static final String CONVERSATION_DELETE_COMPLETE = "delete_complete";
    public static final String MEMBER_EDIT_COMPLETE = "member_edit_complete";
    public static final String CHAT_SUMMARY_UPDATE = "chat_summary_update";
    public static final String SUMMARIZATION_UPDATE = "summarization_update";

    public static final String AUDIO_PLAYBACK_ENDED = "audio_playback_ended";
    public static final String MESSAGE_SEND_FAIL = "message_send_fail";
    public static final String CONVERSATION_EXPORT_PROGRESS = "export_progress";
    public static final String DISMISS_REPLY_TO_UI_WHEN_RECORDING = "dismiss_reply_to_ui_when_recording";
    public static final String MARK_MESSAGE_SUCCESSFULLY_REPLIED_WITH_AUDIO = "cancel_reply_to_ui";
    public static final String TURN_OFF_MEDIA_SESSION = "turn_off_media_session";
    public static final String HEADER_OBJECTS_PERCENTAGE = "header objects percentage";
    public static final String LOAD_LIBS_FAILED = "load libs failed";

    // Purchase keys
    public static final String PRO_TURNED_ON = "pro_turned_on";
    public static final String PURCHASE_SUCCEEDED = "purchase_succeeded";
    public static final String PURCHASE_ERROR = "purchase_error";
    public static final String UPGRADED_TO_PRO = "upgrade_pro";
    public static final String UPGRADE = "upgrade";
    public static final String SAFETY_NUMBER_CHANGED = "safety_number_changed";
    public static final String SELF_SAFETY_NUMBER_CHANGED = "self_safety_number_changed";
    public static final String BLUETOOTH_A2DP_DEVICE_CONNECTED = "bluetooth_app_toggle";
    public static final String BLUETOOTH_STATUS = "bluetooth_status_update";
    public static final String BLUETOOTH_DEV_UPDATE = "bt_dev_update";

    public static final String FORCE_UPGRADE_LANVODEX_APPLICATION = "forced_upgrade";
    public static final String IMAGE_DOWNLOAD_COMPLETE = "image_download_complete";
    public static final String CONVERSATION_MOD_FLAGS_COMPLETE = "mod_flags_complete";
    @SuppressWarnings("unused")
    public static final String CONVERSATION_DETAIL_PAGE_ON = "conv_detail_page_on";

    public static final String MSGKEY_UNSENT_MSGS = "unsent_msgs";

    // Extra recipients
    public static final String RECIPIENT_LIST_MISMATCH = "recipient_list_mismatch";

    // Group End-to-End key messages
    public static final String GROUP_SENDER_KEY_PROCESSED = "group_sender_key_processed";
    public static final String GROUP_SENDER_KEY_RESEND = "group_sender_key_resend";
    public static final String GROUP_SENDER_KEY_RESENT_SUCCESS = "group_sender_key_resent_success";
    public static final String GROUP_SENDER_KEY_RESENT_FAIL = "group_sender_key_resent_fail";
    public static final String NEW_GPS_LOCATION = "new_gps_location";
    public static final String KEY_REGISTRATION_REQUEST_COMPLETE = "key_registration_request_complete";
    public static final String REMOTE_KEY_REQUEST_COMPLETE = "key_registration_complete";

    public static final String REFERRER_PROPERTY_PUBLISH = "referrer_property_publish";

    public static final String SYNCING_STATUS = "syncing status";
    public static final String MSGKEY_MESSAGEID = "messageId";
    public static final String MSGKEY_THREADID = "threadId";
    public static final String MSGKEY_ISLIVE = "isLive";
    public static final String LIKE = "like";
    public static final String STARRED = "starred";
    public static final String UNSTARRED = "unstarred";
    public static final String HIDDEN = "hidden";
    public static final String READ_OR_DELIVERED = "read_or_delivered";

    public static final String PRIVATE_GROUP_CHAT_CREATION_COMPLETED = "private_group_chat_creation_completed";

    // Proximity sensor messages
    public static final String PROXIMITY_SENSOR_BLOCKED = "proximity sensor blocked";

    // Live Audio Stream
    public static final String LIVE_INCOMING_AUDIO = "live_incoming_audio";

    public static final String LOCKED_SCREEN = "locked screen";
    public static final String UNLOCKED_SCREEN = "unlocked screen";
    public static final String DB_CORRUPT = "db_corrupt";
    public static final String RELOAD_LINKED_DEVICES_ADDED = "reload_linked_devices_added";
    public static final String RELOAD_LINKED_DEVICES_REMOVED = "reload_linked_devices_removed";
    public static final String PRE_29_WRITE_EXTERNAL_STORAGE_PERM = "save_pre_29_write_external_storage_perm";
    public static final String E2E_SECONDARY_DEVICE = "e2e_secondary_device";
    public static final String E2E_USER_HAS_UPGRADED = "e2e_user_has_upgraded";

    /**
     * Registers or unregisters without a filter, and on registration delivers any queued messages
     * for the key.
     */
    public static void registerObserverForNativeMessage(NativeMessageObserver observer, String key, boolean register) {
        registerObserverForNativeMessage(observer, key, null, register, true);
    }

    /**
     * Same as the filterless form, but lets the caller skip delivery of queued messages.
     */
    public static void registerObserverForNativeMessage(NativeMessageObserver observer, String key, boolean register, boolean deliverQueued) {
        registerObserverForNativeMessage(observer, key, null, register, deliverQueued);
    }

    /**
     * Drops every observer and every filter entry for the key in one locked step; queued messages
     * for the key are left in place.
     */
    public static void unregisterObserverForKey(String key) {
        synchronized (nativeMessageObserverMap) {
            nativeMessageObserverMap.remove(key);
            // MultiKeyMap.removeAll removes every entry whose first key part is this key.
            keyAndObserverToFilterMap.removeAll(key);
        }
    }

    /**
     * Filtered registration that always drains queued messages for the key.
     */
    public static void registerObserverForNativeMessage(NativeMessageObserver observer, String key, String filter, boolean register) {
        registerObserverForNativeMessage(observer, key, filter, register, true);
    }

    /**
     * Handles both directions. Registering adds the observer and its optional filter and may drain
     * the queue; unregistering removes one list entry and the filter entry for the pair.
     */
    public static void registerObserverForNativeMessage(NativeMessageObserver observer, String key, String filter, boolean register, boolean allowQueue) {
        synchronized (nativeMessageObserverMap) {
            // The list is created even when unregistering, so an unknown key ends up with an empty
            // list.
            ArrayList<NativeMessageObserver> observers_list = nativeMessageObserverMap.get(key);
            if (observers_list == null) {
                observers_list = new ArrayList<>();
                nativeMessageObserverMap.put(key, observers_list);
            }
            if (register) {
                observers_list.add(observer);
                if (filter != null) {
                    // A filter registered later for the same observer replaces the earlier one,
                    // since the map holds one filter per (key, observer) pair.
                    MultiKey mkey = new MultiKey<>(key, observer);
                    keyAndObserverToFilterMap.put(mkey, filter);
                }
                if (allowQueue) {
                    // Matching queued messages go to this one observer only and are then removed,
                    // so a second registrant for the key never sees them. The observer's filter is
                    // still checked against each message's filter at delivery.
                    Iterator<QueuedMessage> i = messageQueue.iterator();
                    while (i.hasNext()) {
                        QueuedMessage msg = i.next();
                        if (msg.key.equals(key)) {
                            executor.execute(new HandleMessageRunnable(observer, msg, filter));
                            // Removal goes through the iterator, which keeps the loop valid while
                            // the list shrinks.
                            i.remove();
                        }
                    }
                }
            } else {
                // ArrayList.remove drops only the first equal entry, so an observer registered
                // twice stays subscribed once, yet its filter entry is removed entirely.
                observers_list.remove(observer);
                MultiKey mkey = new MultiKey<>(key, observer);
                keyAndObserverToFilterMap.remove(mkey);
            }
        }
    }

    /**
     * Posts with no filter, so every observer of the key receives it.
     */
    public static void postMessage(String msgstr, Object data, boolean keepOnQueue) {
        postMessage(msgstr, data, null, keepOnQueue);
    }

    /**
     * @param msgstr The message.
     * @param data   Any associated data being sent.
     * @param filter if non null, do not deliver to any observer with a non-matching filter
     */
    public static void postMessage(String msgstr, Object data, String filter, boolean keepOnQueue) {
        synchronized (nativeMessageObserverMap) {
            ArrayList list = nativeMessageObserverMap.get(msgstr);
            // A message counts as handled once any non-null observer is scheduled, even if that
            // observer's filter later skips it in HandleMessageRunnable.
            boolean handled = false;
            if (list != null) {
                for (Object o : list) {
                    NativeMessageObserver observer = (NativeMessageObserver) o;
                    if (observer != null) {
                        MultiKey mkey = new MultiKey<>(msgstr, observer);
                        // Null when the observer registered without a filter.
                        String observerFilter = (String) keyAndObserverToFilterMap.get(mkey);
                        // The observer's filter is looked up now, at posting time; the comparison
                        // itself happens on the executor thread.
                        executor.execute(new HandleMessageRunnable(observer, msgstr, data, filter, observerFilter));
                        handled = true;
                    }
                }
            }
            // Example: posting key "x" with keepOnQueue true and no observers queues it. A later
            // registerObserverForNativeMessage(obs, "x", true) then sends it to obs and removes it
            // from the queue. With keepOnQueue false, the message is simply dropped.
            if (keepOnQueue && !handled) {
                QueuedMessage qm = new QueuedMessage(msgstr, data, filter);
                // Queued entries keep their filter, so the observer that drains them must pass the
                // same filter check.
                messageQueue.add(qm);
            }
        }
    }
}
