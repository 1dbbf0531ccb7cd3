/*
 * Drives the detail screen for one message: it reads the thread id, message id and direction from
 * the launching intent, renders that single message through the conversation cursor adapter into a
 * fixed container, and wires a bottom toolbar to save, revox, star or unstar, and recall it. Each
 * action is sent to MessageOperationsUIHelper as a bundle carrying a "choice" code, and the
 * helper's onInteractionCompleted callback routes the result by the same code to a handler, then
 * refreshes the options menu and toolbar. A receipts list below the message shows who read it
 * (outgoing messages only) and which threads it was revoxed to, and is rebuilt when a
 * "read_or_delivered" broker message arrives. The host activity must forward its lifecycle, menu,
 * fragment-attach and activity-result calls here, with onCreate first, while drawing the map is
 * handed back to it through LanvodexDetailMainViewInterface.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.norvibex.lanvodex.billing.PrePurchase;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Profile.PublicProfile;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.VoxExportRunnable;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the map-ready callback, the bridge for the rendered message cell, the
 * listener for message operation results and the observer of broker messages, so every
 * asynchronous event for the screen arrives here.
 */
public class LanvodexDetailViewHelper
        implements OnMapReadyCallback,
        ConversationDetailCellUIController.ConversationDetailCellUIBridge,
        MessageOperationsUIHelper.MessageOperationUIListener,
        NativeMessageObserver {
    private static final RVLog logger = new RVLog("LanvodexDetailView");
    /**
     * Limit in density-independent pixels: resizeVoxMessageView divides the measured pixel height
     * by display density before comparing, so on a density-2 screen a 600 px cell (300) exceeds it
     * while a 480 px cell (240) does not.
     */
    private static final int MESSAGE_VIEW_MAX_HEIGHT = 250;
    private GoogleMap googleMap;
    private AppCompatActivity mActivity;
    private ConversationDetailAudioController mAudioController;
    private Conversation mConv;
    ConversationDetailListCursorAdapter mCursorAdapter;
    private ConversationDetailCellUIController.AudioCellUIReceiver mAcReceiver;
    private ConversationDetailCursor mChatCursor;
    private MessageOperationsUIHelper messageUIHelper;
    private LanvodexDetailMainViewInterface mInterface;
    /**
     * Id of the displayed message, set once in onCreate; every action re-reads the header by this
     * id so it works on the latest state rather than a copy taken at startup.
     */
    private String messageId;
    /**
     * Read from the intent and false when the extra is absent; it decides whether getReceipts adds
     * a read-by section and whether refreshVoxMessageStar touches the unread dot.
     */
    private boolean isOutgoing;
    private FrameLayout messageContainer;
    /**
     * The only rendered cell; getCellViewFromMessageId hands it to the cell UI controller, and
     * star and unread-dot updates are applied to it directly.
     */
    private View currentSnapShotView;
    /**
     * Shared-link cache taken from the conversation in onCreate and handed back in onDestroy;
     * shareMessage reuses a cached URL for a message instead of asking for a new one.
     */
    private JSONObject mStoredUrls;
    /**
     * Export task of the most recent save, kept in a field so the progress dialog's cancel
     * listener can cancel it.
     */
    private VoxExportRunnable voxEx;
    /**
     * Shown while a save runs and dismissed by handleMessage once export progress reaches 100;
     * null when no save dialog is up.
     */
    private ProgressDialog exportConversationDialog;
    private VoxReceiptsAdapter voxReceiptsAdapter;
    private RecyclerView voxReceiptsList;
    /**
     * Shown when a revox destination comes back from RevoxSelection and dismissed by
     * handleRevoxResultFromServer on both its success and failure branches.
     */
    private ProgressDialog revoxDialog;

    /**
     * Stores references only; no views are touched until onCreate, which must run before any other
     * method because they all rely on the fields it sets.
     */
    public LanvodexDetailViewHelper(AppCompatActivity activity,
                                 LanvodexDetailMainViewInterface vdmInterface) {
        mActivity = activity;
        mInterface = vdmInterface;
    }

    /**
     * Order matters here: the conversation, cursor, audio controller and operations helper must
     * exist before the map, toolbar and message view are built, and displayVoxMessageView creates
     * the audio receiver that onStart later registers.
     */
    public void onCreate(int layout) throws IOException {
        mActivity.setContentView(layout);

        Intent intent = mActivity.getIntent();
        String threadId = intent.getStringExtra("thread_id");
        messageId = intent.getStringExtra("message_id");
        isOutgoing = intent.getBooleanExtra("is_outgoing", false);
        mConv = ConversationController.getInstance().getConversationWithThreadId(threadId);

        // Entered only when the conversation is not already active, so reopening the detail screen
        // does not enter it a second time.
        if (!mConv.isConversing())
            mConv.enterConversation();

        mStoredUrls = mConv.getSharedMessageUrls();
        mChatCursor = MessageController.getInstance().getConversationDetailCursor();
        mAudioController = mConv.getAudioController();
        messageUIHelper = new MessageOperationsUIHelper(this, mActivity);
        // The header can be null when the helper knows no such message; initializeMap passes it on
        // as is.
        MessageHeader messageHeader = messageUIHelper.getMessageHeaderForId(messageId);
        initializeMap(messageHeader);
        setUpBottomToolBar();
        setButtonsVisibility();
        displayVoxMessageView();
        initVoxReceiptView();
    }

    /**
     * Runs last in onCreate because getReceipts reads mChatCursor, messageUIHelper and isOutgoing;
     * updateProfiles then resolves display names asynchronously and refreshes each person row in
     * place.
     */
    private void initVoxReceiptView() {
        voxReceiptsList = (RecyclerView) mActivity.findViewById(R.id.recycler);
        voxReceiptsList.setLayoutManager(new LinearLayoutManager(mActivity));
        voxReceiptsAdapter = new VoxReceiptsAdapter(getReceipts(messageId));
        voxReceiptsList.setAdapter(voxReceiptsAdapter);
        voxReceiptsAdapter.updateProfiles(mActivity);
    }

    /**
     * The action button always opens the message location in an external app; the map stub and the
     * button are made visible only when Google Play services report SUCCESS, otherwise both keep
     * the visibility the layout gives them.
     */
    private void initializeMap(MessageHeader messageHeader) {
        View actionButton = mActivity.findViewById(R.id.action_button);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMessageInMaps();
            }
        });

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS) {
            mActivity.findViewById(R.id.vox_map_view_stub).setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            // mInterface is cleared by onSaveInstanceState and onDestroy, so initMainView is
            // skipped after either has run.
            if (mInterface != null)
                mInterface.initMainView(messageHeader);
        }
    }

    /**
     * Each click handler re-fetches the header by messageId at click time instead of capturing one
     * now, so it acts on current state; enabling, disabling and labels are left to
     * setButtonsVisibility.
     */
    private void setUpBottomToolBar() {

        Button button = (Button) mActivity.findViewById(R.id.vdm_save_icon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageHeader currentMsgHeader = messageUIHelper.getMessageHeaderForId(messageId);
                saveMessage(currentMsgHeader);
            }
        });

        button = (Button) mActivity.findViewById(R.id.vdm_revoxbar_icon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Revox needs both the feature and a network connection; without the feature the
                // purchase flow opens instead, and the selection screen reports back under request
                // code 100 in onActivityResult.
                if (LanvodexApplication.getInstance().getFeatureManager().isRevoxAvailable()) {
                    if (ConnectivityListener.getInstance().hasNetwork()) {
                        Intent intent = new Intent(mActivity, RevoxSelection.class);
                        mActivity.startActivityForResult(intent, 100);
                    } else {
                        ActivityUtils.displayNoNetworkToast(v.getContext());
                    }

                } else {
                    // values()[0] opens the purchase screen at the first declared slide, which
                    // becomes start_page 0 in gotoPurchaseScreen.
                    gotoPurchaseScreen(PrePurchase.PURCHASE_SLIDES.values()[0], "revox");
                }
            }
        });

        button = (Button) mActivity.findViewById(R.id.vdm_star_icon);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityListener.getInstance().hasNetwork()) {
                    MessageHeader currentMsgHeader = messageUIHelper.getMessageHeaderForId(messageId);
                    String revoxMessageId = messageUIHelper.getRevoxMessageIDFromMessageHeader(currentMsgHeader);
                    // A message already in the favorites thread, or one whose revox id is mapped
                    // to the favorites thread in the cursor, counts as starred and is unstarred;
                    // otherwise it is starred, and a hidden message does nothing either way.
                    boolean isFavourites = Utils.isFavoritesChat(currentMsgHeader.getThreadId());
                    boolean isStarred = mChatCursor.isRecepientFound(revoxMessageId, Utils.getFavoritesThreadId());
                    if (!(currentMsgHeader.getMeta().isHidden())) {
                        if (isStarred || isFavourites) {
                            unStarTheMessage(currentMsgHeader);
                        } else {
                            starTheMessage(currentMsgHeader);
                        }
                    }
                } else {
                    ActivityUtils.displayNoNetworkToast(v.getContext());
                }
            }
        });

        button = (Button) mActivity.findViewById(R.id.vdm_delete_icon);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mActivity.getTheme();
        // The themed recall icon becomes the top drawable; pro users also get a badge as the right
        // drawable, while other users get 0, which means no drawable.
        theme.resolveAttribute(R.attr.chatDetailMessageDetailRecall, typedValue, true);
        button.setCompoundDrawablesWithIntrinsicBounds(0, typedValue.resourceId,
                LanvodexApplication.getInstance().getFeatureManager().isLanvodexProUser() ? R.drawable.pro_badge_icon_orange : 0, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageHeader currentMsgHeader = messageUIHelper.getMessageHeaderForId(messageId);
                deleteMessage(currentMsgHeader);
            }
        });

    }

    /**
     * Paired with onStop: continuous playback is off while this screen is visible and restored on
     * stop, and the audio receiver plus three broker subscriptions (export progress for any
     * thread, hidden and read/delivered for this thread) are added here and removed there.
     */
    public void onStart() {
        mAudioController.setPlayAudioContinuous(false);

        LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).
                registerReceiver(mAcReceiver,
                        new IntentFilter("com.norvibex.lanvodex.intent.action.UPDATE_UI"));

        // The final boolean selects registration; onStop repeats each call with the same arguments
        // and false to unregister it.
        MessageBroker.registerObserverForNativeMessage(this, "export_progress", true);
        MessageBroker.registerObserverForNativeMessage(this, "hidden", mConv.getThreadId(), true);
        MessageBroker.registerObserverForNativeMessage(this, "read_or_delivered", mConv.getThreadId(), true);
    }

    public void onStop() {
        mAudioController.setPlayAudioContinuous(true);
        LocalBroadcastManager.getInstance(LanvodexApplication.getContext()).
                unregisterReceiver(mAcReceiver);

        MessageBroker.registerObserverForNativeMessage(this, "export_progress", false);
        MessageBroker.registerObserverForNativeMessage(this, "hidden", mConv.getThreadId(), false);
        MessageBroker.registerObserverForNativeMessage(this, "read_or_delivered", mConv.getThreadId(), false);
    }


    public void onResume() {

    }

    /**
     * After this, initializeMap and onMapReady no longer call initMainView, since both check for a
     * null interface.
     */
    public void onSaveInstanceState(Bundle bundle) {
        mInterface = null;
    }

    /**
     * Returns the URL cache read in onCreate to the conversation and clears the interface so no
     * further initMainView calls happen.
     */
    public void onDestroy() {
        mConv.setSharedMessageUrls(mStoredUrls);
        mInterface = null;
    }


    /**
     * Share is visible only for a non-hidden message when sharing is available, and a missing
     * header counts as not hidden; onInteractionCompleted invalidates the menu so this runs again
     * after each action.
     */
    public void onCreateOptionsMenu(Menu menu) {
        MessageHeader msgHeader = messageUIHelper.getMessageHeaderForId(messageId);
        boolean isMessageHidden = false;
        if (msgHeader != null) {
            isMessageHidden = msgHeader.getMeta().isHidden();
        }
        MenuItem item = menu.findItem(R.id.vdm_share);
        item.setVisible(!isMessageHidden && LanvodexApplication.getInstance().getFeatureManager().isMsgShareAvailable());
    }


    public void onBackPressed() {
        // Sets only the fade transition; finishing the activity is left to the host's own back
        // handling.
        mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Map fragments get this helper as their async callback, so onMapReady fires once the map is
     * usable.
     */
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof SupportMapFragment) {
            SupportMapFragment mapFragment = (SupportMapFragment) fragment;
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Request 13 comes from showProfileDetails and 100 from the revox button; codes 0 and 13 close
     * this screen only on result 1, and 14 passes any non-null data up to this activity's caller.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == 1) {
                    mActivity.finish();
                }
                break;

            case 14:
                if (data != null) {
                    // The caller sees this screen's request code 14 as sub_request_code, so it can
                    // tell which child screen produced the result.
                    data.putExtra("sub_request_code", requestCode);
                    mActivity.setResult(resultCode, data);
                    mActivity.finish();
                }
                break;

            case 13:
                if (resultCode == 1) {
                    mActivity.setResult(resultCode, data);
                    mActivity.finish();
                }
                break;

            case 100:
                // The chosen destination thread id travels in "url" with choice 9605;
                // handleRevoxResultFromServer falls back to the message's own thread when the
                // result's "url" is empty.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The dialog is created only while the activity is alive, so revoxDialog can
                    // stay null and the result handler must check it.
                    if (!mActivity.isFinishing())
                        revoxDialog = messageUIHelper.showDialog(R.string.revoxing, null);
                    try {
                        String threadId = data.getStringExtra("thread_id");
                        Bundle args = new Bundle();
                        MessageHeader currentMsgHeader = messageUIHelper.getMessageHeaderForId(messageId);
                        args.putInt("choice", 9605);
                        args.putString("url", threadId);
                        messageUIHelper.intereractWithMessage(currentMsgHeader, args);
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }

    /**
     * Home finishes first and then logs the navigation; every item, including unknown ids, returns
     * true and so counts as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        MessageHeader currentMsgHeader = messageUIHelper.getMessageHeaderForId(messageId);
        switch(item.getItemId()) {
            case android.R.id.home:
                mActivity.finish();
                JSONObject properties = new JSONObject();
                try {
                    properties.put("From", "walky_button");
                } catch (JSONException e) {
                }
                LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", properties);
                break;
            case  R.id.vdm_share:
                shareMessage(currentMsgHeader);
                break;
        }
        return true;
    }

    public boolean isMapsAvailable() {
        return true;
    }


    /**
     * Renders just one cell: the adapter is asked for the view at the cursor position of messageId
     * with no convertView, and the cell controller is bridged back to this helper so its updates
     * resolve to that cell; mAcReceiver is created here, so this must run before onStart registers
     * it.
     */
    private void displayVoxMessageView() {
        mCursorAdapter = new ConversationDetailListCursorAdapter(mActivity, mChatCursor, false);
        ConversationDetailCellUIController conversationDetailCellUIController = new ConversationDetailCellUIController(mActivity,
                mConv.getThreadId(), Utils.getMainHandler());
        conversationDetailCellUIController.setCellUIBridge(this);
        mAcReceiver = conversationDetailCellUIController.new AudioCellUIReceiver();
        mCursorAdapter.setUIController(conversationDetailCellUIController);
        mCursorAdapter.setAudioController(mConv.getAudioController());
        messageContainer = (FrameLayout) mActivity.findViewById(R.id.message_container);
        currentSnapShotView = mCursorAdapter.getView(mChatCursor.getCursorPositionForMessageId(messageId), null, messageContainer, true);
        messageContainer.addView(currentSnapShotView);
        resizeVoxMessageView();
    }

    /**
     * Measures after the first layout pass: at density 3 a 900 px cell is 300 dp, over the 250 dp
     * limit, so its height is capped to bubble_max_height; the listener then removes itself so the
     * check runs once, using the older method name before Jelly Bean.
     */
    private void resizeVoxMessageView() {
        currentSnapShotView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightToCheckAgainst = (int) (currentSnapShotView.getHeight() / mActivity.getResources().getDisplayMetrics().density);
                if (heightToCheckAgainst > MESSAGE_VIEW_MAX_HEIGHT) {
                    currentSnapShotView.getLayoutParams().height = (int) mActivity.getResources().getDimension(R.dimen.bubble_max_height);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    currentSnapShotView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    currentSnapShotView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * The star icon follows isFavorite; the unread dot changes only for incoming messages and is
     * shown when the second argument is true, which callers pass as not-yet-consumed or as false.
     */
    private void refreshVoxMessageStar(boolean isFavorite, boolean isRead) {
        if (isFavorite)
            currentSnapShotView.findViewById(R.id.cdl_fav).setVisibility(View.VISIBLE);
        else
            currentSnapShotView.findViewById(R.id.cdl_fav).setVisibility(View.GONE);

        if (!isOutgoing) {
            if (isRead)
                currentSnapShotView.findViewById(R.id.cdl_unread_dot).setVisibility(View.VISIBLE);
            else
                currentSnapShotView.findViewById(R.id.cdl_unread_dot).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the snapshot cell only when the id matches the displayed message; any other id
     * yields null.
     */
    @Override
    public View getCellViewFromMessageId(String messageId, String dbgMessage) {
        View cell = null;
        if (this.messageId.equals(messageId)) {
            cell = currentSnapShotView;
        }

        return cell;
    }

    /**
     * A missing header leaves every flag false, so save and revox are enabled, star offers add,
     * and delete is disabled; enabled buttons take the themed headerColor and disabled ones turn
     * light grey, except save, whose color is never changed.
     */
    private void setButtonsVisibility() {
        MessageHeader msgHeader = messageUIHelper.getMessageHeaderForId(messageId);
        Button button;
        int availableTextColor = 0;
        boolean isMessageHidden = false, isRecallVisible = false, isFavourites = false, isStarred = false, isVideoMessage = false;
        if (msgHeader != null) {
            isMessageHidden = msgHeader.getMeta().isHidden();
            isRecallVisible = messageUIHelper.shouldRecallBeVisible(msgHeader);
            isFavourites = Utils.isFavoritesChat(msgHeader.getThreadId());
            String revoxMessageId = messageUIHelper.getRevoxMessageIDFromMessageHeader(msgHeader);
            isStarred = mChatCursor.isRecepientFound(revoxMessageId, Utils.getFavoritesThreadId());
            isVideoMessage = MessageHeader.CONTENT_TYPES.VIDEO.equals(msgHeader.getType());
        }

        button = (Button) mActivity.findViewById(R.id.vdm_save_icon);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mActivity.getTheme();
        theme.resolveAttribute(R.attr.headerColor, typedValue, true);
        // The attribute's resourceId is later passed to getColor, so headerColor must resolve to a
        // color resource rather than an inline color value.
        availableTextColor = typedValue.resourceId;
        // Save is off for hidden messages and for videos, which it does not export.
        if (isMessageHidden || isVideoMessage) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        button = (Button) mActivity.findViewById(R.id.vdm_revoxbar_icon);
        if (!isMessageHidden) {
            button.setTextColor(mActivity.getResources().getColor(availableTextColor));
            button.setEnabled(true);
        } else {
            button.setTextColor(mActivity.getResources().getColor(R.color.lanvodex_light_grey));
            button.setEnabled(false);
        }

        button = (Button) mActivity.findViewById(R.id.vdm_star_icon);
        // Hidden takes precedence over starred: a hidden favorite still shows the add label and is
        // disabled.
        if (isMessageHidden || isStarred || isFavourites) {
            if (isMessageHidden) {
                button.setText(R.string.add_to_favorites);
                button.setTextColor(mActivity.getResources().getColor(R.color.lanvodex_light_grey));
                button.setEnabled(false);
            } else {
                button.setText(R.string.remove_from_favorites);
                button.setTextColor(mActivity.getResources().getColor(availableTextColor));
                button.setEnabled(true);
            }
        } else {
            button.setText(R.string.add_to_favorites);
            button.setTextColor(mActivity.getResources().getColor(availableTextColor));
            button.setEnabled(true);
        }

        button = (Button) mActivity.findViewById(R.id.vdm_delete_icon);
        if (isRecallVisible) {
            button.setTextColor(mActivity.getResources().getColor(availableTextColor));
            button.setEnabled(true);
        } else {
            button.setTextColor(mActivity.getResources().getColor(R.color.lanvodex_light_grey));
            button.setEnabled(false);
        }
    }

    /**
     * The geo string is JSON with string latitude and longitude fields, so
     * {"latitude":"48.5","longitude":"2.25"} becomes geo:48.500000,2.250000; Locale.ENGLISH keeps
     * the decimal separator a dot, and an empty, malformed or non-numeric value shows the same
     * error toast.
     */
    private void openMessageInMaps() {
        MessageHeader messageHeader = messageUIHelper.getMessageHeaderForId(messageId);
        String geoString = messageHeader.getGeoString();
        if (StringUtils.isEmpty(geoString)) {
            Toast.makeText(mActivity, R.string.external_maps_error_message, Toast.LENGTH_LONG).show();
        } else {
            try {
                JSONObject pos = new JSONObject(geoString);
                float latValue = Float.valueOf(pos.getString("latitude"));
                float longValue = Float.valueOf(pos.getString("longitude"));
                String uri = String.format(Locale.ENGLISH, "geo:%f,%f", latValue, longValue);
                Intent intent = new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                // A chooser with no title lets the user pick which installed app opens the
                // location.
                mActivity.startActivity(Intent.createChooser(intent, null));
            } catch (Exception e) {
                Toast.makeText(mActivity, R.string.external_maps_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends choice 9602; the payload carries the cached url with get_url false when this message
     * id has one, else only get_url true, and the result comes back through onInteractionCompleted
     * to handleShareMessage.
     */
    private void shareMessage(MessageHeader currentMsgHeader) {
        Bundle args = new Bundle();
        args.putInt("choice", 9602);
        args.putString("title", mActivity.getString(R.string.share_vox_from,
                ProfilesController.getInstance().getMyProfile().getName()));
        try {
            JSONObject payload = new JSONObject();
            // This local messageId shadows the field and comes from the passed header.
            String messageId = currentMsgHeader.getMessageId();
            if (mStoredUrls.has(messageId)) {
                payload.putOpt("url", mStoredUrls.optString(messageId));
                payload.putOpt("get_url", false);
            } else {
                payload.putOpt("get_url", true);
            }
            args.putString("payload", payload.toString());
            messageUIHelper.intereractWithMessage(currentMsgHeader, args);
        } catch (Exception e) {

        }
    }

    /**
     * The export runs on a low-priority background executor and reports through export_progress,
     * which handleMessage handles; cancelling the dialog cancels the task, and without the feature
     * the purchase screen opens at the download slide.
     */
    private void saveMessage(MessageHeader currentMsgHeader) {
        if (LanvodexApplication.getInstance().getFeatureManager().isExportVoxAvailable()) {
            voxEx = new VoxExportRunnable(currentMsgHeader.getThreadId());
            voxEx.init();
            voxEx.setSaveMessageId(currentMsgHeader.getMessageId());
            // When the activity is finishing no dialog is created, and handleMessage then shows no
            // result toast because it requires the dialog to exist.
            if (mActivity != null && !mActivity.isFinishing())
                exportConversationDialog = messageUIHelper.showDialog(R.string.save_msgs, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        voxEx.cancel();
                    }
                });
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(voxEx);
        } else
            gotoPurchaseScreen(PrePurchase.PURCHASE_SLIDES.PURCHASE_DOWNLOAD, "exportVox");
    }

    /**
     * Sends choice 9603 only when the thread and the revox recipients do not already count as
     * favorited, otherwise just toasts that it is added; the result is handled by
     * handleRevoxResultFromServer like a revox.
     */
    private void starTheMessage(MessageHeader currentMsgHeader) {
        try {
            Bundle args = new Bundle();
            String[] revoxList;
            if (mChatCursor != null) {
                String revoxMessageId = messageUIHelper.getRevoxMessageIDFromMessageHeader(currentMsgHeader);
                revoxList = mChatCursor.getRevoxRecipients(revoxMessageId);
                if (!messageUIHelper.isMessageFavorited(currentMsgHeader.getThreadId(), revoxList)) {
                    args.putInt("choice", 9603);
                    messageUIHelper.intereractWithMessage(currentMsgHeader, args);
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.added_message_fav), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Picks the favorites-thread copy to remove: inside the favorites thread that is the message
     * itself, elsewhere the copy mapped from the revox id, whose mapping is dropped from the
     * cursor before choice 9606 is sent.
     */
    private void unStarTheMessage(MessageHeader currentMsgHeader) {
        String messageIdOfRevoxMessage;
        try {
            if (messageUIHelper != null && mChatCursor != null) {
                Bundle args = new Bundle();
                String revoxMessageId = messageUIHelper.getRevoxMessageIDFromMessageHeader(currentMsgHeader);
                if (Utils.isFavoritesChat(currentMsgHeader.getThreadId())) {
                    messageIdOfRevoxMessage = currentMsgHeader.getMessageId();
                } else {
                    messageIdOfRevoxMessage = mChatCursor.getMessageIdForRevoxMessageId(revoxMessageId, Utils.getFavoritesThreadId());
                    mChatCursor.removeRevoxMappingForMessageId(revoxMessageId, Utils.getFavoritesThreadId());
                }
                args.putInt("choice", 9606);
                args.putString("message_id", messageIdOfRevoxMessage);
                messageUIHelper.intereractWithMessage(currentMsgHeader, args);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Recall (choice 9604) needs the recall feature; otherwise the purchase flow opens at the
     * recall slide, and handleRecallResponse closes the screen once the operation completes.
     */
    private void deleteMessage(MessageHeader currentMsgHeader) {
        if (messageUIHelper != null) {
            Bundle args = new Bundle();
            args.putInt("choice", 9604);
            if (LanvodexApplication.getInstance().getFeatureManager().isRecallMessageAvailable()) {
                try {
                    messageUIHelper.intereractWithMessage(currentMsgHeader, args);
                } catch (Exception e) {

                }
            } else {
                gotoPurchaseScreen(PrePurchase.PURCHASE_SLIDES.PURCHASE_RECALL, PrePurchase.PURCHASE_SLIDES.PURCHASE_RECALL.strMPEvent);
            }
        }
    }

    /**
     * start_page is the slide's enum ordinal and feature is the slide's event name, with navFrom
     * used only if reading that name throws.
     */
    private void gotoPurchaseScreen(PrePurchase.PURCHASE_SLIDES slide, String navFrom) {
        Intent purchaseIntent = new Intent(mActivity, PrePurchase.class);
        purchaseIntent.putExtra("from", "message_details");
        try {
            purchaseIntent.putExtra("feature", slide.strMPEvent);
        } catch (Exception e) {
            purchaseIntent.putExtra("feature", navFrom);
        }
        purchaseIntent.putExtra("start_page", slide.ordinal());
        mActivity.startActivity(purchaseIntent);
    }

    /**
     * Export progress below 100 is ignored, read/delivered rebuilds the receipts, and hidden
     * closes the screen; UI updates are posted with runOnUiThread.
     */
    @Override
    public void handleMessage(String operation, Object message) {
        if (operation.equals("export_progress")) {
            final VoxExportRunnable.ExportProgress prog = (VoxExportRunnable.ExportProgress) message;
            if (exportConversationDialog != null && prog.percentage >= 100) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // We need to check in both places since this could have run on an earlier pass.
                        if (exportConversationDialog != null) {
                            exportConversationDialog.dismiss();
                            exportConversationDialog = null;
                        }

                        // prog is final, so the runnable reports the success flag of the same
                        // event that reached 100.
                        if (prog.success)
                            Toast.makeText(LanvodexApplication.getContext(),
                                    mActivity.getString(R.string.save_successful), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(LanvodexApplication.getContext(),
                                    mActivity.getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (operation.equals("read_or_delivered")) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Receipts are rebuilt from the current header rather than patched, then
                    // person names are fetched again.
                    voxReceiptsAdapter.setReceipts(getReceipts(messageId));
                    voxReceiptsAdapter.notifyDataSetChanged();
                    voxReceiptsAdapter.updateProfiles(mActivity);
                }
            });
        } else if (operation.equals("hidden"))
            mActivity.finish();
    }

    /**
     * Results are routed by the same choice codes sent out: 9603 (star) and 9605 (revox) share one
     * handler, 9606 unstar, 9604 recall and 9602 share; any non-null result, unknown codes
     * included, then refreshes menu and toolbar, and a null result does nothing.
     */
    @Override
    public void onInteractionCompleted(final Bundle result) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    int selection = result.getInt("choice");
                    switch (selection) {
                        case 9603:
                        case 9605:
                            handleRevoxResultFromServer(result);
                            break;
                        case 9606:
                            handleUnstarOfMessage(result);
                            break;
                        case 9604:
                            handleRecallResponse(result);
                            break;
                        case 9602:
                            handleShareMessage(result);
                            break;
                    }

                    mActivity.supportInvalidateOptionsMenu();
                    setButtonsVisibility();

                }
            }
        });
    }

    /**
     * Result code 1010 logs the unfavorite and clears the star, and when the message sits in the
     * favorites thread it requeries that conversation and closes the screen; any other code shows
     * a fixed toast.
     */
    private void handleUnstarOfMessage(Bundle result) {
        if (result.getInt("result_code") == 1010) {
            MessageHeader msgHeader = messageUIHelper.getMessageHeaderForId(messageId);
            String revoxMessageId = mChatCursor.getString(28);
            mChatCursor.getString(2);
            if (TextUtils.isEmpty(revoxMessageId)) {
                mChatCursor.getString(1);
            } else {
                String senderId = mChatCursor.getString(4);
                ProfilesController.getInstance().getFirstNameForUser(senderId);
            }
            try {
                JSONObject props = messageUIHelper.createMpPropertyJson(msgHeader, "message_details");
                LanvodexApplication.getInstance().trackMixPanelEvent("/unfavorite", props);
            } catch (Exception e) {

            }
            // The second argument is true while the message is not yet consumed, which decides the
            // unread dot for incoming messages.
            refreshVoxMessageStar(false, !msgHeader.isConsumed());

            if (Utils.isFavoritesChat(msgHeader.getThreadId())) {
                mConv.requeryConversationMessages(1, true);
                mActivity.finish();
            }
        } else {
            Toast.makeText(mActivity, "Unable to un-star the message",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the returned url on the conversation for this message and logs the share with message
     * type and favorite state; the header is used directly, so it must exist.
     */
    private void handleShareMessage(Bundle result) {
        MessageHeader msgHeader = messageUIHelper.getMessageHeaderForId(messageId);
        final String url = result.getString("url");
        mConv.appendSharedUrls(msgHeader.getMessageId(), url);
        JSONObject prop = new JSONObject();
        try {
            prop.put("message_type", msgHeader.getType());
            String[] revoxList;
            String revoxMessageId = messageUIHelper.getRevoxMessageIDFromMessageHeader(msgHeader);
            revoxList = mChatCursor.getRevoxRecipients(revoxMessageId);
            prop.put("favorite", messageUIHelper.isMessageFavorited(mConv.getThreadId(), revoxList));
        } catch (JSONException e) {
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/share", prop);
    }

    /**
     * Logs the recall and sets user properties without inspecting the result bundle; the screen
     * always closes afterwards.
     */
    private void handleRecallResponse(Bundle result) {
        MessageHeader msgHeader = messageUIHelper.getMessageHeaderForId(messageId);
        JSONObject props = messageUIHelper.createMpPropertyJson(msgHeader, "message_details");
        LanvodexApplication.getInstance().trackMixPanelEvent("/message_recall_confirm", props);
        LanvodexApplication.getInstance().setMixPanelSuperProperty("hasRecalled", true);
        LanvodexApplication.getInstance().setMixPanelProfileProperty("Used_recall", true);
        mActivity.finish();
    }

    /**
     * Handles both revox and star: the destination is the result's "url", or the message's own
     * thread when that is empty, and a missing result_code defaults to 1012, which takes the else
     * branch like any code other than 1010.
     */
    private void handleRevoxResultFromServer(Bundle result) {
        MessageHeader msgHeader = messageUIHelper.getMessageHeaderForId(messageId);
        int resultCode = result.getInt("result_code",
                1012);
        String destTid;
        if (TextUtils.isEmpty(result.getString("url")))
            destTid = msgHeader.getThreadId();
        else
            destTid = result.getString("url");

        JSONObject mxPnlprop;
        // A favorites destination starts from the helper's full property set; other destinations
        // start from an empty object before the shared fields are added.
        if (Utils.isFavoritesChat(destTid))
            mxPnlprop = messageUIHelper.createMpPropertyJson(msgHeader, "message_details");
        else
            mxPnlprop = new JSONObject();

        try {
            mxPnlprop.put("timestamp", SessionManager.mixpanelDateFormatter.format(new Date()));
            mxPnlprop.put("message_id", msgHeader.getMessageId());
            mxPnlprop.put("thread_id", destTid);
            mxPnlprop.put("content_type", msgHeader.getType());
        } catch (Exception e) {
        }

        if (LanvodexApplication.getInstance().isLanvodexPro())
            LanvodexApplication.getInstance().setMixPanelProfileProperty("Used_revox", "True");

        if (resultCode == 1010) {
            if (revoxDialog != null) {
                revoxDialog.dismiss();
                revoxDialog = null;
            }
            // Tracking key: the original id when this message is itself a revox, else its own id;
            // the cursor records key, destination and new message id so star state and receipts
            // see the copy.
            String messageId = msgHeader.getRevoxMessageID();
            if (TextUtils.isEmpty(messageId))
                messageId = msgHeader.getMessageId();
            else {
                String senderId = msgHeader.getFrom();
                ProfilesController.getInstance().getFirstNameForUser(senderId);
            }

            if (mChatCursor != null) {
                mChatCursor.addRevoxRecipients(messageId, destTid, result.getString("message_id"));
                mChatCursor.getThreadId();
                try {
                    mxPnlprop.putOpt("favorite", Utils.isFavoritesChat(destTid));
                } catch (JSONException e) {
                }
                // A favorites destination lights the star; any other thread refreshes the receipts
                // list, which is where the new revox target appears.
                if (Utils.isFavoritesChat(destTid)) {
                    LanvodexApplication.getInstance().trackMixPanelEvent("/favorite", mxPnlprop);
                    refreshVoxMessageStar(true, false);
                } else {

                    LanvodexApplication.getInstance().trackMixPanelEvent("/revox", mxPnlprop);
                    // this.messageId is the displayed message, distinct from the local tracking
                    // key above.
                    voxReceiptsAdapter.setReceipts(getReceipts(this.messageId));
                    voxReceiptsAdapter.notifyDataSetChanged();
                    voxReceiptsAdapter.updateProfiles(mActivity);
                }
            }
        } else {
            String error = result.getString("error_message");
            int code = result.getInt("error_code");
            // The dialog is dismissed here as on the success branch, so it never outlives a
            // result.
            if (revoxDialog != null) {
                revoxDialog.dismiss();
                revoxDialog = null;
            }
            try {
                mxPnlprop.put("code", code);
                mxPnlprop.put("error", error);
            } catch (Exception e) {
            }
            if (mActivity != null) {
                // Copied into a final local for the runnable; destinations starting with "FC_" get
                // the favorite failure text and all others the revox failure text.
                final String s = destTid;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!s.startsWith("FC_"))
                            Toast.makeText(LanvodexApplication.getContext(),
                                    mActivity.getString(R.string.revox_fail), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(LanvodexApplication.getContext(),
                                    mActivity.getString(R.string.favorite_fail), Toast.LENGTH_LONG).show();
                    }
                });
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/revox/failed", mxPnlprop);
        }
    }

    /**
     * Keeps the map for getMap and asks the main view to set itself up again with the current
     * header, unless the interface has been cleared.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (mInterface != null) {
            mInterface.initMainView(messageUIHelper.getMessageHeaderForId(messageId));
        }
    }

    public GoogleMap getMap() {
        return googleMap;
    }

    /**
     * Switches the screen to its no-location state by hiding the action button and map fragment
     * and showing the placeholder; exceptions are caught, so a failure partway leaves the views as
     * far as they got.
     */
    public void hideMapFragment() {
        try {
            View actionButton = mActivity.findViewById(R.id.action_button);
            View noLocationView = mActivity.findViewById(R.id.vox_no_loc_stub);
            // Clear the action button's anchor (-1 means no anchor) before hiding it.
            ((CoordinatorLayout.LayoutParams) actionButton.getLayoutParams()).setAnchorId(-1);
            actionButton.setVisibility(View.GONE);
            noLocationView.setVisibility(View.VISIBLE);
            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.map_view);
            if (fragment != null)
                transaction.hide(fragment);
            // The transaction is committed even when no map fragment exists, in which case it
            // changes nothing.
            transaction.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Builds a flat list where HEADER rows begin sections: outgoing messages get a
     * heard/seen/read-by header chosen by content type, then one row per participant other than
     * the current user; every message then gets a revox-to header and one row per non-favorites
     * destination thread.
     */
    private List<VoxReceipt> getReceipts(String messageId) {
        // Pattern gives values like "Tue 3:05 PM", with K counting hours 0 to 11, in the device's
        // default locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE K:mm aa");
        List<VoxReceipt> receipts = new ArrayList<>();
        MessageHeader messageHeader = messageUIHelper.getMessageHeaderForId(messageId);
        if (messageHeader != null) {
            Conversation conversation = ConversationController.getInstance()
                    .getConversationWithThreadId(messageHeader.getThreadId());

            Map<String, Double> readReceipts = messageHeader.getMeta().getReaders();

            if (isOutgoing) {
                MessageHeader.CONTENT_TYPES contentType = messageHeader.getType();
                if (contentType.isAudioOrUpdate())
                    receipts.add(new VoxReceipt(mActivity.getString(R.string.vox_detail_heard_by),
                            VoxReceipt.Type.HEADER));
                else if (MessageHeader.CONTENT_TYPES.IMAGE.equals(contentType)
                        || MessageHeader.CONTENT_TYPES.VIDEO.equals(contentType))
                    receipts.add(new VoxReceipt(mActivity.getString(R.string.vox_detail_seen_by),
                            VoxReceipt.Type.HEADER));
                else
                    receipts.add(new VoxReceipt(mActivity.getString(R.string.vox_detail_read_by),
                            VoxReceipt.Type.HEADER));

                for (String id : conversation.getParticipants()) {
                    if (!id.equals(SessionManager.getInstance().getUserId())) {
                        String name = id;
                        VoxReceipt receipt;
                        // Reader times are seconds as doubles, so 1700000000.5 becomes
                        // 1700000000500 ms; readers get a time and isRead true, others an empty
                        // time and isDelivered true.
                        if (readReceipts.containsKey(id))
                            receipt = new VoxReceipt(name, format.format(
                                    new Date((long) (readReceipts.get(id) * 1000))), true, false, VoxReceipt.Type.RECEIPT);
                        else
                            receipt = new VoxReceipt(name, "", false, true, VoxReceipt.Type.RECEIPT);
                        receipts.add(receipt);
                    }
                }

                // The section header's username is empty, so it sorts before every user id and
                // stays first while the person rows follow in id order.
                Collections.sort(receipts, new Comparator<VoxReceipt>() {
                    @Override
                    public int compare(VoxReceipt lhs, VoxReceipt rhs) {
                        return lhs.username.compareTo(rhs.username);
                    }
                });
            }
            String[] receiptsArray = null;
            if (mChatCursor != null) {
                // Looks recipients up by the original revox id first and by the message's own id
                // only when that returns null.
                receiptsArray = mChatCursor.getRevoxRecipients(messageHeader.getRevoxMessageID());
                if (receiptsArray == null)
                    receiptsArray = mChatCursor.getRevoxRecipients(messageId);
            }

            receipts.add(new VoxReceipt(mActivity.getString(R.string.revox_to), VoxReceipt.Type.HEADER));

            if (receiptsArray != null) {
                for (String id : receiptsArray) {
                    if (!Utils.isFavoritesChat(id)) {
                        VoxReceipt receipt;
                        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(id);

                        // One-to-one, favorites and small broadcasts become a person row: a
                        // broadcast with 1 participant and 1 team (2) qualifies, while 2 plus 1
                        // (3) becomes a conversation row with subject and ordered participant
                        // avatars.
                        if (conv.isSingleLine() || conv.isFavorites() || (conv.isBroadcast() && conv.getParticipantsCount() + conv.getTeamsCount() <= 2)) {
                            receipt = new VoxReceipt(conv.getSingleLineWith(), "", true, false, VoxReceipt.Type.RECEIPT);
                        } else {
                            receipt = new VoxReceipt(conv.getSubject(), "", true, false, VoxReceipt.Type.RECEIPT_CONVERSATION);
                            receipt.participants = ProfilesController.getInstance().getOrderedParticipants(conv);
                        }
                        receipts.add(receipt);
                    }
                }
            }

            // A list ending on a header has no rows under its last section; for example an
            // incoming message with no revoxes has only the revox-to header, so a nobody row is
            // added.
            if (receipts.get(receipts.size() - 1).type == VoxReceipt.Type.HEADER)
                receipts.add(new VoxReceipt(mActivity.getString(R.string.forwarded_to_nobody),
                        VoxReceipt.Type.NO_RECEIPT));

        }
        return receipts;
    }

    /**
     * Opens the public profile of anyone but the current user with request 13, so a result of 1
     * from that screen closes this one too.
     */
    private void showProfileDetails(String userId) {
        String me = SessionManager.getInstance().getUserId();

        if (userId != null && !me.equals(userId)) {
            Intent intent = new Intent(LanvodexApplication.getContext(), PublicProfile.class);
            intent.putExtra("username", userId);
            mActivity.startActivityForResult(intent, 13);
            mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Implemented by the host for the map area; initializeMap and onMapReady call initMainView
     * with the current header.
     */
    public interface LanvodexDetailMainViewInterface {
        void initMainView(MessageHeader messageHeader);

        void setupMainView(MessageHeader messageHeader);
    }

    /**
     * One receipts-list row: username is the id used for profile lookup, sorting and clicks, while
     * name is the shown text, starting equal to username and replaced by the full name once the
     * profile loads; header rows use the second constructor with an empty username.
     */
    private static class VoxReceipt {
        Type type;
        String username;
        String name;
        String profileUserName;
        List<BasicProfile> participants;
        String timestamp;
        boolean isRead;
        boolean isDelivered;

        public VoxReceipt(String username, String timestamp, boolean isRead, boolean isDelivered, Type type) {
            this.username = username;
            this.timestamp = timestamp;
            this.isRead = isRead;
            this.isDelivered = isDelivered;
            this.type = type;
            this.name = username;
        }

        public VoxReceipt(String name, Type type) {
            this.username = "";
            this.name = name;
            this.type = type;
        }

        public enum Type {
            RECEIPT,
            RECEIPT_CONVERSATION,
            NO_RECEIPT,
            HEADER
        }
    }

    /**
     * Maps the four receipt types to four view types; only RECEIPT rows get the click listener
     * that opens a profile.
     */
    private class VoxReceiptsAdapter extends RecyclerView.Adapter<VoxReceiptsAdapter.ViewHolder> implements View.OnClickListener {
        static final int HEADER_VIEW_TYPE = 101;
        static final int RECEIPT_VIEW_TYPE = 102;
        static final int RECEIPT_CONVERSATION_VIEW_TYPE = 103;
        static final int NO_RECEIPT_VIEW_TYPE = 104;

        List<VoxReceipt> receipts;

        VoxReceiptsAdapter(List<VoxReceipt> receipts) {
            this.receipts = receipts;
        }

        @Override
        public int getItemViewType(int position) {
            VoxReceipt receipt = receipts.get(position);
            switch (receipt.type) {
                case RECEIPT:
                    return RECEIPT_VIEW_TYPE;
                case RECEIPT_CONVERSATION:
                    return RECEIPT_CONVERSATION_VIEW_TYPE;
                case NO_RECEIPT:
                    return NO_RECEIPT_VIEW_TYPE;
                case HEADER:
                default:
                    return HEADER_VIEW_TYPE;
            }
        }

        /**
         * Fetches each person row's profile and, when it arrives, fills name, avatar list and
         * profile username, then refreshes that row on the UI thread; callers invoke it right
         * after setting receipts so the captured positions match the list.
         */
        void updateProfiles(final Activity activity) {
            for (int i = 0; i < receipts.size(); i++) {
                final VoxReceipt receipt = receipts.get(i);
                final int position = i;
                if (receipt.type == VoxReceipt.Type.RECEIPT) {
                    ProfilesController.getInstance().getProfileForUserId(receipt.username, true, new ProfilesController.ProfileReadyRunnable() {
                        @Override
                        public void run(Profile p) {
                            if (p != null) {
                                receipt.participants = new ArrayList<BasicProfile>(1);
                                receipt.participants.add(p);
                                receipt.name = p.getFirstLast();
                                receipt.profileUserName = p.getProfileUsername();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VoxReceiptsAdapter.this.notifyItemChanged(position);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = null;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            switch (viewType) {
                case HEADER_VIEW_TYPE:
                case NO_RECEIPT_VIEW_TYPE:
                    view = inflater.inflate(R.layout.vox_detail_receipt_header, viewGroup, false);
                    break;
                case RECEIPT_VIEW_TYPE:
                    view = inflater.inflate(R.layout.vox_detail_receipt_cell, viewGroup, false);
                    view.setOnClickListener(this);
                    break;
                case RECEIPT_CONVERSATION_VIEW_TYPE:
                    view = inflater.inflate(R.layout.vox_detail_conversation_receipt_cell, viewGroup, false);
                    break;
            }
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Headers are shown upper-cased, and every header except the one at position 0 shows
            // its border as a section divider.
            if (getItemViewType(position) == HEADER_VIEW_TYPE) {
                viewHolder.title.setText(receipts.get(position).name.toUpperCase());
                if (position != 0)
                    viewHolder.border.setVisibility(View.VISIBLE);
            } else if (getItemViewType(position) == NO_RECEIPT_VIEW_TYPE) {
                viewHolder.title.setText(receipts.get(position).name);
                viewHolder.title.setTextColor(mActivity.getResources().getColor(R.color.lanvodex_light_grey));
            } else {
                VoxReceipt receipt = receipts.get(position);
                viewHolder.title.setText(receipt.name);
                viewHolder.timestamp.setText(receipt.timestamp);
                viewHolder.checkBox.setChecked(receipt.isRead);
                // i carries over between the two loops: slots are filled from participants up to
                // the holder's image count, then leftover slots are reset to the stub with no
                // letter, so with 3 slots and 1 participant slot 0 shows the profile and slots 1
                // and 2 the stub.
                int i = 0;
                if (receipt.participants != null) {
                    for (; i < viewHolder.images.size() && i < receipt.participants.size(); i++) {
                        LetterImageView imageView = viewHolder.images.get(i);
                        BasicProfile profile = receipt.participants.get(i);
                        // An empty image url shows the stub at once instead of asking the image
                        // cache.
                        if (!TextUtils.isEmpty(profile.getImageUrl()))
                            ImageCache.getInstance().getImage(profile.getImageUrl(),
                                    imageView, ImageCache.stubProfileBitmap);
                        else
                            imageView.setImageBitmap(ImageCache.stubProfileBitmap);

                        imageView.setLetter(profile.getDisplayName());
                    }
                }

                for (; i < viewHolder.images.size(); i++) {
                    LetterImageView imageView = viewHolder.images.get(i);
                    imageView.setImageBitmap(ImageCache.stubProfileBitmap);
                    imageView.setLetter(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return receipts.size();
        }

        public void setReceipts(List<VoxReceipt> receipts) {
            this.receipts = receipts;
        }

        @Override
        public void onClick(View v) {
            // Maps the clicked row view back to its adapter position to find the receipt.
            int position = voxReceiptsList.getChildAdapterPosition(v);
            VoxReceipt receipt = receipts.get(position);
            showProfileDetails(receipt.username);
        }

        /**
         * One holder type for all layouts: views whose id is absent from the inflated layout are
         * left null, and up to three avatar slots are collected by id.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView subtitle;
            TextView timestamp;
            CheckBox checkBox;
            List<LetterImageView> images;
            View border;

            public ViewHolder(View itemView) {
                super(itemView);
                images = Utils.findViewsById(itemView, R.id.pc_profile_picture, R.id.pc_profile_picture2, R.id.pc_profile_picture3);
                title = (TextView) itemView.findViewById(R.id.pc_name);
                subtitle = (TextView) itemView.findViewById(R.id.pc_username);
                timestamp = (TextView) itemView.findViewById(R.id.pc_timestamp);
                checkBox = (CheckBox) itemView.findViewById(R.id.pc_checkbox);
                try {
                    border = itemView.findViewById(R.id.border);
                } catch (NullPointerException e) {

                }
            }
        }
    }
}
