package com.norvibex.lanvodex.Utils

import com.norvibex.lanvodex.Notification.BackgroundNotificationManager

/**
 * These extensions hold typical behavior which should be followed in many Services
 * */

/////////////////
// Extension Functions
/////////
fun android.app.Service.commandStart(logMessage: String, foregroundServiceType: Int, notificationId: Int) {
    val newString = "FG $logMessage S"
    // Only API 26 and later logs the marker and forwards foregroundServiceType; a failure there
    // reaches the caller.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        com.norvibex.lanvodex.System.ErrorReporter.log(newString)
        BackgroundNotificationManager.getInstance().startForegroundWithSharedNotification(this, notificationId, foregroundServiceType)
    } else {
        try {
            // Below API 26, foregroundServiceType is replaced by 0. Any exception is logged and
            // the service keeps running in the background.
            BackgroundNotificationManager.getInstance().startForegroundWithSharedNotification(this, notificationId, 0)
        } catch (e: Exception) {
            RVLog("ServiceExtensions").warn("Failed to start foreground on API < 26, continuing as background service: ${e.message}")
        }
    }
}
fun android.app.Service.commandStop(notificationId: Int, logMessage: String) {
    // The "E" suffix pairs this entry with the "S" entry logged by commandStart.
    val newString = "FG $logMessage E"
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        com.norvibex.lanvodex.System.ErrorReporter.log(newString)
        BackgroundNotificationManager.getInstance().stopForegroundWithSharedNotification(this, notificationId)
    } else {
        try {
            BackgroundNotificationManager.getInstance().stopForegroundWithSharedNotification(this, notificationId)
        } catch (e: Exception) {
            RVLog("ServiceExtensions").warn("Failed to stop foreground on API < 26: ${e.message}")
        }
    }
}
