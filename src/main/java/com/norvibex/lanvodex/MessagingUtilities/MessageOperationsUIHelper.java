/*
 * Turns a user's chosen action on one chat message into the matching messaging call, dialog,
 * screen or permission prompt, and reports the outcome to a single listener as a Bundle. The
 * actions are share, star, unstar, revox, share to profile, recall, reply, translate and save.
 * startMessageOperation is the usual entry point: it resolves the conversation's selected message
 * and applies network, feature and purchase gates. For most codes it then fills a Bundle with a
 * CHOICE code and extras and hands it to intereractWithMessage, which dispatches on that code.
 * Network-backed actions finish through MessageOperationsClientDelegate or a database completion
 * callback, while reply, recall and share call the listener directly. The keys and codes declared
 * here and on MessageOperationUIListener form the contract that both sides read.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailCursor;
import com.norvibex.lanvodex.ConversationDetailList.MessageDetailActivity;
import com.norvibex.lanvodex.ConversationDetailList.RevoxSelection;
import com.norvibex.lanvodex.ConversationDetailList.TranslationUtils;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.VoxExportRunnable;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.CircularProgressDialog;
import com.norvibex.lanvodex.Utils.ActivityUtils;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.billing.ProPlusAiUtil;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Objects;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one activity and one listener for its whole life. Both are final and
 * are used for dialogs, toasts, started screens and result callbacks.
 */
public class MessageOperationsUIHelper
{

    /**
     * Source tag passed to purchase screens, analytics properties and translation tracking,
     * marking the chat screen as where the action began.
     */
    public static final String purchaseProFrom = "chatScreen";
    public static final String MESSAGE_ID = "message_id";
    /**
     * DEST_THREAD_ID and URL (below) both hold the string "url", so within one Bundle they address
     * the same entry.
     */
    public static final String DEST_THREAD_ID =  "url";

    private static final RVLog logger = new RVLog("MessageOperationsUIHelper");
    public static final String TITLE = "title";
    /**
     * Carries a JSON string. In the share flow it holds the URL and GET_SAVE_URL fields; in
     * network results it holds the raw server response.
     */
    public static final String PAYLOAD =  "payload";

    /**
     * Inside the share payload, true means the sharing link must first be fetched from the server,
     * and false means URL already holds it.
     */
    public static final String GET_SAVE_URL =  "get_url";
    public static final String URL =  "url";
    /**
     * Receives every result Bundle produced here. Some paths check it for null and some call it
     * directly.
     */
    private final MessageOperationUIListener registeredUIListener;
    /**
     * Choice codes run consecutively from BASE: SHARE_MESSAGE is 9601, STAR_A_MESSAGE 9602, up to
     * SAVE_MESSAGE_OPTION at 9611. Inserting a code in the middle shifts every later value.
     */
    private static final int BASE 				 = 9600;
    public static final int SHARE_MESSAGE		= BASE + 1;
    public static final int STAR_A_MESSAGE		= SHARE_MESSAGE + 1;
    public static final int RECALL_MESSAGE		= STAR_A_MESSAGE + 1;
    public static final int REVOX_MESSAGE		= RECALL_MESSAGE + 1;
    public static final int UNSTAR_A_MESSAGE	= REVOX_MESSAGE + 1;
    public static final int SHARE_CHAT_LINK		= UNSTAR_A_MESSAGE + 1;
    public static final int SHARE_TO_PROFILE	= SHARE_CHAT_LINK + 1;
    public static final int TIMELINE_RECALL     = SHARE_TO_PROFILE + 1;
    public static final int REPLY_TO_MESSAGE    = TIMELINE_RECALL + 1;
    public static final int TRANSLATE 		 	= REPLY_TO_MESSAGE + 1;
    public static final int SAVE_MESSAGE_OPTION = TRANSLATE + 1;

    /**
     * At 9700 it sits outside the consecutive range, so it matches no case and serves as the
     * default when a Bundle lacks CHOICE.
     */
    public static final int UNKNOWN			= BASE + 100;
    public static final String CHOICE = "choice";
    /**
     * True when the reply bar has just been opened for a message, false when that bar's dismiss
     * action closed it.
     */
    public static final String REPLIED_TO_SELECTED = "replied_to_selected";
    /**
     * Used as the context for toasts, dialogs, intents and view lookups, and as the host for
     * started activities and the fragment manager.
     */
    final LanvodexActivity mActivity;

    public MessageOperationsUIHelper(MessageOperationUIListener registeredUIListener, LanvodexActivity activity)
    {
        this.registeredUIListener = registeredUIListener;
        this.mActivity = activity;

    }
    /**
     * Dispatches on the CHOICE code in resultBundle and reads only the extras that code needs.
     * TRANSLATE and SAVE_MESSAGE_OPTION have no case here, because startMessageOperation handles
     * them itself. A JSONException from a malformed share payload propagates to the caller.
     */
    public void intereractWithMessage(MessageHeader m, Bundle resultBundle) throws JSONException {
        // A missing header ends the call silently, so callers get no listener result for it.
        if(m == null) return;
        // If CHOICE is absent, the value falls back to UNKNOWN, which matches no case, so nothing
        // happens.
        int choice = resultBundle.getInt(CHOICE, UNKNOWN);
        switch(choice) {
            // Both share codes take the same path. The only difference is the isChatLink flag,
            // computed as choice == SHARE_CHAT_LINK, which selects the chooser title.
            case SHARE_CHAT_LINK: //fall through
            case SHARE_MESSAGE:
                String payload = resultBundle.getString(PAYLOAD);
                String title = resultBundle.getString(TITLE);
                // An empty or missing payload skips sharing entirely, with no listener callback.
                if (!TextUtils.isEmpty(payload)) {
                    JSONObject jobj = new JSONObject(payload);
                    // optString yields an empty string when the payload has no URL, which is the
                    // case whenever GET_SAVE_URL is true.
                    String url = jobj.optString(URL);
                    boolean getSavedVoxURL = jobj.optBoolean(GET_SAVE_URL);
                    String caption = getCaption(m,mActivity);
                    // With GET_SAVE_URL true, the link is fetched asynchronously and the share
                    // intent is sent from the network callback; otherwise the cached URL is shared
                    // at once.
                    if (getSavedVoxURL) {
                        this.getSaveVoxURL(m.getMessageId(), title, caption, choice == SHARE_CHAT_LINK);
                    } else {
                        sendShareIntent(m.getMessageId(), url, title, caption, choice == SHARE_CHAT_LINK);
                    }
                }
                break;
            case STAR_A_MESSAGE:
                favoriteMessage(m);
                break;
            case SHARE_TO_PROFILE:
                shareToProfile(m);
                break;
            case TIMELINE_RECALL://fall through
            case RECALL_MESSAGE:
                recallMessage(m,choice);
                break;

            case REVOX_MESSAGE:
                // The destination thread comes from the Bundle, set by handleRevoxOperation from
                // the selection screen's result.
                String destinationThreadId = resultBundle.getString(DEST_THREAD_ID);
                revoxMessage(m,destinationThreadId);
                break;
            case UNSTAR_A_MESSAGE:
                // The id comes from the Bundle rather than from m, because startMessageOperation
                // picks either the selected message or its starred copy's id.
                String messageId = resultBundle.getString(MESSAGE_ID);
                unfavoriteMessage(messageId);
                break;
            case REPLY_TO_MESSAGE:
                replyToMessage(m,resultBundle);
                break;
        }
    }

    /**
     * Returns the text placed before a shared link. Text and participant-change messages use their
     * own body; audio, image and video use a fixed localized phrase.
     */
    public static String getCaption(MessageHeader m, Context context ) {
        switch (m.getType())
        {
            case ADD_PARTICIPANTS:
            case REMOVE_PARTICIPANT:
            case TEXT:
                return m.getBody();

            case AUDIO:
            case AUDIO_UPDATE:
                return context.getString(R.string.share_vox_audio_message);

            case IMAGE:
                return context.getString(R.string.share_vox_picture_message);

            case VIDEO:
                return context.getString(R.string.share_vox_video_message);

            // Any other type gets an empty caption, so the shared text starts with the newline
            // that sendShareIntent inserts.
            default:
                return "";
        }
    }
    /**
     * Sends a copy of m into destinationThreadId. The delegate reports success or failure later
     * with REVOX_MESSAGE and that thread id.
     */
    private void revoxMessage(MessageHeader m, String destinationThreadId)
    {
        try
        {
            // Exceptions thrown while starting the request are only logged, and the listener
            // receives nothing for them.
            BasicMessagingDefaultImpl.getInstance().sendRevoxMessage(m, destinationThreadId, new MessageOperationsClientDelegate(REVOX_MESSAGE,destinationThreadId,registeredUIListener));
        }
        catch(Exception ex)
        {
            Utils.handleException(logger, ex);
        }
    }

    /**
     * Starring sends the message to the starred-chat thread. The delegate records that thread as
     * the destination in its result Bundle.
     */
    private void favoriteMessage(MessageHeader m)
    {
        try
        {
            BasicMessagingDefaultImpl.getInstance().starMessage(m, new MessageOperationsClientDelegate(STAR_A_MESSAGE,Utils.getStarredChatThreadId(),registeredUIListener));
        }
        catch(Exception ex)
        {
            Utils.handleException(logger, ex);
        }
    }

    /**
     * Reuses the revox send with the user's own timeline thread as the destination, reported under
     * SHARE_TO_PROFILE.
     */
    private void shareToProfile(MessageHeader m)
    {
        try
        {
            BasicMessagingDefaultImpl.getInstance().sendRevoxMessage(m,Utils.getMyTimelineThreadId(),new MessageOperationsClientDelegate(SHARE_TO_PROFILE,Utils.getMyTimelineThreadId(),registeredUIListener));
        }
        catch(Exception ex)
        {
            Utils.handleException(logger, ex);
        }
    }

    /**
     * Shows a cancelable progress dialog, then deletes the starred copy with the given id. The
     * outcome arrives through a DBCompletion callback.
     */
    private void unfavoriteMessage(String messageIdOfRevoxMessage)
    {
        try
        {
            // The dialog is dismissed in both the success and the failure callback.
            final ProgressDialog helperDialog = showDialog(R.string.unstarring, null);
            // Exactly one of run or exception is expected per call. Both build a fresh Bundle for
            // the listener.
            BasicMessagingDefaultImpl.getInstance().unStarMessage(messageIdOfRevoxMessage, new Batcher.DBCompletion()
            {
                @Override
                public void run(long rowId, int newCount)
                {
                    Bundle intent = new Bundle();
                    intent.putInt(CHOICE, UNSTAR_A_MESSAGE);
                    if (helperDialog != null){
                        helperDialog.dismiss();
                    }

                    if (registeredUIListener != null) {
                        intent.putInt(MessageOperationUIListener.KEY_RESULT_CODE, MessageOperationUIListener.OPERATION_SUCESS);
                        intent.putString(MESSAGE_ID, messageIdOfRevoxMessage);
                        // The starred chat's preview is refreshed before the listener runs, so a
                        // listener that redraws the list sees the updated preview.
                        ConversationController.getInstance().updateConversationWithLatestPreviewByThreadId(Utils.getStarredChatThreadId());
                        registeredUIListener.onInteractionCompleted(intent);
                    }

                }

                @Override
                public void exception(long id, String errMsg)
                {
                    // The failure Bundle carries only the result code and error message, with no
                    // CHOICE or MESSAGE_ID.
                    Bundle intent = new Bundle();
                    if (helperDialog != null){
                        helperDialog.dismiss();
                    }
                    if (registeredUIListener != null) {
                        intent.putInt(MessageOperationUIListener.KEY_RESULT_CODE, MessageOperationUIListener.OPERATION_FAILURE);
                        intent.putString(MessageOperationUIListener.KEY_ERROR_MESSAGE, errMsg);
                        registeredUIListener.onInteractionCompleted(intent);
                    }
                }

            });
        }
        catch(Exception ex)
        {
            Utils.handleException(logger, ex);
        }
    }

    /**
     * Adds the replied-to message's fields to the caller's own Bundle and passes that same Bundle
     * to the listener. Keys written earlier therefore stay unless overwritten.
     */
    private void replyToMessage(MessageHeader messageHeader, Bundle resultBundle){
        try {
            // A null header shows a "not permitted" toast on the UI thread and sends no listener
            // result.
            if (messageHeader == null) {
                handleNullMessageHeader();
                return;
            }
            Objects.requireNonNull(resultBundle, "resultBundle cannot be null");
            // These six keys are written for every type. Body is the raw body until a
            // type-specific case below replaces it.
            resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_THREAD_ID, messageHeader.getThreadId());
            resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_MESSAGE_ID, messageHeader.getMessageId());
            resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_CONTENT_TYPE, messageHeader.getType().toString());
            resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_SENDER_NAME, ReplyUiUtil.getRepliedToSenderName(messageHeader));
            resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_FROM, messageHeader.getFrom());
            resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_BODY, messageHeader.getBody());

            /*CONTENT TYPE SPECIFIC OPERATIONS*/
            switch (messageHeader.getType()) {
                // Audio also gets its duration as formatted text, converted from getDurationMs
                // milliseconds.
                case AUDIO:
                    resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_DURATION, Utils.getFormattedDuration(messageHeader.getDurationMs()));
                    break;
                case TEXT:
                    // For text, only a FILE_SHARE subtype adds extras. Any other subtype keeps
                    // just the common keys.
                    MessageHeader.CONTENT_TYPES contentType = MessageHeader.getContentTypeFromString(messageHeader.getSubType());
                    if (contentType == MessageHeader.CONTENT_TYPES.FILE_SHARE) {
                        JSONObject contentJSON = messageHeader.getContentJson();
                        if (contentJSON != null) {
                            // The body is replaced by text built from the file_name field, and the
                            // full content JSON is kept for the reply preview.
                            resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_BODY,
                                    ReplyUiUtil.getDropboxBody(contentJSON.optString("file_name")));
                            resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_CONTENT_JSON, contentJSON.toString());
                        }
                        // The subtype key is set even when the content JSON is null.
                        resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_SUB_CONTENT_TYPE, contentType.toString());
                    }
                    break;
                case IMAGE:
                    // Image replies always carry the content JSON. A GIF additionally gets the
                    // literal body "Gif".
                    resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_CONTENT_JSON, messageHeader.getContentJson().toString());
                    if (ReplyUiUtil.isGif(messageHeader)) {
                        resultBundle.putString(MessageOperationUIListener.KEY_REPLIED_TO_BODY,
                                "Gif");
                    }

                    break;
            }
            // Any exception from the steps above, including from the listener, goes to
            // handleException and is reported.
            registeredUIListener.onInteractionCompleted(resultBundle);
        } catch (Exception e) {
            handleException(e.getMessage(), e);
        }
    }

    /**
     * Runs the permission checks first, then asks for confirmation, and only on "yes" sends the
     * recall request for this single message id.
     */
    private void recallMessage(MessageHeader header, int choice){
        String msgThreadId = header.getThreadId();
        String msgFromUsername = header.getFrom();
        String myUsername = SessionManager.getInstance().getUserId();
        // The sender may always recall. Anyone else is refused in a one-on-one thread and, in
        // group threads, must pass the admin check.
        if(!myUsername.equals(msgFromUsername)){
            if(Utils.isHotline(msgThreadId)){
                Toast.makeText(mActivity, mActivity.getString(R.string.recall_1_on_1_check_failed), Toast.LENGTH_LONG).show();
                return;
            }
            Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(msgThreadId);
            // Both admin control enabled on the conversation and this user being among its
            // administrators are required. Failing either shows a toast and stops.
            if(conversation != null)
            if(!conversation.isAdminControl() || !conversation.isAdministrator(myUsername)){
                Toast.makeText(mActivity, mActivity.getString(R.string.recall_admin_check_failed), Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The tap is tracked before the dialog appears, so it is recorded even when the user
        // cancels.
        JSONObject jsonObject = createMpPropertyJson(header,purchaseProFrom);
        LanvodexApplication.getInstance().trackMixPanelEvent("/message_recall_tap",jsonObject);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.recall_confirm)
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    try {
                        // The listener is told right after the recall call returns, with only the
                        // original choice, so TIMELINE_RECALL and RECALL_MESSAGE stay
                        // distinguishable.
                        BasicMessagingDefaultImpl.getInstance().recallMessage(header.getThreadId(),new String[]{header.getMessageId()});
                        if (registeredUIListener != null){
                            Bundle bundle = new Bundle();
                            bundle.putInt(CHOICE, choice);
                            registeredUIListener.onInteractionCompleted(bundle);
                        }
                    } catch (Exception e) {
                        // A failed recall call is only logged; the listener receives nothing in
                        // that case.
                        Utils.handleException(logger, e);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    // User cancelled the dialog
                    dialog.dismiss();
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Builds analytics properties for a message: type, chat size, forwarded and replied flags, who
     * sent it, where the action started, and whether it was consumed.
     */
    public static JSONObject createMpPropertyJson(MessageHeader header,String from){
        JSONObject jsonObject = new JSONObject();
        try{

            jsonObject.put("media_type",header.getType().toString());
            String threadId = header.getThreadId();
            Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
            if(conversation != null){
                List<String> participants = conversation.getParticipants();
                // chat_size is written only when the conversation is found. A conversation with a
                // null participant list counts as 0.
                int size = (participants == null) ? 0 : participants.size();
                jsonObject.put("chat_size",size);
            }
            jsonObject.put("forwarded",(header.getRevoxJSON() != null) ? "Yes" : "No");
            jsonObject.put("repliedTo",(header.getRepliesToJSON() != null) ? "Yes" : "No");
            boolean myMessage = SessionManager.getInstance().isMyUsername(header.getFrom());
            String sender = myMessage ? "Self" : "Other";
            jsonObject.put("message_originator",sender);
            // An empty or null from is recorded as "message_details".
            jsonObject.put("from", !TextUtils.isEmpty(from) ? from : "message_details");
            jsonObject.put("consumed",header.isConsumed());
        }
        catch (Exception ignored) {
        }
        // Exceptions are swallowed, so the returned object may hold only the keys written before
        // the failure.
        return jsonObject;
    }

    /**
     * Returns the id of the message a forwarded copy came from, or the header's own id when it is
     * not a copy. A null header yields null.
     */
    public static String getRevoxMessageIDFromMessageHeader(MessageHeader msgHdr){
        if (msgHdr == null){
            return null;
        }
        String revoxMsgId = msgHdr.getRevoxMessageID();
        if (TextUtils.isEmpty(revoxMsgId)){
            revoxMsgId = msgHdr.getMessageId();
        }

        return revoxMsgId;
    }
    /**
     * Decides whether the recall option is offered. The checks run in order, and the first one
     * that applies decides the answer.
     */
    public static boolean shouldRecallBeVisible(MessageHeader messageHeader){
        String msgThreadId = messageHeader.getThreadId();
        String msgFromUsername = messageHeader.getFrom();
        String myUsername = SessionManager.getInstance().getUserId();
        // Starred chats and hidden messages never offer recall.
        if(Utils.isStarredChat(msgThreadId) || messageHeader.getMeta().isHidden()) return false;
        RecallOperationStateManager rsm = RecallOperationStateManager.getInstance();
        // While a recall for this id is already running, the option is hidden so it cannot be
        // started twice.
        if(rsm.isRecallInProgress(messageHeader.getMessageId())) return false;
        // The sender always sees recall here, including in one-on-one threads, before the
        // single-line check below.
        if(myUsername.equals(msgFromUsername)) return true;
        // For someone else's message, single-line threads never offer recall; group threads
        // require this user to be an administrator.
        if(Utils.isSingleline(msgThreadId)) return false;
        Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(msgThreadId);
        return conversation != null && conversation.getAdministrators().contains(myUsername);
    }

    /**
     * Entry point for a menu action on the conversation's selected message. Each case either
     * builds a CHOICE Bundle for intereractWithMessage or opens a screen or dialog directly.
     */
    public void startMessageOperation(Conversation conversation, int actionCode)
    {
        // The stored conversation is looked up again by thread id, so the selected message id
        // comes from the controller's copy rather than from the argument.
        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(conversation.getThreadId());
        String msgId = conv.getSelectedMessageId();
        MessageHeader m = MessageController.getInstance().messageHeaderForMessageId(msgId);
        Bundle intent = new Bundle();

        switch(actionCode) {
            case SHARE_MESSAGE:
                intent.putInt(CHOICE, SHARE_MESSAGE);
                // The share title names the current user via their profile name.
                intent.putString(TITLE, mActivity.getString(R.string.share_vox_from, ProfilesController.getInstance().getMyProfile().getName()));
                try
                {
                    // Links already created are kept per message id in the conversation's
                    // shared-message URLs. A hit reuses the stored link instead of asking the
                    // server again.
                    JSONObject sharedMessages = conv.getSharedMessageUrls();
                    JSONObject payload = new JSONObject();
                    String messageId = m.getMessageId();
                    //check if we already have a share link for this message?
                    if(sharedMessages != null && sharedMessages.has(messageId)) {
                        //create payload and pass it to sharable message listener
                        payload.putOpt(URL, sharedMessages.optString(messageId));
                        payload.putOpt(GET_SAVE_URL, false);
                    }
                    else {
                        payload.putOpt(GET_SAVE_URL, true);
                    }

                    // The payload travels as a string and is parsed back into JSON by
                    // intereractWithMessage.
                    intent.putString(PAYLOAD, payload.toString());
                    intereractWithMessage(m, intent);
                }
                catch (Exception e)
                {
                    handleException("CF >> Failed with Exception while sending a share link " + e.getMessage(), e);
                }
                break;
            case STAR_A_MESSAGE:

                try
                {
                    // Starring needs the revox feature and a network connection. Without the
                    // feature nothing happens; without network a toast is shown.
                    if(LanvodexApplication.getInstance().getFeatureManager().isRevoxAvailable()) {
                        if (ConnectivityListener.getInstance().hasNetwork()) {
                            ConversationDetailCursor conversationDetailCursor = MessageController.getInstance().getConversationDetailCursor();
                            // Starring checks the original message id, so a forwarded copy counts
                            // as starred when its source has a starred copy.
                            String messageId = getRevoxMessageIDFromMessageHeader(m);
                            String[] revoxRecipients = conversationDetailCursor.getRevoxRecipients(messageId);
                            boolean isFavorited = isMessageFavorited(m.getThreadId(), revoxRecipients);
                            // An already starred message is left alone, so tapping star twice
                            // sends no second request.
                            if (!isFavorited) {
                                //favorite message
                                intent.putInt(CHOICE, STAR_A_MESSAGE);
                                intereractWithMessage(m, intent);
                            }
                        } else {
                            ActivityUtils.displayNoNetworkToast(mActivity);
                        }
                    }
                }
                catch (Exception e)
                {
                    handleException("CF >> Failed with Exception while trying to Favorite a message " + e.getMessage(), e);
                }
                break;
            case UNSTAR_A_MESSAGE:
                try
                {
                    //unfavorite message
                    ConversationDetailCursor conversationDetailCursor = MessageController.getInstance().getConversationDetailCursor();
                    // The starred copy's id is read from the revox mapping before that mapping is
                    // removed for the same ids.
                    String revoxMsgId = getRevoxMessageIDFromMessageHeader(m);
                    final String messageIdOfRevoxMessage = conversationDetailCursor.getMessageIdForRevoxMessageId(revoxMsgId, Utils.getStarredChatThreadId());
                    conversationDetailCursor.removeRevoxMappingForMessageId(revoxMsgId,Utils.getStarredChatThreadId());
                    intent.putInt(CHOICE, UNSTAR_A_MESSAGE);
                    // In the starred chat the selected message is itself the starred copy, so its
                    // own id is unstarred. Elsewhere the mapped copy's id is used.
                    if(Utils.isStarredChat(conv.getThreadId())){
                        intent.putString(MESSAGE_ID, msgId);
                    }
                    else{
                        intent.putString(MESSAGE_ID, messageIdOfRevoxMessage);
                    }
                    intereractWithMessage(m, intent);
                }
                catch(Exception e)
                {
                    handleException("CF >> Failed with Exception while trying to Favorite a message " +e.getMessage(), e);
                }
                break;
            case REVOX_MESSAGE:
                // Revox first opens the destination picker with request code 100. The chosen
                // thread comes back through handleRevoxOperation.
                if(LanvodexApplication.getInstance().getFeatureManager().isRevoxAvailable()) {
                    // start revox selection
                    if (ConnectivityListener.getInstance().hasNetwork()) {
                        Intent revoxSelection = new Intent(mActivity, RevoxSelection.class);
                        mActivity.startActivityForResult(revoxSelection, 100);
                    } else {
                        ActivityUtils.displayNoNetworkToast(mActivity);
                    }
                }
                break;
            case SHARE_TO_PROFILE:
                try {
                    // Same gating as starring: a feature check first, then a network check with a
                    // toast when offline.
                    if(LanvodexApplication.getInstance().getFeatureManager().isRevoxAvailable()) {
                        if (ConnectivityListener.getInstance().hasNetwork()) {
                            intent.putInt(CHOICE, SHARE_TO_PROFILE);
                            intereractWithMessage(m, intent);
                        } else {
                            ActivityUtils.displayNoNetworkToast(mActivity);
                        }
                    }
                }
                catch (Exception e)
                {
                    handleException("CF >> Failed with Exception while sharing to profile " + e.getMessage(), e);
                }
                break;
            case TIMELINE_RECALL:
                intent.putInt(CHOICE, TIMELINE_RECALL);
                try
                {
                    // Timeline recall has no feature gate here, unlike RECALL_MESSAGE below.
                    intereractWithMessage(m, intent);
                }
                catch(Exception e)
                {
                    handleException("CF >> Failed with Exception whil trying to Recall a timeline message " +e.getMessage(), e);
                }
                break;
            case RECALL_MESSAGE:
                intent.putInt(CHOICE, RECALL_MESSAGE);
                // Without the recall feature, the user is sent to the purchase flow instead,
                // tagged with purchaseProFrom.
                if(LanvodexApplication.getInstance().getFeatureManager().isRecallMessageAvailable()){
                    try
                    {
                        intereractWithMessage(m, intent);
                    }
                    catch(Exception e)
                    {
                        handleException("CF >> Failed with Exception while trying to Recall a message " +e.getMessage(), e);
                    }
                }
                else{
                    BillingUtils.navigateToPurchaseRecall(mActivity,purchaseProFrom);
                }
                break;
            case REPLY_TO_MESSAGE:
                // Reply, translate and save bypass intereractWithMessage at this point. Their
                // helpers show toasts or open screens themselves.
                handleReplyToRequest(m,intent);
                break;
            case TRANSLATE:
                handleTranslateRequest(m);
                break;
            case SAVE_MESSAGE_OPTION:
                handleSaveMessageRequest(m);
                break;
        }

    }

    /**
     * Hides the reply bar when the activity is still alive. Nothing happens if the view is absent.
     */
    public void cancelReplyToUI(){
        if ((mActivity != null) && (!mActivity.isFinishing())){
            FrameLayout replyLayout = this.mActivity.findViewById(R.id.reply_to_message);
            if (replyLayout != null){
                replyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reply is offered only for text, audio, image and video. Any other type gets a "Coming soon"
     * toast from handleReplyToRequest.
     */
    private boolean isReplyToImplemented(@NonNull MessageHeader header){
        switch (header.getType()){
            case TEXT:
            case AUDIO:
            case IMAGE:
            case VIDEO:
                return true;
            default:
                return false;
        }
    }
    /**
     * Opens the reply bar and tells the listener twice over its life: once now with
     * REPLIED_TO_SELECTED true, and once with false when the bar is dismissed.
     */
    private void handleReplyToRequest(MessageHeader messageHeader,Bundle intent){
        try {
            if (messageHeader == null){
                handleNullMessageHeader();
                return;
            } else if (!isReplyToImplemented(messageHeader)){
                // The toast is posted to the UI thread through the application, so it is shown
                // even when the caller is on another thread.
                LanvodexApplication.getInstance().runOnUiThread(() ->
                        Toast.makeText(LanvodexApplication.getContext(),
                                "Coming soon", Toast.LENGTH_SHORT).show());
                return;
            }
            // A finishing or missing activity, or a missing reply view, ends with a toast instead
            // of the reply UI.
            if (mActivity != null && !mActivity.isFinishing()){
                FrameLayout replyLayout = this.mActivity.findViewById(R.id.reply_to_message);
                if (replyLayout != null){
                    // The bar is made visible before the listener is told, so the listener sees
                    // the bar already shown.
                    replyLayout.setVisibility(View.VISIBLE);
                    intent.putInt(CHOICE, REPLY_TO_MESSAGE);
                    intent.putBoolean(REPLIED_TO_SELECTED,true);
                    intereractWithMessage(messageHeader, intent);
                    try {
                        // The dismiss callback reuses the same Bundle, which still holds the reply
                        // fields written on the first call, flipping only REPLIED_TO_SELECTED to
                        // false.
                        ReplyUiUtil.addViewToActionBar(messageHeader,replyLayout, () -> {
                            if (replyLayout != null){
                                replyLayout.setVisibility(View.GONE);
                                try {
                                    intent.putInt(CHOICE, REPLY_TO_MESSAGE);
                                    intent.putBoolean(REPLIED_TO_SELECTED,false);
                                    intereractWithMessage(messageHeader, intent);
                                } catch (Exception e) {
                                    Utils.handleException(logger, e);
                                }
                            }
                            return null;
                        });
                    } catch (Exception e) {
                        handleException(e.getMessage(), e);
                    }
                } else {
                    //problem in view
                    LanvodexApplication.getInstance().runOnUiThread(() ->
                            Toast.makeText(LanvodexApplication.getContext(), R.string.self_reporting_not_permitted, Toast.LENGTH_SHORT).show());
                }

            } else {
                //problem in context
                LanvodexApplication.getInstance().runOnUiThread(() ->
                        Toast.makeText(LanvodexApplication.getContext(), R.string.self_reporting_not_permitted, Toast.LENGTH_SHORT).show());
            }

        } catch (Exception e) {
            handleException(e.getMessage(), e);
        }
    }

    /**
     * Shared response to a missing header: a short "operation not permitted" toast on the UI
     * thread.
     */
    private void handleNullMessageHeader(){
        LanvodexApplication.getInstance().runOnUiThread(() ->
                Toast.makeText(LanvodexApplication.getContext(), R.string.operation_not_permitted, Toast.LENGTH_SHORT).show());
    }

    private void handleException(String debugMsg, Exception e){
        ErrorReporter.report(e);
    }

    /**
     * Translation passes four gates in order: header present, message translatable, AI access, and
     * a Pro Plus AI subscription. Only then does it open the detail screen.
     */
    private void handleTranslateRequest(MessageHeader messageHeader) {
        try {
            if (messageHeader == null) {
                handleNullMessageHeader();
                return;
            }

            // Check if message is translatable
            if (!TranslationUtils.isTranslatable(messageHeader)) {
                LanvodexApplication.getInstance().runOnUiThread(() ->
                        Toast.makeText(LanvodexApplication.getContext(),
                                "Translation isn't available for this message",
                                Toast.LENGTH_SHORT).show());
                return;
            }

            //track the translation start event
            TranslationUtils.trackTranslationStartEvent(purchaseProFrom, messageHeader.getMessageId(), messageHeader.getThreadId());
            // The start event has already been tracked, so it is recorded even when a gate below
            // stops the flow.
            if(!LanvodexApplication.getInstance().getFeatureManager().isAiAccessAvailable()){
                BillingUtils.navigateToPurchaseTranscription(mActivity,purchaseProFrom);
                return;
            }
            // Translation requires a Pro Plus AI subscription
            if (!ProPlusAiUtil.isProPlusAiUser()) {
                // A user with AI access but no Pro Plus AI subscription is sent to that purchase
                // screen, and no result is awaited.
                Intent intent = new Intent(mActivity, PurchaseProAiActivity.class);
                mActivity.startActivity(intent);
                return;
            }
            // Open the message details and start translating
            Intent intent = new Intent(mActivity, MessageDetailActivity.class);
            // These extras ask the detail screen to open this message and begin translating at
            // once. is_outgoing is true for the user's own messages.
            intent.putExtra("thread_id", messageHeader.getThreadId());
            intent.putExtra("message_id", messageHeader.getMessageId());
            intent.putExtra("is_outgoing", SessionManager.getInstance().isMyUsername(messageHeader.getFrom()));
            intent.putExtra("start_translation", true);
            // Request code 15 identifies this detail screen's result when it returns to the
            // activity.
            mActivity.startActivityForResult(intent, 15);

        } catch (Exception e) {
            handleException("Error while trying to translate message: " + e.getMessage(), e);
        }
    }

    /**
     * Saves a message to storage. When the export reports completion, it closes the progress
     * dialog and shows where the file was written.
     */
    private void handleSaveMessageRequest(MessageHeader messageHeader) {
        try {
            if (messageHeader == null) {
                handleNullMessageHeader();
                return;
            }

            // Check permissions
            if (!MessageSaveHelper.canSaveMessage(mActivity)) {
                // Without permission, only the request is made. The user must trigger save again
                // after granting it.
                MessageSaveHelper.requestWriteStoragePermission(mActivity);
                return;
            }

            // A one-element array lets the observer, created before the dialog exists, read the
            // dialog assigned further down.
            CircularProgressDialog[] progressDialog = new CircularProgressDialog[1];

            NativeMessageObserver observer = new NativeMessageObserver() {
                @Override
                public void handleMessage(String key, Object body) {
                    if (!StringUtils.isEmpty(key)){
                        // Every event with a non-empty key must carry an ExportProgress body,
                        // because the cast runs before the key is compared.
                        VoxExportRunnable.ExportProgress progress = (VoxExportRunnable.ExportProgress) body;
                        // Only the "export_progress" event at 100 percent or more closes the
                        // dialog. Earlier progress events do nothing here.
                        if (progress.percentage >= 100 && key.equals("export_progress")){
                            Handler handler = Utils.getMainHandler();
                            // The close waits one second on the main thread, so the dialog is
                            // touched only on the UI thread and only if the activity is still
                            // alive.
                            handler.postDelayed(() -> {
                                if (mActivity != null && !mActivity.isFinishing()){
                                    if (progressDialog[0] != null){
                                        try {
                                            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                                            Fragment fragment = fragmentManager.findFragmentByTag("CircularProgressDialog");
                                            // The dialog is dismissed only while its fragment,
                                            // found by the tag "CircularProgressDialog", is still
                                            // added and not already being removed. This avoids a
                                            // second dismiss.
                                            if (fragment != null && fragment.isAdded() && !fragment.isRemoving()) {
                                                progressDialog[0].dismissAllowingStateLoss();
                                            }
                                        } catch (Exception e) {
                                            // If the first dismiss throws, the tagged fragment is
                                            // dismissed directly as a DialogFragment, and any
                                            // further error is ignored.
                                            try {
                                                // Fallback: Cast to DialogFragment and dismiss directly
                                                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                                                Fragment fragment = fragmentManager.findFragmentByTag("CircularProgressDialog");
                                                if (fragment instanceof DialogFragment) {
                                                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                                                }
                                            } catch (Exception fallbackException) {
                                            }
                                        }
                                    } else {
                                        // When the dialog was never assigned, the tagged fragment
                                        // is still looked up and dismissed if it is showing.
                                        try {
                                            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                                            Fragment fragment = fragmentManager.findFragmentByTag("CircularProgressDialog");
                                            if (fragment instanceof DialogFragment) {
                                                DialogFragment dialog = (DialogFragment) fragment;
                                                if (dialog.isAdded() && !dialog.isRemoving()) {
                                                    dialog.dismissAllowingStateLoss();
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    // The toast appends the export's storage location to the
                                    // localized "saved at" text.
                                    Toast.makeText(mActivity, mActivity.getString(R.string.message_saved_at) + progress.storageLocation, Toast.LENGTH_LONG).show();
                                }
                            }, 1000L);
                        }
                    }
                }
            };

            // The returned dialog is stored for the observer. A completion event arriving after
            // this assignment finds it set.
            progressDialog[0] = MessageSaveHelper.saveMessage(mActivity, messageHeader, mActivity.getSupportFragmentManager(), observer,purchaseProFrom);

        } catch (Exception e) {
            handleException("Error while trying to save message: " + e.getMessage(), e);
        }
    }
    
    /**
     * Completes a revox after the destination picker returns. It reads the chosen thread from the
     * "thread_id" extra and the message from the conversation's selected id.
     */
    public void handleRevoxOperation(Conversation conversation, Intent msgInfo)
    {
        String destinationThreadId = msgInfo.getStringExtra("thread_id");
        try {
            Bundle resultBundle = new Bundle();
            // The conversation argument is used as given here, not looked up again, unlike in
            // startMessageOperation.
            String msgId = conversation.getSelectedMessageId();
            MessageHeader msgHdr = MessageController.getInstance().messageHeaderForMessageId(msgId);
            resultBundle.putInt(CHOICE, REVOX_MESSAGE);
            resultBundle.putString(DEST_THREAD_ID, destinationThreadId);
            try {
                // Failures in either step are wrapped in new exceptions carrying only the message
                // text, then logged.
                intereractWithMessage(msgHdr, resultBundle);
            } catch(Exception e) {
                Utils.handleException(logger, new Exception("CF >> Failed with Exception while trying to revox " +e.getMessage()));
            }
        } catch (Exception e) {
            Utils.handleException(logger, new Exception("CF >> Exception thrown while handling revox operation: " + e.getMessage()));
        }
    }

    /**
     * A message counts as starred when it sits in a thread whose id starts with "FC_", or when any
     * of its revox recipients does. For example, recipients {"T1", "FC_9"} give true at the second
     * entry.
     */
    public boolean isMessageFavorited(String threadId, String[] revoxRecipients)
    {
        // A message inside a starred thread is itself a starred copy, so it is treated as starred
        // without checking recipients.
        if(threadId.startsWith("FC_"))
        {
            return true;
        }

        boolean isFavorited = false;
        // A null recipient array means no copies are known, so the result is false.
        if(revoxRecipients != null)
        {
            int len = revoxRecipients.length;
            for(int i = 0; i < len; i++)
            {
                String recipient = revoxRecipients[i];
                if(recipient.startsWith("FC_"))
                {
                    isFavorited = true;
                    break;
                }
            }
        }
        return isFavorited;
    }

    /**
     * Sends plain text made of the caption, a newline and the link through the system chooser.
     * Caption C and url U give "C\nU".
     */
    private void sendShareIntent(String mid, String url, String title, String caption, boolean isChatLink){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, caption + "\n" + url);

        try
        {
            // The chooser title differs for a chat invitation link and for a single message.
            mActivity.startActivity(Intent.createChooser(sharingIntent, mActivity.getText(isChatLink ? R.string.share_join_chat : R.string.share_vox)));
        }
        catch (android.content.ActivityNotFoundException e)
        {
            Utils.handleException(logger,e);
        }
        finally {
            // The listener is notified from finally, so it runs after the chooser attempt whether
            // or not an ActivityNotFoundException was caught, always with SHARE_MESSAGE as the
            // choice.
            if (registeredUIListener != null){
                Bundle payload = new Bundle();
                payload.putInt(MessageOperationUIListener.KEY_RESULT_CODE, MessageOperationUIListener.OPERATION_SUCESS);
                payload.putString(URL, url);
                payload.putInt(CHOICE, SHARE_MESSAGE);
                registeredUIListener.onInteractionCompleted(payload);
            }
        }

    }

    /**
     * Shows an indeterminate, cancelable progress dialog with the given string resource and
     * returns it. The caller owns dismissing it.
     */
    public ProgressDialog showDialog(int dialogMessage, DialogInterface.OnCancelListener cancelListener)
    {
        ProgressDialog progress = new ProgressDialog(mActivity);
        String m = mActivity.getResources().getString(dialogMessage);
        progress.setMessage(m);
        progress.setIndeterminate(true);
        progress.setOnCancelListener(cancelListener);
        progress.setCancelable(true);
        progress.show();
        return progress;
    }

    /**
     * Asks the server for a sharing link for messageId. Only didReceiveJSONObject acts, reading
     * "sharing_url" and passing it to sendShareIntent with the original title and caption.
     */
    private void getSaveVoxURL(final String messageId, final String title, final String caption, final boolean isChatLink){
        BasicMessagingDefaultImpl.getInstance().fetchShareVoxUrl(messageId, caption, new RVNetClientDelegate()
        {
            @Override
            public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int status, String response) {
                return null;
            }

            @Override
            public void didSuccessfullyConnect(SessionManagerRequest request){
            }

            @Override
            public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jsonObject)
            {
                try
                {
                    // A response without "sharing_url" throws a JSONException, which is logged,
                    // and no share intent is sent.
                    String saveVoxUrl = jsonObject.getString("sharing_url");
                    sendShareIntent(messageId, saveVoxUrl, title, caption, isChatLink);
                }
                catch (JSONException e)
                {
                    Utils.handleException(logger,e);
                }
            }

            @Override
            public void didReceiveChunk(SessionManagerRequest request, int statusCode, byte[] chunk)
            {

            }

            @Override
            public void didFailWithError(SessionManagerRequest request, String errMsg, int statusCode)
            {

            }
        });
    }

    /**
     * Result contract for every operation. Bundles carry CHOICE, plus KEY_RESULT_CODE for network
     * and database results, plus action-specific keys.
     */
    public interface MessageOperationUIListener
    {
        public void onInteractionCompleted(Bundle resultBundle);
        String KEY_ERROR_CODE = "error_code";
        String KEY_ERROR_MESSAGE = "error_message";
        String KEY_PAYLOAD = "payload";
        String KEY_RESULT_CODE = "result_code";
        /**
         * Result codes are 1010 for success and 1012 for failure. The reply and recall Bundles
         * carry no result code at all.
         */
        int OPERATION_SUCESS = 1010;
        int OPERATION_FAILURE = 1012;

    //For Reply To operation
        String KEY_REPLIED_TO_THREAD_ID = "replied_to_thread_id";
        String KEY_REPLIED_TO_FROM = "replied_to_from";
        String KEY_REPLIED_TO_MESSAGE_ID = "replied_to_message_id";
        String KEY_REPLIED_TO_CONTENT_TYPE = "replied_to_content_type";
        String KEY_REPLIED_TO_SUB_CONTENT_TYPE = "sub_content_type";
        String KEY_REPLIED_TO_BODY = "replied_to_body";
        String KEY_REPLIED_TO_CONTENT_JSON = "replied_to_content_json";
        String KEY_REPLIED_TO_DURATION = "replied_to_duration";
        String KEY_REPLIED_TO_SENDER_NAME = "replied_to_sender_name";
    }

    /**
     * Network callback for revox, star and share-to-profile requests. It turns a success or
     * failure into a listener Bundle tagged with the choice and destination thread given at
     * construction.
     */
    private static class MessageOperationsClientDelegate implements RVNetClientDelegate
    {

        /**
         * Held weakly, so a pending request does not keep the listener reachable. Results arriving
         * after it is collected are dropped.
         */
        private final WeakReference<MessageOperationUIListener> registeredUIListener;
        private final int choice;
        private String destinationThreadId;
        public MessageOperationsClientDelegate(int choice,String destinationThreadId, MessageOperationUIListener registeredUIListener)
        {
            this.choice = choice;
            this.destinationThreadId = destinationThreadId;
            this.registeredUIListener = new WeakReference<>(registeredUIListener);
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int status, String response)
        {
            // Only a live listener gets a result. The new message id is read back from the
            // request's own post body.
            MessageOperationUIListener listener = registeredUIListener.get();
            if(listener != null)
            {
                Bundle intent = new Bundle();
                try
                {
                    // A post body without "suggested_message_id" throws a JSONException, which is
                    // logged, and no result is delivered.
                    JSONObject sentRequestJson = new JSONObject(request.getPostBody());
                    intent.putInt(CHOICE, choice);
                    intent.putInt(MessageOperationUIListener.KEY_RESULT_CODE, MessageOperationUIListener.OPERATION_SUCESS);
                    intent.putString(MESSAGE_ID, sentRequestJson.getString("suggested_message_id"));
                    intent.putString(DEST_THREAD_ID, destinationThreadId);
                    intent.putString(PAYLOAD, response);
                    listener.onInteractionCompleted(intent);
                }
                catch (JSONException e)
                {
                    Utils.handleException(logger,e);
                }

            }
            return null;
        }

        @Override
        public void didSuccessfullyConnect(SessionManagerRequest request)
        {

        }

        @Override
        public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jsonObject)
        {

        }

        @Override
        public void didReceiveChunk(SessionManagerRequest request, int statusCode, byte[] chunk)
        {

        }

        @Override
        public void didFailWithError(SessionManagerRequest request, String errMsg, int statusCode)
        {
            // Failure results carry the error text, the HTTP status code as KEY_ERROR_CODE, and
            // the request's message id.
            MessageOperationUIListener listener = registeredUIListener.get();
            if(listener != null)
            {
                Bundle intent = new Bundle();
                intent.putInt(CHOICE, choice);
                intent.putInt(MessageOperationUIListener.KEY_RESULT_CODE, MessageOperationUIListener.OPERATION_FAILURE);
                intent.putString(MessageOperationUIListener.KEY_ERROR_MESSAGE, errMsg);
                intent.putString(MESSAGE_ID, request.getMessageId());
                intent.putString(DEST_THREAD_ID, destinationThreadId);
                intent.putInt(MessageOperationUIListener.KEY_ERROR_CODE, statusCode);
                listener.onInteractionCompleted(intent);
            }
        }

    }

}
