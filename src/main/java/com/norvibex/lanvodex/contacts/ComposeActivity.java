/*
 * Runs the screen where the user picks contacts and starts a one-to-one, group, broadcast, private
 * or private group chat. ContactsListFragment reports picks through the EventCallback methods, and
 * each pick becomes a coloured chip in the EditText. selectedSetCharMap ties every picked Profile
 * to the span that marks its chip, and spanStart marks where chips end and typed filter text
 * begins. Text after spanStart filters the list, either through ComposeViewModel when
 * vmPathEnabled is set or through the fragment and its adapter, and it also schedules a delayed
 * remote directory search. The Done button or a single-contact pick hands member sets to
 * validateInformationAndBeginConversation. That method either opens the conversation at once, asks
 * for SMS permission, or waits for a callback, a loader or a broker message before
 * transitionIntoConversation opens the main activity and finishes this one.
 */
package com.norvibex.lanvodex.contacts;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.SimpleAlertDialog;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.LanvodexSignal.ForceFetchProfileLoader;
import com.norvibex.lanvodex.LanvodexSignal.PrivateChatActivationDialog;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatManager;
import com.norvibex.lanvodex.LanvodexSignal.PrivateGroupChatResultHolder;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EventCallback so the fragment can add, remove and start contacts here. Implements
 * ActivateDevice so the activation dialog can reach activatePrivateChatIcon. Implements
 * NativeMessageObserver so MessageBroker messages arrive in handleMessage.
 */
public class ComposeActivity extends LanvodexActivity implements ContactsListFragment.EventCallback, ActivateDevice, NativeMessageObserver {
    public static final String TEMP_CONTACT_ID = "temp_contact";
    public static final String REMOTE_CONTACT_ID = "remote_contact";
    private static final String KEY_SELECTSET = "selectset";
    private static final String KEY_EDITTEXT = "edittext";

    private static final String CON_LIST_FRAGMENT_TAG = "contacts_list_fragment_tag";
    public static final int CONV_PUBKEYS_LOADER_ID = 989;
    /**
     * A single loader id is shared by every profile fetch. onLoadFinished destroys the loader so
     * the next fetch under this id gets a fresh one.
     */
    private static final int CONV_PROFILE_LOADER_ID = 990;

    /**
     * Maps each picked profile to the ForegroundColorSpan laid over its chip. The span's position
     * in the text is the only link between a chip and its profile, so a chip whose span is gone is
     * treated as removed. Iteration follows HashMap order, not the order contacts were picked.
     */
    private Map<Profile, CharacterStyle> selectedSetCharMap = new HashMap<Profile, CharacterStyle>();
    private static RVLog logger = new RVLog("FriendsAndContactsList");
    private Button voxButton;
    private EditText edit;
    /**
     * Offset where chip text ends and typed filter text begins. It is clamped to zero or more, and
     * right after a contact is added it equals the full text length.
     */
    private int spanStart = 0;
    /**
     * Chip colours are resolved from theme attributes in initTheme before any chip is drawn.
     */
    private int backgroundSpanColour = 0;
    private int foregroundSpanColour = 0;
    /**
     * The Done view inside the toolbar. toggleVoxLayout binds it to voxClickListener and shows it
     * only for two or more picks.
     */
    private View actionDone;
    private TextSwitcher title;
    /**
     * The last filter that was applied. onTextChanged compares against it so the fragment is reset
     * once when the text turns empty, not on every keystroke.
     */
    private String filterStr = "";
    /**
     * These five fields park the arguments of a conversation start while SMS permission is
     * requested. onRequestPermissionsResult replays them after a grant.
     */
    private Set<String> mAbContacts;
    private Set<String> mLanvodexContacts;
    private int mChatType;
    private String mSubjectName;
    private boolean mCanEncrypt;
    /**
     * Created in onCreate without a Looper argument, so it posts to the main thread. Loader,
     * network and controller callbacks reach the UI through it.
     */
    private Handler handler;
    /**
     * A single progress dialog is reused for every wait. Each show call replaces its message and
     * its cancelable flag.
     */
    private ProgressDialog sendingInviteDialog;
    private String invokedFrom = "";
    private PredictiveBackController predictiveBack;
    /**
     * Holds a ContactsListFragment STATE_ value for the active mode. It picks the chat type number
     * on Done, sets back interception and sets the helper-screen extra.
     */
    private int currentState = ContactsListFragment.STATE_HOTLINE_CHAT;
    /**
     * Set once a conversation is opened, so the exit check in onPause does not log this finish as
     * a cancel.
     */
    private boolean chatCreated = false;
    /**
     * Guards the compose cancel event so it is logged at most once per exit path.
     */
    private boolean composeCancelExitFired = false;
    private Toolbar toolbar;
    /**
     * Enum counterpart of currentState. changeTitleColors reads it as the colour to animate from,
     * before initiateStateChange overwrites it.
     */
    private ComposeChatType currentChatType = ComposeChatType.STATE_HOTLINE;
    private View mPrivateGroupChatView = null;
    private View mPrivateChatView = null;
    private ComposeViewModel composeViewModel;
    /**
     * Read once in onCreate. It chooses the ViewModel path or the adapter path for the whole life
     * of the activity.
     */
    private boolean vmPathEnabled;

    @VisibleForTesting
    static ComposeContactsRepository composeRepositoryForTest = null;

    /**
     * The first focus gain is skipped. After that, each focus gain while in hotline collapses the
     * chat-type bar.
     */
    private View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener() {
        boolean firstTimeFocus = true;
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                if(firstTimeFocus) {
                    firstTimeFocus = false;
                    return;
                }
                if(ContactsListFragment.STATE_HOTLINE_CHAT == currentState) {
                    animateStateChangerLayout(true);
                }
            }
        }
    };

    private View.OnClickListener voxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Drops any chip the user has already erased from the text, so deleted contacts are
            // not included in the chat.
            reconcileSelectionWithText(edit.getText());
            Set<Profile> selectedProfiles = selectedSetCharMap.keySet();
            String extraMembersStr = "";
            String separator = "";
            int count = 0;
            Set<String> lanvodexContacts = new HashSet<>();
            Set<String> abContacts = new HashSet<>();

            // Broadcast maps to 2 and private group maps to 64. Every other state, including group
            // and private, gives 0.
            int chatType = 0;
            switch (currentState) {
                case ContactsListFragment.STATE_BROADCAST_CHAT:
                    chatType = 2;
                    break;
                case ContactsListFragment.STATE_PRIVATE_GROUP_CHAT:
                    chatType = 64;
                    break;
                default:
                    chatType = 0;
            }

            // Members with a user id go to lanvodexContacts, phone contacts without one go by
            // identifier, and any other profile without a user id is left out. The subject lists
            // the first two names followed by the and_others text: one member gives "A", two give
            // "A, B", three or more give "A, B, " plus and_others. Names come in HashMap order,
            // not the order they were picked.
            for(Profile profile: selectedProfiles){
                // The separator built in the previous pass is appended first, so each name is
                // added one pass later than its profile is read.
                extraMembersStr = extraMembersStr + separator;
                if (!TextUtils.isEmpty(profile.getUserId())) {
                    lanvodexContacts.add(profile.getUserId());
                } else{
                    if(profile instanceof PhoneContact) {
                        abContacts.add(((PhoneContact) profile).getIdentifier());
                    }
                }
                if(count < 2) {
                    separator = profile.getName() + ", ";
                } else if(count ==2) {
                    separator = getString(R.string.and_others);
                } else {
                    separator = "";
                }
                count++;
            }
            // Strips the trailing ", " that the first two names leave behind. With two members the
            // last separator is "B, " and becomes "B". With four or more the separator is "",
            // where lastIndexOf gives -1 against -2, so the empty string is appended and nothing
            // changes.
            if(count>=1) {
                if(separator.lastIndexOf(", ") == separator.length()-2) {
                    extraMembersStr += separator.substring(0, separator.length() - 2);
                } else {
                    extraMembersStr += separator;
                }
            }
            // Any failure while adding contacts or starting the chat is reported, and the screen
            // stays open with no message to the user.
            try{
                Utils.addContactsIfNotAdded(lanvodexContacts);
                validateInformationAndBeginConversation(extraMembersStr, abContacts, lanvodexContacts, false, chatType);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    };

    private TextWatcher editTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            CharSequence filterText ;
            // spanStart can fall below zero after the shifts made by removeContactAtPosition, so
            // it is clamped before use.
            if(spanStart<0){
                spanStart = 0;
            }
            // An edit that ends before spanStart touched the chip area. It removes the chip at the
            // edit's end and shifts spanStart by the change in length. For example, deleting one
            // character at offset 5 while spanStart is 12 gives position 5 and a new spanStart of
            // 11. Pasting three characters at offset 2 gives a change of -3, so spanStart becomes
            // 15.
            if(start+count < spanStart){
                removeContactAtPosition((Spanned)s, start+count, before-count);
                filterText = "";
            } else {
                // The filter runs from spanStart to the end of the field. With spanStart 10 and
                // "jo" typed after the chip, this yields "jo".
                filterText = s.subSequence(spanStart, s.length());
            }
            // On the ViewModel path every change, empty or not, goes to setQuery. Search analytics
            // start at two characters, so typing "jon" logs twice.
            if (vmPathEnabled) {
                String query = filterText.toString();
                filterStr = query;
                composeViewModel.setQuery(query);
                if (query.length() >= 2) {
                    fireComposeSearchAnalytics();
                }
            } else if (contactsAdapter == null){
                filterStr = filterText.toString();
                registerToAdapter();
            } else if(!TextUtils.isEmpty(filterText)){
                filterStr = filterText.toString();
                if(filterStr.length() >= 2) {
                    startRemoteSearch(filterStr);
                }
                fragment.performFiltering(filterStr);
            } else if(!TextUtils.isEmpty(filterStr)){
                filterStr = "";
                fragment.resetToInitialData();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * A tap removes the chip under the cursor with a length change of 0. A tap inside the typed
     * region matches no chip and only reconciles the selection with the text.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Editable editable = edit.getText();
            int cursorPos = edit.getSelectionStart();
            removeContactAtPosition(editable, cursorPos, 0);
            if(ContactsListFragment.STATE_HOTLINE_CHAT == currentState)
                animateStateChangerLayout(true);
        }
    };

    @Override
    protected String getMixpanelFromProp() {
        return "compose";
    }

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // Uses the same platform-level check that onCreate uses to choose between the plain
        // toolbar setup and the scrim setup.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate and never re-read, so a remote config change takes effect
        // only on the next launch.
        vmPathEnabled = FirebaseRemoteConfigManager.isScreenViewModelMigration2Enabled();
        super.onCreate(savedInstanceState);

        handler = new Handler() ;
        if (vmPathEnabled) {
            composeViewModel = createComposeViewModel();
            // ViewModelProvider hands back the retained instance after recreation. Selection,
            // query and chat type are reset here so they match the fresh hotline UI with an empty
            // field.
            composeViewModel.clearSelection();
            composeViewModel.setQuery("");
            composeViewModel.resetChatType();
            bindComposeViewModel();
        }

        if(savedInstanceState!= null && savedInstanceState.containsKey(KEY_EDITTEXT)) {
            edit.setText(savedInstanceState.getCharSequence(KEY_EDITTEXT, ""));
        }

        // Applies the compose style and resolves the chip colours before setContentView inflates
        // the layout with that theme.
        initTheme() ;

        setContentView(R.layout.compose_list);

        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setUpToolBar();
        } else {
            // On the newer platform branch the layout draws behind the system bars. Scrim views
            // are painted in their place, and the status-bar scrim takes the action bar colour so
            // changeTitleColors can animate it together with the toolbar.
            final View statusBarScrim = findViewById(R.id.cdl_status_bar_scrim);
            applyStatusBarTopScrim(statusBarScrim);
            if (statusBarScrim != null) {
                getTheme().resolveAttribute(R.attr.actionbarColor, lanvodexAttrValue, true);
                statusBarScrim.setBackgroundColor(getResources().getColor(lanvodexAttrValue.resourceId));
            }
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(
                    findViewById(R.id.ma_left_scrim),
                    findViewById(R.id.ma_right_scrim),
                    R.attr.appBackgroundColor);
            setUpToolBar();
        }
        // Runs after setContentView because it looks up the layout's views. The fragment starts in
        // hotline before back handling reads currentState.
        initUIComponents();
        intializeFragment(ContactsListFragment.STATE_HOTLINE_CHAT);
        setupPredictiveBackHandling();
    }

    private void initUIComponents(){
        TextView to = (TextView)findViewById(R.id.fcl_to_label);

        // Appends a colon to the label's text at runtime.
        to.setText(to.getText() + ":");

        edit = (EditText) findViewById(R.id.fcl_contacts_input);
        edit.addTextChangedListener(editTextWatcher);
        edit.setOnClickListener(editClickListener);
        edit.setOnFocusChangeListener(editFocusChangeListener) ;

        mPrivateGroupChatView = findViewById(R.id.layout_ct_private_group_chat);
        mPrivateChatView = findViewById(R.id.layout_ct_private_chat);

        initStateChangerLayout();
    }

    private void showPrivateChatActivatinDialog() {
        // The dialog cannot be dismissed by the user and receives this activity as its
        // ActivateDevice.
        PrivateChatActivationDialog privateChatActivationDialog = new PrivateChatActivationDialog();
        privateChatActivationDialog.setActivateDeviceImpl(this);
        privateChatActivationDialog.setCancelable(false);
        privateChatActivationDialog.show(getSupportFragmentManager(), "e2e_dialog_tag");
    }

    @Override
    public void activatePrivateChatIcon() {
        // Swaps both grey icons for active ones and rebinds both rows to real mode switching. This
        // replaces the activation-dialog listener set for an inactive device.
        activatePrivateChatIconForHotline();
        activatePrivateChatIconForGroupChat();
    }

    private void activatePrivateChatIconForGroupChat() {
        if (mPrivateGroupChatView != null) {
            ImageView imageView = mPrivateGroupChatView.findViewById(R.id.private_group_chat_icon);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.private_group_chat_icon);
            }
            mPrivateGroupChatView.setOnClickListener(new ChatTypeClickListener(ComposeChatType.STATE_PRIVATE_GROUP, false));
        }
    }

    private void activatePrivateChatIconForHotline() {
        if (mPrivateChatView != null) {
            ImageView imageView = mPrivateChatView.findViewById(R.id.private_chat_icon);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.privatechat_creation);
            }
            mPrivateChatView.setOnClickListener(new ChatTypeClickListener(ComposeChatType.STATE_PRIVATE, false));
        }
    }

    private void setPrivateChatOption(){
        setPrivateChatOptionForHotline();
        setPrivateChatOptionForGroupChat();
    }

    /**
     * With end-to-end encryption off for the user, the row is hidden. On an inactive device it
     * gets a grey icon and no click listener here. Otherwise it switches to private group mode.
     */
    private void setPrivateChatOptionForGroupChat() {
        final View layout_ct_grp_chat = findViewById(R.id.layout_ct_private_group_chat);
        if (!LanvodexApplication.getInstance().isE2EEnabledForLanvodexUser()) {
            layout_ct_grp_chat.setVisibility(View.GONE);
        } else {
            if (!LanvodexEncryptionCode.getInstance().isActiveDevice()) {
                ((ImageView) layout_ct_grp_chat.findViewById(R.id.private_group_chat_icon)).setImageResource(R.drawable.private_group_chat_icon_grey);
            } else {
                layout_ct_grp_chat.setOnClickListener(new ChatTypeClickListener(ComposeChatType.STATE_PRIVATE_GROUP, false));
            }
        }
        // The ripple background is set in every case, including when the row is hidden.
        layout_ct_grp_chat.setBackgroundResource(R.drawable.ripple);
    }

    /**
     * With end-to-end encryption off, the row is hidden. On an inactive device a tap opens the
     * activation dialog instead of switching mode.
     */
    private void setPrivateChatOptionForHotline() {
        final View layout_ct_private_chat = findViewById(R.id.layout_ct_private_chat);
        if (!LanvodexApplication.getInstance().isE2EEnabledForLanvodexUser()) {
            layout_ct_private_chat.setVisibility(View.GONE);
        } else {
            if (!LanvodexEncryptionCode.getInstance().isActiveDevice()) {
                ((ImageView) layout_ct_private_chat.findViewById(R.id.private_chat_icon)).setImageResource(R.drawable.graylock);
                layout_ct_private_chat.setOnClickListener(new ActivateE2EForThisDeviceClickListener());
            } else {
                layout_ct_private_chat.setOnClickListener(new ChatTypeClickListener(ComposeChatType.STATE_PRIVATE, false));
            }
        }
        layout_ct_private_chat.setBackgroundResource(R.drawable.ripple);
    }

    /**
     * Group mode opens for everyone. Broadcast goes through the pro check in
     * BroadcastTypeClickListener, and the pro badge is hidden for users without pro.
     */
    private void initStateChangerLayout(){
        View changerLayout = findViewById(R.id.state_changer_layout);
        changerLayout.setVisibility(View.VISIBLE);

        final View groupView = findViewById(R.id.layout_ct_grp_chat);
        groupView.setOnClickListener(new ChatTypeClickListener(ComposeChatType.STATE_GROUP, false));

        if(!(LanvodexApplication.getInstance().isLanvodexPro())) {
            findViewById(R.id.fcl_lanvodexProIcon).setVisibility(View.GONE);
        }

        final View broadcastView = findViewById(R.id.layout_ct_broadcast_chat);

        broadcastView.setOnClickListener(new BroadcastTypeClickListener());

        setPrivateChatOption();
        groupView.setBackgroundResource(R.drawable.ripple);
        broadcastView.setBackgroundResource(R.drawable.ripple);

    }

    private void initTheme(){
        // lanvodexAttrValue and lanvodexTheme are inherited fields that each resolve overwrites,
        // so every value is read right after its own lookup.
        getTheme().resolveAttribute(R.attr.composeStyle, lanvodexAttrValue, true);
        ActivityUtils.setActivityTheme(this, lanvodexAttrValue.resourceId);

        lanvodexTheme = getTheme();
        lanvodexTheme.resolveAttribute(R.attr.bannerBackground, lanvodexAttrValue, true);
        backgroundSpanColour = getResources().getColor(lanvodexAttrValue.resourceId);
        // The chip text colour comes from the popupText attribute through
        // ActivityUtils.resolveStyleAttribute. The background colour comes from bannerBackground.
        foregroundSpanColour =  getResources().getColor(ActivityUtils.resolveStyleAttribute(this,
                R.attr.popupText, android.R.attr.textColor, R.color.white));
    }

    private void setUpToolBar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back_indicator);

        setSupportActionBar(toolbar);

        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            // The action bar title is blanked because the TextSwitcher inside the toolbar shows
            // the mode title instead.
            getSupportActionBar().setTitle("");
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle("");
            }
        }

        //Set up title
        configureTextSwitcher(toolbar);
        configureActionDone(toolbar);
        animateTitleText(ComposeChatType.STATE_HOTLINE.titleResId);
    }

    private void configureActionDone(View parent) {
        actionDone = parent.findViewById(R.id.action_done);
    }

    private void configureTextSwitcher(View parent) {
        title = (TextSwitcher) parent.findViewById(R.id.toolbar_title);
        // ViewSwitcher calls the factory for both of its child views, so each title view gets the
        // same size, colour and gravity.
        title.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView tv = new TextView(ComposeActivity.this);
                tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                tv.setTextSize(22);
                tv.setTextColor(Color.WHITE);
                return tv;
            }
        });

        // Declare in and out animations and load them using AnimationUtils class
        Animation in = AnimationUtils.loadAnimation(this, R.anim.animation_fade_in);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.animation_fade_out);
        // set the animation type to TextSwitcher
        title.setInAnimation(in);
        title.setOutAnimation(out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through the dispatcher so it takes the same path as system back, including the
        // predictive-back collapse.
        if(android.R.id.home == item.getItemId()) {
            // Outside the hotline state, back collapses to hotline and already fires the cancel event.
            boolean willReallyCancel = currentState != ContactsListFragment.STATE_HOTLINE_CHAT;
            getOnBackPressedDispatcher().onBackPressed();
            // The flag is set after the back call. In hotline it stays false, so the exit check in
            // onPause can still log the cancel.
            if (willReallyCancel) {
                composeCancelExitFired = true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void intializeFragment(int state){
        Bundle arg = new Bundle();
        // The fragment is created and added only on the first call. commit is asynchronous, so
        // onStateChanged reaches the new fragment object before the transaction has run.
        if(fragment==null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            fragment = new ContactsListFragment();
            fragment.attachListener(this);
            t.add(R.id.friends_contact_list_fragment,fragment, CON_LIST_FRAGMENT_TAG);
            t.commit();

        }

        // Each call passes the new state to the fragment in a fresh Bundle under "state".
        arg.putInt("state", state);
        fragment.onStateChanged(arg);
    }

    private void initiateStateChange(ComposeChatType chatType){
        boolean collapseStateChanger = false;
        boolean showButton = false;
        boolean isPrivateUserNotActivated = false;
        // Non-hotline modes collapse the chat-type bar and show Done. Returning to hotline clears
        // the fragment's selections, and its false collapse flag expands the bar again.
        switch(chatType.state){
            case ContactsListFragment.STATE_GROUP_CHAT:
            case ContactsListFragment.STATE_BROADCAST_CHAT:
                collapseStateChanger = true;
                showButton = true;
                break;
            case ContactsListFragment.STATE_PRIVATE_CHAT:
                collapseStateChanger = true;
                showButton = true;
                if(!LanvodexEncryptionCode.getInstance().isActiveDevice()){
                    // The error text comes from preferences with an empty default. The switch is
                    // then cancelled and the current mode stays as it is.
                    String message = LanvodexApplication.getInstance().getPreferences().read("e2e_regKeys_err_msg", "");
                    Toast.makeText(LanvodexApplication.getContext(), message, Toast.LENGTH_SHORT).show();
                    isPrivateUserNotActivated = true;
                }
                break;
            case ContactsListFragment.STATE_PRIVATE_GROUP_CHAT:
                collapseStateChanger = true;
                showButton = true;
                if(!LanvodexEncryptionCode.getInstance().isActiveDevice()){
                    String message = LanvodexApplication.getInstance().getPreferences().read("e2e_regKeys_err_msg", "");
                    Toast.makeText(LanvodexApplication.getContext(), message, Toast.LENGTH_SHORT).show();
                    isPrivateUserNotActivated = true;
                }
                break;
            case ContactsListFragment.STATE_HOTLINE_CHAT:
                fragment.clearSelections();
                break;
        }

        if (!isPrivateUserNotActivated) {
            // The colour and Done-button steps read the old currentChatType and currentState, so
            // both are updated only after these calls.
            changeTitleColors(currentChatType, chatType);
            animateStateChangerLayout(collapseStateChanger);
            animateTitleText(chatType.titleResId);
            animateTalkToFriendsLayout(currentState, chatType.state, showButton);
            currentState = chatType.state;
            currentChatType = chatType;
            if (vmPathEnabled && composeViewModel != null) {
                composeViewModel.setChatType(currentState);
            }
            // The fragment is told the new state every time, including when the mode is
            // re-entered.
            intializeFragment(currentState);
            Utils.showKeyboard(edit);
            // Back is intercepted only outside hotline, where it collapses to hotline instead of
            // leaving the screen.
            syncPredictiveBackState();
        }
    }

    /**
     * The Done button is shown only when leaving hotline and hidden when leaving any other
     * state. toggleVoxLayout then immediately overrides the shown state with one based on the
     * selection count.
     */
    public void animateTalkToFriendsLayout(int oldChatType, int chatType, boolean showButton) {
        View next_button = actionDone;
        if(showButton) {
            if ((oldChatType == ContactsListFragment.STATE_HOTLINE_CHAT)){
                next_button.setVisibility(View.VISIBLE);
                toggleVoxLayout(chatType);
            }
        } else {
            if(oldChatType != ContactsListFragment.STATE_HOTLINE_CHAT){
                next_button.setVisibility(View.GONE);
            }
        }
    }

    private void animateTitleText(int chatTypeStringId){
        // The TextSwitcher fades between the old title and the new one using the animations set in
        // configureTextSwitcher.
        this.title.setText(getString(chatTypeStringId));
    }

    private void changeTitleColors(ComposeChatType oldChatType, ComposeChatType newType) {

        // Only broadcast has its own colour attribute. Moving from hotline to broadcast animates
        // actionbarColor to actionBarColorBroadcast, while moving from group to private animates a
        // colour to itself.
        int newActionBarColor = getColorFromAttr(newType.actionBarColourAttrId);

        int oldActionBarColor =getColorFromAttr(oldChatType.actionBarColourAttrId);
        if (!BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            View statusBarScrim = findViewById(R.id.cdl_status_bar_scrim);
            if(statusBarScrim != null) {
                performColorChange(oldActionBarColor, newActionBarColor, statusBarScrim);
            }
        }

        performColorChange(oldActionBarColor, newActionBarColor, toolbar);
    }

    /**
     * lanvodexAttrValue is shared and overwritten on each resolve, so the result must be used before
     * the next lookup.
     */
    @ColorInt
    private int getColorFromAttr(@AttrRes int attributeId) {
        lanvodexTheme.resolveAttribute(attributeId, lanvodexAttrValue, true);
        return getResources().getColor(lanvodexAttrValue.resourceId);
    }

    private void performColorChange(int oldColor, int newColor, final View target) {
        // ArgbEvaluator blends each channel separately. Every frame paints the target's background
        // over ValueAnimator's default duration.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                target.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    @Override
    public void onStart(){
        super.onStart();
        boolean syncing = SyncController.getInstance().isSyncing();
        // Sets the sync indicator at once, because messages only report changes from this point
        // on.
        setSupportProgressBarIndeterminateVisibility(syncing);

        // On the ViewModel path these signals come from the ViewModel instead.
        if (!vmPathEnabled) {
            // Registered in onStart and removed in onStop, so only a visible screen reacts to
            // these messages.
            MessageBroker.registerObserverForNativeMessage(this, "syncing status", true);
            MessageBroker.registerObserverForNativeMessage(this, "e2e_secondary_device", true);
        }
        MessageBroker.registerObserverForNativeMessage(this, "private_group_chat_creation_completed", true, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull  String[] permissions,@NonNull  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        switch (requestCode){
            // After a grant, the parked arguments are replayed. A denial shows a toast and drops
            // that attempt.
            case PermUtils.LANVODEX_PERMISSIONS_SMS:
                if (ArrayUtils.isNotEmpty(grantResults) && (grantResults[0]== PackageManager.PERMISSION_GRANTED)) {
                    validateInformationAndBeginConversation(mSubjectName, mAbContacts, mLanvodexContacts, mCanEncrypt, mChatType);
                } else {
                    Toast.makeText(this,R.string.contacts_perm_required,Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // In-app notifications are turned off while this screen is in front and turned back on in
        // onPause.
        ActivityUtils.toggleInAppNotifications(false);
        // Retried here because the fragment added in onCreate may not be attached until after that
        // commit has run.
        registerToAdapter();
    }

    /**
     * Looks up the fragment by its tag and keeps its adapter. The adapter stays null until the
     * fragment is attached.
     */
    private void registerToAdapter() {
        if(contactsAdapter == null) {
            Fragment contactsListFragment = getSupportFragmentManager().findFragmentByTag(CON_LIST_FRAGMENT_TAG);
            if(contactsListFragment instanceof ContactsListFragment) {
                contactsAdapter = ((ContactsListFragment)contactsListFragment).getUnderlyingAdapter();
            }
        }
    }

    ContactsListFragment fragment;
    /**
     * Used only on the adapter path, for filtering and for the listed counts in analytics.
     */
    private MergeListAdapter contactsAdapter;

    boolean isVmPathEnabled() {
        return vmPathEnabled;
    }

    private ComposeViewModel createComposeViewModel() {
        // Without a test repository the default factory is used. On recreation the provider
        // returns the retained instance and does not call the factory again.
        if (composeRepositoryForTest == null) {
            return new ViewModelProvider(this).get(ComposeViewModel.class);
        }
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new ComposeViewModel(composeRepositoryForTest);
            }
        }).get(ComposeViewModel.class);
    }

    private void bindComposeViewModel() {
        // Three streams are bound. The syncing stream drives the progress indicator, device ticks
        // rebuild the private rows in place of the e2e_secondary_device message, and only
        // SearchFailed events are acted on.
        VmStateBinder.bind(this, composeViewModel.syncing(),
                syncing -> setSupportProgressBarIndeterminateVisibility(syncing));
        VmStateBinder.bind(this, composeViewModel.e2eDeviceTicks(), t -> setPrivateChatOption());
        VmStateBinder.bind(this, composeViewModel.getEvents(), event -> {
            if (event instanceof ComposeViewModel.ComposeEvent.SearchFailed) {
                showRemoteSearchError(((ComposeViewModel.ComposeEvent.SearchFailed) event).getMessage());
            }
        });
    }

    private void showRemoteSearchError(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Shown near the top of the screen with a 10 px offset, matching remoteSearchFailed.
        toast.setGravity(Gravity.TOP, 0, 10);
        toast.show();
    }

    /**
     * Logs an event with empty properties, and any exception is ignored.
     */
    private void fireComposeSearchAnalytics() {
        try {
            JSONObject jsonObject = new JSONObject();

            LanvodexApplication.getInstance().trackMixPanelEvent("/startchat/compose/search", jsonObject);
        } catch (Exception e) {

        }

    }

    private void mirrorSelectionIntoViewModel(Profile profile, boolean selected) {
        if (vmPathEnabled && composeViewModel != null) {
            // Converts the profile to a row model through ComposeContactRowMapper. On the adapter
            // path this does nothing.
            composeViewModel.setSelected(ComposeContactRowMapper.map(profile), selected);
        }
    }

    public void onBackPressed(View view) {
        // Sends this back through the dispatcher, so the predictive-back callback handles it
        // outside hotline.
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void startRemoteSearch(String filterStr){
        // Debounce step. A search still pending is cancelled, with interruption if it is already
        // running. Typing "jo" and then "jon" within 510 ms sends only "jon", 510 ms after the
        // last keystroke.
        if(searchFuture!=null && !searchFuture.isDone()){
            searchFuture.cancel(true);
        }

        // The delegate holds the activity weakly, so a finished screen drops late results.
        RVNetClientDelegate networkDelegate = new SearchNetworkDelegate(this);

        Runnable remoteSearchRunnable = new RemoteSearchRunnable(filterStr, networkDelegate);
        // Runs on the shared single-thread scheduler, so searches from every instance run one
        // after another.
        searchFuture = scheduler.schedule(remoteSearchRunnable,
                REMOTE_SEARCH_DELAY, TimeUnit.MILLISECONDS);


        try {
            JSONObject jsonObject = new JSONObject();

            LanvodexApplication.getInstance().trackMixPanelEvent("/startchat/compose/search", jsonObject);
        } catch (Exception e) {

        }

    }

    /**
     * The most recently scheduled remote search, kept so the next keystroke can cancel it.
     */
    ScheduledFuture<?> searchFuture;

    @Override
    public void addToSelectedList(Profile profile) {
        String contactName = " "+profile.getFirstLast()+" ";
        // The copy keeps the chip spans, so reconciling against it sees the same chip positions as
        // the field.
        SpannableStringBuilder ssb = new SpannableStringBuilder(edit.getText());
        reconcileSelectionWithText(ssb);
        // Clamps spanStart into 0 through the text length before any offsets are used.
        spanStart = Math.max(0, Math.min(spanStart, ssb.length()));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(foregroundSpanColour);

        // A character before spanStart that is not a space is replaced by one, so the new chip
        // never touches the one before it.
        if(spanStart > 0) {
            if(ssb.length() < spanStart){
                ssb.append(" ");
            } else if (ssb.charAt(spanStart - 1) != ' ') {
                //insert a space before if required
                ssb.replace(spanStart - 1, spanStart, " ");
            }
        }
        // Replaces the typed filter text with the padded name. Starting from empty text, "Ann Lee"
        // becomes " Ann Lee " of 9 characters with its background over 0 to 9. The trailing space
        // makes 10 characters with the foreground span over 0 to 10, and spanStart becomes 10.
        ssb.replace(spanStart, ssb.length(), contactName);
        ssb.setSpan(new BackgroundColorSpan(backgroundSpanColour), spanStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(" ");
        ssb.setSpan(foregroundColorSpan, spanStart, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // spanStart is set before setText so the watcher sees the change end exactly at spanStart
        // and computes an empty filter.
        spanStart = ssb.length();
        edit.setText(ssb);
        edit.setSelection(ssb.length());
        // Clearing focus means the next tap on the field is a new focus gain, which collapses the
        // chat-type bar in hotline.
        edit.clearFocus();

        profile.isSelected = true;
        // The foreground span, which also covers the trailing space, is the chip's key in the map.
        selectedSetCharMap.put(profile, foregroundColorSpan);
        mirrorSelectionIntoViewModel(profile, true);
        // Done appears once this pick brings the count to two.
        toggleVoxLayout(currentState);
    }

    @Override
    public void removeFromSelectedList(Profile profile){
        // Removes the profile from the map and from the fragment first, so both stay in step even
        // if its chip is no longer in the text.
        CharacterStyle colorSpan = selectedSetCharMap.remove(profile);
        fragment.removeFromSelection(profile);
        CharSequence text = edit.getText();

        if(colorSpan!=null && text.length()>0) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            // A start of -1 means the chip was already erased, and the text is left alone.
            int start = ssb.getSpanStart(colorSpan);
            if(start >=0 ){
                int end = ssb.getSpanEnd(colorSpan);

				// We could have more characters than the current
				// length of the string, if so,
				// reduce the number of indices we should read out
				// to circumvent
				// an index out of bounds exception of the string.
				end = Math.min(end, ssb.length());

				ssb.delete(start, end);
				// Chips always lie before spanStart, so it moves back by the removed length.
				// Removing a 10-character chip from an 18-character text with no filter moves
				// spanStart from 18 to 8.
				spanStart = spanStart - (end - start);
				spanStart = Math.max(0, spanStart);

                edit.setText(ssb);
                edit.setSelection(ssb.length());
                edit.clearFocus();
            }
        }
        // The flag and the ViewModel are cleared whether or not a chip was found in the text.
        profile.isSelected=false;
        mirrorSelectionIntoViewModel(profile, false);
        toggleVoxLayout(currentState);
    }
    /**
     * Lists the contact's phone numbers or emails. The chosen value is set on the contact before
     * it is selected. Cancelling selects nothing, and nothing is shown while the activity is
     * finishing.
     */
    public void showChooser(final PhoneContact contact, final boolean isPhoneList) {
        AlertDialog.Builder emailChooser = new AlertDialog.Builder(this);
        emailChooser.setTitle(getString(R.string.select_from)+":");
        CharSequence[] array;
        if(isPhoneList) {
            array = new CharSequence[contact.phoneNumbers.size()];
            array = contact.phoneNumbers.toArray(array);
        } else {
            array = new CharSequence[contact.emails.size()];
            array = contact.emails.toArray(array);
        }

        emailChooser.setItems(array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(isPhoneList) {
                    contact.setPhone(contact.phoneNumbers.get(i));
                }else{
                    contact.setEmail(contact.emails.get(i));
                }
                addToSelectedList(contact);
                dialogInterface.dismiss();
            }
        });
        emailChooser.setCancelable(true);
        if (!isFinishing()) {
            emailChooser.show();
        }
    }

    /**
     * Only positions before spanStart can lie inside a chip. Both span ends are inclusive, so a
     * cursor sitting right after a chip still matches it, in preference to a chip starting there.
     */
    private Profile findContactAtPosition(Spanned str, int position){
        Profile found = null;
        if(position < spanStart) {
            for(Map.Entry<Profile, CharacterStyle> entry : selectedSetCharMap.entrySet()) {
                int start = str.getSpanStart(entry.getValue());
                int end = str.getSpanEnd(entry.getValue());
                if(start<=position && end >= position ) {
                    // With chips A at 0 to 10 and B at 10 to 18, position 10 matches A's end and
                    // returns A at once. Position 5 falls inside A and is kept as the result of
                    // the loop.
                    if(end == position) {
                        return entry.getKey();
                    }
                    found = entry.getKey();
                }
            }
        }
        return found;
    }

    private void removeContactAtPosition(Spanned str, int position, int changeInLength){
        Profile contact = findContactAtPosition(str, position);
        // The shift is applied whether or not a chip is found. Deleting one character inside an
        // 18-character chip region first moves spanStart to 17. The chip's span has then shrunk to
        // 9 characters, and removeFromSelectedList subtracts 9 to give 8, which equals the new
        // text length.
        spanStart = spanStart - changeInLength;
        spanStart = Math.max(0, spanStart);
        if(contact!=null) {
            removeFromSelectedList(contact);
            // Refreshing the adapter redraws the row so it no longer shows the profile as
            // selected.
            if (contactsAdapter != null) contactsAdapter.notifyDataSetChanged();
        } else{
            // No chip was hit, but the edit may still have erased whole chip spans, so the map is
            // checked against the text.
            reconcileSelectionWithText(str);
        }
    }

    private void toggleVoxLayout(int chatType){
        // The click listener is bound again on every call, which sets it up the first time this
        // runs.
        actionDone.setOnClickListener(voxClickListener);

        // Zero or one pick makes Done INVISIBLE, which keeps its space in the toolbar, and two or
        // more make it visible.
        if(selectedSetCharMap.isEmpty() || selectedSetCharMap.size()==1) {
            actionDone.setVisibility(View.INVISIBLE);
        } else {
            actionDone.setVisibility(View.VISIBLE);
        }
    }

    private void respondToNetworkData(final JSONObject json, final String filterString){
        // The delegate is called off the UI thread, so the fragment is updated through the
        // handler. Empty result sets are ignored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (json.getJSONArray("rows").length() > 0) {
                        // The request's filename is passed on as the filter string the results
                        // belong to.
                        fragment.addRemoteSearchResults(json.getJSONArray("rows"), filterString);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void remoteSearchFailed(String data, int responseCode) {

        String message = null;
        try{
            // Error bodies shaped as {"object":{"error":...}} supply the message. Anything else,
            // including a body that cannot be parsed, falls back to the fixed text below.
            JSONObject result = new JSONObject(data);
            if(result.has("object") && result.getJSONObject("object").has("error")) {
                message = result.getJSONObject("object").getString("error");
            }
        } catch (Exception e) {

        }

        if(message==null){
            message = "Error searching lanvodex directory, please try again later.";
        }

        final String err = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ComposeActivity.this,err,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 10);
                toast.show();
            }
        });
    }

    /**
     * Static, and holds the activity only weakly, so a pending search does not keep a closed
     * screen alive. Results for a screen that is gone are dropped.
     */
    private static class SearchNetworkDelegate extends SimpleRVNetClientDelegate {
        private WeakReference<ComposeActivity> activityRef;

        SearchNetworkDelegate(ComposeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jsonObject) {
            ComposeActivity activity = activityRef.get();
            if(activity!=null) {
                activity.respondToNetworkData(jsonObject, request.getFilename());
            }
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String errorString, int responseCode) {
            ComposeActivity activity = activityRef.get();
            if(activity!=null) {
                activity.remoteSearchFailed(errorString, responseCode);
            }
            // The request is marked cancelled after a failure even when no activity remains to
            // report it.
            request.setCancelled(true);
        }
    }

    /**
     * Carries the conversation arguments across the profile fetch that a private chat needs when
     * the contact is not cached.
     */
    private class ConvProfileLoaderCallback implements LoaderManager.LoaderCallbacks<Boolean> {
        private String userId;
        private String subjectName;
        private Set<String> lanvodexContacts;
        private int chatType;
        private boolean canEncrypt;

        private ConvProfileLoaderCallback(String subjectName, Set<String> lanvodexContacts, int chatType, boolean canEncrypt) {
            this.subjectName = subjectName;
            this.lanvodexContacts = lanvodexContacts;
            this.chatType = chatType;
            this.canEncrypt = canEncrypt;
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle arg) {
            // Reads the user id that getProfileForUserId stored under "data_string".
            userId = arg.getString("data_string");
            return new ForceFetchProfileLoader(ComposeActivity.this, userId);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, final Boolean data) {
            // Posted to the handler, so it runs after the progress dialog show that was posted
            // earlier.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean result = data;
                    dismissDialog();
                    if (result) {
                        try {
                            // After a successful fetch the user is added as a contact and the
                            // private conversation is created. Any exception here shows the
                            // setup-failed dialog.
                            ContactsController.getInstance().modifyContact(userId, ContactsController.CONTACT_ACTION_ADD, "", "");
                            Conversation conversation = ConversationController.getInstance()
                                    .createConversation(subjectName, lanvodexContacts,
                                            null, null, chatType, null, null);
                            if (conversation != null) {
                                transitionIntoConversation(conversation.getThreadId());
                            }
                        } catch (Exception e) {
                            new PrivateChatSetupFailedDialog().show(getSupportFragmentManager(), PrivateChatSetupFailedDialog.TAG);
                        }
                    } else {
                        new PrivateChatSetupFailedDialog().show(getSupportFragmentManager(), PrivateChatSetupFailedDialog.TAG);
                    }
                    // Destroys the loader so the next fetch under the shared id starts a fresh
                    // one.
                    getSupportLoaderManager().destroyLoader(loader.getId());
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    }

    /**
     * Public, static and built with no arguments so the fragment system can recreate the dialog.
     */
    public static class PrivateChatSetupFailedDialog extends SimpleAlertDialog {
        public static final String TAG = "PrivateChatSetupFailedDialog";
        public PrivateChatSetupFailedDialog() {
            super(R.string.private_chat_creation_failed);
        }
    }

    private void getProfileForUserId(@NonNull final String userId, String subjectName, Set<String> lanvodexContacts, int chatType, boolean canEncrypt) {
        configureProgressDialog(R.string.setup_private_session);
        Bundle data = new Bundle();
        data.putString("data_string", userId);
        // forceLoad starts the fetch even if the loader holds an earlier result.
        getSupportLoaderManager().initLoader(CONV_PROFILE_LOADER_ID, data,
                new ConvProfileLoaderCallback(subjectName, lanvodexContacts, chatType, canEncrypt)).forceLoad();
    }

    private void gotoConversation(String threadId) {
        // Opens the conversation only if the controller already knows the thread.
        Conversation conversation  = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conversation != null) {
            transitionIntoConversation(threadId);
        }
    }

    @Override
    public void beginHotlineConversation(Profile profile, boolean isPrivate) {
        String userId = profile.getUserId();
        String subject = profile.getFirstLast();
        boolean canEncrypt = profile.canEncrypt();

        Set<String> abContacts = new HashSet<String>();
        Set<String> lanvodexContacts = new HashSet<String>();

        // A profile without a user id is cast to PhoneContact and invited by its identifier. Any
        // other profile joins by its user id.
        if (TextUtils.isEmpty(userId)) {
            abContacts.add(((PhoneContact)profile).getIdentifier());
        } else {
            lanvodexContacts.add(userId);
        }
        final Set<String> finalAbContacts = abContacts;
        final Set<String> finalLanvodexContacts = lanvodexContacts;
        final Profile finalProfile = profile;
        final String finalSubject = subject;
        final boolean finalCanEncrypt = canEncrypt;

        // The profile is stored first so the conversation can find it; the chat starts either way.
        ProfilesController.getInstance().storePublicProfile(profile, new com.norvibex.lanvodex.DB.Batcher.DBCompletion() {
            @Override
            public void run(final long taskId, final int resultCode) {
                // The profile is put in the cache only on a successful store. Both paths return to
                // the UI thread and use type 16 for private, otherwise 0.
                ProfilesController.getInstance().injectProfileInCache(finalProfile);
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    validateInformationAndBeginConversation(finalSubject, finalAbContacts, finalLanvodexContacts, finalCanEncrypt, isPrivate ? 16 : 0);
                });
            }

            @Override
            public void exception(long taskId, String errMessage) {
                // The failure is reported before the chat is started anyway.
                String message = "Issue: failed to save profile " + finalProfile.displayName + " subject " + finalSubject;
                ErrorReporter.report(new Exception(message));
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    validateInformationAndBeginConversation(finalSubject, finalAbContacts, finalLanvodexContacts, finalCanEncrypt, isPrivate ? 16 : 0);
                });
            }
        });
    }

    /**
     * Only an all-Lanvodex member list starts a chat directly. Phone contacts need SMS permission and
     * go through the invite callback. Private chat (16) uses only the first user id and fetches
     * that profile first if it is not cached. Private group (64) completes later through the
     * "private_group_chat_creation_completed" message.
     */
    void validateInformationAndBeginConversation(String subjectName, Set<String> abContacts, Set<String> lanvodexContacts, boolean canEncrypt, int chatType) {
        Conversation conversation = null;
        try {
            // A null or empty invite set means every member is a Lanvodex user, and the chat
            // starts without SMS.
            if (CollectionUtils.isEmpty(abContacts)) {
                if (chatType == 16) {
                    if (CollectionUtils.isNotEmpty(lanvodexContacts)) {
                        // Only the first user id is used, taken from a HashSet, so with several
                        // members the one picked is arbitrary.
                        String userId = lanvodexContacts.iterator().next();
                        // A profile that is not cached is fetched through the loader first, and
                        // the conversation is created in onLoadFinished.
                        if (ProfilesController.getInstance().getProfileForUserId(userId, false) == null) {
                            getProfileForUserId(userId, subjectName, lanvodexContacts, chatType, canEncrypt);
                        } else {
                            conversation = ConversationController.getInstance().createConversation(subjectName, lanvodexContacts,
                                    null, null, chatType, null, null);
                        }
                    } else {
                        Toast.makeText(LanvodexApplication.getContext(), R.string.e2e_failure_msg, Toast.LENGTH_SHORT).show();
                    }
                } else if (chatType == 64) {
                    LanvodexSignalUtils.mpTrackPGCStartOps();
                    final String myUserId = SessionManager.getInstance().getUserId();
                    // Adds the user's own id to the caller's set. The analytics total below then
                    // counts the user too, so three picked members give a total_count of 4.
                    lanvodexContacts.add(myUserId);
                    // On success the progress dialog stays up until handlePrivateGroupChatCreation
                    // receives the completion message.
                    if(!PrivateGroupChatManager.getInstance().createGroupChatCreatorInitiator(subjectName, lanvodexContacts, chatType)){
                        LanvodexSignalUtils.mpTrackPGCStartFailure();
                        PrivateChatSetupFailedDialog privateGCSetupFailedDialog= new PrivateChatSetupFailedDialog();
                        privateGCSetupFailedDialog.show(getSupportFragmentManager(), PrivateChatSetupFailedDialog.TAG);
                    } else {
                        configureProgressDialog(R.string.setup_group_chat_msg);
                    }
                } else {
                    conversation = ConversationController.getInstance().createConversation(subjectName, lanvodexContacts,
                            null, null, chatType, null, null);
                }
                if (conversation != null) {
                    transitionIntoConversation(conversation.getThreadId());
                }
            } else if (!PermUtils.isSmsPermAvailable(this)) {
                mSubjectName = subjectName;
                mAbContacts = abContacts;
                mLanvodexContacts = lanvodexContacts;
                mCanEncrypt = canEncrypt;
                mChatType = chatType;
                PermUtils.requestForSMS(this);
            } else {
                // Invites are sent through the controller callback, which opens the conversation
                // or shows the error for 3 seconds.
                configureProgressDialog(R.string.sending_invites);
                ConversationController.ConversationControllerCallback callback = new ConversationControllerCallbackImpl(this);
                ConversationController.getInstance().createConversation(subjectName, lanvodexContacts,
                        null, abContacts, chatType, callback, null);
            }

            // Analytics run after every branch, including a permission request or a pending fetch.
            // With two Lanvodex members and one phone contact, total_count is 3 and invite_count
            // is 1.
            JSONObject jsonObject = new JSONObject();
            int total_invite_count = abContacts == null ? 0 : abContacts.size();
            jsonObject.put("total_count", total_invite_count + lanvodexContacts.size());
            jsonObject.put("invite_count", total_invite_count);
            // The listed counts come from the ViewModel or the adapter, whichever path is active.
            jsonObject.put("listed_total_count", vmPathEnabled
                    ? composeViewModel.datasetSize()
                    : contactsAdapter.getDatasetSize());
            jsonObject.put("listed_invite_count", vmPathEnabled
                    ? composeViewModel.nonLanvodexPhoneContactCount()
                    : contactsAdapter.getNonLanvodexPhoneContactCount());
            jsonObject.put("contact_added_thru_search", fragment.isChatParticipantAddedThruSearch());
            jsonObject.putOpt("server_config", ConfigsFromServerUtil.getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "variation_key", "none"));
            LanvodexApplication.getInstance().trackMixPanelEvent("/startchat/compose/create", Utils.addUserTypeToFirebaseEvents(jsonObject));
        } catch (Exception e) {
            dismissDialog();
        }
    }

    private void transitionIntoConversation(String threadId) {
        Intent conversationActivity = new Intent(this, LanvodexApplication.MAIN_ACTIVITY_CLASS);
        conversationActivity.putExtra("thread_id", threadId);
        conversationActivity.setAction("Splash.HOTLINE");
        // With CLEAR_TOP, a main activity already in the task is brought forward and the
        // activities above it are closed.
        conversationActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Helper screens are requested for broadcast, group and private group, but not for hotline
        // or private.
        conversationActivity.putExtra("display_initial_helper_screens", currentState == ContactsListFragment.STATE_BROADCAST_CHAT
                            || currentState == ContactsListFragment.STATE_GROUP_CHAT
                            || currentState == ContactsListFragment.STATE_PRIVATE_GROUP_CHAT);
        startActivity(conversationActivity);
        // Set before finish so the exit check in onPause does not log this as a cancel.
        chatCreated = true;
        finish();
    }

    void configureProgressDialog(final int resId) {
        configureProgressDialog(getString(resId), false);
    }

    void configureProgressDialog(final String message, final boolean isCancellable) {
        // Posted to the handler, so callers on other threads reach the dialog on the main thread.
        // The one dialog is created once and reused.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sendingInviteDialog == null) {
                    sendingInviteDialog = new ProgressDialog(ComposeActivity.this);
                    sendingInviteDialog.setIndeterminate(true);
                }
                sendingInviteDialog.setCancelable(isCancellable);
                sendingInviteDialog.setMessage(message);
                sendingInviteDialog.show();
            }
        });
    }

    @UiThread
    public void dismissDialog(){
        // Handler order means a dismiss runs after any show posted before it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(sendingInviteDialog !=null && sendingInviteDialog.isShowing())
                    sendingInviteDialog.dismiss();
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        ActivityUtils.toggleInAppNotifications(true);
        // The flag is set before the event fires, so a later pause on the same exit does not log
        // it again.
        if (PredictiveBackController.shouldRunExitSideEffect(
                isFinishing(), isChangingConfigurations(),
                chatCreated, composeCancelExitFired)) {
            composeCancelExitFired = true;
            fireComposeCancelAnalytics();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        if (!vmPathEnabled) {
            // Unregisters the same messages that onStart registered.
            MessageBroker.registerObserverForNativeMessage(this, "syncing status", false);
            MessageBroker.registerObserverForNativeMessage(this, "e2e_secondary_device", false);
        }

        MessageBroker.registerObserverForNativeMessage(this, "private_group_chat_creation_completed", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No state is saved across recreation.
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The isSelected flag lives on the Profile objects, so it is cleared here and no profile
        // stays marked as selected after the screen closes.
        if(selectedSetCharMap!=null) {
            Iterator<Profile> itr = selectedSetCharMap.keySet().iterator();
            while (itr.hasNext()) {
                Profile contact = itr.next();
                contact.isSelected = false;
            }
        }
        // Drops every pending post, including queued dialog shows, search results and the delayed
        // dismiss.
        handler.removeCallbacksAndMessages(null);

        if (sendingInviteDialog != null) {
            sendingInviteDialog.dismiss();
            sendingInviteDialog = null;
        }

        // Clears the listener references when the screen is destroyed.
        editTextWatcher = null;
        editClickListener = null;
        editFocusChangeListener = null;
    }

    @Override
    public void handleMessage(String type, Object obj) {
        super.handleMessage(type, obj);
        // Broker messages can arrive off the UI thread, so each handler moves its work to the UI
        // thread.
        if ("syncing status".equals(type)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean syncing = SyncController.getInstance().isSyncing();
                    setSupportProgressBarIndeterminateVisibility(syncing);
                }
            });
        } else if("e2e_secondary_device".equals(type)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPrivateChatOption();
                }
            });
        } else if("private_group_chat_creation_completed".equals(type)) {
            // For this message the payload is the new thread id as a String.
            final String threadId = (String) obj;
            ActivityUtils.runActionIfActivityAlive(this, new Runnable() {
                @Override
                public void run() {
                    handlePrivateGroupChatCreation(threadId);
                }
            });
        }
    }

    private void handlePrivateGroupChatCreation(String threadId) {
        // Success requires a private-group thread id and a stored creation status whose result is
        // 1. Any other outcome shows the failure toast. The dialog is dismissed in both cases.
        if (Utils.isPrivateGroupChat(threadId) && LanvodexEncryptionCode.getInstance().getPrivateGroupCreationStatus(threadId).isPresent() &&
                ((PrivateGroupChatResultHolder) LanvodexEncryptionCode.getInstance().getPrivateGroupCreationStatus(threadId).get()).getResult() == 1) {
            dismissDialog();
            gotoConversation(threadId);
        } else {
            dismissDialog();
            Toast.makeText(this, R.string.unable_start_group_chat, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the activity weakly, so the 3-second delay does not keep a closed screen alive.
     */
    private static class DelayedDialogDismiss implements Runnable {
        WeakReference<ComposeActivity> activityRef;
        DelayedDialogDismiss(ComposeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            ComposeActivity activity = activityRef.get();
            if (activity != null && activity.sendingInviteDialog != null) {
                activity.sendingInviteDialog.dismiss();
            }
        }
    }

    private static class ConversationControllerCallbackImpl implements ConversationController.ConversationControllerCallback {
        WeakReference<ComposeActivity> weakRefContainer;

        ConversationControllerCallbackImpl(ComposeActivity activity) {
            weakRefContainer = new WeakReference<>(activity);
        }
        @Override
        public void onSuccess(Bundle data) {
            // A null bundle is ignored, and the progress dialog stays open.
            if (data != null) {
                final String threadId = data.getString("thread_id");
                final ComposeActivity activity = weakRefContainer.get();
                if (activity != null) {
                    activity.dismissDialog();
                    activity.transitionIntoConversation(threadId);
                }
            }
        }

        @Override
        public void onFailure(int errorCode, String message) {
            ComposeActivity activity = weakRefContainer.get();
            if (activity != null) {
                // Reuses the progress dialog to show the failure message, makes it cancelable, and
                // dismisses it after 3000 ms.
                activity.configureProgressDialog(message, true);
                activity.handler.postDelayed(new DelayedDialogDismiss(activity), 3000);
            }
        }
    }

    private static class RemoteSearchRunnable implements Runnable {
        private String remoteStr;
        private RVNetClientDelegate searchDelegate;

        RemoteSearchRunnable(String remoteStr, RVNetClientDelegate searchDelegate) {
            this.remoteStr = remoteStr;
            this.searchDelegate = searchDelegate;
        }

        @Override
        public void run() {
            // Runs on the scheduler thread. An empty query sends no request.
            if(!TextUtils.isEmpty(remoteStr)){
                ContactsController.getInstance().doRemoteContactsSearch(remoteStr, searchDelegate);
            }
        }
    }

    /**
     * Debounce delay for remote search, in milliseconds.
     */
    private final static int REMOTE_SEARCH_DELAY = 510;
    /**
     * Static, so one thread serves every instance of this screen and runs their searches one after
     * another.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private void setupPredictiveBackHandling() {
        // While interception is on, back runs collapseToHotlineOnBack. syncPredictiveBackState
        // then sets interception from the current mode.
        predictiveBack = PredictiveBackController.attach(
                this, getOnBackPressedDispatcher(), this::collapseToHotlineOnBack);
        syncPredictiveBackState();
    }

    private void reconcileSelectionWithText(Spanned currentText) {
        boolean changed = false;
        Iterator<Map.Entry<Profile, CharacterStyle>> itr =
                selectedSetCharMap.entrySet().iterator();
        // Removing through the iterator avoids a ConcurrentModificationException. A span start of
        // -1 means the chip's text was erased.
        while (itr.hasNext()) {
            Map.Entry<Profile, CharacterStyle> entry = itr.next();
            if (currentText.getSpanStart(entry.getValue()) < 0) {
                itr.remove();
                entry.getKey().isSelected = false;
                if (fragment != null) {
                    fragment.removeFromSelection(entry.getKey());
                }
                mirrorSelectionIntoViewModel(entry.getKey(), false);
                changed = true;
            }
        }
        // The list is refreshed and Done re-evaluated only when something was dropped.
        if (changed) {
            if (contactsAdapter != null) contactsAdapter.notifyDataSetChanged();
            toggleVoxLayout(currentState);
        }
    }

    private void collapseToHotlineOnBack() {
        // spanStart is zeroed before the text is cleared, so the watcher sees no chip deletion and
        // computes an empty filter.
        spanStart = 0;
        edit.setText("");
        // The map is cleared directly. The hotline switch below then clears the fragment's
        // selections.
        selectedSetCharMap.clear();
        if (vmPathEnabled && composeViewModel != null) {
            composeViewModel.clearSelection();
        }
        initiateStateChange(ComposeChatType.STATE_HOTLINE);
        fireComposeCancelAnalytics();
    }

    private void syncPredictiveBackState() {
        if (predictiveBack != null) {
            // Interception is on in every mode except hotline, where back leaves the screen.
            predictiveBack.setIntercepting(currentState != ContactsListFragment.STATE_HOTLINE_CHAT);
        }
    }

    private void fireComposeCancelAnalytics() {
        JSONObject eventProps = new JSONObject();
        try {
            // Tags the event with the server's variation key, or "none" when there is none.
            eventProps.putOpt("server_config",
                    ConfigsFromServerUtil.getConfigOptionFromServerString(
                            ConfigsFromServerUtil.NUX_CONFIG,
                            "variation_key", "none"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LanvodexApplication.getInstance().trackMixPanelEvent(
                "/startchat/compose/cancel", eventProps);
    }

    private void animateStateChangerLayout(boolean showStateBar) {
        View stateChangerLayout = findViewById(R.id.state_changer_layout);
        // true collapses the chat-type bar and false expands it.
        if(showStateBar){
            collapse(stateChangerLayout);
        } else {
            expand(stateChangerLayout);
        }
    }

    private void expand(final View v) {
        // The measured height becomes the target. The animation starts from 1 px so the view is
        // laid out but nearly hidden.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new ExpandAnimation(v, targetHeight);
        // One millisecond per dp of height, so 144 px at density 3 lasts 48 ms.
        int duration = (int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        v.startAnimation(a);
    }

    private static class ExpandAnimation extends Animation {
        private final View view;
        private final int targetHeight;

        public ExpandAnimation(View view, int targetHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight = (int) (targetHeight * interpolatedTime);
            // The last frame switches to WRAP_CONTENT so the bar can resize freely after
            // expanding.
            view.getLayoutParams().height = interpolatedTime == 1
                    ? ViewGroup.LayoutParams.WRAP_CONTENT : newHeight;
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    private void collapse(final View v) {
        // Starts from the last measured height and uses the same one-millisecond-per-dp duration
        // as expand.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new CollapseAnimation(v, initialHeight);
        int duration = (int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        v.startAnimation(a);
    }

    private static class CollapseAnimation extends Animation {
        private final View view;
        private final int initialHeight;

        public CollapseAnimation(View view, int initialHeight) {
            this.view = view;
            this.initialHeight = initialHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The height shrinks only to half over the run, for example from 200 px toward 100 px,
            // and the last frame hides the view. expand starts again from 1 px regardless.
            if(interpolatedTime == 1){
                view.setVisibility(View.GONE);
            }else{
                view.getLayoutParams().height = initialHeight - (int) (initialHeight * (interpolatedTime * 0.5));
                view.requestLayout();
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    private class ActivateE2EForThisDeviceClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showPrivateChatActivatinDialog();
        }
    }

    /**
     * Switches the compose mode on tap. Only the broadcast subclass sets proOnly, and then only
     * pro users switch while others see the purchase screen.
     */
    private class ChatTypeClickListener implements View.OnClickListener{
        private final ComposeChatType chatType;
        private final boolean proOnly;

        public ChatTypeClickListener(ComposeChatType chatType, boolean proOnly) {
            this.chatType = chatType;
            this.proOnly = proOnly;
        }

        @Override
        public void onClick(View v) {
            final boolean isAuthorizedFeature = LanvodexApplication.getInstance().isLanvodexPro();

            if(proOnly && isAuthorizedFeature == false){
                showProBuyScreen();
                return;
            }

            initiateStateChange(chatType);
        }

        /**
         * Does nothing in the base class, so a pro-only type that does not override it ignores the
         * tap for users without pro.
         */
        protected void showProBuyScreen() {

        }
    }

    private class BroadcastTypeClickListener extends ChatTypeClickListener {

        public BroadcastTypeClickListener() {
            super(ComposeChatType.STATE_BROADCAST, true);
        }

        @Override
        protected void showProBuyScreen() {
            super.showProBuyScreen();

            // show billing screen
            BillingUtils.navigateToPurchaseBroadcast(ComposeActivity.this,"compose");
        }
    }

    /**
     * Chat modes offered on the compose screen; titleResId is what the toolbar
     * shows when switching into the mode.
     */
    private enum ComposeChatType {
        STATE_HOTLINE(2101, R.string.compose, R.attr.actionbarColor),
        STATE_BROADCAST(2103, R.string.broadcast_chat, R.attr.actionBarColorBroadcast),
        STATE_GROUP(2102, R.string.groupchat, R.attr.actionbarColor),
        STATE_PRIVATE(2104, R.string.new_private_chat, R.attr.actionbarColor),
        STATE_PRIVATE_GROUP(2105, R.string.new_private_group_chat, R.attr.actionbarColor);

        /**
         * initiateStateChange switches on this value against ContactsListFragment's STATE_
         * constants and stores it in currentState.
         */
        final int state;
        final int titleResId;
        @AttrRes final int actionBarColourAttrId;

        ComposeChatType(int state, @StringRes int titleResId, @AttrRes int actionBarColourAttrId) {
            this.state = state;
            this.titleResId = titleResId;
            this.actionBarColourAttrId = actionBarColourAttrId;
        }
    }



}
