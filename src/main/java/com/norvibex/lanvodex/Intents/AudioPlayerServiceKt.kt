/*
 * Runs the app's audio playback and recording inside Android services and routes requests to them.
 * Callers use the companion's startService overloads, which pick a target service class from the
 * action and from the location and record-audio permissions. They then start it either plainly or
 * with a foreground obligation, depending on ForegroundServiceInstanceTracker. onStartCommand goes
 * foreground when that obligation is set, then passes the intent to the shared
 * newMessageBroadCastReceiver; the subscription made in the lifecycle onStart hands it back to
 * handleIntent, filtered by service class name. handleIntent dispatches to play, record, abort,
 * live-message and transfer handlers that all act on the single process-wide mAudioReceiver, while
 * apsLock guards the one media session and the record toggle.
 */
package com.norvibex.lanvodex.Intents

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.withStarted

import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.AudioControl.AudioCache
import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface
import com.norvibex.lanvodex.AudioControl.AudioUtils
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail
import com.norvibex.lanvodex.ConversationList.Conversation
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Notification.BackgroundNotificationManager
import com.norvibex.lanvodex.Notification.NotificationQuickReplyActivity
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.System.PhoneCallListenerInterface
import com.norvibex.lanvodex.System.PhoneCallListenerUtil
import com.norvibex.lanvodex.System.PhoneCallState
import com.norvibex.lanvodex.System.SystemAudioManager
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.Debug
import com.norvibex.lanvodex.Utils.ForegroundServiceInstanceTracker
import com.norvibex.lanvodex.Utils.PermUtils
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.ServiceUtils
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.Utils.UtilsTrace
import com.norvibex.lanvodex.Utils.LanvodexMediaSession
import com.norvibex.lanvodex.Utils.commandStart
import com.norvibex.lanvodex.Utils.commandStop
import com.norvibex.lanvodex.telephony.PhoneAccountUtils

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Abstract LifecycleService base whose per-instance fields track the phone-call listener and this
 * instance's foreground state, while every companion member is shared by all service instances in
 * the process. It also takes native messages through handleMessage.
 */
@SuppressLint("Registered")
abstract class AudioPlayerServiceKt : LifecycleService(), NativeMessageObserver {

    /**
     * Process-wide state and static entry points, usable without a running service instance.
     */
    companion object {
        private val logger = RVLog("AudioPlayerServiceKt")

        /**
         * Written by startAudioPlayerServiceWithChurnGuard and read in onStartCommand with a
         * default of true, so an intent that lacks this extra is treated as obliged to go
         * foreground.
         */
        const val EXTRA_FGS_OBLIGATION = "fgs_obligation"

        /**
         * These media session actions are matched only in the first when block of handleIntent,
         * which returns right after handling them.
         */
        private const val ACTIVATE_MEDIA_SESSION = "lanvodex_activate_media_session"
        private const val REACTIVATE_MEDIA_SESSION = "lanvodex_reactivate_media_session"
        private const val DEACTIVATE_MEDIA_SESSION = "lanvodex_deactivate_media_session"
        private const val TURN_ON_MEDIA_SESSION_SETTING = "turn_on_media_session_setting"
        private const val TURN_OFF_MEDIA_SESSION_SETTING = "turn_off_media_session_setting"
        /**
         * Values for the fired_from extra; handleRecordMessage treats the headset and notification
         * values as internal channels and any other non-empty value as external.
         */
        const val EXTRA_TAG_ISWIDGET: String = "widget_action"
        const val EXTRA_TAG_ISHEADSET: String = "headset_action"
        const val EXTRA_TAG_ISNOTIF: String = "notif_action"
        /**
         * Carries a JSON string of record properties, which setPrivateChatFlag parses and may
         * extend before recording starts.
         */
        const val EXTRA_TAG_MPRECORDPROPS: String = "mixpanel_record_properties"
        const val EXTRA_EVENT_PLAY_BEGIN: String = "aps_play_begin"
        const val EXTRA_EVENT_PLAY_END: String = "aps_play_end"
        const val EXTRA_EVENT_RECORD_BEGIN: String = "record_begin"
        const val EXTRA_EVENT_RECORD_END: String = "record_end"

        // App-wide static state
        val apsLock = Any()

        /**
         * apsLock guards lanvodexMediaSession here and the record toggle in handleRecordMessage.
         */
        @Volatile
        private var lanvodexMediaSession: LanvodexMediaSession? = null

        /**
         * One receiver shared by all service instances; playing and recording state, the current
         * thread and message ids, and the player all live here.
         */
        val mAudioReceiver: AudioControllerSrvReceiverKt = AudioControllerSrvReceiverKt()

        /**
         * onStartCommand signals every incoming intent to this receiver, and each started instance
         * subscribes to it under its class name to get intents back through handleIntent.
         */
        val newMessageBroadCastReceiver = NewMessageOrderedBroadcastReceiverKt()

        /**
         * Disables the session and drops the reference under apsLock, so the next activate or
         * reactivate builds a new LanvodexMediaSession.
         */
        fun deactivateMediaSessionInProcess() {
            synchronized(apsLock) {
                lanvodexMediaSession?.disableMediaSession()
                lanvodexMediaSession = null
            }
        }

        /**
         * Makes sure an active media session exists, with three cases under apsLock: no session
         * creates one, an inactive session is reactivated, and an already active one just triggers
         * Utils.playSilentAudio. When the setting is turned off, the session is torn down instead.
         */
        fun activateMediaSessionInProcess(context: Context) {
            val appContext = context.applicationContext

            // This setting check runs before taking apsLock; deactivateMediaSessionInProcess takes
            // the lock itself.
            if (Utils.isMdSessionTurnedOff()) {
                deactivateMediaSessionInProcess()
                return
            }

            synchronized(apsLock) {
                if (lanvodexMediaSession == null) {
                    // The application context is stored in the long-lived session instead of the
                    // service context, which goes away with the service.
                    lanvodexMediaSession = LanvodexMediaSession(appContext, appContext.headsetPrefString())
                } else if (lanvodexMediaSession?.isMediaSessionActive() != true) {
                    lanvodexMediaSession?.reactivateMediaSession(appContext.headsetPrefString())
                } else {
                    Utils.playSilentAudio()
                }
            }
        }

        /**
         * Unlike activateMediaSessionInProcess, this reactivates an existing session even if it is
         * already active and never plays silent audio; with no session it creates one.
         */
        fun reactivateMediaSessionInProcess(context: Context) {
            val appContext = context.applicationContext
            if (Utils.isMdSessionTurnedOff()) {
                deactivateMediaSessionInProcess()
                return
            }

            synchronized(apsLock) {
                if (lanvodexMediaSession != null) {
                    lanvodexMediaSession?.reactivateMediaSession(appContext.headsetPrefString())
                } else {
                    lanvodexMediaSession = LanvodexMediaSession(appContext, appContext.headsetPrefString())
                }
            }
        }

        // Persists the media session setting and tracks the change.
        fun writeMediaSessionSetting(invert: Boolean) {
            // invert is stored as turn_off_media_session, so true means the session is turned off.
            // For example, turnOffMediaSessionSetting passes true, stores true and tracks
            // "audio_setting_media_session_turned_off". The live session is not touched here.
            val preferences = LanvodexApplication.getInstance().preferences
            if (preferences != null) {
                preferences.writeBoolean("turn_off_media_session", invert)
                LanvodexApplication.getInstance().trackMixPanelEvent(
                    if (invert) "audio_setting_media_session_turned_off" else "audio_setting_media_session_turned_on",
                    JSONObject().apply {
                        // A JSONException from putOpt is handled here, and the event is still
                        // tracked with whatever the object holds.
                        try {
                            putOpt(
                                "from",
                                MEDIA_SESSION_ANALYTICS_FROM
                            )
                        } catch (e: JSONException) {
                            Utils.handleException(logger, e)
                        }
                    })
            } else {
                // With no preferences object nothing is stored or tracked; the error is only
                // handed to Utils.handleException.
                val e = IllegalStateException("LanvodexApplication.getInstance().preferences is null")
                Utils.handleException(e.message, e)
            }
        }

        private const val MEDIA_SESSION_ANALYTICS_FROM = "AudioPlayerServiceKtNoLocNoMicro"

        /**
         * Resolved again on every create or reactivate and passed into LanvodexMediaSession.
         */
        private fun Context.headsetPrefString(): String =
            getString(R.string.disable_headset_record_preference)

        /**
         * Builds a package-restricted intent from the enum's action and adds only the extras that
         * TextUtils.isEmpty rejects neither as null nor as "". RECORD_MESSAGE goes through the
         * permission-based record routing, PLAY_MESSAGE and ABORT_ALL go to the NoLocNoMicro
         * service, and any other enum value is reported and starts nothing.
         */
        fun startService(
            context: Context,
            action: ACTION_APS,
            threadId: String?,
            messageId: String?,
            firedFrom: String?,
            mpRecordProps: String?
        ) {
            val intent = Intent(action.action)
            intent.setPackage(context.packageName)

            if (!TextUtils.isEmpty(threadId)) {
                intent.putExtra("thread_id", threadId)
            }
            if (!TextUtils.isEmpty(messageId)) {
                intent.putExtra("message_id", messageId)
            }
            if (!TextUtils.isEmpty(firedFrom)) {
                intent.putExtra("fired_from", firedFrom)
            }
            if (!TextUtils.isEmpty(mpRecordProps)) {
                intent.putExtra(EXTRA_TAG_MPRECORDPROPS, mpRecordProps)
            }

            when (action) {
                ACTION_APS.RECORD_MESSAGE -> startAPSRecordService(context, intent)
                ACTION_APS.PLAY_MESSAGE -> {
                    // The playback session is built in the caller before the service is started,
                    // the same as in the Intent overload below.
                    AudioUtils.getInstance()
                        .buildPlaybackSession()
                    startNoLocNoMicroAudioPlayerService(context, intent)
                }

                ACTION_APS.ABORT_ALL -> startNoLocNoMicroAudioPlayerService(context, intent)
                else -> ErrorReporter.report(IllegalArgumentException("Invalid args"))
            }
        }

        /**
         * Routes an already built intent by its raw action string. A null intent or a null action
         * starts nothing, and an unrecognised action is reported. The package is set on the
         * caller's intent object itself.
         */
        fun startService(context: Context, intent: Intent?) {
            intent?.let { safeIntent ->
                safeIntent.setPackage(context.packageName)
                when (safeIntent.action) {
                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE" -> {
                        AudioUtils.getInstance().buildPlaybackSession()
                        startNoLocNoMicroAudioPlayerService(context, safeIntent)
                    }

                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL",
                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO",
                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC",
                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_STOP_SRVC",
                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC_MICRO_NO_LOCO",
                    "com.norvibex.lanvodex.INTERRUPT_LIVEMSG" ->
                        startNoLocNoMicroAudioPlayerService(context, safeIntent)

                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE" ->
                        startAPSRecordService(context, safeIntent)

                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE" ->
                        startAPSRecordService(context, safeIntent)

                    // An intent without an action starts nothing
                    null -> {
                    }

                    else -> ErrorReporter.report(IllegalArgumentException("Invalid args"))
                }
            }
        }

        /**
         * The checks run in order of precedence: not playing gives false, a non-empty messageId
         * compares only the message, otherwise a non-empty threadId compares the thread, and with
         * neither it returns true for any playback. For example, while thread "A" plays message
         * "m2", asking for ("A", "m1") gives false because the message id is checked first.
         */
        fun isPlayingThreadOrMessage(threadId: String?, messageId: String?): Boolean {
            if (!mAudioReceiver.isPlaying) {
                return false
            } else if (!messageId.isNullOrEmpty()) {
                return messageId == mAudioReceiver.currentMessageId
            } else if (!threadId.isNullOrEmpty()) {
                return threadId == mAudioReceiver.currentThreadId
            }
            return true
        }

        /**
         * A null or empty threadId gives false even while recording is in progress.
         */
        fun isRecordingThread(threadId: String?): Boolean {
            if (!mAudioReceiver.isRecording) {
                return false
            }
            return (!threadId.isNullOrEmpty() && threadId == mAudioReceiver.currentThreadId
                    && mAudioReceiver.isRecording)
        }

        /**
         * Returns true only when interrupt mode is available and enabled, the message is not yet
         * visible (not consumed and not sent by this user), walkie is enabled for the thread, and
         * the sender is not this user. A missing header counts as not visible.
         */
        fun doPlayInterrupt(threadId: String, messageId: String): Boolean {
            var doInterrupt = false
            if (LanvodexApplication.getInstance().featureManager.isInterruptModeAvailable()
                && ConversationController.getInstance().enableInterrupt
            ) {
                val header =
                    MessageController.getInstance().messageHeaderForMessageId(messageId)
                val isVisible = header != null && (header.isConsumed
                        || SessionManager.getInstance().isMyUsername(header.from))
                val isMyMessage =
                    SessionManager.getInstance().isMyUsername(header?.from)
                if (!isVisible && ConversationController.getInstance().isWalkieEnabled(threadId) &&
                    !isMyMessage
                ) {
                    doInterrupt = true
                }
            }
            return doInterrupt
        }

        /**
         * Thin delegates to the in-process media session functions; turning the setting on writes
         * false into the turn-off flag.
         */
        fun turnOnMediaSessionSetting(context: Context) = writeMediaSessionSetting(false)

        fun turnOffMediaSessionSetting(context: Context) = writeMediaSessionSetting(true)

        fun startMediaSession(context: Context, triggeredInternally: Boolean) =
            activateMediaSessionInProcess(context)

        fun reactivateMediaSession(context: Context) = reactivateMediaSessionInProcess(context)

        fun stopMediaSession(context: Context, triggeredInternally: Boolean) =
            deactivateMediaSessionInProcess()


        /**
         * If the target service is already running, starts it with a plain context.startService
         * and no foreground obligation. Otherwise, or if that fails, starts it through ServiceUtils
         * with a foreground obligation.
         */
        private fun startAudioPlayerServiceWithChurnGuard(
            context: Context,
            intent: Intent,
            clazz: Class<*>,
            kClazz: KClass<*>
        ) {
            // When the tracker reports a running instance, the obligation is set to false so that
            // onStartCommand skips commandStart for this start.
            if (ForegroundServiceInstanceTracker.isRunning(clazz)) {
                try {
                    // The running instance is already in the foreground.
                    intent.putExtra(EXTRA_FGS_OBLIGATION, false)
                    // A plain startService can throw, for example under Android's background start
                    // limits; the exception is logged and the code falls through to the obligated
                    // start below.
                    context.startService(intent)
                    return
                } catch (e: Exception) {
                    val reason = e.message ?: "Unknown reason"
                    Utils.handleException(
                        logger, Exception(
                            "AudioPlayerServiceKt.startService churn-guard failed " +
                                    "service=${clazz.simpleName} reason=$reason", e
                        )
                    )
                }
            }

            // Either not running, or the direct start failed
            intent.putExtra(EXTRA_FGS_OBLIGATION, true)
            // With the obligation set to true, the started instance calls commandStart in
            // onStartCommand.
            ServiceUtils.startAudioPlayerService(context, intent, kClazz, null)
        }

        /**
         * Sets the explicit class on the caller's intent and always uses the application context,
         * so the start does not depend on the caller's lifetime.
         */
        private fun startNoLocNoMicroAudioPlayerService(context: Context, intent: Intent) {
            intent.setClass(context.applicationContext, AudioPlayerServiceKtNoLocNoMicro::class.java)
            startAudioPlayerServiceWithChurnGuard(
                context.applicationContext,
                intent,
                AudioPlayerServiceKtNoLocNoMicro::class.java,
                AudioPlayerServiceKtNoLocNoMicro::class
            )
        }

        /**
         * Picks the service class by permission: MicroLoc when both location and record audio are
         * available, MicroNoLoc when only record audio is. Without record-audio permission no
         * service is started and nothing is reported. When recording is unsupported a toast is
         * posted on the UI thread, but the start below still goes ahead.
         */
        private fun startAPSRecordService(context: Context, intent: Intent) {
            if (!AudioTrackNativeInterface.getInstance().isRecordingSupported) {
                LanvodexApplication.getInstance().runOnUiThread {
                    Toast.makeText(
                        LanvodexApplication.getContext(),
                        R.string.unexpected_error_desc, Toast.LENGTH_SHORT
                    ).show()
                }
            }

            val locationAvailable = PermUtils.isLocationAvailable(context)
            val audioAvailable = PermUtils.isRecordAudioAvailable(context)
            intent.setPackage(context.packageName)

            if (locationAvailable && audioAvailable) {
                intent.setClass(context.applicationContext, AudioPlayerServiceKtMicroLoc::class.java)
                startAudioPlayerServiceWithChurnGuard(
                    context.applicationContext,
                    intent,
                    AudioPlayerServiceKtMicroLoc::class.java,
                    AudioPlayerServiceKtMicroLoc::class
                )
            } else if (!locationAvailable && audioAvailable) {
                intent.setClass(context.applicationContext, AudioPlayerServiceKtMicroNoLoc::class.java)
                startAudioPlayerServiceWithChurnGuard(
                    context.applicationContext,
                    intent,
                    AudioPlayerServiceKtMicroNoLoc::class.java,
                    AudioPlayerServiceKtMicroNoLoc::class
                )
            }
        }
    }


    private var instanceLogger = RVLog("AudioPlayerServiceKt")

    /**
     * Set in the lifecycle onStart. It stays null if getPhoneListenerImpl has not run or threw,
     * and then add and remove of the phone-call listener do nothing because of the safe calls.
     */
    @Volatile
    private var phoneCallListenerInterface: PhoneCallListenerInterface? = null

    // Foreground state of this service instance; it is stopped at most once.
    @Volatile
    private var isForegroundStartedForThisInstance = false
    /**
     * compareAndSet lets only the first of onTimeout and onDestroy run commandStop; the volatile
     * started flag keeps commandStop from running when commandStart never succeeded.
     */
    private val isForegroundStoppedForThisInstance = AtomicBoolean(false)

    /**
     * The stopped flag is set before commandStop runs, so a commandStop that throws is logged and
     * not tried again for this instance.
     */
    private fun stopForegroundOnceForThisInstance(notifId: String?) {
        if (!isForegroundStartedForThisInstance) return

        if (!isForegroundStoppedForThisInstance.compareAndSet(false, true)) return
        try {
            commandStop(GROUPID, notifId!!)
        } catch (e: Exception) {
            val reason = e.message ?: "Unknown reason"
            val error = Exception(
                "AudioPlayerServiceKt.stopForegroundOnceForThisInstance: " +
                        "commandStop failed reason=$reason", e
            )
            Utils.handleException(instanceLogger, error)
        }
    }

    /**
     * On Android S and above it subscribes a state callback through a coroutine on the main
     * dispatcher. On an active call that callback always stops playback, and stops recording only
     * when PhoneAccountUtils.isPhoneCallInProgress returns false. Below S the service instance
     * itself is registered, keyed by its full class name.
     */
    internal fun addPhoneCallListener() {

        var callbackChangedInAndroidS = { state: PhoneCallState ->
            when (state) {
                PhoneCallState.ACTIVE_CALL -> {
                    if (!PhoneAccountUtils.isPhoneCallInProgress(LanvodexApplication.getContext())) {
                        mAudioReceiver.stopRecord()
                    }
                    mAudioReceiver.stopPlay(
                        true,
                        this@AudioPlayerServiceKt
                    )
                }

                PhoneCallState.IN_ACTIVE_CALL -> {
                }
            }
            true
        }
        // Errors from the S+ subscription are dropped.
        var errorCallback = { throwable: Throwable -> }

        if (BuildConfigUtil.isSOrGreater()) {
            // This runs on phoneCallListenerScope; onStop cancels that scope's children before
            // removing the listener, so a subscription still pending is cancelled first.
            PhoneCallListenerUtil.phoneCallListenerScope.launch {
                withContext(Dispatchers.Main) {
                    phoneCallListenerInterface?.subscribeToIncomingAudioPlayback(
                        this@AudioPlayerServiceKt,
                        this@AudioPlayerServiceKt::class.simpleName
                            ?: "AudioPlayerServiceKt",
                        callbackChangedInAndroidS,
                        errorCallback
                    )
                }
            }
        } else {
            phoneCallListenerInterface?.registerListenerForIncomingCall(
                this@AudioPlayerServiceKt,
                this@AudioPlayerServiceKt::class.java.name
            )
        }
    }

    /**
     * The keys mirror addPhoneCallListener: on S and above the simple class name with the same
     * fallback, below S the instance itself.
     */
    internal fun removePhoneCallListener() {
        if (BuildConfigUtil.isSOrGreater()) {
            phoneCallListenerInterface?.unRegisterListenerForIncomingCall(
                this@AudioPlayerServiceKt::class.simpleName ?: "AudioPlayerServiceKt"
            )
        } else {
            phoneCallListenerInterface?.unRegisterListenerForIncomingCall(
                this@AudioPlayerServiceKt
            )
        }
    }

    // Foreground notification id
    private val GROUPID = 10

    /**
     * For the "incoming call" key, data has to be a Boolean, and any other type throws
     * ClassCastException. true stops recording and playback, false does nothing, and other keys
     * are ignored.
     */
    override fun handleMessage(key: String?, data: Any?) {
        when (key) {
            "incoming call" -> {
                if (data as Boolean) {
                    mAudioReceiver.stopRecord()
                    mAudioReceiver.stopPlay(true, this)
                }
            }
        }

    }

    /**
     * Called on API 34 and above when a foreground service runs past its time limit. It stops all
     * audio, leaves the foreground at most once, and then stopSelf(startId) stops the service only
     * if startId is still its most recent start.
     */
    @RequiresApi(34)
    override fun onTimeout(startId: Int) {
        val reason = "Foreground service timed out. startId: $startId. Stopping service."
        val error = Exception(reason)
        Utils.handleException(instanceLogger, error)

        handleAbortAll()
        stopForegroundOnceForThisInstance(this::class.java.simpleName)

        stopSelf(startId)
    }

    /**
     * markRunning comes first so the companion's churn guard sees this instance while it starts
     * up. Service onCreate runs on the main thread, which already has a looper, so Looper.prepare
     * only matters off the main thread.
     */
    override fun onCreate() {
        super.onCreate()
        ForegroundServiceInstanceTracker.markRunning(this.javaClass)
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        // Only onStart and onStop do work; the other overrides just call through to super.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
            }

            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)
            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
            }

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                // Runs on the receiver's scope context. A failure to get the listener
                // implementation or to set up the media button is reported, and the phone listener
                // and the playback subscription are still attempted afterwards.
                NewMessageOrderedBroadcastReceiverKt.scope.launch {
                    withContext(NewMessageOrderedBroadcastReceiverKt.scopeContext) {
                        try {
                            phoneCallListenerInterface =
                                PhoneCallListenerUtil.getPhoneListenerImpl(
                                    this@AudioPlayerServiceKt
                                )
                            SystemAudioManager.getInstance()
                                .setupMediaButton(true, this@AudioPlayerServiceKt)
                        } catch (e: Exception) {
                            ErrorReporter.report(e)
                        }
                        addPhoneCallListener()

                        newMessageBroadCastReceiver.subscribeToIncomingAudioPlayback(
                            this@AudioPlayerServiceKt::class.java.name,
                            { serviceName, nextTurn ->
                                ErrorReporter.log("AFGS>audio playback lambda " + nextTurn.intent + ", $serviceName")
                                // The filter is by service class name: record requests are handled
                                // only by the two microphone services, play requests only by
                                // NoLocNoMicro, and any other action by whichever subscribed
                                // instance receives it. The callback always returns true.
                                when (nextTurn.intent.action) {
                                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE" -> {
                                        // Only the microphone services handle record requests
                                        if (serviceName == AudioPlayerServiceKtMicroNoLoc::class.qualifiedName || serviceName == AudioPlayerServiceKtMicroLoc::class.qualifiedName) {
                                            handleIntent(nextTurn.intent)
                                        }
                                    }

                                    "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE" -> {
                                        if (serviceName == AudioPlayerServiceKtNoLocNoMicro::class.qualifiedName) {
                                            handleIntent(nextTurn.intent)
                                        }
                                    }

                                    else -> {
                                        handleIntent(nextTurn.intent)
                                    }
                                }
                                true
                            },
                            {
                                ErrorReporter.log("error callback " + it.message)
                                ErrorReporter.report(it)
                            }
                        )
                    }
                }
            }

            // Undoes onStart on the same scope context: it unsubscribes from playback intents
            // (errors are reported with the stack trace), cancels pending listener coroutines,
            // removes the phone listener and turns off the media button.
            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
                NewMessageOrderedBroadcastReceiverKt.scope.launch {
                    withContext(NewMessageOrderedBroadcastReceiverKt.scopeContext) {
                        newMessageBroadCastReceiver.unSubscribeFromAudioPlayback(this@AudioPlayerServiceKt::class.java.name) {
                            val e =
                                Exception("error unsubscribing newMessageBroadCastReceiver\n${UtilsTrace.printStackTrace(it.stackTrace)}")
                            ErrorReporter.report(e)
                        }
                        PhoneCallListenerUtil.phoneCallListenerScope.coroutineContext.cancelChildren()
                        removePhoneCallListener()
                        SystemAudioManager.getInstance().setupMediaButton(false, this@AudioPlayerServiceKt)
                    }
                }
            }
        })
    }

    /**
     * Leaves the foreground first, then clears the tracker entry inside a catch of Throwable, so
     * that a tracker failure cannot skip super.onDestroy.
     */
    override fun onDestroy() {
        stopForegroundOnceForThisInstance(this::class.java.simpleName)
        try {
            ForegroundServiceInstanceTracker.markStopped(this.javaClass)
        } catch (e: Throwable) {
            val reason = e.message ?: "Unknown reason"
            val error = Exception(
                "AudioPlayerServiceKt.onDestroy: markStopped failed reason=$reason", e
            )
            Utils.handleException(instanceLogger, error)
        }
        super.onDestroy()

    }

    /**
     * super.onStartCommand is called first because LifecycleService uses it to move the lifecycle
     * to STARTED.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val intentAction = intent?.action ?: "null"
        val clsSimpleName = this::class.java.simpleName
        ErrorReporter.log("FG ${clsSimpleName} onStartCommand START action=${intentAction} startId=${startId}")

        // Check if this was started with foreground-service obligation
        val isFgsStart = intent?.getBooleanExtra(EXTRA_FGS_OBLIGATION, true) ?: true

        // On O and above with an obligation, commandStart uses type 0 below Q and
        // FOREGROUND_SERVICE_TYPE_MANIFEST (every type declared in the manifest) from Q. If it
        // fails, the error is reported, the notification is removed on N and above, this startId
        // is stopped, and the method returns before the intent is signalled, so that request is
        // dropped.
        if (isFgsStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val serviceTypeToStart: Int
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    serviceTypeToStart = 0
                } else {
                    serviceTypeToStart = ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                }

                commandStart(
                    clsSimpleName,
                    serviceTypeToStart,
                    GROUPID
                )
                isForegroundStartedForThisInstance = true

                ErrorReporter.log("FG ${clsSimpleName} startForeground SUCCESS notifId=${GROUPID} type=${serviceTypeToStart} startId=${startId}")
            } catch (e: Exception) {
                val errorMsg =
                    "CRITICAL: ${clsSimpleName} startForeground FAILED - Exception: ${e.javaClass.simpleName}, Message: ${e.message}, startId=${startId}, action=${intentAction}"

                val error = Exception(errorMsg, e)
                Utils.handleException(instanceLogger, error)

                ErrorReporter.log(errorMsg)
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        BackgroundNotificationManager.getInstance().removeNotification(this)
                        ErrorReporter.log("FG ${clsSimpleName} removeNotification scheduled after startForeground failure startId=${startId}")
                    }
                } catch (stopEx: Exception) {
                    ErrorReporter.log("FG ${clsSimpleName} stopForeground FAILED: ${stopEx.message} startId=${startId}")
                }

                stopSelf(startId)
                ErrorReporter.log("FG ${clsSimpleName} service stopped after foreground failure startId=${startId}")

                return START_NOT_STICKY
            }
        } else if (isFgsStart) {
            try { // legacy android call..
                commandStart(
                    clsSimpleName,
                    0,
                    GROUPID
                )
                isForegroundStartedForThisInstance = true
            } catch (e: Exception) {
            }
        }

        if (intent != null && intent.action?.equals("com.norvibex.lanvodex.INTERRUPT_LIVEMSG") == true) {
        }
        // withStarted suspends until the lifecycle is at least STARTED, so the observer's onStart
        // has already been dispatched and has launched its subscription before the intent is
        // signalled on the same scope context.
        NewMessageOrderedBroadcastReceiverKt.scope.launch(Dispatchers.Main) {
            lifecycle.withStarted {
            }
            withContext(NewMessageOrderedBroadcastReceiverKt.scopeContext) {
                intent?.let {
                    newMessageBroadCastReceiver.signalIntent(it)
                }
            }
        }

        // START_NOT_STICKY: if the process is killed, Android does not recreate the service with a
        // null intent.
        return START_NOT_STICKY
    }

    /**
     * Reached from the playback subscription callback set up in onStart. Media session actions are
     * handled first and return early; the APS actions follow, and an unknown action is reported
     * and also deactivates the media session.
     */
    internal fun handleIntent(intent: Intent) {
        val logArgReductionInterval = Debug.AudioPlayerService.logLevel
        val action = intent.action
        val firedFrom = intent.getStringExtra("fired_from")

        // Media session operations
        when (action) {
            ACTIVATE_MEDIA_SESSION -> {
                activateMediaSessionInProcess(this)
                return
            }

            REACTIVATE_MEDIA_SESSION -> {
                reactivateMediaSessionInProcess(this)
                return
            }

            TURN_ON_MEDIA_SESSION_SETTING -> {
                writeMediaSessionSetting(false)
                return
            }

            TURN_OFF_MEDIA_SESSION_SETTING -> {
                writeMediaSessionSetting(true)
                return
            }

            DEACTIVATE_MEDIA_SESSION -> {
                deactivateMediaSessionInProcess()
                return
            }
        }

        when (action) {
            "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_STOP_SRVC" -> {
                handleAbortAll()
                ErrorReporter.report(IllegalArgumentException("Invalid args"))
            }

            "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC",
            "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC_MICRO_NO_LOCO",
            "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE" -> {
                handleStartService()
            }

            "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO" -> {
                transferAudioControl(intent.getStringExtra("thread_id"))
            }

            "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_PLAY_MESSAGE" -> {
                // A play request without fired_from is reported and plays nothing.
                firedFrom?.let { handlePlayMessage(intent, it) } ?: ErrorReporter.report(
                    IllegalArgumentException(
                        "Invalid args"
                    )
                )
            }

            "com.norvibex.lanvodex.INTERRUPT_LIVEMSG" -> {
                handleLiveMessage(intent)
            }

            "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL" -> {
                handleAbortAll()
            }

            "com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE" -> {
                // A missing fired_from is only logged and passed on as "". That empty value passes
                // the external-channel check in handleRecordMessage, because only non-empty
                // origins other than headset and notification are rejected.
                if (firedFrom == null) {
                    ErrorReporter.log("Invalid from action")
                }
                handleRecordMessage(intent, firedFrom ?: "", action)
            }

            else -> {
                ErrorReporter.report(IllegalArgumentException("Invalid args"))
                deactivateMediaSessionInProcess()
            }
        }
    }

    /**
     * Does nothing while a player is already active or the device is on silent. Otherwise it plays
     * either the open conversation's own thread, or an interrupting message when no conversation
     * screen is open. For example, with the screen open on thread B, a live message for thread A
     * fails both tests: A is not B, and the screen is open.
     */
    private fun handleLiveMessage(intent: Intent) {
        if (!AudioUtils.getInstance().isPlayerCurrentlyActive) {
            val threadId = intent.getStringExtra("thread_id")
            val messageId = intent.getStringExtra("message_id")
            val activeThreadId =
                ConversationController.getInstance().activeThreadId
            val isOpened =
                ConversationDetail.resumed || NotificationQuickReplyActivity.resumed
            if (!SystemAudioManager.getInstance().isOnSilent &&
                (
                        (!TextUtils.isEmpty(activeThreadId)
                                && activeThreadId == threadId && isOpened) ||
                                (threadId != null && messageId != null
                                        &&
                                        doPlayInterrupt(threadId, messageId) && !isOpened))
            ) {
                // The live player id is set and the playback session built before
                // initLiveMessagePlayer runs.
                AudioUtils.getInstance().setLivePlayerMessageId(messageId)
                AudioUtils.getInstance().buildPlaybackSession()
                AudioUtils.getInstance()
                    .initLiveMessagePlayer(messageId, threadId)
            }
        }
    }

    /**
     * data_intent is read with the typed getParcelableExtra on Tiramisu and above and with the
     * untyped form below it. Both ids have to be non-empty, otherwise the request is dropped
     * without a report.
     */
    private fun handlePlayMessage(intent: Intent, from: String) {
        val threadId = intent.getStringExtra("thread_id")
        var dataIntent: Intent? = null
        dataIntent =
            if (BuildConfigUtil.isTiramasuOrGreater()) intent.getParcelableExtra(
                "data_intent",
                Intent::class.java
            ) else intent.getParcelableExtra("data_intent")
        val logArgReductionInterval = Debug.AudioPlayerService.logLevel
        val messageId = intent.getStringExtra("message_id")

        // Validate message ID and thread ID
        if (threadId == null || TextUtils.isEmpty(threadId) ||
            messageId == null || TextUtils.isEmpty(messageId)
        ) {
            return
        }

        // Take over the conversation's player when asked to
        if ("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_SETPLAYER" == from) {
            // When fired_from equals the SETPLAYER action string, the conversation's own player is
            // handed to the receiver before the message is added.
            obtainPlayerControl(threadId)
        }

        // Add message and check if we should start playback
        val receiver = mAudioReceiver
        // Playback starts only when addMessage returns true and nothing is playing yet; while
        // already playing, only what addMessage did takes effect. After starting, control is
        // passed to an open screen showing the same thread.
        if (receiver.addMessage(threadId, messageId, dataIntent)) {
            if (!receiver.isPlaying) {
                // Start playback
                receiver.startPlay(this)
                val opened =
                    ConversationDetail.resumed || NotificationQuickReplyActivity.resumed
                val activeThreadId =
                    ConversationController.getInstance().activeThreadId
                if (opened && threadId == activeThreadId) {
                    transferAudioControl(threadId)
                }
            }
        }
    }

    /**
     * For example, with the active conversation on thread X and a request for Y, X is discarded
     * and Y is looked up; if Y is not found either, the receiver's player stays unchanged.
     */
    private fun obtainPlayerControl(threadId: String) {
        // The active conversation is preferred only when its thread matches threadId.
        var conversation = ConversationController.getInstance().activeConversation
        if (conversation != null && conversation.threadId != threadId) {
            conversation = null
        }
        conversation =
            conversation ?: ConversationController.getInstance()
                .getConversationWithThreadId(threadId)
        if (conversation != null) {
            val player = conversation.audioController.getPlayer(true)
            mAudioReceiver.setPlayer(player, threadId)
        }
    }

    /**
     * Stops playback first and recording second; handleIntent uses it for both the abort and stop
     * actions, and onTimeout uses it as well.
     */
    private fun handleAbortAll() {
        mAudioReceiver.stopPlay(true, this)
        mAudioReceiver.stopRecord()
        val logArgReductionInterval = Debug.AudioPlayerService.logLevel
    }

    /**
     * data_intent is read here with the untyped getParcelableExtra on all versions. The private
     * flag is worked out from the threadId in the intent, before the active-conversation
     * substitution below.
     */
    private fun handleRecordMessage(intent: Intent, firedFrom: String, action: String?) {
        var threadId = intent.getStringExtra("thread_id")
        val dataIntent: Intent? = intent.getParcelableExtra("data_intent")
        val mpRecordProps = intent.getStringExtra(EXTRA_TAG_MPRECORDPROPS)
        val isInitiatedFromBluetoothMic =
            intent.getBooleanExtra("is_bluetooth_mic_connected", false)

        val mpRecordPropsWithPrivateFlag = setPrivateChatFlag(mpRecordProps, threadId)

        // Validate active conversation state
        val activeConversation = getActiveConv(threadId)
        // With the app in the foreground and the user present, a non-empty origin that is neither
        // headset nor notification is rejected. For example, firedFrom "widget_action" logs and
        // returns. Otherwise threadId is replaced by that conversation's thread.
        if (activeConversation != null) {
            if (LanvodexApplication.getInstance().isInForeground
                && LanvodexApplication.getInstance().isUserPresent
            ) {
                // If app is in the foreground and is awake, We only allow to record from internal channels:
                if (!TextUtils.isEmpty(firedFrom) &&
                    EXTRA_TAG_ISHEADSET != firedFrom && EXTRA_TAG_ISNOTIF != firedFrom
                ) {
                    val logArgReductionInterval = Debug.AudioPlayerService.logLevel
                    ErrorReporter.log("APS> Attempting to record from external channel with active conversation.")
                    return
                }
                threadId = activeConversation.threadId
                val logArgReductionInterval = Debug.AudioPlayerService.logLevel
            }
        }

        // Invalid state check
        if (TextUtils.isEmpty(threadId)) {
            // Invalid state
            val logArgReductionInterval = Debug.AudioPlayerService.logLevel
            return
        }

        // Only headset and notification origins call wakeMeUp before recording.
        if (EXTRA_TAG_ISNOTIF == firedFrom || EXTRA_TAG_ISHEADSET == firedFrom) {
            SessionManager.getInstance()
                .wakeMeUp("internal_player_service")
        }

        // Toggle recording
        synchronized(apsLock) {
            // The check and the start or stop happen under apsLock, so two record intents cannot
            // both see "not recording" and both start. Each record request toggles the state.
            if (mAudioReceiver.isRecording) {
                // stop recording immediately.
                mAudioReceiver.stopRecord()
                val logArgReductionInterval = Debug.AudioPlayerService.logLevel
            } else {
                // The last argument is true only for headset origins.
                mAudioReceiver.startRecord(
                    this,
                    threadId,
                    dataIntent,
                    mpRecordPropsWithPrivateFlag,
                    isInitiatedFromBluetoothMic,
                    EXTRA_TAG_ISHEADSET == firedFrom
                )
                val logArgReductionInterval = Debug.AudioPlayerService.logLevel
            }
        }
    }

    /**
     * For a private hotline or private group thread, adds "private": true to the props JSON. For
     * example, {"a":1} becomes {"a":1,"private":true} and null becomes {"private":true}. Malformed
     * JSON is reported and the props are returned unchanged, and non-private threads get their
     * props back as they were.
     */
    private fun setPrivateChatFlag(mpRecordProps: String?, threadId: String?): String? {
        try {
            // verify if this is a 1:1 or private group chat
            if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
                val jsonObject =
                    if (mpRecordProps != null && !StringUtils.isEmpty(mpRecordProps)) {
                        JSONObject(mpRecordProps)
                    } else JSONObject()
                jsonObject.put("private", true)
                return jsonObject.toString()
            }
        } catch (e: JSONException) {
            ErrorReporter.report(e)

        }

        return mpRecordProps
    }

    /**
     * A null controller gives null. A non-empty threadId looks that conversation up, which may
     * itself be null, and a null or empty threadId gives the active conversation.
     */
    private fun getActiveConv(threadId: String?): Conversation? {
        val controller = ConversationController.getInstance()
        if (controller == null) {
            return null
        }

        return if (StringUtils.isNotEmpty(threadId)) {
            controller.getConversationWithThreadId(threadId)
        } else if (controller != null && StringUtils.isEmpty(threadId)) {
            controller.activeConversation
        } else {
            null
        }
    }

    /**
     * A non-empty threadId that is not the receiver's current thread stops playback and returns.
     * Otherwise the receiver's player is handed to that conversation's audio controller, and if
     * the same thread is current but not playing, stopPlay(false) follows. For example, current
     * "T", call with "T", not playing: the player goes to conversation T, then playback is
     * stopped.
     */
    private fun transferAudioControl(threadId: String?) {
        val logArgReductionInterval = Debug.AudioPlayerService.logLevel
        if (threadId != null && threadId.length > 0) {
            if (threadId != mAudioReceiver.currentThreadId) {
                // If another conversation is active, just abort audio player
                mAudioReceiver.stopPlay(true, this)
                return
            }
        }
        val conv =
            ConversationController.getInstance().getConversationWithThreadId(threadId)
        if (conv != null && conv.audioController != null) {
            // Hand the current player to the conversation's audio controller
            conv.audioController.setPlayer(mAudioReceiver.getPlayer())
        }

        // If not playing, stop
        if (threadId != null && threadId.length > 0) {
            val currentThreadId: CharSequence? = mAudioReceiver.currentThreadId
            if (currentThreadId != null && currentThreadId.length > 0
                && threadId == mAudioReceiver.currentThreadId
            ) {
                if (!mAudioReceiver.isPlaying) {
                    mAudioReceiver.stopPlay(false, this)
                }
            }
        }
    }

    /**
     * For example, with only a widget list, the singletons are accessed and wakeMeUp is called,
     * and then the service stops itself, because it keeps running only with a walkie list or a
     * valid interrupt-priority thread.
     */
    private fun handleStartService() {
        if (ConversationController.getInstance().hasValidInterruptPriorityThread()
            || ConversationController.getInstance().hasWidgetList()
        ) {
            // The return values of these getInstance calls are unused; only the calls themselves
            // take effect.
            ConversationController.getInstance()
            AudioCache.getInstance()
            AudioUtils.getInstance()
            MessageController.getInstance()
            AudioTrackNativeInterface.getInstance()
            SystemAudioManager.getInstance()
            SessionManager.getInstance()
                .wakeMeUp("AudioPlayerService")
        }
        if (ConversationController.getInstance().hasWalkieList()
            || ConversationController.getInstance().hasValidInterruptPriorityThread()
        ) {
            // Do nothing.
        } else {
            stopSelf()
        }
    }
}
