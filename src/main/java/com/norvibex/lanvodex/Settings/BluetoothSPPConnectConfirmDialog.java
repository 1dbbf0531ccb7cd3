/*
 * Asks the user to confirm an SPP connection to one device, whose name appears in the title.
 * Confirming opens BluetoothSPPConnectingFragment with a bundle carrying the same device, built by
 * BluetoothPrefsFragment.getBundleContainingDevice.
 */
package com.norvibex.lanvodex.Settings;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

/**
 * BluetoothSPPConnectConfirmDialog.java
 *
 * Displays a confirmation dialog to initiate SPP Connection with device.
 */
public class BluetoothSPPConnectConfirmDialog extends LanvodexDialogFragment
{
   /**
    * Same text as the tag BluetoothPrefsFragment uses when it shows this dialog.
    */
   static final String          TAG    = "BluetoothSPPConnectConfirmDialog";
   private BluetoothDevice device;

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Reads the device the parent stored in the arguments before showing this dialog;
      // onCreateDialog uses it.
      device = BluetoothPrefsFragment.getBluetoothDevice(getArguments());
   }

   @NonNull
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      Context             ctx      = getContext();
      AlertDialog.Builder builder  = new AlertDialog.Builder(ctx);

      // The device name is formatted into the confirmation message used as the title; Cancel has
      // no listener and only dismisses.
      builder.setTitle(getString(R.string.connect_spp_device_confirm_message, device.getName()))
             .setPositiveButton(R.string.connect_now, new StartConnectDialogClickListener())
             .setNegativeButton(android.R.string.cancel, null);

      return builder.create();
   }

   /**
    * Inner class so it can use this dialog's device. The connecting fragment is shown through the
    * parent fragment manager, not this dialog's own.
    */
   private class StartConnectDialogClickListener implements DialogInterface.OnClickListener
   {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
         BluetoothSPPConnectingFragment sppConnectingFragment = new BluetoothSPPConnectingFragment();
         Bundle bundle = BluetoothPrefsFragment.getBundleContainingDevice(device);
         sppConnectingFragment.setArguments(bundle);
         sppConnectingFragment.show(getParentFragmentManager(), "BluetoothSPPConnectingFragment");
      }
   }
}
