/*
 * Abstracts the backend call that creates a conversation from a name, member and admin reference
 * sets and a type, and reports the outcome through the callback.
 */
package com.norvibex.lanvodex.contacts.MvpCreateNewChat;

import androidx.annotation.NonNull;

import java.util.Set;

public interface CreateNewChatDataSource {

    interface CreateNewChatCallback {

        public void onChatCreated(String threadId);

        public void onChatCreationFailed(String title, Throwable t);

    }

    void createNewChat(String chatName, Set<String> references, Set<String> adminReferences, int conversationType, @NonNull CreateNewChatCallback callback);
}
