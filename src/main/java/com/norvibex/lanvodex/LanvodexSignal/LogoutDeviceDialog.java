package com.norvibex.lanvodex.LanvodexSignal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

/**
 * Confirms an unlink. A null device means all devices are logged out; otherwise only that one.
 */
public class LogoutDeviceDialog extends LanvodexDialogFragment {
    public static final String TAG = "LogoutDeviceDialog";

    private LogoutDevice logOutDeviceImpl;
    private LinkedDevice logoutDevice;

    /**
     * Call this before the dialog is shown. onCreateDialog reads both fields, and the positive
     * button calls logOut on the impl.
     */
    public void setLogOutDeviceImpl(LogoutDevice logOutDeviceImpl, LinkedDevice logoutDevice) {
        this.logOutDeviceImpl = logOutDeviceImpl;
        this.logoutDevice = logoutDevice;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String totalString = logoutDevice == null ? getString(R.string.logout_all_device_dialog_title) :
                getString(R.string.logout_device_dialog_title);
        // For a single device the message ends with its detail and a question mark, for example
        // "<msg> Pixel 7?".
        final String msgString = logoutDevice == null ?
                getString(R.string.logout_all_device_dialog_msg)
                : getString(R.string.logout_device_dialog_msg) + " " + logoutDevice.getDeviceDetail() + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msgString)
                .setTitle(totalString)
                .setPositiveButton(R.string.logout_device_dialog_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        logOutDeviceImpl.logOut();
                    }
                })
                .setNegativeButton(R.string.logout_device_dialog_negative_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        // getButton returns null until the dialog is shown, so the button colours are applied in
        // onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.lanvodex_orange));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.lanvodex_orange));
            }
        });
        return dialog;
    }
}
