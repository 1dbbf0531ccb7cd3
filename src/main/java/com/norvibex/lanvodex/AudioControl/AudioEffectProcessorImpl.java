/*
 * Applies Android platform audio effects: automatic gain control and noise suppression on an
 * AudioRecord's session as stored preferences ask, and a LoudnessEnhancer on an AudioTrack's
 * session. The gain lives in loudnessGainmB, so setLoudnessGain only stages a value that the next
 * enableLoudnessEnhancer call applies, and resetLoudnessEnhancer restores the default. At most one
 * enhancer is held; each enable releases the previous one first. Exceptions from the effect calls
 * go to ErrorReporter and the method returns false.
 */
package com.norvibex.lanvodex.AudioControl;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.NoiseSuppressor;

import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Settings.AudioSettingFirebaseEvents;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;

public class AudioEffectProcessorImpl implements AudioEffectProcessorInterface {
    private static final RVLog logger = new RVLog("AudioEffectProcessorImpl");
    // Gain is in 'mB' (millibels) unit (0.01 dB(decibel))
    private int loudnessGainmB = DEFAULT_LOUDNESS_GAINMB;
    private LoudnessEnhancer mLoudnessEnhancer = null;

    public static boolean isAutomaticGainControlAvailable(){
        return AutomaticGainControl.isAvailable();
    }

    /**
     * Reads "audio_custom_gain_control"; returns 0 when preferences are not loaded or the key is
     * absent.
     */
    @Override
    public int getCustomGainValue() {
        int customGain=0;
        PreferencesCache preferences = LanvodexApplication.getInstance()
                .getPreferences();
        if (preferences != null)
            customGain = preferences.readInt("audio_custom_gain_control", 0);
        return customGain;
    }

    /**
     * Missing preferences count as AGC enabled. Returns true only when an AGC was created and
     * enabled. When the user has it off, an AGC is created on the session only to be disabled and
     * released at once, and the result is false. A null recorder fails only in branches that read
     * its session id, and that exception is reported.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean setAutomaticGainControl(AudioRecord recorder) {
        AudioEffect agc;
        try {
            PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
            if(preferences == null || preferences.readBoolean("audio_automatic_gain_control", false)){
                if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_TRACE)
                    logger.trace("User has enabled Automatic Gain Control");
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(recorder.getAudioSessionId());
                    if (agc != null)
                        if (agc.setEnabled(true) == AudioEffect.SUCCESS)
                            return true;
                }
            }
            else if(AutomaticGainControl.isAvailable()){
                agc = AutomaticGainControl.create(recorder.getAudioSessionId());
                if(agc!=null){
                    agc.setEnabled(false);
                    agc.release();
                    return false;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return false;
    }

    public static boolean isNoiseSuppressionAvailable(){
        return NoiseSuppressor.isAvailable();
    }

    /**
     * Unlike setNoiseSuppression, missing preferences give false here.
     */
    public boolean hasUserEnabledNoiseSuppression() {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        if(preferences != null) {
            return preferences.readBoolean("noise_suppression", false);
        }
        return false;
    }

    /**
     * Same flow as setAutomaticGainControl but for NoiseSuppressor, except that a null recorder is
     * reported and rejected before any effect is touched.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean setNoiseSuppression(AudioRecord recorder) {
        AudioEffect noiseSuppression;
        try {
            PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
            if (recorder == null) {
                ErrorReporter.report(new Exception(
                        "Empty recorder"));
                return false;
            }
            if (preferences == null || preferences.readBoolean("noise_suppression", false)) {
                if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_TRACE)
                    logger.trace("User has enabled system Noise Suppression");
                if (NoiseSuppressor.isAvailable()) {
                    if (Debug.AudioTrackNativeInterface.logLevel <= RVLog.LOG_TRACE)
                        logger.trace("System Noise Suppression effect is available");
                    noiseSuppression = NoiseSuppressor.create(recorder.getAudioSessionId());
                    if (noiseSuppression != null)
                        if (noiseSuppression.setEnabled(true) == AudioEffect.SUCCESS)
                            return true;
                }
            } else if ((NoiseSuppressor.isAvailable())){
                noiseSuppression = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (noiseSuppression != null) {
                    noiseSuppression.setEnabled(false);
                    noiseSuppression.release();
                    return false;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return false;
    }

    /**
     * Accepts only non-negative gains in whole decibels, that is multiples of 100 mB. 300 (3 dB)
     * is applied; 250 or -100 return false and leave the current enhancer as it is. Gain 0 builds
     * a new enhancer at target 0 but leaves it disabled, returning whether disabling succeeded;
     * positive gains enable it. Both paths send the gain to AudioSettingFirebaseEvents.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean enableLoudnessEnhancer(AudioTrack audioTrackObj) {
        if (audioTrackObj != null){
            try {
                if (loudnessGainmB < 0 || loudnessGainmB % 100 != 0) {
                    return false;
                } else if (loudnessGainmB == 0) {
                    // The old enhancer is released before the new one is created on the session.
                    releasePreviousLoudnessEnhancer();
                    mLoudnessEnhancer = new LoudnessEnhancer(audioTrackObj.getAudioSessionId());
                    mLoudnessEnhancer.setTargetGain(loudnessGainmB);
                    AudioSettingFirebaseEvents.Companion.setFirebaseEventForLoudnessEnhancement(loudnessGainmB);
                    //Disables loudness enhancer effect
                    return (mLoudnessEnhancer.setEnabled(false) == AudioEffect.SUCCESS);
                } else {
                    releasePreviousLoudnessEnhancer();
                    mLoudnessEnhancer = new LoudnessEnhancer(audioTrackObj
                            .getAudioSessionId());
                    mLoudnessEnhancer.setTargetGain(loudnessGainmB);
                    AudioSettingFirebaseEvents.Companion.setFirebaseEventForLoudnessEnhancement(loudnessGainmB);
                    return (mLoudnessEnhancer.setEnabled(true) == AudioEffect.SUCCESS);
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
        return false;
    }

    /**
     * The field is nulled in finally even when release throws, so the next enable always builds a
     * fresh enhancer.
     */
    private void releasePreviousLoudnessEnhancer(){
        if (mLoudnessEnhancer != null) {
            try {
                mLoudnessEnhancer.release();
            } catch (Exception ignore) {
                // if mLoudnessEnhancer.release throws any exception then just
                // make mLoudnessEnhancer null.
            } finally {
                mLoudnessEnhancer = null;
            }
        }
    }

    /**
     * Puts the stored gain back to DEFAULT_LOUDNESS_GAINMB. If an enhancer exists, it sets the
     * enhancer's target to that value and disables it without releasing it; the analytics event is
     * sent only in that case.
     */
    @SuppressLint("NewApi")
    @Override
    public void resetLoudnessEnhancer() {
        loudnessGainmB = DEFAULT_LOUDNESS_GAINMB;
        if (mLoudnessEnhancer != null) {
            mLoudnessEnhancer.setTargetGain(DEFAULT_LOUDNESS_GAINMB);
            //Disables loudness enhancer effect
            mLoudnessEnhancer.setEnabled(false);
            AudioSettingFirebaseEvents.Companion.setFirebaseEventForLoudnessEnhancement(loudnessGainmB);
        }
    }

    /**
     * Only stored; the live enhancer does not change until enableLoudnessEnhancer runs again.
     */
    @Override
    public void setLoudnessGain(int gainValuemB) {
        loudnessGainmB = gainValuemB;
    }

    @Override
    public int getLoudnessGain() {
        return loudnessGainmB;
    }
}
