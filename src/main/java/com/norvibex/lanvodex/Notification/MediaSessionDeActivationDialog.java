/*
 * Shows a confirmation dialog about turning off the media session. Confirming calls
 * Utils.turnOffMediaSession, stops the audio player's media session and closes the dialog, while
 * the negative button runs whatever listener the host supplied.
 */
package com.norvibex.lanvodex.Notification;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public class MediaSessionDeActivationDialog extends LanvodexDialogFragment {
    public static final String TAG = "MediaSessionDeActivationDialog";
    /**
     * Read only when onCreateDialog runs, so it must be set before the dialog is created; a later
     * call does not change the button. If it is null, the negative button just closes the dialog.
     */
    private DialogInterface.OnClickListener negativeButtonListener;

    public void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
        this.negativeButtonListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.media_session_deactivate_dialog_body)
                .setTitle(R.string.disable_headset_record_title)
                .setPositiveButton(R.string.media_session_deactivate_dialog_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        Utils.turnOffMediaSession(LanvodexApplication.getInstance());
                        // Both calls take the application instance rather than the hosting
                        // activity; the media session is stopped with false as its second
                        // argument.
                        AudioPlayerServiceKt.Companion.stopMediaSession(LanvodexApplication.getInstance(), false);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.media_session_deactivate_dialog_negative_button, negativeButtonListener);

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
