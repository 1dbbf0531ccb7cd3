/*
 * Defines the contract that the injection component hands out through getDefaultMessagingImpl. It
 * covers sending revox messages and mention text messages, the latter also as replies that carry a
 * Bundle, plus starring, unstarring, recalling and liking messages, and locating the outgoing
 * files directory. Only starMessage declares a checked Exception, so it is the only call here that
 * forces callers to handle one.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.MessageMention;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.List;

/**
 * Text, revox, star, recall and like operations. The NonNull and NotNull parameters must be
 * non-null; threadId and the unannotated parameters may be null.
 */
public interface DefaultMessageUtilities {

  File getOutgoingMessageFilesDir();

  /**
   * Unlike the mention senders, threadId here is nullable. The RVNetClientDelegate is required and
   * is the only callback this send receives.
   */
  void sendRevoxMessage(@NotNull MessageHeader header, @Nullable String threadId,
                        @NotNull RVNetClientDelegate uploadDelegate);

    void sendMentionsTextMessage(@NonNull String body,
                             @NonNull String threadId,
                             @NotNull List<MessageMention> mentions,
                               String from,
                               @NonNull String reportString);

  /**
   * Reply variant of sendMentionsTextMessage: it puts a non-null extraBundle ahead of the same
   * parameters, and those parameters keep the same nullability rules.
   */
  void sendMentionsTextMessageWithReplyToMessage(@NonNull Bundle extraBundle,
                                             @NonNull String body,
                                             @NonNull String threadId,
                                             @NotNull List<MessageMention> mentions,
                                               String from,
                                               @NonNull String reportString);

  /**
   * Takes the full header plus an RVNetClientDelegate. The reverse operation below works from a
   * bare message ID instead.
   */
  void starMessage(@NotNull MessageHeader header, RVNetClientDelegate netClientDelegate) throws Exception;

  /**
   * Identifies the message only by ID and reports through a Batcher.DBCompletion rather than a
   * network delegate.
   */
  void unStarMessage(String messageId, Batcher.DBCompletion deleteCompletion);

  /**
   * Takes an array of message IDs, so several messages in one thread can be recalled in a single
   * call.
   */
  void recallMessage(String toThreadId, String[] messageIds);

  /**
   * Pairs one header with an array of message IDs, so one call can cover several messages.
   */
  void likeMessage(MessageHeader messageHeader, String[] messageIds);
}
