/*
 * Base screen for one user's profile page, with a header, a friends preview and a message
 * timeline. Subclasses supply the user id, thread id, profile, friends and timeline through the
 * abstract hooks, and onCreate calls the first two before any view setup. Timeline cells run
 * through a ConversationDetailCellUIController built in initializeTimelineAdapter. Context-menu
 * choices go to MessageOperationsUIHelper, whose results return through onInteractionCompleted and
 * handleStar. onStart and onStop pair the audio broadcast receiver, continuous playback and the
 * "like" observer for threadId.
 */
package com.norvibex.lanvodex.Profile;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvibex.lanvodex.ConversationDetailList.ConversationAudioReceiver;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailAudioController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCellUIController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.ConversationDetailList.HotLineStarter;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.LoadCallback;
import com.norvibex.lanvodex.Intents.UrlUtils;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Profile.ViewHolders.BaseViewHolderInterface;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the hotline starter, the cell UI bridge and the message-operation listener for its own
 * timeline. timeline, uiController and audioCellUIReceiver stay null until a subclass supplies a
 * timeline and initializeTimelineAdapter accepts it.
 */
public abstract class BaseProfileActivity extends LanvodexActivity implements HotLineStarter, ConversationDetailCellUIController.ConversationDetailCellUIBridge, MessageOperationsUIHelper.MessageOperationUIListener {

    private static final RVLog logger = new RVLog(BaseProfileActivity.class.getSimpleName());

    protected static final int TIMELINE_MESSAGES_LOADER_ID = 105;
    /**
     * Caps the friend preview rows, which are the first children of friendsLayout;
     * setupFriendsPreview reads children 0 to 3 by index, so the layout needs at least this many.
     */
    public static final int MAX_FRIENDS_COUNT = 4;
    protected LetterImageView profileImageView;
    protected ImageView profileCoverImageView;
    protected TextView nameTextView;
    protected TextView userNameTextView;
    protected TextView bioTextView;
    protected TextView locationTextView;
    protected FloatingActionButton audioMessageButton;
    protected FloatingActionButton messageButton;
    protected FloatingActionButton shareButton;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected RecyclerView recyclerView;
    protected ConversationDetailCellUIController uiController;
    protected ViewGroup emptyView;
    protected ViewGroup friendsHeader;
    protected ViewGroup friendsLayout;
    protected View seeMoreLayout;
    /**
     * Created in initializeReceiversAndHelpers, registered by registerReceivers and unregistered
     * in onStop.
     */
    private TimelineAudioReceiver audioReceiver;
    protected ConversationDetailAudioController audioController;
    protected String userId;
    protected String threadId;
    protected Conversation timeline;
    protected Profile profile;
    /**
     * Passed unchanged to FriendsActivity as "contacts_ids" by the see-more listener.
     */
    protected ArrayList<String> friendIds;
    private MessageOperationsUIHelper messageOperationsUIHelper;
    /**
     * Created by initializeTimelineAdapter as an inner object of uiController; until then
     * TimelineAudioReceiver hands out null.
     */
    private ConversationDetailCellUIController.AudioCellUIReceiver audioCellUIReceiver;
    protected MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr;

    /**
     * The layout brings its own Toolbar, which initializeAppBar installs as the support action
     * bar.
     */
    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_page);

        // The ids are set before anything reads them: onStart passes threadId to MessageBroker,
        // and initializeTimelineAdapter calls equals on userId, so it must not be null.
        setUserId();
        setThreadId();
        initializeAppBar();
        initializeHeaderViews();
        initializeReceiversAndHelpers();
        // showTimeline(false) hides the list and shows the empty view, and the next line hides the
        // empty view too. Both therefore start hidden until a subclass calls showTimeline.
        showTimeline(false);
        emptyView.setVisibility(View.GONE);
        // Assigned only now, so initializeTimelineAdapter would pass null to the cell controller
        // if a subclass called it before onCreate reaches this line.
        messageTranscriptionStatusMgr = MessageTranscriptionStatusMgr.Companion.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // audioController is null until initializeTimelineAdapter accepts a timeline.
        if(audioController != null) {
            audioController.setPlayAudioContinuous(true);
        }
        // The audio receiver is registered here only when a timeline already exists; a subclass
        // that sets it later can call the protected registerReceivers itself.
        if(timeline != null){
            registerReceivers();
        }
        // Subscribes to "like" messages for this thread; onStop makes the same call with false in
        // place of true.
        MessageBroker.registerObserverForNativeMessage(this, "like", threadId, true, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_page_menu, menu);
        return true;
    }

    /**
     * Item ids 9604 (revox), 9602 or 9605 (add or remove favorite), 9601 and 9607 (share) are the
     * same codes that onContextItemSelected passes on and onInteractionCompleted switches on.
     * Nothing is added for system text messages or ids with no header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        BaseViewHolderInterface gvh = ConversationDetailCellUIController.getViewHolder(v);
        if(gvh != null) {
            String messageId = gvh.getMessageId();
            // The selected id is stored on the timeline because handleStar later reads it back
            // from there.
            timeline.setSelectedMessageId(messageId);
            MessageHeader selectedHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(gvh.getThreadId());
            if(conversation != null){
                conversation.setSelectedMessageId(messageId);
            }
            if(selectedHeader != null){

                if(!selectedHeader.isSystemTextMessage()) {
                    ConversationDetailCursor cDetailCursor = MessageController.getInstance().getConversationDetailCursor();
                    String revoxId = MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(selectedHeader);
                    boolean inFavorites = false;
                    // With no cursor or an empty revox id, inFavorites stays false and the menu
                    // offers "add" (9602).
                    if(cDetailCursor != null && !TextUtils.isEmpty(revoxId)) {
                        inFavorites = cDetailCursor.isRecipientFound(revoxId, Utils.getStarredChatThreadId());
                    }
                    menu.setHeaderTitle(getString(R.string.chat_menu_title));
                    menu.add(Menu.NONE, 9604, 0, getString(R.string.revox));
                    // If the revox id is already a recipient in the starred thread, the item
                    // becomes 9605 with the remove label; otherwise it is 9602 with the add label.
                    menu.add(Menu.NONE, inFavorites?9605:9602, 0, inFavorites?getString(R.string.remove_from_favorites):getString(R.string.add_to_favorites));
                    if (LanvodexApplication.getInstance().getFeatureManager().isMsgShareAvailable()){
                        menu.add(Menu.NONE, 9601, 0, getString(R.string.share_vox));
                        menu.add(Menu.NONE, 9607, 0, getString(R.string.share_to_profile));
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every selected context item is forwarded by its id, always against the timeline, not the
        // message's own conversation.
        messageOperationsUIHelper.startMessageOperation(timeline, item.getItemId());
        return true;
    }

    @Override
    public View getCellViewFromMessageId(String messageId, String threadId) {
        // Finds the cell by the view tag equal to the message id; the threadId argument is not
        // used.
        return recyclerView.findViewWithTag(messageId);
    }

    /**
     * None of these hooks is called by this class except setUserId and setThreadId in onCreate;
     * subclasses decide when to load the profile, friends and timeline.
     */
    protected abstract void setUserId();
    protected abstract void setThreadId();
    protected abstract void setProfile();
    protected abstract void loadFriends();
    protected abstract void setTimeline();

    /**
     * The scrims are applied only when the build is not below the version that
     * isLesserThanVanillaIceCream checks.
     */
    protected void initializeAppBar() {
        // Handle scrims for status bar and nav bar
        if(!BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(
                    findViewById(R.id.ma_left_scrim),
                    findViewById(R.id.ma_right_scrim),
                    R.attr.appBackgroundColor
            );
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The receiver is only created here; registration waits for onStart or an explicit
     * registerReceivers call.
     */
    protected void initializeReceiversAndHelpers() {
        audioReceiver = new TimelineAudioReceiver();
        messageOperationsUIHelper = new MessageOperationsUIHelper(this, this);
    }

    protected void initializeHeaderViews() {
        profileImageView = findViewById(R.id.profile_avatar);
        profileCoverImageView = findViewById(R.id.profile_cover_image);
        nameTextView = findViewById(R.id.profile_full_name);
        userNameTextView = findViewById(R.id.profile_username);
        bioTextView = findViewById(R.id.profile_bio_text);
        locationTextView = findViewById(R.id.profile_location_text);
        audioMessageButton = findViewById(R.id.profile_record_button);
        messageButton = findViewById(R.id.profile_message_button);
        shareButton = findViewById(R.id.profile_share_button);
        friendsHeader = findViewById(R.id.profile_header_friends);
        friendsLayout = findViewById(R.id.profile_friends_layout);
        seeMoreLayout = findViewById(R.id.profile_see_more_layout);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        emptyView = findViewById(R.id.timeline_empty_layout);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    protected void setupHeaderListeners() {
        profileImageView.setOnClickListener(profileImageClickListener);
        shareButton.setOnClickListener(shareClickListener);
    }

    /**
     * Builds the audio and cell controllers only for a non-null timeline, and only when this is
     * the signed-in user's own profile or the owner is in the contact cache and not blocked. For
     * another user's page with no cached record, nothing is built and uiController,
     * audioController and audioCellUIReceiver stay null.
     */
    protected void initializeTimelineAdapter(Conversation timeline) {
        ContactsController cc = ContactsController.getInstance();
        ContactsController.ContactRecord contactRecord = cc.getContactRecordFromCache(userId);
        SessionManager sessionManager = SessionManager.getInstance();
        boolean isMyProfile = userId.equals(sessionManager.getUserId());
        if(timeline != null && (isMyProfile || (!isMyProfile && (contactRecord != null && !contactRecord.blocked)))) {
            audioController = timeline.getAudioController();
            // The handler sits on the main looper, so whatever the cell controller posts through
            // it runs on the UI thread.
            Handler willPlayAudioHandler = new Handler(LanvodexApplication.getContext().getMainLooper());
            uiController = new ConversationDetailCellUIController(timeline, this, threadId, willPlayAudioHandler, messageTranscriptionStatusMgr);
            uiController.setCellUIBridge(this);
            audioCellUIReceiver = uiController.new AudioCellUIReceiver();
            // Leaves the list hidden; showing it is up to the caller once messages are available.
            showTimeline(false);
        }
    }

    /**
     * Fills the header from the given profile and then calls invalidateMenu so the options menu is
     * rebuilt.
     */
    protected void setUIFromProfile(Profile profile){
        collapsingToolbar.setTitle(profile.getFirstLast());
        profileImageView.setLetter(profile.getFirstLast());
        nameTextView.setText(profile.getFirstLast());
        userNameTextView.setText(profile.getProfileUsername());
        if(TextUtils.isEmpty(profile.getCity())){
            locationTextView.setVisibility(View.GONE);
        }
        else{
            locationTextView.setVisibility(View.VISIBLE);
            locationTextView.setText(profile.getCity());
        }
        // The bio always shows the sample string in quotation marks. The &quot; entities are
        // turned into quote characters by Html.fromHtml.
        bioTextView.setText(Html.fromHtml("&quot;"+getString(R.string.profile_bio_sample)+"&quot;"));

        // With no image URL, the cover gets a color picked at random from R.array.colors, so it
        // can change on every call. Each entry must be in a format Color.parseColor accepts.
        if(TextUtils.isEmpty(profile.getImageUrl())) {
            Random rnd = new Random();
            String[] colors = getResources().getStringArray(R.array.colors);
            String color = colors[rnd.nextInt(colors.length)];
            profileCoverImageView.setBackgroundColor(Color.parseColor(color));
            profileImageView.setImageDrawable(null);
        }
        else {
            // loadProfilePicViews reads the profile field, not this parameter, so the field should
            // already hold this profile.
            loadProfilePicViews();
        }

        findViewById(R.id.profile_pro_icon).setVisibility(profile.isProUser()?View.VISIBLE:View.GONE);

        invalidateMenu();
    }

    /**
     * Exactly one of the list and the empty view is visible after each call.
     */
    protected void showTimeline(boolean show){
        if(show){
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until profile is set; otherwise it opens the full-screen picture for that user
     * with a fade transition.
     */
    private View.OnClickListener profileImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(profile != null) {
                Intent intent = new Intent(BaseProfileActivity.this, FullScreenProfilePicActivity.class);
                intent.putExtra("user_id", profile.getUserId());
                BaseProfileActivity.this.startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };

    /**
     * Listens for UPDATE_UI broadcasts on the application-wide local broadcast manager; onStop
     * unregisters the same receiver.
     */
    protected void registerReceivers() {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LanvodexApplication.getContext());
        localBroadcastManager.registerReceiver(audioReceiver, new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_UI"));
    }

    /**
     * Fills up to four preview rows in the collection's iteration order, skipping the signed-in
     * user and the profile owner. For [me, A, owner, B], row 0 is A and row 1 is B, rows 2 and 3
     * are hidden, and the see-more link and header fade in.
     */
    protected void setupFriendsPreview(Collection<Profile> friendsList) {
        int row = 0;
        for(Profile friend: friendsList) {
            if(row == MAX_FRIENDS_COUNT) {
                break;
            }
            if(TextUtils.equals(SessionManager.getInstance().getUserId(), friend.getUserId()) || TextUtils.equals(userId, friend.getUserId())){
                continue;
            }
            setFriendPreview(friend, friendsLayout.getChildAt(row));
            row++;
        }
        // When every friend was skipped or the list was empty, only the header is hidden; the rows
        // and the see-more view are left as they are.
        if(row == 0) {
            friendsHeader.setVisibility(View.GONE);


        } else {
            if(row < MAX_FRIENDS_COUNT) {
                while(row < MAX_FRIENDS_COUNT) {
                    friendsLayout.getChildAt(row).setVisibility(View.GONE);
                    row++;
                }
            }
            prepareViewToShow(seeMoreLayout);
            animateView(seeMoreLayout);
            seeMoreLayout.setOnClickListener(seeMoreClickListener);
            prepareViewToShow(friendsHeader);
            animateView(friendsHeader);
        }
    }

    /**
     * Makes the row visible at alpha 0 first so that animateView at the end fades it in.
     */
    private void setFriendPreview(final Profile friendProfile, View friendLayout) {
        prepareViewToShow(friendLayout);
        LetterImageView friendImageView = friendLayout.findViewById(R.id.profile_friend_image_view);
        TextView friendNameTextView = friendLayout.findViewById(R.id.profile_friend_name);

        // The image cache fills the avatar, and the letter is set as well. Tapping the avatar
        // opens that friend's public profile.
        ImageCache.getInstance().getProfileImage(friendProfile, friendImageView);
        friendNameTextView.setText(friendProfile.getFirstLast());
        friendImageView.setLetter(friendProfile.getFirstLast());
        friendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BaseProfileActivity.this, PublicProfileActivity.class);
                intent.putExtra("user_id", friendProfile.getUserId());
                startActivity(intent);
            }
        });
        animateView(friendLayout);
    }

    /**
     * Must run before animateView; otherwise the view is already opaque and the fade to alpha 1
     * shows nothing.
     */
    protected void prepareViewToShow(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);
    }

    /**
     * Fades the view to full opacity over 750 milliseconds.
     */
    protected void animateView(View view) {
        view.animate()
                .setDuration(750)
                .alpha(1);
    }

    /**
     * Opens the full friends list; nothing happens until profile is set.
     */
    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (profile == null) {
                return;
            }

            Intent intent = new Intent(BaseProfileActivity.this, FriendsActivity.class);
            intent.putExtra("user_id", profile.getUserId());
            intent.putExtra("from", profile.getFirstLast());
            // friendIds is passed as is, so it is null if no subclass has filled it.
            intent.putStringArrayListExtra("contacts_ids", friendIds);
            startActivity(intent);
        }
    };

    /**
     * Shares a plain-text message holding the profile URL built from the username, after logging a
     * "/share_profile" event whose type is always "self".
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (profile == null) {
                return;
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String mention = UrlUtils.buildProfileUrl(getApplicationContext(), profile.getProfileUsername());
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_profile_message, mention));
            sendIntent.setType("text/plain");
            JSONObject eventProperties = new JSONObject();
            try {
                // JSONObject.put only throws here for a non-finite number or a null key, neither
                // of which can occur, so the catch stays empty.
                eventProperties.put("type", "self");
            } catch (JSONException e) {
                //do nothing
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/share_profile", eventProperties);
            startActivity(sendIntent);
        }
    };

    /**
     * Only request code 100 is handled. It is dropped unless the result is OK and carries data;
     * all other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                // Revox request
                if (data == null
                        || resultCode != RESULT_OK) {
                    return;
                }
                messageOperationsUIHelper.handleRevoxOperation(timeline, data);
                break;
        }
    }

    /**
     * Starts no loads once the activity is finishing.
     */
    @UiThread
    protected void loadProfilePicViews() {
       if (isFinishing()) {
            return;
        }

        try {
            // The avatar and the cover both get the same blurred fetch with a signature. Failures
            // are reported, and the success callbacks add nothing further.
            ImageCache.getInstance().fetchBlurredProfilePictureWithSignature(profile, profileImageView, new LoadCallback<Bitmap>() {
                @Override
                public void onLoadFailed(String msg) {
                    String error = "Image loaded failed " + msg;
                    ErrorReporter.report(new Exception(error));
                }


                @Override
                public void onDataLoaded(Bitmap bitmap) {
                }
            });

            ImageCache.getInstance().fetchBlurredProfilePictureWithSignature(profile, profileCoverImageView, new LoadCallback<Bitmap>() {
                @Override
                public void onLoadFailed(String msg) {
                    String error = "Image loaded failed " + msg;
                    ErrorReporter.report(new Exception(error));
                }

                @Override
                public void onDataLoaded(Bitmap bitmap) {
                }
            });

        } catch (Throwable e) {
            // Any Throwable from either fetch is caught and reported with its message only, so a
            // load problem cannot end the activity here.
            ErrorReporter.report(new Exception(e.getMessage()));
        }
    }

    @Override
    public boolean isVariant() {
        return false;
    }

    /**
     * Switches to the UI thread before showing a toast or touching views. Choices other than 9604,
     * 9602 and 9605 are ignored.
     */
    @Override
    public void onInteractionCompleted(final Bundle bundle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int choice = bundle.getInt("choice");
                switch(choice) {
                    case 9604: {
                        Toast.makeText(BaseProfileActivity.this, getString(R.string.revox_success), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 9602:
                    case 9605: {
                        handleStar(bundle);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Reads the message id that onCreateContextMenu stored on the timeline. The bundle's "url",
     * when non-empty, serves as the target thread; otherwise the message's own thread is used.
     */
    private void handleStar(Bundle bundle){

        String msgId = timeline.getSelectedMessageId();
        MessageHeader selectedHeader = MessageController.getInstance().messageHeaderForMessageId(msgId);
        String revoxId = MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(selectedHeader);
        String threadId = TextUtils.isEmpty(bundle.getString("url")) ? selectedHeader.getThreadId(): bundle.getString("url");
        int choice = bundle.getInt("choice");
        // A missing "result_code" counts as OPERATION_FAILURE.
        int resultCode = bundle.getInt("result_code", OPERATION_FAILURE);

        if (resultCode == OPERATION_SUCESS) {
            ConversationDetailCursor cDetailCursor = MessageController.getInstance().getConversationDetailCursor();
            if(cDetailCursor != null) {
                // On success the new recipient is recorded on the cursor, and the star is
                // refreshed by checking again whether the revox id is now in the starred thread.
                // If there is no cursor, only the toast is shown.
                cDetailCursor.addRevoxRecipients(revoxId, threadId, bundle.getString("message_id"));
                uiController.refreshStar(msgId, cDetailCursor.isRecipientFound(revoxId, Utils.getStarredChatThreadId()));
            }
            // Choice 9602 picks the favorite messages; any other choice, 9605 in practice, picks
            // the unstar ones.
            Toast.makeText(this, getString(choice == 9602 ? R.string.favorite_success : R.string.unstar_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(choice == 9602 ? R.string.favorite_fail : R.string.unstar_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores a null or empty thread id. Otherwise it opens the conversation, tagging it with this
     * class's name and the current time.
     */
    @Override
    public void enterHotline(String threadId) {
        if(!TextUtils.isEmpty(threadId)) {
            Intent intent = new Intent(this, ConversationDetail.class);
            intent.putExtra("conv_invoked_by", BaseProfileActivity.class.getSimpleName());
            intent.putExtra("time_when_invoked", System.currentTimeMillis());
            intent.putExtra("thread_id", threadId);
            startActivity(intent);
        }
    }

    /**
     * Hands the base receiver the current audioCellUIReceiver, which may still be null.
     * playNextAudioMessage does nothing, so this receiver never moves playback on to another
     * message.
     */
    private class TimelineAudioReceiver extends ConversationAudioReceiver {
        @Override
        protected ConversationDetailCellUIController.AudioCellUIReceiver getAudioCellUIReceiver() {
            return audioCellUIReceiver;
        }

        @Override
        protected void playNextAudioMessage(int position) {

        }
    }

    /**
     * For "like" messages whose ContentValues hold "likes", refreshes that message's like display
     * on the UI thread. This is skipped while uiController is still null.
     */
    @Override
    public void handleMessage(String actionName, Object messageObject) {
        super.handleMessage(actionName, messageObject);
        if(actionName.equals("like")){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContentValues values = (ContentValues)messageObject;
                    if(values.containsKey("likes") ){
                        if(uiController != null) {
                            uiController.refreshLikes(values.getAsString("message_id"));
                        }
                    }
                }
            });
        }
    }

    /**
     * Undoes onStart: stops continuous playback, leaves the timeline conversation, unregisters the
     * audio receiver and unsubscribes from "like" messages for threadId.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if(audioController != null) {
            audioController.setPlayAudioContinuous(false);
        }
        if(timeline != null) {
            timeline.exitConversation(null);
        }
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LanvodexApplication.getContext());
        localBroadcastManager.unregisterReceiver(audioReceiver);
        MessageBroker.registerObserverForNativeMessage(this, "like", threadId, false, false);
    }

    /**
     * Drops the click listeners and destroys the transcription status manager that onCreate
     * obtained.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        profileImageClickListener = null;
        seeMoreClickListener = null;
        shareClickListener = null;
        if(messageTranscriptionStatusMgr != null) {
            messageTranscriptionStatusMgr.destroy();
        }
    }
}
