/*
 * Routes native message-change notifications to one IndividualMessageFragment, choosing the work
 * by the identifier string and posting each handled case to the UI thread through the fragment's
 * activity. Like, star and revox events refresh the visible message cell, and read-or-delivered
 * events refresh its metadata. Summarization, transcription and translation updates rewrite the
 * fragment's messageId, threadId and messageHeader fields, update its state UI and record a status
 * string in the matching status manager of the hosting MessageDetailActivity. Those fragment
 * fields are shared state, so each update overwrites what the previous one set. Identifiers that
 * match no case are ignored.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.widget.Toast;

import com.norvibex.lanvodex.ConversationDetailList.ViewHolders.ViewHolderBase;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.contacts.ProfilesController;

/**
 * Holds one fragment for its whole life; all handling reads and writes that fragment's fields, so
 * one observer serves exactly one fragment.
 */
class MessageChangeObserver implements NativeMessageObserver {
    final IndividualMessageFragment owner;
    MessageChangeObserver(IndividualMessageFragment _owner) {
        owner = _owner;
    }
    /**
     * The payload's type depends on the identifier: a MessageHeader for star and revox events,
     * ContentValues for the read and AI update events, and unread for likes. requireActivity
     * throws IllegalStateException when the fragment is not attached, so in that case no work is
     * posted.
     */
    @SuppressLint({"SyntheticAccessor"})
    public void handleMessage(String identifier, final Object msgRValue) {
        switch (identifier) {
            case "like":
                // Likes are refreshed for the fragment's current messageId, not for an id taken
                // from the payload.
                owner.requireActivity().runOnUiThread(() -> owner.conversationDetailCellUIController.refreshLikes(owner.messageId));
                return;
            case "unstarred":
            case "starred":
            case "revox":
                owner.requireActivity().runOnUiThread(() -> {
                    // The view holder and the sender's first name are fetched when the task runs
                    // on the UI thread, so they reflect the cell and profile data at that moment.
                    ViewHolderBase cellViewHolder = (ViewHolderBase) ConversationDetailCellUIController.getViewHolder(owner.cellView);
                    MessageHeader msgHeader = (MessageHeader) msgRValue;
                    String msgSenderId = msgHeader.getFrom();
                    String contactFirstName = ProfilesController.getInstance().getFirstNameForUser(msgSenderId);
                    // If either the adapter or the view holder is missing, the event is only
                    // logged and the cell keeps its previous revox views.
                    if (owner.mCursorAdapter == null || cellViewHolder == null) {
                        IndividualMessageFragment.logger.error("IndividualMessageFragment::msgChangeObserver - mCursorAdapter or viewHolder is null");
                    } else {
                        owner.mCursorAdapter.setupRevoxViews(cellViewHolder, msgHeader, contactFirstName);
                    }
                });
                return;
            case "read_or_delivered":
                owner.requireActivity().runOnUiThread(() -> {
                    try {
                        // The outer try catches any failure in this task, including a payload that
                        // is not ContentValues, and logs it through the fragment rather than
                        // letting it escape on the UI thread.
                        ContentValues cv = (ContentValues) msgRValue;
                        String msgId = cv.getAsString("message_id");
                        // A missing or empty message_id, or a null cell controller, is reported
                        // with a flag naming the controller case, then a short error toast is
                        // shown. For example, message_id "" with a live controller reports a
                        // message ending in "CUD=null?false".
                        if (msgId == null || msgId.isEmpty() || owner.conversationDetailCellUIController == null) {
                            ErrorReporter.report(new Exception("IndividualMessageFragment::msgChangeObserver - Message ID is null or empty. CUD=null?"
                                    + (owner.conversationDetailCellUIController == null)));
                            // Toast failures are caught on their own, so the report above still
                            // stands and the outer handler is not reached.
                            try {
                                Toast.makeText(LanvodexApplication.getContext(),
                                        R.string.unexpected_error_desc,
                                        Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                owner.logError(ex);
                            }

                        } else {
                            owner.conversationDetailCellUIController.refreshMeta(cv.getAsString("message_id"));
                        }
                    } catch (Exception ex) {
                        owner.logError(ex);
                    }
                });
                return;
            case "summarization_update":
                owner.requireActivity().runOnUiThread(() -> {
                    // The payload must carry all three summarization flags: getAsBoolean returns
                    // null for an absent key, and unboxing that to boolean throws.
                    ContentValues cv = (ContentValues) msgRValue;
                    // From here the fragment's messageId, threadId and messageHeader describe the
                    // payload's message, and later calls on the fragment run against these values.
                    owner.messageId = cv.getAsString("message_id");
                    owner.threadId = cv.getAsString("thread_id");
                    boolean isSummarizationInitiated = cv.getAsBoolean("summarization_initiated");
                    boolean isSummarizationCompleted = cv.getAsBoolean("summarization_completed");
                    boolean isSummarizationFailed = cv.getAsBoolean("summarization_failed");
                    owner.messageHeader = MessageController.getInstance().messageHeaderForMessageId(owner.messageId);
                    if (owner.isSummarizationAvailableForMessage()) {
                        // When the payload has no thread id, the header's thread id is used so the
                        // status record still has a thread key.
                        if (owner.threadId == null || owner.threadId.isEmpty()) {
                            owner.threadId = owner.messageHeader.getThreadId();
                        }
                        // Returning here when the fragment is not added skips both the UI change
                        // and the status record, but the fields set above stay changed.
                        if (!owner.isAdded()) {
                            return;
                        }
                        // Flags are tested failed first, then completed, then initiated. A payload
                        // with both failed and completed true is therefore recorded as "failed",
                        // and one with none set is recorded as "unknown".
                        if (isSummarizationFailed) {
                            owner.updateSummarizationStateUI(R.string.summarization_failed, false);
                            ((MessageDetailActivity) owner.requireActivity()).messageSummarizationStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "failed");
                        } else if (isSummarizationCompleted) {
                            // The header is loaded again before the completed summary is shown, so
                            // the display reads the latest stored header rather than the one
                            // loaded at the start of this task.
                            owner.messageHeader = MessageController.getInstance().messageHeaderForMessageId(owner.messageId);
                            owner.showSummarizationIfApplicable("completed_by_backend");
                            ((MessageDetailActivity) owner.requireActivity()).messageSummarizationStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "completed");
                        } else if (isSummarizationInitiated) {
                            owner.updateSummarizationStateUI(R.string.summarization_initiated, true);
                            ((MessageDetailActivity) owner.requireActivity()).messageSummarizationStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "initiated");
                        } else {
                            ((MessageDetailActivity) owner.requireActivity()).messageSummarizationStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "unknown");
                        }
                    }
                });
                break;
            case "transcription_update":
                owner.requireActivity().runOnUiThread(() -> {
                    // Transcription updates follow the summarization steps with the same flag
                    // precedence and status strings, except that the header is not reloaded on
                    // completion.
                    ContentValues cv = (ContentValues) msgRValue;
                    owner.messageId = cv.getAsString("message_id");
                    owner.threadId = cv.getAsString("thread_id");
                    boolean isTranscriptionInitiated = cv.getAsBoolean("transcription_initiated");
                    boolean isTranscriptionCompleted = cv.getAsBoolean("transcription_completed");
                    boolean isTranscriptionFailed = cv.getAsBoolean("transcription_failed");
                    owner.messageHeader = MessageController.getInstance().messageHeaderForMessageId(owner.messageId);
                    if (owner.isTranscriptionAvailableForMessage()) {
                        if (owner.threadId == null || owner.threadId.isEmpty()) {
                            owner.threadId = owner.messageHeader.getThreadId();
                        }
                        // As for summarization, the UI and the status manager update only
                        // while the fragment is added.
                        if (owner.isAdded()) {
                            if (isTranscriptionFailed) {
                                owner.updateTranscriptionStateUI(R.string.transcription_failed, false);
                                ((MessageDetailActivity) owner.requireActivity()).messageTranscriptionStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "failed");
                            } else if (isTranscriptionCompleted) {
                                owner.showTranscriptionIfApplicable("completed_by_backend");
                                ((MessageDetailActivity) owner.requireActivity()).messageTranscriptionStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "completed");
                            } else if (isTranscriptionInitiated) {
                                owner.updateTranscriptionStateUI(R.string.transcription_initiated, true);
                                ((MessageDetailActivity) owner.requireActivity()).messageTranscriptionStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "initiated");
                            } else {
                                ((MessageDetailActivity) owner.requireActivity()).messageTranscriptionStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "unknown");
                            }
                        }
                    }
                });
                break;
            case "translation_update":
                owner.requireActivity().runOnUiThread(() -> {
                    // Translation updates differ. The header is loaded only when the fragment has
                    // none, using the two-argument lookup, and the payload's flags, text and
                    // language are copied onto it before any UI change.
                    ContentValues cv = (ContentValues) msgRValue;
                    owner.messageId = cv.getAsString("message_id");
                    owner.threadId = cv.getAsString("thread_id");
                    boolean isTranslationInitiated = cv.getAsBoolean("translation_initiated");
                    boolean isTranslationCompleted = cv.getAsBoolean("translation_completed");
                    boolean isTranslationFailed = cv.getAsBoolean("translation_failed");
                    String translatedText = cv.getAsString("translated_text");
                    String translatedLanguage = cv.getAsString("translation_language");
                    if (owner.messageHeader == null) {
                        owner.messageHeader = MessageController.getInstance().messageHeaderForMessageId(owner.messageId, true);
                    }
                    // With no header available, nothing further happens: there is no UI change and
                    // no status record.
                    if (owner.messageHeader != null) {
                        owner.messageHeader.setTranslationInitiated(isTranslationInitiated);
                        owner.messageHeader.setTranslationCompleted(isTranslationCompleted);
                        owner.messageHeader.setTranslationFailed(isTranslationFailed);
                        // A null translated text or language is stored on the header as an empty
                        // string.
                        owner.messageHeader.setTranslateText(translatedText == null ? "" : translatedText);
                        owner.messageHeader.setTranslationLanguage(translatedLanguage == null ? "" : translatedLanguage);
                        if (owner.threadId == null || owner.threadId.isEmpty()) {
                            owner.threadId = owner.messageHeader.getThreadId();
                        }
                        if (owner.isAdded()) {
                            // The precedence is the same as above: failed, then completed, then
                            // initiated, and "unknown" otherwise.
                            if (isTranslationFailed) {
                                owner.updateTranslationStateUI(R.string.translation_failed, false);
                                ((MessageDetailActivity)  owner.requireActivity()).messageTranslationStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "failed");
                            } else if (isTranslationCompleted) {
                                owner.showTranslationIfApplicable("completed_by_backend");
                                ((MessageDetailActivity)  owner.requireActivity()).messageTranslationStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "completed");
                            } else if (isTranslationInitiated) {
                                owner.updateTranslationStateUI(R.string.translation_initiated, true);
                                ((MessageDetailActivity)  owner.requireActivity()).messageTranslationStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "initiated");
                            } else {
                                ((MessageDetailActivity)  owner.requireActivity()).messageTranslationStatusMgr.addOrUpdateStatus(owner.threadId, owner.messageId, "unknown");
                            }
                        }
                    }
                });
                break;
        }
    }
}
