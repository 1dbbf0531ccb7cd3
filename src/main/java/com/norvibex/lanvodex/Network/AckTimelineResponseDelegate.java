/*
 * Tracks the result of the ack-timeline request in three volatile fields that the network client
 * writes through its delegate callbacks and that a background worker polls. markAckTimelinePending
 * clears the success flag and sets the pending flag before a request goes out. The success
 * callback clears pending and sets success. The failure callback clears both flags and keeps the
 * failed request, so that isCancelled and getFailedReq can inspect it later.
 */
package com.norvibex.lanvodex.Network;

import org.json.JSONObject;

public class AckTimelineResponseDelegate implements RVNetClientDelegate {

    private volatile Boolean ackTimeLineReqPending = false;
    private volatile Boolean ackTimeLineSuccess = false;
    /**
     * Set only by didFailWithError; stays null until a failure is reported.
     */
    private volatile SessionManagerRequest failedReq = null;


    public void markAckTimelinePending() {
        ackTimeLineSuccess = false;
        ackTimeLineReqPending = true;
    }


    public boolean isAckTimelinePending() {
        return ackTimeLineReqPending;
    }

    public boolean hasAckTimelineSucceeded() {
        return ackTimeLineSuccess;
    }

    public boolean isCancelled() {
        // True only after a failure has stored a request, and only when that request reports
        // cancellation, either through its flag or through its STATUS_CANCELLED status.
        return failedReq != null
                &&   (failedReq.isCancelled() || failedReq.getStatus() == SessionManagerRequest.STATUS_CANCELLED);
    }


    public SessionManagerRequest getFailedReq() {
        return failedReq;
    }

    @Override
    public void didSuccessfullyConnect(SessionManagerRequest req) {
        // no-op
    }

    @Override
    public void didReceiveChunk(SessionManagerRequest req, int status, byte[] bytes) {
        // no-op
    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest req, JSONObject jsonObject) {
        // no-op
    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest req, int status, String statusText) {

        ackTimeLineReqPending = false;
        ackTimeLineSuccess = true;
        // Returns null, so the client gets no RequestResult from this delegate.
        return null;
    }

    @Override
    public void didFailWithError(SessionManagerRequest failedReq, String error, int status) {

        ackTimeLineReqPending  = false;
        ackTimeLineSuccess = false;
        this.failedReq = failedReq;

    }



}
