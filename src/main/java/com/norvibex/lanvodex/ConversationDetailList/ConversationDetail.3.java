package com.norvibex.lanvodex.ConversationDetailList;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.norvibex.lanvodex.Analytics.LanvodexMethodProfiler;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.NewGroupChatMember;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.LanvodexSignal.PGCActiveUsersInThread;
import com.norvibex.lanvodex.LanvodexSignal.PGCActiveUsersInThreadViewModel;
import com.norvibex.lanvodex.LanvodexSignal.PGCActvUsrsInTidVwMdlNewInstanceFactory;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.bulksummarize.BulkSummarizeViewModel;
import com.norvibex.lanvodex.contacts.SyncController;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Chat screen for one thread. It has two data paths, chosen once in onCreate: a view model path
 * and a legacy loader path that reads the main-thread cursor clone. A deep-link launch only adds
 * the current user to the chat and then finishes.
 */
public class ConversationDetail extends LanvodexListActivity
        implements ActivateDevice, NativeMessageObserver,
        ConversationDetailCellUIController.ConversationDetailCellUIBridge,
        MessageOperationsUIHelper.MessageOperationUIListener,
        LoaderManager.LoaderCallbacks<Conversation>,
        ConversationActionBarInterface,
        ConversationController.AddMemberCallback,
        ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
        CameraManager.CameraManagerReplyToBundleRetrieverInterface {

    private static RVLog logger = new RVLog("ConversationDetail");

    /**
     * Static, so the flag is shared by every instance. handleResume sets it true only when a
     * conversation was found.
     */
    public static boolean resumed = false;
    private ConversationDetailViewModel viewModel;
    private boolean vmPathEnabled;

    // Test seam: when set, createViewModel() uses this repository instead of the controller-backed one.
    static ConversationDetailRepository repositoryForTest = null;

    private ConversationDetailAudioController audioController = null;
    private String threadId = null;
    private String userId = null;
    private ConversationDetailCellUIController uiController;
    private ConversationActionBar conversationActionBar;
    private BulkSummarizeViewModel bulkSummarizeViewModel;
    private ProfileContentObserver profileContentObserver;
    private final ConversationFeatureReceiver conversationFeatureReceiver = new ConversationFeatureReceiver();
    private final ConversationUiUpdater uiUpdater = new ConversationUiUpdater();
    boolean isGroupInitialRequired = false;
    private volatile boolean isSyncing = false;
    /**
     * Number of pages to load. It starts at 1 and, on the view model path, is overwritten with the
     * view model's page count on each load.
     */
    private AtomicInteger numPages = new AtomicInteger(1);
    // true if the option "Interrupt Mode" is available and the conversation has the appropriate tag; false otherwise
    private boolean enableInterrupt = false;
    /**
     * Bound to the main looper, so the profile observer and the cell UI controller post their work
     * to the UI thread.
     */
    private Handler uiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());
    private volatile Conversation conv = null;  // May be null if no conversation exists for the thread id.
    private String scrollToMessageId = null;
    private AlertDialog tapToTalkForcedAlert;
    private boolean firedFromDeepLinkParser = false;
    private ProgressDialog spinnerConversationDialog = null;
    private volatile boolean isCursorInitialized = false;

    private SafetyNumberNotifTask mSafetyNumberNotifTask = null;

    protected volatile MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr; // This is initialized in registerControllers.

    PGCActiveUsersInThreadViewModel mPgcActiveUsersInThreadViewModel = null;

    private TextView chatTitleView;

    private ConversationDetailListCursorAdapter adapter;

    private ConversationDetailCellUIController.AudioCellUIReceiver acui;

    private TextView privateChatStateView;

    private MessageOperationsUIHelper messageOperationsUIHelper;

    /**
     * Also used as the delay before scrollToMessage looks the message up, which gives the list 300
     * ms to refresh first.
     */
    int CONVERSATION_DETAIL_LIST_REFRESH_DELAY = 300;

    private SwipeRefreshLayout swipeRefreshLayout;

    class ProfileContentObserver extends ContentObserver {
        public ProfileContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Read the field once so the null check and the refresh act on the same adapter.
            ConversationDetailListCursorAdapter a = adapter;
            if (a != null) {
                // When the user has scrolled up, switch to normal transcript mode before the
                // refresh so the list doesn't jump to the bottom. Always-scroll is restored only
                // when the list was already at the bottom.
                final boolean isAtBottom = isAtBottomOfList();
                if (!isAtBottom) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                }
                a.notifyDataSetChanged();
                if (isAtBottom) {
                    listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }
            // A profile change can rename members, so the title is rebuilt as well.
            subject = getSubject();
            setTitle(subject);
        }
    }

    @UiThread
    private boolean handleResume() {
        // Returns false and reports an error when no conversation exists. None of the resume setup
        // below runs in that case.
        if (conv != null) {
            final int logLevel = Debug.ConversationDetail.logLevel;
            enableInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() &&
                    conv.hasInterruptTag();

            MessageBroker.registerObserverForNativeMessage(this, "proximity sensor blocked", true);

            consumeContent();

            // Refresh the cursor data
            ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
            if (cursor != null) {
                // The view model path refreshes through the view model. Either path still checks
                // for new messages in the background.
                if (vmPathEnabled) {
                    // VM path: the view model refreshes the data.
                    viewModel.refresh();
                    checkForNewMessagesInBackground(cursor);
                } else {
                    // Legacy path: read directly from the main-thread cursor clone.
                    long startCommitTime = System.currentTimeMillis();
                    // Pending inserts must be committed before the clone is taken, or the adapter
                    // would miss them. Commits slower than 500 ms are logged.
                    cursor.commitPendingInsertMessages();
                    long endCommitTime = System.currentTimeMillis() - startCommitTime;
                    if (endCommitTime > 500)
                        logger.warn("CDL> RESUME> commitPendingInsertMessages took " + endCommitTime + "ms");
                    checkForNewMessagesInBackground(cursor);
                    adapter.changeCursor(cursor.cloneCursor());
                }
            }

            if (SyncController.getInstance().isSyncing()) {
                // The flag stops the progress bar from being turned on again on each resume while
                // the same sync is still running. It is always cleared when no sync is running.
                if (!isSyncing) {
                    isSyncing = true;
                    setSupportProgressBarIndeterminateVisibility(true);
                }
            } else {
                isSyncing = false;
                setSupportProgressBarIndeterminateVisibility(false);
            }

            configureSpeaker(false);

            restoreListViewPosition();

            configureTtsButton();

            checkForConnectivity();

            configureTalkButton();

            updateActionBarIcon();

            comingToForeground();

            audioController.updateClickTimeIfNecessary();

            // The hidden and recall observers serve only the legacy path. The view model path gets
            // these changes through its own state.
            if (!vmPathEnabled) {
                MessageBroker.registerObserverForNativeMessage(this, "hidden", threadId, true);
                MessageBroker.registerObserverForNativeMessage(this, "recall_operation_state_changed", true, false);
            }

            boolean isPrivateHotLine = Utils.isPrivateHotLine(threadId);
            boolean isGroupChat = Utils.isPrivateGroupChat(threadId);
            // Private hotlines and private group chats need an active device. Without one, the
            // non-active UI is shown and the safety number setup is skipped.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decide once per Activity instance — not in each event handler.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();

        final int logLevel = Debug.ConversationDetail.logLevel;

        LanvodexMethodProfiler.getInstance().startEventTracking("CONVERSATION_LOADED");

        setContentView(R.layout.conversation_detail);
        insertSystemBarInsetsLeftRightBottom(findViewById(R.id.cdl_mainRelativeLayout));
        applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
        addPaddingForSystemGestureInsetsBottom(findViewById(R.id.cdl_action_bar_container));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.conversation_detail_actionbar_title);
            actionBar.setDisplayShowCustomEnabled(true);
            chatTitleView = findViewById(R.id.cdl_action_bar_title);
        }

        userId = SessionManager.getInstance().getUserId();

        readFromBundle(savedInstanceState);
        setupPredictiveBackHandling();

        // Deep-link launch: the conversation, controllers and observers are not set up.
        // addMemberSucceeded finishes the Activity.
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
                isCursorInitialized = true;
            }

            /* Step-2 */
            AudioPlayerServiceKt.Companion_2.startService(this,
                    AudioUtils.buildTransferAudioControlIntent(threadId));

            /* Step-3 */
            if (vmPathEnabled) {
                // The view model must exist before binding, and its observers are bound before
                // load() starts the first fetch.
                viewModel = createViewModel();
                bindViewModel();
                conversationActionBar.maybeBindViewModel();
                viewModel.load(numPages.get());
            } else {
                // Loader id 102 with this Activity as callbacks. forceLoad starts the load now
                // rather than waiting for a content change.
                LoaderManager.getInstance(this).<Conversation>initLoader(102, null, this).forceLoad();
            }

            /* Step-4 */
            initializeUIComponents();

            /* Step-5 */
            registerControllers();

            messageOperationsUIHelper = new MessageOperationsUIHelper(this, this);

            setupProUpgradeBanner();
            setupPrivateChatStateView();

            /* Step-6 */
            if (conv != null) {
                enableInterrupt = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() &&
                        conv.hasInterruptTag();
            }

            boolean forcedTapToTalkEnabled = false;
            boolean forcedTapToTalkInformed = false;
            PreferencesCache prefCache = LanvodexApplication.getInstance().getPreferences();
            if (prefCache != null) {
                forcedTapToTalkEnabled = prefCache.readBoolean("tap_to_talk_default_forced", false);
                forcedTapToTalkInformed = prefCache.readBoolean("tap_to_talk_default_forced_informed", false);
            }
            // The notice is shown only once. The "informed" flag is written in the background
            // while the dialog is shown right away. When preferences are unavailable, both flags
            // read false and no dialog appears.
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

            if (isGroupInitialRequired) {
                animateAndSetUpClickListeners();
            }

            /* Step-7: Register Receivers/Observers */
            registerObservers();
        }
        
        // Created on both the deep-link and normal paths.
        bulkSummarizeViewModel = new ViewModelProvider(this).get(BulkSummarizeViewModel.class);
    }

    private void scrollToMessage() {
        // A null or empty id means no scroll was requested.
        if (scrollToMessageId != null && !scrollToMessageId.isEmpty()) {
            final int DELAY_MILLIS = CONVERSATION_DETAIL_LIST_REFRESH_DELAY;
            Utils.getMainHandler().postDelayed(() -> {
                ConversationDetailCursor cdlCursor = MessageController.getInstance().getConversationDetailCursor();
                if (cdlCursor == null) {
                    logger.error("CDL> scrollToMessage> cdlCursor is null, cannot scroll to message");
                    return;
                }
                int indexToScroll = cdlCursor.getCursorPositionForMessageId(scrollToMessageId);
                // When the message is not in the cursor yet, a refresh is triggered instead.
                // scrollToMessageId is kept, so it is cleared only after a successful jump.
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
                        swipeRefreshLayout.setRefreshing(true);
                        listOnRefreshListener.onRefresh();
                    });
                }
            }, DELAY_MILLIS);
        }
    }

    private void addMyselfToThisChat(String tid, String uid) {
        // Both ids must be non-empty. The member add runs on the high-priority background executor
        // and reports back through addMemberSucceeded or addMemberFailed on this Activity.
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

    @Override
    public void addMemberSucceeded() {
        if (spinnerConversationDialog != null && spinnerConversationDialog.isShowing()) {
            spinnerConversationDialog.dismiss();
        }

        // A missing chat is only logged. The Activity finishes in either case.
        if ((threadId != null) && (StringUtils.isNotBlank(threadId))) {
            Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
            if (conv == null) {
                logger.error("Chat not found. TID=" + threadId);
            }
        }
        finish();
    }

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
            // Request codes 10 and 1 share one handler. The first two results must both be granted
            // before the photo picker or camera opens.
            case 10:
            case 1: {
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
            // Code 3 is the audio permission. Once granted, the audio player service is started.
            case 3: {
                if (ArrayUtils.isNotEmpty(grantResults)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AudioPlayerServiceKt.Companion_2.startService(this,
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

    private void setupPrivateGroupChatObservers() {
        if (Utils.isPrivateGroupChat(threadId)) {
            ViewModelProvider.Factory pgcActvUsrsInTidVwMdlNewInstanceFactory = new PGCActvUsrsInTidVwMdlNewInstanceFactory(
                    getApplication(), threadId);

            mPgcActiveUsersInThreadViewModel = ViewModelProviders.of(this, pgcActvUsrsInTidVwMdlNewInstanceFactory).
                    get(PGCActiveUsersInThreadViewModel.class);

            // Every change to the active users starts a new SafetyNumberNotifTask.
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

    @Override
    public void registerControllers() {
        // Falls back to a fresh lookup when onCreate found no conversation.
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
        // The cell UI controller and its audio receiver are created only once per Activity, so a
        // repeated call keeps the existing ones.
        if (uiController == null) {
            uiController = new ConversationDetailCellUIController(conv, this, threadId, uiHandler, messageTranscriptionStatusMgr);
            acui = uiController.new AudioCellUIReceiver();
            uiController.setCellUIBridge(this);
        }
    }

    private void registerObservers() {
        profileContentObserver = new ProfileContentObserver(uiHandler);
        // Registered on uiHandler, so onChange runs on the main thread.
        getContentResolver().registerContentObserver(MessageContentProvider.CONTENT_PROFILE_URI, false, profileContentObserver);
        LocalBroadcastManager.getInstance(LanvodexApplication.getContext())
                .registerReceiver(conversationFeatureReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_FEATURE"));
        // The feature receiver is always registered. The REFRESH_UI receiver is registered only on
        // the legacy path.
        if (!vmPathEnabled) {
            // Only the legacy path listens for UI refresh broadcasts.
            LocalBroadcastManager.getInstance(LanvodexApplication.getContext())
                    .registerReceiver(uiUpdater, new IntentFilter("com.norvibex.lanvodex.intent.action.REFRESH_UI"));
        }
        conversationActionBar.registerImagePickerObserver(this);
    }

    private ConversationDetailViewModel createViewModel() {
        ConversationDetailRepository repo = repositoryForTest != null
                ? repositoryForTest
                : new ControllerConversationDetailRepository();
        // A null thread id is passed to the view model as "".
        final String tid = threadId != null ? threadId : "";
        final ConversationDetailRepository repository = repo;
        // The factory ignores modelClass and always builds a ConversationDetailViewModel.
        // ViewModelProvider reuses a stored instance for this Activity, so the factory runs only
        // when none exists yet.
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
        VmStateBinder.bind(this, viewModel.getLoaded(), result -> {
            // The page count is synced first, then the legacy onLoadFinished is reused with a null
            // loader.
            numPages.set(viewModel.pageCount());
            onLoadFinished(null, result.getConversation());
        });
        // Swap the adapter cursor on every message list change.
        VmStateBinder.bind(this, viewModel.getMessageList(), finiteList -> {
            if (adapter != null) {
                android.database.Cursor oldCursor = adapter.getCursor();
                // The previous cursor is closed before the new one is installed.
                if (oldCursor != null) {
                    oldCursor.close();
                }
                adapter.changeCursor(finiteList.getCursor());
                adapter.notifyDataSetChanged();
            }
        });
        // Update a single cell; delivered only while resumed.
        VmStateBinder.bindResumed(this, viewModel.getCellUpdates(), msgId -> {
            if (adapter != null) {
                adapter.updateRowById(msgId);
            }
        });
        VmStateBinder.bind(this, viewModel.getAudioUiEvents(), state -> {
        });
        // Repaint all items after a page result.
        VmStateBinder.bind(this, viewModel.getPageResults(), pageResult -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
