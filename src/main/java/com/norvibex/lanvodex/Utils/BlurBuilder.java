package com.norvibex.lanvodex.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Decides whether blurred image backgrounds are drawn on this device.
 */
public final class BlurBuilder {

    private BlurBuilder() {
    }

    /**
     * Blurring needs the intrinsic blur of API 17 and later, and is skipped on low-RAM devices,
     * where it costs too much memory.
     */
    public static boolean isBlurSupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || !activityManager.isLowRamDevice();
    }
}
