/*
 * Control surface a player uses to drive an audio output: it sets the callback that supplies
 * buffers, pauses and resumes on a thread id, and adjusts loudness, speed and proximity-based
 * routing.
 */
package com.norvibex.lanvodex.AudioControl.Playback;

import com.norvibex.lanvodex.AudioControl.AudioUtils;

public interface AudioRenderInterface
{
    public boolean setRenderSource(AudioUtils.OnRenderedAudioSourceListener callback);
    public void enahanceAudioPlayLoudnessByFactor(int percentIncrease, String onThreadId);
    public void resetAudioPlayLoudness();
    public void pausePlayback();
    public void resumePlayback( String onThreadId );
    public void speedUpAudioPlayByFactor( float speedUp );
	public void setAudioRouteBasedUponProximitySensor( boolean isProximitySensorBlocked, String onThreadId );
}
