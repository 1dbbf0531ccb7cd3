/*
 * Binds the Bluetooth device options dialog layout. inflate builds the tree from
 * R.layout.bt_device_options_dialog, and bind finds its two checkboxes by id and stores them with
 * the LinearLayout root in a holder whose fields never change. A missing checkbox makes bind throw
 * with the name of the absent id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class BtDeviceOptionsDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox btDevicePrefsDialogAudiocheckbox;

  @NonNull
  public final CheckBox btDevicePrefsDialogPttcheckbox;

  private BtDeviceOptionsDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox btDevicePrefsDialogAudiocheckbox,
      @NonNull CheckBox btDevicePrefsDialogPttcheckbox) {
    this.rootView = rootView;
    this.btDevicePrefsDialogAudiocheckbox = btDevicePrefsDialogAudiocheckbox;
    this.btDevicePrefsDialogPttcheckbox = btDevicePrefsDialogPttcheckbox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BtDeviceOptionsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BtDeviceOptionsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate with attach off so the returned view is the dialog's own root. When attachToParent
    // is true the root is added by hand, so parent must be non-null.
    View root = inflater.inflate(R.layout.bt_device_options_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BtDeviceOptionsDialogBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.bt_device_prefs_dialog_audiocheckbox;
      CheckBox btDevicePrefsDialogAudiocheckbox = ViewBindings.findChildViewById(rootView, id);
      if (btDevicePrefsDialogAudiocheckbox == null) {
        break missingId;
      }

      // Reached only after the audio checkbox was found. If this checkbox is missing, id holds its
      // value, so the error names bt_device_prefs_dialog_pttcheckbox.
      id = R.id.bt_device_prefs_dialog_pttcheckbox;
      CheckBox btDevicePrefsDialogPttcheckbox = ViewBindings.findChildViewById(rootView, id);
      if (btDevicePrefsDialogPttcheckbox == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a LinearLayout.
      return new BtDeviceOptionsDialogBinding((LinearLayout) rootView,
          btDevicePrefsDialogAudiocheckbox, btDevicePrefsDialogPttcheckbox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
