/*
 * Builds an alert asking the user to activate private chats. Confirming dismisses the alert, shows
 * PrivateChatActivationWaitingDialog with the same ActivateDevice when one was set, and then asks
 * LanvodexEncryptionCode to force-reactivate this device. Cancelling only dismisses the alert.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public class PrivateChatActivationDialog extends LanvodexDialogFragment {
    public static final String TAG = "PrivateChatActivationDialog";
    /**
     * Optional callback handed on to the waiting dialog; when it is null, reactivation still runs
     * but no waiting dialog is shown.
     */
    private ActivateDevice activateDeviceImpl = null;

    public PrivateChatActivationDialog() {}

    public void setActivateDeviceImpl (ActivateDevice device) {
        activateDeviceImpl = device;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.private_chat_activate_dialog_body)
                .setTitle(R.string.private_chat_activate_dialog_title)
                .setPositiveButton(R.string.private_chat_activate_dialog_positive_button ,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Post a loading dialog.
                        dialog.dismiss();
                        // The waiting dialog is shown before the reactivation request, and it
                        // listens for the completion message.
                        if (activateDeviceImpl != null) {
                            PrivateChatActivationWaitingDialog newFragment = new PrivateChatActivationWaitingDialog();
                            newFragment.setActivateDeviceImpl(activateDeviceImpl);
                            newFragment.show(getActivity().getSupportFragmentManager(), PrivateChatActivationWaitingDialog.class.getSimpleName());
                        }

                        //Do a forced reactivate.
                        LanvodexEncryptionCode.getInstance().forceReactivateMyDevice();
                    }
                }).setNegativeButton(R.string.private_chat_activate_dialog_negative_button, new DialogInterface.OnClickListener() {
            // Cancelling does not start any activation.
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
