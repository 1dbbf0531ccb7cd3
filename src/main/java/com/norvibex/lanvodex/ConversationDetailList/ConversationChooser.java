/*
 * Callback for choosing a conversation identified by its thread id.
 */
package com.norvibex.lanvodex.ConversationDetailList;

public interface ConversationChooser {

    void pickConversation(String threadId);

}
