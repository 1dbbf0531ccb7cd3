// Stand-in for the Samsung Rich Notification SDK's SrnImageAsset (vendor jar): a named bitmap for a notification.
package com.samsung.android.sdk.richnotification;

import android.content.Context;
import android.graphics.Bitmap;

public class SrnImageAsset {
    public SrnImageAsset(Context context, String id, Bitmap bitmap) {
    }
}
