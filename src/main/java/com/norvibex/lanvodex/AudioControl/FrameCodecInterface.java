/*
 * Contract for reading and writing an audio message frame by frame. The position is set by byte
 * seeks, and the codec carries an AudioMessageCache, a message id and a latency counted in frames.
 */
package com.norvibex.lanvodex.AudioControl;

public interface FrameCodecInterface
    {
    // reads next frame from source
    public AudioFrame readFrame();

    public void writeFrame(byte version, int sequenceNumber, long timestamp, int buflen, byte[] buf);

    public void seekTo(int seekByte);

    public void seekToTrustedByte(int trustedByte);


    public void stopReading();

    public void stopWriting();

    public void setCache(AudioMessageCache _cache);

    public AudioMessageCache getCache();

    public String getMessageId();

    public int getLatencyInFrames();

    }
