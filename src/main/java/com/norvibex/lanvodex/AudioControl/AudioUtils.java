/*
 * Keeps one shared set of audio objects and uses them to start recordings from headset buttons,
 * build message recorders and players, and manage Bluetooth SCO mic routing. A media-button press
 * goes to startAudioRecording, which either starts the recording service at once or first opens an
 * SCO link and lets ScoAudioStateChangeListener start the service when the link connects.
 * Recorders and players share the static codec, DTX expander and native capture interface. Each
 * create method rebuilds the native graph and picks a codec type from the thread kind before
 * building its object. Each SCO attempt is timed and its result logged at most once through an
 * atomic pending flag.
 */
package com.norvibex.lanvodex.AudioControl;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.norvibex.lanvodex.Analytics.BluetoothMetrics;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.AudioControl.Playback.AudioMessagePlayer;
import com.norvibex.lanvodex.AudioControl.Playback.AudioRenderMixer;
import com.norvibex.lanvodex.AudioControl.Playback.DTXExpanderInterface;
import com.norvibex.lanvodex.AudioControl.Playback.DefaultDTXExpanderImpl;
import com.norvibex.lanvodex.AudioControl.Record.AudioMessageRecorder;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.LocationController.LocationController;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.DownloadManager;
import com.norvibex.lanvodex.Network.DownloadStatus;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.LanvodexSignal.AudioRecorderEncryptionKeys;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalUtils;
import com.norvibex.lanvodex.billing.Base64;
import com.norvibex.lanvodex.telephony.MicRoutingOptionUtils;
import com.norvibex.lanvodex.telephony.PhoneAccountUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Only one instance exists per process, made by getInstance; its constructor sets up codec type 4
 * for both player and recorder.
 */
public final class AudioUtils {

    /**
     * Last codec type passed to initAudioPlayer or initAudioRecorder, used when a caller passes 7;
     * it is 0 until the first init runs.
     */
    private volatile int currentCodec;

    private static AudioUtils singletonInstance;
    /**
     * Fetched lazily from AudioTrackNativeInterface.getInstance() by the session methods and
     * shared by every recorder and player built here.
     */
    private static volatile AudioTrackNativeInterface captureInterface;

    /**
     * Shared by player and recorder setup and replaced whenever a different type is requested;
     * recorders and players built earlier keep the reference they were handed.
     */
    private static volatile AudioCodecInterface audCodecImpl;
    /**
     * Created once and cleared only by resetAudioPlayer, so every player gets the same expander
     * until then.
     */
    private static volatile DTXExpanderInterface defaultDTXImpl;

    private static RVLog logger = new RVLog("AudioUtils");
    private volatile boolean isMediaSessionActive = false;
    private AudioMessagePlayer livePlayer = null;
    private AudioMessagePlayer.OnAudioMessagePlayerEventListener livePlayerEventListener = new AudioMessagePlayer.OnAudioMessagePlayerEventListener() {
        @Override
        public void onPlayFinished(int errorType) {

        }

        @Override
        public void onPlayLoading(int errorType) {

        }

        @Override
        public void onPlayStopped(int errorType, boolean wasStoppedManually) {

        }

        @Override
        public void onPlayPosition(int errorType, int currentPosition) {

        }

        @Override
        public void onPlayLoudnessChanged(int errorType, int currentLoudness) {

        }

        @Override
        public void onPlaySpeedChanged(int errorType, float currentSpeed) {

        }
    };


    /**
     * Set by callers and cleared to "" by stopLivePlayerForRecovery; it is kept apart from the
     * livePlayer reference.
     */
    private final AtomicReference<String> livePlayerMessageId= new AtomicReference<String>("");
    /**
     * Start time of the current SCO attempt on the elapsedRealtime clock; durations are measured
     * from it.
     */
    private volatile long scoConnectStartMs = 0L;
    /**
     * True only while an SCO attempt is open; finishScoConnectAttempt clears it so each attempt
     * reports one result.
     */
    private final AtomicBoolean scoConnectPending = new AtomicBoolean(false);
    /**
     * Set when a CONNECTING state arrives; the DISCONNECTED branch reads it to tell a real failed
     * attempt from an early disconnected state.
     */
    private volatile boolean scoSawConnecting = false;
    private volatile String scoConnectVendor = "unknown";
    private volatile ScoAudioStateChangeListener scoAudioStateChangeListener = null;
    /**
     * A DISCONNECTED state within this window, with no CONNECTING seen, is not logged as a
     * failure; at 400 ms nothing is logged, at 1500 ms "failed" is.
     */
    private static final long SCO_STICKY_REPLAY_GRACE_MS = 1000L;

    /**
     * Synchronized lazy creation, so two threads calling at once still get one instance.
     */
    public static synchronized AudioUtils getInstance() {
        if(singletonInstance == null) {
            singletonInstance = new AudioUtils();
        }

        return singletonInstance;
    }

    /**
     * Exceptions from codec setup are swallowed so getInstance never fails. The second call finds
     * type 4 already in place and returns at once.
     */
    private AudioUtils() {
        try {
            initAudioPlayer(4);
        } catch (Exception e) {}
        try {
            initAudioRecorder(4);
        } catch (Exception e) {}
    }

        /**
         * Explicit intent aimed at the service class, unlike buildAbortServiceIntent, which
         * carries only the action string.
         */
        public static Intent buildStopService(Context context) {
        Intent stopIntent = new Intent(context, AudioPlayerServiceKt.class);
        stopIntent.setAction("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL");// means Abort all
        return stopIntent;
    }

    /**
     * Carries only the action; context is not read. The SCO listener sends this on disconnect.
     */
    public static Intent buildAbortServiceIntent(Context context) {
        return new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_ABORT_ALL");// means Abort all
    }

    public static Intent buildStartAudioPlayerServiceIntent(Context context) {
        return new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC");
    }

    public static Intent buildStartAudioPlayerServiceNoMicroNoLocoIntent(Context context) {
        return new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_START_SRVC_MICRO_NO_LOCO");
    }

    /**
     * Returns null for a null or empty thread id, so callers must check the result before starting
     * a service with it.
     */
    public static Intent buildTransferAudioControlIntent(String threadId) {
        if(!TextUtils.isEmpty(threadId)) {
            Intent intent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_TRANSFER_AUDIO_CONTRO");
            intent.putExtra("thread_id", threadId);
            return intent;
        }

        return null;
    }

    /**
     * Thread id and analytics extras are added only when non-empty, so the service sees them as
     * absent rather than as empty strings.
     */
    private static Intent buildInterruptRecordIntent(String threadId, String mixPanelProperties, boolean isBluetoothMicConnected) {
        Intent intent = new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_APS_RECORD_MESSAGE");
        intent.putExtra("fired_from", "headset_action");
        intent.putExtra("is_bluetooth_mic_connected", isBluetoothMicConnected);

        if(!TextUtils.isEmpty(threadId)) {
            intent.putExtra("thread_id", threadId);
        }

        if(!TextUtils.isEmpty(mixPanelProperties)) {
            intent.putExtra("mixpanel_record_properties", mixPanelProperties);
        }

        return intent;
    }

    public static Intent buildIntentToStartRecordService() {
        return new Intent("com.norvibex.lanvodex.Intents.IntentConstants.ACTION_START_RECORD_SERVICE");
    }

    /**
     * Handles a media-button intent. For the hook, play, pause and play/pause codes it starts a
     * recording on key down and returns the event. For stop it turns off the media session and
     * returns null. Any other code, a missing event, or a null context or intent also returns
     * null.
     */
    public KeyEvent handleMediaButtonAction(Context context, Intent fromIntent) {
        if ((fromIntent == null) || (context == null)) {
            return null;
        }

        KeyEvent keyEvent = fromIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (keyEvent == null) {
            ErrorReporter.report(new Exception("IBBR Got media button: event is null"));
            return null;
        }

        if ((KeyEvent.KEYCODE_HEADSETHOOK == keyEvent.getKeyCode())
                || (KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode())
                || (KeyEvent.KEYCODE_MEDIA_PAUSE == keyEvent.getKeyCode())
                || (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyEvent.getKeyCode())) {

            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                JSONObject props = new JSONObject();
                String mixPanelProperties = "";
                // Analytics properties are built only when no recording thread is active;
                // otherwise an empty string is passed on, and the intent builder then leaves the
                // extra out.
                if(!AudioPlayerServiceKt.Companion.isRecordingThread(null)) {
                    try {
                        props.put("media_type", "audio");
                        props.put("from", "headset");
                        mixPanelProperties = props.toString();
                    } catch (JSONException e) {
                    }
                }
                startAudioRecording(context, mixPanelProperties);
            } else if (KeyEvent.ACTION_UP == keyEvent.getAction()) {

            } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                keyEvent.getFlags();
            }
            return keyEvent;
        } else if (KeyEvent.KEYCODE_MEDIA_STOP == keyEvent.getKeyCode()) {
            Utils.turnOffMediaSession(context);
        }
        return null;
    }

    /**
     * The codec is rebuilt only when none exists or its encoder type differs. With type 4 current,
     * passing 5 builds a new codec and stores 5; passing 7 next resolves to 5 and changes nothing.
     */
    public void initAudioPlayer(int codecType) {

        // 7 keeps the current codec
        if(codecType == 7) {
            // If 7 arrives before any other init, currentCodec still holds its default of 0, and
            // that is the type used.
            codecType = currentCodec;
        }


        // Also creates the DTX expander on first use; recorder setup never touches it.
        if(audCodecImpl == null || (audCodecImpl.getEncoderType() != codecType)) {
            audCodecImpl = new DefaultAudioCodecImpl(codecType);
            currentCodec = codecType;
        }

        if(defaultDTXImpl == null) {
            defaultDTXImpl = new DefaultDTXExpanderImpl(20L);
        }
    }

    public boolean isAutomaticGainControlAvailable() {
        return AudioEffectProcessorImpl.isAutomaticGainControlAvailable();
    }

    public boolean isNoiseSuppressionAvailable() {
        return AudioEffectProcessorImpl.isNoiseSuppressionAvailable();
    }

    /**
     * Same codec rule as initAudioPlayer but returns early on a match and leaves the DTX expander
     * alone.
     */
    public void initAudioRecorder(int codecType) {

        // 7 keeps the current codec
        if(codecType == 7) {
            codecType = currentCodec;
        }

        if(audCodecImpl != null && (audCodecImpl.getEncoderType() == codecType)) {
            return;
        }

        audCodecImpl = new DefaultAudioCodecImpl(codecType);
        currentCodec = codecType;
    }

    /**
     * Clearing the codec first forces a fresh instance even when the resolved type matches; 7
     * rebuilds the same type, and a new DTX expander is made too.
     */
    public void resetAudioPlayer() {
        audCodecImpl = null;
        defaultDTXImpl = null;
        try {
            initAudioPlayer(7);
        } catch (Exception e) {}
    }

    /**
     * Like resetAudioPlayer but keeps the DTX expander; clearing the codec forces a new instance
     * of the current type.
     */
    public void resetAudioRecorder() {
        audCodecImpl = null;
        try {
            initAudioRecorder(7);
        } catch (Exception e) {}
    }

    /**
     * Builds the native record graph only when it is not already built and the device supports
     * recording; on unsupported devices it stays unbuilt.
     */
    public void buildRecordSession(boolean isHD) {
        if(captureInterface == null) {
            captureInterface = AudioTrackNativeInterface.getInstance();
        }

        if(!captureInterface.isRecordAudioGraphInitialised() && captureInterface.isRecordingSupported()){
            captureInterface.initialiseRecordAudioGraph(isHD);
        }
    }

    /**
     * Fetches the interface first so release is called even if no session was ever built through
     * this class.
     */
    public void destroyRecordSession() {
        if(captureInterface == null) {
            captureInterface = AudioTrackNativeInterface.getInstance();
        }

        if(captureInterface != null) {
            captureInterface.releaseRecordAudioGraph();
        }
    }

    /**
     * Unlike the record path there is no support check; the graph is built whenever it is not
     * already.
     */
    public void buildPlaybackSession() {
        if(captureInterface == null) {
            captureInterface = AudioTrackNativeInterface.getInstance();
        }

        if(!captureInterface.isPlayAudioGraphInitialised()) {
            captureInterface.initialisePlayAudioGraph();
        }
    }

    /**
     * Releases only if the interface was already fetched; it is not fetched here.
     */
    public void destroyPlaybackSession() {
        if(captureInterface != null) {
            captureInterface.releasePlayAudioGraph();
        }
    }

    @SneakyThrows
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    public AudioMessageRecorder createDefaultAudioMessageRecorder(String threadId, boolean isHdRecording, Bundle recordIds) {

        destroyRecordSession();
        buildRecordSession(isHdRecording);
        if(captureInterface == null || !captureInterface.isRecordAudioGraphInitialised()) {
            throw new Exception("Record AudioGraph not initialised!");
        }
        if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            if(LanvodexEncryptionCode.getInstance().isThreadIdKeyRequestPending(threadId)) {
                throw new Exception("Session setup pending. Please try again!");
            }
            else {
                initAudioRecorder(5);
            }
        }
        else {
            initAudioRecorder(4);
        }

        captureInterface.preStartRecordingThread();


        AudioRecorderEncryptionKeys audioRecorderEncryptionKeys = LanvodexSignalUtils.generateAudioRecorderEncryptionKeys(threadId);

        // The recorder is given the application's background handler along with the shared codec
        // and native interface.
        return new AudioMessageRecorder(LanvodexApplication.getInstance().getBgHandler(), threadId, initializeAudioWriterAndCache(threadId, audioRecorderEncryptionKeys, recordIds), audCodecImpl, captureInterface);
    }

    /**
     * Builds the header for a new audio message, adds reply info, encryption keys and location,
     * then opens a cache for writing under its message id. Any failure is reported, logged with
     * thread, message id and storage figures, and rethrown.
     */
    private FrameCodecInterface initializeAudioWriterAndCache(String threadId, AudioRecorderEncryptionKeys audioRecorderEncryptionKeys, Bundle recordIds) throws Exception {
        String messageId = null;
        boolean isVSThreadId = false;
        if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            isVSThreadId = true;
        }
        try {
            JSONObject msgHeaderInfo = MessageController.newMessagePostBodyForThread(threadId);
            msgHeaderInfo.put("content_type", MessageHeader.CONTENT_TYPES.AUDIO.toString());
            msgHeaderInfo.put("talk_mode", "ptt");
            msgHeaderInfo.put("cv", "5.3.12.23230");

            // Reply information is added only when record ids were passed.
            if(recordIds != null) {
                com.norvibex.lanvodex.Utils.replyTo.Utils.INSTANCE.addRepliesToJsonObject(msgHeaderInfo, recordIds);
            }

            // Private threads carry Base64 key material and an encrypted flag in the header; other
            // threads carry none of these fields.
            if(isVSThreadId) {
                String iv = null;
                String aesKey = null;
                String hmacKey = null;
                try {
                    iv = Base64.encode(audioRecorderEncryptionKeys.getInitializationVector());
                    aesKey = Base64.encode(audioRecorderEncryptionKeys.getAesKey());
                    hmacKey = Base64.encode(audioRecorderEncryptionKeys.getHmacKey());
                } catch (Exception ee) {
                    ErrorReporter.report(ee);
                    // A key-encoding failure becomes a generic exception; the outer catch then
                    // reports it again and logs the analytics event before rethrowing.
                    throw new Exception("Unable to encrypt data");
                }
                msgHeaderInfo.putOpt("body_iv", iv);
                msgHeaderInfo.putOpt("body_key", aesKey);
                msgHeaderInfo.putOpt("body_hmac_key", hmacKey);
                msgHeaderInfo.putOpt("encrypted", Boolean.TRUE);

            }

            // getString throws if message_id is absent, which sends control to the catch with
            // messageId still null, logged as "null".
            messageId = msgHeaderInfo.getString("message_id");

            LocationController.getInstance().addLocationToJSON(msgHeaderInfo);

            AudioMessageCache audioMessageCache = new AudioMessageCache(messageId);
            // The writer is attached before the reset; the player path attaches a reader and
            // resets with true.
            audioMessageCache.attachDetachWriter(true);
            audioMessageCache.resetReaderWriter(false);
            return new DefaultFrameCodecImpl(msgHeaderInfo,
                    audioMessageCache, isVSThreadId);
        } catch(Exception ex ) {
            ErrorReporter.report(ex);
            JSONObject props = new JSONObject();
            try {
                props.put("thread_id", threadId);
                props.put("message_id", (messageId == null) ? "null" : messageId);
                props.put("total_space", Utils.getLanvodexTotalInternal());
                props.put("free_space", Utils.getLanvodexAvailableInternal());
            } catch (Exception e) {
            }
            // Failure analytics event; the original exception is rethrown after it.
            LanvodexApplication.getInstance().trackMixPanelEvent("/audio_writer_cache/failed", props);
            throw ex;
        }
    }

    /**
     * Synchronized and a no-op while a live player exists. The listener is set before play so
     * early events reach it. A null result from createDefaultAudioMessagePlayer leaves livePlayer
     * null with nothing logged; an exception clears it and logs the stack trace.
     */
    public  synchronized void initLiveMessagePlayer(String messageId, String threadId) {
        if (livePlayer != null) {
            return;
        }

        Utils.getMainHandler();

        try {

            livePlayer = createDefaultAudioMessagePlayer(messageId, threadId);
            if (livePlayer != null) {
                livePlayer.setOnAudioMessagePlayerEventListener(livePlayerEventListener);
                livePlayer.play();
            }
        } catch (final Exception e) {
            livePlayer = null;
            ErrorReporter.log(String.format(Locale.US,
                    "initLiveMessagePlayer(): Couldn't create audio message player for playing live message. messageId = %s, threadId = %s. Exception = %s",
                    messageId,
                    threadId,
                    UtilsTrace.toStackTrace(e)));
        }
    }

    /**
     * Only drops the reference; the player is not stopped, and the method is not synchronized.
     */
    public  void releaseLiveMessagePlayer() {
        livePlayer = null;
    }

    /**
     * Returns a status word: "null" with no player or no expected id, "mismatch" for another
     * message, "stopped" on success, "threw" on error. Only on success are livePlayer and
     * livePlayerMessageId cleared; if stop throws, livePlayer stays set.
     */
    public synchronized String stopLivePlayerForRecovery(String expectedId) {
        if (livePlayer == null || expectedId == null || expectedId.isEmpty()) return "null";
        try {
            if (!expectedId.equals(livePlayer.getMessageId())) return "mismatch";
            livePlayer.stop();
            livePlayer = null;
            livePlayerMessageId.set("");
            return "stopped";
        } catch (Throwable t) {
            return "threw";
        }
    }

    /**
     * Reports the native interface's playing state, not livePlayer's; false until the interface is
     * fetched.
     */
    public boolean isPlayerCurrentlyActive() {
        if(captureInterface != null) {
            return captureInterface.isPlaying();
        }
        return false;
    }

    /**
     * Matches by message id, so a different player object for the live message still counts as
     * live.
     */
    public  boolean isLiveMessagePlayer(AudioMessagePlayer player) {
        if (player == null || livePlayer == null || !livePlayer.getMessageId().equals(player.getMessageId())) {
            return false;
        }

        return true;
    }

    public void setLivePlayerMessageId(String id) {
        livePlayerMessageId.set(id);
    }
    public String getLivePlayerMessageId() {
        return livePlayerMessageId.get();
    }

    /**
     * Rebuilds the play graph only when missing and throws if it still isn't ready. While a live
     * player exists it is returned for the same message id and null is returned otherwise. The
     * header is looked up with true, then false. Codes that fail isPlayable mark the download
     * complete and broadcast an update; a playable download gets its cache reader attached and a
     * frame codec starting at the current read position.
     */
    public AudioMessagePlayer createDefaultAudioMessagePlayer(String messageId, String threadId) throws Exception {

        if(captureInterface == null || !captureInterface.isPlayAudioGraphInitialised()) {
            destroyPlaybackSession();
            buildPlaybackSession();
            if(captureInterface == null || !captureInterface.isPlayAudioGraphInitialised()) {
                throw new Exception("Play AudioGraph not initialised");
            }
        }

        // The shared codec is switched here even when the live player is returned below, so this
        // call can change the codec type for later players.
        if(Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
            initAudioPlayer(5);
        }
        else {
            initAudioPlayer(4);
        }

        if (livePlayer != null) {
            if (!livePlayer.getMessageId().equals(messageId)) {
                return null;
            }
            return livePlayer;
        }

        String fromUserId = "";
        MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(messageId, true);
        if(header == null) {
            header = MessageController.getInstance().messageHeaderForMessageId(messageId, false);
        }
        DownloadStatus audio = null;
        if(header != null) {
            fromUserId = header.getFrom();
            audio = DownloadManager.getInstance().demandMessage(header);
        }

        // A null download status skips this check and falls through to the final null return.
        if (audio != null && !isPlayable(audio.getCode())) {
            MessageController.getInstance().markDownloadComplete(messageId, threadId, audio.getCode(), 5);
            MessageBroker.postMessage("download update", audio, threadId, false);
            return null;
        }

        if (audio != null) {
            AudioMessageCache audioCache = audio.getCache();
            int pos = 0;
            audioCache.attachDetachReader(true);
            audioCache.resetReaderWriter(true);
            pos = audioCache.getReadPosition();
            return new AudioMessagePlayer(messageId, threadId, fromUserId, AudioRenderMixer.getInstance(), audCodecImpl,
                            defaultDTXImpl, new DefaultFrameCodecImpl(messageId, threadId, pos, audioCache));
        }
        return null;
    }

    /**
     * Only these four status codes count as playable: 206 gives true, 2 gives false.
     */
    private static boolean isPlayable(int code) {
        switch (code) {
            case 0:
            case 1:
            case 1009:
            case 206:
                return true;
        }
        return false;
    }

    /**
     * Every condition must hold for an SCO recording: legacy mic routing selected, the Bluetooth
     * preference on, a mic available, SCO not already on, SCO usable off call, and no recording in
     * progress. Any false one makes startAudioRecording record without SCO.
     */
    public boolean canRecordUsingScoHeadset() {
        return MicRoutingOptionUtils.Companion.isLegacyMicRoutingOptionSelected() &&
                BluetoothController.getInstance().isBluetoothPrefEnabled() &&
                BluetoothController.getInstance().isMicAvailable() &&
                !SystemAudioManager.getInstance().isBluetoothScoOn() &&
                SystemAudioManager.getInstance().isBluetoothScoAvailableOffCall() &&
                !AudioTrackNativeInterface.getInstance().isRecording();
    }

    /**
     * Without record permission it prompts in the app when a conversation is active in the
     * foreground, or posts a notification when there is a walkie list; otherwise it does nothing.
     * With permission there are three paths: SCO already on, SCO can be opened, or record
     * directly.
     */
    public void startAudioRecording(@NonNull Context context, String mixPanelProperties) {

        if (!PermUtils.isRecordAudioAvailable(context)) {
            if (ConversationController.getInstance().hasActiveConversation() &&
                    LanvodexApplication.getInstance().isInForeground()) {
                MessageBroker.postMessage("request_audio_headset_perm", null, null, false);
            } else if (ConversationController.getInstance().hasWalkieList()) {
                LocalNotificationManager.getInstance().requestPermNotif(context.getString(R.string.audio_perm_required));
            }
            return;
        }

        // SCO already on: the link is stopped and recording starts at once with the Bluetooth-mic
        // flag false.
        if(SystemAudioManager.getInstance().isBluetoothScoOn()) {
            // The listener is made once and reused across attempts.
            if(scoAudioStateChangeListener == null) {
                scoAudioStateChangeListener = new ScoAudioStateChangeListener(mixPanelProperties);
            }
            stopBluetoothAudioScoConnection();
            startAudioRecordingService(context, mixPanelProperties, false);
        } else if(canRecordUsingScoHeadset()) {
            if(scoAudioStateChangeListener == null) {
                scoAudioStateChangeListener = new ScoAudioStateChangeListener(mixPanelProperties);
            }
            // The reused listener still holds the first press's properties, so they are refreshed
            // for this attempt.
            scoAudioStateChangeListener.mixPanelProperties = mixPanelProperties;
            // Timing fields are filled before the pending flag is set, so a finish never reads a
            // stale start time. Recording waits for the CONNECTED broadcast.
            scoConnectStartMs = SystemClock.elapsedRealtime();
            scoSawConnecting = false;
            scoConnectVendor = BluetoothController.getInstance().getConnectedHeadsetVendor();
            scoConnectPending.set(true);
            SystemAudioManager.getInstance().startBluetoothAudio(scoAudioStateChangeListener);
        } else {
            startAudioRecordingService(context, mixPanelProperties, false);
        }
    }

    /**
     * Logs "aborted" only if an attempt is still pending, then asks the system audio manager to
     * stop SCO for this listener.
     */
    public void stopBluetoothAudioScoConnection() {
        finishScoConnectAttempt("aborted");
        SystemAudioManager.getInstance().stopBluetoothAudio(scoAudioStateChangeListener);
    }

    /**
     * compareAndSet lets exactly one of several finishers log: started at 10000 ms and finished at
     * 10850 ms logs 850 ms, and any later call logs nothing.
     */
    private void finishScoConnectAttempt(String result) {
        if (scoConnectPending.compareAndSet(true, false)) {
            long durationMs = SystemClock.elapsedRealtime() - scoConnectStartMs;
            BluetoothMetrics.logScoConnectResult(result, durationMs, scoConnectVendor);
        }
    }

    /**
     * Writes the DISABLED routing ordinal, stops SCO, removes the incoming-call registration and
     * releases both native graphs. With no preferences it reports and returns before any teardown.
     */
    public static void disableMicControl() {
        PreferencesCache prefsCache = LanvodexApplication.getInstance().getPreferences();
        if(prefsCache == null) {
            ErrorReporter.report(new Throwable("handleLegacyMicControl: Empty Prefs"));
            return;
        }
        prefsCache.writeInt("audio_mic_routing", Preferences.MIC_ROUTING_OPTIONS.DISABLED.ordinal());
        AudioUtils.getInstance().stopBluetoothAudioScoConnection();
        PhoneAccountUtils.Companion.removeUserIdForIncomingPhoneCall(LanvodexApplication.getContext());

        AudioUtils.getInstance().destroyPlaybackSession();
        AudioUtils.getInstance().destroyRecordSession();
    }

    /**
     * Unlike disableMicControl, teardown goes on even when preferences are missing. It writes
     * LATEST, registers for incoming calls, releases both graphs and resets playback routing to
     * false.
     */
    public static void handleLatestMicControl() {
        PreferencesCache prefsCache = LanvodexApplication.getInstance().getPreferences();
        if(prefsCache == null) {
            ErrorReporter.report(new Throwable("handleLatestMicControl: Empty Prefs"));
        } else {
            prefsCache.writeInt("audio_mic_routing", Preferences.MIC_ROUTING_OPTIONS.LATEST.ordinal());
        }
        AudioUtils.getInstance().stopBluetoothAudioScoConnection();
        PhoneAccountUtils.Companion.addUserForIncomingPhoneCalls(LanvodexApplication.getContext());

        AudioUtils.getInstance().destroyPlaybackSession();
        AudioUtils.getInstance().destroyRecordSession();

        // reset playback routing
        AudioUtils.changePlaybackRouting(false);

    }

    /**
     * Skipped silently when preferences are unavailable.
     */
    public static void changePlaybackRouting(boolean isBuiltIn) {
        PreferencesCache prefsCache = LanvodexApplication.getInstance().getPreferences();
        if (prefsCache != null) {
            prefsCache.writeBoolean("automatic_playback_routing", isBuiltIn);
        }
    }

    /**
     * Starts the service only when a walkie list or an active conversation exists; an empty thread
     * id is left out of the intent.
     */
    private void startAudioRecordingService(@NonNull Context context, String mixPanelProperties, boolean isBluetoothMicConnected) {
        if(shouldRecordAudio()) {
            String threadId = getThreadIdForRecording();
            ErrorReporter.log("AudioUtils startAudioRecordingService " + threadId);
            AudioPlayerServiceKt.Companion.startService(context, buildInterruptRecordIntent(threadId, mixPanelProperties, isBluetoothMicConnected));
        }
    }

    /**
     * An active conversation's id wins. Otherwise the interrupt-priority id is used only when
     * interrupt mode is available, else "" with a diagnostic log. For example, no active
     * conversation and priority id "t1" gives "t1".
     */
    private String getThreadIdForRecording() {
        boolean isInterruptEnabled =LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable();
        boolean isActive = ConversationController.getInstance().hasActiveConversation();
        String activeThreadId = ConversationController.getInstance().getActiveThreadId();
        String interruptPriorityThreadId = isInterruptEnabled ? ConversationController.getInstance().getInterruptPriorityThreadId() : "";

        String threadId = "";

        if (isActive && activeThreadId != null && !activeThreadId.isEmpty()) {
            threadId = activeThreadId;
            ErrorReporter.log("Recording threadId: ACTIVE conversation = "+threadId);
        } else if (interruptPriorityThreadId != null && !interruptPriorityThreadId.isEmpty()) {
            threadId = interruptPriorityThreadId;
            ErrorReporter.log("Recording threadId: INTERRUPT priority = "+threadId);
        }
        if (threadId.isEmpty()){
            ErrorReporter.log("Empty recording threadId! hasActiveConversation="+isActive+" / "+ "activeConversationThreadId=" + activeThreadId +" / "+ "InterruptPriorityThreadId=" + interruptPriorityThreadId+" / interruptModeAvailable="+isInterruptEnabled);
        }

        return threadId;
    }

    private boolean shouldRecordAudio() {
        ConversationController controller = ConversationController.getInstance();
        return controller.hasWalkieList() || controller.hasActiveConversation();
    }

    /**
     * Receives SCO state broadcasts for the current attempt and carries the analytics properties
     * to pass into the recording request.
     */
    private final class ScoAudioStateChangeListener extends BroadcastReceiver {
        private String mixPanelProperties;
        public ScoAudioStateChangeListener(String mixPanelProperties) {
            this.mixPanelProperties = mixPanelProperties;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which lands in the error branch.
            int bluetoothScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

            // Only a connected link starts recording, with the Bluetooth-mic flag true.
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == bluetoothScoState) {
                finishScoConnectAttempt("connected");
                startAudioRecordingService(context, mixPanelProperties, true);
            } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == bluetoothScoState) {
                // Counts as a real failure if CONNECTING was seen or the grace window has passed.
                // The service abort below is sent either way.
                boolean wasConnecting = scoSawConnecting ||
                        (SystemClock.elapsedRealtime() - scoConnectStartMs) > SCO_STICKY_REPLAY_GRACE_MS;
                if (wasConnecting) {
                    finishScoConnectAttempt("failed");
                }
                AudioPlayerServiceKt.Companion.startService(context, AudioUtils.buildAbortServiceIntent(context));
            } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == bluetoothScoState) {
                // Only marks the flag; the attempt stays pending.
                scoSawConnecting = true;
            } else {
                // Any other state ends the attempt as "error" and is reported.
                finishScoConnectAttempt("error");
                String message = "Audio SCO state: Error (-1), state = "+bluetoothScoState;
                ErrorReporter.report(new Exception(message));
            }
        }
    }

    /**
     * Callbacks for recorded frames. The three constants are the error types passed to
     * onRecordError.
     */
    public interface OnRecordedAudioSinkListener {
        int RECORD_ERROR_CAPTURE_DEVICE_BUSY_DUE_TO_LANVODEX = 0;
        int RECORD_ERROR_CAPTURE_DEVICE_BUSY_DUE_TO_SYSTEM = 1;
        int RECORD_ERROR_RECORDING_UNSUPPORTED = 2;

        public void onRecordComplete();

        public void onRecordError(int errorType);

        public void onRecordedAudioReceived(byte[] frame);
    }

    /**
     * Callbacks for frames going out to rendering, with completion and error notices.
     */
    public interface OnRenderedAudioSourceListener {
        public boolean onReadyToRenderAudio(byte[] frame);

        public void onRenderComplete();

        public void onRenderError(int errorType);
    }
}
