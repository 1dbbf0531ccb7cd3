/*
 * Receives a broadcast and hands a version check to the application's low-priority general
 * background executor, so onReceive returns at once and no network work runs on the main thread.
 */
package com.norvibex.lanvodex.System;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvibex.lanvodex.Debug.BuildDownloader;

public class UpgradeCheckerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(new CheckForUpgradeRunnable());
    }

    private static class CheckForUpgradeRunnable implements Runnable {

        @Override
        public void run() {
            // Passes null to checkVersionNumber.
            BuildDownloader.checkVersionNumber(null);
        }
    }


}
