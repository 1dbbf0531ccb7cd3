/*
 * Dialog that lets the user place the vox button on the left or the right. The option field is
 * loaded from the "vox_button_position" preference when the dialog is created, with "right" as the
 * default. The radio listeners update it, and Save writes it back and sets the activity result.
 * The views are wired in an OnShowListener because their content exists only once the dialog is
 * shown.
 */
package com.norvibex.lanvodex.Settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public class VoxPositionDialogFragment extends LanvodexDialogFragment {

  public static final String TAG = "vox_position_dialog";

  /**
   * Result codes passed to setResult when Save is pressed: 0 means left and 1 means right.
   */
  public static final int VOX_POSITION_CHANGED_LEFT = 0;
  public static final int VOX_POSITION_CHANGED_RIGHT = 1;

  private static final String VOX_POSITION_LEFT = "left";
  private static final String VOX_POSITION_RIGHT = "right";
  /**
   * The current choice. The radio listeners and the Save handler share it, and it is written only
   * on Save, so Cancel discards any change.
   */
  private String option;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(R.layout.vox_position_layout);
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

      @Override
      public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
      }

    });

    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){

      @Override
      public void onClick(DialogInterface dialog, int which) {

        // The value is written on every Save, even when it has not changed.
        LanvodexApplication.getInstance().getPreferences().write("vox_button_position", option);

        if(getActivity() != null && !getActivity().isFinishing()) {

          // Any value other than "left" yields VOX_POSITION_CHANGED_RIGHT. For example, "right"
          // gives 1 and any unexpected stored string also gives 1.
          getActivity().setResult(!TextUtils.equals(option, VOX_POSITION_LEFT) ? VOX_POSITION_CHANGED_RIGHT : VOX_POSITION_CHANGED_LEFT);
        }
      }
    });

    // This is read before the dialog is shown. Both the onShow handler and the Save handler read
    // the field only later, so it is always set by then.
    option = LanvodexApplication.getInstance().getPreferences().read("vox_button_position", VOX_POSITION_RIGHT);

    final AlertDialog dialog = builder.create();
    initDialogViews(dialog);

    return dialog;
  }

  private void initDialogViews(AlertDialog dialog) {

    // The views are looked up in onShow because the AlertDialog's content is installed only when
    // the dialog is shown.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

      @Override
      public void onShow(DialogInterface paramDialogInterface) {

        final AppCompatRadioButton leftRadioButton = (AppCompatRadioButton) dialog.findViewById(R.id.vpl_left_check);
        final AppCompatRadioButton rightRadioButton = (AppCompatRadioButton) dialog.findViewById(R.id.vpl_right_check);
        // A stored value that is neither "left" nor "right" leaves both buttons unchecked.
        switch (option) {

          case VOX_POSITION_LEFT:
            leftRadioButton.setChecked(true);
            break;
          case VOX_POSITION_RIGHT:
            rightRadioButton.setChecked(true);
            break;
        }

        // A tap on the whole row checks its radio button, which then fires that button's
        // checked-change listener.
        dialog.findViewById(R.id.vpl_left_layout).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {

            leftRadioButton.setChecked(true);
          }
        });

        dialog.findViewById(R.id.vpl_right_layout).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {

            rightRadioButton.setChecked(true);
          }
        });

        leftRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            // Only a button becoming checked updates the option, so unchecks are ignored.
            if (b) {

              option = VOX_POSITION_LEFT;
            }
          }
        });

        rightRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            if(b) {

              option = VOX_POSITION_RIGHT;
            }
          }
        });
      }
    });
  }
}
