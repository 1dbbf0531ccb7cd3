package com.norvibex.lanvodex.ConversationDetailList;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.DismissibleLoadingDialog;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatResultHolder;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.whispersystems.libsignal.util.guava.Optional;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 *  I represent the Conversation screen, also known as the Conversation Detail List.
 */

public class ConversationDetail extends LanvodexListActivity implements ActivateDevice, NativeMessageObserver,
        ConversationDetailCellUIController.ConversationDetailCellUIBridge,
        MessageOperationsUIHelper.MessageOperationUIListener,
        LoaderManager.LoaderCallbacks<Conversation>,
        ConversationActionBarInterface,
        ConversationController.AddMemberCallback,
        ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
        CameraManager.CameraManagerReplyToBundleRetrieverInterface
{

    private static RVLog logger = new RVLog("ConversationDetail");

    private StickyListHeadersListView listView = null;

    private ConversationDetailListCursorAdapter adapter = null;

    private boolean isRestored;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * conv is read from background jobs as well as the main thread.
     */
    private volatile Conversation conv = null;
    private String scrollToMessageId = null;
    private volatile boolean isInitialized = false;
    private volatile boolean isCursorInitialized = false;
    /**
     * Pull-to-refresh only stops the spinner here, so nothing more is loaded.
     */
    private SwipeRefreshLayout.OnRefreshListener emptyOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            swipeRefreshLayout.setRefreshing(false);
        }
    };
    private SafetyNumberNotifTask mSafetyNumberNotifTask = null;

    private String threadId;
    private ConversationDetailCellUIController uiController;
    /**
     * Starts at one page and is read by the loader and by the background message check.
     */
    private AtomicInteger numPages = new AtomicInteger(1);

    @Override
    public ConversationDetailCellUIController getUiController() {
        return uiController;
    }

    private ConversationDetailAudioController audioController;

    @Override
    public ConversationDetailAudioController getAudioController() {
        return audioController;
    }

    private ConversationActionBar conversationActionBar;

    @Override
    public BasicMessagingDefaultImpl getMessageHelper() { return BasicMessagingDefaultImpl.getInstance(); }

    private View safetyNumberChangedView;
    private View overlayView;
    public void showOverlayView(boolean show){
        if (show){
            overlayView.setVisibility(View.VISIBLE);
            // While the overlay is visible, both the record and the send button are hidden.
            conversationActionBar.setRecButtonVisibility(View.GONE);
            conversationActionBar.setSendButtonVisibility(View.GONE);
        } else {
            overlayView.setVisibility(View.GONE);
            if (!(Utils.isStarredChat(threadId) || (Utils.isBroadcast(threadId) && !conv.isAdministrator(null)))) {// for non-starred, non-broadcast or broadcast conversations where the user is the administrator show controls
                // Only one of the two controls is shown: record when the text box is empty, send
                // otherwise.
                if (TextUtils.isEmpty(conversationActionBar.getTextMsgBox().getText())) {
                    conversationActionBar.setRecButtonVisibility(View.VISIBLE);
                } else {
                    conversationActionBar.setSendButtonVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View getCellViewFromMessageId(String msgId, String threadId) {
        return getCellParentLayout(msgId, threadId);
    }

    @Override
    public String getThreadId() {
        return threadId;
    }

    @Override
    public Conversation getConversation() {
        return conv;
    }

    @Override
    @Nullable
    public ViewGroup getContainer() {
        return swipeRefreshLayout == null ? null : swipeRefreshLayout;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean isConversationDetailVmPath() {
        return vmPathEnabled;
    }

    private ConversationDetailViewModel viewModel;
    private boolean vmPathEnabled;
    @Override
    public ConversationDetailViewModel getConversationDetailViewModel() {
        return viewModel;
    }

    @Override
    public boolean isRestored() {
        return isRestored;
    }

    @Override
    public void scrollContainerToBottom() {
        listView.setSelection(listView.getCount());
    }

    @Override
    public boolean isOverlayViewVisible() {
        return overlayView.getVisibility()== View.VISIBLE;
    }

    public static class ProfileFetchDialog extends DismissibleLoadingDialog {

        static final String TAG = "ProfileFetchDialog";

        public ProfileFetchDialog() {
            super(R.string.fetching_user_info);
        }
    }

    public static class PrivateSessionSetupDialog extends DismissibleLoadingDialog {

        static final String TAG = "FetchingKeysDialog";

        public PrivateSessionSetupDialog() {
            super(R.string.setup_private_session);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the setup dialog also leaves the conversation.
            handleExitConversationFromDialog(this);
            super.onCancel(dialog);
        }
    }

    private PrivateSessionSetupDialog privateSessionSetupDialog;
    private ProfileFetchDialog profileFetchDialog;
    private Runnable reinitActivityRunnable;

    private class SafetyNumbersChangedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The security window opens first; the changed flag is then reset off the main thread.
            ConversationDetailMenuActivity.displaySecurityNumberWindow(v.getContext(), conv);
            final Runnable clearChangedFlaStuff = new Runnable() {
                @Override
                public void run() {
                    ConversationController.getInstance().resetRecipientListChangedFlagForConversation(conv);
                }
            };
            try {
                LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(clearChangedFlaStuff);
            } catch (RejectedExecutionException e) {
                logger.error(UtilsTrace.printStackTrace(e));
                ErrorReporter.report(e);
            }
        }
    }

    private class ActivatePrivateChatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showPrivateChatFeatureActivationDialog();
        }
    }

    private static class ConversationLoader extends AsyncTaskLoader<Conversation> {

        private String threadId;
        private final int numPages;

        /**
         * numPages is fixed when the loader is created, so later page changes need a new loader.
         */
        ConversationLoader(Context context, String threadId, int numPages) {
            super(context);
            this.threadId = threadId;
            this.numPages = numPages;
        }

        @Override
        public Conversation loadInBackground() {
            // The conversation is returned even if the requery or cursor binding fails; those
            // errors are only logged. Null means the thread was not found.
            Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
            if (conv != null) {
                try {
                    ConversationDetailCursor cursor = conv.requeryConversationMessages(numPages, true);
                    MessageController.getInstance().bindConversationDetailCursor(cursor, threadId);
                } catch (Exception e) {
                    logger.error(UtilsTrace.printStackTrace(e));
                }
            } else {
                logger.error("tid=" + threadId+" not found");
            }
            return conv;
        }
    }

    @UiThread
    private void setupSafetyNumberChangedUI() {
        // Safety number checks apply only to private hotlines and private group chats.
        if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            mSafetyNumberNotifTask = new SafetyNumberNotifTask();
            mSafetyNumberNotifTask.execute();
        }
    }

    private void showSafetyNumberChangedBanner() {
        ListView list = getListView();
        // Both banners share one inflated view. It is added as a footer only while the list has
        // none, so later calls just update its text and image in place.
        if (safetyNumberChangedView == null) {
            safetyNumberChangedView = LayoutInflater.from(this).inflate(R.layout.safety_numbers_changed_banner, list, false);
            safetyNumberChangedView.setOnClickListener(new SafetyNumbersChangedClickListener());
        }
        TextView bannerText = (TextView) safetyNumberChangedView.findViewById(R.id.cdl_safety_num_changed_banner_txt);
        if (bannerText != null) {
            bannerText.setText(R.string.safety_number_changed);
        }
        ImageView bannerImage = (ImageView) safetyNumberChangedView.findViewById(R.id.cdl_safety_num_changed_banner_img);
        if (bannerImage != null) {
            bannerImage.setImageResource(R.drawable.shield);
        }
        if (list != null && list.getFooterViewsCount() == 0) {
            list.addFooterView(safetyNumberChangedView);
        }
    }

    private void showIncompletePGCBanner(int nonUpgradedCount, int totalCount) {
        ListView list = getListView();
        if (safetyNumberChangedView == null) {
            safetyNumberChangedView = LayoutInflater.from(this).inflate(R.layout.safety_numbers_changed_banner, list, false);
            safetyNumberChangedView.setOnClickListener(new SafetyNumbersChangedClickListener());
        }
        TextView bannerText = (TextView) safetyNumberChangedView.findViewById(R.id.cdl_safety_num_changed_banner_txt);
        if (bannerText != null) {
            bannerText.setText(getString(R.string.non_upgraded_users_banner_text, nonUpgradedCount, totalCount));
        }
        ImageView bannerImage = (ImageView) safetyNumberChangedView.findViewById(R.id.cdl_safety_num_changed_banner_img);
        if (bannerImage != null) {
            bannerImage.setImageResource(R.drawable.grayimportant);
        }
        if (list != null && list.getFooterViewsCount() == 0) {
            list.addFooterView(safetyNumberChangedView);
        }
    }

    private void hideFooterView() {
        ListView list = getListView();
        // Removing the shared footer hides whichever banner is currently showing.
        if (list != null && safetyNumberChangedView != null) {
            list.removeFooterView(safetyNumberChangedView);
        }
    }

    @UiThread
    private void showNonActiveDeviceUI() {
        disableConversationPage();
        setPrivateChatStateViewText(R.string.private_chat_disabled_msg_1);
        TextView footerView = (TextView) findViewById(R.id.e2e_conv_footer_view);
        if (footerView != null) {
            // Tapping the disabled footer opens the activation dialog.
            footerView.setOnClickListener(new ActivatePrivateChatClickListener());
        }
    }

    private ViewGroup proUpgradeBanner;
    private void applyDataRetentionLimitations() {
        // Business users keep normal paging. Everyone else gets the upgrade banner, and refreshing
        // has no effect.
        if (LanvodexApplication.getInstance().isBusinessUser()) {
            return;
        }
        proUpgradeBanner.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setOnRefreshListener(emptyOnRefreshListener);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // After the keyboard closes, focus moves to the talk text layout.
        conversationActionBar.getTalkTextLayout().requestFocus();
   }

    private void hideBanner() {
        proUpgradeBanner.setVisibility(View.GONE);
        // Restores the normal listener that applyDataRetentionLimitations replaced.
        swipeRefreshLayout.setOnRefreshListener(listOnRefreshListener);
    }

    @Override
    public Loader<Conversation> onCreateLoader(int i, Bundle bundle) {
        return new ConversationLoader(this, threadId, numPages.get());
    }

    @Override
    public void onLoadFinished(Loader<Conversation> loader, Conversation conv) {
        // Results that arrive after the activity started finishing are ignored.
        if (isFinishing()) {
            return;
        }
        try {
            // The loader binds the cursor in the background; scrolling waits until that binding
            // exists.
            if (MessageController.getInstance().isConversationDetailCursorBinded(threadId)) {
                isCursorInitialized = true;
                scrollToMessage();
            }

            if (conv != null) {
                enterConversation(conv);
                updateWithConversation(conv);
                // The delayed scroll runs only if the activity is alive and the list has rows. It
                // jumps to the end only when no target message id was given, so it does not
                // override scrollToMessage.
                Utils.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        if (!isFinishing()) {
                            if (listView != null && adapter != null && adapter.getCount() > 0) {
                                if (scrollToMessageId == null || scrollToMessageId.isEmpty()) {
                                    scrollToEndOfList();
                                }
                            }
                        }
                    }
                }, 500);
            }

        } catch (IOException e) {
            logger.error(e.getMessage());
            ErrorReporter.report(e);
        }

        // The private chat state is applied only for a conversation that is conversing; a null or
        // non-conversing result ends in the error dialog instead.
        if (conv != null && conv.isConversing()) {
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The activity may have finished between posting and running.
                    if (isFinishing()) return;
                    setPrivateChatUIState();
                }
            });

            if (reinitActivityRunnable != null) {
                reinitActivityRunnable.run();
            }
        } else {
            if (Debug.ConversationDetail.logLevel <= 8) {
                logger.error("onLoadFinished(): Is conversation null? " + (conv == null) + ". Conversation isConversing(): " + (conv != null && conv.isConversing()));
            }
            showConversationErrorDialog();
        }

        // Cleared after every load result, so a reinit runnable runs at most once.
        reinitActivityRunnable = null;
    }

    @UiThread
    private void setPrivateChatUIState() {
        boolean isHotline = Utils.isPrivateHotLine(threadId);
        boolean isPGC = Utils.isPrivateGroupChat(threadId);
        if (isHotline || isPGC) {
            // On an inactive device the disabled UI replaces both the hotline and the group setup.
            if (!LanvodexEncryptionCode.getInstance().isActiveDevice()) {
                showNonActiveDeviceUI();
                return;
            }
            if (isHotline) {
                setPrivateHotlineChatUIState();
            } else {
                setPrivateGroupChatUIState();
            }
        }
    }

    @UiThread
    private void setPrivateGroupChatUIState() {
        Optional<PrivateGroupChatResultHolder> privateGroupChatResultHolder = LanvodexEncryptionCode.getInstance().getPrivateGroupCreationStatus(threadId);

        // A missing status is treated like result 2 and brings up the setup dialog. Result 0 opens
        // the failure dialog, and every other result counts as completed.
        if (!privateGroupChatResultHolder.isPresent() || (privateGroupChatResultHolder.isPresent() && privateGroupChatResultHolder.get().getResult() == 2)) {
            showPrivateChatSessionSetupDialog();
        } else if (privateGroupChatResultHolder.isPresent() && privateGroupChatResultHolder.get().getResult() == 0) {
            createPrivateChatSetupFailedDialog(threadId);
        } else {
            keyRequestCompleted();
        }
    }

    @UiThread
    private void setPrivateHotlineChatUIState() {
        // Only the first receiving participant is used. On an empty or null list the method
        // returns and leaves the private chat UI as it is.
        List<String> participants = conv.getReceivingParticipantList();
        if (CollectionUtils.isEmpty(participants)) {
            return;
        }
        String participantUserId = participants.get(0);
        Profile profile = ProfilesController.getInstance().getProfileForUserId(participantUserId, false);
        if (profile == null) {
            forceFetchUserProfile(participantUserId);
        } else if (!profile.canEncrypt()) {
            // Both branches end up either retrying with the stored profile or refetching it;
            // neither leaves the UI waiting without a dialog.
            if (!StringUtils.equals(conv.getCreator(), SessionManager.getInstance().getUserId())) {
                // the user is not the creator of the hotline chat:
                // mark canEncrypt = true, and try again
                profile.setCanEncrypt(true);
                ProfilesController.getInstance();
                ProfilesController.storePublicProfile(profile, null);
                retrieveKeysAndEnableMessageSending(participantUserId);
            } else {
                forceFetchUserProfile(participantUserId);
            }
        } else {
            retrieveKeysAndEnableMessageSending(participantUserId);
        }
    }

    private void forceFetchUserProfile(String recipientId) {
        profileFetchDialog = new ProfileFetchDialog();
        profileFetchDialog.show(getSupportFragmentManager(), ProfileFetchDialog.TAG);
        Bundle args = new Bundle();
        args.putString("user_id", recipientId);
        // Loader id 103 is shared by every fetch. initLoader reuses an existing loader with that
        // id and swaps in the new callbacks, and forceLoad makes it load again.
        getSupportLoaderManager()
                .initLoader(103, args,
                        new PrivateChatProfileLoaderCallback()).forceLoad();
    }

    @UiThread
    private void retrieveKeysAndEnableMessageSending(String otherId) {
        boolean sessionExists = LanvodexEncryptionCode.getInstance().doesSessionExist(otherId);
        boolean isKeyRequestPending = LanvodexEncryptionCode.getInstance().isThreadIdKeyRequestPending(threadId);
        // A pending key request shows the setup dialog even when a session already exists.
        if (!sessionExists || isKeyRequestPending) {
            showPrivateChatSessionSetupDialog();
        } else {
            enableMessageSending();
        }
    }

    @UiThread
    private void showPrivateChatSessionSetupDialog() {
        ActivityUtils.runActionIfActivityAlive(this, new Runnable() {
            @Override
            public void run() {
                // At most one setup dialog is kept; a new one is created only when none exists or
                // the previous one is being removed.
                if (privateSessionSetupDialog == null || privateSessionSetupDialog.isRemoving()) {
                    privateSessionSetupDialog = new PrivateSessionSetupDialog();
                    privateSessionSetupDialog.show(getSupportFragmentManager(), PrivateSessionSetupDialog.TAG);
                }
            }
        });
    }

    private void enableMessageSending() {
        hidePrivateChatStateView();
        if (conversationActionBar != null) {
            conversationActionBar.initializeEncryptionEnabledUI();
        }
    }

    private void keyRequestCompleted() {
        // For hotlines the setup dialog stays open while a key request for this thread is still
        // pending.
        if (Utils.isPrivateHotLine(threadId)) {
            if (LanvodexEncryptionCode.getInstance().isThreadIdKeyRequestPending(threadId)) {
                return;
            }
        }
        ActivityUtils.runActionIfActivityAlive(this, new Runnable() {
            @Override
            public void run() {
                if (privateSessionSetupDialog != null) {
                    privateSessionSetupDialog.dismiss();
                    // Clearing the field lets a later setup request show a fresh dialog.
                    privateSessionSetupDialog = null;
                }
                enableMessageSending();
            }
        });
    }

    public void createPrivateChatSetupFailedDialog(String threadId) {
        PrivateChatSetupFailedDialog dialog = new PrivateChatSetupFailedDialog();
        Bundle args = new Bundle();
        args.putString("threadId", threadId);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), PrivateChatSetupFailedDialog.TAG);
    }

    /**
     * Checks in the background whether the DB holds more messages for this conversation
     * than the adapter's cursor shows, and refreshes the list if so.
     *
     * @param currentCursor the cursor currently shown by the adapter
     */
    private void checkForNewMessagesInBackground(final ConversationDetailCursor currentCursor)
    {
        // With no cursor, or once the activity is finishing, there is nothing to compare.
        if (currentCursor == null || isFinishing())
        {
            return;
        }

        final int cursorCount = currentCursor.getCount();
        // Copy threadId and numPages before leaving the main thread, so the background check uses
        // the values from the moment it was scheduled.
        final String threadIdFinal = threadId;
        final int currentNumPages = numPages.get();
        final long checkStartTime = System.currentTimeMillis();

        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable()
        {
            @Override
            public void run()
            {
                // Any failure here is only logged, and the list keeps its current cursor.
                try
                {
                    String sql = "SELECT COUNT(*) FROM messages WHERE thread_id = ?";
                    Cursor countCursor = RVDB.getInstance().query(sql, threadIdFinal);

                    if (countCursor != null && countCursor.moveToFirst())
                    {
                        int dbCount = countCursor.getInt(0);
                        countCursor.close();

                        // refresh only while the loaded pages can still show more messages
                        int expectedCount = Math.min(dbCount, currentNumPages * 15);
                        // Worked example with 15 rows per page: with numPages 2 the limit is 30.
                        // If the DB holds 40 and the cursor 25, then 25 < 30 and the list
                        // refreshes. If the cursor already holds 30, the loaded pages are full and
                        // no refresh runs, even though 10 older rows exist.
                        if (dbCount > cursorCount && cursorCount < expectedCount)
                        {
                            int missingCount = dbCount - cursorCount;
                            logger.info("CDL> RESUME> Detected " + missingCount + " missing messages. DB=" + dbCount
                                    + ", cursor=" + cursorCount + ". Refreshing.");

                            if (vmPathEnabled) {
                                viewModel.reload();
                            } else if (conv != null) {
                                long startTime = System.currentTimeMillis();
                                final ConversationDetailCursor newCursor = conv.requeryConversationMessages(currentNumPages, true);
                                long requeryDuration = System.currentTimeMillis() - startTime;
                                // These timings are only logged; a slow requery or refresh still
                                // completes.
                                if (requeryDuration > 1000)
                                {
                                    logger.warn("CDL> RESUME> requeryConversationMessages took " + requeryDuration + "ms for " + missingCount + " messages");
                                }
                                // update the UI on the main thread
                                Utils.getMainHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The query ran off the main thread, so the activity may
                                        // have finished or lost its adapter meanwhile; the swap is
                                        // skipped in that case.
                                        if (!isFinishing() && newCursor != null && adapter != null)
                                        {
                                            try
                                            {
                                                adapter.changeCursor(newCursor.cloneCursor());
                                                long totalDuration = System.currentTimeMillis() - checkStartTime;
                                                if (totalDuration > 2000)
                                                {
                                                    logger.warn("CDL> RESUME> Total cursor refresh took " + totalDuration + "ms");
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                logger.error("CDL> RESUME> Error updating adapter: " + UtilsTrace.toStackTrace(e));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                    if (countCursor != null)
                    {
                        countCursor.close();
                    }
                }
                catch (Exception e)
                {
                    logger.error("CDL> RESUME> Error checking for new messages: " + UtilsTrace.toStackTrace(e));
                }
            }
        });
    }
}
