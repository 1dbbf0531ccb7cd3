/*
 * Queues SessionManagerRequests by priority and hands them one by one to a Dispatcher callback,
 * allowing only one queued request per endpoint and message id. Its methods are driven by command
 * messages handled on its own HandlerThread through RequestEventPoster, reached via
 * getRequestDispatchHandler. addRequestToQueue records a request in requestSetMap and offers it to
 * dispatcherQueue. dispatchNext polls the highest-priority request, drops its tracking entry and
 * calls the Dispatcher. setDispatcher must be called first, or polled requests are discarded.
 */
package com.norvibex.lanvodex.Network;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;

// request dispatcher is an interim layer between the client and the SessionManager and is responsible for queueing of requests such that a message id is queued only once per endpoint
public class RequestDispatcher
{
    /**
     * Ordered by RequestComparator, so higher getPriority values are polled first.
     */
    private final DispatcherQueue dispatcherQueue;
    private HandlerThread eventHandlerThread = null;
    private RequestEventPoster requestEventPostMan = null;
    private Dispatcher mDispatcher;

    // map from endpoint to the queued requests of that endpoint, keyed by message id
    private final Map<String, Map<String, SessionManagerRequest>> requestSetMap;
    /**
     * Checked only by dispatchRequests. dispatchNext ignores it, so a paused dispatcher still
     * sends a request on an explicit DISPATCH_NEXT.
     */
    private volatile boolean pauseAllRequests;

    RequestDispatcher()
    {
        // The request comparator determines the order in which requests are executed.
        dispatcherQueue = new DispatcherQueue(SessionManager.MAX_CONCURRENT_OPERATIONS, new RequestComparator());
        requestSetMap = new ConcurrentHashMap<>();
        pauseAllRequests = false;

        // Each dispatcher starts a live thread here that runs until shutdown quits it.
        initEventLoopHandler();
    }

    void setDispatcher( Dispatcher dispatcher ){
        mDispatcher = dispatcher;
    }

    private void initEventLoopHandler()
    {
        eventHandlerThread = new HandlerThread("RequestDispatcher");
        eventHandlerThread.start();
        // Register the HandlerThread thread's Looper to a Handler
        Looper threadLooper = eventHandlerThread.getLooper();
        // Binding the handler to this looper makes every posted command run on the
        // RequestDispatcher thread, one at a time.
        requestEventPostMan = new RequestEventPoster(this,threadLooper);
    }

    Handler getRequestDispatchHandler(){
        return requestEventPostMan;
    }

    /**
     * Bypasses requestSetMap, so no duplicate check is made, and cancelRequestFromQueue, which
     * looks requests up in that map, never finds it.
     */
    void addRequestToQueuedList( SessionManagerRequest request ){
        if( dispatcherQueue != null )
            dispatcherQueue.enqueueRequest(request);
    }

    /**
     * Reads "endpoint", "message_id" and "queued_status", which default to "", "" and -1. A null
     * bundle, an unknown endpoint or an unknown message id does nothing. With no queued_status,
     * the request's own getQueStatus is passed to dispatcherQueue.remove.
     */
    void cancelRequestFromQueue( @Nullable Bundle messageBundle ){
        if( messageBundle != null ){
            String key = messageBundle.getString("endpoint", "");
            String messageId = messageBundle.getString("message_id", "");
            int identifier = messageBundle.getInt("queued_status", -1 );

            Map<String,SessionManagerRequest> requestSet = requestSetMap.get(key);
            if( requestSet != null ){
                SessionManagerRequest request = requestSet.remove(messageId);
                if( request != null ){
                    request.setCancelled(true);
                    if( identifier == -1 ){
                        identifier = request.getQueStatus();
                    }
                    dispatcherQueue.remove(identifier, request);
                }
            }
        }
    }

    /**
     * The size is taken once before the loop, so exactly that many polls happen. For example, 3
     * queued requests give 3 dispatchNext calls. The pause flag is checked only at the start.
     */
    void dispatchRequests(){
        if( !pauseAllRequests ) {
            int size = dispatcherQueue.size();
            while ( size > 0 ) {
                dispatchNext();
                size--;
            }
        }
    }

    /**
     * Dedupes on endpoint plus message id. If "get_body"/"m1" is already tracked, a second request
     * for it is not offered and is marked STATUS_EXECUTING_BY_OTHER, while the first stays queued.
     */
    void addRequestToQueue( SessionManagerRequest request)
    {
        if( request == null )
            return;

        String endpoint = request.getEndpoint();
        String messageId = request.getMessageId();
        Map<String,SessionManagerRequest> requestSet = requestSetMap.get(endpoint);
        if( requestSet == null ){
            requestSet = new ConcurrentHashMap<>();
            requestSetMap.put(endpoint,requestSet);
        }

        if( !requestSet.containsKey(messageId ) ){
            requestSet.put(messageId, request);
            dispatcherQueue.offer(request);
        }
        else{
            // request is already queued
            request.setStatus(SessionManagerRequest.STATUS_EXECUTING_BY_OTHER);
        }
    }

    /**
     * False when the endpoint has no map or an empty one; dispatchNext removes empty per-endpoint
     * maps.
     */
    boolean hasPendingRequestsForEndpoint( String endPoint ){
        Map<String, SessionManagerRequest> endPointRequests = requestSetMap.get( endPoint );
        return MapUtils.isNotEmpty(endPointRequests);
    }

    void setPauseAllRequests(boolean value) {
        pauseAllRequests = value;
    }

    /**
     * The tracking entry is removed before dispatch, so a new request with the same message id can
     * be queued again from this point on.
     */
    void dispatchNext(){
        SessionManagerRequest request = dispatcherQueue.poll();
        if( request != null ){
            String key = request.getEndpoint();
            String messageKey = request.getMessageId();
            Map<String, SessionManagerRequest> requestSet = requestSetMap.get(key);
            if( requestSet != null ){
                requestSet.remove(messageKey);

                if( requestSet.isEmpty() ){
                    requestSetMap.remove(key);
                }
            }

            // Exceptions from dispatch are swallowed, so one failing request does not stop a
            // dispatchRequests loop. The returned request is not used.
            if( mDispatcher != null ){
                try{
                    mDispatcher.dispatch(request);
                }
                catch ( Exception ignored){

                }

            }
        }
    }

    /**
     * HandlerThread.quit discards messages still waiting in the looper. After this,
     * getRequestDispatchHandler returns null and both queue structures are emptied.
     */
    void shutdown() {

        if( requestEventPostMan != null ){
            requestEventPostMan = null;
        }

        if( eventHandlerThread != null ){
            eventHandlerThread.quit();
            eventHandlerThread = null;
        }

        clearQueue();
    }

    /**
     * Empties dispatcherQueue and the requestSetMap tracking entries.
     */
    void clearQueue(){
        dispatcherQueue.clear();
        requestSetMap.clear();
    }



    void printRequestQueue() {
    }


    interface Dispatcher{
        SessionManagerRequest dispatch( SessionManagerRequest request );
    }

}
