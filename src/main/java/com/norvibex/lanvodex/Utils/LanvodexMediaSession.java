/*
 * Keeps an Android media session alive so media button presses reach the app, and runs every
 * session operation on one private background HandlerThread. The constructor,
 * reactivateMediaSession and disableMediaSession each call setupHandler first, which creates or
 * restarts that thread as needed, and then post their work to it; media button events and
 * active-state changes are posted there too. Setup sets a playing playback state and activates the
 * session. disableMediaSession releases the session and stops the thread, and the next
 * setupHandler call builds a new thread. When no handler can be obtained or a post is refused, the
 * failure is logged and sent to ErrorReporter rather than thrown.
 */
package com.norvibex.lanvodex.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Notification.NotificationQuickReplyActivity;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;

public class LanvodexMediaSession {
    private static final String TAG = "LanvodexMediaSession";
    private Context context;
    private static final RVLog logger = new RVLog(TAG);
    /**
     * Created and released only inside tasks on the handler thread but read from callers' threads,
     * so it is volatile; it is null until the posted setup has run and again after
     * disableMediaSession.
     */
    private volatile MediaSessionCompat mediaSession = null;
    /**
     * Created and started by setupHandler and set back to null by disableHandler, so a later
     * setupHandler call starts a new thread.
     */
    private volatile HandlerThread handlerThread = null;
    /**
     * Replaced on every setupHandler call that finds a looper; it keeps its previous value when no
     * looper is available.
     */
    private volatile Handler handler = null;
    private Runnable periodicRunnable = null;

    /**
     * The logging is posted to the handler thread; Handler.post returns false once that looper is
     * quitting, and that case is reported instead.
     */
    private final MediaSessionCompat.OnActiveChangeListener activeChangeListener = new MediaSessionCompat.OnActiveChangeListener() {
        @Override
        public void onActiveChanged() {
            setupHandler();
            if (handler != null && !handler.post(() -> {
                try {
                    if(mediaSession != null) {
                        logger.info("Media Session active =  " + mediaSession.isActive());
                    } else {
                        logger.info("Media Session unavailable");
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            })) {
                logger.error("OnActiveChangeListener failed");
                ErrorReporter.report(new Exception("OnActiveChangeListener failed"));
            }
        }
    };

    /**
     * Time of the last accepted media button event; presses less than DEBOUNCE_DELAY milliseconds
     * after it are dropped.
     */
    private long lastCallTime = 0;
    private long DEBOUNCE_DELAY = 1000;

    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public boolean onMediaButtonEvent(Intent intent) {

            long currentTime = System.currentTimeMillis();
            // Example: after a press accepted at 5000 ms, a press at 5600 is ignored (600 < 1000)
            // and one at 6000 is accepted, since the test is strictly less than. Ignored presses
            // leave lastCallTime unchanged, so the window always counts from the last accepted
            // press.
            if (currentTime - lastCallTime < DEBOUNCE_DELAY) {
                logger.info("Ignoring rapid callback");
            } else {
                lastCallTime = currentTime;
                setupHandler();
                if (handler != null) {
                    if (!handler.post(() -> {
                        try {
                            logger.info("LanvodexMediaSession::MediaSessionCallback");

                            ConversationController conversationController = ConversationController.getInstance();
                            boolean hasActiveConversation = conversationController != null && conversationController.hasActiveConversation();
                            // A snapshot of pro status, headphones, Bluetooth button connection,
                            // walkie list, active conversation and chat screen visibility; it is
                            // only logged and reported, and nothing below depends on it.
                            String textMessage = "isPr=" + LanvodexApplication.getInstance().isLanvodexPro() + "," +
                                    "isHdPhnPlgd=" + SystemAudioManager.getInstance().hasHeadphonesPlugged() + "," +
                                    "isBTPlyPsCnnctd=" + BluetoothController.getInstance().isPlayPauseButtonConnected() + "," +
                                    "hsWlkChts=" + (conversationController != null && conversationController.hasWalkieList()) + "," +
                                    "hasActveCnv=" + hasActiveConversation + "," +
                                    "isChatScrnVsb=" + (ConversationDetail.resumed || NotificationQuickReplyActivity.resumed);
                            logger.info(textMessage);
                            ErrorReporter.log(textMessage);

                            // Let the audio layer act on the media button press
                            if (Utils.isRecordingUsingMediaButtonEnabled())
                                AudioUtils.getInstance().handleMediaButtonAction(context, intent);
                        } catch (Exception e) {
                            ErrorReporter.report(e);
                        }
                    })) {
                        logger.error("mMediaSessionCallback failed");
                        ErrorReporter.report(new Exception("mMediaSessionCallback failed"));
                    }
                } else {
                    logger.error("Empty handler in mMediaSessionCallback");
                    ErrorReporter.report(new Exception("Empty handler in mMediaSessionCallback"));
                }
            }
            // Returns true even for ignored or failed presses, so the event counts as handled in
            // every case.
            return true;
        }
    };

    /**
     * Reads the field on the caller's thread, so it returns false while setup is still queued on
     * the handler thread and after the session is released.
     */
    public boolean isMediaSessionActive() {
        if (mediaSession != null) {
            return mediaSession.isActive();
        }
        return false;
    }


    /**
     * Keeps only the application context, so this long-lived object holds no shorter-lived context
     * such as an activity. The session is created by a posted task, so it may not exist yet when
     * the constructor returns.
     */
    public LanvodexMediaSession(Context context, String logPrefix) {

        this.context = context.getApplicationContext();
        setupHandler();
        if (handler != null) {
            if (!handler.post(() -> {
                try {
                    setupMediaSession(this.context, logPrefix);
                } catch (Exception e) {
                    logger.error(e.getMessage() + "\n" + UtilsTrace.printStackTrace(e));
                    ErrorReporter.report(e);
                }
            })) {
                logger.error("Initializing media session failed");
                ErrorReporter.report(new Exception("Initializing media session failed"));
            }
        } else {
            logger.error("Empty handler in constructor");
            ErrorReporter.report(new Exception("Empty handler in constructor"));
        }
    }

    /**
     * Requires handlerThread to be non-null. Quits the looper, then the thread, and clears the
     * field so setupHandler will build a new thread.
     */
    private void disableHandler() {
        if(handlerThread.getLooper() != null)
            handlerThread.getLooper().quit();
        handlerThread.quit();
        handlerThread = null;
    }

    /**
     * Reuses a live thread, starts a thread that was created but never started, and creates a new
     * one after disableHandler cleared the field. HandlerThread.getLooper waits until a started
     * thread has its looper, so handler is normally set afterwards. A finished thread cannot be
     * started again: start() throws, the catch tears the thread down, and the next call starts
     * over.
     */
    private void setupHandler() {
        try {
            if(handlerThread == null) {
                handlerThread = new HandlerThread(TAG);
            }
            if(!handlerThread.isAlive())
                handlerThread.start();
            Looper myLooper = handlerThread.getLooper();
            if(myLooper != null)
                handler = new Handler(myLooper);
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
            try {
                disableHandler();
            } catch (Exception e1) {
                ErrorReporter.report(e1);
            }
        }
    }

    /**
     * A new task is built for each call so it captures that call's logPrefix. It reactivates the
     * session only if the session exists and is not switched off through Utils, and then plays
     * silent audio.
     */
    private Runnable getReactivateMediaSessionRunnable(String logPrefix) {
        return () -> {
            try {
                if (mediaSession != null && !Utils.isMdSessionTurnedOff()) {
                    activateMediaSession(logPrefix);
                    Utils.playSilentAudio();
                } else {
                    ErrorReporter.report(new Exception("Media session is null or turned off"));
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                ErrorReporter.report(e);
            }
        };
    }

    /**
     * Tasks on one looper run in the order they were posted, so a reactivation posted after the
     * constructor finds the session that setup created.
     */
    public void reactivateMediaSession(String logPrefix) {
        setupHandler();
        if (handler != null) {
            Runnable reactivateRunnable = getReactivateMediaSessionRunnable(logPrefix);
            if (!handler.post(reactivateRunnable)) {
                logger.error("Reactivate media session failed");
                ErrorReporter.report(new Exception("Reactivate media session failed"));
            }
        } else {
            logger.error("Empty handler in reactivateMediaSession");
            ErrorReporter.report(new Exception("Empty handler in reactivateMediaSession"));
        }
    }
    
    /**
     * Deactivates and releases the session, then stops the handler thread from inside its own
     * task. Looper.quit discards any tasks still queued behind this one. Later posts succeed only
     * because every public entry point calls setupHandler first.
     */
    public void disableMediaSession() {
        setupHandler();
        if (handler != null) {
            if (!handler.post(() -> {
                try {
                    if(mediaSession != null) {
                        mediaSession.setActive(false);
                        mediaSession.release();
                        mediaSession = null;
                    }
                    logger.info("LanvodexMediaSession::disableMediaSession");
                    disableHandler();
                } catch (Exception e) {
                    logger.error(e.getMessage() + "\n" + UtilsTrace.printStackTrace(e));
                    ErrorReporter.report(e);
                }
            })) {
                logger.error("Disable media session failed");
                ErrorReporter.report(new Exception("Disable media session failed"));
            }
        } else {
            logger.error("Empty handler in disableMediaSession");
            ErrorReporter.report(new Exception("Empty handler in disableMediaSession"));
        }
    }

    /**
     * Runs on the handler thread. The callback and the active listener are attached before
     * activateMediaSession, so the listener also sees the first activation.
     */
    private void setupMediaSession(Context context, String logPrefix) {
        mediaSession = new MediaSessionCompat(context, TAG);

        mediaSession.setMediaButtonReceiver(null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mMediaSessionCallback);
        mediaSession.addOnActiveChangeListener(activeChangeListener);

        // Declares a playing state at position 0 and normal speed, with play, pause, play/pause
        // and stop as the supported actions.
        PlaybackStateCompat playbackState = (new PlaybackStateCompat.Builder())
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY)
                .build();
        mediaSession.setPlaybackState(playbackState);

        activateMediaSession(logPrefix);

        Utils.turnOnMediaSession(context);
        Utils.playSilentAudio();
        logger.info("LanvodexMediaSession::setupMediaSession");
    }

    private void activateMediaSession(String logPrefix) {
        // Calls setActive(true) only when the session is inactive. A null session also takes the
        // else branch.
        if (mediaSession != null && !mediaSession.isActive()) {
            logger.info("Activating media session");
            mediaSession.setActive(true);
        } else {
            logger.info("mediasession> Media session is already active");
        }
    }
}
