/*
 * Contract for a time-stretch stage: initialize, process frames, adjust the factor, release.
 */
package com.norvibex.lanvodex.AudioControl;

public interface TimeStretchInterface
    {
    public void initialize(float _factor);
    public void releaseResources();
    public boolean processOneFrame(byte[] in, byte[] out);
    public int setStretchFactor(float new_factor);
    public float getStretchFactor();
    }
