/*
 * Process-wide singleton that sits between one audio source and one render device. Source
 * callbacks (buffer requests, errors, completion) go up to whichever source was set last, and
 * control calls (pause, resume, loudness, speed, routing) go down to the device. Both
 * setRenderSource and setRenderDevice must have been called before the first forwarded call, since
 * each forward uses its field directly.
 */
package com.norvibex.lanvodex.AudioControl.Playback;

import com.norvibex.lanvodex.AudioControl.AudioUtils;

public class AudioRenderMixer implements AudioUtils.OnRenderedAudioSourceListener, AudioRenderInterface
{
	private static volatile AudioRenderMixer Instance;
	private AudioRenderInterface downstreamRenderer;
	private AudioUtils.OnRenderedAudioSourceListener upStreamSource;

	/**
	 * Synchronized so two threads asking at once cannot create two mixers.
	 */
	public static synchronized AudioRenderMixer getInstance(){
		if (null == Instance) {
			Instance = new AudioRenderMixer();
		}

		return Instance;
	}

	private AudioRenderMixer() {
	}

	public void setRenderDevice(AudioRenderInterface rendererDevice){
		this.downstreamRenderer = rendererDevice;
	}

	@Override
	public boolean onReadyToRenderAudio( byte[] returnValue ) {
		// The renderer's buffer requests are answered by the current source, such as a player's
		// dataListener.
		return upStreamSource.onReadyToRenderAudio( returnValue );
	}

	@Override
	public void onRenderError( int code ) {
		upStreamSource.onRenderError( code );
	}

	@Override
	public void resetAudioPlayLoudness()
	{
		downstreamRenderer.resetAudioPlayLoudness();
	}

	@Override
	public void enahanceAudioPlayLoudnessByFactor( int percentIncrease, String onThreadId )
	{
		downstreamRenderer.enahanceAudioPlayLoudnessByFactor( percentIncrease, onThreadId );
	}

	@Override
	public boolean setRenderSource( AudioUtils.OnRenderedAudioSourceListener callback ) {
		// Replaces any previous source, so only one source is fed at a time; always returns true.
		this.upStreamSource = callback;
		return true;
	}

	@Override
	public void pausePlayback()
	{
		downstreamRenderer.pausePlayback();
	}

	@Override
	public void resumePlayback( String onThreadId )
	{
		downstreamRenderer.resumePlayback( onThreadId );
	}

	@Override
	public void onRenderComplete(){
		upStreamSource.onRenderComplete();
	}

	@Override
	public void speedUpAudioPlayByFactor( float speedUp )
	{
		downstreamRenderer.speedUpAudioPlayByFactor( speedUp );
	}

	@Override
	public void setAudioRouteBasedUponProximitySensor( boolean isProximitySensorBlocked, String onThreadId )
	{
		downstreamRenderer.setAudioRouteBasedUponProximitySensor( isProximitySensorBlocked, onThreadId );
	}
}
