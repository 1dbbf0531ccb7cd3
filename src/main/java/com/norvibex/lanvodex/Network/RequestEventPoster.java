/*
 * Handler on the RequestDispatcher's own looper that turns each Message.what command code into
 * calls on that dispatcher. Requests arrive in msg.obj; cancel parameters arrive in the message
 * Bundle. Because a single looper delivers them, commands run one at a time in the order they were
 * posted. Codes not matched by any case are ignored.
 */
package com.norvibex.lanvodex.Network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

//This handler class processes the command messages posted to the RequestDispatcher's event loop thread
class RequestEventPoster extends Handler {
    /**
     * The dispatcher whose methods every command invokes; set once in the constructor.
     */
    private RequestDispatcher mOuterinstance;

    public RequestEventPoster(RequestDispatcher instance, Looper threadLooper){
        super(threadLooper);
        mOuterinstance = instance;
    }

    // handleMessage defines the operations to perform when msg are received via msg queue
    @Override
    public void handleMessage(Message msg) {
        int command = msg.what;
        // Message.getData creates an empty Bundle if none was attached. Only CANCEL_REQUEST reads
        // it.
        Bundle data = msg.getData();
        switch (command) {


            case SessionManager.DISPATCH_ALL:{
                // not flushing the queue. Just dispatch all requests in the queue
                mOuterinstance.dispatchRequests();
                break;
            }
            // Code 14 is handled exactly like CLEAR_DISPATCH_REQ.
            case 14:
            case SessionManager.CLEAR_DISPATCH_REQ:{
                mOuterinstance.clearQueue();
                break;
            }
            case SessionManager.DUMP_QUEUES:{
                mOuterinstance.printRequestQueue();
                break;
            }

            case SessionManager.DISPATCH_NEXT:{
                mOuterinstance.dispatchNext();
                break;
            }

            // Only queues with the duplicate check; nothing is sent until a DISPATCH_ALL,
            // DISPATCH_NEXT or DISPATCH_REFRESH arrives.
            case SessionManager.ADD_REQUEST:{
                SessionManagerRequest smRequest = (SessionManagerRequest) msg.obj;
                mOuterinstance.addRequestToQueue(smRequest);
                break;
            }
            // Skips the endpoint and message-id tracking, so the request cannot later be cancelled
            // by message id.
            case SessionManager.ADD_TO_QUEUED:{
                SessionManagerRequest smRequest = (SessionManagerRequest) msg.obj;
                mOuterinstance.addRequestToQueuedList(smRequest);
                break;
            }

            // Dispatches the whole queue, not just this request. While paused, the request is only
            // queued.
            case SessionManager.ADD_AND_DISPATCH_REQ:{
                SessionManagerRequest smRequest = (SessionManagerRequest) msg.obj;
                mOuterinstance.addRequestToQueue(smRequest);
                mOuterinstance.dispatchRequests();
                break;
            }

            case SessionManager.CANCEL_REQUEST:{
                mOuterinstance.cancelRequestFromQueue( data );
                break;
            }

            case SessionManager.PAUSE_DISPATCH:{
                mOuterinstance.setPauseAllRequests( true );
                break;
            }

            // Clears the pause before dispatching; otherwise dispatchRequests would still do
            // nothing.
            case SessionManager.DISPATCH_REFRESH:{
                mOuterinstance.setPauseAllRequests( false );
                mOuterinstance.dispatchRequests();
                break;

            }
        }
    }

    // string names of the command codes relayed to the dispatcher
    private String commandToString( int command ){
        // Any code not listed maps to "UNKNOWN".
        String value = "UNKNOWN";
        switch ( command ){
            case SessionManager.ADD_REQUEST:{
                value = "ADD_REQUEST";
                break;
            }
            case SessionManager.ADD_AND_DISPATCH_REQ:{
                value = "ADD_AND_DISPATCH_REQ";
                break;
            }
            case 14:
            case SessionManager.CLEAR_DISPATCH_REQ:{
                value = "CLEAR_DISPATCH_REQ";
                break;
            }

            case SessionManager.DISPATCH_ALL:{
                value = "DISPATCH_ALL";
                break;
            }
            case SessionManager.DISPATCH_NEXT:{
                value = "DISPATCH_NEXT";
                break;
            }

            case SessionManager.CANCEL_REQUEST:{
                value = "CANCEL_REQUEST";
                break;
            }

            case SessionManager.DISPATCH_REFRESH:{
                value = "DISPATCH_REFRESH";
                break;
            }
            case SessionManager.ADD_TO_QUEUED:{
                value = "ADD_TO_QUEUED";
                break;
            }

            case SessionManager.PAUSE_DISPATCH:{
                value = "PAUSE_DISPATCH";
                break;
            }

            case SessionManager.DUMP_QUEUES:{
                value = "DUMP_QUEUES";
                break;
            }
        }

        return value;
    }
}
