/*
 * Shows the settings menu for one conversation, named by the "thread_id" extra: notification
 * level, walkie-talkie (interrupt) mode, admin control, members, rename, leave, mark as read,
 * clear, save and safety number. A remote-config flag read once in onCreate picks between two
 * paths that stay fixed for the activity's life. On the ViewModel path, snapshots, operations and
 * events from ConversationDetailMenuViewModel drive the rows and progress dialogs. On the other
 * path the activity registers with MessageBroker between onStart and onStop, and handleMessage
 * dismisses dialogs and redraws rows when completion messages arrive. Both paths post changes
 * through ConversationController and report clear or leave outcomes to the caller with
 * CLEAR_CONVERSATION and a boolean "message" extra.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.NotificationsDialogAdapter;
import com.norvibex.lanvodex.Settings.WalkieTalkieDialogAdapter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.VoxExportRunnable;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.LanvodexSignal.SafetyNumberFlipper;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexViewGroupSafetyNumber;
import com.norvibex.lanvodex.contacts.AddChatName;
import com.norvibex.lanvodex.contacts.AddMemberList;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDetailMenuActivity extends LanvodexActivity implements NativeMessageObserver {
    static RVLog logger = new RVLog("ConversationDetailMenuActivity");

    public static final String UNIQUE_INTERRUPT_USER_EVENT = "unique_interrupt_user_event";
    public static final String MSGKEY_PRIORITY = "isPriority";
    public static final String MSGKEY_INTERRUPT = "hasInterrupt";
    /**
     * Result code set with a boolean "message" extra after clearing or leaving. The extra tells
     * the caller whether the conversation should also be left, and leaveChat always sends true.
     */
    public static final int CLEAR_CONVERSATION = 3;
    /**
     * Request codes passed to startActivityForResult. onActivityResult acts on ADD_NEW_MEMBERS and
     * MANAGE_MEMBERS.
     */
    private static final int ADD_NEW_MEMBERS = 12;
    private static final int MANAGE_MEMBERS = 6;
    private static final int RENAME_CHAT = 7;
    private static final int LEAVE_CHAT = 5;
    public static final String EXTRA_TAG_MESSAGE = "message";
    /**
     * Bundle key that carries isSaving across recreation, so a running export can get its progress
     * dialog back when the next export_progress message arrives.
     */
    private static final String KEY_ISSAVING = "issaving";

    private Conversation conv;
    private String threadId;
    private TextView notifStateText;
    private TextView notifLabelText;
    private TextView interruptStateText;
    private NotificationsDialogAdapter notificationsAdapter;
    private TextView chatTitleView;
    /**
     * Control-chat row that was disabled on tap. showModifyConversationDialog enables it again
     * once the progress dialog is up.
     */
    private View clickView;
    /**
     * Admin-control value last written to the switch. updateAdminControlUI compares it with the
     * conversation's current value to decide whether the completion message is shown as a toast.
     */
    private boolean newControlState;
    RelativeLayout controlChatLayout;
    private SwitchCompat controlStateSwitch;
    private ProgressDialog modifyConversationDialog;
    private ProgressDialog deleteConversationDialog;
    private AlertDialog errorDialog;
    private ImageView interruptVProBadge;
    private boolean isPrivateHotLineChat;
    private boolean isPrivateGroupChat;
    private ImageView unheardMsgImage;
    private boolean isIgnored;
    private boolean isXtrNotif;
    private boolean isSilNotif;
    private boolean isMenNotif;
    /**
     * Walkie-talkie state last rendered. Its ordinal is the preselected row of the chooser and the
     * no-op check in WTMDialogClickListener. It stays null until setWalkieTalkieStateText runs,
     * which happens before the chooser's click listener is installed.
     */
    private InterruptStateEnum interruptState;

    // feature management
    private FeatureManager featMngr;

    private VoxExportRunnable voxEx;
    private ProgressDialog exportConversationDialog;
    private ConversationController controller;
    private PreferencesCache prefs;
    /**
     * Set when a walkie-talkie change is posted on the broker path; read and cleared in
     * handleMessage, which wraps its UI work in runOnUiThread. volatile keeps the write visible if
     * the broker delivers on another thread.
     */
    private volatile boolean pendingWalkieChange = false;
    private ConversationDetailAudioController audioController;
    /**
     * True from the start of an export until progress reaches 100 or the export dialog is
     * cancelled. It is restored from the saved-state bundle in onCreate.
     */
    private boolean isSaving = false;
    private ImageView notificationImage;
    private ConversationDetailMenuViewModel viewModel;
    /**
     * Read once in onCreate. The lifecycle callbacks, dialogs and completion handling all branch
     * on it.
     */
    private boolean vmPathEnabled;

    /**
     * When set, createViewModel uses this repository instead of building a
     * ControllerConversationDetailMenuRepository.
     */
    @VisibleForTesting
    static ConversationDetailMenuRepository repositoryForTest;

    /**
     * The theme's action bar is kept only when BuildConfigUtil reports a platform level below
     * Vanilla Ice Cream. On newer levels each layout supplies its own Toolbar, which onCreate
     * installs as the support action bar.
     */
    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    /**
     * Builds the menu in a fixed order: it resolves the conversation, creates the ViewModel,
     * inflates one of two layouts, sets up the title, wires every row's click handler and hides
     * rows for Favorites. Binding the ViewModel comes last so that rendered snapshots find every
     * view looked up before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first because the ViewModel creation and binding below, and later callbacks, branch
        // on it.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
        prefs = LanvodexApplication.getInstance().getPreferences();
        featMngr = LanvodexApplication.getInstance().getFeatureManager();
        Intent intent = getIntent();
        threadId = intent.getStringExtra("thread_id");
        isPrivateHotLineChat = Utils.isPrivateHotLine(threadId);
        isPrivateGroupChat = Utils.isPrivateGroupChat(threadId);
        voxEx = new VoxExportRunnable(threadId);
        controller = ConversationController.getInstance();
        conv = controller.getConversationWithThreadId(threadId);
        // An unknown thread id ends the activity at once. Every later step dereferences conv, and
        // the ViewModel is only built for a valid conversation.
        if (conv == null) {
            Toast.makeText(this, getResources().getString(R.string.unexpected_error_desc), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // ViewModel path: build once we know we have a valid conversation.
        if (vmPathEnabled) {
            viewModel = createViewModel();
        }

        ActionBar actionBar = null;
        // One-to-one lines and private hotlines share the hotline layout. Every other conversation
        // goes through initGroupChatLayout, which sets the group layout itself.
        if (conv.isSingleLine() || isPrivateHotLineChat) {
            setContentView(R.layout.conversation_hotline_menu);
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim_hotline));

            // Below the Vanilla Ice Cream level the theme's action bar is kept and gets a custom
            // title later. Otherwise the layout's Toolbar becomes the support action bar; the
            // hotline toolbar is also made visible here.
            if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
                actionBar = getSupportActionBar();
            } else {
                Toolbar toolbar = findViewById(R.id.toolbar_hotline);
                toolbar.setVisibility(View.VISIBLE);
                setSupportActionBar(toolbar);
            }


        } else {
            initGroupChatLayout();
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim_group));

            if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
                actionBar = getSupportActionBar();
            } else {
                Toolbar toolbar = findViewById(R.id.toolbar_group);
                setSupportActionBar(toolbar);
            }

        }

        // On older levels the custom title view is placed in the action bar and chatTitleView is
        // looked up so that setTitle can write into it. On newer levels the toolbar shows the
        // fixed hotline-menu title with an up arrow.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            if (actionBar != null) {
                actionBar.setCustomView(R.layout.conversation_detail_menu_activity_actionbar_title);
                actionBar.setDisplayShowCustomEnabled(true);
                chatTitleView = findViewById(R.id.cdl_action_bar_title);
            }

        } else {
            ActionBar voxActionBar = getSupportActionBar();
            if (voxActionBar != null) {
                voxActionBar.setDisplayHomeAsUpEnabled(true);
                voxActionBar.setDisplayShowTitleEnabled(true);
                voxActionBar.setTitle(R.string.chat_hotline_menu);
            }
        }

        if (null != savedInstanceState && savedInstanceState.containsKey(KEY_ISSAVING))
            isSaving = savedInstanceState.getBoolean(KEY_ISSAVING);

        // Audio controller used by leaveChat and clearConversation to stop playback before the
        // result is set or the messages are deleted.
        audioController = controller.getConversationWithThreadId(threadId).getAudioController();

        notifStateText = findViewById(R.id.chm_chat_notif_state_text);
        notifLabelText = findViewById(R.id.chm_chat_notif_text);
        notificationImage = findViewById(R.id.chm_chat_notif_Image);
        // Besides drawing the row, setNotificationState fills the isIgnored, isXtrNotif,
        // isSilNotif and isMenNotif flags that changeNotificationState later reads to preselect a
        // choice.
        setNotificationState();

        RelativeLayout notifLayout = findViewById(R.id.chm_chat_notifLayout);
        notifLayout.setClickable(true);
        notifLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When interrupt mode is available and the chat carries the interrupt tag, the
                // notification level cannot be changed here. A warning dialog is shown instead of
                // the chooser.
                if (featMngr.isInterruptModeAvailable() && conv.hasInterruptTag()) {
                    new AlertDialog.Builder(ConversationDetailMenuActivity.this)
                            .setIcon(R.drawable.alerts_and_states_warning)
                            .setTitle(R.string.chat_notifications)
                            .setMessage(R.string.interrupt_mode_noxtr)
                            .setNeutralButton(R.string.ok, null).show();
                } else {
                    changeNotificationState();
                }
            }
        });

        RelativeLayout interruptLayout = findViewById(R.id.chm_interrupt_modeLayout);
        interruptStateText = findViewById(R.id.chm_interrupt_mode_status);
        interruptVProBadge = findViewById(R.id.chm_interrupt_mode_vpro_badge);
        // Also installs the interrupt row's click handler, which differs with feature availability
        // and chat type.
        setInterruptState();

        RelativeLayout addtochatLayout = findViewById(R.id.chm_addtochat_layout);
        // Only one-to-one lines and private hotlines get a click handler on the add row. Of those,
        // private hotlines, the bot, Favorites and Note to Self get the refusal dialog.
        if (conv.isSingleLine() || conv.isPrivateHotline()) {
            addtochatLayout.setClickable(true);
            addtochatLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!conv.isPrivateHotline() && !conv.isLanvodexWalkyBot() && !conv.isFavorites() && !conv.isNoteToSelf()) {
                        addParticipantToChat();
                    } else {
                        // Private hotlines, the bot, Favorites and Note to Self cannot take new members
                        showNotAbleToAddDialog();
                    }
                }
            });
        }

        RelativeLayout markAllLayout = findViewById(R.id.chm_markallmsg_layout);
        markAllLayout.setClickable(true);
        unheardMsgImage = findViewById(R.id.chm_markallmsg_image);
        // The icon is blue while the conversation has unconsumed messages and grey when the count
        // is zero or less.
        if (conv.getUnconsumedCount() > 0)
            unheardMsgImage.setImageResource(R.drawable.mark_all_messages_as_read_blue_icon);
        else
            unheardMsgImage.setImageResource(R.drawable.mark_all_messages_as_read_grey_icon);

        markAllLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text, file share, image, audio and video messages are marked read. The local
                // REFRESH_UI broadcast follows, and the icon turns grey without re-reading the
                // count.
                MessageHeader.CONTENT_TYPES[] contentTypes = new MessageHeader.CONTENT_TYPES[]{MessageHeader.CONTENT_TYPES.TEXT,
                        MessageHeader.CONTENT_TYPES.FILE_SHARE,
                        MessageHeader.CONTENT_TYPES.IMAGE,
                        MessageHeader.CONTENT_TYPES.AUDIO,
                        MessageHeader.CONTENT_TYPES.VIDEO};
                controller.getInstance().markMessagesAsReadByContentType(threadId, contentTypes, true);

                LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).sendBroadcast(new Intent("com.norvibex.lanvodex.intent.action.REFRESH_UI"));
                unheardMsgImage.setImageResource(R.drawable.mark_all_messages_as_read_grey_icon);

            }
        });

        RelativeLayout clearallLayout = findViewById(R.id.chm_clearallmsg_layout);
        clearallLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearConversation();
            }
        });

        setupSecurityNumberButton();

        // in case of Favorites, do not show any notifications related stuff
        if (conv.isFavorites()) {
            notifLayout.setVisibility(View.GONE);
            interruptLayout.setVisibility(View.GONE);
            clearallLayout.setVisibility(View.GONE);
            markAllLayout.setVisibility(View.GONE);
        }

        // Bound after all views are looked up, so the first snapshot can render into them.
        if (vmPathEnabled) {
            bindViewModel();
        }
    }

    @Override
    public void setTitle(CharSequence conversationName) {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            if (Objects.nonNull(chatTitleView)) {
                chatTitleView.setText(conversationName);
            } else {
                super.setTitle(conversationName);
            }
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (Objects.nonNull(actionBar)) {
                actionBar.setTitle(conversationName);
            }
        }
    }

    /**
     * The safety-number row is wired and shown only when the layout has it and the chat is a
     * private hotline or private group chat. Otherwise the row keeps its layout visibility.
     */
    private void setupSecurityNumberButton() {
        View securityNumberView = findViewById(R.id.chm_vwScrtyNmbr_layout);
        if (securityNumberView != null && (isPrivateHotLineChat || isPrivateGroupChat)) {
            securityNumberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySecurityNumberWindow(ConversationDetailMenuActivity.this, conv);
                }
            });

            securityNumberView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ArrayUtils.isNotEmpty(permissions) && ArrayUtils.isNotEmpty(grantResults)) {
            switch (requestCode) {
                case 1:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveConversationMessages();
                    } else {
                        Toast.makeText(this, R.string.save_failed_perm_needed, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    private void showNotAbleToAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.not_able_to_add).setCancelable(true).setPositiveButton(R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    // group chat layout initialization
    private void initGroupChatLayout() {
        // Admin status is read once here to pick the visible rows. The rename handler reads it
        // again when tapped.
        final boolean isAdmin = conv.isAdministrator(null);

        setContentView(R.layout.conversation_group_menu);

        View layout = findViewById(R.id.conversation_hotline_menu_ref);
        // The listener only logs and lets the parent intercept touches again. Returning false
        // leaves the event to the view's normal handling.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.getLogger("").info("scroll view on touch");
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // hide block option as this is a group chat
        View blockLayout = layout.findViewById(R.id.chm_hotline_block);
        blockLayout.setVisibility(View.GONE);


        View divider = findViewById(R.id.cgm_controlchat_divider);
        controlChatLayout = findViewById(R.id.cgm_controlchat_layout);
        controlStateSwitch = findViewById(R.id.cgm_controlstate_switch);

        // Admins see the control-chat row. Without the admin-control feature its switch and badge
        // are hidden but the row stays, and tapping it opens the purchase flow. Non-admins never
        // see the row or its divider.
        if (isAdmin) {
            controlChatLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            if (!featMngr.isAdminControlChatAvailable()) {
                View vproBadge = findViewById(R.id.chm_controlstate_vpro_badge);
                vproBadge.setVisibility(View.GONE);
                controlStateSwitch.setVisibility(View.GONE);
            }
        } else {
            controlChatLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        setControlState();
        controlChatLayout.setClickable(true);
        controlChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is disabled while setAdminControl posts the toggle. On the broker path
                // showModifyConversationDialog enables it again directly; on the ViewModel path
                // that happens once applyOperation shows the dialog.
                if (featMngr.isAdminControlChatAvailable()) {
                    clickView = v;
                    v.setEnabled(false);
                    setAdminControl();
                } else {
                    BillingUtils.navigateToPurchaseAdminControl(ConversationDetailMenuActivity.this, "chat_settings");
                }
            }
        });

        RelativeLayout manageMembers = findViewById(R.id.cgm_members_layout);
        TextView manageMembersText = findViewById(R.id.cgm_members_text);
        // Under admin control a non-admin sees the plain members label. The row still opens
        // ManageChatMembersActivity either way.
        if (conv.isAdminControl() && !isAdmin) {
            manageMembersText.setText(R.string.members);
        } else {
            manageMembersText.setText(R.string.manage_members);
        }

        manageMembers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ConversationDetailMenuActivity.this, ManageChatMembersActivity.class);
                intent.putExtra("thread_id", conv.getThreadId());
                startActivityForResult(intent, MANAGE_MEMBERS);
            }
        });

        RelativeLayout renameChatLayout = findViewById(R.id.cgm_renamechat_layout);
        renameChatLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Admin control and admin status are read when the row is tapped, not taken from
                // the isAdmin value captured while the layout was built.
                if (conv.isAdminControl() && !conv.isAdministrator(null)) {
                    Toast.makeText(ConversationDetailMenuActivity.this, R.string.rename_chat_lock, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(ConversationDetailMenuActivity.this, AddChatName.class);
                    intent.putExtra("thread_id", conv.getThreadId());
                    intent.putExtra("addchat_teams", true);
                    intent.putExtra("rename_chat", true);
                    intent.putExtra("chat_name", conv.getSubject());
                    startActivityForResult(intent, RENAME_CHAT);
                }
            }
        });
        // A non-admin under admin control gets neither the rename row nor its divider.
        if (conv.isAdminControl() && !isAdmin) {
            renameChatLayout.setVisibility(View.GONE);
            findViewById(R.id.cgm_renamechat_divider).setVisibility(View.GONE);
        }

        View leaveChatDivider = findViewById(R.id.cgm_leavechat_divider);
        RelativeLayout leaveChatLayout = findViewById(R.id.cgm_leavechat_layout);
        leaveChatLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                leaveChat();
            }
        });

        // The leave row is changed only for Lanvodex Pro. Otherwise it keeps its layout visibility.
        // It is shown only if the current user is still a participant.
        if (LanvodexApplication.getInstance().isLanvodexPro() && conv != null) {
            // Membership is checked by looking up the session's user id among the conversation's
            // participants.
            if (IterableUtils.contains(conv.getParticipants(), SessionManager.getInstance().getUserId())) {
                leaveChatLayout.setVisibility(View.VISIBLE);
                leaveChatDivider.setVisibility(View.VISIBLE);
            } else {
                leaveChatLayout.setVisibility(View.GONE);
                leaveChatDivider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled, and it goes through the back dispatcher. Every item is
        // reported as consumed.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        }
        return true;
    }

    /**
     * Draws the notification row from the global switch and the chat's tags. Order of precedence:
     * ignored shows off, then extreme (only while that feature is available), then mentions, then
     * silent, and normal when none is set. For example, tags silent and mentions together show the
     * mentions label.
     */
    private void setNotificationState() {
        int notificationStateStringId = R.string.off;
        int stateDrawable = R.drawable.notifications_icon_grey;
        // With notifications off globally the row shows off in grey, and the four tag flags keep
        // whatever values they had before.
        if (prefs.readBoolean("notif_enabled", true)) {
            ConversationController convControl = ConversationController.getInstance();
            JSONObject jsonObject = convControl.getConversationTagsWithThreadId(threadId);

            this.isIgnored = jsonObject.has("ignored");
            this.isXtrNotif = jsonObject.has("xnotif");
            this.isSilNotif = jsonObject.has("silent");
            this.isMenNotif = jsonObject.has("mentions");

            if (!isIgnored) {
                stateDrawable = R.drawable.notifications_icon_blue;
                if (this.isXtrNotif && featMngr.isExtremeNotificationsAvailable())
                    notificationStateStringId = R.string.extreme_notifications_trunc_label;
                else if (this.isMenNotif)
                    notificationStateStringId = R.string.mentions_label;
                else if (this.isSilNotif)
                    notificationStateStringId = R.string.silent;
                else
                    notificationStateStringId = R.string.normal;
            }
        }
        notifStateText.setText(notificationStateStringId);
        notificationImage.setImageResource(stateDrawable);

        // When the interrupt feature is available, the label and value use the primary colour if
        // the chat has the interrupt tag and the unread colour if it does not.
        if (featMngr.isInterruptModeAvailable()) {
            int colorScheme = R.attr.chatlistItemPrimaryTextColor;
            if (conv.hasInterruptTag()) {
                colorScheme = R.attr.chatlistItemPrimaryTextColor;
            } else {
                colorScheme = R.attr.chatlistItemPrimaryTextColorUnread;
            }
            lanvodexTheme.resolveAttribute(colorScheme, lanvodexAttrValue, true);
            notifStateText.setTextColor(getResources().getColor(lanvodexAttrValue.resourceId));
            notifLabelText.setTextColor(getResources().getColor(lanvodexAttrValue.resourceId));
        }
    }

    private void setWalkieTalkieStateText() {
        boolean priority = conv.isPriority();
        boolean interrupt = conv.hasInterruptTag();
        setWalkieTalkieStateText(interrupt, priority);
    }

    /**
     * Priority takes precedence over the plain tag: tag true and priority true render
     * ENABLED_PRIORITY, tag true alone renders ENABLED, and neither renders DISABLED.
     */
    private void setWalkieTalkieStateText(boolean hasTag, boolean isPriority) {
        if (isPriority) {
            interruptStateText.setText(R.string.walkie_talkie_mode_state_2);
            interruptState = InterruptStateEnum.ENABLED_PRIORITY;
        } else {
            if (hasTag) {
                interruptStateText.setText(R.string.walkie_talkie_mode_state_3);
                interruptState = InterruptStateEnum.ENABLED;
            } else {
                interruptStateText.setText(R.string.walkie_talkie_mode_state_1);
                interruptState = InterruptStateEnum.DISABLED;
            }
        }
    }

    /**
     * Returns early while finishing, because it is also reached through runOnUiThread after a
     * completion message.
     */
    private void setInterruptState() {
        if (isFinishing())
            return;
        RelativeLayout interruptLayout = findViewById(R.id.chm_interrupt_modeLayout);
        interruptLayout.setClickable(true);

        // Three outcomes. Without the feature the row opens the purchase flow. Private chats hide
        // the label and badge and show a toast. All other chats get the state label and the
        // chooser dialog.
        if (featMngr.isInterruptModeAvailable()) {
            if (isPrivateHotLineChat || isPrivateGroupChat) {
                // Disable interrupt mode for E2e chats
                interruptStateText.setVisibility(View.GONE);
                interruptVProBadge.setVisibility(View.GONE);
                interruptLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(v.getContext(), R.string.e2e_walkie_talkie_disable_msg, Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                setWalkieTalkieStateText();
                setupWalkieTalkieDialog();
            }
        } else {
            interruptStateText.setVisibility(View.GONE);
            interruptVProBadge.setVisibility(View.GONE);
            interruptLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BillingUtils.navigateToPurchaseInterrupt(ConversationDetailMenuActivity.this, "chat_settings");
                }
            });
        }
    }

    private void setupWalkieTalkieDialog() {
        RelativeLayout interruptLayout = findViewById(R.id.chm_interrupt_modeLayout);
        interruptLayout.setClickable(true);
        interruptLayout.setOnClickListener(new WTMSettingClickListener());
    }

    /**
     * The ordinal is passed to WalkieTalkieDialogAdapter as the checked row, and
     * WTMDialogClickListener maps a tapped row back through values(). Reordering these constants
     * therefore changes which row means which state.
     */
    private enum InterruptStateEnum {
        DISABLED, ENABLED_PRIORITY, ENABLED
    }

    /**
     * Opens a single-choice dialog with the row for the current interruptState checked.
     */
    private class WTMSettingClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            WalkieTalkieDialogAdapter adapter = new WalkieTalkieDialogAdapter(v.getContext(), interruptState.ordinal());
            DialogInterface.OnClickListener clickListener = new WTMDialogClickListener();
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(R.string.walkie_talkie_feature)
                    .setSingleChoiceItems(adapter, interruptState.ordinal(), clickListener);
            builder.show();
        }
    }

    private class WTMDialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Tapping the row that is already selected does nothing and leaves the dialog open.
            if (which == interruptState.ordinal()) {
                return;
            }

            // The broker path sets pendingWalkieChange, which handleMessage turns into a failure
            // toast when the completion carries a String. The ViewModel path passes true to
            // beginModify, and onMenuEvent shows the same toast when ModifyCompleted reports
            // getWalkie with a String message.
            if (vmPathEnabled) {
                viewModel.beginModify(true);
            } else {
                pendingWalkieChange = true;
                showModifyConversationDialog();
            }
            // which is the tapped row index, turned back into a state through the enum's
            // declaration order.
            InterruptStateEnum interruptEnumState = InterruptStateEnum.values()[which];

            // Each case posts the flags to the controller and updates the label at once, without
            // waiting for completion. Disabling sends an abort intent to the audio player service;
            // either enabled state starts it.
            switch (interruptEnumState) {
                case DISABLED:
                    controller.toggleInterruptsForChat(threadId, false, false, false);
                    setWalkieTalkieStateText(false, false);
                    AudioPlayerServiceKt.Companion.startService(ConversationDetailMenuActivity.this, AudioUtils.buildAbortServiceIntent(ConversationDetailMenuActivity.this));
                    break;
                case ENABLED_PRIORITY:
                    controller.toggleInterruptsForChat(threadId, true, true, false);
                    setWalkieTalkieStateText(false, true);
                    Intent intentInterruptPriority = AudioUtils.buildStartAudioPlayerServiceIntent(ConversationDetailMenuActivity.this);
                    AudioPlayerServiceKt.Companion.startService(ConversationDetailMenuActivity.this, intentInterruptPriority);
                    break;
                case ENABLED:
                    controller.toggleInterruptsForChat(threadId, true, false, false);
                    setWalkieTalkieStateText(true, false);
                    Intent intentInterrupt = AudioUtils.buildStartAudioPlayerServiceIntent(ConversationDetailMenuActivity.this);
                    AudioPlayerServiceKt.Companion.startService(ConversationDetailMenuActivity.this, intentInterrupt);
                    break;
            }
            // The notification row is redrawn because its colour depends on the interrupt tag.
            setNotificationState();
            dialog.dismiss();
        }
    }

    /**
     * Only group conversations that have the switch are updated, and newControlState is kept equal
     * to what the switch shows.
     */
    private void setControlState() {
        if (!conv.isSingleLine() && controlStateSwitch != null) {
            boolean isAdminControl = conv.isAdminControl();
            newControlState = isAdminControl;
            controlStateSwitch.setChecked(isAdminControl);
        }
    }

    // ── ViewModel setup ─────────────────────────────────────────────────────

    private ConversationDetailMenuViewModel createViewModel() {
        // The injected test repository is preferred; otherwise the controller-backed repository is
        // used.
        ConversationDetailMenuRepository repository = repositoryForTest != null
                ? repositoryForTest
                : new ControllerConversationDetailMenuRepository();
        String tid = threadId;
        ConversationDetailMenuRepository repo = repository;
        // The factory captures local copies of the thread id and repository. ViewModelProvider
        // calls it only when this activity holds no ViewModel of that class yet, so after
        // recreation the existing instance is returned with its original thread id.
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new ConversationDetailMenuViewModel(tid, repo);
            }
        }).get(ConversationDetailMenuViewModel.class);
    }

    private void bindViewModel() {
        // Null snapshots are skipped, so the rows keep what onCreate drew until the first real
        // snapshot arrives.
        VmStateBinder.bind(this, viewModel.getSnapshot(), snapshot -> {
            if (snapshot != null) {
                renderSnapshot(snapshot);
            }
        });
        VmStateBinder.bind(this, viewModel.getOperation(), this::applyOperation);
        VmStateBinder.bind(this, viewModel.getEvents(), this::onMenuEvent);
    }

    /**
     * Snapshot-based version of setNotificationState, the walkie label and setControlState. The
     * notification label keeps the same precedence, but the tag flags are always overwritten from
     * the snapshot, even when notifications are off globally.
     */
    private void renderSnapshot(MenuSnapshot s) {
        isIgnored  = s.getIgnored();
        isXtrNotif = s.getExtremeNotif();
        isSilNotif = s.getSilentNotif();
        isMenNotif = s.getMentionsNotif();

        int stateString    = R.string.off;
        int stateDrawable  = R.drawable.notifications_icon_grey;
        if (prefs.readBoolean("notif_enabled", true) && !isIgnored) {
            stateDrawable = R.drawable.notifications_icon_blue;
            if (isXtrNotif && featMngr.isExtremeNotificationsAvailable()) {
                stateString = R.string.extreme_notifications_trunc_label;
            } else if (isMenNotif) {
                stateString = R.string.mentions_label;
            } else if (isSilNotif) {
                stateString = R.string.silent;
            } else {
                stateString = R.string.normal;
            }
        }
        notifStateText.setText(stateString);
        notificationImage.setImageResource(stateDrawable);

        if (featMngr.isInterruptModeAvailable()) {
            int colorScheme = s.getInterrupt()
                    ? R.attr.chatlistItemPrimaryTextColor
                    : R.attr.chatlistItemPrimaryTextColorUnread;
            lanvodexTheme.resolveAttribute(colorScheme, lanvodexAttrValue, true);
            int color = getResources().getColor(lanvodexAttrValue.resourceId);
            notifStateText.setTextColor(color);
            notifLabelText.setTextColor(color);

            // Private chats keep the walkie label hidden, so it is not rewritten for them.
            if (!isPrivateHotLineChat && !isPrivateGroupChat) {
                setWalkieTalkieStateText(s.getInterrupt(), s.getPriority());
            }
        }

        // controlStateSwitch is only looked up in initGroupChatLayout, so it is null for the
        // hotline layout.
        if (controlStateSwitch != null) {
            boolean adminControl = s.getAdminControl();
            newControlState = adminControl;
            controlStateSwitch.setChecked(adminControl);
        }
    }

    /**
     * Modifying and Deleting show their progress dialog unless it is already showing, so repeated
     * emissions do not stack dialogs. Any other value, null included, dismisses both.
     */
    private void applyOperation(@Nullable MenuOperation op) {
        if (op instanceof MenuOperation.Modifying) {
            if (modifyConversationDialog == null || !modifyConversationDialog.isShowing()) {
                showModifyConversationDialog();
            }
        } else if (op instanceof MenuOperation.Deleting) {
            if (deleteConversationDialog == null || !deleteConversationDialog.isShowing()) {
                showDeleteConversationDialog();
            }
        } else {
            if (modifyConversationDialog != null && modifyConversationDialog.isShowing()) {
                modifyConversationDialog.dismiss();
            }
            if (deleteConversationDialog != null && deleteConversationDialog.isShowing()) {
                deleteConversationDialog.dismiss();
            }
        }
    }

    /**
     * ViewModel-path version of the completion branches in handleMessage. ModifyCompleted
     * refreshes the admin-control switch, and DeleteCompleted reports to the caller.
     */
    private void onMenuEvent(@Nullable MenuEvent ev) {
        if (ev instanceof MenuEvent.ModifyCompleted) {
            MenuEvent.ModifyCompleted mc = (MenuEvent.ModifyCompleted) ev;
            updateAdminControlUI(mc.getMessage());
            if (mc.getWalkie() && mc.getMessage() instanceof String) {
                Toast.makeText(this, R.string.walkie_talkie_change_failed, Toast.LENGTH_LONG).show();
            }
        } else if (ev instanceof MenuEvent.DeleteCompleted) {
            // The flag goes back to the caller as the "message" extra with CLEAR_CONVERSATION, and
            // the activity finishes only when the conversation should be left.
            boolean leaveChat = ((MenuEvent.DeleteCompleted) ev).getShouldLeave();
            Intent intent = new Intent();
            intent.putExtra("message", leaveChat);
            setResult(CLEAR_CONVERSATION, intent);
            if (leaveChat) finish();
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onStart() {
        super.onStart();
        // On the ViewModel path completions arrive through the bound events, so no broker
        // registration is made. Otherwise the same four message types are registered here and
        // unregistered in onStop, so nothing is delivered while the activity is stopped.
        if (vmPathEnabled) return;
        MessageBroker.registerObserverForNativeMessage(this, "delete_complete", true);
        MessageBroker.registerObserverForNativeMessage(this, "mod_flags_complete", true);
        MessageBroker.registerObserverForNativeMessage(this, "export_progress", true);
        MessageBroker.registerObserverForNativeMessage(this, "save_failed", true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (vmPathEnabled) return;
        MessageBroker.registerObserverForNativeMessage(this, "delete_complete", false);
        MessageBroker.registerObserverForNativeMessage(this, "mod_flags_complete", false);
        MessageBroker.registerObserverForNativeMessage(this, "export_progress", false);
        MessageBroker.registerObserverForNativeMessage(this, "save_failed", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open save-error dialog is dismissed whenever the activity pauses.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the broker path the interrupt and notification rows are re-read from the controller
        // on every resume.
        if (vmPathEnabled) return;
        setInterruptState();
        setNotificationState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_ISSAVING, isSaving);
    }

    /**
     * After confirmation, playback is stopped first. Only exitConversation's callback sets the
     * CLEAR_CONVERSATION result with true, tracks the leave, and finishes the activity.
     */
    private void leaveChat() {
        if (isFinishing())
            return;

        // Ask user for confirmation
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alerts_and_states_warning)
                .setTitle(R.string.leave_chat)
                .setMessage(R.string.leave_chat_desc)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                        // first stop audio play back
                        // then report the result and close
                        audioController.exitConversation(true,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent();
                                        intent.putExtra("message", true);
                                        setResult(CLEAR_CONVERSATION, intent);
                                        LanvodexSignalUtils.mpTrackPGCLeaveChat();
                                        ConversationDetailMenuActivity.this.finish();
                                    }
                                }
                        );
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * After confirmation the delete progress starts. On the broker path that dialog must exist for
     * the delete_complete branch of handleMessage to act. If the conversation still exists and
     * syncMapLiveMessages is empty, playback is stopped and the deletion is posted from the
     * callback; otherwise the deletion is posted at once.
     */
    private void clearConversation() {
        if (isFinishing())
            return;

        // Ask user for confirmation
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alerts_and_states_warning)
                .setTitle(R.string.clear_chat)
                .setMessage(R.string.clear_chat_desc)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // show progress dialog now
                        // this needs to be followed up by 'delete_complete' notification
                        if (vmPathEnabled) {
                            viewModel.beginDelete();
                        } else if (!isFinishing()) {
                            showDeleteConversationDialog();
                        }
                        // first stop audio play back
                        // then delete all the messages
                        if (controller.getInstance().getConversationWithThreadId(threadId) != null && Utils.syncMapLiveMessages.isEmpty()) {
                            audioController.exitConversation(true,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            controller.postDeleteMessages(threadId, false);
                                        }
                                    }
                            );
                        } else {
                            controller.postDeleteMessages(threadId, false);
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Builds a multi-choice list with one row per type that has messages, in the fixed order
     * audio, image, text, with every row preselected. Types with no messages are switched off on
     * voxEx up front. For example, counts of audio 4, image 0 and text 2 give two rows, "4 …" then
     * "2 …", and image saving is disabled.
     */
    private void saveConversationMessages() {
        if (isFinishing())
            return;

        try {
            final MessageHeader.CONTENT_TYPES[] arr = {MessageHeader.CONTENT_TYPES.AUDIO, MessageHeader.CONTENT_TYPES.IMAGE, MessageHeader.CONTENT_TYPES.TEXT};
            Map<String, Integer> saveableItemsMap = voxEx.getMessageCountForType(Arrays.asList(arr));
            // A type missing from the count map counts as zero.
            final int audioCount = saveableItemsMap.containsKey(MessageHeader.CONTENT_TYPES.AUDIO.toString()) ? saveableItemsMap.get(MessageHeader.CONTENT_TYPES.AUDIO.toString()) : 0;
            final int imageCount = saveableItemsMap.containsKey(MessageHeader.CONTENT_TYPES.IMAGE.toString()) ? saveableItemsMap.get(MessageHeader.CONTENT_TYPES.IMAGE.toString()) : 0;
            final int textCount = saveableItemsMap.containsKey(MessageHeader.CONTENT_TYPES.TEXT.toString()) ? saveableItemsMap.get(MessageHeader.CONTENT_TYPES.TEXT.toString()) : 0;

            // itemCount is the number of types with at least one message, from 0 to 3, and sizes
            // all three parallel arrays.
            int itemCount = (audioCount > 0 ? 1 : 0) + (imageCount > 0 ? 1 : 0) + (textCount > 0 ? 1 : 0);
            String[] items = new String[itemCount];
            boolean[] itemSelection = new boolean[itemCount];
            final MessageHeader.CONTENT_TYPES[] subItemTypes = new MessageHeader.CONTENT_TYPES[itemCount];

            final String audioLable = audioCount + " " + LanvodexApplication.getContext().getString(R.string.audio_messages);
            final String imageLabel = imageCount + " " + LanvodexApplication.getContext().getString(R.string.image_messages);
            final String textLabel = textCount + " " + LanvodexApplication.getContext().getString(R.string.text_messages);

            int currentIndex = 0;

            if (audioCount > 0) {
                items[currentIndex] = audioLable;
                subItemTypes[currentIndex] = MessageHeader.CONTENT_TYPES.AUDIO;
                itemSelection[currentIndex] = true;
                ++currentIndex;
            } else {
                voxEx.setSaveMessageType(MessageHeader.CONTENT_TYPES.AUDIO, false);
            }

            if (imageCount > 0) {
                items[currentIndex] = imageLabel;
                subItemTypes[currentIndex] = MessageHeader.CONTENT_TYPES.IMAGE;
                itemSelection[currentIndex] = true;
                ++currentIndex;
            } else {
                voxEx.setSaveMessageType(MessageHeader.CONTENT_TYPES.IMAGE, false);
            }

            if (textCount > 0) {
                items[currentIndex] = textLabel;
                subItemTypes[currentIndex] = MessageHeader.CONTENT_TYPES.TEXT;
                itemSelection[currentIndex] = true;
                ++currentIndex;
            } else {
                voxEx.setSaveMessageType(MessageHeader.CONTENT_TYPES.TEXT, false);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alerts_and_states_warning)
                    .setTitle(R.string.save);

            // With nothing to save, the dialog shows only a message and the cancel button.
            if (itemCount > 0) {
                builder.setMultiChoiceItems(items, itemSelection, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // nothing to do
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;
                        ListView list = alert.getListView();
                        // The checked positions are written back to voxEx through subItemTypes, so
                        // each row enables or disables its type.
                        SparseBooleanArray checked = list.getCheckedItemPositions();
                        boolean itemsSelected = false;
                        for (int i = 0; i < checked.size(); ++i) {
                            boolean itemSelected = checked.valueAt(i);
                            itemsSelected = itemsSelected || itemSelected;
                            voxEx.setSaveMessageType(subItemTypes[i], itemSelected);
                        }

                        // if no items are selected (eg: user cancelled selection), gracefully exit
                        if (!itemsSelected) {
                            return;
                        }

                        // voxEx is initialised before the progress dialog is shown and isSaving is
                        // set. Only then is it handed to the low-priority background executor,
                        // whose export_progress messages drive the dialog.
                        voxEx.init();
                        if (!isFinishing())
                            showExportConversationDialog();
                        isSaving = true;
                        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(voxEx);
                    }
                });
            } else {
                builder.setMessage(R.string.save_no_messages);
            }

            builder.setNegativeButton(R.string.cancel, null)
                    .create().show();

        } catch (Exception e) {

        }
    }

    private void changeNotificationState() {
        if (isFinishing())
            return;

        // The global silent and mentions preferences also feed the preselected row below.
        boolean globalState = prefs.readBoolean("notif_enabled", true);
        boolean globalSilState = prefs.readBoolean("silnotif_enabled", false);
        boolean globalMenState = prefs.readBoolean("mennotif_enabled", false);
        // When notifications are off globally, no chooser is shown. Instead the user is offered to
        // turn them on globally, after which the row is redrawn.
        if (!globalState) {
            // Notifications are turned off globally, ask the user if he wants to change it
            AlertDialog.Builder builderState = new AlertDialog.Builder(this);

            // set dialog parameters
            builderState.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.chat_notifications)
                    .setMessage(getText(R.string.alerts_state_global_off))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            changeGlobalNotificationState(true);
                            setNotificationState();
                        }
                    })
                    .setNegativeButton(R.string.no, null);

            // create alert dialog
            AlertDialog alertDialog = builderState.show();
            return;
        }

        // currentState is the chooser row: 0 normal, 1 silent, 2 mentions, 3 extreme, 4 off. Every
        // branch overwrites the initial 1. For example, no chat tags with silnotif_enabled true
        // gives row 1.
        int currentState = 1;
        if (this.isIgnored)
            currentState = 4;
        else if (this.isXtrNotif && featMngr.isExtremeNotificationsAvailable())
            currentState = 3;
        else if (this.isSilNotif || globalSilState)
            currentState = 1;
        else if (this.isMenNotif || globalMenState)
            currentState = 2;
        else
            currentState = 0;

        AlertDialog.Builder builderState = new AlertDialog.Builder(this);
        notificationsAdapter = new NotificationsDialogAdapter(this, conv.isHotLine(), false);
        notificationsAdapter.setSelected(currentState);
        builderState.setTitle(R.string.chat_notifications)
                .setSingleChoiceItems(notificationsAdapter, currentState, new DialogInterface.OnClickListener() {
                    // oldNotif is set once through setNotif to the preselected row; newNotif holds
                    // the row tapped.
                    private int oldNotif;
                    private int newNotif;

                    public DialogInterface.OnClickListener setNotif(final int notif) {
                        this.oldNotif = notif;
                        return this;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String confTitle = getText(R.string.chat_notifications).toString();
                        String confMsg = null;
                        newNotif = which;
                        // Tapping the current row only dismisses the chooser.
                        if (oldNotif != which) {
                            // Rows 0 to 2 ask for confirmation only when leaving off (row 4).
                            // Extreme and off always ask. Any other index falls into default and
                            // is treated as normal.
                            switch (which) {
                                case 0:
                                default:
                                    newNotif = 0;
                                    if (oldNotif == 4)
                                        confMsg = getText(R.string.alerts_state_off).toString();
                                    break;
                                case 1:
                                    newNotif = 1;
                                    if (oldNotif == 4)
                                        confMsg = getText(R.string.alerts_state_off).toString();
                                    break;
                                case 2:
                                    newNotif = 2;
                                    if (oldNotif == 4)
                                        confMsg = getText(R.string.alerts_state_off).toString();
                                    break;
                                case 3:
                                    confMsg = getText(R.string.alerts_state_xtroff).toString();
                                    break;
                                case 4:
                                    confTitle = getText(R.string.alerts_state_nonotif_title).toString();
                                    confMsg = getText(R.string.alerts_state_nonotif).toString();
                                    break;
                            }

                            // check if it needs confirmation
                            if (confMsg == null) {
                                if (vmPathEnabled) {
                                    viewModel.beginModify(false);
                                } else {
                                    if (!isFinishing())
                                        showModifyConversationDialog();
                                }
                                controller.toggleAlertsForChat(threadId, newNotif == 4, // ignore
                                        newNotif == 3, // extreme notification
                                        newNotif == 1, // silent
                                        newNotif == 2);
                                setNotificationState();
                                setNotificationMixPanel("on");
                            } else {
                                // still not available
                                if (!featMngr.isExtremeNotificationsAvailable() && newNotif == 3) {
                                    BillingUtils.navigateToPurchaseExNotif(ConversationDetailMenuActivity.this, "chat_settings");
                                } else {
                                    AlertDialog.Builder builderConfDev = new AlertDialog.Builder(ConversationDetailMenuActivity.this);
                                    builderConfDev.setIcon(R.drawable.alerts_and_states_warning_grey)
                                            .setTitle(confTitle)
                                            .setMessage(confMsg)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface confirmationDialog, int which) {
                                                    if (vmPathEnabled) {
                                                        viewModel.beginModify(false);
                                                    } else {
                                                        if (!isFinishing())
                                                            showModifyConversationDialog();
                                                    }
                                                    controller.toggleAlertsForChat(threadId, newNotif == 4, // ignore
                                                            newNotif == 3, // extreme notification
                                                            newNotif == 1, // silent
                                                            newNotif == 2);
                                                    setNotificationState();
                                                    // The setting name reported follows the chosen row:
                                                    // extreme, off, mentions, or on for rows 0 and 1.
                                                    if(newNotif == 3) {
                                                        setNotificationMixPanel("extreme");
                                                    } else if(newNotif == 4) {
                                                        setNotificationMixPanel("off");
                                                    } else if(newNotif == 2) {
                                                        setNotificationMixPanel("mentions");
                                                    } else {
                                                        setNotificationMixPanel("on");
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.no, null);
                                    AlertDialog alertDialogDev = builderConfDev.show();
                                }
                            }
                        }
                        // The chooser closes after any tap; the confirmation, if any, is a
                        // separate dialog.
                        dialog.dismiss();
                    }
                }.setNotif(currentState));
        AlertDialog alertDialog = builderState.show();
    }

    /**
     * Only one export dialog exists at a time. Cancelling it stops voxEx, clears isSaving and
     * drops the reference, so a later export builds a new one.
     */
    private void showExportConversationDialog() {
        if (exportConversationDialog != null)
            return;

        exportConversationDialog = new ProgressDialog(ConversationDetailMenuActivity.this);
        exportConversationDialog.setMessage(getResources().getString(R.string.save_msgs));
        exportConversationDialog.setIndeterminate(false);
        exportConversationDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        exportConversationDialog.setProgress(1);
        exportConversationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                voxEx.cancel();  // tell saver to stop
                isSaving = false;
                exportConversationDialog = null;
            }
        });
        exportConversationDialog.setCancelable(true);
        exportConversationDialog.show();
    }

    /**
     * Each call builds a new dialog and replaces the reference that handleMessage and
     * applyOperation dismiss.
     */
    private void showModifyConversationDialog() {
        modifyConversationDialog = new ProgressDialog(this);
        modifyConversationDialog.setMessage(getResources().getString(R.string.please_wait));
        modifyConversationDialog.setIndeterminate(true);
        modifyConversationDialog.setCancelable(true);
        modifyConversationDialog.show();
        if (clickView != null)
            clickView.setEnabled(true);
    }

    /**
     * Not cancellable, so only the delete completion or applyOperation closes it.
     */
    private void showDeleteConversationDialog() {
        deleteConversationDialog = new ProgressDialog(ConversationDetailMenuActivity.this);
        deleteConversationDialog.setMessage(getResources().getString(R.string.deleting));
        deleteConversationDialog.setIndeterminate(true);
        deleteConversationDialog.setCancelable(false);
        deleteConversationDialog.show();
    }

    /**
     * The count shown is the sum that handleMessage computes over image, audio and text failures.
     */
    private void showErrorDialog(int imageSaveFailureCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(android.R.drawable.alert_light_frame);
        builder.setMessage(getString(R.string.save_failed_reason_images, imageSaveFailureCount));

        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorDialog = builder.create();
        errorDialog.setCancelable(true);
        errorDialog.show();
    }

    /**
     * A JSONException only prints a stack trace, and the event is still passed to
     * trackMixPanelEvent.
     */
    private void setNotificationMixPanel(String setting) {
        JSONObject params = new JSONObject();
        try {
            params.put("setting", setting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/chat_menu/notification_change", params);
    }

    /**
     * Both the stored preference and LocalNotificationManager get the new global state.
     */
    private void changeGlobalNotificationState(boolean enable) {
        prefs.writeBoolean("notif_enabled", enable);

        LocalNotificationManager notificationManager = LocalNotificationManager.getInstance();
        notificationManager.setNotificationEnabled(enable);
    }

    private void addParticipantToChat() {
        Intent intent = new Intent(this, AddMemberList.class);
        intent.putExtra("thread_id", threadId);
        startActivityForResult(intent, ADD_NEW_MEMBERS);
    }

    /**
     * Posts the opposite of the conversation's current admin-control value. The switch itself
     * changes only when the completion redraws it through setControlState or renderSnapshot.
     */
    private void setAdminControl() {
        if (!isFinishing()) {
            if (vmPathEnabled) {
                viewModel.beginModify(false);
            } else {
                showModifyConversationDialog();
            }
            boolean controlState = conv.isAdminControl();
            controller.setAdminControl(threadId, !controlState);
            JSONObject params = new JSONObject();
            try {
                params.put("state", !controlState ? "on" : "off");
                params.put("from", "chat_settings");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/admin_control", params);
        }
    }

    // handle add new or remove member step
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MANAGE_MEMBERS:
                if (resultCode == 1) {
                    setResult(resultCode, data);
                    finish();
                }
                break;
            case ADD_NEW_MEMBERS:
                if (resultCode == 678) {
                    String chatId = data.getStringExtra("thread_id");
                    LanvodexApplication.getInstance().getContentResolver().notifyChange(
                            MessageContentProvider.CONTENT_THREAD_URI.buildUpon().appendPath(chatId).build(), null);
                    setResult(resultCode, data);
                    finish();
                }
        }
    }

    // refresh the notification state on the UI thread
    private void updateNotificationStateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNotificationState();
            }
        });
    }

    // private method to update UI for walkie talkie.
    private void updateInterruptStateUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInterruptState();
            }
        });
    }

    /**
     * Group conversations only. The toast appears when the stored value and the conversation's
     * current admin-control value differ and a message was delivered; the switch is then
     * re-synced.
     */
    private void updateAdminControlUI(final Object msgObj) {
        if (!conv.isSingleLine()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newControlState != conv.isAdminControl() && msgObj != null) {
                        Toast.makeText(ConversationDetailMenuActivity.this, (String) msgObj, Toast.LENGTH_LONG).show();
                    }
                    setControlState();
                }
            });
        }
    }

    @Override
    public void handleMessage(String msgType, Object msgObj) {
        if (msgType.equals("mod_flags_complete")) {
            // The walkie flag is cleared on every mod_flags_complete, even when no dialog exists.
            boolean walkieFailed = pendingWalkieChange;
            pendingWalkieChange = false;
            if (null != modifyConversationDialog) {
                modifyConversationDialog.dismiss();
                updateNotificationStateUI();
                updateInterruptStateUI();
                updateAdminControlUI(msgObj);
                if (walkieFailed && msgObj instanceof String) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, R.string.walkie_talkie_change_failed, Toast.LENGTH_LONG).show();
                    });
                }
            }
        } else if (msgType.equals("delete_complete")) {
            // Messages were cleared,
            if (null != deleteConversationDialog) {
                deleteConversationDialog.dismiss();
            } else {
                return;
            }

            // Defaults to true, so a delete_complete without a Bundle makes the activity leave the
            // conversation.
            boolean shouldLeave = true;
            if (msgObj instanceof Bundle)
                shouldLeave = ((Bundle) msgObj).getBoolean("should_leave_conv", false);
            Intent intent = new Intent();
            intent.putExtra("message", shouldLeave);
            setResult(CLEAR_CONVERSATION, intent);
            if (shouldLeave)
                finish();
        } else if (msgType.equals("export_progress")) {
            final VoxExportRunnable.ExportProgress prog = (VoxExportRunnable.ExportProgress) msgObj;
            if (null != exportConversationDialog) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (exportConversationDialog != null) {
                            // Progress 100 ends the export and frees the dialog. Below that, the
                            // message shows current+1 of total; for example current 0 and total 5
                            // shows 1 of 5.
                            if (prog.percentage == 100) {
                                exportConversationDialog.setProgress(100);
                                isSaving = false;
                                exportConversationDialog.dismiss();
                                exportConversationDialog = null;
                            } else {
                                exportConversationDialog.setProgress(prog.percentage);
                                exportConversationDialog.setMessage(getString(R.string.save_progress, prog.current + 1, prog.total));
                            }
                        }
                    }
                });
            } else if (isSaving) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSaving)
                            showExportConversationDialog();
                    }
                });
            }
        } else if (msgType.equals("save_failed")) {
            // The failure count adds the list sizes for image, audio and text; for example 2
            // images and 1 audio give 3. The error dialog appears only if the export dialog is
            // still showing.
            final HashMap<MessageHeader.CONTENT_TYPES, List<?>> map = (HashMap<MessageHeader.CONTENT_TYPES, List<?>>) msgObj;
            int count = 0;
            if (map.containsKey(MessageHeader.CONTENT_TYPES.IMAGE)) {
                count += map.get(MessageHeader.CONTENT_TYPES.IMAGE).size();
            }
            if (map.containsKey(MessageHeader.CONTENT_TYPES.AUDIO)) {
                count += map.get(MessageHeader.CONTENT_TYPES.AUDIO).size();
            }
            if (map.containsKey(MessageHeader.CONTENT_TYPES.TEXT)) {
                count += map.get(MessageHeader.CONTENT_TYPES.TEXT).size();
            }

            final int imageSaveFailureCount = count;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (exportConversationDialog != null && exportConversationDialog.isShowing()) {
                        exportConversationDialog.dismiss();
                        exportConversationDialog = null;
                        showErrorDialog(imageSaveFailureCount);
                    }
                }
            });
        }
    }

    /**
     * Sends a local UPDATE_FEATURE broadcast carrying thread_id and one boolean extra per feature
     * name, pairing features[i] with flags[i]. flags must be at least as long as features.
     */
    public static void broadcastFeatureIntent(String tid, String[] features, boolean[] flags) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(LanvodexApplication.getContext());
        Intent b = new Intent();
        b.setAction("com.norvibex.lanvodex.intent.action.UPDATE_FEATURE");
        b.putExtra("thread_id", tid);
        for (int i = 0; i < features.length; ++i) {
            b.putExtra(features[i], flags[i]);
        }
        lbm.sendBroadcast(b);
    }

    /**
     * Picks the group or one-to-one safety-number screen from the thread id. A null conversation,
     * or a thread that is neither kind, shows the generic error toast.
     */
    static void displaySecurityNumberWindow(Context context, Conversation conv) {
        if (Objects.isNull(conv)) {
            Toast.makeText(context, R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
        } else if (Utils.isPrivateGroupChat(conv.getThreadId())) {
            LanvodexSignalUtils.mpTrackPGCSafetyNumberChangeBannerClick();//mixpanel event
            displaySecurityNumberWindowGroupChat(context, conv);
        } else if (Utils.isPrivateHotLine(conv.getThreadId())) {
            LanvodexSignalUtils.mpTrackPCSafetyNumberChangeBannerClick();//mixpanel event
            displaySecurityNumberWindowHotline(context, conv);
        } else {
            Toast.makeText(context, R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any exception while starting the group safety-number screen shows verify_security_err.
     */
    private static void displaySecurityNumberWindowGroupChat(Context context, Conversation conv) {
        try {
            Intent intent = new Intent(context, LanvodexViewGroupSafetyNumber.class);
            intent.putExtra("thread_id", conv.getThreadId());
            context.startActivity(intent);
        } catch (Exception exception) {
            Toast.makeText(context, R.string.verify_security_err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first receiving participant is the peer whose safety number is shown. An empty list
     * throws, and that exception, like any other here, shows verify_security_err.
     */
    private static void displaySecurityNumberWindowHotline(Context context, Conversation conv) {
        try {
            Intent intent = new Intent(context, SafetyNumberFlipper.class);
            intent.putExtra("user_id", (String) conv.getReceivingParticipantList().get(0));
            intent.putExtra("thread_id", conv.getThreadId());
            context.startActivity(intent);
        } catch (Exception exception) {
            Toast.makeText(context, R.string.verify_security_err, Toast.LENGTH_SHORT).show();
        }
    }
}
