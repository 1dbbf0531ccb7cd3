/*
 * Drives the device microphone and speaker for the app through one shared instance, with a
 * dedicated thread for each direction. The recording thread reads raw 16-bit mono PCM into a
 * growing buffer, cuts it into 640-byte frames and hands each frame to the single registered sink;
 * 8 kHz input is upsampled to 16 kHz first. The playback thread asks the single render source for
 * 640-byte frames, buffers them and writes them to an AudioTrack until the source returns no more
 * audio. setup() must run before either thread starts because it sizes the shared buffers, and
 * both threads read the sink and source only while holding recPlayMutex.
 */
package com.norvibex.lanvodex.System;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaSyncEvent;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.AudioControl.Playback.AudioRenderInterface;
import com.norvibex.lanvodex.AudioControl.Record.AudioCaptureInterface;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.ArrayBuffer;
import com.norvibex.lanvodex.Utils.RVLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Implements both the capture and render interfaces, so one object owns the recorder, the player
 * and their threads.
 */
public class AudioTrackNativeInterface implements AudioCaptureInterface,AudioRenderInterface {


    /**
     * Created lazily by getInstance(); getInstance() does not call setup(), so callers must.
     */
    private static volatile AudioTrackNativeInterface instance ;

    private static RVLog logger = new RVLog("AudioTrackNativeInterface");

    private Thread recordingThread;          //the thread we record audio on

    /**
     * Holds bytes read from AudioRecord until at least one whole 640-byte frame is present. It is
     * sized to four times the minimum record buffer and stays null when the device rejects the
     * record format.
     */
    private static ArrayBuffer recordBuffer;

    /**
     * Reused for every playback frame and cleared with zeroArray before the render source fills
     * it.
     */
    private static byte[] toCppPlaybackBuffer = new byte[640];

    private static int minPlaybackSize = 0;

    private static int minRecordSize = 0;

    /**
     * Defaults to 16000 and is lowered to 8000 in setup() on one emulator model; frames recorded
     * at 8000 Hz are upsampled before delivery.
     */
    private static int RECORD_SAMPLE_RATE = 16000;

    private static int PLAYBACK_SAMPLE_RATE = 16000;

    private AudioUtils.OnRecordedAudioSinkListener recordSinkListener;

    /**
     * 640 bytes of silence copied over the playback frame on each pass.
     */
    private static byte[] zeroArray = new byte[640];
    static
    {
        for (int  i = 0; i < 640; ++i)
            zeroArray[i] = 0;
    }



    /**
     * Guards recordSinkListener and renderSource; it stays held while a callback runs, so a sink
     * or source cannot be swapped out in the middle of a frame.
     */
    private Lock recPlayMutex = new ReentrantLock();

    /**
     * Turns on the platform noise suppressor for the recorder's audio session when the device
     * offers one; otherwise it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setNoiseSuppression(AudioRecord recorder){

        if(NoiseSuppressor.isAvailable()){
            NoiseSuppressor ns = NoiseSuppressor.create(recorder.getAudioSessionId());
            ns.setEnabled(true);
        }
    }

    /**
     * Loop condition for the recording thread. pauseRecording() or the thread itself clears it,
     * and volatile makes the change visible across threads.
     */
    private volatile boolean recordRunning = false;

    private volatile boolean shouldPlayTone = false;
    /**
     * When true, the recorder's init and start states are checked; the else path instead retries a
     * failed start with a larger buffer.
     */
    private boolean checkForRecordingSuccessStatus = true;

    /**
     * Runs only once. It sets the minimum sizes and both buffers, which the threads use without
     * null checks.
     */
    public void setup()
    {
        if (!this.setUp) {
            if (android.os.Build.MODEL.equals("Android SDK built for x86"))
                RECORD_SAMPLE_RATE = 8000;

            setupPlayback();
            setupRecording();

            this.setUp = true;
        }
    }

    private void setupRecording()
    {
        // getMinBufferSize returns a negative error code when the rate or format is unsupported,
        // and that marks recording as unavailable.
        minRecordSize = AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (minRecordSize < 0)
            this.recordingSupported = false;
        else
            recordBuffer = new ArrayBuffer(minRecordSize * 4);
    }

    /**
     * Accepts one sink at a time: null clears the slot, and a second non-null sink is refused with
     * false while the first is kept.
     */
    public boolean setRecordingSink(AudioUtils.OnRecordedAudioSinkListener sink)
    {
        boolean res = true;
        try
        {
            recPlayMutex.lock();
            if (sink == null)
                recordSinkListener = null;
            else if (recordSinkListener == null) {
                recordSinkListener = sink;
            }
            else
                res = false;
        }
        finally
        {
            recPlayMutex.unlock();
        }

        return res;
    }

    private void setupPlayback()
    {
        minPlaybackSize = AudioTrack.getMinBufferSize(PLAYBACK_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Sized to twice the minimum so it can hold the first full minimum-size fill plus one more
        // frame.
        playbackBuffer = new ArrayBuffer(minPlaybackSize * 2);
    }

    @SuppressLint("NewApi")
    private Runnable recordingRunnable = new Runnable()
    {
        // Both tone players are created once, when this runnable is built, and reused for every
        // session.
        private MediaPlayer preRecordTonePlayer = MediaPlayer.create(LanvodexApplication.getContext(), R.raw.pre_record);
        private MediaPlayer postRecordTonePlayer = MediaPlayer.create(LanvodexApplication.getContext(),R.raw.post_record);
        @SuppressLint({ "InlinedApi", "NewApi" })
        public void run()
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] sample = new byte[640];

            boolean recordThreadError = false;

            // Each pass builds one AudioRecord with twice the minimum buffer, records until
            // recordRunning is cleared, then releases it.
            while (recordRunning)
            {
                SystemAudioManager.getInstance().requestAudioFocus();
                recorder = new AudioRecord
                        (
                                MediaRecorder.AudioSource.MIC,
                                RECORD_SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                minRecordSize * 2
                        );


                try {
                    int sdkVersion = android.os.Build.VERSION.SDK_INT;
                }catch(Exception ex) {}
                

                if (checkForRecordingSuccessStatus)
                {
                    // On an init failure, the recorder is released, the loop is stopped and the
                    // sink gets error code 1; the inner read loop below then exits at once because
                    // recordRunning is false.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
                    {

                        recorder.release();
                        recordThreadError = true;
                        recordRunning = false;
                        try
                        {
                            JSONObject details = new JSONObject();

                            LanvodexApplication.getInstance().trackMixPanelEvent("/error/audio_record_init_failed", details);
                        }
                        catch (Exception ignored) {}

                        try
                        {
                            recPlayMutex.lock();
                            if (recordSinkListener != null)
                                recordSinkListener.onRecordError(1);
                        }finally
                        {
                            recPlayMutex.unlock();
                        }

                    }
                    else
                    {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        {
                            // Starting on a presentation-complete sync event with the tone's
                            // session delays capture until the pre-record tone has finished
                            // playing.
                            if (shouldPlayTone)
                            {
                                preRecordTonePlayer.start();
                                final MediaSyncEvent mediaSyncEvent = MediaSyncEvent.createEvent(MediaSyncEvent.SYNC_EVENT_PRESENTATION_COMPLETE);
                                mediaSyncEvent.setAudioSessionId(preRecordTonePlayer.getAudioSessionId());
                                recorder.startRecording(mediaSyncEvent);
                            }
                            else
                            {
                                recorder.startRecording();
                            }
                        } else {

                            recorder.startRecording();
                        }

                        // If the recorder did not enter the recording state, the code posts
                        // "record_hardware_busy", gives up audio focus and returns, which ends the
                        // thread without the shared cleanup below.
                        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {

                            recorder.release();
                            MessageBroker.postMessage("record_hardware_busy", null, false);
                            try
                            {
                                JSONObject details = new JSONObject();

                                LanvodexApplication.getInstance().trackMixPanelEvent("/error/audio_record_start_failed", details);
                            }
                            catch (Exception ignored) {}
                            SystemAudioManager.getInstance().abandonAudioFocus();
                            recordRunning = false;
                            return;
                        }
                    }
                }
                else
                {
                    try
                    {
                        recorder.startRecording();
                    }
                    catch (IllegalStateException e)
                    {
                        // The retry uses a new recorder with four times the minimum buffer instead
                        // of twice.
                        recorder = new AudioRecord
                                (
                                        MediaRecorder.AudioSource.MIC,
                                        RECORD_SAMPLE_RATE,
                                        AudioFormat.CHANNEL_IN_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT,
                                        minRecordSize * 4
                                );

                        recorder.startRecording();
                    }
                }

                SampleRateInterpolator8To16KHz interpolator = null;
                short[] inputBuffer8KHz = null;
                short[] outputBuffer16KHz = null;
                byte[] outputBuffer16KhzBytes = null;
                // At 8000 Hz, a 640-byte frame holds 320 samples, which is 40 ms; upsampled to 640
                // samples (1280 bytes), it goes out as two 640-byte frames. The sink therefore
                // always gets 16 kHz frames of 640 bytes.
                if(RECORD_SAMPLE_RATE == 8000){
                    interpolator = new SampleRateInterpolator8To16KHz();
                    inputBuffer8KHz = new short[320]; // contains 320 8KHz mono samples (short int) (640 bytes)
                    outputBuffer16KHz = new short[640];
                    outputBuffer16KhzBytes = new byte[1280]; // output 640 samples (short int) mono (1280 bytes)
                }


                while (true)
                {
                    if (!recordRunning)
                        break;

                    // Reads up to 640 bytes straight into the backing array, just after the bytes
                    // already held.
                    int srcPos = recordBuffer.length() == 0 ? 0 : recordBuffer.length();

                    int bytesRead = recorder.read(recordBuffer.toArray(), srcPos, 640);

                    recordBuffer.setLength(srcPos + bytesRead);

                    // A zero-byte read sleeps for 10 ms and tries again, so the loop does not
                    // spin.
                    if (bytesRead == 0)
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException ignored)
                        {
                        }
                        continue;
                    }

                    // Runs once at least one whole frame is held, whether it came from one read
                    // or several.
                    if (recordBuffer.length() >= 640)
                    {
                        // Sends frames from the front while 640 bytes remain. For example, with a
                        // length of 1500, frames at 0 and 640 are sent, srcPos stops at 1280, and
                        // 220 bytes wait for the next read.
                        srcPos = 0;
                        while (recordRunning)
                        {

                            if(!(srcPos > recordBuffer.length() - 640)) {
                                System.arraycopy(recordBuffer.toArray(), srcPos, sample, 0, 640);

                                try {
                                    recPlayMutex.lock();
                                    // Frames that arrive while no sink is registered are dropped.
                                    if (recordSinkListener != null) {
                                        if (interpolator != null) {
                                            // Decodes the frame as little-endian shorts, the byte
                                            // order AudioRecord uses for 16-bit PCM on Android.
                                            ByteBuffer.wrap(sample).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(inputBuffer8KHz);
                                            interpolator.interpolate(inputBuffer8KHz, outputBuffer16KHz, 320);
                                            ByteBuffer.wrap(outputBuffer16KhzBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(outputBuffer16KHz);
                                            System.arraycopy(outputBuffer16KhzBytes, 0, sample, 0, 640);
                                            recordSinkListener.onRecordedAudioReceived(sample);
                                            System.arraycopy(outputBuffer16KhzBytes, 640, sample, 0, 640);
                                        }
                                        // On the 8 kHz path this sends the second upsampled half;
                                        // otherwise it sends the raw frame. The sample array is
                                        // overwritten by the next frame.
                                        recordSinkListener.onRecordedAudioReceived(sample);
                                    }
                                } finally {
                                    recPlayMutex.unlock();
                                }
                            } else {
                               break;
                            }

                            srcPos = srcPos + 640;
                        }

                        try
                        {
                            // Drops the forwarded frames from the front of the buffer.
                            recordBuffer.slideLeft(srcPos);
                        }
                        catch (Exception ignored)
                        {
                            // ignored;
                        }
                    }
                }


                // Stops capture only if the recorder initialised, then plays the post-record tone
                // when tones were asked for.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                {
                    recorder.stop();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    {
                        if (shouldPlayTone)
                        {
                            postRecordTonePlayer.start();

                        }
                    }
                }


                recorder.release();
                recorder = null;
                // Emptying the buffer means the next session does not begin with leftover partial
                // frames.
                recordBuffer.wipe();

                SystemAudioManager.getInstance().abandonAudioFocus();

                if (recordThreadError)
                {
                    recordRunning = false;
                }
            }
        }
    };

    /**
     * Serialises start and stop requests so that two callers cannot both launch a recording
     * thread.
     */
    private Lock pauseRecordingLock = new ReentrantLock();
    /**
     * Stopping clears recordRunning and waits on join() until the thread has released the
     * recorder. Starting stores the tone choice and makes a new thread, because a finished Thread
     * cannot be started again.
     */
    public void pauseRecording(boolean pause, boolean shouldPlayRecordTones)
    {
        try
        {
            pauseRecordingLock.lock();

            if (pause == true  && recordRunning)
            {
                recordRunning = false;
                try
                {
                    recordingThread.join();
                }
                catch (InterruptedException ignored) {}
            }
            else if (recordRunning == false)
            {
                shouldPlayTone = shouldPlayRecordTones;
                recordRunning = true;
                recordingThread = new Thread(recordingRunnable);
                recordingThread.setName("HW Recorder");
                recordingThread.start();
            }
        }
        finally
        {
            pauseRecordingLock.unlock();
        }
    }

    private volatile boolean playbackRunning = false;
    /**
     * True from thread start until the first play() call; while it is true, a stalled write does
     * not restart the track.
     */
    private volatile boolean requestStartPlayback = false;
    private AudioUtils.OnRenderedAudioSourceListener renderSource;
    private Runnable playbackRunnable = new Runnable()
    {
        public void run()
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            requestStartPlayback = true;

            SystemAudioManager.getInstance().playbackStarting();
            initPlayer();
            // The first pass waits for a full minimum-size buffer before play(), so the track
            // starts with enough queued data; later passes write one frame at a time.
            int size = minPlaybackSize;
            long prevTime = System.currentTimeMillis();

            while (true)
            {
                if (!playbackRunning)
                {
                    break;
                }
                boolean audioDataSourceReturnedAudio = false;
                byte[] audioBuffer = null;
                try {
                    recPlayMutex.lock();
                    // Zeroing first means that any bytes the source leaves unwritten play as
                    // silence.
                    System.arraycopy(zeroArray, 0, toCppPlaybackBuffer, 0,  640);

                    // When there is no source, or the source returns false, the loop ends and the
                    // thread shuts playback down.
                    if (renderSource != null && renderSource.onReadyToRenderAudio(toCppPlaybackBuffer) == true) {
                        audioDataSourceReturnedAudio = true;
                        audioBuffer = toCppPlaybackBuffer;
                    }
                }
                finally {
                    recPlayMutex.unlock();
                }


                if (audioDataSourceReturnedAudio)
                {
                    if (!playbackRunning)
                    {
                        break;
                    }

                    playbackBuffer.appendBytes(audioBuffer, audioBuffer.length);
                }
                else
                {
                    // the render source has nothing more to play, so the playback thread ends
                    break;
                }

                // For example, with a minimum size of 1280, two frames are collected before the
                // first write.
                if (playbackBuffer.length() < size)
                {
                    continue;
                }



                int srcPos = 0;
                // Repeats until size bytes are accepted. After a partial write it waits 100 ms,
                // and once playback has begun it restarts the track with stop() then play().
                while (srcPos < size && playbackRunning == true)
        		{
                	int wrote = player.write(playbackBuffer.toArray(), srcPos, size - srcPos);
                	long currentTime = System.currentTimeMillis();

                	long timeWhenPlayed = (currentTime - prevTime);
                	prevTime = currentTime;
                	srcPos = srcPos + wrote;

        			if (srcPos < size)
        			{
        				try
                        {
        					Thread.sleep(100);
        					if (requestStartPlayback == false)
                            {
        						player.stop();
        						player.play();

                            }
        		        }
        		        catch (InterruptedException e){/* Do Nothing */}
        		        catch(Exception ex){ /* Do Nothing */}
        			}
        		}


                try
                {
                    // Drops the bytes just written from the front; if that index is out of range,
                    // the buffer is emptied instead.
                    playbackBuffer.slideLeft(srcPos);
                }
                catch (ArrayIndexOutOfBoundsException ignored)
                {
                    playbackBuffer.wipe();

                }



                // play() runs only once, after the first fill. If it throws IllegalStateException,
                // a fresh track is built and play() is tried again.
                if (requestStartPlayback == true)
                {

                    requestStartPlayback = false;
                    try
                    {
                        player.play();
                    }
                    catch (IllegalStateException ex)
                    {
                        initPlayer();
                        player.play();
                    }
                }

                // after the initial fill, write one 640-byte frame at a time
                size = 640;
            }

            // Stops the track only if it initialised, then releases it, empties the buffer and
            // clears playbackRunning so that pausePlayback() can start a new thread.
            try
            {
                if (player.getState() == AudioTrack.STATE_INITIALIZED)
                    player.stop();

                player.release();
            }
            catch (Exception ex){/* Do Nothing */}
            playbackBuffer.wipe();
            SystemAudioManager.getInstance().playbackFinishing();
            playbackRunning = false;
        }
    };

    private Thread playbackThread;                //the thread we play audio on
    private AudioRecord recorder;                //the interface to audio recording
    private AudioTrack player;                //the interface to audio playback
    private boolean recordingSupported = true;
    private boolean setUp;

    private static ArrayBuffer playbackBuffer;

    private Lock pausePlaybackLock = new ReentrantLock();

    /**
     * Plays on the voice-call stream when SystemAudioManager is configured for it, and on the
     * music stream otherwise. It uses streaming mode with twice the minimum buffer, and flush()
     * clears anything queued.
     */
    private void initPlayer()
    {
        boolean profileCallsForEarpiece = (SystemAudioManager.getInstance().getConfiguredStream() == AudioManager.STREAM_VOICE_CALL);
        player = new AudioTrack
        (
                profileCallsForEarpiece == true ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC,
                PLAYBACK_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minPlaybackSize * 2,
                AudioTrack.MODE_STREAM
        );
        player.flush();
    }

    public boolean isRecordingSupported()
    {
        return recordingSupported;
    }
    /**
     * Stops recording first and then playback; each call blocks until its thread has joined.
     */
    public void shutdown()
    {
        pauseRecording(true, false);
        pausePlayback(true);
    }
    /**
     * Same start and stop pattern as pauseRecording(), with the thread named "HW Player".
     */
    public void pausePlayback(boolean pause)
    {
        try {
            pausePlaybackLock.lock();
            if (pause == true  && playbackRunning == true)
            {
                playbackRunning = false;
                try {
                    playbackThread.join();
                } catch (InterruptedException ignored) {
                }
            } else if (playbackRunning == false) {
                playbackRunning = true;
                playbackThread = new Thread(playbackRunnable);
                playbackThread.setName("HW Player");
                playbackThread.start();
            }
        }
        finally
        {
            pausePlaybackLock.unlock();
        }
    }
    /**
     * Accepts one render source at a time with the same rules as setRecordingSink(); the early
     * return false still releases recPlayMutex in the finally block.
     */
    public synchronized boolean setRenderSource(AudioUtils.OnRenderedAudioSourceListener source){
        try {
            recPlayMutex.lock();
        if (source == null) {

            renderSource = null;

        } else if (renderSource != null) {

            return false;

        } else {
            renderSource = source;

        }
        } finally {
            recPlayMutex.unlock();
        }

        return true;
    }
    public boolean isPlaying()
    {
        return playbackRunning;
    }

    /**
     * Exposes the pause lock so that callers can hold it to keep playback start and stop from
     * running alongside their own work.
     */
    public Lock getPlaybackLock()
    {
        return pausePlaybackLock;
    }

    public void togglePlayPause()
    {
        if (playbackRunning)
            pausePlayback(true);
        else
            pausePlayback(false);
    }



    /**
     * Synchronized so that concurrent first calls produce a single instance.
     */
    public static synchronized AudioTrackNativeInterface getInstance()
    {
        if (instance == null)
            instance = new AudioTrackNativeInterface();

        return instance;
    }
}
