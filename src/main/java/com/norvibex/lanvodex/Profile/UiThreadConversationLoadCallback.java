package com.norvibex.lanvodex.Profile;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;

/**
 * Marshals the conversation-loaded callback onto the UI thread before touching
 * the activity. If the activity is already finishing/destroyed, the callback
 * is dropped, preventing UI work after teardown.
 */
class UiThreadConversationLoadCallback implements ConversationController.ConversationLoadCallback {
    /**
     * Held strongly, so the activity stays reachable for as long as the controller keeps this
     * callback.
     */
    final PublicProfileActivity activity;

    UiThreadConversationLoadCallback(PublicProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConversationLoaded(Conversation conversation) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // Routed through deliverConversationWhenStarted so a stopped but live activity
                // receives the conversation on its next onStart.
                activity.deliverConversationWhenStarted(conversation);
            }
        });
    }

    @Override
    public void onConversationLoadFailed() {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.onConversationLoadFailed();
            }
        });
    }
}
