/*
 * Alert dialog showing an error message with an OK button that only closes it. The message set by
 * setErrorMessage is kept across recreation through the saved instance state. When the message is
 * null or empty, the string resource given to the constructor is shown instead.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

import org.apache.commons.lang3.StringUtils;

public abstract class SimpleAlertStringMessageDialog extends LanvodexDialogFragment {
    private static final String MESSAGE_TAG ="message";
    private final int fallbackErrorMsgRsrcId;
    private String errorMessage;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public SimpleAlertStringMessageDialog(@StringRes  int fallbackErrorMsgRsrcId) {
        this.fallbackErrorMsgRsrcId = fallbackErrorMsgRsrcId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty messages are not saved. On restore the missing key reads as null, and the fallback
        // message is shown.
        if (StringUtils.isNotEmpty(errorMessage))  {
            outState.putString(MESSAGE_TAG, errorMessage);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A saved message, or null when none was saved, replaces whatever the field held.
        if (savedInstanceState != null) {
            errorMessage = savedInstanceState.getString(MESSAGE_TAG);
        }
        String message = StringUtils.defaultIfEmpty(errorMessage, getString(fallbackErrorMsgRsrcId));
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
