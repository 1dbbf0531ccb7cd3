/*
 * Delegate that ignores every network client callback except failures, which it only logs along
 * with the HTTP status and server error text.
 */
package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.Utils.RVLog;

import org.json.JSONObject;

public class SimpleRVNetClientDelegate implements  RVNetClientDelegate {

    private static RVLog logger = new RVLog(SimpleRVNetClientDelegate.class.getSimpleName());

    @Override
    public void didFailWithError(SessionManagerRequest request, String serverError, int httpStatus) {
        logger.error("SimpleRVNetClientDelegate: didFailWithError(): code = " + httpStatus + ", error = " +serverError);

    }

    @Override
    public void  didSuccessfullyConnect(SessionManagerRequest request){

    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest request, JSONObject jsonObject) {

    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest request, int httpStatus, String contentType) {
        // The result is always null, so callers receive no RequestResult from this delegate.
        return null;
    }


    @Override
    public void didReceiveChunk(SessionManagerRequest request, int contentLength, byte[] chunk) {


    }
}
