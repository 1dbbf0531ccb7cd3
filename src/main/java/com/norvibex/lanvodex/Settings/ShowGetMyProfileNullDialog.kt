/*
 * Shows the given message in a dialog with a single OK button that only dismisses it.
 */
package com.norvibex.lanvodex.Settings

import androidx.appcompat.app.AlertDialog

fun showGetMyProfileNullDialog(testing: FunctionTesting, msg: String) {
    AlertDialog.Builder(testing)
        .setTitle("ENG-7846 repro: getMyProfile()")
        .setMessage(msg)
        .setPositiveButton("OK", null)
        .show()
}
