/*
 * Base alert dialog that closes its host activity when the dialog is dismissed, after the parent's
 * own dismiss handling has run and only if the activity is still alive.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.StringRes;

import com.norvibex.lanvodex.Utils.ActivityUtils;

public abstract class ExitOnDismissAlertDialog extends SimpleAlertDialog {
    public ExitOnDismissAlertDialog(@StringRes int msgResourceId) {
        super(msgResourceId);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(ActivityUtils.isActivityAlive(getActivity())) {
            Activity activity = getActivity();
            activity.finish();
        }
    }
}
