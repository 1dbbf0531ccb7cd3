package com.norvibex.lanvodex;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.norvibex.lanvodex.Notification.BackgroundNotificationManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.BaseForegroundService;

/**
 * A foreground service that hands each start request, in order, to {@link #onHandleIntent(Intent)}
 * on its own worker thread. Unlike android.app.IntentService it does not stop itself once the queue
 * is empty: subclasses decide when to stop (idle timer, last widget removed).
 */
public abstract class LanvodexIntentService extends BaseForegroundService {

    private final String name;
    private volatile Looper serviceLooper;
    private volatile ServiceHandler serviceHandler;

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }
    }

    public LanvodexIntentService(String name) {
        super();
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("LanvodexIntentService[" + name + "]");
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();
        super.onDestroy();
    }

    /** Starts the foreground state with the shared notification under the given id. */
    public void commandStart(int notificationId, Service service, String callerTag) {
        String logText = "FG " + callerTag + " S";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ErrorReporter.log(logText);
            // On Q and above, the types declared in the manifest are passed.
            int foregroundServiceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST : 0;
            BackgroundNotificationManager.getInstance().startForegroundWithSharedNotification(service, notificationId, foregroundServiceType);
        } else {
            try {
                BackgroundNotificationManager.getInstance().startForegroundWithSharedNotification(service, notificationId, 0);
            } catch (Exception ignored) {}
        }
    }

    /** Runs on the worker thread, one start request at a time. */
    protected abstract void onHandleIntent(Intent intent);
}
