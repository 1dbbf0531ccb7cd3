package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import androidx.annotation.UiThread;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Intents.UrlUtils;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.ProfilesController;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Screen for one conversation's messages. It acts as the callback target for the message,
 * audio-activation, loader, action bar, add-member and image/camera reply-to interfaces listed
 * here.
 */
public class ConversationDetail extends LanvodexListActivity
        implements ActivateDevice,
        NativeMessageObserver,
        ConversationDetailCellUIController.ConversationDetailCellUIBridge,
        MessageOperationsUIHelper.MessageOperationUIListener,
        LoaderManager.LoaderCallbacks<Conversation>,
        ConversationActionBarInterface,
        ConversationController.AddMemberCallback,
        ImagePicker.ImagePickerReplyToBundleRetrieverInterface,
        CameraManager.CameraManagerReplyToBundleRetrieverInterface {
    private static RVLog logger = new RVLog("ConversationDetail");

    private StickyListHeadersListView listView;
    private ConversationDetailListCursorAdapter adapter;
    private ConversationActionBar conversationActionBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AnimationDrawable incomingLiveAnimation;

    private View connectivityView;
    private TextView connectivityText;
    private ConversationDetailViewModel viewModel;
    private String threadId;

    private boolean vmPathEnabled;
    /**
     * Volatile because background runnables and posted UI tasks read the current conversation.
     */
    private volatile Conversation conv = null;
    private volatile boolean firstViewOfConversation = false;
    private boolean invokedFromNux = false;
    private boolean conversationExited;

    /**
     * Volatile because it is cancelled and cleared from both exitConversation and
     * showConnectivityView.
     */
    private volatile AsyncTask<Integer, Void, Cursor> refresherTask;
    private SafetyNumberNotifTask mSafetyNumberNotifTask = null;

    /**
     * Shares a join link for this thread as a text message, then logs the invite with chat size
     * and whether the current user created the chat. Any exception, including a null conversation,
     * is only logged, and it also skips the tracking step.
     */
    private void shareChatLink() {
        final MessageOperationsUIHelper muh = new MessageOperationsUIHelper(null, this);
        final Bundle bundle = new Bundle();
        String url = UrlUtils.buildChatUrl(this, threadId);

        MessageHeader header = new MessageHeader();
        header.setType(MessageHeader.CONTENT_TYPES.TEXT);
        header.setBody(getString(R.string.join_shared_chat_link_desc));
        bundle.putString("title", getString(R.string.join_shared_chat_link_title));
        bundle.putInt("choice", 9606);
        try {
            JSONObject urlPayload = new JSONObject();
            urlPayload.putOpt("url", url);
            urlPayload.putOpt("get_url", false);
            bundle.putString("payload", urlPayload.toString());
            muh.intereractWithMessage(header, bundle);

            JSONObject params = new JSONObject();
            params.putOpt("chat_size", this.conv.getParticipantsCount());
            params.putOpt("isChatCreator", SessionManager.getInstance().getUserId().equals(this.conv.getCreator()));
            LanvodexApplication.getInstance().trackMixPanelEvent("/invite/group/start", params);
        } catch (Exception e) {
            logger.error("CF >> Failed with Exception while sending a share link " + UtilsTrace.toStackTrace(e));
        }
    }


    /**
     * Starting assumes incomingLiveAnimation is already set. Stopping tolerates null and always
     * restores the normal icon.
     */
    private void updateIncomingMessageStatus(boolean start) {
        if (start) {
            getSupportActionBar().setIcon(incomingLiveAnimation);
            incomingLiveAnimation.start();
        } else {
            if (incomingLiveAnimation != null) {
                incomingLiveAnimation.stop();
            }
            updateActionBarIcon();
        }
    }

    /**
     * Cells are tagged with their message id. The lookup is null when that cell is not currently
     * rendered.
     */
    private View getCellParentLayout(String messageId, String chatId) {
        return listView.findViewWithTag(messageId);
    }

    /**
     * The visible range is inclusive: first=10 with 5 children covers positions 10..14. With no
     * children the range is empty.
     */
    private boolean isVisibleInListView(int position) {
        int first = listView.getFirstVisiblePosition();
        int upLogLevel = listView.getChildCount();
        return position >= first && position <= first + (upLogLevel - 1);
    }

    /**
     * A visible target only smooth-scrolls when the list is longer than the window and the view is
     * already within the last two rows. For example, count=50, first=40, last=48 gives 49 > 8 and
     * 48 >= 48, so it scrolls. An off-screen target jumps without animation.
     */
    private void jumpToNext(int position) {
        if (isVisibleInListView(position)) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            int count = listView.getCount();
            if ((count - 1) > (last - first)) {
                if (last >= count - 2) {
                    listView.smoothScrollToPosition(position);
                }
            }
        } else {
            listView.setSelection(position);
        }
    }

    /**
     * Marks only text, image and file-share messages as read, off the UI thread. Other content
     * types keep their unread state.
     */
    private void consumeContent() {
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
            @Override
            public void run() {
                MessageHeader.CONTENT_TYPES[] types = {MessageHeader.CONTENT_TYPES.TEXT, MessageHeader.CONTENT_TYPES.IMAGE, MessageHeader.CONTENT_TYPES.FILE_SHARE};
                ConversationController.getInstance().markMessagesAsReadByContentType(threadId, types, false);
            }
        });
    }

    /**
     * conv is assigned before the controllers are registered, so it is already set when they
     * start. On a first view, in-app notifications stay off until exitConversation turns them back
     * on.
     */
    private void enterConversation(final Conversation conversation) {
        conv = conversation;

        registerControllers();
        conversation.enterConversation();
        logPredictiveBackState("ENTER:" + threadId);

        if (firstViewOfConversation) {
            ActivityUtils.toggleInAppNotifications(false);
            invokedFromNux = true;
        }
    }

    /**
     * This can be called more than once. It becomes a no-op only after conv.exitConversation
     * reports success, so a failed exit is retried on the next call. The unsent draft is saved
     * before teardown. Errors are reported, never thrown.
     */
    private void exitConversation() {
        if(conversationExited) {
            return;
        }
        logPredictiveBackState("EXIT_TEARDOWN:" + threadId);
        try {
            cancelReplyToUI();
            unbindUI();
            if (conv != null && conversationActionBar != null) {
                conv.setUnsentTextMessageContent(conversationActionBar.getTextMsgBox().getText().toString());
                conversationActionBar.clearMentions();
                hideKeyboard(conversationActionBar.getTextMsgBox());
            }
            if (refresherTask != null) {
                if(refresherTask.cancel(true)) {
                    if(Debug.ConversationDetail.logLevel <= 2) {
                        logger.info("Refresher task was successfully cancelled!");
                    }
                }
                refresherTask = null;
            }
            cancelVmLoadMore();
            if (mSafetyNumberNotifTask != null) {
                mSafetyNumberNotifTask.cancel(true);
                mSafetyNumberNotifTask = null;
            }
            if (conv != null) {
                if (conv.exitConversation(this::finish)) {
                    conversationExited = true;
                    logPredictiveBackState("EXIT_CLEARED:activeThreadId=" + ConversationController.getInstance().getActiveThreadId());
                }
            }
            if (firstViewOfConversation) {
                ActivityUtils.toggleInAppNotifications(true);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            ErrorReporter.report(e);
        }
    }

    private void unbindUI() {
        if (adapter != null) {
            adapter.unbind();
        }
    }

    /**
     * With finish=true the UI is unbound, the chat is exited and the audio player service is told
     * to abort. Otherwise the first page (argument 1) is reloaded and the list returns to the top.
     */
    private void refreshDeletedConversation(final boolean finish) {
        if (finish) {
            unbindUI();
            ConversationController.getInstance().exitChat(threadId);
            exitConversation();
            AudioPlayerServiceKt.Companion_2.startService(this, AudioUtils.buildAbortServiceIntent(this));
        } else {
            if (adapter != null) {
                if (vmPathEnabled) {
                    viewModel.reload(1);
                    listView.setSelection(0);
                } else {
                    // The cursor swap must run on the UI thread because the adapter drives the
                    // list view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.changeCursor(conv.requeryConversationMessages(1, true).cloneCursor());
                                listView.setSelection(0);
                            } catch (Exception e) {
                                Utils.handleException(logger, e);
                            }
                        }
                    });
                }
            }
        }
    }

    private void checkForConnectivity() {
        final String connectDisplayText = SessionManager.getInstance().getConnectivityText();
        showConnectivityView(connectDisplayText, true);
    }

    /**
     * The banner text is the connectivity text plus ", " and the unsent-message plural when the
     * count is above zero. Any non-empty text also cancels pending history loads, even when show
     * is false. Empty or null text just hides the banner.
     */
    private void showConnectivityView(String connectText, boolean show) {
        if (connectText != null && connectText.length() > 0) {
            String unsentMessagesText = "";
            int totalUnSentMessages = BasicMessagingDefaultImpl.getInstance().getTotalUnSentMessages();
            if (totalUnSentMessages > 0) {
                unsentMessagesText = ", " + getResources().getQuantityString(R.plurals.messages_unsent, totalUnSentMessages, totalUnSentMessages);
            }
            connectivityText.setText(connectText + unsentMessagesText);
            connectivityView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                setSupportProgressBarIndeterminateVisibility(false);
            }
            if (refresherTask != null) {
                refresherTask.cancel(true);
            }
            cancelVmLoadMore();
        } else {
            connectivityView.setVisibility(View.GONE);
        }
    }

    /**
     * Cleanup runs only when the view model reports that it actually cancelled a load-more. Then
     * the conversation's requery fetch is aborted and the pull-to-refresh spinner is stopped.
     */
    private void cancelVmLoadMore() {
        if (vmPathEnabled && viewModel != null && viewModel.cancelLoadMore()) {
            if (conv != null) {
                conv.cancelAnyRequeryFetch();
            }
            if(swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * This does nothing while the banner is hidden. Empty text falls back to the session
     * connectivity text, with the unsent count appended.
     */
    private void refreshBanner(String text) {
        if (connectivityView.getVisibility() != View.GONE) {
            if (TextUtils.isEmpty(text)) {
                text = SessionManager.getInstance().getConnectivityText();
                int totalUnSentMessages = BasicMessagingDefaultImpl.getInstance().getTotalUnSentMessages();
                if (totalUnSentMessages > 0) {
                    String unsentMessagesText = ", " + getResources().getQuantityString(R.plurals.messages_unsent, totalUnSentMessages, totalUnSentMessages);
                    text += unsentMessagesText;
                }
            }
            connectivityText.setText(text + "");
        }
    }

    private void animateAndSetUpClickListeners() {
        final View overLayLayout = findViewById(R.id.initial_helperScreen);
        overLayLayout.setVisibility(View.VISIBLE);

        overLayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overLayLayout.setVisibility(View.GONE);
                conversationActionBar.showSendButton(false);
            }
        });

        View settingsRef = findViewById(R.id.cdl_intialSetup_ref);
        View inAppMessagingRef = findViewById(R.id.cdl_intialSetup_ref_botoom);
        Animation slideinFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        inAppMessagingRef.startAnimation(slideinFromBottom);
        inAppMessagingRef.setVisibility(View.VISIBLE);
        Animation slideFromTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
        settingsRef.startAnimation(slideFromTop);
        settingsRef.setVisibility(View.VISIBLE);

        TextView proBadgeIcon = (TextView) findViewById(R.id.txt_admin_control);
        // A resource id of 0 clears the right-hand drawable for non-Pro users.
        int proBadgeDrawable = 0;
        if (LanvodexApplication.getInstance().getFeatureManager().isLanvodexProUser()) {
            proBadgeDrawable = R.drawable.pro_badge_icon_orange;
        }
        proBadgeIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0, proBadgeDrawable, 0);
        setUpListenersForBanners();
    }

    private void setUpListenersForBanners() {
        final Switch turnAdminControl = (Switch) findViewById(R.id.st_inAppMessageToggle);
        turnAdminControl.setChecked(conv.isAdminControl());
        final FeatureManager featManager = LanvodexApplication.getInstance().getFeatureManager();
        final Activity activity = this;

        // The new state flips the conversation's stored flag instead of using isChecked. Without
        // the feature, the switch is forced off and the purchase flow opens.
        turnAdminControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (featManager.isAdminControlChatAvailable()) {
                    boolean newAdminControlState = !(conv.isAdminControl());
                    ConversationController.getInstance().setAdminControl(threadId, newAdminControlState);
                    turnAdminControl.setChecked(newAdminControlState);
                } else {
                    turnAdminControl.setChecked(false);
                    BillingUtils.navigateToPurchaseAdminControl(activity, "chatScreen");
                }
            }
        });

        final EditText renameConv = (EditText) findViewById(R.id.rename_conversation_input);
        final String oldConvName = getSubject();
        renameConv.setText(oldConvName);

        findViewById(R.id.st_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String chatName = renameConv.getText().toString();
                // A rename is sent only for a non-empty name that differs from the current
                // subject, and it runs off the UI thread. The keyboard and banners are dismissed
                // in every case.
                if (!TextUtils.isEmpty(chatName) && !oldConvName.equals(chatName)) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ConversationController.getInstance().renameConversationSubject(threadId, chatName);
                        }
                    };
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(r);
                }
                hideKeyboard(renameConv);
                removeBanners();
            }
        });
        Utils.showKeyboard(conversationActionBar.getTextMsgBox());
    }

    private void removeBanners() {
        findViewById(R.id.initial_helperScreen).setVisibility(View.GONE);
        conversationActionBar.showSendButton(false);
    }

    private void addProfileAsContact(String userId) {
        ProfilesController.getInstance().getProfileForUserId(userId, true);
        ContactsController.getInstance().modifyContact(userId, 3, "", "");
    }

    /**
     * A null cursor from the controller leaves the adapter's current cursor in place.
     */
    @UiThread
    private void reloadListAdapter() {
        final ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
        if (cursor != null) {
            adapter.changeCursor(cursor.cloneCursor());
        }
    }

}
