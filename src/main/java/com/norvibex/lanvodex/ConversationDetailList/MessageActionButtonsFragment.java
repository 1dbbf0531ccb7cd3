/*
 * Builds the action bar under one message's detail view and runs what its buttons and share menu
 * item start. onCreateView looks up the message header for the id in the arguments and decides
 * whether the thread is end-to-end encrypted. Each setup method then shows, hides, disables or
 * wires one control. Clicks call BasicMessagingDefaultImpl, and the network results come back
 * through SimpleRVNetClientDelegate subclasses that record analytics events. Save progress and the
 * storage permission answer come through NativeMessageObserver instances: the permission observer
 * is registered with MessageBroker between onStart and onStop, or fed by a view-model binding when
 * the host activity enables that path.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.MessagingUtilities.MessageOperationsUIHelper;
import com.norvibex.lanvodex.MessagingUtilities.MessageSaveHelper;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.VoxExportRunnable;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.CircularProgressDialog;
import com.norvibex.lanvodex.UIHelpers.LineProgressDialog;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.ReportUserOptionsDialogAdapter;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.billing.ProPlusAiUtil;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.summarization.SummarizationUtils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the arguments "message_id" and "thread_id". Everything it does is keyed on those two
 * values and on the message header that MessageController holds for that id.
 */
public class MessageActionButtonsFragment extends LanvodexFragment {
    public static final String TAG = MessageActionButtonsFragment.class.getSimpleName();
    /**
     * Source label passed to purchase navigation, translation tracking, the transcription listener
     * and MessageSaveHelper, so those flows can tell they were started from this screen.
     */
    private static final String purchaseProFrom = "message_details";
    static final RVLog logger = new RVLog(TAG);

    /**
     * Kept as a field so the permission observer can replay a save click with callOnClick once
     * write permission is granted.
     */
    private View saveButton;
    private TextView translateButton;
    /**
     * Kept as a field because the star and unstar handlers change its label after the view is
     * built.
     */
    private TextView starButton;
    private TextView aiSummaryButton;
    private String messageId;
    private String threadId;
    /**
     * Set once in onCreate. It picks the star label and decides whether unstarring also closes the
     * activity.
     */
    private boolean isFavouritesChat;
    /**
     * First set in onCreateView from the header's thread id, then set again in
     * onPrepareOptionsMenu from the argument thread id. The setup methods read the first value and
     * the share item reads the second.
     */
    private boolean mIsMsgEndToEndEncr = false;

    /**
     * One listener instance, attached to the AI summary button only when that button stays
     * visible.
     */
    private final View.OnClickListener startSummarizationClickListener =
            new SummarizationUtils.StartSummarizationClickListener("MESSAGE_ACTION_BUTTONS_FRAGMENT");

    /**
     * Both fields stay at their defaults (null and false) unless the host is
     * MessageDetailActivity. In that case the MessageBroker registration in onStart and onStop is
     * used instead of the view-model binding.
     */
    @Nullable
    private MessageDetailViewModel viewModel;
    private boolean vmPathEnabled;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof MessageDetailActivity) {
            MessageDetailActivity activity = (MessageDetailActivity) context;
            this.vmPathEnabled = activity.isVmPathEnabled();
            this.viewModel = activity.getViewModel();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both paths end in the same observer with the same message key. A selection from the view
        // model therefore goes through exactly the same switch as one posted through
        // MessageBroker.
        if (vmPathEnabled && viewModel != null) {
            VmStateBinder.bind(this, viewModel.getStoragePermSelections(), data ->
                    writeStoragePermSelectionObserver.handleMessage(
                            "save_pre_29_write_external_storage_perm", data));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called, which is where the
        // share item is added and shown or hidden.
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        // Missing arguments are reported and a toast is shown, but creation goes on with messageId
        // and threadId left null. The later lookups then run with null ids.
        if (bundle == null) {
            Utils.handleException(logger, new Exception("MessageActionButtonsFragment: No arguments passed"));
            Toast.makeText(getActivity(), R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
        } else {
            messageId = bundle.getString("message_id");
            threadId = bundle.getString("thread_id");
        }

        // Decides whether the open thread is the starred chat. StarClickListener uses it to finish
        // the activity after an unstar done from that chat.
        isFavouritesChat = Utils.isStarredChat(threadId);
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.vox_detail_button_bar, container, false);
        // The header can be null when MessageController has no entry for this id. Each setup
        // method handles a null header in its own way: some hide their control, others leave it as
        // the layout defines it.
        MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);

        // This must run before the setup calls below, since each of them reads mIsMsgEndToEndEncr.
        // Without a header, the thread id from the arguments is used instead.
        String headerThreadId = messageHeader != null ? messageHeader.getThreadId() : threadId;
        mIsMsgEndToEndEncr = Utils.isPrivateGroupChat(headerThreadId) || Utils.isPrivateHotLine(headerThreadId);
        // The setup methods each touch a different control, so their order among themselves does
        // not matter. Some of them also store their view in a field for later handlers.
        setupSaveButton(v, messageHeader);
        setupRevoxButton(v, messageHeader);
        setupStarredButton(v, messageHeader);
        setupRecallButton(v, messageHeader);
        setupTranscribeButton(v, messageHeader);
        setupReportUserButton(v, messageHeader);
        setupAISummaryButton(v, messageHeader);
        setupTranslateButton(v, messageHeader);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration with true here pairs with the unregistration with false in onStop. With the
        // view-model path the binding from onViewCreated delivers the permission answer instead.
        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(writeStoragePermSelectionObserver,
                    "save_pre_29_write_external_storage_perm", true);
        }
    }

    /**
     * The button is hidden when the message cannot be translated, the thread is encrypted, or AI
     * is hidden for business accounts. With a null header it returns before any of those checks,
     * so the button keeps the visibility set in the layout and gets no listener.
     */
    private void setupTranslateButton(View v, MessageHeader messageHeader) {
        translateButton = v.findViewById(R.id.vdm_translate_icon);
        if (translateButton == null || messageHeader == null) return;

        boolean hideAiFeatures = LanvodexApplication.getInstance()
                .getFeatureManager().isAiHiddenForBusiness();
        if (!TranslationUtils.isTranslatable(messageHeader) || mIsMsgEndToEndEncr || hideAiFeatures) {
            translateButton.setVisibility(View.GONE);
            return;
        }

        MessageActionButtonsFragment fragment = MessageActionButtonsFragment.this;
        // The start event is tracked before any check. Then there are three outcomes: with no AI
        // access, the user is sent to the transcription purchase flow; a Pro Plus AI user triggers
        // a local "start_translation" broadcast for whatever receiver is registered; any other
        // user is sent to PurchaseProAiActivity.
        translateButton.setOnClickListener(v1 -> {
            TranslationUtils.trackTranslationStartEvent(purchaseProFrom,
                    fragment.messageId, fragment.threadId);
            if (!LanvodexApplication.getInstance().getFeatureManager().isAiAccessAvailable()) {
                BillingUtils.navigateToPurchaseTranscription(v1.getContext(), purchaseProFrom);
                return;
            }

            if (ProPlusAiUtil.isProPlusAiUser()) {
                LocalBroadcastManager.getInstance(v1.getContext())
                        .sendBroadcast(new Intent("start_translation"));
            } else {
                Intent intent = new Intent(v1.getContext(), PurchaseProAiActivity.class);
                v1.getContext().startActivity(intent);
            }
        });
    }


    /**
     * Unlike translation, a null header does not hide this button. It is hidden only when the
     * header is known to be a non-audio message, the thread is encrypted, or AI is hidden. For
     * example, a null header in an unencrypted thread with AI shown still gets the summarization
     * listener.
     */
    private void setupAISummaryButton(View v, MessageHeader messageHeader) {
        aiSummaryButton = v.findViewById(R.id.vdm_ai_summary_icon);
        if (aiSummaryButton == null) {
            return;
        }

        boolean hideAiFeatures = LanvodexApplication.getInstance()
                .getFeatureManager().isAiHiddenForBusiness();
        if ((messageHeader != null && !messageHeader.isAudioMessage()) || mIsMsgEndToEndEncr || hideAiFeatures) {
            aiSummaryButton.setVisibility(View.GONE);
            return;
        }
        aiSummaryButton.setOnClickListener(startSummarizationClickListener);

    }


    /**
     * The pro icon follows the user's pro status. The layout is shown only for audio messages in
     * unencrypted threads. The click listener is attached in both cases, and a hidden view simply
     * receives no clicks.
     */
    private void setupTranscribeButton(View v, MessageHeader messageHeader) {
        boolean isAudio = messageHeader != null && messageHeader.getType() == MessageHeader.CONTENT_TYPES.AUDIO;
        final View transcribeLayout = v.findViewById(R.id.vdm_transcribe_layout);
        boolean pro = LanvodexApplication.getInstance().isLanvodexPro();
        View proIcon = transcribeLayout.findViewById(R.id.vdm_transcribe_pro_icon);
        if (pro) {
            proIcon.setVisibility(View.VISIBLE);
        } else {
            proIcon.setVisibility(View.GONE);
        }
        if (isAudio && !mIsMsgEndToEndEncr) {
            transcribeLayout.setVisibility(View.VISIBLE);
        } else {
            transcribeLayout.setVisibility(View.GONE);
        }
        transcribeLayout.setOnClickListener(new TranscriptionUtils.StartTranscriptionClickListener(purchaseProFrom));
    }

    /**
     * A null header or view is reported and the report option is left as laid out. Messages sent
     * by the user hide the option, and messages from others get a ReportMessageClickListener bound
     * to this header.
     */
    private void setupReportUserButton(View v, MessageHeader messageHeader) {
        if (messageHeader == null || v == null) {
            ErrorReporter.report(new Exception("Invalid args"));
            return;
        }

        boolean isMsgFromSelf = messageHeader.isFromSelf();

        final View reportUserLayout = v.findViewById(R.id.vdm_report_user_layout);
        if (reportUserLayout == null) {
            ErrorReporter.report(new Exception("Invalid view"));
            return;
        }

        if (!isMsgFromSelf) {
            reportUserLayout.setOnClickListener(new ReportMessageClickListener(messageHeader));
        } else {
            reportUserLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden for audio messages. In encrypted threads the button stays visible but is disabled.
     * With a null header it stays visible and is wired or disabled only by the encryption check.
     */
    private void setupRevoxButton(View v, MessageHeader messageHeader) {
        View revoxButton = v.findViewById(R.id.vdm_revoxbar_icon);
        if (revoxButton == null) {
            return;
        }
        if (messageHeader != null && messageHeader.isAudioMessage()) {
            revoxButton.setVisibility(View.GONE);
            return;
        }
        if (!mIsMsgEndToEndEncr) {
            revoxButton.setOnClickListener(new RevoxClickListener());
        } else {
            revoxButton.setEnabled(false);
        }
    }

    /**
     * Shown only when there is a header and MessageOperationsUIHelper allows recall. The
     * confirmation dialog is built once here and shown on each tap, so its positive handler reads
     * messageId and threadId at tap time.
     */
    private void setupRecallButton(View v, MessageHeader messageHeader) {
        View recallLayout = v.findViewById(R.id.vdm_recall_layout);
        boolean pro = LanvodexApplication.getInstance().isLanvodexPro();
        View proIcon = recallLayout.findViewById(R.id.vdm_recall_pro_icon);
        if (pro) {
            proIcon.setVisibility(View.VISIBLE);
        } else {
            proIcon.setVisibility(View.GONE);
        }

        if (messageHeader != null && MessageOperationsUIHelper.shouldRecallBeVisible(messageHeader)) {
            MessageActionButtonsFragment fragment = this;
            AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.recall_dialog_text)
                    .setPositiveButton(R.string.recall, (dialogInterface, which) -> {
                        // A note-to-self thread allows recall without pro. Anyone else without pro
                        // is sent to the recall purchase flow instead.
                        if (Utils.isNoteToSelf(threadId) || LanvodexApplication.getInstance().isLanvodexPro()) {
                            try {
                                // A failure here is reported, but tracking and finishing still
                                // run, so the screen closes even if the recall request threw.
                                BasicMessagingDefaultImpl.getInstance().recallMessage(threadId,
                                        new String[]{messageId});
                            } catch (Exception e) {
                                ErrorReporter.report(e);
                            }
                            // The header is looked up again after the recall call, so the tracked
                            // properties reflect whatever state MessageController holds at that
                            // point.
                            MessageHeader recallMessageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
                            JSONObject props = MessageOperationsUIHelper.createMpPropertyJson(recallMessageHeader, "message_details");
                            LanvodexApplication.getInstance().trackMixPanelEvent("/message_recall_confirm", props);
                            // Closes the detail screen, since the recalled message is no longer
                            // meant to be shown.
                            fragment.requireActivity().finish();
                        } else {
                            BillingUtils.navigateToPurchaseRecall(getActivity(), purchaseProFrom);
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss())
                    .create();

            // The colours are set in the show listener because AlertDialog buttons can only be
            // fetched once the dialog has been shown.
            dialog.setOnShowListener(dialogInterface -> {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                positiveButton.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.lanvodex_orange));
                negativeButton.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.lanvodex_orange));
            });
            recallLayout.setOnClickListener(v1 -> dialog.show());
        } else {
            recallLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Saving is offered only for a known header whose type is neither audio nor video, in an
     * unencrypted thread. In every other case the button is hidden and gets no listener.
     */
    private void setupSaveButton(View v, MessageHeader msgHeader) {
        saveButton = v.findViewById(R.id.vdm_save_icon);
        if (saveButton == null) {
            return;
        }
        if (msgHeader == null || msgHeader.getType().equals(MessageHeader.CONTENT_TYPES.AUDIO) || msgHeader.getType().equals(MessageHeader.CONTENT_TYPES.VIDEO) || mIsMsgEndToEndEncr) {
            saveButton.setVisibility(View.GONE);
        } else {
            SaveClickListener clickListener = new SaveClickListener(messageId);
            saveButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Hidden for audio messages. With a null header the button stays and the lookup below runs
     * with whatever id the helper returns for null.
     */
    private void setupStarredButton(View v, MessageHeader messageHeader) {
        starButton = v.findViewById(R.id.vdm_star_icon);
        if (starButton == null) {
            //Specialised layout - does not contain this view
            return;
        }
        if (messageHeader != null && messageHeader.isAudioMessage()) {
            starButton.setVisibility(View.GONE);
            return;
        }

        // The starred state is read through the id that MessageOperationsUIHelper derives from the
        // header. The cursor is then asked whether that id has an entry in the starred chat
        // thread. A null cursor counts as not starred.
        String pivotedMessageIdForStarring = MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(messageHeader);
        ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
        boolean alreadyStarred = cursor != null
                && cursor.isRecipientFound(pivotedMessageIdForStarring, Utils.getStarredChatThreadId());

        // The label depends on which chat is open and on whether this message is already
        // starred.
        if(!isFavouritesChat && !alreadyStarred) {
            // Example: opened from an ordinary chat for a message that has no starred-chat entry,
            // the label reads "add". The same message opened inside the starred chat reads
            // "remove".
            starButton.setText(R.string.add_to_favorites);
        } else {
            starButton.setText(R.string.remove_from_favorites);
        }

        // Encrypted threads keep the label but disable the button.
        if (!mIsMsgEndToEndEncr && (starButton != null)) {
            starButton.setOnClickListener(new StarClickListener());
        } else {
            starButton.setEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the share item. Whether it is visible is decided each time in onPrepareOptionsMenu.
        inflater.inflate(R.menu.vox_detail_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // resolveActivity returns null when no installed app accepts a plain-text send. In that
        // case the share item stays hidden.
        final boolean shareHandlerAvailable = sendIntent.resolveActivity(requireActivity().getPackageManager()) != null;
        boolean isShareAvailable = LanvodexApplication.getInstance().getFeatureManager().isMsgShareAvailable();
        // Recomputed from the argument thread id rather than from the header, so the share item
        // does not depend on the header lookup done in onCreateView.
        mIsMsgEndToEndEncr = Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId);
        MenuItem shareItem = menu.findItem(R.id.vdm_share);
        // All three must hold. For example, a handler exists and sharing is enabled, but the
        // thread is a private hotline, so the item is hidden.
        shareItem.setVisible(shareHandlerAvailable && isShareAvailable && !mIsMsgEndToEndEncr);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.vdm_share:
                shareMessage(messageId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses three paths. A URL already cached for this message in the conversation's shared-URL
     * JSON is shared at once, even without network. Without network and without a cache, an error
     * dialog appears. Otherwise a loading dialog shows while ShareURLRetriever fetches, caches and
     * shares the URL.
     */
    private void shareMessage(String messageId) {
        Conversation msgConvo = ConversationController.getInstance().getConversationWithThreadId(threadId);
        JSONObject sharedUrlsData = msgConvo.getSharedMessageUrls();
        if (sharedUrlsData.has(messageId)) {
            fireShareIntent(sharedUrlsData.optString(messageId));
        } else if (!Utils.hasNetwork()) {
            new AlertDialog.Builder(requireActivity()).setMessage(R.string.share_vox_error).show();
        } else {
            // Kept in a field so the retriever callbacks can dismiss it once the request ends.
            loadingDialog = new RetrieveShareURLDialog();
            loadingDialog.show(requireActivity().getSupportFragmentManager(), "RetrieveShareURLDialog");
            MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId( messageId);
            String caption = MessageOperationsUIHelper.getCaption(messageHeader, getActivity());
            try {
                BasicMessagingDefaultImpl.getInstance().fetchShareVoxUrl(messageId, caption, new ShareURLRetriever(this, threadId, messageId));
            } catch(Exception e) {
                logger.e(String.format(Locale.US, "Exception occurred when we attempted to fetch message share URL for message ID = %s, exception = %s", messageId, Log.getStackTraceString(e)));
                loadingDialog.dismissAllowingStateLoss();
                new AlertDialog.Builder(requireActivity()).setMessage(R.string.share_vox_error).show();
            }
        }
    }

    /**
     * Tracks "/share" with the message type, then opens a chooser whose text is the caption, a
     * line break, and the URL. Sharing a captioned message therefore gives a two-line text.
     */
    private void fireShareIntent(String url) {
        MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
        JSONObject mpProps = new JSONObject();
        try {
            // A JSONException leaves the property out, and the event is still tracked.
            mpProps.put("content_type", messageHeader.getType().toString());
        } catch (JSONException e) {/**/}
        LanvodexApplication.getInstance().trackMixPanelEvent("/share", mpProps);
        String shareMessage = String.format("%s\n%s", MessageOperationsUIHelper.getCaption(messageHeader, getActivity()), url);
        Intent shareIntent = ShareCompat.IntentBuilder.from(requireActivity())
                .setType("text/plain")
                .setText(shareMessage)
                .setChooserTitle(R.string.share_vox)
                .createChooserIntent();
        startActivity(shareIntent);
    }

    /**
     * Adapts a VoxExportRunnable to the progress dialog's cancel interface by forwarding onCancel
     * to cancel. The mCancelHandler field starts as null, and the save progress observer calls it
     * only when it is set.
     */
    static class CancelHandler implements LineProgressDialog.CancelHandlerInterface {
        final private VoxExportRunnable voxEx;

        private CancelHandler(VoxExportRunnable voxEx) {
            this.voxEx = voxEx;
        }

        @Override
        public void onCancel() {
            voxEx.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissal allowing state loss is used because by onDestroy the activity's state may
        // already be saved, which a plain dismiss would not allow.
        if (saveProgressDialogFragment != null) {
            saveProgressDialogFragment.dismissAllowingStateLoss();
        }
        // Dropping the observer reference here means no further save can be handed this observer
        // from this fragment instance.
        saveProgressObserver = null;

    }

    @Override
    public void onStop() {
        super.onStop();

        //Destroy subscriptions
        MessageBroker.registerObserverForNativeMessage(saveProgressObserver, "export_progress", false);

        // Matches the conditional registration in onStart: only the broker path has something to
        // unregister.
        if (!vmPathEnabled) {
            MessageBroker.registerObserverForNativeMessage(writeStoragePermSelectionObserver, "save_pre_29_write_external_storage_perm", false);
        }
    }

    /**
     * Handles the user's answer to the storage permission request made by SaveClickListener. The
     * answer comes either from MessageBroker or from the view-model binding.
     */
    private final NativeMessageObserver writeStoragePermSelectionObserver = new NativeMessageObserver() {
        @Override
        public void handleMessage(String message, Object msginfo) {
            if (StringUtils.isEmpty(message)) {
                Utils.handleException(logger, new Exception("MessageActionButtonsFragment: No operation passed"));
                return;
            }
            if (message.equals("save_pre_29_write_external_storage_perm")) {
                // The cast assumes msginfo is an Integer. Value 0 replays the save click and value
                // 1 shows a permission-required toast; any other value is ignored.
                int permissionSelection = (int) msginfo;
                switch (permissionSelection) {
                    case 0:
                        // callOnClick returns false when no listener is attached. For example, if
                        // the save button was hidden for a video message, replaying it fails and
                        // shows the error toast.
                        if (saveButton == null || !saveButton.callOnClick()) {
                            Toast.makeText(getActivity(), R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 1:
                        Toast.makeText(getActivity(), R.string.storage_perm_required, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    /**
     * Receives the thread picked in RevoxSelection. RevoxClickListener starts that selection from
     * the parent fragment when there is one, so this method gets the result only when this
     * fragment has no parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RevoxSelection.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            //Try sending the revox for the messageId
            String destThreadId = data.getStringExtra("thread_id");
            MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            try {
                // The header is read at result time. A failure to start the send is only logged,
                // and request failures are reported by the delegate.
                BasicMessagingDefaultImpl.getInstance().sendRevoxMessage(messageHeader, destThreadId, new RevoxOperationDelegate(messageId, destThreadId));
            } catch (Exception e) {
                logger.e(String.format(Locale.US, "Failed to revox message with msgID = %s to threadId = %s due to exception %s", messageId, destThreadId, Log.getStackTraceString(e)));
            }
        }
    }

    /**
     * Records analytics for a revox request. Success tracks "/revox" with the favorite flag set to
     * false, and marks the profile for pro users. Failure tracks "/revox/failed" with the status
     * code and error text.
     */
    private static class RevoxOperationDelegate extends SimpleRVNetClientDelegate {
        String destThreadId;
        protected String messageId;

        private RevoxOperationDelegate(String messageId, String destThreadId) {
            this.messageId = messageId;
            this.destThreadId = destThreadId;
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String payload) {
            if (LanvodexApplication.getInstance().isLanvodexPro()) {
                LanvodexApplication.getInstance().setMixPanelProfileProperty("/used_revox", "True");
            }
            MessageHeader msgHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            JSONObject eventProps = new JSONObject();
            try {
                populateMixpanelProps(msgHeader, eventProps);
                eventProps.put("favorite", false);
            } catch (JSONException e) {/**/}

            LanvodexApplication.getInstance().trackMixPanelEvent("/revox", eventProps);
            // Returns the base class result, so this delegate only adds tracking on top of the
            // default handling.
            return super.didSucceedWithStatusCode(request, statusCode, payload);
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String error, int statusCode) {
            super.didFailWithError(request, error, statusCode);
            MessageHeader msgHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            JSONObject eventProps = new JSONObject();
            try {
                populateMixpanelProps(msgHeader, eventProps);
                eventProps.put("code", statusCode)
                .put("error", error);
            } catch (JSONException e) {/**/}

            LanvodexApplication.getInstance().trackMixPanelEvent("/revox/failed", eventProps);
        }

        /**
         * Adds the current time, formatted with SessionManager's analytics formatter, and the
         * message content type. msgHeader must be non-null because getType is called on it.
         */
        static void populateMixpanelProps(MessageHeader msgHeader, JSONObject eventProps) throws JSONException {
            eventProps.put("timestamp", SessionManager.mixpanelDateFormatter.format(new Date()))
                    .put("content_type", msgHeader.getType());
        }
    }

    /**
     * Tracks the result of a star request. Success posts "/favorite" with the helper's base
     * properties plus a timestamp and content type. Failure posts to "/revox/failed", the same
     * event name that revox failures use.
     */
    private static final class StarOperationDelegate extends SimpleRVNetClientDelegate {
        private final String messageId;
        private StarOperationDelegate(String messageId) {
            this.messageId = messageId;
        }
        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int statusCode, String payload) {
            MessageHeader msgHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            JSONObject eventProps = MessageOperationsUIHelper.createMpPropertyJson(msgHeader, "message_details");
            try {
                RevoxOperationDelegate.populateMixpanelProps(msgHeader, eventProps);
            } catch (JSONException e) {/**/}

            LanvodexApplication.getInstance().trackMixPanelEvent("/favorite", eventProps);
            return super.didSucceedWithStatusCode(request, statusCode, payload);
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String error, int statusCode) {
            super.didFailWithError(request, error, statusCode);
            MessageHeader msgHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            JSONObject eventProps = new JSONObject();
            try {
                RevoxOperationDelegate.populateMixpanelProps(msgHeader, eventProps);
                eventProps.put("code", statusCode)
                .put("error", error);
            } catch (JSONException e) {/**/}

            LanvodexApplication.getInstance().trackMixPanelEvent("/revox/failed", eventProps);
        }
    }

    /**
     * Needs network before opening the thread picker. Offline, it shows the no-network toast and
     * starts nothing.
     */
    private final class RevoxClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (ConnectivityListener.getInstance().hasNetwork()) {
                Intent threadListIntent = new Intent(getActivity(), RevoxSelection.class);
                Fragment targetFragment = getParentFragment() != null ? getParentFragment() : MessageActionButtonsFragment.this;
                targetFragment.startActivityForResult(threadListIntent, RevoxSelection.REQUEST_CODE);
            } else {
                ActivityUtils.displayNoNetworkToast(v.getContext());
            }
        }
    }

    /**
     * Reads the header and the cursor fresh at click time, since the starred state may have
     * changed since the label was set. A missing cursor stops with an error toast.
     */
    private final class StarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            MessageHeader msgHeader = MessageController.getInstance().messageHeaderForMessageId(messageId);
            String pivotedMessage = MessageOperationsUIHelper.getRevoxMessageIDFromMessageHeader(msgHeader);
            ConversationDetailCursor cursor = MessageController.getInstance().getConversationDetailCursor();
            if (cursor == null) {
                Toast.makeText(v.getContext(), R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
                return;
            }
            boolean messageStarred = cursor.isRecipientFound(pivotedMessage, Utils.getStarredChatThreadId());
            // The starred chat is checked before the starred flag, so unstarring from the
            // favourites chat also closes the activity. From any other chat, the click flips
            // between unstar and star.
            if (isFavouritesChat) {
                unstarMessage(msgHeader, cursor);
                requireActivity().finish();
            } else if (messageStarred) {
                unstarMessage(msgHeader, cursor);
            } else {
                starMessage(msgHeader);
            }
        }

        @SuppressWarnings("TypeMayBeWeakened")
        private void unstarMessage(MessageHeader messageHeader, ConversationDetailCursor cursor) {
            if (messageHeader != null) {
                String starredChatThreadId = Utils.getStarredChatThreadId();
                String pivot = messageHeader.getMessageId();
                String toUnstar = pivot;
                if (!Utils.isStarredChat(messageHeader.getThreadId())) {
                    toUnstar = cursor.getMessageIdForRevoxMessageId(pivot, starredChatThreadId);
                }
                try {
                    BasicMessagingDefaultImpl.getInstance().unStarMessage(toUnstar, null);
                    if (!Utils.isStarredChat(messageHeader.getThreadId())) {
                        cursor.removeRevoxMappingForMessageId(pivot, starredChatThreadId);
                    }
                    // The label, the "unstarred" post and the tracking run only if the unstar call
                    // did not throw. Any exception shows an error toast and leaves the label as it was.
                    starButton.setText(R.string.add_to_favorites);
                    // Lets other observers registered for "unstarred" update their views for this
                    // message.
                    MessageBroker.postMessage("unstarred", messageHeader, messageId, false);
                    JSONObject mpProps = MessageOperationsUIHelper.createMpPropertyJson(messageHeader, "message_details");
                    LanvodexApplication.getInstance().trackMixPanelEvent("/unfavorite", mpProps);
                } catch (Exception e) {
                    Utils.handleException(logger, e);
                    Toast.makeText(starButton.getContext(), R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
                }
            }

        }

        /**
         * The label flips to "remove" as soon as the request is issued, before
         * StarOperationDelegate reports a result. A thrown exception leaves the label unchanged
         * and tracks a failure event with no properties.
         */
        private void starMessage(MessageHeader messageHeader) {
            try {
                BasicMessagingDefaultImpl.getInstance().starMessage(messageHeader, new StarOperationDelegate(messageId));
                starButton.setText(R.string.remove_from_favorites);
            } catch (Exception e) {
                LanvodexApplication.getInstance().trackMixPanelEvent("/revox/failed", null);
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference, so a pending request does not keep it alive. The
     * URL is cached on the conversation even when the fragment is gone, so a later share can reuse
     * it without a request.
     */
    private static class ShareURLRetriever extends SimpleRVNetClientDelegate {
        private final String threadId;
        private final String messageId;
        private final WeakReference<MessageActionButtonsFragment> fragmentRef;
        public ShareURLRetriever(MessageActionButtonsFragment fragment, String threadId, String messageId) {
            this.threadId = threadId;
            this.messageId = messageId;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jsonObj) {
            super.didReceiveJSONObject(request, jsonObj);
            try {
                // A response without "sharing_url" throws here. The catch below handles it, and
                // nothing is cached or shared.
                String sharingUrl = jsonObj.getString("sharing_url");
                Conversation msgConvo = ConversationController.getInstance().getConversationWithThreadId(threadId);
                msgConvo.appendSharedUrls(messageId, sharingUrl);
                MessageActionButtonsFragment fragment = fragmentRef.get();
                if (fragment != null &&
                        fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                    // The callback may arrive off the main thread, so the dialog and the chooser
                    // are started on the UI thread, and only while the activity is not finishing.
                    fragment.getActivity().runOnUiThread(() -> {
                        fragment.loadingDialog.dismissAllowingStateLoss();
                        fragment.fireShareIntent(sharingUrl);
                    });
                }
            } catch (Exception e) {
                Utils.handleException(logger, e);
            }
        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String error, int statusCode) {
            super.didFailWithError(request, error, statusCode);
            MessageActionButtonsFragment fragment = fragmentRef.get();
            if (fragment != null &&
                    fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.getActivity().runOnUiThread(() -> {
                    // A failure only closes the loading dialog; no error message is shown to the
                    // user.
                    if (fragment.loadingDialog.isVisible()) {
                        fragment.loadingDialog.dismissAllowingStateLoss();
                    }
                });
            }
        }
    }

    CancelHandler mCancelHandler = null;
    CircularProgressDialog saveProgressDialogFragment;
    private DialogFragment loadingDialog;
    /**
     * Ignores progress below 100 and any other message key. Example: 99 does nothing; 100 with key
     * "export_progress" schedules, after 1000 ms, the dialog dismissal and a toast with the
     * storage location, and cancels the export handler right away if one is set.
     */
    private NativeMessageObserver saveProgressObserver = new NativeMessageObserver() {
        @Override
        public void handleMessage(String message, Object msginfo) {
            if (StringUtils.isEmpty(message)) return;
            // The cast happens before the key check, so msginfo must be an ExportProgress for any
            // message this observer receives.
            final VoxExportRunnable.ExportProgress exportProgress = (VoxExportRunnable.ExportProgress) msginfo;
            if (exportProgress.percentage >= 100 && message.equals("export_progress")) {
                //Task complete
                Utils.getMainHandler().postDelayed(() -> {

                    // First tries the dialog reference returned by MessageSaveHelper. When that is
                    // null or dismissing throws, the dialog is looked up by its
                    // "CircularProgressDialog" tag in the activity's fragment manager.
                    boolean fragmentDismissed = false;
                    if (saveProgressDialogFragment != null) {
                        try {
                            saveProgressDialogFragment.dismissAllowingStateLoss();
                            fragmentDismissed = true;
                        } catch (Exception exception) {
                            //No-op
                        }
                    }

                    //Last resort
                    if (!fragmentDismissed) {
                        try {
                            FragmentActivity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                Fragment progressDialog = activity.getSupportFragmentManager().findFragmentByTag("CircularProgressDialog");
                                if (progressDialog instanceof DialogFragment) {
                                    if (progressDialog.isAdded() && !progressDialog.isRemoving()) {
                                        ((DialogFragment) progressDialog).dismissAllowingStateLoss();
                                    } else {
                                        ((DialogFragment) progressDialog).dismissAllowingStateLoss();
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            Utils.handleException(logger, exception);
                        }
                    }

                    // Checked again here because the activity may have started finishing during
                    // the one-second delay.
                    if (getActivity() != null && !getActivity().isFinishing())
                        Toast.makeText(getActivity(), getString(R.string.message_saved_at) +
                                exportProgress.storageLocation, Toast.LENGTH_LONG).show();
                }, 1000);

                // Runs immediately, not inside the delayed block, so the handler is cancelled
                // before the dialog is dismissed.
                if (mCancelHandler != null) mCancelHandler.onCancel();
            }
        }
    };


    /**
     * Before saving, a permission check runs. When isAndroidVersionGreaterThanP is false and write
     * storage is not available, only a permission request is made. The grant comes back through
     * writeStoragePermSelectionObserver, which replays this click.
     */
    private final class SaveClickListener implements View.OnClickListener {
        private final String messageId;
        private SaveClickListener(String messageId) {
            this.messageId = messageId;
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            if (!BuildConfigUtil.Companion.isAndroidVersionGreaterThanP() && !PermUtils.isWriteExternalStorageAvailable(v.getContext())) {
                PermUtils.requestForWriteStorage(MessageActionButtonsFragment.this.getActivity());
            } else {
                saveMessage(context);
            }
        }

        private void saveMessage(Context context) {
            // The header is read at click time. If it is gone, a save-failed toast is shown
            // instead of an error report.
            MessageHeader messageHeader = MessageController.getInstance().messageHeaderForMessageId(this.messageId);
            if (messageHeader == null) {
                Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
            } else {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    Utils.handleException(logger, new Exception("MessageActionButtonsFragment: No activity found"));
                    Toast.makeText(LanvodexApplication.getContext(), R.string.unexpected_error_desc, Toast.LENGTH_LONG).show();
                } else {
                     // The returned progress dialog is stored so that saveProgressObserver and
                     // onDestroy can dismiss it. saveProgressObserver is handed over so export
                     // progress reaches this fragment.
                     saveProgressDialogFragment = MessageSaveHelper.saveMessage(context, messageHeader, activity.getSupportFragmentManager(), saveProgressObserver, MessageActionButtonsFragment.purchaseProFrom);
                     trackMixpanelEvent(messageHeader);
                }
            }
        }

        private void trackMixpanelEvent(MessageHeader messageHeader) {
            JSONObject properties = new JSONObject();
            try {
                Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(messageHeader.getThreadId());
                // A conversation that cannot be found is tracked with a participant count of 0
                // rather than skipping the event.
                int participantsCount = conversation == null ? 0 : conversation.getParticipantsCount();
                properties.putOpt("content_type", messageHeader.getType().toString())
                        .put("participant_count", participantsCount)
                        .putOpt("message_originator", (SessionManager.getInstance().isMyUsername(messageHeader.getFrom()) ? "Self" : "Other"));
            } catch (JSONException jSONException) {/**/}
            LanvodexApplication.getInstance().trackMixPanelEvent("/save", properties);
        }
    }

    /**
     * Starts reporting the sender of a message. Reporting is refused with a toast when there is no
     * active conversation, the active one is the walky bot, or its thread differs from the
     * message's thread.
     */
    private class ReportMessageClickListener implements View.OnClickListener {
        private final MessageHeader mMessageHeader;

        ReportMessageClickListener(MessageHeader messageHeader) {
            mMessageHeader = messageHeader;
        }

        @Override
        public void onClick(View view) {
            Conversation activeConversation = ConversationController.getInstance().getActiveConversation();

            if (activeConversation == null
                    || activeConversation.isLanvodexWalkyBot()
                    || !activeConversation.getThreadId().equals(mMessageHeader.getThreadId())) {
                Toast.makeText(MessageActionButtonsFragment.this.getActivity(),
                        R.string.self_reporting_not_permitted, Toast.LENGTH_SHORT).show();
                return;
            }

            Activity activity = MessageActionButtonsFragment.this.getActivity();
            // Stops quietly when there is no activity or it is finishing, because the profile
            // observer is built around that activity.
            if (activity == null || activity.isFinishing()) return;

            ReportUserOptionsDialogAdapter.Companion.DelayedProfileCreationObserver observer =
                    new ReportUserOptionsDialogAdapter.Companion.DelayedProfileCreationObserver(activity, mMessageHeader.getMessageId());
            // Fetches the sender's profile by the message's from id. The observer gets the
            // activity and message id, so the report can continue once the profile is available.
            ProfilesController.getInstance().getProfileForUserId(mMessageHeader.getFrom(), true, observer);
        }
    }
}
