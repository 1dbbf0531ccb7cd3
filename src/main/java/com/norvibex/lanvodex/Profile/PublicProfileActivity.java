/*
 * Shows another user's profile screen and lets the viewer add, delete, block or unblock that user
 * and open a chat with them. Contact flags are read from the contact cache during creation, and
 * they decide the header buttons, the menu items and whether the timeline loads at all. The
 * profile arrives through a weakly held observer, which refreshes the header and starts the
 * friends loader on the main thread. The timeline conversation is looked up on a background worker
 * and passed back on the main looper, where it is held until the activity is STARTED. It then
 * starts the view model, whose settled states render rows into the recycler view. Each contact
 * action updates the flags and returns the user id through an activity result.
 */
package com.norvibex.lanvodex.Profile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.ReportUserOptionsDialogAdapter;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Implements the conversation load callback so that deliverConversationWhenStarted and the
 * UI-thread wrapper can hand it the resolved timeline or a failure.
 */
public class PublicProfileActivity extends BaseProfileActivity
        implements ConversationController.ConversationLoadCallback {
    private static final RVLog logger = new RVLog(BaseProfileActivity.class.getSimpleName());

    /**
     * Id under which the friends-preview loader is registered; initLoader with an id that is
     * already registered reuses that loader instead of starting a second one.
     */
    private static final int PROFILE_HEADER_FRIENDS_LIST_LOADER_ID = 97;
    /**
     * Created once per activity instance and passed to server fetches, so that their results reach
     * this activity on the main thread and are dropped once it is finishing or destroyed.
     */
    private final ConversationController.ConversationLoadCallback uiThreadConversationLoadCallback =
            new UiThreadConversationLoadCallback(this);
    private FloatingActionButton addButton;
    private ProgressBar friendsLoadingProgressBar;
    private TextView mutualFriendsTextView;
    protected PublicProfileViewModel publicProfileViewModel;
    /**
     * Created lazily the first time rows are rendered, then reused; onDestroy releases it.
     */
    private TimelineRowAdapter timelineRowAdapter;
    /**
     * Contact state copied from the cached contact record at creation and later changed by the
     * add, delete and block actions; these flags gate the timeline, the menu items and the header
     * buttons.
     */
    private boolean isContact;
    private boolean isDeleted;
    private boolean isBlocked;
    /**
     * Set on the main thread once the observer delivers a non-null profile; until then the add and
     * message clicks do nothing and the privacy flags are not checked.
     */
    protected boolean profileLoaded;
    /**
     * Conversation resolved while the activity was below STARTED; kept until onStart delivers it
     * and then cleared.
     */
    private Conversation pendingResolvedConversation;

    /**
     * When set before the activity is created, the view model is built with this repository
     * through a custom factory.
     */
    @VisibleForTesting
    static PublicProfileRepository publicProfileRepositoryForTest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model must exist before setTimeline, because a loaded timeline calls start on
        // it and reads its state.
        publicProfileViewModel = createPublicProfileViewModel();
        bindPublicProfileViewModel();

        // The contact flags are read before setTimeline, which loads the timeline only for a
        // contact that is neither deleted nor blocked.
        initializeNonProfileUserInfo();
        setProfile();
        setTimeline();

        // Listeners are attached last, once the contact flags are known, because the visibility of
        // the add and message buttons comes from those flags.
        setupHeaderListeners();
    }

    @Override
    protected void setUserId() {
        Bundle extras = getIntent().getExtras();
        // The "username" extra takes precedence and "user_id" is the fallback; with no extras at
        // all, userId keeps its current value.
        if (extras != null) {
            userId = extras.getString("username");
            if (userId == null) {
                userId = extras.getString("user_id");
            }
        }
    }

    @Override
    protected void setThreadId() {
        // Derived from userId, so the user id must already be set when this runs.
        threadId = Utils.getTimelineThreadId(userId);
    }

    @Override
    protected void setProfile() {
        // May return a profile right away, in which case the header is filled now; the observer
        // later supplies the profile, or a null that ends the activity.
        profile =
                ProfilesController.getInstance()
                        .getProfileForUserId(
                                userId, true, new DelayedProfileCreationObserver(this));

        if (profile != null) {
            setUIFromProfile(profile);
        }
    }

    @Override
    protected void setTimeline() {
        // A non-contact, deleted or blocked user gets no timeline, and the timeline views stay as
        // the base class left them.
        if (isContact && !isDeleted && !isBlocked) {
            setTimelineViaViewModel();
        }
    }

    private void setTimelineViaViewModel() {
        // The cache lookup runs on a blocking IO worker and its result is posted to the main
        // looper. There a cached conversation is delivered directly, and a miss starts a server
        // fetch whose callbacks go through the UI-thread wrapper.
        LanvodexApplication.getInstance()
                .submitBlockingIoJob(
                        () -> {
                            // Resolve the timeline on a background worker, then deliver to UI thread.
                            Conversation cached = ConversationController.getInstance()
                                    .getConversationWithThreadId(threadId);
                            new Handler(Looper.getMainLooper()).post(
                                    () -> {
                                        // The activity may have been torn down while the worker
                                        // ran; in that case the posted task returns without
                                        // touching any views.
                                        if (isFinishing() || isDestroyed()) {
                                            return;
                                        }
                                        if (cached != null) {
                                            deliverConversationWhenStarted(cached);
                                            return;
                                        }
                                        ConversationController.getInstance()
                                                .fetchConvInfoFromServer(
                                                        threadId, uiThreadConversationLoadCallback);
                                    });
                        });
    }

    /**
     * Safely delivers a resolved conversation to the UI. If the activity is currently at STARTED
     * lifecycle, the conversation is delivered immediately. Otherwise it is stashed in
     * {@code pendingResolvedConversation} and will be delivered by {@link #onStart()} when the
     * activity next becomes visible.
     */
    final void deliverConversationWhenStarted(Conversation conversation) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            onConversationLoaded(conversation);
        } else {
            // If a second conversation arrives before onStart, it overwrites the first, so only
            // the latest one is delivered.
            pendingResolvedConversation = conversation;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Conversation pending = pendingResolvedConversation;
        if (pending != null) {
            // The field is cleared before delivery so that a later onStart does not deliver the
            // same conversation again.
            pendingResolvedConversation = null;
            onConversationLoaded(pending);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem editProfile = menu.findItem(R.id.profile_edit);
        // Editing is never offered here. Block shows only while the user is not blocked, and
        // delete shows only for a contact that is not deleted.
        editProfile.setVisible(false);

        MenuItem block = menu.findItem(R.id.profile_block);
        block.setVisible(!isBlocked);

        MenuItem delete = menu.findItem(R.id.profile_delete);
        delete.setVisible((isContact && !isDeleted) ? true : false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After either action runs, the call still falls through to the superclass, so the base
        // handling runs for every item.
        switch(item.getItemId()) {
            case R.id.profile_block:
                blockContactAction();
                break;
            case R.id.profile_delete:
                deleteContactAction();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void initializeNonProfileUserInfo() {
        // With no user id the flags keep their defaults of false. A cache hit makes the user a
        // contact and copies the record's deleted and blocked bits; a miss marks a non-contact.
        if (userId == null) return;
        ContactsController.ContactRecord contactRecord = ContactsController.getInstance().getContactRecordFromCache(userId);
        if (contactRecord != null) {
            isContact = true;
            isDeleted = contactRecord.deleted;
            isBlocked = contactRecord.blocked;
        } else {
            isContact = false;
        }
    }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void initializeHeaderViews() {
        super.initializeHeaderViews();

        addButton = findViewById(R.id.profile_add_button);

        friendsLoadingProgressBar = findViewById(R.id.profile_friends_loading);
        // The theme's accent colour is multiplied into the spinner drawable. The spinner stays
        // visible until the friends loader finishes.
        lanvodexTheme.resolveAttribute(R.attr.colorAccent, lanvodexAttrValue, true);
        friendsLoadingProgressBar
                .getIndeterminateDrawable()
                .setColorFilter(lanvodexAttrValue.data, PorterDuff.Mode.MULTIPLY);
        friendsLoadingProgressBar.setVisibility(View.VISIBLE);

        mutualFriendsTextView = findViewById(R.id.profile_mutual_friends_text);
        mutualFriendsTextView.setVisibility(View.VISIBLE);
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void setupHeaderListeners() {
        super.setupHeaderListeners();

        // Add shows for a non-contact or a deleted contact, and message shows in exactly the other
        // cases, so exactly one of the two is visible.
        addButton.setVisibility((isContact && !isDeleted) ? View.INVISIBLE : View.VISIBLE);
        addButton.setOnClickListener(addClickListener);

        messageButton.setVisibility((!isContact || isDeleted) ? View.INVISIBLE : View.VISIBLE);
        messageButton.setOnClickListener(messageClickListener);
    }

    @Override
    public void onConversationLoaded(Conversation newConversation) {
        // Reached for a cached conversation, a pending one from onStart, or a server fetch result
        // through deliverConversationWhenStarted; the timeline field must be set before the view
        // model's rows can render.
        timeline = newConversation;
        showTimeline(true);
        onTimelineConversationLoadedViaViewModel(newConversation);
    }

    @Override
    public void onConversationLoadFailed() {
        showTimeline(false);
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void setUIFromProfile(Profile targetProfile) {
        super.setUIFromProfile(targetProfile);

        // Share is hidden when the loaded profile carries the privacy flag; otherwise it follows
        // the contact state. Before the observer has run, profileLoaded is false and the flag is
        // not checked.
        if (profileLoaded && targetProfile.hasAccountFlag("user_privacy_mode_enabled")) {
            shareButton.setVisibility(View.INVISIBLE);
        } else {
            shareButton.setVisibility((isContact && !isDeleted) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void loadFriends() {
        // Reached from the profile observer after the profile field is set. A loaded profile with
        // the contacts-blocked flag skips the friends section entirely.
        if (profileLoaded && profile.hasAccountFlag("user_show_contacts_blocked")) {
            return;
        }

        try {
            prepareViewToShow(friendsHeader);
            animateView(friendsHeader);

            // The user id travels in the loader args under "username", and onCreateLoader reads it
            // back from there.
            Bundle args = new Bundle();
            args.putString("username", profile.getUserId());
            getSupportLoaderManager()
                    .initLoader(
                            PROFILE_HEADER_FRIENDS_LIST_LOADER_ID,
                            args,
                            new ProfileHeaderFriendsLoaderCallback());
        } catch (Exception e) {
        }
    }

    private void setupMutualFriends(int numMutual) {
        // Fills the mutual-friends format string with the count first and the profile's full name
        // second.
        mutualFriendsTextView.setText(
                getString(R.string.profile_mutual_friends, numMutual, profile.getFirstLast()));
    }

    private void onTimelineConversationLoadedViaViewModel(Conversation newConversation) {
            // The conversation is entered and the receivers are registered before the view model
            // starts on this thread id. If its current state is already past loading, the rows
            // render now instead of waiting for the next emission.
            newConversation.enterConversation();
            registerReceivers();
            publicProfileViewModel.start(threadId);

            PublicProfileViewModel.PublicProfileUiState state = publicProfileViewModel.getState().getValue();
            if (!state.isLoading()) {
                renderTimelineRows(state.getRows());
            }
    }

    private PublicProfileViewModel createPublicProfileViewModel() {
        // Without a test repository the default provider creates the view model. Otherwise a
        // one-off factory injects the repository. Either way the provider returns the instance
        // already stored for this activity if there is one, so the factory runs only on first
        // creation.
        if (publicProfileRepositoryForTest == null) {
            return new ViewModelProvider(this).get(PublicProfileViewModel.class);
        }
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new PublicProfileViewModel(publicProfileRepositoryForTest);
            }
        }).get(PublicProfileViewModel.class);
    }

    private void bindPublicProfileViewModel() {
        // Loading states are ignored, and every settled state re-renders the full row list.
        VmStateBinder.bind(
                this,
                publicProfileViewModel.getState(),
                state -> {
                    if (state.isLoading()) {
                        return;
                    }
                    renderTimelineRows(state.getRows());
                });
    }

    private void renderTimelineRows(java.util.List<TimelineMessageRow> rows) {
        // Rows are dropped until a timeline exists, and again if adapter setup did not produce a
        // UI controller. The row adapter is attached to the recycler view once and then reused. An
        // empty row list hides the timeline.
        if (timeline == null) {
            return;
        }
        if (uiController == null) {
            initializeTimelineAdapter(timeline);
        }
        if (uiController == null) {
            return;
        }
        if (timelineRowAdapter == null) {
            timelineRowAdapter = new TimelineRowAdapter(this, threadId);
            timelineRowAdapter.setUIController(uiController);
            recyclerView.setAdapter(timelineRowAdapter);
        }
        timelineRowAdapter.submitRows(recyclerView, rows);
        showTimeline(!rows.isEmpty());
    }

    @Override
    public void handleMessage(String messageId, Object userData) {
        // Like doesn't do anything on a profile.
        if ("like".equals(messageId)) {
            return;
        } else {
            // Any message other than "like" goes to the base handler unchanged.
            super.handleMessage(messageId, userData);
        }
    }

    @Override
    public void onInteractionCompleted(Bundle args) {
        super.onInteractionCompleted(args);

        // If we shared to profile, then inform the user with a toast.
        int choice = args.getInt("choice");
        if (choice == 9607) {
            PublicProfileActivity a = this;
            // Posted through runOnUiThread, so the toast shows on the main thread whichever thread
            // delivers the interaction result.
            runOnUiThread(
                    () ->
                            Toast.makeText(a, a.getString(R.string.share_to_profile_successful), Toast.LENGTH_SHORT)
                                    .show());
        }
    }

    private void deleteContactAction() {
        // No dialog appears before a profile exists or while the activity is finishing. Finishing
        // is checked again before show because the dialog is built in between. The "no" button has
        // a null listener, so it only dismisses.
        if (profile == null || isFinishing()) {
            return;
        }

        Dialog dialog =
                new AlertDialog.Builder(PublicProfileActivity.this)
                        .setIcon(R.drawable.alerts_and_states_warning)
                        .setTitle(R.string.delete_contact)
                        .setMessage(R.string.delete_contact_desc)
                        .setPositiveButton(R.string.yes, deleteContactClickListener)
                        .setNegativeButton(R.string.no, null)
                        .create();

        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void blockContactAction() {
        if (profile == null) return;
        // When the user is already blocked, they are re-added as a contact, the flags reset to an
        // active contact, and result code 5 carries the user id back. Otherwise a report dialog is
        // shown, and the actual blocking happens in its click listener.
        if (isBlocked) {
            ContactsController.getInstance()
                    .modifyContact(
                            profile.getUserId(),
                            ContactsController.CONTACT_ACTION_ADD,
                            "",
                            "");
            setResult(
                    5,
                    new Intent().putExtra("user_id", profile.getUserId()));
            isBlocked = false;
            isContact = true;
            isDeleted = false;

            invalidateOptionsMenu();
            LanvodexApplication.getInstance().trackMixPanelEvent("/profile/unblock", null);
        } else {
            ReportUserOptionsDialogAdapter.Companion
                    .createReportUserDialog(PublicProfileActivity.this, blockContactClickListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves the timeline conversation and drops the references that views, dialogs and the
        // row adapter still hold to this activity's listeners and UI controller.
        super.onDestroy();

        if (timeline != null) {
            timeline.exitConversation(null);
        }

        addClickListener = null;
        messageClickListener = null;
        deleteContactClickListener = null;
        blockContactClickListener = null;
        if (timelineRowAdapter != null) {
            timelineRowAdapter.setUIController(null);
            timelineRowAdapter = null;
        }
    }

    /**
     * Holds the activity weakly, so a profile delivered after the activity is gone or finishing is
     * ignored. A null profile is reported and ends a live activity with an error toast. A non-null
     * profile is stored at once, and the header update, friends load and menu refresh run on the
     * main thread.
     */
    private static final class DelayedProfileCreationObserver
            implements ProfilesController.ProfileReadyRunnable {
        private final WeakReference<PublicProfileActivity> contextWeakReference;

        public DelayedProfileCreationObserver(PublicProfileActivity context) {
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void run(Profile newProfile) {
            if (newProfile == null) {
                ErrorReporter.report(
                        new Exception(
                                "Profile is null in PublicProfileActivity.DelayedProfileCreationObserver"));

                // Show the profile creation error to the user.
                PublicProfileActivity context = contextWeakReference.get();
                if (context != null && !context.isFinishing()) {
                    context.runOnUiThread(
                            () -> {
                                Toast.makeText(context, R.string.unexpected_error_desc, Toast.LENGTH_SHORT)
                                        .show();
                                context.finish();
                            });
                }
            } else {
                PublicProfileActivity context = contextWeakReference.get();
                if (context != null && !context.isFinishing()) {
                    context.profile = newProfile;
                    context.runOnUiThread(
                            () -> {
                                context.profileLoaded = true;
                                context.setUIFromProfile(newProfile);
                                context.loadFriends();
                                context.invalidateOptionsMenu();
                            });
                }
            }
        }
    }

    /**
     * Builds the friends loader for the user id in the args, or an empty id if there are no args.
     * When it finishes, it hides the spinner and fills in the friend ids, the preview and the
     * mutual count.
     */
    private class ProfileHeaderFriendsLoaderCallback
            implements LoaderManager.LoaderCallbacks<
            ProfileFriendInfo> {
        @NonNull
        public Loader<ProfileFriendInfo> onCreateLoader(int id, Bundle args) {
            String uid = "";
            if (args != null) {
                uid = args.getString("username");
            }
            return new ProfileHeaderFriendsLoader(PublicProfileActivity.this, uid);
        }

        public void onLoadFinished(
                @NonNull Loader<ProfileFriendInfo> loader, ProfileFriendInfo data) {
            friendsLoadingProgressBar.setVisibility(View.GONE);
            friendIds = data.friendIdList;
            PublicProfileActivity.this.setupFriendsPreview(data.friendsList);
            PublicProfileActivity.this.setupMutualFriends(data.mutualFriendsCount);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ProfileFriendInfo> loader) {}
    }

    /**
     * Ignored until the profile is loaded. Adds the contact, returns result code 6 with the user
     * id, marks an active contact and swaps the add button for the message button; share appears
     * only if the profile lacks the privacy flag.
     */
    private View.OnClickListener addClickListener =
            new View.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(View view) {
                    if (profileLoaded) {
                        ContactsController.getInstance()
                                .modifyContact(
                                        profile.getUserId(),
                                        ContactsController.CONTACT_ACTION_ADD,
                                        "",
                                        "");

                        Intent intent = new Intent();
                        intent.putExtra("user_id", profile.getUserId());
                        setResult(6, intent);

                        isContact = true;
                        isDeleted = false;
                        isBlocked = false;

                        invalidateOptionsMenu();
                        addButton.setVisibility(View.INVISIBLE);
                        messageButton.show();
                        if (!profile.hasAccountFlag("user_privacy_mode_enabled")) {
                            shareButton.show();
                        }
                    }
                }
            };

    private View.OnClickListener messageClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Works only for a loaded profile that is neither deleted nor blocked. Records
                    // a start-chat event, creates a conversation with the user, makes sure they
                    // are a contact, and opens the main screen on that thread with CLEAR_TOP,
                    // which removes activities above an existing main instance.
                    if (!isDeleted && !isBlocked && profileLoaded) {
                        try {
                            // Track the message hotline event in mixpanel.
                            JSONObject eventProps = new JSONObject();
                            eventProps.put("type", "hotline");
                            eventProps.put("from", "profile");
                            eventProps.put("count", 1);
                            LanvodexApplication.getInstance()
                                    .trackMixPanelEvent(
                                            "/startchat",
                                            Utils.addUserTypeToFirebaseEvents(eventProps));

                            Conversation timeline =
                                    ConversationController.getInstance()
                                            .createConversation(
                                                    profile.getFirstLast(), profile.getUserId());
                            ContactsController.getInstance().addContactIfIsnt(profile.getUserId());
                            Intent intent = new Intent(PublicProfileActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("thread_id", timeline.getThreadId());
                            startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    }
                }
            };

    private DialogInterface.OnClickListener deleteContactClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Deletes the contact, returns result code 3, and removes the timeline
                    // thread's conversation and messages. isContact stays true, so isDeleted alone
                    // now hides delete, share and message and shows add.
                    final String userId = profile.getUserId();
                    ContactsController.getInstance()
                            .modifyContact(
                                    userId, ContactsController.CONTACT_ACTION_DELETE, "", "");

                    Intent intent = new Intent().putExtra("user_id", userId);
                    setResult(3, intent);

                    isDeleted = true;
                    invalidateOptionsMenu();
                    shareButton.setVisibility(View.INVISIBLE);
                    messageButton.setVisibility(View.INVISIBLE);
                    addButton.show();

                    ConversationController.getInstance().deleteConversationAndMessages(threadId);
                }
            };

    private DialogInterface.OnClickListener blockContactClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(DialogInterface dialog, int which) {
                    // Blocks only when the chosen index is a valid report option, and sends that
                    // option's value with the block request. The dialog is dismissed whatever was
                    // chosen. Setting both isBlocked and isDeleted shows add and hides share and
                    // message.
                    ReportUserOptionsDialogAdapter.Companion companion =
                            ReportUserOptionsDialogAdapter.Companion;
                    if (companion.isValidOption(which)) {
                        ContactsController.getInstance()
                                .modifyContact(
                                        profile.getUserId(),
                                        ContactsController.CONTACT_ACTION_BLOCK,
                                        companion.getOptionValue(which, PublicProfileActivity.this),
                                        "");
                        Intent intent = new Intent().putExtra("user_id", profile.getUserId());
                        setResult(2, intent);

                        isBlocked = true;
                        isDeleted = true;
                        invalidateOptionsMenu();
                        shareButton.setVisibility(View.INVISIBLE);
                        messageButton.setVisibility(View.INVISIBLE);
                        addButton.show();

                        ConversationController.getInstance().deleteConversationAndMessages(threadId);

                        Toast.makeText(
                                        PublicProfileActivity.this,
                                        R.string.user_reported_successfully,
                                        Toast.LENGTH_SHORT)
                                .show();
                    }

                    dialog.dismiss();
                }
            };
}
