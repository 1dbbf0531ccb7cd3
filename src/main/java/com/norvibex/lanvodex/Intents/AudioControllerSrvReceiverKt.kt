/*
 * Queues audio messages for playback and records new ones, and it acts as the event listener for
 * both the player and the recorder. addMessage queues a message and startPlay takes it from the
 * head. Each onPlayFinished either starts the next queued message or calls stopPlay once the queue
 * is empty. startRecord either hands recording to the active conversation's audio controller on
 * the main thread or builds its own recorder, and stopRecord ends it and restarts any idle player.
 * currentThreadId, currentMessageId and endIntent describe whatever is current, and an empty
 * string means none. Only the queue is guarded by queueLock.
 */
package com.norvibex.lanvodex.Intents

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import androidx.annotation.MainThread
import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.AudioControl.AudioCache
import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface
import com.norvibex.lanvodex.AudioControl.AudioUtils
import com.norvibex.lanvodex.AudioControl.Playback.AudioMessagePlayer
import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailAudioController
import com.norvibex.lanvodex.ConversationList.ConversationController
import com.norvibex.lanvodex.MessageControl.MessageController
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.PhoneCallListenerInterface
import com.norvibex.lanvodex.System.PhoneCallListenerUtil
import com.norvibex.lanvodex.System.SoundManager
import com.norvibex.lanvodex.System.SystemAudioManager
import com.norvibex.lanvodex.System.SystemSensorManager
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.PermUtils
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil
import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject

class AudioControllerSrvReceiverKt : AudioMessagePlayer.OnAudioMessagePlayerEventListener,
    AudioMessageRecorder.OnAudioMessageRecorderEventListener {

    private val logger = RVLog("AudioControllerSrvReceiverKt")

    private val soundMgr: SoundManager = SoundManager.getInstance()

    /**
     * FIFO of pending messages. startPlay removes the head before playing it, and stopPlay drops
     * the next head.
     */
    private val messageQueue: LinkedList<InterruptMessageKt> = LinkedList()
    private val queueLock = Any()
    /**
     * Runs conversation audio controller calls on the main looper.
     */
    private val uiHandler = Handler(LanvodexApplication.getContext().mainLooper)

    init {
        // Sounds are loaded once here so that later playSound calls for the tone constants have
        // something to play.
        soundMgr.initSounds(LanvodexApplication.getContext())
    }

    /**
     * Set by startRecord once the permission check passes, even when recording is only posted to
     * the main thread. Only stopRecord clears it; onRecordError does not.
     */
    @Volatile var isRecording = false
        private set
    @Volatile var currentMessageId: String? = null
        private set
    /**
     * Kept across playback resets while recording, because a recording in progress still owns this
     * thread id.
     */
    @Volatile var currentThreadId: String? = null
        private set
    /**
     * Broadcast at most once when the current playback or recording ends, then cleared.
     * onRecordError and getPlayer drop it without sending.
     */
    @Volatile private var endIntent: Intent? = null
    @Volatile private var audPlayer: AudioMessagePlayer? = null
    @Volatile private var playPosition = 0
    @Volatile private var audRecorder: AudioMessageRecorder? = null
    /**
     * JSON event properties, sent once from onRecordPosition and cleared when the recording is
     * stopped or cancelled.
     */
    @Volatile private var mpRecordProps: String? = null

    val isPlaying: Boolean
        get() = audPlayer != null && audPlayer!!.isPlaying()

    /**
     * Test-only views of private state; the setter lets tests plant an end intent.
     */
    @get:VisibleForTesting
    @set:VisibleForTesting
    internal var endIntentForTesting: Intent?
        get() = endIntent
        set(value) {
            endIntent = value
        }

    @get:VisibleForTesting
    internal val playPositionForTesting: Int get() = playPosition

    @get:VisibleForTesting
    internal val isRecordingForTesting: Boolean get() = isRecording

    /**
     * Detaches the current player without stopping it. Clearing its listener keeps its later
     * events out of the queue chaining. State is reset and any pending end intent is discarded
     * unsent; the thread id is kept if a recording is running.
     */
    @MainThread
    fun getPlayer(): AudioMessagePlayer? {
        val player = audPlayer
        player?.setOnAudioMessagePlayerEventListener(null)
        audPlayer = null
        playPosition = 0
        currentMessageId = ""
        if (!isRecording) {
            currentThreadId = ""
        }
        endIntent = null
        return player
    }

    /**
     * Adopts a player from elsewhere and takes the current message id from it. Registering this as
     * listener lets its finish event drain the queue.
     */
    @MainThread
    fun setPlayer(player: AudioMessagePlayer?, threadId: String) {
        if (player == null) {
            audPlayer = null
            playPosition = 0
            currentThreadId = ""
            currentMessageId = ""
            endIntent = null
            return
        }
        audPlayer = player
        currentThreadId = threadId
        currentMessageId = player.messageId
        playPosition = 0
        endIntent = null
        player.setOnAudioMessagePlayerEventListener(this)
    }

/**
 * A busy phone aborts before any state changes. Otherwise playback stops and state is set, and the
 * recording is then delegated or started directly. A missing permission or a failure of recorder
 * creation goes through onRecordError, which clears the end intent stored here, so that intent is
 * never broadcast in those cases.
 */
@SuppressLint("MissingPermission")
    fun startRecord(
        context: Context,
        threadId: String?,
        endIntent: Intent?,
        mpRecordProps: String?,
        useBluetoothSco: Boolean,
        alwaysBeep: Boolean = false,
    ) {
        var listener: PhoneCallListenerInterface? = null
        try {
            listener = PhoneCallListenerUtil.getPhoneListenerImpl(context)
        } catch (e: Exception) {
            // Without a phone listener, assume no call is active
        }
        val phoneIsBusy = listener != null && listener.isPhoneCallActive()

        if (phoneIsBusy) {
            return
        }

        // Stopped but kept in audPlayer so that stopRecord can restart it from position 0
        // afterwards.
        if (audPlayer != null && audPlayer!!.isPlaying()) {
            audPlayer!!.stop()
        }

        val convo = ConversationController.getInstance().getConversationWithThreadId(threadId)
        // alwaysBeep forces the beep. Otherwise the ringer must be on and "recording_chirp" true
        // (default true). Example: ringer off, alwaysBeep false → no beep, whatever the
        // preference.
        val shouldBeep = alwaysBeep || (SystemAudioManager.getInstance().isRingerOn
            && LanvodexApplication.getInstance().getPreferences().readBoolean("recording_chirp", true))
        // Delegates only when the thread belongs to the active conversation; otherwise this object
        // records itself.
        val audioController: ConversationDetailAudioController? =
            if (convo != null && threadId == ConversationController.getInstance().getActiveThreadId())
                convo.getAudioController() else null

        // A failure to dismiss is reported but does not stop the recording.
        if (threadId != null && threadId.length > 0) {
            try {
                MessageBroker.postMessage("dismiss_reply_to_ui_when_recording", threadId, false)
            } catch (e: Exception) {
                ErrorReporter.report(e)
            }
        }

        currentThreadId = threadId
        currentMessageId = ""
        this.endIntent = endIntent

        if (!PermUtils.isRecordAudioAvailable(LanvodexApplication.getInstance().applicationContext)) {
            onRecordError("", 25, 0)
            MessageBroker.postMessage("audio_perm_needed", threadId, null, false)
        } else {
            if (audioController != null && LanvodexApplication.getInstance().isInForeground()
                && LanvodexApplication.getInstance().isUserPresent()
            ) {
                // In this path audRecorder stays null, so stopRecord stops the recording through
                // the conversation's controller instead.
                uiHandler.post { audioController.startRecording(shouldBeep) }
            } else {
                try {
                    // The listener is set before setActiveRecorder and record, so events raised by
                    // record() already reach this object.
                    audRecorder = AudioUtils.getInstance()
                        .createDefaultAudioMessageRecorder(
                            currentThreadId, useBluetoothSco,
                            ReplyUiUtil.getReplyToMessage(),
                        )
                    audRecorder?.setOnAudioMessageRecorderEventListener(this)
                    AudioCache.getInstance().setActiveRecorder(audRecorder)
                    audRecorder?.record(shouldBeep)
                    this.mpRecordProps = mpRecordProps
                } catch (e: Exception) {
                    onRecordError("", 19, 0)
                    ErrorReporter.report(e)
                    return
                }
            }
            isRecording = true
        }
    }

/**
 * Ends playback, drops one queued message, broadcasts the pending end intent and may stop sensor
 * listening.
 */
fun stopPlay(stopAudioPlayer: Boolean, context: Context) {
        if (stopAudioPlayer) {
            audPlayer?.stop()
        }

        audPlayer = null
        playPosition = 0

        // Removes the head, which is never the message being played, because startPlay already
        // dequeued that one. Example: startPlay finds the phone busy with [A, B]; A is dropped and
        // B stays.
        synchronized(queueLock) {
            if (!messageQueue.isEmpty()) {
                messageQueue.remove()
            }
        }

        // A running recording still uses the thread id.
        if (!isRecording) {
            currentThreadId = ""
        }

        currentMessageId = ""

        // Cleared after sending so that a later onPlayFinished or stopPlay cannot send it twice.
        endIntent?.let {
            LanvodexApplication.getContext().sendBroadcast(it)
            endIntent = null
        }

        // Sensors started by startPlay keep running while ConversationController reports a valid
        // interrupt priority thread.
        if (!ConversationController.getInstance().hasValidInterruptPriorityThread()) {
            SystemSensorManager.getInstance().stopListening(context)
        }
    }

fun stopRecord() {
        mpRecordProps = null // recording cancelled, no need to send a packet via MixPanel

        // With nothing recording, this only restarts an idle player from position 0.
        if (!isRecording) {
            if (audPlayer != null && !audPlayer!!.isPlaying()) {
                audPlayer!!.play(0)
            }
            return
        }

        // The native stop tone is suppressed because PTT_UP is played below instead.
        AudioTrackNativeInterface.getInstance().suppressNextRecorderStopTone()

        val conversation = ConversationController.getInstance().getActiveConversation()
        if (conversation != null && conversation.getAudioController().isRecording()) {
            // Captured before currentThreadId is reset further down, so the posted cancel message
            // still carries the recording's thread.
            val threadId = currentThreadId
            uiHandler.post {
                conversation.getAudioController().stopRecording()
                MessageBroker.postMessage("cancel_reply_to_ui", threadId, false)
            }
        }

        audRecorder?.stop()
        soundMgr.playSound(SoundManager.PTT_UP, 1.0f)

        audRecorder = null
        currentThreadId = ""
        currentMessageId = ""
        isRecording = false

        // Playback halted by startRecord restarts from 0, not from playPosition.
        if (audPlayer != null && !audPlayer!!.isPlaying()) {
            audPlayer!!.play(0)
        }

        Utils.updateWidget()
    }

/**
 * Adds transmission to message queue. Call [startPlay] to begin
 * playing the message.
 *
 * @param threadId ThreadID associated with message
 * @param messageId MessageID to play
 * @param endIntent Intent to dispatch via broadcast when finished. Can be
 * null.
 * @return True if the transmission was added to the queue, false otherwise.
 */

fun addMessage(threadId: String, messageId: String, endIntent: Intent?): Boolean {
        val msg = InterruptMessageKt(threadId, messageId, System.currentTimeMillis(), endIntent)
        var contained: Boolean
        synchronized(queueLock) {
            // Avoid adding the currently playing message
            if (currentThreadId == threadId && currentMessageId == messageId) {
                return false
            }
            // contains uses equals, so what counts as already queued follows InterruptMessageKt's
            // equality.
            contained = messageQueue.contains(msg)
            if (!contained) {
                messageQueue.add(msg)
            }
        }
        return !contained
    }

/**
 * Takes the head message and plays it. A busy phone, an empty queue, silent mode or a failed
 * player creation ends in stopPlay instead.
 */
fun startPlay(context: Context) {
        var phoneListener: PhoneCallListenerInterface? = null
        try {
            phoneListener = PhoneCallListenerUtil.getPhoneListenerImpl(context)
        } catch (e: Exception) {
            // Without a phone listener, assume no call is active
        }

        val phoneIsBusy = phoneListener != null && phoneListener.isPhoneCallActive()
        val queueEmpty: Boolean
        synchronized(queueLock) { queueEmpty = messageQueue.isEmpty() }

        if (phoneIsBusy || queueEmpty) {
            stopPlay(true, context)
            return
        }

        var msg: InterruptMessageKt
        synchronized(queueLock) { msg = messageQueue.remove() }

        // Set before the silent check so that stopPlay broadcasts this message's end intent.
        currentThreadId = msg.threadId
        currentMessageId = msg.messageId
        endIntent = msg.endIntent

        if (SystemAudioManager.getInstance().isOnSilent) {
            stopPlay(true, context)
            return
        }

        try {
            audPlayer = AudioUtils.getInstance()
                .createDefaultAudioMessagePlayer(currentMessageId, currentThreadId)
        } catch (e: Exception) {
            audPlayer = null
            ErrorReporter.report(e)
            // The session is torn down here; audPlayer stays null, so the check below ends in
            // stopPlay.
            AudioUtils.getInstance().destroyPlaybackSession()
        }

        if (audPlayer == null) {
            stopPlay(true, context)
            return
        }

        // Without this listener onPlayFinished would never run, and the queue would not advance.
        audPlayer!!.setOnAudioMessagePlayerEventListener(this@AudioControllerSrvReceiverKt)
        playPosition = 0

        soundMgr.playSound(SoundManager.PTT_DOWN, 1.0f)

        if (!audPlayer!!.isPlaying()) {
            audPlayer!!.play(0)
        }

        SystemSensorManager.getInstance().startListening(context)
    }

/**
 * Stored position is only read back through playPositionForTesting.
 */
override fun onPlayPosition(playPosition: Int, duration: Int) {
        this.playPosition = playPosition
        broadcastEventIntent("aps_play_begin")
    }

override fun onPlayLoudnessChanged(loudness: Int, messageType: Int) {
    }

override fun onPlaySpeedChanged(caPosition: Int, speed: Float) {
    }

override fun onPlayLoading(errorCode: Int) {
    }

/**
 * Only the session is torn down; queue advancement happens in onPlayFinished alone.
 */
override fun onPlayStopped(errorCode: Int, finished: Boolean) {
        AudioUtils.getInstance().destroyPlaybackSession()
        broadcastEventIntent("aps_play_end")
    }

override fun onPlayFinished(errorCode: Int) {
        val context = LanvodexApplication.getContext()
        val messageHeader = MessageController.getInstance().messageHeaderForMessageId(currentMessageId)
        // The error tone plays for any download status of the finished message other than 0 or 1.
        if (messageHeader != null && messageHeader.getDownloadStatus() != 0
            && messageHeader.getDownloadStatus() != 1) {
            soundMgr.playSound(SoundManager.ERROR_TONE, 1.0f)
        }

        // The finished message's intent goes out before the next message replaces endIntent in
        // startPlay.
        endIntent?.let {
            LanvodexApplication.getContext().sendBroadcast(it)
            endIntent = null
        }

        broadcastEventIntent("aps_play_end")

        val empty: Boolean
        synchronized(queueLock) { empty = messageQueue.isEmpty() }
        // Chains to the next queued message; when the queue is empty, stopPlay removes nothing and
        // only resets state.
        if (!empty) {
            startPlay(context)
        } else {
            stopPlay(true, context)
            AudioUtils.getInstance().destroyPlaybackSession()
        }

        Utils.updateWidget()
    }

/**
 * Example: reports of 0, 400 and 800 give record_begin at 0, nothing at 400, and the event at 800.
 * The finally block nulls the properties even on a JSON error, so later reports send nothing.
 */
override fun onRecordPosition(messageId: String?, duration: Int) {
        if (duration == 0) {
            broadcastEventIntent("record_begin")
            return
        } else if (duration >= 750 && !TextUtils.isEmpty(mpRecordProps)) {
            try {
                val params = JSONObject(mpRecordProps)
                LanvodexApplication.getInstance().trackMixPanelEvent("/message_sent",
                    Utils.addUserTypeToFirebaseEvents(params))
            } catch (e: JSONException) {
                return
            } finally {
                mpRecordProps = null
            }
            return
        }
    }

/**
 * Does not reset isRecording; only stopRecord does.
 */
override fun onRecordFinished(messageId: String?, errorCode: Int) {
        endIntent?.let {
            LanvodexApplication.getContext().sendBroadcast(it)
            endIntent = null
        }

        broadcastEventIntent("record_end")

        AudioCache.getInstance().clearActiveRecorder()
        AudioUtils.getInstance().destroyRecordSession()
    }

/**
 * Unlike onRecordFinished, the end intent is discarded without being broadcast.
 */
override fun onRecordError(messageId: String?, errorCode: Int, fExtra: Int) {
        endIntent = null
        broadcastEventIntent("record_end")

        AudioCache.getInstance().clearActiveRecorder()
        AudioUtils.getInstance().destroyRecordSession()
    }

    private fun broadcastEventIntent(action: String) {
        // Intentionally a no-op
    }
}
