/*
 * Handles bind callbacks for a service whose binder is a LanvodexServiceBinder wrapping a
 * BaseForegroundService. On connect it unwraps the service and, on Android O and later, asks it to
 * start in the foreground, passing the component name as a caller tag. Any exception is reported
 * rather than thrown. Disconnect, dead-binding and null-binding events are only logged.
 */
package com.norvibex.lanvodex.Utils

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.norvibex.lanvodex.System.ErrorReporter

class LanvodexServiceConnection: ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        try {
            ErrorReporter.log("onServiceConnected ${className}")
            // Both casts throw if the binder is not a LanvodexServiceBinder or its service is gone or
            // of another type. The catch below reports that.
            val binder: LanvodexServiceBinder = service as LanvodexServiceBinder
            var intentService = binder.getService() as BaseForegroundService
            intentService.foregroundNotificationId
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Type 0 is passed on O and P; from Q on, the type declared in the manifest is
                // passed.
                var foregroundServiceType: Int = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                }
                // The tag reads like "ComponentInfo{package/class}::onServiceConnected ", with a
                // trailing space.
                intentService.commandStart(intentService, className.toString() + "::onServiceConnected ", foregroundServiceType)
            }
        } catch (ex: Exception) {
           // Catches cast failures and anything commandStart throws, so they do not propagate out
           // of the binding callback.
           ErrorReporter.report(ex)
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
       ErrorReporter.log("onServiceDisconnected ${name}");
    }

    override fun onBindingDied(name: ComponentName?) {
        super.onBindingDied(name)
        ErrorReporter.log("onBindingDied $name");
    }

    override fun onNullBinding(name: ComponentName?) {
        super.onNullBinding(name)
        ErrorReporter.log("onNullBinding $name");
    }
}
