/*
 * Returns a new CreateNewChatDataSourceImpl on every call; no instance is shared.
 */
package com.norvibex.lanvodex.contacts.MvpCreateNewChat;

public class Injection {

    public static CreateNewChatDataSource provideDataSource() {
        return new CreateNewChatDataSourceImpl();
    }

}
