/*
 * Runs one private group chat job at a time, described by a Bundle passed to onHandleIntent, which
 * reads a job direction and branches into one of several flows. The flows start an outgoing chat,
 * take in or resend group sender keys, scan signal devices, or decrypt media and thread meta
 * messages. Flows that depend on asynchronous callbacks build a CountDownLatch sized to the number
 * of async steps, then block in waitForJobs until the callbacks count it down. Failure handlers
 * drain the latch to zero so the waiting thread always wakes. The bundle, latch, counter, failure
 * flag and ratchet are instance fields that each onHandleIntent call replaces, and the inner
 * callbacks read and update them.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.os.Bundle;

import androidx.collection.ArraySet;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.whispersystems.libsignal.SignalProtocolAddress;

public class PrivateGroupChatCreatorService implements PrivateGroupChatStartThreadInterface {
    /**
     * Status codes recorded per thread id through addPrivateChatCreationStatus; this class records
     * SUCCESS and ERROR.
     */
    public static final int STATUS_PENDING = 2;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_ERROR = 0;
    public static final String MY_SIGNAL_DEVICE_UNAVAILABLE = "signal_device_id_unavaible";
    /**
     * getSubject treats a conversation whose subject equals this text as having no subject.
     */
    public static final String PRIVAT_GROUP_CHAT_SUBJECT = "Private Group Chat";

    private static RVLog   logger = new RVLog(PrivateGroupChatCreatorService.class.getSimpleName());
    /**
     * Created lazily by getInstance; destroy clears it so the next getInstance builds a fresh
     * object with reset fields.
     */
    private static PrivateGroupChatCreatorService instance = null;


    /**
     * Bundle of the job in progress, set first in onHandleIntent and read by every helper and
     * callback, so no helper may run before it is set.
     */
    private Bundle mBundle = null;
    /**
     * Number of async steps the current job expects; the check at the end of onHandleIntent logs
     * leftovers only when this is above zero.
     */
    private volatile int mNumOfAsyncCallsToMake = 0;
    /**
     * Latch the job thread awaits in waitForJobs; callbacks count it down on success and
     * handleJobFailureCommon drains it on failure.
     */
    private volatile CountDownLatch mDoneSignal = null;
    /**
     * Set by handleGroupSenderKeySendFailure and reset before each sender key send, then checked
     * after the wait to decide whether success is reported.
     */
    private volatile boolean mSenderKeySendFailed = false;
    /**
     * Ratchet built by sendStartThread, read back through getPrivateGroupChatStartThreadRatchet
     * while the conversation is being created.
     */
    private JSONObject mRatchetJSON = new JSONObject();

    private PrivateGroupChatCreatorService() {
    }

    /**
     * Synchronized so that two threads calling this at once still share a single instance.
     */
    public synchronized static PrivateGroupChatCreatorService getInstance(){
        if(instance == null){
            instance = new PrivateGroupChatCreatorService();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /**
     * Returns the ids whose profile is not already held locally, looking them up with false as the
     * second argument; a null or empty array gives an empty list. Example: for ["a","b"] where
     * only "b" is held, the result is ["a"].
     */
    private List<String> getProfilesToFetch(String[] userIds){
        List<String> ids = new ArrayList<>();
        if(!ArrayUtils.isEmpty(userIds)){
            for(String userId: userIds){
                Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false);
                if(profile == null){
                    ids.add(userId);
                }
            }
        }
        return ids;
    }

    /**
     * Falls back to an empty subject when the conversation is missing, has no subject or uses the
     * default text. Example: a subject of "Private Group Chat" becomes "".
     */
    private String getSubject(){
        String threadid = mBundle.getString("PRIVATE_GROUP_CHAT_THREADID");
        Conversation convo = ConversationController.getInstance().getConversationWithThreadId(threadid);
        String subject = "";
        if (convo != null) {
            subject = convo.getSubject();
        }
        if (StringUtils.isEmpty(subject) || subject.equals(PRIVAT_GROUP_CHAT_SUBJECT)) {
            subject = "";
        }
        return subject;
    }

    /**
     * Second step of the outgoing flow. When every contact already has a session, no request is
     * made: this step counts the latch down itself and goes straight on to sendStartThread.
     * Otherwise KeyRequestCallback continues the flow. A JSONException is left to the caller.
     */
    private void requestKeysForUsers() throws JSONException {
        //check if session already exists
        List<String> userIdsToRequest = new ArrayList<>();
        String[] contacts = mBundle.getStringArray("LANVODEX_CONTACTS");
        for(String contact: contacts){
            boolean success = LanvodexEncryptionCode.getInstance().doesSessionExist(contact);
            if (!success) {
                userIdsToRequest.add(contact);
            }
        }
        if(userIdsToRequest.size() > 0) {
            LanvodexEncryptionCode.UserPublicKeyLoadCallback callback = new KeyRequestCallback();
            LanvodexEncryptionCode.getInstance().requestPublicKeysForUserId(Arrays.asList(contacts),
                    callback);
        } else {
            // Keeps the counter in step with the latch, so the final check in onHandleIntent sees
            // the same remaining count.
            mNumOfAsyncCallsToMake--;
            if (mDoneSignal != null) {
                mDoneSignal.countDown();
            }
            try {
                sendStartThread();
            } catch (Exception e) {
                handleStartThreadJobFailure(e);
            }
        }
    }

    /**
     * Ends the outgoing flow with a failure: drains the latch, records STATUS_ERROR for the thread
     * and posts the completion message, so listeners hear about both outcomes through the same
     * message name.
     */
    private void handleStartThreadJobFailure(Exception e) {
        LanvodexSignalUtils.mpTrackPGCStartFailure();
        handleJobFailureCommon(e);
        LanvodexEncryptionCode.getInstance().addPrivateChatCreationStatus(mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"), STATUS_ERROR);
        MessageBroker.postMessage("private_group_chat_creation_completed", mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"), false);
        logger.error("StartThreadJobFailure ");
    }

    /**
     * A receive failure only drains the latch and reports the error; no status is recorded and no
     * message is posted.
     */
    private void handleGroupSenderKeyReceiveFailure(Exception e) {
        handleJobFailureCommon(e);
    }

    private void handleGroupSenderKeySendFailure(Exception e) {
        // Set before the latch is drained, so the job thread, once it wakes, sees the flag and
        // skips its success handling.
        mSenderKeySendFailed = true;
        handleJobFailureCommon(e);
        logger.error("GroupSenderKeyReceiveFailure ");
        LanvodexEncryptionCode.getInstance().addPrivateChatCreationStatus(mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"), STATUS_ERROR);
        MessageBroker.postMessage("group_sender_key_resent_fail", mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"), false);
    }

    private void handleJobFailure(Exception e) {
        handleJobFailureCommon(e);
        logger.error("JobFailure ");
    }


    /**
     * Counts down once per remaining count so await returns at once, whatever step failed.
     * Example: with 2 left, the loop runs twice. Later countDown calls on a latch at zero have no
     * effect.
     */
    private void handleJobFailureCommon(Exception e) {
        if (mDoneSignal != null) {
            for (long ii = mDoneSignal.getCount(); ii > 0; ii--) {
                mDoneSignal.countDown();//reduce count so no further countdowns are needed
            }
        }

        ErrorReporter.report(e);
        logger.error(UtilsTrace.toStackTrace(e));
    }

    /**
     * Does not touch the latch; StartThreadCallback counts it down after this returns.
     */
    private void handleStartThreadJobSuccess() {
        LanvodexEncryptionCode.getInstance().addPrivateChatCreationStatus(mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"), STATUS_SUCCESS);
        MessageBroker.postMessage("private_group_chat_creation_completed", mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"), false);
        logger.info("StartThreadJobSuccess ");
    }

    /**
     * Takes the thread id as a parameter so the caller decides which thread is marked successful.
     */
    private void handleGroupSenderKeySendSuccess(String threadId) {
        LanvodexEncryptionCode.getInstance().addPrivateChatCreationStatus(threadId, STATUS_SUCCESS);
        MessageBroker.postMessage("group_sender_key_resent_success", threadId, false);
    }

    /**
     * Decrypts the ratchet stored under RATCHET_JSON_KEY and hands the payload on with the sender
     * ids from the bundle and the thread id from the ratchet. A missing posted_time gives NaN from
     * optDouble. If decryption returns null, the exception thrown sends the caller to its failure
     * handler. Returns the ratchet's thread id.
     */
    private String handleIncomingGroupSenderKey() throws Exception {
        JSONObject ratchet = new JSONObject(mBundle.getString("RATCHET_JSON_KEY"));
        double initRatchetPostedTime = ratchet.optDouble("posted_time");
        JSONObject decryptedPayloadJSON = LanvodexSignalUtils.getDecryptedMessageData(ratchet);
        if(decryptedPayloadJSON != null){
            String sendingUserId = mBundle.getString("SENDER_USER_ID");
            String sendingUserDeviceId = mBundle.getString("SENDER_SIGNAL_DEVICE_ID");
            String threadId = ratchet.optString("thread_id");
            LanvodexEncryptionCode.getInstance().processDecryptedGroupSenderPayload(decryptedPayloadJSON, sendingUserId, sendingUserDeviceId,
                    threadId, initRatchetPostedTime);
            return threadId;
        } else {
            throw new Exception("Unable to decrypt start thread ratchet");
        }
    }

    /**
     * Builds a sender payload for the participants of the stored conversation and sends it from
     * this device; SenderKeyRVNetClientDelegate reports the result and counts down the latch. A
     * missing conversation throws here, and the caller's handler catches it.
     */
    private void sendGroupSenderKeyToAll(String subject) {
        String threadid = mBundle.getString("PRIVATE_GROUP_CHAT_THREADID");
        String[] participants = ConversationController.getInstance().getConversationWithThreadId(threadid).getParticipantsArray();
        String myDeviceId = LanvodexEncryptionCode.getInstance().getLanvodexSignalProtocolStore().getSignalDeviceId();
        JSONObject ratchetPayload = LanvodexEncryptionCode.getInstance().getGroupSenderPayload(subject, participants, threadid);


        BasicMessagingDefaultImpl.getInstance().sendGroupSenderKeyMessage(ratchetPayload, threadid,
                myDeviceId, null, null, new SenderKeyRVNetClientDelegate());
    }


    /**
     * Third step of the outgoing flow. mRatchetJSON is assigned before createConversation because
     * this object is passed in and its ratchet is read back through the interface getter.
     * Duplicate participants collapse in the HashSet.
     */
    private void sendStartThread() throws Exception {
        String subject = mBundle.getString("SUBJECT");
        int chatType = mBundle.getInt("CHAT_TYPE");
        String[] participants = mBundle.getStringArray("LANVODEX_CONTACTS");
        mBundle.getInt("JOB_TYPE");
        String privateGroupChatThreadId = mBundle.getString("PRIVATE_GROUP_CHAT_THREADID");
        mRatchetJSON = LanvodexEncryptionCode.getInstance().getGroupSenderPayload(subject, participants, privateGroupChatThreadId);
        ConversationController.ConversationControllerCallback callback = new StartThreadCallback();
        ConversationController.getInstance().createConversation(subject, new HashSet<>(Arrays.asList(participants)),
                null, null, chatType, callback, this);

    }

    /**
     * Both getters read state set earlier in the current job, so they are meaningful only while a
     * start thread job is running.
     */
    @Override
    public JSONObject getPrivateGroupChatStartThreadRatchet() {
        return mRatchetJSON;
    }

    @Override
    public String getPrivateGroupChatThreadId() {
        return mBundle.getString("PRIVATE_GROUP_CHAT_THREADID");
    }

    /**
     * First step of the outgoing flow. If every profile is held locally, this step counts the
     * latch down itself and moves on to the key step. Otherwise ProfileFetchCallback continues
     * after the fetch. Returns false only when the key step throws a JSONException; true means
     * callbacks may still be pending and the caller should wait.
     */
    private boolean starStartThreadJob() {
        String subject = mBundle.getString("SUBJECT");
        String[] contacts = mBundle.getStringArray("LANVODEX_CONTACTS");
        List<String> userIdsToFetch = getProfilesToFetch(contacts);
        if(userIdsToFetch.size() == 0){
            mNumOfAsyncCallsToMake--;
            if (mDoneSignal != null) {
                mDoneSignal.countDown();
            }
            try {
                requestKeysForUsers();
                return true;
            } catch (JSONException e) {
                ErrorReporter.log("Unable to create private group chat for " + subject);
                logger.error("Unable to create private group chat for " + subject);
                handleStartThreadJobFailure(e);
                return false;
            }
        } else {
            ProfilesController.FriendsProfilesLoadCallback callback = new ProfileFetchCallback();
            ProfilesController.getInstance().forceFetchUserProfile(userIdsToFetch, callback);
            return true;
        }
    }


    /**
     * Resend flow with one async step, the network send. Before sending, the local device id is
     * stored in the bundle as SENDER_SIGNAL_DEVICE_ID and the subject comes from getSubject.
     */
    private void startResendJob() {
        mNumOfAsyncCallsToMake = 1;
        mDoneSignal = new CountDownLatch(mNumOfAsyncCallsToMake);
        mSenderKeySendFailed = false;
        try {
            mBundle.putString("SENDER_SIGNAL_DEVICE_ID", String.valueOf(LanvodexEncryptionCode.getInstance().getMyDeviceId()));
            sendGroupSenderKeyToAll(getSubject());
            waitForJobs();
            if (!mSenderKeySendFailed) {
                handleGroupSenderKeySendSuccess(mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"));
            }
        } catch (Exception e) {
            handleGroupSenderKeySendFailure(e);
        }
    }

    /**
     * Collapses the addresses to unique user ids before looking up their threads.
     */
    private void sendGSKforSignalAddresses(List<SignalProtocolAddress> addresses) {
        sendGskForUserIds(LanvodexSignalUtils.getUniqueUserIds(addresses));
    }

    /**
     * Gathers group thread ids across all users into a set, so each shared thread is regenerated
     * once. Example: users a and b who are both in thread t cause a single call for t. Null or
     * empty input does nothing.
     */
    private void sendGskForUserIds(List<String> userIds){
        if (CollectionUtils.isNotEmpty(userIds)) {
            Set<String> threadIds = new ArraySet<>();
            for (String uid : userIds) {
                List<String> threadsForUid = ConversationController.getInstance().getGroupChatThreadIdsForUserId(uid);
                if (CollectionUtils.isNotEmpty(threadsForUid)) {
                    threadIds.addAll(threadsForUid);
                }
            }

            for(String threadId: threadIds){
                //send group sender key
                PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(threadId);
            }
        }


    }

    /**
     * Parses signal_devices and builds a latch of 1. The job waits only when
     * retrieveKeysFromSignalDevices returns true; otherwise the counter stays 0 and the final
     * check is skipped. Sender keys are then regenerated for all scanned addresses either way,
     * including after a key request failure has drained the latch.
     */
    private void submitScanDevicesJob() throws JSONException {
        String devices = mBundle.getString("signal_devices");
        JSONObject obj = new JSONObject(devices);
        try {
            mDoneSignal = new CountDownLatch(1);
            KeyRequestCallbackForScannedSignals callback = new KeyRequestCallbackForScannedSignals();
            List<SignalProtocolAddress> addresses = LanvodexEncryptionCode.getInstance().getAddressesForKeyRetrieval(obj);
            boolean add = LanvodexEncryptionCode.getInstance().retrieveKeysFromSignalDevices(addresses, callback);
            if (add) {
                mNumOfAsyncCallsToMake = 1;
                waitForJobs();
            }
            sendGSKforSignalAddresses(addresses);
        } catch (Exception e) {
            handleJobFailure(e);
        }
    }

    private void waitForJobs() {
        // The latch is built by the job before it starts its async calls, so a callback that runs
        // early still counts it down.

        try {
            logger.info("wt " + mDoneSignal.getCount() + " dr " + mBundle.getInt("JOB_TYPE"));
            // Blocks until the count reaches zero. An interruption is logged and reported, and the
            // job then continues as though the wait had finished.
            mDoneSignal.await();
        } catch (InterruptedException e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
    }

    /**
     * Entry point for one job. It stores the bundle, resets the counter and branches on the
     * direction. It returns false only when a media message's sender device has no session; every
     * other path returns true, including after a handled failure.
     */
    protected boolean onHandleIntent(Bundle mBundle) {
        this.mBundle = mBundle;

        int direction = PrivateGroupChatManager.getJobDirection(mBundle);
        mNumOfAsyncCallsToMake = 0;
        PrivateGroupChatManager.printDirection(direction);//for debugging
        switch (direction) {
            case PrivateGroupChatManager.RECEIVER_START_THREAD: // incoming start thread ratchet
                try {
                    mNumOfAsyncCallsToMake = 1;
                    mDoneSignal = new CountDownLatch(mNumOfAsyncCallsToMake);
                    mSenderKeySendFailed = false;
                    // Takes in the other side's sender key first, then sends this device's own key
                    // to all participants, using the subject of the conversation named by the
                    // ratchet's thread id.
                    String threadid = handleIncomingGroupSenderKey();
                    sendGroupSenderKeyToAll(ConversationController.getInstance().getConversationWithThreadId(threadid).getSubject());
                    waitForJobs();
                    if (!mSenderKeySendFailed) {
                        handleGroupSenderKeySendSuccess(mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"));
                    }
                } catch (Exception e) {
                    handleGroupSenderKeyReceiveFailure(e);
                }
                break;
            case PrivateGroupChatManager.RECEIVER_SENDER_KEY: // incoming group sender key
                try {
                    // Nothing is awaited here; with the counter at 0, the final check is skipped.
                    mNumOfAsyncCallsToMake = 0;
                    handleIncomingGroupSenderKey();
                } catch (Exception e) {
                    handleGroupSenderKeyReceiveFailure(e);
                }
                break;
            case PrivateGroupChatManager.RESEND_SENDER_KEY_FOR_THREADID: // resend group sender key
                startResendJob();
                break;
            case PrivateGroupChatManager.SCAN_SIGNAL_DEVICES: // scan signal devices
                try{
                    submitScanDevicesJob();
                } catch (Exception e){
                    handleJobFailure(e);
                }
            break;
            case PrivateGroupChatManager.DECRYPT_MEDIA_MSG: // incoming group chat media
                try{
                    JSONObject messageData = new JSONObject(mBundle.getString("media_msg"));
                    String from = messageData.optString("from");
                    String signaldependantid = messageData.optString("signal_device_id");
                    // Integer.parseInt throws on a missing or non-numeric device id; the catch
                    // below routes that to handleJobFailure.
                    SignalProtocolAddress protocolAddress = new SignalProtocolAddress(from, Integer.parseInt(signaldependantid));
                    boolean exists = LanvodexEncryptionCode.getInstance().doesSessionExist(protocolAddress);
                    if (!exists) {
                        // Returns before the final check, telling the caller the message was not
                        // processed because no session exists.
                        return false;
                    } else {
                        JSONObject message = new JSONObject(mBundle.getString("media_msg"));
                        // is_live is stored as an int; 0 maps to false and any other value to
                        // true.
                        boolean isLive = BooleanUtils.toBoolean(mBundle.getInt("is_live"));
                        int source = mBundle.getInt("source");
                        MessageController.getInstance().putMessage(message, isLive, source);
                    }
                }catch (Exception e){
                    handleJobFailure(e);
                }

                break;
            case PrivateGroupChatManager.SENDER_START_THREAD: // start outgoing group chat
                // Three async steps count down the latch: the profile fetch, the key request and
                // the thread creation. Each step that turns out to be unneeded counts the latch
                // down itself. For example, with all profiles cached and all sessions present,
                // the latch goes from 3 to 2 to 1.
                mNumOfAsyncCallsToMake = 3;//Set number of async jobs then start async jobs
                // Built before starStartThreadJob so that a callback firing before waitForJobs
                // still finds the latch.
                mDoneSignal = new CountDownLatch(mNumOfAsyncCallsToMake);
                try {
                    boolean started = starStartThreadJob();
                    if (started){
                        waitForJobs();
                    }else{
                        handleStartThreadJobFailure(new Exception("Unable to start group chat"));
                    }

                } catch (Exception e){
                    handleStartThreadJobFailure(e);
                }

                break;
            case PrivateGroupChatManager.DECRYPT_THREAD_META: // thread meta message
                try{
                    JSONObject message = new JSONObject(mBundle.getString("thread_meta_msg"));
                    boolean isLive = BooleanUtils.toBoolean(mBundle.getInt("is_live"));
                    int source = mBundle.getInt("source");
                    MessageController.getInstance().putMessage(message, isLive, source);
                }catch (Exception e){
                    handleJobFailure(e);
                }
                break;
            default:
                break;
        }

        // Diagnostic only: a leftover count is logged and nothing else is done.
        try {
            if (mNumOfAsyncCallsToMake > 0) {
                if (mDoneSignal.getCount() > 0) {
                    logger.error("async jobs left " + mDoneSignal.getCount() +
                            " direction " + mBundle.getInt("JOB_TYPE"));
                }
            }
        }catch (Exception e){
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
        return true;
    }

    /**
     * Last step of the outgoing flow. On success it applies the subject to the original thread id,
     * records success and only then counts down, which releases the waiting job. On failure the
     * failure handler drains the latch.
     */
    private class StartThreadCallback implements ConversationController.ConversationControllerCallback{

        @Override
        public void onSuccess(Bundle bundle) {
            //New thread created, apply the subject locally
            String subject = mBundle.getString("SUBJECT");
            String originalThreadId = mBundle.getString("PRIVATE_GROUP_CHAT_THREADID");
            try {
                ConversationController.getInstance().updateSubjectForThreadIdLocallyWithNoBody(originalThreadId, subject, Double.MIN_VALUE);//empty body
                handleStartThreadJobSuccess();
                if (mDoneSignal != null) {
                    mDoneSignal.countDown();
                }
            } catch (Exception je){
                handleStartThreadJobFailure(je);
            }
        }

        @Override
        public void onFailure(int code, String error) {
            handleStartThreadJobFailure(new Exception("PrivateGroupChatCreatorService StartThreadCallback failed code " + code + " error " + error));
        }
    }

    /**
     * Handles the result of the key request made in requestKeysForUsers. On success it counts down
     * the latch for the key step before starting thread creation, so the latch reads 1 while
     * createConversation is pending.
     */
    private class KeyRequestCallback implements LanvodexEncryptionCode.UserPublicKeyLoadCallback{

        @Override
        public void onSuccess() {

            if (mDoneSignal != null) {
                mDoneSignal.countDown();
            }
            try {
                sendStartThread();
            } catch (Exception e) {
                handleStartThreadJobFailure(e);
            }
        }

        @Override
        public void onFailure() {
            // The failure handler drains the latch, so nothing needs to be counted down here.
            handleStartThreadJobFailure(new Exception("PrivateGroupChatCreatorService KeyRequestCallback failed"));
        }
    }

    
    /**
     * Counts down the profile step, then runs the key step on the contacts in the bundle; the
     * loaded profiles passed in are not read.
     */
    private class ProfileFetchCallback implements ProfilesController.FriendsProfilesLoadCallback {

        @Override
        public void onFriendsProfilesLoaded(Collection<Profile> profiles) {
            try {
                if (mDoneSignal != null) {
                    mDoneSignal.countDown();
                }
                requestKeysForUsers();
            } catch (JSONException e) {
                handleStartThreadJobFailure(new Exception("PrivateGroupChatCreatorService ProfileFetchCallback failed"));
            }
        }

        @Override
        public void onProfilesLoadFailed() {
            handleStartThreadJobFailure(new Exception("PrivateGroupChatCreatorService ProfileFetchCallback failed"));
        }
    }
    
    
    /**
     * Reports the sender key send made by sendGroupSenderKeyToAll. Success records the status for
     * the bundle's thread id, then counts down the single step that the resend and receive flows
     * wait on.
     */
    private class SenderKeyRVNetClientDelegate extends SimpleRVNetClientDelegate {

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest sessionManagerRequest, int i, String s) {
            handleGroupSenderKeySendSuccess(mBundle.getString("PRIVATE_GROUP_CHAT_THREADID"));
            if (mDoneSignal != null) {
                mDoneSignal.countDown();
            }
            return null;
        }

        @Override
        public void didFailWithError(SessionManagerRequest sessionManagerRequest, String s, int i) {
            // Failure drains the latch, so the waiting job resumes and skips its success
            // handling.
            handleGroupSenderKeySendFailure(new Exception("ERROR - " + s + "  RETURN CODE - " + i));
        }
    }

    /**
     * The scan job waits on this callback alone. Success only counts down, and
     * submitScanDevicesJob carries on after the wait. Failure drains the latch through
     * handleJobFailure, so the job also resumes and still regenerates sender keys.
     */
    private class KeyRequestCallbackForScannedSignals implements LanvodexEncryptionCode.UserPublicKeyLoadCallback{

        @Override
        public void onSuccess() {

            if (mDoneSignal != null) {
                mDoneSignal.countDown();
            }

        }

        @Override
        public void onFailure() {
            handleJobFailure(new Exception("KeyRequestCallback onFailure "));
        }
    }
}
