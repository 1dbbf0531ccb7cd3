package com.norvibex.lanvodex.ConversationDetailList;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.DismissibleLoadingDialog;

/**
 * Spinner shown while the share link of a message is fetched; the fetch's callback dismisses it.
 */
public class RetrieveShareURLDialog extends DismissibleLoadingDialog {
    public RetrieveShareURLDialog() {
        super(R.string.default_progress_msg);
    }
}
