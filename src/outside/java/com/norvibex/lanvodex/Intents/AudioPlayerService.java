/*
 * Runs a background service that plays queued voice messages and records replies away from the
 * conversation screen, for requests from the headset, notifications, widgets and internal callers.
 * The static startService methods turn a request into an Intent, prepare a playback session for
 * complete play requests, start the service, and for abort, start, transfer and stop requests arm
 * an idle stop timer. onHandleIntent dispatches by action to handlers that, under apsLock, create
 * or reuse one shared AudioControllerSrvReceiver holding the player, recorder, queue and current
 * ids. That receiver reacts to player and recorder callbacks, chains queued messages and clears
 * the shared reference when idle; the static isPlaying and isRecording queries read that
 * reference.
 */
package com.norvibex.lanvodex.Intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.norvibex.lanvodex.AudioControl.AudioCache;
import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.AudioControl.Playback.AudioMessagePlayer;
import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailAudioController;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.PhoneListener;
import com.norvibex.lanvodex.System.SoundManager;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.SystemSensorManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.System.LanvodexLocalBroadcastManager;
import com.norvibex.lanvodex.Utils.BaseForegroundService;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.ServiceUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexIntentService;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerService extends LanvodexIntentService {

    /**
     * Values of the "fired_from" extra naming the channel a request came from; with the app in
     * front, only the headset value or no value may record, and headset or notification requests
     * wake the session.
     */
    public static final String EXTRA_TAG_ISHEADSET = "headset_action";
    public static final String EXTRA_TAG_ISNOTIF = "notif_action";
    public static final String EXTRA_TAG_ISWIDGET = "widget_action";

    private static RVLog logger = new RVLog("AudioPlayerService");
    /**
     * The one receiver shared by every service instance and by the static queries; created lazily
     * by the handlers under apsLock and set back to null by the receiver itself when it goes idle.
     */
    private static AudioControllerSrvReceiver mAudioReceiver = null;

    /**
     * Guards creation and use of mAudioReceiver across the intent worker thread and the player's
     * finish callback.
     */
    public static final Object apsLock = new Object();

    // idle shutdown timer
    private static int IDLE_TIMEOUT = 30000;
    /**
     * Pending delayed stop, firing IDLE_TIMEOUT (30000 ms) after it is armed; each new schedule
     * cancels the previous timer, so at most one stop is pending.
     */
    private static volatile Timer idleTimer = null;
    private static String IDLE_TIMER_TAG = "LanvodexIntentService_IdleTimer";

    /**
     * Extra carrying a JSON string of analytics properties; it is sent as a "/message_sent" event
     * once a recording reaches position 750.
     */
    public static final String EXTRA_TAG_MPRECORDPROPS = "mixpanel_record_properties";

    /**
     * Values of the "content_type" extra in ACTION_APS_EVENT broadcasts, telling listeners that
     * recording or playback began or ended.
     */
    public static final String EXTRA_EVENT_RECORD_BEGIN = "record_begin";
    public static final String EXTRA_EVENT_RECORD_END = "record_end";
    public static final String EXTRA_EVENT_PLAY_BEGIN = "aps_play_begin";
    public static final String EXTRA_EVENT_PLAY_END = "aps_play_end";

    public static final int RECORD_AUDIO_PERM_NEEDED = 0;

    /**
     * Notification id passed to the base start and stop commands.
     */
    protected static final int FOREGROUND_ID = 12;

    @Override
    public int getForegroundNotificationId() {
        return FOREGROUND_ID;
    }

    public AudioPlayerService() {
        super("AudioPlayerService");
    }

    private final String LOG_MESSAGE = "VAPS";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Calls the base stop command and unregisters the new-message receiver before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        commandStop();
        removeBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        commandStart();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(@NotNull Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    /**
     * Stops the service at once unless a valid interrupt-priority thread or a widget list exists.
     */
    private void shutdownIfThereArentAnyActiveTasks() {
        if (!(ConversationController.getInstance().hasValidInterruptPriorityThread() || ConversationController.getInstance().hasWidgetList())) {
            shutdown();
        }
    }

    /**
     * Leaves the started state first, then stops and unregisters the new-message receiver.
     */
    private void shutdown() {
        commandStop();
        stopSelf();
        removeBroadcastReceiver();
    }

    /**
     * Arms the idle timer that stops the service through ServiceUtils, unless a valid
     * interrupt-priority thread or widget list exists; ignoreConditions forces the timer, as stop
     * requests do. When the service is still needed, any earlier timer is cancelled instead.
     * Example: an abort request with no interrupt thread and no widget list arms a 30-second
     * timer; another such request ten seconds later replaces it, so the stop lands 30 seconds
     * after the second one.
     */
    private static void scheduleShutdownIfThereArentAnyActiveTasks(final Context context, Boolean ignoreConditions) {
        try {
            if (!(ConversationController.getInstance().hasValidInterruptPriorityThread() || ConversationController.getInstance().hasWidgetList()) || ignoreConditions) {
                clearIdleTimer();

                idleTimer = new Timer(IDLE_TIMER_TAG);
                idleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the timer's own thread; any failure to stop is only logged.
                            ServiceUtils.Companion.stopService(context.getApplicationContext(), BaseForegroundService.getBinderService(),AudioPlayerService.class);
                        } catch (Exception e) {
                            logger.error(UtilsTrace.printStackTrace(e));
                        }
                    }
                }, IDLE_TIMEOUT);
            } else {
                clearIdleTimer();
            }
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
        }
    }

    /**
     * Cancelling and nulling the field lets the next schedule start a fresh Timer.
     */
    private static void clearIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    private void commandStop() {
        commandStop(getForegroundNotificationId(), this, LOG_MESSAGE);
    }

    private void commandStart() {
        commandStart(getForegroundNotificationId(), this, LOG_MESSAGE);
    }

    /**
     * Handles one delivered intent by its action string; the "fired_from" extra names the origin
     * and is passed to the play and record handlers.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        String fromAction = intent.getStringExtra("fired_from");

        logger.info("APS> action: " + action + " fromAction: " + fromAction);

        switch (action) {
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE":
                 handlePlayMessage(intent, fromAction);
                break;
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE":
                 handleRecordMessage(intent, fromAction, action);
                break;
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL":
                 handleAbortAll();
                break;
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO":
                 transferAudioControl(intent.getStringExtra("thread_id"));
                break;
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC":
                handleStartService();
                break;
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_STOP_SRVC":
                // Stop aborts playback and recording first so the receiver's state is cleared
                // before the service goes down.
                handleAbortAll();
                shutdown();
                break;
            default:
                // Unknown actions are reported, then the service stops unless an interrupt thread
                // or widget list keeps it.
                logger.error("Invalid args");
                ErrorReporter.report(new IllegalArgumentException("Invalid args"));
                shutdownIfThereArentAnyActiveTasks();
                break;
        }

    }

    /**
     * Queues one message on the shared receiver and starts playback only when this call created
     * the receiver; with an existing receiver the message waits in its queue and plays when the
     * current one finishes. Requests missing a thread or message id are dropped. When fired from
     * the SETPLAYER action, a conversation player that is already playing is adopted first, so
     * newStart stays false and the new message plays after it.
     */
    private void handlePlayMessage(Intent intent, String fromAction) {
        String threadId = intent.getStringExtra("thread_id");
        String messageId;

        // May be null; when present it is broadcast once this message finishes.
        Intent endIntent = (Intent) intent.getParcelableExtra("data_intent");

        if (Debug.AudioPlayerService.logLevel <= Debug.info) {
            logger.info("APS> Setting thread Id for playback to " + threadId);
        }

        messageId = intent.getStringExtra("message_id");

        if (TextUtils.isEmpty(threadId) || TextUtils.isEmpty(messageId)) {
            if (Debug.AudioPlayerService.logLevel <= Debug.warn) {
                logger.warn("APS> Empty threadID or messageID");
            }

            return;
        }

        if ("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_SETPLAYER".equals(fromAction)) {
            obtainPlayerControl(threadId);
        }

        synchronized (apsLock) {
            boolean newStart = false;

            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> Action Intent thread: " + threadId + " message: " + messageId);
            }

            // A null receiver means no playback or recording is tracked, so this call must start
            // playback itself.
            if (mAudioReceiver == null) {
                mAudioReceiver = new AudioControllerSrvReceiver();

                newStart = true;
            }

            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> Adding to queue thread: " + threadId + " message: " + messageId + " newStart: " + newStart);
            }

            // A repeat of the same thread and message id is ignored by addMessage.
            mAudioReceiver.addMessage(threadId, messageId, endIntent);

            if (newStart) {
                mAudioReceiver.startPlay();
            }
        }
    }

    /**
     * Toggles recording: a request with no recording in progress starts one and a request while
     * recording stops it. The thread comes from the extra, else the active conversation; with the
     * app in front and the user present, a found conversation overrides the extra and only
     * internal or headset requests continue. Threads that are private hotlines or private group
     * chats get a private flag in the analytics properties.
     */
    private void handleRecordMessage(Intent intent, String fromAction, String action) {
        ConversationController cnvController = ConversationController.getInstance();
        String threadId = intent.getStringExtra("thread_id");
        Intent endIntent = (Intent) intent.getParcelableExtra("data_intent");
        String selectedProps = intent.getStringExtra(EXTRA_TAG_MPRECORDPROPS);
        boolean isBluetoothConnected = intent.getBooleanExtra("is_bluetooth_mic_connected", false);

        try {
            // The flag is added to the given JSON, or to a new empty object when none was given;
            // if the given string is not valid JSON the exception is swallowed and the string is
            // kept as it was.
            if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
                JSONObject json;
                if (StringUtils.isEmpty(selectedProps)) {
                    json = new JSONObject();
                } else {
                    json = new JSONObject(selectedProps);
                }
                json.put("private", true);
                selectedProps = json.toString();
            } else if (Utils.isPrivateGroupChat(threadId)) {
                JSONObject json;
                if (StringUtils.isEmpty(selectedProps)) {
                    json = new JSONObject();
                } else {
                    json = new JSONObject(selectedProps);
                }
                json.put("private_group_chat", true);
                selectedProps = json.toString();
            }
        } catch (JSONException e) {}

        // An explicit thread id is looked up; without one the active conversation is used, so a
        // request without a thread records into the open conversation.
        Conversation record = null;
        if ((cnvController != null) && (StringUtils.isNotEmpty(threadId))) {
            record = cnvController.getConversationWithThreadId(threadId);
        } else if ((cnvController != null) && (StringUtils.isEmpty(threadId))) {
            record = cnvController.getActiveConversation();
        }

        // with the app in front, only the headset or an internal action may record, and it records on the found conversation
        if ((record != null) && LanvodexApplication.getInstance().isInForeground() && LanvodexApplication.getInstance().isUserPresent()) {
            if (!TextUtils.isEmpty(fromAction) && !EXTRA_TAG_ISHEADSET.equals(fromAction)) {
                if (Debug.AudioPlayerService.logLevel <= Debug.warn) {
                    logger.warn("APS> Attempting to record from external channel with active conversation: " + record.getThreadId() + " fromAction: " + fromAction);
                }

                return;
            } else {
                threadId = record.getThreadId();
            }
        }

        // With neither an extra nor a found conversation there is no thread to record on.
        if (TextUtils.isEmpty(threadId)) {
            if (Debug.AudioPlayerService.logLevel <= Debug.error) {
                logger.error("APS> No current thread ID to respond on for action " + action);
            }

            return;
        }

        logger.info("APS> Setting thread Id for recording to " + threadId
                + ", thread tags: " + ConversationController.getInstance().getConversationTagsWithThreadId(threadId)
                + ", isActiveThread: " + StringUtils.equals(threadId, ConversationController.getInstance().getActiveThreadId()));

        // Requests from the notification or headset wake the network session before recording
        // starts.
        if (EXTRA_TAG_ISNOTIF.equals(fromAction) || EXTRA_TAG_ISHEADSET.equals(fromAction)) {
            SessionManager.getInstance().wakeMeUp("internal_player_service");
        }

        synchronized (apsLock) {
            // A new receiver always starts recording; an existing one stops when it records and
            // otherwise starts, even while playing, since startRecord stops the player.
            if (mAudioReceiver == null) {
                mAudioReceiver = new AudioControllerSrvReceiver();
                mAudioReceiver.startRecord(threadId, endIntent, selectedProps, isBluetoothConnected);

                if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                    logger.info("APS> Start recording on thread: " + threadId);
                }
            } else {
                if (mAudioReceiver.isRecording()) {
                    mAudioReceiver.stopRecord();

                    if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                        logger.info("APS> Stop recording");
                    }

                    // Only after a stop may the service exit, and only when nothing else keeps it.
                    shutdownIfThereArentAnyActiveTasks();
                } else {
                    mAudioReceiver.startRecord(threadId, endIntent, selectedProps, isBluetoothConnected);

                    if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                        logger.info("APS> Start recording on thread: " + threadId);
                    }
                }
            }
        }
    }

    /**
     * Stops the player, clears the queue and ends any recording, then stops the service unless
     * something keeps it. The receiver is held in a local because stopPlay can set the shared
     * field to null before stopRecord runs.
     */
    private void handleAbortAll() {
        synchronized (apsLock) {
            if (mAudioReceiver != null) {
                AudioControllerSrvReceiver receiver = mAudioReceiver;
                receiver.stopPlay(true);
                receiver.stopRecord();

                if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                    logger.info("APS> Stopping all playback " + receiver);
                }
            }
        }

        shutdownIfThereArentAnyActiveTasks();
    }

    /**
     * Holds the registered new-message receiver so any instance can unregister it; replaced on
     * each registration.
     */
    private final static AtomicReference<NewMessageOrderedBroadcastReceiver> rcvrRef = new AtomicReference<>();

    private void removeBroadcastReceiver() {
        LanvodexLocalBroadcastManager broadcastMgr = LanvodexLocalBroadcastManager.getInstance(this);
        NewMessageOrderedBroadcastReceiver messageReceiver = rcvrRef.get();

        if (messageReceiver != null) {
            broadcastMgr.unregisterReceiver(messageReceiver);
        }
    }

    /**
     * With an interrupt-priority thread or widget list present, creates the singletons needed for
     * immediate playback, registers for new-message and live-interrupt broadcasts and wakes the
     * session; otherwise the service stops at once.
     */
    private void handleStartService() {
        if (ConversationController.getInstance().hasValidInterruptPriorityThread() || ConversationController.getInstance().hasWidgetList()) {
            // initialize the singletons that are needed for immediate stuff
            ConversationController.getInstance();
            AudioCache.getInstance();
            AudioUtils.getInstance();
            MessageController.getInstance();

            AudioTrackNativeInterface.getInstance();
            SystemAudioManager.getInstance();

            listenForNewMessages();

            SessionManager.getInstance().wakeMeUp("AudioPlayerService");
        } else {
            shutdownIfThereArentAnyActiveTasks();
        }
    }

    /**
     * Unregisters any earlier receiver first so repeated start requests do not stack
     * registrations. One receiver is registered for two actions, live interrupts with a higher
     * filter priority (10) than new messages (1), both limited to this package's category.
     */
    private void listenForNewMessages() {
        logger.info("listenForNewMessages");

        removeBroadcastReceiver();

        NewMessageOrderedBroadcastReceiver messageReceiver = new NewMessageOrderedBroadcastReceiver();
        rcvrRef.set(messageReceiver);

        IntentFilter filter = new IntentFilter("com.norvibex.lanvodex.NEW_MESSAGE");
        filter.setPriority(1);
        filter.addCategory(getPackageName());
        LanvodexLocalBroadcastManager broadcaster = LanvodexLocalBroadcastManager.getInstance(this);
        broadcaster.registerReceiver(messageReceiver, filter);

        filter = new IntentFilter("com.norvibex.lanvodex.INTERRUPT_LIVEMSG");
        filter.setPriority(10);
        filter.addCategory(getPackageName());
        broadcaster.registerReceiver(messageReceiver, filter);
    }

    /**
     * The active conversation is preferred when it shows the passed thread, and control is taken
     * only when no receiver exists yet.
     */
    private void obtainPlayerControl(String threadId) {
        synchronized (apsLock) {
            ConversationController controller = ConversationController.getInstance();
            Conversation record = controller.getActiveConversation();
            if (record == null || !threadId.equals(record.getThreadId())) {
                record = controller.getConversationWithThreadId(threadId);
            }
            if (record != null) {
                ConversationDetailAudioController detailCntrl = record.getAudioController();
                // setPlayer keeps this receiver in the shared field only if the conversation's
                // player is playing; otherwise it sets the field back to null, so
                // handlePlayMessage then creates a fresh receiver.
                if (mAudioReceiver == null) {
                    mAudioReceiver = new AudioControllerSrvReceiver();
                    mAudioReceiver.setPlayer(detailCntrl.getPlayer(true), threadId);
                } else {
                    // With a receiver already active, control is left where it is and only an
                    // error is logged.
                    if (Debug.AudioPlayerService.logLevel <= Debug.error) {
                        logger.error("APS> We are trying to switch player contexts to APS with an ongoing APS? Inconceivable!");
                    }
                }
            }
        }
    }

    /**
     * Pins the intent to this package, then routes by action; a null intent or action is ignored.
     * Play and record requests go through helpers that prepare a session or check recording
     * support; abort, start and transfer requests start the service and arm a conditional idle
     * stop, while a stop request always arms the 30-second timer.
     */
    public static void startService(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Restrict the scope of the intent to just within the app bundle.
        intent.setPackage(context.getPackageName());

        String action = intent.getAction();

        if (action == null) {
            return;
        }

        switch (action) {
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE": {
                startAPSRecordService(context, intent);
            } break;
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE": {
                startAPSPlayService(context, intent);
            } break;
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL":
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC":
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO": {
                startAudioPlayerService(context, intent);
                scheduleShutdownIfThereArentAnyActiveTasks(context, false);
            } break;
            case "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_STOP_SRVC": {
                startAudioPlayerService(context, intent);
                scheduleShutdownIfThereArentAnyActiveTasks(context, true);
            } break;
            default: {
                logger.error("Invalid args");
                ErrorReporter.report(new IllegalArgumentException("Invalid args"));
            }
        }
    }

    /**
     * Builds the intent from the enum action, adding only non-empty extras, so the handler sees
     * absent rather than empty values. Only PLAY_MESSAGE, RECORD_MESSAGE and ABORT_ALL are routed;
     * any other action is reported as invalid and nothing starts.
     */
    public static void startService(Context context, IntentConstants.ACTION_APS action, String threadId, String messageId, String fromAction, String mpRecordProperties)
    {
        Intent intent = new Intent(context, AudioPlayerService.class);

        intent.setAction(action.getAction())
                .setPackage(context.getPackageName());


        if (!TextUtils.isEmpty(threadId)) {
            intent.putExtra("thread_id", threadId);
        }

        if (!TextUtils.isEmpty(messageId)) {
            intent.putExtra("message_id", messageId);
        }

        if (!TextUtils.isEmpty(fromAction)) {
            intent.putExtra("fired_from", fromAction);
        }

        if (!TextUtils.isEmpty(mpRecordProperties)) {
            intent.putExtra(EXTRA_TAG_MPRECORDPROPS, mpRecordProperties);
        }

        switch (action) {
            case PLAY_MESSAGE: {
                startAPSPlayService(context, intent);
            }
            break;
            case RECORD_MESSAGE: {
                startAPSRecordService(context, intent);
            }
            break;
            case ABORT_ALL: {
                startAudioPlayerService(context, intent);
                scheduleShutdownIfThereArentAnyActiveTasks(context, false);
            }
            break;
            default: {
                logger.error("Invalid args");
                ErrorReporter.report(new IllegalArgumentException("Invalid args"));
            }
            break;
        }
    }

    /**
     * Starts through the application context, so the caller's own context is not held by the
     * start.
     */
    private static void startAudioPlayerService(Context context, Intent intent) {
        ServiceUtils.Companion.startService(context.getApplicationContext(), intent, AudioPlayerService.class,null);
    }

    /**
     * Record requests are dropped silently when the native audio layer reports recording
     * unsupported.
     */
    private static void startAPSRecordService(Context context, Intent intent) {
        if (AudioTrackNativeInterface.getInstance().isRecordingSupported()) {
            startAudioPlayerService(context, intent);
        }
    }

    private static void startAPSPlayService(Context context, Intent intent) {
        // The playback session is built on the caller's thread before the service starts; it is
        // destroyed when playback stops, when the queue runs out, or when no player can be made.
        // A request without both ids is dropped by the service, so it builds none.
        if (!TextUtils.isEmpty(intent.getStringExtra("thread_id")) && !TextUtils.isEmpty(intent.getStringExtra("message_id"))) {
            AudioUtils.getInstance().buildPlaybackSession();
        }
        startAudioPlayerService(context, intent);
    }

    /**
     * Hands the interrupt player back to the conversation screen. If the receiver is on another
     * thread, playback stops; on the same thread the conversation's audio controller takes the
     * player and the receiver drops its reference without stopping it, so audio continues on
     * screen. Queued messages are discarded either way, then the service may exit.
     */
    private void transferAudioControl(String threadId) {
        if (Debug.AudioPlayerService.logLevel <= Debug.info) {
            logger.info("APS> Transferring Audio Player for thread: " + threadId);
        }

        synchronized (apsLock) {
            if (mAudioReceiver != null) {
                if (!threadId.equals(mAudioReceiver.getCurrentThreadId())) {
                    mAudioReceiver.stopPlay(true);
                } else {
                    ConversationController controller = ConversationController.getInstance();
                    Conversation record = controller.getConversationWithThreadId(threadId);
                    if ((record != null) && (record.getAudioController() != null)) {
                        record.getAudioController().setPlayer(mAudioReceiver.getPlayer());
                    }
                    // now we stop the interrupt service's context of the player, leaving the hook from the player untouched
                    mAudioReceiver.stopPlay(false);
                }
            }
        }

        shutdownIfThereArentAnyActiveTasks();
    }

    /**
     * Called by the receiver to publish itself when it becomes active and to clear the field when
     * it goes idle.
     */
    private static void setAudioReceiver(AudioControllerSrvReceiver receiver) {
        mAudioReceiver = receiver;
    }

    /**
     * Reads the shared receiver once into a local so a concurrent clear cannot null it between
     * checks. A given message id must match the current message; else a given thread id must match
     * the current thread; with neither, any playback counts. Example: while message "m2" of thread
     * "t1" plays, the query ("t1", "m1") returns false because the message id is checked instead
     * of the thread.
     */
    public static boolean isPlayingThreadOrMessage(String threadId, String messageId) {
        AudioControllerSrvReceiver receiver = mAudioReceiver;
        boolean isPlaying = ((receiver != null &&  receiver.isPlaying ()  ) ? true : false) ;

        if (isPlaying == false) {
            return false;
        }

        if (!TextUtils.isEmpty(messageId)) {
            return messageId.equals(receiver.getCurrentMessageId());
        } else if (!TextUtils.isEmpty(threadId)) {
            return threadId.equals(receiver.getCurrentThreadId());
        }

        return true;
    }

    /**
     * Same pattern as the playback query; the thread id is the one set by startRecord, and with no
     * thread id any recording counts.
     */
    public static boolean isRecordingThread(String threadId) {
        AudioControllerSrvReceiver receiver = mAudioReceiver;
        boolean isRecording = ((receiver != null &&  receiver.isRecording ()  ) ? true : false ) ;

        if (isRecording == false) {
            return false;
        }

        if (!TextUtils.isEmpty(threadId)) {
            return threadId.equals(receiver.getCurrentThreadId());
        }

        return true;
    }

    /**
     * Holds one interrupt session: a first-in first-out queue of messages to play, the current
     * player or recorder, and the thread and message ids they belong to. It is the listener of its
     * own player and recorder, and publishes itself through setAudioReceiver while active.
     */
    private class AudioControllerSrvReceiver implements AudioMessagePlayer.OnAudioMessagePlayerEventListener, AudioMessageRecorder.OnAudioMessageRecorderEventListener {
        private Handler uiHandler;
        private AudioMessagePlayer audPlayer;
        private AudioMessageRecorder audRecorder;
        private SystemAudioManager mgr;
        /**
         * Messages waiting after the current one; played in arrival order and emptied by stopPlay.
         */
        private LinkedList<InterruptMessage> messageQueue;
        /**
         * Last position reported by the player; reset to 0 when a player is started, adopted or
         * stopped.
         */
        private int playPosition;
        private String currentThreadId;
        private String currentMessageId;
        private boolean isRecording;
        private boolean gotMock;
        /**
         * Broadcast when the current playback or recording finishes; cleared by stopPlay, after a
         * recording ends and on a record error.
         */
        private Intent endIntent;
        /**
         * Analytics JSON for the current recording; sent at most once, cleared when sent or when
         * recording stops.
         */
        private String mpRecordProps = null;
        private SoundManager soundMgr;

        AudioControllerSrvReceiver() {
            // Main-looper handler used for player and recorder creation and for recording calls
            // posted to a conversation's controller.
            uiHandler = new Handler(LanvodexApplication.getContext().getMainLooper());
            audPlayer = null;
            audRecorder = null;
            mgr = SystemAudioManager.getInstance();
            messageQueue = new LinkedList<>();
            playPosition = 0;
            isRecording = false;
            gotMock = false;
            soundMgr = SoundManager.getInstance();
            // Sound effects are initialised here so the push-to-talk and error tones can be played
            // later.
            soundMgr.initSounds(LanvodexApplication.getContext());
        }

        /**
         * Returns false without adding when a message with the same thread and message id is
         * already queued; the time and end intent play no part in that check, so the first
         * request's end intent is kept.
         */
        private boolean addMessage(String threadId, String messageId, Intent endIntent) {
            InterruptMessage msg = new InterruptMessage(threadId, messageId, System.currentTimeMillis(), endIntent);

            // No dupes please.
            if (!messageQueue.contains(msg)) {
                messageQueue.add(msg);
                return true;
            }

            return false;
        }

        private AudioMessagePlayer getPlayer() {
            return audPlayer;
        }

        /**
         * Adopts an external player only while it plays: it becomes this receiver's player with
         * this receiver as listener, and the receiver is published. Otherwise the shared field is
         * cleared and no player is kept.
         */
        private void setPlayer(AudioMessagePlayer player, String threadId) {
            if ((player != null) && player.isPlaying()) {
                audPlayer = player;
                audPlayer.setOnAudioMessagePlayerEventListener(this);
                AudioPlayerService.setAudioReceiver(this);
                currentThreadId = threadId;
                playPosition = 0;
            } else {
                AudioPlayerService.setAudioReceiver(null);
            }
        }

        /**
         * Takes the next queued message and plays it; an active phone call or an empty queue ends
         * the session through stopPlay instead. The receiver republishes itself, creates a default
         * player for the message, plays the push-to-talk tone, starts from position 0 unless
         * already playing and starts sensor listening. If creation throws, the playback session is
         * destroyed, and a null player ends the session.
         */
        private void startPlay() {
            InterruptMessage message;
            if (PhoneListener.getInstance().callActive()  || messageQueue.isEmpty()) {
                stopPlay(true);

                return;
            }

            // Removes the head of the queue, so messages play in the order they were added.
            message = messageQueue.remove();

            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> interrupt message: " + message.messageId);
            }

            AudioPlayerService.setAudioReceiver(this);

            currentThreadId = message.threadId;
            currentMessageId = message.messageId;
            endIntent = message.endIntent;

            if (!gotMock) {
                try {
                    audPlayer = AudioUtils.getInstance().createDefaultAudioMessagePlayer(uiHandler, currentMessageId, currentThreadId);
                } catch (Exception ex) {
                    if (Debug.AudioPlayerService.logLevel <= Debug.error) {
                        logger.error("Audio Player creation exception thread ID: " + currentThreadId + " message ID: " + message.messageId + " " + ex.toString());
                    }
                    audPlayer = null;
                    AudioUtils.getInstance().destroyPlaybackSession();
                }
            }

            if (audPlayer == null) {
                if (Debug.AudioPlayerService.logLevel <= Debug.error) {
                    logger.error("Couldn't create default player! ");
                }
                stopPlay(true);
                return;
            }

            // Registering before play makes the position, stop and finish callbacks come to this
            // receiver.
            audPlayer.setOnAudioMessagePlayerEventListener(this);

            playPosition = 0;

            soundMgr.playSound(SoundManager.PTT_DOWN, 1.0f);

            if (!audPlayer.isPlaying()) {
                audPlayer.play(0);
            }

            SystemSensorManager.getInstance().startListening(getApplicationContext());
        }

        /**
         * Ends playback and drops every queued message. With stopPlayer false the player keeps
         * running and only this receiver's reference is dropped, as used when handing the player
         * over. While recording, the receiver stays published and keeps its thread id, so the
         * recording is untouched. Sensor listening stops unless a valid interrupt-priority thread
         * exists.
         */
        private synchronized void stopPlay(boolean stopPlayer) {
            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> interrupt stop: " + stopPlayer);
            }

            if (!isRecording) {
                AudioPlayerService.setAudioReceiver(null);
            }

            if ((audPlayer != null) && stopPlayer) {
                audPlayer.stop();
            }

            audPlayer = null;
            playPosition = 0;
            messageQueue.clear();
            if (!isRecording) {
                currentThreadId = "";
            }
            currentMessageId = "";
            endIntent = null;

            if (!ConversationController.getInstance().hasValidInterruptPriorityThread()) {
                SystemSensorManager.getInstance().stopListening(getApplicationContext());
            }
        }

        /**
         * Records on threadId unless a phone call is active, stopping any playing message first.
         * If the thread is the active conversation and the app is in front with the user present,
         * the conversation's audio controller records on the main thread; otherwise a default
         * recorder is created, registered with AudioCache and started here. The chirp plays only
         * when the ringer is on and the "recording_chirp" preference, default true, is set.
         */
        private void startRecord(String threadId, Intent endIntent, String selectedProps, boolean isBluetoothConnected) {
            Conversation record;

            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> interrupt record: " + threadId);
            }

            // During a call nothing changes, not even the playing message.
            if (PhoneListener.getInstance().callActive()) {
                return;
            }

            if (audPlayer != null && audPlayer.isPlaying()) {
                audPlayer.stop();
            }

            ConversationController cnvController = ConversationController.getInstance() ;
            record = cnvController.getConversationWithThreadId(threadId);

            boolean isChirp = ((mgr.isRingerOn()) && (LanvodexApplication.getInstance().getPreferences().readBoolean("recording_chirp", true)));
            ConversationDetailAudioController detailCntrl = null;

            if ((record != null) && threadId.equals(ConversationController.getInstance().getActiveThreadId())) {
                detailCntrl = record.getAudioController();
            }

            AudioPlayerService.setAudioReceiver(this);

            currentThreadId = threadId;
            currentMessageId = "";
            this.endIntent = endIntent;

            // Without microphone permission the attempt ends through the record error callback,
            // the receiver is unpublished and a permission message is posted for the thread.
            boolean permGranted = PermUtils.isRecordAudioAvailable(LanvodexApplication.getInstance().getApplicationContext());

            if (!permGranted) {
                onRecordError("" , 25,0);
                AudioPlayerService.setAudioReceiver(null);
                logger.info("APS> Failed to create recorder, permission denied");
                MessageBroker.postMessage("audio_perm_needed", threadId, null, false);
                return;
            }

            if ((detailCntrl != null) && LanvodexApplication.getInstance().isInForeground() && LanvodexApplication.getInstance().isUserPresent()) {
                final ConversationDetailAudioController detail = detailCntrl;
                final boolean playChirp = isChirp;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        detail.startRecording(playChirp);
                    }
                });
            } else {
                if (!gotMock) {
                    try {
                        audRecorder = AudioUtils.getInstance().createDefaultAudioMessageRecorder(uiHandler, currentThreadId, isBluetoothConnected);
                        audRecorder.setOnAudioMessageRecorderEventListener(this);
                        AudioCache.getInstance().setActiveRecorder(audRecorder);
                        audRecorder.record(isChirp);
                        // Properties are kept only once the recorder has started without throwing.
                        mpRecordProps = selectedProps;
                    } catch (Exception ex) {
                        // A failed recorder also ends through the error callback, which broadcasts
                        // record end, so listeners see the attempt finish.
                        onRecordError("" , 19,0);
                        AudioPlayerService.setAudioReceiver(null);
                        logger.error("APS> Failed to create recorder, check logs for exception");
                        return;
                    }
                }
            }

            // Set for both the delegated and the local recorder, so the next record request stops
            // instead of starting.
            isRecording = true;
        }

        /**
         * Ends the recording and resumes a player that is present but stopped, from position 0.
         * Example: a message is playing, a record request stops it, and the stop request restarts
         * that message from the beginning. Called while not recording, it only does that resume.
         * The receiver stays published only when playback resumes.
         */
        private void stopRecord() {
            mpRecordProps = null;
            if (!isRecording) {
                if ((audPlayer != null) && !audPlayer.isPlaying()) {
                    audPlayer.play(0);
                }

                return;
            }

            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> interrupt record stop");
            }

            Conversation record = ConversationController.getInstance().getActiveConversation();

            // The on-screen recording of the active conversation is stopped on the main thread,
            // where it was started.
            if ((record != null) && record.getAudioController().isRecording()) {
                final Conversation conv = record;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        conv.getAudioController().stopRecording();
                    }
                });
            }

            if (audRecorder != null) {
                audRecorder.stop();
            }

            audRecorder = null;
            currentThreadId = "";
            currentMessageId = "";
            isRecording = false;

            if ((audPlayer != null) && !audPlayer.isPlaying()) {
                audPlayer.play(0);
            } else {
                AudioPlayerService.setAudioReceiver(null);
            }
        }

        private boolean isPlaying() {
            return ((audPlayer != null) && audPlayer.isPlaying());
        }

        private boolean isRecording() {
            return isRecording;
        }

        private String getCurrentThreadId() {
            return currentThreadId;
        }

        private String getCurrentMessageId() {
            return currentMessageId;
        }

        /**
         * Every position update broadcasts play begin, so listeners get it repeatedly during
         * playback, not once.
         */
        @Override
        public void onPlayPosition(int position, int length) {
            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> onPlayPosition " + position + " " + length);
            }

            playPosition = position;

            broadcastEventIntent(EXTRA_EVENT_PLAY_BEGIN);
        }

        @Override
        public void onPlayLoading(int position) {
            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> onPlayLoading " + position);
            }
        }

        /**
         * A stop, unlike a finish, destroys the playback session and reports play end without
         * moving on to the queue.
         */
        @Override
        public void onPlayStopped(int position, boolean success) {
            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> Play stopped");
            }
            AudioUtils.getInstance().destroyPlaybackSession();

            broadcastEventIntent(EXTRA_EVENT_PLAY_END);
        }

        /**
         * Plays the error tone when the message's header has a download status other than 0 or 1,
         * broadcasts the end intent and play end, then plays the next queued message or ends the
         * session and destroys the playback session.
         */
        @Override
        public void onPlayFinished(int position) {
            MessageHeader mh = MessageController.getInstance().messageHeaderForMessageId(currentMessageId);
            if (mh != null) {
                int status = mh.getDownloadStatus();
                if (status != 0 && status != 1) {
                    soundMgr.playSound (SoundManager.ERROR_TONE,1.0f);
                }
            }

            // give a chance to close endIntent if exists
            if (endIntent != null) {
                if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                    logger.info("APS endIntent Play " + endIntent.toString());
                }

                LanvodexApplication.getContext().sendBroadcast(endIntent);
            }

            broadcastEventIntent(EXTRA_EVENT_PLAY_END);

            // Holding apsLock keeps a play request from adding to the queue between the empty
            // check and the clear in stopPlay.
            synchronized (AudioPlayerService.apsLock) {
                if (!messageQueue.isEmpty()) {
                    startPlay();
                } else {
                    stopPlay(true);
                    AudioUtils.getInstance().destroyPlaybackSession();
                }
            }

            if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                logger.info("APS> ending the playback");
            }
        }

        @Override
        public void onPlaySpeedChanged(int position, float speed) {

        }

        /**
         * Position 0 broadcasts record begin. Once position reaches 750 with properties pending,
         * the analytics event is sent and the properties are cleared in finally, so it fires at
         * most once even when the JSON is invalid. Example: updates at 0, 400 and 800 send record
         * begin at 0 and the event at 800 only.
         */
        @Override
        public void onRecordPosition(String outFile, int position) {
            if (position == 0) {
                broadcastEventIntent(EXTRA_EVENT_RECORD_BEGIN);
            } else if (position >= 750 && !TextUtils.isEmpty(mpRecordProps)) {
                try {
                    LanvodexApplication.getInstance().trackMixPanelEvent("/message_sent", new JSONObject(mpRecordProps));
                } catch (JSONException e) {
                    logger.error(UtilsTrace.printStackTrace(e));
                } finally {
                    mpRecordProps = null;
                }
            }
        }

        /**
         * Sends and clears the end intent, broadcasts record end and releases the active recorder
         * and the record session.
         */
        @Override
        public void onRecordFinished(String outFile, int length) {
            if (endIntent != null) {
                if (Debug.AudioPlayerService.logLevel <= Debug.info) {
                    logger.info("APS endIntent Record " + endIntent.toString());
                }

                LanvodexApplication.getContext().sendBroadcast(endIntent);
                endIntent = null;
            }

            broadcastEventIntent(EXTRA_EVENT_RECORD_END);

            AudioCache.getInstance().clearActiveRecorder();
            AudioUtils.getInstance().destroyRecordSession();
        }

        /**
         * Same cleanup as a finish, except that the end intent is dropped without being sent.
         */
        @Override
        public void onRecordError(String outFile, int code, int intStatus) {
            endIntent = null;
            broadcastEventIntent(EXTRA_EVENT_RECORD_END);
            AudioCache.getInstance().clearActiveRecorder();
            AudioUtils.getInstance().destroyRecordSession();
        }

        private void broadcastEventIntent(String eventType) {
            // tell listeners that the player or recorder state has changed
            Intent localIntent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_EVENT");
            // Listeners read the event name from "content_type"; the package-name category narrows
            // which filters match.
            localIntent.addCategory(LanvodexApplication.getInstance().getPackageName());
            localIntent.putExtra("content_type", eventType);
            LanvodexApplication.getContext().sendBroadcast(localIntent);
        }

        /**
         * One queued play request, identified by its thread and message id only.
         */
        private class InterruptMessage {
            public String threadId;
            public String messageId;
            private long messageTime;
            private Intent endIntent;

            private InterruptMessage(String thread, String message, long time, Intent endIntent) {
                this.threadId = thread;
                this.messageId = message;
                this.messageTime = time;
                this.endIntent = endIntent;
            }

            /**
             * Time and end intent are ignored, which is what makes addMessage reject a repeat of
             * the same message.
             */
            @Override
            public boolean equals(@androidx.annotation.Nullable Object other) {
                if (other == null) {
                    return false;
                }
                InterruptMessage msg = (InterruptMessage) other;

                return (msg.threadId.equals(this.threadId) && msg.messageId.equals(this.messageId));
            }

        }
    }
}
