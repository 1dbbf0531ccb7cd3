/*
 * Builds the request that fetches one message's body from get_body.
 */
package com.norvibex.lanvodex.Network;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.MessageControl.MessageHeader;

public class RequestUtils {
    public RequestUtils() {
    }

    @NonNull
    public static SessionManagerRequest createSyncMessageBodyFetchRequest(@NonNull String messageId, MessageHeader.CONTENT_TYPES conentType) {
        SessionManagerRequest request = new SessionManagerRequest();
        request.setEndpoint("get_body");
        request.setContentType(conentType);
        request.setSocketTimeout(SessionManager.MESSAGE_FETCH_TIMEOUT);
        request.addQueryArg("message_id" , messageId );
        request.addQueryArg("Rv_session_key" , SessionManager.getInstance().getSessionKey());
        request.setScanMode( RVNetClient.SCAN_MODE_BINARY  );
        request.setMeAsSyncRequest(true);
        request.setRetryLimit(0);
        request.setDontRetry(true);
        return request;
    }


}
