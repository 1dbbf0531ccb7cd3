/*
 * Shows the signed-in user's own profile page: header, avatar, friends preview, and the user's
 * timeline conversation, with an action bar fragment for posting into that timeline. onCreate
 * registers the photo picker, builds and binds MyProfileViewModel, and loads the profile from
 * cache or from a background fetch with a timeout. Each onStart resolves the timeline conversation
 * in the background, then starts the view model, whose row states are rendered through a lazily
 * created TimelineRowAdapter. Avatar changes from the camera or the picker are passed to the view
 * model, and upload results come back as events that refresh the views or show an error.
 * Background work always posts back to the main looper and drops its result if the activity is
 * finishing or destroyed.
 */
package com.norvibex.lanvodex.Profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.chooser.android.DbxChooser;
import com.google.android.material.appbar.AppBarLayout;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationDetailList.ConversationActionBar;
import com.norvibex.lanvodex.ConversationDetailList.ConversationActionBarInterface;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailAudioController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCellUIController;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.SimpleAlertDialog;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public class MyProfileActivity extends BaseProfileActivity implements ConversationActionBarInterface {
    
    /**
     * Name of the file in the app's external pictures directory. takePhoto asks the camera to
     * write here, and the AVATAR_CAMERA_REQUEST result reads the same path, so both steps must
     * build it from this constant.
     */
    private static final String CAMERA_TEMPORARY_IMAGE = "lanvodex_temporary_image.jpg";
    public static final int AVATAR_PREVIEW_REQUEST = 12;
    public static final int AVATAR_CAMERA_REQUEST = 13;
    /**
     * With 3 retries at 500 ms apart, attemptEditProfilePicture makes at most four attempts, at 0,
     * 500, 1000 and 1500 ms, before it shows the error toast.
     */
    private static final int PROFILE_EDIT_MAX_RETRIES = 3;
    private static final int PROFILE_EDIT_RETRY_DELAY_MS = 500;
    /**
     * Passed to getMyProfileWithTimeout in setProfile. If that fetch yields null, the activity
     * shows an error and finishes.
     */
    private static final long PROFILE_FETCH_TIMEOUT_MS = 5000;
    
    private static RVLog logger = new RVLog(MyProfileActivity.class.getSimpleName());

    /** Repository override used by tests. */
    @VisibleForTesting
    static MyProfileRepository myProfileRepositoryForTest = null;

    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;

    private ConversationActionBar conversationActionBar;

    /**
     * These three reset values are cleared to false or empty each time setUIFromProfile applies a
     * profile.
     */
    private boolean shouldResetImageId = false;
    private boolean shouldResetImageUrl = false;
    private volatile String resetImageUrlToThis = "";

    private ImageButton avatarChangeButton;
    private TextView emptyViewText;

    /**
     * When non-null, setUIFromProfile shows this bitmap directly instead of asking ImageCache to
     * load the profile image.
     */
    private Bitmap profilePictureBitmap = null;
    private BasicMessagingDefaultImpl messageHelper;
    private MyProfileViewModel myProfileViewModel;
    private TimelineRowAdapter timelineRowAdapter;
    /**
     * Registered in onCreate, because the AndroidX result API requires registration before the
     * activity reaches STARTED. Picked images go to handlePickedAvatar.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> avatarPickerLauncher;

    /**
     * Request code for EditProfileInfo. A result of EDIT_PROFILE_CHANGE makes onActivityResult
     * reload the profile.
     */
    public static final int EDIT_PROFILE_INFO_REQUEST = 0;
    public static final int EDIT_PROFILE_CHANGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens first, before any step that could start the picker.
        avatarPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), this::handlePickedAvatar);
        View root = findViewById(R.id.root_id);
        if (root != null) {
            addPaddingForSystemGestureInsets(root);
        }
        // The view model is created and bound before setProfile, so upload events and state
        // changes are observed from the start.
        myProfileViewModel = createMyProfileViewModel();
        bindMyProfileViewModel();
        setProfile();
        setupHeaderListeners();
        // Comes last because it changes recyclerView's layout margins and needs header views set
        // up by the base class.
        setConversationActionBar();
    }

    @Override
    protected String getMixpanelFromProp() {
        return "my_profile";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. The isNotEmpty guard covers an empty results
        // array, which Android delivers when the request is interrupted.
        switch (requestCode) {
            // Record audio permission request
            case 3:
                if (ArrayUtils.isNotEmpty(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission was granted, let's try to start the service
                    AudioPlayerServiceKt.Companion.startService(this, AudioUtils.buildStartAudioPlayerServiceIntent(this));
                } else {
                    //Permission was denied; the player won't start.
                    Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(), getString(R.string.audio_perm_required), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timeline is resolved again on every start, not once per creation, so a load dropped
        // while the activity was stopped is retried.
        setTimeline();
        loadFriends();
        // Hides a playback bar still showing from before, once the audio controller reports no
        // playing message.
        if (conversationActionBar.isPlaybackBarVisible() && audioController.getPlayingMessageId() == null) {
            conversationActionBar.hidePlaybackBar();
        }
    }

    @Override
    protected void setUserId() {
        userId = resolveSessionUserId();
        if (TextUtils.isEmpty(userId)) {
            // No fallback; the user id stays empty.
        }
    }

    @Override
    protected void setProfile() {
        // A cached profile is applied at once on the main thread. Otherwise the fetch runs as a
        // blocking IO job and its result is posted to the main looper.
        MyProfileActivity me = this;
        Profile cached = ProfilesController.getInstance().getMyProfile();
        if (cached != null) {
            profile = cached;
            setUIFromProfile(cached);
            return;
        }
        LanvodexApplication.getInstance().submitBlockingIoJob(() -> {
            Profile loaded = ProfilesController.getInstance().getMyProfileWithTimeout(PROFILE_FETCH_TIMEOUT_MS);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                // Skips UI work if the activity closed while the fetch was pending.
                if (me.isFinishing() || me.isDestroyed()) {
                    return;
                }
                if (loaded != null) {
                    me.profile = loaded;
                    me.setUIFromProfile(loaded);
                } else {
                    Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(), me.getString(R.string.profile_missing_error), Toast.LENGTH_SHORT).show();
                    me.finish();
                }
            });
        });
    }

    @Override
    protected void setThreadId() {
        threadId = Utils.getMyTimelineThreadId();
    }

    @Override
    protected void setTimeline() {
        setTimelineViaViewModel();
    }

    /**
     * Looks up the timeline by threadId, or creates it when none exists, off the main thread. An
     * exception is reported and leaves the conversation null.
     */
    private void setTimelineViaViewModel() {
        MyProfileActivity me = this;
        LanvodexApplication.getInstance().submitBlockingIoJob(() -> {
            Conversation conversation = null;
            try {
                conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
                if (conversation == null) {
                    conversation = ConversationController.getInstance().createTimelineConversation();
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
            Conversation loadedConversation = conversation;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Also requires at least STARTED. A result arriving after onStop is dropped, and
                // the next onStart loads it again.
                if (me.isFinishing() || me.isDestroyed()
                        || !me.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    return;
                }
                if (loadedConversation == null) {
                    Toast.makeText(me, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
                    return;
                }
                // Order matters here: the conversation is entered and stored in timeline before
                // receivers register and the view model starts, because renderTimelineRows returns
                // early while timeline is null.
                loadedConversation.enterConversation();
                me.timeline = loadedConversation;
                me.registerReceivers();
                me.myProfileViewModel.start(me.threadId);
                // Renders the state already held right after start, in addition to the bound
                // observer, so rows ready before binding are shown.
                MyProfileViewModel.MyProfileUiState state = me.myProfileViewModel.getState().getValue();
                if (!state.isLoading()) {
                    me.renderTimelineRows(state.getRows());
                }
            });
        });
    }

    /**
     * Without a test repository, the default provider constructs the view model. Otherwise an
     * anonymous factory injects myProfileRepositoryForTest.
     */
    private MyProfileViewModel createMyProfileViewModel() {
        if (myProfileRepositoryForTest == null) {
            return new ViewModelProvider(this).get(MyProfileViewModel.class);
        }
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new MyProfileViewModel(myProfileRepositoryForTest);
            }
        }).get(MyProfileViewModel.class);
    }

    private void bindMyProfileViewModel() {
        // Loading states are skipped, so the list keeps its previous rows until a finished state
        // arrives.
        VmStateBinder.bind(this, myProfileViewModel.getState(), state -> {
            if (state.isLoading()) {
                return;
            }
            renderTimelineRows(state.getRows());
        });
        // Maps upload results to UI: Success reloads the avatar views, TooLarge shows a toast, and
        // Failed shows ProfilePicChangeErrorDialog. Any other event type is ignored.
        VmStateBinder.bind(this, myProfileViewModel.getUploadEvents(), event -> {
            if (isFinishing()) {
                return;
            }
            if (event instanceof ProfilePicUploadResult.Success) {
                loadProfilePicViews();
            } else if (event instanceof ProfilePicUploadResult.TooLarge) {
                Toast.makeText(LanvodexApplication.getContext(), R.string.gallery_pic_error, Toast.LENGTH_SHORT).show();
            } else if (event instanceof ProfilePicUploadResult.Failed) {
                new ProfilePicChangeErrorDialog()
                        .show(getSupportFragmentManager(), ProfilePicChangeErrorDialog.TAG);
            }
        });
    }

    /**
     * Needs a loaded timeline. The cell UI controller is built lazily through the base class, and
     * if that still yields null, nothing is rendered.
     */
    private void renderTimelineRows(List<TimelineMessageRow> rows) {
        if (timeline == null) {
            return;
        }
        if (uiController == null) {
            initializeTimelineAdapter(timeline);
        }
        if (uiController == null) {
            return;
        }
        // The adapter is created and attached once, then reused for later row lists.
        if (timelineRowAdapter == null) {
            timelineRowAdapter = new TimelineRowAdapter(this, threadId);
            timelineRowAdapter.setUIController(uiController);
            recyclerView.setAdapter(timelineRowAdapter);
        }
        timelineRowAdapter.submitRows(recyclerView, rows);
        // An empty row list hides the timeline, and showTimeline then shows the empty text.
        showTimeline(!rows.isEmpty());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // 9608: recall menu option
        menu.add(0, 9608, 0, this.getString(R.string.recall));
    }

    @Override
    protected void initializeAppBar() {
        super.initializeAppBar();
        this.appBarLayout = findViewById(R.id.profile_app_bar);
        this.coordinatorLayout = findViewById(R.id.profile_page_layout);
    }

    @Override
    protected void initializeReceiversAndHelpers() {
        super.initializeReceiversAndHelpers();
        this.messageHelper = BasicMessagingDefaultImpl.getInstance();
    }

    @Override
    protected void initializeHeaderViews() {
        super.initializeHeaderViews();
        this.avatarChangeButton = this.findViewById(R.id.profile_avatar_change);
        this.emptyViewText = findViewById(R.id.timeline_empty_text);
    }

    @Override
    protected void setupHeaderListeners() {
        super.setupHeaderListeners();
        // Only the user's own profile exposes the avatar change button. The message button opens
        // My Notes instead of a chat.
        this.avatarChangeButton.setVisibility(View.VISIBLE);
        this.avatarChangeButton.setOnClickListener(this.avatarChangeClickListener);
        this.messageButton.show();
        this.messageButton.setOnClickListener(this.myNotesClickListener);
        this.shareButton.show();
    }

    private void setConversationActionBar() {
        // Puts a new ConversationActionBar fragment into the container. The recycler's bottom
        // margin is set to the bars' height so the last rows are not covered.
        FrameLayout container =  findViewById(R.id.timeline_action_bar_container);
        container.setVisibility(View.VISIBLE);
        this.conversationActionBar = new ConversationActionBar();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.timeline_action_bar_container, this.conversationActionBar);
        fragmentTransaction.commit();
        // The cast assumes the recycler's parent uses margin layout params.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        layoutParams.setMargins(0,0,0,getResources().getDimensionPixelSize(R.dimen.cdl_bars_height));
        // Registers this activity as the image picker observer of the action bar.
        this.conversationActionBar.registerImagePickerObserver(this);
    }

    @Override
    protected void loadFriends() {
        setupFriendsPreview(ContactsController.getInstance().getLanvodexContactsList());
    }

    private View.OnClickListener avatarChangeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editProfilePicture();
                }
            };


    /**
     * Re-fetches the profile. Any update arriving later is applied through
     * DelayedProfileCreationObserver.
     */
    private void refreshUI() {
        this.profile = ProfilesController.getInstance()
                .getProfileForUserId(this.userId, true, new DelayedProfileCreationObserver(this));
    }

    /**
     * Prefers the session's user id, then the "user_id" preference with "" as default. If there
     * are no preferences, it returns the session value as it is, which may be empty or null.
     */
    private String resolveSessionUserId() {
        String sessionUserId = SessionManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(sessionUserId)) {
            return sessionUserId;
        }
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs != null) {
            return prefs.read("user_id", "");
        }
        return sessionUserId;
    }

    /**
     * The upload needs the current profile, so the picture cannot be edited until a profile has
     * been loaded.
     */
    private void editProfilePicture() {
        if (profile != null) {
            attemptEditProfilePicture(0);
        } else {
            Toast.makeText(this, this.getString(R.string.profile_is_syncing), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes userId from the session on each attempt. While it is empty, the method schedules
     * itself again with retryCount + 1. With retryCount at 3, it shows an error toast instead.
     */
    private void attemptEditProfilePicture(int retryCount) {
        String currentUserId = resolveSessionUserId();
        userId = currentUserId;
        if (TextUtils.isEmpty(currentUserId)) {
            if (retryCount < PROFILE_EDIT_MAX_RETRIES) {
                final MyProfileActivity me = this;
                new Handler(Looper.getMainLooper()).postDelayed(() -> me.attemptEditProfilePicture(retryCount + 1),
                        PROFILE_EDIT_RETRY_DELAY_MS);
            } else {
                Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
            }
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.select_from) + ":");

        // The index passed as which follows the array order: 0 opens the camera and 1 opens the
        // photo picker.
        alertDialogBuilder.
                setItems(new CharSequence[]{ getResources().getString(R.string.camera),
                                getResources().getString(R.string.gallery) },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog,int which)
                            {
                                if (which == 0) {
                                    MyProfileActivity.this.takePhoto();
                                } else if (which == 1) {
                                    choosePhoto();
                                }
                                dialog.dismiss();
                            }
                        });
        // Skips showing the dialog on an activity that is closing, since its window is going away.
        if (!isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    /**
     * Checks camera storage and builds the shared URI on a background executor, then starts the
     * camera on the UI thread with EXTRA_OUTPUT pointing at the temporary file. The result arrives
     * in onActivityResult under AVATAR_CAMERA_REQUEST.
     */
    public void takePhoto() {
        try {
            MyProfileActivity me = this;
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
                @Override
                public void run() {
                    if (ImageCache.getInstance().getExternalFileStorageForCamera(me) == null) {
                        LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LanvodexApplication.getContext(), me.getString(R.string.media_mount_improper), Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    File tempFile = new File(me.getExternalFilesDir(Environment.DIRECTORY_PICTURES), CAMERA_TEMPORARY_IMAGE);
                    // Utils.getUriForFile produces the URI handed to the camera app, which writes
                    // the photo there.
                    final Uri photoURI = Utils.getUriForFile(me, tempFile);

                    LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Intent takePhotoIntent =  new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                            LanvodexApplication.getInstance().launchingExternalIntent();
                            me.startActivityForResult(takePhotoIntent, AVATAR_CAMERA_REQUEST);
                        }
                    });
                }
            });
        } catch (Exception e) {
            ErrorReporter.report(e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    public void choosePhoto() {
        // Restricts the system picker to images. The chosen URI, or null, goes to
        // handlePickedAvatar.
        avatarPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    void handlePickedAvatar(@Nullable Uri uri) {
        // A null URI means the picker closed without a selection.
        if (uri == null) return;
        try {
            // Upload results come back through getUploadEvents. This catch only covers exceptions
            // thrown synchronously by the call.
            myProfileViewModel.uploadProfilePic(profile, uri);
        } catch (Exception e) {
            Utils.handleException(logger, new Exception("Exception occurred when trying to save new profile " +
                    "pic chosen by user from gallery: " + e.getMessage()));
            Toast.makeText(this, R.string.profile_save_fail, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setUIFromProfile(Profile profile) {
        // Resets the per-profile image state before the base class fills in the header views.
        shouldResetImageId = false;
        shouldResetImageUrl = false;
        resetImageUrlToThis = "";

        super.setUIFromProfile(profile);

        // A bitmap already held takes precedence over the cached profile image.
        if (profilePictureBitmap == null)
        {
            ImageCache.getInstance().getProfileImage(profile, this.profileImageView);
        } else {
            this.profileImageView.setImageBitmap(profilePictureBitmap);
        }

    }

    @Override
    protected void showTimeline(boolean show) {
        super.showTimeline(show);
        // Only the empty case is handled here: the empty-timeline text is made visible on top of
        // the base behavior.
        if (!show) {
            emptyViewText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        super.onCreateOptionsMenu(menu);
        // On the user's own profile, editing is offered, while blocking and deleting are hidden.
        menu.findItem(R.id.profile_edit).setVisible(true);
        menu.findItem(R.id.profile_block).setVisible(false);
        menu.findItem(R.id.profile_delete).setVisible(false);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.profile_edit){
             // The item is also passed on to the base class after starting EditProfileInfo.
             startActivityForResult(new Intent(this, EditProfileInfo.class), EDIT_PROFILE_INFO_REQUEST);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,  resultCode,data);


        switch (requestCode)
        {
            case EDIT_PROFILE_INFO_REQUEST:
                // Reloads the profile only when EditProfileInfo reports a change. The observer
                // applies the result when it is ready.
                if (resultCode == EDIT_PROFILE_CHANGE)
                {
                    this.profile = ProfilesController.getInstance().getProfileForUserId(
                            this.userId, true, new DelayedProfileCreationObserver(this));
                }
                break;

            // Message edit request
            case 10:
                // Hands the result to the action bar fragment, which owns that flow.
                conversationActionBar.onActivityResult(requestCode, resultCode, data);
                break;

            // Checks storage again, then uploads the photo the camera wrote to the shared
            // temporary file. The file URI is built off the main thread, and the upload call is
            // posted back to the UI thread.
            case AVATAR_CAMERA_REQUEST: {
                if (resultCode == RESULT_OK) {
                    try {
                        final ImageCache imageCache = ImageCache.getInstance();
                        final MyProfileActivity me = this;
                        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
                            @Override
                            public void run() {

                                if (imageCache.getExternalFileStorageForCamera(me) == null) {
                                    final String errorMsg = me.getString(R.string.media_mount_improper);
                                    LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(LanvodexApplication.getContext(), me.getString(R.string.media_mount_improper), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    Utils.handleException(logger,new Exception(errorMsg));
                                    return;
                                }

                                File tempFile = new File(me.getExternalFilesDir(Environment.DIRECTORY_PICTURES), CAMERA_TEMPORARY_IMAGE);
                                // This is a file URI for the app's own copy, unlike the shared URI
                                // given to the camera.
                                final Uri fileUri = Uri.fromFile(tempFile);

                                LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        myProfileViewModel.uploadProfilePic(profile, fileUri);
                                    }
                                });

                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.profile_cam_error, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Dropbox chooser result
            case 30: {
                if (resultCode == RESULT_OK) {
                    try {
                        // Builds share content from the chooser result and sends it to the
                        // timeline thread. A report event is then recorded, with the file
                        // extension read from the message's "file" object.
                        DbxChooser.Result result = new DbxChooser.Result(data);
                        JSONObject jsonMessage = this.messageHelper.createFileShareContent(result);
                        this.messageHelper.sendFileShareMessage(jsonMessage, this.threadId);

                        JSONObject fileInfo = jsonMessage.getJSONObject("file");
                        final String fileExt = fileInfo.getString("file_extension");

                        Bundle bundle = new Bundle();
                        bundle.putString("from", "timeline");
                        bundle.putString("media_type", "file");
                        bundle.putString("attach_src", "file_dbox");
                        bundle.putString("file_type", fileExt);
                        BasicMessagingDefaultImpl.addPrivateChatProp(bundle, threadId);
                        BasicMessagingDefaultImpl.reportSentMessage("/message_sent", bundle);
                    } catch (Exception e) {
                        // Failures while sharing the file are ignored.
                    }
                }
                break;
            }

            // Image preview request
            case 16: {
                if (resultCode == RESULT_OK) {
                    // With RESULT_OK, data is expected to carry "location". Width and height
                    // default to 0 when absent.
                    String url = data.getStringExtra("location");

                    int w = data.getIntExtra("w", 0);
                    int h = data.getIntExtra("h", 0);

                    String giphyFileType = "file_giphy";

                    // Sends the previewed image to the timeline thread as a file share under the
                    // given file type label, then reports it as a sent picture message.
                    BasicMessagingDefaultImpl.getInstance().sendGiphyFileShareMessage(url, w, h, this.threadId, giphyFileType);

                    BasicMessagingDefaultImpl.reportSentPictureMessage("timeline", giphyFileType, this.threadId, false);
                }

                break;
            }
        }

    }


    @Override public void onInteractionCompleted(Bundle b)
    {
        super.onInteractionCompleted(b);

        // The missing cursor is only logged, and handling continues.
        int resultMenuOption = b.getInt("choice");
        if (MessageController.getInstance().getConversationDetailCursor() == null) {
            Utils.handleException(logger, new Exception("ConversationDetailCursor is null"));
        }

        // 9608: recall menu option
        if(resultMenuOption == 9608) {
            Toast.makeText(this, this.getString(R.string.message_recall_success), Toast.LENGTH_SHORT).show();
        }
    }

    public void collapseToolbar() {
            // Collapses the app bar by simulating a fling with a y velocity of 5000 through its
            // behavior. A null behavior leaves the bar as it is.
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior)
                    ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
            if (behavior != null) {
                behavior.onNestedFling(coordinatorLayout, appBarLayout, null, 0, 5000, true);
            }
    }


    @Override
    public String getThreadId() {
        return this.threadId;
    }

    /**
     * Returns null until setTimelineViaViewModel has stored the loaded conversation.
     */
    @Override
    public Conversation getConversation() {
        return this.timeline;
    }

    @Override
    public ConversationDetailAudioController getAudioController() {
        return audioController;
    }


    @Override
    public void registerControllers() {
        // Not expected to be called for this activity.
        ErrorReporter.report(new Exception("MyProfileActivity registerControllers() should not be called"));
        return;
    }

    @Override
    public ConversationDetailCellUIController getUiController() {
        return this.uiController;
    };

    @Override
    public BasicMessagingDefaultImpl getMessageHelper() {
        return this.messageHelper;
    }

    @Override
    public boolean isOverlayViewVisible() {
        return false;
    }

    @Override
    public boolean isInitialised() {
        // Fixed answers: the activity always counts as initialised and never as restored, whatever
        // its saved state.
        return true;
    }

    @Override
    public boolean isRestored() {
        return false;
    }

    @Override
    public RecyclerView getContainer() {
        return recyclerView;
    }

    @Override
    public void scrollContainerToBottom() {
        // Position 0 is the item this activity treats as the bottom of the list.
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onActionBarExpandedChanged(boolean b) {}

    @Override
    public void onActionBarClicked() {
        // Clicking the action bar collapses the profile header so more of the timeline is visible.
        collapseToolbar();
    }

    @Override
    public void markMessageSuccessfullyRepliedWithAudio() {
        // Not supported.
    }

    @Override
    public Bundle getReplyToBundle() {
        // Reply state is held by ReplyUiUtil, not by this activity. Cancelling clears it by
        // passing null.
        return ReplyUiUtil.getReplyToMessage();
    }

    @Override
    public void hideReplyToUI() {}

    @Override
    public void cancelReplyToUI() {
        ReplyUiUtil.handleReplyToMessage(null);
    }

    @Override
    public void handleMessage(String from, Object msg) {
        // Messages from "like" stop here and never reach the base handler.
        if ("like".equals(from)) {
            return;
        }
        super.handleMessage(from, msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops both listeners and detaches the adapter from the cell UI controller, so neither
        // outlives the destroyed activity.
        avatarChangeClickListener = null;
        myNotesClickListener = null;
        if (timelineRowAdapter != null) {
            timelineRowAdapter.setUIController(null);
            timelineRowAdapter = null;
        }
    }

    /**
     * Looks up My Notes, creating it if needed. If creation throws, the error is reported and a
     * toast is shown, and no conversation is opened. Otherwise it opens the conversation with
     * enterHotline.
     */
    private View.OnClickListener myNotesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // My Notes is created on demand. If creation fails the error is reported and shown.
            Conversation myNotes = ConversationController.getInstance().getMyNotesConversation();
            if (myNotes == null) {
                try {
                    myNotes = ConversationController.getInstance().createMyNotesConversation();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                    Toast.makeText(MyProfileActivity.this, R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
                }
            }
            if (myNotes == null) {
                return;
            }
            enterHotline(myNotes.getThreadId());
        }
    };

    /**
     * Shown when the view model reports a Failed upload. TAG is used as its fragment manager tag.
     */
    public static class ProfilePicChangeErrorDialog extends SimpleAlertDialog {
        public ProfilePicChangeErrorDialog() {
            super(R.string.profile_pic_change_error_message);
        }

        static final String TAG = "ProfilePicChangeErrorDialog";
    }

    /**
     * To prevent a potential memory leak on rotation for BaseProfileActivity
     * since a delayed callback can run after activity is destroyed, keep callback self contained
     */
    private static final class DelayedProfileCreationObserver implements ProfilesController.ProfileReadyRunnable {
        /**
         * Weak, so a late profile callback does not keep a destroyed activity in memory.
         */
        private WeakReference<BaseProfileActivity> contextWeakReference;

        public DelayedProfileCreationObserver(BaseProfileActivity context) {
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void run(Profile profile) {
            // A null profile is ignored and the screen stays as it was.
            if (profile == null) {
                return;
            }

            final BaseProfileActivity context = contextWeakReference.get();
            if (context != null && !context.isFinishing()) {
                // The field is assigned on the calling thread, and the UI update is posted to the
                // UI thread.
                context.profile = profile;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.setUIFromProfile(profile);
                    }
                });
            }
        }
    }
}
