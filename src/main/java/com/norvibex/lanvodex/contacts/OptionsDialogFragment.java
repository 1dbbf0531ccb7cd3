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
     * otherwise get() returns null there.
     */
    private WeakReference<MenuOptionsDelegate> optionsDelegate;
    public interface MenuOptionsDelegate{

        CharSequence[] getOptionItems(Bundle bundle);

        DialogInterface.OnClickListener getOptionButtonOnClickListener(Bundle bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(optionsDelegate.get().getOptionItems(getArguments()),
                optionsDelegate.get().getOptionButtonOnClickListener(getArguments()));
        return builder.create();
    }

    public void setOptionsDelegate(MenuOptionsDelegate delegate){
        optionsDelegate = new WeakReference<>(delegate);
    }
}
