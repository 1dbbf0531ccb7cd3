/*
 * Wraps a native audio effects processor that is identified by a long handle, which
 * initEffectsProcessor returns and every later native call receives. If creation throws, or the
 * native library cannot be linked, the handle is set to 0, and processEffects and releaseResource
 * then do nothing. The constructor also reads the audio-processing, noise-reduction, AGC, limiter
 * and high-pass filter preferences.
 */
package com.norvibex.lanvodex.AudioControl;

import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;

public class DefaultAudioEffectProcessorImpl
{
    /**
     * Native handle, where 0 stands for no native processor.
     */
    private long context;
    private PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();

    public DefaultAudioEffectProcessorImpl()
    {
        try
        {
            context = initEffectsProcessor();
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
            context = 0;
        }
        catch (UnsatisfiedLinkError e)
        {
            context = 0;
        }

        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        boolean doAudio = prefs.readBoolean(
            "audio_processing",
            Preferences.DEFAULT_AUDIO_RECORD_PROCESSING);

        if (doAudio)
        {
            // The noise-reduction level is read only when audio processing is enabled, and it
            // defaults to 3.
            int nr = this.prefs.readInt(
                "noise_reduction_setting",
                3);
        }

        int targetLevel = this.prefs.readInt("agc_setting",
            Preferences.DEFAULT_AGC_SETTING);

        int floor = this.prefs.readInt("agc_compression_gain_setting",
            Preferences.DEFAULT_AGC_COMPRESSION_GAIN_SETTING);

        boolean limiter = this.prefs.readBoolean("agc_limiter", true);

        boolean hpFilter = this.prefs.readBoolean("high_pass_filter_setting", true);

    }

    public int setNoiseAttenuationLevel(int level)
    {
        return setNoiseAttenuationNative(context, level);
    }

    public void enableHighPassFilter(boolean enable)
    {
        enableHighPassFilterNative(context, enable);
    }

    public int setAGCParameters(int targetLevel, int floor, boolean limiter)
    {
        return setAGCParametersNative(context, targetLevel, floor, limiter);
    }

    public void processEffects(byte[] buffer, byte[] scratch)
    {
        // With no native processor, the buffer is left as it was.
        if(context==0)
            return;

        processEffectsNative(context, buffer, scratch);
    }

    public void releaseResource()
    {
        if(context!=0)
            releaseResourcesNative(context);
    }

    private static native int setNoiseAttenuationNative(long context, int targetLevelDbfs);

    /**
     * A function to turn the high-pass filter on or off
     */
    private static native void enableHighPassFilterNative(long context, boolean enable);

    private static native int setAGCParametersNative(long context, int digitalTargetLevelDbfs,int digitalCompressionGainDb, boolean limiterEnable);

    private static native void processEffectsNative(long context, byte [] buffer, byte [] scratchBuffer);
    private static native void releaseResourcesNative(long context);
    private static native long initEffectsProcessor();
}
