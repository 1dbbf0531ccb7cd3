package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An AsyncTaskLoader that provides the "read" receipts (as well as "delivered" receipts)
 * for a given message.  This loader will also listen for any updates to any receipt information
 * and automatically refresh in that case.
 */
class ReadReceiptsLoader extends ReceiptLoader<ReadReceiptsLoader.ReadReceiptInfo> {
  private final RVLog logger = new RVLog(ReadReceiptsLoader.class.getSimpleName());

  @NonNull
  private final NativeMessageObserver observer = new MessageObserver();
  @NonNull
  private final String messageId;

  /**
   * Instantiates a new loader for a given context
   *
   * @param context the {@link Context} within which this loader exists
   */
  ReadReceiptsLoader(@NonNull Context context, @NonNull String messageId) {
    super(context);
    this.messageId = messageId;
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    // Listens for read and delivered updates for this message id while started. onStopLoading
    // repeats the call with the flag set to false.
    MessageBroker.registerObserverForNativeMessage(observer, "read_or_delivered", messageId, true, false);
  }

  @Override
  protected void onStopLoading() {
    super.onStopLoading();
    MessageBroker.registerObserverForNativeMessage(observer, "read_or_delivered", messageId, false, false);
  }

  @Override
  public List<ReadReceiptInfo> loadInBackground() {
    // The base call advances currentRequestId, so profile fetches started below carry the new id.
    super.loadInBackground();

    // An empty id or an unknown message yields an empty list, never null.
    if (StringUtils.isEmpty(messageId)) {
      logger.warn("Message ID was null/empty, returning empty list for read receipts");
      return new ArrayList<>(0);
    }

    MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);

    if (messageHeader == null) {
      logger.warn("Could not get message header for message with ID " + messageId +
              ", returning empty list for read receipts");
      return new ArrayList<>(0);
    }

    String threadId = messageHeader.getThreadId();
    ConversationController conversationController = ConversationController.getInstance();
    Conversation conversation = conversationController.getConversationWithThreadId(threadId);
    List<String> participants = new ArrayList<>(conversation.getParticipants());
    Map<String, Double> readUsers = messageHeader.getMeta().getReaders();

    List<ReadReceiptInfo> readStatuses = new ArrayList<>(participants.size());
    SessionManager sessionManager = SessionManager.getInstance();

    // Only participants whose profile is already stored appear. Missing ones are fetched in the
    // background, and deliverLoadedProfiles forces a reload when they arrive. The current user is
    // always left out.
    for (Profile profile : getProfileList(participants)) {
      // Don't add information about my user name...
      if (sessionManager.isMyUsername(profile.getUserId())) {
        continue;
      }
      ReadReceiptInfo readStatus = new ReadReceiptInfo();
      readStatus.profile = profile;
      // Participants absent from the readers map count as delivered, not read, and keep timestamp
      // 0.
      readStatus.isRead = readUsers.containsKey(profile.getUserId());
      if (readStatus.isRead) {
        readStatus.timestamp = readUsers.get(profile.getUserId());
      }
      readStatuses.add(readStatus);
    }
    // Sorted by display name. Entries without a profile come first.
    Collections.sort(readStatuses);
    return readStatuses;
  }

  /**
   * The inner class that represents the observer of message updates.
   *
   * When the received message information contains information about read or delivered this observer
   * will force a refresh of the underlying data
   */
  private class MessageObserver implements NativeMessageObserver {
    @Override
    public void handleMessage(String s, Object data) {
      // forceLoad is posted to the main handler rather than called on whatever thread delivers the
      // message.
      if (s != null && s.equals("read_or_delivered")) {
        Utils.getMainHandler().post(new Runnable() {
          @Override
          public void run() {
            forceLoad();
          }
        });
      }
    }
  }

  /**
   * Static helper class that encapsulates information about a specific read receipt
   */
  static class ReadReceiptInfo implements Comparable<ReadReceiptInfo> {
    Profile profile; // The profile that created this read receipt
    boolean isRead; // Whether the message is read (true) or delivered (false), default false
    double timestamp; // The timestamp at which the message was read.  Ignored if isRead is false

    /**
     * Null profiles sort before any named profile, and two nulls compare equal.
     */
    @Override
    public int compareTo(@NonNull ReadReceiptInfo o) {
      if (this.profile == null && o.profile == null) {
        return 0;
      }
      else if (this.profile == null) {
        return -1;
      }
      else if (o.profile == null) {
        return 1;
      }
      else {
        return this.profile.getDisplayName().compareTo(o.profile.getDisplayName());
      }
    }
  }
}
