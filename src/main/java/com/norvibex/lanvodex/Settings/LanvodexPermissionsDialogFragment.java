/*
 * Shows a dialog that cannot be cancelled, with a message passed in through newInstance. The
 * positive button dismisses it and opens this app's details page in system settings. The negative
 * button only dismisses it.
 */
package com.norvibex.lanvodex.Settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public class LanvodexPermissionsDialogFragment extends LanvodexDialogFragment {

  public static LanvodexPermissionsDialogFragment newInstance(String message) {

    LanvodexPermissionsDialogFragment dialogFrag = new LanvodexPermissionsDialogFragment();
    Bundle args = new Bundle();
    args.putString("message", message);
    dialogFrag.setArguments(args);
    return dialogFrag;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // Turning off cancel leaves the two buttons as the only way out.
    setCancelable(false);
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The message comes from the argument bundle, so it survives recreation of the fragment.
    String message = getArguments().getString("message");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(message);

    builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        // Builds a URI such as "package:com.example" so that the settings screen opens on this
        // app's own entry.
        Uri packageUri = Uri.fromParts("package", getContext().getPackageName(), null);
        Intent applicationDetailsSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in a task of its own.
        applicationDetailsSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(applicationDetailsSettingsIntent);
      }
    });

    builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
      }
    });

    return builder.create();
  }
}
