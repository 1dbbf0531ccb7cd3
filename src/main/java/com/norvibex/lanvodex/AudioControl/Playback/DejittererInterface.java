/*
 * Contract for a playback dejitterer: it is given a cache and stretch-factor limits, and it
 * reports a time-stretch factor for a band0 value.
 */
package com.norvibex.lanvodex.AudioControl.Playback;

import com.norvibex.lanvodex.AudioControl.AudioMessageCache;

public interface DejittererInterface
{
    public float getRecommendedStretchFactor(int band0);

    public void setCache(AudioMessageCache cache);

    public void setMinMaxTimeStretchFactor(float min, float max);

    public void setCurrentFactor(float currentFactor);
}
