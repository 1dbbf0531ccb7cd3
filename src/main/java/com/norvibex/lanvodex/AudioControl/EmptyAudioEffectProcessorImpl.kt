/*
 * Supplies an `AudioEffectProcessorInterface` that applies no effects. Every method does nothing
 * or returns false or 0, so callers see each effect as unavailable and the gain as zero.
 */
package com.norvibex.lanvodex.AudioControl

import android.media.AudioRecord
import android.media.AudioTrack

class EmptyAudioEffectProcessorImpl : AudioEffectProcessorInterface {

    /**
     * Returning false reports that no loudness enhancer was attached to the track, whatever track
     * is passed, including null.
     */
    override fun enableLoudnessEnhancer(audioTrack: AudioTrack?): Boolean {
        return false
    }

    override fun resetLoudnessEnhancer() {
        // No-op: this is an empty implementation
    }

    override fun getLoudnessGain(): Int {
        return 0
    }

    override fun getCustomGainValue(): Int {
        return 0
    }

    override fun setLoudnessGain(gain: Int) {
        // No-op: this is an empty implementation
    }

    /**
     * Returning false reports that suppression was not applied, for any recorder including null.
     */
    override fun setNoiseSuppression(audioRecord: AudioRecord?): Boolean {
        return false
    }

    override fun setAutomaticGainControl(audioRecord: AudioRecord?): Boolean {
        return false
    }

    override fun hasUserEnabledNoiseSuppression(): Boolean {
        return false
    }
}
