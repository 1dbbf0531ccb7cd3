/*
 * Sends each log line to Android's system log, tagged with the current process id.
 */
package com.norvibex.lanvodex.Utils;

import android.util.Log;

/*
 * Android implementation of the log output handler, writing through android.util.Log.
 */

public class LanvodexAndroidOutputLogger implements OutputLoggerInterface
{
    /**
     * Indexed by loglevel, so callers must pass 0 to 4; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int android_level_map[]= {
        Log.VERBOSE,
        Log.DEBUG,
        Log.INFO,
        Log.WARN,
        Log.ERROR
    };

    @Override
    public void println(int loglevel, String log_msg)
    {
        Log.println( android_level_map[loglevel],
                     "lanvodex (" + Integer.toString( android.os.Process.myPid() ) + ") ",
                     log_msg);
    }
}
