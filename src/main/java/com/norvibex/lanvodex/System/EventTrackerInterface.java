/*
 * Contract for sending a named analytics event, with optional JSON properties, to a tracker.
 */
package com.norvibex.lanvodex.System;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface EventTrackerInterface {
    void trackMixPanelEvent(@NonNull String event, @Nullable JSONObject props);
}
