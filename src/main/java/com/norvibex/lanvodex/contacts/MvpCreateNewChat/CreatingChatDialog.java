/*
 * Shows a simple alert dialog inside a dialog fragment. onCreateDialog builds an AlertDialog with
 * a title and one OK button, and tapping that button dismisses the fragment, which also closes the
 * dialog.
 */
package com.norvibex.lanvodex.contacts.MvpCreateNewChat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public class CreatingChatDialog extends LanvodexDialogFragment {

    public static final String TAG = "CreatingChatDialog";

    private CreateNewChatContract.CreateNewChatPresenter mPresenter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the fragment's context, which is available here because onCreateDialog runs while
        // the fragment is attached.
        return new AlertDialog.Builder(getContext())
                .setTitle("TEST")

                // Add action buttons
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Dismissing through the fragment makes the fragment manager
                                // remove the fragment as well, rather than only hiding the dialog.
                                dismiss();
                            }
                        })
                .create();
    }
}
