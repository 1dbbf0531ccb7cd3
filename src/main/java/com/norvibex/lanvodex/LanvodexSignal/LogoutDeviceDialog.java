/*
 * Confirmation dialog shown before devices are unlinked. setLogOutDeviceImpl stores the callback
 * and puts the device detail into the arguments. onCreateDialog chooses the all-devices or
 * single-device wording by whether that detail is null, and the positive button calls logOut on
 * the callback.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public class LogoutDeviceDialog extends LanvodexDialogFragment {
    public static final String TAG = "LogoutDeviceDialog";
    private static final String DEVICE_DETAIL_KEY = "device_detail";

    /**
     * Null after the system recreates the dialog; onCreateDialog then restores it from the target
     * fragment.
     */
    private LogoutDevice logOutDeviceImpl;

    /**
     * Call this before the dialog is shown, with the impl also set as the target fragment. The
     * device's detail is kept in the arguments, so a dialog the system recreates shows the same
     * text, and its positive button calls logOut on the target fragment.
     */
    public void setLogOutDeviceImpl(LogoutDevice logOutDeviceImpl, LinkedDevice logoutDevice) {
        this.logOutDeviceImpl = logOutDeviceImpl;
        Bundle args = new Bundle();
        args.putString(DEVICE_DETAIL_KEY, logoutDevice == null ? null : logoutDevice.getDeviceDetail());
        setArguments(args);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws unless the target fragment implements LogoutDevice.
        if (logOutDeviceImpl == null) logOutDeviceImpl = (LogoutDevice) getTargetFragment();
        // getArguments is non-null only if setLogOutDeviceImpl ran before the dialog was shown.
        final String deviceDetail = getArguments().getString(DEVICE_DETAIL_KEY);
        String totalString = deviceDetail == null ? getString(R.string.logout_all_device_dialog_title) :
                getString(R.string.logout_device_dialog_title);
        // For the detail "Pixel 7" the message is the single-device text, a space, then "Pixel
        // 7?".
        final String msgString = deviceDetail == null ?
                getString(R.string.logout_all_device_dialog_msg)
                : getString(R.string.logout_device_dialog_msg) + " " + deviceDetail + "?";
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
        // AlertDialog creates its buttons only when it is shown, so getButton would return null
        // before that, and the recoloring waits for onShow.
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
