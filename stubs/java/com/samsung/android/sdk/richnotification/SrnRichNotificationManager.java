// Stand-in for the Samsung Rich Notification SDK's SrnRichNotificationManager (vendor jar). No wearable is ever connected to
// this device, so nothing is delivered.
package com.samsung.android.sdk.richnotification;

import android.content.Context;

import java.util.UUID;

public class SrnRichNotificationManager {
    private boolean started;

    public SrnRichNotificationManager(Context context) {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Whether a wearable is connected: never, here. */
    public boolean isConnected() {
        return false;
    }

    /** Sends the notification to the connected wearable; returns its id, or null when none is connected. */
    public UUID notify(SrnRichNotification notification) {
        if (!started) throw new IllegalStateException("start() has not been called");
        return isConnected() ? notification.getId() : null;
    }
}
