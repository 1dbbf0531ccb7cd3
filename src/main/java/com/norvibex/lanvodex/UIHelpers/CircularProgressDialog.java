package com.norvibex.lanvodex.UIHelpers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.databinding.CircularProgressDialogBinding;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

/**
 * Dialog with a circular progress bar and one line of text.
 */
public class CircularProgressDialog extends LanvodexDialogFragment {

    public static final String TAG_TEXT_RESOURCE_ID = "text_resource_id";

    /**
     * The text id goes into the arguments so it survives fragment re-creation.
     */
    public static CircularProgressDialog getDialogWithText(@StringRes int textResourceId) {
        CircularProgressDialog dialog = new CircularProgressDialog();
        Bundle args = new Bundle();
        args.putInt(TAG_TEXT_RESOURCE_ID, textResourceId);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CircularProgressDialogBinding binding = CircularProgressDialogBinding.inflate(inflater, container, false);
        Bundle args = getArguments();
        int msgId = args != null ? args.getInt(TAG_TEXT_RESOURCE_ID, R.string.default_progress_msg) : R.string.default_progress_msg;
        binding.messageDetailActionProgressText.setText(msgId);
        return binding.getRoot();
    }
}
