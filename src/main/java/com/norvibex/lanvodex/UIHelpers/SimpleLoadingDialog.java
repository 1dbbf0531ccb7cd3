/*
 * Indeterminate progress dialog showing a message from a string resource given to the constructor.
 * The dismissible flag decides both whether the back button cancels it and whether a touch outside
 * closes it. onCreateDialog is final, so subclasses only choose these two values.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public abstract class SimpleLoadingDialog extends LanvodexDialogFragment {
    private final int msgResourceId;
    private final boolean dismissible;

    public SimpleLoadingDialog(@StringRes int msgResourceId, boolean dismissible) {
        this.msgResourceId = msgResourceId;
        this.dismissible = dismissible;
    }

    @NonNull @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(msgResourceId));
        progressDialog.setCanceledOnTouchOutside(this.dismissible);
        progressDialog.setCancelable(this.dismissible);
        return progressDialog;
    }
}
