package com.norvibex.lanvodex.ConversationDetailList;

import android.os.Bundle;
import android.view.ViewGroup;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;

/**
 * Only the two default methods are optional. getConversationDetailViewModel is null whenever
 * isConversationDetailVmPath is false.
 */
public interface ConversationActionBarInterface
{
    void cancelReplyToUI();

    void onActionBarClicked();

    boolean isOverlayViewVisible();

    void markMessageSuccessfullyRepliedWithAudio();

    void scrollContainerToBottom();

    void onActionBarExpandedChanged(boolean isExpanded);

    String getThreadId();

    BasicMessagingDefaultImpl getMessageHelper();

    Conversation getConversation();

    ConversationDetailCellUIController getUiController();

    ViewGroup getContainer();

    boolean isInitialised();

    void registerControllers();

    boolean isRestored();

    ConversationDetailAudioController getAudioController();

    Bundle getReplyToBundle();

    void hideReplyToUI();

    /**
     * Whether this ActionBar is using the view-model path. Defaults to false.
     */
    default boolean isConversationDetailVmPath() { return false; }

    /**
     * Access to the optional view model; null when not in the view-model path.
     */
    default ConversationDetailViewModel getConversationDetailViewModel() { return null; }
}
