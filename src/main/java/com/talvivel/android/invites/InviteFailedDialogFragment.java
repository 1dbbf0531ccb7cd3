package com.talvivel.android.invites;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.talvivel.android.R;

/**
 * Tells the user that sending the invites failed. Its OK button reports to the hosting activity.
 */
public class InviteFailedDialogFragment extends DialogFragment {

	/**
	 * Implemented by the activity that shows the dialog.
	 */
	public interface InviteFailedDialogListener {
		void onInviteFailedDialogPositiveClick(DialogFragment dialog);
	}

	private InviteFailedDialogListener _listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		_listener = (InviteFailedDialogListener) context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.talvivel_invite_failed)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						_listener.onInviteFailedDialogPositiveClick(InviteFailedDialogFragment.this);
					}
				})
				.create();
	}
}
