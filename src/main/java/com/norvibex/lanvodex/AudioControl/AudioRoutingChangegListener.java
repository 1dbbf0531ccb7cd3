/*
 * Receives audio routing change callbacks, which are available from API level 24 (N), and takes no
 * action on them.
 */
package com.norvibex.lanvodex.AudioControl;

import android.annotation.TargetApi;
import android.media.AudioRouting;
import android.os.Build;

import com.norvibex.lanvodex.Utils.RVLog;

@TargetApi(Build.VERSION_CODES.N)
public class AudioRoutingChangegListener implements AudioRouting.OnRoutingChangedListener {
    RVLog logger = new RVLog("AudioRoutingChangegListener");
    @Override
    public void onRoutingChanged(AudioRouting audioRouting) {
    }
}
