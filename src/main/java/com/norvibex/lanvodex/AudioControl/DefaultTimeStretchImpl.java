/*
 * Java wrapper around a native time-stretch engine that is reached through an opaque long handle.
 * The constructor initializes it at factor 1.0. processOneFrame and setStretchFactor pass the
 * handle to native code, and releaseResources frees it and sets it to 0.
 */
package com.norvibex.lanvodex.AudioControl;

public class DefaultTimeStretchImpl implements TimeStretchInterface
    {


    /**
     * Native handle; 0 means no engine is allocated.
     */
    private long context;
    private float factor;

    public DefaultTimeStretchImpl()
        {
        initialize(1.0F);
        }




    /**
     * Releases any existing handle before allocating a new one, so calling it again replaces the
     * engine instead of keeping two.
     */
    @Override
    public void initialize(float _factor)
        {
        factor = _factor;
        if (context != 0)
            {
            releaseResourcesNative(context);
            }
        context = initializeNative(factor); 
        }
    
    @Override
    public void releaseResources()
        {
        // After this call context is 0, so a later initialize skips the release step.
        releaseResourcesNative(context);
        context = 0;
        }
    
    @Override
    public boolean processOneFrame(byte[] in, byte[] out)
        {
        return processOneFrameNative(context, in, out);
        }


    @Override
    public int setStretchFactor(float new_factor)
        {
        // Rejects 0 and values outside [-2, 4], returning 1 without changing factor. For example,
        // 5.0 returns 1, while 0.5 is stored and the native result is returned.
        if (new_factor == 0.0 || new_factor < -2.0 || new_factor > 4.0)
            {
            return 1;
            }
        factor = new_factor;
        return setStretchFactorNative(context, new_factor);
        }


    @Override
    public float getStretchFactor()
        {
        return factor;
        }



    private static native long initializeNative(float factor);
    private static native void releaseResourcesNative(long context);
    private static native boolean processOneFrameNative(long context, byte[] in, byte[] out);
    private static native int setStretchFactorNative(long context, float factor);
    }
