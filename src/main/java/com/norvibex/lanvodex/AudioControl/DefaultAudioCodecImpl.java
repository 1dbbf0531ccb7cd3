/*
 * Wraps a native audio codec behind AudioCodecInterface. The constructor asks a static native
 * method for a context handle, and every later native call receives that handle. A handle of -1
 * marks a failed native link: encode, decode and conceal then skip the native call, while
 * setQuality, enableDTX and setEncoderType still pass it through. Each decode result is checked
 * for a crossed-codec rejection, which is logged and sent as an analytics event once per instance.
 */
package com.norvibex.lanvodex.AudioControl;

import com.norvibex.lanvodex.Analytics.MPHelper;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;

import org.json.JSONObject;

public class DefaultAudioCodecImpl implements AudioCodecInterface
{
    private static final RVLog logger = new RVLog("DefaultAudioCodecImpl");

    /**
     * Status codes returned by decodeFrameNative; only the crossed-codec value gets special
     * handling here.
     */
    static final int DECODE_OK                    = 0;
    static final int DECODE_REJECTED_CROSSED_CODEC = 1;

    /**
     * Native handle from initCodecManager; -1 means no context exists, and it stays -1 if linking
     * fails.
     */
    private long context = -1;
    private static final boolean dtxStatus = true;

    /**
     * Guards the crossed-codec report so it happens once; volatile makes the set value visible to
     * other threads calling decodeFrame.
     */
    private volatile boolean reportedCrossedCodecFrame = false;

    private int mEncoderType = 4;

    public DefaultAudioCodecImpl(int encoderType) {
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        // Only debug builds replace this default with the "encoder_bitrate_setting" preference.
        int encodeBitRate = 2;
        if(BuildConfigUtil.Companion.isDebugBuild())
        {
            encodeBitRate = preferences.readInt("encoder_bitrate_setting", encodeBitRate);
        }
        mEncoderType = encoderType;
        String archType = "";
        try
        {
            // Read before the native call so the catch block can include the architecture in its
            // log and error report.
            archType = System.getProperty("os.arch");
            logger.info("OS.ARCH " + archType);

            // Init codec manager and associate it with this generated ID
            context = initCodecManager(mEncoderType, encodeBitRate, dtxStatus);

        }
        catch (java.lang.UnsatisfiedLinkError e)
        {

            logger.error("OS.ARCH" + archType);
            ErrorReporter.log("OS.ARCH " + archType);
            ErrorReporter.report(e);
            // Leaves the handle at -1 so encode, decode and conceal become no-ops instead of
            // calling unlinked natives.
            context = -1;
        }
    }


    @Override
    public int setQuality(int quality) {
        return setQualityNative(context, quality);
    }

    /**
     * Enable or disable discontinuous transmission
     */
    @Override
    public void enableDTX(boolean enableDTX) {

        enableDTXNative(context, enableDTX);
    }

    /**
     * Reconfigure codec for specific encoder
     */
    @Override
    public int setEncoderType(int encoderType) {
        mEncoderType = encoderType;
        return setEncoderTypeNative(context, encoderType);
    }

    @Override
    public int getEncoderType() {
        return mEncoderType;
    }

    @Override
    public int encodeFrame(byte[] pcm_samples, byte[] encodedBuffer) {
        if(context != -1)
        {
            return encodeFrameNative(context, pcm_samples,encodedBuffer);
        }
        // Without a context, returns 0 and leaves encodedBuffer unchanged.
        return 0;
    }

    @Override
    public void decodeFrame(int encoderType, byte[] encoded, int frame_size,
                            byte[] decodedBuffer) {
        if(context != -1)
        {
            int code = decodeFrameNative(context, encoderType, encoded, frame_size, decodedBuffer);
            // For example, if decodeFrameNative returns 1 twice, the first call sets the flag and
            // reports, and the second is skipped; return code 0 never reports.
            if (code == DECODE_REJECTED_CROSSED_CODEC && !reportedCrossedCodecFrame) {
                reportedCrossedCodecFrame = true;
                reportCrossedCodecFrame(encoderType);
            }
        }
    }

    /**
     * Forward an error to Mixpanel when the native decoder rejects a frame whose
     * type doesn't match this manager's encoder type. Fires at most once per instance.
     */
    private void reportCrossedCodecFrame(final int frameEncoderType) {
        // Captured now so the deferred runnable reports the manager type at rejection time, even
        // if setEncoderType changes it later.
        final int managerEncoderType = mEncoderType;
        logger.error("Crossed-codec frame rejected: frame type " + frameEncoderType
                + " on manager built for " + managerEncoderType
                + " - rendered as silence (see EVENT_CROSSED_CODEC_FRAME)");
        // The event is built and sent inside the runnable; a JSON or tracking exception is passed
        // to ErrorReporter, not thrown to the decoder.
        MPHelper.executeMpEvents(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("frame_type", frameEncoderType);
                    params.put("manager_type", managerEncoderType);
                    LanvodexApplication.getInstance().trackMixPanelEvent("/crossed_codec_frame", params);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });
    }

    /**
     * Fills decodedBuffer in place of a missing frame
     */
    @Override
    public void concealMissingFrame(int encoderType, byte[] decodedBuffer)
    {
        if(context != -1)
        {

            concealMissingFrameNative(context, encoderType, decodedBuffer);
        }
    }

    /**
     * Dealloc
     */
    @Override
    public void releaseResource() {
        // Both 0 and -1 count as no native context, so release is skipped for either.
        if(context != 0 && context != -1)
        {

            releaseResourceNative(context);
        }
    }



    /**
     * The second argument receives the constructor's bitrate setting.
     */
    private static native long initCodecManager(int encoderType,int sampleRate,boolean dtxStatus);
    private static native void releaseResourceNative(long context);
    private static native int setQualityNative(long context, int quality);
    private static native void enableDTXNative(long context,boolean enableDTX);
    private static native int setEncoderTypeNative(long context, int encoderType);
    private static native int encodeFrameNative(long context, byte[] pcm_samples, byte[] encodedBuffer);
    private static native int decodeFrameNative(long context,int encoderType, byte[] encoded,int frame_size,
                                                byte[] decodedBuffer);
    private static native void concealMissingFrameNative(long context, int encoderType, byte[] decodedBuffer);
}
