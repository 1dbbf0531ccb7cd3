/*
 * Displays the given text in a titled dialog whose OK button just closes it.
 */
package com.norvibex.lanvodex.Settings

import androidx.appcompat.app.AlertDialog

fun showVerifyFixDialog(testing: FunctionTesting, msg: String) {
    AlertDialog.Builder(testing)
        .setTitle("ENG-7846 verify fix")
        .setMessage(msg)
        .setPositiveButton("OK", null)
        .show()
}
