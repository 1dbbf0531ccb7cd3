package com.norvibex.lanvodex.LanvodexSignal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

/**
 * Tells the user that a member of a private group chat has no group sender key here yet, so that
 * member's messages cannot be read until their device sends one.
 */
public class PGCUserUnAvailableFragment extends LanvodexDialogFragment {
    private static final String NAME_KEY = "name";

    public static PGCUserUnAvailableFragment createFragment(String name) {
        PGCUserUnAvailableFragment fragment = new PGCUserUnAvailableFragment();
        Bundle args = new Bundle();
        args.putString(NAME_KEY, name);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String name = getArguments() != null ? getArguments().getString(NAME_KEY, "") : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.pgc_user_unavailable_msg, name))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
