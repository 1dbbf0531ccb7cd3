/*
 * Base for foreground services that returns a binder on bind and moves the service into and out of
 * the foreground through a shared notification managed by the background notification manager.
 * Subclasses supply the notification id used by commandStart, while commandStop takes its id from
 * the caller. The timeout and task-removal callbacks stop the service, so it does not go on
 * running after the platform's foreground time limit ends or the user removes the task.
 */
package com.norvibex.lanvodex.Utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

import com.norvibex.lanvodex.Notification.BackgroundNotificationManager;
import com.norvibex.lanvodex.System.ErrorReporter;

public abstract class BaseForegroundService extends Service {
    private final RVLog logger = new RVLog("BaseForegroundService");
    protected Binder serviceBinder;
    private static final LanvodexServiceConnection lanvodexServiceConnection = new LanvodexServiceConnection();

    public BaseForegroundService() {
        serviceBinder = new LanvodexServiceBinder(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The platform calls this when the foreground time limit for the service's type runs out. The
     * timeout is reported as an exception before only this start id is stopped.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        String msg = "Foreground service timed out 1. startId: " + startId + " Stopping service. " + fgsType;
        Utils.handleException(logger, new Exception(msg));
        // Stop the service so that it doesn't leave dangling
        this.stopSelf(startId);
    }

    @RequiresApi
    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        this.stopSelf(startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the service entirely, not just a single start id.
        this.stopSelf();
    }

    public void commandStart(Service service, String callerTag, int serviceType) {
        String logText =  "FG " + callerTag + " S";
        // From Android O on, the start is logged and the foreground service type is passed along.
        // Older versions pass 0 and ignore any failure.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ErrorReporter.log(logText);
            BackgroundNotificationManager.getInstance().startForegroundWithSharedNotification(service, getForegroundNotificationId(), serviceType);
        } else {
            try{
                BackgroundNotificationManager.getInstance().startForegroundWithSharedNotification(service, getForegroundNotificationId(), 0);
            } catch (Exception ignored){}
        }
    }

    public void commandStop(int notificationId, Service service, String callerTag) {
        String logText =  "FG " + callerTag + " E";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ErrorReporter.log(logText);
            BackgroundNotificationManager.getInstance().stopForegroundWithSharedNotification(service, notificationId);
        } else {
            try {
                BackgroundNotificationManager.getInstance().stopForegroundWithSharedNotification(service, notificationId);
            } catch (Exception ignored) {}
        }
    }

    public static LanvodexServiceConnection getBinderService() {
        return null;
    }

    public abstract int getForegroundNotificationId();
}
