package com.norvibex.lanvodex.System;

/**
 * Callback that MessageBroker's executor invokes with each posted key and its data.
 */
public interface NativeMessageObserver {
    void handleMessage(String key, Object data);
}
