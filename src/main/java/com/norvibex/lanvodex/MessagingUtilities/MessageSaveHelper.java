/*
 * Starts a background export of one message and shows a progress dialog while the export runs.
 * saveMessage first checks that export is enabled and otherwise sends the user to the purchase
 * flow. It then prepares a VoxExportRunnable for the message's thread, shows the dialog, registers
 * the caller's observer for export_progress native messages keyed by the message ID, queues the
 * runnable on a low-priority background executor, and records a /save event. canSaveMessage and
 * requestWriteStoragePermission let callers check and request storage access first.
 * SaveCancelHandler connects a progress dialog's cancel action to a running export.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.VoxExportRunnable;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.CircularProgressDialog;
import com.norvibex.lanvodex.UIHelpers.LineProgressDialog;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSaveHelper {
  private static final RVLog logger = new RVLog(MessageSaveHelper.class.getSimpleName());
  /**
   * Short-circuits: on versions the helper reports as newer than P, no permission is checked at
   * all. On older versions the result depends on write-external-storage availability.
   */
  public static boolean canSaveMessage(@NonNull final Context context) {
    return BuildConfigUtil.Companion.isAndroidVersionGreaterThanP() ||
        PermUtils.isWriteExternalStorageAvailable(context);
  }

  public static void requestWriteStoragePermission(@NonNull
                                                    final FragmentActivity activity) {
    PermUtils.requestForWriteStorage(activity);
  }

  /**
   * Resolves the header through MessageController. An unknown ID shows the save_failed toast and
   * returns null without starting anything.
   */
  @Nullable
  public static CircularProgressDialog saveMessage(@NonNull final Context context,
                                                   @NonNull final String messageId,
                                                   @NonNull final FragmentManager fragmentManager,
                                                   @NonNull final NativeMessageObserver nativeMessageObserver,
                                                   @NonNull final String origin) {
    final MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
    if (messageHeader == null) {
      Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
      return null;
    }
    return saveMessage(context, messageHeader, fragmentManager, nativeMessageObserver, origin);
  }

  /**
   * Returns the dialog it has shown, or null when export is unavailable or the dialog cannot be
   * shown. In both null cases no observer is registered and no export is queued.
   */
  @Nullable
  public static CircularProgressDialog saveMessage(@NonNull final Context context,
                                                   @NonNull final MessageHeader messageHeader,
                                                   @NonNull final FragmentManager fragmentManager,
                                                   @NonNull final NativeMessageObserver nativeMessageObserver,
                                                   @NonNull final String origin) {
    if (!LanvodexApplication.getInstance().getFeatureManager().isExportVoxAvailable()) {
      // The purchase screen needs a FragmentActivity. With any other Context the method returns
      // null without showing anything.
      if (context instanceof FragmentActivity) {
        BillingUtils.navigateToPurchaseDownload((FragmentActivity) context, origin);
      }
      return null;
    }
    // init and setSaveMessageId both run before the runnable is handed to the executor, so the
    // background thread starts with a fully configured task.
    final VoxExportRunnable voxExportRunnable = new VoxExportRunnable(messageHeader.getThreadId());
    voxExportRunnable.init();
    voxExportRunnable.setSaveMessageId(messageHeader.getMessageId());
    final CircularProgressDialog dialog;
    // If creating or showing the dialog throws, the exception goes to Utils.handleException and
    // the save is abandoned before any observer or task is set up.
    try {
      dialog = CircularProgressDialog.getDialogWithText(R.string.save_msg);
      dialog.show(fragmentManager, "CircularProgressDialog");
    } catch (Exception e) {
      Utils.handleException(logger, e);
      return null;
    }
    // Registered before the runnable is queued, so progress that the export posts for this message
    // ID cannot come before the observer exists.
    MessageBroker.registerObserverForNativeMessage(nativeMessageObserver,
        "export_progress",
        messageHeader.getMessageId(),
        true,
        false);
    // The export runs off the calling thread, and saveMessage returns as soon as the task is
    // queued, before it finishes.
    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(voxExportRunnable);
    // The event is recorded when the export is queued, not when it completes or fails.
    trackSaveEvent(messageHeader);
    return dialog;
  }

  /**
   * Builds the /save properties: content type, participant count, and Self or Other depending on
   * whether the sender is the current user. For example, a thread with no known conversation gives
   * participant_count 0.
   */
  private static void trackSaveEvent(@NonNull final MessageHeader messageHeader) {
    final JSONObject jsonObject = new JSONObject();
    try {
      Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(messageHeader.getThreadId());
      int participantCount = conversation == null ? 0 : conversation.getParticipantsCount();
      jsonObject.putOpt("content_type", messageHeader.getType().toString())
          .put("participant_count", participantCount)
          .putOpt("message_originator",
              SessionManager.getInstance().isMyUsername(messageHeader.getFrom())? "Self":
                  "Other");
    } catch (JSONException e) {
      //do nothing
    }
    // A JSONException leaves jsonObject partly filled, and the event is still sent with whatever
    // keys were added before the failure.
    LanvodexApplication.getInstance().trackMixPanelEvent("/save", jsonObject);
  }

  public interface SaveProgressListener {
    void onSaveStarted();
    void onSaveCompleted();
    void onSaveFailed(@NonNull final String errorMessage);
    void onSaveCancelled();
  }

  /**
   * Turns a LineProgressDialog cancel into cancelling the given export. With a null runnable,
   * onCancel does nothing.
   */
  public static class SaveCancelHandler implements LineProgressDialog.CancelHandlerInterface {

    private final VoxExportRunnable voxExportRunnable;

    public SaveCancelHandler(VoxExportRunnable voxExportRunnable) {
      this.voxExportRunnable = voxExportRunnable;
    }

    @Override
    public void onCancel() {
      if (voxExportRunnable != null) {
        voxExportRunnable.cancel();
      }
    }
  }
}
