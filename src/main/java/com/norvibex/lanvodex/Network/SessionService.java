package com.norvibex.lanvodex.Network;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.norvibex.lanvodex.Notification.BackgroundNotificationManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.BaseForegroundService;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.ServiceUtils;
import com.norvibex.lanvodex.Utils.Utils;

/**
 * Short-lived foreground service that wakes up the SessionManager and stops itself
 * after a keep-alive timeout, on a STOP_SESSION request or on the shortService timeout.
 */
public class SessionService extends BaseForegroundService {
    // Log tag for this class - static since it doesn't change per instance
    private static final RVLog logger = new RVLog("SessionService");
    
    // Service lifecycle flag
    private volatile boolean isServiceActive = false;
    
    // Keep-alive timer that stops the service before the shortService 3-minute limit is reached
    private Handler keepAliveHandler;
    private Runnable keepAliveRunnable;
    /**
     * Evaluated in double and cast: 2.5 * 60 * 1000 = 150000 ms. This leaves 30 s of margin, so
     * the keep-alive timer normally stops the service before onTimeout fires.
     */
    private static final long KEEP_ALIVE_DURATION_MS = (long) (2.5 * 60 * 1000); // 2.5 minutes for 3-minute limit
    
    // Intent actions for lifecycle control
    private static final String ACTION_START_SESSION = "com.norvibex.lanvodex.Network.SessionService.START_SESSION";
    private static final String ACTION_STOP_SESSION = "com.norvibex.lanvodex.Network.SessionService.STOP_SESSION";
    
    /**
     * Utility method to start the SessionService (handles API level requirements)
     */
    public static void startSession(Context context) {
        Intent sessionServiceIntent = new Intent(context, SessionService.class);
        sessionServiceIntent.setAction(ACTION_START_SESSION);

        ServiceUtils.Companion.startService(context,
                sessionServiceIntent,
                SessionService.class,
                getBinderService());
    }
    
    /**
     * Utility method to stop the SessionService
     */
    public static void stopSession(Context context) {
        Intent sessionServiceIntent = new Intent(context, SessionService.class);
        sessionServiceIntent.setAction(ACTION_STOP_SESSION);
        // stopService does not deliver this intent to onStartCommand, so the STOP_SESSION branch
        // never runs from this call. The service goes straight to onDestroy, which clears the
        // timer and the notification.
        context.stopService(sessionServiceIntent);
    }
    
    @Override
    public int getForegroundNotificationId() {
        // Every commandStop call in this class passes this id.
        return 10;
    }
    
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("SessionService created");
        
        keepAliveHandler = new Handler(Looper.getMainLooper());
        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is set only by START_SESSION and cleared by STOP, timeout and
                // onDestroy. A timer firing after any of those does nothing.
                if (isServiceActive) {
                    logger.info("SessionService keep-alive timeout reached, stopping service");
                    
                    // Stop the foreground service
                    commandStop(getForegroundNotificationId(), SessionService.this, "SessionService");
                    
                    stopSelf();
                }
            }
        };
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // STEP 1: Call startForeground() before handling the intent action
        // Must be called even if intent/action is null

        String intentActionForLogging = "exception_getting_action";
        // The action is read here only for the log line. Null handling for the real dispatch
        // happens after startForeground.
        try {
            intentActionForLogging = (intent != null && intent.getAction() != null) ? intent.getAction() : "null";
        } catch (Exception e) {
            // Ignore logging issues
        }
        
        ErrorReporter.log("FG SessionService onStartCommand START action=" + intentActionForLogging
                + " startId=" + startId);
        
        // Foreground is entered on every start, before the intent is inspected. On API 26+ a
        // service started as a foreground service must call startForeground promptly, or the
        // system stops the app.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // -1 on Android 10+ uses the foreground service types declared in the manifest
                int foregroundServiceType = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ? -1 : 0;
                commandStart(SessionService.this, "SessionService", foregroundServiceType);
                ErrorReporter.log("FG SessionService startForeground SUCCESS notifId="
                        + getForegroundNotificationId()
                        + " type=" + foregroundServiceType
                        + " startId=" + startId);
            } catch (Exception e) {
                // Never continue as a background service here. Remove the notification and stop.
                String crashMsg = "CRITICAL: SessionService startForeground FAILED" +
                        " - Exception: " + e.getClass().getSimpleName() +
                        ", Message: " + e.getMessage() +
                        ", startId=" + startId;
                logger.error(crashMsg);
                ErrorReporter.log(crashMsg);
                Utils.handleException(logger, e);

                try {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        BackgroundNotificationManager.getInstance().removeNotification(SessionService.this);
                        ErrorReporter.log("FG SessionService removeNotification scheduled after startForeground failure startId=" + startId);
                    }
                } catch (Exception stopEx) {
                    ErrorReporter.log("FG SessionService stopForeground FAILED: " + stopEx.getMessage() + " startId=" + startId);
                }

                // Stop this specific start request
                stopSelf(startId);
                ErrorReporter.log("FG SessionService service stopped after foreground failure startId="
                        + startId);
                // Returning here skips the action handling, so no wake-up or timer runs without
                // the foreground notification.
                return START_NOT_STICKY;
            }
        } else {
            // For API < 26, try to start foreground but don't crash if it fails
            try {
                commandStart(SessionService.this, "SessionService", 0);
            } catch (Exception e) {
                logger.warn("Failed to start foreground on API < 26, continuing as background service: " + e.getMessage());
                // Continue execution - service will work as background service instead
            }
        }
        
        // STEP 2: Now handle the actual intent after foreground service is established
        // Ensure we have a valid intent and action
        if (intent == null || intent.getAction() == null) {
            // If no intent or action, stop the service after foreground is established
            stopSelf();
            // Foreground is already established here. onDestroy runs commandStop, so the
            // notification is removed on this path too.
            return START_NOT_STICKY;
        }
        
        String action = intent.getAction();
        logger.info("onStartCommand with action: " + action);
        
        if (ACTION_START_SESSION.equals(action)) {
            try {
                // Mark service as active for lifecycle management
                isServiceActive = true;
                
                // Wake up SessionManager to ensure it's ready for any immediate operations
                SessionManager.getInstance().wakeMeUp("SessionService");
                
                // Start the keep-alive timer (2.5 minutes, below the 3-minute limit)
                keepAliveHandler.removeCallbacks(keepAliveRunnable);
                // The removeCallbacks just above means a repeated START_SESSION restarts the 150 s
                // window instead of stacking a second timer.
                keepAliveHandler.postDelayed(keepAliveRunnable, KEEP_ALIVE_DURATION_MS);
                
                logger.info("SessionService started, keep-alive timer set for " + (KEEP_ALIVE_DURATION_MS / 1000) + " seconds");
            } catch (Exception e) {
                // The manager is woken again so it still wakes when a later step threw. The
                // service itself then stops.
                logger.error("Failed to start SessionService: " + e.getMessage());
                Utils.handleException(logger, e);
                
                // Still wake up the SessionManager even if SessionService fails to start
                SessionManager.getInstance().wakeMeUp("SessionService");
                
                stopSelf();
            }
        } else if (ACTION_STOP_SESSION.equals(action)) {
            // Clean shutdown
            isServiceActive = false;
            // The timer is cancelled before stopping so it cannot fire after the service is gone.
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
            
            // Stop the foreground service
            commandStop(getForegroundNotificationId(), SessionService.this, "SessionService");
            
            stopSelf();
        }
        
        // START_NOT_STICKY ensures service stops if killed and won't auto-restart
        return START_NOT_STICKY;
    }
    
    /**
     * The platform calls one onTimeout overload or the other depending on API level, so both route
     * to the same handler.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        logger.warn("SessionService timeout reached (shortService 3-minute limit), stopping service");
        
        handleServiceTimeout();
    }
    
    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        logger.warn("SessionService timeout reached (shortService 3-minute limit), stopping service");
        
        handleServiceTimeout();
    }
    
    /**
     * Handle service timeout - called when Android's shortService timeout is reached
     */
    private void handleServiceTimeout() {
        // The service has to stop promptly once onTimeout is called. The catch keeps a failure
        // here from propagating out of the system callback.
        try {
            // Mark service as inactive
            isServiceActive = false;
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
            
            // Log the timeout for monitoring
            ErrorReporter.log("SessionService stopped due to Android shortService timeout (3 minutes)");
            
            // Stop the foreground service and stop self
            commandStop(getForegroundNotificationId(), SessionService.this, "SessionService");
            
            stopSelf();
        } catch (Exception e) {
            logger.error("Error handling service timeout: " + e.getMessage());
            ErrorReporter.report(e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared first, so a timer already queued on the main looper is a no-op.
        isServiceActive = false;
        
        // Clean up keep-alive timer
        if (keepAliveHandler != null) {
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
        }
        
        // Ensure foreground notification is removed
        commandStop(getForegroundNotificationId(), SessionService.this, "SessionService");
        
        logger.info("SessionService destroyed");
    }
}
