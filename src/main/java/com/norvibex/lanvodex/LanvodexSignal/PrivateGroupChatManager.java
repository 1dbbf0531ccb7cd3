/*
 * Builds Android Bundles that describe private group chat jobs. Each bundle is tagged with a job
 * type, a format version and a retry count. Incoming start-thread and sender-key messages go
 * straight to PrivateGroupChatCreatorService on the calling thread. Outgoing thread creation,
 * sender key resends, device scans and media or thread-meta decryption are instead queued in
 * PrivateGroupChatPersistentStore at a priority chosen by job type, and the store is then asked to
 * run its jobs. The same type number selects the per-type parcel writer, parcel reader and log
 * formatter, and every parcel starts with a shared three-int header so that readParcel can find
 * the type before reading the rest.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.JSONUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Manager Class that builds private group chat job bundles and hands them to the
 * PrivateGroupChatPersistentStore or PrivateGroupChatCreatorService
 * Bundle contains
 *  - RatchetMsg received
 *  - sender device id
 *  - Job description
 *  - Thread Id
 *  - Start thread sender
 * */
public class PrivateGroupChatManager {

    private static RVLog logger = new RVLog("PrivateGroupChatManager");

    /**
     * Shared instance handed out by getInstance; it stays null until the first call.
     */
    private static PrivateGroupChatManager privateGroupChatBundleManager = null;

    /**
     * Upper bound used by canRetry: a bundle stops being retryable once its count reaches this
     * value. With a start count of 1, retries are allowed at counts 1 through 19.
     */
    public static int MAX_ALLOWED_RETRIES = 20;

    /**
     * Retry count stored for jobs that are not to be retried; canRetry needs a count above zero,
     * so 0 always yields false.
     */
    private static final int DONOT_RETRY = 0;

    /**
     * Synchronized on the class, so two threads racing on the first call cannot each create an
     * instance.
     */
    public synchronized static PrivateGroupChatManager getInstance() {
        if (privateGroupChatBundleManager == null) {
            privateGroupChatBundleManager = new PrivateGroupChatManager();
        }
        return privateGroupChatBundleManager;
    }

    public static void printDirection(int jobType) {
    }

    /* This method is called from the Started thread of the device. First time group chat is created between users */
    @UiThread
    public boolean createGroupChatCreatorInitiator(final String groupName, final Set<String> participants,
                                                   final int privateGroupStatus) {
        // An empty or null participant set is rejected before a thread id is generated, so nothing
        // is queued and no status is recorded.
        if (CollectionUtils.isEmpty(participants)) {
            return false;
        }
        try {
            // The thread id is fixed here, on the calling thread, so the same id goes into the
            // bundle and into the pending status written later by the background job.
            final String threadId = Utils.generatePrivateGroupChatThreadId();
            final Bundle bundle = getStartThreadSenderBundleData(groupName, participants, privateGroupStatus, threadId);
            Runnable job = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The pending creation status is recorded before startJob inserts the job,
                        // so it is already present when the store runs it.
                        LanvodexEncryptionCode.getInstance().addPrivateChatCreationStatus(threadId, PrivateGroupChatCreatorService.STATUS_PENDING);
                        startJob(bundle);
                    } catch (Exception exception) {
                        logger.error(UtilsTrace.printStackTrace(exception));
                        ErrorReporter.report(exception);
                    }
                }
            };
            // Returns true as soon as the job is submitted. Failures inside the job are only
            // logged and reported and never reach the caller.
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(job);
            return true;
        } catch (Exception exception) {
            logger.error(UtilsTrace.printStackTrace(exception));
            ErrorReporter.report(exception);
        }
        return false;
    }

    /**
     * Handles a received start-thread message synchronously. After checking that none of the four
     * inputs is null or empty, it builds a receiver bundle and passes it straight to the creator
     * service, bypassing the persistent store and its retry handling. Returns true only if neither
     * step threw.
     */
    @WorkerThread
    public boolean createGroupChatStartThreadReceived(JSONObject jsonObject, String threadId, String signalDeviceId, String userId) {
        if (jsonObject == null || StringUtils.isEmpty(threadId)
                || StringUtils.isEmpty(signalDeviceId) || StringUtils.isEmpty(userId)) {
            return false;
        }
        try {
            Bundle bundle = getStartThreadReceiverBundleData(jsonObject, threadId, signalDeviceId, userId);
            PrivateGroupChatCreatorService.getInstance().onHandleIntent(bundle);
            return true;
        } catch (Exception exception) {
            logger.error(UtilsTrace.printStackTrace(exception));
            ErrorReporter.report(exception);
        }
        return false;
    }

    /**
     * Works like createGroupChatStartThreadReceived, but for a received sender key. A failure is
     * reported and then rethrown as a plain Exception instead of returning false. The returned
     * Future is null on every path, both for rejected input and after a successful hand-off.
     */
    @WorkerThread
    public Future createGroupChatSenderKeyReceived(JSONObject jsonObject, String threadId, String signalDeviceId, String userId) throws Exception {
        if (jsonObject == null || StringUtils.isEmpty(threadId)
                || StringUtils.isEmpty(signalDeviceId) || StringUtils.isEmpty(userId)) {
            return null;
        }
        try {
            Bundle bundle = getReceiveGroupSenderKeyBundleData(jsonObject, threadId, signalDeviceId, userId);
            PrivateGroupChatCreatorService.getInstance().onHandleIntent(bundle);
        } catch (Exception exception) {
            logger.error(UtilsTrace.printStackTrace(exception));
            ErrorReporter.report(exception);
            throw new Exception("Unable to create createGroupChatSenderKeyReceived");
        }
        return null;
    }

    /**
     * Queues a low-priority job to resend the sender key for one thread, marks that thread's
     * creation status pending and posts a group_sender_key_resend message. An empty thread id
     * returns false with none of these effects.
     */
    public boolean createGroupChatRegenerateSenderKeyForThreadId(String threadId) {

        if (StringUtils.isEmpty(threadId)) {
            return false;
        }
        try {
            Bundle bundle = getRegenerateSenderKeyBundleDataForThreadId(threadId);
            // submitJob only schedules the work, so the status update and the message below run on
            // this thread without waiting for the job.
            submitJob(bundle);
            LanvodexEncryptionCode.getInstance().addPrivateChatCreationStatus(threadId, PrivateGroupChatCreatorService.STATUS_PENDING);
            MessageBroker.postMessage("group_sender_key_resend", threadId, false);
            return true;
        } catch (Exception exception) {
            logger.error(UtilsTrace.printStackTrace(exception));
            ErrorReporter.report(exception);
        }
        return false;
    }

    /**
     * Queues a low-priority resend job for the given users on a background thread. The bundle
     * carries the ids and a retry count of 1, so canRetry is true for it.
     */
    @WorkerThread
    public boolean createGroupChatRegenerateSenderKeyForUserIds(List<String> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return false;
        }
        try {
            Bundle bundle = getRegenerateSenderKeyBundleDataForUserIds(userIds);
            submitJob(bundle);
            return true;
        } catch (Exception exception) {
            logger.error(UtilsTrace.printStackTrace(exception));
            ErrorReporter.report(exception);
        }
        return false;
    }

    /**
     * Builds and queues a high-priority device scan job on the calling thread, then runs the
     * store. There is no null check: a null jsonObject throws while the bundle is built and ends
     * up as a false return.
     */
    public boolean createGroupChatScanSignalDevices(JSONObject jsonObject) {
        try {
            Bundle bundle = getScanSignalDevicesBundleData(jsonObject);
            startJob(bundle);
            return true;
        } catch (Exception exception) {
            logger.error(UtilsTrace.printStackTrace(exception));
            ErrorReporter.report(exception);
        }
        return false;
    }

    /**
     * Queues a mid-priority media decryption job on the calling thread. isLive is kept as 0 or 1
     * and source as given, and the job starts with a retry count of 1.
     */
    public boolean createPrivateMediaMessage(JSONObject jsonObject, boolean isLive, int source) {
        try {
            Bundle bundle = getPrivateMediaMsgBundleData(jsonObject, isLive, source);
            startJob(bundle);
            return true;
        } catch (Exception exception) {
            logger.error(UtilsTrace.printStackTrace(exception));
            ErrorReporter.report(exception);
        }
        return false;
    }

    /**
     * Queues a high-priority thread-meta decryption job on the calling thread with retry count 0,
     * so canRetry is false for it.
     */
    public boolean createPrivateThreadMetaMessage(JSONObject jsonObject, boolean isLive, int source) {
        try {
            Bundle bundle = getPrivateThreadMetaMsgBundleData(jsonObject, isLive, source);
            startJob(bundle);
            return true;
        } catch (Exception exception) {
            logger.error(UtilsTrace.printStackTrace(exception));
            ErrorReporter.report(exception);
        }
        return false;
    }

    /* Submits the Job to the Persistent Store and asks to run the Jobs at the end */
    private void startJob(Bundle bundle) throws IOException {
        // Priority is chosen only by job type. Received thread starts, received sender keys and
        // media decryption go mid; sender thread start, device scan and thread-meta go high; both
        // resend types go low. A type not listed inserts nothing, yet runJobs below still runs.
        int jobDirection = getJobDirection(bundle);
        switch (jobDirection) {
            case RECEIVER_START_THREAD:
            case RECEIVER_SENDER_KEY:
            case DECRYPT_MEDIA_MSG:
                PrivateGroupChatPersistentStore.getInstance().insertMidPriorityJob(bundle);
                break;
            case SENDER_START_THREAD:
            case SCAN_SIGNAL_DEVICES:
            case DECRYPT_THREAD_META:
                PrivateGroupChatPersistentStore.getInstance().insertHighPriorityJob(bundle);
                break;
            case RESEND_SENDER_KEY_FOR_THREADID:
            case RESEND_SENDER_KEY_FOR_USERIDS:
                PrivateGroupChatPersistentStore.getInstance().insertLowPriorityJob(bundle);
                break;
        }
        // Runs after every insert, so the store is asked to work through its queue each time a job
        // is added.
        PrivateGroupChatPersistentStore.getInstance().runJobs();
    }

    /**
     * Wraps startJob in a background job so the insert and runJobs happen off the caller's thread.
     * Exceptions are logged and reported inside the job, and the Future from the application's
     * executor is returned.
     */
    private Future submitJob(Bundle bundle) {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                try {
                    startJob(bundle);
                } catch (Exception exception) {
                    logger.error(UtilsTrace.printStackTrace(exception));
                    ErrorReporter.report(exception);
                }
            }
        };
        return LanvodexApplication.getInstance().submitGeneralBackgroundJob(job);
    }

    /*from the Bundle Data get the job direction*/
    static int getJobDirection(Bundle bundle) {
        // Reads the type set by a bundle builder or by readParcel. A bundle without it yields 0,
        // which matches no job type.
        return bundle.getInt(jobType);
    }

    /**
     * Format version stored in sender start-thread bundles; readParcel keeps whatever version it
     * reads and does not branch on it.
     */
    private static final int SEND_ST = 1;

    /* The contacts list is written with its length first, followed by the list itself */
    private static Bundle readParcelSenderStartThread(Parcel parcel, int jobType) {
        // Parcel layout, written in the same order by writeToParcelSenderStartThread: header, chat
        // type, subject, thread id, participant count, then the participant array.
        Bundle bundle = readParcel(parcel, jobType);
        bundle.putInt(chatTypeBundleKey, parcel.readInt());
        bundle.putString(subjectBundleKey, parcel.readString());
        bundle.putString(threadIdPrivateGroupChat, parcel.readString());
        // The separate count has to be consumed before createStringArray reads its own length
        // prefix, otherwise the array read would be misaligned.
        int participantsListSize = parcel.readInt();
        String[] participants = new String[participantsListSize];
        participants = parcel.createStringArray();
        bundle.putStringArray(lanvodexContactsBundleKey, participants);

        return bundle;
    }

    /**
     * Log text for a sender start-thread bundle: the shared header followed by chat type, subject
     * and thread id. The participant list is left out.
     */
    private static String toStringSenderStartThread(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = toString(stringBuilder.append(" SenderStartThreadBundle ")
                , bundle);
        stringBuilder.append(" chatTypeBundleKey ").append(bundle.getInt(chatTypeBundleKey)).
                append(" subjectBundleKey ").append(bundle.getString(subjectBundleKey))
                .append(" threadIdPrivateGroupChat ")
                .append(bundle.getString(threadIdPrivateGroupChat));
        return stringBuilder.toString();
    }

    /**
     * Writes the layout read back by readParcelSenderStartThread. The explicit length goes before
     * the array, and Parcel.writeStringArray then adds its own length as well.
     */
    private static void writeToParcelSenderStartThread(Parcel parcel, Bundle bundle) {
        writeToParcelC(parcel, bundle);
        parcel.writeInt(bundle.getInt(chatTypeBundleKey));
        parcel.writeString(bundle.getString(subjectBundleKey));
        parcel.writeString(bundle.getString(threadIdPrivateGroupChat));

        String[] stringArray = bundle.getStringArray(lanvodexContactsBundleKey);
        parcel.writeInt(stringArray.length);
        parcel.writeStringArray(stringArray);
    }

    /**
     * Builds the bundle for a newly created group on the starting device: subject, chat type,
     * participants as an array, the thread id, type SENDER_START_THREAD and retry count 0.
     */
    protected static Bundle getStartThreadSenderBundleData(String groupName, Set<String> participants,
                                                           int privateGroupStatus, String threadId) {
        Bundle bundle = new Bundle();
        bundle.putString(subjectBundleKey, groupName);
        bundle.putInt(chatTypeBundleKey, privateGroupStatus);
        // The array order is whatever order the set iterates in at build time.
        bundle.putStringArray(lanvodexContactsBundleKey, participants.toArray(new String[participants.size()]));
        bundle.putInt(jobType, SENDER_START_THREAD);
        bundle.putInt(version, SEND_ST);
        bundle.putInt(retryCountKey, DONOT_RETRY); /*Retry count 0 as it is called from the UI */
        bundle.putString(threadIdPrivateGroupChat, threadId);
        return bundle;
    }

    private static final int RECEIVE_ST = 1;

    /**
     * Layout for a received start thread: header, ratchet JSON, sender device id, sender user id,
     * thread id, participant array. Unlike the sender-key layout, no separate count precedes the
     * array, matching writeToParcelReceiveStartThread.
     */
    private static Bundle readParcelReceiveStartThread(Parcel parcel, int jobType) {
        Bundle bundle = readParcel(parcel, jobType);
        bundle.putString(ratchetJSONKey, parcel.readString());
        bundle.putString(senderSignalDeviceIdKey, parcel.readString());
        bundle.putString(senderUserIdKey, parcel.readString());
        bundle.putString(threadIdPrivateGroupChat, parcel.readString());
        String[] stringArray = parcel.createStringArray();
        bundle.putStringArray(lanvodexContactsBundleKey, stringArray);
        return bundle;
    }

    /**
     * Logs only the shared header and the thread id; the ratchet JSON and sender ids are not
     * included in the text.
     */
    private static String toStringReceiveStartThread(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = toString(stringBuilder.append(" SenderStartThreadBundle ")
                , bundle);
        stringBuilder.append(" threadIdPrivateGroupChat ")
                .append(bundle.getString(threadIdPrivateGroupChat));
        return stringBuilder.toString();
    }

    /**
     * Writes the fields in the exact order readParcelReceiveStartThread reads them; changing
     * either side alone breaks decoding.
     */
    private static void writeToParcelReceiveStartThread(Parcel parcel, Bundle bundle) {
        writeToParcelC(parcel, bundle);
        parcel.writeString(bundle.getString(ratchetJSONKey));
        parcel.writeString(bundle.getString(senderSignalDeviceIdKey));
        parcel.writeString(bundle.getString(senderUserIdKey));
        parcel.writeString(bundle.getString(threadIdPrivateGroupChat));
        parcel.writeStringArray(bundle.getStringArray(lanvodexContactsBundleKey));
    }

    /**
     * Builds the bundle for a received start-thread message: a copy of the ratchet JSON as a
     * string, the sender's device and user ids, the thread id, type RECEIVER_START_THREAD and
     * retry count 0.
     */
    protected Bundle getStartThreadReceiverBundleData(JSONObject jsonObject, String threadId, String signalDeviceId, String userId) {
        Bundle bundle = new Bundle();
        JSONObject ratchetObject = new JSONObject();
        JSONUtils.copyAllJSONFields(jsonObject, ratchetObject); // Copying the ratchet obj
        // The ratchet is stored as JSON text, so the bundle holds a snapshot taken at this moment.
        bundle.putString(ratchetJSONKey, ratchetObject.toString());
        bundle.putString(senderSignalDeviceIdKey, signalDeviceId);
        bundle.putString(senderUserIdKey, userId);
        bundle.putInt(jobType, RECEIVER_START_THREAD);
        bundle.putInt(version, RECEIVE_ST);
        bundle.putInt(retryCountKey, DONOT_RETRY);
        bundle.putString(threadIdPrivateGroupChat, threadId);
        List<String> participants = new ArrayList<>();
        // Participants come from the local conversation for this thread. If none is found, the
        // bundle gets an empty array rather than null.
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conversation != null) {
            participants = conversation.getParticipants();
        }
        bundle.putStringArray(lanvodexContactsBundleKey, participants.toArray(new String[participants.size()]));
        return bundle;
    }

    /**
     * Format version for received sender-key bundles.
     */
    private static final int RECEIVE_SK = 1;

    /**
     * Same fields as the received start-thread layout, but here a participant count precedes the
     * array, as written by writeToParcelReceiverSendkerKey. The count is read and then replaced by
     * the array that createStringArray returns.
     */
    private static Bundle readParcelReceiverSendkerKey(Parcel parcel, int jobType) {
        Bundle bundle = readParcel(parcel, jobType);
        bundle.putString(ratchetJSONKey, parcel.readString());
        bundle.putString(senderSignalDeviceIdKey, parcel.readString());
        bundle.putString(senderUserIdKey, parcel.readString());
        bundle.putString(threadIdPrivateGroupChat, parcel.readString());
        int participantsListSize = parcel.readInt();
        String[] strings = new String[participantsListSize];
        strings = parcel.createStringArray();
        bundle.putStringArray(lanvodexContactsBundleKey, strings);
        return bundle;
    }

    private static String toStringReceiverSendkerKey(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = toString(stringBuilder.append(" SenderStartThreadBundle ")
                , bundle);
        stringBuilder.append(" threadIdPrivateGroupChat ")
                .append(bundle.getString(threadIdPrivateGroupChat));
        return stringBuilder.toString();
    }

    /**
     * Must stay in step with readParcelReceiverSendkerKey, including the extra length int before
     * the array.
     */
    private static void writeToParcelReceiverSendkerKey(Parcel parcel, Bundle bundle) {
        writeToParcelC(parcel, bundle);
        parcel.writeString(bundle.getString(ratchetJSONKey));
        parcel.writeString(bundle.getString(senderSignalDeviceIdKey));
        parcel.writeString(bundle.getString(senderUserIdKey));
        parcel.writeString(bundle.getString(threadIdPrivateGroupChat));
        String[] stringArray = bundle.getStringArray(lanvodexContactsBundleKey);
        parcel.writeInt(stringArray.length);
        parcel.writeStringArray(stringArray);
    }

    /**
     * Builds the received sender-key bundle the same way as the start-thread one; it differs only
     * in type RECEIVER_SENDER_KEY and its version constant. Participants again fall back to an
     * empty array when the thread has no conversation.
     */
    protected Bundle getReceiveGroupSenderKeyBundleData(JSONObject jsonObject, String threadId, String signalDeviceId,
                                                        String userId) {
        Bundle bundle = new Bundle();
        JSONObject ratchetObject = new JSONObject();
        JSONUtils.copyAllJSONFields(jsonObject, ratchetObject);
        bundle.putString(ratchetJSONKey, ratchetObject.toString());
        bundle.putString(senderSignalDeviceIdKey, signalDeviceId);
        bundle.putString(senderUserIdKey, userId);
        bundle.putInt(jobType, RECEIVER_SENDER_KEY);
        bundle.putInt(version, RECEIVE_SK);
        bundle.putInt(retryCountKey, DONOT_RETRY);
        bundle.putString(threadIdPrivateGroupChat, threadId);
        List<String> participants = new ArrayList<>();
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conversation != null) {
            participants = conversation.getParticipants();
        }
        bundle.putStringArray(lanvodexContactsBundleKey, participants.toArray(new String[participants.size()]));
        return bundle;
    }


    /**
     * Format version for resend-by-thread bundles.
     */
    private static final int RESEND_SK_TID_VERSION = 1;

    /**
     * Layout: header, thread id, participant array, with no separate count.
     */
    private static Bundle readParcelResentSenderKeyForThreadId(Parcel parcel, int jobType) {
        Bundle bundle = readParcel(parcel, jobType);
        bundle.putString(threadIdPrivateGroupChat, parcel.readString());
        String[] participants = parcel.createStringArray();
        bundle.putStringArray(lanvodexContactsBundleKey, participants);
        return bundle;
    }

    private static String toStringRegenerateSenderKeyForThreadId(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = toString(stringBuilder.append(" SenderStartThreadBundle ")
                , bundle);
        stringBuilder.append(" threadIdPrivateGroupChat ")
                .append(bundle.getString(threadIdPrivateGroupChat));
        return stringBuilder.toString();
    }

    /**
     * Writes the thread id and participants after the header, as read back by
     * readParcelResentSenderKeyForThreadId.
     */
    private static void writeToParcelRegenerateSenderKeyForThreadId(Parcel parcel, Bundle bundle) {
        writeToParcelC(parcel, bundle);
        parcel.writeString(bundle.getString(threadIdPrivateGroupChat));
        String[] stringArray = bundle.getStringArray(lanvodexContactsBundleKey);
        parcel.writeStringArray(stringArray);
    }

    /**
     * Collects the thread's participants when the job is built, not when it runs, so membership
     * changes made after queuing are not in the job.
     */
    protected Bundle getRegenerateSenderKeyBundleDataForThreadId(String threadId) {
        Bundle bundle = new Bundle();
        bundle.putInt(jobType, RESEND_SENDER_KEY_FOR_THREADID);
        bundle.putInt(version, RESEND_SK_TID_VERSION);
        bundle.putInt(retryCountKey, DONOT_RETRY); /*the job is only executed once*/
        bundle.putString(threadIdPrivateGroupChat, threadId);
        List<String> participants = new ArrayList<>();
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conversation != null) {
            participants = conversation.getParticipants();
        }
        bundle.putStringArray(lanvodexContactsBundleKey, participants.toArray(new String[participants.size()]));
        return bundle;
    }

    private static final int RESEND_SK_UID_VERSION = 1;

    /**
     * Layout: header followed only by the user id array.
     */
    private static Bundle readParcelResentSenderKeyForUserIds(Parcel parcel, int jobType) {
        Bundle bundle = readParcel(parcel, jobType);
        String[] participants = parcel.createStringArray();
        bundle.putStringArray(lanvodexContactsBundleKey, participants);
        return bundle;
    }

    /**
     * Logs only the shared header; the user ids are not printed.
     */
    private static String toStringRegenerateSenderKeyForUserIds(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = toString(stringBuilder.append(" RegenerateSenderKeyForUserIdsBundle ")
                , bundle);
        return stringBuilder.toString();
    }

    private static void writeToParcelRegenerateSenderKeyForUserIds(Parcel parcel, Bundle bundle) {
        writeToParcelC(parcel, bundle);
        parcel.writeStringArray(bundle.getStringArray(lanvodexContactsBundleKey));
    }

    /**
     * Builds a resend job for explicit user ids, with no thread id. It is the only resend type
     * created with a retry count of 1.
     */
    protected Bundle getRegenerateSenderKeyBundleDataForUserIds(List<String> userIds) {
        Bundle bundle = new Bundle();
        bundle.putInt(jobType, RESEND_SENDER_KEY_FOR_USERIDS);
        bundle.putInt(version, RESEND_SK_UID_VERSION);
        bundle.putInt(retryCountKey, RETRY_JOB); //Retry atleast once
        bundle.putStringArray(lanvodexContactsBundleKey, userIds.toArray(new String[userIds.size()]));
        return bundle;
    }

    /**
     * Format version for device scan bundles.
     */
    private static final int SCAN_DEVICES_VERSION = 1;

    /**
     * Layout: header followed by the device JSON kept as one string.
     */
    private static Bundle readParcelScanSignalDevices(Parcel parcel, int jobType) {
        Bundle bundle = readParcel(parcel, jobType);
        String devices = parcel.readString();
        bundle.putString(signalDevicesKey, devices);
        return bundle;
    }

    private static String toStringScanSignalDevices(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = toString(stringBuilder.append(" ScanSignalDevices ")
                , bundle);
        stringBuilder.append(" devices ").append(bundle.getString(signalDevicesKey));
        return stringBuilder.toString();
    }

    private static void writeToParcelScanSignalDevices(Parcel parcel, Bundle bundle) {
        writeToParcelC(parcel, bundle);
        parcel.writeString(bundle.getString(signalDevicesKey));
    }

    /**
     * Stores the whole JSON object as text under signalDevicesKey; a null argument throws here.
     */
    protected static Bundle getScanSignalDevicesBundleData(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        bundle.putInt(jobType, SCAN_SIGNAL_DEVICES);
        bundle.putInt(version, SCAN_DEVICES_VERSION);
        bundle.putInt(retryCountKey, DONOT_RETRY);
        bundle.putString(signalDevicesKey, jsonObject.toString());
        return bundle;
    }

    /**
     * Format version for media decryption bundles.
     */
    private static final int MEDIA_MSG_VERSION = 1;

    /**
     * Layout: header, media JSON text, live flag, source. The two ints come in the same order that
     * writeToParcelPrivateMediaMsg writes them.
     */
    private static Bundle readParcelPrivateMediaMsg(Parcel parcel, int jobType) {
        Bundle bundle = readParcel(parcel, jobType);
        String senderData = parcel.readString();
        bundle.putString(mediaMsgKey, senderData);
        bundle.putInt(isLiveKey, parcel.readInt()); // Read 1 if the media msg is for a live thread
        bundle.putInt(sourceKey, parcel.readInt()); // Read the source
        return bundle;
    }

    /**
     * Appends the media JSON to the shared header for logging.
     */
    private static String toStringPrivateMediaMsg(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = toString(stringBuilder.append(" ScanSignalDevices ")
                , bundle);
        stringBuilder.append(" devices ").append(bundle.getString(mediaMsgKey));
        return stringBuilder.toString();
    }

    private static void writeToParcelPrivateMediaMsg(Parcel parcel, Bundle bundle) {
        writeToParcelC(parcel, bundle);
        parcel.writeString(bundle.getString(mediaMsgKey));
        parcel.writeInt(bundle.getInt(isLiveKey));
        parcel.writeInt(bundle.getInt(sourceKey));
    }

    /**
     * Media decryption bundles start with retry count 1, so canRetry stays true for them until the
     * count reaches MAX_ALLOWED_RETRIES. Thread-meta bundles start at 0 instead.
     */
    protected static Bundle getPrivateMediaMsgBundleData(JSONObject jsonObject, boolean isLive, int source) {
        Bundle bundle = new Bundle();
        bundle.putInt(jobType, DECRYPT_MEDIA_MSG);
        bundle.putInt(version, MEDIA_MSG_VERSION);
        bundle.putInt(retryCountKey, RETRY_JOB);
        bundle.putString(mediaMsgKey, jsonObject.toString());
        bundle.putInt(isLiveKey, BooleanUtils.toInteger(isLive)); // Stored as 0 or 1 for false and true
        bundle.putInt(sourceKey, source); // Source that the message was received
        return bundle;
    }

    /**
     * Format version for thread-meta bundles.
     */
    private static final int threadMetaMsgVersion = 1;

    /**
     * Same shape as the media layout, with the thread-meta JSON in place of the media JSON.
     */
    private static Bundle readParcelPrivateThreadMetaMsg(Parcel parcel, int jobType) {
        Bundle bundle = readParcel(parcel, jobType);
        String threadMetaMsgData = parcel.readString();
        bundle.putString(thread_meta_msg, threadMetaMsgData);
        bundle.putInt(isLiveKey, parcel.readInt());
        bundle.putInt(sourceKey, parcel.readInt()); // Read the source
        return bundle;
    }

    private static String toStringPrivateThreadMetaMsg(Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder = toString(stringBuilder.append(" ScanSignalDevices ")
                , bundle);
        stringBuilder.append(" devices ").append(bundle.getString(thread_meta_msg));
        return stringBuilder.toString();
    }

    private static void writeToParcelPrivateThreadMetaMsg(Parcel parcel, Bundle bundle) {
        writeToParcelC(parcel, bundle);
        parcel.writeString(bundle.getString(thread_meta_msg));
        parcel.writeInt(bundle.getInt(isLiveKey));
        parcel.writeInt(bundle.getInt(sourceKey));
    }

    /**
     * Mirrors getPrivateMediaMsgBundleData under type DECRYPT_THREAD_META but with retry count 0,
     * so canRetry is false for a thread-meta job.
     */
    protected static Bundle getPrivateThreadMetaMsgBundleData(JSONObject jsonObject, boolean isLive, int source) {
        Bundle bundle = new Bundle();
        bundle.putInt(jobType, DECRYPT_THREAD_META);
        bundle.putInt(version, threadMetaMsgVersion);
        bundle.putInt(retryCountKey, DONOT_RETRY);
        bundle.putString(thread_meta_msg, jsonObject.toString());
        bundle.putInt(isLiveKey, BooleanUtils.toInteger(isLive)); // Stored as 0 or 1 for false and true
        bundle.putInt(sourceKey, source);
        return bundle;
    }

    /**
     * Bundle keys shared by the builders, the parcel readers and writers, and the log formatters.
     * A field missing from a bundle reads back as 0 or null.
     */
    static final String version = "version";
    static final String retryCountKey = "retry_count";
    static final String jobType = "JOB_TYPE";
    static final String ratchetJSONKey = "RATCHET_JSON_KEY";
    static final String senderSignalDeviceIdKey = "SENDER_SIGNAL_DEVICE_ID";
    static final String senderUserIdKey = "SENDER_USER_ID";
    static final String subjectBundleKey = "SUBJECT";
    /**
     * Public, unlike the other keys, so code outside this package can read the thread id from a
     * job bundle.
     */
    public static final String threadIdPrivateGroupChat = "PRIVATE_GROUP_CHAT_THREADID";
    static final String chatTypeBundleKey = "CHAT_TYPE";
    static final String lanvodexContactsBundleKey = "LANVODEX_CONTACTS";
    static final String signalDevicesKey = "signal_devices";
    static final String mediaMsgKey = "media_msg";
    static final String isLiveKey = "is_live";
    static final String sourceKey = "source";
    static final String thread_meta_msg = "thread_meta_msg";

    /**
     * Job type numbers. Each is written as the first int of a parcel and matched in readParcel, so
     * renumbering changes how parcels already written are decoded.
     */
    static final int RECEIVER_START_THREAD = 1;
    static final int RECEIVER_SENDER_KEY = 2;
    static final int RESEND_SENDER_KEY_FOR_THREADID = 3;
    static final int SCAN_SIGNAL_DEVICES = 5;
    static final int DECRYPT_MEDIA_MSG = 6;
    static final int SENDER_START_THREAD = 7;
    static final int DECRYPT_THREAD_META = 8;
    static final int RESEND_SENDER_KEY_FOR_USERIDS = 9;

    /**
     * Starting retry count for retryable jobs. With 1, canRetry is true until increments bring the
     * count to MAX_ALLOWED_RETRIES.
     */
    private static final int RETRY_JOB = 1;

    /**
     * Dispatches on job type to the matching writer, and each writer begins with the shared header
     * from writeToParcelC. An unknown type writes nothing at all, not even the header.
     */
    protected static void writeToParcel(Parcel parcel, Bundle bundle) {
        switch (bundle.getInt(jobType)) {
            case RECEIVER_START_THREAD: //Receive Start Thread
                writeToParcelReceiveStartThread(parcel, bundle);
                break;

            case RECEIVER_SENDER_KEY: //Receiver Sender Key
                writeToParcelReceiverSendkerKey(parcel, bundle);
                break;

            case RESEND_SENDER_KEY_FOR_THREADID:  //Resend Sender Key for Thread Id
                writeToParcelRegenerateSenderKeyForThreadId(parcel, bundle);
                break;

            case RESEND_SENDER_KEY_FOR_USERIDS:  //Resend Sender Key for User Ids
                writeToParcelRegenerateSenderKeyForUserIds(parcel, bundle);
                break;

            case SCAN_SIGNAL_DEVICES:  //Scan Signal Devices
                writeToParcelScanSignalDevices(parcel, bundle);
                break;

            case DECRYPT_MEDIA_MSG: //DecryptMedia Message
                writeToParcelPrivateMediaMsg(parcel, bundle);
                break;

            case SENDER_START_THREAD: //Sender Start Thread
                writeToParcelSenderStartThread(parcel, bundle);
                break;

            case DECRYPT_THREAD_META:
                writeToParcelPrivateThreadMetaMsg(parcel, bundle);
                break;
        }
    }

    /**
     * Picks the per-type log formatter by job type; every formatter starts with the shared header.
     */
    protected static String toString(Bundle bundle) {
        switch (bundle.getInt(jobType)) {
            case RECEIVER_START_THREAD: //Receive Start Thread
                return toStringReceiveStartThread(bundle);
            case RECEIVER_SENDER_KEY: //Receiver Sender Key
                return toStringReceiverSendkerKey(bundle);

            case RESEND_SENDER_KEY_FOR_THREADID:  //Resend Sender Key for Thread Id
                return toStringRegenerateSenderKeyForThreadId(bundle);

            case SCAN_SIGNAL_DEVICES:  //Scan Signal Devices
                return toStringScanSignalDevices(bundle);

            case DECRYPT_MEDIA_MSG: //DecryptMedia Message
                return toStringPrivateMediaMsg(bundle);

            case SENDER_START_THREAD: //Sender Start Thread
                return toStringSenderStartThread(bundle);

            case DECRYPT_THREAD_META:
                return toStringPrivateThreadMetaMsg(bundle);
            case RESEND_SENDER_KEY_FOR_USERIDS:
                return toStringRegenerateSenderKeyForUserIds(bundle);
        }

        // An unknown or missing job type gives an empty string rather than an exception.
        return "";
    }

    /**
     * Reverse of writeToParcel: the first int is the job type, and the per-type reader then
     * consumes the rest, starting with the version and the retry count.
     */
    protected static Bundle readParcel(Parcel parcel) throws IOException {
        int jobType = parcel.readInt();

        switch (jobType) {
            case RECEIVER_START_THREAD: //Receive Start Thread
                return readParcelReceiveStartThread(parcel, jobType);
            case RECEIVER_SENDER_KEY: //Receiver Sender Key
                return readParcelReceiverSendkerKey(parcel, jobType);

            case RESEND_SENDER_KEY_FOR_THREADID:  //Resend Sender Key for Thread Id
                return readParcelResentSenderKeyForThreadId(parcel, jobType);

            case RESEND_SENDER_KEY_FOR_USERIDS:  //Resend Sender Key for User Ids
                return readParcelResentSenderKeyForUserIds(parcel, jobType);

            case SCAN_SIGNAL_DEVICES:  //Scan Signal Devices
                return readParcelScanSignalDevices(parcel, jobType);

            case DECRYPT_MEDIA_MSG: //DecryptMedia Message
                return readParcelPrivateMediaMsg(parcel, jobType);

            case SENDER_START_THREAD: //Sender Start Thread
                return readParcelSenderStartThread(parcel, jobType);

            case DECRYPT_THREAD_META:
                return readParcelPrivateThreadMetaMsg(parcel, jobType);
        }
        // Any first int that is not a known type, including 0, ends decoding with an IOException,
        // because the layout of the remaining data depends on the type.
        throw new IOException("Invalid Parcel");
    }

    /**
     * A bundle is retryable only when its count is at least 1 and below MAX_ALLOWED_RETRIES.
     * Example: a media job starts at 1, so canRetry is true; after 19 increments it holds 20 and
     * canRetry turns false. Jobs built with 0 are never retryable, and a null bundle gives false.
     */
    public static boolean canRetry(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        int currentRetryCount = bundle.getInt(retryCountKey);
        boolean greaterThan0 = currentRetryCount > 0;
        boolean lessThanMax = currentRetryCount < MAX_ALLOWED_RETRIES;
        // Both operands are already evaluated booleans, so the non-short-circuit & gives the same
        // result as &&.
        return greaterThan0 & lessThanMax;
    }

    /**
     * Adds one to the stored count in place, so the caller's bundle is changed. A missing count is
     * read as 0 and becomes 1. Returns false only for a null bundle.
     */
    public static boolean incrementBundleRetryCount(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        int retryCount = bundle.getInt(retryCountKey);
        bundle.putInt(retryCountKey, ++retryCount);
        return true;
    }

    /**
     * Returns 0 both for a null bundle and for one without a retry count.
     */
    public static int getBundleRetryCount(Bundle bundle) {
        if (bundle == null) {
            return 0;
        }
        return bundle.getInt(retryCountKey);
    }

    /**
     * Shared header reader. readParcel(Parcel) has already consumed the job type and passes it in,
     * so this reads only the version and the retry count, in the order writeToParcelC wrote them.
     */
    private static Bundle readParcel(Parcel parcel, int jobType) {
        Bundle bundle = new Bundle();
        bundle.putInt(PrivateGroupChatManager.jobType, jobType);
        bundle.putInt(version, parcel.readInt()); //Read the version
        bundle.putInt(retryCountKey, parcel.readInt()); //Read the retry count from the Store
        return bundle;
    }

    /**
     * Appends jobType, version and retry count to the given builder and returns that same builder
     * so the caller can keep appending.
     */
    private static StringBuilder toString(StringBuilder stringBuilder, Bundle bundle) {
        stringBuilder.append(" jobType ").append(bundle.getInt(jobType))
                .append(" version ").append(bundle.getInt(version))
                .append(" retryCountKey ").append(bundle.getInt(retryCountKey));
        return stringBuilder;
    }

    /**
     * Header written first by every per-type writer: job type, version, retry count.
     * readParcel(Parcel) reads the type and readParcel(Parcel, int) reads the other two, so these
     * three must stay in this order.
     */
    private static void writeToParcelC(Parcel parcel, Bundle bundle) {
        parcel.writeInt(bundle.getInt(jobType)); //Write the jobType
        parcel.writeInt(bundle.getInt(version)); //Write the version
        parcel.writeInt(bundle.getInt(retryCountKey)); //Write the retry count
    }
}
