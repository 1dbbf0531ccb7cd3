/*
 * Turns the view's create-chat request into a data-source call and routes the outcome back to the
 * view. createNewChat prefixes the name, converts the member lists to sets, shows the progress
 * dialog and starts the request, and the anonymous callback then forwards success or failure. The
 * view is held only weakly, so each call into it first re-reads the reference and is skipped once
 * the view is gone.
 */
package com.norvibex.lanvodex.contacts.MvpCreateNewChat;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CreateNewChatPresenterImpl implements CreateNewChatContract.CreateNewChatPresenter {

    private final CreateNewChatDataSource mData;
    /**
     * A weak reference lets a pending request outlive the view without keeping it reachable; get()
     * returns null once the view has been collected.
     */
    private final WeakReference<CreateNewChatContract.CreateNewChatView> mViewWeakRef;

    public CreateNewChatPresenterImpl(CreateNewChatDataSource mData, CreateNewChatContract.CreateNewChatView view) {
        this.mData = mData;
        mViewWeakRef = new WeakReference<>(view);
    }

    @Override
    public void createNewChat(String chatName, List<String> refs, List<String> adminRefs) {
        // For example, a first name of Ana turns a chatName of Team into Ana Team.
        String firstName = ProfilesController.getInstance().getFirstNameForUser(
                SessionManager.getInstance().getUserId()
        );
        // Prefix the chat name with the current user's first name
        chatName = firstName + " " + chatName;
        // Copying into HashSets drops duplicates and ordering, so [a, a, b] becomes {a, b}; a null
        // list would throw here.
        Set<String> referencesSet = new HashSet<>(refs);
        Set<String> adminSet = new HashSet<>(adminRefs);
        CreateNewChatContract.CreateNewChatView view = mViewWeakRef.get();
        if (view !=null ) {
            view.showCreatingDialog();
        }
        // Every chat created by this presenter is requested with conversation type 0.
        mData.createNewChat(chatName, referencesSet, adminSet, 0, new CreateNewChatDataSource.CreateNewChatCallback() {

            @Override
            public void onChatCreated(String threadId) {
                CreateNewChatContract.CreateNewChatView view = mViewWeakRef.get();
                if(view!=null)
                    view.onChatCreated(threadId);
            }

            @Override
            public void onChatCreationFailed(String title, Throwable t) {
                CreateNewChatContract.CreateNewChatView view = mViewWeakRef.get();
                if(view!=null)
                    view.showError(title, t);
            }
        });
    }

    @Override
    public void onCreateNewChatError(String alertTitle, Exception e) {
        CreateNewChatContract.CreateNewChatView view = mViewWeakRef.get();
        if (view!=null)
            view.showError(alertTitle, e);
    }
}
