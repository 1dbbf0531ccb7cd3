/*
 * Shows a quick-reply screen opened from a message notification. The screen reads thread and
 * message ids from the intent, checks them, dismisses the notification, and builds a header line,
 * a one-cell preview of the message, a text reply box and a voice button fragment. A flag read in
 * onCreate picks one of two wirings. The view model path observes event streams. The other path
 * registers a local broadcast receiver for audio UI updates and a native message observer for
 * finished recordings. onStart enters the conversation, onStop exits it and finishes the activity,
 * and sending a text or finishing a recording shows a toast, vibrates and closes the screen.
 */
package com.norvibex.lanvodex.Notification;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.ConversationDetailList.AudioUiEvent;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailAudioController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCellUIController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailListCursorAdapter;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

import java.io.IOException;
import java.util.Locale;

import kotlin.Unit;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the cell UI bridge for the preview cell, handing back the single snapshot view, and as a
 * native message observer for the finished-recording message on the legacy path.
 */
public final class NotificationQuickReplyActivity extends LanvodexActivity implements
    ConversationDetailCellUIController.ConversationDetailCellUIBridge,
    NativeMessageObserver {

  private static final RVLog logger = new RVLog(NotificationQuickReplyActivity.class.getSimpleName());

  /**
   * Used both as the debug event name passed to sendTextMessage and as the fragment tag of the
   * send-error dialog.
   */
  private static final String textMsgDebugEvent="notification_reply_action_activity";
  /**
   * Passed straight to Vibrator.vibrate, which takes milliseconds, so the phone buzzes for half a
   * second.
   */
  private static final int MESSAGE_SENT_VIBRATION_DURATION = 500; //In msec.

  /**
   * Read from the "message_id" extra and checked as non-blank before any other setup uses it.
   */
  private String messageId;
  private String threadId;

  //View Element IDs which need to hidden when we take the snapshot
  private final int[] elementsToHide = {R.id.cdl_unread_dot, R.id.cdl_messageDetailMarker,
      R.id.header_text_container, R.id.cdl_fav, R.id.cdl_like_container};

  /**
   * Created in displayMessagePreview only when the message is found in the cursor, so callers must
   * check isMessagePreviewDisplayed before using it.
   */
  private ConversationDetailCellUIController conversationDetailCellUIController;
  /**
   * The one preview cell built from the adapter; getCellViewFromMessageId returns it for any ids,
   * so controller updates land on this view.
   */
  private View currentSnapShotView;

  private Conversation conversation;
  private View sendButton;
  private TextView textMsgReplyBox;
  private BasicMessagingDefaultImpl textMessageHelper =
      BasicMessagingDefaultImpl.getInstance();
  /**
   * Created together with the cell controller. The legacy path registers it for UPDATE_UI
   * broadcasts between onStart and onStop, while the view model path feeds it the intents carried
   * by audio UI events.
   */
  private ConversationDetailCellUIController.AudioCellUIReceiver mAcReceiver;
  private VoxButtonFragment voxButtonFragment;

  /**
   * True only when the preview cell was built. It gates the audio callback, receiver registration,
   * live playback in onStart and onStop, and the audio event binding.
   */
  private boolean isMessagePreviewDisplayed = false;

  /**
   * Set when "open Lanvodex" has already exited the conversation, so onStop does not exit it a second
   * time.
   */
  private volatile boolean conversationExited = false;

  /**
   * Static, so it is shared by all instances and readable outside the class; it is true between
   * onResume and onPause.
   */
  public static boolean resumed = false;
  /**
   * Fetched in onCreate only after the ids pass validation and handed to the cell controller, so
   * it stays null when onCreate returns early.
   */
  private MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Null here means onCreate stopped at validation and never fetched the manager.
    if (messageTranscriptionStatusMgr != null) {
      messageTranscriptionStatusMgr.destroy();
    }
  }

  @Override
  protected boolean shouldIncludeActionBarInTheme() {
    // ActionBar is used for API below Android 15
    return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read once per creation; every lifecycle method below branches on it to choose view model
    // streams or broadcast and observer registration.
    vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
    setContentView(R.layout.activity_notification_quick_reply);

    // The two branches match shouldIncludeActionBarInTheme: older versions keep the theme
    // ActionBar, while newer ones use a NoActionBar theme with scrims and a toolbar set as the
    // support ActionBar.
    if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
      // Use the default ActionBar provided by the OS
      setupActionBar(R.string.app_name);
    } else {
      // Android 15 - handle edge-to-edge
      // This Activity uses NoActionBar theme, so the toolbar needs to be added separately
      // Use top scrim to hide content behind status bar.
      applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
      // use solid color for gesture bar background
      applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim),
          R.attr.appBackgroundColor);
      applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim),
          findViewById(R.id.ma_right_scrim),
          R.attr.appBackgroundColor);
      keepBottomScrimAboveKeyboard();

      // Add toolbar in place of the hidden ActionBar
      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        // display back arrow
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
      }
    }

    Intent receivedIntent = getIntent();

    threadId = receivedIntent.getStringExtra("thread_id");
    messageId = receivedIntent.getStringExtra("message_id");

    // validateMessageInfo has already called finish(); the platform then goes straight to
    // onDestroy without onStart or onStop, which assume valid ids.
    if (!validateMessageInfo()) {
      return;
    }

    informNotificationManager();

    messageTranscriptionStatusMgr = MessageTranscriptionStatusMgr.Companion.getInstance();
    // Initialize common view elements
    setupUI(receivedIntent);
    // Must follow setupUI, because bindViewModel reads isMessagePreviewDisplayed, mAcReceiver and
    // voxButtonFragment, all set there.
    if (vmPathEnabled) {
      this.viewModel = createViewModel();
      bindViewModel();
    }
  }

  /**
   * Creates the view model used when the VM path is enabled, backed by the test repository
   * if one is set and by a broker based repository otherwise.
   */
  private NotificationQuickReplyViewModel createViewModel() {
    // A repository placed in repositoryForTest replaces the broker-based one; otherwise a new
    // broker repository is made for each view model creation.
    NotificationQuickReplyRepository repository =
        repositoryForTest == null
            ? new BrokerNotificationQuickReplyRepository()
            : repositoryForTest;
    // The factory ignores modelClass and always builds NotificationQuickReplyViewModel; the
    // unchecked cast holds because that is the only class requested below.
    ViewModelProvider.Factory factory = new ViewModelProvider.Factory() {
      @NonNull
      @Override
      public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new NotificationQuickReplyViewModel(repository);
      }
    };
    // ViewModelProvider scoped to this activity returns the existing instance after a
    // configuration change, so the factory and repository are used only on first creation.
    return new ViewModelProvider(this, factory).get(NotificationQuickReplyViewModel.class);
  }

  private void bindViewModel() {
    // On the view model path, finished-recording events close the screen, doing the job that the
    // native message observer does on the legacy path.
    VmStateBinder.bind(this,
        viewModel.getFinishedRecordingEvents(),
        (Unit unit) -> notifyUserAndExit());
    // Audio events are bound only with a preview, since mAcReceiver is null otherwise.
    if (isMessagePreviewDisplayed) {
      VmStateBinder.bind(this,
          viewModel.getAudioUiEvents(),
          (AudioUiEvent event) -> mAcReceiver.onReceive(LanvodexApplication.getContext(), event.getIntent()));
    }
    // Lets the voice button fragment observe the same view model instance.
    if (voxButtonFragment != null) {
      voxButtonFragment.bindViewModel(viewModel);
    }
  }

  private NotificationQuickReplyViewModel viewModel;
  private boolean vmPathEnabled;
  /**
   * Static and package visible; set it before the activity is created to swap in a repository for
   * tests.
   */
  @VisibleForTesting
  static NotificationQuickReplyRepository repositoryForTest;

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
  }

  private boolean validateMessageInfo() {
    // isAnyBlank is true for null, empty or whitespace values, so a missing extra (null) also
    // lands here.
    if (StringUtils.isAnyBlank(threadId, messageId)) {
      String errorMsg = String.format(Locale.US,
          "ThreadID or message ID was blank. Exiting the quick reply activity. threadId = '%s' and " +
              "messageId = '%s'", threadId, messageId);
      Toast.makeText(this, R.string.nqr_toast_error_msg, Toast.LENGTH_LONG).show();
      closeActivity();
      return false;
    }
    return true;
  }

  private void informNotificationManager() {
    LocalNotificationManager notificationManager = LocalNotificationManager.getInstance();
    //The notification has been opened, so remove it from the notification drawer and mark it as seen
    notificationManager.userInteractedWithMessageNotif(messageId);
    notificationManager.cancelNotifsForChat(threadId);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Entering on every start is matched by the exit in onStop or in the open-Lanvodex listener.
    final Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
    if (conversation != null) {
      try {
        // keeps the IOException handler below compilable
        if (false)
          throw (IOException) null;
        conversation.enterConversation();
      } catch (IOException e) { ErrorReporter.report(e); }
    }

    if (isMessagePreviewDisplayed) {
      // Lets the voice button be disabled while the preview audio plays and re-enabled when it
      // stops.
      conversationDetailCellUIController.setAudioMsgEventCallback(new AudioMessageReactor());
      // Registered here and unregistered in onStop, so the receiver is active only while the
      // screen is visible.
      if (!vmPathEnabled) {
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mAcReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_UI"));
      }

      // Start playback of a live audio message unless something is already playing
      if (conversation.isLive(messageId)) {
        ConversationDetailAudioController audioController = conversation.getAudioController();
        if (!audioController.isPlaying()) {
          audioController.startPlayback(messageId, false, false, 0, false);
        }
      }
    }

    // we need to register one VoT finished recording to clean up and exit the screen
    // this is independent of previous message preview feature
    if (!vmPathEnabled) {
      // Called with true here and with false in onStop, pairing registration with the visible
      // period.
      MessageBroker.registerObserverForNativeMessage(this, "finished_recording_audio_msg", true);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  private void closeActivity() {
    finish();
  }

  @Override
  protected void onStop() {

    super.onStop();
    // The conversation is looked up again by thread id rather than taken from the field set in
    // displayMessagePreview.
    final Conversation conversation = ConversationController.getInstance()
        .getConversationWithThreadId(threadId);
    // Exits the conversation entered in onStart unless the open-Lanvodex button already did.
    if (conversation != null && !conversationExited) {
      conversation.exitConversation(null);
    }
    // Stops the preview audio so playback does not continue after the screen is hidden.
    if (isMessagePreviewDisplayed) {
      if (!vmPathEnabled) {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(mAcReceiver);
      }
      ConversationDetailAudioController audioController = conversation.getAudioController();
      if (audioController.isPlaying()) {
        audioController.stopPlayback();
      }
    }

    if (!vmPathEnabled) {
      MessageBroker.registerObserverForNativeMessage(this, "finished_recording_audio_msg", false);
    }
    // The activity finishes on every stop, so it never comes back from the background; a later
    // notification tap creates a fresh instance.
    closeActivity();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Only calls super; the new intent's extras are not read, so the screen keeps showing the
    // message it was created for.
    super.onNewIntent(intent);
  }

  private void setupUI(Intent intent) {

    // The content type decides the theme, the header wording and whether the message is marked as
    // read.
    MessageHeader.CONTENT_TYPES contentType =
            MessageHeader.getContentTypeFromString(intent.getStringExtra("content_type"));
    boolean isAudioMsg = MessageHeader.CONTENT_TYPES.AUDIO.equals(contentType);
    if(isAudioMsg){
      ActivityUtils.setActivityTheme(this, R.style.Theme_Lanvodex_NotificationQuickReply_Audio);
    }

    // Setting the notification indicator at top
    String senderName = intent.getStringExtra("sender_name");
    final TextView messageFromTab = findViewById(R.id.qnr_msg_from);
    // The header combines the content type with the optional sender name; see buildSenderText.
    messageFromTab.setText(buildSenderText(contentType,senderName));

    // Setting the button to send the text message associated for reply
    sendButton = findViewById(R.id.nqr_textmsg_send_button);
    sendButton.setOnClickListener(sendTextMsgClickListener);
    // Starts disabled; replyMessageTextWatcher enables it once the box has text.
    sendButton.setEnabled(false);

    // Setting the reply text box
    textMsgReplyBox = findViewById(R.id.nqr_reply_textmsg);
    textMsgReplyBox.addTextChangedListener(replyMessageTextWatcher);

    // Setting the deep link
    findViewById(R.id.nqr_open_lanvodex).setOnClickListener(openLanvodexClickListener);

    // Controlling the theme changes if required
    if (ThemeUtils.isDarkThemeSelected()) {
      ((TextView)findViewById(R.id.nqr_open_lanvodex))
          .setTextAppearance(this, R.style.Widget_Lanvodex_NotificationQuickReply_TextStyle_Dark);
      (messageFromTab)
          .setTextAppearance(this, R.style.Widget_Lanvodex_NotificationQuickReply_TextStyle_Dark);
      ((TextView)findViewById(R.id.qnr_vox_back))
          .setTextAppearance(this, R.style.Widget_Lanvodex_NotificationQuickReply_TextStyle_Dark);
      ((TextView)findViewById(R.id.qnr_vox_back))
          .setCompoundDrawablesRelative(AppCompatResources.getDrawable(this, R.drawable.ic_open_in_new_white_24dp),
              null,
              null,
              null);
    }

    // The fragment is declared in the layout and found by id, then given the thread id of this
    // notification.
    voxButtonFragment = (VoxButtonFragment) getSupportFragmentManager().findFragmentById(R.id.qnr_vox_fragment);
    voxButtonFragment.setThreadId(threadId);

    // Also sets conversation, the cell controller, mAcReceiver and currentSnapShotView when it
    // returns true.
    isMessagePreviewDisplayed = displayMessagePreview(messageId, threadId);

    boolean isVideo = MessageHeader.CONTENT_TYPES.VIDEO.equals(contentType);
    final boolean isAudioOrVideoContent = isAudioMsg || isVideo;

    // Only messages that are not audio or video are marked as read once their preview is shown
    if (isMessagePreviewDisplayed && !isAudioOrVideoContent) {
      final boolean sendResponseToServer = true;
      // The true flag asks for the read state to be sent to the server as well.
      ConversationController.getInstance().markSingleMessageAsRead(threadId, messageId, sendResponseToServer);
    }
  }

  /*
   * Returns True if we found the message for which we want to display reply box and false otherwise
   */
  private boolean displayMessagePreview(String messageId, String threadId) {
    // Stores the conversation in the field for later use by the preview.
    conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
    if (conversation == null) return false;

    // The cursor is closed below, only after the preview view has been built from it. The early
    // return when the message is missing closes it first.
    Cursor messageCursor = MessageController.getInstance().queryConversationMessages(threadId, 1);

    // The raw cursor is wrapped so rows can be found by message id.
    ConversationDetailCursor newMessages = MessageController.getWrappedConversationDetailCursor(messageCursor);

    // Closing the raw cursor here also covers the wrapped one built on it.
    if (!isMessagePresentInCursor(newMessages, messageId)) {
      if (messageCursor != null) {
        messageCursor.close();
      }
      return false;
    }

    // Valid because isMessagePresentInCursor just confirmed the same lookup lands on a real row.
    int cursorMsgPosition = newMessages.getCursorPositionForMessageId(messageId);
    ConversationDetailListCursorAdapter cdlAdapter = new ConversationDetailListCursorAdapter(this, newMessages, threadId);
    conversationDetailCellUIController = new ConversationDetailCellUIController(conversation, this, conversation.getThreadId(),
        Utils.getMainHandler(), messageTranscriptionStatusMgr);
    conversationDetailCellUIController.setCellUIBridge(this);
    // An inner-class instance tied to this controller, so broadcasts it receives update this
    // controller's cell.
    mAcReceiver = conversationDetailCellUIController.new AudioCellUIReceiver();
    cdlAdapter.setUIController(conversationDetailCellUIController);
    cdlAdapter.setAudioController(conversation.getAudioController());

    FrameLayout flContainer = findViewById(R.id.qnr_message_preview_container);

    // Passing null as the recycled view makes the adapter inflate a fresh cell for the message's
    // position.
    currentSnapShotView = cdlAdapter.getView(cursorMsgPosition, null, flContainer, true);
    // Removes the unread dot, detail marker, header text, favourite and like controls from the
    // snapshot cell.
    hideElements(currentSnapShotView, elementsToHide);

    flContainer.addView(currentSnapShotView);

    // The cursor is closed only after getView has read the row into the cell.
    messageCursor.close();

    return true;

  }

  /**
   * Returns false for a null cursor; moveToPosition returns false for any position outside the
   * rows, so an id that does not map to a real row counts as absent.
   */
  private static boolean isMessagePresentInCursor(ConversationDetailCursor newMessages, String messageID) {

    if (newMessages == null) {
      return false;
    }

    int cursorMsgPosition = newMessages.getCursorPositionForMessageId(messageID);

    return newMessages.moveToPosition(cursorMsgPosition);

  }

  /**
   * Ids not present in the cell are skipped rather than failing.
   */
  private void hideElements(View cellView, int[] elementsToHide) {
    for (int viewId : elementsToHide) {
      View element = cellView.findViewById(viewId);
      if (element != null) {
        element.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A blank or null name uses the plain string alone, for example text_message for TEXT. A
   * non-blank name uses the matching "_from" string, then a space and the name.
   */
  private String buildSenderText(MessageHeader.CONTENT_TYPES contentType,String senderName) {

    StringBuilder stringBuilder = new StringBuilder();
    boolean isSenderNameBlank = StringUtils.isBlank(senderName);

    String typeStr;
    switch (contentType) {
      case AUDIO:
        typeStr = getString(isSenderNameBlank
            ? R.string.audio_message
            : R.string.audio_message_from);
        break;
      case TEXT:
        typeStr = getString(isSenderNameBlank
            ? R.string.text_message
            : R.string.text_message_from);
        break;
      case IMAGE:
        typeStr = getString(isSenderNameBlank
            ? R.string.picture_message
            : R.string.picture_message_from);
        break;
      case VIDEO:
        typeStr = getString(isSenderNameBlank
            ? R.string.video_message
            : R.string.video_message_from);
        break;
      // Every other content type falls back to the generic new-message wording.
      default:
        typeStr = getString(isSenderNameBlank
            ? R.string.new_message
            : R.string.new_message_from);
    }

    stringBuilder.append(typeStr);
    if (!isSenderNameBlank) {
      stringBuilder.append(" ");
      stringBuilder.append(senderName);
    }
    return stringBuilder.toString();

  }

  /**
   * Reached from the text send listener, from view model finished-recording events and from the
   * native message via messageSentActions.
   */
  private void notifyUserAndExit() {

    // Displaying toast message after msg has been sent.
    Toast.makeText(this,
        R.string.message_sent,
        Toast.LENGTH_SHORT).show();

    // vibrate the phone to signal the msg has been sent to the user
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    vibrator.vibrate(MESSAGE_SENT_VIBRATION_DURATION);

    closeActivity();
  }

  /**
   * Hands the user off to the full app at this thread and message, then closes this screen.
   */
  private final View.OnClickListener openLanvodexClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Intent notificationIntent = LocalNotificationManager.buildNotificationIntent(threadId);
      notificationIntent.putExtra("message_id", messageId);

      Conversation conversation = ConversationController.getInstance()
          .getConversationWithThreadId(threadId);
      if(conversation != null) {
        // Exiting here and setting the flag stop onStop, which runs after this activity finishes,
        // from exiting the conversation a second time.
        conversation.exitConversation(null);
        conversationExited = true;
      }

      startActivity(notificationIntent);
      closeActivity();
    }

  };

  private final View.OnClickListener sendTextMsgClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {

      final String messageText = textMsgReplyBox.getText().toString();

      // Whitespace-only text is not sent, yet the box is still cleared below.
      if (!StringUtils.isBlank(messageText)) {
        try {
          textMessageHelper.sendTextMessage(messageText, threadId, "notif_reply_screen", textMsgDebugEvent);
          notifyUserAndExit();
        } catch (Exception e) {
          // On any send failure the error dialog is shown and the screen stays open for another
          // try.
          new TextMessageErrorDialog().show(getSupportFragmentManager(), textMsgDebugEvent);
        }
      }

      // Clearing fires the text watcher, which disables the send button again.
      textMsgReplyBox.setText("");
    }
  };

  /*
  Enabling the text message send button if the reply text is not empty.
 */
  private final TextWatcher replyMessageTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

      // Any character, whitespace included, enables sending; the send listener then drops blank
      // text.
      int replyMessageLength = s.length();
      sendButton.setEnabled(replyMessageLength > 0);

    }
  };

  /**
   * Posted through runOnUiThread, which runs it at once when already on the UI thread and
   * otherwise queues it there.
   */
  private Runnable messageSentActions = new Runnable() {
    @Override
    public void run() {
      notifyUserAndExit();
    }
  };


  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Permission results are passed to PermUtils under the same "notif_reply_screen" tag used when
    // sending text.
    PermUtils.trackMixpanelEvents("notif_reply_screen", permissions, grantResults);
  }

  @Override
  public View getCellViewFromMessageId(String messageId, String threadId) {
    // The ids are ignored because the screen holds only one cell.
    return currentSnapShotView;
  }

  /**
   * Set as the audio event callback in onStart, so the voice button cannot be used while the
   * preview audio plays.
   */
  private class AudioMessageReactor implements ConversationDetailCellUIController.AudioMessageEventCallback {

    @Override
    public void audioMessageStop() {
      voxButtonFragment.enable();
    }

    @Override
    public void audioMessagePlay() {
      voxButtonFragment.disable();
    }
  }

  @Override
  public void handleMessage(String message, Object data) {
    // Only the finished-recording message is acted on; other messages are ignored.
    if ("finished_recording_audio_msg".equals(message)) {
      runOnUiThread(messageSentActions);
    }
  }

  /**
   * Public, static and without constructor arguments, as fragments must be for the fragment
   * manager to recreate them.
   */
  public static final class TextMessageErrorDialog extends LanvodexDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Context context = getActivity();
      // The dialog has a title and message but no buttons.
      return new AlertDialog.Builder(context)
          .setTitle(context.getString(R.string.problem_occurred))
          .setMessage(context.getString(R.string.nqra_textmsg_send_error))
          .create();
    }
  }
}
