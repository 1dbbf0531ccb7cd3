/*
 * Builds the app's shared background-work notification and moves Android services into and out of
 * the foreground with it. A process-wide singleton fills a custom RemoteViews layout with the
 * user's name and an availability banner. The name comes from a profile fetch that each build
 * schedules, so a fetched name appears only in later builds. startForegroundWithSharedNotification
 * and stopForegroundWithSharedNotification keep a static registry of active service class names
 * under one lock, so the last service to stop removes the notification and earlier ones only
 * detach from it. Notification-manager and stopForeground calls made on the main thread are posted
 * to one lazily started background HandlerThread; on other threads they run inline.
 */
package com.norvibex.lanvodex.Notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Collections;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundNotificationManager {
    private static final RVLog logger = new RVLog(BackgroundNotificationManager.class.getName());
    private static volatile BackgroundNotificationManager instance;
    /**
     * Registry of running services keyed by simple class name, so two instances of one class share
     * a single entry and the first of them to stop removes it. It is changed and checked under
     * notificationLock so that removing an entry and testing for emptiness happen as one step.
     */
    private static final Set<String> activeForegroundServices = Collections.synchronizedSet(new HashSet<>());
    private static final Object notificationLock = new Object();
    private static final Object stopForegroundHandlerLock = new Object();
    private static final String STOP_FOREGROUND_THREAD_NAME = "StopForegroundSharedNotif";
    /**
     * Fixed request code for the launcher PendingIntent; with FLAG_UPDATE_CURRENT every build
     * reuses and refreshes the same PendingIntent instead of creating a new one.
     */
    private static final int NOTIF_VFS_INTENT_REQ_CODE = 46;
    public static final int LANVODEX_BG_TASK_NOTIFICATION_ID = 10;
    private static volatile Handler stopForegroundHandler;
    private static volatile HandlerThread stopForegroundHandlerThread;

    /**
     * Lazily starts one HandlerThread and its Handler on first use; the lock keeps concurrent
     * first callers from starting two threads, and every later call returns the same handler.
     */
    private static Handler getStopForegroundHandler() {
        synchronized (stopForegroundHandlerLock) {
            if (stopForegroundHandler == null) {
                stopForegroundHandlerThread = new HandlerThread(STOP_FOREGROUND_THREAD_NAME);
                stopForegroundHandlerThread.start();
                stopForegroundHandler = new Handler(stopForegroundHandlerThread.getLooper());
            }
            return stopForegroundHandler;
        }
    }

    /**
     * On the main thread the task is only posted and runs later, so callers cannot rely on it
     * having finished when this returns; on any other thread it runs synchronously. The catch
     * covers a failure to post or an exception escaping an inline run, and both are reported
     * instead of thrown.
     */
    private static void runNotificationBinderWorkOffMain(String logPrefix, Runnable task) {
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                getStopForegroundHandler().post(task);
            } else {
                task.run();
            }
        } catch (Throwable e) {
            String reason = e.getMessage() != null ? e.getMessage() : "Unknown reason";
            Utils.handleException(logger, new Exception(logPrefix + " schedule failed reason=" + reason, e));
        }
    }

    /**
     * Name cached from the last profile fetch; empty means not fetched yet or reset, which makes
     * builds fall back to the app name and the unavailable banner.
     */
    private volatile String firstLastName = "";

    public synchronized static BackgroundNotificationManager getInstance() {
        if (instance == null) {
            instance = new BackgroundNotificationManager();
        }
        return instance;
    }

    private BackgroundNotificationManager(){
        LocalNotificationManager.getInstance(); // make sure the local notification manager is initialized
    }

    /**
     * After a reset the next build shows the unavailable banner until a new fetch completes.
     */
    public void resetFirstLastName(){
        firstLastName = "";
    }

    /**
     * Runs on the application's high-priority background executor, so the name it stores only
     * affects notifications built after it finishes. A JSON error leaves myProfile null and is
     * reported twice, once itself and once as an empty profile, and the cached name is then left
     * unchanged.
     */
    private void submitProfileFetchTask(){
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
            JSONObject myProfile = null;
            try {
                myProfile = ProfilesController.getInstance().getMyProfileObject();
            } catch (JSONException e) {
                Utils.handleException(logger, e);
            }
            if (myProfile == null) {
                Utils.handleException(logger, new java.lang.Exception("Empty profile when updating notification"));
            } else {
                // Example: first "Ann" and last "Lee" give "Ann Lee"; missing fields become empty
                // strings, so the result always keeps the separating space and is never empty.
                firstLastName = myProfile.optString("first","") + " " + myProfile.optString("last","");
            }
        });
    }

    public NotificationCompat.Builder getNotificationBuilderForBackgroundJobs(Context context, String channelID){
        String displayName;
        String statusTitle;

        String context_package_name = LanvodexApplication.getContext().getPackageName();

        RemoteViews notificationLayoutSmall = new RemoteViews(context_package_name, R.layout.background_notification_layout);
        // The cached name is read before a refresh is scheduled, so the very first notification
        // shows the app name, and the fetched name appears from the next build on.
        if (TextUtils.isEmpty(firstLastName)) {
            displayName = context.getString(R.string.app_name);
            statusTitle = context.getString(R.string.notification_banner_unavailable);
        } else {
            displayName = firstLastName;
            statusTitle = context.getString(R.string.notification_banner_available);
        }
        submitProfileFetchTask();

        notificationLayoutSmall.setTextViewText(R.id.bg_notif_username_tv, displayName);
        notificationLayoutSmall.setTextViewText(R.id.bg_notif_userstatus_tv, statusTitle);
        PendingIntent contentIntent = getBackgroundNotificationLauncherIntent(context);

        // On Android 12 and later the large layout serves as both the collapsed and the expanded
        // view, and FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once
        // instead of deferring it; older versions use the small layout for both.
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            RemoteViews notificationLayoutLarge = new RemoteViews(context_package_name, R.layout.background_big_notification_layout);
            notificationLayoutLarge.setTextViewText(R.id.bg_notif_username_tv, displayName);
            notificationLayoutLarge.setTextViewText(R.id.bg_notif_userstatus_tv, statusTitle);

            return new NotificationCompat.Builder(context, channelID)
                    .setWhen(0)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.gray_check)
                    .setCustomBigContentView(notificationLayoutLarge)
                    .setCustomContentView(notificationLayoutLarge)
                    .setAutoCancel(true)
                    .setColor(LanvodexApplication.getContext().getResources().getColor(R.color.lanvodex_orange4))
                    .setGroup(channelID)
                    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        } else {
            return new NotificationCompat.Builder(context, channelID)
                    .setWhen(0)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.gray_check)
                    .setCustomBigContentView(notificationLayoutSmall)
                    .setCustomContentView(notificationLayoutSmall)
                    .setAutoCancel(true)
                    .setColor(LanvodexApplication.getContext().getResources().getColor(R.color.lanvodex_orange4))
                    .setGroup(channelID);
        }
    }

    /**
     * Builds the tap action from LocalNotificationManager's notification intent, called with an
     * empty argument.
     */
    private PendingIntent getBackgroundNotificationLauncherIntent(Context context) {
        Intent notificationIntent = LocalNotificationManager.buildNotificationIntent("");

        int requestFlags;
        // Android 12 requires a PendingIntent to declare its mutability, so FLAG_IMMUTABLE is
        // added there; FLAG_UPDATE_CURRENT replaces the extras of the existing intent with the
        // same request code.
        if (BuildConfigUtil.Companion.isSOrGreater()){
            requestFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            requestFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        try {
            return PendingIntent.getActivity(context.getApplicationContext(), NOTIF_VFS_INTENT_REQ_CODE, notificationIntent, requestFlags);
        } catch (Exception e){
            Utils.handleException(logger, e);
            // Core functionality is launching main activity, below is for backup
            notificationIntent = new Intent(context, MainActivity.class);
            // The fallback keeps the same request code and flags with an explicit intent; if this
            // call also throws, the exception reaches the caller.
            return PendingIntent.getActivity(context.getApplicationContext(), NOTIF_VFS_INTENT_REQ_CODE, notificationIntent, requestFlags);
        }

    }


    /**
     * Cancels any posted notification with this id, the shared one included; called on the main
     * thread, the cancel happens later. A missing NotificationManager is skipped without a report.
     */
    public void cancelNotification(final int notifId){
        final String logPrefix = "cancelNotification id=" + notifId;
        runNotificationBinderWorkOffMain(logPrefix, new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationManager notificationManager = (NotificationManager) LanvodexApplication.getContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(notifId);
                    }
                } catch (Throwable e) {
                    String reason = e.getMessage() != null ? e.getMessage() : "Unknown reason";
                    Utils.handleException(logger, new Exception(logPrefix + " failed reason=" + reason, e));
                }
            }
        });
    }

    /**
     * Registers the service as active and starts it in the foreground with the shared notification.
     * The service is unregistered again if starting fails.
     */
    public void startForegroundWithSharedNotification(Service service, int notificationId, int foregroundServiceType){
        String serviceName = service.getClass().getSimpleName();
        // Built before registering, so a failure here throws before the registry changes; the
        // build also schedules a profile fetch.
        Notification notification = getNotificationBuilderForBackgroundJobs(service, "other_notif_channel_updated_importance").build();
        synchronized (notificationLock){
            // Registering before startForeground means another service stopping at the same time
            // already sees this one as active and only detaches.
            activeForegroundServices.add(serviceName);
        }
        try {
            // The overload with a service type exists only from Android 10; older versions use the
            // two-argument form and ignore foregroundServiceType.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                service.startForeground(notificationId, notification, foregroundServiceType);
            } else {
                service.startForeground(notificationId, notification);
            }
            synchronized (notificationLock){
                activeForegroundServices.size();
            }
        } catch (Exception e) {
            // Undoes the registration so the failed service cannot keep the shared notification
            // alive after the others stop.
            synchronized (notificationLock){
                activeForegroundServices.remove(serviceName);
            }
            String exceptionClass = e.getClass().getSimpleName();
            String reason = e.getMessage() != null ? e.getMessage() : "Unknown reason";

            String errorMsg = "Failed to start foreground for: " + serviceName +
                    ", exception=" + exceptionClass +
                    ", reason=" + reason;
            Utils.handleException(logger, new Exception(errorMsg, e));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // Matched by simple class name rather than instanceof; on Android 12 and later
                // this exception means a foreground service may not start now, so the service
                // stops itself. A failure to stop is reported but does not replace the original
                // exception.
                if ("ForegroundServiceStartNotAllowedException".equals(exceptionClass)){
                    ErrorReporter.log("Foreground service blocked at startForeground() (API 31+), stopping service: " + serviceName);
                    try {
                        service.stopSelf();
                    } catch (Exception stopException){
                        String stopReason = stopException.getMessage() != null ? stopException.getMessage() : "Unknown reason";
                        Utils.handleException(logger, new Exception("Failed to stop service: " + stopReason, stopException));
                    }
                }
            }

            // Every failure ends here, so callers must handle the exception.
            throw e;
        }
    }

    /**
     * Unregisters this service and stops its foreground state off the main thread.
     */
    public void stopForegroundWithSharedNotification(final Service serviceRef, int notificationId){
        final String serviceName = serviceRef.getClass().getSimpleName();
        // True only for the last active service; only then is the shared notification removed.
        final boolean remove;
        // Example: with A and B registered, A stopping leaves {B} and remove=false, then B
        // stopping leaves {} and remove=true. A service that never registered also gets
        // remove=true when the set is empty.
        synchronized (notificationLock){
            activeForegroundServices.remove(serviceName);
            remove = activeForegroundServices.isEmpty();
        }
        final String logPrefix = "stopForegroundWithSharedNotification service=" + serviceName + " remove=" + remove;
        // The remove decision is fixed before the task runs, so the posted work does not read the
        // registry again.
        runNotificationBinderWorkOffMain(logPrefix, new Runnable() {
            @Override
            public void run() {
                try {
                    if (remove){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            serviceRef.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        } else {
                            serviceRef.stopForeground(true);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            // Detaching ends this service's foreground state but leaves the
                            // notification showing for services still registered; passing false on
                            // versions before Android 7 does the same.
                            serviceRef.stopForeground(Service.STOP_FOREGROUND_DETACH);
                        } else {
                            serviceRef.stopForeground(false);
                        }
                    }
                } catch (Exception e) {
                    String reason = e.getMessage() != null ? e.getMessage() : "Unknown reason";
                    Utils.handleException(logger, new Exception(logPrefix + " failed reason=" + reason, e));
                }
            }
        });
    }

    /**
     * Uses LANVODEX_BG_TASK_NOTIFICATION_ID as the notification id.
     */
    public void createNotification(Service service){
        createNotificationWithId(service, LANVODEX_BG_TASK_NOTIFICATION_ID);
    }

    /**
     * Starts the foreground without touching the registry, so services started this way do not
     * count toward the removal decision in stopForegroundWithSharedNotification.
     */
    public void createNotificationWithId(Service service, int id){
        try {
            Notification notification = getNotificationBuilderForBackgroundJobs(service, "other_notif_channel_updated_importance").build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // FOREGROUND_SERVICE_TYPE_MANIFEST requests every type declared for the service in
                // the manifest.
                service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            } else {
                service.startForeground(id, notification);
            }
        } catch (Exception e){
            String serviceName = service.getClass().getSimpleName();
            String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown reason";
            String exceptionType = e.getClass().getSimpleName();

            // Check if this is a FGS eligibility failure
            // On Android 12+, ForegroundServiceStartNotAllowedException thrown in startForeground()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Only this exception on Android 12 and later is rethrown, after its diagnostics
                // are logged; any other failure is reported and swallowed, so the caller gets no
                // exception.
                if (exceptionType.equals("ForegroundServiceStartNotAllowedException")) {

                    String veryDetailedMessage;
                    try {
                        ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
                        if (activityManager != null) {
                            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                            // getMyMemoryState fills the given object with the calling process's
                            // state; its importance number is logged next to the app's own
                            // foreground flag, which falls back to false if reading it throws.
                            ActivityManager.getMyMemoryState(myProcess);
                            boolean appInForeground;
                            try {
                                LanvodexApplication app = LanvodexApplication.getInstance();
                                appInForeground = (app != null && app.isInForeground());
                            } catch (Exception e2){
                                appInForeground = false;
                            }
                            veryDetailedMessage = String.format(
                                "Foreground service blocked (API 31+) - Service: %s, Reason: %s, AppImportance: %d, InForeground: %b",
                                serviceName, errorMessage, myProcess.importance, appInForeground);
                        } else {
                            veryDetailedMessage = String.format(
                                "Foreground service blocked (API 31+) - Service: %s, Reason: %s",
                                serviceName, errorMessage);
                        }
                    } catch (Exception e2) {
                        // A failure while gathering diagnostics still yields a message with the
                        // service name and the original reason.
                        veryDetailedMessage = String.format(
                            "Foreground service blocked (API 31+) - Service: %s, Reason: %s (diagnostic info unavailable: %s)",
                            serviceName, errorMessage, e2.getMessage());
                    }

                    ErrorReporter.log(veryDetailedMessage);
                    // Re-throw for the caller to handle it
                    throw e;
                }
            }

            String errDetailedMessage = String.format(
                "Failed to create foreground notification - Service: %s, Exception: %s, Reason: %s",
                serviceName, exceptionType, errorMessage);
            Utils.handleException(logger, new Exception(errDetailedMessage, e));
            ErrorReporter.log(errDetailedMessage);
        }
    }

    /**
     * Removes this service's notification whatever the registry holds; an entry added through
     * startForegroundWithSharedNotification stays in the registry.
     */
    public void removeNotification(final Service serviceRef){
        final String logPrefix = "removeNotification service=" + serviceRef.getClass().getSimpleName();
        runNotificationBinderWorkOffMain(logPrefix, new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        serviceRef.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    } else {
                        serviceRef.stopForeground(true);
                    }
                } catch (Throwable e) {
                    String reason = e.getMessage() != null ? e.getMessage() : "Unknown reason";
                    Utils.handleException(logger, new Exception("removeNotification failed reason=" + reason, e));
                }
            }
        });
    }
}
