package com.norvibex.lanvodex.ConversationDetailList;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.norvibex.lanvodex.Analytics.LanvodexMethodProfiler;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.DeeplinkParser;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.contacts.SyncController;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ConversationDetail extends LanvodexListActivity implements
        ActivateDevice,
        NativeMessageObserver,
        ConversationDetailCellUIController.ConversationDetailCellUIBridge,
        MessageOperationsUIHelper.MessageOperationUIListener,
        LoaderManager.LoaderCallbacks<Conversation>,
        ConversationActionBarInterface,
        ConversationController.AddMemberCallback,
        ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
        CameraManager.CameraManagerReplyToBundleRetrieverInterface {

    private static RVLog logger = new RVLog("ConversationDetail");
    private ConversationDetailListCursorAdapter adapter;
    private StickyListHeadersListView listView;
    private LayoutInflater inflater;
    private ConversationDetailAudioController audioController;
    private TextView connectivityText;
    private View connectivityView;
    private View overlayView;
    private AnimationDrawable incomingLiveAnimation;
    boolean isGroupInitialRequired=false;

    private volatile boolean isSyncing = false;
    /**
     * Starts at one page. Saved state can overwrite it.
     */
    private AtomicInteger numPages = new AtomicInteger(1);

    private String threadId;
    /**
     * -1 means no position chosen yet.
     */
    int currentListPosition = -1;
    private boolean isRestored;
    private boolean isViewDimmed = false;
    private String subject;
    private boolean vmPathEnabled;

    private boolean enableInterrupt = false;
    private ConversationActionBar conversationActionBar;

    /**
     * volatile because loader callbacks, handler runnables and background jobs read it.
     */
    private volatile Conversation conv = null;

    private String scrollToMessageId = null;


    private NativeMessageObserver checkWhenConversationLoaded;
    private boolean speakerStateBeforeProximity = false;
    private volatile boolean firstViewOfConversation = false;
    private String invokedFrom = "";
    private boolean firedFromDeepLinkParser = false;
    private volatile boolean isInitialized = false;
    /**
     * Set once the detail cursor is ready. Both handleCreate and the notification check wait on
     * it.
     */
    private volatile boolean isCursorInitialized = false;
    private volatile boolean started = false;


    private void readFromBundle(Bundle savedInstanceState) {
        inflater = LayoutInflater.from(this);
        conversationActionBar = new ConversationActionBar();
        // commitNow attaches the action bar fragment synchronously, so setupActionBar and
        // initializeUI can use it later in this flow.
        getSupportFragmentManager().beginTransaction().replace(R.id.cdl_action_bar_container,conversationActionBar).commitNow();


        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            // An empty thread_id extra leaves threadId unset. A restored instance can then fill it
            // from saved state below.
            if (!TextUtils.isEmpty(extras.getString("thread_id"))){
                threadId = extras.getString("thread_id");
            }
            scrollToMessageId = extras.getString("scroll_message_id");
            invokedFrom = extras.getString("from");
            isGroupInitialRequired= extras.getBoolean("display_initial_helper_screens", false);
            String fired_from = extras.getString("fired_from","");
            // The "" default keeps the equals call from running on null.
            firedFromDeepLinkParser = fired_from.equals(DeeplinkParser.EXTRA_TAG_FROM_DEEP_LINK_PARSER);

            try {
                String convInvokedBy = extras.getString("conv_invoked_by");
                if(!TextUtils.isEmpty(convInvokedBy)){
                    // The histogram value is the milliseconds since time_when_invoked. For
                    // example, invoked at 1000 and measured at 1250 gives 250.
                    LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_HISTOGRAM,
                            "conversation_detail_from|" + convInvokedBy,System.currentTimeMillis() - extras.getLong("time_when_invoked")));
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }


            if(extras.getBoolean("from_notification",false)){

                final String messageIdToCheck = getCleansedMessageId(extras.getString("message_id","")) ;
                final String recvdUserId  = extras.getString("lanvodex_id","");
                final String senderId = extras.getString("sender_id","");
                // Snapshot taken now, at creation, and used later by the deferred check.
                final boolean appWasSyncing = SyncController.getInstance().isSyncing();

                // This observer fires on "conversation_loaded" for this thread.
                // updateWithConversation posts that message only after initialization succeeds. It
                // records whether the message the notification opened is present in the cursor and
                // in the database.
                checkWhenConversationLoaded = new NativeMessageObserver() {
                    @Override
                    public void handleMessage(String msgType, Object msgObject) {
                        Runnable checkMessageIdInCursor = new Runnable() {
                            @Override
                            public void run() {
                                JSONObject msgStatus = new JSONObject();
                                boolean messageNotInUi = true;
                                boolean messageNotInDb = true;
                                boolean isMisMatch = true;

                                ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();

                                MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(messageIdToCheck,false);
                                if (cursor != null) {
                                    int pos = cursor.getCursorPositionForMessageId(messageIdToCheck);
                                    if (pos != -1) {
                                        messageNotInUi = false;
                                    }
                                }
                                if (header != null) {
                                    messageNotInDb = false;
                                }

                                String my_user_id = SessionManager.getInstance().getUserId();
                                // isMisMatch stays true unless the notification's lanvodex_id matches
                                // the signed-in user.
                                if (my_user_id.equals(recvdUserId)) {
                                    isMisMatch = false;
                                }

                                try {
                                    msgStatus.putOpt("notification_message_not_in_ui", messageNotInUi);
                                    if (messageNotInUi) {
                                        LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER,
                                                "notification_message_not_in_ui", 1));
                                    }
                                    msgStatus.putOpt("notification_message_not_in_db", messageNotInDb);
                                    if (messageNotInDb) {
                                        LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER,
                                                "notification_message_not_in_db", 1));
                                    }
                                    msgStatus.putOpt("application_was_syncing", appWasSyncing);
                                } catch (JSONException e) {

                                }
                                // The status event is sent whether or not the message was found.
                                // The detailed log below is sent only when it is missing from the
                                // UI or the database.
                                LanvodexApplication.getInstance().trackMixPanelEvent("/notification/message_status", msgStatus);

                                if (messageNotInDb || messageNotInUi) {
                                    try {
                                        msgStatus.putOpt("is_network_available", Utils.hasNetwork());
                                        msgStatus.putOpt("network_type", Utils.getCurrentNetworkTypeName());
                                        msgStatus.putOpt("log_type", "Missing_Messages");
                                        msgStatus.putOpt("user_id", recvdUserId);
                                        msgStatus.putOpt("sender_id", senderId);
                                        msgStatus.putOpt("isMisMatch", isMisMatch);
                                        msgStatus.putOpt("message_route", extras.getString("message_route_from", ""));
                                        msgStatus.putOpt("Time_In_Notif_Center", extras.getString("message_in_notif_center", ""));
                                        msgStatus.putOpt("Time_Message_Clicked", extras.getString("message_clicked", ""));
                                        msgStatus.putOpt("Time_In_ChatsPage", System.currentTimeMillis());
                                        msgStatus.putOpt("Time_Injected_in_Router", MessageController.getInstance().getTimeStampOfMessageFromMessageRouter(messageIdToCheck));
                                        msgStatus.putOpt("Time_Inserted_in_UI", MessageController.getInstance().getTimeStampOfWhenMessageInUi(messageIdToCheck));
                                        msgStatus.putOpt("Time_Inserted_in_DB", MessageController.getInstance().getTimeStampOfMessageInDb(messageIdToCheck));
                                        msgStatus.putOpt("Time_Inserted_in_Executor", MessageController.getInstance().getTimeStampOfWhenMessageInExecutor(messageIdToCheck));
                                        msgStatus.putOpt("Wait_Time_in_Queue", MessageController.getInstance().getWaitTimeinQueue(messageIdToCheck));
                                        msgStatus.putOpt("Conversation_Initalized", isInitialized);
                                        msgStatus.putOpt("thread_id", threadId);
                                        msgStatus.putOpt("message_id", messageIdToCheck);

                                        // Reported true only when the cursor exists and
                                        // initialization has marked it ready.
                                        msgStatus.putOpt("Cursor_Initialized", cursor != null && isCursorInitialized);

                                        LanvodexMetrics.addLogEvents(msgStatus);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        };

                        // appWasSyncing is captured when the activity is created, not when the
                        // check runs. So a sync that has since finished still takes the delayed
                        // path. The delayed check runs exactly once and records whatever state
                        // exists after 3000 ms.
                        if (!appWasSyncing && isCursorInitialized) {
                            checkMessageIdInCursor.run();
                        } else {
                            // Syncing or cursor not ready yet: check again after a delay.
                            LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_COUNTER,
                                    "notification_message_while_in_sync", 1));
                            Utils.getMainHandler().postDelayed(checkMessageIdInCursor, 3000L);
                        }
                    }
                };
                MessageBroker.registerObserverForNativeMessage(checkWhenConversationLoaded, "conversation_loaded",threadId,true);
            }
        }


        if (savedInstanceState!=null) {
            this.currentListPosition = savedInstanceState.getInt("cdl_detail_view_selected", -1);
            // A saved state without the page count sets numPages to -1, not its initial 1.
            this.numPages.set(savedInstanceState.getInt("cdl_detail_view_numpages", -1));
            isRestored = true;
            // A thread id from the intent takes precedence over the saved one.
            if(threadId==null||threadId.isEmpty()){
                threadId = savedInstanceState.getString("thread_id");
            }

            Bundle replyToBundleFromSavedInstanceState = savedInstanceState.getBundle("extra_reply_to_bundle");
            ReplyUiUtil.handleReplyToMessage(replyToBundleFromSavedInstanceState);
        }

        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
                // Integer.MAX_VALUE as the default has every bit set, so when the preference was
                // never written no "first view" event fires. Each kind of thread owns one bit: 8,
                // 0x10 or 0x20. For example, a stored mask of 0x07 viewed in a hotline thread
                // gives 0x07 & 0x10 == 0, so 0x17 is written and the event fires once.
                int mask = LanvodexApplication.getInstance().getPreferences().readInt("first_time_mixpanel_flags",Integer.MAX_VALUE);
                int currentMask = mask;
                if(Utils.isLanvodexBotConversation(threadId)){
                    if((mask&8)==0){
                        LanvodexApplication.getInstance().getPreferences().writeInt("first_time_mixpanel_flags",currentMask|8);
                        LanvodexApplication.getInstance().trackMixPanelEvent("/teamvoxerchat/view/first",null);
                        // This is written from a background thread, which is why the field is
                        // volatile.
                        firstViewOfConversation = true;
                    }
                }
                else if(Utils.isHotline(threadId)){
                    if((mask&0x10)==0){
                        LanvodexApplication.getInstance().getPreferences().writeInt("first_time_mixpanel_flags",currentMask|0x10);
                        LanvodexApplication.getInstance().trackMixPanelEvent("/hotlinechat/view/first",null);
                        firstViewOfConversation = true;
                    }
                }
                else{
                    if((mask&0x20)==0){
                        LanvodexApplication.getInstance().getPreferences().writeInt("first_time_mixpanel_flags",currentMask|0x20);
                        LanvodexApplication.getInstance().trackMixPanelEvent("/groupchat/view/first",null);
                        firstViewOfConversation = true;
                    }
                }

            }
        });

        incomingLiveAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_audio_incoming_wave);
        connectivityView = findViewById(R.id.cdl_connectivity_ref);
        connectivityText = connectivityView.findViewById(R.id.connectivity_text);
        // The connectivity banner and the proximity overlay both start hidden.
        connectivityView.setVisibility(View.GONE);
        overlayView = findViewById(R.id.cdl_overlay);
        overlayView.setVisibility(View.GONE);
        // The title starts blank. handleCreate sets it again once the subject is known.
        setupActionBar("");
    }
    private String getCleansedMessageId(String messageId){
        String messageIdCleansed = messageId;
        // Example: "push2_abc_dur" becomes "abc". Every "_dur" in the id is removed, not only a
        // suffix. Ids without the prefix, and null, are returned unchanged.
        if(messageId!=null&&messageId.startsWith("push2_"))
            messageIdCleansed = messageId.replace("push2_","").replace("_dur","");
        return messageIdCleansed;
    }
    /**
     * Ignores null. Re-reads thread_id and "from" from the intent on every load, with the same
     * non-empty rule as readFromBundle.
     */
    private void updateWithConversation(Conversation conversation){

        if (conversation == null)
            return;
        this.conv = conversation;
        subject = getSubject();
        isSyncing = false;
        inflater = LayoutInflater.from(this);

        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            if (!TextUtils.isEmpty(extras.getString("thread_id"))){
                threadId = extras.getString("thread_id");
            }
            invokedFrom = extras.getString("from");
        }

        // The && chain short-circuits: handleStart runs only if handleCreate succeeded, and
        // handleResume only if handleStart did. Once isInitialized is true, later conversation
        // loads skip all three.
        if(!isInitialized) {
            isInitialized = handleCreate() && handleStart() && handleResume();
        }


        // The error dialog is shown on every load that arrives while initialization still fails.
        if(!isInitialized) {
           // conversation has loaded but not initialized
            showConversationErrorDialog();
        }
        else{
            LanvodexMethodProfiler.getInstance().stopEventTracking("CONVERSATION_LOADED");
            long executionTime = LanvodexMethodProfiler.getInstance().getCalculatedRunTime("CONVERSATION_LOADED");
            LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_HISTOGRAM,
                    "intitialConvLoadTime", executionTime));

            // Loads over 1000 ms also send a detailed log event with page count, thread and user.
            if(executionTime > 1000L){
                sendBugReportToSever(executionTime);
            }
            /**
                Broadcast message to notify that conversation is loaded and initialized
            **/
            MessageBroker.postMessage("conversation_loaded", null, threadId,false);
        }
    }

    private void sendBugReportToSever(long executionTime) {
        try {
            JSONObject trackInfo = new JSONObject();
            trackInfo.putOpt("LoadTime",executionTime);
            trackInfo.putOpt("NumPages", numPages.get());
            trackInfo.putOpt("thread_id", threadId);
            trackInfo.putOpt("user_id", SessionManager.getInstance().getUserId());
            trackInfo.putOpt("log_type","Conv_loadtime_exceeded");
            LanvodexMetrics.addLogEvents(trackInfo);
        }catch (Exception e){
            ErrorReporter.report(e);
        }
    }

    /**
     * Does nothing and returns false until both the conversation and the cursor are ready. A later
     * load can then retry.
     */
    private boolean handleCreate() {

        if(!isInitialized &&
                conv!=null && isCursorInitialized) {


            setupActionBar(subject);
            registerControllers();
            // Interrupt is enabled only when the feature is available and the conversation carries
            // the interrupt tag.
            enableInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() ? conv.hasInterruptTag() : false;
            if(setupControllersAdapterAndListView()) {
                conversationActionBar.initializeUI();

                // A fresh open starts at the last item. A restored activity keeps the position
                // read from saved state.
                if (!isRestored) {
                    if (adapter!=null) {
                        this.currentListPosition = adapter.getCount() - 1;
                    }
                }
                supportInvalidateOptionsMenu();

                // Delayed 300 ms so the list can lay out first. The activity may be finishing by
                // then, hence the checks.
                Utils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An explicit scroll_message_id overrides the default scroll to the end.
                        if (!isFinishing() && listView != null && adapter != null && adapter.getCount() > 0) {
                            // scroll to the end only when no message to scroll to was given
                            if (scrollToMessageId == null || scrollToMessageId.isEmpty()) {
                                scrollToEndOfList();
                            }
                        }
                    }
                }, 300);

                return true;
             }
        }
        return false;
    }

    /**
     * Registers receivers and observers and starts audio and location work. Returns false, leaving
     * started false, when no conversation has been loaded.
     */
    private boolean handleStart() {

        if (conv==null) {
            started = false;
            return false;
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LanvodexApplication.getContext());
        // When vmPathEnabled is set, the per-thread update observers, the two local broadcast
        // receivers and "cdl_cursor_updated" are not registered.
        if(!vmPathEnabled) {
            localBroadcastManager.registerReceiver(onNewMessageBroadcastReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_CONVUI"));
            localBroadcastManager.registerReceiver(audioReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_UI"));
            MessageBroker.registerObserverForNativeMessage(this, "download update", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "consume_update", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "duration_update", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "post_result", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "read_or_delivered", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "like", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "transcription_update", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "summarization_update", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "chat_summary_update", threadId, true);
            MessageBroker.registerObserverForNativeMessage(this, "rev_geo", threadId, true);
        }
        MessageBroker.registerObserverForNativeMessage(this, "recipient_list_mismatch", threadId, true,false);
        MessageBroker.registerObserverForNativeMessage(this, "safety_number_changed", threadId, true, false);
        MessageBroker.registerObserverForNativeMessage(this, "key_registration_complete", true, false);
        MessageBroker.registerObserverForNativeMessage(this, "private_group_chat_creation_completed", true, false);
        MessageBroker.registerObserverForNativeMessage(this, "group_sender_key_resend", true, false);
        MessageBroker.registerObserverForNativeMessage(this, "group_sender_key_resent_success", true, false);
        MessageBroker.registerObserverForNativeMessage(this, "group_sender_key_resent_fail", true, false);
        if(!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this, "cdl_cursor_updated", true, false);
        }
        MessageBroker.registerObserverForNativeMessage(this, "cancel_reply_to_ui", true, false);
        MessageBroker.registerObserverForNativeMessage(this, "dismiss_reply_to_ui_when_recording", true, false);

        MessageBroker.registerObserverForNativeMessage(this,"connectivity",true);
        MessageBroker.registerObserverForNativeMessage(this,"syncing status", true);
        MessageBroker.registerObserverForNativeMessage(this,"locked screen", true);
        MessageBroker.registerObserverForNativeMessage(this,"live_incoming_audio", true);
        MessageBroker.registerObserverForNativeMessage(this,"audio_record_fail", true);
        MessageBroker.registerObserverForNativeMessage(this,"message_send_fail", true);
        MessageBroker.registerObserverForNativeMessage(this,"video_download_progress", true);
        MessageBroker.registerObserverForNativeMessage(this,"video_download_complete", true);
        MessageBroker.registerObserverForNativeMessage(this,"e2e_secondary_device",true,false);
        MessageBroker.registerObserverForNativeMessage(this,"e2e_user_has_upgraded",true);

        setTitle(subject = getSubject());
        audioController.initialiseForUI();
        LocationController.getInstance().startLocationMonitoring();
        // Recomputed here so each start reflects the current feature state and tag.
        enableInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() ? conv.hasInterruptTag() : false;

        AudioPlayerServiceKt.Companion.startService(this, AudioUtils.buildTransferAudioControlIntent(threadId));
        restoreUIPlaybackState();

        int count = 0;
        if (adapter!=null) {
            count = adapter.getCount();
        }

        // Holds the shared live-message map's lock while scanning, so the map cannot change
        // between the isEmpty check and playback.
        synchronized (Utils.syncMapLiveMessages) {
            if (!Utils.syncMapLiveMessages.isEmpty()) {
                String messageId = null;
                // The loop walks positions downward and later matches overwrite earlier ones. The
                // id kept is therefore the live message at the lowest position visited.
                for (int i = count; i > 0; i--) {
                    String id = adapter.getMessageIdFromAdapterPosition(i);
                    if (conv.isLive(id))
                        messageId = id;
                }

                // Auto-plays the live message only when this screen plays nothing. It also skips
                // the message when the audio service is already playing it for this thread.
                if (!TextUtils.isEmpty(messageId) && !audioController.isPlaying()) {
                    if (!isWalkieMessageFromThisThreadAlreadyPlaying(threadId, messageId)) {
                        audioController.startPlayback(messageId,true,false, 0,false);
                    }
                }
            }
        }
        // The Pro check runs off the UI thread. Hiding the banner is posted back to the UI thread.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(()->{
            if(LanvodexApplication.getInstance().isLanvodexPro()){
                LanvodexApplication.getInstance().runOnUiThread(()->{
                    try {
                        hideBanner();
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                        ErrorReporter.report(e);
                    }
                });

            }});
        started = true;
        return started;
    }

    /**
     * True only when the service's current message id and thread id both match and it reports
     * playing. A null id from the service counts as not playing.
     */
    private boolean isWalkieMessageFromThisThreadAlreadyPlaying(String threadId, String messageId){
        AudioPlayerServiceKt.Companion audioService = AudioPlayerServiceKt.Companion;
      String messageIdPlaying = audioService.getMAudioReceiver().getCurrentMessageId();

      String threadIdPlaying = audioService.getMAudioReceiver().getCurrentThreadId();
      boolean isPlaying = audioService.getMAudioReceiver().isPlaying();
      boolean un = (messageIdPlaying!=null && messageIdPlaying.equals(messageId)) && (threadIdPlaying!=null && threadIdPlaying.equals(threadId)) && isPlaying;
      return un;
    }

    private void restoreUIPlaybackState() {
        // A playback bar with nothing playing is hidden.
        if (conversationActionBar.isPlaybackBarVisible() && audioController.getPlayingMessageId() == null) {
            conversationActionBar.hidePlaybackBar();
        }

        /**
         * If proximity sensor was in use before, reflect it
         */
        if (isOverlayViewVisible()) {
            // The overlay is visible while the screen is dimmed for the proximity sensor. Leaving
            // that state restores the earlier speaker setting, unless audio is still playing.
            isViewDimmed = false;
            if(!audioController.isPlaying()) {
                configureSpeaker(speakerStateBeforeProximity);
            }
            overlayView.setVisibility(View.GONE);
            conversationActionBar.showSendButton(false);
            supportInvalidateOptionsMenu();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Forwards "UPDATE_CONVUI" broadcasts to the adapter. Broadcasts that arrive before the
     * adapter exists are dropped.
     */
    private BroadcastReceiver onNewMessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter!=null) {
                adapter.processIntent(intent);
            }
        }
    };


}
