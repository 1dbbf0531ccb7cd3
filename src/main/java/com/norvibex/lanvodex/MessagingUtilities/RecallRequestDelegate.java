/*
 * Network callback for a message recall request that forwards only the outcome to a
 * RecallRequestHandler built from the same recall data. A status-code success goes to
 * handleSuccess, and an error goes to handleFailure with the request's attempt count and retry
 * limit. The connect, chunk and JSON callbacks do nothing.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import com.norvibex.lanvodex.MessageControl.MessageControllerInterface;
import com.norvibex.lanvodex.MessageControl.RecallOperationStateManager;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;

import org.json.JSONObject;

class RecallRequestDelegate implements RVNetClientDelegate {

    private final RecallRequestHandler handler;

    RecallRequestDelegate(JSONObject recallJson, String[] messageIds, String threadId, RecallOperationStateManager stateManager, MessageControllerInterface messageController) {
        handler = new RecallRequestHandler(recallJson, messageIds, threadId,
                stateManager, messageController);
    }

    @Override
    public void didSuccessfullyConnect(SessionManagerRequest request) {

    }

    @Override
    public void didReceiveChunk(SessionManagerRequest request, int result, byte[] chunk) {

    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int result, String error) {
        // Returns null as the request result, and the handler's boolean is not used.
        handler.handleSuccess(result);
        return null;
    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest request, JSONObject result) {

    }

    @Override
    public void didFailWithError(SessionManagerRequest request, String error, int result) {
        // The handler decides from the attempt count and the retry limit whether this failure is
        // final.
        handler.handleFailure(request.getAttempt(), request.getRetryLimit(), result);
    }

}
