/*
 * Starts and stops app services, choosing between startService and startForegroundService by how
 * foreground the app looks, and falling back to the other call when the platform refuses with
 * IllegalStateException. Both start methods then bind with BIND_AUTO_CREATE when a connection is
 * given. Failures go to ErrorReporter instead of reaching the caller. stopService unbinds and
 * stops only after isServiceRunning finds a matching service among ActivityManager's running
 * services.
 */
package com.norvibex.lanvodex.Utils

import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.internal.StabilityInferred
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import kotlin.reflect.KClass

@StabilityInferred(parameters = 0)
class ServiceUtils {

    companion object {

        private val logger = RVLog("ServiceUtils")

        /**
         * Below API 26 this always uses plain startService. On 26+ it counts as foreground only
         * when process importance is FOREGROUND or VISIBLE and LanvodexApplication also reports
         * foreground; a null application instance counts as not foreground. Foreground with
         * startWhenVisible tries plain start first, foreground alone tries startForegroundService
         * first, and anything else tries plain start first.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @JvmOverloads
        fun startService(
            application: Context,
            serviceIntent: Intent,
            serviceClass: Class<out BaseForegroundService>,
            connection: LanvodexServiceConnection? = null,
            startWhenVisible: Boolean = false
        ) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
                    // getMyMemoryState fills the passed object for the calling process, and
                    // importance is read from it afterwards.
                    ActivityManager.getMyMemoryState(runningAppProcessInfo)
                    val processInForeground =
                        (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                                runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    val lanvodexApp = LanvodexApplication.getInstance()
                    val appInForeground = if (lanvodexApp != null) {
                        lanvodexApp.isInForeground()
                    } else {
                        ErrorReporter.log("ServiceUtils: LanvodexApplication instance is null when checking foreground state for ${serviceClass.name}")
                        false
                    }
                    val canStartForeground = processInForeground && appInForeground

                    ErrorReporter.log(
                        "ServiceClass ${serviceClass.name} Importance: ${runningAppProcessInfo.importance}" +
                                " IsProcessFg: $processInForeground IsAppFg: $appInForeground"
                    )
                    
                    // A plain start places no startForeground obligation on the service; if the
                    // system still refuses with IllegalStateException, it retries as a foreground
                    // service.
                    if (canStartForeground && startWhenVisible) {
                        try {
                            application.startService(serviceIntent)
                            ErrorReporter.log("Started ${serviceClass.simpleName} with startService (app visible)")
                        } catch (e: IllegalStateException) {
                            ErrorReporter.log("startService refused for ${serviceClass.simpleName} while visible, using startForegroundService: ${e.message}")
                            application.startForegroundService(serviceIntent)
                        }
                    } else if (canStartForeground) {
                        try {
                            application.startForegroundService(serviceIntent)
                        } catch (e: IllegalStateException) {
                            // Matches the exception by simple name so the check never refers to
                            // the API 31 ForegroundServiceStartNotAllowedException class; any
                            // other IllegalStateException is rethrown.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                                e.javaClass.simpleName == "ForegroundServiceStartNotAllowedException") {
                                ErrorReporter.log(
                                    "Cannot start foreground service (Android 12+): ${serviceClass.simpleName}, " +
                                    "Importance: ${runningAppProcessInfo.importance}, " +
                                    "Reason: ${e.message}"
                                )
                                try {
                                    application.startService(serviceIntent)
                                    ErrorReporter.log("Started ${serviceClass.simpleName} as background service instead")
                                } catch (bgException: Exception) {
                                    ErrorReporter.report(bgException)
                                }
                            } else {
                                // The rethrown exception lands in the outer catch, so the bind
                                // step below is skipped on this path.
                                throw e
                            }
                        }
                    } else {
                        // App not foreground: a plain start is tried first, with
                        // startForegroundService as the fallback on IllegalStateException. Any
                        // other exception from startService is reported here and execution still
                        // continues to the bind step.
                        try {
                            application.startService(serviceIntent)
                            ErrorReporter.log("Started ${serviceClass.simpleName} as background service (app not in foreground)")
                        } catch (e: IllegalStateException) {
                            ErrorReporter.log(
                                "Cannot start background service: ${serviceClass.simpleName}, " +
                                "Importance: ${runningAppProcessInfo.importance}, " +
                                "trying startForegroundService as fallback, Reason: ${e.message}"
                            )
                            try {
                                application.startForegroundService(serviceIntent)
                            } catch (e2: Exception) {
                                ErrorReporter.log(
                                    "Foreground service fallback also failed: ${serviceClass.simpleName}, " +
                                    "Reason: ${e2.message}"
                                )
                                ErrorReporter.report(e2)
                            }
                        } catch (e: Exception) {
                            ErrorReporter.report(e)
                        }
                    }
                } else {
                    application.startService(serviceIntent)
                }
                // Runs after whichever start path completed without escaping; BIND_AUTO_CREATE
                // creates the service for the binding even when every start attempt was refused.
                if (connection != null) {
                    val b = application.bindService(
                        serviceIntent,
                        connection, Context.BIND_AUTO_CREATE
                    )
                    ErrorReporter.log("ServiceClass ${serviceClass}.name BS $b")
                } else {
                    ErrorReporter.log("ServiceClass ${serviceClass}.name Empty BS")
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }


        /**
         * Unlike startService, on API 26+ this always tries startForegroundService first whatever
         * the importance; processInForeground only feeds the logs. serviceClass appears only in
         * log text. The fallback to a plain start happens only for
         * ForegroundServiceStartNotAllowedException on API 31+.
         */
        @TargetApi(Build.VERSION_CODES.O)
        fun startAudioPlayerService(
            application: Context,
            serviceIntent: Intent,
            serviceClass: KClass<*>,
            connection: LanvodexServiceConnection? = null
        ) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
                    ActivityManager.getMyMemoryState(runningAppProcessInfo)
                    val processInForeground =
                        (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ||
                                (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    ErrorReporter.log("ServiceClass ${serviceClass.simpleName} Importance: ${runningAppProcessInfo.importance} IsInForeground: $processInForeground")
                    try {
                        application.startForegroundService(serviceIntent)
                    } catch (e: IllegalStateException) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            e.javaClass.simpleName == "ForegroundServiceStartNotAllowedException") {
                            ErrorReporter.log(
                                "Cannot start foreground service from background (Android 12+): ${serviceClass}, " +
                                "Importance: ${runningAppProcessInfo.importance}, " +
                                "InForeground: $processInForeground, " +
                                "Reason: ${e.message}"
                            )
                            try {
                                application.startService(serviceIntent)
                                ErrorReporter.log("Started ${serviceClass} as background service instead")
                            } catch (bgException: Exception) {
                                ErrorReporter.report(bgException)
                            }
                        } else {
                            throw e
                        }
                    }
                } else {
                    application.startService(serviceIntent)
                }
                if (null != connection) {
                    val b = application.bindService(
                        serviceIntent,
                        connection,
                        Context.BIND_AUTO_CREATE
                    )
                    ErrorReporter.log("ServiceClass ${serviceClass}.name BS $b")
                } else {
                    ErrorReporter.log("ServiceClass ${serviceClass}.name Empty BS")
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        /**
         * Unbinds only when the service is found running and a connection is given; unbindService
         * throws IllegalArgumentException for a connection that is not bound, and that is ignored
         * so the stop still runs.
         */
        fun stopService(context: Context, connection: LanvodexServiceConnection?, serviceClass: Class<*>) {
            val intent = Intent(context, serviceClass)
            try {
                if (isServiceRunning(context, serviceClass) && connection != null) {
                    context.unbindService(connection)
                }
            } catch (e: IllegalArgumentException) {
            }
            // Checks running state again so stopService is only called for a service that is still
            // listed.
            if (isServiceRunning(context, serviceClass)) {
                context.stopService(intent)
            }
            isServiceRunning(context, serviceClass)
        }

        /**
         * Loads each running service's class by name, and isAssignableFrom means a subclass of
         * serviceClass also counts as running. Int.MAX_VALUE asks for the whole list. An entry
         * whose class cannot be loaded is skipped, not treated as a failure.
         */
        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                try {
                    if (serviceClass.isAssignableFrom(Class.forName(service.service.className))) {
                        ErrorReporter.log("isServiceRunning ${serviceClass.name}  true")
                        return true
                    }
                } catch (e: Throwable) {
                }
            }
            return false
        }
    }
}
