// Stand-in for the Samsung Rich Notification SDK's Srn (vendor jar): the SDK entry point.
package com.samsung.android.sdk.richnotification;

import android.content.Context;

public class Srn {
    public Srn() {
    }

    public void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("context == null");
    }
}
