package com.norvibex.lanvodex.AudioControl;

import android.media.AudioRecord;
import android.media.AudioTrack;

import com.norvibex.lanvodex.Utils.BuildConfigUtil;

/**
 * getInstance builds a new object on every call. Real effects are used only above Android 11;
 * otherwise a no-op implementation is returned.
 */
public interface AudioEffectProcessorInterface {

    // [0.01dB(decibel) or mB(millibel) unit] boundary of sound level.
    int DEFAULT_LOUDNESS_GAINMB = 0;

    static AudioEffectProcessorInterface getInstance(){
        if(BuildConfigUtil.Companion.isAndroidVersionGreaterThan11()){
            return new AudioEffectProcessorImpl();
        } else {
            return new EmptyAudioEffectProcessorImpl();
        }
    }

    /* Boost Preference Custom volume gain constant */
    int getCustomGainValue();

    // Sets AutomaticGainControl programmatically.
    boolean setAutomaticGainControl(AudioRecord audioRecord);

    //Sets NoiseSuppression programmatically.
    boolean setNoiseSuppression(AudioRecord audioRecord);

    boolean hasUserEnabledNoiseSuppression();

    //Sets LoudnessEnhancer programmatically.
    boolean enableLoudnessEnhancer(AudioTrack audioTrackObj);

    void resetLoudnessEnhancer();

    void setLoudnessGain(int gainValuemB);

    int getLoudnessGain();

}
