/*
 * Shows an alert dialog through Utils.showAlertDialog after wrapping both button callbacks, so
 * that each press runs the caller's own handler and then reports an analytics event tagged with
 * eventName and the button chosen.
 */
package com.norvibex.lanvodex.Utils

import android.app.Activity
import android.content.DialogInterface
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class PermUtilsKt {
    companion object {
        /**
         * The optional showEducationAction runs synchronously before the dialog is built, while
         * title, message and icon pass straight through as resource ids.
         */
        fun showEducationDialogBase(
            activity: Activity,
            @StringRes title: Int,
            @StringRes message: Int,
            @DrawableRes icon: Int,
            eventName: String,
            showEducationAction: (() -> Unit)? = null,
            positiveClickListenerLambda: (DialogInterface, Int) -> Unit,
            negativeClickListenerLambda: (DialogInterface, Int) -> Unit
        ) {
            // The caller's handler runs first and the "ok" event second, so if that handler
            // throws, no event is tracked for the press.
            val adjustedPositiveClickListenerLambda: (DialogInterface, Int) -> Unit = { dialog, which ->
                positiveClickListenerLambda(dialog, which)
                Utils.trackContactsDialogMixpanelEvent(eventName, "ok")
            }
            // Same order as the positive wrapper, reporting "cancel" for the negative button.
            val adjustedNegativeClickListenerLambda: (DialogInterface, Int) -> Unit = { dialog, which ->
                negativeClickListenerLambda(dialog, which)
                Utils.trackContactsDialogMixpanelEvent(eventName, "cancel")
            }
            showEducationAction?.invoke()

            Utils.showAlertDialog(
                activity,
                title,
                message,
                adjustedPositiveClickListenerLambda,
                adjustedNegativeClickListenerLambda,
                icon
            )
        }
    }
}
