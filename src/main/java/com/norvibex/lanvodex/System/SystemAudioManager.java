/*
 * Singleton that holds the app's view of Android audio: which stream playback uses, whether output
 * goes to speaker or handset, audio focus, volume, wired headset events and Bluetooth SCO. Route
 * state lives in memory in currentlyInSpeakerMode and cachedConfiguredRoute. setAudioRoute saves
 * the choice under "audio_route". setAudioRouteTransient, which doProximitySwitch also calls,
 * changes only the in-memory flag and posts "audio_stream_changed" through MessageBroker. Most
 * volume, focus and solo calls first ask getConfiguredStream, which picks the voice-call or the
 * music stream. The constructor loads the saved route in a background job, so the route fields
 * keep their defaults until that job has run.
 */
package com.norvibex.lanvodex.System;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.telephony.PhoneAccountUtils;

import org.json.JSONObject;

public class SystemAudioManager implements SystemAudioManagerInterface {

    /**
     * Values returned by getConversationSpeakerOption and accepted by
     * setConversationSpeakerOption; the setter's default branch treats HEADPHONES, or any unknown
     * value, the same as AUTO_DETECT.
     */
    public static final int AUTO_DETECT = 0;
    public static final int HANDSET_ONLY = 1;
    public static final int SPEAKER_ONLY = 2;
    public static final int HEADPHONES = 3;

    static RVLog speakerLogger  = new RVLog("SpeakerModeDebug");

    private static RVLog logger = new RVLog("SystemAudioManager");
    private static volatile SystemAudioManager instance = null;
    /**
     * Set by the constructor's background job and null until then; setConversationSpeakerOption
     * reads it directly, so that method expects the job to have finished.
     */
    private volatile PreferencesCache prefs;
    /**
     * Keeps the last request built on API 26+ so abandonAudioFocus can release that same object;
     * it stays null below API 26 or before the first request.
     */
    private AudioFocusRequest audioFocusRequest = null;

    //region INNER-CLASSES

    AudioManager.OnAudioFocusChangeListener listener =
            new AudioManager.OnAudioFocusChangeListener() {
                // Turns each focus change into an "audio focus" message (gain, lost,
                // lost_transient, lost_transient_duck); any other code, such as a transient gain,
                // posts nothing.
                @Override
                public void onAudioFocusChange(int focusChange) {
                    int logLevel = Debug.SystemAudioManager.logLevel;
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            MessageBroker.postMessage("audio focus", "gain", false);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            MessageBroker.postMessage("audio focus", "lost", false);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            MessageBroker.postMessage("audio focus", "lost_transient", false);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            MessageBroker.postMessage("audio focus", "lost_transient_duck", false);
                            break;
                    }

                }
            };


    //endregion

    private volatile boolean currentlyInSpeakerMode = false;
    /**
     * Saved user route, "speaker" or "handset", defaulting to "speaker" until the saved value is
     * read; proximity switching acts only while it is "speaker", whatever the live speaker flag
     * is.
     */
    private volatile String cachedConfiguredRoute = "speaker";
    /**
     * Mirrors the "auto_switch_to_earpiece" preference; read by doProximitySwitch and
     * getConversationSpeakerOption.
     */
    private volatile boolean autoSwitchOnProximity = true;

    //region INSTANCE CONSTRUCTION

    private SystemAudioManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        // From API 33 the registerReceiver overload takes an export flag, and RECEIVER_EXPORTED
        // lets the system's headset broadcast reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LanvodexApplication.getContext().registerReceiver(headsetPlugListener, filter, Context.RECEIVER_EXPORTED);
        } else {
            LanvodexApplication.getContext().registerReceiver(headsetPlugListener, filter);
        }

        // Field initializers run before the constructor body, so audioManager is already set here;
        // a headset that is plugged in when the singleton is created gets the same media-session
        // setup as a later plug event.
        if (hasHeadphonesPlugged()) {
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                @Override
                public void run() {
                    Utils.turnOnMediaSession(LanvodexApplication.getContext());
                    Utils.toggleMediaSession(LanvodexApplication.getContext(), false);
                }
            });
        }

        //region INITIALIZE VARIABLES
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
                // Fetches the AudioManager again on the background thread and replaces the value
                // set by the field initializer.
                audioManager = (AudioManager)
                        LanvodexApplication.getContext().getSystemService(Context.AUDIO_SERVICE);

                prefs = LanvodexApplication.getInstance().getPreferences();
                // Without preferences, the defaults "speaker" and true stay in place.
                if(prefs!=null) {
                    cachedConfiguredRoute = prefs.read("audio_route", "speaker");
                    autoSwitchOnProximity = prefs.readBoolean("auto_switch_to_earpiece", true);
                }

                // Derives the live flag from the saved route, for example "handset" gives false
                // and "speaker" gives true.
                currentlyInSpeakerMode = cachedConfiguredRoute.equals("speaker");

                getConfiguredStream();

                int logLevel = Debug.SystemAudioManager.logLevel;
            }
        });
        //endregion
    }

    /**
     * Builds a JSON object from the portName, state and microphone extras and tracks it as
     * "/wired_headset_detail"; intents without a portName send nothing, and a failed put is
     * reported while the event still goes out with the fields already added.
     */
    private void logMixpanelEventForHeadset(Intent intent) {
        if (intent != null) {
            try {
                String portName = intent.getStringExtra("portName");
                int state = intent.getIntExtra("state", 0);
                int hasMicrophone = intent.getIntExtra("microphone", 0);

                if (portName == null || portName.isEmpty()){
                    return;
                }

                JSONObject props = new JSONObject();

                try {
                    props.put("portName", portName);
                    props.put("state", state);
                    props.put("hasMicrophone", hasMicrophone);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }

                LanvodexApplication.getInstance().trackMixPanelEvent("/wired_headset_detail", props);
                return;
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * onReceive hands all the work to the high-priority background executor, so the broadcast
     * thread only queues a task.
     */
    private BroadcastReceiver headsetPlugListener = new BroadcastReceiver(){
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
                @Override
                public void run() {
                    if(Intent.ACTION_HEADSET_PLUG.compareTo(intent.getAction())==0) {
                        int state = intent.getIntExtra("state", 0);
                        int hasMic = intent.getIntExtra("microphone", 0);

                        logMixpanelEventForHeadset(intent);
                        // The plugged state is 1; any other value, including the default 0 when
                        // the extra is missing, counts as an unplug.
                        if(state != 1) {
                            ErrorReporter.log("Headset unplugged");
                            Utils.turnOffMediaSession(context);
                        } else {
                            ErrorReporter.log("Headset plugged in");
                            Utils.turnOnMediaSession(context);
                        }
                        // Runs for both plug and unplug, then posts "audio_stream_changed" so
                        // listeners read the stream again.
                        Utils.toggleMediaSession(context, false);
                        MessageBroker.postMessage("audio_stream_changed", null, false);
                    }
                    return;
                }
            });
        }
    };
    //endregion

    private volatile AudioManager audioManager =
            (AudioManager) LanvodexApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    /**
     * doSolo's guard keeps this at 0 or 1.
     */
    private volatile int soloCount = 0;
    /**
     * Last sensor state passed to doProximitySwitch, stored even when that method then makes no
     * route change.
     */
    private volatile boolean isProximityBlocked = false;

    /**
     * Synchronized lazy creation; the first call runs the constructor, which registers the headset
     * receiver and queues the background jobs.
     */
    public static synchronized SystemAudioManager getInstance() {
        if(instance==null)
            instance = new SystemAudioManager();
        return instance;
    }

    //region AUDIO FADE LOGIC

    public void doSolo(boolean solo) {
        int logLevel = Debug.SystemAudioManager.logLevel;

        int streamType = getConfiguredStream();
        // Makes solo idempotent: true moves 0 to 1, a second true while at 1 returns, false moves
        // 1 to 0, and false at 0 returns.
        if((solo&&soloCount>0)||(!solo&&soloCount==0))
            return;
        soloCount+=(solo?1:-1);
        audioManager.setStreamSolo(streamType, solo);

    }

    /**
     * Returns false only for AUDIOFOCUS_REQUEST_FAILED; on API 26+ a delayed grant counts as
     * success, and the later gain arrives through listener.
     */
    public boolean requestAudioFocus() {
        int result = -1;
        int streamType = getConfiguredStream();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Voice-communication usage when the configured stream is STREAM_VOICE_CALL, media
            // usage otherwise; speech content in both cases.
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(streamType == AudioManager.STREAM_VOICE_CALL ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            // Stored in the field so abandonAudioFocus can release this exact request.
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(listener)
                            .build();

            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            // Before API 26 focus is requested per stream type, with the same listener.
            result = audioManager.requestAudioFocus(listener,
                    streamType,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        int logLevel = Debug.SystemAudioManager.logLevel;
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            // The reported message records Bluetooth and phone-call state, to show what may have
            // kept focus from being granted.
            String exceptionMessage = "Could not get audio focus. IsBluetooth Connected " + BluetoothController.getInstance().hasConnectedBluetoothAudioDevices() + " isPhoneCallInProgress: " + PhoneAccountUtils.Companion.isPhoneCallInProgress(LanvodexApplication.getContext());

            Exception exception = new Exception(exceptionMessage);
            ErrorReporter.report(exception);
            return false;
        } else
            return true;
    }

    public void abandonAudioFocus() {
        int logLevel = Debug.SystemAudioManager.logLevel;

        // On API 26+ nothing is released until requestAudioFocus has stored a request; the field
        // keeps that request after it is abandoned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocusRequest != null)
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(listener);
        }
    }

    /**
     * With a wired headset plugged in, returns at once: neither the saved route nor the live flag
     * changes.
     */
    public void setAudioRoute(boolean speakerMode) {
        speakerLogger.debug("SystemAudioManager - setAudioRoute(" + speakerMode + ")");
        
        if(audioManager.isWiredHeadsetOn()) {
            int logLevel = Debug.SystemAudioManager.logLevel;
            return;
        }

        int logLevel = Debug.SystemAudioManager.logLevel;
        if(speakerMode) {
            cachedConfiguredRoute = "speaker";
        } else {
            cachedConfiguredRoute = "handset";
        }

        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        // When preferences are not ready, the write is deferred to a background job that saves
        // cachedConfiguredRoute as it is when the job runs, not as it is now.
        if(preferences!=null)
            preferences.write("audio_route", cachedConfiguredRoute);
        else
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                @Override
                public void run() {
                    PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
                    if (prefs!=null)
                        prefs.write("audio_route", cachedConfiguredRoute);
                }
            });

        // The live flag changes at once, whether or not the preference write has happened yet.
        setAudioRouteTransient(speakerMode);
    }

    /**
     * Only ever turns the speakerphone off, and only when in handset mode with no Bluetooth audio
     * connected.
     */
    public void verifyAudioStream() {
        if(!BluetoothController.getInstance().isAudioConnected() && !currentlyInSpeakerMode) {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Turns the speakerphone on only when neither Bluetooth audio nor a wired headset is active.
     */
    public void setToSpeakerMode() {
        if (!hasActiveDevice())
            audioManager.setSpeakerphoneOn(true);
    }

    private boolean hasActiveDevice(){
        return BluetoothController.getInstance().isAudioConnected() || audioManager.isWiredHeadsetOn();
    }

    //endregion

    //region AUDIO CONFIGURATION

    private AudioDeviceInfo findAudioDevice(AudioManager audioManager, int direction, int type) {
        // Returns the first device of the given type in that direction, or null when none matches.
        AudioDeviceInfo[] audioDevices
                = audioManager.getDevices(direction);
        for (int i=0; i < audioDevices.length; i++) {
            AudioDeviceInfo device = audioDevices[i];
            if(device.getType() == type) {
                return device;
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public AudioDeviceInfo getScoOutputAudioDeviceInfo(){
        // The event is tracked on every call, whether or not a SCO device was found.
        AudioDeviceInfo scoOutput = findAudioDevice(audioManager, AudioManager.GET_DEVICES_OUTPUTS, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);

        JSONObject props = new JSONObject();
        LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_sco_device_retrieved", props);

        return scoOutput;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public AudioDeviceInfo getA2DPOutputAudioDeviceInfo(){
        return findAudioDevice(audioManager, AudioManager.GET_DEVICES_OUTPUTS, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public AudioDeviceInfo getSpeakerOutputAudioDeviceInfo(){
        return findAudioDevice(audioManager, AudioManager.GET_DEVICES_OUTPUTS, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public AudioDeviceInfo getEarpieceOutputAudioDeviceInfo(){
        return findAudioDevice(audioManager, AudioManager.GET_DEVICES_OUTPUTS, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public AudioDeviceInfo getHeadsetOutputAudioDeviceInfo(){
        return findAudioDevice(audioManager, AudioManager.GET_DEVICES_OUTPUTS, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public AudioDeviceInfo getHeadsetInputAudioDeviceInfo(){
        AudioDeviceInfo headsetInput = findAudioDevice(audioManager, AudioManager.GET_DEVICES_INPUTS, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // Falls back to a USB headset on API 26+, the level where TYPE_USB_HEADSET exists.
        if(headsetInput == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            headsetInput = findAudioDevice(audioManager, AudioManager.GET_DEVICES_INPUTS, AudioDeviceInfo.TYPE_USB_HEADSET);
        }

        return headsetInput;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public AudioDeviceInfo getScoInputAudioDeviceInfo(){
        return findAudioDevice(audioManager, AudioManager.GET_DEVICES_INPUTS, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    }

    /**
     * Synchronized so concurrent proximity and user switches apply one at a time. A request for
     * the current mode returns without posting; otherwise the flag flips and
     * "audio_stream_changed" is posted, for example current true with request false gives false
     * and one message. Preferences and the AudioManager speakerphone state are not touched here.
     */
    private synchronized void setAudioRouteTransient(boolean speakerMode) {
        if (currentlyInSpeakerMode && speakerMode) {
            speakerLogger.debug("SystemAudioManager - setAudioRouteTransient(" + speakerMode + "): Already in speaker mode, no operation!");
            return;
        }

        if (!currentlyInSpeakerMode && !speakerMode) {
            speakerLogger.debug("SystemAudioManager - setAudioRouteTransient(" + speakerMode + "): Already in handset mode, no operation!");
            return;
        }

        int logLevel = Debug.SystemAudioManager.logLevel;
        currentlyInSpeakerMode = speakerMode;
        MessageBroker.postMessage("audio_stream_changed", null, false);
    }

    //endregion

    //region STREAM VOLUME ADJUSTMENTS

    private int existingStreamVolume = 0;
    /**
     * Save and restore each look up the stream again, so a routing change in between makes them
     * target different streams; a restore with no earlier save writes 0, the field's initial
     * value.
     */
    public void saveRestoreStreamVolume(boolean save) {
        int streamType = getConfiguredStream();
        if(save) {
            int logLevel = Debug.SystemAudioManager.logLevel;
            existingStreamVolume = audioManager.getStreamVolume(streamType);
        } else {
            int logLevel = Debug.SystemAudioManager.logLevel;
            // Flags 0 means the volume is restored without showing the system volume UI.
            audioManager.setStreamVolume(streamType, existingStreamVolume, 0);
        }
    }

    public void playbackStarting() {
        // Focus is requested only when no phone call is in progress, but the screen-off wake lock
        // is attempted either way.
        if (!PhoneAccountUtils.Companion.isPhoneCallInProgress(LanvodexApplication.getContext())){
            requestAudioFocus();
        }
        SystemSensorManager.getInstance().attemptScreenOffWakeLock(true);
    }

    public void playbackFinishing() {
        abandonAudioFocus();
        SystemSensorManager.getInstance().attemptScreenOffWakeLock(false);
    }

    //endregion

    //region GETTERS/SETTERS

    public boolean isSpeakerOn() {
        // A wired headset takes priority and reports false; otherwise returns the in-memory flag,
        // not the AudioManager speakerphone state.
        if(audioManager.isWiredHeadsetOn()) {
            int logLevel = Debug.SystemAudioManager.logLevel;
            return false;
        }
        
        int logLevel = Debug.SystemAudioManager.logLevel;
        return currentlyInSpeakerMode;
    }

    public boolean isAutoModeOn() { return autoSwitchOnProximity; }

    /**
     * Vibrate ringer mode makes both this and isOnSilent return false.
     */
    public boolean isRingerOn() {
        return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
    }

    public boolean isOnSilent() {
        return (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * Adjusts the volume of the configured stream by one step and shows the volume UI.
     *
     * @param volumeUp - True for UP volume, false for DOWN volume
     */
    public void adjustVolume(boolean volumeUp) {
        int streamType = getConfiguredStream();
        // One step up or down on the current configured stream, with the system volume UI shown.
        audioManager.adjustStreamVolume(streamType, volumeUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        int logLevel = Debug.SystemAudioManager.logLevel;
    }

    /**
     * When isUpsideCakeOrGreater is true, STREAM_VOICE_CALL is returned only if preferences are
     * loaded, the Bluetooth preference is on, Bluetooth audio is connected, SCO or A2DP is on, and
     * "automatic_playback_routing" is true; every other case gives STREAM_MUSIC. Older builds use
     * the A2DP-only rule.
     */
    public int getConfiguredStream() {
        if(BuildConfigUtil.Companion.isUpsideCakeOrGreater()) {

            PreferencesCache preferencesCache = LanvodexApplication.getInstance().getPreferences();

            if(preferencesCache != null) {
                boolean prefsPlaybackRouting = preferencesCache.readBoolean("automatic_playback_routing", Preferences.DEFAULT_AUTOMATIC_PLAYBACK_ROUTING);
                if (BluetoothController.getInstance().isBluetoothPrefEnabled() && BluetoothController.getInstance().isAudioConnected()) {
                    // isBluetoothScoOn tracks an event each time, so every volume, focus or solo
                    // call reaching this line also sends a SCO on/off event.
                    if ((getInstance().isBluetoothScoOn() || getInstance().isA2dpOn()) && prefsPlaybackRouting) {
                        return AudioManager.STREAM_VOICE_CALL;
                    }
                }
            }

            return AudioManager.STREAM_MUSIC;
        } else {
            return getLegacyConfiguredStream();
        }
    }

    /**
     * Voice-call stream whenever A2DP is on, music stream otherwise.
     */
    private int getLegacyConfiguredStream() {
        if(audioManager.isBluetoothA2dpOn()) {
            return AudioManager.STREAM_VOICE_CALL;
        } else {
            return AudioManager.STREAM_MUSIC;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public int getAudioSessionId() {
        // Generates a new session id on each call rather than returning a stored one.
        return this.audioManager.generateAudioSessionId();
    }

    public int getStreamVolume() {
        int streamType = getConfiguredStream();
        return audioManager.getStreamVolume(streamType);
    }

    public void setStreamVolume(int volume) {
        int streamType = getConfiguredStream();
        // Flags 0, so no volume UI; the platform limits the value to the stream's own range.
        audioManager.setStreamVolume(streamType, volume, 0);
    }

    public void setStreamMaxVolume() {
        int configuredStreamType = getConfiguredStream();
        // Sets the current configured stream to its own maximum, which differs from stream to
        // stream.
        audioManager.setStreamVolume(
                configuredStreamType,
                audioManager.getStreamMaxVolume(configuredStreamType),
                0
        );
    }

    public void vibrate(Context context) {
        // Use the application context so the background job does not hold on to the caller's context.
        final Context applicationContext = context.getApplicationContext();

        LanvodexApplication.getInstance().submitGeneralBackgroundJob(
                () -> {
                    try {
                        // Vibrates for 50 ms only when the system haptic-feedback setting is 1; a
                        // missing setting is caught and means no vibration.
                        if (Settings.System.getInt(applicationContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED) == 1) {
                            Vibrator v = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(50);
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        int logLevel = Debug.SystemAudioManager.logLevel;
                    }
                });
    }

    /**
     * Returns -1 when a wired headset is on and the ringer is not normal, so callers must check
     * for it; without a headset it returns STREAM_NOTIFICATION whatever the ringer mode.
     */
    public int getStreamForNotification() {
        if (audioManager.isWiredHeadsetOn()) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                return getConfiguredStream();
            } else {
                return -1;
            }
        } else {
            return AudioManager.STREAM_NOTIFICATION;
        }
    }

    public boolean isProximityBlocked() {
        return isProximityBlocked;
    }

    /**
     * Example: with saved route "speaker", auto switching on and no wired headset, blocked=true
     * makes the live flag false (handset), and a later blocked=false sets it back to true; the
     * saved route stays "speaker" throughout.
     */
    public void doProximitySwitch(boolean blocked) {
        isProximityBlocked = blocked;

        if(!cachedConfiguredRoute.equals("speaker"))
            return;

        if(!autoSwitchOnProximity)
            return;

        if (audioManager.isWiredHeadsetOn()){
            return;
        }

        if(blocked) {
            int logLevel = Debug.SystemAudioManager.logLevel;
            speakerLogger.debug("SystemAudioManager - doProximitySwitch(" + blocked + "): Sensor IS blocked. Switch to EARPICE!");
            setAudioRouteTransient(false);
        } else {
            int logLevel = Debug.SystemAudioManager.logLevel;
            speakerLogger.debug("SystemAudioManager - doProximitySwitch(" + blocked + "): Sensor IS NOT blocked. Switch to SPEAKER!");
            setAudioRouteTransient(true);
        }
    }

    public boolean hasHeadphonesPlugged() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Unlike hasHeadphonesPlugged, lists every input and output device and matches wired headsets,
     * wired headphones or USB headsets.
     */
    public boolean isHeadsetPlugged() {
        AudioManager mAudioManager = (AudioManager)
                LanvodexApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo audioDevices[] = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);

        for (AudioDeviceInfo deviceInfo : audioDevices) {
            int type = deviceInfo.getType();
            if (
                    type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }

        return false;
    }

    public void setupMediaButton (boolean enable, Context context) {
        // Created once, with the application context and the package name read when the singleton
        // was built; later calls reuse it and ignore their context argument.
        if (mediaButtonManager == null) {
            Context applicationContext = context.getApplicationContext();

            mediaButtonManager = new MediaButtonManager(applicationContext, audioManager, packageName);
        }

        mediaButtonManager.setupMediaButton(enable);
    }

    @Override
    public void queryAudioBlacklist() {

    }

    /**
     * Changes only the in-memory flag; setConversationSpeakerOption is what also saves it.
     */
    public void setAudioSwitchOnProximity(boolean enable) {
        speakerLogger.debug("SystemAudioManager - setAudioSwitchOnProximity(" + enable + ")");
        autoSwitchOnProximity = enable;
    }

    private String packageName = LanvodexApplication.getContext().getPackageName();
    private volatile MediaButtonManager mediaButtonManager = null;

    /**
     * Throws IllegalArgumentException when SCO is unavailable off call or the receiver is null.
     * The SCO connection result arrives later through the registered receiver, which the caller
     * should pass to stopBluetoothAudio to unregister it.
     */
    public void startBluetoothAudio(BroadcastReceiver receiver) {
        if (!isBluetoothScoAvailableOffCall() || receiver == null) {
            throw new IllegalArgumentException();
        }

        IntentFilter filter =
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LanvodexApplication.getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            LanvodexApplication.getContext().registerReceiver(receiver, filter);
        }

        // Sets normal mode and marks SCO on before starting the SCO link.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();

        JSONObject props = new JSONObject();
        LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_sco_turned_on", props);
    }

    public boolean isBluetoothScoOn() {
        boolean isBluetoothScoOn = audioManager.isBluetoothScoOn();
        if (isBluetoothScoOn){
            JSONObject props = new JSONObject();
            LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_sco_is_on", props);
        } else {
            JSONObject props = new JSONObject();
            LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_sco_is_off", props);
        }

        return isBluetoothScoOn;
    }

    public boolean isA2dpOn() {
        return audioManager.isBluetoothA2dpOn();
    }

    public void stopBluetoothAudio(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                // A receiver that was never registered, or was already removed, throws
                // IllegalArgumentException, which is ignored so that SCO is still stopped.
                LanvodexApplication.getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {

            }
        }

        // SCO is stopped even when the receiver is null.
        audioManager.stopBluetoothSco();

        JSONObject props = new JSONObject();
        LanvodexApplication.getInstance().trackMixPanelEvent("/blt_audio_sco_stopped", props);
    }

    public boolean isBluetoothScoAvailableOffCall() {
        return audioManager.isBluetoothScoAvailableOffCall();
    }

    public void restoreToConfiguredStream() {
        // A music stream maps to speaker and a voice-call stream to handset; going through
        // setAudioRoute means the result is saved and is skipped while a wired headset is on.
        boolean speakerMode = getConfiguredStream() == AudioManager.STREAM_MUSIC;
        setAudioRoute(speakerMode);
    }

    //endregion

    //region CONVERSATION SPEAKER OPTION

    public @interface SpeakerOption {}

    @SpeakerOption
    public int getConversationSpeakerOption() {
        if (hasHeadphonesPlugged()) {
            return HEADPHONES;
        }

        if (autoSwitchOnProximity)
            return AUTO_DETECT;

        return isSpeakerOn() ? SPEAKER_ONLY : HANDSET_ONLY;
    }

    public void setConversationSpeakerOption(final int selectedOption) {
        // Runs in the background; verifyAudioStream sees the live flag from before this change,
        // then the preference, the in-memory auto flag and the saved route are updated in that
        // order.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
                verifyAudioStream();

                speakerLogger.debug("SystemAudioManager - selected option: " + selectedOption + (selectedOption == AUTO_DETECT ? " (AUTO_DETECT)" : " (HANDSET_ONLY)"));
                switch(selectedOption) {
                    case AUTO_DETECT:
                    default:
                        prefs.writeBoolean("auto_switch_to_earpiece", true);
                        setAudioSwitchOnProximity(true);
                        setAudioRoute(true);
                        break;

                    case SPEAKER_ONLY:
                        prefs.writeBoolean("auto_switch_to_earpiece", false);
                        setAudioSwitchOnProximity(false);
                        setAudioRoute(true);
                        break;

                    case HANDSET_ONLY:
                        prefs.writeBoolean("auto_switch_to_earpiece", false);
                        setAudioSwitchOnProximity(false);
                        setAudioRoute(false);
                        break;
                }
            }
        });
    }

    //endregion

    @Override
    public String toString() {
        // Snapshot of the route, proximity, volume and solo state for logging.
        return
                " [" + "currentlyInSpeakerMode=" + currentlyInSpeakerMode
                        + ", cachedConfiguredRoute=" + cachedConfiguredRoute
                        + ", autoSwitchOnProximity=" + autoSwitchOnProximity
                        + ", existingStreamVolume=" + existingStreamVolume
                        + ", soloCount=" + soloCount + "]";
    }


}
