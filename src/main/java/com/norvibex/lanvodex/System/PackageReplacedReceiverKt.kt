/*
 * Broadcast receiver that checks whether the incoming intent's action is MY_PACKAGE_REPLACED; a
 * null intent fails the check, and any exception is caught and ignored.
 */
package com.norvibex.lanvodex.System

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedReceiverKt : BroadcastReceiver() {

    private val tag = "lanvodex/pkg"

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent?.action == "android.intent.action.MY_PACKAGE_REPLACED") {
            }
        } catch (x: Exception) {

        }
    }
}
