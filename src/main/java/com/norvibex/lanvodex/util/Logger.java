package com.norvibex.lanvodex.util;

import com.norvibex.lanvodex.Utils.RVLog;

/** Named logger of the older classes; writes through the app's RVLog under the same name. */
public class Logger {

    private final RVLog rvLog;

    public Logger(String name) {
        rvLog = new RVLog(name);
    }

    public void log(String message) {
        rvLog.info(message);
    }
}
