/*
 * Declares capture operations: attaching a sink for recorded audio and pausing recording with two
 * flags.
 */
package com.norvibex.lanvodex.AudioControl.Record;

import com.norvibex.lanvodex.AudioControl.AudioUtils;

public interface AudioCaptureInterface
{
	public boolean setRecordingSink(AudioUtils.OnRecordedAudioSinkListener sinks);	
	public void pauseRecording(boolean flush, boolean progressCallback);
}
