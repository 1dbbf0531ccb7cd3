/*
 * Dialog fragment showing one line of text from a string resource, plus a cancel button. The text
 * id travels in the fragment arguments set by getDialogWithText and is read back in onCreateView.
 * The cancel button and cancelling the dialog both call the same optional CancelHandlerInterface,
 * which callers set after creating the dialog.
 */
package com.norvibex.lanvodex.UIHelpers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

/**
 * Dialog with one line of text and a cancel button.
 */
public class LineProgressDialog extends LanvodexDialogFragment {

    public static final String TAG_TEXT_RESOURCE_ID = "text_resource_id";
    public static final String TAG = "LineProgressDialog";

    /**
     * Not stored in the arguments or the saved state, so after the fragment is recreated it is
     * null until setCancelHandler is called again. Every use checks for null.
     */
    @Nullable
    private CancelHandlerInterface cancelHandler;

    public void setCancelHandler(@NonNull CancelHandlerInterface cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    /**
     * Use this instead of the constructor, so the text id is kept in the arguments that the
     * framework restores with the fragment.
     */
    public static LineProgressDialog getDialogWithText(@StringRes int textResourceId) {
        LineProgressDialog lineProgressDialog = new LineProgressDialog();
        Bundle args = new Bundle();
        args.putInt(TAG_TEXT_RESOURCE_ID, textResourceId);
        lineProgressDialog.setArguments(args);
        return lineProgressDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View progressBar = inflater.inflate(R.layout.progress_bar_dialog, container, false);
        TextView messageText = progressBar.findViewById(R.id.messageDetailActionProgressText);
        Bundle args = getArguments();
        // Without arguments, the default progress message is shown.
        int msgId = args != null? args.getInt(TAG_TEXT_RESOURCE_ID) : R.string.default_progress_msg;
        messageText.setText(msgId);
        ImageButton cancel = progressBar.findViewById(R.id.messageDetailActionProgressCancel);
        // The click only calls the handler; it does not dismiss the dialog here.
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(cancelHandler != null) {
                        cancelHandler.onCancel();
                    }
                }
            });
        }

        return progressBar;
    }

    /**
     * Runs when the dialog is cancelled, for example by the back button, and reports to the same
     * handler as the cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelHandler != null) {
            cancelHandler.onCancel();
        }
    }

    public interface CancelHandlerInterface {
        void onCancel();
    }
}
