/*
 * Declares one audio send: it takes a JSON message header, an endpoint and a report string,
 * returns a SessionManagerRequest, and may throw any Exception.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.Network.SessionManagerRequest;

import org.json.JSONObject;

public interface AudioMessagingUtilities {
  SessionManagerRequest sendAudioMessage(@NonNull JSONObject messageHeader, @NonNull String endPoint,
                    @NonNull String reportString) throws Exception ;
}
