/*
 * Creates a conversation through the shared ConversationController and converts its two callbacks
 * into the simpler CreateNewChatCallback: a success Bundle becomes a thread id, and a failure code
 * and message become a title and an exception.
 */
package com.norvibex.lanvodex.contacts.MvpCreateNewChat;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.System.ErrorReporter;

import java.util.Set;

public class CreateNewChatDataSourceImpl implements CreateNewChatDataSource {

    @Override
    public void createNewChat(String chatName, Set<String> references, Set<String> adminReferences, int conversationType, @NonNull CreateNewChatCallback callback){
        try{
            ConversationController.ConversationControllerCallback conversationControllerCallback = new ConversationController.ConversationControllerCallback() {

                @Override
                public void onSuccess(Bundle b) {
                    if (b != null) {
                        // The thread id is read from the bundle under the key thread_id; getString
                        // yields null if that key is absent.
                        callback.onChatCreated(b.getString("thread_id"));
                    } else {
                        callback.onChatCreationFailed("TODO", new Exception("TODO"));
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    // The numeric failure code is dropped, and the message serves both as the
                    // title and as the wrapped exception's text.
                    callback.onChatCreationFailed(message, new Exception(message));
                }
            };
            ConversationController.getInstance().createConversation(chatName, references, adminReferences, null, conversationType, conversationControllerCallback, null);

        }
        catch (Exception e){
            // Exceptions thrown synchronously by getInstance or createConversation are reported
            // and then delivered as a failure, so the caller still gets a callback.
            ErrorReporter.report(e);
            callback.onChatCreationFailed(" ", e);
        }
    }


}
