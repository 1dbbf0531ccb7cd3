package com.norvibex.lanvodex.UIHelpers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

/**
 * Alert with a fixed message from a string resource and an OK button. Subclasses supply a no-arg
 * constructor that passes their message, so they survive fragment re-creation.
 */
public abstract class SimpleAlertDialog extends LanvodexDialogFragment {
    private final int msgResourceId;

    public SimpleAlertDialog(@StringRes int msgResourceId) {
        this.msgResourceId = msgResourceId;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(msgResourceId)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
