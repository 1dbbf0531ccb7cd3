/*
 * Contract for a per-frame volume boost set as a percent.
 */
package com.norvibex.lanvodex.AudioControl;

public interface VolumeBoostInterface
    {
    public void setBoost(int percent);
    public void processFrame(byte[] in, byte[] out, int count);
    public void releaseResources();
    }
