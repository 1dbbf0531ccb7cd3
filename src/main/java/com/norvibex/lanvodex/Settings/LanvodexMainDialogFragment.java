/*
 * Builds a dialog that cannot be cancelled. Its message is a title and one line, read back from
 * the arguments that newInstance stored, and each part is followed by two line separators. The
 * positive button dismisses the dialog and opens the system location source settings screen. The
 * negative button only dismisses it. The window is set to 600 by 500 when the dialog is created
 * and again in onStart.
 */
package com.norvibex.lanvodex.Settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public class LanvodexMainDialogFragment extends LanvodexDialogFragment {
  /**
   * Both strings go into the argument bundle rather than fields, so onCreateDialog can still read
   * them after the framework recreates the fragment.
   */
  public static LanvodexMainDialogFragment newInstance(String title, String line1) {
    LanvodexMainDialogFragment frag = new LanvodexMainDialogFragment();
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("line1", line1);

    frag.setArguments(args);

    return frag;
  }

  @Override
  public View onCreateView(LayoutInflater theInflater,
    ViewGroup theContainer, Bundle bundle) {
    // With cancelable set to false, a back press or a tap outside does nothing, so the dialog
    // closes only through one of its two buttons.
    setCancelable(false);
    return super.onCreateView(theInflater, theContainer, bundle);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String title = getArguments().getString("title");
    String line1 = getArguments().getString("line1");

    // Example: with title "A", line1 "B" and a "\n" separator, the message becomes "A\n\nB\n\n".
    String message = title
      + System.getProperty("line.separator") + System.getProperty("line.separator")
      + line1 + System.getProperty("line.separator") + System.getProperty("line.separator");

    AlertDialog.Builder builder = new AlertDialog.Builder(
      getActivity());
    builder.setMessage(message);

    builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        //Go to settings
        startActivity(new Intent(
          android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

      }

    });

    builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }

    });
    Dialog dialog = builder.create();
    // This size is set before the dialog is shown, and onStart repeats it.
    dialog.getWindow().setLayout(600, 500);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Applies the fixed size again once the dialog is shown.
    Dialog dialog = getDialog();
    // getDialog returns null when the fragment runs without a dialog, so the resize is skipped in
    // that case.
    if (dialog != null) {
      dialog.getWindow().setLayout(600, 500);
    }
  }

}
