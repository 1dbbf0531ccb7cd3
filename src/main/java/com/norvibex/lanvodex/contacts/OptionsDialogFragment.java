package com.norvibex.lanvodex.contacts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

public class OptionsDialogFragment extends DialogFragment {

    /**
     * Held weakly, so the owner must keep the delegate alive and set it before onCreateDialog;
     * otherwise onCreateDialog closes the dialog.
     */
    private WeakReference<MenuOptionsDelegate> optionsDelegate;
    public interface MenuOptionsDelegate{

        CharSequence[] getOptionItems(Bundle bundle);

        DialogInterface.OnClickListener getOptionButtonOnClickListener(Bundle bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MenuOptionsDelegate delegate = optionsDelegate != null ? optionsDelegate.get() : null;
        if (delegate == null) {
            // Recreated by the system (no delegate is set then) or the delegate is gone: there
            // are no options to show, so the dialog closes instead.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(delegate.getOptionItems(getArguments()),
                delegate.getOptionButtonOnClickListener(getArguments()));
        return builder.create();
    }

    public void setOptionsDelegate(MenuOptionsDelegate delegate){
        optionsDelegate = new WeakReference<>(delegate);
    }
}
