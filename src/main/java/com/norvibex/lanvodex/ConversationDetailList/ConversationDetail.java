/*
 * Hosts one conversation's message list in a sticky-header ListView fed by a cloned
 * ConversationDetailCursor, and runs the audio, reply-to and encryption controls around it.
 * onCreate reads the intent and saved state, then loads through a ConversationDetailViewModel or,
 * on the legacy path, a ConversationLoader; a remote config flag read once picks which. Either way
 * the load ends in onLoadFinished, which calls enterConversation and updateWithConversation.
 * updateWithConversation chains handleCreate, handleStart and handleResume once to set
 * isInitialized, and later onStart and onResume calls rerun the last two. Updates then arrive as
 * MessageBroker topics in handleMessage, local broadcasts, or view-model LiveData, and each one
 * swaps the adapter cursor or redraws one cell. Leaving goes through exitConversation, which a
 * flag keeps to a single successful run.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.DismissibleLoadingDialog;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.LanvodexSignal.PGCActiveUsersInThreadViewModel;
import com.norvibex.lanvodex.bulksummarize.BulkSummarizeViewModel;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.norvibex.lanvodex.Analytics.LanvodexMethodProfiler;
import com.norvibex.lanvodex.Analytics.LanvodexMetrics;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.DeeplinkParser;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.contacts.SyncController;
import org.json.JSONException;
import android.content.pm.PackageManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import com.norvibex.lanvodex.ConversationList.NewGroupChatMember;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.LanvodexSignal.PGCActiveUsersInThread;
import com.norvibex.lanvodex.LanvodexSignal.PGCActiveUsersInThreadViewModelFactory;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import android.view.KeyEvent;
import android.view.ViewStub;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import com.norvibex.lanvodex.Network.DownloadStatus;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import android.view.Menu;
import android.view.MenuItem;
import androidx.annotation.StringRes;
import com.google.android.material.snackbar.Snackbar;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.LanvodexSignal.PrivateChatActivationDialog;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.bulksummarize.BulkAiSummaryGate;
import com.norvibex.lanvodex.bulksummarize.BulkChatSummaryEvents;
import android.annotation.SuppressLint;
import android.app.Activity;
import androidx.annotation.VisibleForTesting;
import com.dropbox.chooser.android.DbxChooser;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import com.norvibex.lanvodex.Intents.UrlUtils;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.contacts.ContactsController;
import android.content.ContentValues;
import com.norvibex.lanvodex.MessageControl.RecallOperationState;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import android.view.inputmethod.InputMethodManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatResultHolder;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import org.apache.commons.collections4.CollectionUtils;
import org.whispersystems.libsignal.util.guava.Optional;
import android.app.Dialog;
import android.view.animation.Transformation;
import androidx.lifecycle.LiveData;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.UIHelpers.ExitOnDismissAlertDialog;
import com.norvibex.lanvodex.LanvodexSignal.ForceFetchProfileLoader;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatManager;




/**
 This class displays a specific conversation, and loads additional pages of it as they are asked for.
 **/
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

   /**
    * Loading dialog shown by forceFetchUserProfile while a peer profile is fetched;
    * PrivateChatProfileLoaderCallback dismisses it and nulls the field. TAG is the
    * fragment-manager tag it is shown under.
    */
   public static class ProfileFetchDialog extends DismissibleLoadingDialog {
      final static String TAG = "ProfileFetchDialog";

      public ProfileFetchDialog() {
         super(R.string.fetching_user_info);
      }
   
}

   /**
    * Loading dialog shown while a private session's keys are pending. keyRequestCompleted
    * dismisses it, and showPrivateChatSessionSetupDialog keeps only one live instance. TAG is the
    * fragment tag, whose text differs from the class name.
    */
   public static class PrivateSessionSetupDialog extends DismissibleLoadingDialog {
      final static String TAG = "FetchingKeysDialog";

      public PrivateSessionSetupDialog() {
         super(R.string.setup_private_session);
      }
        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            // Cancelling the wait leaves the conversation. The exit runs before the base class
            // handles the cancel, while the dialog is still attached and getActivity still returns
            // the host.
            handleExitConversationFromDialog(this);
            super.onCancel(dialog);
        }
    
}

   /**
    * Static so that the static nested dialogs can reach their host. It casts the host to
    * ConversationDetail, so these dialogs must only be shown from this activity. A detached dialog
    * (null activity) or a host that is no longer alive makes it do nothing.
    */
   private static void handleExitConversationFromDialog(LanvodexDialogFragment dialog) {
      FragmentActivity activity = dialog.getActivity();
      if (activity != null && ActivityUtils.isActivityAlive(activity)) {
         ((ConversationDetail) activity).exitConversation();
      }
   }

    // Test seam: when set, createViewModel() uses this repository instead of the controller-backed one.
    static ConversationDetailRepository repositoryForTest = null;

   /**
    * Registered by registerObservers only on the legacy path, for the REFRESH_UI broadcast, and
    * unregistered in onDestroy. On the UI thread it requeries as many pages as numPages holds and
    * hands a clone to the adapter. A null adapter, meaning the list is not built yet, skips the
    * refresh, and any exception is passed to Utils.handleException rather than thrown.
    */
   public class ConversationUiUpdater extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         runOnUiThread(new Runnable() {
            @Override public void run() {
               try {
                  if (adapter != null) {
                     // Requerying with numPages keeps the older pages the user pulled in. For
                     // example, after two pulls numPages is 3, so three pages come back and not
                     // only the newest one.
                     ConversationDetailCursor cddc = conv.requeryConversationMessages(numPages.get(), true);
                     Cursor newCursor = cddc.cloneCursor();
                     adapter.changeCursor(newCursor);
                  }
               } catch (Exception e) {
                  Utils.handleException(logger, e);
               }
            }
         });
      }
   
}

    private static com.norvibex.lanvodex.Utils.RVLog logger = new com.norvibex.lanvodex.Utils.RVLog("ConversationDetail");
    private static com.norvibex.lanvodex.Utils.RVLog speakerLogger = new com.norvibex.lanvodex.Utils.RVLog("SpeakerModeDebug");
   public static final String STATE_LOG_TAG = "ENG7973_STATE";
   public final static int RESULT_YES = 1;
   public final static int RESULT_NO  = 0;
   public final static int SHOULD_FINISH = 0;
   /**
    * Same text as the literal that the VOX_DETAIL branch of handleActivityResult looks for when a
    * nested activity forwards its own request code.
    */
   public final static String SUB_REQUEST_CODE_KEY = "sub_request_code";
   /**
    * Request code whose result makes handleActivityResult re-read the record-button position
    * preference and reapply the bar orientation.
    */
   private static final int GENERAL_SETTINGS = 7006;
   /**
    * onCreate passes the literal 102, the same value, to initLoader, so this id names the
    * conversation loader.
    */
   private static final int CONVERSATION_LOADER_ID = 102;

   private ProfileFetchDialog profileFetchDialog;

   public static final String DISPLAY_INITIAL_SCREENS = "display_initial_helper_screens";

   /**
    * These keys hold the same text as STATE_SELECTED_MESSAGE_IDX and STATE_NUMPAGES.
    * readFromBundle therefore reads back exactly what onSaveInstanceState writes.
    */
   private final static String LIST_SELECTION_KEY    = "cdl_detail_view_selected";
   private final static String LIST_PAGES_KEY        = "cdl_detail_view_numpages";

   /**
    * Registered in registerObservers for UPDATE_FEATURE broadcasts and unregistered in onDestroy;
    * it updates enableInterrupt and the speaker route.
    */
   private final ConversationFeatureReceiver conversationFeatureReceiver = new ConversationFeatureReceiver();

   /**
    * Request codes that handleActivityResult switches on. Any code not listed there is logged and
    * reported as unknown.
    */
   public static final int CAMERA_PIC_REQUEST      = 10;
   public static final int GALLERY_PIC_REQUEST     = 11;
   public static final int DBX_CHOOSER_REQUEST     = 30;
   public static final int VIEW_PUBLIC_PROFILE     = 13;
   public static final int EDIT_PROFILE            = 14;
   public static final int VOX_DETAIL              = 15;
   public static final int GIPHY_CHOOSER_REQUEST   = 16;
   public static final int TRANSCRIPTION_REQUEST = 17;
   public static final int SUMMARIZATION_REQUEST = 18;

    /**
     * Static, so every instance of this activity in the process shares it. handleResume sets it,
     * onPause clears it, and onResume checks it to decide whether handleResume must run again.
     */
    public static boolean resumed = false;

   /**
    * Synchronized list; the test accessors copy it while holding its own lock so a reader never
    * sees a half-updated list.
    */
   private static final List<String> PREDICTIVE_BACK_STATE_LOG = Collections.synchronizedList(new ArrayList<>());

   private final ConversationUiUpdater uiUpdater = new ConversationUiUpdater();

   /**
    * Taken from the display_initial_helper_screens extra; when true, onCreate shows the helper
    * overlay with the admin-control toggle and the rename field.
    */
   boolean isGroupInitialRequired = false;
    /**
     * Mirrors SyncController so the progress indicator is switched on only at the first
     * SYNC_TIMELINE_STARTED and off at completion, not on every status note.
     */
    private volatile boolean isSyncing = false;

   private ConversationActionBar conversationActionBar;

   private volatile boolean isTimestampsShowing = true;

   /**
    * The chat subject shown as the title
    */
   private String subject;
   
   /**
    * The current userId
    */
   private String userId;

   protected static final int TEXT_MESSAGE_LIMIT = 2000;
    /**
     * Count of message pages the list holds. It starts at 1, grows on each pull to refresh, is
     * restored from saved state (with -1 when the key is missing), and is passed to every requery
     * and to the loader. It is atomic because background jobs such as
     * checkForNewMessagesInBackground read it.
     */
    private AtomicInteger numPages = new AtomicInteger(1);

   /**
    * The list view and adapter
    */
   private ConversationDetailListCursorAdapter adapter;
   /**
    * Built in registerControllers from the cell controller; audioReceiver hands it out and
    * applyAudioUiEvent forwards view-model audio intents to it.
    */
   private ConversationDetailCellUIController.AudioCellUIReceiver acui;

    /**
     * Sticky-header wrapper around the real ListView; getListView returns the wrapped list that
     * footers and the adapter are attached to.
     */
    private StickyListHeadersListView listView = null;

   private View overlayView;
   
   /**
    * The connectivity
    */
   private View connectivityView;
   private TextView connectivityText;

   /*
    * Passive views related to user safety number changes
    */
   private View safetyNumberChangedView;
   private TextView privateChatStateView;

   private ViewGroup proUpgradeBanner;

    /**
     * Saved first visible row and its pixel offset, captured in onPause; -1 means there is nothing
     * to restore. restoreListViewPosition uses them once and resets them.
     */
    int currentListPosition = -1;
   int currentListTopOffset = 0;

   /**
    * TTS engine
    */
   private TextToSpeech tts = null;
    /**
     * True while the proximity sensor overlay is up; onPrepareOptionsMenu disables the speaker and
     * chat menu items while it holds.
     */
    private boolean isViewDimmed = false;
    // true if the option "Interrupt Mode" is available and the conversation has the appropriate tag; false otherwise
    private boolean enableInterrupt = false;

   /**
    * TextView to handle titles on activity
    */
   private TextView chatTitleView;
    /**
     * Main-looper handler shared with ProfileContentObserver and the cell controller so their
     * callbacks land on the UI thread.
     */
    private Handler uiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());
    /**
     * Volatile because background runnables such as the refresher and the new-message check read
     * it.
     */
    private volatile Conversation conv = null;

   private ProgressDialog loadConversationDialog = null;  // May be null if no conversation exists for the thread id.
    /**
     * Message id from the scroll_message_id extra. While it is set, the delayed scroll-to-end
     * steps are skipped, and scrollToMessage clears it once the row is found.
     */
    private String scrollToMessageId = null;
    /**
     * Speaker state stored when the proximity overlay goes up, so the same route can be put back
     * when the sensor clears.
     */
    private boolean speakerStateBeforeProximity = false;

   /**
    * Written by the background first-view job in readFromBundle and read on the UI thread by
    * enterConversation and exitConversation, which turn in-app notifications off and back on
    * around a first viewing.
    */
   private volatile boolean firstViewOfConversation = false;

   /**
    * Set by enterConversation on a first viewing; it switches sent-message analytics to the
    * /t2f/message_sent event name.
    */
   private boolean invokedFromNux = false;
   private String invokedFrom = "";
   /**
    * True when the fired_from extra equals the deep-link parser's tag; onCreate then only adds the
    * user to the chat and does not load the list.
    */
   private boolean firedFromDeepLinkParser = false;
   
   /**
    * Set in onActivityResult and cleared in the finally block of onResume, so coming back from a
    * child screen does not trigger the first-display scroll to the end.
    */
   private boolean returningFromChildActivity = false;

   /**
    * Limits onResume's delayed scroll to the end to the first time the list is shown with rows in
    * it.
    */
   private boolean hasBeenDisplayedOnce = false;

   private ProgressDialog spinnerConversationDialog = null;

    private ConversationDetailAudioController audioController = null;

   private AnimationDrawable incomingLiveAnimation;

   /**
    * One-shot analytics properties: reportSentAudio returns early while this is null and sets it
    * back to null after reporting.
    */
   private JSONObject mpProperties = null;

   /**
    * Set once, in updateWithConversation, when handleCreate, handleStart and handleResume all
    * succeed. Most event handlers and lifecycle reruns check it first.
    */
   private volatile boolean isInitialized = false;
    /**
     * True once MessageController reports a cursor bound for this thread id; handleCreate will not
     * build the adapter without it.
     */
    private volatile boolean isCursorInitialized = false;

   /**
    * Tells whether handleStart's registrations are active. onStop clears it so the next onStart
    * registers again, but only after initialization.
    */
   private volatile boolean started = false;

   /**
    * ListView handling
    */
   private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Legacy pull-to-refresh task. It clears this field in onPostExecute, and exitConversation and
     * showConnectivityView cancel it.
     */
    private volatile AsyncTask<Integer, Void, Cursor> refresherTask;

   private MessageOperationsUIHelper messageOperationsUIHelper;

   /**
    * Makes exitConversation run its teardown only until one exit succeeds; it is set only when
    * Conversation.exitConversation returns true.
    */
   private boolean conversationExited;

   /**
    * Current thread id
    */
   private String threadId;

   private ConversationDetailCellUIController uiController;

   /**
    * Volatile because onDestroy destroys and nulls it on a background thread.
    */
   protected volatile MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr;

   private ConversationDetailViewModel viewModel;
   /**
    * Read from remote config once in onCreate. It decides, everywhere in the class, whether
    * LiveData or local broadcasts plus MessageBroker topics drive the list.
    */
   private boolean vmPathEnabled;
   /**
    * Holds one activity result that arrived before the conversation was initialized.
    * onLoadFinished runs it when the conversation is conversing and then clears it in every case.
    */
   private Runnable reinitActivityRunnable;
   private BulkSummarizeViewModel bulkSummarizeViewModel;
   /**
    * True when saved state was present; handleCreate then keeps the restored list position instead
    * of jumping to the last row.
    */
   private boolean isRestored;
   /**
    * Set when the user leaves through the Up button, so onPause does not log the BACK_EXIT peek
    * marker a second time.
    */
   private boolean backExitMarkerLogged;
   private LayoutInflater inflater;
   /**
    * Starts disabled. onActionBarExpandedChanged enables it while the action bar is expanded, so
    * Back collapses the bar instead of leaving the screen.
    */
   private OnBackPressedCallback predictiveBackEmojiCallback;

   private BroadcastReceiver onNewMessageBroadcastReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
         // The time is taken on the broadcast thread before the hop to the UI thread, so
         // onNewMessage can log how long the UI update waited.
         final long receiveTime = System.currentTimeMillis();
         runOnUiThread(new Runnable() {
            @Override public void run() {
               onNewMessage(receiveTime);
            }
         });
      }
   };

   /**
    * Legacy-path audio receiver. When playback moves to the next message it scrolls the list to
    * that index on the UI thread.
    */
   private ConversationAudioReceiver audioReceiver = new ConversationAudioReceiver() {
      @Override
      protected void playNextAudioMessage(int nextIndex) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               jumpToNext(nextIndex);
            }
         });
      }

      @Override
      protected ConversationDetailCellUIController.AudioCellUIReceiver getAudioCellUIReceiver() {
         return acui;
      }
   };

   /**
    * On the VM path loadMore returns the new page count. The legacy path bumps numPages and runs a
    * RefresherTask with it on the single-thread executor. For example, with two pages loaded a
    * pull starts RefresherTask(3). In both cases the cell controller receives the new count.
    */
   private final SwipeRefreshLayout.OnRefreshListener listOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
         if (!isFinishing()) {
            // With normal transcript mode the list scrolls to the end only if the last row was
            // already visible, so older rows coming in at the top do not yank the view.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            if (vmPathEnabled) {
               numPages.set(viewModel.loadMore());
            } else {
               refresherTask = new RefresherTask().executeOnExecutor(refresherExecutor, numPages.incrementAndGet());
            }
            uiController.setNumPages(numPages.get());
            if (Debug.ConversationDetail.logLevel <= 2) {
               logger.info(String.format(Locale.US, "User pulled to refresh, fetching %d number of message pages", numPages.get()));
            }
         }
      }
   };
    /**
     * Installed by applyDataRetentionLimitations so a pull only stops the spinner and loads
     * nothing; hideBanner puts listOnRefreshListener back.
     */
    private SwipeRefreshLayout.OnRefreshListener emptyOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            swipeRefreshLayout.setRefreshing(false);
        }
    };

   /**
    * Overload for callers without a broadcast time; it passes the current time, so the logged
    * delay is zero.
    */
   @UiThread
   private void onNewMessage() {
      onNewMessage(System.currentTimeMillis());
   }

   /**
    * Legacy new-message path. It commits pending inserts into the shared cursor, clones it into
    * the adapter, then checks the newest row to add a hotline peer as a contact, refresh the title
    * or the menu, and auto-scroll. It returns early with no cursor bound or when the clone is
    * null. It warns past 500 ms of commit time and 1000 ms end to end.
    */
   @UiThread
   final void onNewMessage(long receiveTime) {
      long uiUpdateStartTime = System.currentTimeMillis();
      int logLevel = Debug.ConversationDetail.logLevel;

      // On new message, we need to be able to autoscroll as well,
      // if the user was at the bottom.
      listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

      ConversationDetailCursor ccn = MessageController.getInstance().getConversationDetailCursor();
      if(null == ccn) {
         if (Debug.ConversationDetail.logLevel <= 2) {
            logger.info("CDL> UPDATEMSG> onNewMessageBroadcastReceiver onReceive() returning bcuz ConversationDetailCursor is NULL");
         }
         return;
      }

      // Commit the most recent messages. We block until this happens.
      long commitStartTime = System.currentTimeMillis();
      // The commit has to come before cloneCursor; otherwise the clone would miss the messages
      // that just arrived.
      ccn.commitPendingInsertMessages();
      long commitDuration = System.currentTimeMillis() - commitStartTime;
      if (commitDuration > 500) {
         logger.warn("CDL> UPDATEMSG> commitPendingInsertMessages took " + commitDuration + "ms - possible bottleneck!");
      }

      logger.info("CDL> UPDATEMSG> Updating CDL with new cursor data. Delay from receive: " + (uiUpdateStartTime - receiveTime) + "ms");
      long cursorCloneStartTime = System.currentTimeMillis();
      Cursor netcursor = ccn.cloneCursor();
      if(null == netcursor) {
         logger.warn("PULL>Empty netcursor, not updating UI");
         return;
      }
      adapter.changeCursor(netcursor);

      long totalProcessingTime = System.currentTimeMillis() - receiveTime;
      if (totalProcessingTime > 1000) {
         logger.warn("CDL> UPDATEMSG> Total message processing took " + totalProcessingTime + "ms (receive\u2192UI update). Possible UI delay!");
      }

      // moveToLast is false on an empty cursor, so an empty list skips every check below,
      // including the scroll.
      if(netcursor.moveToLast()){
         // Column 16 holds the content type, column 4 the sender id
         String contentType  = netcursor.getString(16);
         String senderId   = netcursor.getString(4);
         // Sending a message yourself in a hotline with a non-contact adds the other user as a
         // contact. The flag is then set locally so later sends do not add them again.
         if( SessionManager.getInstance().getUserId().equals(senderId)) {
            if (Debug.ConversationDetail.logLevel <= 2) {
               logger.info("CDL> UPDATEMSG> onNewMessageBroadcastReceiver abort broadcast() bcuz it's our own msg.");
            }
            if (conv.isHotLine() && !conv.getIsContact()) {
               addProfileAsContact(conv.getSingleLineWith());
               //do it once; if they bring this profile back to life, too bad
               conv.setIsContact(true);
            }
         }
         // A rename message changes the subject, so the title is recomputed. A controlled-chat
         // change rebuilds the menu because the share_link item's visibility depends on admin
         // control.
         if( MessageHeader.CONTENT_TYPES.MODIFY_CHAT_NAME.equalStringType(contentType)) {
            subject = getSubject();
            setTitle(subject);
         }

         if( (MessageHeader.CONTENT_TYPES.MODIFY_CONTROLLED_CHAT.equalStringType(contentType))) {
            supportInvalidateOptionsMenu();
         }
         scrollListToEnd();
      }
   }

   /**
    * Scrolls only when the rows do not all fit on screen and the user is within the last two
    * positions. For example, with 50 rows and rows 40 to 48 visible, 49 > 8 and 48 >= 48, so it
    * scrolls to 49. With rows 30 to 38 visible it stays put.
    */
   @UiThread
   private void scrollListToEnd() {
      if (null != listView) {
         int firstVisiblePosition = listView.getFirstVisiblePosition();
         int lastVisiblePosition = listView.getLastVisiblePosition();
         int count = listView.getCount();

         if (count - 1 > lastVisiblePosition - firstVisiblePosition && lastVisiblePosition >= (count-2)) {
            listView.smoothScrollToPosition(count - 1);
         }
      }
   }

   /**
    * Logs the new orientation only; the real work is configureTalkButton, which also stops a
    * hold-to-talk recording still in progress.
    */
   @Override public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
         if (Debug.ConversationDetail.logLevel <= 2) {
            logger.info("CDL> Config changed in  CDL ->  Landscape");
         }
      } else{
         if (Debug.ConversationDetail.logLevel <= 2) {
            logger.info("CDL> Config changed in  CDL ->  Portrait");
         }
      }
      configureTalkButton();
   }

   /**
    * Uses the custom action-bar TextView when onCreate found one, and falls back to the default
    * title otherwise. Private hotlines and private group chats get a lock icon on the left.
    */
   @Override
   public void setTitle(CharSequence title) {
      if (chatTitleView != null) {
         chatTitleView.setText(title);

         if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            chatTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.admincontrol_privatechat_lock_icon_white, 0, 0, 0);
         }
      } else {
         super.setTitle(title);
      }
   }

   /**
    * Redraws the rows when the profile content URI changes. A list pinned to the bottom stays
    * pinned by switching to always-scroll after the redraw. A list scrolled up switches to normal
    * mode so it keeps its place. The title is then recomputed.
    */
   class ProfileContentObserver extends ContentObserver {
      public ProfileContentObserver(Handler handler) {
         super(handler);
      }

        @Override
        public void onChange(boolean selfChange) {
            ConversationDetailListCursorAdapter a = adapter;
            if (a != null) {
                final boolean isAtBottom = isAtBottomOfList();
                if (!isAtBottom) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                }
                a.notifyDataSetChanged();
                if (isAtBottom) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
            subject = getSubject();
            setTitle(subject);
        }
    
}

   /**
    * Same "threadId" key that PrivateChatSetupFailedDialog reads from its arguments.
    */
   private static final String dialogBundleThreadIdKey = "threadId";
   private PrivateSessionSetupDialog privateSessionSetupDialog;

   /**
    * forceFetchUserProfile passes the same value, 103, as a literal to initLoader.
    */
   private final static int CONV_PROFILE_LOADER_ID = 103;
   private final static String ZERO_TIME_STRING = "00:00";

   private static final String EXTRA_REPLY_TO_BUNDLE = "extra_reply_to_bundle";
   private AlertDialog convErrorAlert;
   /**
    * Created only for launches from a notification, registered for conversation_loaded on this
    * thread id, and unregistered and nulled in onDestroy.
    */
   private NativeMessageObserver checkWhenConversationLoaded;

   private static final int CHAT_MENU_STAR = 7000;
   /**
    * Request code for ConversationDetailMenuActivity; its results go to the CHAT_MENU_SETTINGS
    * branch of handleActivityResult.
    */
   private static final int CHAT_MENU_SETTINGS = 6999;

   private static final String TEXT_MSG_BOX_OPEN = "text_msg_box_open";

   private AlertDialog tapToTalkForcedAlert;

   private ProfileContentObserver profileContentObserver;

   /**
    * Static and single-threaded, so pull-to-refresh requeries from every instance run one at a
    * time, in the order they were started.
    */
   private static final ExecutorService refresherExecutor = Executors.newSingleThreadExecutor();


   /**
    * Positive choice in the admin share prompt: it turns admin control off for the thread, then
    * shares the link.
    */
   private DialogInterface.OnClickListener shareDialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         ConversationController.getInstance().setAdminControl(threadId, false);
         shareChatLink();
      }
   };

   /**
    * Also recreated by setupSafetyNumberChangedUI and by each change seen by the private group
    * chat observer; exitConversation cancels it.
    */
   private SafetyNumberNotifTask mSafetyNumberNotifTask = null; // This is initialized in registerControllers.

    PGCActiveUsersInThreadViewModel mPgcActiveUsersInThreadViewModel = null;
    /**
     * Delay in milliseconds used for most single-cell updates and for installing pulled pages, on
     * both the legacy and the VM paths.
     */
    int CONVERSATION_DETAIL_LIST_REFRESH_DELAY = 300;



    /**
     * Besides reading saved state, it attaches the action-bar fragment, parses the intent extras,
     * sets up the notification diagnostics, records first-view analytics, and finds the
     * connectivity and overlay views. It relies on setContentView having already run, since it
     * looks up views and the fragment container.
     */
    private void readFromBundle(Bundle savedInstanceState) {
        inflater = LayoutInflater.from(this);
        conversationActionBar = new ConversationActionBar();
        // commitNow runs the transaction at once, so conversationActionBar is attached before
        // onCreate's later steps call into it.
        getSupportFragmentManager().beginTransaction().replace(R.id.cdl_action_bar_container,conversationActionBar).commitNow();


        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            // A blank thread_id extra leaves threadId unset, so the saved-state value read further
            // down can still fill it.
            if (!TextUtils.isEmpty(extras.getString("thread_id"))){
                threadId = extras.getString("thread_id");
            }
            scrollToMessageId = extras.getString("scroll_message_id");
            invokedFrom = extras.getString("from");
            isGroupInitialRequired= extras.getBoolean("display_initial_helper_screens", false);
            // The empty default keeps the equals call from running on null when the extra is
            // absent.
            String fired_from = extras.getString("fired_from","");
            firedFromDeepLinkParser = fired_from.equals(DeeplinkParser.EXTRA_TAG_FROM_DEEP_LINK_PARSER);

            // Records the delay between the invoking screen's time_when_invoked and now as a
            // histogram keyed by conv_invoked_by. Any failure is only reported, so launch
            // continues.
            try {
                String convInvokedBy = extras.getString("conv_invoked_by");
                if(!TextUtils.isEmpty(convInvokedBy)){
                    LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_HISTOGRAM,
                            "conversation_detail_from|" + convInvokedBy,System.currentTimeMillis() - extras.getLong("time_when_invoked")));
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }


            // For notification launches it sets up a one-time check, run after the conversation
            // loads, of whether the notified message reached the database and the visible cursor;
            // a miss is logged with timing detail.
            if(extras.getBoolean("from_notification",false)){

                // Notification ids can carry a push2_ prefix and a _dur suffix that the stored
                // message id lacks.
                final String messageIdToCheck = getCleansedMessageId(extras.getString("message_id","")) ;
                final String recvdUserId  = extras.getString("lanvodex_id","");
                final String senderId = extras.getString("sender_id","");
                // Captured at launch time: a sync that was running when the user tapped the
                // notification still counts even if it has finished by the time the check runs.
                final boolean appWasSyncing = SyncController.getInstance().isSyncing();

                // MessageBroker calls this when conversation_loaded is posted for this thread,
                // which updateWithConversation does after a successful initialization.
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

                                // messageNotInUi stays true when no cursor is bound or the id has
                                // no row position (-1); messageNotInDb stays true when no header
                                // is found.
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

                                // A JSONException here is dropped; the status event is tracked
                                // below with whatever fields were set.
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
                                LanvodexApplication.getInstance().trackMixPanelEvent("/notification/message_status", msgStatus);

                                // The detailed missing-message log is sent only when the message
                                // is absent from the database, the cursor, or both.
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

                                        // A cursor that exists but was never marked initialized
                                        // reports false here.
                                        msgStatus.putOpt("Cursor_Initialized", cursor != null && isCursorInitialized);

                                        LanvodexMetrics.addLogEvents(msgStatus);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        };

                        // The check runs at once only when no sync was running at launch and the
                        // cursor is ready. Otherwise it runs a single time 3000 ms later, with no
                        // further retry.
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
                // Registered under this thread id, so only this thread's conversation_loaded post
                // triggers the check.
                MessageBroker.registerObserverForNativeMessage(checkWhenConversationLoaded, "conversation_loaded",threadId,true);
            }
        }


        // Restores the list position and page count (each -1 when absent), fills in a missing
        // thread id, and puts back any reply-to selection that was open.
        if (savedInstanceState!=null) {
            this.currentListPosition = savedInstanceState.getInt("cdl_detail_view_selected", -1);
            this.numPages.set(savedInstanceState.getInt("cdl_detail_view_numpages", -1));
            isRestored = true;
            if(threadId==null||threadId.isEmpty()){
                threadId = savedInstanceState.getString("thread_id");
            }

            Bundle replyToBundleFromSavedInstanceState = savedInstanceState.getBundle("extra_reply_to_bundle");
            ReplyUiUtil.handleReplyToMessage(replyToBundleFromSavedInstanceState);
        }

        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
                // Each chat kind owns one bit of the first_time_mixpanel_flags mask, and a first
                // view sets that bit and tracks one event. For example, a stored mask of 5 opening
                // a hotline gives 5 & 0x10 == 0, so 0x15 is written and the hotline first-view
                // event fires.
                int mask = LanvodexApplication.getInstance().getPreferences().readInt("first_time_mixpanel_flags",Integer.MAX_VALUE);
                int currentMask = mask;
                if(Utils.isLanvodexBotConversation(threadId)){
                    if((mask&8)==0){
                        LanvodexApplication.getInstance().getPreferences().writeInt("first_time_mixpanel_flags",currentMask|8);
                        LanvodexApplication.getInstance().trackMixPanelEvent("/teamvoxerchat/view/first",null);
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

        // Animated action-bar icon that updateIncomingMessageStatus starts while live audio
        // arrives for another thread.
        incomingLiveAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_audio_incoming_wave);
        connectivityView = findViewById(R.id.cdl_connectivity_ref);
        connectivityText = connectivityView.findViewById(R.id.connectivity_text);
        // Both views stay hidden until a connectivity or proximity event shows them.
        connectivityView.setVisibility(View.GONE);
        overlayView = findViewById(R.id.cdl_overlay);
        overlayView.setVisibility(View.GONE);
        // Empty placeholder title until the conversation loads and handleCreate sets the real
        // subject.
        setupActionBar("");
    }
    /**
     * Strips the push2_ prefix and every _dur, so "push2_abc_dur" becomes "abc". Ids without the
     * prefix, and null, come back unchanged.
     */
    private String getCleansedMessageId(String messageId){
        String messageIdCleansed = messageId;
        if(messageId!=null&&messageId.startsWith("push2_"))
            messageIdCleansed = messageId.replace("push2_","").replace("_dur","");
        return messageIdCleansed;
    }
    /**
     * Runs from onLoadFinished on every load. It stores the conversation and, if not yet
     * initialized, tries the create, start and resume chain. Failure shows the error dialog, which
     * finishes the activity when dismissed. Success stops the load profiler, records the load
     * time, sends a slow-load log past 1000 ms, and posts conversation_loaded for this thread.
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

        if(!isInitialized) {
            // The && chain short-circuits: if handleCreate fails, handleStart and handleResume do
            // not run, isInitialized stays false, and the next load tries again.
            isInitialized = handleCreate() && handleStart() && handleResume();
        }


        if(!isInitialized) {
           // conversation has loaded but not initialized
            showConversationErrorDialog();
        }
        else{
            LanvodexMethodProfiler.getInstance().stopEventTracking("CONVERSATION_LOADED");
            long executionTime = LanvodexMethodProfiler.getInstance().getCalculatedRunTime("CONVERSATION_LOADED");
            LanvodexMetrics.addMetrics(new LanvodexMetrics.LanvodexMetricObject(LanvodexMetrics.LANVODEX_METRIC_TYPE.TYPE_HISTOGRAM,
                    "intitialConvLoadTime", executionTime));

            if(executionTime > 1000L){
                sendBugReportToSever(executionTime);
            }
            /**
                Broadcast message to notify that conversation is loaded and initialized
            **/
            MessageBroker.postMessage("conversation_loaded", null, threadId,false);
        }
    }

    /**
     * Sends one log event with load time, page count, thread and user. Exceptions are reported and
     * never propagate into initialization.
     */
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
     * Needs three things: not yet initialized, a conversation, and a bound cursor; otherwise it
     * returns false. It registers controllers and builds the adapter, and fails if
     * MessageController has no cursor. When not restoring, it aims the saved position at the last
     * row, then scrolls to the end after 300 ms unless a target message was given.
     */
    private boolean handleCreate() {

        if(!isInitialized &&
                conv!=null && isCursorInitialized) {


            setupActionBar(subject);
            registerControllers();
            enableInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() ? conv.hasInterruptTag() : false;
            if(setupControllersAdapterAndListView()) {
                conversationActionBar.initializeUI();

                // An empty starred chat gets the tooltip empty view instead of a blank list.
                if (Utils.isStarredChat(threadId) && adapter.getCount() <= 0) {
                    //favorites
                    initializeUIForFavoriteChat();
                }

                if (!isRestored) {
                    if (adapter!=null) {
                        this.currentListPosition = adapter.getCount() - 1;
                    }
                }
                supportInvalidateOptionsMenu();

                Utils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
     * Registers this activity as an observer. The legacy path adds the per-thread broadcasts and
     * cell-update topics; both paths add the encryption, reply-to, connectivity and audio topics.
     * Then it sets the title, prepares audio and location, restores playback UI, resumes a live
     * message, and hides the upgrade banner for Pro users. onStop removes what is added here. It
     * returns false, leaving started false, when there is no conversation.
     */
    private boolean handleStart() {

        if (conv==null) {
            started = false;
            return false;
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LanvodexApplication.getContext());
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
        enableInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() ? conv.hasInterruptTag() : false;

        // Starting the audio service with a transfer-control intent points background audio at
        // this thread.
        AudioPlayerServiceKt.Companion.startService(this, AudioUtils.buildTransferAudioControlIntent(threadId));
        restoreUIPlaybackState();

        int count = 0;
        if (adapter!=null) {
            count = adapter.getCount();
        }

        // The scan goes from the last row to the first and keeps overwriting messageId, so the
        // lowest-index live message wins. With live rows at 3 and 7, it sees 7 and then 3, and
        // plays row 3. Playback starts only if nothing is playing here and the service is not
        // already playing that message for this thread.
        synchronized (Utils.syncMapLiveMessages) {
            if (!Utils.syncMapLiveMessages.isEmpty()) {
                String messageId = null;
                for (int i = count - 1; i >= 0; i--) {
                    String id = adapter.getMessageIdFromAdapterPosition(i);
                    if (conv.isLive(id))
                        messageId = id;
                }

                if (!TextUtils.isEmpty(messageId) && !audioController.isPlaying()) {
                    if (!isWalkieMessageFromThisThreadAlreadyPlaying(threadId, messageId)) {
                        audioController.startPlayback(messageId,true,false, 0,false);
                    }
                }
            }
        }
        // The Pro check runs off the UI thread; hiding the banner is posted back to it, and an
        // exception there is logged and reported.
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
     * True only when the service's receiver is playing, and its current message id and thread id
     * both equal the arguments; a null id on either counts as no match.
     */
    private boolean isWalkieMessageFromThisThreadAlreadyPlaying(String threadId, String messageId){
        AudioPlayerServiceKt.Companion audioService = AudioPlayerServiceKt.Companion;
      String messageIdPlaying = audioService.getMAudioReceiver().getCurrentMessageId();

      String threadIdPlaying = audioService.getMAudioReceiver().getCurrentThreadId();
      boolean isPlaying = audioService.getMAudioReceiver().isPlaying();
      boolean un = (messageIdPlaying!=null && messageIdPlaying.equals(messageId)) && (threadIdPlaying!=null && threadIdPlaying.equals(threadId)) && isPlaying;
      return un;
    }

    /**
     * Hides a playback bar left over when the controller is playing nothing. It also clears a dim
     * overlay still up from a proximity event. The pre-dim speaker route is restored only when no
     * audio is playing, and the action bar's Up and title come back.
     */
    private void restoreUIPlaybackState() {
        if (conversationActionBar.isPlaybackBarVisible() && audioController.getPlayingMessageId() == null) {
            conversationActionBar.hidePlaybackBar();
        }

        /**
         * If proximity sensor was in use before, reflect it
         */
        if (isOverlayViewVisible()) {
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
     * Runs with a conversation: it marks content read, refreshes the cursor, syncs the progress
     * indicator, audio and list position, and private chats check the active device and key state.
     * Without a conversation it clears the static resumed flag, reports an error, and returns
     * false.
     */
    @UiThread
    private boolean handleResume() {
        if (conv != null) {
            final int logLevel = Debug.ConversationDetail.logLevel;
            enableInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() &&
                    conv.hasInterruptTag();

            MessageBroker.registerObserverForNativeMessage(this, "proximity sensor blocked", true);

            // Runs in the background and does not delay the rest of resume.
            consumeContent();

            // Refresh the cursor data
            ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
            // With no cursor bound, the list keeps its current data; both paths also start a
            // background count check against the database.
            if (cursor != null) {
                if (vmPathEnabled) {
                    // VM path: the view model refreshes the data.
                    viewModel.refresh();
                    checkForNewMessagesInBackground(cursor);
                } else {
                    // Legacy path: read directly from the main-thread cursor clone.
                    long startCommitTime = System.currentTimeMillis();
                    cursor.commitPendingInsertMessages();
                    long endCommitTime = System.currentTimeMillis() - startCommitTime;
                    if (endCommitTime > 500)
                        logger.warn("CDL> RESUME> commitPendingInsertMessages took " + endCommitTime + "ms");
                    checkForNewMessagesInBackground(cursor);
                    adapter.changeCursor(cursor.cloneCursor());
                }
            }

            if (SyncController.getInstance().isSyncing()) {
                if (!isSyncing) {
                    isSyncing = true;
                    setSupportProgressBarIndeterminateVisibility(true);
                }
            } else {
                isSyncing = false;
                setSupportProgressBarIndeterminateVisibility(false);
            }

            // With false, configureSpeaker does not flip the route; it only checks the audio
            // stream and refreshes the menu's speaker icon.
            configureSpeaker(false);

            restoreListViewPosition();

            configureTtsButton();

            checkForConnectivity();

            configureTalkButton();

            updateActionBarIcon();

            comingToForeground();

            audioController.updateClickTimeIfNecessary();

            // Registered here instead of in handleStart, so onPause removes them and they are only
            // live while the screen is resumed.
            if (!vmPathEnabled) {
                MessageBroker.registerObserverForNativeMessage(this, "hidden", threadId, true);
                MessageBroker.registerObserverForNativeMessage(this, "recall_operation_state_changed", true, false);
            }

            // Private chats on a device that is not the active one get the disabled UI. Active
            // private group chats also observe their active-user counts, and every active private
            // chat rechecks safety numbers.
            boolean isPrivateHotLine = Utils.isPrivateHotLine(threadId);
            boolean isGroupChat = Utils.isPrivateGroupChat(threadId);
            if (isPrivateHotLine || isGroupChat) {
                if (!LanvodexEncryptionCode.getInstance().isActiveDevice()) {
                    showNonActiveDeviceUI();
                } else {
                    if (isGroupChat) {
                        setupPrivateGroupChatObservers();
                    }
                    setupSafetyNumberChangedUI();
                }
            }

            resumed = true;
        } else {
            resumed = false;
            logger.error("Empty conversation");
            ErrorReporter.report(new Exception("Empty conversation"));
        }
        return resumed;
    }

    /**
     * After the layout is set up, the deep-link branch only joins the chat, and addMemberSucceeded
     * finishes the activity. Otherwise loading starts through the view model or the loader, with
     * the UI, controllers, banners and observers set up while it runs. The bulk-summarize view
     * model is created on both branches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decide once per Activity instance — not in each event handler.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();

        final int logLevel = Debug.ConversationDetail.logLevel;

        // Paired with stopEventTracking in updateWithConversation to measure the time from
        // creation until the conversation is ready.
        LanvodexMethodProfiler.getInstance().startEventTracking("CONVERSATION_LOADED");

        setContentView(R.layout.conversation_detail);
        insertSystemBarInsetsLeftRightBottom(findViewById(R.id.cdl_mainRelativeLayout));
        applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
        addPaddingForSystemGestureInsetsBottom(findViewById(R.id.cdl_action_bar_container));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.conversation_detail_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(true);
            // chatTitleView stays null without a support action bar, and setTitle then falls back
            // to the framework title.
            chatTitleView = findViewById(R.id.cdl_action_bar_title);
        }

        userId = SessionManager.getInstance().getUserId();

        // Must follow setContentView because it looks up views and replaces the fragment inside
        // cdl_action_bar_container.
        readFromBundle(savedInstanceState);
        setupPredictiveBackHandling();

        // A deep-link launch skips loading; the join runs in the background and its callbacks end
        // the activity.
        if (firedFromDeepLinkParser) {
            addMyselfToThisChat(threadId, userId);
        } else {
            /*
             * Core start of ConversationDetail begins here.
             */

            /* Step-1 */
            conv = ConversationController.getInstance().getConversationWithThreadId(threadId);

            // If cursor is already binded, we set isCursorInitialized = true so any operation requiring cursor can run
            if (MessageController.getInstance().isConversationDetailCursorBinded(threadId)) {
                // A cursor bound by an earlier visit to the same thread lets handleCreate proceed
                // before the loader reports back.
                isCursorInitialized = true;
            }

            /* Step-2 */
            AudioPlayerServiceKt.Companion.startService(this,
                    AudioUtils.buildTransferAudioControlIntent(threadId));

            /* Step-3 */
            if (vmPathEnabled) {
                // The view model starts loading with the current page count: the restored value,
                // or 1 on a fresh launch.
                viewModel = createViewModel();
                bindViewModel();
                conversationActionBar.maybeBindViewModel();
                viewModel.load(numPages.get());
            } else {
                // forceLoad makes the loader run even when initLoader returns an existing
                // instance, for example after a configuration change.
                LoaderManager.getInstance(this).<Conversation>initLoader(102, null, this).forceLoad();
            }

            /* Step-4 */
            initializeUIComponents();

            /* Step-5 */
            registerControllers();

            messageOperationsUIHelper = new MessageOperationsUIHelper(this, this);

            // Both views are looked up here because applyDataRetentionLimitations and
            // setPrivateChatStateViewText need them before or after the load.
            setupProUpgradeBanner();
            setupPrivateChatStateView();

            /* Step-6 */
            if (conv != null) {
                enableInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() &&
                        conv.hasInterruptTag();
            }

            // The forced tap-to-talk notice is shown once: the informed flag is written in the
            // background and the alert is shown straight away, so a relaunch before the user
            // dismisses it still does not repeat it.
            boolean forcedTapToTalkEnabled = false;
            boolean forcedTapToTalkInformed = false;
            PreferencesCache prefCache = LanvodexApplication.getInstance().getPreferences();
            if (prefCache != null) {
                forcedTapToTalkEnabled = prefCache.readBoolean("tap_to_talk_default_forced", false);
                forcedTapToTalkInformed = prefCache.readBoolean("tap_to_talk_default_forced_informed", false);
            }
            if (forcedTapToTalkEnabled && !forcedTapToTalkInformed) {
                LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                    @Override
                    public void run() {
                        PreferencesCache prefCache = LanvodexApplication.getInstance().getPreferences();
                        if (prefCache != null) {
                            prefCache.writeBoolean("tap_to_talk_default_forced_informed", true);
                        }
                    }
                });
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(R.string.tap_to_talk_forced).setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null);
                tapToTalkForcedAlert = dialogBuilder.create();
                tapToTalkForcedAlert.show();
            }

            // The helper overlay reads conv in setUpListenersForBanners, so it depends on conv
            // having been found in step 1.
            if (isGroupInitialRequired) {
                animateAndSetUpClickListeners();
            }

            /* Step-7: Register Receivers/Observers */
            registerObservers();
        }
        
        // Created on both branches because the bulk-summary menu item uses it regardless of how
        // the activity started.
        bulkSummarizeViewModel = new ViewModelProvider(this).get(BulkSummarizeViewModel.class);
    }

    /**
     * After the shared delay it looks for the target row in the shared cursor. If found, it jumps
     * there, fades the cell from 0.5 to full opacity over 500 ms, and clears the target. If not,
     * it triggers a pull to refresh; the refresh result calls back here, so older pages keep
     * loading until the message appears.
     */
    private void scrollToMessage() {
        if (scrollToMessageId != null && !scrollToMessageId.isEmpty()) {
            final int DELAY_MILLIS = CONVERSATION_DETAIL_LIST_REFRESH_DELAY;
            Utils.getMainHandler().postDelayed(() -> {
                ConversationDetailCursor cdlCursor = MessageController.getInstance().getConversationDetailCursor();
                if (cdlCursor == null) {
                    logger.error("CDL> scrollToMessage> cdlCursor is null, cannot scroll to message");
                    return;
                }
                int indexToScroll = cdlCursor.getCursorPositionForMessageId(scrollToMessageId);
                // A negative position means the target is not in the loaded pages yet.
                if (indexToScroll >= 0) {
                    jumpToNext(indexToScroll);
                    View cellParentLayout = getCellParentLayout(scrollToMessageId, "");
                    if (cellParentLayout != null) {
                        // Highlight the cell
                        Animation animation = new AlphaAnimation(0.5f, 1.0f);
                        animation.setDuration(500); // Duration for the fade-in effect in milliseconds
                        cellParentLayout.startAnimation(animation);
                    }
                    scrollToMessageId = null; // reset the scrollToMessageId
                } else {
                    // Refresh the list view
                    swipeRefreshLayout.post(() -> {
                        // Shows the spinner first, then calls the listener directly, the same way
                        // a manual pull would.
                        swipeRefreshLayout.setRefreshing(true);
                        listOnRefreshListener.onRefresh();
                    });
                }
            }, DELAY_MILLIS);
        }
    }

    /**
     * Needs a non-empty thread id and user id; otherwise the error dialog appears and finishes the
     * activity. Adding the member runs on a background executor and reports back through
     * addMemberSucceeded or addMemberFailed.
     */
    private void addMyselfToThisChat(String tid, String uid) {
        if ((tid != null) && (!tid.isEmpty())
                && (uid != null) && (!uid.isEmpty())) {
            /* Start loading spinner dialog */
            showSpinnerConversationDialog(getResources().getString(R.string.loading_conversation));
            final ConversationDetail currentContext = this;
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                ArrayList<NewGroupChatMember> newMembers = new ArrayList<NewGroupChatMember>();
                newMembers.add(new NewGroupChatMember(uid, false));
                ConversationController.getInstance().addMembersToChat(tid, newMembers, true, currentContext);
            });
        } else {
            /* Show error */
            showConversationErrorDialog();
        }
    }

    /**
     * Dismisses the spinner, logs if the joined chat still cannot be found, and finishes without
     * loading the list.
     */
    @Override
    public void addMemberSucceeded() {
        if (spinnerConversationDialog != null && spinnerConversationDialog.isShowing()) {
            spinnerConversationDialog.dismiss();
        }

        if ((threadId != null) && (StringUtils.isNotBlank(threadId))) {
            Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
            if (conv == null) {
                logger.error("Chat not found. TID=" + threadId);
            }
        }
        finish();
    }

    /**
     * A failed join shows the error dialog, and dismissing it finishes the activity.
     */
    @Override
    public void addMemberFailed() {
        if (spinnerConversationDialog != null && spinnerConversationDialog.isShowing()) {
            spinnerConversationDialog.dismiss();
        }
        /* Show error */
        showConversationErrorDialog();
    }

    private void showSpinnerConversationDialog(String msg) {
        spinnerConversationDialog = new ProgressDialog(this);
        spinnerConversationDialog.setMessage(msg);
        spinnerConversationDialog.setIndeterminate(true);
        spinnerConversationDialog.setCancelable(true);
        spinnerConversationDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10:
            case 1: {
                // Codes 10 and 1 need the first two results granted before the picker or camera
                // starts; code 3 needs only the first one to start the audio player service. A
                // denial shows a long toast.
                if (ArrayUtils.isNotEmpty(grantResults)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    conversationActionBar.startPhotoPickerOrCamera();
                } else {
                    Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(),
                            getString(R.string.storage_perm_required), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 3: {
                if (ArrayUtils.isNotEmpty(grantResults)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AudioPlayerServiceKt.Companion.startService(this,
                            AudioUtils.buildStartAudioPlayerServiceIntent(this));
                } else {
                    Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(),
                            getString(R.string.audio_perm_required), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    protected String getMixpanelFromProp() {
        return "chat_detail";
    }

    /**
     * Only for private group chats. The factory ties the view model to this thread id. Earlier
     * observers are removed first so repeated resumes do not stack them. Each change starts a new
     * safety-number check, which reads the same LiveData to pick the banner.
     */
    private void setupPrivateGroupChatObservers() {
        if (Utils.isPrivateGroupChat(threadId)) {
            ViewModelProvider.Factory pgcActiveUsersInThreadViewModelFactory = new PGCActiveUsersInThreadViewModelFactory(
                    getApplication(), threadId);

            mPgcActiveUsersInThreadViewModel = ViewModelProviders.of(this, pgcActiveUsersInThreadViewModelFactory).
                    get(PGCActiveUsersInThreadViewModel.class);

            mPgcActiveUsersInThreadViewModel.getData().removeObservers(this);
            mPgcActiveUsersInThreadViewModel.getData().observe(this, new Observer<PGCActiveUsersInThread>() {
                @Override
                public void onChanged(@Nullable PGCActiveUsersInThread pgcActiveUsersInThread) {
                    mSafetyNumberNotifTask = new SafetyNumberNotifTask();
                    mSafetyNumberNotifTask.execute();
                }
            });
        }
    }

    private void setupPrivateChatStateView() {
        privateChatStateView = findViewById(R.id.e2e_conv_footer_view);
    }

    /**
     * Called from several places and safe to repeat. It loads conv if missing, and shows the error
     * dialog if there is still no conversation or no thread id. audioController is re-read from
     * conv on every call; the transcription manager and the cell controller are only built the
     * first time.
     */
    @Override
    public void registerControllers() {
        if (conv == null) {
            conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        }
        if (conv == null || threadId == null || threadId.isEmpty()) {
            showConversationErrorDialog();
            return;
        }

        audioController = conv.getAudioController();
        if (messageTranscriptionStatusMgr == null) {
            messageTranscriptionStatusMgr = MessageTranscriptionStatusMgr.Companion.getInstance();
        }
        if (uiController == null) {
            uiController = new ConversationDetailCellUIController(conv, this, threadId, uiHandler, messageTranscriptionStatusMgr);
            // Inner-class instance bound to this uiController, so it forwards audio updates to the
            // cells of this list.
            acui = uiController.new AudioCellUIReceiver();
            uiController.setCellUIBridge(this);
        }
    }

    /**
     * Profile changes redraw the list; feature broadcasts update interrupt and speaker state; the
     * REFRESH_UI receiver is legacy-only. onDestroy unregisters the content observer and both
     * receivers.
     */
    private void registerObservers() {
        profileContentObserver = new ProfileContentObserver(uiHandler);
        getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_PROFILE_URI, false, profileContentObserver);
        LocalBroadcastManager.getInstance(LanvodexApplication.getContext())
                .registerReceiver(conversationFeatureReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_FEATURE"));
        if (!vmPathEnabled) {
            // Only the legacy path listens for UI refresh broadcasts.
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext())
                    .registerReceiver(uiUpdater, new IntentFilter("com.norvibex.lanvodex.intent.action.REFRESH_UI"));
        }
        conversationActionBar.registerImagePickerObserver(this);
    }

    /**
     * ViewModelProvider keeps the instance in this activity's store, so the factory runs only on
     * first creation and the thread id and repository from that first call stay in use after a
     * rotation. A null threadId becomes the empty string.
     */
    private ConversationDetailViewModel createViewModel() {
        ConversationDetailRepository repo = repositoryForTest != null
                ? repositoryForTest
                : new ControllerConversationDetailRepository();
        final String tid = threadId != null ? threadId : "";
        final ConversationDetailRepository repository = repo;
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new ConversationDetailViewModel(tid, repository);
            }
        }).get(ConversationDetailViewModel.class);
    }

    private void bindViewModel() {
        // A load result first updates numPages from the view model's page count, then reuses
        // onLoadFinished with a null loader, which that method does not read.
        VmStateBinder.bind(this, viewModel.getLoaded(), result -> {
            numPages.set(viewModel.pageCount());
            onLoadFinished(null, result.getConversation());
        });
        // Swap the adapter cursor on every message list change (changeCursor closes the previous
        // cursor).
        VmStateBinder.bind(this, viewModel.getMessageList(), this::applyMessageListSnapshot);
        // Update a single cell; delivered only while resumed.
        VmStateBinder.bindResumed(this, viewModel.getCellUpdates(), this::applyCellUpdate);
        // Audio events are delivered whatever the lifecycle state; applyAudioUiEvent drops them
        // until the list is initialized.
        VmStateBinder.bind(this, viewModel.getAudioUiEvents(), this::applyAudioUiEvent);
        // Install the cursor with the older pages loaded after a pull to refresh.
        VmStateBinder.bind(this, viewModel.getPageResults(), this::applyPageResult);
    }


    /**
     * Toggles the encryption banner description open and closed. DropDownAnim animates its height
     * between 0 and encr_banner_height while the arrow's selected state tracks the expanded flag.
     * The fields look up views when the listener is built, so it must be created after the banner
     * stub has been inflated, as initializeUIForPrivateChat does.
     */
    private final class PrivateBannerClickListener implements View.OnClickListener {

        private boolean isExpanded = false;
        private int bannerHeight = getResources().getDimensionPixelSize(R.dimen.encr_banner_height);
        private View descriptionView = ConversationDetail.this.findViewById(R.id.encryption_banner_desc);
        private View arrowView = ConversationDetail.this.findViewById(R.id.encryption_banner_arrow);

        @Override
        public void onClick(View v) {
            isExpanded = !isExpanded;
            arrowView.setSelected(isExpanded);

            // The animation is started on the clicked view, but each frame resizes
            // descriptionView.
            Animation a = new DropDownAnim(descriptionView, bannerHeight, isExpanded);
            v.startAnimation(a);
        }

    

        public PrivateBannerClickListener() {
        }
}

    /**
     * Opens the data-retention purchase screen with chatScreen as the source.
     */
    private final class UpgradeProClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BillingUtils.navigateToPurchaseDataRetention(ConversationDetail.this, "chatScreen");
        }
    }

    /**
     * Hides the upgrade banner and puts the real pull-to-refresh listener back.
     */
    private final class CloseBannerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideBanner();
        }
    }

    /**
     * Chooses the extra chrome from the thread id alone: an information bar for broadcasts, an
     * encryption banner for private hotlines and private group chats.
     */
    private void initializeUIComponents() {

        if (Utils.isBroadcast(threadId)) {
            initializeUIForBroadcastChat();
        }

        if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            // encryption info
            initializeUIForPrivateChat();
        }
    }

    /**
     * Hides the emoji layout and sets a tooltip image as the list's empty view. The stub exists
     * only until its first inflation, so a second call does nothing.
     */
    private void initializeUIForFavoriteChat() {
        LanvodexApplication.getInstance().trackMixPanelEvent("/favorite_view", null);
        conversationActionBar.setEmojiLayoutVisibility(View.GONE);
        ViewStub stub = ConversationDetail.this.findViewById(R.id.conv_empty);
        if (stub != null) {
            View emptyView = stub.inflate();
            emptyView.findViewById(R.id.textView_Empty).setVisibility(View.GONE);
            emptyView.findViewById(R.id.progressView_Empty).setVisibility(View.GONE);
            ((ImageView) emptyView.findViewById(R.id.imageView_Empty)).setImageResource(R.drawable.favorite_tooltip);
            getListView().setEmptyView(emptyView);
        }
    }

    /**
     * The stub is inflated on the first call; later calls find the already inflated bar by id. The
     * creator sees the creator text; others see the creator's name, or the unknown-user string
     * when no profile is cached. Non-Pro users can tap the bar to open the broadcast purchase
     * screen.
     */
    private void initializeUIForBroadcastChat() {
        ViewStub stub = findViewById(R.id.cdl_information_bar_stub);
        TextView broadcastBar;

        if (stub == null) {
            broadcastBar = findViewById(R.id.cdl_information_bar);
        } else {
            broadcastBar = (TextView) stub.inflate();
        }

        String infoText;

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

        if (!LanvodexApplication.getInstance().isLanvodexPro()) {
            broadcastBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingUtils.navigateToPurchaseBroadcast(ConversationDetail.this, "chat");
                }
            });
        }
    }

    /**
     * Same inflate-once pattern as the broadcast bar; the click listener expands and collapses the
     * description.
     */
    private void initializeUIForPrivateChat() {
        ViewGroup encryptionInfoLayout;
        ViewStub stub = findViewById(R.id.cdl_encryption_banner_stub);
        if (stub == null) {
            encryptionInfoLayout = findViewById(R.id.cdl_encryption_banner);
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
        // Footers, the empty view and setListAdapter all go through this inner list, not the
        // sticky wrapper.
        return listView.getWrappedList();
    }

    /**
     * Expects the pro_upgrade_banner layout to contain both buttons; the banner's visibility is
     * controlled by applyDataRetentionLimitations and hideBanner.
     */
    private void setupProUpgradeBanner() {
        proUpgradeBanner = findViewById(R.id.pro_upgrade_banner);
        proUpgradeBanner.findViewById(R.id.conv_dataret_banner_upgrade_button).
                setOnClickListener(new UpgradeProClickListener());
        proUpgradeBanner.findViewById(R.id.conv_dataret_closeButton).
                setOnClickListener(new CloseBannerClickListener());
    }

    /**
     * Sets the adapter on the wrapped list; does nothing while the list cannot be found.
     */
    @Override
    protected void setListAdapter(ListAdapter adapter) {
        ListView listView = getListView();
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * Needs uiController from registerControllers and a cursor bound in MessageController; it
     * returns false without the cursor. The adapter gets a clone, so the shared cursor can go on
     * receiving inserts while the list shows a stable snapshot. The list starts in always-scroll
     * mode so it opens at the newest message.
     */
    private boolean setupControllersAdapterAndListView() {

        uiController.setNumPages(numPages.get());

        ConversationDetailCursor messageCursor = MessageController.getInstance().getConversationDetailCursor();
        if (messageCursor == null) {
            return false;
        }
        adapter = new ConversationDetailListCursorAdapter(this, messageCursor.cloneCursor(), threadId);
        adapter.setUIController(uiController);

        swipeRefreshLayout = this.findViewById(R.id.swipe_refresh);
        listView = findViewById(R.id.list);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        AnimationSet set = new AnimationSet(true);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(50);
        set.addAnimation(fadeIn);
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        slideIn.setDuration(100);
        set.addAnimation(slideIn);

        // From here on a pull goes through listOnRefreshListener until data retention swaps in the
        // empty listener.
        swipeRefreshLayout.setOnRefreshListener(listOnRefreshListener);
        adapter.setAudioController(audioController);
        setListAdapter(adapter);
        listView.setAdapter(adapter);
        return true;
    }

    /**
     * Every key event is written to the error reporter's log before normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ErrorReporter.log("ConversationDetail::dispatchKeyEvent: " + event.toString());
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start isInitialized is still false and handleStart runs later from
        // updateWithConversation; this call covers later starts, after onStop cleared started.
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

        // Clearing the profiler's events here keeps a later CONVERSATION_LOADED measurement from
        // mixing with this session's timings.
        LanvodexMethodProfiler.getInstance().clearEventsMap();
        if (!vmPathEnabled) {
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(onNewMessageBroadcastReceiver);
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(audioReceiver);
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

        // Drops the observers held under the conversation_loaded key, so the notification
        // diagnostic cannot fire after the screen is stopped.
        MessageBroker.unregisterObserverForKey("conversation_loaded");

        LocationController.getInstance().stopLocationMonitoring();

        if (incomingLiveAnimation != null) {
            incomingLiveAnimation.stop();
        }
        // Cleared last, so the next onStart of an initialized activity runs handleStart again.
        started = false;
    }

    /**
     * Puts the saved row and offset back after the next layout pass by posting to the list. If the
     * list has shrunk, for example from 40 rows to 20 with row 30 saved, the last row (19) is
     * selected instead. The saved values are reset right away, so the restore happens only once.
     */
    private void restoreListViewPosition() {

        final ListView listView = getListView();
        if (listView != null && currentListPosition != -1) {

            if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                final int positionToRestore = currentListPosition;
                final int offsetToRestore = currentListTopOffset;
                // Have to post the action on the list itself.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked inside the posted runnable because the adapter may change
                        // between posting and running.
                        if (listView.getAdapter() != null && positionToRestore < listView.getAdapter().getCount()) {
                            listView.setSelectionFromTop(positionToRestore, offsetToRestore);
                        } else if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                            listView.setSelection(Math.max(0, listView.getAdapter().getCount() - 1));
                        }
                    }
                });
                currentListPosition = -1;
                currentListTopOffset = 0;
            }
        }
    }

    /**
     * Marks the app visible, reruns handleResume for an initialized activity that is not yet
     * marked resumed, and on the first display with rows scrolls to the end after 200 ms. Any
     * exception shows the error dialog, which ends the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        SessionManager.getInstance().applicationIsVisible();
        try {

            if (isInitialized && !resumed) {
                handleResume();
            }

            if (isInitialized && listView != null && adapter != null && adapter.getCount() > 0) {
                // Skipped after returning from a child screen, when a target message is pending,
                // or when the list is already at the bottom.
                if (!returningFromChildActivity && !hasBeenDisplayedOnce) {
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
            // Cleared in finally so the flag applies to exactly one resume, even when the body
            // throws.
            returningFromChildActivity = false;
        }
    }

    /**
     * VM-path version of audioReceiver: it moves the list to the next message's index when one is
     * given, then passes the raw intent to the audio cell receiver.
     */
    private void applyAudioUiEvent(AudioUiEvent event) {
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

    /**
     * VM-path version of RefresherTask.onPostExecute. A non-empty page installs its cursor after
     * the shared delay, tracks whether rows were added, stops the spinner, scrolls to the top and
     * retries the message target. An empty page only stops the spinner. Data retention is applied
     * in either case.
     */
    private void applyPageResult(PageResult res) {
        Cursor cursor = res.getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            uiHandler.postDelayed(() -> {
                if (!isFinishing() && ConversationDetail.this.adapter != null) {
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

    /**
     * Records whether the pull found more rows. Data retention takes priority, then a growth in
     * count, else "no"; for example 30 rows becoming 45 gives "yes". A negative before-count skips
     * the event, and a JSON error still sends whatever was filled in.
     */
    private void trackPullToRefreshMixPanelEvent(int adapterCountBefore, int adapterCountAfter) {
        if (adapterCountBefore >= 0) {
            JSONObject details = new JSONObject();
            try {
                if (conv.dataRetentionMessageLimitApplied()) {
                    details.put("more_messages", "yes_data_retention");
                } else if (adapterCountBefore < adapterCountAfter) {
                    details.put("more_messages", "yes");
                } else {
                    details.put("more_messages", "no");
                }
            } catch (Exception e) {
            } finally {
                LanvodexApplication.getInstance().trackMixPanelEvent("/pull_to_refresh", details);
            }
        }
    }

    /**
     * VM-path version of onNewMessage. It ignores snapshots until the list exists, swaps the
     * cursor in normal transcript mode, then applies the same last-message rules: hotline contact
     * add, title refresh, menu rebuild, and a conditional scroll to the end.
     */
    private void applyMessageListSnapshot(@Nullable MessageListSnapshot snapshot) {
        if (snapshot == null || !isInitialized || adapter == null || listView == null) {
            return;
        }
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        adapter.changeCursor(snapshot.getCursor());
        LastMessageMeta lastMessage = snapshot.getLastMessage();
        if (lastMessage != null) {
            // If user sends any message to a hotline that is not a contact, then add profile to contact list
            if (SessionManager.getInstance().getUserId().equals(lastMessage.getSender()) &&
                    conv != null && conv.isHotLine() && !conv.getIsContact()) {
                addProfileAsContact(conv.getSingleLineWith());
                conv.setIsContact(true);
            }
            // Check if last message is metadata for actionbar
            if (MessageHeader.CONTENT_TYPES.
                    MODIFY_CHAT_NAME.equalStringType(lastMessage.getContentType())) {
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

    /**
     * An empty string with no conversation; notes-to-self and favorites use fixed resource strings
     * instead of the stored subject.
     */
    private String getSubject() {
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

    /**
     * Download, post-result and recall updates are applied at once; every other update is deferred
     * by the shared delay, matching the legacy handleMessage timings. Nothing happens before
     * initialization.
     */
    private void applyCellUpdate(CellUpdate cellUpdate) {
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
            // The deferred update re-checks state when it runs, because the activity may have torn
            // down during the delay.
            uiHandler.postDelayed(() -> applyDelayedCellUpdate(cellUpdate),
                    CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
    }

    /**
     * Redraws one cell for read or delivered state, likes, consumption, duration or transcription.
     * Like updates switch to normal transcript mode so a taller cell does not pull the list to the
     * bottom. Update kinds not listed are ignored.
     */
    private void applyDelayedCellUpdate(CellUpdate cellUpdate) {
        if (!isInitialized || adapter == null || uiController == null) {
            return;
        }

        if (cellUpdate instanceof CellUpdate.ReadOrDelivered) {
            uiController.refreshMeta(((CellUpdate.ReadOrDelivered) cellUpdate).getMessageId());
        } else if (cellUpdate instanceof CellUpdate.Like) {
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

    /**
     * Only rows currently on screen are redrawn. The duration passed on is the larger of cursor
     * column 9 and the status value; for example 0 and 4200 give 4200. Exceptions are logged at
     * log level 8 or lower and otherwise dropped.
     */
    private void applyDownloadUpdate(DownloadStatus status) {
        try {
            String messageId = status.getMessageId();
            int cursorPos = MessageController.getInstance().getCursorPositionForMessageId(messageId);
            if (isVisibleInListView(cursorPos)) {
                Cursor cursor = adapter.getCursor();
                int duration = 0;
                if (cursor.moveToPosition(cursorPos)) {
                    // duration stored in the cursor row
                    duration = cursor.getInt(9);
                }
                uiController.updateOnDownload(messageId, status, Math.max(duration, status.getDuration()));
            }
        } catch (Exception e) {
            if (Debug.ConversationDetail.logLevel <= 8) {
                logger.error("Exception in run : " + UtilsTrace.toStackTrace(e));
            }
        }
    }


    /**
     * Same key text as LIST_SELECTION_KEY and the other keys above, so both sets of constants
     * address the same saved-state entries.
     */
    private static final String STATE_SELECTED_MESSAGE_IDX = "cdl_detail_view_selected";
    private static final String STATE_NUMPAGES = "cdl_detail_view_numpages";
    private static final String STATE_TEXT_MSG_BOX_OPEN="text_msg_box_open";
    private static final String STATE_THREAD_ID="thread_id";
    private static final String EXTRA_REPLIED_TO_BUNDLE = "extra_reply_to_bundle";

	private void showPrivateChatFeatureActivationDialog() {
		PrivateChatActivationDialog dialog = new PrivateChatActivationDialog();
		dialog.setActivateDeviceImpl(this);
		dialog.show(getSupportFragmentManager(), "e2e_dialog_tag");
		// Made non-cancelable after show; the dialog reports activation back through
		// activatePrivateChatIcon.
		dialog.setCancelable(false);
	}


	/**
	 * Called after device activation; it re-evaluates which private chat UI applies.
	 */
	@Override
	public void activatePrivateChatIcon() {
		setPrivateChatUIState();
	}

	/**
	 * Does nothing until the list and the footer view exist. It clears any click listener, so
	 * showNonActiveDeviceUI has to attach its listener after calling this.
	 */
	private void setPrivateChatStateViewText(@StringRes int messageRes) {
		if(listView==null || privateChatStateView==null)
			return;
		privateChatStateView.setText(messageRes, TextView.BufferType.SPANNABLE);
		privateChatStateView.setVisibility(View.VISIBLE);
		privateChatStateView.setOnClickListener(null);
	}

	private void hidePrivateChatStateView() {
		if(privateChatStateView==null)
			return;
		privateChatStateView.setVisibility(View.GONE);
	}

    @UiThread
    private void disableConversationPage() {
		if (conversationActionBar != null) {
			conversationActionBar.initializeEncryptionDisabledUI();
		}
    }

	/**
	 * Removes the resume-only observers, saves the scroll position, stops the playing cell's
	 * progress bar and moves audio to the background. A real finish, not a configuration change,
	 * exits the conversation. The static resumed flag is cleared last.
	 */
	@Override
	public void onPause() {
		super.onPause();

		MessageBroker.registerObserverForNativeMessage(ConversationDetail.this, "proximity sensor blocked", false);
        if(!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(this, "hidden", threadId, false);
            MessageBroker.registerObserverForNativeMessage(this, "recall_operation_state_changed", false, false);
        }
        int logLevel = Debug.ConversationDetail.logLevel;
		if (listView != null) {
			currentListPosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			// The offset is the first child's top edge minus the list's top padding; for example a
			// top of 12 with padding 8 saves 4. No child saves 0.
			currentListTopOffset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

		}

		if (isInitialized) {
			String messageId = audioController.getPlayingMessageId();
			if (!TextUtils.isEmpty(messageId)) {
				uiController.stopPlaybackProgressBar(messageId);
			}
			goingToBackground();
		}

		// Rotation also passes through onPause with isFinishing false, so only a real finish exits
		// the conversation.
		if (isFinishing() && !isChangingConfigurations()) {
			if (!backExitMarkerLogged) {
				logPredictiveBackState("BACK_EXIT:peek");
			}
			exitConversation();
		}

		resumed = false;
	}

	/**
	 * Saves the first visible row, the page count, whether the text box is showing, the thread id
	 * and any open reply-to bundle, for readFromBundle and onRestoreInstanceState to read back.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		int logLevel=Debug.ConversationDetail.logLevel;
		if(listView!=null) {
			outState.putInt(STATE_SELECTED_MESSAGE_IDX, listView.getFirstVisiblePosition());
		}
		outState.putInt(STATE_NUMPAGES,numPages.get());
		outState.putBoolean(STATE_TEXT_MSG_BOX_OPEN,conversationActionBar.getTextMsgBox().isShown());
		outState.putString(STATE_THREAD_ID,threadId);
        if(ReplyUiUtil.getReplyToMessage()!=null) {
            outState.putBundle(EXTRA_REPLIED_TO_BUNDLE, ReplyUiUtil.getReplyToMessage());
        }
	}

	/**
	 * Restores the same values readFromBundle already took, plus the text box visibility.
	 * INVALID_POSITION is -1, matching the -1 defaults used elsewhere.
	 */
	@Override
	public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			currentListPosition = savedInstanceState
                    .getInt(STATE_SELECTED_MESSAGE_IDX, ListView.INVALID_POSITION);
			numPages.set(savedInstanceState
                    .getInt(STATE_NUMPAGES, ListView.INVALID_POSITION));
			isRestored=true;
			if(threadId==null || threadId.isEmpty()) {
				this.threadId = savedInstanceState.getString(STATE_THREAD_ID);
			}
			if(savedInstanceState.getBoolean(STATE_TEXT_MSG_BOX_OPEN,false)) {
				conversationActionBar.getTextMsgBox().setVisibility(View.VISIBLE);
			}
			else{
				conversationActionBar.getTextMsgBox().setVisibility(View.GONE);
			}
            ReplyUiUtil.handleReplyToMessage(savedInstanceState.getBundle(EXTRA_REPLIED_TO_BUNDLE));
		}
	}

	/**
	 * On regaining focus while audio is arriving, it restarts the action bar's incoming animation.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus && ConversationDetailAudioController.isAudioIncoming()) {
			if(Debug.ConversationDetail.logLevel<=2)
				logger.info("CDL> Window focus changed");
			updateIncomingMessageStatus(ConversationDetailAudioController.isAudioIncoming());
		}
	}

	/**
	 * Unregisters the feature and refresh receivers, the notification diagnostic and the profile
	 * observer. It also releases the adapter's controllers and transcription manager, dismisses
	 * the tap-to-talk alert and shuts down text-to-speech.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        int logLevel=Debug.ConversationDetail.logLevel;

		LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(conversationFeatureReceiver);
        if(!vmPathEnabled) {
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).unregisterReceiver(uiUpdater);
        }
		// Unregistered under the same thread id it was registered with, then nulled.
		MessageBroker.registerObserverForNativeMessage(checkWhenConversationLoaded,
                "conversation_loaded", threadId, false);
       	checkWhenConversationLoaded=null;

		if (profileContentObserver != null) {
			getContentResolver().unregisterContentObserver(profileContentObserver);
		}

		if(adapter!=null) {
			adapter.notifyDataSetInvalidated();
            adapter.setAudioController(null);
			// Release the transcription status manager on a background thread.
			LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
				messageTranscriptionStatusMgr.destroy();
				messageTranscriptionStatusMgr = null;
			});
            adapter.setUIController(null);
		}
		if (tapToTalkForcedAlert != null) {
			try {
				tapToTalkForcedAlert.dismiss();
			} catch (Exception ignore) {
			}
		}

		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		reinitActivityRunnable =null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        final int drawableResId = R.drawable.setting_icon_orange;
		getMenuInflater().inflate(R.menu.conversation_detail_menu, menu);
        MenuItem item = menu.findItem(R.id.chat_menu);
        // The icon comes from the theme's overflow button style, with the orange settings icon as
        // the fallback when the attribute does not resolve.
        item.setIcon(ActivityUtils.resolveStyleAttribute(this,
                R.attr.actionOverflowButtonStyle, android.R.attr.src, drawableResId));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Picks the speaker icon for modes 0 to 3 from the theme; any other mode leaves the icon as it
	 * was. share_link shows in non-private group chats when the user is an admin or admin control
	 * is off. Dimmed mode disables both items, and the bulk summary item follows
	 * BulkAiSummaryGate.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SystemAudioManager systemAudioManager = SystemAudioManager.getInstance();
		int speakerMode = systemAudioManager.getConversationSpeakerOption();
		switch (speakerMode) {
			case 0:
				lanvodexTheme.resolveAttribute(R.attr.chatdetailSpeakerAutoDetect, lanvodexAttrValue, true);
				menu.findItem(R.id.speaker_mode).setIcon(lanvodexAttrValue.resourceId);
				break;
			case 1:
				lanvodexTheme.resolveAttribute(R.attr.chatdetailSpeakerIconNormal, lanvodexAttrValue, true);
				menu.findItem(R.id.speaker_mode).setIcon(lanvodexAttrValue.resourceId);
				break;
			case 2:
				lanvodexTheme.resolveAttribute(R.attr.chatdetailSpeakerIconLoud, lanvodexAttrValue, true);
				menu.findItem(R.id.speaker_mode).setIcon(lanvodexAttrValue.resourceId);
				break;
			case 3:
				lanvodexTheme.resolveAttribute(R.attr.chatdetailSpeakerIconHeadphones, lanvodexAttrValue, true);
				menu.findItem(R.id.speaker_mode).setIcon(lanvodexAttrValue.resourceId);
				break;
		}


        if (conv != null && !conv.isSingleLine() && !conv.isPrivate()) {
        	boolean isAdmin = conv.isAdministrator(userId);
        	boolean isControlAdminOnly = conv.isAdminControl();
        	// Example: an admin always sees the share item, and a non-admin sees it only while
        	// admin control is off.
        	final boolean b = isAdmin || !isControlAdminOnly;
        	menu.findItem(R.id.share_link).setVisible(b);
		}
		if (isViewDimmed) {
			menu.findItem(R.id.speaker_mode).setEnabled(false);
			menu.findItem(R.id.chat_menu).setEnabled(false);
		} else {
			menu.findItem(R.id.speaker_mode).setEnabled(true);
			menu.findItem(R.id.chat_menu).setEnabled(true);
		}
		// Local copy taken from getThreadId; it holds the same value as the field it shadows.
		final String threadId = getThreadId();
		final boolean isPrivate = Utils.isPrivateChat(threadId);
		final boolean aiHiddenForBusiness = LanvodexApplication.getInstance().getFeatureManager().isAiHiddenForBusiness();
		menu.findItem(R.id.bulk_ai_summary).setVisible(BulkAiSummaryGate.shouldShowMenu(isPrivate, aiHiddenForBusiness));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Up logs the exit marker, sets backExitMarkerLogged so onPause does not log it again,
			// tears down, then finishes.
			case android.R.id.home:
				logPredictiveBackState("BACK_EXIT:up");
				backExitMarkerLogged=true;
				exitConversation();
				finish();
				return true;
			case R.id.share_link:
				shareLinkClick();
				return true;
			case R.id.speaker_mode:

				int logLevel=Debug.ConversationDetail.logLevel;
				// The speaker mode choice is only offered without headphones plugged in.
				if(!SystemAudioManager.getInstance().hasHeadphonesPlugged()) {
					new SpeakerModeDialogFragment().show(getSupportFragmentManager(), "speaker_mode_dialog");
				}
				return true;
			// The chat settings screen reports back through the CHAT_MENU_SETTINGS branch of
			// handleActivityResult.
			case R.id.chat_menu: {
				Intent in = new Intent(ConversationDetail.this, ConversationDetailMenuActivity.class);
				in.putExtra("thread_id", threadId);
				startActivityForResult(in, CHAT_MENU_SETTINGS);
				break;
			}
			case R.id.bulk_ai_summary:
				BulkChatSummaryEvents.trackButtonClickEvent(getThreadId());
				final boolean paid = LanvodexApplication.getInstance().getFeatureManager().isAiAccessAvailable();
				// Without paid AI access the purchase screen opens. With access, the dialog needs
				// the network; offline it only shows a snackbar.
				if (!BulkAiSummaryGate.shouldOpenSummarizeDialog(paid)) {
					startActivity(new Intent(ConversationDetail.this, PurchaseProAiActivity.class));
				} else if (hasNetwork()) {
					bulkSummarizeViewModel.showBulkSummarizeDialog(ConversationDetail.this, getThreadId(),
								messageRes -> Snackbar.make(findViewById(R.id.cdl_action_bar_container), messageRes, Snackbar.LENGTH_SHORT).show())
							.show();
				} else {
					Snackbar.make(findViewById(R.id.cdl_action_bar_container), R.string.no_connectivity_try_again, Snackbar.LENGTH_SHORT)
							.show();
				}
				break;
		}
		// The chat_menu and bulk summary cases break out to here, so the superclass also sees
		// those items.
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Releases the cell controller's record of which row opened the context menu.
	 */
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		if(uiController!=null) {
			uiController.clearContextMenuTracking();
		}
	}

	/**
	 * Every context item goes to the message helper with the current conversation; the event is
	 * always reported as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	messageOperationsUIHelper.startMessageOperation(conv, item.getItemId());
		return true;
	}


	@Override
	public void onInteractionCompleted(final Bundle result) {
    	// The helper's callback may arrive off the UI thread, so the result is handled on the UI
    	// thread. Choices 9602, 9604 and 9607 share the server-result handler, and choice values
    	// not listed are ignored.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (result.getInt("choice")) {
					case 9601: {
						handleShareMessage(result);
						break;
					}
					case 9602:
					case 9604:
					case 9607: {
						handleRevoxResultFromServer(result);
						break;
					}
					case 9603: {
						handleRecallResponse(result);
						break;
					}
					case 9605: {
						handleUnstarOfMessage(result);
						break;
					}
                    case 9609: {
						// An explicit false for replied_to_selected means the same message was
						// tapped again, so the reply selection is cleared instead of set.
						if (result.containsKey("replied_to_selected") && !result.getBoolean("replied_to_selected", false)) {
							// Case of un-selecting the same message.
							handleReplyToMessage(null);
							break;
						}
						handleReplyToMessage(result);
                        break;
                    }

				}
			}
		});
	}

	/**
	 * A tap on a quoted message jumps to the original and flashes it. A negative position, meaning
	 * the original is not in the loaded cursor, makes the tap do nothing.
	 */
	public void setupReplyToClickListener(View cellView,final String replyToMessageId) {
		if(cellView==null || TextUtils.isEmpty(replyToMessageId))
			return;
		cellView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MessageController messageController = MessageController.getInstance();
				int pos=messageController.getCursorPositionForMessageId(replyToMessageId);
				if(pos>=0) {
					jumpToNext(pos);
					final View replyToParentLayout = getCellParentLayout(replyToMessageId, "replyToClicked");
					if(replyToParentLayout!=null) {
						Animation animation = new AlphaAnimation(0.5f, 1.0f);
						animation.setDuration(500L);
						replyToParentLayout.startAnimation(animation);
					}
				}
			}
		});
	}

    private void handleReplyToMessage(Bundle replyToBundle) {
        ReplyUiUtil.handleReplyToMessage(replyToBundle);
    }

    /**
     * Reply state lives in ReplyUiUtil, not in this activity, so ImagePicker and CameraManager
     * read the same selection.
     */
    @Override
    public Bundle getReplyToBundle() {
        return ReplyUiUtil.getReplyToMessage();
    }

    /**
     * Acts only after hideReplyToUI set the replied-with-audio flag; it then clears the reply data
     * and resets the flag.
     */
    @Override
    public void markMessageSuccessfullyRepliedWithAudio() {
        if(ReplyUiUtil.getMessageRepliedWithAudio()) {
            cancelReplyToUI();
            ReplyUiUtil.handleMessageRepliedWithAudio(false);
        }
    }

    /**
     * Hides the reply UI but keeps the reply data and marks it for audio, so a recording can still
     * attach to it; markMessageSuccessfullyRepliedWithAudio clears it later.
     */
    @Override
	public void hideReplyToUI() {
    	ReplyUiUtil.handleMessageRepliedWithAudio(true);
		messageOperationsUIHelper.cancelReplyToUI();
		scrollToEndOfList();
	}
	/**
	 * Drops the reply data as well as the UI, then returns the list to the newest message.
	 */
	@Override
	public void cancelReplyToUI() {
		ReplyUiUtil.handleReplyToMessage(null);
		messageOperationsUIHelper.cancelReplyToUI();
		scrollToEndOfList();
	}

	private void scrollToEndOfList() {
		if (listView != null && adapter != null) {
			int itemsCount = listView.getCount();
			if (itemsCount > 0) {
				listView.smoothScrollToPosition(itemsCount - 1);
				// Always-scroll after the jump keeps the list pinned to the bottom as later rows
				// arrive.
				listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
		}
	}

    /**
     * An empty or missing list counts as being at the bottom. With 20 rows, the list is at the
     * bottom when row 19 is the last visible.
     */
    private boolean isAtBottomOfList() {
        if (listView != null && listView.getCount() != 0) {
            return listView.getLastVisiblePosition() >= listView.getCount() - 1;
        }
        return true;
    }

	/**
	 * Records the shared URL on the conversation and tracks a share event. Errors while building
	 * the properties are dropped, and the event is still sent with what was set.
	 */
	private void handleShareMessage(Bundle result) {
		String messageId = conv.getSelectedMessageId();
		MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(messageId);
		ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
		String url = result.getString("url");
		conv.appendSharedUrls(messageId, url);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("message_type", header.getType());
			String revoxId = MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(header);
			String[] revoxRecipient = cursor.getRevoxRecipients(revoxId);
			jsonObject.put("favorite", messageOperationsUIHelper.isMessageFavorited(conv.getThreadId(), revoxRecipient));
		} catch (Exception ignore) {
		} finally {
			LanvodexApplication.getInstance().trackMixPanelEvent("/share", jsonObject);
		}
	}

	@UiThread
	private void handleUnstarOfMessage(Bundle result) {
		int result_code = result.getInt("result_code");
		if (adapter != null) {
			if(result_code == 1010) {
				try {
					ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
					// In the starred chat the unstarred message leaves the list, so the first page
					// is requeried instead of reusing the shared cursor.
					if (Utils.isStarredChat(threadId)) {
						cursor = conv.requeryConversationMessages(1, true);
					}
					if (cursor != null) {
						adapter.changeCursor(cursor.cloneCursor());
					}
					String messageId = conv.getSelectedMessageId();
					JSONObject mpEventProperties = MessageOperationsUIHelper.createMpPropertyJson(MessageController.getInstance().messageHeaderForMessageId(messageId), "chatScreen");
					LanvodexApplication.getInstance().trackMixPanelEvent("/unfavorite", mpEventProperties);
				} catch (Exception e) {
					String errorMessage = "Unable to un star the message. " + e.getMessage();
					logger.error(errorMessage);
					ErrorReporter.report(e);
				}
			}
			else
				Toast.makeText(ConversationDetail.this, "Unable to un star the message", Toast.LENGTH_SHORT).show();
		}
	}



  /**
   * Reloads the list from the shared cursor, tracks the recall and sets the recall user
   * properties. Four seconds later it refreshes the chat list preview for this thread.
   */
  @UiThread
  private void handleRecallResponse(Bundle resultSet) {
    if (adapter != null) {
      ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
      adapter.changeCursor(cursor.cloneCursor());
    }
    try {
      String msgId = conv.getSelectedMessageId();
      MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(msgId);
      JSONObject props = MessageOperationsUIHelper.createMpPropertyJson(mHeader, "chatScreen");
      LanvodexApplication.getInstance().trackMixPanelEvent("/message_recall_confirm", props);
      LanvodexApplication.getInstance().setMixPanelSuperProperty("hasRecalled", Boolean.TRUE);
      LanvodexApplication.getInstance().setMixPanelProfileProperty("Used_recall", Boolean.TRUE);
    } catch (Exception e) {
    } finally {
      Utils.getMainHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          ConversationController.getInstance().updateConversationWithLatestPreviewByThreadId(threadId);
        }
      }, 4000);
    }
  }

  /**
   * The target thread is the url extra when present, otherwise the message's own thread. Code 1010
   * refreshes the list and tracks either the favorite or the revox event. Any other code,
   * including the default 1012 when none is given, tracks the failure event.
   */
  @UiThread
  private void handleRevoxResultFromServer(Bundle resultSet) {
    String messageId = conv.getSelectedMessageId();
    MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
    MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(mHeader);
    int resultCode = resultSet.getInt("result_code", 1012);
    int choice = resultSet.getInt("choice");
    String threadId;
    if (TextUtils.isEmpty(resultSet.getString("url"))) {
      threadId = mHeader.getThreadId();
    } else {
      threadId = resultSet.getString("url");
    }
    JSONObject props;
    if (Utils.isStarredChat(threadId)) {
      props = MessageOperationsUIHelper.createMpPropertyJson(mHeader, "chatScreen");
    } else {
      props = new JSONObject();
    }
    // Choice 9607 also shows the share-to-profile toast on top of the normal refresh.
    if (1010 == resultCode) {
      ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
      if (cursor != null && adapter != null) adapter.changeCursor(cursor.cloneCursor());
      if (choice == 9607)
        Toast.makeText(this, this.getString(R.string.share_to_profile_successful), Toast.LENGTH_SHORT).show();
      try {
        props.put("timestamp", SessionManager.mixpanelDateFormatter.format(new Date()));
        props.put("message_id", mHeader.getMessageId());
        props.put("thread_id", threadId);
        props.put("content_type", mHeader.getType());
        if (LanvodexApplication.getInstance().isLanvodexPro()) {
          LanvodexApplication.getInstance().setMixPanelProfileProperty("Used_revox", "True");
        }
        if (Utils.isStarredChat(threadId)) {
          props.putOpt("favorite", "true");
          LanvodexApplication.getInstance().trackMixPanelEvent("/favorite", props);
        } else {
          props.putOpt("favorite", "false");
          LanvodexApplication.getInstance().trackMixPanelEvent("/revox", props);
        }
      } catch (Exception e) {
      }
    } else {
      int errorCode = resultSet.getInt("error_code");
      String errorMessage = resultSet.getString("error_message");
      if (Debug.ConversationDetail.logLevel <= 2)
        logger.info("Revoxing message fail: " + errorCode + " " + errorMessage);
      LanvodexApplication.getInstance().trackMixPanelEvent("/revox/failed", props);
    }
  }

  /**
   * Both forward to the audio controller when one exists; coming to the foreground first resets
   * the talk button.
   */
  @Override
  public void goingToBackground() {
    logger.info("CDL> going to BG " + this.hashCode());
    if (audioController != null)
      audioController.goingToBackground();
  }

  @Override
  public void comingToForeground() {
    logger.info("CDL> coming to FG, tid=" + threadId);
    configureTalkButton();
    if (audioController != null)
      audioController.comingToForeground();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
    if (prefs != null) {
      boolean isVolDownPttEnabled = prefs.readBoolean("vol_down_ptt", false);
      if (isVolDownPttEnabled) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
          // With vol_down_ptt on, key-down for volume-down and key code 221 is consumed, so it
          // skips the default volume handling; startTracking lets the framework report a long
          // press for the same key.
          event.startTracking();
          return true;
        }
        if (keyCode == 221) {
          event.startTracking();
          return true;
        }
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Registered against this activity's lifecycle and disabled until the action bar expands; when
   * enabled, Back collapses the action bar instead of leaving.
   */
  private void setupPredictiveBackHandling() {
    predictiveBackEmojiCallback = new OnBackPressedCallback(false) {
      @Override
      public void handleOnBackPressed() {
        logPredictiveBackState("BACK_ACTIONBAR_CLOSE:peek");
        if (conversationActionBar != null) {
          conversationActionBar.resetActionsBar();
        }
      }
    };
    getOnBackPressedDispatcher()
      .addCallback(this, predictiveBackEmojiCallback);
  }

  @Override
  public void onActionBarExpandedChanged(boolean expanded) {
    if (predictiveBackEmojiCallback != null) {
      predictiveBackEmojiCallback.setEnabled(expanded);
    }
  }

  /**
   * Test accessors for the back-callback state, the exit flag and the shared back-state log.
   */
  @VisibleForTesting
  boolean isPredictiveBackEmojiCallbackEnabledForTest() {
    return predictiveBackEmojiCallback != null && predictiveBackEmojiCallback.isEnabled();
  }

  @VisibleForTesting
  boolean hasConversationExitedForTest() {
    return conversationExited;
  }

  @VisibleForTesting
  public static List<String> getPredictiveBackStateLogForTest() {
    synchronized (PREDICTIVE_BACK_STATE_LOG) {
      return new ArrayList<>(PREDICTIVE_BACK_STATE_LOG);
    }
  }

  @VisibleForTesting
  public static void clearPredictiveBackStateLogForTest() {
    PREDICTIVE_BACK_STATE_LOG.clear();
  }

 
  private void handleActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case VIEW_PUBLIC_PROFILE:
      // A result of 1 or 4 whose thread id is missing or belongs to another chat closes this
      // conversation and opens that one.
      if (resultCode == 1 || resultCode == 4) {
        if (data.getExtras() == null || data.getExtras().getString("thread_id") == null
          || !data.getExtras().getString("thread_id").equals(threadId)) {
          exitAndOpenChatWithThreadId(data);
          return;
        }
      }
      break;
    // Request code 0 with result 1 finishes the activity.
    case 0:
      if (resultCode == 1) {
        finish();
      }
      break;
    case CHAT_MENU_SETTINGS:
      // Result 3 handles a deletion, and its boolean "message" extra decides whether to leave or
      // reload. Results 678 and 1 open another chat when the returned thread differs from this
      // one.
      if (resultCode != 3) {
        if (resultCode == 678 || resultCode == 1) {
          if (data.getExtras() == null || data.getExtras().getString("thread_id") == null
            || !data.getExtras().getString("thread_id").equals(threadId)) {
            exitAndOpenChatWithThreadId(data);
          }
        }
      } else {
        refreshDeletedConversation(data.getExtras().getBoolean("message"));
      }
      break;
    case EDIT_PROFILE:
      if (resultCode == 1) {
        exitAndOpenChatWithThreadId(data);
      }
      break;
    case VOX_DETAIL:
      if (data != null) {
        // Results forwarded from a nested activity are dispatched again with their own request code
        if (data.hasExtra("sub_request_code")) {
          // A forwarded sub_request_code is dispatched again through onActivityResult, so a nested
          // result of 13 reaches the VIEW_PUBLIC_PROFILE branch with the same result code and
          // data.
          onActivityResult(data.getIntExtra("sub_request_code", 0), resultCode, data);
          return;
        } else if (resultCode == 1) {
          exitAndOpenChatWithThreadId(data);
        }
      }
      break;
    case TRANSCRIPTION_REQUEST:
    case SUMMARIZATION_REQUEST:
      break;
    case DBX_CHOOSER_REQUEST:
      if (resultCode == Activity.RESULT_OK) {
        handleDropboxChooserResult(data);
      }
      break;
    case RevoxSelection.REQUEST_CODE:
      if (null != data && resultCode == Activity.RESULT_OK) {
        messageOperationsUIHelper.handleRevoxOperation(conv, data);
      }
      break;
    case CAMERA_PIC_REQUEST:
      conversationActionBar.onActivityResult(requestCode, resultCode, data);
      break;
    // Re-reads vox_button_position, defaulting to "right", and reapplies the bar orientation.
    case GENERAL_SETTINGS:
      PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
      String cornersMode = prefs != null
        ? prefs.read("vox_button_position", "right")
        : "right";
      conversationActionBar.setBarOrientation(cornersMode);
      conversationActionBar.setBarOrientation(true);
      break;
    case GIPHY_CHOOSER_REQUEST:
      if (resultCode == Activity.RESULT_OK) {
        handleGiphyChooserResult(data);
      }
      break;

    // Codes with no branch, including ones that arrive through a sub_request_code, are logged and
    // reported.
    default:
      String msg = "Unknown requestCode " + requestCode;
      logger.error(msg);
      ErrorReporter.report(new Exception(msg));
    }
  }

  /**
   * Sends the chosen GIF file on the calling thread, with reply data when a reply is open. Width
   * and height default to 0 when missing. Checked failures are rethrown as RuntimeException. The
   * reply flag is set inside the lambda before the report reads it, because the send runs
   * synchronously.
   */
  private void handleGiphyChooserResult(final Intent data) {
    String fileLocation = data.getStringExtra("location");
    int w = data.getIntExtra("w", 0);
    int h = data.getIntExtra("h", 0);

    AtomicReference<Boolean> hasReplyTo = new AtomicReference<>(Boolean.FALSE);
    sendMessageWithOptionalReplyToBundle(
      () -> {
        try {
          Bundle replyToBundle = getReplyToBundle();
          if (replyToBundle != null)
            hasReplyTo.set(Boolean.TRUE);
          BasicMessagingDefaultImpl.getInstance().sendGiphyFileShareMessageWithReplyToBundle
            (fileLocation, w, h, threadId, replyToBundle, "file_giphy");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      },
      () -> {
        try {
          BasicMessagingDefaultImpl.getInstance().sendGiphyFileShareMessage(fileLocation, w, h, threadId, "file_giphy");
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });

    BasicMessagingDefaultImpl.reportSentPictureMessage("chatScreen", "file_giphy", threadId, hasReplyTo.get());
  }

  /**
   * The chooser result is parsed on the calling thread; building the content, sending and
   * analytics run as a background job. Send failures inside the job are handled there; a parse
   * failure is only logged as a warning.
   */
  private void handleDropboxChooserResult(final Intent data) {
    try {
      final DbxChooser.Result result = new DbxChooser.Result(data);
      LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
        try {
          JSONObject content = BasicMessagingDefaultImpl.getInstance().createFileShareContent(result);

          AtomicReference<Boolean> hasReplyTo = new AtomicReference<>(Boolean.FALSE);
          sendMessageWithOptionalReplyToBundle(
            () -> {
              Bundle replyToBundle = getReplyToBundle();
              if (replyToBundle != null)
                hasReplyTo.set(Boolean.TRUE);
              try {
                BasicMessagingDefaultImpl.getInstance().sendFileShareMessageWithReplyToBundle
                  (content, threadId, replyToBundle);
              } catch (Exception e) {
                throw new RuntimeException(e);
              }
            },
            () -> {
              try {
                BasicMessagingDefaultImpl.getInstance().sendFileShareMessage(content, threadId);
              } catch (Exception e) {
                throw new RuntimeException(e);
              }
            });

          // The file extension from the built content becomes the analytics file type.
          String extension = content.getJSONObject("file").getString("file_extension");
          Bundle analyticsBundle = createAnalyticsBundle(extension);
          ReplyUiUtil.addReplyToPropToFireBaseEvent(hasReplyTo.get(), analyticsBundle);
          BasicMessagingDefaultImpl.reportSentMessage(invokedFromNux ? "/t2f/message_sent" : "/message_sent", analyticsBundle);
        } catch (Exception e) {
          Utils.handleException(logger, "Unable to share", e);
        }
      });
    } catch (Exception e) {
      if (Debug.ConversationDetail.logLevel <= 4)
        logger.warn("CF >> Error while apppending Dropbox " + UtilsTrace.toStackTrace(e));
    }
  }

  /**
   * Runs exactly one of the two senders, synchronously on the caller's thread. After a reply-to
   * send the reply UI is cancelled, so the next message is not sent as a reply.
   */
  private void sendMessageWithOptionalReplyToBundle(Runnable replyToLambda, Runnable noReplyToLambda) {
    if (getReplyToBundle() != null) {
      replyToLambda.run();
      cancelReplyToUI();
    } else {
      noReplyToLambda.run();
    }
  }

  /**
   * Analytics bundle for a Dropbox file share, with the private-chat property and, when known, the
   * participant count.
   */
  private Bundle createAnalyticsBundle(String extension) {
    Bundle bundle = new Bundle();
    bundle.putString("from", "chatScreen");
    bundle.putString("media_type", "file");
    bundle.putString("attach_src", "file_dbox");
    bundle.putString("file_type", extension);
    BasicMessagingDefaultImpl.addPrivateChatProp(bundle, threadId);
    if (conv != null) {
      bundle.putInt("participant_count", conv.getParticipantsCount());
    }
    return bundle;
  }

  /**
   * Needs result extras carrying a thread_id. This conversation is torn down first, and its exit
   * hands finish to the conversation as the callback, before a new instance opens the target chat.
   */
  private void exitAndOpenChatWithThreadId(@NonNull Intent data) {
    exitConversation();
    Intent chatIntent = new Intent(this, ConversationDetail.class);
    chatIntent.putExtra("thread_id", data.getExtras().getString("thread_id"));
    startActivity(chatIntent);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Set before anything else so the next onResume skips its first-display scroll even when
    // handling is deferred.
    returningFromChildActivity = true;
    super.onActivityResult(requestCode, resultCode, data);

    // Before initialization the result is stored and replayed by onLoadFinished; a second early
    // result replaces the first.
    if (conv == null || !isInitialized) {
      reinitActivityRunnable = new Runnable() {
        @Override
        public void run() {
          handleActivityResult(requestCode, resultCode, data);
        }
      };
      return;
    }
    handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Leaves the icon alone while the incoming-audio animation is using it. Otherwise the order is
   * unread chats first, then broadcast, then business, then the default back icon.
   */
  private void updateActionBarIcon() {
    if (!ConversationDetailAudioController.isAudioIncoming()) {
      int unreadCount = ConversationController.getInstance().getUnReadChatCount(threadId);
      if (unreadCount > 0) {
        getSupportActionBar().setIcon(R.drawable.chat_icon_orange);
      } else if (conv.isBroadcast()) {
        getSupportActionBar().setIcon(R.drawable.broadcast_icon_white);
      } else if (LanvodexApplication.getInstance().isBusinessUser()) {
        getSupportActionBar().setIcon(R.drawable.actionbar_back_icon_business);
      } else {
        getSupportActionBar().setIcon(R.drawable.actionbar_back_icon);
      }
    }
  }

  /**
   * registerControllers runs first so audioController is current. With hold_and_talk on (its
   * default), any recording in progress is stopped, its animations and counter reset, and a
   * recording service is aborted. Either way the record controls are reset and the listener
   * reattached.
   */
  @UiThread
  private void configureTalkButton() {
    int logLevel = Debug.ConversationDetail.logLevel;
    PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
    registerControllers();
    if (preferences != null && preferences.readBoolean("hold_and_talk", true)) {
      if ((audioController != null) && audioController.isRecording()) {
        conversationActionBar.startVoxingAnimation(false);
        conversationActionBar.startLiveCounter(false);
        audioController.stopRecording();
      }
      if (AudioPlayerServiceKt.Companion.isRecordingThread(null)) {
        startService(AudioUtils.buildAbortServiceIntent(ConversationDetail.this));
      }
      conversationActionBar.resetRecordControls(false);
    } else {
      conversationActionBar.resetRecordControls();
    }
    conversationActionBar.setRecordButtonListener();
  }



  /**
   * The alert is built once and reused. Dismissing it finishes the activity, so every error path
   * ends the screen once the user closes it.
   */
  private void showConversationErrorDialog() {
    if (convErrorAlert == null) {
      convErrorAlert = new AlertDialog.Builder(this).setTitle(getString(R.string.ERROR))
        .setMessage(getString(R.string.conversation_error_message))
        .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).create();
      convErrorAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          ConversationDetail.this.finish();
        }
      });
    }
    convErrorAlert.show();
  }

  private void reportSentAudio(int duration) {
    if (mpProperties == null) {
      return;
    }
    Bundle properties = new Bundle();
    properties.putString("from", mpProperties.optString("from"));
    properties.putString("media_type", "audio");
    // Duration arrives in milliseconds and is reported in whole seconds by integer division; 2500
    // ms becomes 2.
    properties.putInt("audio_duration", duration / 1000);
    BasicMessagingDefaultImpl.addPrivateChatProp(properties, threadId);
    if (conv != null) {
      properties.putInt("participant_count", conv.getParticipantsCount());
    }
    BasicMessagingDefaultImpl.reportSentMessage(invokedFromNux ? "/t2f/message_sent" : "/message_sent", properties);
    mpProperties = null;
  }

  // Switches the audio route between speaker and earpiece when toggle is set.
  @SuppressLint("NewApi")
  private void configureSpeaker(boolean toggle) {
    // The stream is checked before the speaker state is read, so the toggle acts on the current
    // route.
    SystemAudioManager.getInstance().verifyAudioStream();
    if (toggle) {
      boolean speakerOn = SystemAudioManager.getInstance().isSpeakerOn();
      int logLevel = Debug.ConversationDetail.logLevel;
      SystemAudioManager.getInstance().setAudioRoute(!speakerOn);
    }
    invalidateOptionsMenu();
  }

  /**
   * For an admin of an admin-controlled chat, a warning dialog asks first; agreeing turns admin
   * control off before sharing. Everyone else shares straight away.
   */
  private void shareLinkClick() {
    if (conv.isAdminControl() && conv.isAdministrator(userId)) {
      new AlertDialog.Builder(this).setIcon(R.drawable.alerts_and_states_warning).setTitle(R.string.share_chat)
        .setMessage(R.string.share_chat_desc)
        .setPositiveButton(R.string.share_chat_on, shareDialogClickListener)
        .setNegativeButton(R.string.share_chat_off, null).show();
    } else {
      shareChatLink();
    }
  }


    /**
     * Builds a text header carrying the invite text and passes the chat URL as the payload with
     * choice 9606 to the message helper. It then tracks the invite start with the chat size and
     * whether the user created the chat. Any failure is logged with its stack trace.
     */
    private void shareChatLink() {
        final MessageOperationsUIHelper muh = new MessageOperationsUIHelper(null, this);
        final Bundle bundle = new Bundle();
        String url = UrlUtils.buildChatUrl(this, threadId);

        MessageHeader header = new MessageHeader();
        header.setType(MessageHeader.CONTENT_TYPES.TEXT);
        header.setBody(getString(R.string.join_shared_chat_link_desc));
        bundle.putString("title", getString(R.string.join_shared_chat_link_title));
        bundle.putInt("choice", 9606);
        try {
            JSONObject urlPayload = new JSONObject();
            urlPayload.putOpt("url", url);
            urlPayload.putOpt("get_url", false);
            bundle.putString("payload", urlPayload.toString());
            muh.intereractWithMessage(header, bundle);

            JSONObject params = new JSONObject();
            params.putOpt("chat_size", this.conv.getParticipantsCount());
            params.putOpt("isChatCreator", SessionManager.getInstance().getUserId().equals(this.conv.getCreator()));
            LanvodexApplication.getInstance().trackMixPanelEvent("/invite/group/start", params);
        } catch (Exception e) {
            logger.error("CF >> Failed with Exception while sending a share link " + UtilsTrace.toStackTrace(e));
        }
    }


    /**
     * true shows and starts the animated icon; false stops it and restores the normal icon through
     * updateActionBarIcon.
     */
    private void updateIncomingMessageStatus(boolean start) {
        if (start) {
            getSupportActionBar().setIcon(incomingLiveAnimation);
            incomingLiveAnimation.start();
        } else {
            if (incomingLiveAnimation != null) {
                incomingLiveAnimation.stop();
            }
            updateActionBarIcon();
        }
    }

    /**
     * Cells are tagged with their message id, so only rows on screen are found; off-screen
     * messages return null.
     */
    private View getCellParentLayout(String messageId, String chatId) {
        return listView.findViewWithTag(messageId);
    }

    /**
     * Visible positions run from the first visible through first plus children minus one; for
     * example first 10 with 6 children covers 10 to 15.
     */
    private boolean isVisibleInListView(int position) {
        int first = listView.getFirstVisiblePosition();
        int childCount = listView.getChildCount();
        return position >= first && position <= first + (childCount - 1);
    }

    private void jumpToNext(int position) {
        if (isVisibleInListView(position)) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            int count = listView.getCount();
            // A visible target only gets a smooth scroll when the rows overflow the screen and the
            // user is near the end. Example: 50 rows, 40 to 48 shown, target 45 smooth-scrolls. An
            // off-screen target is jumped to with setSelection.
            if ((count - 1) > (last - first)) {
                if (last >= count - 2) {
                    listView.smoothScrollToPosition(position);
                }
            }
        } else {
            listView.setSelection(position);
        }
    }

    /**
     * Marks text, image and file-share rows in this thread as read on a background executor when
     * the screen resumes.
     */
    private void consumeContent() {
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
            @Override
            public void run() {
                MessageHeader.CONTENT_TYPES[] types = {MessageHeader.CONTENT_TYPES.TEXT, MessageHeader.CONTENT_TYPES.IMAGE, MessageHeader.CONTENT_TYPES.FILE_SHARE};
                ConversationController.getInstance().markMessagesAsReadByContentType(threadId, types, false);
            }
        });
    }

    /**
     * Points conv at the loaded conversation, registers controllers and tells the conversation it
     * is entered. On a first viewing, in-app notifications are turned off and first-view analytics
     * are switched on.
     */
    private void enterConversation(final Conversation conversation) {
        conv = conversation;

        registerControllers();
        conversation.enterConversation();
        logPredictiveBackState("ENTER:" + threadId);

        if (firstViewOfConversation) {
            ActivityUtils.toggleInAppNotifications(false);
            invokedFromNux = true;
        }
    }

    /**
     * Saves the unsent draft, clears mentions and the keyboard, and cancels loading and
     * safety-number work. It then asks the conversation to exit, with finish as its callback. Only
     * a true return sets conversationExited, so a failed exit can be tried again. Notifications
     * turned off on a first viewing are turned back on, and exceptions are reported.
     */
    private void exitConversation() {
        if(conversationExited) {
            return;
        }
        logPredictiveBackState("EXIT_TEARDOWN:" + threadId);
        try {
            cancelReplyToUI();
            unbindUI();
            if (conv != null && conversationActionBar != null) {
                conv.setUnsentTextMessageContent(conversationActionBar.getTextMsgBox().getText().toString());
                conversationActionBar.clearMentions();
                hideKeyboard(conversationActionBar.getTextMsgBox());
            }
            // cancel(true) may interrupt the worker; the reference is dropped whether or not the
            // cancel succeeded.
            if (refresherTask != null) {
                if(refresherTask.cancel(true)) {
                    if(Debug.ConversationDetail.logLevel <= 2) {
                        logger.info("Refresher task was successfully cancelled!");
                    }
                }
                refresherTask = null;
            }
            cancelVmLoadMore();
            if (mSafetyNumberNotifTask != null) {
                mSafetyNumberNotifTask.cancel(true);
                mSafetyNumberNotifTask = null;
            }
            if (conv != null) {
                if (conv.exitConversation(this::finish)) {
                    conversationExited = true;
                    logPredictiveBackState("EXIT_CLEARED:activeThreadId=" + ConversationController.getInstance().getActiveThreadId());
                }
            }
            if (firstViewOfConversation) {
                ActivityUtils.toggleInAppNotifications(true);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            ErrorReporter.report(e);
        }
    }

    /**
     * Detaches the adapter from its data, if an adapter was built.
     */
    private void unbindUI() {
        if (adapter != null) {
            adapter.unbind();
        }
    }

    /**
     * true leaves the chat, exits and aborts the audio service. false reloads only the first page
     * and selects the top row, through the view model or a requery on the UI thread.
     */
    private void refreshDeletedConversation(final boolean finish) {
        if (finish) {
            unbindUI();
            ConversationController.getInstance().exitChat(threadId);
            exitConversation();
            AudioPlayerServiceKt.Companion.startService(this, AudioUtils.buildAbortServiceIntent(this));
        } else {
            if (adapter != null) {
                if (vmPathEnabled) {
                    viewModel.reload(1);
                    listView.setSelection(0);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.changeCursor(conv.requeryConversationMessages(1, true).cloneCursor());
                                listView.setSelection(0);
                            } catch (Exception e) {
                                Utils.handleException(logger, e);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows whatever connectivity text the session manager has; an empty text hides the banner.
     */
    private void checkForConnectivity() {
        final String connectDisplayText = SessionManager.getInstance().getConnectivityText();
        showConnectivityView(connectDisplayText, true);
    }

    /**
     * Non-empty text shows the banner with the unsent count appended and cancels any page load in
     * progress; for example "Offline" with 3 unsent shows "Offline, " plus the plural for 3. Null
     * or empty text hides the banner.
     */
    private void showConnectivityView(String connectText, boolean show) {
        if (connectText != null && connectText.length() > 0) {
            String unsentMessagesText = "";
            int totalUnSentMessages = BasicMessagingDefaultImpl.getInstance().getTotalUnSentMessages();
            if (totalUnSentMessages > 0) {
                unsentMessagesText = ", " + getResources().getQuantityString(R.plurals.messages_unsent, totalUnSentMessages, totalUnSentMessages);
            }
            connectivityText.setText(connectText + unsentMessagesText);
            connectivityView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                setSupportProgressBarIndeterminateVisibility(false);
            }
            if (refresherTask != null) {
                refresherTask.cancel(true);
            }
            cancelVmLoadMore();
        } else {
            connectivityView.setVisibility(View.GONE);
        }
    }

    /**
     * The requery and spinner are cancelled only when the view model confirms it cancelled a load
     * in progress.
     */
    private void cancelVmLoadMore() {
        if (vmPathEnabled && viewModel != null && viewModel.cancelLoadMore()) {
            if (conv != null) {
                conv.cancelAnyRequeryFetch();
            }
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Updates only a visible banner; empty text is rebuilt from the connectivity text plus the
     * unsent count.
     */
    private void refreshBanner(String text) {
        if (connectivityView.getVisibility() != View.GONE) {
            if (TextUtils.isEmpty(text)) {
                text = SessionManager.getInstance().getConnectivityText();
                int totalUnSentMessages = BasicMessagingDefaultImpl.getInstance().getTotalUnSentMessages();
                if (totalUnSentMessages > 0) {
                    String unsentMessagesText = ", " + getResources().getQuantityString(R.plurals.messages_unsent, totalUnSentMessages, totalUnSentMessages);
                    text += unsentMessagesText;
                }
            }
            connectivityText.setText(text + "");
        }
    }

    /**
     * Shows the first-run helper overlay with slide-in hints; tapping the overlay hides it. The
     * Pro badge appears only for Pro users.
     */
    private void animateAndSetUpClickListeners() {
        final View overLayLayout = findViewById(R.id.initial_helperScreen);
        overLayLayout.setVisibility(View.VISIBLE);

        overLayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overLayLayout.setVisibility(View.GONE);
                conversationActionBar.showSendButton(false);
            }
        });

        View settingsRef = findViewById(R.id.cdl_intialSetup_ref);
        View inAppMessagingRef = findViewById(R.id.cdl_intialSetup_ref_botoom);
        Animation slideinFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        inAppMessagingRef.startAnimation(slideinFromBottom);
        inAppMessagingRef.setVisibility(View.VISIBLE);
        Animation slideFromTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
        settingsRef.startAnimation(slideFromTop);
        settingsRef.setVisibility(View.VISIBLE);

        TextView proBadgeIcon = findViewById(R.id.txt_admin_control);
        int proBadgeDrawable = 0;
        if (LanvodexApplication.getInstance().getFeatureManager().isLanvodexProUser()) {
            proBadgeDrawable = R.drawable.pro_badge_icon_orange;
        }
        proBadgeIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0, proBadgeDrawable, 0);
        setUpListenersForBanners();
    }

    /**
     * The admin toggle stores the negation of the conversation's current admin-control state, not
     * the checked value it was given. Without the feature it unchecks and opens the purchase
     * screen. Save renames in the background only when the name is non-empty and changed, and
     * always hides the keyboard and the overlay.
     */
    private void setUpListenersForBanners() {
        final Switch turnAdminControl = findViewById(R.id.st_inAppMessageToggle);
        turnAdminControl.setChecked(conv.isAdminControl());
        final FeatureManager featManager = LanvodexApplication.getInstance().getFeatureManager();
        final Activity activity = this;

        turnAdminControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (featManager.isAdminControlChatAvailable()) {
                    boolean newAdminControlState = !(conv.isAdminControl());
                    ConversationController.getInstance().setAdminControl(threadId, newAdminControlState);
                    turnAdminControl.setChecked(newAdminControlState);
                } else {
                    turnAdminControl.setChecked(false);
                    BillingUtils.navigateToPurchaseAdminControl(activity, "chatScreen");
                }
            }
        });

        final EditText renameConv = findViewById(R.id.rename_conversation_input);
        final String oldConvName = getSubject();
        renameConv.setText(oldConvName);

        findViewById(R.id.st_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String chatName = renameConv.getText().toString();
                if (!TextUtils.isEmpty(chatName) && !oldConvName.equals(chatName)) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ConversationController.getInstance().renameConversationSubject(threadId, chatName);
                        }
                    };
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(r);
                }
                hideKeyboard(renameConv);
                removeBanners();
            }
        });
        // The message box gets the keyboard as soon as the overlay appears.
        Utils.showKeyboard(conversationActionBar.getTextMsgBox());
    }

    private void removeBanners() {
        findViewById(R.id.initial_helperScreen).setVisibility(View.GONE);
        conversationActionBar.showSendButton(false);
    }

    /**
     * Fetches the profile (with the true flag) before adding the user as a contact with empty
     * extra fields.
     */
    private void addProfileAsContact(String userId) {
        ProfilesController.getInstance().getProfileForUserId(userId, true);
        ContactsController.getInstance().modifyContact(userId, ContactsController.CONTACT_ACTION_ADD, "", "");
    }

    /**
     * Swaps in a fresh clone of the shared cursor; nothing happens when none is bound.
     */
    @UiThread
    private void reloadListAdapter() {
        final ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
        if (cursor != null) {
            adapter.changeCursor(cursor.cloneCursor());
        }
    }



    /**
     * Dispatches MessageBroker topics by name after the base handler runs. UI work is posted to
     * the UI thread, and cell updates wait the shared delay. Thread-scoped topics compare the
     * value to this thread id, and the value's type depends on the topic.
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
                    
                    // Rows with a recall still in progress are redrawn along with the banner.
                    for (String messageId : RecallOperationStateManager.getInstance().getInProgressMessageIds()) {
                        uiController.refreshMeta(messageId);
                    }
                }});
        }
        else if (operation.equals("audio_stream_changed"))
        {
            // With interrupt enabled and the speaker on, the stream volume is set to maximum
            // before the menu icon is refreshed.
            runOnUiThread(new Runnable(){
                public void run() {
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
                    // The value is the string "true" or "false"; anything else counts as not
                    // blocked.
                    final boolean isBlocked = "true".equals(tmpString);
                    
                    speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Blocked? " + isBlocked);
                    
                    if(isBlocked)
                    {
                        // Dims only while audio plays. It stores the speaker route, hides Up and
                        // the title, and shows the black overlay except when isUpsideCakeOrGreater
                        // is true.
                        if( audioController.isPlaying() )
                        {
                            speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Sensor IS blocked, message IS playing. SHOW black screen.");
                            speakerStateBeforeProximity = SystemAudioManager.getInstance().isSpeakerOn();
                            isViewDimmed = true;
                          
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
                        // When the sensor clears, the pre-dim speaker route comes back only if
                        // playback has stopped; the overlay and action bar are restored either
                        // way.
                        if( isViewDimmed )
                        {
                            isViewDimmed = false;
                            if(!audioController.isPlaying())
                            {
                                speakerLogger.debug("ConversationDetail - handleMessage(PROXIMITY_SENSOR): Sensor IS NOT blocked, message IS NOT playing. HIDE black screen.");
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
            // Start turns the indicator on once; completion and all-unchanged turn it off. Other
            // flags leave it as it is.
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
            // A recording in progress is stopped when the screen locks, before location monitoring
            // stops.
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
                        // Legacy version of applyDownloadUpdate: only visible rows are redrawn,
                        // using the larger of cursor column 9 and the status duration.
                        int position = MessageController.getInstance().getCursorPositionForMessageId(messageId);

                        if (isVisibleInListView(position)) {
                            Cursor cursor = adapter.getCursor();
                            int duration = 0;
                            boolean ok = cursor.moveToPosition(position);
                            if (ok) {
                                // column 9 holds the message duration
                                duration = cursor.getInt(9);
                            }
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
            // Read or delivered receipts redraw that message's metadata after the shared delay.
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
                // Only notes that carry a likes key redraw the cell, in normal transcript mode so
                // the list does not jump to the bottom.
                if (cv.containsKey("likes")) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                    uiController.refreshLikes(cv.getAsString("message_id"));
                }
            };
            Utils.getMainHandler().postDelayed(pendingMessageUpdate, CONVERSATION_DETAIL_LIST_REFRESH_DELAY);
        }
        else if(operation.equals("hidden")){
            // The preview update runs on the broker's thread; the reload turns autoscroll off so
            // the list stays where the user left it.
            final String threadId = (String) value;
            ConversationController.getInstance().updateConversationWithLatestPreviewByThreadId(threadId);
            runOnUiThread(new Runnable(){
                public void run() {
                    if (adapter != null) {
                        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                        reloadListAdapter();
                    }
                }});
        }
        else if(operation.equals("recall_operation_state_changed"))
        {

            // Recall state changes redraw the row's metadata. SUCCESS also reloads the list 500 ms
            // later with autoscroll off, since the recalled row changes.
            runOnUiThread(() -> {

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
            // Consumption notes carry the message id in refers_to, not message_id.
            Runnable pendingMessageUpdate = () -> {
                ContentValues cv = (ContentValues) value;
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
            // The reverse-geocode name is parsed only for logging; malformed JSON leaves it empty.
            runOnUiThread(new Runnable(){
                public void run() {
                    ContentValues cv = (ContentValues) value;
                    String geoString = cv.getAsString("geo");
                    String poiName = "";
                    try {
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
            // Both summary topics look the header up and log it after the shared delay; any
            // exception, including a lookup that returns nothing, is logged and reported.
            Runnable pendingMessageUpdate = () -> {
                try {
                    ContentValues cv = (ContentValues) value;
                    String header_id = cv.getAsString("message_id");
                    MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(header_id);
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
            // Replaces the cell's body with the transcription text after the shared delay;
            // failures are logged and reported.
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
                // Missing duration, byte and status values become 0 before the cell is updated.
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
                        String threadId = ((JSONObject) value).getString("threadId");
                        boolean isLive = ((JSONObject) value).getBoolean("isLive");
                        // Animates only for live audio on a different thread. Live audio for this
                        // thread, or a non-live note, restores the normal icon.
                        updateIncomingMessageStatus(isLive && !ConversationDetail.this.threadId.equals(threadId));
                    } catch (JSONException e) {

                    }
                }});
        }
        else if(operation.equals("message_send_fail")) {
            // The banner text is built on the broker's thread; only the view update hops to the UI
            // thread.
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
                    // upload_status 1 marks the message as uploaded; any other value marks it as
                    // not uploaded.
                    boolean uploadStatus = (cv.getAsInteger("upload_status") == 1);
                    uiController.updatePostResult(mdn, uploadStatus);
                }});
    	}
        else if(operation.equals("e2e_secondary_device"))
        {
            // A secondary-device note matters only in private chats, where it switches to the
            // disabled UI.
            runOnUiThread(new Runnable() {
                public void run() {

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
            // StringUtils.equals also tolerates a null value or thread id.
            String safetyNumberChangedThreadId = (String) value;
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
            // A String value must name this thread. A non-String value on
            // key_registration_complete applies to whichever private hotline is open.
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
            // A sender key resend for this thread shows the setup dialog; a failed resend shows
            // the failure dialog with this thread id, which adds a Retry button.
            String idWithNoKeySync = (String) value;
            logger.error("operation "+ operation + " TID : " +idWithNoKeySync + " myTID : "+ threadId);
            if(idWithNoKeySync.equals(threadId)){
                showPrivateChatSessionSetupDialog();
            }
        }else if(operation.equals("group_sender_key_resent_fail")){
            String idWithNoKeySync = (String) value;
            if(idWithNoKeySync.equals(threadId)){
                createPrivateChatSetupFailedDialog(threadId);
            }
        }else if(operation.equals("cdl_cursor_updated")) {
            // Legacy path only: a cursor update for this thread reloads the list after the shared
            // delay, in normal transcript mode.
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
            // Both reply topics carry a thread id and are ignored for other threads.
            String replyToId = (String) value;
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



    /**
     * Bridge accessors through which cells, the action bar and helpers reach this activity's
     * controllers and state.
     */
    @Override
    public ConversationDetailCellUIController getUiController() {
        return uiController;
    }

    @Override
    public ConversationDetailAudioController getAudioController() {
        return audioController;
    }

    @Override
    public BasicMessagingDefaultImpl getMessageHelper() { return BasicMessagingDefaultImpl.getInstance(); }
    /**
     * Showing hides both the record and send buttons. Hiding brings back record when the text box
     * is empty, or send when it is not, except in starred chats and in broadcasts where
     * isAdministrator(null) is false.
     */
    public void showOverlayView(boolean show){
        if (show){
            overlayView.setVisibility(View.VISIBLE);
            conversationActionBar.setRecButtonVisibility(View.GONE);
            conversationActionBar.setSendButtonVisibility(View.GONE);
        } else {
            overlayView.setVisibility(View.GONE);
            if (!(Utils.isStarredChat(threadId) || (Utils.isBroadcast(threadId) && !conv.isAdministrator(null)))) {// for non-starred, non-broadcast or broadcast conversations where the user is the administrator show controls
                if (TextUtils.isEmpty(conversationActionBar.getTextMsgBox().getText())) {
                    conversationActionBar.setRecButtonVisibility(View.VISIBLE);
                } else {
                    conversationActionBar.setSendButtonVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The thread id argument is passed through to getCellParentLayout, which looks the cell up by
     * message id.
     */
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
        return swipeRefreshLayout;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean isConversationDetailVmPath() {
        return vmPathEnabled;
    }
    @Override
    public ConversationDetailViewModel getConversationDetailViewModel() {
        return viewModel;
    }

    @Override
    public boolean isRestored() {
        return isRestored;
    }

    /**
     * Selects position count, one past the last index, to land at the bottom.
     */
    @Override
    public void scrollContainerToBottom() {
        listView.setSelection(listView.getCount());
    }

    @Override
    public boolean isOverlayViewVisible() {
        return overlayView.getVisibility()== View.VISIBLE;
    }

    /**
     * Static, so the background load holds no reference to the activity. It requeries the page
     * count captured when the loader was built and binds the cursor in MessageController, which
     * onLoadFinished then sees as bound. A failed requery is logged and the conversation is still
     * returned; an unknown thread returns null, and onLoadFinished then shows the error dialog.
     */
    private static class ConversationLoader extends AsyncTaskLoader<Conversation> {

        private String threadId;
        private final int numPages;

        ConversationLoader(Context context, String threadId, int numPages) {
            super(context);
            this.threadId = threadId;
            this.numPages = numPages;
        }

        @Override
        public Conversation loadInBackground() {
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

    /**
     * Only private hotlines and private group chats run the background safety-number check.
     */
    @UiThread
    private void setupSafetyNumberChangedUI() {
        if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            mSafetyNumberNotifTask = new SafetyNumberNotifTask();
            mSafetyNumberNotifTask.execute();
        }
    }

    /**
     * One footer view is shared by this banner and the incomplete-group banner; each call rewrites
     * its text and icon. It is added only when the list has no footer yet.
     */
    private void showSafetyNumberChangedBanner() {
        ListView list = getListView();
        if (safetyNumberChangedView == null) {
            safetyNumberChangedView = LayoutInflater.from(this).inflate(R.layout.safety_numbers_changed_banner, list, false);
            safetyNumberChangedView.setOnClickListener(new SafetyNumbersChangedClickListener());
        }
        TextView bannerText = safetyNumberChangedView.findViewById(R.id.cdl_safety_num_changed_banner_txt);
        if (bannerText != null) {
            bannerText.setText(R.string.safety_number_changed);
        }
        ImageView bannerImage = safetyNumberChangedView.findViewById(R.id.cdl_safety_num_changed_banner_img);
        if (bannerImage != null) {
            bannerImage.setImageResource(R.drawable.shield);
        }
        if (list != null && list.getFooterViewsCount() == 0) {
            list.addFooterView(safetyNumberChangedView);
        }
    }

    /**
     * Fills the non-upgraded banner text with the two counts in the order given and uses the gray
     * icon. It reuses the same footer as the safety-number banner.
     */
    private void showIncompletePGCBanner(int nonUpgradedCount, int totalCount) {
        ListView list = getListView();
        if (safetyNumberChangedView == null) {
            safetyNumberChangedView = LayoutInflater.from(this).inflate(R.layout.safety_numbers_changed_banner, list, false);
            safetyNumberChangedView.setOnClickListener(new SafetyNumbersChangedClickListener());
        }
        TextView bannerText = safetyNumberChangedView.findViewById(R.id.cdl_safety_num_changed_banner_txt);
        if (bannerText != null) {
            bannerText.setText(getString(R.string.non_upgraded_users_banner_text, nonUpgradedCount, totalCount));
        }
        ImageView bannerImage = safetyNumberChangedView.findViewById(R.id.cdl_safety_num_changed_banner_img);
        if (bannerImage != null) {
            bannerImage.setImageResource(R.drawable.grayimportant);
        }
        if (list != null && list.getFooterViewsCount() == 0) {
            list.addFooterView(safetyNumberChangedView);
        }
    }

    /**
     * Removes the shared footer when it was created; removing a footer that is not attached is
     * left to the list.
     */
    private void hideFooterView() {
        ListView list = getListView();
        if (list != null && safetyNumberChangedView != null) {
            list.removeFooterView(safetyNumberChangedView);
        }
    }

    @UiThread
    private void showNonActiveDeviceUI() {
        disableConversationPage();
        // The state text clears the footer's listener, so the activation listener has to be
        // attached after it, as here.
        setPrivateChatStateViewText(R.string.private_chat_disabled_msg_1);
        TextView footerView = findViewById(R.id.e2e_conv_footer_view);
        if (footerView != null) {
            footerView.setOnClickListener(new ActivatePrivateChatClickListener());
        }
    }
    /**
     * Business users are exempt. Everyone else gets the upgrade banner, and pulls stop loading
     * older pages.
     */
    private void applyDataRetentionLimitations() {
        if (LanvodexApplication.getInstance().isBusinessUser()) {
            return;
        }
        proUpgradeBanner.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setOnRefreshListener(emptyOnRefreshListener);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Focus moves to the talk text layout so the hidden field does not keep focus.
        conversationActionBar.getTalkTextLayout().requestFocus();
   }

    private void hideBanner() {
        proUpgradeBanner.setVisibility(View.GONE);
        swipeRefreshLayout.setOnRefreshListener(listOnRefreshListener);
    }

    /**
     * The loader captures numPages at creation; later pulls do not change a loader that is already
     * running.
     */
    @Override
    public Loader<Conversation> onCreateLoader(int i, Bundle bundle) {
        return new ConversationLoader(this, threadId, numPages.get());
    }

    /**
     * Shared by the loader and the view model, which passes null for the loader. A finishing
     * activity ignores it. A bound cursor marks the cursor ready and tries the message target. A
     * loaded conversation is entered and initialized, and a conversing one posts the private-chat
     * state check and replays any deferred activity result. Otherwise the error dialog appears.
     */
    @Override
    public void onLoadFinished(Loader<Conversation> loader, Conversation conv) {
        if (isFinishing()) {
            return;
        }
        try {
            // keeps the IOException handler below compilable
            if (false)
                throw (IOException) null;
            if (MessageController.getInstance().isConversationDetailCursorBinded(threadId)) {
                isCursorInitialized = true;
                scrollToMessage();
            }

            if (conv != null) {
                enterConversation(conv);
                updateWithConversation(conv);
                // The list scrolls to the end 500 ms later, unless a target message is pending.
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

        if (conv != null && conv.isConversing()) {
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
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

        // Cleared in every case, so a deferred result is replayed at most once and dropped when
        // loading fails.
        reinitActivityRunnable = null;
    }

    /**
     * For private hotlines and private group chats it first checks that this device is the active
     * one, then chooses the hotline or group setup flow. Other chats are left alone.
     */
    @UiThread
    private void setPrivateChatUIState() {
        boolean isHotline = Utils.isPrivateHotLine(threadId);
        boolean isPGC = Utils.isPrivateGroupChat(threadId);
        if (isHotline || isPGC) {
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

        // No status, or a result of 2, shows the setup dialog; a result of 0 shows the failure
        // dialog; any other result counts as completed.
        if (!privateGroupChatResultHolder.isPresent() || (privateGroupChatResultHolder.isPresent() && privateGroupChatResultHolder.get().getResult() == 2)) {
            showPrivateChatSessionSetupDialog();
        } else if (privateGroupChatResultHolder.isPresent() && privateGroupChatResultHolder.get().getResult() == 0) {
            createPrivateChatSetupFailedDialog(threadId);
        } else {
            keyRequestCompleted();
        }
    }

    /**
     * Looks at the first receiving participant only and does nothing without one. A missing
     * profile is force-fetched. A profile that cannot encrypt is marked able and stored when the
     * user did not create the hotline, and refetched when they did. An able profile goes straight
     * to the key check.
     */
    @UiThread
    private void setPrivateHotlineChatUIState() {
        List<String> participants = conv.getReceivingParticipantList();
        if (CollectionUtils.isEmpty(participants)) {
            return;
        }
        String participantUserId = participants.get(0);
        Profile profile = ProfilesController.getInstance().getProfileForUserId(participantUserId, false);
        if (profile == null) {
            forceFetchUserProfile(participantUserId);
        } else if (!profile.canEncrypt()) {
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

    /**
     * Shows the fetch dialog and starts loader 103 with the user id. The callback destroys the
     * loader afterwards, so the next fetch builds a fresh one instead of reusing the old result.
     */
    private void forceFetchUserProfile(String recipientId) {
        profileFetchDialog = new ProfileFetchDialog();
        profileFetchDialog.show(getSupportFragmentManager(), ProfileFetchDialog.TAG);
        Bundle args = new Bundle();
        args.putString("user_id", recipientId);
        getSupportLoaderManager()
                .initLoader(103, args,
                        new PrivateChatProfileLoaderCallback()).forceLoad();
    }

    @UiThread
    private void retrieveKeysAndEnableMessageSending(String otherId) {
        boolean sessionExists = LanvodexEncryptionCode.getInstance().doesSessionExist(otherId);
        boolean isKeyRequestPending = LanvodexEncryptionCode.getInstance().isThreadIdKeyRequestPending(threadId);
        // Without a session, or with a key request still pending for this thread, the user waits
        // on the setup dialog; otherwise sending is enabled at once.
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
                // Keeps a single dialog: a new one is created only when none exists or the old one
                // is being removed.
                if (privateSessionSetupDialog == null || privateSessionSetupDialog.isRemoving()) {
                    privateSessionSetupDialog = new PrivateSessionSetupDialog();
                    privateSessionSetupDialog.show(getSupportFragmentManager(), PrivateSessionSetupDialog.TAG);
                }
            }
        });
    }

    /**
     * Hides the private-chat footer text and switches the action bar to its encryption-enabled
     * controls.
     */
    private void enableMessageSending() {
        hidePrivateChatStateView();
        if (conversationActionBar != null) {
            conversationActionBar.initializeEncryptionEnabledUI();
        }
    }

    private void keyRequestCompleted() {
        if (Utils.isPrivateHotLine(threadId)) {
            // A private hotline keeps waiting while its key request is pending; group chats skip
            // this check.
            if (LanvodexEncryptionCode.getInstance().isThreadIdKeyRequestPending(threadId)) {
                return;
            }
        }
        ActivityUtils.runActionIfActivityAlive(this, new Runnable() {
            @Override
            public void run() {
                if (privateSessionSetupDialog != null) {
                    privateSessionSetupDialog.dismiss();
                    privateSessionSetupDialog = null;
                }
                enableMessageSending();
            }
        });
    }

    /**
     * An empty thread id gives a plain failure dialog; a real id adds Retry, which regenerates the
     * group sender key.
     */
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
        // Nothing to compare without a cursor, and no work once the activity is finishing.
        if (currentCursor == null || isFinishing())
        {
            return;
        }

        // Count, thread id and page count are captured on the UI thread so the background job
        // compares against the state at resume time.
        final int cursorCount = currentCursor.getCount();
        final String threadIdFinal = threadId;
        final int currentNumPages = numPages.get();
        final long checkStartTime = System.currentTimeMillis();

        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable()
        {
            @Override
            public void run()
            {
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
                        // Refreshes only when the database has more rows and the cursor is below
                        // what the loaded pages can hold. For example, DB 40, cursor 28, 2 pages:
                        // expected is min(40, 30) = 30, so 40 > 28 and 28 < 30 trigger a refresh.
                        // A cursor of 30 would not.
                        if (dbCount > cursorCount && cursorCount < expectedCount)
                        {
                            int missingCount = dbCount - cursorCount;
                            logger.info("CDL> RESUME> Detected " + missingCount + " missing messages. DB=" + dbCount
                                    + ", cursor=" + cursorCount + ". Refreshing.");

                            // The VM path delegates the reload; the legacy path requeries the same
                            // page count in the background and swaps a clone on the main thread.
                            if (vmPathEnabled) {
                                viewModel.reload();
                            } else if (conv != null) {
                                long startTime = System.currentTimeMillis();
                                final ConversationDetailCursor newCursor = conv.requeryConversationMessages(currentNumPages, true);
                                long requeryDuration = System.currentTimeMillis() - startTime;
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
                                        // Checked when the posted runnable runs, since the
                                        // activity may finish during the requery.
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

    /**
     * Legacy pull-to-refresh loader. In the background it waits 100 ms, then requeries the
     * requested page count with the extra flag and returns a clone. On completion a non-empty
     * result is installed after 300 ms, with tracking, a scroll to the top and a retry of the
     * message target. The field is cleared and data retention is applied.
     */
    private class RefresherTask extends AsyncTask<Integer, Void, Cursor>
    {
        /**
         * Same classification as the activity-level tracker: data retention first, then whether
         * the count grew.
         */
        private void trackPullToRefreshMixPanelEvent(int oldCount, int newCount) {
            if (oldCount >= 0) {
                JSONObject event = new JSONObject();
                try {
                    if (conv.dataRetentionMessageLimitApplied()) {
                        event.put("more_messages", "yes_data_retention");
                    } else if (oldCount < newCount) {
                        event.put("more_messages", "yes");
                    } else {
                        event.put("more_messages", "no");
                    }
                } catch (Exception e) {
                } finally {
                    LanvodexApplication.getInstance().trackMixPanelEvent("/pull_to_refresh", event);
                }
            }
        }

        @Override
        protected void onPostExecute(final Cursor c ) {
            if (c != null && c.getCount() > 0) {
                c.getCount();
                numPages.get();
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
                // An empty or null result only stops the spinner, after the same 300 ms.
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
            // Data retention is checked on every completion; when it applies, the leftover time is
            // cleared and pulls are disabled.
            if (conv.dataRetentionMessageLimitApplied()) {
                conv.clearLeftoversTime();
                applyDataRetentionLimitations();
            }
            refresherTask = null;
            super.onPostExecute(c);
        }

        @Override
        protected void onCancelled() {

            // A cancelled refresh also cancels the conversation's requery and stops the spinner.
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

            // Defaults to one page when no count is passed.
            int numPages = 1;
            if (params.length > 0) {
                numPages = params[0];
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
            }
            return conv.requeryConversationMessages(numPages, true, true).cloneCursor();
        }
    }

    /**
     * Checks in the background whether this thread's safety number changed. An exception shows the
     * failure dialog without Retry. A change shows the safety-number banner. Otherwise a private
     * group chat whose active count differs from its participant count gets the incomplete banner;
     * for example 5 participants with 3 active. Anything else removes the footer.
     */
    private class SafetyNumberNotifTask extends AsyncTask<Void, Void, Boolean>{
        /**
         * Volatile because doInBackground writes it on a worker thread and onPostExecute reads it
         * on the UI thread.
         */
        private volatile Exception exception = null;

        public SafetyNumberNotifTask(){
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            super.onPostExecute(changed);

            if (exception != null){
                createPrivateChatSetupFailedDialog("");
                return;
            }
            getListView();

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
            // An exception path also returns false; onPostExecute checks exception before reading
            // this value.
            return false;
        }
    }


    /**
     * Opens the safety-number window for this conversation, then resets the recipient-list-changed
     * flag on a background executor. A rejected submission is logged and reported.
     */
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
                logger.error(UtilsTrace.printStackTrace(e));
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Opens the device activation dialog from the disabled private-chat footer.
     */
    private class ActivatePrivateChatClickListener implements View.OnClickListener {
        public ActivatePrivateChatClickListener() {
        }

        @Override
        public void onClick(View view) {
            showPrivateChatFeatureActivationDialog();
        }


    }



    /**
     * Animates a view's height. Going down it grows toward targetHeight; going up it shrinks from
     * it. For example, with target 120 at a quarter of the way in, down gives 30 and up gives 90.
     * Each frame sets the layout height and requests layout over 300 ms.
     */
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
            int newHeight = (int) (down ? targetHeight * interpolatedTime
                    : targetHeight * (1 - interpolatedTime));
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
            view.invalidate();
        }

        /**
         * Returning true tells the framework the animation changes the view's bounds.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Loader callback for the forced profile fetch. The user id comes from the loader arguments.
     * On the main thread the fetch dialog is dismissed; a successful fetch then either starts the
     * key check or, when the profile still cannot encrypt, disables the page with the no-keys
     * text. The loader is destroyed in every case.
     */
    private class PrivateChatProfileLoaderCallback implements LoaderManager.LoaderCallbacks<Boolean> {

        private String userId;

        public PrivateChatProfileLoaderCallback() {
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            userId = args.getString("user_id");
            return new ForceFetchProfileLoader(ConversationDetail.this, userId);
        }

        @Override
        public void onLoadFinished(final Loader<Boolean> loader, final Boolean data) {
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (profileFetchDialog != null) {
                        profileFetchDialog.dismiss();
                        profileFetchDialog = null;
                    }
                    // A false result only dismisses the dialog and destroys the loader, leaving
                    // the page as it was.
                    if (data) {
                        try {
                            Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false);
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
                    getSupportLoaderManager().destroyLoader(loader.getId());
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    }

    /**
     * Any dismissal, including after Retry, exits the conversation through
     * handleExitConversationFromDialog.
     */
    public static class PrivateChatSetupFailedDialog extends ExitOnDismissAlertDialog {
        public static final String TAG = "PrivateChatSetupFailedDialog";
        private String mThreadId = "";

        public PrivateChatSetupFailedDialog() {
            super(R.string.private_chat_creation_failed);
        }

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
            // The arguments must carry the threadId key; an empty value gives a dialog without
            // Retry.
            Bundle bundle = getArguments();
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

    /**
     * Handles feature broadcasts. For this thread, a hasInterrupt extra updates enableInterrupt.
     * With interrupt on and no Bluetooth audio, the speaker is turned on: toggle is true only when
     * the speaker is off, so a speaker already on stays on. Otherwise the route is left as is and
     * only the menu is refreshed. A bt_Audio_Connected extra refreshes the menu for any thread.
     */
    public class ConversationFeatureReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String threadId = intent.getStringExtra("thread_id");
            if (ConversationDetail.this.threadId.equals(threadId)) {
                if (Debug.ConversationDetail.logLevel <= 2) {
                    logger.info("CDL> ConversationFeatureReceiver Receiving feature update: " + intent.toString());
                }
                if (intent.hasExtra("hasInterrupt")) {

                    enableInterrupt = intent.getBooleanExtra("hasInterrupt", false);

                    SystemAudioManager sam = SystemAudioManager.getInstance();
                    if(enableInterrupt && !BluetoothController.getInstance().isAudioConnected()) {
                        configureSpeaker(!sam.isSpeakerOn());
                    } else {
                        configureSpeaker(false);
                    }
                }
            }
            if(intent.getBooleanExtra("bt_Audio_Connected",false)) {
                configureSpeaker(false);
            }
        }
    }

}
