/*
 * Named Looper thread that starts itself in its constructor, ready for handlers.
 */
package com.norvibex.lanvodex.System;

import android.os.HandlerThread;

public class LanvodexInternalDispatcher extends HandlerThread{

    public LanvodexInternalDispatcher(){
        super("LanvodexInternalDispatcher");
        start();
    }
}
