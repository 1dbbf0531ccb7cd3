package com.norvibex.lanvodex.Network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//This handler class processes the command messages posted to the RequestDispatcher's event loop thread
class RequestEventPoster extends Handler {
    private RequestDispatcher mOuterinstance;

    /**
     * Bound to the dispatcher thread's looper, so every command runs one at a time on that single
     * thread.
     */
    public RequestEventPoster(RequestDispatcher instance, Looper threadLooper){
        super(threadLooper);
        mOuterinstance = instance;
    }

    // handleMessage defines the operations to perform when msg are received via msg queue
    @Override
    public void handleMessage(Message msg) {
        // Codes not listed in the switch are dropped without effect.
        int command = msg.what;
        Bundle data = msg.getData();
        switch (command) {


            case 7010:{ // DISPATCH_ALL
                // not flushing the queue. Just dispatch all requests in the queue
                mOuterinstance.dispatchRequests();
                break;
            }
            // Code 14 is handled exactly like 7004.
            case 14:
            case 7004:{ // CLEAR_DISPATCH_REQ
                mOuterinstance.clearQueue();
                break;
            }
            case 7006:{ // DUMP_QUEUES
                mOuterinstance.printRequestQueue();
                break;
            }

            case 7007:{ // DISPATCH_NEXT
                mOuterinstance.dispatchNext();
                break;
            }

            // msg.obj must be a SessionManagerRequest or the cast throws; a null obj is ignored by
            // addRequestToQueue.
            case 7009:{ // ADD_REQUEST
                SessionManagerRequest smRequest = (SessionManagerRequest) msg.obj;
                mOuterinstance.addRequestToQueue(smRequest);
                break;
            }
            case 7008:{ // ADD_TO_QUEUED
                SessionManagerRequest smRequest = (SessionManagerRequest) msg.obj;
                mOuterinstance.addRequestToQueuedList(smRequest);
                break;
            }

            // Adding and dispatching happen in one message, so no other command runs between them.
            case 7003:{ // ADD_AND_DISPATCH_REQ
                SessionManagerRequest smRequest = (SessionManagerRequest) msg.obj;
                mOuterinstance.addRequestToQueue(smRequest);
                mOuterinstance.dispatchRequests();
                break;
            }

            // Reads endpoint, message_id and an optional queued_status from the message's Bundle,
            // which is empty when no data was set.
            case 7005:{ // CANCEL_REQUEST
                mOuterinstance.cancelRequestFromQueue( data );
                break;
            }

            // Stops only dispatchRequests; DISPATCH_NEXT still takes one request while paused.
            case 7002:{ // PAUSE_DISPATCH
                mOuterinstance.setPauseAllRequests( true );
                break;
            }

            // Unpauses and sends everything queued during the pause.
            case 7001:{ // DISPATCH_REFRESH
                mOuterinstance.setPauseAllRequests( false );
                mOuterinstance.dispatchRequests();
                break;

            }
        }
    }

    // string names of the command codes relayed to the dispatcher
    private String commandToString( int command ){
        String value = "UNKNOWN";
        switch ( command ){
            case 7009:{
                value = "ADD_REQUEST";
                break;
            }
            case 7003:{
                value = "ADD_AND_DISPATCH_REQ";
                break;
            }
            case 14:
            case 7004:{
                value = "CLEAR_DISPATCH_REQ";
                break;
            }

            case 7010:{
                value = "DISPATCH_ALL";
                break;
            }
            case 7007:{
                value = "DISPATCH_NEXT";
                break;
            }

            case 7005:{
                value = "CANCEL_REQUEST";
                break;
            }

            case 7001:{
                value = "DISPATCH_REFRESH";
                break;
            }
            case 7008:{
                value = "ADD_TO_QUEUED";
                break;
            }

            case 7002:{
                value = "PAUSE_DISPATCH";
                break;
            }

            case 7006:{
                value = "DUMP_QUEUES";
                break;
            }
        }

        return value;
    }
}
