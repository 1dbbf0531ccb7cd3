/*
 * Chooses the playback time-stretch factor from band0 using two states. It returns normal speed
 * until band0 has exceeded 20 on five calls, then returns catch-up speed 1.2 until band0 drops
 * below 20. The state is kept in the catch-up flag and a frame counter, so each result depends on
 * the sequence of earlier calls, not only on the current value.
 */
package com.norvibex.lanvodex.AudioControl.Playback;

import com.norvibex.lanvodex.AudioControl.AudioMessageCache;
import com.norvibex.lanvodex.Utils.RVLog;

/**
 * The default implementation of Dejitterer algorithm. It determines the
 * time stretch factor for Audio Track based on the amount of content in the cache.
 */
public class DefaultDejittererImpl implements DejittererInterface
{
    private AudioMessageCache cache;
    private float maxFactor, minFactor;
    private float currentFactor = 1.0f;
    private static final float CATCHUP_HIGH_BAND_SPEED = 1.2f;
    /**
     * Entry counts band0 only when it is strictly above 20, and exit needs it strictly below 20,
     * so a value of exactly 20 neither counts toward entry nor ends catch-up.
     */
    private static final int CATCHUP_HIGH_BAND_LEVEL = 20;
    private static final int CATCHUP_HIGH_BAND_SWITCH_THRESHOLD = 5;
    /**
     * Counts calls with band0 above the level. These calls need not be consecutive, and the count
     * is cleared only when catch-up starts.
     */
    private int catchup_high_band_frames;
    private boolean catchingUp;

    private RVLog logger = new RVLog("DefaultDejittererImpl");

    public DefaultDejittererImpl(float minFactor, float maxFactor)
    {
        this.minFactor = minFactor;
        this.maxFactor = maxFactor;
    }

    @Override
    public void setCache(AudioMessageCache cache)
    {
        this.cache = cache;
    }

    /**
     * @return Stretch Amount
     */
    @Override
    public float getRecommendedStretchFactor(int band0)
    {
        // For example, the band0 values 25, 25, 10, 25, 25, 25 return 1.0 five times, then 1.2 on
        // the sixth call, which is the fifth value above 20. Later calls keep returning 1.2 until
        // one sees band0 below 20.
        float retVal = 1.0f;

        if(catchingUp)
        {
            if(band0 < CATCHUP_HIGH_BAND_LEVEL)
            {
                // Leaving catch-up returns 1.0 on this same call.
                catchingUp = false;
            }
            else
            {
                retVal = CATCHUP_HIGH_BAND_SPEED;
            }
        }
        else
        {
            if(band0 > CATCHUP_HIGH_BAND_LEVEL)
                catchup_high_band_frames++;

            if(catchup_high_band_frames >= CATCHUP_HIGH_BAND_SWITCH_THRESHOLD)
            {
                catchup_high_band_frames = 0;
                catchingUp = true;
                retVal = CATCHUP_HIGH_BAND_SPEED;
            }
        }

        return retVal;
    }

    @Override
    public void setMinMaxTimeStretchFactor(float min, float max)
    {
        this.minFactor = min;
        this.maxFactor = max;
    }

    @Override
    public void setCurrentFactor(float currentFactor)
    {
        this.currentFactor = currentFactor;
    }
}
