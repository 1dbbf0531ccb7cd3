/*
 * Shows a themed dialog asking for the overlay permission. Allow opens the system overlay-settings
 * screen for this package unless canDrawOverlays already reports it granted, and Cancel dismisses.
 * Both buttons are recolored once the dialog is showing. Every dismissal notifies the listener, if
 * one was set through getInstance or setOnDialogResultListener.
 */
package com.norvibex.lanvodex.Settings

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build.VERSION_CODES
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.FragmentActivity
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment

/**
 * DialogFragment for asking for Android Overlay Permission.
 *
 * Allowing sends the user to `android.settings.action.MANAGE_OVERLAY_PERMISSION`.
 */
class OverlayPermissionDialogFragment : LanvodexDialogFragment() {

    /**
     * Read in onDismiss when set through getInstance or setOnDialogResultListener; it is unset
     * after the fragment is recreated.
     */
    private lateinit var onOverlayPermissionDialogFragmentResultListener: OnOverlayPermissionDialogFragmentResultListener

    companion object {
        val TAG = "overlay_permission_dialog"

        /**
         * Sets the listener before the fragment is shown, so the first dismissal already reaches
         * it.
         */
        fun getInstance(listener: OnOverlayPermissionDialogFragmentResultListener): OverlayPermissionDialogFragment {
            return OverlayPermissionDialogFragment().apply {
                setOnDialogResultListener(listener)
            }
        }

        @RequiresApi(VERSION_CODES.M)
        fun askForOverlayPermission(context: FragmentActivity, packageName: String) {
            // Skips the launch when the permission is already granted, so a granted app never
            // reopens the settings screen.
            if (!isOverlayPermissionAvailable(context)) {
                val intent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${packageName}"))
                // Started on the activity, so the result arrives in the activity's
                // onActivityResult with request code 10101, not in this fragment.
                context.startActivityForResult(intent, 10101)
            }
        }

        @RequiresApi(VERSION_CODES.M)
        fun isOverlayPermissionAvailable(context: Context): Boolean {
            return android.provider.Settings.canDrawOverlays(context)
        }
    }

    fun setOnDialogResultListener(listener: OnOverlayPermissionDialogFragmentResultListener) {
        this.onOverlayPermissionDialogFragmentResultListener = listener
    }

    @RequiresApi(VERSION_CODES.M)
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Wrapping the activity in ContextThemeWrapper applies OverlayPermissionDialogStyle to the
        // built dialog.
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.OverlayPermissionDialogStyle))
        builder.setTitle(R.string.inAppMessage_alert)
            .setMessage(R.string.inAppMessage_alert_dialog_desc)
            .setPositiveButton(R.string.inAppMessage_alert_dialog_allow) { _, _ ->
                askForOverlayPermission(this.requireActivity(), requireActivity().packageName)
            }.setNegativeButton(R.string.inAppMessage_alert_dialog_cancel) { dialog, _ ->
                dialog.dismiss()
            }

        return builder.create()
    }

    override fun onStart() {
        // DialogFragment shows the dialog inside super.onStart, and getButton only returns the
        // buttons after that, so the recoloring must follow this call.
        super.onStart()
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.lanvodex_orange))
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.lanvodex_orange))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The check avoids an UninitializedPropertyAccessException when the fragment was recreated
        // or built without a listener.
        if (::onOverlayPermissionDialogFragmentResultListener.isInitialized) {
            onOverlayPermissionDialogFragmentResultListener.onOverPermissionDialogDismissed()
        }
    }


}
