package com.norvibex.lanvodex.ConversationDetailList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;

import com.dropbox.chooser.android.DbxChooser;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;

import j$.util.DesugarCollections;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;

public class ConversationDetail extends LanvodexListActivity implements ActivateDevice, NativeMessageObserver,
  ConversationDetailCellUIController.ConversationDetailCellUIBridge,
  MessageOperationsUIHelper.MessageOperationUIListener,
  LoaderManager.LoaderCallbacks<Conversation>, ConversationActionBarInterface,
  ConversationController.AddMemberCallback,
  ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
  CameraManager.CameraManagerReplyToBundleRetrieverInterface {

  private static RVLog logger = new RVLog("ConversationDetail");
  private static final List<String> PREDICTIVE_BACK_STATE_LOG =
    DesugarCollections.synchronizedList(new ArrayList<>());
  private volatile Conversation conv = null;
  private String threadId = null;
  private String userId;
  private ConversationDetailAudioController audioController;
  private ConversationActionBar conversationActionBar;
  private MessageOperationsUIHelper messageOperationsUIHelper;
  private ConversationDetailListCursorAdapter adapter;
  private OnBackPressedCallback predictiveBackEmojiCallback;
  private boolean conversationExited;

  private boolean invokedFromNux = false;
  private boolean returningFromChildActivity = false;
  private JSONObject mpProperties = null;
  private AlertDialog convErrorAlert;

  private volatile boolean isInitialized = false;

  private Runnable reinitActivityRunnable;

  private DialogInterface.OnClickListener shareDialogClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      ConversationController.getInstance().setAdminControl(threadId, false);
      shareChatLink();
    }
  };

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
      // This is posted from finally, so the preview refresh runs 4000 ms later even when analytics
      // tracking fails or conv is null.
      Utils.getMainHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          ConversationController.getInstance().updateConversationWithLatestPreviewByThreadId(threadId);
        }
      }, 4000);
    }
  }

  @UiThread
  private void handleRevoxResultFromServer(Bundle resultSet) {
    String messageId = conv.getSelectedMessageId();
    MessageHeader mHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
    MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(mHeader);
    // A missing result_code defaults to 1012, and only 1010 counts as success, so a bundle without
    // a code takes the failure branch.
    int resultCode = resultSet.getInt("result_code", 1012);
    int choice = resultSet.getInt("choice");
    String threadId;
    // This local shadows the field. A non-empty url is used as the thread id; otherwise the
    // header's thread is used.
    if (TextUtils.isEmpty(resultSet.getString("url"))) {
      threadId = mHeader.getThreadId();
    } else {
      threadId = resultSet.getString("url");
    }
    JSONObject props;
    // Only starred chats get header-derived properties; other chats start from an empty object.
    if (Utils.isStarredChat(threadId)) {
      props = MessageOperationsUIHelper.createMpPropertyJson(mHeader, "chatScreen");
    } else {
      props = new JSONObject();
    }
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
          // Tracking the key lets a long press be recognized later. Returning true consumes the
          // press, so the volume does not change while volume-down push-to-talk is enabled.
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

  private void setupPredictiveBackHandling() {
    // The callback starts disabled and is enabled only while the action bar is expanded, so back
    // otherwise keeps its normal behavior. It is registered with this activity as lifecycle owner.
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
    // Copying iterates the list, and iterating a synchronizedList needs the list's own lock.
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
    case 13:
      // Result 1 or 4 reopens the chat when the returned thread_id is absent or names another
      // thread. A result for the same thread leaves this screen as is.
      if (resultCode == 1 || resultCode == 4) {
        if (data.getExtras() == null || data.getExtras().getString("thread_id") == null
          || !data.getExtras().getString("thread_id").equals(threadId)) {
          exitAndOpenChatWithThreadId(data);
          return;
        }
      }
      break;
    case 0:
      if (resultCode == 1) {
        finish();
      }
      break;
    case 6999:
      // Result code 3 refreshes the deleted conversation using the "message" flag. Codes 678 and 1
      // reopen the chat only when the returned thread differs from this one.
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
    case 14:
      if (resultCode == 1) {
        exitAndOpenChatWithThreadId(data);
      }
      break;
    case 15:
      if (data != null) {
        // Results forwarded from a nested activity are dispatched again with their own request code
        if (data.hasExtra("sub_request_code")) {
          // A missing sub_request_code becomes 0, which is handled as case 0 and finishes this
          // screen when resultCode is 1. The result passes through onActivityResult again, so it
          // can also be deferred.
          onActivityResult(data.getIntExtra("sub_request_code", 0), resultCode, data);
          return;
        } else if (resultCode == 1) {
          exitAndOpenChatWithThreadId(data);
        }
      }
      break;
    // These codes are listed so they are ignored rather than reported as unknown by the default
    // branch.
    case 17:
    case 18:
      break;
    case 30:
      if (resultCode == Activity.RESULT_OK) {
        handleDropboxChooserResult(data);
      }
      break;
    case 100:
      if (null != data && resultCode == Activity.RESULT_OK) {
        messageOperationsUIHelper.handleRevoxOperation(conv, data);
      }
      break;
    case 10:
      conversationActionBar.onActivityResult(requestCode, resultCode, data);
      break;
    case 7006:
      PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
      // If preferences are unavailable, the position falls back to "right", the same as the stored
      // default. Both setBarOrientation overloads are applied, the string form first.
      String cornersMode = prefs != null
        ? prefs.read("vox_button_position", "right")
        : "right";
      conversationActionBar.setBarOrientation(cornersMode);
      conversationActionBar.setBarOrientation(true);
      break;
    case 16:
      if (resultCode == Activity.RESULT_OK) {
        handleGiphyChooserResult(data);
      }
      break;

    default:
      String msg = "Unknown requestCode " + requestCode;
      logger.error(msg);
      ErrorReporter.report(new Exception(msg));
    }
  }

  private void handleGiphyChooserResult(final Intent data) {
    String fileLocation = data.getStringExtra("location");
    int w = data.getIntExtra("w", 0);
    int h = data.getIntExtra("h", 0);

    // The lambda can only capture effectively-final locals, so it records the branch taken in an
    // AtomicReference. Both lambdas run synchronously, so the value read for the report below
    // reflects the send that happened.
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
          // Runnable.run cannot throw checked exceptions, so send failures are rethrown unchecked.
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

  private void handleDropboxChooserResult(final Intent data) {
    try {
      final DbxChooser.Result result = new DbxChooser.Result(data);
      // The Intent is parsed on the calling thread. Building the content, sending and reporting
      // run as a background job. Failures inside the job are only logged; the outer catch covers
      // parsing and submission.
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

          // The extension is read after the message is already sent. If it is missing, the
          // exception skips analytics but does not undo the send.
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
   * getReplyToBundle is checked here and read again inside the reply lambda. If the reply lambda
   * throws, cancelReplyToUI is not reached and the reply state stays in place.
   */
  private void sendMessageWithOptionalReplyToBundle(Runnable replyToLambda, Runnable noReplyToLambda) {
    if (getReplyToBundle() != null) {
      replyToLambda.run();
      cancelReplyToUI();
    } else {
      noReplyToLambda.run();
    }
  }

  private Bundle createAnalyticsBundle(String extension) {
    Bundle bundle = new Bundle();
    bundle.putString("from", "chatScreen");
    bundle.putString("media_type", "file");
    bundle.putString("attach_src", "file_dbox");
    bundle.putString("file_type", extension);
    BasicMessagingDefaultImpl.addPrivateChatProp(bundle, threadId);
    // participant_count is left out when the conversation is not loaded.
    if (conv != null) {
      bundle.putInt("participant_count", conv.getParticipantsCount());
    }
    return bundle;
  }

  private void exitAndOpenChatWithThreadId(@NonNull Intent data) {
    // The current conversation is exited before a new instance of this screen is opened for the
    // returned thread.
    exitConversation();
    Intent chatIntent = new Intent(this, ConversationDetail.class);
    chatIntent.putExtra("thread_id", data.getExtras().getString("thread_id"));
    startActivity(chatIntent);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // This flag is set before the deferral check, so it is true even when handling of the result
    // is postponed.
    returningFromChildActivity = true;
    super.onActivityResult(requestCode, resultCode, data);

    // A result that arrives before the conversation is loaded and initialized is kept in
    // reinitActivityRunnable instead of being handled now. Only one is kept, so a second early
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

  private void updateActionBarIcon() {
    // The icon is left unchanged while audio is incoming. Otherwise unread messages take priority
    // over broadcast, then business user, then the default icon.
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

  @UiThread
  private void configureTalkButton() {
    int logLevel = Debug.ConversationDetail.logLevel;
    PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
    registerControllers();
    // hold_and_talk defaults to true. Any recording still running is stopped, along with its
    // animation and counter, before the record controls are reset.
    if (preferences != null && preferences.readBoolean("hold_and_talk", true)) {
      if ((audioController != null) && audioController.isRecording()) {
        conversationActionBar.startVoxingAnimation(false);
        conversationActionBar.startLiveCounter(false);
        audioController.stopRecording();
      }
      // When the audio service reports a recording thread, an abort intent is sent so that
      // recording does not continue.
      if (AudioPlayerServiceKt.isRecordingThread(null)) {
        startService(AudioUtils.buildAbortServiceIntent(ConversationDetail.this));
      }
      conversationActionBar.resetRecordControls(false);
    } else {
      conversationActionBar.resetRecordControls();
    }
    conversationActionBar.setRecordButtonListener();
  }



  private void showConversationErrorDialog() {
    // The dialog is built once and reused. Any dismissal, including the OK button, finishes the
    // activity.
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
    // The duration is in milliseconds and truncated to whole seconds, e.g. 2500 gives 2.
    properties.putInt("audio_duration", duration / 1000);
    BasicMessagingDefaultImpl.addPrivateChatProp(properties, threadId);
    if (conv != null) {
      properties.putInt("participant_count", conv.getParticipantsCount());
    }
    BasicMessagingDefaultImpl.reportSentMessage(invokedFromNux ? "/t2f/message_sent" : "/message_sent", properties);
    // The properties are cleared after reporting, so each set of properties produces at most one
    // report; later calls return early until it is set again.
    mpProperties = null;
  }

  // Switches the audio route between speaker and earpiece when toggle is set.
  @SuppressLint("NewApi")
  private void configureSpeaker(boolean toggle) {
    SystemAudioManager.getInstance().verifyAudioStream();
    // With toggle false, only the stream check and the menu refresh happen.
    if (toggle) {
      boolean speakerOn = SystemAudioManager.getInstance().isSpeakerOn();
      int logLevel = Debug.ConversationDetail.logLevel;
      SystemAudioManager.getInstance().setAudioRoute(!speakerOn);
    }
    invalidateOptionsMenu();
  }

  private void shareLinkClick() {
    // Confirmation is asked only when the chat is admin-controlled and this user is an
    // administrator. Confirming turns admin control off before sharing, and declining does
    // nothing.
    if (conv.isAdminControl() && conv.isAdministrator(userId)) {
      new AlertDialog.Builder(this).setIcon(R.drawable.alerts_and_states_warning).setTitle(R.string.share_chat)
        .setMessage(R.string.share_chat_desc)
        .setPositiveButton(R.string.share_chat_on, shareDialogClickListener)
        .setNegativeButton(R.string.share_chat_off, null).show();
    } else {
      shareChatLink();
    }
  }
}
