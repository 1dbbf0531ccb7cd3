/*
 * Supplies WorkManager with a configuration that logs at INFO level and above and lets its
 * scheduler hold at most 50 jobs at a time.
 */
package com.norvibex.lanvodex.System;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.norvibex.lanvodex.Utils.RVLog;

public class LanvodexWorkManagerConfigurationProvider implements Configuration.Provider {

    private static final RVLog logger = new RVLog("LanvodexWorkManagerConfigurationProvider");

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).setMaxSchedulerLimit(50).build();
    }
}
