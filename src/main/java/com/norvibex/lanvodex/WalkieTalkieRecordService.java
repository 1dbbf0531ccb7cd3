/*
 * Lets the app turn a media session for hardware media-key events on, off or back on by sending
 * action intents to a foreground service. Static helpers build an intent carrying one of three
 * action strings and pass it to ServiceUtils.startService. onStartCommand then enters foreground
 * state and, on a background job, creates, reactivates or releases the single lanvodexMediaSession
 * field. A separate static Timer path stops the whole service after a one-minute delay, and
 * onDestroy releases any remaining session.
 */
package com.norvibex.lanvodex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BaseForegroundService;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.ServiceUtils;
import com.norvibex.lanvodex.Utils.LanvodexMediaSession;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that owns at most one LanvodexMediaSession, which receives hardware media-key
 * events. Every public entry point sends an intent action that onStartCommand handles.
 */
public class WalkieTalkieRecordService extends BaseForegroundService {

    /**
     * Delay in milliseconds before the idle timer stops the service: 60000 ms is one minute.
     */
    private static final int IDLE_TIMEOUT = 60000;
    static RVLog logger = new RVLog("WalkieTalkieRecordService");
    /**
     * Returned by getForegroundNotificationId and passed to commandStop, so both refer to the same
     * foreground notification.
     */
    private static final int FOREGROUND_ID = 14;

    /**
     * Static and volatile because it is set from the static helpers and read again on later calls;
     * each new schedule cancels the previous one, so at most one stop is pending.
     */
    private static volatile Timer idleTimer = null;

    /**
     * Matched in onStartCommand; each static entry point sets exactly one of these actions.
     */
    private static final String REACTIVATE_MEDIA_SESSION = "lanvodex_reactivate_media_session";
    private static final String ACTIVATE_MEDIA_SESSION = "lanvodex_activate_media_session";
    private static final String DEACTIVATE_MEDIA_SESSION = "lanvodex_deactivate_media_session";


    private final String LOG_MESSAGE = "WKTK";


    private volatile LanvodexMediaSession lanvodexMediaSession = null;



    public static void startWalkieTalkieRecordService(Context appContext)
    {
        //Starting media session to get key-events from
        //hardware media keys

        Intent intent = new Intent(appContext, WalkieTalkieRecordService.class);
        intent.setAction(ACTIVATE_MEDIA_SESSION);

        ServiceUtils.Companion.startService(appContext,intent,WalkieTalkieRecordService.class,getBinderService());
    }


    /**
     * onStartCommand reactivates an existing session for this action, or creates one when none
     * exists.
     */
    public static void reActivateMediaSession(Context appContext)
    {
        Intent intent = new Intent(appContext, WalkieTalkieRecordService.class);
        intent.setAction(REACTIVATE_MEDIA_SESSION);

        ServiceUtils.Companion.startService(appContext,intent,WalkieTalkieRecordService.class,getBinderService());
    }


    /**
     * Cancelling discards any pending stop task; nulling the field lets the next call skip the
     * cancel.
     */
    private static void clearIdleTimer()
    {
        if(idleTimer != null)
        {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    /**
     * Each call restarts the one-minute countdown, so repeated calls push the stop further back.
     * Failures inside the stop task are swallowed, while failures while scheduling go to
     * ErrorReporter.
     */
    private static void shutdownIfThereArentAnyActiveTasks(final Context context)
    {
        try
        {
            clearIdleTimer();
            idleTimer = new Timer("WalkieTalkieRecordService_" + "IdleTimer");
            idleTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    try
                    {
                        ServiceUtils.Companion.stopService(context,getBinderService(),WalkieTalkieRecordService.class);

                    }catch(Exception oops){}
                }
            }, IDLE_TIMEOUT);
        }
        catch(Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
     * Only releases the media session; the service itself keeps running after this action.
     */
    public static void stopService(Context appContext)
    {
        // Ask the running service to release its media session
        Intent intent = new Intent(appContext, WalkieTalkieRecordService.class);
        intent.setAction(DEACTIVATE_MEDIA_SESSION);

        ServiceUtils.Companion.startService(appContext,intent,WalkieTalkieRecordService.class,getBinderService());
    }

    /**
     * Stops the service through the delayed idle timer instead of sending an action.
     */
    public static void stopServiceOrig( Context appContext )
    {
        shutdownIfThereArentAnyActiveTasks(appContext);
    }


    @Override
    public IBinder onBind( Intent intent )
    {
        return super.onBind( intent );
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Also called in every onStartCommand, so foreground state is entered both at creation and
        // on each start request.
        commandStart(this,LOG_MESSAGE, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //force close media session here
        if (lanvodexMediaSession != null)
            lanvodexMediaSession.disableMediaSession();
        commandStop(FOREGROUND_ID, this, LOG_MESSAGE);
    }

    @Override
    public int getForegroundNotificationId() {
        return FOREGROUND_ID;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        commandStart(this,LOG_MESSAGE, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        // A null intent only refreshes the foreground state and leaves the session untouched.
        if (intent != null) {

            // The action is read here so the background job does not touch the intent. Session
            // changes run on the general background executor, which is why lanvodexMediaSession is
            // volatile.
            final String action = intent.getAction();
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {

                // Creates a session when none exists, so this action also works as a first
                // activation.
                if (action != null && action.equals(REACTIVATE_MEDIA_SESSION)) {
                    if (lanvodexMediaSession != null)
                        lanvodexMediaSession.reactivateMediaSession(getString(R.string.disable_headset_record_preference));
                    else
                        lanvodexMediaSession = new LanvodexMediaSession(this, getString(R.string.disable_headset_record_preference));

                } else if (action != null && (action.equals(DEACTIVATE_MEDIA_SESSION)) & lanvodexMediaSession != null) {
                    lanvodexMediaSession.disableMediaSession();
                    lanvodexMediaSession = null;

                } else if (action != null && action.equals(ACTIVATE_MEDIA_SESSION)) {
                    // Unlike the reactivate action, an existing session is reactivated only when
                    // isMediaSessionActive reports it inactive.
                    if (lanvodexMediaSession == null)
                        lanvodexMediaSession = new LanvodexMediaSession(this, getString(R.string.disable_headset_record_preference));
                    else {
                        if (!lanvodexMediaSession.isMediaSessionActive())
                            lanvodexMediaSession.reactivateMediaSession(getString(R.string.disable_headset_record_preference));
                    }
                } else {
                    // Any other or missing action releases the session, so an unknown action
                    // behaves like deactivate.
                    if (lanvodexMediaSession != null) {
                        lanvodexMediaSession.disableMediaSession();
                        lanvodexMediaSession = null;
                    }
                }
            });
        }

        // If the process is killed, the system does not restart the service on its own; the
        // session returns only when a static entry point is called again.
        return START_NOT_STICKY;
    }

}
