/*
 * Declares both sides of creating a chat: a view that shows progress, errors and the new thread
 * id, and a presenter that takes a name, member references and admin references.
 */
package com.norvibex.lanvodex.contacts.MvpCreateNewChat;

import java.util.List;

public interface CreateNewChatContract {

    interface CreateNewChatView {

        void showCreatingDialog();


        public void showError(String message, Throwable error);


        void onChatCreated(String threadId);
    }

    interface CreateNewChatPresenter {

        public void createNewChat(String chatName, List<String> references, List<String> adminRefs);


        public void onCreateNewChatError(String message, Exception e);

    }


}
