package com.norvibex.lanvodex.ConversationDetailList;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.DismissibleLoadingDialog;
import com.norvibex.lanvodex.UIHelpers.ExitOnDismissAlertDialog;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.LanvodexSignal.ForceFetchProfileLoader;
import com.norvibex.lanvodex.LanvodexSignal.PGCActiveUsersInThread;
import com.norvibex.lanvodex.LanvodexSignal.PGCActiveUsersInThreadViewModel;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatManager;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ConversationDetail extends LanvodexListActivity
implements ActivateDevice, NativeMessageObserver,
ConversationDetailCellUIController.ConversationDetailCellUIBridge,
MessageOperationsUIHelper.MessageOperationUIListener,
LoaderManager.LoaderCallbacks<Conversation>, ConversationActionBarInterface, ConversationController.AddMemberCallback,
ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
CameraManager.CameraManagerReplyToBundleRetrieverInterface {

    private static RVLog logger = new RVLog("ConversationDetail");
    private ConversationDetailListCursorAdapter adapter;
    private String subject;


    private SwipeRefreshLayout swipeRefreshLayout;
    private StickyListHeadersListView listView;
    private String threadId;
    private String userId;
    /**
     * Page count shared by the refresh task, the loader and the broadcast receivers. It starts at
     * one page.
     */
    private AtomicInteger numPages = new AtomicInteger(1);
    private boolean enableInterrupt = false;
    /**
     * Bound to the main looper, so posted work always runs on the UI thread.
     */
    private Handler uiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());


    /**
     * Non-null while a refresh is pending; cleared in onPostExecute.
     */
    private volatile AsyncTask<Integer, Void, Cursor> refresherTask;
    private volatile Conversation conv = null;
    private ProfileFetchDialog profileFetchDialog;
    private ProgressDialog loadConversationDialog = null;
    PGCActiveUsersInThreadViewModel mPgcActiveUsersInThreadViewModel = null;

    private void configureTtsButton() {
    }

    private void logPredictiveBackState(String s) {
    }

    @Override
    public void onActionBarClicked() {
    }

    @Override
    public void onLoaderReset(Loader<Conversation> loader) {
    }

    private static class ConversationLoader extends AsyncTaskLoader<Conversation>
    {

        private final int numPages;
        private String threadId;

        /**
         * Constructor for the Loader
         */
        ConversationLoader(Context context, String threadId, int numPages) {
            super(context);
            this.threadId = threadId;
            this.numPages = numPages;
        }

        @Override
        public Conversation loadInBackground() {

            // Returns null when the thread is unknown. A failed requery is logged and the
            // conversation is still returned.
            Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
            if (conv != null) {
                try {
                    ConversationDetailCursor cdc = conv.requeryConversationMessages(numPages, true);
                    MessageController.getInstance().bindConversationDetailCursor(cdc, threadId);
                } catch (Exception e) {
                    logger.error(UtilsTrace.printStackTrace(e));
                }
            } else {
                logger.error("tid=" + threadId + " not found");
            }
            return conv;
        }
    }

    class ProfileContentObserver extends ContentObserver
    {

        public ProfileContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (adapter != null) {
                // Transcript mode is switched around the refresh so that a reader scrolled up in
                // the history is not pulled down by the change, while a reader already at the
                // bottom stays pinned to the newest message.
                boolean atBottom = isAtBottomOfList();
                if (! atBottom) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                }
                adapter.notifyDataSetChanged();
                if (atBottom) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
            subject = getSubject();
            setTitle( subject );
        }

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
        /**
         * Cancelling the session setup, for example with Back, leaves the conversation instead of
         * staying on a page whose keys were never fetched.
         */
        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            handleExitConversationFromDialog(this);
            super.onCancel(dialog);
        }
    }

    private class RefresherTask extends AsyncTask<Integer, Void, Cursor>
    {
        private void trackPullToRefreshMixPanelEvent(int oldCount, int newCount) {
            // The event is sent only when oldCount is non-negative.
            if (oldCount >= 0) {
                JSONObject event = new JSONObject();
                try {
                    // The data retention limit is checked first, so "yes_data_retention" is
                    // reported even when the row count grew.
                    if (conv.dataRetentionMessageLimitApplied()) {
                        event.put("more_messages", "yes_data_retention");
                    } else if (oldCount < newCount) {
                        event.put("more_messages", "yes");
                    } else {
                        event.put("more_messages", "no");
                    }
                } catch (Exception e) {
                } finally {
                    // This runs in finally, so the event is sent even if a put fails; it may then
                    // lack "more_messages".
                    LanvodexApplication.getInstance().trackMixPanelEvent("/pull_to_refresh", event);
                }
            }
        }

        @Override
        protected void onPostExecute(final Cursor c ) {
            if (c != null && c.getCount() > 0) {
                c.getCount();
                numPages.get();
                // The cursor swap waits 300 ms and runs on the main looper. The row counts taken
                // before and after the swap feed the analytics event. The list then scrolls to the
                // top, where a pull to refresh adds older messages.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        int oldCount = adapter.getCount();
                        adapter.changeCursor(c);
                        int newCount = adapter.getCount();

                        // mixpanel report
                        trackPullToRefreshMixPanelEvent(oldCount, newCount);

                        swipeRefreshLayout.setRefreshing(false);

                        adapter.notifyDataSetChanged();
                        listView.smoothScrollToPositionFromTop(0, 0);

                        scrollToMessage();
                    }
                }, 300);



            } else {
                // A null or empty result leaves the current cursor in place and only stops the
                // refresh spinner, after the same 300 ms delay.
                uiHandler.postDelayed(new Runnable() {@Override public void run() {swipeRefreshLayout.setRefreshing(false);} }, 300);
            }
            if (loadConversationDialog != null) {
                try {
                    loadConversationDialog.dismiss();
                } catch (Exception e) {
                    if (Debug.ConversationDetail.logLevel <= 8) {
                        logger.error("Exception on dismissal: " + UtilsTrace.toStackTrace(e));
                    }
                }
            }
            if (conv.dataRetentionMessageLimitApplied()) {
                conv.clearLeftoversTime();
                applyDataRetentionLimitations();
            }
            // The field is cleared only after a result has been delivered.
            refresherTask = null;
            super.onPostExecute(c);
        }

        @Override
        protected void onCancelled() {

            // Stops any requery the conversation has in flight, then clears the spinner and the
            // loading dialog. A failed dismissal is ignored.
            conv.cancelAnyRequeryFetch();

            swipeRefreshLayout.setRefreshing(false);
            if (loadConversationDialog != null) {
                try {
                    loadConversationDialog.dismiss();
                } catch (Exception e) {}
            }
            super.onCancelled();
        }

        @Override
        protected Cursor doInBackground(Integer... params) {

            // Loads a single page when no page count is passed.
            int numPages = 1;
            if (params.length > 0) {
                numPages = params[0];
            }
            try {
                // If the task is cancelled with interruption, the interrupt only ends this pause
                // early and is swallowed, so the requery still runs.
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
            }
            return conv.requeryConversationMessages(numPages, true, true).cloneCursor();
        }
    }

    private class SafetyNumberNotifTask extends AsyncTask<Void, Void, Boolean>{
        private volatile Exception exception = null;

        public SafetyNumberNotifTask(){
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            super.onPostExecute(changed);

            // A failure in the background check takes precedence. An empty thread id gives the
            // failure dialog without a Retry button.
            if (exception != null){
                createPrivateChatSetupFailedDialog("");
                return;
            }
            getListView();

            // A changed safety number takes precedence over the incomplete group banner.
            if (changed){
                showSafetyNumberChangedBanner();
                return;
            }
            PGCActiveUsersInThread participantCountStats = null;
            if(mPgcActiveUsersInThreadViewModel != null
                    && Utils.isPrivateGroupChat(threadId)) {
                LiveData<PGCActiveUsersInThread> liveData = mPgcActiveUsersInThreadViewModel.getData();
                if(liveData != null) {
                    participantCountStats = liveData.getValue();
                }
            }
            // The incomplete group banner shows only when the view model has data for a private
            // group chat and some participants are not active. Otherwise the footer is hidden.
            if(participantCountStats != null
                    && participantCountStats.getNumOfParticipants()
                    != participantCountStats.getNumOfActiveParticipants()){
                showIncompletePGCBanner(participantCountStats.getNumOfActiveParticipants(),
                        participantCountStats.getNumOfParticipants());
            } else {
                hideFooterView();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            try {
                LanvodexEncryptionCode encrCode = LanvodexEncryptionCode.getInstance();
                return encrCode.hasSafetyNumberChanged(threadId);
            } catch (Exception e) {
                this.exception = e;
            }
            // Reached only after an exception; onPostExecute reports it through the exception
            // field rather than this value.
            return false;
        }
    }

    private final class PrivateBannerClickListener implements View.OnClickListener {

        private boolean isExpanded = false;
        /**
         * These fields are resolved when the listener is built, so it must be created after the
         * banner views exist in the layout.
         */
        private int bannerHeight = getResources().getDimensionPixelSize(
                R.dimen.encr_banner_height);

        private View descriptionView = findViewById(R.id.encryption_banner_desc);
        private View arrowView = findViewById(R.id.encryption_banner_arrow);

        public PrivateBannerClickListener() {
        }

        @Override
        public void onClick(View v) {
            isExpanded = !isExpanded;
            arrowView.setSelected(isExpanded);

            // The animation is started on the clicked banner but resizes the description view.
            Animation a = new DropDownAnim(descriptionView, bannerHeight, isExpanded);
            v.startAnimation(a);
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


    private class SafetyNumbersChangedClickListener implements View.OnClickListener {
        public SafetyNumbersChangedClickListener() {}

        @Override
        public void onClick(View view) {
            //display dialog
            ConversationDetailMenuActivity.displaySecurityNumberWindow(
                    view.getContext(), conv);

            //reset the recipient-list-changed flag in the background
            Runnable resetTask = new Runnable() {
                @Override
                public void run() {
                    ConversationController.getInstance()
                            .resetRecipientListChangedFlagForConversation(conv);
                }
            };
            try {
                LanvodexApplication
                        .getInstance()
                        .runOnGeneralBackgroundExecutorHighPriority(resetTask);
            } catch (RejectedExecutionException e) {
                // If the executor rejects the task, the flag stays set and the rejection is logged
                // and reported.
                logger.error(UtilsTrace.printStackTrace(e));
                ErrorReporter.report(e);
            }
        }
    }

    private class ActivatePrivateChatClickListener implements View.OnClickListener {
        public ActivatePrivateChatClickListener() {
        }

        @Override
        public void onClick(View view) {
            showPrivateChatFeatureActivationDialog();
        }


    }



    private static final class DropDownAnim extends Animation
    {
        private final int targetHeight;
        private final View view;
        private final boolean down;

        public DropDownAnim(View view, int targetHeight, boolean down) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.down = down;
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Height grows from 0 to targetHeight when opening and shrinks back when closing. For
            // example, with targetHeight 120 and interpolatedTime 0.25, the height is 30 when
            // opening and 90 when closing. A finished close leaves the height at 0.
            int newHeight = (int) (down ? targetHeight * interpolatedTime
                    : targetHeight * (1 - interpolatedTime));
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
            view.invalidate();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    private class PrivateChatProfileLoaderCallback implements LoaderManager.LoaderCallbacks<Boolean> {

        private String userId;

        public PrivateChatProfileLoaderCallback() {
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // Requires args carrying "user_id". The id is kept here so onLoadFinished can look up
            // the same profile.
            userId = args.getString("user_id");
            return new ForceFetchProfileLoader(ConversationDetail.this, userId);
        }

        @Override
        public void onLoadFinished(final Loader<Boolean> loader, final Boolean data) {
            // The result is handled on the main handler. The profile fetch dialog is always
            // dismissed, but the page state changes only when the fetch reported true.
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (profileFetchDialog != null) {
                        profileFetchDialog.dismiss();
                        profileFetchDialog = null;
                    }
                    if (data) {
                        try {
                            Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false);
                            // Message sending is enabled only for a profile that can encrypt.
                            // Otherwise the page is disabled with the "no keys" text.
                            if (profile != null && profile.canEncrypt()) {
                                retrieveKeysAndEnableMessageSending(userId);
                            } else {
                                disableConversationPage();
                                setPrivateChatStateViewText(R.string.private_chat_rcvr_no_keys);
                            }
                        } catch (Exception e) {
                            ErrorReporter.report(e);
                        }
                    }
                    // Destroying the loader after handling the result stops the same result from
                    // being delivered again.
                    getSupportLoaderManager().destroyLoader(loader.getId());
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    }

    public static class PrivateChatSetupFailedDialog extends ExitOnDismissAlertDialog {
        public static final String TAG = "PrivateChatSetupFailedDialog";
        private String mThreadId = "";

        public PrivateChatSetupFailedDialog() {
            super(R.string.private_chat_creation_failed);
        }

        /**
         * Every dismissal exits the conversation. A button press dismisses an AlertDialog, so
         * tapping Retry also leaves the screen after the regeneration is started.
         */
        @Override
        public void onDismiss(DialogInterface dialog){
            handleExitConversationFromDialog(this);
            super.onDismiss(dialog);
        }

        //If being used for PGC sender key corruption, a subsequent call to
        //createGroupChatRegenerateSenderKeyForThreadId will be initiated if the user taps "Retry".
        //If used in relation to other PGC issues, pass the empty string
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            // Requires an arguments bundle. A missing or empty "threadId" yields a dialog with
            // only an OK button.
            mThreadId = bundle.getString("threadId");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (StringUtils.isEmpty(mThreadId)){
                return builder
                        .setMessage(R.string.private_chat_creation_failed)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            }

            return builder
                    .setMessage(R.string.private_chat_creation_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(mThreadId);
                        }
                    })
                    .create();
        }
    }

    public class ConversationUiUpdater extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ConversationDetail.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (adapter != null)  {
                            // The requery uses the current page count so the number of loaded
                            // pages is kept. Any exception is handled here instead of reaching the
                            // UI thread.
                            adapter.changeCursor(
                                    conv.requeryConversationMessages(
                                            numPages.get(),
                                            true).cloneCursor());
                        }
                    } catch (Exception e) {
                        Utils.handleException(logger, e);
                    }
                }
            });
        }


    }

    public class ConversationFeatureReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String threadId = intent.getStringExtra("thread_id");
            // The field is dereferenced, so threadId must be set before this receiver gets
            // broadcasts. Feature updates for other threads are ignored.
            if (ConversationDetail.this.threadId.equals(threadId)) {
                if (Debug.ConversationDetail.logLevel <= 2) {
                    logger.info("CDL> ConversationFeatureReceiver Receiving feature update: " + intent.toString());
                }
                if (intent.hasExtra("hasInterrupt")) {

                    enableInterrupt = intent.getBooleanExtra("hasInterrupt", false);

                    SystemAudioManager sam = SystemAudioManager.getInstance();
                    // With interrupt on and no Bluetooth audio, the speaker is set opposite to its
                    // current state. In every other case it is turned off.
                    if(enableInterrupt && !BluetoothController.getInstance().isAudioConnected()) {
                        configureSpeaker(!sam.isSpeakerOn());
                    } else {
                        configureSpeaker(false);
                    }
                }
            }
            // This check runs for every intent, whatever its thread id. Connected Bluetooth audio
            // always turns the speaker off.
            if(intent.getBooleanExtra("bt_Audio_Connected",false)) {
                configureSpeaker(false);
            }
        }
    }

}
