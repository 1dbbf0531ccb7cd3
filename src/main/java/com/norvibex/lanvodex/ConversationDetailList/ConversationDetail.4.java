package com.norvibex.lanvodex.ConversationDetailList;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.norvibex.lanvodex.Analytics.LanvodexMethodProfiler;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.DownloadStatus;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Activity which displays a conversation.
 * */
public class ConversationDetail extends LanvodexListActivity implements ActivateDevice, NativeMessageObserver,
        ConversationDetailCellUIController.ConversationDetailCellUIBridge,
        MessageOperationsUIHelper.MessageOperationUIListener,
        LoaderManager.LoaderCallbacks<Conversation>, ConversationActionBarInterface,
        ConversationController.AddMemberCallback, ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
        CameraManager.CameraManagerReplyToBundleRetrieverInterface {
    private static RVLog logger = new RVLog("ConversationDetail");
    /**
     * This is static, so its value is shared by every instance of this activity.
     */
    public static boolean resumed = false;

    private AnimationDrawable incomingLiveAnimation;

    private boolean vmPathEnabled;

    private ConversationDetailCellUIController.AudioCellUIReceiver acui;

    private ConversationDetailCellUIController uiController;

    private ConversationDetailListCursorAdapter adapter = null;

    private ConversationActionBar conversationActionBar;

    private ConversationDetailAudioController audioController;

    /**
     * The page count is handed to the UI controller when the list is set up.
     */
    private AtomicInteger numPages = new AtomicInteger(1);

    private SwipeRefreshLayout swipeRefreshLayout;

    private StickyListHeadersListView listView;

    /**
     * A value of -1 means no saved position to restore. The top offset goes with it.
     */
    int currentListPosition = -1;
    int currentListTopOffset = 0;

    /**
     * Bound to the main looper, so every posted runnable touches views on the UI thread.
     */
    private Handler uiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());

    private String threadId;
    /**
     * Conversation being displayed
     */
    private volatile Conversation conv = null;

    /**
     * Message id to scroll to
     */
    private String scrollToMessageId = null;

    private boolean returningFromChildActivity = false;
    private boolean hasBeenDisplayedOnce = false;
    private volatile boolean isInitialized = false;
    private volatile boolean started = false;

    private ViewGroup proUpgradeBanner;
    private String subject;

    private final class PrivateBannerClickListener implements View.OnClickListener {

        private boolean isExpanded = false;
        /**
         * These fields are resolved when the listener is constructed, so the encryption banner
         * must already be inflated. initializeUIForPrivateChat creates it only after that.
         */
        private int bannerHeight = getResources().getDimensionPixelSize(R.dimen.encr_banner_height);
        private View descriptionView = ConversationDetail.this.findViewById(R.id.encryption_banner_desc);
        private View arrowView = ConversationDetail.this.findViewById(R.id.encryption_banner_arrow);

        @Override
        public void onClick(View v) {
            // The expanded state is toggled before the animation so the arrow and the drop-down
            // agree.
            isExpanded = !isExpanded;
            arrowView.setSelected(isExpanded);
            v.startAnimation(new DropDownAnim(descriptionView, bannerHeight, isExpanded));
        }
    }

    private final class UpgradeProClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BillingUtils.navigateToPurchaseDataRetention(ConversationDetail.this, "chatScreen");
        }
    }

    private final class CloseBannerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideBanner();
        }
    }

    private BroadcastReceiver onNewMessageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before initialization are ignored.
            if (isInitialized) {
                scrollListToEnd();
            }
        }
    };

    /**
     * Delay in milliseconds used for page results and deferred cell updates.
     */
    int CONVERSATION_DETAIL_LIST_REFRESH_DELAY = 300;

    private void initializeUIComponents() {

        if (Utils.isBroadcast(threadId)) {
            initializeUIForBroadcastChat();
        }

        // The favorites empty view is only set up when the adapter exists and currently has no
        // rows.
        if (Utils.isStarredChat(threadId) && (adapter != null && adapter.getCount() <= 0)) {
            //favorites
            initializeUIForFavoriteChat();
        }

        if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            // encryption info
            initializeUIForPrivateChat();
        }
    }

    private void initializeUIForFavoriteChat() {
        LanvodexApplication.getInstance().trackMixPanelEvent("/favorite_view", null);
        conversationActionBar.setEmojiLayoutVisibility(View.GONE);
        ViewStub stub = (ViewStub) ConversationDetail.this.findViewById(R.id.conv_empty);
        if (stub != null) {
            View emptyView = stub.inflate();
            emptyView.findViewById(R.id.textView_Empty).setVisibility(View.GONE);
            emptyView.findViewById(R.id.progressView_Empty).setVisibility(View.GONE);
            ((ImageView) emptyView.findViewById(R.id.imageView_Empty)).setImageResource(R.drawable.favorite_tooltip);
            getListView().setEmptyView(emptyView);
        }
    }

    private void initializeUIForBroadcastChat() {
        ViewStub stub = (ViewStub) findViewById(R.id.cdl_information_bar_stub);
        TextView broadcastBar;

        // Once a ViewStub is inflated it leaves the hierarchy, so on a repeat call the bar is
        // looked up by its own id.
        if (stub == null) {
            broadcastBar = (TextView) findViewById(R.id.cdl_information_bar);
        } else {
            broadcastBar = (TextView) stub.inflate();
        }

        String infoText;

        // Requires conv to be non-null. The creator sees creator text, and other members see the
        // creator's name, or the unknown user text when no profile is found.
        if (SessionManager.getInstance().getUserId().equals(conv.getCreator())) {
            infoText = getString(R.string.broadcast_creator_info);
        } else {
            String creatorId = conv.getCreator();
            String unknown = getString(R.string.unknown_user);
            Profile creatorProfile = ProfilesController.getInstance().getProfileForUserId(creatorId, true);
            String userName = creatorProfile != null ? creatorProfile.getFirstLast() : unknown;
            infoText = getString(R.string.broadcast_member_info, userName);
        }

        broadcastBar.setText(infoText);

        // Only non-Pro users get the purchase link on the bar.
        if (!LanvodexApplication.getInstance().isLanvodexPro()) {
            broadcastBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingUtils.navigateToPurchaseBroadcast(ConversationDetail.this, "chat");
                }
            });
        }
    }

    private void initializeUIForPrivateChat() {
        ViewGroup encryptionInfoLayout;
        ViewStub stub = (ViewStub) findViewById(R.id.cdl_encryption_banner_stub);
        // Same stub pattern as the broadcast bar, so a second call reuses the already inflated
        // banner.
        if (stub == null) {
            encryptionInfoLayout = (ViewGroup) findViewById(R.id.cdl_encryption_banner);
        } else {
            encryptionInfoLayout = (ViewGroup) stub.inflate();
        }
        encryptionInfoLayout.setOnClickListener(new PrivateBannerClickListener());
    }

    /**
     * Access cached listview
     */
    @Override
    protected ListView getListView() {
        // Valid only after setupControllersAdapterAndListView has assigned listView.
        return listView.getWrappedList();
    }

    private void setupProUpgradeBanner() {
        proUpgradeBanner = (ViewGroup) findViewById(R.id.pro_upgrade_banner);
        proUpgradeBanner.findViewById(R.id.conv_dataret_banner_upgrade_button).
                setOnClickListener(new UpgradeProClickListener());
        proUpgradeBanner.findViewById(R.id.conv_dataret_closeButton).
                setOnClickListener(new CloseBannerClickListener());
    }

    @Override
    protected void setListAdapter(ListAdapter adapter) {
        ListView listView = getListView();
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    private boolean setupControllersAdapterAndListView() {

        uiController.setNumPages(numPages.get());

        ConversationDetailCursor messageCursor = MessageController.getInstance().getConversationDetailCursor();
        // With no cursor the method returns false before any view or adapter is touched.
        if (messageCursor == null) {
            return false;
        }
        adapter = new ConversationDetailListCursorAdapter(this, messageCursor.cloneCursor(), threadId);
        adapter.setUIController(uiController);

        swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh);
        // listView must be assigned before setListAdapter below, which goes through getListView.
        listView = (StickyListHeadersListView) findViewById(R.id.list);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        AnimationSet set = new AnimationSet(true);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(50);
        set.addAnimation(fadeIn);
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        slideIn.setDuration(100);
        set.addAnimation(slideIn);

        swipeRefreshLayout.setOnRefreshListener(listOnRefreshListener);
        adapter.setAudioController(audioController);
        setListAdapter(adapter);
        listView.setAdapter(adapter);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is logged to the error reporter before normal dispatch.
        ErrorReporter.log("ConversationDetail::dispatchKeyEvent: " + event.toString());
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // handleStart runs at most once per start/stop cycle and only after initialization. onStop
        // resets started.
        if (isInitialized && !started) {
            handleStart();
        }

        LocationController.getInstance().startLocationMonitoring();
    }

    /**
     * Unregisters the receivers and observers and stops location monitoring.
     */
    @Override
    public void onStop() {
        super.onStop();
        int logLevel = Debug.ConversationDetail.logLevel;

        LanvodexMethodProfiler.getInstance().clearEventsMap();
        // The ten thread-scoped topics are passed threadId and are only touched when vmPathEnabled
        // is false, the same condition used for cdl_cursor_updated below.
        if (!vmPathEnabled) {
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(onNewMessageBroadcastReceiver);
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(audioReceiver);
            // Each call passes false to the same method that takes the observer and topic,
            // reversing per topic what the start path set up.
            MessageBroker.registerObserverForNativeMessage(this, "download update", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "consume_update", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "duration_update", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "post_result", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "read_or_delivered", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "like", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "transcription_update", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "summarization_update", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "chat_summary_update", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "rev_geo", threadId, false);
        }

        MessageBroker.registerObserverForNativeMessage(this, "recipient_list_mismatch", false);
        MessageBroker.registerObserverForNativeMessage(this, "safety_number_changed", false);
        MessageBroker.registerObserverForNativeMessage(this, "key_registration_complete", false);
        MessageBroker.registerObserverForNativeMessage(this, "private_group_chat_creation_completed", false);
        MessageBroker.registerObserverForNativeMessage(this, "group_sender_key_resend", false);
        MessageBroker.registerObserverForNativeMessage(this, "group_sender_key_resent_success", false);
        MessageBroker.registerObserverForNativeMessage(this, "group_sender_key_resent_fail", false);

        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this, "cdl_cursor_updated", false);
        }
        MessageBroker.registerObserverForNativeMessage(this, "cancel_reply_to_ui", false);
        MessageBroker.registerObserverForNativeMessage(this, "dismiss_reply_to_ui_when_recording", false);
        MessageBroker.registerObserverForNativeMessage(this, "connectivity", false);
        MessageBroker.registerObserverForNativeMessage(this, "syncing status", false);
        MessageBroker.registerObserverForNativeMessage(this, "locked screen", false);
        MessageBroker.registerObserverForNativeMessage(this, "live_incoming_audio", false);
        MessageBroker.registerObserverForNativeMessage(this, "audio_record_fail", false);
        MessageBroker.registerObserverForNativeMessage(this, "message_send_fail", false);
        MessageBroker.registerObserverForNativeMessage(this, "video_download_progress", false);
        MessageBroker.registerObserverForNativeMessage(this, "video_download_complete", false);

        MessageBroker.registerObserverForNativeMessage(this, "e2e_secondary_device", false);
        MessageBroker.registerObserverForNativeMessage(this, "e2e_user_has_upgraded", false);

        MessageBroker.unregisterObserverForKey("conversation_loaded");

        LocationController.getInstance().stopLocationMonitoring();

        if (incomingLiveAnimation != null) {
            incomingLiveAnimation.stop();
        }
        // Cleared so the next onStart runs handleStart again.
        started = false;
    }

    private void restoreListViewPosition() {

        final ListView listView = getListView();
        if (listView != null && currentListPosition != -1) {

            if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                // The saved values are copied into finals because the fields are reset below,
                // before the posted runnable runs.
                final int positionToRestore = currentListPosition;
                final int offsetToRestore = currentListTopOffset;
                // Have to post the action on the list itself.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter may have shrunk by the time this runs. A position past the
                        // end falls back to the last row, so with 40 rows and a saved position of
                        // 55 the list selects row 39.
                        if (listView.getAdapter() != null && positionToRestore < listView.getAdapter().getCount()) {
                            listView.setSelectionFromTop(positionToRestore, offsetToRestore);
                        } else if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                            listView.setSelection(Math.max(0, listView.getAdapter().getCount() - 1));
                        }
                    }
                });
                // Resetting to -1 makes this a one-time restore, and later calls do nothing until
                // a new position is saved.
                currentListPosition = -1;
                currentListTopOffset = 0;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SessionManager.getInstance().applicationIsVisible();
        try {

            if (isInitialized && !resumed) {
                handleResume();
            }

            if (isInitialized && listView != null && adapter != null && adapter.getCount() > 0) {
                // The automatic jump to the newest message happens only on the first display, and
                // never when coming back from a child activity, so the user's scroll position is
                // kept.
                if (!returningFromChildActivity && !hasBeenDisplayedOnce) {
                    // It is delayed 200 ms and re-checks isFinishing, because the activity may be
                    // closing by the time it runs.
                    Utils.getMainHandler().postDelayed(() -> {
                        // skip when the activity is already finishing
                        if (!isFinishing()) {
                            if (scrollToMessageId == null && !isAtBottomOfList()) {
                                scrollToEndOfList();
                            }
                        }
                    }, 200);
                }
                hasBeenDisplayedOnce = true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            ErrorReporter.report(e);
            showConversationErrorDialog();
        } finally {
            // This is cleared in finally so the flag never outlives one resume, even when resume
            // handling throws.
            returningFromChildActivity = false;
        }
    }

    private void applyAudioUiEvent(AudioUiEvent event) {
        // Audio events arriving before initialization are dropped. The jump runs before the intent
        // is forwarded to the receiver.
        if (!isInitialized) {
            return;
        }
        if (event.getJumpToNextIndex() != null) {
            jumpToNext(event.getJumpToNextIndex());
        }
        if (acui != null) {
            acui.onReceive(LanvodexApplication.getContext(), event.getIntent());
        }
    }

    private void applyPageResult(PageResult res) {
        Cursor cursor = res.getCursor();
        // An empty or null page only stops the refresh spinner, after the same delay.
        if (cursor != null && cursor.getCount() > 0) {
            uiHandler.postDelayed(() -> {
                // The adapter may already be gone by the time this runs, and a finishing activity
                // skips the update.
                if (!isFinishing() && ConversationDetail.this.adapter != null) {
                    // The count is read before changeCursor so the analytics event can compare the
                    // row count before and after the page loaded. For example, 20 rows before and
                    // 40 after is reported as "yes".
                    int lastAdapterCount = ConversationDetail.this.adapter.getCount();
                    ConversationDetail.this.adapter.changeCursor(cursor);
                    trackPullToRefreshMixPanelEvent(lastAdapterCount, ConversationDetail.this.adapter.getCount());
                    swipeRefreshLayout.setRefreshing(false);
                    ConversationDetail.this.adapter.notifyDataSetChanged();
                    // scroll list to top after the page is loaded
                    ConversationDetail.this.listView.smoothScrollToPositionFromTop(0, 0);
                    scrollToMessage();
                }
            }, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        } else {
            uiHandler.postDelayed(() -> swipeRefreshLayout.setRefreshing(false), CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
        // Reset leftover display time
        if (conv != null && conv.dataRetentionMessageLimitApplied()) {
            conv.clearLeftoversTime();
            applyDataRetentionLimitations();
        }
    }

    private void trackPullToRefreshMixPanelEvent(int adapterCountBefore, int adapterCountAfter) {
        if (adapterCountBefore >= 0) {
            JSONObject details = new JSONObject();
            try {
                // A data retention limit takes precedence over the row count comparison.
                if (conv.dataRetentionMessageLimitApplied()) {
                    details.put("more_messages", "yes_data_retention");
                } else if (adapterCountBefore < adapterCountAfter) {
                    details.put("more_messages", "yes");
                } else {
                    details.put("more_messages", "no");
                }
            } catch (Exception e) {
            } finally {
                // The event is sent from finally, so it goes out even if building the details
                // failed, possibly with an empty or partial details object.
                LanvodexApplication.getInstance().trackMixPanelEvent("/pull_to_refresh", details);
            }
        }
    }

    private void applyMessageListSnapshot(@Nullable MessageListSnapshot snapshot) {
        // Snapshots are ignored until the adapter and list exist.
        if (snapshot == null || !isInitialized || adapter == null || listView == null) {
            return;
        }
        // Auto-scroll is switched off before the cursor swap so a snapshot does not force the list
        // to the bottom. The explicit scrollListToEnd below runs only when the snapshot carries a
        // last message.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        adapter.changeCursor(snapshot.getCursor());
        LastMessageMeta lastMessage = snapshot.getLastMessage();
        if (lastMessage != null) {
            // If user sends any message to a hotline that is not a contact, then add profile to contact list
            if (SessionManager.getInstance().getUserId().equals(lastMessage.getSender()) &&
                    conv != null && conv.isHotLine() && !conv.getIsContact()) {
                addProfileAsContact(conv.getSingleLineWith());
                // The flag is set right away so later snapshots for this hotline do not add the
                // same profile again.
                conv.setIsContact(true);
            }
            // Check if last message is metadata for actionbar
            if (MessageHeader.CONTENT_TYPES.
                    MODIFY_CHAT_NAME.equalStringType(lastMessage.getContentType())) {
                // A chat name change is detected from the last message's content type, and the
                // title is rebuilt from the conversation.
                this.subject = this.getSubject();
                setTitle(subject);
            }
            if (MessageHeader.CONTENT_TYPES.
                    MODIFY_CONTROLLED_CHAT.equalStringType(lastMessage.getContentType())) {
                supportInvalidateOptionsMenu();
            }
            scrollListToEnd();
        }
    }

    private String getSubject() {
        // Returns an empty title when no conversation is loaded. Notes and favorites use localized
        // names instead of the stored subject.
        if (conv == null) {
            return "";
        }
        if (conv.isNoteToSelf()) {
            return getString(R.string.my_notes);
        } else if (conv.isFavorites()) {
            return getString(R.string.starred);
        }
        return conv.getSubject();
    }

    private void applyCellUpdate(CellUpdate cellUpdate) {
        // Updates before initialization, or without an adapter or controller, are dropped.
        if (!isInitialized || adapter == null || uiController == null) {
            return;
        }
        if (cellUpdate instanceof CellUpdate.Download) {
            applyDownloadUpdate(((CellUpdate.Download) cellUpdate).getStatus());
        } else if (cellUpdate instanceof CellUpdate.PostResult) {
            CellUpdate.PostResult result = (CellUpdate.PostResult) cellUpdate;
            uiController.updatePostResult(result.getMessageId(), result.getUploaded());
        } else if (cellUpdate instanceof CellUpdate.RecallMeta) {
            CellUpdate.RecallMeta result = (CellUpdate.RecallMeta) cellUpdate;
            MessageHeader messageHeader = MessageController.getInstance().
                    messageHeaderForMessageId(result.getMessageId());
            if (messageHeader != null) {
                uiController.refreshMeta(messageHeader);
            }
        } else {
            // Download, post result and recall meta updates apply at once. Every other cell update
            // waits the refresh delay and is validated again when it runs, because state may
            // change in between.
            uiHandler.postDelayed(() -> applyDelayedCellUpdate(cellUpdate),
                    CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
    }

    private void applyDelayedCellUpdate(CellUpdate cellUpdate) {
        // Checked again because the delay gives the activity time to change state.
        if (!isInitialized || adapter == null || uiController == null) {
            return;
        }

        if (cellUpdate instanceof CellUpdate.ReadOrDelivered) {
            uiController.refreshMeta(((CellUpdate.ReadOrDelivered) cellUpdate).getMessageId());
        } else if (cellUpdate instanceof CellUpdate.Like) {
            // Auto-scroll is turned off so that refreshing a like does not jump the list to the
            // bottom.
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            uiController.refreshLikes(((CellUpdate.Like) cellUpdate).getMessageId());
        } else if (cellUpdate instanceof CellUpdate.Consumed) {
            CellUpdate.Consumed consumed = (CellUpdate.Consumed) cellUpdate;
            uiController.updateMessageConsumed(consumed.getMessageId(), consumed.getConsumed());
        } else if (cellUpdate instanceof CellUpdate.Duration) {
            CellUpdate.Duration result = (CellUpdate.Duration)cellUpdate;
            uiController.updateDuration(result.getMessageId(), result.getDurationMs(), result.getDownloadStatus());
        } else if (cellUpdate instanceof CellUpdate.Transcription) {
            CellUpdate.Transcription transcription = (CellUpdate.Transcription) cellUpdate;
            uiController.updateBody(transcription.getMessageId(), transcription.getBody());
        }
    }

    private void applyDownloadUpdate(DownloadStatus status) {
        try {
            String messageId = status.getMessageId();
            int cursorPos = MessageController.getInstance().getCursorPositionForMessageId(messageId);
            // Only rows currently visible are refreshed, and the others pick up the state when
            // they are next bound.
            if (isVisibleInListView(cursorPos)) {
                Cursor cursor = adapter.getCursor();
                int duration = 0;
                if (cursor.moveToPosition(cursorPos)) {
                    // duration stored in the cursor row
                    duration = cursor.getInt(9);
                }
                // The larger of the two durations wins. If the row was not found the cursor value
                // stays 0, so a status duration of 4200 ms gives 4200.
                uiController.updateOnDownload(messageId, status, Math.max(duration, status.getDuration()));
            }
        } catch (Exception e) {
            // Failures here are swallowed and only logged when the log level is 8 or lower.
            if (Debug.ConversationDetail.logLevel <= 8) {
                logger.error("Exception in run : " + UtilsTrace.toStackTrace(e));
            }
        }
    }
}
