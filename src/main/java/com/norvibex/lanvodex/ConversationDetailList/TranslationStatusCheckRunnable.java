/*
 * Checks once the recorded translation status for the fragment's current message and brings the
 * translation UI into line with it. A "failed" or unrecognized status shows the failed state at
 * once. An "initiated" or "completed" status loads the message header on a high-priority
 * background executor, then returns to the UI thread to show either the stored translation or the
 * failed state. This runnable shares the fragment's messageId, messageTranslationStatusMgr and
 * check-handler fields.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.translate.TranslationResult;

class TranslationStatusCheckRunnable implements Runnable {
    final IndividualMessageFragment owner;
    TranslationStatusCheckRunnable(IndividualMessageFragment _owner) {
        owner = _owner;
    }
    public void run() {
        // A detached fragment ends the run here, before the handler and runnable fields at the end
        // are cleared.
        if (!owner.isAdded()) {
            return;
        }
        // The status comes from the fragment's own status manager, keyed only by messageId. A null
        // status falls through to the final failed branch.
        String translationStatus = owner.messageTranslationStatusMgr.getStatus(owner.messageId);
        Utils.hasNetwork();
        if (translationStatus != null && translationStatus.equals("failed")) {
            owner.updateTranslationStateUI(R.string.translation_failed, false);
        } else if (translationStatus != null && translationStatus.equals("initiated")) {
            // The header lookup runs off the UI thread. Its result is applied on the UI thread
            // only after isAdded is checked again, because the fragment may be detached while the
            // lookup runs.
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                MessageHeader msgHdrFromDB = MessageController.getInstance().messageHeaderForMessageId(owner.messageId, true);
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    if (!owner.isAdded()) {
                        return;
                    }
                    // A translation is shown only if the stored header exists, is marked
                    // completed, is not stale in language, and has text that is not blank after
                    // trim. For example, text "  " fails the trim test and shows the failed state.
                    if (msgHdrFromDB != null
                            && msgHdrFromDB.isTranslationCompleted()
                            && !owner.isStaleTranslationLanguage(msgHdrFromDB)) {
                        String translatedText = msgHdrFromDB.getTranslateText();
                        if (translatedText != null && !translatedText.trim().isEmpty()) {
                            owner.showTranslationResults(translatedText, TranslationResult.SUCCESS, "");
                        } else {
                            owner.updateTranslationStateUI(R.string.translation_failed, false);
                        }
                    } else {
                        owner.updateTranslationStateUI(R.string.translation_failed, false);
                    }
                });
            });
        } else if (translationStatus != null && translationStatus.equals("completed")) {
            // This branch repeats the same checks and differs only in the lookup's second
            // argument, false instead of true.
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                MessageHeader msgHdrFromDB = MessageController.getInstance().messageHeaderForMessageId(owner.messageId, false);
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    if (!owner.isAdded()) {
                        return;
                    }
                    if (msgHdrFromDB != null
                            && msgHdrFromDB.isTranslationCompleted()
                            && !owner.isStaleTranslationLanguage(msgHdrFromDB)) {
                        String translatedText = msgHdrFromDB.getTranslateText();
                        if (translatedText != null && !translatedText.trim().isEmpty()) {
                            owner.showTranslationResults(translatedText, TranslationResult.SUCCESS, "");
                        } else {
                            owner.updateTranslationStateUI(R.string.translation_failed, false);
                        }
                    } else {
                        owner.updateTranslationStateUI(R.string.translation_failed, false);
                    }
                });
            });
        } else {
            owner.updateTranslationStateUI(R.string.translation_failed, false);
        }
        // These fields are cleared right after the work is dispatched, before any background
        // lookup has finished.
        owner.translationStatusCheckHandler = null;
        owner.translationStatusCheckRunnable = null;
    }
}
