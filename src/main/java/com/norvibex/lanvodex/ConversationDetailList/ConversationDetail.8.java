package com.norvibex.lanvodex.ConversationDetailList;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.AbsListView;
import androidx.loader.app.LoaderManager;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.RecallOperationState;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.DownloadStatus;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.contacts.SyncController;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Screen for one conversation's message list. It receives string-keyed notifications through
 * handleMessage and turns each into a UI update for this thread.
 */
public class ConversationDetail extends LanvodexListActivity implements
                            ActivateDevice,
                            NativeMessageObserver,
                            ConversationDetailCellUIController.ConversationDetailCellUIBridge,
                            MessageOperationsUIHelper.MessageOperationUIListener,
                            LoaderManager.LoaderCallbacks<Conversation>,
                            ConversationActionBarInterface,
                            ConversationController.AddMemberCallback,
                            ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
                            CameraManager.CameraManagerReplyToBundleRetrieverInterface
{

    private static com.norvibex.lanvodex.Utils.RVLog logger = new com.norvibex.lanvodex.Utils.RVLog("ConversationDetail");
    private static com.norvibex.lanvodex.Utils.RVLog speakerLogger = new com.norvibex.lanvodex.Utils.RVLog("SpeakerModeDebug");
    private ConversationDetailListCursorAdapter adapter;
    private ConversationDetailAudioController audioController;
    private StickyListHeadersListView listView;
    private String threadId;
    private ConversationDetailCellUIController uiController;
    private String userId;
    /**
     * Ensures the progress spinner is switched on once per timeline sync, however many start
     * events arrive.
     */
    private volatile boolean isSyncing = false;
    /**
     * True while the proximity blackout state is active. It is set even on releases where the
     * overlay is not drawn, so unblocking the sensor still restores the action bar.
     */
    private boolean isViewDimmed = false;
    private boolean enableInterrupt = false;
    /**
     * Speaker state captured when the sensor blocks during playback. It is restored only if
     * playback has ended by the time the sensor clears.
     */
    private boolean speakerStateBeforeProximity = false;
    /**
     * Delay in milliseconds for the main-handler posts below, so list refreshes run 300 ms after
     * the notification arrives. It is neither static nor final, so each instance can change it.
     */
    int CONVERSATION_DETAIL_LIST_REFRESH_DELAY = 300;

    /**
     * Notifications can arrive on any thread, so branches that touch views move to the main thread
     * through runOnUiThread or a delayed main-handler post. The type of value depends on the
     * operation, and operations with no branch get only the base-class handling. Some work runs on
     * the calling thread: the "hidden" preview update, stopping a recording on "locked screen",
     * and the unsent-count banner text.
     */
    @Override
    @SuppressLint("NewApi")
    public void handleMessage(final String operation,final Object value)
    {
        super.handleMessage(operation, value);
        if (operation.equals("connectivity"))
        {
            runOnUiThread(new Runnable(){
                public void run() {
                    String connectString = (String) value;
                    showConnectivityView(connectString, true);
                    
                    // Rows with a recall in progress are refreshed so their meta matches the new
                    // connectivity state.
                    for (String messageId : RecallOperationStateManager.getInstance().getInProgressMessageIds()) {
                        uiController.refreshMeta(messageId);
                    }
                }});
        }
        else if (operation.equals("audio_stream_changed"))
        {
            runOnUiThread(new Runnable(){
                public void run() {
                    // With interrupt enabled and the speaker on, the stream is raised to maximum
                    // volume before the speaker is reconfigured.
                    if (enableInterrupt && SystemAudioManager.getInstance().isSpeakerOn())
                        SystemAudioManager.getInstance().setStreamMaxVolume();

                    configureSpeaker(false);
                }});
        }
        else if(operation.equals("proximity sensor blocked"))
        {
            // event for proximity sensor blocked status
            runOnUiThread(new Runnable(){
                public void run() {
                    final String tmpString = (String) value;
                    // Only the exact string "true" counts as blocked. Any other value, including
                    // null, is handled as unblocked.
                    final boolean isBlocked = "true".equals(tmpString);
                    
                    speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Blocked? " + isBlocked);
                    
                    if(isBlocked)
                    {
                        // The screen is dimmed only during playback, so covering the sensor while
                        // idle leaves the UI alone.
                        if( audioController.isPlaying() )
                        {
                            speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Sensor IS blocked, message IS playing. SHOW black screen.");
                            speakerStateBeforeProximity = SystemAudioManager.getInstance().isSpeakerOn();
                            isViewDimmed = true;
                          
                            // On these releases isViewDimmed is still set and the action bar is
                            // still hidden. Only the overlay is skipped.
                            if (BuildConfigUtil.Companion.isUpsideCakeOrGreater()){
                                 speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Sensor IS blocked, but ignoring event. " +
                                    "Placement of proximity sensor on Pixel 9 is causing issue when user tries to use slider when audio is playing");
                                    
                            }else {
                                showOverlayView(isViewDimmed);
                            }
                            invalidateOptionsMenu();
                            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            getSupportActionBar().setDisplayShowTitleEnabled(false);
                                                    
                        }else {
                            speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Sensor IS blocked, message NOT playing. DO NOTHING.");
                        }
                    }
                    else 
                    {
                        // Restoration happens only after an earlier blocked event dimmed the view,
                        // so repeated unblocked events do nothing.
                        if( isViewDimmed )
                        {
                            isViewDimmed = false;
                            if(!audioController.isPlaying())
                            {
                                speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Sensor IS NOT blocked, message IS NOT playing. HIDE black screen.");
                                // The speaker is put back only when playback has stopped. If audio
                                // is still playing, the current routing is kept.
                                configureSpeaker(speakerStateBeforeProximity);
                            }
                            else {
                                speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Sensor IS NOT blocked, message IS playing. HIDE black screen.");
                            }
                            showOverlayView(isViewDimmed);
                            invalidateOptionsMenu();
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            getSupportActionBar().setDisplayShowTitleEnabled(true);
                        }else {
                            speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Sensor IS NOT blocked. DO NOTHING.");
                        }
                    }
                }});         
        }
        else if (operation.equals("syncing status"))
        {
            // The cast runs on the calling thread, so a value of the wrong type throws here rather
            // than inside the runnable.
            final SyncController.SyncFlags flag = (com.norvibex.lanvodex.contacts.SyncController.SyncFlags) value;
            runOnUiThread(new Runnable(){
                @SuppressLint("NewApi")
                public void run() {
                    if (flag == com.norvibex.lanvodex.contacts.SyncController.SyncFlags.SYNC_TIMELINE_STARTED){
                        if(!isSyncing){
                            isSyncing = true;
                            setSupportProgressBarIndeterminateVisibility(true);
                        }                        
                    }else if (flag == com.norvibex.lanvodex.contacts.SyncController.SyncFlags.SYNC_COMPLETE ||
                            flag == com.norvibex.lanvodex.contacts.SyncController.SyncFlags.SYNC_ALL_UNCHANGED){
                        isSyncing = false;
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                }});
        }
        else if (operation.equals("unlocked screen")){
            runOnUiThread(new Runnable(){
                public void run() {
                    LocationController.getInstance().startLocationMonitoring();
                }});
        }
        else if (operation.equals("locked screen")){
            PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();

        	// Stop any recording in progress when the screen locks
            if (audioController.isRecording())
            {
            	if(prefs != null){
            		prefs.readBoolean("hold_and_talk", true);
            	}
            	audioController.stopRecording();
                         	
            }
            runOnUiThread(new Runnable(){
                public void run() {
                    LocationController.getInstance().stopLocationMonitoring();
                }});
        }
        else if (operation.equals("header objects percentage")) {
            // Header download progress needs no UI update here
        }
        else if(operation.equals("download update"))
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadStatus downloadStatus = (DownloadStatus) value;
                        String messageId = downloadStatus.getMessageId();
                        // The position comes from the controller's cursor, and only rows currently
                        // visible get a progress update.
                        int position = MessageController.getInstance().getCursorPositionForMessageId(messageId);

                        if (isVisibleInListView(position)) {
                            Cursor cursor = adapter.getCursor();
                            int duration = 0;
                            // If the cursor cannot move to the row, the stored duration stays 0
                            // and the download's own duration is used.
                            boolean ok = cursor.moveToPosition(position);
                            if (ok) {
                                // column 9 holds the message duration
                                duration = cursor.getInt(9);
                            }
                            // The larger duration is passed. For example, a stored 4000 and a
                            // reported 2500 give 4000.
                            uiController.updateOnDownload(messageId, downloadStatus, Math.max(duration, downloadStatus.getDuration()));
                        }

                    } catch (Exception x) {
                        if (Debug.ConversationDetail.logLevel <= 8) {
                            logger.error("Exception in run : " + com.norvibex.lanvodex.Utils.UtilsTrace.toStackTrace(x));
                        }
                    }
                }
            });
        }
        else if(operation.equals("read_or_delivered"))
        {
            Runnable pendingMessageUpdate = () -> {
                ContentValues cv = (ContentValues) value;
                if(Debug.ConversationDetail.logLevel <= 2){
                    logger.info("CDL> READRCPT> Received this note: "+cv);
                }
                uiController.refreshMeta(cv.getAsString("message_id"));
            };
            Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);

        }
        else if(operation.equals("like")) {
            Runnable pendingMessageUpdate = () -> {
                ContentValues cv = (ContentValues) value;
                if(Debug.ConversationDetail.logLevel <= 2){
                    logger.info("CDL> LIKE> Received this note: "+cv);
                }
                // Only notes that carry likes refresh the row. With NORMAL transcript mode the
                // list follows new content only when its last item is already visible.
                if (cv.containsKey("likes")) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    uiController.refreshLikes(cv.getAsString("message_id"));
                }
            };
            Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
        else if(operation.equals("hidden")){
            // This local shadows the field. The preview is updated for the notified thread, but
            // the list reloads whatever thread that is.
            final String threadId = (String) value;
            ConversationController.getInstance().updateConversationWithLatestPreviewByThreadId(threadId);
            runOnUiThread(new Runnable(){
                public void run() {
                    if (adapter != null) {
                        // DISABLED stops the reload from scrolling the list.
                        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                        reloadListAdapter();
                    }
                }});
        }
        else if(operation.equals("recall_operation_state_changed"))
        {

            runOnUiThread(() -> {

                // Values that are not a Bundle are ignored.
                if(adapter!=null && value instanceof Bundle){
                    Bundle bundle = (Bundle) value;
                    String messageId = bundle.getString("message_id");
                    String recallState = bundle.getString("recall_state");

                    if(messageId != null){
                        MessageHeader mhs = MessageController.getInstance().messageHeaderForMessageId(messageId);
                        if(mhs != null)
                            uiController.refreshMeta(mhs);
                    }

                    if(RecallOperationState.SUCCESS.name().equals(recallState))
                    {
                        // After a successful recall the list reloads 500 ms later. The adapter is
                        // checked again because it may have been cleared in the meantime.
                        listView.postDelayed(() -> {
                           if(adapter != null){
                               listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                               reloadListAdapter();
                           }
                        }, 500);
                    }
                }
            });
        }
        else if(operation.equals("consume_update")) {
            Runnable pendingMessageUpdate = () -> {
                ContentValues cv = (ContentValues) value;
                // A missing "consumed" key gives null, which is passed on as is.
                Integer consumed = cv.getAsInteger("consumed");
                String messageId = cv.getAsString("refers_to");
                if (Debug.ConversationDetail.logLevel <= 2) {
                    logger.info("CDL> DIRECT MSG TO UI: CONSUME_UPDATE : " + consumed);
                }
                uiController.updateMessageConsumed(messageId, consumed);
            };
            Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
        else if(operation.equals("rev_geo")){
            runOnUiThread(new Runnable(){
                public void run() {
                    ContentValues cv = (ContentValues) value;
                    String geoString = cv.getAsString("geo");
                    String poiName = "";
                    try {
                        // If geo is missing, is not JSON, or lacks "rev_geo", poiName stays an
                        // empty string.
                        JSONObject poiJson = new JSONObject(geoString);
                        poiName = poiJson.getString("rev_geo");
                    } catch (Exception ex) {
                    }
                    String refersTo = cv.getAsString("refers_to");
                    if (Debug.ConversationDetail.logLevel <= 2) {
                        logger.info("CDL> DIRECT MSG TO UI: REVERSE_GEOCODE_UPDATE : " + poiName);
                    }
                }
            });
        }
        else if(operation.equals("vu_meter")){
            runOnUiThread(new Runnable(){
                public void run() {
                    if (Debug.ConversationDetail.logLevel <= 2) {
                        logger.info("CDL> DIRECT MSG TO UI: RECORD_VU_METER_UPDATE : ");
                    }
                }
            });
        }
        else if(operation.equals("chat_summary_update")){
            Runnable pendingMessageUpdate = () -> {
                try {
                    ContentValues cv = (ContentValues) value;
                    String header_id = cv.getAsString("message_id");
                    MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(header_id);
                    // A missing header makes getMessageId throw. The catch logs the error and
                    // reports it.
                    logger.info("CDL> DIRECT MSG TO UI: CHAT_SUMMARY_UPDATE : " + header.getMessageId());
                } catch (Exception ex) {
                    logger.error(ex.getMessage());
                    ErrorReporter.report(ex);
                }
            };
            Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
        else if(operation.equals("summarization_update")) {
            Runnable pendingMessageUpdate = () -> {
                try {
                    ContentValues cv = (ContentValues) value;
                    String header_id = cv.getAsString("message_id");
                    String summarizedText = cv.getAsString("summarized_text");
                    MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(header_id);
                    logger.info("CDL> DIRECT MSG TO UI: SUMMARIZATION_UPDATE : " + header.toString());
                } catch (Exception ex) {
                    logger.error(ex.getMessage());
                    ErrorReporter.report(ex);
                }
            };
            Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }

        else if(operation.equals("transcription_update")) {
            Runnable pendingMessageUpdate = () -> {
                    try {
                        ContentValues cv = (ContentValues) value;
                        String message_id = cv.getAsString("refers_to");
                        String body = cv.getAsString("body");
                        uiController.updateBody(message_id, body);

                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                        ErrorReporter.report(ex);
                    }
            };
            Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
        else if(operation.equals("duration_update"))
        {
            Runnable pendingMessageUpdate = () -> {
                ContentValues cv = (ContentValues) value;
                Integer dur_ms = cv.getAsInteger("duration_ms");
                Integer dur_bytes = cv.getAsInteger("duration_bytes");
                String messageUUID = cv.getAsString("refers_to");
                String audioSender = cv.getAsString("sender");
                Integer downloadStatus = cv.getAsInteger("download_status");
                // Missing duration and status keys default to 0.
                dur_ms = (dur_ms != null) ? dur_ms : 0;
                dur_bytes = (dur_bytes != null) ? dur_bytes : 0;
                Integer downloadStatusInt =  (downloadStatus != null) ? downloadStatus : 0;
                uiController.updateDuration(messageUUID, dur_ms.intValue(), downloadStatusInt);

                if (dur_ms.intValue() > 0 && dur_ms.intValue() < 1000) {
                    userId.equalsIgnoreCase(audioSender);
                }

                int offset = audioController.getSavedPositionForMessageId(messageUUID);
                if (Debug.ConversationDetail.logLevel <= 2) {
                    logger.info("CDL> Retrieved current byte offset: " + offset + " duration: " + dur_bytes + " and is playing? " + audioController.isPlaying(messageUUID));
                }
            };
            Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
        else if (operation.equals("live_incoming_audio")) {
            runOnUiThread(new Runnable(){
                public void run() {
                    try {
                        // This local is the note's thread, while the field is reached through
                        // ConversationDetail.this. The incoming indicator shows only for live
                        // audio on another thread. A malformed note leaves the indicator as it
                        // was.
                        String threadId = ((JSONObject) value).getString("threadId");
                        boolean isLive = ((JSONObject) value).getBoolean("isLive");
                        updateIncomingMessageStatus(isLive && !ConversationDetail.this.threadId.equals(threadId));
                    } catch (JSONException e) {

                    }
                }});
        }
        else if(operation.equals("message_send_fail")) {
            // For example, 3 unsent messages give the connectivity text followed by ", " and the
            // plural string, while 0 gives the connectivity text alone.
            int totalUnsentMessageCount = BasicMessagingDefaultImpl.getInstance().getTotalUnSentMessages();
            String messageStr = totalUnsentMessageCount > 0 ? ", " + this.getResources().getQuantityString(R.plurals.messages_unsent,totalUnsentMessageCount,totalUnsentMessageCount) : "";
            final String bannerMess = SessionManager.getInstance().getConnectivityText() + messageStr;
            runOnUiThread(new Runnable(){
                public void run() {
                    refreshBanner(bannerMess);
                }});
        }
        else if(operation.equals("post_result")){
            runOnUiThread(new Runnable(){
                public void run() {
                    ContentValues cv = (ContentValues) value;
                    if(Debug.ConversationDetail.logLevel <= 2){
                        logger.info("CDL> POST_RESULT_UPDATE> Received this note: "+cv);
                    }
                    String mdn = cv.getAsString("message_id");
                    // upload_status must be present, and only a value of 1 counts as success.
                    boolean uploadStatus = (cv.getAsInteger("upload_status") == 1);
                    uiController.updatePostResult(mdn, uploadStatus);
                }});
    	}
        else if(operation.equals("e2e_secondary_device"))
        {
            runOnUiThread(new Runnable() {
                public void run() {

                    // The secondary-device UI applies only to private hotline and private group
                    // chat threads.
                    if(!Utils.isPrivateHotLine(threadId) &&  !Utils.isPrivateGroupChat(threadId)) {
                        return;
                    }
                    showNonActiveDeviceUI();
                }});
        }
        else if(operation.equals("e2e_user_has_upgraded"))
        {
            String valueThreadId = (String) value;
            if(threadId.equals(valueThreadId))
            {
                runOnUiThread(new Runnable(){
                    public void run() {
                        setPrivateChatUIState();
                    }});
            }
        }
        else if(operation.equals("safety_number_changed") || operation.equals("recipient_list_mismatch") )
        {
            String safetyNumberChangedThreadId = (String) value;
            // StringUtils.equals accepts null on either side.
            if(StringUtils.equals(threadId, safetyNumberChangedThreadId))
            {
                runOnUiThread(new Runnable(){
                    public void run() {
                        setupSafetyNumberChangedUI();
                    }});
            }
        }
        else if (operation.equals("key_registration_complete")||
                 operation.equals("private_group_chat_creation_completed") ||
                 operation.equals("group_sender_key_resent_success")) {
            // A String value must match this thread. A non-String value for
            // key_registration_complete completes the request for any private hotline thread.
            // Non-String values for the other two operations are ignored.
            if (value instanceof String) {
                String idWithValidKeySync = (String) value;
                logger.error("operation " + operation + " TID : " + idWithValidKeySync + " myTID : " + threadId);
                if (threadId.equals(idWithValidKeySync)) {
                    keyRequestCompleted();
                }
            } else if (operation.equals("key_registration_complete")) {
                if (Utils.isPrivateHotLine(threadId))
                    keyRequestCompleted();
            }
        }else if(operation.equals("group_sender_key_resend")){
            String idWithNoKeySync = (String) value;
            logger.error("operation "+ operation + " TID : " +idWithNoKeySync + " myTID : "+ threadId);
            // The setup dialog appears only for this conversation's thread.
            if(idWithNoKeySync.equals(threadId)){
                showPrivateChatSessionSetupDialog();
            }
        }else if(operation.equals("group_sender_key_resent_fail")){
            String idWithNoKeySync = (String) value;
            if(idWithNoKeySync.equals(threadId)){
                createPrivateChatSetupFailedDialog(threadId);
            }
        }else if(operation.equals("cdl_cursor_updated")) {
            // Unlike the "hidden" and recall reloads, this one keeps NORMAL transcript mode so new
            // messages can scroll into view.
            String valueThreadId = (String) value;
            if (valueThreadId.equals(threadId)) {
                Runnable pendingMessageUpdate = () -> {
                        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                        reloadListAdapter();
                };
                Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);

            }
        }
        else if(operation.equals("cancel_reply_to_ui")){
            String replyToId = (String) value;
            // Matched against this thread before the reply-to state is cleared.
            if (replyToId.equals(threadId)) {
                Runnable pendingMessageUpdate = () -> {
                    markMessageSuccessfullyRepliedWithAudio();
                };
                Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
            }
        }
        else if(operation.equals("dismiss_reply_to_ui_when_recording")){
            String tId = (String) value;
            if (tId.equals(threadId)) {
                Runnable pendingMessageUpdate = () -> {
                    hideReplyToUI();
                };
                Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
            }
        }
    }

}
