/*
 * Singleton that captures 16-bit mono PCM from the microphone with AudioRecord and plays rendered
 * PCM through AudioTrack, moving 640-byte frames between these devices and a record sink listener
 * and a render source listener. Public calls post message codes to a private HandlerThread. Its
 * AudioHandler runs those codes one at a time, submitting recordingRunnable or the shared
 * PlaybackRunnable to the application's high-priority audio executor and blocking on their Futures
 * when stopping. Recording needs preStartRecordingThread before pauseRecording(false, ...),
 * because a one-permit semaphore holds the worker until START_RECORDING arrives. setup() must run
 * first, since it creates the playback buffer and sizes the record buffer. Volatile run flags,
 * recPlayMutex around listener callbacks and this object's monitor around track writes and release
 * coordinate the threads.
 */
package com.norvibex.lanvodex.AudioControl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.MicrophoneInfo;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.AudioControl.Playback.AudioRenderInterface;
import com.norvibex.lanvodex.AudioControl.Record.AudioCaptureInterface;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.SoundManager;
import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ArrayBuffer;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UtilsTrace;
import com.norvibex.lanvodex.telephony.MicRoutingOptionUtils;
import com.norvibex.lanvodex.telephony.PhoneAccountUtils;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AudioTrackNativeInterface implements AudioCaptureInterface, AudioRenderInterface {
    /**
     * Message codes understood by AudioHandler; each is BASE plus an offset, so they run from 8001
     * to 8008.
     */
    static final int BASE = 8000;
    public static final int PRE_START_RECORD_THREAD = BASE + 1;
    public static final int START_RECORDING = BASE + 2;
    public static final int STOP_RECORDING = BASE + 3;
    public static final int START_PLAYBACK = BASE + 4;
    public static final int STOP_PLAYBACK = BASE + 5;
    public static final int RESET_AUDIO_PLAYBACK_LOUDNESS = BASE + 6;
    public static final int SET_AUDIO_PLAYBACK_LOUDNESS = BASE + 7;
    public static final int FORCE_SET_AUDIO_PLAYBACK_DEVICE = BASE + 8;

    /**
     * Passed to classifyWriteResult as the limit on dead-track rebuilds in a single playback run;
     * the counter restarts at zero each time PlaybackRunnable starts.
     */
    @VisibleForTesting
    static final int MAX_TRACK_RECOVERY_ATTEMPTS = 3;

    /**
     * Bundle key for the phone number in START_PLAYBACK; handleMessage reads the same literal
     * text.
     */
    private static final String phoneNumberKey = "phoneNumber";
    private static final String loudnessGainKey = "loudness_gain_key";

    /**
     * At the default 16000 Hz, 640 bytes of 16-bit mono is 320 samples, or 20 ms of audio; at the
     * 8000 Hz emulator rate it is 40 ms.
     */
    private static final int NUM_BYTES_TO_READ = 640;   //How many bytes we read into record buffer at a time
    /**
     * Copied over toCppPlaybackBuffer before each render call, so a source that fills only part of
     * the frame leaves silence in the rest.
     */
    private final byte zeroArray[] = new byte[NUM_BYTES_TO_READ];

    private static final RVLog logger = new RVLog("AudioTrackNativeInterface");

    /**
     * Written only inside the synchronized getInstance.
     */
    private static volatile AudioTrackNativeInterface instance;

    SoundManager soundMngr = SoundManager.getInstance();

    /**
     * Replaced by initPlayer and cleared by releasePlayAudioGraph while this object's monitor is
     * held; the playback loop re-reads it under the same monitor before each write.
     */
    private volatile AudioTrack player;

    /**
     * Created by initialiseRecordAudioGraph, possibly rebuilt inside recordingRunnable, and
     * released and cleared on a failed start or by releaseRecordAudioGraph, so readers on other
     * threads take a local copy before using it.
     */
    private volatile AudioRecord recorder;

    /**
     * Static so that setup() can lower it to 8000 on the emulator model before the record buffer
     * is sized.
     */
    private static int RECORD_SAMPLE_RATE = 16000;
    private static int PLAYBACK_SAMPLE_RATE = 16000;

    /**
     * Set through the synchronized setRenderSource; PlaybackRunnable calls it on every frame
     * without a null check, so it must be set before playback starts.
     */
    private AudioUtils.OnRenderedAudioSourceListener renderSource;

    /**
     * Read under recPlayMutex for every frame, so setRecordingSink never swaps it while a frame is
     * being delivered.
     */
    private volatile AudioUtils.OnRecordedAudioSinkListener recordSinkListener;

    //Logic is thus:  If we have more bytes to write that aren't enough for a minimum buffer, append them to the
    //play buffer before attempting the next play().
    private static final int DEFAULT_PLAYBACK_BUFFER_SIZE = 1280;
    /**
     * Result of AudioTrack.getMinBufferSize, or 1280 when that call fails; used as the size of the
     * first write in each playback run.
     */
    private int minPlaybackSize = 0;

    /**
     * Queue of rendered bytes waiting for AudioTrack.write; created by setupPlayback with capacity
     * twice minPlaybackSize.
     */
    private ArrayBuffer playbackBuffer;

    /**
     * Holds raw recorder bytes until at least one full 640-byte frame is present; replaced by each
     * call to initRecordBuffer.
     */
    private ArrayBuffer recordBuffer;

    /**
     * One frame that renderSource fills in place on each playback pass.
     */
    private byte toCppPlaybackBuffer[] = new byte[NUM_BYTES_TO_READ];

    /**
     * Negative when the device cannot record at RECORD_SAMPLE_RATE; recorders are then built with
     * two or four times this value.
     */
    private int minRecordSize = 0;

    /**
     * Serializes listener callbacks from the record and playback workers and the swap of the
     * record sink.
     */
    private Lock recPlayMutex = new ReentrantLock();

    /**
     * Fair semaphore with a single permit that gates the recording worker:
     * intitializeRecorderThread takes the permit, and the worker's first acquire waits until
     * startRecording gives it back.
     */
    private Semaphore recSemaphore;
    private static final int NUM_PERMITS = 1;   //How many threads may concurrently access the record code?

    /**
     * Makes setup() run its body only once.
     */
    private boolean setUp;

    private volatile boolean recordingSupported = true;
    private volatile boolean recordRunning = false;
    /**
     * Set only when recording is resumed; it selects the tone-and-delay start path in the worker
     * and the stop tone in pauseRecording.
     */
    private volatile boolean shouldPlayTone = false;    //Should the record tone be played?
    /**
     * When true, each recording pass checks that the recorder reached RECORDSTATE_RECORDING and
     * ends the worker on failure; otherwise the pass just calls startRecording and rebuilds a MIC
     * recorder on IllegalStateException.
     */
    private boolean checkForRecordingSuccessStatus = true;

    /**
     * Loop flag for PlaybackRunnable. playbackEnding stays true while stopPlayback waits for the
     * worker, so isPlaying reports true during the drain.
     */
    private volatile boolean playbackRunning = false;
    private volatile boolean playbackEnding = false;

    /**
     * Set at the start of every playback run so that player.play() is called only after the first
     * block has been written to the track.
     */
    private volatile boolean requestStartPlayback = false;

    private HandlerThread eventHandlerThread;
    private AudioHandler audioEventHandler;

    /**
     * Awaited by stopRecording so that STOP_RECORDING returns only after the worker has left its
     * loops.
     */
    private volatile Future<?> recordObjectFuture;

    /**
     * Awaited by stopPlayback; releasePlayAudioGraph clears it without waiting.
     */
    private Future<?> playObjectFuture;

    private static float DEFAULT_SPEED_UP_FACTOR = 1.0f; // factor  in which audio will be played. i.e 2.0 for x2 speedup gain.

    /**
     * Read by initPlayer for both the buffer size and the PlaybackParams speed; reset to 1.0 when
     * the track rejects it and before every forced device change.
     */
    private volatile float speedUpFactor = DEFAULT_SPEED_UP_FACTOR;

    /**
     * A single runnable object reused for every playback run; startPlayback overwrites its
     * phoneNumber before each submit.
     */
    private final PlaybackRunnable playbackRunnable = new PlaybackRunnable();

    private AudioManager audioManager;

    /**
     * Selects addGainToMicDataV4 in addGainToMicData.
     */
    private final int customMicGainCodeVersion = 4;

    /**
     * The last conversation speaker option read by retrieveConversationSpeakerOption.
     */
    private @SystemAudioManager.SpeakerOption int selectedOption;

    private AudioEffectProcessorInterface audioEffectProcessorInterface =  AudioEffectProcessorInterface.getInstance();

    /**
     * The event thread is started here, so messages can be posted as soon as getInstance returns;
     * audio buffers are still absent until setup().
     */
    private AudioTrackNativeInterface() {
        recSemaphore = new Semaphore(NUM_PERMITS, true);
        soundMngr.initSounds(LanvodexApplication.getInstance());

        Arrays.fill(zeroArray, (byte)0);
        audioManager = (AudioManager)LanvodexApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        beginEventLoopHandler();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setPreferredAudioDeviceForRecording(AudioRecord recorder) {
        // In legacy mic routing the preferred input is a Bluetooth SCO or wired headset mic, or
        // null; otherwise preferredMic stays null, which asks the platform for default routing.
        if (recorder != null) {
            AudioDeviceInfo  preferredMic = null;
            if(MicRoutingOptionUtils.Companion.isLegacyMicRoutingOptionSelected()){
                preferredMic = retrieveMicAudioDevice();
            }else {
                logger.info("S P D false");
            }
            boolean isSetPreferredDeviceSuccess = recorder.setPreferredDevice(preferredMic);
            logger.info("S P D " + isSetPreferredDeviceSuccess);
            // If the chosen device is refused, passing null falls back to default input routing.
            if(!isSetPreferredDeviceSuccess){
                boolean isSetPreferredDeviceFallbackSuccess = recorder.setPreferredDevice(null);
                logger.info("S P D " + isSetPreferredDeviceFallbackSuccess);
            }
            String micInfoArray = getActiveMicrophones(recorder);
            logger.info("S P D " + micInfoArray);
        }
    }

    /**
     * Samples are little-endian 16-bit: the low byte is at index and the high byte at index+1, and
     * the cast to short restores the sign. The threshold is 32768 divided by the gain; with gain 4
     * it is 8192, so 9000 becomes 32767, -9000 becomes -32767 and 1000 becomes 4000. The caller
     * passes only gains above zero, which keeps the division defined, and the array must hold at
     * least 640 bytes.
     */
    private byte[] addGainToMicDataV4(byte[] tempRecorderArray, int customGainValue) {
        for (int index=0; index + 1< NUM_BYTES_TO_READ ;index+=2){
            int sample = (short) ((tempRecorderArray[index + 1] & 0xFF) << 8 | (tempRecorderArray[index] & 0xFF));
            final int maxSampleThreshold = Short.MAX_VALUE + 1;
            if (sample > maxSampleThreshold/customGainValue){
                sample = Short.MAX_VALUE;
            } else if(sample < -maxSampleThreshold/customGainValue){
                sample = -Short.MAX_VALUE;
            } else {
                // Reached at exactly the threshold, for example 8192 times 4 gives 32768, which
                // Math.min holds to 32767.
                sample = (short) Math.min(sample * customGainValue , Short.MAX_VALUE);
            }
            tempRecorderArray[index + 1] = (byte) ((sample >> 8) & 0xFF);
            tempRecorderArray[index] = (byte) (sample & 0xFF);
        }
        return tempRecorderArray;
    }

    /**
     * Same sample decoding as V4 but with no threshold check: the product is capped at 32767 with
     * Math.min and then cast back to short.
     */
    private byte[] addGainToMicDataV3(byte[] tempRecorderArray, int customGainValue) {
        for (int index=0; index + 1< NUM_BYTES_TO_READ ;index+=2){
            int sample = (short) ((tempRecorderArray[index + 1] & 0xFF) << 8 | (tempRecorderArray[index] & 0xFF));
            sample = (short) Math.min(sample * customGainValue, Short.MAX_VALUE);
            tempRecorderArray[index + 1] = (byte) ((sample >> 8) & 0xFF);
            tempRecorderArray[index] = (byte) (sample & 0xFF);
        }
        return tempRecorderArray;
    }

    /**
     * Each byte is treated as its own signed sample, not as half of a 16-bit pair. With gain 2 the
     * threshold is 64, so 70 becomes 127, -70 becomes -127 and 30 becomes 60.
     */
    private byte[] addGainToMicDataV2(byte[] tempRecorderArray, int customGainValue) {
        for (int index=0;index< NUM_BYTES_TO_READ;index++){
            // Check for overflow
            final int maxByteThreshold = 0x80 / customGainValue;
            if (tempRecorderArray[index] > maxByteThreshold){
                tempRecorderArray[index] = Byte.MAX_VALUE;
            }else if(tempRecorderArray[index] < -maxByteThreshold){
                tempRecorderArray[index] = -Byte.MAX_VALUE;
            }else {
                int sample = tempRecorderArray[index];
                sample = Math.min(sample * customGainValue , Byte.MAX_VALUE);
                tempRecorderArray[index] = (byte)sample;
            }
        }
        return tempRecorderArray;
    }

    /**
     * Multiplies every byte on its own, caps it at 127 and casts it back to a byte.
     */
    private byte[] addGainToMicDataV1(byte[] tempRecorderArray, int customGainValue) {
        for (int index=0;index< NUM_BYTES_TO_READ;index++){
            int sample = tempRecorderArray[index];
            sample = Math.min(sample * customGainValue , Byte.MAX_VALUE);
            tempRecorderArray[index] = (byte)sample;
        }
        return tempRecorderArray;
    }

    /**
     * Each variant changes the array in place and returns it; codes other than 1 to 4 leave the
     * data unchanged.
     */
    private byte[] addGainToMicData(int customGainCode, byte[] tempRecorderArray, int customGainValue) {
        switch (customGainCode){
            case 1: tempRecorderArray = addGainToMicDataV1(tempRecorderArray, customGainValue);
            break;
            case 2: tempRecorderArray = addGainToMicDataV2(tempRecorderArray, customGainValue);
                break;
            case 3: tempRecorderArray = addGainToMicDataV3(tempRecorderArray, customGainValue);
                break;
            case 4: tempRecorderArray = addGainToMicDataV4(tempRecorderArray, customGainValue);
                break;
        }
        return tempRecorderArray;
    }

    /**
     * Outcome classes for {@link #classifyWriteResult}.
     */
    @VisibleForTesting
    enum WriteResultAction {
        /** Write succeeded - keep playing normally */
        CONTINUE,
        /**
         * {@code ERROR_DEAD_OBJECT} on the first few occurrences - caller
         * should attempt to rebuild the AudioTrack, then retry the write.
         */
        RECOVER_TRACK,
        /**
         * Unrecoverable negative result, or we've exhausted the recovery
         * budget. Caller should stop playback cleanly.
         */
        ABORT_PLAYBACK
    }

    /**
     * Pure decision function for handling the return value of a blocking
     * {@code AudioTrack.write()} call.
     *
     * @param writeResult       positive bytes-written, or a negative AudioTrack
     *                          error code
     * @param currentAttempts   how many dead-track recovery attempts have been
     *                          made so far
     * @param maxAttempts       upper bound for recovery attempts; once
     *                          {@code currentAttempts} reaches this value, the
     *                          next dead-track error is treated as fatal
     * @return the {@link WriteResultAction} the caller should honor
     */
    @VisibleForTesting
    static WriteResultAction classifyWriteResult(int writeResult,
                                                 int currentAttempts,
                                                 int maxAttempts) {
        // Zero bytes written also counts as CONTINUE. With the default limit of 3,
        // ERROR_DEAD_OBJECT at 2 earlier attempts gives RECOVER_TRACK and at 3 gives
        // ABORT_PLAYBACK; every other negative code aborts at once.
        if (writeResult >= 0) {
            return WriteResultAction.CONTINUE;
        }
        if (writeResult == AudioTrack.ERROR_DEAD_OBJECT
                && currentAttempts < maxAttempts) {
            return WriteResultAction.RECOVER_TRACK;
        }
        return WriteResultAction.ABORT_PLAYBACK;
    }

    /**
     * Rebuilds the track from the current speed factor and routing, then starts it. Returns false
     * if initPlayer left player null or uninitialized, or if any step throws.
     */
    private boolean recoverFromDeadPlaybackTrack() {
        try {
            if (player != null) {
                try {
                    // A failure while releasing the dead track is logged only, so the rebuild
                    // still runs.
                    player.release();
                } catch (Exception ignore) {
                    if (Debug.AudioTrackNativeInterface.logLevel <= Debug.warn) {
                        logger.warn("Releasing dead AudioTrack failed: " + ignore);
                    }
                }
            }
            initPlayer();
            if (player != null && player.getState() == AudioTrack.STATE_INITIALIZED) {
                // Reapply any loudness state before bringing playback back
                enableLoudnessEnhancer(player);
                player.play();
                return true;
            }
        } catch (Exception e) {
            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                logger.error("Dead AudioTrack recovery failed: " + UtilsTrace.toStackTrace(e));
            }
        }
        return false;
    }

    /**
     * Runs on the audio executor rather than the handler thread, so the reset may finish after
     * later messages are handled.
     */
    private void resetResetAudioPlaybackLoudness() {
        LanvodexApplication.getInstance().runOnAudioHighPriorityExecutor(new Runnable() {
            @Override
            public void run() {
                audioEffectProcessorInterface.resetLoudnessEnhancer();
            }
        });
    }

    /**
     * Posted to the audio executor like the reset, with the gain unpacked from the
     * SET_AUDIO_PLAYBACK_LOUDNESS bundle.
     */
    private void setResetAudioPlaybackLoudness(final int toUse) {
        LanvodexApplication.getInstance().runOnAudioHighPriorityExecutor(new Runnable() {
            @Override
            public void run() {
                audioEffectProcessorInterface.setLoudnessGain(toUse);
            }
        });
    }

    /**
     * Handles messages one at a time on the event thread. STOP_RECORDING and STOP_PLAYBACK block
     * until their worker returns, so any later message waits behind them.
     */
    private class AudioHandler extends Handler {

        public AudioHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            int id = msg.what;
            Bundle extras = msg.getData();

            switch (id) {
                case PRE_START_RECORD_THREAD:
                    intitializeRecorderThread();
                    break;
                case START_RECORDING:
                    startRecording();
                    break;
                case STOP_RECORDING:
                    stopRecording();
                    break;
                case START_PLAYBACK: {
                    String phoneNumber = "";
                    if (extras != null) {
                        // A missing bundle or key gives an empty phone number.
                        String temp = extras.getString("phoneNumber");
                        if (temp != null) {
                            phoneNumber = temp;
                        }
                    }
                    startPlayback(phoneNumber);
                    break;
                }
                case STOP_PLAYBACK:
                    stopPlayback();
                    break;
                case RESET_AUDIO_PLAYBACK_LOUDNESS:
                    resetResetAudioPlaybackLoudness();
                    break;
                case SET_AUDIO_PLAYBACK_LOUDNESS: {
                    int toUse = 0;
                    if (extras != null) {
                        // A missing key gives getInt's default of 0.
                        toUse = extras.getInt(loudnessGainKey);
                    }
                    setResetAudioPlaybackLoudness(toUse);
                    break;
                }
                case FORCE_SET_AUDIO_PLAYBACK_DEVICE:
                    forceSetAudioPlaybackDevice();
                    break;
            }
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private Runnable recordingRunnable = new Runnable() {
        @Override
        public void run() {
            SystemAudioManager systemAudioManager = SystemAudioManager.getInstance();
            // Grab the permit
            try {
                // Blocks here while intitializeRecorderThread still holds the permit, which means
                // until startRecording releases it.
                recSemaphore.acquire(NUM_PERMITS);
            } catch (InterruptedException e) {
                if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                    logger.error("Exception in acquiring permits in recordingRunnable " + UtilsTrace.toStackTrace(e) + " " + e.toString());
                }
            }

            // Release the permit straight away
            recSemaphore.release(NUM_PERMITS);

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_INFO) {
                logger.info("Thread priority was set to: " + android.os.Process.getThreadPriority(android.os.Process.myTid()));
            }

            byte tempRecorderArray[] = new byte[NUM_BYTES_TO_READ];

            // Drops bytes left over from an earlier session, so a new session never forwards stale
            // audio.
            recordBuffer.wipe();

            int read = 0;
            int start = 0;
            boolean phoneCallInProgress;

            checkMicrophoneMute();

            setPreferredAudioDeviceForRecording(recorder);
            // Gain version and value are read once per worker run, so a new gain setting applies
            // from the next run on.
            int customGainVersion = customMicGainCodeVersion;
            int customGainValue = audioEffectProcessorInterface.getCustomGainValue();

            // Noise suppression is attached to the recorder as it stands now, before the loop, and
            // a rebuilt recorder does not get it again.
            boolean isNSEnabled = audioEffectProcessorInterface.setNoiseSuppression(recorder);
            logger.info("isNSEnabled " + isNSEnabled + " customGainMultiplier " + customGainValue);

            // The outer loop repeats only if recordRunning was set true again after the inner loop
            // stopped the recorder.
            while (recordRunning) {

                if(checkForRecordingSuccessStatus) {
                    boolean recordingStarted = false;
                    if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        if (shouldPlayTone) {
                            try {
                                // Takes the permit for this session; the failure path and
                                // stopRecording return it through safeSemaphoreRelease.
                                recSemaphore.acquire(NUM_PERMITS);
                                final Object isRecordTonePlayedLock = new Object();
                                // Start-record tone
                                soundMngr.playSound(SoundManager.PTT_DOWN, 1.0f);
                                // The notify is scheduled for 1000 ms but the wait below gives up
                                // after 500 ms, so recording starts about half a second after the
                                // start tone unless the thread is woken earlier.
                                LanvodexApplication.getInstance().scheduleOnGeneralBackgroundExecutorHighPriority(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (isRecordTonePlayedLock) {
                                            isRecordTonePlayedLock.notify();
                                        }
                                    }
                                }, 1000, TimeUnit.MILLISECONDS);//in ms
                                synchronized (isRecordTonePlayedLock) {
                                    isRecordTonePlayedLock.wait(500);//in ms
                                }
                                recorder.startRecording();
                                // Do not request audio focus if it's a voice call
                                phoneCallInProgress = PhoneAccountUtils.Companion.
                                        isPhoneCallInProgress(LanvodexApplication.getContext());
                                if (!phoneCallInProgress) {
                                    systemAudioManager.requestAudioFocus();
                                }
                            }
                            catch (InterruptedException e) {
                                if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                                    logger.error("InterruptedException in run " + UtilsTrace.toStackTrace(e) + " " + e.toString());
                                }
                            }
                        } else {
                            // Do not request audio focus if it's a voice call
                            phoneCallInProgress = PhoneAccountUtils.Companion.
                                    isPhoneCallInProgress(LanvodexApplication.getContext());
                            if (!phoneCallInProgress) {
                                systemAudioManager.requestAudioFocus();
                            }
                            recorder.startRecording();
                        }
                        // A recorder that did not switch to recording counts as a failed start,
                        // and the focus taken just above is given back.
                        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            recordingStarted = true;
                        } else {
                            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                                logger.error("Didn't switch to recording state - state = " + recorder.getRecordingState());
                            }
                            systemAudioManager.abandonAudioFocus();
                        }

                    }else{
                        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                            logger.error("Not initialized, someone else using it ?");
                        }

                        try {
                            JSONObject loggerObject = new JSONObject();
                            LanvodexApplication.getInstance().trackMixPanelEvent("/error/audio_record_init_failed", loggerObject);
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                    // On a failed start the recorder is released and cleared, the sink gets error
                    // code 1, the permits are put right, and the worker returns without calling
                    // onRecordComplete.
                    if (!recordingStarted) {
                        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                            logger.error("Invoking error callback.. ");
                        }
                        recordRunning = false;
                        // Error, failed to startRecording
                        if (recorder != null) {
                            // it's better to release here since we will later call pauseRecording
                            recorder.release();
                            recorder = null;
                        }
                        if(recordSinkListener != null){
                            recordSinkListener.onRecordError(1);
                        }
                        safeSemaphoreRelease(NUM_PERMITS, NUM_PERMITS);
                        return;
                    }
                }
                else{
                    try {
                        recorder.startRecording();
                    } catch (IllegalStateException e) {
                        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                            logger.error("Exception in run " + UtilsTrace.toStackTrace(e) + " " + e.toString()+ " minRecord size = " +minRecordSize * 4);
                        }

                        // The replacement always uses the MIC source with four times the minimum
                        // buffer.
                        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecordSize * 4);
                        setPreferredAudioDeviceForRecording(recorder);
                        recorder.startRecording();
                    }

                }

                // Each read appends at most 640 bytes after the data already held. Fewer than 640
                // bytes carry over between passes, so the buffer holds under 1280 bytes before a
                // read, and its capacity of four times minRecordSize must cover that.
                while (recordRunning) {

                    start = recordBuffer.length();

                    read = recorder.read(recordBuffer.toArray(), start, NUM_BYTES_TO_READ);

                    // Negative read results are error codes, so they add nothing to the length.
                    recordBuffer.setLength(start + Math.max(read, 0));


                    // Zero or error reads back off for 10 ms instead of spinning.
                    if (read <= 0) {
                        try {
                            if (Debug.AudioTrackNativeInterface.logLevel <= Debug.warn) {
                                logger.warn("Reccorded zero bytes, sleeping for 10ms");
                            }
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            if (Debug.AudioTrackNativeInterface.logLevel <= Debug.warn) {
                                logger.warn("Interrupted sleeping on NULL record duration");
                            }
                        }
                        continue;
                    }

                    // Not a full frame yet
                    if(recordBuffer.length() < NUM_BYTES_TO_READ){
                        continue;
                    }

                    // Frames are taken from the start of the buffer and forwarded one 640-byte
                    // block at a time.
                    int i = 0;

                    // Frames are taken from the front of the buffer; with 1000 bytes buffered, one
                    // frame is sent, i ends at 640, and the remaining 360 bytes slide to the
                    // front.
                    while(recordRunning && i <= recordBuffer.length() - NUM_BYTES_TO_READ){
                        System.arraycopy((recordBuffer.toArray()), i, tempRecorderArray, 0, NUM_BYTES_TO_READ);
                        i = i + NUM_BYTES_TO_READ;

                        // The same tempRecorderArray is reused for every frame, so a sink that
                        // keeps the array must copy it before returning.
                        try{
                            recPlayMutex.lock();
                            if(recordSinkListener != null){
                                if (customGainValue > 0){
                                    tempRecorderArray = addGainToMicData(customGainVersion, tempRecorderArray, customGainValue);
                                }
                                recordSinkListener.onRecordedAudioReceived(tempRecorderArray);
                            }
                        }
                        finally {
                            recPlayMutex.unlock();
                        }
                    }

                    try {
                        recordBuffer.slideLeft(i);
                    } catch (Exception e) {

                        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                            logger.error("This bug : " +  read + " "+ i + " " + recordBuffer.length() );
                        }
                    }
                }
                // Stop the recorder until recording resumes
                AudioRecord currentRecorder = recorder;
                if (currentRecorder != null && currentRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    try {
                        currentRecorder.stop();
                    } catch (IllegalStateException e) {
                        if (Debug.AudioTrackNativeInterface.logLevel <= Debug.warn) {
                            logger.warn("Recorder released concurrently during stop: " + e);
                        }
                    }
                }
                recordBuffer.wipe();

                // Focus is given back after each pass, matching the request made when the pass
                // started.
                systemAudioManager.abandonAudioFocus();
            }
            // Reached only when the loops end normally, never on the failed-start return.
            if(recordSinkListener != null){
                recordSinkListener.onRecordComplete();
            }
        }

        // A muted microphone is unmuted and the event is tracked, so a session never sends silence
        // because of a global mute.
        private void checkMicrophoneMute() {
            if (audioManager.isMicrophoneMute()) {
                if (Debug.AudioTrackNativeInterface.logLevel <= Debug.warn) {
                    logger.warn("Microphone is muted, unmuting...");
                }
                audioManager.setMicrophoneMute(false);
                LanvodexApplication.getInstance().trackMixPanelEvent("/audio/microphone_mute", null);
            }
        }
    };

    /**
     * Playback worker: it pulls one 640-byte frame from renderSource per pass, queues it, and
     * writes to the AudioTrack once enough bytes are queued. The first write is minPlaybackSize
     * bytes and every later write is one frame.
     */
    private class PlaybackRunnable implements Runnable {
        public String phoneNumber = "";

        @Override
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_INFO) {
                logger.info("Playback running!");
            }
            requestStartPlayback = true;
            SystemAudioManager.getInstance().playbackStarting();
            int toWrite = minPlaybackSize;

            // The loudness enhancer is attached to whichever track exists when the run begins.
            enableLoudnessEnhancer(player);

            // Counted per run and compared against MAX_TRACK_RECOVERY_ATTEMPTS.
            int deadTrackRecoveryAttempts = 0;

            while (playbackRunning) {

                try {
                    recPlayMutex.lock();
                    System.arraycopy(zeroArray, 0, toCppPlaybackBuffer, 0, NUM_BYTES_TO_READ);

                    // A false return from the source ends the loop and goes straight to cleanup.
                    // An exception is only logged, and the zeroed or partly filled frame is still
                    // queued.
                    if (!renderSource.onReadyToRenderAudio(toCppPlaybackBuffer)) {
                        break;
                    }
                } catch (Exception e) {
                    // should not happen.
                    if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                        logger.error("Weird exception in onReadyToRenderAudio e=" + UtilsTrace.toStackTrace(e));
                    }

                } finally {
                    recPlayMutex.unlock();
                }

                // Checked again after the render call, so a frame rendered after a stop request is
                // never queued.
                if (!playbackRunning) {
                    break;
                }

                playbackBuffer.appendBytes(toCppPlaybackBuffer, toCppPlaybackBuffer.length);

                // If minPlaybackSize were 1000, the first write would happen after two frames,
                // 1280 bytes, sending 1000 and keeping 280; later writes send 640 each.
                if (playbackBuffer.length() >= toWrite) {
                    int written = 0;
                    int sizeToWrite = toWrite;
                    boolean fatalPlaybackError = false;

                    while ((written < sizeToWrite) && playbackRunning) {
                        int result;
                        // releasePlayAudioGraph releases and clears the track under this lock, so
                        // a write never meets a released track; a cleared one ends playback.
                        synchronized (AudioTrackNativeInterface.this) {
                            // A cleared player yields ERROR_INVALID_OPERATION, which
                            // classifyWriteResult always maps to ABORT_PLAYBACK.
                            result = player == null ? AudioTrack.ERROR_INVALID_OPERATION
                                    : player.write(playbackBuffer.toArray(), written, sizeToWrite - written);
                        }

                        if (result < 0) {
                            WriteResultAction action = classifyWriteResult(
                                    result, deadTrackRecoveryAttempts, MAX_TRACK_RECOVERY_ATTEMPTS);
                            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                                logger.error("AudioTrack.write error: " + result
                                        + " action: " + action
                                        + " recoveries so far: " + deadTrackRecoveryAttempts);
                            }
                            if (action == WriteResultAction.RECOVER_TRACK) {
                                // Counted before the rebuild, so a failed rebuild still uses up an
                                // attempt.
                                deadTrackRecoveryAttempts++;
                                if (recoverFromDeadPlaybackTrack()) {
                                    if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_INFO) {
                                        logger.info("Recovered from dead AudioTrack, attempt "
                                                + deadTrackRecoveryAttempts + " - retrying write");
                                    }
                                    // Retry write from the current `written` offset
                                    // so we don't lose audio already appended.
                                    continue;
                                }
                            }
                            // Terminal: either the error was never recoverable,
                            // we've exhausted recovery attempts, or the rebuild
                            // itself failed. Stop playback gracefully.
                            fatalPlaybackError = true;
                            break;
                        }

                        // With sizeToWrite 640 and a result of 400, written becomes 400; those
                        // bytes are dropped below and the other 240 wait for the next pass with
                        // the next frame.
                        written += result;

                        if (written < sizeToWrite) {
                            // Partial write: the remainder stays in the buffer for the next pass
                            break;
                        }
                    }

                    // Clearing playbackRunning makes the outer loop exit too, so cleanup below
                    // runs in the usual order.
                    if (fatalPlaybackError) {
                        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                            logger.error("Unrecoverable AudioTrack write error - ending playback cleanly");
                        }
                        // Let the outer loop exit and fall through to the
                        // normal cleanup path (stop/renderComplete).
                        playbackRunning = false;
                        break;
                    }

                    if (written < 0 || (written > sizeToWrite)) {
                        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                            logger.error("This bug:: " + written + "  " + sizeToWrite + " " + playbackBuffer.length());
                        }
                    }
                    try {
                        // Drops exactly the bytes the track accepted, so unwritten audio stays at
                        // the front of the queue.
                        playbackBuffer.slideLeft(written);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                            logger.error("Bad array: " + UtilsTrace.toStackTrace(e));
                        }
                        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                            logger.error("Parameters were: result=" + written + " sizeToWrite=" + sizeToWrite + " l=" + playbackBuffer.length());
                        }
                        playbackBuffer.wipe();
                    }

                    // Runs once per run, after the first block has reached the track. If play()
                    // throws IllegalStateException, the track is rebuilt and started once more,
                    // and playback ends if the rebuild fails.
                    if (requestStartPlayback) {
                        requestStartPlayback = false;
                        try {
                            synchronized (AudioTrackNativeInterface.this) {
                                if (player == null) {
                                    playbackRunning = false;
                                    break;
                                }
                                player.play();
                            }
                        } catch (IllegalStateException e){
                            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                                logger.error("Exception in run : " + UtilsTrace.toStackTrace(e));
                            }

                            initPlayer();
                            if (player == null) {
                                playbackRunning = false;
                                break;
                            }
                            player.play();
                        }
                    }
                    //After the first pass, write one frame at a time
                    toWrite = NUM_BYTES_TO_READ;
                }
            }
            // Exceptions while stopping are swallowed so that the buffer wipe and both callbacks
            // below always run.
            try {
                // player can be null here if releasePlayAudioGraph was called
                // while we're still draining the playbackBuffer
                if (player != null && player.getState() == AudioTrack.STATE_INITIALIZED) {
                    player.stop();
                }

            } catch (Exception e) {
                if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                    logger.error("Exception happened trying to stop/release, allowing continue.. " + UtilsTrace.toStackTrace(e));
                }
            }

            playbackBuffer.wipe();
            // Called on every exit from the loop, including a fatal write error or a false return
            // from the source.
            renderSource.onRenderComplete();
            SystemAudioManager.getInstance().playbackFinishing();
        }
    }

    /**
     * Lazy creation under the class lock, so the constructor, and with it the event thread, runs
     * once.
     */
    public static synchronized AudioTrackNativeInterface getInstance() {
        if (instance == null) {
            instance = new AudioTrackNativeInterface();
        }
        return instance;
    }

    /**
     * All message handling runs on this one named thread.
     */
    private void beginEventLoopHandler() {
        // A thread to process all audio events.
        eventHandlerThread = new HandlerThread("AudioTrackNativeInterfaceHandler");
        eventHandlerThread.start();

        Looper asyncLooper = eventHandlerThread.getLooper();

        audioEventHandler = new AudioHandler(asyncLooper);
    }

    /**
     * After this, audioEventHandler is null and sendMessage dereferences it, so no message may be
     * posted once the instance is destroyed.
     */
    private void endEventLoopHandler() {
        if (eventHandlerThread != null) {
            eventHandlerThread.quit();
        }
        audioEventHandler = null;
    }

    private void sendMessageWithPhoneNumber(int type, String phoneNumber) {
        Message msg = Message.obtain();
        msg.what = type;

        Bundle b = new Bundle();
        b.putString(phoneNumberKey, phoneNumber);
        msg.setData(b);

        sendMessage(msg);
    }

    private void sendMessage(int type) {
        Message msg = Message.obtain();
        msg.what = type;
        sendMessage(msg);
    }

    private void sendMessage(Message msg) {
        // A false return, for example once the looper has quit, is logged and reported instead of
        // thrown.
        if (!audioEventHandler.sendMessage(msg)) {
            Exception e = new Exception("audioEventHandler sendMessage failed");
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
    }

    @Override
    public void setAudioRouteBasedUponProximitySensor(boolean isHelperPlaying, String phoneNumber) {

        // Earpiece is the default output; a connected Bluetooth A2DP route is checked before SCO
        // here, and a playing helper selects the speaker.
        AudioDeviceInfo speaker;
        speaker = SystemAudioManager.getInstance().getEarpieceOutputAudioDeviceInfo();

        if(BluetoothController.getInstance().isBluetoothPrefEnabled() && BluetoothController.getInstance().isAudioConnected() && SystemAudioManager.getInstance().isA2dpOn()){
            //Bluetooth device is connected hence set A2dp device as our Speaker
            speaker = SystemAudioManager.getInstance().getA2DPOutputAudioDeviceInfo();
        } else if (BluetoothController.getInstance().isBluetoothPrefEnabled() && BluetoothController.getInstance().isAudioConnected() && SystemAudioManager.getInstance().isBluetoothScoOn()) {
            //Bluetooth device is connected hence set Sco device as our Speaker
            speaker = SystemAudioManager.getInstance().getScoOutputAudioDeviceInfo();
        } else if( isHelperPlaying ){
            speaker = SystemAudioManager.getInstance().getSpeakerOutputAudioDeviceInfo();
        }

        // When playing, STOP_PLAYBACK, FORCE_SET_AUDIO_PLAYBACK_DEVICE and START_PLAYBACK are
        // queued in that order, so the route change runs only after the playback worker has
        // finished.
        if (( isPlaying() )) {
            pausePlayback();
            forceSetAudioPlaybackDevice(speaker);
            resumePlayback(phoneNumber);
            SystemAudioManager.getInstance().verifyAudioStream();

        } else {
            forceSetAudioPlaybackDevice(speaker);
        }
    }

    @Override
    public void resetAudioPlayLoudness() {
        // START_PLAYBACK is posted even when nothing was playing, so this call also starts
        // playback, with an empty phone number.
        pausePlayback();
        resetLoudness();
        resumePlayback("");
    }

    @Override
    public void enahanceAudioPlayLoudnessByFactor(int toUse, String phoneNumber) {
        // Same stop, adjust, start order as resetAudioPlayLoudness, with the gain carried in the
        // message bundle.
        pausePlayback();
        setLoudness(toUse);
        resumePlayback(phoneNumber);
    }

    private boolean enableLoudnessEnhancer(final AudioTrack audioTrack){
        return audioEffectProcessorInterface.enableLoudnessEnhancer(audioTrack);
    }

    public void setup() {

        // The emulator check must run before setupRecording, since the record buffer size comes
        // from RECORD_SAMPLE_RATE.
        if (!setUp) {

            if (Build.MODEL.equals("Android SDK built for x86")) {
                if (Debug.AudioTrackNativeInterface.logLevel <= Debug.warn) {
                    logger.warn("Detected Emulator, switching sample rate to 8Khz");
                }
                RECORD_SAMPLE_RATE = 8000;
            }

            setupPlayback();
            setupRecording();
            setUp = true;
        }
    }

    private void setupPlayback() {

        minPlaybackSize =
                AudioTrack.getMinBufferSize(PLAYBACK_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_INFO) {
            logger.info("Min size for playback = " + minPlaybackSize);
        }

        // getMinBufferSize returns a negative code on failure, so the fixed default of 1280 bytes
        // is used instead.
        minPlaybackSize = minPlaybackSize > 0 ? minPlaybackSize : DEFAULT_PLAYBACK_BUFFER_SIZE;

        playbackBuffer = new ArrayBuffer(minPlaybackSize * 2);
    }

    private void setupRecording() {

        minRecordSize = AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // A negative size marks recording unsupported and leaves recordBuffer uncreated.
        if (minRecordSize < 0) {
            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                logger.error(" Oh dear, no recording supported on this device...");
            }

            recordingSupported = false;
            return;
        }
        else if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_INFO) {
            logger.info("Min size for recording = " + minRecordSize);
        }

        initRecordBuffer();
    }

    private void initRecordBuffer() {
        // 4 times the size necessary should be reasonably safe.
        recordBuffer = new ArrayBuffer(minRecordSize * 4);
    }

    public void shutdown() {
        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
            logger.error("shutting down");
        }

        try {
            // pause=true leaves shouldPlayTone as it was, so a session started with a tone still
            // plays the stop tone here; when not recording it still posts STOP_RECORDING and logs
            // an unexpected state.
            pauseRecording(true, false);
        }
        catch(Exception e){
            logger.error(UtilsTrace.printStackTrace(e));
            ErrorReporter.report(e);
        }
        pausePlayback();
    }

    void initialiseRecordAudioGraph(boolean isReInitialize) {
        // Source priority: VOICE_COMMUNICATION when the user enabled noise suppression,
        // UNPROCESSED when the latest mic routing is selected and a Bluetooth mic is available,
        // otherwise MIC, each with twice the minimum buffer.
        if (recorder == null) {
            try {
                if(audioEffectProcessorInterface.hasUserEnabledNoiseSuppression()){
                    recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RECORD_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecordSize * 2);
                } else if(MicRoutingOptionUtils.Companion.isLatestMicRoutingOptionSelected() &&
                        BluetoothController.getInstance().isMicAvailable()){
                    recorder = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED, RECORD_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecordSize * 2);
                } else{
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecordSize * 2);
                }
            } catch(IllegalArgumentException e){
                // A rejected source or size falls back to MIC with four times the minimum buffer.
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecordSize * 4);
            }

        }
        // Runs even when a recorder already exists, replacing the record buffer each time.
        initRecordBuffer();
    }

    boolean isRecordAudioGraphInitialised() {
        return recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public boolean isRecording() {
        return recorder != null && recorder.getRecordingState() ==  AudioRecord.RECORDSTATE_RECORDING;
    }

    void releaseRecordAudioGraph() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // The future is dropped without waiting; stopRecording is the call that waits for the
        // worker.
        recordObjectFuture = null;
    }

    /**
     * Synchronized with the write block in PlaybackRunnable and with releasePlayAudioGraph, so
     * creation never overlaps a write or a release.
     */
    synchronized void initialisePlayAudioGraph() {
        if(player == null) {
            ErrorReporter.log("initialisePlayAudioGraph");
            initPlayer();
        }
    }

    boolean isPlayAudioGraphInitialised() {
        return player != null;
    }

    @VisibleForTesting
    public boolean isPlayingFromScoBluetoothDevice() {
        // Throws when there is no track or nothing is routed. It also returns true when the routed
        // device equals the built-in speaker info.
        if(player == null) {
            throw new IllegalStateException("Player not initialized");
        }
        AudioDeviceInfo device = player.getRoutedDevice();
        if(device == null) {
            throw new IllegalStateException("Audio not currently played");
        } else {
            AudioDeviceInfo defaultSpeaker = SystemAudioManager.getInstance().getSpeakerOutputAudioDeviceInfo();
            boolean isPlayingFromScoBluetoothDevice = device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            return defaultSpeaker.equals(device) || isPlayingFromScoBluetoothDevice;
        }
    }

    @VisibleForTesting
    public boolean isPlayingFromA2DPBluetoothDevice() {
        // Same checks as the SCO query; true for an A2DP route or when the route equals the
        // built-in speaker info.
        if(player == null) {
            throw new IllegalStateException("Player not initialized");
        }
        AudioDeviceInfo device = player.getRoutedDevice();
        if(device == null) {
            throw new IllegalStateException("Audio not currently played");
        } else {
            AudioDeviceInfo defaultSpeaker = SystemAudioManager.getInstance().getSpeakerOutputAudioDeviceInfo();
            boolean isPlayingFromA2DPBluetoothDevice = device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
            return defaultSpeaker.equals(device) || isPlayingFromA2DPBluetoothDevice;
        }
    }

    @VisibleForTesting
    public boolean isPlayingFromSpeaker() {
        // Same checks; true when the routed device is the built-in speaker by type or equals the
        // speaker info.
        if(player == null) {
            throw new IllegalStateException("Player not initialized");
        }
        AudioDeviceInfo device = player.getRoutedDevice();
        if(device == null) {
            throw new IllegalStateException("Audio not currently played");
        } else {
            AudioDeviceInfo defaultSpeaker = SystemAudioManager.getInstance().getSpeakerOutputAudioDeviceInfo();
            boolean isPlayingFromSpeaker = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
            return defaultSpeaker.equals(device) || isPlayingFromSpeaker;
        }
    }

    @VisibleForTesting
    public boolean isPlayingFromEarpiece() {
        // Compares against the earpiece info instead of the speaker, plus the built-in earpiece
        // type.
        if(player == null) {
            throw new IllegalStateException("Player not initialized");
        }
        AudioDeviceInfo device = player.getRoutedDevice();
        if(device == null) {
            throw new IllegalStateException("Audio not currently played");
        } else {
            AudioDeviceInfo defaultSpeaker = SystemAudioManager.getInstance().getEarpieceOutputAudioDeviceInfo();
            boolean isPlayingFromEarpiece = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            return defaultSpeaker.equals(device) || isPlayingFromEarpiece;
        }
    }

    /**
     * Posts STOP_PLAYBACK, then releases the track on this thread without waiting. The playback
     * loop writes under this lock and ends when it finds player null.
     */
    synchronized void releasePlayAudioGraph() {
        // Only a track whose state is not STATE_UNINITIALIZED is paused, flushed, released and
        // cleared; otherwise player stays set.
        if(player != null) {
            ErrorReporter.log("releasePlayAudioGraph");
            if(player.getState() ==  AudioTrack.STATE_INITIALIZED || player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                sendMessage(STOP_PLAYBACK);
            }
            try {
                if(player.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    player.pause();
                    player.flush();
                    player.release();
                    player = null;
                }
            } catch (Exception e) {
                logger.error(UtilsTrace.printStackTrace(e));
                ErrorReporter.report(e);
            }
        }

        playObjectFuture = null;
    }

    private String getActiveMicrophones(AudioRecord recorder) {
        StringBuilder builder = new StringBuilder(" ");
        try {
            // Active microphones are queried only on Android P and later, and only for an
            // initialized recorder; any failure leaves the log string as a single space.
            if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED && BuildConfigUtil.Companion.isAndroidVersionGreaterOrEqualThanP()) {
                for (MicrophoneInfo activeMicrophone : recorder.getActiveMicrophones()) {
                    builder.append("D:" + activeMicrophone.getDescription() + ",A:" + activeMicrophone.getAddress() + ",I:" + activeMicrophone.getId() + "T:" + activeMicrophone.getType());
                }
            }
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
        }

        return builder.toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private String getAudioDeviceInfoAsString(AudioDeviceInfo audioDeviceInfo) {
        String deviceAsString = "";

        // Null gives an empty string; the device address is included only on P and later.
        if (audioDeviceInfo == null) {
            return deviceAsString;
        }

        try {
            if (BuildConfigUtil.Companion.isAndroidVersionGreaterOrEqualThanP()) {
                deviceAsString = "P: " + audioDeviceInfo.getProductName().toString() +
                        " T: " + audioDeviceInfo.getType() +
                        " S: " + Arrays.toString(audioDeviceInfo.getSampleRates()) +
                        " A: " + audioDeviceInfo.getAddress() +
                        " I: " + audioDeviceInfo.getId();
            } else {
                deviceAsString = "P: " + audioDeviceInfo.getProductName().toString() +
                        " T: " + audioDeviceInfo.getType() +
                        " S: " + Arrays.toString(audioDeviceInfo.getSampleRates()) +
                        " I: " + audioDeviceInfo.getId();
            }
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
        }

        return deviceAsString;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private AudioDeviceInfo retrieveMicAudioDevice() {
        AudioDeviceInfo preferredMicDevice = null;
        //Bluetooth device is connected hence set Bluetooth mic as our input mic
        if (BluetoothController.getInstance().isBluetoothPrefEnabled() &&
                BluetoothController.getInstance().isMicAvailable() &&
                SystemAudioManager.getInstance().isBluetoothScoOn()) {
            preferredMicDevice = SystemAudioManager.getInstance().getScoInputAudioDeviceInfo();
            logger.info("M: b: " + getAudioDeviceInfoAsString(preferredMicDevice));
        } else if (SystemAudioManager.getInstance().isHeadsetPlugged()) {
            //Headset device is connected hence set wired mic as our input mic
            preferredMicDevice = SystemAudioManager.getInstance().getHeadsetInputAudioDeviceInfo();
            logger.info("M: w: " + getAudioDeviceInfoAsString(preferredMicDevice));
        } else {
            //device mic is used
            logger.info("M: d");
        }
        return preferredMicDevice;
    }

    /**
     * Returns the preferred audio device calculating the priorities from: 
     * 1. Bluetooth
     * 2. user selection
     *
     * @param automaticRouting which is the user preference
     *
     * @return <code>AudioDeviceInfo</code> as preferred audio device to use.
     */
    private AudioDeviceInfo retrieveConversationSpeakerOption(boolean automaticRouting){
        AudioDeviceInfo preferredSpeakerDevice;

        //Bluetooth device is connected hence set Bluetooth speaker as our output speaker
        if (BluetoothController.getInstance().isBluetoothPrefEnabled() && BluetoothController.getInstance().isAudioConnected() && SystemAudioManager.getInstance().isBluetoothScoOn() && automaticRouting) {
            preferredSpeakerDevice = SystemAudioManager.getInstance().getScoOutputAudioDeviceInfo();
        } else if (BluetoothController.getInstance().isBluetoothPrefEnabled() && BluetoothController.getInstance().isAudioConnected() && SystemAudioManager.getInstance().isA2dpOn() && automaticRouting) {
            //Bluetooth device is connected hence set A2dp device as our Speaker
            preferredSpeakerDevice = SystemAudioManager.getInstance().getA2DPOutputAudioDeviceInfo();
        } else if (BluetoothController.getInstance().hasConnectedBluetoothAudioDevices() && !automaticRouting){
            //Bluetooth audio is connected but automatic routing is off, so leave the routing as it is
            preferredSpeakerDevice = null;
        } else {
            selectedOption = SystemAudioManager.getInstance().getConversationSpeakerOption();
            switch (selectedOption) {
                case SystemAudioManager.AUTO_DETECT:
                    //Follow the proximity sensor
                    if (SystemAudioManager.getInstance().isProximityBlocked()) {
                        preferredSpeakerDevice = SystemAudioManager.getInstance().getEarpieceOutputAudioDeviceInfo();
                    } else {
                        preferredSpeakerDevice = SystemAudioManager.getInstance().getSpeakerOutputAudioDeviceInfo();
                    }
                    break;
                case SystemAudioManager.HANDSET_ONLY:
                    preferredSpeakerDevice = SystemAudioManager.getInstance().getEarpieceOutputAudioDeviceInfo();
                    break;
                case SystemAudioManager.SPEAKER_ONLY:
                    preferredSpeakerDevice = SystemAudioManager.getInstance().getSpeakerOutputAudioDeviceInfo();
                    break;
                case SystemAudioManager.HEADPHONES:
                    preferredSpeakerDevice = SystemAudioManager.getInstance().getHeadsetOutputAudioDeviceInfo();
                    break;
                default:
                    preferredSpeakerDevice = null;
                    break;
            }
        }
        return preferredSpeakerDevice;
    }

    private void initPlayer() {

        int stream = SystemAudioManager.getInstance().getConfiguredStream();

        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_INFO) {
            logger.info("Using voice stream: " + stream);
        }

        int finalMinPlaybackSize;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int finalSpeedUpSampleRate = PLAYBACK_SAMPLE_RATE;
        int playBufferDefaultsize = AudioTrack.getMinBufferSize(finalSpeedUpSampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat);
        // On a size error the fallback is twice minPlaybackSize.
        if (playBufferDefaultsize == AudioTrack.ERROR || playBufferDefaultsize == AudioTrack.ERROR_BAD_VALUE) {
            playBufferDefaultsize = minPlaybackSize * 2;
        }
        // The buffer scales with speed: a 1280-byte minimum gives 1280 at 1.0 and 640 at 0.5.
        finalMinPlaybackSize = (int) (playBufferDefaultsize * speedUpFactor);

        if (speedUpFactor > DEFAULT_SPEED_UP_FACTOR) {
            // CHANNEL_OUT_MONO has one bit set, so bytesPerFrame is 4; at speed 1.5 a 1280-byte
            // minimum becomes 1280 × 1.5 × 4 = 7680 bytes.
            int bytesPerFrame = Integer.bitCount(AudioFormat.CHANNEL_OUT_MONO) * 4;
            finalMinPlaybackSize = (int) (playBufferDefaultsize * speedUpFactor * bytesPerFrame);
        }

        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(audioFormat)
                .setSampleRate(finalSpeedUpSampleRate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();

        //noinspection Range grabs its own streams, instead we grab AudioManager ones
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(stream == AudioManager.STREAM_VOICE_CALL ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        int audioSessionId = SystemAudioManager.getInstance().getAudioSessionId();

        try {
            // API 26 and later use the builder with low-latency mode; older versions use the
            // constructor with the same attributes, format, size and session.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                player = new AudioTrack.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setAudioFormat(format)
                        .setBufferSizeInBytes(finalMinPlaybackSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setSessionId(audioSessionId)
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .build();
            } else {
                player = new AudioTrack(audioAttributes, format, finalMinPlaybackSize, AudioTrack.MODE_STREAM,  audioSessionId);
            }

            // Routing is posted to the executor and applies only while the new track is still
            // stopped, so it can race with the first play().
            setPreferredDeviceForAudioPlayer();
            if (player.getState() == AudioTrack.STATE_INITIALIZED) {
                final PlaybackParams playbackParams = new PlaybackParams();
                try{
                    playbackParams.setSpeed(speedUpFactor);
                    player.setPlaybackParams(playbackParams);
                    player.flush();
                }
                catch(IllegalArgumentException e)
                {
                    ErrorReporter.report(e);
                    ErrorReporter.report(new Exception("Invalid playbackParams. SpeedUpFactor ="+speedUpFactor));
                    speedUpFactor = DEFAULT_SPEED_UP_FACTOR;
                    playbackParams.setSpeed(speedUpFactor);
                    player.setPlaybackParams(playbackParams);
                    player.flush();
                }
            }

        } catch (Exception e) {
            ErrorReporter.report(e);
            logger.error(UtilsTrace.printStackTrace(e));
            player = null;
        }

    }

    private void forceSetAudioPlaybackDevice() {
        setPreferredDeviceForAudioPlayer();
    }

    private void setPreferredDeviceForAudioPlayer() {
        LanvodexApplication.getInstance().runOnAudioHighPriorityExecutor(() -> {
            // Reads player when the task runs, not when it was posted, and changes routing only
            // while that track is stopped.
            if(player != null && player.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                final PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
                // Without a preferences cache the default automatic-routing setting is used.
                boolean automaticPlaybackRouting = preferences != null ? preferences.readBoolean("automatic_playback_routing", Preferences.DEFAULT_AUTOMATIC_PLAYBACK_ROUTING) : Preferences.DEFAULT_AUTOMATIC_PLAYBACK_ROUTING;
                AudioDeviceInfo preferredSpeaker = retrieveConversationSpeakerOption(automaticPlaybackRouting);
                if(preferredSpeaker != null) {
                    final boolean isSetPreferredDeviceSucceed = player.setPreferredDevice(preferredSpeaker);
                    logger.info("Did setPreferredDeviceSucceed " + isSetPreferredDeviceSucceed);
                }
            }
        });
    }


    void preStartRecordingThread() {
        sendMessage(PRE_START_RECORD_THREAD);
    }

    /**
     * Holds the permit so the submitted worker blocks at its first acquire until START_RECORDING;
     * PRE_START_RECORD_THREAD must therefore be handled before START_RECORDING.
     */
    private void intitializeRecorderThread() {

        try {
            recSemaphore.acquire(NUM_PERMITS); // try to grab a permit - we'll release this at end of recording.
        } catch (InterruptedException e) {
            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                logger.error("preStartRecordingThread: Exception acquiring permit e=" + UtilsTrace.toStackTrace(e));
            }
        }
        recordObjectFuture = LanvodexApplication.getInstance().runOnAudioHighPriorityExecutor(recordingRunnable);
    }

    private void startRecording() {
        logger.info("Resume: Min size for recording = " + minRecordSize);
        // The flag is set before the permit is released, so the worker sees recordRunning true
        // when it enters its loop.
        recordRunning = true;
        recSemaphore.release(NUM_PERMITS);
    }

    private void stopRecording() {
        recordRunning = false;
        // Gives the permit back first, then blocks the event thread until the worker has finished.
        safeSemaphoreRelease(NUM_PERMITS, NUM_PERMITS);
        try {
            if (recordObjectFuture != null) {
                recordObjectFuture.get();
            }
        } catch (InterruptedException e) {
            logger.error("Exception in pauseRecording : " + UtilsTrace.toStackTrace(e));
        } catch (ExecutionException e) {
            logger.error("Execution Exception in pauseRecording " + e.getCause() + " " + UtilsTrace.toStackTrace(e) + " " + e.toString());
        }
        logger.info("Paused recording");

    }

    public boolean isRecordingSupported() {
        return recordingSupported;
    }

    @Override
    public boolean setRecordingSink(AudioUtils.OnRecordedAudioSinkListener recordSinkListener) {
        try {
            recPlayMutex.lock();
            // Null always clears the sink; a non-null sink is accepted only when none is set, and
            // a second one returns false and leaves the first in place.
            if (recordSinkListener == null) {
                this.recordSinkListener = null;
                return true;
            }
            if(this.recordSinkListener == null){
                this.recordSinkListener = recordSinkListener;
                return true;
            }
            return false;
        }
        finally {
            recPlayMutex.unlock();
        }
    }

    /**
     * One-shot: the next pause skips the stop tone, then the flag is cleared; resuming clears it
     * too.
     */
    private volatile boolean suppressRecorderStopTone = false;

    public void suppressNextRecorderStopTone() {
        suppressRecorderStopTone = true;
    }

    @Override
    public void pauseRecording(boolean pause, boolean shouldPlayTone) {

        // The tone choice is stored only on resume, so the later pause reuses it.
        if (!pause) {
            this.shouldPlayTone = shouldPlayTone;
            suppressRecorderStopTone = false;
        }

        // Pause while recording posts STOP_RECORDING, and resume while stopped posts
        // START_RECORDING. Pause while stopped or resume while recording also posts STOP_RECORDING
        // and logs an unexpected state.
        if (pause && recordRunning) {
            if (this.shouldPlayTone && !suppressRecorderStopTone) {
                // Stop-record tone
                soundMngr.playSound(SoundManager.PTT_UP, 1.0f);
            }
            suppressRecorderStopTone = false;
            sendMessage(STOP_RECORDING);
        } else if (!pause && !recordRunning) {
            sendMessage(START_RECORDING);
        } else {
            sendMessage(STOP_RECORDING);

            String unexpectedState = "Recorder in un-expected state" + " pause= " + pause + " isRecording=" + recordRunning;
            logger.error(unexpectedState);
            ErrorReporter.log(unexpectedState);
        }
    }

    public boolean isPlaying() {
        return playbackRunning || playbackEnding;
    }

    private void startPlayback(String phoneNumber) {
        // Set before the submit so the worker's loop condition is already true when it starts.
        playbackRunning = true;
        playbackRunnable.phoneNumber = phoneNumber;
        playObjectFuture = LanvodexApplication.getInstance().runOnAudioHighPriorityExecutor(playbackRunnable);

        if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_INFO) {
            logger.info("Resume has completed stream: " + SystemAudioManager.getInstance().getConfiguredStream());
        }
    }

    private void stopPlayback() {
        // playbackEnding is raised before playbackRunning is cleared, so isPlaying never reads
        // false during the hand-over.
        playbackEnding = true;
        playbackRunning = false;
        try {
            if (playObjectFuture != null) {
                // Blocks the event thread until the worker has stopped the track and called
                // onRenderComplete.
                playObjectFuture.get();
            }
        } catch (InterruptedException e) {
            logger.error("Exception in pausePlayback : " + UtilsTrace.toStackTrace(e));
        } catch (Exception e) {
            logger.error(UtilsTrace.printStackTrace(e));
        }

        playbackEnding = false;

        logger.info("Pause has completed stream: " + SystemAudioManager.getInstance().getConfiguredStream());

        AudioUtils.getInstance().setLivePlayerMessageId("");
    }

    @Override
    public synchronized boolean setRenderSource(AudioUtils.OnRenderedAudioSourceListener renderSource) {
        if (renderSource == null) {
            this.renderSource = null;
            return true;
        }
        if (this.renderSource != null) {
            return false;
        }
        this.renderSource = renderSource;
        return true;
    }

    @Override
    public void pausePlayback() {
        // Reads the flag at call time, so a START_PLAYBACK still waiting in the queue is not
        // cancelled.
        if(playbackRunning) {
            sendMessage(STOP_PLAYBACK);
        }
    }

    private void resetLoudness() {
        Message msg = Message.obtain();
        msg.what = RESET_AUDIO_PLAYBACK_LOUDNESS;
        sendMessage(msg);
    }

    private void setLoudness(int toUse) {

        Bundle b = new Bundle();
        b.putInt(loudnessGainKey, toUse);

        Message msg = Message.obtain();
        msg.what = SET_AUDIO_PLAYBACK_LOUDNESS;
        msg.setData(b);


        sendMessage(msg);
    }

    @Override
    public void resumePlayback(String phoneNumber) {
        // Posted unconditionally; the handler starts a run whether or not one is already active.
        sendMessageWithPhoneNumber(START_PLAYBACK, phoneNumber);
    }

    private void forceSetAudioPlaybackDevice(AudioDeviceInfo audioDeviceInfo) {
        // Resetting the speed here means the next initPlayer builds a normal-speed track; the
        // handler then reruns setPreferredDeviceForAudioPlayer.
        speedUpFactor = DEFAULT_SPEED_UP_FACTOR;
        Message msg = new Message();
        msg.what = FORCE_SET_AUDIO_PLAYBACK_DEVICE;
        sendMessage(msg);
    }

    /**
     * Set the speedup factor for AudioTrack.
     *
     * @param speedUpFactor To play audio on normal speed please set the factor 1.0.
     *                      To play audio one and half faster set factor 1.5.
     */
    @Override
    public void speedUpAudioPlayByFactor(float speedUpFactor) {
        this.speedUpFactor = speedUpFactor;
        // Release and rebuild run on the caller's thread, both under this object's monitor;
        // initPlayer falls back to 1.0 if the track rejects the factor.
        releasePlayAudioGraph();
        initialisePlayAudioGraph();
    }

    private void safeSemaphoreRelease(int permits, int dangerzone) {

        // Brings the available permits back to dangerzone. With 0 available, diff is 1 and one
        // permit is released; with 1 available, release(0) changes nothing; with 2 available,
        // release(-1) throws and one permit is acquired to get back to 1.
        int diff = dangerzone - recSemaphore.availablePermits();
        try {
            recSemaphore.release(Math.min(permits, diff));
            return;
        } catch (IllegalArgumentException e) {
            if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_ERR) {
                logger.error("Too many semaphores!");
            }
        }

        try {
            recSemaphore.acquire(-diff);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    public void destroy(){

        // Only the event thread is stopped; tracks, recorders and workers are left as they are.
        endEventLoopHandler();
    }
}
