package com.norvibex.lanvodex.UIHelpers;

import androidx.annotation.StringRes;

/**
 * Loading spinner with a fixed message that back press or a touch outside dismisses.
 */
public abstract class DismissibleLoadingDialog extends SimpleLoadingDialog {
    public DismissibleLoadingDialog(@StringRes int msgResourceId) {
        super(msgResourceId, true);
    }
}
