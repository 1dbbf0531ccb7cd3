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

import j$.util.DesugarCollections;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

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

   public static class ProfileFetchDialog extends DismissibleLoadingDialog {
      final static String TAG = "ProfileFetchDialog";

      public ProfileFetchDialog() {
         super(R.string.fetching_user_info);
      }
   }

   public static class PrivateSessionSetupDialog extends DismissibleLoadingDialog {
      final static String TAG = "FetchingKeysDialog";

      public PrivateSessionSetupDialog() {
         super(R.string.setup_private_session);
      }

      /**
       * Cancelling private-session setup leaves the conversation before the normal cancel handling
       * runs.
       */
      @Override public void onCancel(DialogInterface dialog) {
         handleExitConversationFromDialog(this);
         super.onCancel(dialog);
      }
   }

   private static void handleExitConversationFromDialog(LanvodexDialogFragment dialog) {
      // The dialog may already be detached, so a null or dead activity is skipped. The cast
      // assumes the dialog is shown only by ConversationDetail.
      FragmentActivity activity = dialog.getActivity();
      if (activity != null && ActivityUtils.isActivityAlive(activity)) {
         ((ConversationDetail) activity).exitConversation();
      }
   }

   static ConversationDetailRepository repositoryForTest;

   public class ConversationUiUpdater extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         runOnUiThread(new Runnable() {
            @Override public void run() {
               try {
                  // The adapter is null until the list is set up; broadcasts before then are
                  // ignored.
                  if (adapter != null) {
                     // Requeries with the current page count, so the pages already loaded stay
                     // loaded after the update. Any failure is logged and the adapter keeps its
                     // old cursor.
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

   private static RVLog logger = new RVLog("ConversationDetail");
   private static RVLog speakerLogger = new RVLog("SpeakerModeDebug");
   public static final String STATE_LOG_TAG = "ENG7973_STATE";
   public final static int RESULT_YES = 1;
   public final static int RESULT_NO  = 0;
   public final static int SHOULD_FINISH = 0;
   public final static String SUB_REQUEST_CODE_KEY = "sub_request_code";
   private static final int GENERAL_SETTINGS = 7006;
   private static final int CONVERSATION_LOADER_ID = 102;

   private ProfileFetchDialog profileFetchDialog;

   public static final String DISPLAY_INITIAL_SCREENS = "display_initial_helper_screens";

   private final static String LIST_SELECTION_KEY    = "cdl_detail_view_selected";
   private final static String LIST_PAGES_KEY        = "cdl_detail_view_numpages";

   private final ConversationFeatureReceiver conversationFeatureReceiver = new ConversationFeatureReceiver();

   public static final int CAMERA_PIC_REQUEST      = 10;
   public static final int GALLERY_PIC_REQUEST     = 11;
   public static final int DBX_CHOOSER_REQUEST     = 30;
   public static final int VIEW_PUBLIC_PROFILE     = 13;
   public static final int EDIT_PROFILE            = 14;
   public static final int VOX_DETAIL              = 15;
   public static final int GIPHY_CHOOSER_REQUEST   = 16;
   public static final int TRANSCRIPTION_REQUEST = 17;
   public static final int SUMMARIZATION_REQUEST = 18;


   public static boolean resumed = false;

   /**
    * Static and synchronized, so every instance shares one log and writers from other threads do
    * not clash.
    */
   private static final List<String> PREDICTIVE_BACK_STATE_LOG = DesugarCollections.synchronizedList(new ArrayList<>());

   private final ConversationUiUpdater uiUpdater = new ConversationUiUpdater();

   boolean isGroupInitialRequired = false;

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
    * Starts at one page; pull-to-refresh raises it. Atomic because the UI updater and the
    * refresher read it.
    */
   private AtomicInteger numPages = new AtomicInteger(1);

   /**
    * The list view and adapter
    */
   private ConversationDetailListCursorAdapter adapter;
   private ConversationDetailCellUIController.AudioCellUIReceiver acui;
   private StickyListHeadersListView listView;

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

   int currentListPosition = -1;
   int currentListTopOffset = 0;

   /**
    * TTS engine
    */
   private TextToSpeech tts = null;
   private boolean isViewDimmed = false;
   private boolean enableInterrupt = false;

   /**
    * TextView to handle titles on activity
    */
   private TextView chatTitleView;

   /**
    * Handler for UI things related to this conversation
    */
   private Handler uiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());

   /**
    * The current conversation for this model
    */
   private volatile Conversation conv = null;

   private ProgressDialog loadConversationDialog = null;

   private String scrollToMessageId = null;

   private boolean speakerStateBeforeProximity = false;

   private volatile boolean firstViewOfConversation = false;

   private boolean invokedFromNux = false;
   private String invokedFrom = "";
   private boolean firedFromDeepLinkParser = false;
   
   private boolean returningFromChildActivity = false;

   private boolean hasBeenDisplayedOnce = false;

   private ProgressDialog spinnerConversationDialog = null;

   private ConversationDetailAudioController audioController;

   private AnimationDrawable incomingLiveAnimation;

   private JSONObject mpProperties = null;

   private volatile boolean isInitialized = false;

   private volatile boolean isCursorInitialized = false;

   private volatile boolean started = false;

   /**
    * ListView handling
    */
   private SwipeRefreshLayout swipeRefreshLayout;
   /**
    * Volatile so a reader on another thread sees the most recently started task.
    */
   volatile private AsyncTask<Integer, Void, Cursor> refresherTask;

   private MessageOperationsUIHelper messageOperationsUIHelper;

   private boolean conversationExited;

   /**
    * Current thread id
    */
   private String threadId;

   private ConversationDetailCellUIController uiController;

   protected volatile MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr;

   private ConversationDetailViewModel viewModel;
   private boolean vmPathEnabled;
   private Runnable reinitActivityRunnable;
   private BulkSummarizeViewModel bulkSummarizeViewModel;
   private boolean isRestored;
   private boolean backExitMarkerLogged;
   private LayoutInflater inflater;
   private OnBackPressedCallback predictiveBackEmojiCallback;

   private BroadcastReceiver onNewMessageBroadcastReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
         // The time is taken before posting to the UI thread, so the logged delay includes the
         // time spent waiting in the main queue.
         final long receiveTime = System.currentTimeMillis();
         runOnUiThread(new Runnable() {
            @Override public void run() {
               onNewMessage(receiveTime);
            }
         });
      }
   };

   private ConversationAudioReceiver audioReceiver = new ConversationAudioReceiver() {
      @Override
      protected void playNextAudioMessage(int nextIndex) {
         // Audio callbacks may come off the main thread; jumping to the next cell touches views,
         // so it is posted to the UI thread.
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

   private final SwipeRefreshLayout.OnRefreshListener listOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
         if (!isFinishing()) {
            // Normal transcript mode autoscrolls only when the last row is already visible, so
            // loading older pages keeps the reader's place.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            if (vmPathEnabled) {
               // On the view-model path the page count comes back from loadMore; on the other path
               // it is bumped first and the new count is passed to the task.
               numPages.set(viewModel.loadMore());
            } else {
               refresherTask = new RefresherTask().executeOnExecutor(refresherExecutor, numPages.incrementAndGet());
            }
            // Read after either branch so the cell controller sees the updated count.
            uiController.setNumPages(numPages.get());
            if (Debug.ConversationDetail.logLevel <= 2) {
               logger.info(String.format(Locale.US, "User pulled to refresh, fetching %d number of message pages", numPages.get()));
            }
         }
      }
   };

   private SwipeRefreshLayout.OnRefreshListener emptyOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
         // Stops the spinner at once without loading more pages.
         swipeRefreshLayout.setRefreshing(false);
      }
   };

   @UiThread
   private void onNewMessage() {
      onNewMessage(System.currentTimeMillis());
   }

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
      // Pending inserts must be committed before cloning, or the clone would not contain the
      // message that triggered this call.
      ccn.commitPendingInsertMessages();
      long commitDuration = System.currentTimeMillis() - commitStartTime;
      // Commits over half a second are logged as a possible bottleneck.
      if (commitDuration > 500) {
         logger.warn("CDL> UPDATEMSG> commitPendingInsertMessages took " + commitDuration + "ms - possible bottleneck!");
      }

      logger.info("CDL> UPDATEMSG> Updating CDL with new cursor data. Delay from receive: " + (uiUpdateStartTime - receiveTime) + "ms");
      long cursorCloneStartTime = System.currentTimeMillis();
      Cursor netcursor = ccn.cloneCursor();
      // A null clone leaves the adapter on its previous cursor rather than swapping in nothing.
      if(null == netcursor) {
         logger.warn("PULL>Empty netcursor, not updating UI");
         return;
      }
      adapter.changeCursor(netcursor);

      long totalProcessingTime = System.currentTimeMillis() - receiveTime;
      // Anything over one second from broadcast receipt to cursor swap is logged as a possible UI
      // delay.
      if (totalProcessingTime > 1000) {
         logger.warn("CDL> UPDATEMSG> Total message processing took " + totalProcessingTime + "ms (receive\u2192UI update). Possible UI delay!");
      }

      // Only the newest row is checked; moveToLast is false on an empty cursor, so nothing below
      // runs and no scroll happens.
      if(netcursor.moveToLast()){
         // Column 16 holds the content type, column 4 the sender id
         String contentType  = netcursor.getString(16);
         String recepientId   = netcursor.getString(4);
         // Assumes SessionManager already holds a user id; a null id would throw here.
         if( SessionManager.getInstance().getUserId().equals(recepientId)) {
            if (Debug.ConversationDetail.logLevel <= 2) {
               logger.info("CDL> UPDATEMSG> onNewMessageBroadcastReceiver abort broadcast() bcuz it's our own msg.");
            }
            // Auto-adding is guarded by the contact flag, which is set right after, so this runs
            // at most once per conversation object.
            if (conv.isHotLine() && !conv.getIsContact()) {
               addProfileAsContact(conv.getSingleLineWith());
               //do it once; if they bring this profile back to life, too bad
               conv.setIsContact(true);
            }
         }
         if( MessageHeader.CONTENT_TYPES.MODIFY_CHAT_NAME.equalStringType(contentType)) {
            // A chat-name change reloads the subject and refreshes the title right away.
            subject = getSubject();
            setTitle(subject);
         }

         if( (MessageHeader.CONTENT_TYPES.MODIFY_CONTROLLED_CHAT.equalStringType(contentType))) {
            // A controlled-chat change can change which menu items apply, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
         }
         scrollListToEnd();
      }
   }

   @UiThread
   private void scrollListToEnd() {
      if (null != listView) {
         int firstVisiblePosition = listView.getFirstVisiblePosition();
         int lastVisiblePosition = listView.getLastVisiblePosition();
         int count = listView.getCount();

         // Scrolls only when the list is taller than the screen and the last visible row is the
         // final row or the one before it, so a reader scrolled up is left in place. With 50 rows,
         // rows 40 to 48 visible: 49 > 8 and 48 >= 48, so it scrolls to row 49.
         if (count - 1 > lastVisiblePosition - firstVisiblePosition && lastVisiblePosition >= (count-2)) {
            listView.smoothScrollToPosition(count - 1);
         }
      }
   }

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
      // The talk button is reconfigured on every configuration change, whatever the orientation.
      configureTalkButton();
   }

   @Override
   public void setTitle(CharSequence title) {
      // Falls back to the activity title when the custom title view is not present. The lock icon
      // is added only for private hotlines and private group chats.
      if (chatTitleView != null) {
         chatTitleView.setText(title);

         if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            chatTitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.admincontrol_privatechat_lock_icon_white, 0, 0, 0);
         }
      } else {
         super.setTitle(title);
      }
   }

   class ProfileContentObserver extends ContentObserver {
      public ProfileContentObserver(Handler handler) {
         super(handler);
      }

      @Override
      public void onChange(boolean selfChange)
      {
         if (adapter != null) {
            // The bottom state must be read before notifyDataSetChanged, since the refresh can
            // change the visible rows. Off the bottom, normal mode stops the refresh pulling the
            // list down; at the bottom, always-scroll keeps it following new rows.
            boolean wasAtEnd = isAtBottomOfList();
            if(!wasAtEnd) {
               listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }
            adapter.notifyDataSetChanged();
            if(wasAtEnd) {
               listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            }
         }
         subject = getSubject();
         setTitle(subject);
      }
   }

   private static final String dialogBundleThreadIdKey = "threadId";
   private PrivateSessionSetupDialog privateSessionSetupDialog;

   private final static int CONV_PROFILE_LOADER_ID = 103;
   private final static String ZERO_TIME_STRING = "00:00";

   private static final String EXTRA_REPLY_TO_BUNDLE = "extra_reply_to_bundle";
   private AlertDialog convErrorAlert;
   private NativeMessageObserver checkWhenConversationLoaded;

   private static final int CHAT_MENU_STAR = 7000;
   private static final int CHAT_MENU_SETTINGS = 6999;

   private static final String TEXT_MSG_BOX_OPEN = "text_msg_box_open";

   private AlertDialog tapToTalkForcedAlert;

   private ProfileContentObserver profileContentObserver;

   /**
    * Static and single-threaded, so refresh tasks from every instance run one at a time, in submit
    * order.
    */
   private static final ExecutorService refresherExecutor = Executors.newSingleThreadExecutor();


   private DialogInterface.OnClickListener shareDialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         // Admin control is switched off before the link is shared.
         ConversationController.getInstance().setAdminControl(threadId, false);
         shareChatLink();
      }
   };

   private SafetyNumberNotifTask mSafetyNumberNotifTask = null;
   PGCActiveUsersInThreadViewModel mPgcActiveUsersInThreadViewModel = null;

   int CONVERSATION_DETAIL_LIST_REFRESH_DELAY = 300;
}
